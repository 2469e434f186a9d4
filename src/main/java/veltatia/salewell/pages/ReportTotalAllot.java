package veltatia.salewell.pages;

/**
 * 总调货: the transfers report, one row a day with the quantity and value of the goods the store
 * moved to or from other shops (DT_TotalAllot), shown as the returns report shows its own.
 */
public class ReportTotalAllot extends ReportReturnData {

	@Override
	String ClassName() {
		return "ReportTotalAllot";
	}

	@Override
	String prefix() {
		return "tl_";
	}
}
