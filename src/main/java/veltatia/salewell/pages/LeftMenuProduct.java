/*
 * Builds the product module's left menu by giving LeftMenuBase its layout, the product module id
 * and three parallel arrays matched by index: button ids, each button's permission bit, and its
 * class name.
 */
package veltatia.salewell.pages;

import veltatia.salewell.inc.Commission;

/**
 * Left menu of the product module: product list and categories.
 */
public class LeftMenuProduct extends LeftMenuBase {
	public static String CLASS_PRODUCTLIST = "ProductList";
	public static String CLASS_PRODUCTCATEGORY = "ProductCategory";

	public LeftMenuProduct() {
		super(R.layout.left_menu_product, Commission.MODULE_ID_PRODUCT,
				new int[]{R.id.LeftMenu_productlist, R.id.LeftMenu_productcategory},
				new int[]{Commission.PRODUCT_NEW, Commission.PRODUCT_CATEGORY},
				new String[]{CLASS_PRODUCTLIST, CLASS_PRODUCTCATEGORY});
	}
}
