package veltatia.salewell.pages.lib;

import veltatia.salewell.inc.UserAuth;

/**
 * Tells UserAuth whether the app's own screens are in front: a screen that hands over to another
 * app (a web page) removes the mark and sets it again when it comes back.
 */
public class ForegroundService {
	public static void setListener() {
		UserAuth.setForeground();
	}

	public static void removeListener() {
		UserAuth.removeForeground();
	}
}
