/*
 * Downloads product data for the code typed into the search field and writes it into the local
 * database. Pressing sure checks the network, shows a loading view and starts a background thread
 * that calls downloadPro. downloadPro sends a signed GET request and stores the server message in
 * mesg. When the state is 1, mesg is parsed as a JSON object of tables, and each row goes through
 * DownLoadDataExtend.execute inside one transaction. The thread then sends message 1 to myHandler,
 * which clears the field, shows rc's or mesg's message and removes the loading view. mesg, rc,
 * index and mTransactionDh are shared between the worker thread and the UI thread.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.NetworkUtils;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.DownLoadDataExtend;
import veltatia.salewell.pages.lib.DownLoadDatas;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.VirtualDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdDetialDownLoad extends BasicActivity  implements AutoSearchProduct.OnAutoSearchProductListener{


	private Button sure,back;
	private EditText code;
	/**
	 * Holds the state returned by downloadPro; only 1 leads to the database import.
	 */
	private int index = 0;
	/**
	 * On state 1 this holds the JSON payload to import; otherwise it holds the error text shown to
	 * the user.
	 */
	private String mesg = "";
	/**
	 * Set by the auto-search selection and cleared in downloadPro; the request always sends an
	 * empty prodsn.
	 */
	private String prodsn = "";
	private Context ctx;
	private DatabaseHelper mTransactionDh;
	/**
	 * Result of the last import; reset to null at the start of each run, so the handler falls back
	 * to mesg when no import happened.
	 */
	private DownLoadDatas.ResultClass rc;
	private DownLoadDataExtend mDLDExtend;
	private AutoSearchProduct mASP;
	protected Handler mDelay;
	public static final String TAG = "ProdDetialDownLoad";	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pro_download);
		ctx = this;
		UserAuth.validToLogin(this);
		setCanBack(false);
		initView();
		mASP = new AutoSearchProduct(this,code);
		mASP.setListener(this);
	}
	private void initView(){
		sure = (Button)findViewById(R.id.sure);
		sure.setOnClickListener(new BtnListener());
		back = (Button)findViewById(R.id.windowTop_back);
		back.setOnClickListener(new BtnListener());
		back.setVisibility(View.VISIBLE);
		code = (EditText) findViewById(R.id.pro_search_code);
		TextView vTitle = (TextView)findViewById(R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.Pro_DownLoad_title));
		vTitle.setVisibility(View.VISIBLE);
		code.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		code.setFocusable(true);
		code.setFocusableInTouchMode(true);
		code.requestFocus();
	}
	/**
	 * Nulls the view and database references and sets isDestroy, which makes the click listener
	 * and myHandler return early.
	 */
	private void destroy_2(){
		sure=null;
		code=null;
		prodsn=null;
		mDLDExtend = null;
		mTransactionDh = null;
		rc = null;
    	isDestroy = true;
	}
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
	private class BtnListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy){return;}
			closeShoftInputMode();
			if(v.getId() == R.id.sure){
				if(!NetworkUtils.isConnectInternet(ctx)){
					showPrompt(getResources().getString(R.string.network_error));
				}else{
					// An empty or whitespace-only code does nothing: no request and no message.
					if(!getProCode().equals("")){
						UserAuth.validToLogin(ProdDetialDownLoad.this);
						// Drops any earlier loading view before showing a new one, so repeated
						// taps don't stack them.
						removeLoading();
						mLoading = new Loading(ctx, sure);
						mLoading.setText("正在下载");
						mLoading.show();
						new Thread(new Runnable() {
						    public void run() {
						    	if(!isDestroy){
						    		rc = null;
						    		index = downloadPro();
						    		if(index==1){
						    			DownLoadDatas.ResultClass res = new DownLoadDatas.ResultClass();
						    			DatabaseHelper dh = null;
						    			try {
											rc = res;
											// With mTransactionDh null, this creates the helper,
											// binds a new DownLoadDataExtend to res and begins the
											// transaction; ext is captured right after so the loop
											// uses that same extension.
											dh = getTransactionDh(res);
											DownLoadDataExtend ext = mDLDExtend;
					    					JSONObject dataJson = new JSONObject(mesg);
					    					@SuppressWarnings("rawtypes")
											Iterator ite = dataJson.keys();
					    					while (ite.hasNext()) {
												String table = ite.next().toString();
												logE(TAG, "downData table = "+table);
												JSONArray tableArrs = dataJson.getJSONArray(table);
												// Each table value is an array of two ints followed
												// by an array of row objects. Reading the ints makes
												// a short array or a non-numeric header throw
												// JSONException, which fails the whole download.
												if(tableArrs.length() > 0){
													tableArrs.getInt(0);
													tableArrs.getInt(1);
													JSONArray columns = tableArrs.getJSONArray(2);
													int length = columns.length();
													ContentValues columnsCv = new ContentValues();
													for (int i = 0; i < length; i++) {
														// One ContentValues is reused for every row, so
														// clearing it keeps columns of the previous row from
														// leaking into the next.
														columnsCv.clear();
														JSONObject obj = columns.getJSONObject(i);
														Iterator<?> itor = obj.keys();
														while(itor.hasNext()){	
															String column = itor.next().toString();
															// Every value is stored as a string, whatever its
															// JSON type.
															columnsCv.put(column, ""+obj.getString(column));
														}
														res = ext.execute(table, columnsCv);
														rc = res;
														if(!res.result){break;}
													}
						    						if(!res.result){
						    							break;
						    						}
						            			}
						                    }
					                    	// Only a fully successful import is marked successful.
					                    	// endTransaction in closeTransactionDh then commits;
					                    	// otherwise it rolls back. If the second of three
					                    	// tables fails, rows from the first are not kept.
					                    	if(res.result){dh.getDb().setTransactionSuccessful();res.mesg = "下载商品数据完成";}
					                    	else if(res.mesg == null || res.mesg.equals("")){res.mesg = "下载商品数据失败";}
					                    } catch (JSONException e) {
											e.printStackTrace();
											res.mesg = "下载商品数据失败";
					                    }
					                    // Ensures closeTransactionDh sees the helper this run
					                    // opened, so the transaction is ended and the database
					                    // released.
					                    if(dh != null){mTransactionDh = dh;}
					                    closeTransactionDh();
					                }
						    		// Sent whether the download succeeded or failed, so the
						    		// handler always clears the field and removes the loading
						    		// view.
						    		Message msg = new Message();
						            msg.what = 1;
						            myHandler.sendMessage(msg);
						    	}
						    }
						}).start();
					}
				}
			}else if(v.getId() == R.id.windowTop_back){
				finish();
				overridePendingTransition(0, R.anim.goout_right);
			}
		}
	}
	private int downloadPro(){
		int tmpIndex = 0;
		mesg = "";
		Bundle loginInfo = UserAuth.getLoginInfo();
		// Without login data it returns 0 with a fixed message, and no request is made.
		if(isDestroy || loginInfo == null || loginInfo.size()==0){mesg="系统异常";return tmpIndex;};
		int merchantid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		String nuesrName = loginInfo.getString("user");
		int versioncode = Function.getVersionCode(getApplicationContext());
		String versionname = Function.getVersionName(getApplicationContext());
		DatabaseHelper mDh = getDh();
		// The device id is read from a short-lived helper that is closed right away, before the
		// network call.
		String mDeviceid = VirtualDevice.queryDeviceid(mDh.getDb());
		dbDestory(mDh);
		String act = "DownloadProductInformation";
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("merchantid", merchantid);
		map.put("storeid", storeid);
		map.put("appversion", versioncode+"_"+versionname);
		map.put("appos", "android_pad_snack");
		map.put("oper", nuesrName);
		map.put("prodcode", getProCode());
		map.put("prodsn", "");
		if(mDeviceid==null){mDeviceid="";}
		map.put("deviceid", mDeviceid);
		prodsn = "";
		logE(TAG, "DownloadProductInformation map = "+map);
		// The signature is computed over the same map that is encoded into the URL, so the map
		// must not change after this line.
		String sign = Function.getSign(act, map);
		String urlStr = Function.getHttpGetUrl(act,Ini._API_SERVER_CHAIN , Function.getP(map), sign);
		String[] response = HttpConnect.httpClientGet(urlStr);
		logE(TAG, "DownloadProductInformation response = "+Arrays.toString(response));
		// response[0] equal to "1" marks a completed HTTP call and response[1] is the body;
		// anything else is reported as a server connection error.
		if(response.length >= 2 && response[0].equals("1")){
			Bundle http = JsonParser.parseHttpRes(response[1]);
			if(http.getInt("state")!=1){
				removeLoading();
				logE(TAG, "mesg response = "+mesg);
				// mesg is cleared at the start of each download, so the failure tip is shown here.
				if(mesg == null || mesg.equals("")){
					mesg = "下载商品失败";
					showTips(mesg);
				}
			}
			if(http.getInt("state")==1){
				mesg=http.getString("mesg");
				logE(TAG, "mesg response = "+mesg);
			}
			// Any state other than 1 is returned as is and skips the import in the worker thread.
			tmpIndex = http.getInt("state");
		}else{
			removeLoading();
			mesg = "连接服务器异常";
			showTips(mesg);
		}
		return tmpIndex;
	}
	private String getProCode(){
		return code.getText().toString().trim();
	}
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
	}

	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		// Only stored; downloadPro resets it and sends an empty prodsn.
		this.prodsn = prodsn;
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
	}

	@Override
	public void onAutoSearchNoProduct(String prodcode) {
	}
	@Override
	public void onAutoSearchProductError(String mesg) {
	}

    @SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
        public void handleMessage(Message msg) {
        	if(isDestroy){return;};
            switch (msg.what) {
            case 1:
            	code.setText("");
            	// "{[]}" is treated as an empty payload and reported as a failed download.
            	if (!mesg.equals("{[]}")) {
            		// rc is set only when the current download succeeded and its import ran
            		showTips(rc != null ? rc.mesg : mesg);
            		
            	} else {
            		showTips("下载商品数据失败");
            	}
            	removeLoading();
            	break;
            default:
                super.handleMessage(msg);
            }
        }
    };
	private DatabaseHelper getTransactionDh(DownLoadDatas.ResultClass rc){
		// The helper, its DownLoadDataExtend and the transaction are created together once; later
		// calls reuse them until closeTransactionDh clears the field.
		if(mTransactionDh == null){
			mTransactionDh = DatabaseManager.getInstance(ctx);
			mDLDExtend = new DownLoadDataExtend(mTransactionDh,rc);
			mTransactionDh.getDb().beginTransaction();
		}
		return mTransactionDh;
	} 
	private void closeTransactionDh(){
		if(mTransactionDh != null){
			// Commits only if setTransactionSuccessful was called during this transaction;
			// otherwise every row inserted is rolled back.
			mTransactionDh.getDb().endTransaction();
			DatabaseManager.dbDestory();
			mTransactionDh = null;
		}
	}
	private void showPrompt(String mesg){
		// Shown with a single confirm button and no action.
		mPrompt = new Prompt(ctx,sure).setText(mesg).setSureButton("确定", null).show();
	}
}
