package veltatia.salewell.pages;

import android.content.ContentValues;

import veltatia.salewell.pages.sql.ProductPrepare;

/**
 * The history of initial distribution orders (PickingInit): a row opens its lines in
 * PickingInitDetail, and the back button returns to PickingInit.
 */
public class PickingInitHistory extends Picking {

	@Override
	protected int getLayout() {
		return R.layout.picking_init_history;
	}

	@Override
	protected int getType() {
		return ProductPrepare.VALUE_TYPE_INIT;
	}

	@Override
	protected void openDetail(ContentValues order) {
		openDetail(order, "PickingInitDetail");
	}
}
