package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.LeshuaSetting;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.SaleCenter;
import veltatia.salewell.pages.WindowActivity;

public class SaleAccount {

	// 消费类
	private SaleClass mSaleClass;

	// 手机号
	private String mCardno = "";
	// 是否开启钱箱
	private Boolean mIsOpenMoneyBox = false;
	// 更新会员数据源
	private ContentValues mUpdateMember = new ContentValues();
	// 提交参数
	private ContentValues mSubmit = new ContentValues();
	// 结算
	private PopupWindow mAccountWindow = null;
	private Button vAccountBtn;
	private Activity mActivity;

	public final class ViewHolder {
		public TextView vIntegral, vMemberName;
		public EditText vPayprice, vGetprice, vReturnprice, vSalespersion, vScore, vYuan, vCashprice, vBankprice, vBalancePrice, vAuthCode;
		public CheckBox vScoreCheckBox, vCashCheckBox, vBankCheckBox, vBalanceCheckBox;
		public Button vScoreUse, vCashUse, vBankUse, vBalanceUse, vWipinyzero, vSubmit, vBack;
		public RadioGroup vBankCardPay, vManyBanks, vAlipayPay, vWechatPay, vPaytypeNew;
	}

	// 兑还
	private TextWatcher mDuihuanWather;
	// 现金
	private TextWatcher mCashWather;
	// 银行卡
	private TextWatcher mBankWather;
	// 余额
	private TextWatcher mBalanceWather;

	/**
	 * 监听银行卡金额
	 */
	private void bankPriceInputListener() {
		mBankWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Empty or invalid text counts as 0.0, so clearing the bank field hands the whole
				// payprice to the first other checked field.
				double mTmpbank = !ValidData.validPrice(s + "") ? 0.0 : Double.parseDouble(String.valueOf(s));
				if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
					LinearLayout lAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
					if (lAccount.getTag() != null) {
						ViewHolder holder = (ViewHolder) lAccount.getTag();
						Double payprice = (Double) holder.vPayprice.getTag();
						// Fields are rebalanced only when the tag is 4, which only displayMorePay
						// sets. The tag must already hold an Integer before typing starts, because
						// a null tag would fail on unboxing.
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
		mBalanceWather = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same rule as the bank watcher: invalid or empty input counts as 0.0 and the
				// remainder goes to the first other checked field.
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
		// The amount due (the Double tag on vPayprice) minus every other checked field goes into
		// "et". Example: due 100, cash 20 and bank 30 checked, et is balance: balance becomes 50.
		// Nothing here raises a negative result to zero.
		Double pay = 0.0;
		if (mActivity != null && mActivity.getApplicationContext() != null && holder != null) {
			Double payprice = (Double) holder.vPayprice.getTag();
			Double other = 0.00;

			String str = "";
			// The reference check leaves out the field being filled, so its own old value never
			// counts as "other".
			if (holder.vScoreCheckBox.isChecked() && holder.vYuan != et) {
				str = "" + holder.vYuan.getText().toString().trim();
				// Entries that fail validPrice add 0 rather than throwing.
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
				// mActivity must be a SaleCenter, because formatDouble is taken from it.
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
		// Only the first checked field other than "et" is changed, in the order score, cash, bank,
		// balance. Example: pay 100, bank typed 30, score unchecked, cash checked: cash becomes 70
		// and balance is left as it was.
		if (mActivity != null && mActivity.getApplicationContext() != null && holder != null) {

			if (holder.vScoreCheckBox.isChecked() && holder.vYuan != et) {
				// Each watcher is detached before setText and reattached after it. Without this,
				// setText would fire that field's own watcher, which calls back here with the
				// other field as "et", and the two amounts would keep rewriting each other.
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
		// Call this only after removePayTypeWather or on fresh fields. A TextView accepts the same
		// watcher twice, and every change would then run the rebalance twice.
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
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				// Every child of vPaytypeNew must be a RadioButton, or the cast below throws.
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
		if (mActivity != null && mActivity.getApplicationContext() != null && mAccountWindow != null) {
			LinearLayout vAccount = (LinearLayout) mAccountWindow.getContentView(); // 加载根视图
			if (vAccount.getTag() != null) {
				ViewHolder holder = (ViewHolder) vAccount.getTag();
				RelativeLayout vCash = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_cash);
				RelativeLayout vMore = (RelativeLayout) vAccount.findViewById(R.id.sales_account_change_more);
				// Each display method shows exactly one input group and hides the rest, including
				// the auth code field and its label, so no field from an earlier mode stays
				// visible.
				vMore.setVisibility(View.GONE);
				vCash.setVisibility(View.VISIBLE);
				// 关闭其他的支付方式显示
				holder.vBankCardPay.setVisibility(View.GONE);
				holder.vAlipayPay.setVisibility(View.GONE);
				holder.vWechatPay.setVisibility(View.GONE);
				holder.vAuthCode.setVisibility(View.GONE);
				((TextView) vAccount.findViewById(R.id.sales_account_authcode_label)).setVisibility(View.GONE);
				// The tag records the active mode and is read by the watchers: 0 cash, 4 more, 3
				// bank card, 7 Alipay, 6 WeChat.
				holder.vPaytypeNew.setTag(0);
			}
		}
	}

	/**
	 * 展示更多方式输入
	 */
	private void displayMorePay() {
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
				// Switching to bank card always preselects this radio, whatever was chosen before.
				radYeahka.setChecked(true);
				holder.vPaytypeNew.setTag(3);
			}
		}
	}

	/**
	 * 展示支付宝扫码支付
	 */
	private void displayAlipayPay() {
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
				// Switching to Alipay always resets the choice to the scanner option.
				radOrderno.setChecked(true);
				holder.vPaytypeNew.setTag(7);
			}
		}
	}

	/**
	 * 展示微信扫码支付
	 */
	private void displayWechatPay() {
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
				// Switching to WeChat always resets the choice to the scanner option.
				radOrderno.setChecked(true);
				holder.vPaytypeNew.setTag(6);
			}
		}
	}

	/**
	 * 获取在线支付下的支付方式
	 */
	private void setPayInfo() {
		// Runs on a new thread so the UI thread is not blocked. Any view change that follows has
		// to go back through runOnUiThread, as goSetLeshuaInfo does.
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
		// The ContentValues are replaced with new objects rather than cleared, so references taken
		// earlier keep their old contents.
		mCardno = "";
		mIsOpenMoneyBox = false;
		mUpdateMember = new ContentValues();
		mSubmit = new ContentValues();
	}

	/**
	 * 在UI线程中提示绑定乐刷
	 */
	private void goSetLeshuaInfo() {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					// Checked again here because the Runnable can run after the activity is gone.
					if (mActivity != null && mActivity.getApplicationContext() != null) {
						((SaleCenter) mActivity).removeLoading();
						Bundle UserInfo = UserAuth.getLoginInfo();
						// isClick is true only when the login info has the setting module key and
						// bit 2 of its value is set. A missing key gives false.
						Boolean isClick = UserInfo.containsKey("" + Commission.MODULE_ID_SETTING) ? (UserInfo.getInt("" + Commission.MODULE_ID_SETTING)
								& 2) > 0 : false;

						((SaleCenter) mActivity).mPrompt = new Prompt(mActivity, vAccountBtn, isClick)
								.setSureButton(mActivity.getResources().getString(R.string.sales_bind_leshua), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (mActivity != null && mActivity.getApplicationContext() != null) {
											Bundle args = new Bundle();
											args.putBoolean(LeshuaSetting.PARAMS_SETRESULT, true);
											// Opens LeshuaSetting inside WindowActivity with
											// PARAMS_SETRESULT so it returns a result. The request
											// code 7 must match what the activity's
											// onActivityResult checks.
											Intent intent = new Intent((SaleCenter) mActivity, WindowActivity.class);
											intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "LeshuaSetting");
											intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
											// Brings an existing WindowActivity to the front
											// instead of stacking a second one.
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

}
