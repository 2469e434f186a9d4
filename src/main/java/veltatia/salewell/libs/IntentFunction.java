/*
 * Builds an ACTION_VIEW intent for a URL, which the system resolves to a browser or another
 * handler.
 */
package veltatia.salewell.libs;

import android.content.Intent;
import android.net.Uri;

public class IntentFunction {
	// 用浏览器打开网址
	public static Intent webView(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}
}
