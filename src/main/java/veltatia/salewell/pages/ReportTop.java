package veltatia.salewell.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Calendar;

/**
 * The date header shared by the report pages (layout report_top): the first and last day of a
 * daily report, and the year with the first and last month of a monthly one. It starts on the last
 * seven days and this month, opens a picker when a field is tapped, refuses a range that ends
 * before it starts (onError) and tells the report which field changed.
 */
public class ReportTop implements View.OnClickListener {

	public interface OnReportTopSelectedListener {
		public void onTypeSelected(int type);

		public void onStartTimeSelected();

		public void onEndTimeSelected();

		public void onYearSelected();

		public void onMonthSelected();

		public void onError(String mesg);
	}

	private Activity mActivity;
	private OnReportTopSelectedListener mListener;
	private EditText vStartTime, vEndTime, vYear, vMonth, vMonthEnd;

	public ReportTop(Activity activity) {
		mActivity = activity;
		vStartTime = (EditText) activity.findViewById(R.id.report_check_begin);
		vEndTime = (EditText) activity.findViewById(R.id.report_check_end);
		vYear = (EditText) activity.findViewById(R.id.report_check_year);
		vMonth = (EditText) activity.findViewById(R.id.report_check_month);
		vMonthEnd = (EditText) activity.findViewById(R.id.report_check_month_end);
		Calendar c = Calendar.getInstance();
		vEndTime.setText(day(c));
		vYear.setText(c.get(Calendar.YEAR) + "");
		vMonth.setText(two(c.get(Calendar.MONTH) + 1));
		vMonthEnd.setText(vMonth.getText());
		c.add(Calendar.DATE, -6);
		vStartTime.setText(day(c));
		for (EditText v : new EditText[] { vStartTime, vEndTime, vYear, vMonth, vMonthEnd }) {
			v.setOnClickListener(this);
		}
	}

	public void setListener(OnReportTopSelectedListener listener) {
		mListener = listener;
	}

	private static String two(int n) {
		return (n < 10 ? "0" : "") + n;
	}

	/** yyyy-MM-dd, the form the reports compare with their dates. */
	private static String day(Calendar c) {
		return c.get(Calendar.YEAR) + "-" + two(c.get(Calendar.MONTH) + 1) + "-" + two(c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onClick(final View v) {
		if (v == vStartTime || v == vEndTime) {
			String[] d = ((EditText) v).getText().toString().split("-");
			new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
					Calendar c = Calendar.getInstance();
					c.set(year, month, dayOfMonth);
					set((EditText) v, day(c));
				}
			}, Integer.valueOf(d[0]), Integer.valueOf(d[1]) - 1, Integer.valueOf(d[2])).show();
			return;
		}
		int year = Calendar.getInstance().get(Calendar.YEAR);
		final String[] items = new String[v == vYear ? 10 : 12];
		for (int i = 0; i < items.length; i++) {
			items[i] = v == vYear ? (year - i) + "" : two(i + 1);
		}
		new AlertDialog.Builder(mActivity).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				set((EditText) v, items[which]);
			}
		}).show();
	}

	/** Shows the chosen value and tells the report, unless the range would end before it starts. */
	private void set(EditText v, String value) {
		String start = (v == vStartTime ? value : vStartTime.getText().toString()), end = (v == vEndTime ? value : vEndTime.getText().toString());
		String first = (v == vMonth ? value : vMonth.getText().toString()), last = (v == vMonthEnd ? value : vMonthEnd.getText().toString());
		if (start.compareTo(end) > 0 || first.compareTo(last) > 0) {
			if (mListener != null) mListener.onError(mActivity.getString(R.string.reportTop_error_range));
			return;
		}
		v.setText(value);
		if (mListener == null) return;
		if (v == vStartTime) mListener.onStartTimeSelected();
		else if (v == vEndTime) mListener.onEndTimeSelected();
		else if (v == vYear) mListener.onYearSelected();
		else mListener.onMonthSelected();
	}
}
