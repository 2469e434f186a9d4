/*
 * Base fragment holding shared helpers for toasts, loading and prompt dialogs, delayed Handler
 * messages, number and percent formatting, text ellipsis, button state styling, delayed scrolling
 * and dip-to-pixel conversion. isDestroy is cleared in onViewCreated and set by destroy() from
 * onDestroyView. setDelayMessage and getPixels check it so that they do no work after the view is
 * gone.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.R;

public class BasicFragment extends Fragment {
	public final static int DELAYRUN_TIME_DEFAULT = 500;	
	/**
	 * 是否已销毁页面
	 */
	protected Boolean isDestroy = false;
	/**
	 * 公用loading对象
	 */
	protected Loading								 mLoading		= null;
	/**
	 * 公用提示窗口
	 */
	protected Prompt 								 mPrompt;
	protected LSToast 								 mToast;
	/**
	 * Never assigned here: a subclass must set it, or removeDelayMessage and setDelayMessage do
	 * nothing.
	 */
	protected Handler mDelay;

	/**
	 * Plain holder for an outcome, with defaults of false, no args, what 0 and an empty message.
	 */
	public static class ResultClass {
		public Boolean result = false;
		public Bundle args;
		public int what = 0;
		public String mesg = "";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {				
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Each call opens a new helper, which the caller must close, for example with dbDestory.
	 */
	protected DatabaseHelper getDh() {
		return new DatabaseHelper(getActivity()); 
	}
	
	/**
	 * Closes the database and then the helper that owns it.
	 */
	protected void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}
	
	protected void showTips(String mesg){
		mToast = new LSToast(getActivity(), mesg, 0);
    }
	
	protected void removeLoading() {
		if (mLoading != null && mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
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
			removeDelayMessage(what);
			if (!isDestroy) {
				mDelay.sendEmptyMessageDelayed(what, time);
			}
		}
	}

	protected void logE(String tag, String log) {
		if (Ini.isTest) {
			Log.e(tag, log);
		}
	}

	// 格式化double型，保留两位小数
	protected String formatDouble(double doubleVal) {
		String str = "0.00";
		try {
			// Rounds to two places and then formats, so 3.14159 gives "3.14" and 2.5 gives "2.50".
			// An IllegalArgumentException leaves "0.00".
			str = new DecimalFormat("0.00").format(DoubleMethod.round(doubleVal, 2));
		} catch (IllegalArgumentException e) {
		}
		return str;
	}

	// 文字超出TextView宽度时尾部省略
	protected CharSequence getCharSequence(String text, TextView tv) {
		// Before layout the width is 0, so the text comes back whole instead of being cut to
		// nothing.
		int avail = tv.getWidth() - tv.getPaddingLeft() - tv.getPaddingRight();
		if (avail <= 0) {
			return text;
		}
		return TextUtils.ellipsize(text, tv.getPaint(), avail, TextUtils.TruncateAt.END);
	}

	protected CharSequence getCharSequenceUnNull(String text, TextView tv) {
		// Treats both null and the literal text "null" as empty.
		return getCharSequence(text == null || text.equals("null") ? "" : text, tv);
	}

	// 设置红色按钮点击状态，tag记录上次的状态
	protected void setRedBtnClickable(Button button, Boolean valid) {
		setBtnClickable(button, valid, R.drawable.button_red_xml);
	}

	// 设置橙色按钮点击状态
	protected void setOrangeBtnClickable(Button button, Boolean valid) {
		setBtnClickable(button, valid, R.drawable.button_orange_xml);
	}

	private void setBtnClickable(Button button, Boolean valid, int validBg) {
		// The tag stores the last state applied, so calling again with the same value changes
		// nothing. The first call, with a null tag, always applies the style.
		if (button.getTag() == null || !button.getTag().equals(valid)) {
			if (valid) {
				button.setTextColor(getResources().getColor(R.color.text_theme_light));
				button.setBackgroundResource(validBg);
			} else {
				button.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
				button.setBackgroundResource(R.drawable.button_dark_background_xml);
			}
			button.setTag(valid);
			button.setClickable(valid);
		}
	}

	/**
	 * 将折扣率转换成百分数
	 * 
	 * @param dble 折扣率
	 */
	protected int getDecimalToPercent(Double dble) {
		// For example 0.85 becomes 85.0 after multiplying and then formats to "85", returned as
		// 85.
		DecimalFormat df=new DecimalFormat("0");
		return Integer.valueOf(df.format(DoubleMethod.mul(dble, 100)));			
	}
	
	/**
	 * 将百分比数转换成Double类型 
	 * 
	 * @param percent 百分比的数字
	 */
	public double getPercentToDouble(String percent) {	
		// Input that fails validPercent gives 1.00; "85" gives 0.85, divided to two places.
		double discount = 1.00;	
		if (ValidData.validPercent(percent))
			discount = DoubleMethod.div(Double.valueOf("" + percent), 100, 2);
		return discount;
	}
	
	/**
	 * 延迟后将ScrollView平滑滚动到指定位置
	 * 
	 * @param s       ScrollView对象
	 * @param x       横向位置
	 * @param y       纵向位置
	 * @param time    延迟
	 */
	public void setScrollTo(final ScrollView s, final int x, final int y, final int time) {		
		// The sleep runs on a new thread so the delay does not block the UI thread.
		new Thread(new Runnable(){public void run(){					
			try { Thread.sleep(time);} catch (InterruptedException e) {e.printStackTrace();}
			// getActivity() is read only after the delay; if the fragment is no longer attached
			// by then, the scroll is skipped.
			Activity activity = BasicFragment.this.getActivity();
			if (activity == null) return;
			// smoothScrollTo touches the view, so it is posted back to the UI thread.
			activity.runOnUiThread(new Runnable(){public void run(){
				s.smoothScrollTo(x, y); 
			}});						
		}}).start();    	
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		isDestroy = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	protected int getPixels(int dip) {
		int pixels = 0;
		// Returns 0 once the view is destroyed. Integer math truncates, so 10 dip at density 480
		// gives 10*480/160 = 30 pixels.
		if (!isDestroy) {
			int density = ScreenSize.getIntDensity(getActivity());
			pixels = (dip * density) / DisplayMetrics.DENSITY_DEFAULT;
		}
		return pixels;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void destroy() {
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		isDestroy = true;
	}
	
	@Override
	public void onDestroyView() {
		// destroy() runs before super so the dialogs and toast are closed while the view still
		// exists.
		destroy();
		super.onDestroyView();
		System.gc();
	}
	
	/**
	 * Both the lookup and the hide run on the UI thread, and the fragment must still be attached
	 * when the Runnable runs. The flag value 2 is InputMethodManager.HIDE_NOT_ALWAYS.
	 */
	protected void closeShoftInputMode() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getActivity().getCurrentFocus() instanceof View) {
					if (inputMethodManager.isActive()) inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 2);
				}
			}
		});
	}
}
