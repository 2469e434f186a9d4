package veltatia.salewell.pages;

import android.content.ContentValues;

import java.util.List;

/**
 * 总调货: the transfer totals report.
 * Right pane of Main; placeholder until the report module is written.
 */
public class ReportTotalAllot extends ReportDataRequest implements OnReportDatas {

	@Override
	String ClassName() {
		return "ReportTotalAllot";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
	}
}
