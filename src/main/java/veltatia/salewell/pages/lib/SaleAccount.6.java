package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.LSLog;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.sql.MerchantMember;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives checkout of one order. mRc is a shared result object written by the payment and update
 * steps and read on the UI thread.
 */
public class SaleAccount {
	private Activity mActivity; // 当前订单的Activity
	private BasicActivity.ResultClass mRc;
	private String mOrderid; // 当前订单Id
	private String mCardno = ""; // 支付所使用的会员卡号
	private ContentValues mUpdateMember = new ContentValues(); // 更新用户积分
	private ContentValues mSubmit = new ContentValues(); // 提交的订单值
	private OnAccountResultListener mAccountResultListener; // 监听操作回调方法
	private Button vAccountBtn;
	
	/**
	 * 微信刷卡
	 * @param cv 订单值
	 * @return ResultClass(result - 结果， mesg- 消息)
	 */
	private BasicActivity.ResultClass wechatCardPay(ContentValues cv) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return mRc;
		}
		
		// 默认支付成功
		mRc.result = true;
		mRc.mesg = "\u5fae\u4fe1\u5237\u5361\u6210\u529f";

		String orderid = "";	// 订单id
		String errMesg = "\u5fae\u4fe1\u5237\u5361\u5931\u8d25";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		// Both the order values and a non-empty login are required; otherwise the generic failure
		// message is returned without a request.
		if (cv != null && cv.size() != 0 && loginInfo != null && loginInfo.size() > 0) {
			// 拼接网络访问需要的json数据
			String json = null;
			JSONObject jsonObject = new JSONObject();
			int versioncode = Function.getVersionCode(mActivity.getApplicationContext());
			String versionname = Function.getVersionName(mActivity.getApplicationContext());

			Log.e("SaleAcount", "wechatCardPay cv = " + cv);
			try {
				// app相关
				jsonObject.put("appversion", versioncode + "_" + versionname);
				jsonObject.put("appos", "android_pad_snack");//app来源
	
				// 商户相关
				jsonObject.put("oper", loginInfo.getString("user"));
				jsonObject.put("deviceid", loginInfo.getString("deviceid"));
				jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
				jsonObject.put("storeid", loginInfo.getInt("storeid"));
	
				// 订单相关
				orderid = cv.getAsString("orderid");
				jsonObject.put("orderid", orderid);
				jsonObject.put("app_orderid", cv.getAsString("client_order_id"));
				jsonObject.put("auth_code", cv.getAsString("wechatAuthcode"));
	
				// 价格
				double onlinePrice = 0.00; //线上支付价格(有yhkPrice时取yhkPrice，否则取payprice)
				// When yhkPrice is present only that part goes to the online charge; otherwise the
				// whole payprice is charged.
				if(cv.containsKey("yhkPrice")){
					onlinePrice = cv.getAsDouble("yhkPrice");
				}else{
					onlinePrice = cv.getAsDouble("payprice");
				}
				// Amount in fen: the yuan value times 100, with everything from the first "." on
				// dropped, so a product printed as "1234.00" (12.34 yuan) sends 1234.
				String onlinePay = DoubleMethod.getDoubleString(DoubleMethod.mul(onlinePrice, 100.00));
				onlinePay = onlinePay.substring(0, onlinePay.indexOf("."));
				// Anything that is not a plain integer after truncation stops the request before
				// any network call.
				if (!ValidData.validInt(onlinePay)) {
					mRc.result = false;
					mRc.mesg = "\u652f\u4ed8\u91d1\u989d\u9519\u8bef";
					return mRc;
				}
	
				// 支付相关 
				jsonObject.put("total_fee", 
						Integer.valueOf(onlinePay + "")); //线上支付价格，单位为分
				jsonObject.put("body", "\u4e50\u552e\u6536\u94f6\u5b89\u5353\u7248");//商户支付 title
				jsonObject.put("attach", cv.getAsString("client_order_id"));//附加数据：客户端订单号
			
				json = jsonObject.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			logE("SaleAcount", "wechatCardPay json = " + json);
			
			// json stays null when building the JSON threw, which is reported as a data processing
			// error.
			if (json != null) {
				String interfaceName = "wxmicropay";
				// The signature is taken over the raw JSON, so URL encoding has to stay after this
				// call.
				String sign = Function.getSign(interfaceName, json);
				try {
					json = URLEncoder.encode(json, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String params = Function.getPostParam(interfaceName, json, sign);
				
				logE("SaleAcount", "wechatCardPay postParams = " + params);
				String[] result = HttpConnect.urlConnectPost(Ini._API_PAY_CALLBACK_URL, params, 60000, 100000);
				logE("SaleAcount", "wechatCardPay result = " + Arrays.toString(result));
			
				// 记录微信刷卡请求日志
				LSLog mLSLog = LSLog.getInstance();
				mLSLog.setLogPathFileName("Sales_WechatCardPay.txt");
				mLSLog.append("Merchantid -> " + ((loginInfo != null && loginInfo.containsKey("merchantid")) ? loginInfo.getInt("merchantid") : ""));
				mLSLog.append("Storeid -> " + ((loginInfo != null && loginInfo.containsKey("storeid")) ? loginInfo.getInt("storeid") : ""));
				mLSLog.append("User -> " + ((loginInfo != null && loginInfo.containsKey("user")) ? loginInfo.getString("user") : ""));
				mLSLog.append("Deviceid -> " + ((loginInfo != null && loginInfo.containsKey("deviceid")) ? loginInfo.getString("deviceid") : ""));
				mLSLog.append("orderid -> " + orderid);
				mLSLog.append("HttUrl -> " + Ini._API_SERVER_CHAIN);
				mLSLog.append("HttpRequest -> " + params);
				mLSLog.append("HttpResponse -> " + Arrays.toString(result));
				mLSLog.doWrite();

				// The first element is the connection status; 1 means a response body is in the
				// second element.
				if (Integer.valueOf(result[0]).intValue() != 1) {
					mRc.result = false;
					mRc.mesg = errMesg + ",\u8fde\u63a5\u5931\u8d25\u3002";
				} else {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					String mesg = http.getString("mesg"); //支持json數據格式[{"mesg":""}]
					String mch_id = ""; // 微信商户号
					String out_trade_no = ""; // 商户订单号
					String transaction_id = ""; //微信订单号
					
					// The message can be plain text or a JSON object; only the JSON form supplies
					// the trade ids, and plain text is discarded.
					if (mesg.indexOf("{") >= 0) {
						try {
							JSONObject jsonObj = new JSONObject(http.getString("mesg"));
							if (jsonObj.has("mch_id")) mch_id = jsonObj.getString("mch_id");
							if (jsonObj.has("transaction_id")) transaction_id = jsonObj.getString("transaction_id");
							if (jsonObj.has("out_trade_no")) out_trade_no = jsonObj.getString("out_trade_no");
							if (jsonObj.has("mesg")) mesg = jsonObj.getString("mesg");
							else mesg = "";
						} catch (JSONException e) {
							e.printStackTrace();
							mesg = "";
						}
					} else {
						mesg = "";
					}
					
					if (state != 1) {
						mRc.result = false;
						mRc.mesg = mesg;
						// An empty server message falls back to the generic format error text.
						mRc.mesg = errMesg + "," + (mRc.mesg.equals("") ? "\u6570\u636e\u683c\u5f0f\u9519\u8bef\u3002" : mRc.mesg);
					} else {
						// 保存交易信息
						if (mSubmit != null) {
							// Kept on mSubmit so the later order update stores the WeChat trade
							// references.
							mSubmit.put("out_trade_no", out_trade_no);
							mSubmit.put("match_id", mch_id);
							mSubmit.put("match_order_id", transaction_id);
						}
						mRc.mesg = "\u5fae\u4fe1\u5237\u5361\u6210\u529f";
					}
				}
			} else {
				mRc.result = false;
				mRc.mesg = errMesg + ",\u6570\u636e\u5904\u7406\u5f02\u5e38\u3002";
			}
		} else {
			mRc.result = false;
			mRc.mesg = errMesg;
		}
		
		return mRc;
	}

	/**
	 * 更新订单为成功状态
	 * @param match_id 商户号
	 * @param match_order_id 支付账单号
	 * @param client_order_id 订单id
	 */
	public void updateOrderAndSetResult(final String match_id, final String match_order_id, final String client_order_id, Boolean showLoading) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		final String payFail = mActivity.getResources().getString(R.string.sales_pay_fail);
		if (showLoading) {
			((SaleCenter)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
			((SaleCenter)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
			((SaleCenter)mActivity).mLoading.show(false);
		}
		
		// Database, network and printing work runs off the UI thread; the UI is only touched
		// through runOnUiThread.
		new Thread() {
			public void run() {
				if (mSubmit != null) {
					mSubmit.put("status", Integer.valueOf(200)); // 状态 买单成功
					mSubmit.put("match_id", match_id); //支付id
					mSubmit.put("match_order_id", match_order_id); //支付账单id
					mSubmit.put("client_order_id", client_order_id); //支付账单id（自定义）
				}
				
				Boolean printBankOrder = false; // 是否需要打印每个银行卡交易凭证
				// Bank receipts print for paytype 3, or for paytype 4 when a positive yhkPrice is
				// present.
				if (mSubmit != null && mSubmit.containsKey("paytype") && 
						(mSubmit.getAsInteger("paytype").intValue() == 3
						|| (mSubmit.getAsInteger("paytype").intValue() == 4
								&& mSubmit.getAsDouble("yhkPrice") > 0))) { 
					printBankOrder = true;
				}
				// 混合支付同时含银行卡和余额时，扣除余额支付部分
				Boolean isBalance = false;
				// Mixed payment with both the bank and balance bits set in paysubtype: the balance
				// part is deducted here, after the card charge has already gone through.
				if (mSubmit.containsKey("paytype")
						&& mSubmit.getAsInteger("paytype").intValue() == 4
						&& mSubmit.containsKey("paysubtype") 
						&& (mSubmit.getAsInteger("paysubtype").intValue() & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0
						&&((mSubmit.getAsInteger("paysubtype").intValue()) & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0) {
					// 判断是否已经处理了余额扣款逻辑
					if (mSubmit.containsKey("isbalance") && mSubmit.getAsBoolean("isbalance")) {
						isBalance = true;
					} else {
						BasicActivity.ResultClass rc = membershipCardPay(mSubmit);
						if (rc == null || !rc.result) {
							// Returns before update_order, so the order is not set to status 200
							// when the balance part fails.
							showSalesResult(payFail + "\uff1a\u5237\u5361\u652f\u4ed8\u90e8\u5206\u91d1\u989d\u5df2\u6263\u6b3e\u6210\u529f\uff0c\u50a8\u503c\u5361\u652f\u4ed8\u90e8\u5206\u91d1\u989d\u6263\u6b3e\u5931\u8d25\uff0c\u6b64\u8ba2\u5355\u5df2\u8f6c\u4e3a\u5f02\u5e38\u8ba2\u5355\uff0c\u8bf7\u5230\u5f02\u5e38\u5355\u636e\u4e2d\u67e5\u770b\u5e76\u5904\u7406\u3002");
							return;
						} else {
							isBalance = true;
						}
					}
				}
				// Stored on mSubmit so the retry path and update_order see whether the balance was
				// handled.
				mSubmit.put("isbalance", isBalance);
				
				// 获取乐刷支付信息
				getLeshuaInfoThread(match_id, match_order_id, printBankOrder);
				
				// 更新订单状态
				Boolean updateRs = update_order(mSubmit, 200);
				if (!updateRs) {
					mRc.result = false;
					mRc.mesg = "\u6570\u636e\u5e93\u64cd\u4f5c\u5f02\u5e38";
				} else {
					mRc.result = true;
					mRc.mesg = (mActivity != null && mActivity.getApplicationContext() != null) ? mActivity.getResources().getString(R.string.sales_pay_success) : "\u9500\u552e\u6210\u529f";
				}
				
				// 订单更新失败时记录日志，供人工处理
				if (mRc != null && mRc.result) {
					successDo(match_id, match_order_id, printBankOrder);
				} else if (!match_order_id.equals("")) {
					LSLog mLSLog = LSLog.getInstance();
					mLSLog.setLogPathFileName("UpdataOrder_Fail_OnlinePay.txt"); //设置日志文件名称
					
					Bundle lb = UserAuth.getLoginInfo();
					mLSLog.append("Merchantid -> " + ((lb != null && lb.containsKey("merchantid")) ? lb.getInt("merchantid") : ""));
					mLSLog.append("Storeid -> " + ((lb != null && lb.containsKey("storeid")) ? lb.getInt("storeid") : ""));
					mLSLog.append("User -> " + ((lb != null && lb.containsKey("user")) ? lb.getString("user") : ""));
					mLSLog.append("Deviceid -> " + ((lb != null && lb.containsKey("deviceid")) ? lb.getString("deviceid") : ""));
					mLSLog.append("orderid -> " + mOrderid);
					mLSLog.append("match_id -> " + match_id);
					mLSLog.append("match_order_id -> " + match_order_id);
					mLSLog.append("client_order_id -> " + client_order_id);
					mLSLog.append("paytype -> " + ((mSubmit != null && mSubmit.containsKey("paytype")) ? mSubmit.getAsInteger("paytype") : ""));
					mLSLog.doWrite();
				}
				
				// 结束更新
				if (mActivity != null && mActivity.getApplicationContext() != null) {
					final Boolean isPrintBankOrder = printBankOrder;
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again because the activity can go away between posting and
							// running this block.
							if (mActivity != null && mActivity.getApplicationContext() != null) {
								((SaleCenter)mActivity).removeLoading();
								// 成功，关闭支付窗口
								if (mRc != null && mRc.result) {
									closeAccountWindow();
									if (mAccountResultListener != null) {
										mAccountResultListener.onAccountResult(mRc);
									}
									showSuccessResult(mRc.mesg);
								} else if (!match_order_id.equals("")) { // 刷卡支付成功，提示 重试 or 保存出错单 ，点击重试 重复刚才的动作
									leposSuccessTips(match_id, match_order_id, client_order_id, isPrintBankOrder);
								} else {
									if (mRc != null) {
										showSalesResult(mRc.mesg);
									} else {
										showSalesResult(payFail);
									}
								}
							}
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * 买单成功处理
	 * @param match_id 商户号
	 * @param match_order_id 支付账单号
	 * @param printBankOrder 是否需要打印银行卡交易凭证
	 */
	private void successDo(String match_id, String match_order_id, Boolean printBankOrder) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		
		DatabaseHelper dh = ((SaleCenter)mActivity).getDh();
		try {
			// 更新积分
			if(mCardno != null && !mCardno.isEmpty()){
				if(mUpdateMember!=null && mUpdateMember.size()>0){
					boolean memberResult = MerchantMember.updateByCarno(dh.getDb(), mUpdateMember, mCardno);
					if (!memberResult) {
						Log.d("SaleAcount", "updateOrder " + mActivity.getResources().getString(R.string.sales_dboper_error) + "[mUpdateMember]");
					}
				}
			}
		} catch (SQLiteException e) {
			e.printStackTrace();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		((SaleCenter)mActivity).dbDestory(dh);
		
		// 根据app的打印设置打印订单
		int printNum = 1;  //打印订单份数
		// The prt login setting sets the number of copies, defaulting to 1; zero or a negative
		// value prints nothing.
		if (UserAuth.getLoginInfo() != null && UserAuth.getLoginInfo().containsKey("prt")) {
			printNum = UserAuth.getLoginInfo().getInt("prt");
		}
		for (int i = 0; i < printNum; i++) {
			// The copy index is passed so each print can tell which copy it is.
			sendPrint(match_id, match_order_id, printBankOrder, i);
		}
	}

	/**
	 * 银行卡扣款成功但更新订单失败时的提示
	 * @param match_id 商户号
	 * @param match_order_id 支付账单号
	 * @param client_order_id 订单id
	 * @param isPrintBankOrder 是否需要打印银行卡交易凭证
	 */
	private void leposSuccessTips(final String match_id, final String match_order_id, final String client_order_id, final Boolean isPrintBankOrder) {
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		
		((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn, true, false)
		.setSureButton("\u91cd\u8bd5\u66f4\u65b0", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity == null || mActivity.getApplicationContext() == null) {
					return;
				}
				// Reruns the full update; the isbalance flag set on the first pass skips the
				// balance deduction.
				updateOrderAndSetResult(match_id, match_order_id, client_order_id, true);
			}
		})
		.setCloseButton("\u4fdd\u5b58\u51fa\u9519\u5355", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mActivity == null || mActivity.getApplicationContext() == null) {
					return; 
				}
				saveExceptionOrderAndSuccess(isPrintBankOrder, true);
			}
		}).setText("\u94f6\u884c\u5361\u6263\u6b3e\u6210\u529f\uff0c\u4e50\u552e\u66f4\u65b0\u8ba2\u5355\u51fa\u9519\uff0c\u8bf7\u91cd\u8bd5\u66f4\u65b0\u3002\n\u5982\u679c\u91cd\u8bd5\u66f4\u65b0\u4ecd\u7136\u51fa\u9519\uff0c\u8bf7\u5148\u4fdd\u5b58\u51fa\u9519\u5355\u5b8c\u6210\u9500\u552e\u3002")
		.show();
	}
}
