package veltatia.salewell.pages;

import android.content.ContentValues;

import java.util.List;

/**
 * Receives the rows a report screen loaded (ReportDataRequest), on the UI thread; null when
 * nothing was loaded.
 */
public interface OnReportDatas {
	void OnDataRequest(List<ContentValues> data);
}
