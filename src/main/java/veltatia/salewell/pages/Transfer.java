package veltatia.salewell.pages;

import android.content.ContentValues;

/**
 * 调货申请: this store's requests to other stores that wait for their review, with the new request
 * (TransferNew); the history tab lists the reviewed ones.
 */
public class Transfer extends TransferDelivery {

	@Override
	protected int getModule() {
		return Main.MODULE_CHAIN;
	}

	@Override
	protected void openDetail(ContentValues order) {
		// The preparing store reviews the lines; the applicant sees them once reviewed, in the history.
	}
}
