package veltatia.salewell.pages;

/**
 * Sub-page of PurchaseNew in WindowActivity: filters the products by name or code and returns the
 * chosen one's code and sn (SelectProduct.PARAMS_CODE and PARAMS_SN) to PurchaseNew. It is the
 * product picker SelectProduct under the name that PurchaseNew opens and keys its result by.
 */
public class FilterProduct extends SelectProduct {

	@Override
	public String getClassName() {
		return "FilterProduct";
	}
}
