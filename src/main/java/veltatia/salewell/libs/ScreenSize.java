/*
 * Reads display metrics and the screen size class from the context's resources.
 */
package veltatia.salewell.libs;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class ScreenSize {
	public static DisplayMetrics initSize(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	public static int getIntDensity(Context context) {
		// densityDpi is in dots per inch, for example 160 for medium density.
		return initSize(context).densityDpi;
	}

	public static int getHeightPx(Context context) {
		return initSize(context).heightPixels;
	}

	// 小于large的屏幕
	public static boolean isSmall(Context context) {
		// The mask keeps only the size bits of screenLayout, so small and normal screens count as
		// small.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
