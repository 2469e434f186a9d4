/*
 * Shows per-date sales rows with a quantity total and an amount total above them.
 * onActivityCreated looks up the views, zeroes the total labels, attaches the adapter and leaves
 * the list hidden behind a progress view. When OnDataRequest receives a non-empty list, it stores
 * it and runs a background task that sums both columns; onPostExecute then refreshes the list,
 * shows the totals and reveals the list. The data field is shared by the adapter, the summing step
 * and OnDataRequest, and the totals are written in the background and read back on completion.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;

/**
 * 总销售情况
 */
public class ReportTotalSale extends ReportDataRequest implements OnReportDatas {

	private TextView Report_allNumber, Report_allMoeny; 		// 总数量，总金额
	private ListView listView;								// ListView
	private ListViewAdapter adapter;						// Adapter
	/**
	 * Rows currently shown, replaced on each OnDataRequest; each row is read by ts_statdate,
	 * ts_totalamount2 and ts_totalprice.
	 */
	private List<ContentValues> data;						// 数据集 
	/**
	 * Totals are reset only when countNumberAndMoney has rows to sum, so an empty result leaves
	 * the old sums in these fields while the labels show 0.
	 */
	private double allNumber = 0.00;						// 计算总数
	private double allSale = 0.00;							// 计算总金额
	private RelativeLayout Report_progress;					// 正在读取进度展示

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.report_sale_data, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be looked up before hideSD_progress touches listView and Report_progress; the
		// list stays hidden until data arrives.
		initView();
		hideSD_progress();
	} 

	private void initView(){ 
		// Lookups go through the activity, so these ids must resolve somewhere in the activity's
		// whole view tree.
		Report_allNumber = (TextView)getActivity().findViewById(R.id.TS_allNumber);
		Report_allMoeny = (TextView)getActivity().findViewById(R.id.TS_Moeny);
		listView = (ListView)getActivity().findViewById(R.id.listview);
		Report_progress = (RelativeLayout)getActivity().findViewById(R.id.TS_progress);
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		adapter = new ListViewAdapter(getActivity(), R.layout.report_sale_data_item);
		listView.setAdapter(adapter);
	}
	
	/**
	 * 显示进度条，隐藏数据
	 */
	private void hideSD_progress(){
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏进度条，显示数据
	 */
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	/**
	 * 计算总数量，总金额
	 */
	private void countNumberAndMoney(){
		List<ContentValues> rows = data;
		// On null or empty input the totals are left untouched; otherwise both restart from zero
		// so repeated calls don't accumulate.
		if(rows == null || rows.size() <= 0){return;}
		allNumber = 0.00;
		allSale = 0.00;
		for(int i = 0 ;i<rows.size();i++){ 
			allNumber = DoubleMethod.add(allNumber, rows.get(i).getAsDouble("ts_totalamount2"));
			allSale = DoubleMethod.add(allSale, rows.get(i).getAsDouble("ts_totalprice"));
		}
	}
	
	@Override
	String ClassName() {
		return "ReportTotalSale";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		hideSD_progress();
		this.data = data;
		if(data != null && data.size() > 0){
			// A non-empty result is summed off the UI thread with job code 1, and the list stays
			// hidden until onPostExecute.
			new AsyncTask().execute(1);
		}else {
			// For a null or empty result, a tip is shown, the labels are zeroed, and the adapter
			// is refreshed so getCount returns 0. The list is revealed at once.
			showTips("\u6ca1\u6709\u8bb0\u5f55");
			Report_allNumber.setText("0");
			Report_allMoeny.setText("0.00");
			adapter.notifyDataSetChanged();
			showSD_progress();
		}
	} 

	/**
	 * params[0] picks the job, and the returned Bundle's "what" tells onPostExecute which UI
	 * update to apply.
	 */
	private class AsyncTask extends android.os.AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd = new Bundle();
			// Once isDestroy is set, nothing is computed and the Bundle has no "what", so
			// onPostExecute takes the default branch.
			if (!isDestroy) {
				switch (params[0]) {
				case 1: /* 统计数量和金额 */
					bd.putInt("what", 1);
					countNumberAndMoney();
					break;
				default:break;
				}
			}
			return bd;
		}
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if (!isDestroy) {
				showSD_progress(); 
				// A missing key maps to -1, so a skipped job only reveals the list.
				int what = result.containsKey("what") ? result.getInt("what") : -1;
				switch (what) {
				case 1:
					// The list is refreshed together with the totals so both appear at the same
					// moment.
					adapter.notifyDataSetChanged();
					Report_allNumber.setText(Function.getFormatAmount(allNumber));
					// The amount always shows two decimals, e.g. 12.5 becomes "12.50".
					Report_allMoeny.setText(new DecimalFormat("0.00").format(allSale));
					break;
				default:break;
				}
			}
		} 
	}

	/**
	 * Reads the outer data field directly; getItem returns the position rather than the row.
	 */
	class ListViewAdapter extends BaseAdapter {
		private Context context;
		private int layoutId;

		public ListViewAdapter(Context context,int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			if(data != null){
				return data.size();
			}else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflate and find children only for a new row view, caching them in the tag; recycled
			// views reuse the cached holder.
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);

				holder.layout = (LinearLayout) convertView.findViewById(R.id.layout);
				holder.Report_tv_saleTime = (TextView) convertView.findViewById(R.id.TS_tv_saleTime);
				holder.Report_tv_saleNumber = (TextView) convertView.findViewById(R.id.TS_tv_saleNumber);
				holder.Report_tv_saleMoney = (TextView) convertView.findViewById(R.id.TS_tv_saleMoney);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			} 
			
			ContentValues map = data.get(position);
			double num = map.getAsDouble("ts_totalamount2");
			double money = map.getAsDouble("ts_totalprice");
			
			holder.Report_tv_saleTime.setText(map.getAsString("ts_statdate")); 
			holder.Report_tv_saleNumber.setText(Function.getFormatAmount(num));
			// MoneyS is placed before the two-decimal amount, e.g. 8 becomes MoneyS followed by
			// "8.00".
			holder.Report_tv_saleMoney.setText(MoneyS + new DecimalFormat("0.00").format(money));

			return convertView;
		}

		@SuppressWarnings("unused")
		class ViewHolder {
			LinearLayout layout;
			TextView Report_tv_saleTime;				// 时间
			TextView Report_tv_saleNumber;				// 数量
			TextView Report_tv_saleMoney;				// 金额
		} 
	}
}
