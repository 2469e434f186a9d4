/*
 * Builds a sales report over completed orders in a date range, either one row per day or one row
 * per month. ReportTop callbacks and startup read the date fields and then start MyAsyncTask. In
 * the background, getIntegral sums "scorefee" values from order memos, and QueryDaySell runs a
 * grouped SQL query into the shared Data list while adding up totals in fields. onPostExecute
 * binds Data to the list, shows the totals, and calls init() to zero the totals for the next run.
 * The isDestroy flag stops work and view updates once the view is torn down.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.sql.SalesDataSql;

import org.json.JSONException;
import org.json.JSONObject;

public class SalesData extends Fragment implements
		ReportTop.OnReportTopSelectedListener {
	private DatabaseHelper dh = null;
	private EditText vStartTime, vEndTime, vYear, vMonth, vMonthEnd;
	private ListView sales_listview;
	/**
	 * One map per grouped row, keyed by column name plus "maolilvs". QueryDaySell fills it on the
	 * background thread, and MyAdatper reads it by position.
	 */
	private ArrayList<HashMap<String, String>> Data = new ArrayList<HashMap<String, String>>();
	private boolean isDestroy = false;
	private MyAdatper adapter = null;
	private TextView _Allpurchase_money, _Allsell_money, _Allsell_maoli,
			_Allsell_number;
	/**
	 * These accumulate across all rows of one query. They rely on init() having zeroed them after
	 * the previous task's onPostExecute.
	 */
	private double allSell = 0.0, allPurchase = 0.0, allMaoli = 0.0;
	private int allNumber = 0;
	/**
	 * The time suffixes make the range cover whole days. year, frist and last build the monthly
	 * bounds; frist and last are fixed to "01" and "31".
	 */
	private String StartDate = "", StartTime = " 00:00:00", EndDate = "",
			EndTime = " 23:59:59", SMonthly = "", year = "2014-", last = "31",
			frist = "01", EMonthly = "";
	private static final int DEFAULT = 0;
	private static final int MONTHLY = 2;
	/**
	 * Running sum of scorefee from the order memos. It is subtracted from allSell after the query.
	 */
	private double Integral = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View infView = inflater.inflate(R.layout.sales_data, container, false);
		return infView;
	}

	/**
	 * initView must run before getTime, because getTime reads the EditTexts that initView looks
	 * up. initData then starts the first daily query.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ReportTop reportTop = new ReportTop(getActivity());
		reportTop.setListener(this);
		initView();
		getTime();
		initData();
	}

	public void initView() {
		vStartTime = (EditText) getActivity().findViewById(
				R.id.report_check_begin);
		vEndTime = (EditText) getActivity().findViewById(R.id.report_check_end);
		vYear = (EditText) getActivity().findViewById(R.id.report_check_year);
		vMonth = (EditText) getActivity().findViewById(R.id.report_check_month);
		vMonthEnd = (EditText) getActivity().findViewById(
				R.id.report_check_month_end);
		sales_listview = (ListView) getActivity().findViewById(
				R.id.statement_sales_data_listview);
		_Allsell_number = (TextView) getActivity().findViewById(
				R.id.statement_sales_data_Allsell_number);
		_Allpurchase_money = (TextView) getActivity().findViewById(
				R.id.statement_sales_data_Allpurchase_money);
		_Allsell_maoli = (TextView) getActivity().findViewById(
				R.id.statement_sales_data_Allsell_maoli);
		_Allsell_money = (TextView) getActivity().findViewById(
				R.id.statement_sales_data_Allsell_money);
	}

	/**
	 * Clears Data and takes the day-range dates as typed. The time-of-day suffixes are added later
	 * when the SQL strings are built.
	 */
	public void getTime() {
		ClearData();
		StartDate = vStartTime.getText().toString();
		EndDate = vEndTime.getText().toString();
	}

	public void ClearData() {
		Data.clear();
	}

	/**
	 * Each part gets a trailing "-" so the parts can be joined. Year "2015" and month "03" give
	 * "2015-" and "03-". sendMessage(2) runs the MONTHLY query.
	 */
	public void getDate() {
		ClearData();
		year = vYear.getText().toString() + "-";
		SMonthly = vMonth.getText().toString() + "-";
		EMonthly = vMonthEnd.getText().toString() + "-";
		sendMessage(2);
	}

	public void sendMessage(int what) {
		new MyAsyncTask().execute(what);
	}

	public void initData() {
		sendMessage(DEFAULT);
	}

	/**
	 * Reads orders between StartDate 00:00:00 and EndDate 23:59:59 and adds each memo's scorefee
	 * into Integral. The window always comes from the day-range fields, in both daily and monthly
	 * mode.
	 */
	public void getIntegral() {
		String time = StartDate + StartTime;
		String eTime = EndDate + EndTime;
		Log.d("time", time);
		Log.d("etime", eTime);
		List<ContentValues> data = SalesDataSql.StartTime(getDh().getDb(),
				time, eTime);
		Log.d("data", data.toString());
		if (data.size() > 0) {
			if (data != null) {
				for (ContentValues i : data) {
					Log.d("memo", "[" + i.getAsString("so_memo") + "]");
					// so_memo holds JSON members without the enclosing braces
					String js = "{" + i.getAsString("so_memo") + "}";
					try {
						JSONObject obj = new JSONObject(js);
						Log.d("obj", obj.toString());
						// scorefee is read as a JSON string and then parsed. A memo without that
						// key throws JSONException, which is caught, so that order is skipped.
						double bb = Double.valueOf(obj.getString("scorefee"));
						Log.d("bb", bb + "");
						Integral = DoubleMethod.add(Integral, bb);
						Log.d("积分出来了", Integral + "");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Runs the query chosen by sign and turns each row into a map of formatted strings. It adds
	 * each row's sell, purchase, margin and quantity into the total fields. It then adjusts those
	 * totals, reverses Data and closes the cursor.
	 */
	public void QueryDaySell(int sign) {
		Cursor cursor = null;
		String sql = "";
		switch (sign) {
		case DEFAULT:
			// Keeps orders with state 200 and type 0 or 1 inside the inclusive day range, and
			// joins their detail lines. Grouping on the first 11 characters of sd_addtime, such as
			// "2014-05-03 ", gives one row per day. sqlEscapeString quotes and escapes each bound.
			sql ="select sd_prodname,sum(sd_paidprice*so_authdiscount*sd_sellamount) as sell_money,sum(sd_costprice*sd_sellamount) as purchase,sum((sd_paidprice*sd_sellamount)-(sd_costprice*sd_sellamount))as maoli,sum(sd_sellamount) as number,sd_addtime from(select * from DT_ProductSellOrder where so_addtime <="
							+ DatabaseUtils.sqlEscapeString(EndDate + EndTime)
							+ " and so_addtime >="
							+ DatabaseUtils.sqlEscapeString(StartDate + StartTime)
							+ " and so_state = 200 and (so_ordertype = 0 or so_ordertype = 1)),DT_ProductSellOrderDetail where so_orderid = sd_orderid group by substr(sd_addtime,1, 11)";
			break;
		case MONTHLY:
			// The bounds are compared as strings. With year "2014-", SMonthly "03-" and EMonthly
			// "06-", the range runs from "2014-03-01 00:00:00" to "2014-06-31 23:59:59". Day "31"
			// sorts after every real day, so the whole end month is included. Grouping on 7
			// characters, such as "2014-06", gives one row per month.
			sql = "select sd_prodname,sum(sd_paidprice*so_authdiscount*sd_sellamount) as sell_money,sum(sd_costprice*sd_sellamount) as purchase,sum((sd_paidprice*sd_sellamount)-(sd_costprice*sd_sellamount))as maoli,sum(sd_sellamount) as number,sd_addtime from(select * from DT_ProductSellOrder where so_addtime <="
					+ DatabaseUtils.sqlEscapeString(year + EMonthly + last
							+ EndTime)
					+ " and so_addtime >="
					+ DatabaseUtils.sqlEscapeString(year + SMonthly + frist
							+ StartTime)
					+ " and so_state = 200 and (so_ordertype = 0 or so_ordertype = 1)),DT_ProductSellOrderDetail where so_orderid = sd_orderid  group by substr(sd_addtime,1, 7) ";
			break;
		}
		cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();

			if (cursor.getColumnIndex("sd_prodname") != -1) {
				map.put("sd_prodname",
						cursor.getString(cursor.getColumnIndex("sd_prodname")));
			}
			double sell = 0;
			if (cursor.getColumnIndex("sell_money") != -1) {
				map.put(
						"sell_money",
						new DecimalFormat("0.00").format(cursor
								.getDouble(cursor.getColumnIndex("sell_money"))));
				sell = cursor.getDouble(cursor.getColumnIndex("sell_money"));
				// sell_money includes so_authdiscount, while the per-row maoli column is computed
				// without it.
				allSell += sell;
			}
			if (cursor.getColumnIndex("purchase") != -1) {
				map.put(
						"purchase",
						new DecimalFormat("0.00").format(cursor
								.getDouble(cursor.getColumnIndex("purchase"))));
				double purchase = cursor.getDouble(cursor
						.getColumnIndex("purchase"));
				allPurchase += purchase;
			}
			double maoli = 0;
			if (cursor.getColumnIndex("maoli") != -1) {
				map.put("maoli", new DecimalFormat("0.00")
						.format(cursor.getDouble(cursor.getColumnIndex("maoli"))) );
				maoli = cursor.getDouble(cursor.getColumnIndex("maoli"));
				allMaoli += maoli;
			}
			if (cursor.getColumnIndex("sd_addtime") != -1) {
				String str = (cursor.getString(cursor
						.getColumnIndex("sd_addtime")));
				// sd_addtime comes from one row of the group. "2014-05-03 10:22:01" becomes
				// "2014-05-03" in daily mode, and "2014-05" in monthly mode after also cutting at
				// the last "-".
				if (MONTHLY == sign) {
					str = str.substring(0, str.indexOf(" "));
					String ff = str.substring(0, str.lastIndexOf("-"));
					map.put("sd_addtime", ff);
				} else {
					str = str.substring(0, str.indexOf(" "));
					map.put("sd_addtime", str);
				}
			}
			if (cursor.getColumnIndex("number") != -1) {
				map.put("number",
						cursor.getString(cursor.getColumnIndex("number")));
				allNumber += cursor.getInt(cursor.getColumnIndex("number"));
			}
			// The margin percentage is truncated to an int. maoli 25.5 on sell 100 gives "25%". If
			// sell is 0, the double division yields NaN or Infinity, and the int cast turns these
			// into 0 or Integer.MAX_VALUE.
			double maolilvs = maoli / sell * 100;
			String s = (int) maolilvs + "";
			map.put("maolilvs", s + "%");
			Data.add(map);
		}
		// The headline totals differ from the row sums. Sales are reduced by the score deduction,
		// and the total margin is recomputed as sales minus cost. With sales 500, Integral 20 and
		// cost 300, the shown margin is 180.
		allSell -= Integral;
		Log.d("allSell", allSell + "");
		allMaoli = allSell - allPurchase;
		
		// Reverses the order in which the cursor returned the groups.
		Collections.reverse(Data);
		Log.d("数据。。。", Data.toString());
		if (cursor != null) {
			cursor.close();
		}
	}

	public void MonthlySell(String one, String two) {

	}

	/**
	 * Creates the helper lazily and reuses it for every query until the view is destroyed.
	 */
	private DatabaseHelper getDh() {
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(getActivity());
		}
		return dh;
	}

	/**
	 * Closes the underlying database first and then the helper.
	 */
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}

	/**
	 * Reads the fragment's Data list directly, so it always shows whatever QueryDaySell last left
	 * there.
	 */
	public class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdatper(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return Data.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.sales_data_item, null);
				holder._sell_time = (TextView) convertView
						.findViewById(R.id.sales_data_item_sell_time);
				holder._sell_money = (TextView) convertView
						.findViewById(R.id.sales_data_item_sell_money);
				holder._purchase = (TextView) convertView
						.findViewById(R.id.sales_data_item_purchase_money);
				holder._sell_maoli = (TextView) convertView
						.findViewById(R.id.sales_data_item_sell_maoli);
				holder._maolilv = (TextView) convertView
						.findViewById(R.id.sales_data_item_maolilv);
				holder._sell_number = (TextView) convertView
						.findViewById(R.id.sales_data_item_sell_number);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			holder._sell_time.setText(Data.get(position).get("sd_addtime"));
			holder._sell_money.setText(Data.get(position).get("sell_money"));
			holder._purchase.setText(Data.get(position).get("purchase"));
			holder._sell_maoli.setText(Data.get(position).get("maoli"));
			holder._maolilv.setText(Data.get(position).get("maolilvs"));
			holder._sell_number.setText(Data.get(position).get("number"));
			return convertView;
		}
	}

	private class Holder {
		private TextView _sell_time;
		private TextView _sell_money;
		private TextView _purchase;
		private TextView _sell_maoli;
		private TextView _maolilv;
		private TextView _sell_number;
	}

	/**
	 * Returns null when Data is empty, so onPostExecute sets a null adapter and the list shows
	 * nothing.
	 */
	public MyAdatper getInstance() {
		if (Data.size() > 0)
			if (Data != null) {
				adapter = new MyAdatper(getActivity());
				adapter.notifyDataSetChanged();
				return adapter;
			}
		return null;
	}

	public class MyAsyncTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// Once the view has been destroyed, the task returns -1 without querying, and
			// onPostExecute then leaves the views alone.
			if (isDestroy) {
				return -1;
			} else {
				getIntegral();
				QueryDaySell(params[0]);
				return params[0];
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (result != -1 && !isDestroy) {
				sales_listview.setAdapter(getInstance());
				_Allsell_maoli.setText(new DecimalFormat("0.00")
						.format(allMaoli) + "");
				_Allpurchase_money.setText(new DecimalFormat("0.00")
						.format(allPurchase) + "");
				_Allsell_money.setText(new DecimalFormat("0.00").format(allSell)
						+ "");
				_Allsell_number.setText(String.valueOf(allNumber));
			}
			// Runs after every task, including skipped ones, so the next query starts its totals
			// at zero.
			init();
		}
	}

	public void init() {
		allSell = 0.0;
		allMaoli = 0.0;
		allPurchase = 0.0;
		allNumber = 0;
		Integral = 0;
	}

	/**
	 * Monthly mode reads the year and month fields, and getDate starts the query. Any other type
	 * reloads the day range and runs the daily query.
	 */
	@Override
	public void onTypeSelected(int type) {
		if (type == MONTHLY) {
			getDate();
		} else {
			getTime();
			sendMessage(DEFAULT);
		}
		Log.d("onTypeSelected", type + "");
	}

	@Override
	public void onStartTimeSelected() {
		getTime();
		sendMessage(DEFAULT);
	}

	@Override
	public void onEndTimeSelected() {
		getTime();
		sendMessage(DEFAULT);
	}

	@Override
	public void onYearSelected() {
		getDate();
	}

	@Override
	public void onMonthSelected() {
		getDate();
	}

	private LSToast mToast;

	@Override
	public void onError(String mesg) {
		showTips(mesg);
	}

	private void showTips(String mesg) {
		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
	}

	/**
	 * Sets isDestroy so that a task still in flight does not write to views that are gone. It also
	 * cancels any tip toast still showing.
	 */
	@Override
	public void onDestroyView() {
		dbDestory(dh);
		if (mToast != null) {
			mToast.cancel();
		}
		isDestroy = true;
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Data is cleared and then dropped. MyAdatper and QueryDaySell reach this list only
		// through the field.
		if (Data != null) {
			ClearData();
			Data = null;
		}
	}
}
