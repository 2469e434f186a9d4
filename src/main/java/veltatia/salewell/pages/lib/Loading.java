/*
 * Builds a centred spinner with a caption line inside a popup that fills the anchor's window.
 * Callers set the text, show it (optionally ignoring back), change the caption from worker threads
 * and dismiss it.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Full-screen "loading" layer over the anchor's window. It takes every touch while it shows.
 */
public class Loading {
	private View mAnchor;
	private PopupWindow mWindow;
	private TextView vText;

	public Loading(Context context, View anchor) {
		mAnchor = anchor;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new ProgressBar(context));
		vText = new TextView(context);
		vText.setTextColor(Color.WHITE);
		layout.addView(vText);
		// MATCH_PARENT on both sides, shown at 0,0 from the top-left, makes the layer cover the
		// whole window, so touches never reach the page beneath.
		mWindow = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		mWindow.setBackgroundDrawable(new ColorDrawable(0x7A000000));
	}

	public Loading setText(String text) {
		vText.setText(text);
		return this;
	}

	// 显示中更新文字，可在任意线程调用
	public void updateText(final String text) {
		// post runs the change on the thread that owns the view, which is why updateText may be
		// called from background work while setText may not.
		vText.post(new Runnable() {
			@Override
			public void run() {
				vText.setText(text);
			}
		});
	}

	public Loading show() {
		return show(true);
	}

	// canBack为false时返回键不能关闭加载层
	public Loading show(Boolean canBack) {
		mWindow.setFocusable(canBack);
		// If the anchor's window is already gone, showing fails with BadTokenException and is
		// ignored, so the returned Loading simply stays hidden.
		try {
			mWindow.showAtLocation(mAnchor, Gravity.TOP | Gravity.LEFT, 0, 0);
		} catch (WindowManager.BadTokenException e) {
		}
		return this;
	}

	public void dismiss() {
		// The isShowing check makes dismiss do nothing when the layer never appeared or was
		// already closed.
		if (mWindow.isShowing()) {
			mWindow.dismiss();
		}
	}
}
