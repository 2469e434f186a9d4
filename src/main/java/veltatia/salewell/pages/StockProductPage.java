package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.EditText;

import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.WarehouseJoinProductDetail;
import veltatia.salewell.zxing.CaptureActivity;

/**
 * A WindowActivity page of the inventory module that works on one product's stock (InventoryNew,
 * ReserveAdjustNew, RestoreDeliver). The product is chosen by its code, typed with
 * AutoSearchProduct's suggestions or scanned, and read with its stock in each warehouse
 * (WarehouseJoinProductDetail.queryStock); editing the code drops it. Back closes the window.
 */
abstract class StockProductPage extends BasicFragment implements AutoSearchProduct.OnAutoSearchProductListener {
	private static final int REQUEST_SCANNER = 0;

	EditText vProdcode;
	AutoSearchProduct mASP;
	/**
	 * The chosen product's queryStock row, null while none is chosen.
	 */
	ContentValues mProduct;

	/**
	 * Shows the chosen product, or that there is none, with its stock.
	 */
	abstract void showStock();

	/**
	 * Searches products from the code field with this id.
	 */
	void searchProduct(int prodcodeId){
		vProdcode = (EditText) getActivity().findViewById(prodcodeId);
		mASP = new AutoSearchProduct(getActivity(), vProdcode);
		mASP.setListener(this);
	}

	void scan(){
		startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_SCANNER);
	}

	void loadProduct(String prodcode){
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		List<ContentValues> stock = WarehouseJoinProductDetail.queryStock(dh.getDb(), prodcode);
		DatabaseManager.dbDestory();
		mProduct = stock.isEmpty() ? null : stock.get(0);
		if(mProduct == null){
			prompt(getString(R.string.stock_unknown_product));
		}
		showStock();
	}

	void prompt(String mesg){
		mPrompt = new Prompt(getActivity(), vProdcode).setSureButton(getString(R.string.close), null).setText(mesg).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(!isDestroy && requestCode == REQUEST_SCANNER && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("value")){
			mASP.setTextNoWather(data.getStringExtra("value").trim(), true);
			loadProduct(data.getStringExtra("value").trim());
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		loadProduct(prodcode);
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		loadProduct(prodcode);
	}

	@Override
	public void onAutoSearchProductTextChange(String strSearch) {
		if(mProduct != null && !strSearch.trim().equals(mProduct.getAsString("pd_prodcode"))){
			mProduct = null;
			showStock();
		}
	}

	@Override
	public void onAutoSearchProductError(String errMsg) {
		showTips(errMsg);
	}

	public void onBackClick() {
		if(mASP != null){
			mASP.cancel();
		}
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}
}
