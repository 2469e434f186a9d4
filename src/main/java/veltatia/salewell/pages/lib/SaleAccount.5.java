package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.LSLog;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleAccount {
	private Activity mActivity;
	
	private SaleClass mSaleClass;
	
	private BasicActivity.ResultClass mRc;
	
	private ContentValues mSubmit = new ContentValues();
	private String mOrderid;
	private String payOrderid = "";
	private Boolean mOrderSave = false;
	
	// 乐刷支付 
	private void goLeshuaPay(final ContentValues cv) {
		if (null == mActivity || null == mActivity.getApplicationContext()) {
			return;
		}
		
		if (((SaleCenter)mActivity).mLoading != null) {
			((SaleCenter)mActivity).mLoading.updateText("进入支付中");
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (null == mActivity || null == mActivity.getApplicationContext()) {
					return;
				}
				
				String errorMesg = "数据处理出错";
				
				try {
					Map<String, String> intentExtra = new HashMap<String, String>();
					
					logE("SaleAcount", "goLeshuaPay payOrderid = " + payOrderid);

					String amount = "0";
					// A "yhkPrice" entry takes precedence over "payprice" as the amount charged.
					if (cv.containsKey("yhkPrice")) {
						amount = DoubleMethod.getDoubleString(DoubleMethod.mul(cv.getAsDouble("yhkPrice"), 100));
					} else {
						amount = DoubleMethod.getDoubleString(DoubleMethod.mul(cv.getAsDouble("payprice"), 100));
					}
					// Keeps only the integer part of the amount in fen. For example, 12.34 times
					// 100 gives "1234.0", which becomes "1234". The string must contain a '.', so
					// the getDoubleString output is relied on to include one.
					amount = amount.substring(0, amount.indexOf("."));
					
					if (!ValidData.validInt(amount)) {
						throw new Exception("支付金额错误");
					}
					
					// 交易内容 
					intentExtra.put("client_content", "乐售支付");
					// 交易订单号 
					intentExtra.put("client_order_id", cv.getAsString("client_order_id"));
					// 乐刷匹配串 
					intentExtra.put("match_id", "");
					// 交易金额(单位:分) 
					intentExtra.put("pay_amount", amount);
					// 交易结果弹框显示 
					intentExtra.put("screen_show_type", "0");
					// 支付方式 
					if (cv.getAsInteger("paytype") == 6) {
						intentExtra.put("pay_type", "1");
					} else if (cv.getAsInteger("paytype") == 7) {
						intentExtra.put("pay_type", "2");
					} else {
						intentExtra.put("pay_type", "0");
					}
					// 商户名称 
					intentExtra.put("user_name", "");
					// 商户密码
					intentExtra.put("user_pwd", "");
					
					
					// 进入乐刷app
					if (UserAuth.validLeShuaInfo()) {
						Bundle leshuaInfo = UserAuth.getLeshuaInfo();
						
						intentExtra.put("match_id", leshuaInfo.getString("paymeshid"));
						intentExtra.put("user_name", leshuaInfo.getString("payuser"));
						intentExtra.put("user_pwd", leshuaInfo.getString("paypass"));
						
						String openpos_key = leshuaInfo.getString("paykey");
						
						mSubmit.put("match_id", leshuaInfo.getString("paymeshid"));
						
						// The order is saved with status -3 and the match_id before the app is
						// checked or launched. So a saved order can exist even when the launch
						// later fails. mOrderSave is set only after this update succeeds.
						Boolean updateRs = update_order(mSubmit, -3);
						if (!updateRs) {
							throw new Exception("数据库操作异常，请重试！");
						}
			    		
						mOrderSave = true;
						
						if (!PageFunction.leposAppIsInstall(mActivity)) {
							throw new Exception(mActivity.getResources().getString(R.string.sales_no_leshua));
						}
						
						Intent intent = new Intent();
						intent.setComponent(new ComponentName("com.yeahka.mach.android.openpos",
								"com.yeahka.mach.android.openpos.CallFromApp"));
						intent.putExtra("user_name", intentExtra.get("user_name"));      //商户名称
						intent.putExtra("user_pwd", intentExtra.get("user_pwd"));        //商户密码
						intent.putExtra("match_id", intentExtra.get("match_id"));        //乐刷匹配串
						intent.putExtra("pay_amount", intentExtra.get("pay_amount"));    //交易金额(单位:分)
						intent.putExtra("client_order_id", intentExtra.get("client_order_id")); //第三方流水号
						intent.putExtra("client_content", intentExtra.get("client_content"));   //交易内容
						intent.putExtra("screen_show_type", intentExtra.get("screen_show_type"));   //交易结果弹框显示
						intent.putExtra("pay_type", intentExtra.get("pay_type"));   //支付方式
						
						// The signature covers every extra, including the password. It must be
						// computed before intentExtra is cleared below.
						String openpos_sign = Function.getPayAppSign(intentExtra, openpos_key);
						
						intent.putExtra("openpos_sign", openpos_sign);
					
						LSLog mLSLog = LSLog.getInstance();
						mLSLog.setLogPathFileName("Pay_OnlinePay.txt");
						
						Bundle loginInfo = UserAuth.getLoginInfo();
						mLSLog.append("Merchantid -> " + (loginInfo != null && loginInfo.containsKey("merchantid") ? loginInfo.getInt("merchantid") : ""));
						mLSLog.append("Storeid -> " + (loginInfo != null && loginInfo.containsKey("storeid") ? loginInfo.getInt("storeid") : ""));
						mLSLog.append("User -> " + (loginInfo != null && loginInfo.containsKey("user") ? loginInfo.getString("user") : ""));
						mLSLog.append("Deviceid -> " + (loginInfo != null && loginInfo.containsKey("deviceid") ? loginInfo.getString("deviceid") : ""));
						mLSLog.append("orderid -> " + mOrderid);
						mLSLog.append("client_order_id -> " + payOrderid);
						mLSLog.append("package -> com.yeahka.mach.android.openpos");
						// 日志中不写入商户密码
						Map<String, String> logExtra = new HashMap<String, String>(intentExtra);
						logExtra.put("user_pwd", "***");
						mLSLog.append("intentExtra -> " + logExtra);
						mLSLog.doWrite();
						
						intentExtra.clear();
						
						// The activity may have gone away while this worker thread ran, so it is
						// checked again before returning to the UI thread.
						if (null == mActivity || null == mActivity.getApplicationContext()) {
							return;
						}
						
						final Intent finalIntent = intent;
						
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
								if (null == mActivity || null == mActivity.getApplicationContext()) {
									return;
								}
								
								((SaleCenter)mActivity).removeLoading();
								
								// REORDER_TO_FRONT brings an existing instance of the target
								// activity forward instead of starting a new one.
								finalIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								((SaleCenter)mActivity).startActivityForResult(finalIntent, 9);
								((SaleCenter)mActivity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						});
						
						return;
					}
					
					// Without stored credentials, no payment is attempted and no error is shown.
					// The user is sent to set them up instead.
					goSetLeshuaInfo();
					return;
				} catch (NullPointerException e) {
				} catch (Exception e) {
					errorMesg = e.getMessage();
				}
				
				// This is reached only when an exception was thrown. Every successful path returns
				// earlier.
				showSalesResult(""+errorMesg);
			}
		}).start();
	}
	
	// 使用会员卡支付 
	private BasicActivity.ResultClass membershipCardPay(ContentValues cv) {
		if (null == mActivity || null == mActivity.getApplicationContext()) {
			return mRc;
		}
		
		String exChangeSucc = "扣除余额成功";
		String exChangeFail = "扣除余额失败";
		
		// Starts as success. Each failure path below overwrites both result and mesg.
		mRc.result = true;
		mRc.mesg = exChangeSucc;
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		// Empty sale data or no login info fails without sending any request.
		if (null == cv || cv.size() == 0 || null == loginInfo || loginInfo.size() <= 0) {
			mRc.result = false;
			mRc.mesg = exChangeFail;
			
			return mRc;
		}
		
		JSONObject jsonObject = new JSONObject();
		int versioncode = Function.getVersionCode(mActivity.getApplicationContext());
		String versionname = Function.getVersionName(mActivity.getApplicationContext());
		String orderid = "";
		String json = null;
		
		Log.e("SaleAcount", "membershipCardPay cv = " + cv);
		
		try {
			// userInfo include oper/merchantid/storeid/deviceid 
			// sale info include cli/pty/cdp/mem
			jsonObject.put("appversion", versioncode + "_" + versionname);
        	jsonObject.put("appos", "android_pad_snack");
	    	
        	jsonObject.put("oper", loginInfo.getString("user"));
        	jsonObject.put("deviceid", loginInfo.getString("deviceid"));
        	jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
        	jsonObject.put("storeid", loginInfo.getInt("storeid"));
	    	
	    	
        	Bundle memberInfo = null;
        	
        	if (mSaleClass != null) {
        		memberInfo = mSaleClass.getMemberInfo();
        	}
        	
        	String memno = "";
        	
        	// memno stays empty when no member is attached to the sale.
        	if (memberInfo != null && memberInfo.size() > 0) {
        		memno = memberInfo.getString("mm_cardno");
        	}
        	
	        // sale info
			orderid = cv.getAsString("orderid");
			
        	jsonObject.put("cli", orderid);
        	jsonObject.put("pty", cv.getAsInteger("paytype"));
        	jsonObject.put("cdp", cv.getAsDouble("balancePrice"));
        	jsonObject.put("mem", memno);
        	
        	json = jsonObject.toString();
        	
		} catch (JSONException e2) {
			e2.printStackTrace();
        	json = null;
		} catch (NullPointerException e11) {
			e11.printStackTrace();
        	json = null;
		} catch (IllegalStateException e12) {
			e12.printStackTrace();
        	json = null;
		}
		
		logE("SaleAcount", "membershipCardPay json = " + json);
		
		if (null == json) {
			mRc.result = false;
			mRc.mesg = exChangeFail + ",数据处理异常。";
			
			return mRc;
		}
		
		String funName = "membershipCardPay";
    	
		// The signature is taken over the raw JSON, before URL encoding, so these two steps must
		// keep this order.
		String httpSign = Function.getSign(funName, json);
		
		try {
			json = URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	String httpRequest = Function.getPostParam(funName, json, httpSign);

    	logE("SaleAcount", "membershipCardPay postParams = " + httpRequest);
    	
    	String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, httpRequest);

		logE("SaleAcount", "membershipCardPay result = " + Arrays.toString(result));
		
		LSLog mLSLog = LSLog.getInstance();
		mLSLog.setLogPathFileName("Sales_MembershipCardPay.txt");
		
		mLSLog.append("Merchantid -> " + (loginInfo != null && loginInfo.containsKey("merchantid") ? loginInfo.getInt("merchantid") : ""));
		mLSLog.append("Storeid -> " + (loginInfo != null && loginInfo.containsKey("storeid") ? loginInfo.getInt("storeid") : ""));
		mLSLog.append("User -> " + (loginInfo != null && loginInfo.containsKey("user") ? loginInfo.getString("user") : ""));
		mLSLog.append("Deviceid -> " + (loginInfo != null && loginInfo.containsKey("deviceid") ? loginInfo.getString("deviceid") : ""));
		mLSLog.append("orderid -> " + orderid);
		
		mLSLog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
		mLSLog.append("HttpRequest -> " + httpRequest);
		mLSLog.append("HttpResponse -> " + Arrays.toString(result));
		mLSLog.doWrite();

		// result[0] equal to 1 means the connection succeeded. result[1] then holds the response
		// body.
		if (Integer.valueOf(result[0]) != 1) {
			mRc.result = false;
			mRc.mesg = exChangeFail + ",连接失败。";
		} else {
			Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			
			// An empty server message is replaced with a format-error text.
			if (state != 1) {
				mRc.result = false;
				mRc.mesg = http.getString("mesg");
				mRc.mesg = exChangeFail + "," + (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
			} else {
				
				logE("SaleAcount", "membershipCardPay mesg = " + http.getString("mesg"));
				
				// Balance falls back to 0 when the reply has no "balance" field or is not JSON.
				// The payment still counts as successful in that case.
				double balance = 0;
				try {
					JSONObject jsonRes = new JSONObject(http.getString("mesg"));
					if (jsonRes.has("balance")) {
						balance = jsonRes.getDouble("balance");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (mSubmit != null) {
					// Keeps the returned balance with the pending order data.
					mSubmit.put("validBalance", balance);
				}
				
				mRc.mesg = exChangeSucc;
			}
		}
		
		return mRc;
	}
	
}
