/*
 * Lists dated stock totals for the shop selected in Staff. onActivityCreated finds the views,
 * attaches the adapter, labels the shop and shows the progress view. OnDataRequest stores the rows
 * and refreshes the adapter synchronously, without background work. The adapter reads the shared
 * data field directly.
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

import veltatia.salewell.libs.Function;

public class Reserve extends ReportDataRequest implements OnReportDatas {
	private TextView reserve_select_shopname; 				 // 展示店铺名称  
	private ListView listview;
	private ListViewAdapter adapter;						 // Adapter
	private RelativeLayout Report_progress;					 // 正在读取进度展示  
	/**
	 * Shared by OnDataRequest and the adapter; each row is read by tw_statdate and
	 * tw_totalamount2.
	 */
	private List<ContentValues> data;						 // 数据集

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reserve, container, false); 
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The list stays hidden until the first OnDataRequest.
		hideSD_progress();
	} 
	private void initView(){
		reserve_select_shopname = (TextView)getActivity().findViewById(R.id.reserve_select_shopname);
		listview = (ListView)getActivity().findViewById(R.id.listview);
		Report_progress = (RelativeLayout)getActivity().findViewById(R.id.Reserve_progress);
		adapter = new ListViewAdapter(getActivity(), R.layout.reserve_item);
		listview.setAdapter(adapter);
		
		// The shop id goes into the label's tag and the name into its text, both read from Staff
		// only when the view is built.
		reserve_select_shopname.setTag(Staff.SELECT_SHOP_ID); 
		reserve_select_shopname.setText(Staff.SELECT_SHOP_NAEM);
	}

	/**
	 * 显示进度条，隐藏数据
	 */
	private void hideSD_progress(){
		listview.setVisibility(View.GONE);
		Report_progress.setVisibility(View.VISIBLE);
	}
	/**
	 * 隐藏进度条，显示数据
	 */
	private void showSD_progress(){
		listview.setVisibility(View.VISIBLE);
		Report_progress.setVisibility(View.GONE);
	}
	@Override
	String ClassName() {
		return "Reserve";
	}

	@Override
	public void OnDataRequest(List<ContentValues> data) {
		// The hide and show calls run back to back in this one call. The list always ends up
		// visible, even when empty, and the tip follows.
		hideSD_progress();
		this.data = data;
		adapter.notifyDataSetChanged();
		showSD_progress();
		if(data == null || data.size() <= 0){
			showTips("\u6ca1\u6709\u8bb0\u5f55");
		} 
	}
	class ListViewAdapter extends BaseAdapter{
		private Context context;
		private int layoutId;

		public ListViewAdapter(Context context , int layoutId) {
			this.context = context;
			this.layoutId = layoutId;
		}

		@Override
		public int getCount() {
			// A count of 0 while data is null lets the list render before any result.
			return data != null ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// This returns the position itself, not the row, so code that needs a row must index
			// data.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			// A new row view is inflated and its children cached in the tag; recycled views reuse
			// that holder.
			if(convertView == null){
				holder = new ViewHolder();
				LayoutInflater inflater = LayoutInflater.from(context);
				convertView = inflater.inflate(layoutId, null); 

				holder.item_layout = (LinearLayout)convertView.findViewById(R.id.item_layout); 
				holder.reserve_item_tv_time 			= (TextView)convertView.findViewById(R.id.reserve_item_tv_time);
				holder.reserve_item_tv_store_number  	= (TextView)convertView.findViewById(R.id.reserve_item_tv_store_number);

				convertView.setTag(holder);
			}else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// getView relies on getCount matching data.size(); the quantity is formatted by
			// Function.getFormatAmount.
			ContentValues cv = data.get(position); 
			double num = cv.getAsDouble("tw_totalamount2"); 
			
			holder.reserve_item_tv_time.setText(cv.getAsString("tw_statdate")); 
			holder.reserve_item_tv_store_number.setText(Function.getFormatAmount(num)); 

			return convertView;
		}

		/**
		 * getView fills only item_layout, reserve_item_tv_time and reserve_item_tv_store_number;
		 * the other fields stay null.
		 */
		class ViewHolder{
			LinearLayout item_layout;
			TextView reserve_item_tv_time;			// 时间
			TextView reserve_item_tv_store_number; // 库存总量
			TextView reserve_item_tv_barcode ;
			TextView reserve_item_tv_product_name;
			TextView reserve_item_tv_purchase_price;
			TextView reserve_item_tv_sell_price;
			TextView reserve_item_tv_sell_number;
		}

	}
}
