package veltatia.salewell.pages;

import android.content.ContentValues;

import java.util.List;

/**
 * Shop report of the chain module (last 7 days from the server). Placeholder until its module writes it.
 */
public class ChainReportTotalAllot extends ReportDataRequest implements OnReportDatas {

	@Override
	String ClassName() {
		return "ChainReportTotalAllot";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
	}
}
