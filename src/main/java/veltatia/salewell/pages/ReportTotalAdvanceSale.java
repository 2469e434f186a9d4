package veltatia.salewell.pages;

import android.content.ContentValues;

import java.util.List;

/**
 * The advance-sale totals report.
 * Right pane of Main; placeholder until the report module is written.
 */
public class ReportTotalAdvanceSale extends ReportDataRequest implements OnReportDatas {

	@Override
	String ClassName() {
		return "ReportTotalAdvanceSale";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
	}
}
