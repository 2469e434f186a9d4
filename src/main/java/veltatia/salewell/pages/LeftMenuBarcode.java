/*
 * Sets up LeftMenuBase for the barcode module with three buttons. Each button is gated by its
 * barcode permission bit and checked by the page name at the same index.
 */
package veltatia.salewell.pages;

import veltatia.salewell.inc.Commission;

/**
 * Left menu of the barcode module: custom barcode rules, barcode generation and printing.
 */
public class LeftMenuBarcode extends LeftMenuBase {
	public static String CLASS_CUSTOMBARCODE = "BarcodePropertySetting";
	public static String CLASS_GENERATEBARCODE = "BarcodeGenerate";
	public static String CLASS_PRINTBARCODE = "BarcodePrint";

	public LeftMenuBarcode() {
		// The three arrays are read together by index, so their orders must match.
		super(R.layout.left_menu_barcode, Commission.MODULE_ID_BARCODE,
				new int[]{R.id.LeftMenu_custom_barcode, R.id.LeftMenu_generate_barcode, R.id.LeftMenu_print_baecode},
				new int[]{Commission.BARCODE_DEFINED, Commission.BARCODE_NEW, Commission.BARCODE_PRINT},
				new String[]{CLASS_CUSTOMBARCODE, CLASS_GENERATEBARCODE, CLASS_PRINTBARCODE});
	}
}
