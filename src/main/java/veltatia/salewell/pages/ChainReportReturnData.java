package veltatia.salewell.pages;

/**
 * The head office's report of the shop chosen in the chain module (Staff.SELECT_SHOP_ID): the last
 * seven days from the server, on the store's own page for the same table.
 */
public class ChainReportReturnData extends ReportReturnData {

	@Override
	String ClassName() {
		return "ChainReportReturnData";
	}
}
