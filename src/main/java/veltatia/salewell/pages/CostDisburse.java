/*
 * Shows a cost and disbursement report as a fragment, with totals and a per-product list read from
 * the local database. A ReportTop callback or the initial load calls getTimes to read the date
 * filters from the host activity's fields, then sendMessage starts MyAsyncTask with a mode. The
 * task runs QueryDayCost off the UI thread. onPostExecute then has Default copy the results into
 * the totals and Data, ChangeUi displays them and init resets the totals. Fields shared between
 * these steps carry the filters, the query results and the isDestroy flag that lets late tasks
 * skip their work.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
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
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.sql.CostsSql;

public class CostDisburse extends Fragment implements
		ReportTop.OnReportTopSelectedListener {
	/**
	 * Mode codes passed through sendMessage and the task: DEFAULT queries by day range and MONTH
	 * by month range. MONTH equals the type value 2 checked in onTypeSelected.
	 */
	private static final int DEFAULT = 0;
	private static final int MONTH = 2;
	private TextView _All_fee, _Allpurchase_money, _Allpurchase_number;
	private ListView _disburse_listview;
	private EditText vStartTime, vEndTime, vYear, vMonth, vMonthEnd;
	private double allPurchase = 0, allfee = 0;
	private int allNumber = 0;
	private String StartDate = "";
	private String EndDate = "";
	private String SMonthly = "";
	private String year = "2014-";
	private String EMonthly = "";
	private LSToast mToast;
	private boolean isDestroy = false;

	private MyAdatper adapter = null;
	private List<ContentValues> listByDay = null, listByMonth = null;
	private ContentValues totalByDay = null, totalByMonth = null;
	/**
	 * Rows bound to the list adapter. After a load it is the same object as listByDay or
	 * listByMonth, so ClearData empties that query list too.
	 */
	private List<ContentValues> Data = new ArrayList<ContentValues>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.cost_disburse, container, false);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// This fragment becomes the ReportTop listener, and its callbacks below drive every reload
		// after the first.
		ReportTop reportTop = new ReportTop(getActivity());
		reportTop.setListener(this);
		initView();
		// getTimes must run before the first load because QueryDayCost reads the date fields it
		// fills.
		getTimes();
		initData();
	}

	public void initView() {
		vStartTime = (EditText) getActivity().findViewById(R.id.report_check_begin);
		vEndTime = (EditText) getActivity().findViewById(R.id.report_check_end);
		vYear = (EditText) getActivity().findViewById(R.id.report_check_year);
		vMonth = (EditText) getActivity().findViewById(R.id.report_check_month);
		vMonthEnd = (EditText) getActivity().findViewById(R.id.report_check_month_end);

		_disburse_listview = (ListView) getActivity().findViewById(
				R.id.statement_cost_disburse_listview);

		_Allpurchase_number = (TextView) getActivity().findViewById(
				R.id.statement_cost_disburse_Allsell_number);
		_Allpurchase_money = (TextView) getActivity().findViewById(
				R.id.statement_cost_disburse_Allpurchase_money);
		_All_fee = (TextView) getActivity().findViewById(
				R.id.statement_cost_disburse_All_fee);
	}

	public void initData() {
		sendMessage(DEFAULT);
	}

	public void ClearData() {
		Data.clear();
	}

	public void sendMessage(int what) {
		new MyAsyncTask().execute(what);
	}

	public void init() {
		allfee = 0;
		allPurchase = 0;
		allNumber = 0;
	}

	public void getTimes() {
		ClearData();
		StartDate = vStartTime.getText().toString();
		// Dashes are stripped so a field like "2014-03-05" is queried as "20140305".
		StartDate = StartDate.replace("-", "");
		EndDate = vEndTime.getText().toString();
		EndDate = EndDate.replace("-", "");
		Log.d("开始时间", StartDate);
		Log.d("结束时间", EndDate);
		year = vYear.getText().toString();
		SMonthly = vMonth.getText().toString();
		EMonthly = vMonthEnd.getText().toString();
		Log.d("年份", year);
		Log.d("开始月份", SMonthly);
		Log.d("结束月份", EMonthly);
	}
	
	/**
	 * 查询按天开支 、 按月开支
	 * @param sign
	 */
	public void QueryDayCost(int sign){
		// Runs on the AsyncTask's background thread with a new helper each time, and that helper
		// is closed at the end of the call.
		DatabaseHelper dh = getDh();
		if (sign == DEFAULT) {
			totalByDay = CostsSql.queryTatalByDay(dh.getDb(), StartDate, EndDate);
			Log.i("CostsSql", "queryTatalByDay = " + totalByDay);
			listByDay = CostsSql.queryListByDay(dh.getDb(), StartDate, EndDate);
			Log.i("CostsSql", "queryListByDay = " + listByDay);
		} else if (sign == MONTH) {
			// Month bounds are the year text joined directly to the month text, so year "2014" and
			// month "03" give "201403".
			listByMonth = CostsSql.queryListByMonth(dh.getDb(),String.valueOf(year) + SMonthly, String.valueOf(year)+ EMonthly);
			Log.i("CostsSql", "queryListByMonth = " + listByMonth);
			totalByMonth = CostsSql.queryTatalByMonth(dh.getDb(), String.valueOf(year)+ SMonthly, String.valueOf(year)+ EMonthly);
			Log.i("CostsSql", "queryTatalByMonth = " + totalByMonth);
		} 
		dbDestory(dh);
	}

	/**
	 * 初始化数据
	 */
	public void Default(int count) {
		if (count == DEFAULT) {
			// Totals and rows are taken only when both the total and the list are non-empty.
			// Otherwise the totals stay at the zeros set by init, and Data stays empty after
			// getTimes cleared it.
			if (totalByDay.size() > 0 && listByDay.size() > 0) {
				allNumber = totalByDay.getAsInteger("pp_buyamount");
				allPurchase = totalByDay.getAsDouble("pp_buyprice");
				allfee = totalByDay.getAsDouble("wh_buyprice");
				Data = listByDay;
			}
		} else if (count == MONTH) {
			if (listByMonth.size() > 0 && totalByMonth.size() > 0) {
				allNumber = totalByMonth.getAsInteger("pp_buyamount");
				allPurchase = totalByMonth.getAsDouble("pp_buyprice");
				allfee = totalByMonth.getAsDouble("wh_buyprice");
				Data = listByMonth;
			}
		} 
	}

	/**
	 * 获取到数据后,改变界面
	 */
	public void ChangeUi() {
		// "0.00" always shows two decimals, so 12.5 is shown as "12.50".
		_All_fee.setText(new DecimalFormat("0.00").format(allfee));
		_Allpurchase_money.setText(new DecimalFormat("0.00").format(allPurchase));
		_Allpurchase_number.setText(String.valueOf(allNumber));
		// When there are no rows, getInstance returns null, and the list is left with no adapter
		// and shows nothing.
		_disburse_listview.setAdapter(getInstance());
	}
	
	private DatabaseHelper getDh() {
		return new DatabaseHelper(getActivity());
	}
	/**
	 * ListView的适配器
	 * 
	 * @return
	 */
	public MyAdatper getInstance() {
		// A new adapter is built for each load, and it reads Data directly.
		if (Data.size() > 0 && Data != null) {
			adapter = new MyAdatper(getActivity());
			adapter.notifyDataSetChanged();
			return adapter;
		} 
		return null;
	}
	
	/**
	 * The toast is kept in mToast so onDestroyView can cancel it.
	 */
	private void showTips(String mesg) {
		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
	}

	@Override
	public void onTypeSelected(int type) {
		// Type 2 switches to the monthly query; any other type uses the day range.
		if (type == 2) {
			getTimes();
			sendMessage(MONTH);
		} else {
			getTimes();
			sendMessage(DEFAULT);
		}
		Log.d("onTypeSelected", type + "");
	}

	@Override
	public void onStartTimeSelected() {
		getTimes();
		sendMessage(DEFAULT);
	}

	@Override
	public void onEndTimeSelected() {
		getTimes();
		sendMessage(DEFAULT);
	}

	@Override
	public void onYearSelected() {
		getTimes();
		sendMessage(MONTH);
	}

	@Override
	public void onMonthSelected() {
		getTimes();
		sendMessage(MONTH);
	}

	@Override
	public void onError(String mesg) {
		showTips(mesg);
	}

	/* 
	 * 关闭数据库
	 */
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}

	@Override
	public void onDestroyView() {
		if(mToast != null ){
			mToast.cancel();
		}
		// Flags later tasks so doInBackground skips the query and onPostExecute skips all UI
		// updates.
		isDestroy = true;
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(Data !=null){
			ClearData();
			Data = null;
		}
	}

	/**
	 * 异步加载数据
	 * 
	 */
	public class MyAsyncTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// -1 is the sentinel for "view destroyed, no query run", and onPostExecute checks for
			// it.
			if(isDestroy){
				return -1;
			}
			QueryDayCost(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(result != -1 && !isDestroy){
				Default(result);
				ChangeUi();
			}
			// Resetting the totals after every result means the next load starts from zero. That
			// is why an empty query shows 0 totals.
			init();
		}
	}

	public class MyAdatper extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdatper(Context context) {
			this.mInflater = LayoutInflater.from(context);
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
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.cost_disburse_item,
						null);
				holder._sell_name = (TextView) convertView
						.findViewById(R.id.cost_data_item_store_name);
				holder._purchase_money = (TextView) convertView
						.findViewById(R.id.cost_data_item_purchase_money);
				holder._purchase_number = (TextView) convertView
						.findViewById(R.id.cost_data_item_purchase_number);
				holder._purchase_count = (TextView) convertView
						.findViewById(R.id.cost_data_item_purchase_count);
				holder._store = (TextView) convertView
						.findViewById(R.id.cost_data_item_now_store);
				holder._selector_fee = (TextView) convertView
						.findViewById(R.id.cost_data_item_selector_fee);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// Product names longer than 7 characters are cut to their first 7 plus "...", so a
			// 10-character name shows 7 characters and then the dots.
			String str = Data.get(position).getAsString("pp_prodname")
					.toString();
			if (Data.get(position).getAsString("pp_prodname").toString()
					.length() > 7) {
				str = str.substring(0, 7) + "...";
			}
			holder._sell_name.setText(str);
			holder._purchase_number.setText(Data.get(position)
					.getAsInteger("pp_buyamount").toString());
			holder._purchase_money.setText(new DecimalFormat("0.00")
					.format(Data.get(position).getAsDouble("pp_buyprice")));
			holder._purchase_count.setText(Data.get(position)
					.getAsInteger("pp_buycount").toString());
			holder._store.setText(Data.get(position)
					.getAsInteger("wh_reserve").toString());
			holder._selector_fee.setText(new DecimalFormat("0.00")
					.format(Data.get(position).getAsDouble("wh_buyprice")));
			return convertView;
		}
	}

	/**
	 * Caches one row's text views in the row's tag, so recycled rows skip the findViewById
	 * lookups.
	 */
	private class Holder {
		private TextView _sell_name, _purchase_number, _purchase_money,
				_purchase_count, _store, _selector_fee;
	}
}
