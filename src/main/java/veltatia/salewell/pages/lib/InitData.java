/*
 * Runs a blocking initial sync for one merchant and store. It reads the operator, ids, token and
 * login sign from the launching intent. A background task then requests a device id, downloads
 * table rows into the local database and returns a result bundle to the caller. Rows from every
 * page are written inside one SQLite transaction held in mTransactionDh. That transaction stays
 * open across repeated downData calls while the staff table still has pages left, and is committed
 * or rolled back only in closeTransactionDh. isDestroy is checked between steps so that leaving
 * the activity stops further network and database work.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.sql.CompanyInfo;
import veltatia.salewell.pages.sql.MerchantStore;
import veltatia.salewell.pages.sql.TableConfig;
import veltatia.salewell.pages.sql.VirtualDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InitData extends BasicActivity {

	/**
	 * Request code passed to the task and echoed in its result bundle as "what"; onPostExecute
	 * acts only when it matches.
	 */
	private static final int ASYNCTASK_KEY_RUN = 1;

	/**
	 * Device row built by getDeviceid and inserted by downData after a successful response;
	 * cleared in onDestroy.
	 */
	private ContentValues mDevice;
	private TableFreshtime mTableFreshtime;
	
	private String mOper;
	private String mToken;
	private String mSign;
	private int mMerchantid = 0;
	private int mStoreid = 0;
	private String mMesg;
	private String mDeviceid;
	/**
	 * Staff pagination state: mStaffCount is the total row count the server reports for the staff
	 * table, and mStaffDownsCount is the rows received so far. While the first is larger, the
	 * transaction is kept open for another page; both reset to zero when the transaction closes.
	 */
	private int mStaffCount;
	private int mStaffDownsCount;
	private final String STAFF_TABLE = "DT_MerchantUser";
	/**
	 * Latest _freshtime value seen across all downloaded columns, merged with Function.getMaxTime
	 * and cleared after a commit.
	 */
	private String mFreshtime;
	/**
	 * Helper whose database holds the open download transaction; null when no transaction is
	 * active.
	 */
	private DatabaseHelper mTransactionDh;

	/**
	 * Intent extra keys used both for the input parameters and for the result bundle returned to
	 * the caller.
	 */
	public static final String PARAMS_MERCHANTID = "veltatia.salewell.pages.InitData.MERCHANTID";
	public static final String PARAMS_STOREID = "veltatia.salewell.pages.InitData.STOREID";
	public static final String PARAMS_TOKEN = "veltatia.salewell.pages.InitData.TOKEN";
	public static final String PARAMS_LOGINSIGN = "veltatia.salewell.pages.InitData.LOGINSIGN";
	public static final String PARAMS_OPER = "veltatia.salewell.pages.InitData.OPER";
	public static final String PARAMS_MESG = "veltatia.salewell.pages.InitData.MESG";
	public static final String PARAMS_RESULT = "veltatia.salewell.pages.InitData.RESULT";
	
	
	Context mContext = null;
	SharedPreferenceUtil sp = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.init_data);
        
        isDestroy = false;
        mContext = this;
        initView();
        
        setFinishOnTouchOutside(false);

        // 获取操作人信息
        if(getIntent().hasExtra(PARAMS_OPER)){
        	// Each missing extra overwrites mMesg, so when several are missing the caller sees the
        	// message of the last one checked, the login sign.
        	mOper = getIntent().getStringExtra(PARAMS_OPER);
        }else{
        	mMesg = "获取操作员信息失败";
        }
        
        // 获取企业信息
        if(getIntent().hasExtra(PARAMS_MERCHANTID)){
        	// A present extra holding 0 is accepted; only a missing key counts as failure.
        	mMerchantid = getIntent().getIntExtra(PARAMS_MERCHANTID, 0);
        }else{
        	mMesg = "获取企业ID失败";
        }
        
        // 获取门店信息
        if(getIntent().hasExtra(PARAMS_STOREID)){
        	mStoreid = getIntent().getIntExtra(PARAMS_STOREID, 0);
        }else{
        	mMesg = "获取门店ID失败";
        } 
        
        // 获取token信息
        if(getIntent().hasExtra(PARAMS_TOKEN)){
        	mToken = getIntent().getStringExtra(PARAMS_TOKEN);
        }else{
        	mMesg = "获取token失败";
        }
        
        // 获取登录SIGN信息
        if(getIntent().hasExtra(PARAMS_LOGINSIGN)){
        	mSign = getIntent().getStringExtra(PARAMS_LOGINSIGN);
        }else{
        	mMesg = "获取登录SIGN失败";
        }    
                
        // Any missing extra ends the activity at once with a false result. The result code is
        // still RESULT_OK, so callers must read PARAMS_RESULT inside the "bundle" extra.
        if(mMesg != null){
    		Bundle b = new Bundle();
    		b.putBoolean(PARAMS_RESULT, false);
    		b.putString(PARAMS_MESG, mMesg);
    		Intent intent = new Intent();
    		intent.putExtra("bundle",b);
    		setResult(Activity.RESULT_OK, intent);
    		finish();
    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);    
        }else{
        	
        	if(mTableFreshtime == null){
        		mTableFreshtime = new TableFreshtime(mContext);
        	}
        	
        	// Network and database work runs off the main thread; the outcome arrives in
        	// onPostExecute.
        	new asyncTask().execute(ASYNCTASK_KEY_RUN); 
        }

    }
	
	/**
	 * Sets full window opacity and a 0.4 dim amount for what lies behind the window.
	 */
	private void initView() {
		WindowManager.LayoutParams mWindowAttributes = getWindow()
				.getAttributes();
		mWindowAttributes.alpha = 1.0f;
		mWindowAttributes.dimAmount = 0.4f;
		getWindow().setAttributes(mWindowAttributes);
	}
	
	protected void onResume() {
		setMustLogin(false);
		super.onResume();
	}
	
    /**
     * Requests the device id for the current merchant and store; on success it fills mDevice and
     * mDeviceid and returns true. Every other path returns false with mMesg set to the reason: a
     * null device id, ids in the reply that differ from mMerchantid or mStoreid, malformed JSON,
     * the server's own mesg when state is not 1, or a generic connection failure. If the activity
     * was destroyed during the request, it returns false and leaves mMesg untouched.
     */
    private Boolean getDeviceid(){
    	Boolean result = false;
    	String act = "getEquId";
    	int versioncode = Function.getVersionCode(mContext);
    	String versionname = Function.getVersionName(mContext);
    	Map<String, Object> map = new HashMap<String, Object>();
    	map.put("merchantid", mMerchantid);
    	map.put("storeid", mStoreid);
    	map.put("appversion", versioncode+"_"+versionname);
    	map.put("appos", "android_pad_snack");
    	map.put("oper", mOper);
    	map.put("devicetoken", mToken);
    	String sign = Function.getSign(act, map);     
    	String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
    	String res[] = HttpConnect.httpClientGet(urlStr);
    	if(!isDestroy){
    		// res[0] is the connection status, which must be 1, and res[1] is the body; a null or
    		// shorter array falls through to the connection-failure message.
    		if(res != null && res.length >= 2 && Integer.valueOf(res[0]) == 1){
    			Bundle http = JsonParser.parseHttpRes(res[1]);
    			int state = http.getInt("state");
    			String mesStr = http.getString("mesg");   		
    			if(state == 1){

    				try {
    					JSONObject deviceJson = new JSONObject(mesStr);
    					int merchantid = deviceJson.getInt("vd_merchantid");
    					int storeid = deviceJson.getInt("vd_storeid");    				
    					String deviceid = deviceJson.getString("vd_deviceid");
    					String addtime = deviceJson.getString("vd_addtime");
    					// The JSON may carry the literal text null, which is rejected like a
    					// missing value.
    					if(deviceid != null && !deviceid.equals("null")){						
    					
    						if(merchantid == mMerchantid && storeid == mStoreid){
    	    					// Starts from VirtualDevice's insert template and overwrites the
    	    					// fields the server sent; optional fields keep the template values
    	    					// when absent.
    	    					mDevice = VirtualDevice.getInsertColumn();
    	        				mDevice.put("vd_merchantid", merchantid);
    	        				mDevice.put("vd_storeid", storeid);
    	        				mDevice.put("vd_deviceid", deviceid);
    	        				if(deviceJson.has("vd_bindtype")){
    	        					mDevice.put("vd_bindtype", deviceJson.getInt("vd_bindtype"));
    	        				}
    	        				if(deviceJson.has("vd_valid")){
    	        					mDevice.put("vd_valid", deviceJson.getInt("vd_valid"));
    	        				}
    	        				mDevice.put("vd_addtime", addtime);
    	        				if(deviceJson.has("vd_bindtime")){
    	        					mDevice.put("vd_bindtime", deviceJson.getString("vd_bindtime"));
    	        				}
    	        				mDeviceid = deviceid;
    	        				return true;
    						}else{
    	    					mMesg = "获取设备ID失败(企业ID或者门店ID不匹配)";
    	    				}

    					}else{
    						mMesg = "获取设备ID失败(设备ID值为null)";
    					}
    				} catch (JSONException e) {
    					e.printStackTrace();
    					mMesg = "获取设备ID失败(数据错误)";
    				}		
    			}else{
    				mMesg = mesStr.toString();
    			}
    		}  		
    		// Set only when no more specific reason was recorded above.
    		if(mMesg == null){
    			mMesg = "请求获取设备ID连接失败";
    		}
    	}

    	return result;
    }
    
    /**
     * Opens the helper and begins the transaction on first use only, so later pages of a download
     * reuse the same transaction.
     */
    private DatabaseHelper getTransactionDh(){
    	if(mTransactionDh == null){
			mTransactionDh = getDh();
			mTransactionDh.getDb().beginTransaction();
		}
    	return mTransactionDh;
    }
    
    /**
     * Copies payment settings stored in preferences into the merchant store row, since downData
     * leaves those four columns out of its inserts. The stored string needs at least four parts
     * separated by ";", taken in order: for example a;b;c;d sets ms_paymeshid=a, ms_paykey=b,
     * ms_payuser=c and ms_paypass=d, and any extra parts are ignored. It uses its own helper,
     * because the download transaction is already closed by the time this runs.
     */
    public void updateLeshuaInfo(){
    	String leshuaInfo = PreferenceValues.getLeshuaAccount(getApplicationContext(), mMerchantid, mStoreid);
		logE("BasicActivity","updateLeshuaInfo has info = " + (leshuaInfo != null));

		if(leshuaInfo != null && !leshuaInfo.trim().equals("") && leshuaInfo.trim().indexOf(";") >= 0){
			String info[] = leshuaInfo.split("\\;");
			if(info != null && info.length >= 4){
				ContentValues cv = new ContentValues();
				cv.put("ms_paymeshid", info[0]);
				cv.put("ms_paykey", info[1]);
				cv.put("ms_payuser", info[2]);
				cv.put("ms_paypass", info[3]);
				logE("BasicActivity","updateLeshuaInfo cv = " + cv.keySet());		
    			DatabaseHelper dh = getDh();
    			Boolean update = MerchantStore.updateByIds(dh.getDb(), cv, mMerchantid, mStoreid);	
    			dbDestory(dh);
    			logE("BasicActivity","updateLeshuaInfo update = " + update);
			}
		}
    }
    
    /**
     * Ending the transaction commits only if setTransactionSuccessful was called on it; otherwise
     * it rolls back. Resetting the staff counters lets a later download start its pagination
     * fresh. Calling this when nothing is open does nothing.
     */
    private void closeTransactionDh(){
		if(mTransactionDh != null){
			mTransactionDh.getDb().endTransaction();
			dbDestory(mTransactionDh);
			mTransactionDh = null;
			mStaffCount = 0;
			mStaffDownsCount = 0;
		}
	}
        
	/**
	 * Downloads one response of table data and inserts it into the open transaction. tables is
	 * empty for the first call and names the staff table with an offset for later pages. The
	 * body's mesg is a JSON object keyed by table name; each value is an array of total row count,
	 * rows in this response, and the row objects. Returns true only when every row and the device
	 * row were inserted.
	 */
	private Boolean downData(String tables){
		Boolean result = false;
		if(!isDestroy){
			String act = "iniDataDowanLoad";
	    	int versioncode = Function.getVersionCode(mContext);
	    	String versionname = Function.getVersionName(mContext);
	    	String checksign = MD5.md5("MU_MERCHANTID="+mMerchantid+"&MU_STOREID="+mStoreid+"&MU_DOWNTABLE="+""+"&KEY="+mSign);
	    	Map<String, Object> map = new HashMap<String, Object>();
	    	map.put("merchantid", mMerchantid);
	    	map.put("storeid", mStoreid);
	    	map.put("deviceid", mDeviceid);
	    	map.put("appversion", versioncode+"_"+versionname);
	    	map.put("appos", "android_pad_snack");
	    	map.put("oper", mOper);
	    	map.put("downtable", tables);
	    	map.put("checksign", checksign);
	    	String sign = Function.getSign(act, map);   
	    	String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
	    	String res[] = HttpConnect.httpClientGet(urlStr);
	    	if(!isDestroy){
	    		if(res != null && res.length >= 2 && Integer.valueOf(res[0]) == 1){
	    			Bundle http = JsonParser.parseHttpRes(res[1]);
	    			int state = http.getInt("state");
	    			String mesStr = http.getString("mesg");   		
	    			if(state == 1){
	    				result = true;
	    				DatabaseHelper dh = getTransactionDh();
	    				try{
	    					JSONObject dataJson = new JSONObject(mesStr);
	    					// The loops stop at the first failed insert because each loop
	    					// condition also tests result.
	    					Iterator tableKeys = dataJson.keys();
	    					while(tableKeys.hasNext() && result){
	    						String table = tableKeys.next().toString();

	    						JSONArray tableArrs = dataJson.getJSONArray(table);
	    						int lines = tableArrs.getInt(0);
	    						int items = tableArrs.getInt(1);
	    						// Example: a first reply of [250, 100, ...] for the staff table
	    						// sets 250 and 100. The task then asks for offset 100, then 200;
	    						// the count reaches 250, so the transaction is committed after the
	    						// third page.
	    						if(table.equals(STAFF_TABLE)){
	    							mStaffCount = lines;
	    							mStaffDownsCount += items;
	    						}
	    						JSONArray itemArrs = tableArrs.getJSONArray(2);
	    						int length = itemArrs.length();
	    						for(int i = 0; i < length && result; i++){
	    							JSONObject itemObj = itemArrs.getJSONObject(i);
	    							StringBuilder sqlBd = new StringBuilder();
	    							sqlBd.append("INSERT INTO ");
	    				    		sqlBd.append(quoteIdentifier(table)+" ");
	    				    		Iterator itemKeys = itemObj.keys();
	    				    		String columns = "";
		    				    	String values = "";
		    				    	List<Object> bindArgs = new ArrayList<Object>();
	    				    		while(itemKeys.hasNext()){
	    				    			String column = itemKeys.next().toString();
	    				    			// Payment columns of the merchant store table are not
	    				    			// taken from the server; updateLeshuaInfo fills them from
	    				    			// preferences afterwards.
	    				    			if(!table.equals(MerchantStore.getTableName())||
	    				    					!(column.equals("ms_paymeshid") || column.equals("ms_paykey")|| column.equals("ms_payuser")|| column.equals("ms_paypass"))){
	    				    			
		    				    			// Column names are quoted and each value is bound as a
		    				    			// string through a ? placeholder, so each row becomes
		    				    			// one parameterised INSERT listing only the keys that
		    				    			// row has.
		    				    			columns = columns + (columns.length() == 0 ? "" : ",") + quoteIdentifier(column);
		    				    			values = values + (values.length() == 0 ? "" : ",")+ "?";
		    				    			bindArgs.add(itemObj.getString(column));
		    				    			// 计算最后时间
		    				    			if(column.indexOf("_freshtime") >= 0){
		    				    				String freshtinme = itemObj.getString(column);
		    				    				if(mFreshtime == null || mFreshtime.equals("")){
		    				    					mFreshtime = freshtinme;
		    				    				}else{
		    				    					mFreshtime = Function.getMaxTime(mFreshtime, freshtinme);
		    				    				}
		    				    				
		    				    			}		
	    				    			}
	    				    		}
	    				    		sqlBd.append("("+columns+") ");
	    				    		sqlBd.append("VALUES ");
	    				    		sqlBd.append("("+values+")");
	    				    		String sql = sqlBd.toString();
	    				    		try{
        				    			// Leaving mid-insert returns false with the transaction
        				    			// still open; the task then closes it, which rolls back
        				    			// the rows.
        				    			if(isDestroy){
        		    						return false;
        		    					}
	    				    			dh.getDb().execSQL(sql, bindArgs.toArray());
	    				    			// 保存最后更新时间
	    				    			if((table.equals(CompanyInfo.getTableName()) || table.equals(MerchantStore.getTableName())) && mFreshtime != null && !mFreshtime.equals("")){
	    				    				setTcFreshTime(dh.getDb() , table, mFreshtime);
	    				    			}
	    				    		}catch(SQLException e){
	    				    			e.printStackTrace();
	    				    			result = false;
	    				    			mMesg = "保存初始数据失败";
	    				    		}
	    						}
	    					}
	    					
	    					// By operator precedence this reads isDestroy || (result && insert
	    					// failed), so the device row is inserted only after all tables of the
	    					// response went in.
	    					if(isDestroy || result && !VirtualDevice.insert(false, dh.getDb(), mDevice)){
	    						mMesg = "保存设备ID信息失败";
	    						result = false;
		    				}
	    				}catch(JSONException e){
	    					e.printStackTrace();
	    					result = false;
	    					mMesg = "初始化数据失败(数据错误)";
	    				}
	    				
	    				// 分页数据未传完时保持事务，否则提交事务并关闭DB
	    				if(result && mStaffCount > mStaffDownsCount){
	    					;
	    				}else{
	    					// On the final page the staff table also gets a config row with
	    					// mFreshtime before the commit is marked. A failure skips the marking,
	    					// so closeTransactionDh rolls back every page.
	    					if(result){
	    						if(mFreshtime != null && !mFreshtime.equals("")){
	    							setTcFreshTime(dh.getDb() , STAFF_TABLE, mFreshtime);
	    						}
	    						dh.getDb().setTransactionSuccessful();
	    						mFreshtime = null;
	    					}
	    					closeTransactionDh();
	    				}
	    				return result;
	    			}else{
	    				// A state other than 1 passes the server's message to the caller; result
	    				// stays false.
	    				mMesg = mesStr.toString();
	    			}
	    		}  		
	    		if(mMesg == null){
	    			mMesg = "初始化数据失败(请求连接失败)";
	    		}
	    	}
		}
		return result;
	}
	
	/**
	 * Wraps a name in double quotes and doubles any embedded quote, e.g. a"b becomes "a""b", so
	 * server-supplied table and column names are used as identifiers.
	 */
	private static String quoteIdentifier(String name){
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
	
	/**
	 * Inserts a table config row marking table as refreshed up to freshtime for the current
	 * merchant and store, with tc_valid 1 and the current time from Function.getDateTime. Callers
	 * pass the transaction's database, so the row commits or rolls back with the data.
	 */
	public void setTcFreshTime(SQLiteDatabase db, String table, String freshtime){
		ContentValues values = new ContentValues();
		values.put("tc_merchantid", mMerchantid);
		values.put("tc_storeid", mStoreid);
		values.put("tc_tablename", table);
		values.put("tc_freshtime", freshtime);
		values.put("tc_valid", 1);
		values.put("tc_addtime", Function.getDateTime(0,null));
				
		TableConfig.insert(db, values);						
	}

	/**
	 * Parses a compact yyyyMMddHHmmss timestamp, adds one second and returns it as yyyy-MM-dd
	 * HH:mm:ss, so a time at second 59 rolls into the next minute. On a parse failure the input is
	 * returned unchanged.
	 */
	public String getNewFreshTime(String datetime){
		String newDatetime = datetime;

		try{
			Calendar c = Calendar.getInstance();  
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		    c.setTime(formatter.parse(datetime));
		    long millisTime = c.getTimeInMillis() + 1*1000;
			Date date = new Date(millisTime);
			SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			newDatetime = s.format(date);
		}catch(ParseException e){
			e.printStackTrace();
		}
	
		return newDatetime;
	}
	
	/**
	 * Runs the whole sync off the main thread and reports back to the activity when done.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		@Override
		protected Bundle doInBackground(Integer... args) {
			Bundle bundle = new Bundle();
			// 返回结果（true or false）
			bundle.putBoolean("result", true);
			
			// If the activity is already gone, the bundle has no what key and onPostExecute does
			// nothing.
			if(!isDestroy){
				switch(args[0]){
					case ASYNCTASK_KEY_RUN:
						bundle.putInt("what", ASYNCTASK_KEY_RUN);
						Boolean result = getDeviceid();
						if(result){					
							// The first request downloads all tables; further requests fetch the
							// staff table from offset mStaffDownsCount as long as rows remain. A
							// failure closes the open transaction, which rolls it back.
							result = downData("");
							if(!result){
								closeTransactionDh();
							}
							while(result && mStaffCount > mStaffDownsCount){
								result = downData(STAFF_TABLE+"||"+mStaffDownsCount+";");
								if(!result){
									closeTransactionDh();
								}
							}
						}

						// Payment settings are applied only after the download committed.
						if(result){
							updateLeshuaInfo();
						}
						bundle.putBoolean("result", result);
						break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... args) {
			return;
		}
		
		@Override
		protected void onPostExecute(Bundle res){
			if(!isDestroy){		
				int what = -1;
				if(res.containsKey("what")){
					what = res.getInt("what");
				}
				switch(what){
					case ASYNCTASK_KEY_RUN:
						Boolean result = res.getBoolean("result");
						Bundle b = new Bundle();
						b.putBoolean(PARAMS_RESULT, result);
						b.putString(PARAMS_MESG, mMesg);
						b.putString(PARAMS_OPER, mOper);
						Intent intent = new Intent();
						intent.putExtra("bundle",b);
						setResult(Activity.RESULT_OK, intent);
						finish();
						overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
						
						break;
				}
			}
		}		
	}

	@Override
	protected void onDestroy() {
		isDestroy = true;
		super.onDestroy();
		if(mDevice != null){
			mDevice.clear();
		}
		mTableFreshtime = null;
	}
	
	/**
	 * The back key is consumed so the user cannot leave during the sync; together with
	 * setFinishOnTouchOutside(false), neither the back key nor an outside touch closes the
	 * activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode){
			case KeyEvent.KEYCODE_BACK: 
				result = true;
				break;
			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}
}
