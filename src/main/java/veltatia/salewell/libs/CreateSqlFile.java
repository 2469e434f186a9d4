/*
 * Dumps the rows of a fixed list of local database tables into one signed text file at <external
 * storage>/com.veltatia/<name>. execute decides whether a dump is needed and write builds it.
 * getDBData walks the tables and uses getSqlStr to turn each row into an INSERT statement, and
 * readFile and isOk read the file back to judge whether an existing one is kept. The dump is a
 * single line: signature, separator, statements joined by {_LESHOUSQL_}, separator again, and the
 * same signature. Any failure while building or writing removes the file, so execute reports
 * success by whether the file exists.
 */
package veltatia.salewell.libs;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Set;

import veltatia.salewell.pages.sql.AdvanceSales;
import veltatia.salewell.pages.sql.AuthorizationCode;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;
import veltatia.salewell.pages.sql.Barcodes;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.CompanyInfo;
import veltatia.salewell.pages.sql.FeedBacks;
import veltatia.salewell.pages.sql.IntegralWater;
import veltatia.salewell.pages.sql.MemberDiscount;
import veltatia.salewell.pages.sql.MerchantMember;
import veltatia.salewell.pages.sql.MerchantStore;
import veltatia.salewell.pages.sql.MerchantUser;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductInventory;
import veltatia.salewell.pages.sql.ProductInventoryDetail;
import veltatia.salewell.pages.sql.ProductPurchase;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductType;
import veltatia.salewell.pages.sql.ReserveAdjust;
import veltatia.salewell.pages.sql.ReserveAllocation;
import veltatia.salewell.pages.sql.Shift;
import veltatia.salewell.pages.sql.SupplierDetail;
import veltatia.salewell.pages.sql.Warehouse;

public class CreateSqlFile {
    private DatabaseHelper dh;

    private String mPath = "com.veltatia/";//默认文件夹位置
    private String mFilename;//文件名

    private Context mContext;

    private String mSdpath;//路径

    public CreateSqlFile(Context context, String filename) {
        mFilename = filename;
        mContext = context;

        // The root is read once, here. Every path method joins it with mPath and mFilename, so the
        // file always sits directly in com.veltatia/ with no subfolder.
        mSdpath = Environment.getExternalStorageDirectory() + "/";//路径

    }

    /**
     * A missing file, or one that isOk rejects, gets a fresh dump; the old file is deleted first
     * because write opens in append mode. A file that passes isOk is kept unchanged, and the
     * database is not read at all. The method returns whether the file exists at the end, which is
     * false after a failed write.
     */
    public Boolean execute() {
        if (!this.isFileExist()) {//判断是否存在
            this.createFile();//创建文件

            //创建文件后再判断
            if (this.isFileExist()) {//存在该文件后则写文件
                this.write();
            } else {
                return false;
            }
        } else {//如果存在该文件
            if (!this.isOk()) { // 内容非法则删除掉也创建文件
                this.delete();
                this.createFile();
                // 创建文件后再判断
                if (this.isFileExist()) { // 存在该文件后则写文件
                    this.write();
                } else {
                    return false;
                }
            }
        }

        if (!this.isFileExist()) {
            return false;
        }

        return true;
    }

    // 判断缓存文件是否存在
    private boolean isFileExist() {
        File file = new File(mSdpath + mPath + mFilename);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    // 创建文件夹 和文件
    private void createFile() {
        // 创建多层级目录
        File dirFile = new File(mSdpath + mPath);
        if (!dirFile.exists()) {
            try {
                dirFile.mkdirs();
            } catch (Exception e) {

            }
        }
        // 创建空的SQL文件
        File cacheFile = new File(mSdpath + mPath + mFilename);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();

            } catch (Exception e) {
            }
        }
    }

    // 往文件中写入内容
    public void write() {
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            // Append mode does no harm here, because execute calls write only on a newly created,
            // empty file.
            fw = new FileWriter(mSdpath + mPath + mFilename, true);
            bw = new BufferedWriter(fw);

            // Building the data inside the try means a failed query also reaches the catch below,
            // which removes the file.
            StringBuffer tmp = this.getDBData();

            String tmpCode = tmp.toString();
            // The signature is what MD5.md5 returns for the dump text followed by a fixed string.
            // The same value is written before and after the body, joined by the separator.
            String md5Code = MD5.md5(tmpCode + "SIGN_SALT_PLACEHOLDER");
            bw.write(md5Code + "#@|^*^|@#");
            bw.write(tmp.toString());
            bw.write("#@|^*^|@#" + md5Code);
            // newLine adds one line break. readFile drops line breaks, so a read-back string ends
            // with the second signature, and any line breaks inside exported text values are lost
            // too.
            bw.newLine();

            // 示例如下 开头(签名#@|^*^|@#)SQL内容{}#@|^*^|@#(签名)
            // #@|^*^|@# 为分割字符
            bw.flush();
            bw.close();
            fw.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (bw != null) {
                    bw.close();
                }
                if (fw != null) {
                    fw.close();
                }
            } catch (IOException e1) {

            }
            // The catch takes any Exception, including one from getDBData, and deletes the partly
            // written file so execute's final check returns false.
            if (this.isFileExist()) {
                this.delete();
            }
        }
    }

    /**
     * Turns each ContentValues row into one INSERT statement ending with the {_LESHOUSQL_} marker.
     * Columns and values come from the same keySet loop, so they stay paired whatever order the
     * set gives. An empty list yields an empty buffer.
     */
    private StringBuffer getSqlStr(List<ContentValues> list, String tableName) {

        StringBuffer sqlBuf = new StringBuffer();
        for (ContentValues cv : list) {
            Set<String> keys = cv.keySet();

            String key = "";
            String value = "";

            for (String k : keys) {
                // A comma goes in only once the string has something in it, so the first column
                // and value get none.
                key += (key.length() <= 0 ? "" : ",") + k;
                value += (value.length() <= 0 ? "" : ",");


                // 门店的支付相关字段不导出
                if ((tableName.equals("DT_MerchantStore")) && "ms_paymeshid,ms_paykey,ms_payuser,ms_paypass,".indexOf(k + ",") >= 0) {
                    value += "''";
                } else {
                    // Integer, Long, Double, Float and Short values are written unquoted, as their
                    // number text.
                    if (cv.get(k) instanceof Integer) {
                        value += cv.getAsString(k);
                    } else if (cv.get(k) instanceof Long) {
                        value += cv.getAsLong(k);
                    } else if (cv.get(k) instanceof Double) {
                        value += cv.getAsDouble(k);
                    } else if (cv.get(k) instanceof Float) {
                        value += cv.getAsFloat(k);
                    } else if (cv.get(k) instanceof Short) {
                        value += cv.getAsShort(k);
                    } else {
                        // All other values go through getAsString. A null value becomes the
                        // keyword NULL, and text is quoted with each inner single quote doubled,
                        // so O'Neil becomes 'O''Neil'.
                        String str = cv.getAsString(k);
                        value += (str == null ? "NULL" : "'" + str.replace("'", "''") + "'");
                    }
                }
            }

            // For example, table T with row {name="O'Neil", qty=3}, iterated name first, gives
            // INSERT INTO T (name,qty) VALUES ('O''Neil',3){_LESHOUSQL_}.
            String tmpStr = "INSERT INTO " + tableName + " (" + key + ") VALUES (" + value + "){_LESHOUSQL_}";

            sqlBuf.append(tmpStr);
        }

        return sqlBuf;
    }

    /**
     * Queries each table through dh.getDb() and appends its statements in a fixed order, starting
     * with company and store data and ending with the barcode tables. Rows keep the order each
     * query returns. Some tables are read with query and others with queryAll.
     */
    private StringBuffer getDBData() {
        StringBuffer tmp = new StringBuffer();

        // The helper is fetched again on every call and stored in dh; nothing here closes it.
        dh = DatabaseManager.getInstance(mContext);

        // CompanyInfo
        List<ContentValues> values = CompanyInfo.query(dh.getDb());
        tmp.append(this.getSqlStr(values, CompanyInfo.getTableName()));


        // MerchantStore
        values = MerchantStore.query(dh.getDb());
        tmp.append(this.getSqlStr(values, MerchantStore.getTableName()));

        // MerchantUser
        values = MerchantUser.query(dh.getDb());
        tmp.append(this.getSqlStr(values, MerchantUser.getTableName()));

        // CheapType
        values = CheapType.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, CheapType.getTableName()));


        // SupplierDetail
        values = SupplierDetail.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, SupplierDetail.getTableName()));


        // ProductType
        values = ProductType.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ProductType.getTableName()));


        // ProductPurchase
        values = ProductPurchase.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ProductPurchase.getTableName()));

        // ProductDetail
        values = ProductDetail.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ProductDetail.getTableName()));

        // Warehouse
        values = Warehouse.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, Warehouse.getTableName()));


        // ReserveAllocation
        values = ReserveAllocation.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ReserveAllocation.getTableName()));

        // ReserveAdjust
        values = ReserveAdjust.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ReserveAdjust.getTableName()));

        // ProductSellOrder
        values = ProductSellOrder.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ProductSellOrder.getTableName()));


        // ProductSellOrderDetail
        values = ProductSellOrderDetail.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ProductSellOrderDetail.getTableName()));

        // AdvanceSales
        values = AdvanceSales.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, AdvanceSales.getTableName()));

        // Shift
        values = Shift.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, Shift.getTableName()));

        // MerchantMember
        values = MerchantMember.query(dh.getDb());
        tmp.append(this.getSqlStr(values, MerchantMember.getTableName()));

        // IntegralWater
        values = IntegralWater.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, IntegralWater.getTableName()));

        // MemberDiscount
        values = MemberDiscount.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, MemberDiscount.getTableName()));


        // ProductInventory
        values = ProductInventory.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ProductInventory.getTableName()));


        // ProductInventoryDetail
        values = ProductInventoryDetail.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, ProductInventoryDetail.getTableName()));

        // AuthorizationCode
        values = AuthorizationCode.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, AuthorizationCode.getTableName()));

        // FeedBacks
        values = FeedBacks.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, FeedBacks.getTableName()));


        // PictureInfo
        values = PictureInfo.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, PictureInfo.getTableName()));


        // BarcodeRule
        values = BarcodeRule.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, BarcodeRule.getTableName()));

        // BarcodeSetting
        values = BarcodeSetting.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, BarcodeSetting.getTableName()));

        // Barcodes
        values = Barcodes.queryAll(dh.getDb());
        tmp.append(this.getSqlStr(values, Barcodes.getTableName()));

        String s = tmp.toString();
        // Only the marker after the last statement is cut, so the markers separate statements
        // rather than end them. When every table is empty the result is an empty buffer.
        if (s.endsWith("{_LESHOUSQL_}")) {
            s = s.substring(0, s.length() - "{_LESHOUSQL_}".length()); // 最后一个分割
        }
        // 字符不需要


        StringBuffer result = new StringBuffer();

        result.append(s);

        return result;
    }

    // 读取数据
    public String readFile() {

        // Returns null when the file is missing or cannot be read. Otherwise it returns all lines
        // joined with no line breaks.
        if (!isFileExist()) {
            return null;
        }
        File f = new File(mSdpath + mPath + mFilename);

        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(f));
            BufferedReader br = null;
            try {
                br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line = "";
                StringBuffer tmp = new StringBuffer();
                while ((line = br.readLine()) != null) {
                    tmp.append(line);
                }
                br.close();
                in.close();

                return tmp.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing the reader also closes the stream beneath it; the stream is closed
                    // on its own only when the reader was never built. On the success path both
                    // are already closed, and these calls repeat the close.
                    if (br != null) {
                        br.close();
                    } else {
                        in.close();
                    }
                } catch (IOException e1) {
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检测内容是否合法
     * 
     * @return
     */
    private Boolean isOk() {
        // The file is accepted only if splitting its text on ";" gives at least two pieces and the
        // first two are equal. A missing or unreadable file, or text with no ";", is rejected, and
        // execute then rebuilds the dump.
        String str = this.readFile();
        if (str == null) {
            return false;
        }
        String[] strarr = str.split(";");
        if (strarr.length < 2) {
            return false;
        }
        if (!strarr[0].equals(strarr[1])) {
            return false;
        }

        return true;
    }

    // 删除文件
    private void delete() {
        File file = new File(mSdpath + mPath + mFilename);
        file.delete();
    }
}
