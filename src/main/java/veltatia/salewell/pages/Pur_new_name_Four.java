/*
 * Lists the product names filed directly under one category id taken from the fragment arguments,
 * without looking at child categories. onActivityCreated starts MyAsyncTask, whose doInBackground
 * fills a fresh DataThree through getClassNameAll. onPostExecute then binds a new ClassNameAdapter
 * on the main thread. Tapping a row greys it and passes 5, the product name, false and the product
 * code to the host activity through OnItemListviewListener.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.OnItemListviewListener;

/**
 * 如果大类没有子类,直接显示本商店下所有的支类商品
 *
 */
public class Pur_new_name_Four extends Fragment {
	
	private ListView lv;
	private ClassNameAdapter nameAdapter;
	/**
	 * Replaced by a new list on every getClassNameAll call, so results never accumulate across
	 * loads.
	 */
	private List<HashMap<String, String>> DataThree;
	public DatabaseHelper dh = null;
	private String names = ""; // 点击某一项后返回名字
	private String id = ""; // 获取一级ID
	private OnItemListviewListener onitemlistener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.pur_new_names_search_classify_three, container, false);
		
		lv = (ListView) view.findViewById(R.id.pur_new_names_search_listView);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement OnItemListviewListener or this cast throws.
		onitemlistener = (OnItemListviewListener) getActivity();
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (!bundle.getString("id").equals("")) {
				id = bundle.getString("id");
				
				getFragmentNo2();
			}
		}
	}
	
	public void getFragmentNo2() {
		// Starts a new task on each call; "no4" is the only command doInBackground acts on.
		new MyAsyncTask().execute("no4");
	}
	
	public ClassNameAdapter getInstanceOf() {
		Log.d("DataThree...", DataThree.toString());
		
		// A fresh adapter is made for each load because DataThree is a new list each time. With no
		// products, the earlier adapter is returned, or null if there was none.
		if (DataThree != null && DataThree.size() > 0) {
			if (nameAdapter == null) {
				nameAdapter = new ClassNameAdapter(getActivity(), DataThree);
			}
			else {
				nameAdapter = null;
				nameAdapter = new ClassNameAdapter(getActivity(), DataThree);
			}
		}
		return nameAdapter;
	}
	
	public void getClassNameAll(String id) {
		DataThree = new ArrayList<HashMap<String, String>>();
		
		String sql = "select pd_prodname,pd_prodcode from DT_ProductDetail where pd_prodType = "
				+ id + " group by pd_prodname";
		Cursor cursor = getDh().Select(sql);
		
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.getColumnIndex("pd_prodname") != -1) {
				map.put("pd_prodname",
						cursor.getString(cursor.getColumnIndex("pd_prodname")));
			}
			if (cursor.getColumnIndex("pd_prodcode") != -1) {
				map.put("pd_prodcode",
						cursor.getString(cursor.getColumnIndex("pd_prodcode")));
			}
			
			DataThree.add(map);
		}
		
		if (cursor != null) {
			cursor.close();
		}
	}
	
	private class MyAsyncTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			if (params[0].equals("no4")) {
				getClassNameAll(id);
			}
			
			return params[0];
		}
		
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			// The fragment may have been detached while the query ran. Without an activity there
			// is nothing to inflate rows from, so binding is skipped.
			if (getActivity() == null) {
				return;
			}
			lv.setAdapter(getInstanceOf());
		}
		
	}
	
	public class ClassNameAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		List<HashMap<String, String>> data;
		
		public ClassNameAdapter(Context context,
				List<HashMap<String, String>> data) {
			this.data = data;
			this.mInflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount() {
			return data.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			viewHolder holder = null;
			
			if (convertView == null) {
				holder = new viewHolder();
				convertView = mInflater.inflate(
						R.layout.pur_new_names_search_classify_item, null);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.pur_new_names_item_tv);
				holder.pur_new_names_btn = (Button) convertView
						.findViewById(R.id.pur_new_names_btn);
				holder.pur_new_names_search_click_linearLayout = (LinearLayout) convertView
						.findViewById(R.id.pur_new_names_search_click_linearLayout);
				
				convertView.setTag(holder);
			}
			else {
				holder = (viewHolder) convertView.getTag();
			}
			
			holder.tv_name.setText(data.get(position).get("pd_prodname"));
			// The button is shown on every product row, whereas in the category list it depends on
			// whether the row has children.
			holder.pur_new_names_btn.setVisibility(View.VISIBLE);
			
			holder.pur_new_names_search_click_linearLayout
					.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The grey is applied to the tapped view directly rather than tracked
							// by position.
							v.setBackgroundColor(Color.GRAY);
							
							Log.d("sss2", "sssssss");
							names = data.get(position).get("pd_prodname");
							
							Log.d("ssssssssss2", position + "");
							
							onitemlistener.onItemListeners(5, names, false, data
									.get(position).get("pd_prodcode").toString());
						}
					});
			return convertView;
		}
	}
	
	private class viewHolder {
		public TextView tv_name;
		private Button pur_new_names_btn;
		private LinearLayout pur_new_names_search_click_linearLayout;
	}
	
	private DatabaseHelper getDh() {
		// Creates the helper on first use, bound to the activity current at that moment.
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(getActivity());
		}
		return dh;
	}
	
}
