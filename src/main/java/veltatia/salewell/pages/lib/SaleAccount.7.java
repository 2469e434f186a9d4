package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.LinkedHashMap;
import java.util.List;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

/**
 * Runs the checkout step of a sale. It saves or cancels exception orders, prints tickets and shows
 * the result prompts. Work that touches the database or printer runs on background threads, and
 * the UI is updated through runOnUiThread.
 */
public class SaleAccount{
	private Activity mActivity;
	private SaleClass mSaleClass;
	private BasicActivity.ResultClass mRc;
	private String mLeshuaInfo = null;
	private ContentValues mSuccessData;
	private PopupWindow mAccountWindow;
	private ContentValues mSubmit=new ContentValues();
	private double vmanyYhx;
	private String mAppOrderid,mOrderid;
	public  final class ViewHolder{
		public EditText vSalespersion;
		public EditText vAuthCode;
		public TextView vIntegral;
		public TextView vMemberName;
		public EditText vPayprice;
		public EditText vReturnprice;
		public EditText vGetprice;	
		public EditText vScore;
		public EditText vYuan;
		public EditText vCashprice;
		public EditText vBalancePrice;
		public EditText vBankprice;
		public RadioGroup vPaytypeNew;
		public RadioGroup vAlipayPay;
		public RadioGroup vWechatPay;
		public RadioGroup vBankCardPay;
		public RadioGroup vManyBanks;
		public CheckBox vCashCheckBox;
		public CheckBox vBalanceCheckBox;
		public CheckBox vScoreCheckBox;
		public CheckBox vBankCheckBox;
		public Button vBalanceUse,vScoreUse,vCashUse,vWipinyzero,vSubmit,vBankUse,vBack;
	}
	private OnAccountResultListener mAccountResultListener;
	private PrinterSalesTicket mPrinterSalesTicket;
	private Button vAccountBtn;
	/**
	 * Applies only to the first printed copy.
	 */
	private Boolean mIsOpenMoneyBox=false;
	/**
	 * 
	 * 保存异常单
	 * */
	private void saveExceptionOrderAndSuccess(final Boolean printBankOrder,final Boolean setSuc){
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			((SaleCenter)mActivity).mLoading=new Loading(mActivity,vAccountBtn);
			((SaleCenter)mActivity).mLoading.setText("正在保存");
			((SaleCenter)mActivity).mLoading.show(false);
			Thread networkThread = new Thread(){
				@Override
				public void run(){
					// 200 saves the order as completed. -3 keeps it as an exception order.
					// cancelExceptionOrder writes 0 instead.
					int state=0;
					if(setSuc)state=200;
					else{
						state=-3;
					}
					Boolean saveRs=update_order(mSubmit,state);
					String match_id="",match_order_id="";
					if(mSubmit!=null)
					{
						if(mSubmit.containsKey("match_id")){
							match_id=mSubmit.getAsString("match_id");
						}
						if( mSubmit.containsKey("match_order_id")){
							match_order_id=mSubmit.getAsString("match_order_id");
						}
					}
					// The message starts as the success text and is replaced only when the save
					// fails.
					if (mRc != null) {
						mRc.result = saveRs;
						mRc.mesg = "保存异常单成功";
					}
					if(saveRs){
						if(setSuc){
							// successDo runs on this worker thread, before the UI callback below
							// is posted.
							successDo(match_id,match_order_id,printBankOrder);
						}
					}
					else{
						if (mRc != null) {
							mRc.mesg = "保存异常单失败";
						}
					}
					// If the activity is gone, nothing is posted, so the loading view is not
					// removed here.
					if(mActivity!=null&&mActivity.getApplicationContext()!=null)
					mActivity.runOnUiThread(new Runnable() {
			        	public void run() {
							if(mActivity!=null&&mActivity.getApplicationContext()!=null){
								((SaleCenter)mActivity).removeLoading();
								closeAccountWindow();
								if (mAccountResultListener != null) {
									mAccountResultListener.onAccountResult(mRc);
								}
								// A successful save shows the sale-success prompt only when setSuc
								// is true. Otherwise it shows the plain result text.
								if (mRc != null && mRc.result) {
									if(setSuc){
										showSuccessResult( mRc.mesg);
									}
									else{
										showSalesResult(mRc.mesg);
									}
								} else {
									showSalesResult(saveRs ? "保存异常单成功"
											: "保存异常单失败");
								}
							}
			            }
			        });
				}
			};
			networkThread.start(); 
		}
	}
	/**
	 * 
	 * 取消异常单
	 * */
	private void cancelExceptionOrder(){
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			Thread networkThread = new Thread(){
				@Override
				public void run(){
					if(mActivity!=null&&mActivity.getApplicationContext()!=null){
						int state=0;
						Boolean saveRs=update_order(mSubmit,state);
						// The save result is ignored. A cancel runs without a loading view or
						// prompt.
						saveRs.booleanValue();
					}
				}
			};
			networkThread.start();
		}
	}
	private void getLeshuaInfoThread(
			final String leposMerchantid,
			final String leposOrderid, final Boolean printBankOrder){
		// A stored slip of 30 characters or fewer counts as not fetched. Resetting it to null
		// makes sendPrint wait for the new fetch.
		if(mLeshuaInfo==null||mLeshuaInfo.length()<=30){
			mLeshuaInfo=null;
			if(!leposMerchantid.equals("")&&!leposOrderid.equals("")&&printBankOrder){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						if(mActivity!=null&&mActivity.getApplicationContext()!=null){
							if (mPrinterSalesTicket != null) {
								mLeshuaInfo = mPrinterSalesTicket.getLeshuaOrderInfo(leposMerchantid, leposOrderid,mOrderid);
							}
						}
						// Never leave null once the fetch ends, because sendPrint's wait loop only
						// exits on a non-null value.
						mLeshuaInfo=mLeshuaInfo==null?"":mLeshuaInfo;
					}
				}).start();
			}
		}
	}
	private void sendPrint(
			final String leposMerchantid,
			final String leposOrderid, final Boolean printBankOrder,final int i){
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			if (mPrinterSalesTicket != null) {
				String orderid=mOrderid;
				Boolean isOpenMoneyBox=false;
				// Only the first copy (i == 0) may open the cash drawer and print the Leshua slip.
				// Later copies print the sales ticket alone.
				if(i==0){
					isOpenMoneyBox=mIsOpenMoneyBox;
				}
				LinkedHashMap<String, ContentValues> combList = null;
				if (mSaleClass != null) {
					combList = mSaleClass.getPrintData();
				}
				mPrinterSalesTicket.setOrderid(orderid);
				mPrinterSalesTicket
						.sendPrint(isOpenMoneyBox, mSubmit, combList);
				if (!leposMerchantid.equals("")
						&& !leposOrderid.equals("")
						&& (printBankOrder || vmanyYhx > 0)
						&& i == 0) {
					// 等待乐刷信息获取完成后打印乐刷单据
					while (mLeshuaInfo == null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if(mActivity==null||mActivity.getApplicationContext()==null){
							break;
						}
					}
					mPrinterSalesTicket.setLeshuaIds(leposMerchantid,
							leposOrderid);
					mPrinterSalesTicket.printLeshuaOrder(mLeshuaInfo);
				}
				// Holds the calling thread one second after each ticket while the printer is open.
				// Copies printed in a row are therefore spaced at least 1000 ms apart.
				if (mPrinterSalesTicket.isOpenPrinter()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * 显示结果提示
	 * @param mesg 提示内容
	 */
	public void showSalesResult(final String mesg) {
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
	        mActivity.runOnUiThread(
			new Runnable() {
				public void run() {
					if(mActivity!=null&&mActivity.getApplicationContext()!=null){
						((SaleCenter)mActivity).removeLoading();
						((SaleCenter)mActivity).mPrompt = new Prompt(mActivity,vAccountBtn).setSureButton(
								mActivity.getResources().getString(R.string.confirm),
								new View.OnClickListener() {
									public void onClick(View v) {
										if(mActivity!=null&&mActivity.getApplicationContext()!=null&&mAccountWindow!=null){
											LinearLayout lAccount=(LinearLayout)mAccountWindow.getContentView();
											if(lAccount!=null&&lAccount.getTag()!=null){
												ViewHolder holder = (ViewHolder) lAccount.getTag();
												// After a failure with the WeChat card option
												// selected, the auth code is emptied so the next
												// scan starts blank.
												if(holder.vWechatPay.getCheckedRadioButtonId()==R.id.sales_account_paytype_wechat_card)
												holder.vAuthCode.setText("");
											}
										}
									}
								}).setText(mesg).show();
					}
				}
			});
		}
    }
	/**
	 * 显示成功
	 * @param mesg 提示内容
	 */
	public void showSuccessResult(final String mesg) {
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
	        mActivity.runOnUiThread(
			new Runnable() {
				public void run() {
					if(mActivity!=null&&mActivity.getApplicationContext()!=null){
						((SaleCenter)mActivity).removeLoading();
						SaleSuccessPrompt prompt = new SaleSuccessPrompt(mActivity,vAccountBtn)
						.setSureButton(mActivity.getResources().getString(R.string.confirm),null);
						if(mPrinterSalesTicket!=null&&mPrinterSalesTicket.isOpenPrinter()){
							prompt.setOpenMoneyBoxButton(mActivity.getResources().getString(R.string.saleSuccessPrompt_open_moneybox),
									new View.OnClickListener() {
										public void onClick(View v) {
											if(mPrinterSalesTicket!=null&&mPrinterSalesTicket.isOpenPrinter())
											mPrinterSalesTicket.operMoneyBox();
										}
									});
							prompt.showOpenMoneyBoxButton(true);
						}else{
							prompt.showOpenMoneyBoxButton(false);
						}
						prompt.showAlipayScanner(false);
						prompt.showBalance(false);
						prompt.showCoupon(false);
						prompt.showCash(false);
						prompt.showGetPrice(false);
						prompt.showOther(false);
						prompt.showReturnPrice(false);
						prompt.showScore(false);
						prompt.showWechatScanner(false);
						prompt.showWechatCard(false);
						prompt.showYeahka(false);
						prompt.showGetBayPrice(false);
						prompt.showGetPriceCharge(false);
						// Which amounts appear depends on paytype: 0 shows received money and
						// change, and every other type shows its single yhkPrice under the
						// matching label, except 4.
						if(mSuccessData!=null&&mSuccessData.size()>0){
							if(mSuccessData.containsKey("paytype")){
								prompt.setPayPrice(mSuccessData.getAsDouble("payprice"));
								prompt.showGetBayPrice(true);
							}
							if(mSuccessData.containsKey("paytype")){
								int paytype=mSuccessData.getAsInteger("paytype");
								if(paytype==0){
									if(mSuccessData.containsKey("getprice")){
										prompt.setGetPrice(mSuccessData.getAsDouble("getprice"));
										prompt.showGetPrice(true);
									}
									if(mSuccessData.containsKey("fracPrice")){
										prompt.setReturnPrice(mSuccessData.getAsDouble("fracPrice"));
										prompt.showReturnPrice(true);
									}
								}
								else if(paytype==3){
									if(mSuccessData.containsKey("yhkPrice")){
										prompt.setYeahkaPrice(mSuccessData.getAsDouble("yhkPrice"));
										prompt.showYeahka(true);
									}
								}
								else if(paytype==5){
									if(mSuccessData.containsKey("yhkPrice")){
										prompt.setOtherPrice(mSuccessData.getAsDouble("yhkPrice"));
										prompt.showOther(true);
									}
								}
								else if(paytype==2){
									if(mSuccessData.containsKey("yhkPrice")){
										prompt.setBalancePrice(mSuccessData.getAsDouble("yhkPrice"));
										prompt.showBalance(true);
									}
								}
								else if(paytype==4){
									// The score line appears only for a positive score. Its cash
									// value falls back to 0 when dhPrice is missing.
									if(mSuccessData.containsKey("dhScore")&&mSuccessData.getAsInteger("dhScore")>0){
										double dhPrice=0;
										if(mSuccessData.containsKey("dhPrice"))dhPrice=mSuccessData.getAsDouble("dhPrice");
										prompt.setScorePrice(mSuccessData.getAsInteger("dhScore"),dhPrice);
										prompt.showScore(true);
									}
									if(mSuccessData.containsKey("xjPrice")&&mSuccessData.getAsDouble("xjPrice")>0){
										prompt.setCashPrice(mSuccessData.getAsDouble("xjPrice"));
										prompt.showCash(true);
									}
									// For combined payment (paytype 4), each bit of mSubmit's
									// paysubtype adds its own line. One sale can therefore show
									// bank, other-card and balance parts together.
									if(mSuccessData.containsKey("paysubtype")&&(mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK)>0){
										if(mSuccessData.containsKey("yhkPrice")){
											prompt.setYeahkaPrice(mSuccessData.getAsDouble("yhkPrice"));
											prompt.showYeahka(true);
										}
									}
									if(mSuccessData.containsKey("paysubtype")&&(mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_OTHERCARD)>0){
										if(mSuccessData.containsKey("yhkPrice")){
											prompt.setOtherPrice(mSuccessData.getAsDouble("yhkPrice"));
											prompt.showOther(true);
										}
									}
									if(mSuccessData.containsKey("paysubtype")&&(mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE)>0){
										if(mSuccessData.containsKey("balancePrice")){
											prompt.setBalancePrice(mSuccessData.getAsDouble("balancePrice"));
											prompt.showBalance(true);
										}
									}
								}
								else if(paytype==6){
									if(mSuccessData.containsKey("yhkPrice")){
										prompt.setWechatScannerPrice(mSuccessData.getAsDouble("yhkPrice"));
										prompt.showWechatScanner(true);
									}
								}
								else if(paytype==8){
									if(mSuccessData.containsKey("yhkPrice")){
										prompt.setWechatCardPrice(mSuccessData.getAsDouble("yhkPrice"));
										prompt.showWechatCard(true);
									}
								}
								else if(paytype==7){
									if(mSuccessData.containsKey("yhkPrice")){
										prompt.setAlipayScannerPrice(mSuccessData.getAsDouble("yhkPrice"));
										prompt.showAlipayScanner(true);
									}
								}
							}
						}
						prompt.show();
						// Cleared after showing so the next sale's prompt does not reuse these
						// amounts.
						if(mSuccessData!=null)mSuccessData.clear();
					}
				}
			});
		}
    }
	/**
	 * 在线支付失败：记录支付信息，取消异常单并提示
	 */
	public void showOnLinePayError(String match_id, String match_order_id, String client_order_id) {
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			if(mSubmit!=null){
				// The match ids are recorded in mSubmit before cancelExceptionOrder saves it with
				// state 0.
				mSubmit.put("status", 200);
				mSubmit.put("match_id", match_id);
				mSubmit.put("match_order_id", match_order_id);
				mSubmit.put("client_order_id", client_order_id);
			}
			cancelExceptionOrder();
			showSalesResult(mActivity.getResources().getString(R.string.sales_pay_fail));
		}
	}
	/**
	 * 
	 * 初始化订单
	 * @return ResultClass 返回类型
	 */
	private BasicActivity.ResultClass initOrder() {
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			String successMesg = "提交销售单成功";
			String faieldMesg = mActivity.getResources().getString(
					R.string.sales_submitorder_fail);
			/** 获取登录信息 **/
			Bundle loginData = UserAuth.getLoginInfo();
			// Without login info, mRc is returned unchanged and keeps whatever result and message
			// it held before.
			if (loginData == null || loginData.size() == 0)
				return mRc;

			// 校验appOrderid
			if (mAppOrderid == null || mAppOrderid.equals("")) {
				mRc.result = false;
				mRc.mesg = "请先获取订单号";
				return mRc;
			}
			List<ContentValues> shoppingList = mSaleClass.getShopping();
			if (shoppingList == null || shoppingList.size() == 0) {
				mRc.result = false;
				mRc.mesg = "请先选择商品";
				return mRc;
			}
			Bundle totalAccount = mSaleClass.getTotalAccount();
			if (totalAccount == null || totalAccount.size() == 0) {
				mRc.result = false;
				mRc.mesg = "结算信息异常，请重新选择商品。";
				return mRc;
			}
			// 提交单据
			Boolean submitOrderResult =insertOrder();
			if (submitOrderResult) {
				mRc.result = true;
				mRc.mesg = successMesg;
			} else {
				mRc.result = false;
				mRc.mesg = faieldMesg;
			}
			// what is reset to 0 only when the activity is still present.
			mRc.what = 0;
		}
		return mRc;
	}
}
