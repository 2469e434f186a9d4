package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicActivity;

/**
 * Takes or chooses a product photo for ProductEdit.
 * Placeholder until the product module is written.
 */
public class SelectPhoto extends BasicActivity {
	public static final String PHOTO_FROM = "veltatia.salewell.pages.SelectPhoto.PHOTO_FROM";
}
