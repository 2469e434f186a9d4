package veltatia.salewell.pages;

/**
 * 总预售: the pre-sales report, one row a day with the quantity and amount sold in advance
 * (DT_TotalAdvanceSale), shown as the returns report shows its own.
 */
public class ReportTotalAdvanceSale extends ReportReturnData {

	@Override
	String ClassName() {
		return "ReportTotalAdvanceSale";
	}

	@Override
	String prefix() {
		return "ta_";
	}
}
