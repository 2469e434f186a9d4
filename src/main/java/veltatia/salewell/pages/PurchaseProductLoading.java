package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.widget.LinearLayout;

/**
 * Loads the attributes and stock of the product chosen in PurchaseNew into its setting block.
 * Placeholder until the purchase module is written.
 */
public class PurchaseProductLoading {

	public PurchaseProductLoading(Activity activity, ContentValues detail) {
	}

	public void setLayout(LinearLayout layout) {
	}

	public void load() {
	}

	public void cancel() {
	}
}
