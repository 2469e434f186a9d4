package veltatia.salewell.pages;

import android.content.ContentValues;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The material tiles of SaleCenter.
 * Placeholder until the sales module is written.
 */
public class SaleCenterMaterialWall extends BasicFragment {

	public interface SaleCenterMaterialWallListener {
		public void onClickMaterial(ContentValues cv);

		public void onLoadMaterialFinish(int pages);

		public void onMaterialPageChange(int on, int pages);
	}
}
