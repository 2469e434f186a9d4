/*
 * Builds the purchase module's left menu by giving LeftMenuBase its layout, the purchase module id
 * and three parallel arrays matched by index: button ids, each button's permission bit, and its
 * class name.
 */
package veltatia.salewell.pages;

import veltatia.salewell.inc.Commission;

/**
 * Left menu of the purchase module: purchase entry and suppliers.
 */
public class LeftMenuPurchase extends LeftMenuBase {
	public static String CLASS_PRODUCTPURCHASE = "ProductPurchase";
	public static String CLASS_SUPPLIER = "Supplier";

	public LeftMenuPurchase() {
		super(R.layout.left_menu_purchase, Commission.MODULE_ID_PURCHASE,
				new int[]{R.id.LeftMenu_purchase, R.id.LeftMenu_supplier},
				new int[]{Commission.PURCHASE_NEW, Commission.PURCHASE_SUPPLIER},
				new String[]{CLASS_PRODUCTPURCHASE, CLASS_SUPPLIER});
	}
}
