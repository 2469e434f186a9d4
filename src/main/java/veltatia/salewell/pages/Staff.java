package veltatia.salewell.pages;

import veltatia.salewell.pages.lib.BasicFragment;

/**
 * The employees of the selected store.
 * Right pane of Main; placeholder until the staff module is written.
 */
public class Staff extends BasicFragment {
	public static int SELECT_SHOP_ID;
	public static String SELECT_SHOP_NAEM;
}
