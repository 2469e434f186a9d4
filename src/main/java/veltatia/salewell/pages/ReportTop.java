package veltatia.salewell.pages;

import android.app.Activity;

/**
 * The date header shared by the report pages.
 * Placeholder until the report module is written.
 */
public class ReportTop {

	public interface OnReportTopSelectedListener {
		public void onTypeSelected(int type);

		public void onStartTimeSelected();

		public void onEndTimeSelected();

		public void onYearSelected();

		public void onMonthSelected();

		public void onError(String mesg);
	}

	public ReportTop(Activity activity) {
	}

	public void setListener(OnReportTopSelectedListener listener) {
	}
}
