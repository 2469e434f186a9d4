package veltatia.salewell.pages;

import android.app.Activity;

/**
 * Product photo screen; PHOTO_PATH is the extra that carries a photo's path. Placeholder until its module writes it.
 */
public class GetPhoto extends Activity {
	public static final String PHOTO_PATH = "veltatia.salewell.pages.GetPhoto.PHOTO_PATH";
}
