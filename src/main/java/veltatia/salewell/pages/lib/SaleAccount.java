package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextWatcher;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.sql.ProductSellOrder;

/**
 * Drives the checkout popup. It prepares the order in the background, shows the account window,
 * and refreshes the window's fields when the pay type changes.
 */
public class SaleAccount {

	private static final String TAG="SaleAcount";
	private final Boolean isLog=false;
	private Activity mActivity;
	private Button vAccountBtn;
	private Boolean isWhole=false;
	private String mOrderid,mAppOrderid;
	private String mPauseOrderid;
	private String mRemark;
	private BasicActivity.ResultClass mRc;
	private double mPayFee=-0.0;
	private int mOrderType;
	private String mOrderFrom;
	private SaleClass mSaleClass;
	private String mCardno="";
	private Boolean mIsOpenMoneyBox=false;
	private String mMomeySign;
	private PrinterSalesTicket mPrinterSalesTicket;
	private ContentValues mUpdateMember=new ContentValues();
	private ContentValues mSubmit=new ContentValues();
	private String payOrderid="";
	private Boolean mPayingInto=false;
	private Boolean mOrderSave=false;
	private ContentValues mSuccessData;
	private TextWatcher mBalanceWather;
	private TextWatcher mBankWather;
	private TextWatcher mCashWather;
	private TextWatcher mDuihuanWather;
	private double vmanyYhx;

	private String mLeshuaInfo=null;
	
	public interface OnAccountResultListener{
		void onAccountResult(BasicActivity.ResultClass rc);
		void onSetOrderid(BasicActivity.ResultClass rc);
		void onOrderResult(BasicActivity.ResultClass rc);
	}
	private OnAccountResultListener mAccountResultListener;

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
	 * Passing false leaves the current order type as it is. It does not reset the type to the
	 * default.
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

	public void open(){
		// The activity is cast to SaleCenter here and elsewhere, so this class only works with a
		// SaleCenter activity.
		if(mActivity==null || mActivity.getApplicationContext()==null)return;
		((SaleCenter)mActivity).mLoading=new Loading(mActivity,vAccountBtn);
		((SaleCenter)mActivity).mLoading.setText(mActivity.getResources().getString(R.string.sales_valid_account));
		((SaleCenter)mActivity).mLoading.show(false);
		// initOrder runs off the UI thread. The activity is checked again before and after it,
		// because the activity may be gone by the time the work finishes.
		new Thread(){
			public void run(){
				if(mActivity==null || mActivity.getApplicationContext()==null)return;
				final BasicActivity.ResultClass rc=initOrder();
				if(mActivity==null || mActivity.getApplicationContext()==null)return;
				// onSetOrderid fires only on success, before the window opens. onOrderResult
				// always fires, including when rc is null or failed, so listeners must handle both
				// cases.
				mActivity.runOnUiThread(new Runnable() {
					public void run() {
						if(mActivity==null || mActivity.getApplicationContext()==null)return;
						((SaleCenter)mActivity).removeLoading();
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
	private PopupWindow mAccountWindow=null;
	private void openAccountWindow(){
		// Any earlier popup is dismissed first, so at most one account window exists.
		closeAccountWindow();
		LinearLayout lAccount=(LinearLayout)LayoutInflater.from(mActivity).inflate(R.layout.sale_account, null);
		mAccountWindow=new PopupWindow(lAccount,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,true);
		mAccountWindow.setAnimationStyle(R.style.PopupAnimation);
		mAccountWindow.setOutsideTouchable(true);
		mAccountWindow.setClippingEnabled(true);
		mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
		mAccountWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		lAccount.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returns false so the touch still reaches child views after the input focus is
				// cleared.
				if(mActivity==null || mActivity.getApplicationContext()==null)return false;
				closeShoftInputModeFocus(v);
				return false;
			}
		});
		lAccount.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch(keyCode){
				// The back key is consumed, so the window cannot be dismissed with back and closes
				// only through code.
				case KeyEvent.KEYCODE_BACK:
					return true;
				}
				return false;
			}
		});
		mAccountWindow.showAtLocation(vAccountBtn,Gravity.LEFT|Gravity.TOP,0,0);
		// setViewHolder depends on mAccountWindow already being assigned and shown. Until it sets
		// the tag, the checked-change listener returns early.
		new Thread(){
			public void run(){
				setViewHolder();
				initAccountWindow();
			}
		}.start();
	}
	private void closeAccountWindow(){
		if(mActivity==null || mActivity.getApplicationContext()==null)return;
		if(mAccountWindow!=null && mAccountWindow instanceof PopupWindow){
			if(mAccountWindow.isShowing()){
				mAccountWindow.dismiss();
			}
			// The reference is cleared even if the window was already hidden, so the next open
			// creates a fresh popup.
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
			// A null tag means setViewHolder has not finished yet, so there are no views to
			// refresh.
			if(vAccount.getTag()==null)return;
			ViewHolder holder=(ViewHolder)vAccount.getTag();
			// The due amount comes from the payprice tag. If the tag is missing, 0.0 is used.
			double payprice=holder.vPayprice.getTag()!=null?(Double)holder.vPayprice.getTag():0.0;
			// The keyboard is hidden for every pay type except cash. The cash branch then
			// refocuses the received-amount field and forces the keyboard open.
			if(checkedId!=R.id.sales_account_paytype_cash_n){
				closeShoftInputModeFocus(vAccount);
			}
			switch(checkedId){
			case R.id.sales_account_paytype_cash_n:
				displayCashPay();
				holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(payprice)));
				holder.vGetprice.requestFocus();
				InputMethodManager imm=(InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(holder.vGetprice,InputMethodManager.SHOW_FORCED);
				break;
			case R.id.sales_account_paytype_bankcard_n:
				displayBankCardPay();
				holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(payprice)));
				if(!UserAuth.validLeShuaInfo())setPayInfo();
				break;
			case R.id.sales_account_paytype_more_n:
				displayMorePay();
				// The watchers are removed before the fields are cleared, so the clearing does not
				// fire recalculations. They are re-added only after the fields are reset.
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
				Bundle member=mSaleClass.getMemberInfo();
				// With no member, both labels show "--" instead of member data.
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
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView)vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				break;
			case R.id.sales_account_paytype_wechat_card:
				holder.vAuthCode.setVisibility(View.VISIBLE);
				((TextView)vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.VISIBLE);
				holder.vAuthCode.setText("");
				holder.vAuthCode.requestFocus();
				break;
			default:
				break;
			}
			// Other radio groups may share this listener. The top-level pay-type style is restyled
			// only when the change came from vPaytypeNew.
			if(group==holder.vPaytypeNew){
				setPayTypeRadioStyle(checkedId);
			}
		}
	};
	
	/**
	 * Holds the account window's views. It is stored as the content view's tag, so handlers can
	 * reach them without looking them up again.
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
		// The third bank-card option is hidden when there is no member info, including when
		// mSaleClass is null.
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
		// The tag is set last, so the listener never sees a partly filled holder.
		lAccount.setTag(holder);
	}
	
}
