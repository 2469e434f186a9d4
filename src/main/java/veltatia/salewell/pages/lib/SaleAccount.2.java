package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;

/**
 * Drives the payment popup: the order total, change due, dropping the last cent digits, and
 * combined payment with at most two methods at once.
 */
public class SaleAccount {
	private SaleClass mSaleClass;
	private PopupWindow mAccountWindow = null;
	private Activity mActivity;
	private String mOrderid;
	private String mMomeySign;
	private TextWatcher mCashWather, mDuihuanWather;

	public final class ViewHolder {
		public TextView vMemberName, vIntegral;
		public EditText vScore, vPayprice, vYuan, vBankprice, vCashprice, vGetprice,
				vReturnprice, vBalancePrice, vSalespersion, vAuthCode;
		public Button vWipinyzero, vScoreUse, vBack, vSubmit, vCashUse, vBankUse, vBalanceUse;
		public RadioGroup vPaytypeNew, vBankCardPay, vWechatPay, vAlipayPay, vManyBanks;
		public CheckBox vScoreCheckBox, vCashCheckBox, vBankCheckBox, vBalanceCheckBox;
	}
	class getPriceWatcher implements TextWatcher{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			double getPrice = 0D;
			// Empty or invalid input counts as 0 received, so the change becomes minus the payable
			// amount.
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
		// With no totals, nothing is filled in and no listener is attached.
		if(bundle==null || bundle.size() == 0){
			return;
		}
		//初始化收钱界面参数
		holder.vPayprice.setText(mMomeySign+" "+((SaleCenter)mActivity).formatDouble(bundle.getDouble("payprice")));
		// The shown text carries the currency sign. The numeric amount lives in the tag, and every
		// watcher casts that tag to Double.
		holder.vPayprice.setTag(bundle.getDouble("payprice"));
		holder.vGetprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(bundle.getDouble("payprice"))));
		holder.vReturnprice.setText("0.00");
		// Tags are set as Double 0D, not int 0, because the readers cast them to Double.
		holder.vReturnprice.setTag(0D);
		holder.vWipinyzero.setTag(0D);
		// The pay-type tag must stay an Integer, because the watchers and wipingZero cast it to
		// one.
		holder.vPaytypeNew.setTag(0);
		//显示收银员信息
		Bundle loginInfo  = UserAuth.getLoginInfo();
		String s1 = "";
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
				int num = getManyTypeNum(holder);
				if(holder.vScoreCheckBox.isChecked() != false){
					removePayTypeWather(holder);
					holder.vScoreCheckBox.setChecked(false);
					holder.vScore.setText("");
					holder.vYuan.setText("");
					holder.vScore.setEnabled(false);
					holder.vYuan.setEnabled(false);
					addPayTypeWather(holder);
					return;
				}
				// Unchecking is always allowed. Checking another method is refused once two are
				// already checked.
				if(num >= 2){
					showSalesResult("最多可以使用两种方式组合支付");
					return;
				}
				// Text set between removePayTypeWather and addPayTypeWather is not seen by the
				// pay-type watchers attached through addPayTypeWather.
				removePayTypeWather(holder);
				holder.vScoreCheckBox.setChecked(true);
				// Points start at 0, and setPayTypePrice fills the matching money field.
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
				// Every child of vManyBanks is cast to RadioButton, so the group must hold only
				// radio buttons.
				RadioButton rb = null;
				int c = holder.vManyBanks.getChildCount();
				if(holder.vBankCheckBox.isChecked() != false){
					removePayTypeWather(holder);
					holder.vBankCheckBox.setChecked(false);
					//清除银行卡支付金额
					holder.vBankprice.setText("");
					holder.vBankprice.setEnabled(false);
					// The bank choices can only be clicked while bank payment is checked.
					for (int i = 0; i < c; i++) {
						rb = (RadioButton) holder.vManyBanks.getChildAt(i);
						rb.setClickable(false);
					}
					addPayTypeWather(holder);
					return;
				}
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
		holder.vWipinyzero.setOnClickListener(new Clicks());
		holder.vSubmit.setOnClickListener(new Clicks());
		//监听支付方式RadioGroup.OnCheckedChangeListener
		holder.vPaytypeNew.setOnCheckedChangeListener(checkedChangeListener);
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
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return;
		}
		// The default is checked only after all listeners are attached, so checkedChangeListener
		// reacts to it as it would to a user choice.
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
	 * Disables every combined-payment input and locks the bank choices. It selects the first bank
	 * when any exist, and an empty group is left with none selected.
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
		if(mActivity == null || mActivity.getApplicationContext() == null){
			return ;
		}
		et.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,int count) {
				if(mActivity == null || mActivity.getApplicationContext() == null){
					return ;
				}
				String code = ""+s;
				code = code.trim().replace("\\n", "").replace("\\r", "").replace("\\s", "");
				// The text is rewritten only when trimming changed it and left something. The
				// setText re-enters this watcher, but the second pass finds nothing to change, so
				// it stops.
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
				double payprice = bundle.getDouble("payprice");
				// Truncates the amount to one decimal place. For example 12.37 gives floor(123.7)
				// = 123, then 12.3. A negative amount moves down: -1.25 becomes -1.3.
				double wpzero = DoubleMethod.div(Math.floor(DoubleMethod.mul(payprice, 10D)), 10D);
				if(lAccount.getTag() == null){
					return ;
				}
				final ViewHolder holder = (ViewHolder)lAccount.getTag();
				final int paytype = (Integer) holder.vPaytypeNew.getTag();
				// The amount dropped (0.07 in the example above) is kept in the wipe button's tag.
				// The reduced amount replaces the payable tag, so the later change and
				// combined-payment sums use it.
				double fraction = DoubleMethod.sub(bundle.getDouble("payprice"),wpzero);
				holder.vWipinyzero.setTag(fraction);
				holder.vPayprice.setTag(wpzero);
				// This runs on a worker thread, so the visible text is only changed from the UI
				// thread.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						holder.vPayprice.setText(mMomeySign+" "+((SaleCenter)mActivity).formatDouble(wpzero));
						holder.vCashprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(wpzero)));
						// Only pay types 0 and 3 take the cash received. They are the same types
						// for which returnPriceAutoPrice computes change. Setting the field fires
						// getPriceWatcher, which recomputes the change.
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
		// Without the window or a holder tag there is nothing to update, so the change field is
		// left as is.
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
		// The change can be negative when too little has been received. For example 10 received
		// against 12.3 gives -2.3.
		double returnPrice = DoubleMethod.sub(getPrice,payprice);
		//设置找零，在显示时需要转换为当前货币合计显示。
		holder.vReturnprice.setText(Function.getFormatPrice(((SaleCenter)mActivity).formatDouble(returnPrice)));
		holder.vReturnprice.setTag(returnPrice);
	}
	
	/**
	 * Builds the points watcher without attaching it. It is kept in a field so addPayTypeWather
	 * and removePayTypeWather can add and remove it.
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
				// Points input is ignored unless points payment is checked.
				if(holder.vScoreCheckBox.isChecked() == false){
					return;
				}
				double payprice = (Double) holder.vPayprice.getTag();
				int paytype = (Integer)holder.vPaytypeNew.getTag();
				//判断收款方式是否组合支付和组合支付标志
				if(paytype != 4){
					return;
				}
				// The rest is passed on. For example, 100 payable with 30 entered leaves 70 for
				// setOtherPayTypePrice.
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
	 * Builds the cash watcher, kept in a field like the points watcher. Unlike the points watcher,
	 * it does not check whether cash is ticked before rebalancing.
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
				// As with points, 100 payable with 40 in cash leaves 60 for the other method.
				double pay = DoubleMethod.sub(payprice, price);
				setOtherPayTypePrice(holder,holder.vCashprice, pay);
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		};
	}
}
