/*
 * Takes a prepared cart through checkout to a recorded sale. open inserts the order and its detail
 * rows at state 0 on a worker thread, then shows a full-screen payment popup whose fields and
 * watchers keep cash change and two-method split amounts in step. On submit, onClickGoPayment
 * checks the chosen pay type, saves the amounts through update_order, and then either finishes at
 * once or goes through a server call or an external payment app. updateOrderAndSetResult then
 * marks the rows paid (state 200), updates member points and prints. State passes between steps
 * through the mSubmit values, the shared mRc result and tags on the popup's views.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.LSLog;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.LeshuaSetting;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.WindowActivity;
import veltatia.salewell.pages.sql.MerchantMember;
import veltatia.salewell.pages.sql.MertailSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

/**
 * Drives the checkout popup. It prepares the order in the background, shows the account window,
 * and refreshes the window's fields when the pay type changes.
 * <p>
 * Drives the payment popup: the order total, change due, dropping the last cent digits, and
 * combined payment with at most two methods at once.
 * <p>
 * Package: veltatia.salewell.pages.lib
 * Describe: 收银主页面的结算选项页面类
 * <p>
 * Drives checkout of one order. mRc is a shared result object written by the payment and update
 * steps and read on the UI thread.
 * <p>
 * Runs the checkout step of a sale. It saves or cancels exception orders, prints tickets and shows
 * the result prompts. Work that touches the database or printer runs on background threads, and
 * the UI is updated through runOnUiThread.
 * <p>
 * Saves a finished sale to the local database as one order row, one detail row per product and one
 * row per material attached to a product.
 */
public class SaleAccount {

	private static final String TAG="SaleAcount";
	/**
	 * Gates logE: while this is false, logE writes nothing and only the direct Log.e and Log.d
	 * calls reach the log.
	 */
	private final Boolean isLog=false;
	private Activity mActivity;
	private Button vAccountBtn;
	/**
	 * Chooses the order type in two places. insert_DT_ProductSellOrder writes
	 * VALUE_ORDERTYPE_WHOLE when it is set and mOrderType otherwise. onClickGoPayment reads only
	 * this flag and picks between the whole and the default type.
	 */
	private Boolean isWhole=false;
	/**
	 * mOrderid keys every row this class inserts and updates. mAppOrderid must be non-empty before
	 * initOrder will insert anything. Each payment attempt then replaces it with a fresh number
	 * from Function.getOrderNo.
	 */
	private String mOrderid,mAppOrderid;
	private String mPauseOrderid;
	/**
	 * Written to so_remark; a null remark is stored as an empty string.
	 */
	private String mRemark;
	/**
	 * Result object supplied by the caller and shared with it. initOrder, membershipCardPay,
	 * wechatCardPay and the update steps overwrite its result and mesg in place, so it must be set
	 * before open is called.
	 */
	private BasicActivity.ResultClass mRc;
	private double mPayFee=-0.0;
	/**
	 * Starts as VALUE_ORDERTYPE_DEFAULT from the constructor and is stored in so_ordertype unless
	 * isWhole is set.
	 */
	private int mOrderType;
	/**
	 * Kept as a string and written as so_orderfrom when the order row is inserted; saving with
	 * state -3 later replaces it with the exception value.
	 */
	private String mOrderFrom;
	/**
	 * Source of the cart, totals, member, discount, material and print data. Most steps return
	 * early, or fail through a caught NullPointerException, when it is null.
	 */
	private SaleClass mSaleClass;
	/**
	 * Member card number for the current attempt, taken from the member info at submit. Empty
	 * means no member: combined payment then rejects score and balance, and successDo skips the
	 * member score update.
	 */
	private String mCardno="";
	/**
	 * Set per pay type in onClickGoPayment: true for cash, and for a combined payment that
	 * includes cash. sendPrint passes it to the printer for the first copy only.
	 */
	private Boolean mIsOpenMoneyBox=false;
	private String mMomeySign;
	private PrinterSalesTicket mPrinterSalesTicket;
	/**
	 * Score columns to write to the member row after a successful sale. resetPayInit replaces it
	 * with an empty set at the start of each attempt.
	 */
	private ContentValues mUpdateMember=new ContentValues();
	/**
	 * Payment values built by onClickGoPayment. The payment calls, update_order, sendPrint and
	 * showSuccessResult then read it and add to it. resetPayInit replaces it at each attempt, so
	 * nothing from a rejected attempt is kept.
	 */
	private ContentValues mSubmit=new ContentValues();
	/**
	 * Client order number of the current attempt. It is sent as client_order_id, and
	 * wechatCardPay's out_trade_no replaces it when the two differ.
	 */
	private String payOrderid="";
	// 防止重复点击
	private Boolean mPayingInto=false;
	// 是否真正的提交过订单
	private Boolean mOrderSave=false;
	/**
	 * The amounts showSuccessResult displays. It is created on the first submit and cleared each
	 * time the success prompt is shown.
	 */
	private ContentValues mSuccessData;
	/**
	 * Watchers on the combined-payment amount fields, kept as fields so the same instances can be
	 * removed and re-added around programmatic setText calls. Without that, writing one field's
	 * remainder into another would fire that field's watcher and write back in turn.
	 */
	private TextWatcher mBalanceWather;
	private TextWatcher mBankWather;
	private TextWatcher mCashWather;
	private TextWatcher mDuihuanWather;
	/**
	 * Card amount of a combined payment. sendPrint also prints the card slip when this is above
	 * zero.
	 */
	private double vmanyYhx;

	/**
	 * Card slip text fetched by getLeshuaInfoThread on its own thread. It is volatile because
	 * sendPrint polls it from another worker thread until it stops being null.
	 */
	private volatile String mLeshuaInfo=null;
	
	/**
	 * Callbacks to the owning screen. onSetOrderid fires after the order rows are inserted,
	 * onOrderResult after every initOrder attempt, and onAccountResult when a payment completes or
	 * an exception order is saved.
	 */
	public interface OnAccountResultListener{
		void onAccountResult(BasicActivity.ResultClass rc);
		void onSetOrderid(BasicActivity.ResultClass rc);
		void onOrderResult(BasicActivity.ResultClass rc);
	}
	private OnAccountResultListener mAccountResultListener;

	/**
	 * The activity must be a SaleCenter: most methods cast it to reach the loading view, prompts,
	 * the database helper and number formatting.
	 */
	public SaleAccount(Activity activity,Button account){
		this.mActivity=activity;
		this.vAccountBtn=account;
		mOrderType=ProductSellOrder.VALUE_ORDERTYPE_DEFAULT;
		mOrderFrom=ProductSellOrder.VALUE_ORDERFROM_DEFAULT+"";
		mMomeySign=mActivity.getResources().getString(R.string.tv_money_sign);
	}

	public void setOrderid(String orderid){
		this.mOrderid=orderid;
	}
	public String getOrderId(){
		return this.mOrderid;
	}
	public void setAppOrderid(String orderid){
		this.mAppOrderid=orderid;
	}
	public void setPauseOrderid(String orderid){
		this.mPauseOrderid=orderid;
	}
	public void setRemark(String remark){
		this.mRemark=remark;
	}
	/**
	 * Passing true also switches mOrderType to the whole-sale type. Passing false leaves any type
	 * set earlier in place.
	 */
	public void setIsWholeSale(Boolean is){
		this.isWhole=is;
		if(isWhole){
			setOrderType(ProductSellOrder.VALUE_ORDERTYPE_WHOLE);
		}
	}
	public void setOrderType(int type){
		this.mOrderType=type;
	}
	public void setOrderFrom(String from){
		this.mOrderFrom=from;
	}
	public void setPayFee(Double fee){
		this.mPayFee=fee;
	}
	public void setSaleClass(SaleClass saleClass){
		this.mSaleClass=saleClass;
	}
	public void setResultClass(BasicActivity.ResultClass resultClass){
		this.mRc=resultClass;
	}
	public void setPrinterTicket(PrinterSalesTicket pst){
		this.mPrinterSalesTicket=pst;
	}
	public void setAccountResultListener(OnAccountResultListener listener){
		mAccountResultListener=listener;
	}

	/**
	 * Shows a loading view, runs initOrder on a worker thread, then removes the loading view on
	 * the UI thread. The popup opens only when the result is non-null and true. onOrderResult is
	 * still called with a null or failed result.
	 */
	public void open(){
		if(mActivity==null || mActivity.getApplicationContext()==null)return;
		((SaleCenter)mActivity).mLoading=new Loading(mActivity,vAccountBtn);
		((SaleCenter)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_valid_account));
		((SaleCenter)mActivity).mLoading.show(false);
		// The database insert runs off the UI thread. The activity checks repeat around each step
		// because the screen may have gone away by the time the thread reaches them.
		new Thread(){
			public void run(){
				if(mActivity==null || mActivity.getApplicationContext()==null)return;
				final BasicActivity.ResultClass rc=initOrder();
				if(mActivity==null || mActivity.getApplicationContext()==null)return;
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if(mActivity==null || mActivity.getApplicationContext()==null)return;
						((SaleCenter)mActivity).removeLoading();
						// rc is mRc itself, so it is null when no result object was set through
						// setResultClass.
						if(rc!=null && rc.result){
							if(mAccountResultListener!=null)mAccountResultListener.onSetOrderid(rc);
							openAccountWindow();
						}
						if(mAccountResultListener!=null)mAccountResultListener.onOrderResult(rc);
						
					}
				});
			}
		}.start();
	}
	// 结账窗口
	private PopupWindow mAccountWindow=null;
	/**
	 * Replaces any open popup with a full-screen, focusable one. Binding the views and filling the
	 * fields are posted to run after the layout is attached, since both read the popup's content
	 * view and its tag.
	 */
	private void openAccountWindow(){
		closeAccountWindow();
		LinearLayout lAccount=(LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.sale_account, null);
		mAccountWindow=new PopupWindow(lAccount,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
		mAccountWindow.setAnimationStyle(R.style.PopupAnimation);
		mAccountWindow.setOutsideTouchable(true);
		mAccountWindow.setClippingEnabled(true);
		mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		// The second setSoftInputMode call replaces the first mode, so the popup resizes when the
		// keyboard shows instead of keeping its size.
		mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// A touch on the background hides the keyboard. Returning false lets the touch still reach
		// the child views.
		lAccount.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if(mActivity==null || mActivity.getApplicationContext()==null)return false;
				closeShoftInputModeFocus(v);
				return false;
			}
		});
		// Back key events that reach this layout are consumed, so the popup is closed through the
		// header back button handled in Clicks.
		lAccount.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					return true;
				}
				return false;
			}
		});
		// vAccountBtn only supplies the window to attach to; the popup fills the screen from the
		// top-left corner.
		mAccountWindow.showAtLocation(vAccountBtn,Gravity.LEFT|Gravity.TOP,0,0);
		lAccount.post(new Runnable(){
			public void run(){
				setViewHolder();
				initAccountWindow();
			}
		});
	}
	/**
	 * Dismisses the popup if it is showing and drops the reference. Every method that reads the
	 * ViewHolder checks mAccountWindow first, so after this they return without effect.
	 */
	private void closeAccountWindow(){
		if(mActivity==null || mActivity.getApplicationContext()==null)return;
		if(mAccountWindow!=null && mAccountWindow instanceof PopupWindow){
			if(mAccountWindow.isShowing()){
				mAccountWindow.dismiss();
			}
			mAccountWindow=null;
		}
	}

	//切换支付方式时刷新结算窗口
	private RadioGroup.OnCheckedChangeListener checkedChangeListener=new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			if(mActivity==null || mActivity.getApplicationContext()==null)return;
			if(mAccountWindow==null)return;
			LinearLayout vAccount=(LinearLayout)mAccountWindow.getContentView();
			if(vAccount.getTag()==null)return;
			ViewHolder holder=(ViewHolder)vAccount.getTag();
			// The payable comes from the tag, which wipingZero may have lowered below the cart
			// total; it reads 0.0 before initAccountWindow sets it.
			double payprice=holder.vPayprice.getTag()!=null?(Double)holder.vPayprice.getTag():0.0;
			// The keyboard stays open only for cash, where the received amount is typed.
			if(checkedId!=R.id.sales_account_paytype_cash_n){
				closeShoftInputModeFocus(vAccount);
			}
			switch(checkedId){
			case R.id.sales_account_paytype_cash_n:
				// Resetting the received amount to the payable makes getPriceWatcher show change
				// 0.00. SHOW_FORCED then opens the keyboard on that field.
				displayCashPay();
				holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(payprice)));
				holder.vGetprice.requestFocus();
				InputMethodManager imm=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(holder.vGetprice,InputMethodManager.SHOW_FORCED);
				break;
			case R.id.sales_account_paytype_bankcard_n:
				displayBankCardPay();
				holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(payprice)));
				// When no payment credentials are stored, SaleClass is asked on a worker thread to
				// fetch them.
				if(!UserAuth.validLeShuaInfo())setPayInfo();
				break;
			case R.id.sales_account_paytype_more_n:
				// Watchers are removed while the four checkboxes and amount fields are cleared, so
				// the clearing does not spread to other fields. setManyTypInputFocusable then
				// disables every field before the watchers are attached again.
				displayMorePay();
				removePayTypeWather(holder);
				holder.vScoreCheckBox.setChecked(false);
				holder.vCashCheckBox.setChecked(false);
				holder.vBankCheckBox.setChecked(false);
				holder.vBalanceCheckBox.setChecked(false);
				holder.vCashprice.setText("");
				holder.vScore.setText("");
				holder.vYuan.setText("");
				holder.vBankprice.setText("");
				holder.vBalancePrice.setText("");
				setManyTypInputFocusable(holder);
				addPayTypeWather(holder);
				// Shows the member's valid score and name, or "--" for both when there is no
				// member.
				Bundle member=mSaleClass.getMemberInfo();
				if(member!=null && !member.isEmpty()){
					if(member.size()>0){
						holder.vIntegral.setText(String.valueOf(member.getInt("mm_validscore")));
						holder.vMemberName.setText(member.getString("mm_member"));
					}
				}else{
					holder.vIntegral.setText("--");
					holder.vMemberName.setText("--");
				}
				if(!UserAuth.validLeShuaInfo())setPayInfo();
				break;
			case R.id.sales_account_paytype_wechat:
				displayWechatPay();
				holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(payprice)));
				if(!UserAuth.validLeShuaInfo())setPayInfo();
				break;
			case R.id.sales_account_paytype_alipay:
				displayAlipayPay();
				holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(payprice)));
				if(!UserAuth.validLeShuaInfo())setPayInfo();
				break;
			case R.id.sales_account_paytype_wechat_scanner:
				// The scanner channel needs no auth code, so both the field and its label are
				// hidden.
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView)vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				break;
			case R.id.sales_account_paytype_wechat_card:
				// The card channel shows an empty auth code field and focuses it, ready for typing
				// or scanning.
				holder.vAuthCode.setVisibility(View.VISIBLE);
				((TextView)vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.VISIBLE);
				holder.vAuthCode.setText("");
				holder.vAuthCode.requestFocus();
				break;
			default:
				break;
			}
			// Only the main group restyles its tabs; the wechat sub-group's checks pass through
			// without restyling.
			if(group==holder.vPaytypeNew){
				setPayTypeRadioStyle(checkedId);
			}
		}
	};
	
	/**
	 * Bound once per popup by setViewHolder and stored as the content view's tag. The tags on
	 * vPayprice (payable), vWipinyzero (dropped cents), vReturnprice (change) and vPaytypeNew (pay
	 * type code) carry the state that is read at submit.
	 */
	public final class ViewHolder{
		public EditText vPayprice,vGetprice,vReturnprice,vBankprice,vCashprice,vScore,vYuan,vSalespersion,vAuthCode;
		public TextView vMemberName,vIntegral;
		public RadioGroup vPaytypeNew,vBankCardPay,vAlipayPay,vWechatPay,vManyBanks;
		public Button vBack,vSubmit,vScoreUse,vWipinyzero;
		public CheckBox vScoreCheckBox;
		public CheckBox vCashCheckBox;
		public Button vCashUse;
		public CheckBox vBankCheckBox;
		public Button vBankUse;
		public CheckBox vBalanceCheckBox;
		public Button vBalanceUse;
		public EditText vBalancePrice;
	}
	/**
	 * Looks up each field in the popup and stores the holder as the layout's tag. With no member,
	 * the third child of the card group is hidden, which removes that option from the choice.
	 */
	private void setViewHolder(){
		if(mActivity==null || mActivity.getApplicationContext()==null)return;
		if(mAccountWindow==null)return;
		LinearLayout lAccount=(LinearLayout)mAccountWindow.getContentView();
		ViewHolder holder=new ViewHolder();
		holder.vPayprice=(EditText)lAccount.findViewById(R.id.sales_account_payprice);
		holder.vGetprice=(EditText)lAccount.findViewById(R.id.sales_account_getprice);
		holder.vReturnprice=(EditText)lAccount.findViewById(R.id.sales_account_returnprice);
		holder.vBankprice=(EditText)lAccount.findViewById(R.id.sales_account_bank);
		holder.vCashprice=(EditText)lAccount.findViewById(R.id.sales_account_cash);
		holder.vScore=(EditText)lAccount.findViewById(R.id.sales_account_member_score);
		holder.vYuan=(EditText)lAccount.findViewById(R.id.sales_account_member_yuan);
		holder.vWipinyzero=(Button)lAccount.findViewById(R.id.sales_account_wipingzero);
		holder.vSalespersion=(EditText)lAccount.findViewById(R.id.sales_account_salespersion);
		holder.vPaytypeNew=(RadioGroup)lAccount.findViewById(R.id.sales_account_paytype_n);
		holder.vBankCardPay=(RadioGroup)lAccount.findViewById(R.id.sales_account_bankcards);
		Bundle memberInfo=mSaleClass!=null?mSaleClass.getMemberInfo():null;
		if(memberInfo==null || memberInfo.size()<=0){
			holder.vBankCardPay.getChildAt(2).setVisibility(View.GONE);
		}
		holder.vAlipayPay=(RadioGroup)lAccount.findViewById(R.id.sales_account_alipay);
		holder.vWechatPay=(RadioGroup)lAccount.findViewById(R.id.sales_account_wechat);
		holder.vBack=(Button)lAccount.findViewById(R.id.windowTop_back);
		holder.vSubmit=(Button)lAccount.findViewById(R.id.sales_account_submit);
		holder.vScoreCheckBox=(CheckBox)lAccount.findViewById(R.id.sales_account_score);
		holder.vScoreUse=(Button)lAccount.findViewById(R.id.sales_account_score_use);
		holder.vMemberName=(TextView)lAccount.findViewById(R.id.sales_account_vMemberName);
		holder.vIntegral=(TextView)lAccount.findViewById(R.id.sales_account_vIntegral);
		holder.vAuthCode=(EditText)lAccount.findViewById(R.id.sales_account_authcode);
		holder.vCashCheckBox=(CheckBox)lAccount.findViewById(R.id.sales_account_cash_cb);
		holder.vCashUse=(Button)lAccount.findViewById(R.id.sales_account_cash_use);
		holder.vBankCheckBox=(CheckBox)lAccount.findViewById(R.id.sales_account_bank_cb);
		holder.vBankUse=(Button)lAccount.findViewById(R.id.sales_account_bank_use);
		holder.vBalanceCheckBox=(CheckBox)lAccount.findViewById(R.id.sales_account_balance_cb);
		holder.vBalanceUse=(Button)lAccount.findViewById(R.id.sales_account_balance_use);
		holder.vBalancePrice=(EditText)lAccount.findViewById(R.id.sales_account_balance);
		holder.vManyBanks=(RadioGroup)lAccount.findViewById(R.id.sales_account_many_banks);
		lAccount.setTag(holder);
	}
	/**
	 * Recomputes change on every edit of the received field, treating invalid or empty text as 0.
	 * A payable of 12.50 with 20 typed gives 7.50; clearing the field gives -12.50, which the cash
	 * check at submit rejects.
	 */
	class getPriceWatcher implements TextWatcher{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			double getPrice = 0D;
			if (ValidData.validPrice(""+s) != false) {
				getPrice = Double.parseDouble(String.valueOf(s));
			}
			returnPriceAutoPrice(getPrice);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}

		@Override
		public void afterTextChanged(Editable s) {}
	}
	/**
	 * 初始化收钱窗口
	 *
	 */
	private void initAccountWindow(){
		// Needs setViewHolder to have run first, because the holder is read from the layout's tag.
		// It returns without setting amounts or listeners when SaleClass has no totals.
		if(mActivity == null || mActivity.getApplicationContext() == null || mSaleClass == null || mAccountWindow == null){
			return;
		}
		LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
		//设置窗口头部
		TextView vCenterTop = (TextView)lAccount.findViewById(R.id.windowTop_center_top);
		vCenterTop.setText(mActivity.getResources().getString(R.string.sales_account_payaccount));
		vCenterTop.setVisibility(View.VISIBLE);
		TextView vCenterBottom = (TextView)lAccount.findViewById(R.id.windowTop_center_bottom);
		vCenterBottom.setText(mActivity.getResources().getString(R.string.sales_orderid)+mOrderid);
		vCenterBottom.setVisibility(View.VISIBLE);
		final ViewHolder holder = (ViewHolder)lAccount.getTag();
		//申请一个变量保存合计信息，这里的合计是原始订单合计信息。
		Bundle bundle = mSaleClass.getTotalAccount();
		// An empty totals bundle leaves the popup open with blank amounts and no listeners.
		if(bundle==null || bundle.size() == 0){
			return;
		}
		//初始化收钱界面参数
		holder.vPayprice.setText(mMomeySign+" "+((SaleCenter)mActivity).formatDouble(bundle.getDouble("payprice")));
		// The raw payable is kept as a Double tag, so later steps need not parse the formatted
		// text with its money sign.
		holder.vPayprice.setTag(bundle.getDouble("payprice"));
		holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(bundle.getDouble("payprice"))));
		holder.vReturnprice.setText("0.00");
		// Starting tags: no change, no dropped fraction and pay type 0, matching the cash tab that
		// is checked at the end of this method.
		holder.vReturnprice.setTag(0D);
		holder.vWipinyzero.setTag(0D);
		holder.vPaytypeNew.setTag(0);
		//显示收银员信息
		Bundle loginInfo  = UserAuth.getLoginInfo();
		String s1 = "";
		// The salesperson defaults to the logged-in user. The field stays editable and is checked
		// for content on submit.
		if(loginInfo.containsKey("user")){
			s1 = loginInfo.getString("user");
		}
		holder.vSalespersion.setText(""+s1);
		holder.vAuthCode.setText("");
		holder.vBack.setVisibility(View.VISIBLE);
		//设置可输入行所有文本选中
		holder.vGetprice.setSelectAllOnFocus(true);
		holder.vSalespersion.setSelectAllOnFocus(true);
		holder.vScore.setSelectAllOnFocus(true);
		holder.vYuan.setSelectAllOnFocus(true);
		holder.vBankprice.setSelectAllOnFocus(true);
		holder.vCashprice.setSelectAllOnFocus(true);
		holder.vBalancePrice.setSelectAllOnFocus(true);
		holder.vAuthCode.setSelectAllOnFocus(true);
		//设置多种方式为不可选择
		setManyTypInputFocusable(holder);
		//点击输入框时选中全部文本
		holder.vGetprice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Setting the text back to itself and then selecting it selects the whole value on
				// every click, not only when focus first arrives.
				holder.vGetprice.setText(holder.vGetprice.getText());
				Selection.selectAll(holder.vGetprice.getText());
			}
		});
		holder.vSalespersion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder.vSalespersion.setText(holder.vSalespersion.getText());
				Selection.selectAll(holder.vSalespersion.getText());
			}
		});
		holder.vScore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vScore.getText());
			}
		});
		holder.vYuan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vYuan.getText());
			}
		});
		holder.vBankprice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vBankprice.getText());
			}
		});
		holder.vCashprice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vCashprice.getText());
			}
		});
		holder.vBalancePrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Selection.selectAll(holder.vBalancePrice.getText());
			}
		});
		 //监听多种方式的使用按钮
		holder.vScoreUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles score payment. Unchecking clears and disables its two fields. Checking
				// is refused when two methods are already on. Otherwise it starts at 0 points and
				// fills the yuan field with what the other checked method leaves: on a payable of
				// 100 with cash at 60, yuan gets 40.
				int num = getManyTypeNum(holder);
				if(holder.vScoreCheckBox.isChecked() != false){
					// Watchers are detached around these setText calls so that clearing this
					// method does not rewrite the other method's amount.
					removePayTypeWather(holder);
					holder.vScoreCheckBox.setChecked(false);
					holder.vScore.setText("");
					holder.vYuan.setText("");
					holder.vScore.setEnabled(false);
					holder.vYuan.setEnabled(false);
					addPayTypeWather(holder);
					return;
				}
				if(num >= 2){
					showSalesResult("最多可以使用两种方式组合支付");
					return;
				}
				removePayTypeWather(holder);
				holder.vScoreCheckBox.setChecked(true);
				holder.vScore.setText("0");
				setPayTypePrice(holder,holder.vYuan);
				holder.vScore.setEnabled(true);
				holder.vYuan.setEnabled(true);
				addPayTypeWather(holder);
			}
		});
		holder.vCashUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles cash in the combined mode. Checking fills the cash field with the
				// payable less the other checked method's amount; unchecking clears and disables
				// it.
				int num = getManyTypeNum(holder);
				if(holder.vCashCheckBox.isChecked() != false){
					removePayTypeWather(holder);
					holder.vCashCheckBox.setChecked(false);
					holder.vCashprice.setText("");
					holder.vCashprice.setEnabled(false);
					addPayTypeWather(holder);
					return;
				}
				if(num >= 2){
					showSalesResult("最多可以使用两种方式组合支付");
					return;
				}
				removePayTypeWather(holder);
				holder.vCashCheckBox.setChecked(true);
				setPayTypePrice(holder,holder.vCashprice);
				holder.vCashprice.setEnabled(true);
				addPayTypeWather(holder);
			}
		});
		holder.vBankUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Besides the amount field, the bank choice buttons are clickable only while bank
				// is checked.
				RadioButton rb = null;
				int c = holder.vManyBanks.getChildCount();
				if(holder.vBankCheckBox.isChecked() != false){
					removePayTypeWather(holder);
					holder.vBankCheckBox.setChecked(false);
					//清除银行卡支付金额
					holder.vBankprice.setText("");
					holder.vBankprice.setEnabled(false);
					for (int i = 0; i < c; i++) {
						rb = (RadioButton) holder.vManyBanks.getChildAt(i);
						rb.setClickable(false);
					}
					addPayTypeWather(holder);
					return;
				}
				// Counted only after the uncheck branch, so turning bank off is never blocked by
				// the limit of two.
				int num = getManyTypeNum(holder);
				if(num >= 2){
					showSalesResult("最多可以使用两种方式组合支付");
					return;
				}
				removePayTypeWather(holder);
				holder.vBankCheckBox.setChecked(true);
				setPayTypePrice(holder,holder.vBankprice);
				//如果使用银行卡方式,启用银行卡金额输入框和银行选择
				holder.vBankprice.setEnabled(true);
				for (int i = 0; i < c; i++) {
					rb = (RadioButton) holder.vManyBanks.getChildAt(i);
					rb.setClickable(true);
				}
				addPayTypeWather(holder);
			}
		});
		holder.vBalanceUse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles stored-balance payment in the same way. Whether a member exists is
				// checked only at submit.
				int num = getManyTypeNum(holder);
				if(holder.vBalanceCheckBox.isChecked() != false){
					removePayTypeWather(holder);
					holder.vBalanceCheckBox.setChecked(false);
					holder.vBalancePrice.setText("");
					holder.vBalancePrice.setEnabled(false);
					addPayTypeWather(holder);
					return;
				}
				if(num >= 2){
					showSalesResult("最多可以使用两种方式组合支付");
					return;
				}
				removePayTypeWather(holder);
				holder.vBalanceCheckBox.setChecked(true);
				setPayTypePrice(holder,holder.vBalancePrice);
				holder.vBalancePrice.setEnabled(true);
				addPayTypeWather(holder);
			}
		});
		//监听返回、抹零、提交按钮
		holder.vBack.setOnClickListener(new Clicks());
		// Each button gets its own Clicks instance; Clicks picks the action by view id.
		holder.vWipinyzero.setOnClickListener(new Clicks());
		holder.vSubmit.setOnClickListener(new Clicks());
		//监听支付方式RadioGroup.OnCheckedChangeListener
		holder.vPaytypeNew.setOnCheckedChangeListener(checkedChangeListener);
		// The wechat sub-group shares the same listener, so switching between card and scanner
		// shows or hides the auth code field.
		holder.vWechatPay.setOnCheckedChangeListener(checkedChangeListener);
		//监听授权码
		addTextWatcher(holder.vAuthCode);
		//获得现金监听
		holder.vGetprice.addTextChangedListener(new getPriceWatcher());
		//监听多种方式积分支付输入
		scorePriceInputListener();
		//监听多种方式现金支付输入
		cashPriceInputListener();
		//监听多种方式银行卡支付输入
		bankPriceInputListener();
		//监听多种方式储值余额支付输入
		balancePriceInputListener();
		//监听多种方式价格改变触发默认支付方式改变
		addPayTypeWather(holder);

		//设置焦点
		holder.vGetprice.setFocusable(true);
		holder.vGetprice.setFocusableInTouchMode(true);
		// The default cash selection is posted to the UI queue. Checking it fires
		// checkedChangeListener, which shows the cash panel, sets tag 0 and styles the tab.
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return;
		}
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mActivity == null || mActivity.getApplicationContext() == null){
					return;
				}
				//设置默认支付方式为现金支付
				RadioButton rb = (RadioButton)holder.vPaytypeNew.findViewById(R.id.sales_account_paytype_cash_n);
				rb.setChecked(true);
			}
		});
	}
	/**
	 * Disables every combined amount field and every bank button. It then checks the first bank
	 * option, so one is already selected when bank is turned on later.
	 */
	private void setManyTypInputFocusable(ViewHolder holder){
		if(mActivity == null || mActivity.getApplicationContext() == null || holder == null){
			return;
		}
		//设置多种支付积分不可编辑
		holder.vScore.setEnabled(false);
		holder.vYuan.setEnabled(false);
		//设置多种支付现金不可编辑
		holder.vCashprice.setEnabled(false);
		//设置多种支付银行卡不可编辑
		holder.vBankprice.setEnabled(false);
		//设置多种支付储值余额不可编辑
		holder.vBalancePrice.setEnabled(false);
		RadioButton rb = null;
		int c = holder.vManyBanks.getChildCount();
		for (int i = 0; i < c; i++) {
			rb = (RadioButton) holder.vManyBanks.getChildAt(i);
			rb.setClickable(false);
		}
		if(c > 0){
			rb = (RadioButton) holder.vManyBanks.getChildAt(0);
			rb.setChecked(true);
		}
	}
	/**
	 * 获得当前支付方式中使用多种支付方式的数量
	 */
	private int getManyTypeNum(ViewHolder holder){
		// Counts the checked combined methods, from 0 to 4. The toggle handlers stop new
		// selections at two, and onClickGoPayment requires exactly two.
		int num = 0;
		if(mActivity == null || mActivity.getApplicationContext() == null || holder == null){
			return num;
		}
		if(holder.vScoreCheckBox.isChecked()){
			num += 1;
		}
		if(holder.vCashCheckBox.isChecked()){
			num += 1;
		}
		if(holder.vBankCheckBox.isChecked()){
			num += 1;
		}
		if(holder.vBalanceCheckBox.isChecked()){
			num += 1;
		}
		return num;
	}
	/**
	 * 给EditText添加TextChangedListener监听
	 * @param et 需要监听的EditText
	 */
	private void addTextWatcher(final EditText et){
		// Removes all whitespace from the auth code as it is typed or scanned: " 1234 5678"
		// becomes "12345678". The text is rewritten only when stripping changed it and left
		// something, so the second call caused by setText finds equal text and stops.
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return ;
		}
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(mActivity == null || mActivity.getApplicationContext() == null){
					return ;
				}
				String code = ""+s;
				code = code.trim().replaceAll("\\s", "");
				if (!code.isEmpty() && !(""+s).equals(code)){
					et.setText(code);
					Selection.selectAll(et.getText());
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	/**
	 * 执行抹零操作
	 */
	private void wipingZero(){
		// On a worker thread, truncates the original payable to one decimal place and stores the
		// dropped part in the wipe button's tag. For example, 12.38 becomes floor(123.8)/10 = 12.3
		// with fraction 0.08. Because it always starts from the cart total, pressing it twice
		// gives the same result.
		new Thread() {
			public void run() {
				if(mActivity == null || mActivity.getApplication() == null){
					return ;
				}
				if(mSaleClass == null || mAccountWindow == null){
					return;
				}
				LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
				//申请一个变量保存合计信息
				Bundle bundle = mSaleClass.getTotalAccount();
				if(bundle.size() == 0){
					return;
				}
				// Reads the untouched cart total rather than the vPayprice tag, so the wipe is
				// never applied on top of an earlier wipe.
				double payprice = bundle.getDouble("payprice");
				double wpzero = DoubleMethod.div(Math.floor(DoubleMethod.mul(payprice, 10D)), 10D);
				if(lAccount.getTag() == null){
					return ;
				}
				final ViewHolder holder = (ViewHolder)lAccount.getTag();
				final int paytype = (Integer) holder.vPaytypeNew.getTag();
				double fraction = DoubleMethod.sub(bundle.getDouble("payprice"),wpzero);
				holder.vWipinyzero.setTag(fraction);
				// The tags are set here on the worker thread; the visible text follows on the UI
				// thread.
				holder.vPayprice.setTag(wpzero);
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.vPayprice.setText(mMomeySign+" "+((SaleCenter)mActivity).formatDouble(wpzero));
						holder.vCashprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(wpzero)));
						// The combined cash field above is overwritten in every pay type. The
						// received field is reset only for cash and card, the two types in which
						// change is tracked.
						if(paytype == 0 || paytype == 3){
							holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(wpzero)));
						}
					}
				});
			};
		}.start();
	}
	
	/**
	 * 如果支持现金支付支付方式， 根据已收金额自动给出找零金额
	 * @param getPrice 已收金额
	 */
	private void returnPriceAutoPrice(double getPrice){
		// Computes change as received minus payable: 20.00 against a wiped payable of 12.30 gives
		// 7.70. For pay types other than cash (0) and card (3) it does nothing, so the change tag
		// keeps its last value.
		if(mActivity == null || mActivity.getApplicationContext() == null || mAccountWindow == null){
			return;
		}
		LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
		if(lAccount.getTag() == null){
			return ;
		}
		final ViewHolder holder = (ViewHolder)lAccount.getTag();
		//将收钱窗口tag中保存的合计信息取出
		double payprice = (Double) holder.vPayprice.getTag();
		int paytype = (Integer)holder.vPaytypeNew.getTag();;
		//判断收款方式是否支持现金支付和现金支付标志
		if(paytype != 0 && paytype != 3){
			return ;
		}
		double returnPrice = DoubleMethod.sub(getPrice,payprice);
		//设置找零，在显示时需要转换为当前货币合计显示。
		holder.vReturnprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(returnPrice)));
		holder.vReturnprice.setTag(returnPrice);
	}
	
	/**
	 * Builds the watcher attached to the yuan field of score payment. In combined mode only (tag
	 * 4), and only while score is checked, it writes payable minus the typed yuan into the other
	 * checked method: 100 minus 30 leaves 70.
	 */
	private void scorePriceInputListener(){
		mDuihuanWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double duihuanJijin = 0D;
				if(ValidData.validPrice(""+s) == false){
				}else{
					duihuanJijin = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || mActivity.getApplicationContext() == null || mAccountWindow == null){
					return;
				}
				LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
				if(lAccount.getTag() == null){
					return ;
				}
				final ViewHolder holder = (ViewHolder)lAccount.getTag();
				if(holder.vScoreCheckBox.isChecked() == false){
					return;
				}
				double payprice = (Double) holder.vPayprice.getTag();
				int paytype = (Integer)holder.vPaytypeNew.getTag();
				//判断收款方式是否组合支付和组合支付标志
				if(paytype != 4){
					return;
				}
				double pay = DoubleMethod.sub(payprice, duihuanJijin);
				setOtherPayTypePrice(holder,holder.vYuan, pay);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		};
	}
	
	/**
	 * Same rule for the cash field: payable minus cash goes to the other checked method. Unlike
	 * the score watcher, it does not check its own checkbox first.
	 */
	private void cashPriceInputListener(){
		mCashWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				double price = 0D;
				if(ValidData.validPrice(""+s) == false){
				}else{
					price = Double.parseDouble(String.valueOf(s));
				}
				if(mActivity == null || mActivity.getApplicationContext() == null || mAccountWindow == null){
					return;
				}
				LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
				if(lAccount.getTag() == null){
					return ;
				}
				final ViewHolder holder = (ViewHolder)lAccount.getTag();
				double payprice = (Double) holder.vPayprice.getTag();
				int paytype = (Integer)holder.vPaytypeNew.getTag();
				//判断收款方式是否组合支付和组合支付标志
				if(paytype != 4){
					return;
				}
				double pay = DoubleMethod.sub(payprice, price);
				setOtherPayTypePrice(holder,holder.vCashprice, pay);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		};
	}

	/**
	 * 监听银行卡金额
	 */
	private void bankPriceInputListener() {
		// Same rule for the bank amount; a value that fails validation counts as 0, so the other
		// method is given the full payable.
		mBankWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double mTmpbank = !ValidData.validPrice(s + "") ? 0.0 : Double.parseDouble(String.valueOf(s));
				if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
					LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
					if (lAccount.getTag() != null) {
						ViewHolder holder = (ViewHolder) lAccount.getTag();
						Double payprice = (Double) holder.vPayprice.getTag();
						if ((Integer) holder.vPaytypeNew.getTag() == 4) {
							// 修正其他的抵现项
							Double pay = DoubleMethod.sub(payprice, mTmpbank); // 修正其他支付方式的数据
							setOtherPayTypePrice(holder, holder.vBankprice, pay);
						}
					}
				}
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		};
	}

	/**
	 * 监听会员余额金额
	 */
	private void balancePriceInputListener() {
		// Same rule for the stored-balance amount, again only while the pay type tag is 4.
		mBalanceWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				double mTmpbalance = !ValidData.validPrice(s + "") ? 0.0 : Double.parseDouble(String.valueOf(s));
				if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
					LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
					if (lAccount.getTag() != null) {
						ViewHolder holder = (ViewHolder) lAccount.getTag();
						Double payprice = (Double) holder.vPayprice.getTag();
						if ((Integer) holder.vPaytypeNew.getTag() == 4) {
							// 修正其他的抵现项
							Double pay = DoubleMethod.sub(payprice, mTmpbalance); // 修正其他支付方式的数据
							setOtherPayTypePrice(holder, holder.vBalancePrice, pay);
						}
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
	}

	/**
	 * 将应付金额减去其他已选支付方式的金额，填入当前输入框
	 * 
	 * @param holder
	 * @param et
	 *            当前输入金额的输入框
	 */
	private void setPayTypePrice(ViewHolder holder, EditText et) {
		// Fills et with the payable minus the amounts of the other checked methods; amounts that
		// do not parse count as 0. With one other method at 60 on a payable of 100, et gets 40.
		// With none checked, it gets the full 100.
		Double pay = 0.0;
		if (mActivity != null && mActivity.getApplicationContext() != null && holder != null) {
			Double payprice = (Double) holder.vPayprice.getTag();
			Double other = 0.00;

			String str = "";
			if (holder.vScoreCheckBox.isChecked() && holder.vYuan != et) {
				str = "" + holder.vYuan.getText().toString().trim();
				other = DoubleMethod.add(other, ValidData.validPrice(str) ? Double.valueOf(str) : 0);
			}
			if (holder.vCashCheckBox.isChecked() && holder.vCashprice != et) {
				str = "" + holder.vCashprice.getText().toString().trim();
				other = DoubleMethod.add(other, ValidData.validPrice(str) ? Double.valueOf(str) : 0);
			}
			if (holder.vBankCheckBox.isChecked() && holder.vBankprice != et) {
				str = "" + holder.vBankprice.getText().toString().trim();
				other = DoubleMethod.add(other, ValidData.validPrice(str) ? Double.valueOf(str) : 0);
			}
			if (holder.vBalanceCheckBox.isChecked() && holder.vBalancePrice != et) {
				str = "" + holder.vBalancePrice.getText().toString().trim();
				other = DoubleMethod.add(other, ValidData.validPrice(str) ? Double.valueOf(str) : 0);
			}
			pay = DoubleMethod.sub(payprice, other); // 修正其他支付方式的数据
			if (et != null) {
				et.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
			}
		}
	}

	/**
	 * 将金额填入第一个已选且不是当前输入框的其他支付方式
	 * 
	 * @param holder
	 * @param et
	 *            当前输入金额的输入框
	 * @param pay
	 *            填入的金额
	 */
	private void setOtherPayTypePrice(ViewHolder holder, EditText et, double pay) {
		// Writes pay into the first checked method that is not et, taken in the order score, cash,
		// bank, balance. With at most two checked, that is the only other one. Detaching that
		// field's own watcher around setText stops the two watchers from updating each other in a
		// loop.
		if (mActivity != null && mActivity.getApplicationContext() != null && holder != null) {

			if (holder.vScoreCheckBox.isChecked() && holder.vYuan != et) {
				holder.vYuan.removeTextChangedListener(mDuihuanWather);
				holder.vYuan.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
				holder.vYuan.addTextChangedListener(mDuihuanWather);
			} else if (holder.vCashCheckBox.isChecked() && holder.vCashprice != et) {
				holder.vCashprice.removeTextChangedListener(mCashWather);
				holder.vCashprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
				holder.vCashprice.addTextChangedListener(mCashWather);
			} else if (holder.vBankCheckBox.isChecked() && holder.vBankprice != et) {
				holder.vBankprice.removeTextChangedListener(mBankWather);
				holder.vBankprice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
				holder.vBankprice.addTextChangedListener(mBankWather);
			} else if (holder.vBalanceCheckBox.isChecked() && holder.vBalancePrice != et) {
				holder.vBalancePrice.removeTextChangedListener(mBalanceWather);
				holder.vBalancePrice.setText(Function.getFormatPrice(((SaleCenter) mActivity).formatDouble(pay)));
				holder.vBalancePrice.addTextChangedListener(mBalanceWather);
			}
		}
	}

	/**
	 * 添加支付方式监听
	 * 
	 * @param holder
	 */
	private void addPayTypeWather(ViewHolder holder) {
		// Must be paired with removePayTypeWather. Adding without first removing would attach the
		// same watcher to a field a second time, and it would then run twice per edit.
		if (holder != null) {
			holder.vYuan.addTextChangedListener(mDuihuanWather);
			holder.vCashprice.addTextChangedListener(mCashWather);
			holder.vBankprice.addTextChangedListener(mBankWather);
			holder.vBalancePrice.addTextChangedListener(mBalanceWather);
		}
	}

	/**
	 * 移除支付方式监听
	 * 
	 * @param holder
	 */
	private void removePayTypeWather(ViewHolder holder) {
		// Detaches all four amount watchers so that a batch of programmatic edits can run without
		// cross-filling.
		if (holder != null) {
			holder.vYuan.removeTextChangedListener(mDuihuanWather);
			holder.vCashprice.removeTextChangedListener(mCashWather);
			holder.vBankprice.removeTextChangedListener(mBankWather);
			holder.vBalancePrice.removeTextChangedListener(mBalanceWather);
		}
	}

	/**
	 * 切换支付方式样式
	 * 
	 * @param checkedId
	 */
	private void setPayTypeRadioStyle(int checkedId) {
		// Gives the tab whose id matches checkedId the selected background and theme text, and the
		// others the default look. Every child of vPaytypeNew is cast to RadioButton.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				int len = holder.vPaytypeNew.getChildCount(); // 获取按钮数量
				for (int i = 0; i < len; i++) {
					RadioButton rb = (RadioButton) holder.vPaytypeNew.getChildAt(i);
					if (checkedId == rb.getId()) {
						rb.setBackgroundResource(R.drawable.tab_selected);
						rb.setTextColor(mActivity.getResources().getColor(R.color.text_theme));
					} else {
						rb.setBackgroundResource(R.color.Sales_paytype_default_bg);
						rb.setTextColor(mActivity.getResources().getColor(R.color.text_theme_gray));
					}

				}
			}
		}
	}

	/**
	 * 展示现金相关输入
	 */
	private void displayCashPay() {
		// Shows the cash panel, hides every other pay panel and the auth code, and sets pay type
		// tag 0.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
				RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
				vMore.setVisibility(View.GONE);
				vCash.setVisibility(View.VISIBLE);
				// 关闭其他的支付方式显示
				holder.vBankCardPay.setVisibility(View.GONE);
				holder.vAlipayPay.setVisibility(View.GONE);
				holder.vWechatPay.setVisibility(View.GONE);
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView) vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				holder.vPaytypeNew.setTag(0);
			}
		}
	}

	/**
	 * 展示更多方式输入
	 */
	private void displayMorePay() {
		// Shows the combined panel and sets tag 4, the only value for which the four amount
		// watchers act.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
				RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
				vCash.setVisibility(View.GONE);
				vMore.setVisibility(View.VISIBLE);
				// 关闭其他的支付方式显示
				holder.vBankCardPay.setVisibility(View.GONE);
				holder.vAlipayPay.setVisibility(View.GONE);
				holder.vWechatPay.setVisibility(View.GONE);
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView) vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				holder.vPaytypeNew.setTag(4);
			}
		}
	}

	/**
	 * 展示银行卡支付输入
	 */
	private void displayBankCardPay() {
		// Shows the card choices, checks the first card radio by default and sets tag 3. The
		// checked radio later decides between the plain card, other-card and balance paths.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
				RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
				vCash.setVisibility(View.GONE);
				vMore.setVisibility(View.GONE);
				// 关闭其他的支付方式显示
				holder.vBankCardPay.setVisibility(View.VISIBLE);
				holder.vAlipayPay.setVisibility(View.GONE);
				holder.vWechatPay.setVisibility(View.GONE);
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView) vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				RadioButton radYeahka = (RadioButton) holder.vBankCardPay.findViewById(R.id.sales_account_paytype_yeahka);
				radYeahka.setChecked(true);
				holder.vPaytypeNew.setTag(3);
			}
		}
	}

	/**
	 * 展示支付宝扫码支付
	 */
	private void displayAlipayPay() {
		// Shows the alipay choices with the scanner checked and sets tag 7.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
				RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
				vCash.setVisibility(View.GONE);
				vMore.setVisibility(View.GONE);
				// 关闭其他的支付方式显示
				holder.vAlipayPay.setVisibility(View.VISIBLE);
				holder.vBankCardPay.setVisibility(View.GONE);
				holder.vWechatPay.setVisibility(View.GONE);
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView) vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				RadioButton radOrderno = (RadioButton) holder.vAlipayPay.findViewById(R.id.sales_account_paytype_alipay_scanner);
				radOrderno.setChecked(true);
				holder.vPaytypeNew.setTag(7);
			}
		}
	}

	/**
	 * 展示微信扫码支付
	 */
	private void displayWechatPay() {
		// Shows the wechat choices and sets tag 6. Checking the scanner radio fires the shared
		// listener, which hides the auth code field again.
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
				RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
				vCash.setVisibility(View.GONE);
				vMore.setVisibility(View.GONE);
				// 关闭其他的支付方式显示
				holder.vAlipayPay.setVisibility(View.GONE);
				holder.vBankCardPay.setVisibility(View.GONE);
				holder.vWechatPay.setVisibility(View.VISIBLE);
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView) vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				RadioButton radOrderno = (RadioButton) holder.vWechatPay.findViewById(R.id.sales_account_paytype_wechat_scanner);
				radOrderno.setChecked(true);
				holder.vPaytypeNew.setTag(6);
			}
		}
	}

	/**
	 * 获取在线支付下的支付方式
	 */
	private void setPayInfo() {
		// Fire-and-forget: no result comes back here, and onClickGoPayment and goLeshuaPay read
		// UserAuth directly.
		Thread th = new Thread() {
			public void run() {
				if (mActivity != null && mActivity.getApplicationContext() != null) {
					if (mSaleClass != null) {
						mSaleClass.setPayInfo();
					}
				}
			}
		};
		th.start();
	}

	/**
	 * 重置支付参数及上传数据
	 */
	private void resetPayInit() {
		// Runs at the start of each submit, so values from a rejected attempt do not carry over.
		// mSuccessData and mOrderSave are not reset here.
		mCardno = "";
		mIsOpenMoneyBox = false;
		vmanyYhx = 0;
		mUpdateMember = new ContentValues();
		mSubmit = new ContentValues();
	}

	/**
	 * 在UI线程中提示绑定乐刷
	 */
	private void goSetLeshuaInfo() {
		// Shown when no payment credentials are stored. isClick is true only when bit value 2 of
		// the setting module's permission is set, and it is passed to the prompt. The bind button
		// opens the settings screen through WindowActivity with request code 7.
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					if (mActivity != null && mActivity.getApplicationContext() != null) {
						((SaleCenter) mActivity).removeLoading();
						Bundle UserInfo = UserAuth.getLoginInfo();
						Boolean isClick = UserInfo.containsKey("" + Commission.MODULE_ID_SETTING) ? (UserInfo.getInt("" + Commission.MODULE_ID_SETTING)
								& 2) > 0 : false;

						((SaleCenter) mActivity).mPrompt = new Prompt(mActivity, vAccountBtn, isClick)
								.setSureButton(mActivity.getResources().getString(R.string.sales_bind_leshua), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mActivity != null && mActivity.getApplicationContext() != null) {
											Bundle args = new Bundle();
											args.putBoolean(LeshuaSetting.PARAMS_SETRESULT, true);
											Intent intent = new Intent((SaleCenter) mActivity, WindowActivity.class);
											intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "LeshuaSetting");
											intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
											intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
											mActivity.startActivityForResult(intent, 7);
											mActivity.overridePendingTransition(R.anim.goin_right, 0);
										}
									}
								}).setCloseButton(mActivity.getResources().getString(R.string.close), null)
								.setText(mActivity.getResources().getString(R.string.sales_isset_payinfo)).show();
					}
				}
			});
		}
	}

    /**
     * 点击去结算
     */
    private void onClickGoPayment() {
        // Runs on the worker thread started by Clicks. Builds mSubmit and mSuccessData from the
        // popup and checks the amounts for the pay type. It saves them with update_order at state
        // 0, then makes a server call (balance or wechat card) on this thread, or hands off on the
        // UI thread to the external app or updateOrderAndSetResult. Any failed check throws and
        // ends in showSalesResult.
        if(mActivity == null || mActivity.getApplicationContext() == null)
            return;

        String payFail = mActivity.getResources().getString(R.string.sales_pay_fail);

        // paysubtype collects the combined-payment bit values; payChannel holds the checked radio
        // id of the active sub-group.
        int paysubtype = 0;
        int payChannel = 0;
        int paytype = 0;
        try {
            // Cleared first, so the checks below fill the submit values from nothing.
            resetPayInit();

            Bundle loginInfo = UserAuth.getLoginInfo();

            //构建支付需要提交的数据,包括基本信息、单据明细、整单折扣、结算方式。
            if(mSuccessData == null)
                mSuccessData = new ContentValues();

            //订单号
            mSubmit.put("orderid", mOrderid);
            //商户名称
            mSubmit.put("storename", loginInfo.getString("storename")+"");
            // 联系人,电话,地址
            mSubmit.put("contact", loginInfo.getString("contact")+"");
            mSubmit.put("mobile", loginInfo.getString("storeMobile")+"");
            mSubmit.put("phone", loginInfo.getString("storePhone")+"");
            mSubmit.put("address", loginInfo.getString("storeAddress")+"");

            //订单类型
            int ordertype = isWhole ? ProductSellOrder.VALUE_ORDERTYPE_WHOLE
                    : ProductSellOrder.VALUE_ORDERTYPE_DEFAULT;
            // Always whole or default; mOrderType is not consulted here.
            mSubmit.put("ordertype", ordertype);

            if(mActivity == null || mAccountWindow == null || mSaleClass == null)
                throw new Exception(mActivity.getResources()
                        .getString(R.string.sales_system_error));

            //基本价格信息
            Bundle totalAccount = mSaleClass.getTotalAccount();

            // The whole-order discount and its code are sent only when the discount bundle carries
            // authdiscount.
            Bundle orderDiscount = mSaleClass.getOrderDiscount();
            //商品总价
            mSubmit.put("sellamount", totalAccount.getDouble("amount"));
            //非会员折扣总价
            mSubmit.put("noMemDiscPrice", totalAccount.getDouble("noMemDiscPrice"));
            //整单折扣
            if(null != orderDiscount && orderDiscount.containsKey("authdiscount")){
                mSubmit.put("authdiscount", orderDiscount.getDouble("authdiscount"));
                mSubmit.put("authcode", orderDiscount.getString("authcode"));
            }

            //初始化
            int score = 0;//积分余额
            int allScore = 0;//总积分
            int dhScore = 0;//兑换扣除的积分
            int payBalance = 0;//按应收金额计的积分
            String salespersion = "";//经办人
            int buyerAllScore = 0;

            double payprice = 0;//应收
            double fraction = 0;//免零
            double getprice =0;//实收
            double fracPrice = 0;//找零
            double xjPrice = 0;//现金
            double dhPrice = 0;//营业款
            double balancePrice = 0;//余额
            double couponPrice = 0;//折扣券

            String couponid = "";//折扣券ID

            //选项窗口
            LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView();
            if(lAccount.getTag() == null)
                throw new Exception(mActivity.getResources().getString(R.string.sales_system_error));
            ViewHolder holder = (ViewHolder) lAccount.getTag();

            //会员信息
            Bundle memberInfo = mSaleClass.getMemberInfo();
            logE("SaleAcount", "onClickGoPayment member = "+memberInfo);
            // Only a member with data gives a card number and scores. Without one, mCardno stays
            // empty, which later blocks score and balance payment and skips the point update.
            if(memberInfo != null && memberInfo.size() > 0){
                //卡号
                mCardno = memberInfo.getString("mm_cardno");
                score = memberInfo.getInt("mm_validscore");
                allScore = memberInfo.getInt("mm_totalscore");

                mSubmit.put("member", memberInfo.getString("mm_member"));

            }

            //经办人
            salespersion = holder.vSalespersion.getText().toString().trim();
            mSubmit.put("salespersion", salespersion);

            //=======获取结算信息
            //应收金额
            payprice = (holder.vPayprice.getTag() != null) ? (Double)holder.vPayprice.getTag() : 0;
            // The payable is checked in its formatted form, and a negative value is rejected.
            String payric ="" + ((SaleCenter)mActivity).formatDouble(payprice);
            if(!ValidData.validPrice(payric) || payprice < 0)
                throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_error));
            mSubmit.put("payprice", payprice);
            mSuccessData.put("payprice", payprice);

            //免零金额
            fraction = (holder.vWipinyzero.getTag() != null) ? (Double)holder.vWipinyzero.getTag(): 0;
            // The cents dropped by wipingZero, or 0 when wiping was not used.
            mSubmit.put("fraction", fraction);

            //实收金额
            String getPriceStr = holder.vGetprice.getText().toString().trim();
            // Received text that does not parse is stored as 0.
            getprice = (ValidData.validPrice(getPriceStr)) ? Double.valueOf(getPriceStr)
                    : 0;
            mSubmit.put("getprice", getprice);
            mSuccessData.put("getprice", getprice);

            //找零金额
            fracPrice = (holder.vReturnprice.getTag() != null) ? (Double)holder.vReturnprice.getTag(): 0;
            mSubmit.put("fracPrice", fracPrice);
            mSuccessData.put("fracPrice", fracPrice);

            //各支付方式对应的金额和子类型
            double yhkPrice = 0;//银行卡金额

            //支付方式类型
            paytype = (Integer)holder.vPaytypeNew.getTag();

            // The local paytype keeps the tab code (0, 3, 4, 6 or 7). The branches below may
            // overwrite the stored paytype with 5, 2 or 8 for sub-channels. Before the branches,
            // payable plus fraction must exactly equal the cart total: 12.30 plus 0.08 against
            // 12.38.
            mSubmit.put("paytype", paytype);
            mSuccessData.put("paytype", paytype);

            //==============结算处理
            if(DoubleMethod.add(payprice,fraction) != totalAccount.getDouble("payprice"))
                throw new Exception("应收金额错误");

            // Remains empty except for the wechat card channel, but it is written into mSubmit in
            // every case.
            String wechatAuthcode = "";
            // Cash needs received equal to payable plus change, with change not negative: a
            // payable of 12.30 with 20.00 received needs change 7.70. The whole payable is then
            // booked as cash, and the drawer opens on the first print.
            if (paytype == 0) {
                //现金支付: the change is what was received less the payable, so less than the payable shows as negative change
                if(getprice != DoubleMethod.add(payprice, fracPrice) || fracPrice < 0)
                    throw new Exception(mActivity.getResources().getString(R.string.sales_returnprice_error));

                xjPrice = payprice;
                mIsOpenMoneyBox = true;
            }else if (paytype == 3) {
                //刷卡支付
                payChannel = holder.vBankCardPay.getCheckedRadioButtonId();
                // The other-card radio stores paytype 5, the balance radio stores 2 and records
                // the whole payable as the balance amount, and any other radio keeps 3. All three
                // book the payable as yhkPrice and leave the drawer closed.
                if (payChannel == R.id.sales_account_paytype_othercard) {
                    mSubmit.put("paytype", 5);
                    mSuccessData.put("paytype", 5);
                }else if(payChannel == R.id.balance_payment){
                    mSubmit.put("paytype", 2);
                    mSuccessData.put("paytype", 2);
                    balancePrice = payprice;
                }

                yhkPrice = payprice;
                mIsOpenMoneyBox = false;
            } else if (paytype == 4) {
                //组合支付
                double manyGroupFee = 0;

                //积分抵扣的积分数
                String dhScoreStr = holder.vScore.getText().toString().trim();
                // Points that are not a valid integer count as 0, and so does a yuan value that
                // fails validation.
                dhScore = (ValidData.validInt(dhScoreStr)) ? Integer.valueOf(dhScoreStr) : 0;
                //营业款
                String dhPriceStr = holder.vYuan.getText().toString().trim();
                dhPrice = (ValidData.validPrice(dhPriceStr)) ? Double.valueOf(dhPriceStr)
                        : 0;
                // Score payment needs a member, a positive whole number of points, a positive yuan
                // value and no more points than the member's valid score; the error names the
                // points available.
                if (holder.vScoreCheckBox.isChecked()) {
                    paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_SCORE;
                    if(mCardno.isEmpty())
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_morepaytype_member_nouse_error));
                    if(!dhScoreStr.equals("") && !ValidData.validInt(dhScoreStr) || dhScore <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_scoreinput_error));
                    if(dhPrice <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_scorefee_error));
                    if(dhScore > score)
                        throw new Exception(mActivity.getResources().getString(R.string.sales_validscore_error)
                                +"("+score+"可用)");

                    manyGroupFee = DoubleMethod.add(manyGroupFee, dhPrice);
                } else {
                    dhPrice = 0;
                    dhScore = 0;
                }

                //现金金额
                String xjPriceStr = holder.vCashprice.getText().toString().trim();
                // An amount that fails validPrice gets a second check with validPriceTwo and
                // counts as 0 when both fail.
                if (!ValidData.validPrice(xjPriceStr)) {
                    if (ValidData.validPriceTwo(xjPriceStr))
                        xjPrice = Double.valueOf(xjPriceStr);
                    else
                        xjPrice = 0;
                } else
                    xjPrice = Double.valueOf(xjPriceStr);
                // A checked cash amount must be positive. An unchecked cash field counts as 0,
                // whatever text it still holds.
                if (holder.vCashCheckBox.isChecked()){
                    paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_CASH;

                    if(xjPrice <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_payprice_cashprice_error));
                    manyGroupFee = DoubleMethod.add(manyGroupFee, xjPrice);
                } else
                    xjPrice = 0;

                //银行卡金额
                String yhkPriceStr = holder.vBankprice.getText().toString().trim();
                if (!ValidData.validPrice(yhkPriceStr)) {
                    if (ValidData.validPriceTwo(yhkPriceStr))
                        yhkPrice = Double.valueOf(yhkPriceStr);
                    else
                        yhkPrice = 0;
                } else
                    yhkPrice = Double.valueOf(yhkPriceStr);
                if (holder.vBankCheckBox.isChecked()) {
                    // The checked bank radio decides the bit: sales_account_banks_yeahka adds
                    // MANY_BANK, which later sends the card part to the external app; any other
                    // adds MANY_OTHERCARD.
                    if (holder.vManyBanks.getCheckedRadioButtonId() == R.id.sales_account_banks_yeahka) {
                        paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK;
                    } else {
                        paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_OTHERCARD;
                    }

                    if(yhkPrice <= 0)
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_payprice_bankprice_error));
                    manyGroupFee = DoubleMethod.add(manyGroupFee, yhkPrice);
                } else
                    yhkPrice = 0;

                //乐刷组合时银行卡对应金额记录
                vmanyYhx = yhkPrice;

                //余额
                String balancePriceStr = holder.vBalancePrice.getText().toString().trim();
                if (!ValidData.validPrice(balancePriceStr)) {
                    if (ValidData.validPriceTwo(balancePriceStr))
                        balancePrice = Double.valueOf(balancePriceStr);
                    else
                        balancePrice = 0;
                } else
                    balancePrice = Double.valueOf(balancePriceStr);
                // Balance in combined payment also needs a member card and a positive amount.
                if (holder.vBalanceCheckBox.isChecked()) {
                    paysubtype += ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE;
                    if(mCardno.isEmpty())
                        throw new Exception(mActivity.getResources()
                                .getString(R.string.sales_morepaytype_member_nouse_balance_error));

                    if (balancePrice <= 0)
                        throw new Exception(mActivity.getResources().getString(R.string.sales_payprice_balanceprice_error));
                    manyGroupFee = DoubleMethod.add(manyGroupFee, balancePrice);
                } else
                    balancePrice = 0;

                //必须是两项的组合
                if(2 != getManyTypeNum(holder))
                    throw new Exception(mActivity.getResources().getString(R.string.sales_morepaytype_group_error));

                //组合支付的总数与应收相等
                if (payprice != manyGroupFee) {
                    // The sum of the checked amounts must equal the payable exactly: 60.00 and
                    // 40.00 on 100.00 pass, while 60.00 and 30.00 are rejected.
                    throw new Exception(mActivity.getResources().getString(R.string.sales_manypaytype_fee_error));
                }

                // In combined payment the drawer opens only when cash is one of the two methods.
                if(xjPrice > 0)
                    mIsOpenMoneyBox = true;
                else
                    mIsOpenMoneyBox = false;
            }else if (paytype == 6) { // 微信收款
                // The card channel stores paytype 8 and needs an 18-character auth code. The
                // scanner channel keeps 6. Both book the payable as yhkPrice.
                payChannel = holder.vWechatPay.getCheckedRadioButtonId();
                if (payChannel == R.id.sales_account_paytype_wechat_card) {
                    mSubmit.put("paytype", 8);
                    mSuccessData.put("paytype", 8);
                    //刷卡并输入授权碼
                    wechatAuthcode = holder.vAuthCode.getText().toString().trim();
                    if (wechatAuthcode.equals("")) {
                        throw new Exception("请输入刷卡授权码！");
                    }
                    if (wechatAuthcode.length() != 18) {
                        throw new Exception("请输入正确的刷卡授权码！");
                    }
                }

                yhkPrice = payprice;
                mIsOpenMoneyBox = false;
            }else if (paytype == 7) { //支付宝收款
                // Alipay books the whole payable as yhkPrice as well; only the scanner radio
                // rewrites the stored paytype, and to the same value 7.
                payChannel = holder.vAlipayPay.getCheckedRadioButtonId();
                if (payChannel == R.id.sales_account_paytype_alipay_scanner) {
                    mSubmit.put("paytype", 7);
                    mSuccessData.put("paytype", 7);
                }
                yhkPrice = payprice;
                mIsOpenMoneyBox = false;
            }

            // Every amount key is written for every pay type, with zero where unused, so the pay
            // row update at state 0 finds each column.
            mSubmit.put("xjPrice", xjPrice);
            mSubmit.put("yhkPrice", yhkPrice);
            mSubmit.put("dhScore", dhScore);
            mSubmit.put("dhPrice", dhPrice);
            mSubmit.put("balancePrice", balancePrice);
            mSubmit.put("couponPrice", couponPrice);
            mSubmit.put("couponid", couponid);
            mSubmit.put("paysubtype", paysubtype);

            mSubmit.put("cardno", mCardno);

            // Member discount from SaleClass goes along with the amounts.
            mSubmit.put("memdiscount", mSaleClass.getMemberDiscount());

            mSubmit.put("wechatAuthcode", wechatAuthcode);

            mSuccessData.put("xjPrice", xjPrice);
            mSuccessData.put("yhkPrice", yhkPrice);
            mSuccessData.put("dhScore", dhScore);
            mSuccessData.put("dhPrice", dhPrice);
            mSuccessData.put("balancePrice", balancePrice);
            mSuccessData.put("couponPrice", couponPrice);
            mSuccessData.put("paysubtype", paysubtype);

            // The points earned are the payable truncated to whole units. A payable of 88.60 with
            // valid 500, total 2000 and 100 points used gives a total of 2088 and a valid score of
            // 488. They are written only after a successful sale, in successDo.
            if(!mCardno.isEmpty()){
                payBalance = (int)payprice;
                buyerAllScore = allScore;
                mUpdateMember.put("mm_totalscore", buyerAllScore+payBalance);
                mUpdateMember.put("mm_validscore", payBalance+score-dhScore);
            }

            //初始化完成

            if(mActivity == null || mActivity.getApplicationContext() == null || mSubmit.size() == 0)
                return;

            // A fresh number for each attempt. It becomes mAppOrderid too, which
            // update_DT_ProductSellOrder writes to so_apporderid at state 0.
            payOrderid = Function.getOrderNo();
            mAppOrderid = payOrderid;

            //乐刷专用
            if(mSubmit != null)
                mSubmit.put("client_order_id", payOrderid);
            // Sent as match_id when payment credentials are stored.
            if(UserAuth.validLeShuaInfo()) {
                Bundle ber = UserAuth.getLeshuaInfo();
                mSubmit.put("match_id", ber.getString("paymeshid"));
            }
            //支付之前保存订单
            Boolean updateRs = update_order(mSubmit, 0);
            // The amounts are saved at state 0 before any money moves. The first save inserts the
            // pay row; mOrderSave then makes later update_order calls update that row instead of
            // inserting another.
            if (updateRs) {
                mOrderSave = true;
            }else{
                throw new Exception("数据库操作异常，请重试！");
            }
        }catch (Exception e){
            // showSalesResult also removes the loading view; the submit guard is released by its
            // own 3-second timer.
            showSalesResult(payFail+"："+e.getMessage());

            return;
        }

        if(mActivity == null || mActivity.getApplicationContext() == null ||  mSubmit.size() == 0)
            return;

        // Flags capture the branch for the UI-thread runnable below. They must be final because
        // the runnable captures them.
        final Boolean isCardPay = paytype == 3;
        final Boolean isOtherCard = isCardPay && payChannel == R.id.sales_account_paytype_othercard;
        final Boolean isBalancePay = isCardPay && payChannel == R.id.balance_payment;
        final Boolean isManyPay = paytype == 4;
        final Boolean isWechatPay = paytype == 6;
        final Boolean isWechatCard = isWechatPay && payChannel == R.id.sales_account_paytype_wechat_card;
        final Boolean isAlipayPay = paytype == 7;

        //支付卡支付，注意如果是组合且有余额支付，但没有银行支付，单独处理余额！！！
        if(isCardPay && isBalancePay){
            // A balance card payment is deducted on the server synchronously on this worker
            // thread. Failure stops before the UI hand-off and leaves the order at state 0.
            BasicActivity.ResultClass rc = membershipCardPay(mSubmit);
            if (null == rc || !rc.result) {
                showSalesResult(payFail+"："+(null != rc ? rc.mesg : "扣除余额失败"));

                return;
            }
        }else if(isManyPay && mSubmit.containsKey("paysubtype")
                && (mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BALANCE) > 0){
            // A combined payment with balance but no MANY_BANK bit is deducted now. With the bank
            // bit, updateOrderAndSetResult deducts the balance only after the card part succeeds.
            if ((mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) <= 0) {
                BasicActivity.ResultClass rc = membershipCardPay(mSubmit);
                if (null == rc || !rc.result) {
                    showSalesResult(payFail+"："+(null != rc ? rc.mesg : "扣除余额失败"));

                    return;
                }
            }
        }else if(isWechatPay && isWechatCard) { //微信刷卡
            // When the server returns an out_trade_no that differs from the sent client order id,
            // it becomes the order number and the state-0 rows are saved again with it.
            BasicActivity.ResultClass rc = wechatCardPay(mSubmit);
            if (null != rc && rc.result) {

                if(mSubmit.containsKey("out_trade_no") && !mSubmit.getAsString("out_trade_no").equals(mSubmit.getAsString("client_order_id"))) {
                    payOrderid = mSubmit.getAsString("out_trade_no");
                    mAppOrderid = payOrderid;
                    if (mSubmit != null)
                        mSubmit.put("client_order_id", payOrderid);
                    update_order(mSubmit, 0);
                }
            }else{
                showSalesResult(payFail+"："+(null != rc ? rc.mesg : "微信刷卡失败"));

                return;
            }
        }

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mActivity == null || mActivity.getApplicationContext() == null)
                    return;
                if(isCardPay || isManyPay
                        || isWechatPay || isAlipayPay) {
                    if (isCardPay) {
                        // Other-card payment takes place outside the app, so the cashier confirms
                        // it; confirming finishes with a loading view, and cancelling leaves the
                        // order at state 0.
                        if (isOtherCard) {
                            ((SaleCenter)mActivity).removeLoading();
                            ((SaleCenter)mActivity).mPrompt = new Prompt(mActivity, vAccountBtn)
                                    .setSureButton(mActivity.getResources().getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            updateOrderAndSetResult("", "", "", true);
                                        }
                                    }).setCloseButton(mActivity.getResources().getString(R.string.cancel), null)
                                    .setText("请确认是否已经刷卡付款完成？")
                                    .show();
                        }else if(isBalancePay){
                            updateOrderAndSetResult("", "", "", false);
                        }else {
                            goLeshuaPay(mSubmit);
                        }
                    } else if (isManyPay) {
                        // A combined payment with a card amount under the MANY_BANK bit opens the
                        // external app for the card part; any other pair finishes at once.
                        if(mSubmit.getAsDouble("yhkPrice") > 0
                                && (mSubmit.getAsInteger("paysubtype") & ProductSellOrderPay.VALUE_PAYTYPE_MANY_BANK) > 0){

                            goLeshuaPay(mSubmit);
                        }else {
                            updateOrderAndSetResult("", "", "", false);
                        }
                    } else if (isWechatPay) {
                        if (isWechatCard) {
                            // The ids come from what wechatCardPay stored in mSubmit, or are empty
                            // when missing.
                            String match_id = (mSubmit.containsKey("match_id")) ? mSubmit.getAsString("match_id") : "";
                            String match_order_id = (mSubmit.containsKey("match_order_id")) ? mSubmit.getAsString("match_order_id") : "";
                            String client_order_id = (mSubmit.containsKey("client_order_id")) ? mSubmit.getAsString("client_order_id") : "";
                            updateOrderAndSetResult(match_id, match_order_id, client_order_id, false);
                        } else {
                            goLeshuaPay(mSubmit);
                        }
                    } else if (isAlipayPay) {
                        goLeshuaPay(mSubmit);
                    }
                } else {
                    //现金支付直接完成订单
                    updateOrderAndSetResult("", "", "", false);
                }
            }
        });
    }
	
	// 乐刷支付 
	private void goLeshuaPay(final ContentValues cv) {
		// On a worker thread, converts the amount to cents and saves the order with state -3,
		// which also marks it as an exception order. It then starts the external app for a result
		// with request code 9. Without stored credentials it shows the bind prompt instead.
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
					if (cv.containsKey("yhkPrice")) {
						// yhkPrice is always present in a submit built by onClickGoPayment, and
						// the text up to the decimal point is kept: 12.30 gives 1230.0, then
						// "1230".
						amount = DoubleMethod.getDoubleString(DoubleMethod.mul(cv.getAsDouble("yhkPrice"), 100));
					} else {
						amount = DoubleMethod.getDoubleString(DoubleMethod.mul(cv.getAsDouble("payprice"), 100));
					}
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
						// External pay_type: stored paytype 6 maps to "1", 7 to "2" and every
						// other value, such as card 3 or combined 4, to "0".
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
						
						// State -3 is written before the app opens, so a payment that never
						// returns stays recorded as an exception order.
						Boolean updateRs = update_order(mSubmit, -3);
						if (!updateRs) {
							throw new Exception("数据库操作异常，请重试！");
						}
			    		
						mOrderSave = true;
						
						// Checked after the save, so a missing app still leaves the -3 row in
						// place.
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
						
						// Signed over the same extra map with the stored key, and this must happen
						// before intentExtra.clear below.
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
						
						// Emptied once the log holds a masked copy.
						intentExtra.clear();
						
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
								
								finalIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								((SaleCenter)mActivity).startActivityForResult(finalIntent, 9);
								((SaleCenter)mActivity).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
							}
						});
						
						return;
					}
					
					// Reached only without stored credentials.
					goSetLeshuaInfo();
					return;
				} catch (NullPointerException e) {
				} catch (Exception e) {
					errorMesg = e.getMessage();
				}
				
				// A NullPointerException keeps the generic message; other exceptions, such as the
				// amount and database errors above, show their own.
				showSalesResult(""+errorMesg);
			}
		}).start();
	}
	
	// 使用会员卡支付 
	private BasicActivity.ResultClass membershipCardPay(ContentValues cv) {
		// Asks the chain API server to deduct from a member's stored balance and reports through
		// mRc, which it overwrites. On success it stores the returned balance in mSubmit as
		// validBalance. It blocks the calling thread, so callers run it off the UI thread.
		if (null == mActivity || null == mActivity.getApplicationContext()) {
			return mRc;
		}
		
		String exChangeSucc = "扣除余额成功";
		String exChangeFail = "扣除余额失败";
		
		mRc.result = true;
		mRc.mesg = exChangeSucc;
		
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		// Empty submit values or login info fail at once, before any request is built.
		if (null == cv || cv.size() == 0 || null == loginInfo || loginInfo.size() <= 0) {
			mRc.result = false;
			mRc.mesg = exChangeFail;
			
			return mRc;
		}
		
		JSONObject jsonObject = new JSONObject();
		// appversion is sent as versionCode_versionName.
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
        	
        	if (memberInfo != null && memberInfo.size() > 0) {
        		memno = memberInfo.getString("mm_cardno");
        	}
        	
	        // sale info
			orderid = cv.getAsString("orderid");
			
        	// cdp is the balance amount: the whole payable for card balance payment, or the
        	// balance part of a combined payment.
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
		
		// A JSON error, missing value or state error while building leaves json null and ends here
		// with a failed result.
		if (null == json) {
			mRc.result = false;
			mRc.mesg = exChangeFail + ",数据处理异常。";
			
			return mRc;
		}
		
		String funName = "membershipCardPay";
    	
		// The sign is computed over the raw JSON, before URL encoding.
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

		// result[0] is the connection flag, with 1 for a completed request, and result[1] is the
		// body.
		if (Integer.valueOf(result[0]) != 1) {
			mRc.result = false;
			mRc.mesg = exChangeFail + ",连接失败。";
		} else {
			Bundle http = JsonParser.parseHttpRes(result[1]);
			int state = http.getInt("state");
			
			// The server's state 1 means success. Otherwise its mesg is used, or a generic text
			// when that is empty.
			if (state != 1) {
				mRc.result = false;
				mRc.mesg = http.getString("mesg");
				mRc.mesg = exChangeFail + "," + (mRc.mesg.equals("") ? "数据格式错误。" : mRc.mesg);
			} else {
				
				logE("SaleAcount", "membershipCardPay mesg = " + http.getString("mesg"));
				
				// The balance stays 0 when the reply has no balance field or is not JSON.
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
					mSubmit.put("validBalance", balance);
				}
				
				mRc.mesg = exChangeSucc;
			}
		}
		
		return mRc;
	}
	
	/**
	 * 微信刷卡
	 * @param cv 订单值
	 * @return ResultClass(result - 结果， mesg- 消息)
	 */
	private BasicActivity.ResultClass wechatCardPay(ContentValues cv) {
		// Sends the auth code to the pay callback server through the wxmicropay interface, with
		// the timeout arguments 60000 and 100000. It starts from a successful result and
		// overwrites it on any failure, returning mRc in both cases.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return mRc;
		}
		
		// 默认支付成功
		mRc.result = true;
		mRc.mesg = "\u5fae\u4fe1\u5237\u5361\u6210\u529f";

		String orderid = "";	// 订单id
		String errMesg = "\u5fae\u4fe1\u5237\u5361\u5931\u8d25";
		
		Bundle loginInfo = UserAuth.getLoginInfo();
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
				// The online amount is converted to cents: 45.60 becomes 4560.
				if(cv.containsKey("yhkPrice")){
					onlinePrice = cv.getAsDouble("yhkPrice");
				}else{
					onlinePrice = cv.getAsDouble("payprice");
				}
				String onlinePay = DoubleMethod.getDoubleString(DoubleMethod.mul(onlinePrice, 100.00));
				onlinePay = onlinePay.substring(0, onlinePay.indexOf("."));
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
			
			if (json != null) {
				String interfaceName = "wxmicropay";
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
					
					// The reply mesg may be JSON carrying the ids. Plain-text mesg is cleared, so
					// a failure then shows the generic format text.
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
						mRc.mesg = errMesg + "," + (mRc.mesg.equals("") ? "\u6570\u636e\u683c\u5f0f\u9519\u8bef\u3002" : mRc.mesg);
					} else {
						// 保存交易信息
						if (mSubmit != null) {
							// The stored ids let onClickGoPayment swap the order number and let
							// the UI branch pass them to updateOrderAndSetResult.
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
		// Marks the order paid on a worker thread. It records the third-party ids and deducts the
		// balance part of a combined card and balance payment once. It then starts fetching the
		// card slip, updates every row to state 200, and on success updates member points and
		// prints. When that fails but a third-party order id exists, it offers retry or saving an
		// exception order.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		final String payFail = mActivity.getResources().getString(R.string.sales_pay_fail);
		// Needed when called from a prompt button, where no loading view is showing.
		if (showLoading) {
			((SaleCenter)mActivity).mLoading = new Loading(mActivity, vAccountBtn);
			((SaleCenter)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
			((SaleCenter)mActivity).mLoading.show(false);
		}
		
		new Thread() {
			public void run() {
				if (mSubmit != null) {
					// These overwrite the ids in mSubmit; the pay row update skips empty ones, so
					// a blank id does not clear a stored one.
					mSubmit.put("status", Integer.valueOf(200)); // 状态 买单成功
					mSubmit.put("match_id", match_id); //支付id
					mSubmit.put("match_order_id", match_order_id); //支付账单id
					mSubmit.put("client_order_id", client_order_id); //支付账单id（自定义）
				}
				
				// A bank slip is printed for stored paytype 3, or for combined payment with a card
				// amount. Sub-channels stored as 5 or 2 do not print one.
				Boolean printBankOrder = false; // 是否需要打印每个银行卡交易凭证
				if (mSubmit != null && mSubmit.containsKey("paytype") && 
						(mSubmit.getAsInteger("paytype").intValue() == 3
						|| (mSubmit.getAsInteger("paytype").intValue() == 4
								&& mSubmit.getAsDouble("yhkPrice") > 0))) { 
					printBankOrder = true;
				}
				// 混合支付同时含银行卡和余额时，扣除余额支付部分
				Boolean isBalance = false;
				// Only combined payments with both bank and balance bits reach this. The isbalance
				// flag records that the balance was already taken, so a retry through
				// leposSuccessTips does not deduct it again.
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
							// The row update is skipped and the escaped message is shown.
							showSalesResult(payFail + "\uff1a\u5237\u5361\u652f\u4ed8\u90e8\u5206\u91d1\u989d\u5df2\u6263\u6b3e\u6210\u529f\uff0c\u50a8\u503c\u5361\u652f\u4ed8\u90e8\u5206\u91d1\u989d\u6263\u6b3e\u5931\u8d25\uff0c\u6b64\u8ba2\u5355\u5df2\u8f6c\u4e3a\u5f02\u5e38\u8ba2\u5355\uff0c\u8bf7\u5230\u5f02\u5e38\u5355\u636e\u4e2d\u67e5\u770b\u5e76\u5904\u7406\u3002");
							return;
						} else {
							isBalance = true;
						}
					}
				}
				// Stored for retries; it stays false for every other kind of payment.
				mSubmit.put("isbalance", isBalance);
				
				// 获取乐刷支付信息
				getLeshuaInfoThread(match_id, match_order_id, printBankOrder);
				
				// 更新订单状态
				Boolean updateRs = update_order(mSubmit, 200);
				// State 200 stamps the pay and success times on the order and pay rows.
				if (!updateRs) {
					mRc.result = false;
					mRc.mesg = "\u6570\u636e\u5e93\u64cd\u4f5c\u5f02\u5e38";
				} else {
					mRc.result = true;
					mRc.mesg = (mActivity != null && mActivity.getApplicationContext() != null) ? mActivity.getResources().getString(R.string.sales_pay_success) : "\u9500\u552e\u6210\u529f";
				}
				
				// 订单更新失败时记录日志，供人工处理
				if (mRc != null && mRc.result) {
					// successDo runs on this worker thread before the UI update is posted, so
					// points and printing finish before the window closes.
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
							if (mActivity != null && mActivity.getApplicationContext() != null) {
								((SaleCenter)mActivity).removeLoading();
								// 成功，关闭支付窗口
								if (mRc != null && mRc.result) {
									// On success the popup closes before the listener and the
									// success prompt, so the screen can reset for the next sale.
									closeAccountWindow();
									if (mAccountResultListener != null) {
										mAccountResultListener.onAccountResult(mRc);
									}
									showSuccessResult(mRc.mesg);
								} else if (!match_order_id.equals("")) { // 刷卡支付成功，提示 重试 or 保存出错单 ，点击重试 重复刚才的动作
									// Money was taken but the rows were not updated, so the
									// cashier can retry or save the order.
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
		// Writes the mUpdateMember score values to the member row by card number and closes the
		// database helper. It then prints "prt" copies, 1 by default. With prt 2, sendPrint runs
		// for copy 0 and copy 1, and only copy 0 opens the drawer and prints the card slip.
		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return;
		}
		
		DatabaseHelper dh = ((SaleCenter)mActivity).getDh();
		try {
			// 更新积分
			if(mCardno != null && !mCardno.isEmpty()){
				if(mUpdateMember!=null && mUpdateMember.size()>0){
					// A failed member update is only logged; the sale still counts as done.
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
		if (UserAuth.getLoginInfo() != null && UserAuth.getLoginInfo().containsKey("prt")) {
			printNum = UserAuth.getLoginInfo().getInt("prt");
		}
		for (int i = 0; i < printNum; i++) {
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
		// Retry reruns updateOrderAndSetResult with the same ids and a loading view. Save writes
		// state 200 through saveExceptionOrderAndSuccess, which also prints and shows success.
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
	/**
	 * 
	 * 保存异常单
	 * */
	private void saveExceptionOrderAndSuccess(final Boolean printBankOrder,final Boolean setSuc){
		// With setSuc the rows are written at state 200 and successDo runs; otherwise state -3 is
		// written. The window closes and the listener is called either way. The message becomes
		// the failure text when the save fails.
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			((SaleCenter)mActivity).mLoading=new Loading(mActivity,vAccountBtn);
			((SaleCenter)mActivity).mLoading.setText("正在保存");
			((SaleCenter)mActivity).mLoading.show(false);
			Thread networkThread = new Thread(){
				@Override
				public void run(){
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
					if (mRc != null) {
						mRc.result = saveRs;
						mRc.mesg = "保存异常单成功";
					}
					if(saveRs){
						if(setSuc){
							successDo(match_id,match_order_id,printBankOrder);
						}
					}
					else{
						if (mRc != null) {
							mRc.mesg = "保存异常单失败";
						}
					}
					if(mActivity!=null&&mActivity.getApplicationContext()!=null)
					mActivity.runOnUiThread(new Runnable() {
			        	public void run() {
							if(mActivity!=null&&mActivity.getApplicationContext()!=null){
								((SaleCenter)mActivity).removeLoading();
								closeAccountWindow();
								if (mAccountResultListener != null) {
									mAccountResultListener.onAccountResult(mRc);
								}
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
		// Writes state 0 on a worker thread. The result is not used and no UI follows.
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			Thread networkThread = new Thread(){
				@Override
				public void run(){
					if(mActivity!=null&&mActivity.getApplicationContext()!=null){
						int state=0;
						Boolean saveRs=update_order(mSubmit,state);
						saveRs.booleanValue();
					}
				}
			};
			networkThread.start();
		}
	}
	/**
	 * Starts a fetch only when no slip text longer than 30 characters is cached, both ids are
	 * non-empty and a bank slip is wanted. It resets mLeshuaInfo to null first. The thread then
	 * stores the fetched text, or "" when none came, so the wait in sendPrint can end.
	 */
	private void getLeshuaInfoThread(
			final String leposMerchantid,
			final String leposOrderid, final Boolean printBankOrder){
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
						mLeshuaInfo=mLeshuaInfo==null?"":mLeshuaInfo;
					}
				}).start();
			}
		}
	}
	/**
	 * Prints one copy on the calling thread, which it blocks. Copy 0 may open the drawer and, with
	 * both ids and a card amount, waits for the slip text and prints it. Each copy is followed by
	 * a one-second pause while the printer is open.
	 */
	private void sendPrint(
			final String leposMerchantid,
			final String leposOrderid, final Boolean printBankOrder,final int i){
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			if (mPrinterSalesTicket != null) {
				String orderid=mOrderid;
				Boolean isOpenMoneyBox=false;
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
		// Callable from any thread. It removes the loading view and shows a single-button prompt.
		// Confirming clears the auth code when the wechat card channel is checked, so the next
		// scan starts empty.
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
		// Hides every amount row, then shows the ones that match the paytype stored in
		// mSuccessData. The combined branch reads the subtype bits from mSubmit. Offers a drawer
		// button while the printer is open.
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
						if(mSuccessData!=null&&mSuccessData.size()>0){
							if(mSuccessData.containsKey("paytype")){
								// The payable row appears whenever a paytype was recorded.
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
										// Stored paytype 2 shows yhkPrice as the balance, since
										// the card balance branch books the whole payable there.
										prompt.setBalancePrice(mSuccessData.getAsDouble("yhkPrice"));
										prompt.showBalance(true);
									}
								}
								else if(paytype==4){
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
									// Bank and other-card rows can both take yhkPrice, and the
									// subtype bit chooses which is shown.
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
						// Cleared after showing, so a later prompt without a new payment has no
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
		// Called after a failed external payment. It stores status and ids in mSubmit, then writes
		// state 0 through cancelExceptionOrder. The state-0 branch of the order update does not
		// touch so_orderfrom.
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			if(mSubmit!=null){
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
		// Needs login info, a non-empty app order id, a cart and totals before insertOrder runs.
		// With no login info it returns mRc unchanged. Each other check, and the insert, sets
		// result and mesg and returns mRc.
		if(mActivity!=null&&mActivity.getApplicationContext()!=null){
			String successMesg = "提交销售单成功";
			String faieldMesg = mActivity.getResources().getString(
					R.string.sales_submitorder_fail);
			/** 获取登录信息 **/
			Bundle loginData = UserAuth.getLoginInfo();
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
			// what is reset to 0 after an insert attempt; the early returns above leave it as it
			// was.
			mRc.what = 0;
		}
		return mRc;
	}

	/**
	 * Inserts the order row and then the detail rows in one transaction, and closes the helper
	 * through dbDestory afterwards. A failure in either leaves nothing written.
	 */
	private Boolean insertOrder() {

		Boolean rs = false;

		if (mActivity == null || mActivity.getApplicationContext() == null) {
			return rs;
		}

		SQLiteDatabase db;

		DatabaseHelper dh = ((SaleCenter) mActivity).getDh();
		db = dh.getDb();
		db.beginTransaction();

		rs = insert_DT_ProductSellOrder(db);
		logE("SaleAcount", "insertOrder insert_DT_ProductSellOrder = " + rs);

		if (rs) {
			rs = insert_DT_ProductSellOrderDetail(db);
			logE("SaleAcount", "insertOrder insert_DT_ProductSellOrderDetail = " + rs);
		}
		if (db != null) {
			// commit only when both the order and its details were inserted
			if (rs)
				db.setTransactionSuccessful();
			db.endTransaction();
		}
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			((SaleCenter) mActivity).dbDestory(dh);
		}

		return rs;
	}

	/**
	 * Builds the order row at state 0 with zero paid, fraction and cash amounts and the total
	 * taken from payprice. The pay and success times get the zero-date text until state 200.
	 */
	private Boolean insert_DT_ProductSellOrder(SQLiteDatabase db) {

		if (mActivity == null || mActivity.getApplicationContext() == null) {

			return false;

		}

		if (db == null) {

			return false;

		}

		Boolean insert_DT_ProductSellOrderRes = false;

		try {
			Bundle loginInfo = UserAuth.getLoginInfo();
			ContentValues ord;
			// Starts from the table's insert template when logged in, otherwise from empty values.
			if (loginInfo != null && loginInfo.size() > 0) {
				ord = ProductSellOrder.getInsertContentValues();
			} else {
				ord = new ContentValues();
			}

			Bundle totalAccount = null;
			if (mSaleClass != null) {
				totalAccount = mSaleClass.getTotalAccount();
			}

			if (loginInfo != null && loginInfo.containsKey("merchantid"))
				ord.put("so_merchantid", loginInfo.getInt("merchantid"));
			if (loginInfo != null && loginInfo.containsKey("storeid"))
				ord.put("so_storeid", loginInfo.getInt("storeid"));
			if (loginInfo != null && loginInfo.containsKey("user")) {
				ord.put("so_operuser", loginInfo.getString("user"));
				ord.put("so_salesperson", loginInfo.getString("user"));
			}
			ord.put("so_orderid", mOrderid);
			ord.put("so_apporderid", mAppOrderid == null ? "" : mAppOrderid);
			if (isWhole)
				ord.put("so_ordertype", ProductSellOrder.VALUE_ORDERTYPE_WHOLE);
			else
				ord.put("so_ordertype", mOrderType);
			ord.put("so_orderfrom", mOrderFrom);
			ord.put("so_title", "");
			ord.put("so_state", 0);
			ord.put("so_costprice", 0.0);
			ord.put("so_paidprice", 0.0);
			if (totalAccount != null && totalAccount.containsKey("payprice"))
				ord.put("so_totalprice", totalAccount.getDouble("payprice", 0));
			ord.put("so_fraction", 0.0);
			ord.put("so_cashprice", 0.0);
			if (totalAccount != null && totalAccount.containsKey("sellprice"))
				ord.put("so_sellprice", totalAccount.getDouble("sellprice", 0));
			if (totalAccount != null && totalAccount.containsKey("amount"))
				ord.put("so_sellamount", totalAccount.getDouble("amount", 0));
			ord.put("so_paytype", 0);
			String dateTime = Function.getDateTime();
			ord.put("so_addtime", dateTime);
			ord.put("so_freshtime", dateTime);
			ord.put("so_paytime", "0000-00-00 00:00:00");
			ord.put("so_suctime", "0000-00-00 00:00:00");

			if (totalAccount != null && totalAccount.containsKey("authdisctype"))
				ord.put("so_authcode", "" + totalAccount.getInt("authdisctype"));
			if (totalAccount != null && totalAccount.containsKey("authdiscount"))
				ord.put("so_authdiscount", totalAccount.getDouble("authdiscount", 1));

			Bundle member = mSaleClass.getMemberInfo();
			Bundle discContact = mSaleClass.getDiscountContact();
			JSONObject jsonObj = new JSONObject();
			try {
				// A member adds card, level (default 0) and discount (default 1), and puts
				// search_string into the memo JSON.
				if (member != null && member.containsKey("mm_cardno")) {
					ord.put("so_member", member.getString("mm_cardno"));
					ord.put("so_level", member.containsKey("mm_level") ? member.getInt("mm_level") : 0);
					ord.put("so_memberdiscount", member.containsKey("mm_discount") ? member.getDouble("mm_discount") : 1);

					jsonObj.put("search_string", member.containsKey("search_string") ? member.getString("search_string") : "");
				}

				if (discContact != null && discContact.size() > 0) {
					jsonObj.put("customer", discContact.containsKey("customer") ? discContact.getString("customer") : "");
					jsonObj.put("customer_mobile", discContact.containsKey("customer_mobile") ? discContact.getString("customer_mobile") : "");
				}
			} catch (JSONException e) {

				e.printStackTrace();

			}

			// The memo is an empty string when there is neither a member nor a contact.
			ord.put("so_memo", jsonObj.length() > 0 ? jsonObj.toString() : "");

			ord.put("so_remark", mRemark == null ? "" : mRemark);

			ord.put("so_valid", ProductSellOrder.VALUE_VALID_YES);
			ord.put("so_push", ProductSellOrder.VALUE_PUSH_NO);

			if (db != null) {

				insert_DT_ProductSellOrderRes = ProductSellOrder.insert(db, ord);

			}
		} catch (SQLiteException e) {
			insert_DT_ProductSellOrderRes = false;

			e.printStackTrace();

		} catch (SQLException e) {

			insert_DT_ProductSellOrderRes = false;
			e.printStackTrace();
		}catch (NullPointerException e) {

			insert_DT_ProductSellOrderRes = false;

			e.printStackTrace();

		}

		return insert_DT_ProductSellOrderRes;
	}

	/**
	 * Inserts one detail row per cart product and one material row per material attached to it.
	 * Paid price is sell price × discount × authdiscount: 20.00 × 0.9 × 0.95 = 17.10. Any failed
	 * insert returns false, so insertOrder rolls back.
	 */
	private Boolean insert_DT_ProductSellOrderDetail(SQLiteDatabase db) {

		if (mActivity == null || mActivity.getApplicationContext() == null) {

			return false;

		}

		if (db == null) {

			return false;

		}

		Boolean insert_DT_ProductSellOrderDetailRes = false;

		try {
			Bundle loginInfo = UserAuth.getLoginInfo();
			ContentValues detail;
			if (loginInfo != null && loginInfo.size() > 0) {
				detail = ProductSellOrderDetail.getInsertContentValues();
			} else {
				detail = new ContentValues();
			}
			if (loginInfo != null && loginInfo.containsKey("merchantid"))
				detail.put("sd_merchantid", loginInfo.getInt("merchantid"));
			if (loginInfo != null && loginInfo.containsKey("storeid"))
				detail.put("sd_storeid", loginInfo.getInt("storeid"));
			detail.put("sd_orderid", mOrderid);
			detail.put("sd_apporderid", mAppOrderid == null ? "" : mAppOrderid);
			detail.put("sd_state", 0);
			detail.put("sd_push", ProductSellOrderDetail.VALUE_PUSH_NO);
			
			// Shared material values; product-specific columns are rewritten for each material
			// before its insert.
			ContentValues val = new ContentValues();
			if (loginInfo != null && loginInfo.containsKey("merchantid"))
				val.put("ms_merchantid", loginInfo.getInt("merchantid"));
			if (loginInfo != null && loginInfo.containsKey("storeid"))
				val.put("ms_storeid", loginInfo.getInt("storeid"));
			if (loginInfo != null && loginInfo.containsKey("deviceid"))
				val.put("ms_deviceid", loginInfo.getString("deviceid"));
			val.put("ms_orderid", mOrderid);
			val.put("ms_state", 0);
			val.put("ms_isauthor", 0);
			val.put("ms_attribute", "");
			val.put("ms_authcode", "");
			val.put("ms_authdiscount", 1.0);
			val.put("ms_memo", "");
			val.put("ms_valid", 1);
			val.put("ms_push", MertailSellOrderDetail.VALUE_PUSH_NO);

			
			List<ContentValues> shopping = mSaleClass.getShopping();
			ContentValues product;
			// The index i is also the key into the material data, so a skipped empty product keeps
			// the same numbering.
			for (int i = 0; i < shopping.size(); i++) {
				product = shopping.get(i);
				if (product == null || product.size() == 0)
					continue;
				double pd_sellprice = product.getAsDouble("pd_sellprice");
				double authPrice = 1.0;
				if (product.containsKey("authdiscount")) {
					authPrice = product.getAsDouble("authdiscount");
				}
				double pd_discount = product.getAsDouble("pd_discount");
				double price = DoubleMethod.mul(pd_discount, authPrice);
				double pd_paidprice = DoubleMethod.mul(pd_sellprice, price);

				detail.put("sd_prodtype", product.getAsInteger("pd_prodtype"));
				detail.put("sd_prodname", product.getAsString("pd_prodname") + "");
				detail.put("sd_prodcode", product.getAsString("pd_prodcode") + "");
				detail.put("sd_prodsn", product.getAsString("pd_prodsn") + "");
				detail.put("sd_gift", product.getAsInteger("pd_gift"));
				detail.put("sd_unit", product.getAsInteger("pd_unit"));
				detail.put("sd_costprice", 0.0);
				detail.put("sd_sellprice", pd_sellprice);
				
				if (product.containsKey("pd_wholeprice"))
					detail.put("sd_wholeprice", product.getAsDouble("pd_wholeprice"));
				if (product.containsKey("pd_wholeamount"))
					detail.put("sd_wholeamount", product.getAsDouble("pd_wholeamount"));

				detail.put("sd_paidprice", pd_paidprice);
				detail.put("sd_discount", pd_discount);
				detail.put("sd_sellamount", product.getAsDouble("pd_amount"));
				detail.put("sd_isauthor", 0);
				detail.put("sd_attribute", "");
				if (product.containsKey("authcode"))
					detail.put("sd_authcode", product.getAsString("authcode") + "");
				if (product.containsKey("authdiscount"))
					detail.put("sd_authdiscount", product.getAsDouble("authdiscount"));
				String dateTime = Function.getDateTime();
				detail.put("sd_addtime", dateTime);
				detail.put("sd_freshtime", dateTime);
				detail.put("sd_memo", "");

				if (db != null) {
					logE("SaleAcount", "insert_DT_ProductSellOrderDetail values = " + detail);
					long insertId = ProductSellOrderDetail.insertNew(db, detail);
					logE("SaleAcount", "insert_DT_ProductSellOrderDetail insertId = "+insertId);
					// insertNew returns -1 on failure; any other value is the new row id used to
					// link materials.
					insert_DT_ProductSellOrderDetailRes = insertId != -1;
					if (!insert_DT_ProductSellOrderDetailRes)
						return insert_DT_ProductSellOrderDetailRes;

					// materials of this product are linked to the inserted detail row
					val.put("ms_assid", insertId);
					val.put("ms_addtime", dateTime);
					val.put("ms_freshtime", dateTime);
					SparseArray<LinkedHashMap<String, ContentValues>> materialData = mSaleClass.getMaterialData();
					if (materialData != null && materialData.indexOfKey(i) >= 0) {
						LinkedHashMap<String, ContentValues> tempData = materialData.get(i);
						ContentValues tempVal;
						
						if(tempData != null && tempData.size()>0){
							Set<String> tempKeys = tempData.keySet();
							Object[] tempKeyArr = null;
							if (tempKeys != null) {
								tempKeyArr = tempKeys.toArray();
							}
							if(tempKeyArr != null && tempKeyArr.length>0){
								for (int m = 0; m < tempKeyArr.length; m++) {
									tempVal = tempData.get(tempKeyArr[m]);
									val.put("ms_materialtype", tempVal.getAsInteger("md_materialtype"));
									val.put("ms_materialname", tempVal.getAsString("md_materialname"));
									val.put("ms_materialcode", tempVal.getAsString("md_materialcode"));
									val.put("ms_gift", tempVal.containsKey("md_gift")?tempVal.getAsInteger("md_gift"):0);
									val.put("ms_unit", tempVal.getAsInteger("md_unit"));
									val.put("ms_costprice", 0.0);
									double ms_sellprice = tempVal.getAsDouble("md_sellprice");
									val.put("ms_sellprice", ms_sellprice);
									double ms_discount = 1;
									if (tempVal.containsKey("md_discount")) {
										ms_discount = tempVal.getAsDouble("md_discount");
									}
									val.put("ms_discount", ms_discount);
									// Material paid price is sell price × discount, with discount
									// 1 when absent: 3.00 × 0.5 = 1.50.
									double ms_paidprice = DoubleMethod.mul(ms_sellprice, ms_discount);
									val.put("ms_paidprice", ms_paidprice);
									val.put("ms_sellamount", tempVal.getAsDouble("md_amount"));
									if (db != null) {
										logE("SaleAcount", "insert_DT_ProductSellOrderDetail val = " + val);
										insert_DT_ProductSellOrderDetailRes = MertailSellOrderDetail.insert(db, val);
										logE("SaleAcount", "insert_DT_ProductSellOrderDetail MertailSellOrderDetail.insert = "+ insert_DT_ProductSellOrderDetailRes);
										if (!insert_DT_ProductSellOrderDetailRes)
											return false;
									}else{
										return false;
									}
								}
							}
						}

					}

				}
				
				// Stops at the first product whose rows failed.
				if (!insert_DT_ProductSellOrderDetailRes)
					return insert_DT_ProductSellOrderDetailRes;

			}

		} catch (SQLiteException e) {

			insert_DT_ProductSellOrderDetailRes = false;

			e.printStackTrace();

		} catch (SQLException e) {

			insert_DT_ProductSellOrderDetailRes = false;
			e.printStackTrace();

		}catch (NullPointerException e) {

			insert_DT_ProductSellOrderDetailRes = false;

			e.printStackTrace();

		}

		return insert_DT_ProductSellOrderDetailRes;
	}
	
	
	/**
	 * Handles the submit, wipe and back buttons. It does nothing without a valid login and hides
	 * the keyboard first.
	 */
	private class Clicks implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if ( mActivity != null && mActivity.getApplicationContext() != null )
			{
				// 没登入
				if( ! UserAuth.validLogin() )
				{
					return ;
				}

				// 关闭软键盘
				 closeShoftInputModeFocus(vAccountBtn);

				switch(v.getId())
				{
				// 提交
				case R.id.sales_account_submit:
					// The do-while(false) lets each failed check break out. mPayingInto blocks
					// repeat taps for three seconds, and the timer alone clears it.
					do{
						// 控制防止重复点击
						if ( mPayingInto == true){ break;}
						mPayingInto = true;
						
						// 定时跳出
						Handler handler = new Handler();
						// The Handler is created in onClick, on the UI thread, so the reset runs
						// on that thread.
						handler.postDelayed( new Runnable(){
							public void run(){
								mPayingInto = false;
							} // end run()
						}, 3000);
						
						// 关闭软键盘
						if ( mAccountWindow != null )
						{
							closeShoftInputModeFocus(mAccountWindow.getContentView());
						}
						LinearLayout lAccount = (LinearLayout)mAccountWindow.getContentView();
						ViewHolder holder = (ViewHolder)lAccount.getTag();
						
						// 去除前后空格
						String salePerson = holder.vSalespersion.getText().toString().trim();
						
						// The salesperson must be non-empty and pass validCodeIndectChar; a failed
						// check shows a tip and leaves the popup open.
						if( salePerson.length() <=0 )
						{
							((SaleCenter)mActivity).showTips(mActivity.getResources().getString(R.string.wholeSaleNew_no_saleperson));
							break;
						}
						
						if( ValidData.validCodeIndectChar(salePerson) == false )
						{
							((SaleCenter)mActivity).showTips( "导购员不能输入特殊字符" );
							break;
						}
						
						((SaleCenter)mActivity).mLoading = new Loading(mActivity,vAccountBtn);
						((SaleCenter)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_paying));
						((SaleCenter)mActivity).mLoading.show(false);
						
						// onClickGoPayment makes database and network calls, so it runs off the UI
						// thread.
						new Thread(){
							public void run(){
								onClickGoPayment();
							} // end run()
						}.start();
						
					}while(false);
					
					break;

				case R.id.sales_account_wipingzero:
					// 关闭软键盘
					if ( mAccountWindow != null )
					{
						closeShoftInputModeFocus(mAccountWindow.getContentView());
					}
					
					wipingZero();
					
					break;
					
					// 关闭窗口
				case R.id.windowTop_back:
					// Closing only dismisses the popup; rows already saved keep their state.
					closeAccountWindow();
					break;

				default:
					break;
				}
			}
		}
	}
	
	// 插入付款记录
	// cvAccount 中可包含的键：orderid, paytype, paysubtype, payprice, fraction, xjPrice, getprice,
	// yhkPrice, dhPrice, dhScore, fracPrice, balancePrice, couponPrice, couponid,
	// match_order_id, match_id, client_order_id
	private Boolean insert_DT_ProductSellOrderPay(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		// Used by update_order only until the first save. It maps the submit keys to sp_ columns,
		// writes the given state, and sets the success time only for state 200. sp_filed1 stores a
		// JSON object of cart totals under short keys, such as {"sep":…,"amt":…}.
		Boolean insertRs = false;
		
		do
		{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				Bundle userInfo = UserAuth.getLoginInfo(); //获取当前用户信息
				ContentValues cv = new ContentValues();
				if ( userInfo != null && userInfo.size() > 0  )
				{
					cv = ProductSellOrderPay.getInsertContentValues();
				}
				
				if ( userInfo != null && userInfo.containsKey("merchantid") ) {
					cv.put( "sp_merchantid", userInfo.getInt("merchantid") );

				}
				if ( userInfo != null && userInfo.containsKey("storeid") ) {
					cv.put( "sp_storeid", userInfo.getInt("storeid") );
				}
				if ( userInfo != null && userInfo.containsKey("deviceid") ) {
					cv.put( "sp_deviceid", userInfo.getString("deviceid") );
				}
				if ( userInfo != null && userInfo.containsKey("user") ) {
					cv.put( "sp_operuser", userInfo.getString("user") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("orderid") ) {
					cv.put( "sp_orderid", cvAccount.getAsString("orderid") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("paytype") ) {
					cv.put( "sp_paytype", cvAccount.getAsInteger("paytype") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("paysubtype") ) {
					cv.put( "sp_paysubtype", cvAccount.getAsInteger("paysubtype") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("payprice") ) {
					cv.put( "sp_totalprice", cvAccount.getAsDouble("payprice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("fraction") ) {
					cv.put( "sp_fraction", cvAccount.getAsDouble("fraction") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("xjPrice") ) {
					cv.put( "sp_cashprice", cvAccount.getAsDouble("xjPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("getprice") ) {
					cv.put( "sp_paidprice", cvAccount.getAsDouble("getprice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("yhkPrice") ) {
					cv.put( "sp_cardprice", cvAccount.getAsDouble("yhkPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("dhPrice") ) {
					cv.put( "sp_integralprice", cvAccount.getAsDouble("dhPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("dhScore") ) {
					cv.put( "sp_usedintegral", cvAccount.getAsInteger("dhScore") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("fracPrice") ) {
					cv.put( "sp_cashchange", cvAccount.getAsDouble("fracPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("balancePrice") ) {
					cv.put( "sp_balance", cvAccount.getAsDouble("balancePrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("couponPrice") ) {
					cv.put( "sp_coupon", cvAccount.getAsDouble("couponPrice") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("couponid") ) {
					cv.put( "sp_couponid", cvAccount.getAsString("couponid") );
				}
				
				cv.put( "sp_state", state );
				
				cv.put( "sp_channeltype", 0 ); 
				cv.put( "sp_title", "" );
				cv.put( "sp_content", "" );
				
				String nowtime = Function.getDateTime();
				// Every other state gets the zero-date placeholder.
				if ( state == 200 )
				{
					cv.put( "sp_paysuctime", nowtime );
				}
				else
				{
					cv.put( "sp_paysuctime", "0000-00-00 00:00:00" );
				}
				
				cv.put( "sp_addtime", nowtime );
				cv.put( "sp_freshtime",  nowtime);
				cv.put( "sp_checked", 0 );
				cv.put( "sp_push", ProductSellOrderPay.VALUE_PUSH_NO );			

				
				if ( cvAccount != null && cvAccount.containsKey("match_order_id") ) {
					cv.put( "sp_payorder", cvAccount.getAsString("match_order_id") );
				}
				
				if ( cvAccount != null && cvAccount.containsKey("match_id") ) {
					cv.put( "sp_thirdmerchantid", cvAccount.getAsString("match_id") );
				}

				if ( cvAccount != null && cvAccount.containsKey("client_order_id") ) {
					cv.put( "sp_apporderid", cvAccount.getAsString("client_order_id") );
				}
				
				// 存储购物车结算金额到字段1中
				Bundle bTotalPrice = null;
				if ( mSaleClass != null )
				{
					bTotalPrice = mSaleClass.getTotalAccount();
				}
				// Only the total keys present are written; when none are, sp_filed1 is left out.
				if (bTotalPrice != null )
				{
					JSONObject json = new JSONObject();
					if (bTotalPrice.containsKey("sellprice"))
					{
						json.put("sep", bTotalPrice.getDouble("sellprice"));
					}
					if (bTotalPrice.containsKey("orderprice"))
					{
						json.put("ofee", bTotalPrice.getDouble("orderprice"));
					}
					if (bTotalPrice.containsKey("noMemDiscPrice"))
					{
						json.put("nmfee", bTotalPrice.getDouble("noMemDiscPrice"));
					}
					if (bTotalPrice.containsKey("memDiscPrice"))
					{
						json.put("mfee", bTotalPrice.getDouble("memDiscPrice"));
					}
					if (bTotalPrice.containsKey("wholeprice"))
					{
						json.put("wfee", bTotalPrice.getDouble("wholeprice"));
					}
					if (bTotalPrice.containsKey("floorOrderPrice"))
					{
						json.put("ffee", bTotalPrice.getDouble("floorOrderPrice"));
					}
					if (bTotalPrice.containsKey("amount"))
					{
						json.put("amt", bTotalPrice.getDouble("amount"));
					}
					if ( json.length() > 0 )
					{
						cv.put( "sp_filed1", json.toString() );
					}// end if
				}
				
				if ( db != null ){
					insertRs = ProductSellOrderPay.insert(db,cv);
				}
			}
			catch(JSONException  e)
			{
				insertRs = false;
				e.printStackTrace();
			}
			catch(SQLiteException e)
			{
				insertRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				insertRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				insertRs = false;
				e.printStackTrace();
			}
		}while(false);
		return insertRs;
	}
	
	// 修改order order_detail order_pay
	private Boolean update_order(ContentValues cvAccount,int state)
	{
		// Updates the order row, the detail rows, the material rows and then the pay row in one
		// transaction, and commits only when the order, detail and pay updates succeed.
		Boolean updateRs = false;
		do
		{
			if ( mActivity == null || mActivity.getApplicationContext() == null ){ break;}

			// 打开数据库
			DatabaseHelper dh = ((SaleCenter)mActivity).getDh();
			SQLiteDatabase db = dh.getDb();
			
	        db.beginTransaction();
			updateRs = update_DT_ProductSellOrder(db,cvAccount,state);
			if ( updateRs ){
				updateRs = update_DT_ProductSellOrderDetail(db,cvAccount,state);
				// The material result is not checked, so an order without materials still goes
				// through.
				update_DT_MertailSellOrderDetail(db,cvAccount,state);
			}

			// 之前数据库保存了临时支付方式 判断按修改
			if ( updateRs ){
				
				// Once a pay row exists it is updated; before the first save, one is inserted.
				if ( mOrderSave ){
					updateRs = update_DT_ProductSellOrderPay(db,cvAccount,state);
				}else{
					updateRs = insert_DT_ProductSellOrderPay(db,cvAccount,state);
				}
				
			}
			
			if ( db != null )
			{
				if ( updateRs ){ 
					db.setTransactionSuccessful();
				}
				db.endTransaction();
			}

			// 关闭数据库链接
			if ( mActivity != null && mActivity.getApplicationContext() != null )
	        {
				((SaleCenter)mActivity).dbDestory(dh);
	        }

			}while(false);
			return updateRs;
		}
	
	/**
	 * State 200 stamps the pay and success times, and -3 marks the order as coming from an
	 * exception. Any other state, including 0, rewrites apporderid, salesperson, paid, total,
	 * fraction, cash and paytype, so cvAccount must hold those keys.
	 */
	private Boolean update_DT_ProductSellOrder(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		Boolean updateRs = false;
		do{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				String nowtime = Function.getDateTime();
				
				cv.put( "so_state", state );
				cv.put( "so_freshtime", nowtime );
				// 成功
				if ( state == 200 )
				{
					cv.put( "so_paytime", nowtime );
					cv.put( "so_suctime", nowtime );
				}
				else if ( state == -3 )
				{
					cv.put( "so_orderfrom", ProductSellOrder.VALUE_ORDERFROM_EXCEPTION );
				}
				// 支付暂未成功 修改实际支付方式
				else
				{
					if ( mAppOrderid != null && !mAppOrderid.equals("") )
			        {
						cv.put( "so_apporderid",mAppOrderid );
			        }
					
					if ( cvAccount.containsKey("salespersion") ) {
						cv.put( "so_salesperson", cvAccount.getAsString("salespersion") );
					}
					cv.put( "so_paidprice", cvAccount.getAsDouble("getprice") );
					cv.put( "so_totalprice", cvAccount.getAsDouble("payprice") );
					cv.put( "so_fraction", cvAccount.getAsDouble("fraction") );
					cv.put( "so_cashprice", cvAccount.getAsDouble("xjPrice") );
					cv.put( "so_paytype", cvAccount.getAsInteger("paytype") );
				}
				
				if ( db != null )
				{
					updateRs = ProductSellOrder.updateByOrderid(db, cv, cvAccount.getAsString("orderid"));
				}
				
		}
		catch(SQLiteException e)
		{
			updateRs = false;
			e.printStackTrace();
		}
		catch(SQLException e)
		{
			updateRs = false;
			e.printStackTrace();
		}
		catch(NullPointerException e)
		{
			updateRs = false;
			e.printStackTrace();
		}
		}while(false);
	
		return updateRs;
	}
	
	/**
	 * Sets state and refresh time on every detail row of the order; the app order id is written
	 * only at state 0.
	 */
	private Boolean update_DT_ProductSellOrderDetail(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		Boolean updateRs = false;
		do
		{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				String nowtime = Function.getDateTime();

				// 状态为0时记录app订单号
				if ( state == 0 && mAppOrderid != null && !mAppOrderid.equals("") )
		        {
					cv.put( "sd_apporderid", mAppOrderid );
		        }
				cv.put( "sd_state", state );
	
				cv.put( "sd_freshtime", nowtime );
				
				if ( db != null )
				{
					updateRs = ProductSellOrderDetail.updateByOrderid(db,cv,cvAccount.getAsString("orderid"));
				}
			}
			catch(SQLiteException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
		}while(false);
		return updateRs;
	}

	/**
	 * Sets state and refresh time on the material rows of the order.
	 */
	private Boolean update_DT_MertailSellOrderDetail(SQLiteDatabase db,ContentValues cvAccount,int state)
	{
		Boolean updateRs = false;
		do
		{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				String nowtime = Function.getDateTime();

				cv.put( "ms_state", state );
				cv.put( "ms_freshtime", nowtime );
				
				if ( db != null )
				{
					updateRs = MertailSellOrderDetail.updateByOrderid(db,cv,cvAccount.getAsString("orderid"));
				}
			}
			catch(SQLiteException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
		}while(false);
		return updateRs;
	}

	// 修改先插入然后更新的付款记录 仅修改部分字段
	private Boolean update_DT_ProductSellOrderPay(SQLiteDatabase db,ContentValues cvAccount,int state)
	{	
		// State 200 sets the success time. State 0 rewrites every amount present. Any other state
		// changes only the state and time. At 200 or 0, third-party ids are written only when
		// non-empty, so a blank id passed on a cash success keeps the stored one.
		Boolean updateRs = false;
		do{
			if ( mActivity == null || mActivity.getApplicationContext() == null || db == null ){ break;}
			try
			{
				// 修改
				ContentValues cv = new ContentValues();
				cv.put( "sp_state", state );
		
				String nowtime = Function.getDateTime();
				
				// 如果是订单支付成功
				if ( state == 200 )
				{
					cv.put( "sp_paysuctime", nowtime );
				}
				// 如果是支付未成功 修改实际支付明细
				else if( state == 0 )
				{
					if ( cvAccount != null && cvAccount.containsKey("paytype") ) {
						cv.put( "sp_paytype", cvAccount.getAsInteger("paytype") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("paysubtype") ) {
						cv.put( "sp_paysubtype", cvAccount.getAsInteger("paysubtype") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("payprice") ) {
						cv.put( "sp_totalprice", cvAccount.getAsDouble("payprice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("fraction") ) {
						cv.put( "sp_fraction", cvAccount.getAsDouble("fraction") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("xjPrice") ) {
						cv.put( "sp_cashprice", cvAccount.getAsDouble("xjPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("getprice") ) {
						cv.put( "sp_paidprice", cvAccount.getAsDouble("getprice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("yhkPrice") ) {
						cv.put( "sp_cardprice", cvAccount.getAsDouble("yhkPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("dhPrice") ) {
						cv.put( "sp_integralprice", cvAccount.getAsDouble("dhPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("dhScore") ) {
						cv.put( "sp_usedintegral", cvAccount.getAsInteger("dhScore") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("fracPrice") ) {
						cv.put( "sp_cashchange", cvAccount.getAsDouble("fracPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("balancePrice") ) {
						cv.put( "sp_balance", cvAccount.getAsDouble("balancePrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("couponPrice") ) {
						cv.put( "sp_coupon", cvAccount.getAsDouble("couponPrice") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("couponid") ) {
						cv.put( "sp_couponid", cvAccount.getAsString("couponid") );
					}
					
				}
				
				cv.put( "sp_freshtime", nowtime );
				
		        // 如果是成功或者未成功状态都执行修改：由第三方返回的数据
		        if ( state == 200 || state == 0 )
		        {
					if ( cvAccount != null && cvAccount.containsKey("match_order_id") 
							&& !"".equals(cvAccount.getAsString("match_order_id")) )
					{
						cv.put( "sp_payorder", cvAccount.getAsString("match_order_id") );
					}
					
					if ( cvAccount != null && cvAccount.containsKey("match_id") 
							&& !"".equals(cvAccount.getAsString("match_id") ))
					{
						cv.put( "sp_thirdmerchantid", cvAccount.getAsString("match_id") );
					}

					if ( cvAccount != null && cvAccount.containsKey("client_order_id") 
							&& !"".equals(cvAccount.getAsString("client_order_id")))
					{
						cv.put( "sp_apporderid", cvAccount.getAsString("client_order_id") );
					}
				}
		        
				logE("SaleAcount","update_DT_ProductSellOrderPay values = "+cv);
				
				if ( db != null )
				{
					updateRs = ProductSellOrderPay.updateByOrderid(db,cv,cvAccount.getAsString("orderid"));
				}
			}
			catch(SQLiteException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(SQLException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
			catch(NullPointerException e)
			{
				updateRs = false;
				e.printStackTrace();
			}
		}while(false);
	
		return updateRs;
	}
	
	/**
	 * Posts the keyboard hide to the UI thread, so worker threads can call it too.
	 */
	private void closeShoftInputModeFocus( final View v )
	{	

		if ( mActivity == null || mActivity.getApplicationContext() == null ){ return; }
		
		mActivity.runOnUiThread(new Runnable(){
			public void run(){
			
			 // 关闭软键盘
				InputMethodManager inputMethodManager =  (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
			} // end run
		});
	}
	
	/**
	 * Writes to the error log only while isLog is true.
	 */
	public void logE(String tag,String log)
	{
		if ( isLog )
		{
			Log.e( tag, log );	
		}
	}
	
}
