package veltatia.salewell.pages.sql;

/**
 * Values of the server's picking and transfer orders (PP_TYPE, PP_STATUS, pp_agree); there is no
 * local table.
 */
public class ProductPrepare {
	/** PP_TYPE of a picking order made from the stock list (PickingInit) and of a new one (PickingNew); transfers send 6. */
	public static final int VALUE_TYPE_INIT = 1;
	public static final int VALUE_TYPE_NEW = 2;
	/** pp_agree of a transfer line: applied for, agreed. */
	public static final int VALUE_TRANSFER_INIT = 0;
	public static final int VALUE_TRANSFER_AGREE = 1;
	/** PP_STATUS of an order as it is made: a transfer waits for the preparing store's review. */
	public static final int VALUE_STATUS_TRANSFER_ORDER_APPLY = 0;
	/** PP_STATUS of a transfer order that passed review. */
	public static final int VALUE_STATUS_TRANSFER_ORDER_CHECKED = 200;
}
