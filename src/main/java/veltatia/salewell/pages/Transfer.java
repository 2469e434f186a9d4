package veltatia.salewell.pages;

/**
 * 调货申请: this store's requests to other stores that wait for their review, with the new request
 * (TransferNew); a row shows the request's lines; the history tab lists the reviewed ones.
 */
public class Transfer extends TransferDelivery {

	@Override
	protected int getModule() {
		return Main.MODULE_CHAIN;
	}
}
