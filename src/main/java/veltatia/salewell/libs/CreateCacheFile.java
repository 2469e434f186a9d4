/*
 * Keeps one text file in external storage at <storage root>/com.veltatia/<optional
 * subfolder>/<name>, and can write, append to or read it. Every operation rebuilds the full path
 * from the four fields, so setExpandPath or setFileName points later calls elsewhere and leaves
 * files already written alone. execute writes only when the file is missing or holds nothing but
 * whitespace, while addData appends whatever is there. Both first create the folder chain and an
 * empty file through createFile, and then treat the file's existence as success.
 */
package veltatia.salewell.libs;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class CreateCacheFile {
    private String mPath = "com.veltatia/";//默认文件夹位置
    private String mExpandPath = "";//文件夹扩展目录位置
    private String mFilename;//文件名
    private String mSdpath;//路径

    public CreateCacheFile(String filename) {
        mFilename = filename;

        // The storage root is read once, here, so this instance does not see a later change of
        // external storage; mPath and mExpandPath are added after it on each call.
        mSdpath = Environment.getExternalStorageDirectory() + "/";//路径

    }

    public void setExpandPath(String path) {
        // Null or blank input clears the subfolder. Otherwise the trimmed value gets a trailing
        // slash, so "logs " becomes "logs/" and the file moves to <root>/com.veltatia/logs/<name>.
        if (path == null || path.trim().equals("")) {
            mExpandPath = "";
        } else {
            mExpandPath = path.trim() + "/";
        }
    }

    public void setFileName(String name) {
        mFilename = name;
    }

    /**
     * There are three cases. With no file yet, it creates one and writes data plus a newline. With
     * a file that isOk rejects as blank, it deletes, recreates and writes. With a file holding
     * non-blank content, it leaves the file as it is and discards data.
     */
    public Boolean execute(String data) {
        if (!this.isFileExist()) {//判断是否存在
            this.createFile();//创建文件

            //创建文件后再判断
            if (this.isFileExist()) {//存在该文件后则写文件
                this.write(data);
            } else {
                return false;
            }
        } else {//如果存在该文件
            if (!this.isOk()) { // 内容非法则删除掉也创建文件
                this.delete();
                this.createFile();
                // 创建文件后再判断
                if (this.isFileExist()) { // 存在该文件后则写文件
                    this.write(data);
                } else {
                    return false;
                }
            }
        }

        // Every path that has not returned yet reaches this check. True means the file exists, not
        // that data was written, since the non-blank case writes nothing. Because write deletes
        // the file on an IOException, a failed write ends here as false.
        if (!this.isFileExist()) {
            return false;
        }

        return true;
    }

    /**
     * Unlike execute, this keeps existing content and adds data at the end. It returns false only
     * when the file cannot be created; addWrite only prints its own failures, so true does not
     * prove the text landed.
     */
    public Boolean addData(String data) {
        if (!isFileExist()) {// 判断是否存在
            this.createFile();// 创建文件

            // 创建文件后再判断
            if (!isFileExist()) {
                return false;
            }
        }
        this.addWrite(data);
        return true;
    }

    // 追加内容
    public void addWrite(String conent) {
        String filePath = mSdpath + mPath + mExpandPath + mFilename;

        BufferedWriter bw = null;
        try {
            // The true flag opens the file in append mode, and no newline is added, so calls with
            // "a" and then "b" leave "ab" on one line. The writer uses the platform default
            // charset, while readFile decodes UTF-8.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath, true)));
            bw.write(conent);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (bw != null) {
                    // Closing the buffered writer flushes it and closes the streams it wraps.
                    // Doing this in finally releases the handle even after a failed write.
                    bw.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    // 判断缓存文件是否存在
    private boolean isFileExist() {
        File file = new File(mSdpath + mPath + mExpandPath + mFilename);
        if (file.exists()) {
            return true;
        } else {
            return false;
        }
    }

    // 创建文件夹 和文件
    private void createFile() {
        // 创建多层级目录
        File dirFile = new File(mSdpath + mPath + mExpandPath);
        // This method reports no failure from mkdirs or createNewFile. Callers find out by
        // checking isFileExist afterward.
        if (!dirFile.exists()) {
            try {
                dirFile.mkdirs();
            } catch (Exception e) {

            }
        }
        // 创建空的缓存文件
        File cacheFile = new File(mSdpath + mPath + mExpandPath + mFilename);
        if (!cacheFile.exists()) {
            try {
                cacheFile.createNewFile();

            } catch (Exception e) {
            }
        }
    }

    // 往文件中写入内容

    public void write(String data) {
        FileWriter fw = null;
        BufferedWriter bw = null;
        try {
            // Append mode does no harm in execute, which calls this only right after createFile,
            // so there the file ends up holding data and one line separator.
            fw = new FileWriter(mSdpath + mPath + mExpandPath + mFilename, true);
            bw = new BufferedWriter(fw);
            bw.write(data);
            bw.newLine();
            bw.flush();
            bw.close();
            fw.close();
        } catch (IOException e) {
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
            // A failed write removes the file, so execute never reports a half-written file as
            // present.
            if (this.isFileExist()) {
                this.delete();
            }
        }
    }

    // 读取数据
    public String readFile() {

        // Returns null when the file is missing or cannot be read. Otherwise it returns the file's
        // lines joined with no separator, so "a\nb\n" comes back as "ab".
        if (!isFileExist()) {
            return null;
        }
        File f = new File(mSdpath + mPath + mExpandPath + mFilename);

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
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 检测内容是否合法
     * 
     * @return
     */
    private Boolean isOk() {
        String str = this.readFile();

        // Content is valid only if it has at least one non-whitespace character. A missing file
        // (null) or a file holding only the newline from write counts as invalid, and execute then
        // rewrites it.
        if (str == null || str.isEmpty() || str.trim().length() <= 0) {
            return false;
        }
        return true;
    }

    // 删除文件
    private void delete() {
        File file = new File(mSdpath + mPath + mExpandPath + mFilename);
        file.delete();
    }
}
