/*
 * Keeps one shared stack of activities. Each add first drops the ones already finishing.
 * finishActivity pops and finishes the newest remaining entry, and finishAllActivity finishes
 * every entry not yet finishing, then empties the stack.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;

import java.util.Iterator;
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
		removeFinished();
		mActivitys.add(activity);
	}

	private void removeFinished() {
		Iterator<Activity> it = mActivitys.iterator();
		while (it.hasNext()) {
			if (it.next().isFinishing()) {
				it.remove();
			}
		}
	}

	// 结束最后加入的Activity
	public void finishActivity() {
		// Pruning first means pop never picks an activity that is already finishing.
		removeFinished();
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
