package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * 自定义条码: Main's right pane of the barcode module, hosting BarcodeRuleDefined and BarcodeSettingDefined. Placeholder until its module writes it.
 */
public class BarcodePropertySetting extends BasicFragment {
}
