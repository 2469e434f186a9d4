/*
 * An activity that shows a summary of one cash-register shift handover, fetched from the server
 * for a given merchant, store, device and operator. onCreate reads the intent extras, binds the
 * views and schedules a delayed message. The mDelay handler then starts a ThreadTask, which runs
 * queryShiftInfo and paseSiftInfo on a worker thread and fills mShiftInfo. Back on the UI thread,
 * initInput renders mShiftInfo, or a Prompt shows the error text. mShiftInfo is written by the
 * worker thread and read on the UI thread, and isDestroy is checked before each hop.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.Shift;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 查看交接班信息
 */
public class ShiftsView extends BasicActivity {

	
	public final static String TAG 						= "ShiftsView";
	
	/**
	 * Intent extra keys. PARAMS_TYPE is required, because without it onCreate returns before any
	 * loading starts.
	 */
	public final static String PARAMS_OPER 				= "veltatia.salewell.pages.ShiftsView.PARAMS_OPER";
	public final static String PARAMS_NEXTONUSER 		= "veltatia.salewell.pages.ShiftsView.PARAMS_NEXTONUSER";
	public final static String PARAMS_MERCHANTID 		= "veltatia.salewell.pages.ShiftsView.PARAMS_MERCHANTID";			//商号
	public final static String PARAMS_STOREID 			= "veltatia.salewell.pages.ShiftsView.PARAMS_STOREID";				//门店
	public final static String PARAMS_DEVICEID 			= "veltatia.salewell.pages.ShiftsView.PARAMS_DEVICEID";			//用于查询交接班信息的设备号
	/**
	 * The value read from PARAMS_TYPE goes into mType, which initInput compares with
	 * Shift.VALUE_TYPE_VIEW to choose where the operator name comes from.
	 */
	public final static String PARAMS_TYPE 				= "veltatia.salewell.pages.ShiftsView.PARAMS_TYPE";				//类型：Shift.VALUE_TYPE_VIEW  查看
	public final static String PARAMS_RESULT 			= "veltatia.salewell.pages.ShiftsView.PARAMS_RESULT";
	//UI
	private Button 									vClose;
	
	private TextView 									vOnFee;
	private TextView									vNextShift;
	private TextView 									vShiftNo;
	private TextView 									vOnShift;
	private TextView 									vDeviceNo;
	private TextView 									vRealFee;
	private TextView 									vBankFee;
	private TextView 									vTickets;
	private TextView 									vGiftFee;
	private TextView 									vShiftFee;
	private TextView 									vCashFee;
	private TextView 									vDiscountFee;
	private TextView 									vShiftTime;
	private TextView 									vOnShiftTime;
	private TextView									vTimes;
	
	
	/**
	 * Sent as OPER in the query, and shown as the on-shift operator when initInput does not take
	 * the name from the login.
	 */
	private String 										mOper 						= "";
	private String 										mNextOnUser 				= "";			//下一班接班人员
	
	private int 															mMerchantid;
	private int 															mStoreid;
	/**
	 * Sent as DEVICEID in the query, and shown in place of "--" when the name is not taken from
	 * the login.
	 */
	private String										mDevice						= "";
	
	private int															mType;
	
	private final static int DELAYRUN_WHAT_SHIFTINFO					= 1;				//delay handler
	
	private final static int ASYNCTASK_KEY_SHIFTINFO							= 2;			//获取交接班信息
	
	
	
	/**
	 * Parsed shift record. When it is null or empty, initInput draws nothing and the UI step
	 * treats the load as failed.
	 */
	private ContentValues mShiftInfo;
	
	
	/**
	 * Carries the outcome from the worker thread to the UI thread. In this file only result and
	 * mesg are set. On success from queryShiftInfo, mesg holds the server payload rather than a
	 * message.
	 */
	protected class ResultClass {
		public Boolean result								= false;
		public int what										= 0;
		public String mesg									= "";
		public Double doubleVal								= 0.0;
		public Bundle args;
	}
	
	/**
	 * Creating an instance starts the work at once: the constructor spawns the thread, so `new
	 * ThreadTask(...)` alone, as mDelay does, is enough.
	 */
	private class ThreadTask {
		public ThreadTask(final int what, final Bundle args) {
			if(!isDestroy) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(!isDestroy) {
							// For a what code with no case, this default success result with a
							// null mesg is passed straight to the UI step.
							ResultClass rc = new ResultClass();
							rc.result = true;
							rc.mesg = null;
							
							switch(what) {
							case ASYNCTASK_KEY_SHIFTINFO:						//获取交接班信息
								rc = queryShiftInfo();
								// If the query failed, or succeeded with an empty payload, rc goes
								// to the UI unchanged. With no parsed data, the UI step then shows
								// rc.mesg in the prompt.
								if(!rc.result || (rc.mesg == null || rc.mesg.equals(""))) {
									break;
								} else {
									paseSiftInfo(rc.mesg);
									// paseSiftInfo clears the map on a JSON error, so a size of 0
									// here means the payload could not be parsed, and that is
									// turned into a failure.
									if(mShiftInfo == null || mShiftInfo.size() == 0) {
										rc.result = false;
										rc.mesg = "获取交接班信息失败";
										break;
									}
								}
								break;
								
								
							}
							
							runOnUiThread(what, rc);
						}
					}
				}).start();
			}
		}
		
		/**
		 * Hops to the activity's UI thread and clears the loading state before branching, so it is
		 * removed on both success and failure.
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {
			if(!isDestroy) {
				ShiftsView.this.runOnUiThread(new Runnable() {
					public void run() {
						if(!isDestroy) {
							
							removeLoading();
							
							switch(what) {
							case ASYNCTASK_KEY_SHIFTINFO:						//获取交接班信息
								// Success needs both a true result and a non-empty map, because a
								// true result alone does not mean the data was parsed.
								if(rc.result && mShiftInfo != null && mShiftInfo.size() > 0) {
									initInput();
								} else {
									// The prompt is anchored to vNextShift and gets only a close
									// button, with a null listener.
									mPrompt = new Prompt(ShiftsView.this, vNextShift).setSureButton(getResources().getString(R.string.close),  null).setText(rc.mesg).show();
								
								}
								break;
								
							}
						}
					}
				});
			}
		}
	}
	
	
	
	
	/**
	 * The no-argument Handler binds to the looper of the calling thread, which is the main thread
	 * in onCreate. Each DELAYRUN_WHAT_SHIFTINFO message starts a fresh query thread.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy) {
					switch(msg.what) {
					case DELAYRUN_WHAT_SHIFTINFO:
						new ThreadTask(ASYNCTASK_KEY_SHIFTINFO, null);
						break;
					}
				}
			}
		};
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shifts_view);
		
		isDestroy = false;
		
		// When PARAMS_TYPE is missing, the layout is shown but mDelay and the views are never set
		// up and no query runs.
		if(getIntent() == null || !getIntent().hasExtra(PARAMS_TYPE)) {
			return;
		}
		
		if(getIntent().hasExtra(PARAMS_OPER)) {
			mOper = getIntent().getStringExtra(PARAMS_OPER);
		}
		
		if(getIntent().hasExtra(PARAMS_NEXTONUSER)) {
			mNextOnUser = getIntent().getStringExtra(PARAMS_NEXTONUSER);
		}
		
		if(getIntent().hasExtra(PARAMS_MERCHANTID)) {
			// An int extra that is missing or of the wrong type becomes 0.
			mMerchantid = getIntent().getIntExtra(PARAMS_MERCHANTID, 0);
		}
		
		if(getIntent().hasExtra(PARAMS_STOREID)) {
			mStoreid = getIntent().getIntExtra(PARAMS_STOREID, 0);
		}
		
		if(getIntent().hasExtra(PARAMS_DEVICEID)) {
			mDevice = getIntent().getStringExtra(PARAMS_DEVICEID);
		}
		
		mType = getIntent().getIntExtra(PARAMS_TYPE, 0);
		
		initDelay();
		initView();
		
		// Returns at once here, since mShiftInfo is still null. The real fill happens after the
		// query completes.
		initInput();
		
		setMustLogin(false);
		
		// Starts the query through mDelay after 200 ms.
		setDelayMessage(DELAYRUN_WHAT_SHIFTINFO, 200); 
		
	}
	
	
	private void initView() {
		vOnFee							= (TextView)findViewById(R.id.shiftsView_danban_fee);
		vNextShift						= (TextView)findViewById(R.id.shiftsView_nextshift);
		
		vShiftNo						= (TextView)findViewById(R.id.shiftsView_banci);
		vOnShift						= (TextView)findViewById(R.id.shiftsView_onshift);
		vDeviceNo						= (TextView)findViewById(R.id.shiftsView_device);
		
		vRealFee						= (TextView)findViewById(R.id.shiftsView_real_fee);					//实收金额
		vBankFee						= (TextView)findViewById(R.id.shiftsView_bank_fee);
		vTickets						= (TextView)findViewById(R.id.shiftsView_tickets);
		vGiftFee						= (TextView)findViewById(R.id.shiftsView_gift_fee);
		vShiftFee						= (TextView)findViewById(R.id.shiftsView_shift_fee);
		vCashFee						= (TextView)findViewById(R.id.shiftsView_cash_fee);
		vDiscountFee					= (TextView)findViewById(R.id.shiftsView_discount_fee);
		vShiftTime						= (TextView)findViewById(R.id.shiftsView_shift_time);
		vOnShiftTime					= (TextView)findViewById(R.id.shiftsView_on_time);
		
		vTimes							= (TextView)findViewById(R.id.shiftsView_times);
		vClose							= (Button)findViewById(R.id.shiftsView_close);
		
		vClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * Fills every label from mShiftInfo and formats the amounts with two decimals. It does nothing
	 * if the activity is destroyed or no data has been parsed.
	 */
	private void initInput() {
		if(isDestroy) {
			return;
		}
		
		if(mShiftInfo == null || mShiftInfo.size() == 0) {
			return;
		}
		
		double curamount;
		
		
		String deviceid = "--";
		String oper = "";
		
		try {
			// getAsDouble returns a boxed Double, so a missing key throws NullPointerException on
			// unboxing. The catch below swallows it, and the labels after that point stay
			// unfilled.
			curamount = mShiftInfo.getAsDouble("sf_curamount");
			
			DecimalFormat df = new DecimalFormat("0.00");

			vOnFee.setText("" + df.format(curamount));
			vNextShift.setText("" + mNextOnUser);
			vShiftNo.setText("" + mShiftInfo.getAsString("sf_shiftno"));
			
			// When a user is logged in and the mode is not view-only, the name comes from the
			// login bundle, the literal "null" becomes empty, and the device stays "--". Otherwise
			// both come from the extras.
			if(UserAuth.validLogin() && mType != Shift.VALUE_TYPE_VIEW) {
				Bundle b = UserAuth.getLoginInfo();
				oper = b.getString("user");
				if("null".equals(oper)) {
					oper = "";
				}
			} else {
				oper = mOper;
				deviceid = mDevice;
			}
			
			double cashamount = mShiftInfo.getAsDouble("sf_cashamount");
			double bankamount = mShiftInfo.getAsDouble("sf_bankamount");
			// realAmount is cash plus bank, and shiftFee also adds curamount. For example, cash
			// 100.00, bank 50.50 and cur 20.00 give real 150.50 and shift 170.50.
			double realAmount = DoubleMethod.add(cashamount, bankamount);
			double shiftFee = DoubleMethod.add(cashamount, bankamount);	//cashamount + bankamount;
			shiftFee = DoubleMethod.add(shiftFee, curamount);						//cashamount + bankamount + curamount;
			
			// Names longer than 7 characters lose their first 7. For example, a 10-character name
			// shows only its last 3.
			vOnShift.setText(oper.length() > 7 ? oper.substring(7) : oper);
			vDeviceNo.setText("" + deviceid);
			
			vRealFee.setText("" + df.format(realAmount));
			vBankFee.setText("" + df.format(bankamount));
			vTickets.setText("" + mShiftInfo.getAsInteger("sf_invoice"));
			vGiftFee.setText("" + df.format(mShiftInfo.getAsDouble("sf_giftamount")));
			vShiftFee.setText("" + df.format(shiftFee));
			vCashFee.setText("" + df.format(cashamount));
			vDiscountFee.setText("" + df.format(mShiftInfo.getAsDouble("sf_disamount")));
			vShiftTime.setText("" + mShiftInfo.getAsString("sf_shifttime"));
			vOnShiftTime.setText("" + mShiftInfo.getAsString("sf_curtime"));
			
			// The three values are used as days, hours and minutes. For example, {1,3,5} gives
			// "1天3小时5分", and {0,3,5} gives "3小时5分" with no day part.
			int[] times = Function.getTimeBetween(mShiftInfo.getAsString("sf_curtime"), mShiftInfo.getAsString("sf_shifttime"));
			String sTimes = times[1] + "小时" + times[2] + "分";
			if(times[0] > 0) {
				sTimes = times[0] + "天" + sTimes;
			}
			vTimes.setText(sTimes);
			
		} catch (NullPointerException e) {
			e.getMessage();
		} catch (IllegalStateException e) {
			e.getMessage();
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		setCanBack(false);
	}
	
	/**
	 * Runs on the worker thread. It builds the request JSON, signs it, URL-encodes it and does a
	 * blocking GET. It returns failure text, or the payload in mesg on success.
	 */
	private ResultClass queryShiftInfo() {
		ResultClass rc = new ResultClass();
		
		rc.result = true;
		rc.mesg = "获取交接班信息成功";
		
		String submitFail = "获取交接班信息失败";
		
		JSONObject jsonObj = new JSONObject();
		
		String json = null;
		
		int versioncode = Function.getVersionCode(getApplicationContext());
		String versionname = Function.getVersionName(getApplicationContext());
		
		try {
			// For example, version code 12 and name "1.2" give "12_1.2".
			jsonObj.put("APPVERSION", versioncode + "_" + versionname);
			jsonObj.put("APPOS", "android_pad_snack");
			
			jsonObj.put("OPER", mOper);
			jsonObj.put("DEVICEID", mDevice);
			jsonObj.put("SF_MERCHANTID", mMerchantid);
			jsonObj.put("SF_STOREID", mStoreid);
			
			
			json = jsonObj.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			json = null;
			
			Log.e(TAG, "queryShiftInfo JSONException");
		} catch (NullPointerException e) {
			e.getMessage();
			json = null;
		} catch (IllegalStateException e) {
			e.getMessage();
			json = null;
		}
		
		
		logE(TAG, "queryShiftInfo json = " + json);
		
		if(json != null) {
			
			String api = "queryHandOver";
			// The signature is computed over the JSON before URL encoding.
			String sig = Function.getSign(api, json);
			
			try {
				// If the encoding throws, the unencoded JSON is put into the URL.
				json = URLEncoder.encode(json, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			String urlStr = Function.getHttpGetUrl(api, Ini._API_SERVER_CHAIN, json, sig);
			logE(TAG, "queryShiftInfo urlStr = " + urlStr);
			
			String[] iresults = HttpConnect.httpClientGet(urlStr);
			logE(TAG, "queryShiftInfo result = " + Arrays.toString(iresults));
			
			// On destroy it returns the default success text. The ThreadTask's UI step is then
			// skipped, because runOnUiThread checks isDestroy.
			if(isDestroy) {
				return rc;
			}
			
			// iresults[0] is a numeric status string, where 1 means the request reached the
			// server, and iresults[1] is the response body.
			int result = Integer.valueOf(iresults[0]);
			String argument = iresults[1];
			
			
			
			if(result != 1) {
				rc.result = false;
				rc.mesg = submitFail + "：" + "连接服务器失败。";
			} else {
				Bundle resultVals = JsonParser.parseHttpRes(argument);
				
				int state = resultVals.getInt("state");
				
				// A state other than 1 is an application error: the server's mesg is used, or
				// "数据格式错误" when that is empty.
				if(state != 1) {
					rc.result = false;
					rc.mesg = resultVals.getString("mesg");
					rc.mesg = submitFail + "：" + (!rc.mesg.equals("") ? rc.mesg : "数据格式错误");
				} else {
					logE(TAG, "queryShiftInfo mesg = " + resultVals.getString("mesg"));
					// The payload replaces the success text so that paseSiftInfo can parse it.
					rc.mesg = resultVals.getString("mesg");
				}
			}
		} else {
			rc.result = false;
			rc.mesg = submitFail + "：" + "数据解析异常。";
		}
		
		
		
		return rc;
	}
	
	
	
	/**
	 * Reuses mShiftInfo after clearing it and reads only the first element of a JSON array. A
	 * non-array payload, an empty array or a missing key throws JSONException, which leaves the
	 * map empty.
	 */
	private void paseSiftInfo(String json) {
		if(json != null && !json.equals("")) {
			if(mShiftInfo == null) {
				mShiftInfo = new ContentValues();
			} else {
				mShiftInfo.clear();
			}
			
			try {
				JSONArray jsonArr = new JSONArray(json);
				JSONObject jsonObj = jsonArr.getJSONObject(0);
				
				mShiftInfo.put("sf_nextuser",			jsonObj.getString("sf_nextuser"));
				mShiftInfo.put("sf_shiftno",			jsonObj.getString("sf_shiftno"));
				
				String invoice = jsonObj.getString("sf_invoice");
				// An invoice count or amount that fails validation is stored as 0 instead of
				// aborting the parse.
				if(ValidData.validInt(invoice)) {
					mShiftInfo.put("sf_invoice",			Integer.valueOf(invoice));
				} else {
					mShiftInfo.put("sf_invoice",			0);
				}
				
				String giftamount = jsonObj.getString("sf_giftamount");
				if(ValidData.validPrice(giftamount)) {
					mShiftInfo.put("sf_giftamount",			Double.valueOf(giftamount));
				} else {
					mShiftInfo.put("sf_giftamount",			0.0);
				}
				
				String bankamount = jsonObj.getString("sf_bankamount");
				if(ValidData.validPrice(bankamount)) {
					mShiftInfo.put("sf_bankamount",			Double.valueOf(bankamount));
				} else {
					mShiftInfo.put("sf_bankamount",			0.0);
				}
				
				String cashamount = jsonObj.getString("sf_cashamount");
				if(ValidData.validPrice(cashamount)) {
					mShiftInfo.put("sf_cashamount",			Double.valueOf(cashamount));
				} else {
					mShiftInfo.put("sf_cashamount",			0.0);
				}
				
				String disamount = jsonObj.getString("sf_disamount");
				if(ValidData.validPrice(disamount)) {
					mShiftInfo.put("sf_disamount",			Double.valueOf(disamount));
				} else {
					mShiftInfo.put("sf_disamount",			0.0);
				}
				
				String allamount = jsonObj.getString("sf_allamount");
				if(ValidData.validPrice(allamount)) {
					mShiftInfo.put("sf_allamount",			Double.valueOf(allamount));
				} else {
					mShiftInfo.put("sf_allamount",			0.0);
				}
				
				String curamount = jsonObj.getString("sf_curamount");
				if(ValidData.validPrice(curamount)) {
					mShiftInfo.put("sf_curamount",			Double.valueOf(curamount));
				} else {
					mShiftInfo.put("sf_curamount",			0.0);
				}
				
				mShiftInfo.put("sf_curtime",			jsonObj.getString("sf_curtime"));
				// The shift time is taken from the device's current time, not from the payload, so
				// the duration shown runs from sf_curtime to now.
				mShiftInfo.put("sf_shifttime",			Function.getDateTime(0, null));
				
				
				String status = jsonObj.getString("sf_status");
				if(ValidData.validInt(status)) {
					mShiftInfo.put("sf_status",			Integer.valueOf(status));
				} else {
					mShiftInfo.put("sf_status",			0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				
				mShiftInfo.clear();
			}
			
			
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
