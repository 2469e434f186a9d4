package veltatia.salewell.pages;

import android.app.Activity;

import veltatia.salewell.pages.lib.SaleClass;

/**
 * The cart panel of SaleCenter.
 * Placeholder until the sales module is written.
 */
public class SaleCenterShoppingCar {

	public interface SaleCenterShoppingCarListener {
		public void onRemoveProduct(String prodcode, String prodsn);

		public void onRemoveMaterial(int groupIndex, int key, String code, String sn);

		public void onSubProductAmount(String prodcode, String prodsn, double amount);

		public void onAddProductAmount(String prodcode, String prodsn, double amount);

		public void onSubMaterialAmount(int groupIndex, int key, String code, String sn, double amount);

		public void onAddMaterialAmount(int groupIndex, int key, String code, String sn, double amount);

		public void onCancelSale();

		public void onSelectedItemChange(int selected);
	}

	public SaleCenterShoppingCar(Activity activity) {
	}

	public void setSaleCenterShoppingCarListener(SaleCenterShoppingCarListener listener) {
	}

	public void setSaleClass(SaleClass saleClass) {
	}

	public void onAccountChange(double account, Boolean isCancelSale) {
	}

	public void onAccountFinish(Boolean result, String mesg) {
	}

	public void setSelectedTag(int groupIndex) {
	}

	public void setScrollToBottom(Boolean scroll) {
	}
}
