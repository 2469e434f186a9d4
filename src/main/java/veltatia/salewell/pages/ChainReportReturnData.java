package veltatia.salewell.pages;

import android.content.ContentValues;

import java.util.List;

/**
 * Shop report of the chain module (last 7 days from the server). Placeholder until its module writes it.
 */
public class ChainReportReturnData extends ReportDataRequest implements OnReportDatas {

	@Override
	String ClassName() {
		return "ChainReportReturnData";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
	}
}
