/*
 * Pulls tables from the chain API server into the local SQLite database, one table per action
 * string and page by page, and reports each table's result by broadcast and Handler message. A
 * downLoad or downLoadResult call walks the action list. DownLoadData maps each action to a
 * downXxx method, which resolves the table's last fresh time, may clear the local table, then
 * calls downData again and again with a growing row offset until the reported total has arrived.
 * All pages of one table share one transaction, opened lazily by getTransactionDh. downData
 * commits that transaction together with the table's new fresh time only once the counts show the
 * table is complete; otherwise closeTransactionDh rolls it back and resets the paging state. The
 * paging counters, current table name and transaction are instance fields, so one instance handles
 * one table at a time, and setHandler must be called before any download that reports.
 */
package veltatia.salewell.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.pages.sql.BarcodeAttr;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;
import veltatia.salewell.pages.sql.Barcodes;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.GrouponDetail;
import veltatia.salewell.pages.sql.MaterialDetail;
import veltatia.salewell.pages.sql.MaterialType;
import veltatia.salewell.pages.sql.MemberDiscount;
import veltatia.salewell.pages.sql.MemberType;
import veltatia.salewell.pages.sql.MerchantMember;
import veltatia.salewell.pages.sql.MerchantUser;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductAttr;
import veltatia.salewell.pages.sql.ProductBaseInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductType;
import veltatia.salewell.pages.sql.RoleModule;
import veltatia.salewell.pages.sql.RolesConfig;
import veltatia.salewell.pages.sql.StoreElebalance;
import veltatia.salewell.pages.sql.SupplierDetail;
import veltatia.salewell.pages.sql.TotalAdvanceSale;
import veltatia.salewell.pages.sql.TotalAllot;
import veltatia.salewell.pages.sql.TotalBatch;
import veltatia.salewell.pages.sql.TotalExchange;
import veltatia.salewell.pages.sql.TotalGroupon;
import veltatia.salewell.pages.sql.TotalPrepare;
import veltatia.salewell.pages.sql.TotalProduct;
import veltatia.salewell.pages.sql.TotalPurchase;
import veltatia.salewell.pages.sql.TotalReturn;
import veltatia.salewell.pages.sql.TotalSale;
import veltatia.salewell.pages.sql.TotalSellProd;
import veltatia.salewell.pages.sql.TotalWarehouse;
import veltatia.salewell.pages.sql.Warehouse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Construct with a Context, call setHandler, then one of the downLoad entry points;
 * getTableMaxTime can be read once the downloads are done.
 */
public class DownLoadDatas {
	/**
	 * When false, logE drops every message, so the request maps, URLs and replies traced in
	 * downData never reach the log.
	 */
	private final static Boolean isLog = false; 
	private final String TAG = "DownLoadData";
	private final static String packageString = "veltatia.salewell.pages.lib.DownLoadData";
	/**
	 * Only downLoad handles this action, expanding it into the fixed table sequence of
	 * DownLoadProductData. DownLoadData has no branch for it, so downLoadResult given this action
	 * gets null and reports 下载指令错误.
	 */
	public final static String ACTION_PRODUCT_DATA = packageString + ".ACTION_PRODUCT_DATA";//产品基本信息数据
	/**
	 * Each ACTION_ string is both the key DownLoadData dispatches on and the Intent action of the
	 * broadcast sent when that table finishes; e.g. getAcStr("DT_MerchantStore") builds
	 * packageString + ".ACTION_DT_MERCHANTSTORE", which equals this constant.
	 */
	public final static String ACTION_DT_MERCHANTSTORE = packageString + ".ACTION_DT_MERCHANTSTORE";
	public final static String ACTION_DT_MERCHANTUSER = packageString + ".ACTION_DT_MERCHANTUSER";
	public final static String ACTION_DT_ROLEMODULE = packageString + ".ACTION_DT_ROLEMODULE";
	public final static String ACTION_DT_ROLESCONFIG = packageString + ".ACTION_DT_ROLESCONFIG";
	public final static String ACTION_DT_PRODUCTTYPE = packageString + ".ACTION_DT_PRODUCTTYPE";
	public final static String ACTION_DT_MATERIALTYPE = packageString + ".ACTION_DT_MATERIALTYPE";
	public final static String ACTION_DT_PRODUCTDETAIL = packageString + ".ACTION_DT_PRODUCTDETAIL";
	public final static String ACTION_DT_MATERIALDETAIL = packageString + ".ACTION_DT_MATERIALDETAIL";
	public final static String ACTION_DT_PRODUCTBASEINFO = packageString + ".ACTION_DT_PRODUCTBASEINFO";
	public final static String ACTION_DT_PRODUCTATTR = packageString + ".ACTION_DT_PRODUCTATTR";
	public final static String ACTION_DT_PICTUREINFO = packageString + ".ACTION_DT_PICTUREINFO";
	public final static String ACTION_DT_WAREHOUSE = packageString + ".ACTION_DT_WAREHOUSE";
	public final static String ACTION_ST_CHEAPTYPE = packageString + ".ACTION_ST_CHEAPTYPE";
	public final static String ACTION_DT_STOREELEBALANCE = packageString + ".ACTION_DT_STOREELEBALANCE";
	public final static String ACTION_DT_BARCODESETTING = packageString + ".ACTION_DT_BARCODESETTING";//设置是否使用条码打印
	public final static String ACTION_DT_BARCODEATTR = packageString + ".ACTION_DT_BARCODEATTR";//条码属性
	public final static String ACTION_DT_BARCODERULE= packageString + ".ACTION_DT_BARCODERULE";//条码规则
	public final static String ACTION_DT_BARCODES = packageString + ".ACTION_DT_BARCODES";
	public final static String ACTION_DT_MEMBERDISCOUNT = packageString + ".ACTION_DT_MEMBERDISCOUNT";
	public final static String ACTION_DT_MEMBERTYPE = packageString + ".ACTION_DT_MEMBERTYPE";
	public final static String ACTION_DT_MERCHANTMEMBER = packageString + ".ACTION_DT_MERCHANTMEMBER";
	public final static String ACTION_DT_SUPPLIERDETAIL = packageString + ".ACTION_DT_SUPPLIERDETAIL";
	public final static String ACTION_DT_TOTALPURCHASE = packageString + ".ACTION_DT_TOTALPURCHASE";
	public final static String ACTION_DT_TOTALWAREHOUSE = packageString + ".ACTION_DT_TOTALWAREHOUSE";
	public final static String ACTION_DT_TOTALPRODUCT = packageString + ".ACTION_DT_TOTALPRODUCT";
	public final static String ACTION_DT_TOTALSALE = packageString + ".ACTION_DT_TOTALSALE";
	public final static String ACTION_DT_TOTALBATCH = packageString + ".ACTION_DT_TOTALBATCH";
	public final static String ACTION_DT_TOTALADVANCESALE = packageString + ".ACTION_DT_TOTALADVANCESALE";
	public final static String ACTION_DT_TOTALRETURN = packageString + ".ACTION_DT_TOTALRETURN";
	public final static String ACTION_DT_TOTALEXCHANGE = packageString + ".ACTION_DT_TOTALEXCHANGE";
	public final static String ACTION_DT_TOTALPREPARE = packageString + ".ACTION_DT_TOTALPREPARE";
	public final static String ACTION_DT_TOTALALLOT = packageString + ".ACTION_DT_TOTALALLOT";
	public final static String ACTION_DT_TOTALGROUPON = packageString + ".ACTION_DT_TOTALGROUPON";
	/**
	 * The string value ends in TOTALGROUPONDETAIL, so getAcStr("DT_GrouponDetail") produces a
	 * different string and does not reach the GrouponDetail branch.
	 */
	public final static String ACTION_DT_GROUPONDETAIL = packageString + ".ACTION_DT_TOTALGROUPONDETAIL";
	public final static String ACTION_DT_TOTALSELLPROD = packageString + ".ACTION_DT_TOTALSELLPROD";
	
	
	public final static String FRESH_TIME_SHERAD_NAME = packageString + ".FRESH_TIME_SHERAD_NAME";
	/**
	 * PARAM_RESULT carries the Boolean outcome and PARAM_MESG the final message built by the
	 * downXxx method; both are extras on every broadcast.
	 */
	public final static String PARAM_RESULT = packageString + ".PARAM_RESULT";
	public final static String PARAM_MESG = packageString + ".PARAM_MESG";
	/**
	 * Supplies the stored fresh time per table before a download, and records the new one inside
	 * the transaction once the table completes.
	 */
	private TableFreshtime mTableFreshtime;
	/**
	 * Cached app version code; a value of 0 or less means it has not been fetched yet.
	 */
	private int mVersionCode;
	private String mVersionName;
	/**
	 * Latest _freshtime value seen across every table this instance has downloaded.
	 * closeTransactionDh does not clear it, so it keeps growing until the instance is discarded.
	 */
	private String mAllTableMaxTime;
	/**
	 * Latest _freshtime value of the table in progress, folded in row by row over all pages; it is
	 * written by TableFreshtime on commit and then cleared.
	 */
	private String mFreshtime;
	/**
	 * Name of the table in progress; only reply keys equal to it move the paging counters.
	 */
	private String mDownTable;
	/**
	 * Also serves as the row offset in the next page request; closeTransactionDh sets both
	 * counters back to 0.
	 */
	private int mDownsCount;//记录已经下载的条数
	private int mDownsTotalCount;//记录本表的总数据条数
	private DatabaseHelper mTransactionDh;//用于整合全部数据一起提交，多表查询中有关联的数据。
	/**
	 * Built together with the transaction helper and writes each parsed row through execute; it is
	 * replaced when the next table opens a new transaction.
	 */
	private DownLoadDataExtend mDLDExtend;
	private Context mContext;
	private Handler mHandler;
	/**
	 * Set as the message when the login check fails; sendBroadCast searches failure messages for
	 * it and stays silent when it is found.
	 */
	private String NO_NOTICE_STRING = "已退出登录";
	/**
	 * Actions currently running, used as a set: an action already present is skipped, and each one
	 * is removed when it finishes, so a repeat later in the same array runs again. The
	 * ContentValues values are never read.
	 */
	private LinkedHashMap<String, ContentValues> mAction = new LinkedHashMap<String, ContentValues>();
	private String mDownType;//下载类型，随下载请求一起提交
	/**
	 * Fetched from Function on first use and cached; a stored value of 0 or less triggers a new
	 * lookup.
	 */
	private int getVersionCode(){
		if(mVersionCode <= 0){
			mVersionCode = Function.getVersionCode(mContext);
		}
		return mVersionCode;
	}
	/**
	 * Cached like the version code; null or empty triggers a new lookup.
	 */
	private String getVersionName(){
		if(mVersionName == null || mVersionName.equals("")){
			mVersionName = Function.getVersionName(mContext);
		}
		return mVersionName;
	}
	/**
	 * Newest fresh time over all tables downloaded so far, or null if no row carried a column
	 * containing _freshtime.
	 */
	public String getTableMaxTime(){
		return mAllTableMaxTime;
	}
	/**
	 * Must be set before downloading, because sendBroadCast posts to mHandler without a null
	 * check.
	 */
	public void setHandler(Handler handler){
		this.mHandler = handler;
	}
	/**
	 * Builds the action string for a table name, e.g. "DT_Warehouse" becomes packageString +
	 * ".ACTION_DT_WAREHOUSE", which matches ACTION_DT_WAREHOUSE.
	 */
	public static String getAcStr(String table){
		return packageString + ".ACTION_" + table.toUpperCase();
	}
	
	/**
	 * DownLoadData构造函数创建创建TableFreshtime()实例变量
	 * 作为下载数据后的更新时间刷新类
	 * @param context
	 */
	public DownLoadDatas(Context context){
		// Only the context and the fresh-time store are set up here; the database is opened later,
		// on the first page of each table.
		this.mContext = context;
		if(mTableFreshtime == null){
			mTableFreshtime = new TableFreshtime(this.mContext);
		}
	}
	
	/**
	 * 根据传入的action匹配要下载的表并执行下载，
	 * 下载结束后根据传入的action发送广播。
	 * @param act
	 * @param fresht
	 * @return
	 */
	private ResultClass DownLoadData(String act, String fresht){
		// Stays null when act matches no branch. That skips the broadcast and lets the
		// downLoadResult callers treat the action as invalid. fresht is passed through unchanged,
		// and null makes the target method read the stored time.
		ResultClass rc = null;
	    if(act.equals(ACTION_DT_MERCHANTSTORE)){
	    	rc = downMerchantStore(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_MERCHANTUSER)){
	    	rc = downMerchantUser(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_PRODUCTTYPE)){
	    	rc = downProductType(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_MATERIALTYPE)){
	    	rc = downMaterialType(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_PRODUCTDETAIL)){
	    	rc = downProductDetail(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_MATERIALDETAIL)){
	    	rc = downMaterialDetail(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_PRODUCTBASEINFO)){
	    	rc = downProductBaseInfo(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_PRODUCTATTR)){
	    	rc = downProductAttr(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_PICTUREINFO)){
	    	rc = downPictureInfo(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_WAREHOUSE)){
	    	rc = downProductWarehouse(act, fresht);
	    }
	    else if(act.equals(ACTION_ST_CHEAPTYPE)){
	    	rc = downCheapType(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_STOREELEBALANCE)){
	    	rc = downStoreElebalance(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_BARCODESETTING)){
	    	rc = downBarcodeSetting(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_BARCODEATTR)){
	    	rc = downBarcodeAttr(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_BARCODERULE)){
	    	rc = downBarcodeRule(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_BARCODES)){
	    	rc = downBarcodes(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_MEMBERDISCOUNT)){
	    	rc = downMemberDiscount(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_MEMBERTYPE)){
	    	rc = downMemberType(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_MERCHANTMEMBER)){
	    	rc = downMember(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_ROLEMODULE)){
	    	rc = downRoleModule(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_ROLESCONFIG)){
	    	rc = downRolesConfig(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_SUPPLIERDETAIL)){
	    	rc = downSupplier(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALPURCHASE)){
	    	rc = downTotalPurchase(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALWAREHOUSE)){
	    	rc = downTotalWarehouse(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALPRODUCT)){
	    	rc = downTotalProduct(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALSALE)){
	    	rc = downTotalSale(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALBATCH)){
	    	rc = downTotalBatch(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALADVANCESALE)){
	    	rc = downTotalAdvanceSale(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALRETURN)){
	    	rc = downTotalReturn(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALEXCHANGE)){
	    	rc = downTotalExchange(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALPREPARE)){
	    	rc = downTotalPrepare(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALALLOT)){
	    	rc = downTotalAllot(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALGROUPON)){
	    	rc = downTotalGroupon(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_GROUPONDETAIL)){
	    	rc = downGrouponDetail(act, fresht);
	    }
	    else if(act.equals(ACTION_DT_TOTALSELLPROD)){
	    	rc = downTotalSellProd(act, fresht);
	    }
		// Every known action returns a result whose mesg is set, which sendBroadCast relies on
		// when it searches the message.
		if(rc != null){
			sendBroadCast(rc, act);
		}
		
		return rc;
	}
	
	/**
	 * 获取事务所用的数据库实例，首次获取时开启事务
	 * @return
	 */
	private DatabaseHelper getTransactionDh(ResultClass rc){
		// Only the first page of a table opens the database and the transaction; later pages reuse
		// both, so all pages commit or roll back together. The DownLoadDataExtend made here keeps
		// the rc passed on that first call.
		if(mTransactionDh == null){
			mTransactionDh = DatabaseManager.getInstance(mContext);
			mDLDExtend = new DownLoadDataExtend(mTransactionDh, rc);
			mTransactionDh.getDb().beginTransaction();
		}
		
		return mTransactionDh;
		
	}
	
	/**
	 * 结束数据库事务和数据库操作
	 */
	private void closeTransactionDh(){
		if(mTransactionDh != null){
			// endTransaction commits only if setTransactionSuccessful ran after beginTransaction;
			// otherwise every row written for this table is rolled back.
			mTransactionDh.getDb().endTransaction();
			DatabaseManager.dbDestory();
			mTransactionDh = null;
			// Zeroing the counters is what ends the paging loop in each downXxx method, because
			// mDownsTotalCount > mDownsCount becomes false after any close.
			mDownsCount = 0;
			mDownsTotalCount = 0;
			mDownTable = "";
			mFreshtime = null;
		}
	}
	
	/**
	 * 下载数据并在同一个数据库事务中写入，全部下载完成后提交事务。
	 * @param rc
	 * @param tableStr
	 * @param act
	 * @return
	 */
	private ResultClass downData(ResultClass rc, String tableStr, String act){
		
		// Without a valid login nothing is requested and no transaction is opened, so the caller's
		// later closeTransactionDh does nothing.
		if(!UserAuth.validLogin()){
			rc.result = false;
			rc.mesg = NO_NOTICE_STRING;
		}
		else{
			rc.result = true;
			DatabaseHelper dh = getTransactionDh(rc);
	    	try{
	    		String action = "iniDataDowanLoad";
	    		int versioncode = getVersionCode();//版本号
	    		String versionname = getVersionName();//版本名
	    		Bundle bundleList = UserAuth.getLoginInfo();
	    		int merchantid = bundleList.getInt("merchantid");
	    		int storeid = bundleList.getInt("storeid");
	    		String loginkey = bundleList.getString("loginkey");
	    		String deviceid = bundleList.getString("deviceid");
	    		String oper = bundleList.getString("user");
	    		// MD5 over merchant, store, the full request string including offset and download
	    		// type, and the login key; the second page string differs from the first, so its
	    		// checksign differs too.
	    		String checkSign = MD5.md5("MU_MERCHANTID=" + merchantid + "&MU_STOREID=" + storeid + "&MU_DOWNTABLE=" + tableStr + "&KEY=" + loginkey + "");
	    		Map<String, Object> iniMap = new HashMap<String, Object>();
				iniMap.put("merchantid", merchantid);
				iniMap.put("storeid", storeid);
				iniMap.put("deviceid", deviceid);
				iniMap.put("appversion", versioncode + "_" + versionname);
				iniMap.put("appos", "android_pad_snack");
				iniMap.put("oper", oper);
				iniMap.put("downtable", tableStr);
				iniMap.put("checksign", checkSign);
				logE(TAG, "downData map = " + iniMap);
				// Function derives the request signature, the query string and the GET URL from
				// the same map.
				String sign = Function.getSign(action, iniMap);
				String post = Function.getP(iniMap);
				String urlStr = Function.getHttpGetUrl(action, Ini._API_SERVER_CHAIN, post, sign);
				logE(TAG, "downData urlStr = " + urlStr);
				// result[0] is the transport status, with 1 meaning success, and result[1] is the
				// body; a null array or one with fewer than two entries counts as a failed
				// request.
				String[] result = HttpConnect.httpClientGet(urlStr);
				logE(TAG, "downData result = " + Arrays.toString(result));
				if(result != null && result.length >= 2){
					if(Integer.valueOf(result[0]) == 1){//判定请求http协议是否成功
		        		
		        	    // The body is parsed into a state flag and a mesg string; with state 1,
		        	    // mesg itself holds the JSON of the returned tables.
		        	    Bundle http = JsonParser.parseHttpRes(result[1]);//返回
		        	    int state = http.getInt("state");
		        	    String mesStr = http.getString("mesg");
		        	    logE(TAG, "downData mesStr = " + mesStr);
		        	    if(state != 1){//判定返回的数据中服务器的状态，非正确状态则返回mesg
		        	    	rc.result = false;
		        	    	// An empty server message is replaced so that a failure always carries
		        	    	// a reason.
		        	    	if(mesStr.equals("")){
		        	    		mesStr = "服务器处理异常";
		        	    	}
		        	    	rc.mesg = mesStr;
		        	    }
		        	    else{//判定远程服务器状态返回的mesg数据信息
		        	    	// The literal "{[]}" marks a reply with no tables and is never handed
		        	    	// to the JSON parser.
		        	    	if(!mesStr.equals("{[]}")){
		        	    		JSONObject jo = new JSONObject(mesStr);//生成json对象
		        	    		final Iterator<?> jit = jo.keys();//获取json对象的key
		        	    		// Each key is a table name, and one reply may hold more than one
		        	    		// table; the loop stops as soon as a row write fails.
		        	    		while(jit.hasNext() && rc.result){//如果存在下一个key并且返回状态为true时
		        	    			String table_str = jit.next().toString();//把key转换为字符串（在这里用到的key就是表名，所以将表名取出）
		        	    			logE(TAG, "downData table = " + table_str);
		        	    			JSONArray ja = jo.getJSONArray(table_str);//返回json对象所对应的数组List （在这里是一个json对象里是三个数据：1、总数据条数，2、本次返回的数据条数，3、当前的数据）
		        	    			if(ja.length() > 0){//如果长度大于0，也就是说拥有数据，从下一步开始读取数据数据
		        	    				int downs_totalcount = ja.getInt(0);//总数据条数
		        	    				int downs_count = ja.getInt(1);//本次返回的数据条数
		        	    				// Only the requested table drives paging; rows under other
		        	    				// keys are still written, but their counts are ignored.
		        	    				// Example: total 250 in pages of 100 gives mDownsCount
		        	    				// 100, 200, then 250 over three calls.
		        	    				if(table_str.equals(mDownTable)){
		        	    					mDownsTotalCount = downs_totalcount;
		        	    					mDownsCount += downs_count;
		        	    				}
		        	    				JSONArray dtja = ja.getJSONArray(2);//返回第三个数组List（所有数据）
										int dtja_length = dtja.length();//取得数组List的大小
		        	    				String key = "";//列名
		        	    				String value = "";//列的值
										// One ContentValues is reused for every row and cleared
										// before each one, so no column of the previous row leaks
										// into the next.
										ContentValues columns_cv = new ContentValues();
		        	    				for(int i = 0; i < dtja_length && rc.result; i++){//循环取得数据并执行sql插入或者更新
		        	    					if(columns_cv != null){
		        	    						columns_cv.clear();
		        	    					}
		        	    					JSONObject dtjo = dtja.getJSONObject(i);//取得第i对应的数据
		            	    				Iterator<?> dtjo_it = dtjo.keys();//取得第i个数据的所有列
		            	    				while(dtjo_it.hasNext()){//循环列
		            	    					key = dtjo_it.next().toString();
		            	    					// Every value is stored as a string, whatever its
		            	    					// JSON type.
		            	    					value = "" + dtjo.getString(key);//取得列的值
		            	    					columns_cv.put(key, value);
		            	    					// Any column whose name contains _freshtime, in any
		            	    					// table of the reply, updates mFreshtime, which is
		            	    					// later saved under mDownTable.
		            	    					int zindex = key.indexOf("_freshtime");
		            	    					if(zindex >= 0){
		            	    						String freshtinme = dtjo.getString(key);
		            	    						if(mFreshtime == null || mFreshtime.equals("")){
		            	    							mFreshtime = freshtinme;
		            	    						}
		            	    						else{
		            	    							// The first non-empty value seeds mFreshtime; after
		            	    							// that, Function.getMaxTime combines the running
		            	    							// value with this row's.
		            	    							mFreshtime = Function.getMaxTime(mFreshtime, freshtinme);
		            	    						}
		            	    						if(mFreshtime != null && !mFreshtime.equals("")){
		            	    							// The same value also feeds the instance-wide time
		            	    							// read through getTableMaxTime.
		            	    							if(mAllTableMaxTime == null || mAllTableMaxTime.equals("")){
		            	    								mAllTableMaxTime = mFreshtime;
		            	    							}
		            	    							else{
		            	    								mAllTableMaxTime = Function.getMaxTime(mAllTableMaxTime, mFreshtime);
		            	    							}
		            	    							
		            	    						}
		            	    					}
		            	    				}
		            	    				// rc is replaced by the result of this row's write; a
		            	    				// false result stops the row loop and, through the
		            	    				// break below, the table loop.
		            	    				rc = mDLDExtend.execute(table_str, columns_cv);//写入数据库
		        	    				}
		        	    				if(!rc.result){
		        	    					break;
		        	    				}
		        	    			}
		        	    		}
		        	    	}
		        	    	else{
		        	    		// An empty reply only fails the table once some rows have already
		        	    		// been received.
		        	    		if(mDownsCount > 0){
		        	    			rc.result = false;
		        	    			rc.mesg = "无数据";
		        	    		}
		        	    	}
		        	    }
		        	}
					else{
						// 请求异常 covers a transport status other than 1 here, and a missing or short
						// result array in the branch below.
						rc.result = false;
						rc.mesg = "请求异常";
					}
				}
				else{
					rc.result = false;
					rc.mesg = "请求异常";
				}
				
	    	}
	    	catch(SQLiteException e){
	    		e.printStackTrace();
	    		rc.result = false;
				rc.mesg = "数据库异常";
	    	}
        	catch(SQLException e){
        		e.printStackTrace();
        		rc.result = false;
				rc.mesg = "数据库异常";
            }
			catch(JSONException e){
				e.printStackTrace();
				rc.result = false;
				rc.mesg = "数据解析异常";
			}
			catch(NullPointerException e){
				e.printStackTrace();
				rc.result = false;
				rc.mesg = "数据异常";
			}
			catch(IllegalStateException e){
				e.printStackTrace();
				rc.result = false;
				rc.mesg = "数据异常";
			}
			
			try{
		    	// The transaction ends when this page failed or when the received count has
		    	// reached the total; otherwise it stays open for the next page. Example: 100 of
		    	// 250 keeps it open, and a first reply with total 0 ends it at once.
		    	if(!rc.result || mDownsCount >= mDownsTotalCount){
		    		if(rc.result){
		    			if(mFreshtime != null && !mFreshtime.equals("")){
		    				// The fresh time is written through the same helper before success is
		    				// marked, so it commits only together with the rows.
		    				mTableFreshtime.updateFreshtime(dh, mDownTable, mFreshtime);
		    			}
		    			dh.getDb().setTransactionSuccessful();
		    			mFreshtime = null;
		    		}
		    		// Closing also resets the counters, the table name and mFreshtime for the next
		    		// table.
		    		closeTransactionDh();
		    	}
			}
			catch(SQLException e){
        		rc.result = false;
				rc.mesg = "数据库异常";
            }
		}
    	
    	return rc;
	}
	
	/**
	 * 下载商户信息数据，下载的数据存进MerchantStore表中
	 */
	private ResultClass downMerchantStore(String act, String fresht){
		// This instance is replaced at once; downData receives a fresh ResultClass for the first
		// page.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_MerchantStore";
	    // A null fresht means use the time stored for this table; if none is stored, the empty
	    // string asks the server for the whole table.
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		// Every other downXxx method clears its local table when the time is empty; this
	    		// one has no such step.
	    		fresht = "";
	    	}
	    }
	    
	    // Request format is table|freshtime|offset|downtype; with the offset blank, e.g.
	    // "DT_MerchantStore|||;" when nothing is stored and no download type is set.
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    // downData has usually closed the transaction already on failure. Calling again does no
	    // harm because closeTransactionDh checks for null, and it covers the case where downData
	    // left the transaction open after a database error.
	    if(!rc.result){
			closeTransactionDh();
		}
	    // Later pages pass the running rc and mDownsCount as the offset, e.g.
	    // "DT_MerchantStore||100|;" after 100 rows; the fresh time stays the one sent for the
	    // first page.
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		// The inner reason is wrapped in brackets, e.g. 下载店铺信息数据失败[已退出登录], which still
    		// contains NO_NOTICE_STRING, so sendBroadCast stays silent.
    		rc.mesg = "下载店铺信息数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载店铺信息数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载员工信息数据，下载的数据存进MerchantUser表中
	 */
	private ResultClass downMerchantUser(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Reached from DownLoadProductData after RolesConfig, or when ACTION_DT_MERCHANTUSER is
	    // passed directly.
	    mDownTable = "DT_MerchantUser";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    
	    // An empty fresh time means a full reload, so all local MerchantUser rows are removed
	    // first. The delete uses its own helper and runs before the download transaction opens, so
	    // a later rollback does not bring the rows back.
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
	    	MerchantUser.delete(dh.getDb());
	    	DatabaseManager.dbDestory();
	    }
	    
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    // The loop stops when the counts match, or when closeTransactionDh has zeroed them after a
	    // failure.
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载员工信息数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载员工信息数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载商户权限模块数据，下载的数据存进RoleModule表中
	 */
	private ResultClass downRoleModule(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // This table is not part of DownLoadProductData; only an explicit ACTION_DT_ROLEMODULE
	    // reaches it.
	    mDownTable = "DT_RoleModule";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    // Full reload: local RoleModule rows are cleared outside the transaction that later holds
	    // the downloaded rows.
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			RoleModule.delete(dh.getDb());
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载权限数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载权限数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载商户角色配置数据，下载的数据存进RolesConfig表中
	 */
	private ResultClass downRolesConfig(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // RolesConfig is second in DownLoadProductData, after the store and before the users.
	    mDownTable = "DT_RolesConfig";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    // As in the other tables, this delete commits on its own, before getTransactionDh calls
	    // beginTransaction.
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			RolesConfig.delete(dh.getDb());
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载角色数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载角色数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载产品类别数据，下载的数据存进ProductType表中
	 */
	private ResultClass downProductType(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_ProductType";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    // Passing "" through downLoadResult(acts, "") forces this branch even when a time is
	    // stored, so the product types are reloaded from scratch.
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
	    	ProductType.delete(dh.getDb());//删除所有商品类型
	    	DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载商品类别数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载商品类别数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载原料类别数据，下载的数据存进MaterialType表中
	 */
	private ResultClass downMaterialType(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // mDownTable must be set before downData runs, so that the reply key DT_MaterialType
	    // matches it and moves the counters.
	    mDownTable = "DT_MaterialType";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
	    	MaterialType.delete(dh.getDb());
			DatabaseManager.dbDestory();
	    }
	    
	    // The first request looks like "DT_MaterialType|<stored time>||<type>;", where <type> is
	    // empty unless a download type was given.
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载原料类别数据失败[" + rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载原料类别数据完成";
    	}
	
		
		return rc;
		
	}
	/**
	 * 下载产品信息数据，下载的数据存进ProductDetail表中
	 */
	private ResultClass downProductDetail(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Product details come before product base info and attributes in the DownLoadProductData
	    // order.
	    mDownTable = "DT_ProductDetail";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			ProductDetail.delete(dh.getDb());						
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    // Each further page keeps the same transaction, so the products commit only after the last
	    // page.
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载商品信息数据失败[" + rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载商品信息数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载原料信息数据，下载的数据存进MaterialDetail表中
	 */
	private ResultClass downMaterialDetail(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_MaterialDetail";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			MaterialDetail.delete(dh.getDb());						
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    // The offset grows by the count each reply reports for DT_MaterialDetail, not by the
	    // number of rows actually parsed.
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载原料信息数据失败[" + rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载原料信息数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载产品基础信息数据，下载的数据存进ProductBaseInfo表中
	 */
	private ResultClass downProductBaseInfo(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_ProductBaseInfo";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			ProductBaseInfo.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    // If the first page already delivers the full total, downData commits there and the loop
	    // below never runs.
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载商品基础信息数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载商品基础信息数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载产品属性数据，下载的数据存进ProductAttr表中
	 */
	private ResultClass downProductAttr(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_ProductAttr";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			ProductAttr.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    // A failing page rolls back every earlier page of DT_ProductAttr, but not the delete done
	    // above.
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载商品属性数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载商品属性数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载产品图片信息数据，下载的数据存进PictureInfo表中
	 */
	private ResultClass downPictureInfo(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Picture info is not in DownLoadProductData; an explicit ACTION_DT_PICTUREINFO is needed.
	    mDownTable = "DT_PictureInfo";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			PictureInfo.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载图片信息数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载图片信息数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载产品在商户中库存数据，下载的数据存进Warehouse表中
	 */
	private ResultClass downProductWarehouse(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Stock rows are not in DownLoadProductData; they are fetched only through
	    // ACTION_DT_WAREHOUSE.
	    mDownTable = "DT_Warehouse";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			Warehouse.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载商品库存数据失败[" + rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载商品库存数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载单位等类别，下载的数据存进CheapType表中
	 */
	private ResultClass downCheapType(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Uses the ST_ prefix instead of DT_, and its action constant ACTION_ST_CHEAPTYPE follows
	    // the same prefix.
	    mDownTable = "ST_CheapType";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
	    	CheapType.delete(dh.getDb());
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载单位等数据失败[" + rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载单位等数据完成";
    	}
	
		
		return rc;
		
	}
	/**
	 * 下载电子称条码组码，下载的数据存进StoreElebalance表中
	 */
	private ResultClass downStoreElebalance(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_StoreElebalance";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			StoreElebalance.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    // With a stored time, only rows the server returns after that time are written, and the
	    // local rows stay in place.
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载电子称条码组码数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载电子称条码组码数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载是否使用条码打印，下载的数据存进BarcodeSetting表中
	 */
	private ResultClass downBarcodeSetting(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_BarcodeSetting";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    // Comes after the scale codes and before the barcode rules in DownLoadProductData.
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			BarcodeSetting.delete(dh.getDb());	
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载条码设置数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载条码设置数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载条码属性数据，下载的数据存进BarcodeAttr表中
	 */
	private ResultClass downBarcodeAttr(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Barcode attributes are not in DownLoadProductData; only ACTION_DT_BARCODEATTR reaches
	    // this method.
	    mDownTable = "DT_BarcodeAttr";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			BarcodeAttr.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载条码属性数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载条码属性数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载条码规则数据，下载的数据存进BarcodeRule表中
	 */
	private ResultClass downBarcodeRule(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_BarcodeRule";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			BarcodeRule.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    // Each page request is signed again, because the offset is part of the signed downtable
	    // string.
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载条码规则数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载条码规则数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载条码数据，下载的数据存进Barcodes表中
	 */
	private ResultClass downBarcodes(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Barcodes are not in DownLoadProductData; only ACTION_DT_BARCODES reaches this method.
	    mDownTable = "DT_Barcodes";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			Barcodes.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载条码数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载条码数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载会员折扣数据，下载的数据存进MemberDiscount表中
	 */
	private ResultClass downMemberDiscount(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_MemberDiscount";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			MemberDiscount.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    // The failure message keeps the inner reason, e.g. 数据解析异常 when a reply could not be parsed
	    // as JSON.
	    if(!rc.result){
    		rc.mesg = "下载会员折扣数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载会员折扣数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载会员类型数据，下载的数据存进MemberType表中
	 */
	private ResultClass downMemberType(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_MemberType";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			MemberType.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    // The fresh time saved for DT_MemberType is the combined time of all _freshtime columns
	    // seen while this table was in progress.
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载会员类型数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载会员类型数据完成";
    	}

		
		return rc;
		
	}
	/**
	 * 下载会员，下载的数据存进MerchantMember表中
	 */
	private ResultClass downMember(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // ACTION_DT_MERCHANTMEMBER dispatches here, and the table is DT_MerchantMember.
	    mDownTable = "DT_MerchantMember";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			MerchantMember.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载会员数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载会员数据完成";
    	}

		
		return rc;
		
	}	
	/**
	 * 下载供应商数据，下载的数据存进SupplierDetail表中
	 */
	private ResultClass downSupplier(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // DT_SupplierDetail is the last table of DownLoadProductData.
	    mDownTable = "DT_SupplierDetail";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			SupplierDetail.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
			rc.mesg = "下载供应商数据失败[" +rc.mesg + "]";
		}
		else{
			rc.mesg = "下载供应商数据完成";
		}

		
		return rc;
		
	}
	/**
	 * 下载历史进货数据，下载的数据存进TotalPurchase表中
	 */
	public ResultClass downTotalPurchase(String act, String fresht){
		// Public, so it may be called directly; that bypasses DownLoadData, so no broadcast or
		// Handler message is sent, and mAction is not consulted.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalPurchase";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalPurchase.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    // The download type is whatever the last entry point left in mDownType, because this
	    // method does not set it.
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载历史进货数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载历史进货数据完成";
    	}

		return rc;
	}
	/**
	 * 下载总库存数据，下载的数据存进TotalWarehouse表中
	 */
	public ResultClass downTotalWarehouse(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // The total stock table follows the same page loop; a login failure gives
	    // 下载总库存数据失败[已退出登录].
	    mDownTable = "DT_TotalWarehouse";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalWarehouse.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载总库存数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载总库存数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载总商品数数据，下载的数据存进TotalProduct表中
	 */
	public ResultClass downTotalProduct(String act, String fresht){
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalProduct";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    // Clearing happens only when the resolved time is empty, i.e. on a forced reload or when
	    // no time is stored yet.
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalProduct.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载总商品数数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载总商品数数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载总销售数量和总销售金额数据，下载的数据存进TotalSale表中
	 */
	public ResultClass downTotalSale(String act, String fresht){
		// On success the message is fixed, so any inner reason from earlier pages is dropped.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalSale";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalSale.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载总销售数量和总销售金额数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载总销售数量和总销售金额数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载总批发数和总批发金额数据，下载的数据存进TotalBatch表中
	 */
	public ResultClass downTotalBatch(String act, String fresht){
		// A reply of "{[]}" after rows have already arrived fails the table and rolls back all its
		// pages.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalBatch";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalBatch.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载总批发数和总批发金额数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载总批发数和总批发金额数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载总预售数和总预售金额数据，下载的数据存进TotalAdvanceSale表中
	 */
	public ResultClass downTotalAdvanceSale(String act, String fresht){
		// The same transaction spans all pages of DT_TotalAdvanceSale and ends in downData or in
		// the close below.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalAdvanceSale";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalAdvanceSale.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载总预售数和总预售金额数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载总预售数和总预售金额数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载总退货数和总退货金额数据，下载的数据存进TotalReturn表中
	 */
	public ResultClass downTotalReturn(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // A transport failure on any page gives 下载总退货数和总退货金额数据失败[请求异常].
	    mDownTable = "DT_TotalReturn";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalReturn.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载总退货数和总退货金额数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载总退货数和总退货金额数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载总换货数和总换货金额数据，下载的数据存进TotalExchange表中
	 */
	public ResultClass downTotalExchange(String act, String fresht){
		// Called directly, this uses the stored time unless a non-null fresht is given.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalExchange";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalExchange.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载总换货数和总换货金额数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载总换货数和总换货金额数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载配货总量数据，下载的数据存进TotalPrepare表中
	 */
	public ResultClass downTotalPrepare(String act, String fresht){
		ResultClass rc = new ResultClass();
	    // Rows for any extra table key in a reply are written inside this table's transaction.
	    mDownTable = "DT_TotalPrepare";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalPrepare.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载配货总量数据失败[" +rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载配货总量数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载调货总量数据，下载的数据存进TotalAllot表中
	 */
	public ResultClass downTotalAllot(String act, String fresht){
		// getTableMaxTime also reflects this table's fresh times once it has run.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalAllot";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalAllot.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载调货总量数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载调货总量数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载团购总量数据，下载的数据存进TotalGroupon表中
	 */
	public ResultClass downTotalGroupon(String act, String fresht){
		// The loop re-reads mDownTable for each page; it still names DT_TotalGroupon, since only
		// closeTransactionDh clears it and the loop ends right after.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalGroupon";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalGroupon.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载团购总量数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载团购总量数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载按团购网统计总量数据，下载的数据存进GrouponDetail表中
	 */
	public ResultClass downGrouponDetail(String act, String fresht){
		// This table is reached through ACTION_DT_GROUPONDETAIL, whose string value ends in
		// TOTALGROUPONDETAIL.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_GrouponDetail";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			GrouponDetail.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载按团购网统计总量数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载按团购网统计总量数据完成";
    	}

    	return rc;
	}
	/**
	 * 下载按商品销售统计数据，下载的数据存进TotalSellProd表中
	 */
	public ResultClass downTotalSellProd(String act, String fresht){
		// As with the other Total tables, a direct call returns the result without broadcasting
		// it.
		ResultClass rc = new ResultClass();
	    mDownTable = "DT_TotalSellProd";
	    if(fresht == null){
	    	fresht = mTableFreshtime.getFreshTime(null, mDownTable);
	    	if(fresht == null){
	    		fresht = "";
	    	}
	    }
	    if(fresht.equals("")){
	    	DatabaseHelper dh = DatabaseManager.getInstance(mContext);
			TotalSellProd.delete(dh.getDb());					
			DatabaseManager.dbDestory();
	    }
	    
	    String str = mDownTable + "|" + fresht + "||" + getDownType() + ";";
	    rc = downData(new ResultClass(), str, act);
	    if(!rc.result){
			closeTransactionDh();
		}
	    while(rc.result && mDownsTotalCount > mDownsCount){
	    	rc = downData(rc, mDownTable + "|" + fresht + "|" + mDownsCount + "|" + getDownType() + ";", act);
	    	if(!rc.result){
				closeTransactionDh();
			}
	    }
	    
	    if(!rc.result){
    		rc.mesg = "下载按商品销售统计数据失败["+ rc.mesg + "]";
    	}
    	else{
    		rc.mesg = "下载按商品销售统计数据完成";
    	}

    	return rc;
	}
	/**
	 * 依次下载店铺、角色、员工、商品、原料、条码设置、会员和供应商等基础数据
	 */
	private void DownLoadProductData(){
		// Each table runs and broadcasts on its own, and return values are ignored, so a failing
		// table does not stop the ones after it.
		DownLoadData(ACTION_DT_MERCHANTSTORE, null);
		DownLoadData(ACTION_DT_ROLESCONFIG, null);
		DownLoadData(ACTION_DT_MERCHANTUSER, null);
		DownLoadData(ACTION_DT_PRODUCTTYPE, null);
		DownLoadData(ACTION_DT_MATERIALTYPE, null);
		DownLoadData(ACTION_DT_PRODUCTDETAIL, null);
		DownLoadData(ACTION_DT_MATERIALDETAIL, null);
		DownLoadData(ACTION_DT_PRODUCTBASEINFO, null);
		DownLoadData(ACTION_DT_PRODUCTATTR, null);
		DownLoadData(ACTION_ST_CHEAPTYPE, null);
		DownLoadData(ACTION_DT_STOREELEBALANCE, null);
		DownLoadData(ACTION_DT_BARCODESETTING, null);
		DownLoadData(ACTION_DT_BARCODERULE, null);
		DownLoadData(ACTION_DT_MEMBERDISCOUNT, null);
		DownLoadData(ACTION_DT_MEMBERTYPE, null);
		DownLoadData(ACTION_DT_MERCHANTMEMBER, null);
		DownLoadData(ACTION_DT_SUPPLIERDETAIL, null);
	}
	
	/**
	 * Sends for every success and for every failure whose message lacks NO_NOTICE_STRING, so the
	 * logged-out case reaches neither listeners nor the Handler.
	 */
	private void sendBroadCast(ResultClass rc, String action){
		if(rc.result || rc.mesg.indexOf(NO_NOTICE_STRING) == -1){
			/*
			 * 单独页面发送广播，完成页面刷新
			 */
			Intent i = new Intent();     
	        // The Intent uses the table's action string, so receivers can register per table.
	        i.setAction(action);
	        i.putExtra(PARAM_RESULT, rc.result);
	        i.putExtra(PARAM_MESG, rc.mesg);
	        mContext.sendBroadcast(i);
	        
	        // The Handler receives the same final message as the broadcast, in msg.obj.
	        Message msg = mHandler.obtainMessage();
			msg.obj = rc.mesg;
			mHandler.sendMessage(msg);
	        
		}
		
	}
	
	/**
	 * 调试信息输出
	 * @param tag
	 * @param log
	 */
	public void logE(String tag, String log){
		// With isLog false, as declared, this never writes anything.
		if(isLog){
			Log.e(tag, log);
		}
	}
	/**
	 * 下载数据返回结果类
	 */
	public static class ResultClass{
		public Boolean result = true;
		public String mesg;
		public Object obj;
	}
	
	/**
	 * get data fresh time 
	 * 获取新时间，增加一秒返回新时间
	 * @param str
	 * @return
	 */
	public String getNewFreshTime(String str){
		
		try{
			Calendar c = Calendar.getInstance();
			// Parses a yyyy-MM-dd HH:mm:ss string and adds one second, so a time ending 12:00:59
			// comes back ending 12:01:00; Calendar carries the rollover into minutes, hours and
			// days.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date dt = sdf.parse(str);
			c.setTime(dt);
			long l = c.getTimeInMillis() + 1000L;
			Date newdt = new Date(l);
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.format(newdt);
		}
		catch(ParseException e){
			e.printStackTrace();
		}
		
		// Input that cannot be parsed is returned unchanged.
		return str;
	}

	/**
	 * Null becomes empty; otherwise string concatenation would put the text null into the last
	 * field of the request.
	 */
	private String getDownType(){
		return (mDownType == null) ? "" : mDownType;
	}
	
	/**
	 * Stores downType in mDownType, so every request string of these tables carries it; each table
	 * reads its own stored fresh time.
	 */
	public ResultClass downLoadResult(String[] acts, String fresht, String downType){
		ResultClass rc = null;
		mDownType = downType;
		for(int i = 0; i < acts.length; i++){
			String action = acts[i];
		    // An action that is still running, and so still in mAction, is skipped, and rc keeps
		    // its previous value.
		    if(!mAction.containsKey(action)){
		        mAction.put(action, new ContentValues());
		    	
		    	rc = DownLoadData(action, null);
		    	
		        if(mAction.containsKey(action)){
		        	mAction.remove(action);
		        }
		        // Stops at the first failed or unknown action, so a successful return means every
		        // action run before it also succeeded.
		        if(rc == null || !rc.result){
		        	break;
		        }
		    }
		}
		// Null here means no action ran, or the last one run was unknown.
		if(rc == null){
			rc = new ResultClass();
			rc.result = false;
			rc.mesg = "下载指令错误";
		}
		 
		return rc;
		
	}
    
    /**
     * Delegates with fresht null, so each table falls back to its stored fresh time.
     */
    public ResultClass downLoadResult(String[] acts){
    	
    	return downLoadResult(acts, null);
		
	}
    
    public ResultClass downLoadResult(String[] acts, String fresht){
		ResultClass rc = null;
		// Clears any download type left by an earlier three-argument call.
		mDownType = null;
		for(int i = 0; i < acts.length; i++){
			String action = acts[i];
		    if(!mAction.containsKey(action)){
		        mAction.put(action, new ContentValues());
		    	
		    	// A non-null fresht applies to every table in acts; "" makes each one clear its
		    	// local rows and reload fully.
		    	rc = DownLoadData(action, fresht);
		    	
		        if(mAction.containsKey(action)){
		        	mAction.remove(action);
		        }
		        if(rc == null || !rc.result){
		        	break;
		        }
		    }
		}
		if(rc == null){
			rc = new ResultClass();
			rc.result = false;
			rc.mesg = "下载指令错误";
		}
		 
		return rc;
    	
	}
	
    
	/**
	 * Fire-and-forget variant: results reach callers only through broadcasts and the Handler.
	 */
	public void downLoad(String[] acts){

		// Reset so that requests carry an empty download type.
		mDownType = null;
		for(int i = 0; i < acts.length; i++){
			String action = acts[i];
		    if(!mAction.containsKey(action)){
		        mAction.put(action, new ContentValues());
		        
		        // ACTION_PRODUCT_DATA expands into the fixed sequence; any other action, known or
		        // not, goes straight to DownLoadData, and results are not checked, so later
		        // actions still run after a failure.
		        if(action.equals(ACTION_PRODUCT_DATA)){
					DownLoadProductData();
				}
				else{
					DownLoadData(action, null);
				}
		        
		        if(mAction.containsKey(action)){
		        	mAction.remove(action);
		        }
		    }
		}
    	
	}
}
