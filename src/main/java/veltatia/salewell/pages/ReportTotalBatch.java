/*
 * Shows a per-day batch report as a list with quantity and money totals above it.
 * onActivityCreated binds the views and shows the progress panel until OnDataRequest receives the
 * rows. A non-empty result is stored in the data field, summed by a background AsyncTask, and then
 * onPostExecute refreshes the adapter and the total labels. An empty or null result resets the
 * labels at once. The adapter reads the same data field the task sums.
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

public class ReportTotalBatch extends ReportDataRequest implements OnReportDatas{
	private ListView listView;
	private ListViewAdapter adapter;
	private RelativeLayout Report_progress;
	private TextView Report_allNumber;
	private TextView Report_allMoeny;
	/**
	 * Totals written by countNumberAndMoney on the background thread and read by onPostExecute;
	 * the empty-result path never touches them.
	 */
	private double allNumber=0;
	private double allSale=0;
	private List<ContentValues> data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.report_batch_data, container, false);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must come first: it assigns listView and Report_progress, which hideSD_progress
		// dereferences. The lookups go through the activity, so the layout inflated in
		// onCreateView must already be attached.
		initView();
		hideSD_progress();
	}
	private void initView(){
		Report_allNumber=(TextView) getActivity().findViewById(R.id.TB_allNumber);
		Report_allMoeny=(TextView)getActivity().findViewById(R.id.TB_Moeny);
		listView=(ListView) getActivity().findViewById(R.id.listview);
		Report_progress=(RelativeLayout) getActivity().findViewById(R.id.BT_progress);
		Report_allNumber.setText("0");
		Report_allMoeny.setText("0.00");
		adapter=new ListViewAdapter(getActivity(), R.layout.report_batch_data_item);
		listView.setAdapter(adapter);
	}
	/**
	 * Hides the list and shows the progress panel; showSD_progress does the reverse.
	 */
	private void hideSD_progress(){
		listView.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	/**
	 * Adds tb_totalamount2 and tb_totalprice into locals with DoubleMethod.add and writes the
	 * fields only after the loop. For rows (3, 10) and (2.5, 4.25) that gives allNumber 5.5 and
	 * allSale 14.25. Null or empty data returns early and leaves the old totals.
	 */
	private void countNumberAndMoney(){
		List<ContentValues> data=this.data;
		if(data==null||data.size()<=0)return;
		double number=0,sale=0;
		for (int j = 0; j < data.size(); j++) {
			number=DoubleMethod.add(number,data.get(j).getAsDouble("tb_totalamount2"));
			sale=DoubleMethod.add(sale,data.get(j).getAsDouble("tb_totalprice"));
		}
		allNumber=number;allSale=sale;
	}
	@Override
	String ClassName() {
		return "ReportTotalBatch";
	}
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		hideSD_progress();
		this.data=data;
		// No task runs on this path, so the labels are reset here. notifyDataSetChanged makes
		// getCount return 0, which clears any earlier rows.
		if(data==null||data.size()<=0){
			showTips("没有记录");
			Report_allNumber.setText("0");
			Report_allMoeny.setText("0.00");
			adapter.notifyDataSetChanged();
			showSD_progress();
			return;
		}
		// The argument 1 is the tag doInBackground switches on; any other value leaves the bundle
		// without a what key.
		new AsyncTask().execute(1);
	}
	private class AsyncTask extends android.os.AsyncTask<Integer,Integer,Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd=new Bundle();
			// Once the fragment is destroyed, the empty bundle makes onPostExecute read what as -1
			// and skip the update.
			if(isDestroy)return bd;
			switch (params[0]) {
			case 1:
				bd.putInt("what", 1);
				countNumberAndMoney();
				break;
			}
			return bd;
		}
		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			if(isDestroy)return;
			showSD_progress();
			// A missing key maps to -1, so only a bundle tagged 1 refreshes the list and labels.
			// The 0.00 pattern shows 14.25 as 14.25 and 5 as 5.00.
			int what=result.containsKey("what")?result.getInt("what"):-1;
			switch (what) {
			case 1:
				adapter.notifyDataSetChanged(); 
				Report_allNumber.setText(Function.getFormatAmount(allNumber)); 
				Report_allMoeny.setText(new DecimalFormat("0.00").format(allSale)+""); 
				break;
			}
		}
	}
	class ListViewAdapter extends BaseAdapter{
		private Context context;
		private int layoutId;	
		public ListViewAdapter(Context context,int LayoutId) {
			this.context = context;
			this.layoutId=LayoutId;
		}	
		@Override
		public int getCount() {
			return data!=null?data.size():0;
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
			final ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null);
				holder.layout = (LinearLayout)convertView.findViewById(R.id.layout);
				holder.Report_tv_saleTime = (TextView) convertView.findViewById(R.id.TB_tv_saleTime);
				holder.Report_tv_saleNumber=(TextView)convertView.findViewById(R.id.TB_tv_saleNumber);
				holder.Report_tv_saleMoney=(TextView)convertView.findViewById(R.id.TB_tv_saleMoney);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues map=data.get(position);
			double num=map.getAsDouble("tb_totalamount2");
			double money=map.getAsDouble("tb_totalprice");				
			holder.Report_tv_saleTime.setText(map.getAsString("tb_statdate"));
			holder.Report_tv_saleNumber.setText(Function.getFormatAmount(num));
			holder.Report_tv_saleMoney.setText(MoneyS+new DecimalFormat("0.00").format(money) + "");			
			return convertView;
		}	
		class ViewHolder {
			LinearLayout layout;
			TextView Report_tv_saleTime;	
			TextView Report_tv_saleNumber;
			TextView Report_tv_saleMoney;
		}
	}
}
