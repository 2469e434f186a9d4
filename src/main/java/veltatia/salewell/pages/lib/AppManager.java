package veltatia.salewell.pages.lib;

import android.app.Activity;

import java.util.Stack;

/**
 * Stack of the activities of one flow, so the flow can be closed at once.
 */
public class AppManager {
	private static AppManager mAppManager;
	private Stack<Activity> mActivitys = new Stack<Activity>();

	public static synchronized AppManager getAppManager() {
		if (mAppManager == null) {
			mAppManager = new AppManager();
		}
		return mAppManager;
	}

	public void addActivity(Activity activity) {
		mActivitys.add(activity);
	}

	// 结束最后加入的Activity
	public void finishActivity() {
		if (!mActivitys.isEmpty()) {
			mActivitys.pop().finish();
		}
	}

	// 结束所有Activity
	public void finishAllActivity() {
		for (Activity activity : mActivitys) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		mActivitys.clear();
	}
}
