package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.SharedPreferenceUtil;

/**
 * Keeps the app in front when ForegroundSetting turns it on for the merchant: once the last of the
 * app's screens stops without finishing (the user left for another app), the app's task is brought
 * back. A screen that hands over to another app on purpose (a web page) removes the listener and
 * sets it again when it comes back; UserAuth keeps that mark.
 */
public class ForegroundService {
	private static Application sWatched;
	private static final Set<Activity> sStarted = new HashSet<Activity>();

	public static void setListener() {
		UserAuth.setForeground();
	}

	public static void removeListener() {
		UserAuth.removeForeground();
	}

	private static String key() {
		return Ini._SHARED_FOREGROUND_KEY + UserAuth.getLoginInfo().getInt("merchantid");
	}

	/** Whether the signed-in merchant keeps the app in front. */
	public static boolean isKeep(Context ctx) {
		return UserAuth.validLogin() && new SharedPreferenceUtil(ctx).read(key(), "0").equals("1");
	}

	public static boolean setKeep(Context ctx, boolean keep) {
		return new SharedPreferenceUtil(ctx).insert(key(), keep ? "1" : "0");
	}

	/** Whether a started screen of the app stays (one that is finishing goes). */
	private static boolean inFront() {
		for (Activity a : sStarted) {
			if (!a.isFinishing()) {
				return true;
			}
		}
		return false;
	}

	/** Keeps the app's started screens; called by every screen, it registers once per application. */
	public static synchronized void watch(Application app) {
		if (sWatched == app) {
			return;
		}
		sWatched = app;
		sStarted.clear();
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityStarted(Activity a) {
				sStarted.add(a);
			}

			public void onActivityStopped(Activity a) {
				sStarted.remove(a);
				if (!inFront() && !a.isFinishing() && UserAuth.isForeground() != 0 && isKeep(a)) {
					Intent back = a.getPackageManager().getLaunchIntentForPackage(a.getPackageName());
					if (back != null) {
						a.startActivity(back.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
					}
				}
			}

			public void onActivityCreated(Activity a, Bundle b) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}

			public void onActivityDestroyed(Activity a) {
				sStarted.remove(a);
			}
		});
	}
}
