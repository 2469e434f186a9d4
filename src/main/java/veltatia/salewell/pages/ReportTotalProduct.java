/*
 * Shows a per-day product report as a list of integer quantities with their sum above it. The
 * lifecycle binds the views and shows a progress panel until OnDataRequest delivers the rows. That
 * method stores the rows, computes the total inline on the calling thread, notifies the adapter
 * and reveals the list, without using a background task. The adapter reads the stored data field
 * directly.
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

import java.util.List;

public class ReportTotalProduct extends ReportDataRequest implements OnReportDatas{
	private ListView listView;
	private ListViewAdapter adapter;
	private RelativeLayout RN_progress;
	private TextView TP_allNumber;
	private List<ContentValues> data;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.report_product_data, container, false);
		return v;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView has to assign listView and RN_progress before hideSD_progress uses them. Both
		// come from the activity's view tree, which must already hold the layout inflated in
		// onCreateView.
		initView();
		hideSD_progress();
	}
	private void initView(){
		TP_allNumber=(TextView) getActivity().findViewById(R.id.TP_allNumber);
		listView=(ListView) getActivity().findViewById(R.id.listview);
		RN_progress=(RelativeLayout) getActivity().findViewById(R.id.TP_progress);
		TP_allNumber.setText("0");
		adapter=new ListViewAdapter(getActivity(), R.layout.report_product_data_item);
		listView.setAdapter(adapter);
	}
	/**
	 * Swaps the list for the progress panel; showSD_progress swaps them back.
	 */
	private void hideSD_progress(){
		listView.setVisibility(View.GONE);
		RN_progress.setVisibility(View.VISIBLE);
	}
	private void showSD_progress(){
		listView.setVisibility(View.VISIBLE);
		RN_progress.setVisibility(View.GONE);
	}
	@Override
	String ClassName() {
		return "ReportTotalProduct";
	}
	@Override
	public void OnDataRequest(List<ContentValues> data) {
		hideSD_progress();
		this.data=data;
		// On an empty result the total label is reset, otherwise it sums the days. The notify
		// below runs either way, so an empty list clears.
		if(data==null||data.size()<=0){
			showTips("没有记录");
			TP_allNumber.setText("0");
		}else{
			int all=0;
			// Adds each row's tp_totalamount as an int, so rows of 4 and 7 show 11. The sum is
			// never formatted with decimals.
			for(ContentValues row:data)all+=row.getAsInteger("tp_totalamount");
			TP_allNumber.setText(all+"");
		}
		adapter.notifyDataSetChanged();	
		showSD_progress();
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
			// Count and rows come straight from the fragment's data field, so replacing it and
			// then notifying the adapter updates the list.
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
				holder.SD_tv_saleTime = (TextView) convertView.findViewById(R.id.TP_tv_saleTime);
				holder.SD_tv_saleNumber=(TextView)convertView.findViewById(R.id.TP_tv_saleNumber);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ContentValues map=data.get(position);
			int num=map.getAsInteger("tp_totalamount");			
			holder.SD_tv_saleTime.setText(map.getAsString("tp_statdate"));
			holder.SD_tv_saleNumber.setText(num+"");		
			return convertView;
		}	
		class ViewHolder {
			LinearLayout layout;
			TextView SD_tv_saleTime;	
			TextView SD_tv_saleNumber;
			TextView SD_tv_saleMoney;
		}
	}
}
