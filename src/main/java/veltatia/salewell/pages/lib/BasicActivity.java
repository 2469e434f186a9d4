/*
 * Base activity. onCreate registers the app with ForegroundService, onResume sends the user to
 * login unless a subclass turned that off, and onDestroy dismisses the prompt, cancels the toast,
 * removes the loading layer and marks the page destroyed. After that mark, delayed messages are no
 * longer sent and getPixels returns 0. The delay helpers do nothing while mDelay is null, and a
 * subclass has to assign it.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.DecimalFormat;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.ScreenSize;

/**
 * Base of the activities: shared loading layer, prompt and toast, delayed messages, the login
 * check in onResume and the Back key block.
 */
public class BasicActivity extends Activity {
	/**
	 * 是否已销毁页面
	 */
	protected Boolean isDestroy = false;
	protected Handler mDelay;
	/**
	 * 公用loading对象、提示窗口
	 */
	public Loading mLoading = null;
	public Prompt mPrompt;
	private LSToast mToast;
	private Boolean mustLogin = true;
	private Boolean canBack = true;

	public static class ResultClass {
		public Boolean result = false;
		public Bundle args;
		public int what = 0;
		public String mesg = "";
		public Double doubleVal = 0.00;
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
			// An earlier message with the same what is removed first, so repeated calls restart
			// the timer instead of stacking messages.
			removeDelayMessage(what);
			if (!isDestroy) {
				mDelay.sendEmptyMessageDelayed(what, time);
			}
		}
	}

	// 打开数据库，用完交给dbDestory
	protected DatabaseHelper getDh() {
		return DatabaseManager.getInstance(this);
	}

	// 关闭数据库
	protected void dbDestory(DatabaseHelper dh) {
		DatabaseManager.dbDestory();
	}

	// 提示消息
	public void showTips(String mesg) {
		// Only the latest toast is kept, so onDestroy cancels just that one.
		mToast = new LSToast(this, mesg, LSToast.LENGTH_SHORT);
	}

	// 关闭加载显示层
	public void removeLoading() {
		if (mLoading != null) {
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

	// 格式化double型，保留两位小数
	public String formatDouble(double doubleVal) {
		String str = "0.00";
		try {
			// The pattern 0.00 pads to two decimals, so a rounded 2.5 prints as "2.50". If
			// formatting throws IllegalArgumentException, the result stays "0.00".
			str = new DecimalFormat("0.00").format(DoubleMethod.round(doubleVal, 2));
		} catch (IllegalArgumentException e) {
		}
		return str;
	}

	// 屏幕像素，页面销毁后为0
	protected int getPixels(int dip) {
		int pixels = 0;
		if (!isDestroy) {
			// Scales by density over 160 with integer division. Example: 10 dip at density 240
			// gives 10*240/160 = 15.
			pixels = dip * ScreenSize.getIntDensity(this) / 160;
		}
		return pixels;
	}

	public void logE(String tag, String log) {
		if (Ini.isTest) {
			Log.e(tag, log);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ForegroundService.watch(getApplication());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mustLogin) {
			UserAuth.validToLogin(this);
		}
	}

	private void destroyBasic() {
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		// This is set after the dialogs are gone, and from here on setDelayMessage sends nothing
		// and getPixels returns 0.
		isDestroy = true;
	}

	@Override
	protected void onDestroy() {
		destroyBasic();
		super.onDestroy();
	}

	// 屏蔽Back按键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && !canBack) {
			// Returning true consumes Back, so the activity stays open while canBack is false.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 点击屏幕空白处关闭软键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			closeShoftInputMode();
		}
		return super.onTouchEvent(event);
	}

	public void closeShoftInputMode() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// The keyboard is hidden only when some view holds focus and the input method is
				// active.
				if (getCurrentFocus() instanceof View && inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}
}
