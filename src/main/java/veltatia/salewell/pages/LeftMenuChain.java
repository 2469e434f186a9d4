package veltatia.salewell.pages;

import veltatia.salewell.inc.Commission;

/**
 * Left menu of the chain (head office) module: shops, new shop, chain staff, picking, transfers and
 * transfer deliveries (which share the transfer bit).
 */
public class LeftMenuChain extends LeftMenuBase {
	public static String CLASS_SHOPS = "Shops";
	public static String CLASS_NEWSHOP = "ShopsNew";
	public static String CLASS_STAFF = "Staff";
	public static String CLASS_PICKING = "Picking";
	public static String CLASS_TRANSFER = "Transfer";
	public static String CLASS_TRANSFERDELIVERY = "TransferDelivery";

	public LeftMenuChain() {
		super(R.layout.left_menu_chain, Commission.MODULE_ID_CHAIN,
				new int[]{R.id.LeftMenu_shops, R.id.LeftMenu_newshop, R.id.LeftMenu_chainstaff, R.id.LeftMenu_picking, R.id.LeftMenu_transfer, R.id.LeftMenu_transferDelivery},
				new int[]{Commission.CHAIN_STORES, Commission.CHAIN_NEW_STORE, Commission.CHAIN_STAFF, Commission.CHAIN_PICKING, Commission.CHAIN_TRANSFER, Commission.CHAIN_TRANSFER},
				new String[]{CLASS_SHOPS, CLASS_NEWSHOP, CLASS_STAFF, CLASS_PICKING, CLASS_TRANSFER, CLASS_TRANSFERDELIVERY});
	}
}
