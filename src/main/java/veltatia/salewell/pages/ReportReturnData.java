/*
 * Shows a per-day report table whose column names are prefix() plus statdate, totalamount2 and
 * totalprice, so the subclasses reuse the whole page by returning their own prefix ("ta_" or
 * "tl_"). The page starts on its progress view. OnDataRequest stores the rows, adds up quantity
 * and amount into the footer totals, and swaps the progress view for the list.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;

/**
 * 总退货: the returns report, one row a day (date, quantity, amount) from the start date on, with
 * the quantity and amount in all. The pre-sale and transfer reports show their tables the same way
 * through prefix().
 */
public class ReportReturnData extends ReportDataRequest implements OnReportDatas {
	private ListView listView;
	private View vProgress;
	private TextView vAllNumber, vAllMoney;
	private List<ContentValues> data;
	/**
	 * Reads the field data on every call, so replacing data and calling notifyDataSetChanged is
	 * all a refresh needs; while data is null it reports no rows.
	 */
	private BaseAdapter adapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_return_data_item, parent, false);
			}
			// Each column name is built from prefix(), so a row of the pre-sale page is read from
			// ta_statdate, ta_totalamount2 and ta_totalprice; the amount gets two decimals, so 4.5
			// shows as 4.50 after MoneyS.
			ContentValues row = data.get(position);
			((TextView) convertView.findViewById(R.id.TR_tv_saleTime)).setText(row.getAsString(prefix() + "statdate"));
			((TextView) convertView.findViewById(R.id.TR_tv_saleNumber)).setText(Function.getFormatAmount(row.getAsDouble(prefix() + "totalamount2")));
			((TextView) convertView.findViewById(R.id.TR_tv_saleMoney)).setText(MoneyS + new DecimalFormat("0.00").format(row.getAsDouble(prefix() + "totalprice")));
			return convertView;
		}
	};

	/** The column prefix of the report's table, DT_TotalReturn. */
	String prefix() {
		return "tr_";
	}

	@Override
	String ClassName() {
		return "ReportReturnData";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_return_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		vAllNumber = (TextView) getActivity().findViewById(R.id.TR_allNumber);
		vAllMoney = (TextView) getActivity().findViewById(R.id.TR_Moeny);
		listView = (ListView) getActivity().findViewById(R.id.listview);
		vProgress = getActivity().findViewById(R.id.TR_progress);
		listView.setAdapter(adapter);
		// Hides the list and shows the progress view until OnDataRequest delivers the rows.
		showList(false);
	}

	private void showList(boolean show) {
		listView.setVisibility(show ? View.VISIBLE : View.GONE);
		vProgress.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		this.data = data;
		// The totals stay 0 for null or empty data, so the footer then shows a quantity of 0 and a
		// money total of 0.00. For two rows with quantities 3 and 2 and amounts 10.5 and 4, the
		// loop gives 5 and 14.5, and the money is shown as 14.50.
		double number = 0, money = 0;
		if (data == null || data.size() <= 0) {
			showTips(getString(R.string.report_no_records));
		} else {
			for (ContentValues row : data) {
				number = DoubleMethod.add(number, row.getAsDouble(prefix() + "totalamount2"));
				money = DoubleMethod.add(money, row.getAsDouble(prefix() + "totalprice"));
			}
		}
		vAllNumber.setText(Function.getFormatAmount(number));
		vAllMoney.setText(new DecimalFormat("0.00").format(money));
		adapter.notifyDataSetChanged();
		showList(true);
	}
}
