/*
 * Lists sell orders between the two date buttons' dates, filtered by the checked state button. The
 * rows are read on a worker thread and then put into mOrders on the UI thread, where both the
 * adapter and the total line read them. initView has to run before query does anything, because
 * query returns while vBegin is still null. After that, onResume and every date or state change
 * call query again. A row opens the detail window for a result. onActivityResult then passes a
 * return request on by checking the returns menu item while the order id sits in Main's intent.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductSellOrder;

/**
 * 销售单: the store's orders added in a date range (today at first), all or of one state, with
 * their count and net total. A row opens SalesBillDetail; a detail that asks for a return hands
 * its order id to Main's returns window.
 */
public class SalesBill extends BasicFragment {
	public static final String TAG = "SalesBill";
	/**
	 * Request code for the detail window; onActivityResult ignores answers that carry any other
	 * code.
	 */
	private static final int _RESULT_DETAIL = 1;

	private Button vBegin, vEnd;
	private RadioGroup vState;
	private TextView vTotal;
	private ListView vList;
	private ListAdapter mAdapter;
	/**
	 * Only ever replaced as a whole, in query's UI-thread callback, so the count, the total and
	 * the rows all come from the same list.
	 */
	private List<ContentValues> mOrders = new ArrayList<ContentValues>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sales_bill, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared here so that query and its callbacks do their work; each of them skips it while
		// the flag is set.
		isDestroy = false;
		initView();
	}

	/**
	 * The list is read again whenever the page comes back, so a return made meanwhile shows.
	 */
	@Override
	public void onResume() {
		super.onResume();
		query();
	}

	private void initView() {
		vBegin = (Button) getActivity().findViewById(R.id.salesBill_begin);
		vEnd = (Button) getActivity().findViewById(R.id.salesBill_end);
		vState = (RadioGroup) getActivity().findViewById(R.id.salesBill_state);
		vTotal = (TextView) getActivity().findViewById(R.id.salesBill_total);
		vList = (ListView) getActivity().findViewById(R.id.salesBill_list);
		// Both ends start at today; pickDate later splits this text on "-" into year, month and
		// day.
		vBegin.setText(Function.getDateTime(1, null));
		vEnd.setText(Function.getDateTime(1, null));
		// One listener serves both buttons; the clicked button is passed on, so pickDate edits and
		// reads that one only.
		View.OnClickListener pick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickDate((Button) v);
			}
		};
		vBegin.setOnClickListener(pick);
		vEnd.setOnClickListener(pick);
		// Changing the state filter lists again at once, with the current dates.
		vState.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				query();
			}
		});
		mAdapter = new ListAdapter(getActivity());
		vList.setAdapter(mAdapter);
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mOrders directly, the same list getItem serves, so the id
				// is the clicked row's.
				goDetail(mOrders.get(position).getAsString("so_orderid"));
			}
		});
	}

	/**
	 * The date button shows yyyy-MM-dd; a date picked there replaces it and lists again.
	 */
	private void pickDate(final Button date) {
		// The three parts seed the dialog. The month is one-based in the text and zero-based in
		// DatePickerDialog, hence the minus one below and the plus one in onDateSet.
		String[] d = date.getText().toString().split("-");
		new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Zero-padded back to the yyyy-MM-dd shape that the split above parses. For
				// example, month index 2 and day 5 give month 03 and day 05.
				date.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
				query();
			}
		}, Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2])).show();
	}

	private void query() {
		// Skips the read once the page is gone or before initView has found the buttons.
		if (isDestroy || vBegin == null) {
			return;
		}
		// Taken on the UI thread so that the worker and its callback use this activity and never
		// call getActivity themselves.
		final Activity activity = getActivity();
		final String begin = vBegin.getText().toString(), end = vEnd.getText().toString();
		// The checked state button's tag is the so_state it lists; All has none.
		Object tag = activity.findViewById(vState.getCheckedRadioButtonId()).getTag();
		// The All button passes null as the state.
		final Integer state = tag == null ? null : Integer.valueOf(tag.toString());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Each read pairs getInstance with dbDestory once its rows are in hand.
				DatabaseHelper dh = DatabaseManager.getInstance(activity);
				final List<ContentValues> orders = ProductSellOrder.queryByDate(dh.getDb(), begin, end, state);
				DatabaseManager.dbDestory();
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The page may close while the thread runs; its rows are then dropped
						// instead of touching views.
						if (!isDestroy) {
							mOrders = orders;
							showTotal();
							mAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * The count of listed orders and their net total: returns take their refund off.
	 */
	private void showTotal() {
		// Example: a sale of 100 and a return of 30 list as 2 orders with a net total of 70.
		double total = 0;
		for (ContentValues order : mOrders) {
			double price = order.getAsDouble("so_totalprice");
			total += order.getAsInteger("so_ordertype") == ProductSellOrder.VALUE_ORDERTYPE_RETURNS ? -price : price;
		}
		vTotal.setText(getString(R.string.salesBill_total, mOrders.size(), formatDouble(total)));
	}

	private void goDetail(String orderid) {
		Bundle args = new Bundle();
		args.putString(SalesBillDetail.PARAMS_ORDERID, orderid);
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "SalesBillDetail");
		intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Started for a result, so that a return request from the detail comes back to
		// onActivityResult.
		startActivityForResult(intent, _RESULT_DETAIL);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * A detail that asks for a return answers with its order id as "sellOrder", which Main's
	 * returns item reads from Main's own intent while it is checked.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A plain close, or any answer without an OK code and a "bundle" holding "sellOrder",
		// leaves the list as it is.
		if (isDestroy || requestCode != _RESULT_DETAIL || resultCode != Activity.RESULT_OK || data == null
				|| data.getBundleExtra("bundle") == null || !data.getBundleExtra("bundle").containsKey("sellOrder")) {
			return;
		}
		// The extra has to be on Main's intent before setMenuOn and is removed right after, so a
		// later opening of returns does not pick up the same order.
		Intent intent = getActivity().getIntent();
		intent.putExtra("sellOrder", data.getBundleExtra("bundle").getString("sellOrder"));
		((Main) getActivity()).getLeftMenu().setMenuOn(R.id.LeftMenu_returns);
		intent.removeExtra("sellOrder");
	}

	/** The name of an so_ordertype. */
	static String typeName(Context context, int type) {
		String[] names = context.getResources().getStringArray(R.array.salesBill_types);
		// The type is used as an array index; an out-of-range type shows as its own number, e.g. 9
		// with three names shows "9".
		return type >= 0 && type < names.length ? names[type] : "" + type;
	}

	/** The name of an so_state. */
	static String stateName(Context context, int state) {
		// States are matched by value, not position, so the values array and the names array have
		// to keep the same order and length; an unknown state shows its number.
		int[] values = context.getResources().getIntArray(R.array.salesBill_state_values);
		for (int i = 0; i < values.length; i++) {
			if (values[i] == state) {
				return context.getResources().getStringArray(R.array.salesBill_state_names)[i];
			}
		}
		return "" + state;
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mOrders.size();
		}

		@Override
		public Object getItem(int position) {
			return mOrders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// New rows are inflated only when there is no view to reuse; every field below is
				// written again, so a reused row keeps no earlier order's text.
				convertView = mInflater.inflate(R.layout.sales_bill_item, null);
			}
			ContentValues order = mOrders.get(position);
			Context context = convertView.getContext();
			((TextView) convertView.findViewById(R.id.salesBillItem_orderid)).setText(order.getAsString("so_orderid"));
			((TextView) convertView.findViewById(R.id.salesBillItem_time)).setText(order.getAsString("so_addtime"));
			((TextView) convertView.findViewById(R.id.salesBillItem_type)).setText(typeName(context, order.getAsInteger("so_ordertype")));
			((TextView) convertView.findViewById(R.id.salesBillItem_state)).setText(stateName(context, order.getAsInteger("so_state")));
			((TextView) convertView.findViewById(R.id.salesBillItem_total)).setText(
					context.getString(R.string.tv_money_sign) + " " + formatDouble(order.getAsDouble("so_totalprice")));
			return convertView;
		}
	}
}
