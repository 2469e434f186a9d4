/*
 * Collects a quantity from the user and hands it back to the calling screen as an activity result.
 * onCreate fills the field from a positive PARAMS_NUMBER extra. About half a second later it
 * focuses the field, selects its text and forces the soft keyboard. On confirm, Clicks checks the
 * trimmed text with ValidData.validAmount and passes valid input to backSaleCenter, which returns
 * RESULT_OK and finishes; invalid input opens a Prompt. The shared isDestroy flag, set in
 * onDestroy, stops delayed work and clicks from touching views after teardown. The back key is
 * swallowed unless canBack is set.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.text.DecimalFormat;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;

public class InputNumber extends Activity {
	/**
	 * PARAMS_NUMBER is read as the starting value and written back as the entered amount.
	 * PARAMS_INDEX is copied unchanged into the result, and PARAMS_RESULT is set to true.
	 */
	public static final String PARAMS_RESULT = "veltatia.salewell.pages.InputNumber.RESULT";
	public static final String PARAMS_NUMBER = "veltatia.salewell.pages.InputNumber.PARAMS_NUMBER";
	public static final String PARAMS_INDEX = "veltatia.salewell.pages.InputNumber.PARAMS_INDEX";
	public static final String PARAMS_SETRESULT = "veltatia.salewell.pages.InputNumber.SETRESULT";

	private final String TAG = "InputNumber";
	/**
	 * Turns all four log helpers on or off together.
	 */
	private final Boolean isLog = true;

	private final int DELAYRUN_END_TRANSACTION = 1;

	private Handler mDelay;
	protected Boolean mustLogin = false;
	protected Boolean canBack = false;
	/**
	 * Set to true only in destroy_2, before super.onDestroy. The focus thread, handler, click
	 * listener, setDelayMessage and getPixels all check it, so work that arrives late does
	 * nothing.
	 */
	private Boolean isDestroy = false;

	private Loading mLoading = null;
	private Prompt mPrompt;
	private LSToast mToast;

	private EditText vAmount;// 数量输入框
	private Button vConfirm;// 确定按钮

	public class ResultClass {

		public Boolean result = false;
		public Bundle args;
		public int what = 0;
		public String mesg = "";
		public Double doubleVal = 0.00;
	}

	/**
	 * Messages that arrive after the page is destroyed are dropped.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!isDestroy) {
					switch (msg.what) {
					}
				}
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_number);
		isDestroy = false;
		initDelay();
		initView();
		if (getIntent() != null
				&& getIntent().hasExtra(PARAMS_NUMBER)) {
			double number = getIntent().getDoubleExtra(
					PARAMS_NUMBER, 0.00);
			logE(TAG, "onCreate number = " + number);
			// Only a positive value is shown. Zero, a negative value or the 0.00 default leaves
			// the field empty so the user starts fresh.
			if (number > 0.00) {
				vAmount.setText(Function
						.getFormatAmount(Double.valueOf(number)));
			} else {
				vAmount.setText("");
			}

		}
		setCountRequestFocus();
	}

	private void initView() {
		vAmount = (EditText) findViewById(R.id.inputNumber_amount_input);
		vConfirm = (Button) findViewById(R.id.inputNumber_amount_sub);
		vAmount.setOnClickListener(new Clicks());
		vConfirm.setOnClickListener(new Clicks());
	}

	/**
	 * Sleeps 500 ms off the UI thread, then posts back to it. isDestroy is checked again after
	 * posting because the activity can finish during the sleep or before the runnable runs.
	 * Selecting all lets the first keystroke replace the preloaded value.
	 */
	private void setCountRequestFocus() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (!isDestroy) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isDestroy) {
								vAmount.setFocusable(true);
								vAmount.setFocusableInTouchMode(true);
								vAmount.requestFocus();
								Selection.selectAll(vAmount.getText());
								((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
										.showSoftInput(vAmount,
												InputMethodManager.SHOW_FORCED);
							}
						}
					});
				}
			}
		}).start();
	}

	// 移除延迟发送
	protected void removeDelayMessage(int what) {
		if (mDelay != null && mDelay.hasMessages(what)) {
			mDelay.removeMessages(what);
		}
	}

	// 延迟发送Message
	protected void setDelayMessage(int what, int time) {
		if (mDelay != null) {
			// Clearing first keeps at most one pending message per what, so calling again restarts
			// the delay.
			removeDelayMessage(what);

			if (!isDestroy) {
				mDelay.sendEmptyMessageDelayed(what, time);
			}
		}
	}

	// 打开数据库
	protected DatabaseHelper getDh() {
		return DatabaseManager.getInstance(this);
	}

	// 关闭数据库
	protected void dbDestory(DatabaseHelper dh) {
		DatabaseManager.dbDestory();
	}

	// 提示消息
	public void showTips(String mesg) {
		// Kept in mToast so destroy_2 can cancel it.
		mToast = new LSToast(this, mesg, Toast.LENGTH_SHORT);
	}

	// 关闭加载显示层
	public void removeLoading() {
		if (mLoading != null && mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	protected void setMustLogin(Boolean must) {
		mustLogin = must;
	}

	protected void setCanBack(Boolean can) {
		canBack = can;
	}

	// 小数转换为百分比整数
	protected int getDecimalToPercent(Double dble) {
		// DecimalFormat "0" rounds the product to a whole number, so 0.85 becomes 85.00 and then
		// "85", which Integer.valueOf parses to 85.
		DecimalFormat ft = new DecimalFormat("0");
		return Integer.valueOf(ft.format(DoubleMethod.mul(dble, 100)));
	}

	// 获取百分比
	public double getPercentToDouble(String percent) {
		// Defaults to 1, so a string that fails validPercent counts as 100%. A valid "85" becomes
		// div(85, 100, 2) = 0.85.
		double rs = 1;
		if (ValidData.validPercent(percent)) {
			rs = Double.valueOf("" + percent);
			rs = DoubleMethod.div(rs, 100, 2);
		}
		return rs;
	}

	// double类型四舍五入保留两位小数
	public double doubleRound(double doubleVal) {
		doubleVal = DoubleMethod.round(doubleVal, 2);
		return doubleVal;
	}

	// 格式化double型，保留两位小数
	public String formatDouble(double doubleVal) {
		// Returns "0.00" if formatting throws. For example, 3.14159 rounds to 3.14 and gives
		// "3.14", and 2 gives "2.00".
		String str = "0.00";
		try {
			doubleVal = doubleRound(doubleVal);
			DecimalFormat ft = new DecimalFormat("0.00");
			str = ft.format(doubleVal);
		} catch (IllegalArgumentException e) {
		}
		return str;
	}

	// 屏幕像素
	protected int getPixels(int dip) {
		int pixels = 0;
		if (!isDestroy) {
			int density = ScreenSize.getIntDensity(this);
			// Uses integer arithmetic: 10 dip at density 240 gives 2400 / 160 = 15. After destroy
			// it returns 0.
			pixels = dip * density / 160;
		}
		return pixels;
	}

	// 设置红色按钮点击状态
	protected void setRedBtnClickable(Button button, Boolean valid) {
		// The button tag holds the last state applied, so colours and background are reset only
		// when that state changes.
		if (button.getTag() == null || (Boolean) button.getTag() != valid) {
			if (valid) {
				button.setTextColor(getResources().getColor(
						R.color.text_theme_light));
				button.setBackgroundResource(R.drawable.button_red_xml);
			} else {
				button.setTextColor(getResources().getColor(
						R.color.col_btn_dark_text));
				button.setBackgroundResource(R.drawable.button_dark_background_xml);
			}
			button.setTag(valid);
			button.setClickable(valid);
		}
	}

	// 设置橙色按钮点击状态
	protected void setOrangeBtnClickable(Button button, Boolean valid) {
		// Works the same way as setRedBtnClickable, with the orange drawable for the enabled
		// state.
		if (button.getTag() == null || (Boolean) button.getTag() != valid) {
			if (valid) {
				button.setTextColor(getResources().getColor(
						R.color.text_theme_light));
				button.setBackgroundResource(R.drawable.button_orange_xml);
			} else {
				button.setTextColor(getResources().getColor(
						R.color.col_btn_dark_text));
				button.setBackgroundResource(R.drawable.button_dark_background_xml);
			}
			button.setTag(valid);
			button.setClickable(valid);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 返回该Activity
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void logE(String tag, String log) {
		if (isLog) {
			Log.e(tag, log);
		}
	}

	public void logV(String tag, String log) {
		if (isLog) {
			Log.v(tag, log);
		}
	}

	public void logD(String tag, String log) {
		if (isLog) {
			Log.d(tag, log);
		}
	}

	public void logI(String tag, String log) {
		if (isLog) {
			Log.i(tag, log);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mustLogin) {
			// mustLogin is false unless setMustLogin changes it, so by default no login check runs
			// on resume.
			UserAuth.validToLogin(this);
		}
	}

	// 返回确定
	private void backSaleCenter(String amountStr) {
		// Stays 0.00 if the string fails validAmount. The confirm handler calls this only after
		// the same check has passed.
		double amount = 0.00;
		if(ValidData.validAmount(amountStr)){
			amount = Double.valueOf(amountStr);
		}
		Intent it = new Intent();
		it.putExtra(PARAMS_RESULT, true);
		it.putExtra(PARAMS_NUMBER, amount);
		// Copied back only when the caller sent it, so the caller can match the result to its
		// request.
		if (getIntent() != null && getIntent().hasExtra(PARAMS_INDEX)) {
			it.putExtra(PARAMS_INDEX,
					getIntent().getIntExtra(PARAMS_INDEX, -1));
		}
		setResult(RESULT_OK, it);
		this.finish();
		// Sets the exit animation so the page slides out to the right as it finishes.
		this.overridePendingTransition(0, R.anim.goout_right);
	}

	// 页面销毁
	private void destroy_2() {
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		// Dialogs, toast and loading are closed before the flag is raised.
		isDestroy = true;
	}

	// 页面销毁
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}

	// 屏蔽Back按键暂停、返回
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:// 返回键
			// With canBack false the key is consumed. With canBack true control falls through to
			// default, and the system handles back as usual.
			if (!canBack) {
				return true;
			}
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 屏幕点击事件
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Tapping outside the views hides the keyboard.
			closeShoftInputMode();
			break;
		}
		return super.onTouchEvent(event);
	}

	public void closeShoftInputMode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard only when a view has focus and the input method is active.
				// Otherwise getWindowToken would have no view to use.
				if (getCurrentFocus() instanceof View
						&& inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(
							InputNumber.this.getCurrentFocus()
									.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	// 点击事件
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (!isDestroy) {
				// Any click first closes a loading overlay that may still be open.
				removeLoading();
				switch (v.getId()) {
				case R.id.inputNumber_amount_input:
					// Trims the text and selects all on each tap, so typing replaces the whole
					// value.
					vAmount.setText(vAmount.getText().toString().trim());
					Selection.selectAll(vAmount.getText());
					break;
				case R.id.inputNumber_amount_sub:
					closeShoftInputMode();
					String amountStr = ""
							+ vAmount.getText().toString().trim();
					if (ValidData.validAmount(amountStr)) {
						backSaleCenter(amountStr);
					} else {
						// The message asks for a valid quantity with at most three decimal places.
						// The Prompt is kept in mPrompt so destroy_2 can dismiss it.
						mPrompt = new Prompt(InputNumber.this, vConfirm)
								.setSureButton(
										InputNumber.this.getResources()
												.getString(R.string.confirm),
										null)
								.setText("请输入正确的数量，最多3位小数。").show();
					}
					break;
				}
			}
		}
	}
}
