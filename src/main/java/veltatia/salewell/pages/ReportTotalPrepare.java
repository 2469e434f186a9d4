/*
 * Shows a per-day prepare report in which each row has a quantity with a direction, plus a single
 * quantity total. The lifecycle binds the views and shows a progress panel. OnDataRequest keeps
 * the rows and either resets the total for an empty result or starts an AsyncTask. That task sums
 * tp_totalamount2 in the background, and onPostExecute then refreshes the list and the total
 * label. There is no money total, although each row still shows its price.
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

public class ReportTotalPrepare extends ReportDataRequest implements OnReportDatas{
	private ListView listView;
	private ListViewAdapter adapter;
	private RelativeLayout Report_progress;
	private TextView Report_allNumber;
	/**
	 * Sum of tp_totalamount2 over all rows, computed in the background and shown by onPostExecute.
	 */
	private double allNumber=0;
	private List<ContentValues> data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.report_prepare_data, container, false);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The views must be assigned by initView before hideSD_progress makes them visible or
		// gone. They are looked up through the activity, so the layout inflated in onCreateView
		// must be attached.
		initView();
		hideSD_progress();
	}
	private void initView(){
		Report_allNumber=(TextView) getActivity().findViewById(R.id.TPP_allNumber);
		listView=(ListView) getActivity().findViewById(R.id.listview);
		Report_progress=(RelativeLayout) getActivity().findViewById(R.id.TPP_progress);
		Report_allNumber.setText("0");
		adapter=new ListViewAdapter(getActivity(), R.layout.report_prepare_data_item);
		listView.setAdapter(adapter);
	}
	/**
	 * Shows the progress panel in place of the list while rows are awaited.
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
	 * Resets allNumber and adds every row's tp_totalamount2 as is; tp_io plays no part in the
	 * total. For an in row of 3 and an out row of 2 the total is 5, while the rows show +3 and -2.
	 * Null or empty data returns before the reset.
	 */
	private void countNumberAndMoney(){
		if(data==null||data.size()<=0)return;
		allNumber=0;
		for (int j = 0; j < data.size(); j++) {
			allNumber=DoubleMethod.add(allNumber,data.get(j).getAsDouble("tp_totalamount2"));
		}
	}
	@Override
	String ClassName() {
		return "ReportTotalPrepare";
	}
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		hideSD_progress();
		this.data=data;
		// On an empty result the task is skipped. The total is reset to 0 here, and notifying the
		// adapter clears the list because getCount becomes 0.
		if(data==null||data.size()<=0){
			showTips("没有记录");
			Report_allNumber.setText("0");
			adapter.notifyDataSetChanged();
			showSD_progress();
			return;
		}
		new AsyncTask().execute(1);
	}
	private class AsyncTask extends android.os.AsyncTask<Integer,Integer,Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bd=new Bundle();
			// After destruction the bundle stays empty, and onPostExecute reads what as -1.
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
			// Stops before touching any view of a destroyed fragment.
			if(isDestroy)return;
			showSD_progress();
			int what=result.containsKey("what")?result.getInt("what"):-1;
			switch (what) {
			case 1:
				adapter.notifyDataSetChanged(); 
				Report_allNumber.setText(Function.getFormatAmount(allNumber)); 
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
			// Counts the fragment's data field directly, so no copy of the rows needs to be kept
			// in sync.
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
				holder.Report_tv_saleTime = (TextView) convertView.findViewById(R.id.TPP_tv_saleTime);
				holder.Report_tv_saleNumber=(TextView)convertView.findViewById(R.id.TPP_tv_saleNumber);
				holder.Report_tv_saleMoney=(TextView)convertView.findViewById(R.id.TPP_tv_saleMoney);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues map=data.get(position);
			double num=map.getAsDouble("tp_totalamount2");
			double money=map.getAsDouble("tp_totalprice");				
			holder.Report_tv_saleTime.setText(map.getAsString("tp_statdate"));
			// tp_io == 1 marks an incoming quantity, anything else an outgoing one
			if(map.getAsInteger("tp_io")==1){
				holder.Report_tv_saleNumber.setText("+"+Function.getFormatAmount(num));
			}else{
				holder.Report_tv_saleNumber.setText("-"+Function.getFormatAmount(num));
			}
			holder.Report_tv_saleMoney.setText(new DecimalFormat("0.00").format(money) + "");			
			return convertView;
		}	
		class ViewHolder {
			LinearLayout layout;
			TextView Report_tv_saleTime;	
			TextView Report_tv_saleNumber;//销售数量
			TextView Report_tv_saleMoney;
		}
	}
}
