package veltatia.salewell.pages;

import android.content.ContentValues;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The product tiles of SaleCenter.
 * Placeholder until the sales module is written.
 */
public class SaleCenterProductWall extends BasicFragment {

	public interface SaleCenterProductWallListener {
		public void onClickProduct(ContentValues cv);

		public void onLoadProductFinish(int pages);

		public void onPageChange(int on, int pages);
	}
}
