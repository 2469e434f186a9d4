package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Base of the helpers that build a sub-view of a screen: a subclass inflates vLayout in its
 * initView, which it calls itself after this constructor, and the screen adds getLayout().
 */
public class ViewModle {
	protected Activity mActivity;
	protected RelativeLayout vLayout;

	public ViewModle(Activity activity) {
		mActivity = activity;
	}

	protected void initView() {
	}

	public View getLayout() {
		return vLayout;
	}
}
