package veltatia.salewell.pages;

import android.content.ContentValues;

import java.util.List;

/**
 * 总退货: the returns report.
 * Right pane of Main; placeholder until the report module is written.
 */
public class ReportReturnData extends ReportDataRequest implements OnReportDatas {

	@Override
	String ClassName() {
		return "ReportReturnData";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
	}
}
