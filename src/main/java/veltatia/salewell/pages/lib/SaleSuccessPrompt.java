/*
 * Builds the post-sale summary popup in code. The constructor creates a hidden labelled line for
 * each ROWS entry, plus two buttons. Callers set amounts with the set methods, reveal lines with
 * the show methods, and then call show. Values can be set before or after show, because the same
 * views are kept. The confirm button closes the popup before running its listener.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * The window shown after a sale: one line per amount of the payment (each hidden until shown),
 * an open-cash-drawer button and a confirm button that closes it.
 */
public class SaleSuccessPrompt {
	/**
	 * Each pair is a lookup key and the label shown before its value; the array order is the
	 * display order.
	 */
	private static final String[][] ROWS = { { "GetBayPrice", "应收金额" }, { "GetPrice", "实收金额" }, { "ReturnPrice", "找零" },
			{ "GetPriceCharge", "手续费" }, { "Cash", "现金" }, { "Yeahka", "银行卡" }, { "Other", "其他卡" }, { "Balance", "会员余额" },
			{ "Score", "积分抵现" }, { "Coupon", "优惠券" }, { "WechatScanner", "微信扫码" }, { "WechatCard", "微信刷卡" },
			{ "AlipayScanner", "支付宝扫码" } };
	private View mAnchor;
	private LinearLayout mView;
	private PopupWindow mWindow;
	private Map<String, TextView> mRows = new HashMap<String, TextView>();
	private Button vSure, vMoneyBox;

	public SaleSuccessPrompt(Activity act, View anchor) {
		mAnchor = anchor;
		// Converts 16dp to pixels, for example 32 on a screen with density 2.0.
		int pad = (int) (16 * act.getResources().getDisplayMetrics().density);
		mView = new LinearLayout(act);
		mView.setGravity(Gravity.CENTER);
		// Semi-transparent black fills the whole window behind the white box.
		mView.setBackgroundColor(0x7A000000);
		LinearLayout box = new LinearLayout(act);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setBackgroundColor(Color.WHITE);
		box.setPadding(pad, pad, pad, pad);
		mView.addView(box);
		TextView title = new TextView(act);
		title.setText("销售成功");
		title.setTextSize(22);
		box.addView(title);
		for (String[] row : ROWS) {
			TextView line = new TextView(act);
			line.setTextSize(18);
			// The label is stored in the tag so text() can prefix it to each new value.
			line.setTag(row[1]);
			line.setVisibility(View.GONE);
			mRows.put(row[0], line);
			box.addView(line);
		}
		LinearLayout buttons = new LinearLayout(act);
		buttons.setGravity(Gravity.CENTER);
		vMoneyBox = new Button(act);
		// Hidden until showOpenMoneyBoxButton(true) is called.
		vMoneyBox.setVisibility(View.GONE);
		vSure = new Button(act);
		buttons.addView(vMoneyBox);
		buttons.addView(vSure);
		box.addView(buttons);
	}

	/** The confirm button closes the window, then runs listener (may be null). */
	public SaleSuccessPrompt setSureButton(String text, final View.OnClickListener listener) {
		vSure.setText(text);
		vSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup closes first, so the listener runs after it is gone.
				dismiss();
				if (listener != null) {
					listener.onClick(v);
				}
			}
		});
		return this;
	}

	public SaleSuccessPrompt setOpenMoneyBoxButton(String text, View.OnClickListener listener) {
		vMoneyBox.setText(text);
		vMoneyBox.setOnClickListener(listener);
		return this;
	}

	public void showOpenMoneyBoxButton(boolean visible) {
		vMoneyBox.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void row(String name, boolean visible) {
		// Only ROWS keys are in mRows; any other name would return null here.
		mRows.get(name).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private void text(String name, String value) {
		TextView line = mRows.get(name);
		// Rewrites the whole line as "label: value", so earlier text is replaced, not appended.
		line.setText(line.getTag() + ": " + value);
	}

	private void price(String name, double amount) {
		// Always two decimals: 12.5 becomes "¥ 12.50".
		text(name, "¥ " + new DecimalFormat("0.00").format(amount));
	}

	public void showAlipayScanner(boolean visible) {
		row("AlipayScanner", visible);
	}

	public void showBalance(boolean visible) {
		row("Balance", visible);
	}

	public void showCoupon(boolean visible) {
		row("Coupon", visible);
	}

	public void showCash(boolean visible) {
		row("Cash", visible);
	}

	public void showGetPrice(boolean visible) {
		row("GetPrice", visible);
	}

	public void showOther(boolean visible) {
		row("Other", visible);
	}

	public void showReturnPrice(boolean visible) {
		row("ReturnPrice", visible);
	}

	public void showScore(boolean visible) {
		row("Score", visible);
	}

	public void showWechatScanner(boolean visible) {
		row("WechatScanner", visible);
	}

	public void showWechatCard(boolean visible) {
		row("WechatCard", visible);
	}

	public void showYeahka(boolean visible) {
		row("Yeahka", visible);
	}

	public void showGetBayPrice(boolean visible) {
		row("GetBayPrice", visible);
	}

	public void showGetPriceCharge(boolean visible) {
		row("GetPriceCharge", visible);
	}

	/**
	 * The amount due is shown on the GetBayPrice row.
	 */
	public void setPayPrice(double amount) {
		price("GetBayPrice", amount);
	}

	public void setGetPrice(double amount) {
		price("GetPrice", amount);
	}

	public void setReturnPrice(double amount) {
		price("ReturnPrice", amount);
	}

	public void setYeahkaPrice(double amount) {
		price("Yeahka", amount);
	}

	public void setOtherPrice(double amount) {
		price("Other", amount);
	}

	public void setBalancePrice(double amount) {
		price("Balance", amount);
	}

	public void setCashPrice(double amount) {
		price("Cash", amount);
	}

	public void setWechatScannerPrice(double amount) {
		price("WechatScanner", amount);
	}

	public void setWechatCardPrice(double amount) {
		price("WechatCard", amount);
	}

	public void setAlipayScannerPrice(double amount) {
		price("AlipayScanner", amount);
	}

	/**
	 * For example, 200 points worth 2.0 yuan shows as "积分抵现: 200分 = ¥ 2.00".
	 */
	public void setScorePrice(int score, double cash) {
		text("Score", score + "分 = ¥ " + new DecimalFormat("0.00").format(cash));
	}

	public void show() {
		// Each call wraps mView in a new full-screen, focusable PopupWindow centred on the anchor.
		mWindow = new PopupWindow(mView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// The transparent background leaves mView's own backdrop visible.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.showAtLocation(mAnchor, Gravity.CENTER, 0, 0);
	}

	private void dismiss() {
		// Does nothing if show was never called or the popup is already closed.
		if (mWindow != null && mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
}
