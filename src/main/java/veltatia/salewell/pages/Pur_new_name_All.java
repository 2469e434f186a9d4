/*
 * Loads, off the main thread, the product names filed under the category id given in the
 * arguments, and under its child and possibly grandchild categories, then lists them.
 * onActivityCreated seeds DataThree with that id and starts MyAsyncTask. Its doInBackground walks
 * the category table through getClassName and getClassName2, appending each category it reaches to
 * DataThree and each product row to Data through getClassNameAll. onPostExecute wraps Data in a
 * ClassNameAdapter. Tapping a row records its position in count so it is drawn grey, and hands the
 * product name and code to the host activity, which must implement OnItemListviewListener.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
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
 * 搜索三级分类的内容，及把他所有的子类和孙子所有数据全部都找出来
 *
 *
 */
public class Pur_new_name_All extends Fragment {

	private ListView lv;
	private ClassNameAdapter nameAdapter;
	private List<HashMap<String, String>> Data; // 所有三级下面的商品名称
	private List<HashMap<String, String>> DataThree; // 所有三级下面的所有子专类ID
	public DatabaseHelper dh = null;
	private String names = "";
	private String id = ""; // 三级ID
	private OnItemListviewListener onitemlistener;
	/**
	 * Set from the FlagNum argument. When true the walk goes one level deeper, to grandchildren,
	 * and the seed category's own products are loaded last instead of first.
	 */
	private boolean falgnum = false;
	/**
	 * -1 means no row is highlighted; any other value is the position getView paints grey.
	 */
	private int count = -1;//点击item的位置
	/**
	 * Kept so onDestroyView can tell whether a load is still running and onCancelled can check
	 * that it belongs to the current task.
	 */
	private MyAsyncTask task;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.pur_new_names_search_classify_three, container, false);
		
		// Both lists are created here, before onActivityCreated seeds DataThree and the task
		// starts appending to them.
		DataThree = new ArrayList<HashMap<String, String>>();
		Data = new ArrayList<HashMap<String, String>>();
		lv = (ListView) view.findViewById(R.id.pur_new_names_search_listView);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The cast throws ClassCastException if the host activity does not implement
		// OnItemListviewListener.
		onitemlistener = (OnItemListviewListener) getActivity();
		
		Bundle bundle = getArguments();
		if (bundle != null) {
			// An empty id means nothing is loaded and the list never gets an adapter.
			if (!bundle.getString("id").equals("")) {
				falgnum = bundle.getBoolean("FlagNum");
				id = bundle.getString("id");
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pt_id", id);
				// The seed category goes into DataThree itself, so the loop without FlagNum in
				// getClassName loads its products along with its children's.
				DataThree.add(map);
				Log.d("哈哈sss", DataThree.toString());
				
				getFragmentNo2();
			}
		}
	}
	
	public void getFragmentNo2() {
		task = new MyAsyncTask();
		task.execute("no3");
	}
	
	public ClassNameAdapter getInstanceOf() {
		// With no products, the previous adapter is returned, which is null on the first load, so
		// the list shows nothing rather than an empty adapter.
		if (Data != null && Data.size() > 0) {
			nameAdapter = new ClassNameAdapter(getActivity(), Data);
		}
		return nameAdapter;
	}
	
	public void getNotify() {
		nameAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Runs on the background thread. It finds the direct children of id, appends them to
	 * DataThree, then loads products. Example: seed 7 has children 8 and 9, and 8 has child 10.
	 * Without FlagNum, DataThree is [7, 8, 9] and Data gets the products of 7, 8 and 9 in that
	 * order. With FlagNum, each child is expanded by getClassName2 before its own products load,
	 * giving 10, 8, then 9, and doInBackground adds 7 last.
	 */
	public void getClassName() {
		List<HashMap<String, String>> DataThree2 = new ArrayList<HashMap<String, String>>();
		String sql = "select pt_name,pt_id from DT_ProductType where pt_parentid = '"
				+ id + "' ";
		Cursor cursor = getDh().Select(sql);
		
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.getColumnIndex("pt_name") != -1) {
				map.put("pt_name",
						cursor.getString(cursor.getColumnIndex("pt_name")));
			}
			if (cursor.getColumnIndex("pt_id") != -1) {
				map.put("pt_id",
						cursor.getString(cursor.getColumnIndex("pt_id")));
			}
			
			DataThree2.add(map);
		}
		
		DataThree.addAll(DataThree2);
		
		if (falgnum == true) {
			for (int i = 0; i < DataThree2.size(); i++) {
				Log.d("DataThree2", DataThree2.toString());
				getClassName2(DataThree2.get(i).get("pt_id").toString());
				getClassNameAll(DataThree2.get(i).get("pt_id").toString());
			}
		} else {
			for (int i = 0; i < DataThree.size(); i++) {
				getClassNameAll(DataThree.get(i).get("pt_id").toString());
			}
		}
		
		if (cursor != null) {
			cursor.close();
			// Clearing the local list leaves DataThree untouched, because after addAll it holds
			// its own references to the same maps.
			DataThree2.clear();
		}
	}
	
	/**
	 * Appends the children of the given category to DataThree and loads each one's products. It
	 * does not descend further, so great-grandchildren are never reached.
	 */
	public void getClassName2(String id) {
		List<HashMap<String, String>> DataThree3 = new ArrayList<HashMap<String, String>>();
		String sql = "select pt_name,pt_id from DT_ProductType where pt_parentid = "
				+ id + " ";
		Cursor cursor = getDh().Select(sql);
		
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.getColumnIndex("pt_name") != -1) {
				map.put("pt_name",
						cursor.getString(cursor.getColumnIndex("pt_name")));
			}
			if (cursor.getColumnIndex("pt_id") != -1) {
				map.put("pt_id",
						cursor.getString(cursor.getColumnIndex("pt_id")));
			}
			
			DataThree3.add(map);
		}
		
		if (cursor != null) {
			cursor.close();
			DataThree.addAll(DataThree3);
			
			for (int i = 0; i < DataThree3.size(); i++) {
				Log.d("DataThree3", DataThree3.get(i).get("pt_id").toString());
				getClassNameAll(DataThree3.get(i).get("pt_id").toString());
			}
		}
	}
	
	public void getClassNameAll(String id) {
		// group by pd_prodname removes repeated names only within one category, so the same name
		// under two categories appears twice in Data.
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
			
			// Appends to the shared Data list, so the order of calls decides the order of the
			// list.
			Data.add(map);
			Log.d("112112", Data.toString());
		}
		
		if (cursor != null) {
			cursor.close();
		}
	}
	
	private class MyAsyncTask extends AsyncTask<String, String, String> {
		
		@Override
		protected String doInBackground(String... params) {
			// Only the "no3" command does any work; any other argument is returned with nothing
			// loaded.
			if (params[0].equals("no3")) {
				getClassName();
				if (falgnum) {
					getClassNameAll(id);
				}
			}
			
			return params[0];
		}
		
		@Override
		protected void onCancelled(String result) {
			// Runs instead of onPostExecute once cancel was called. onDestroyView defers
			// releaseData to this point so the database and lists are not torn down while
			// doInBackground still uses them.
			if (task == this) {
				releaseData();
			}
		}
		
		protected void onPostExecute(String result) {
			
			super.onPostExecute(result);
			// Runs on the main thread after every query has finished, so the adapter is built from
			// the complete Data list.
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
		
		@SuppressLint("NewApi")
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
			
			// Both branches set the background because rows are recycled: a row last drawn grey
			// must be reset when it shows another position.
			if(count == position){
				holder.pur_new_names_search_click_linearLayout.setBackgroundColor(Color.GRAY);
			}
			else{
				holder.pur_new_names_search_click_linearLayout.setBackground(getActivity().getResources().getDrawable(R.drawable.list_item_bg_xml));
			}
			
			holder.pur_new_names_search_click_linearLayout
					.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							 count = position;//被点击的位置填入数据中
							names = data.get(position).get("pd_prodname");
							Log.d("nmass----》》", names);
							
							onitemlistener.onItemListeners(5, names, false, data
									.get(position).get("pd_prodcode"));
							// Redraws the visible rows so the old highlight clears and the new one
							// appears.
							getNotify();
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
	
	/**
	 * Creates a helper on first use, and again after releaseData has set dh to null.
	 */
	private DatabaseHelper getDh() {
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(getActivity());
		}
		return dh;
	}
	
	/**
	 * Closes the database and drops both lists once any running load has ended. getDh opens a new
	 * helper if one is needed later.
	 */
	@Override
	public void onDestroyView() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			// cancel(false) lets doInBackground finish its queries; cleanup then happens in
			// onCancelled.
			task.cancel(false);
		} else {
			releaseData();
		}
		
		super.onDestroyView();
	}
	
	private void releaseData() {
		if (dh != null) {
			dh.getDb().close();
			dh.close();
			dh = null;
		}
		// Afterwards Data and DataThree are null; onCreateView creates fresh lists if the view is
		// built again.
		Data.clear();
		Data = null;
		
		DataThree.clear();
		DataThree = null;
	}
	
}
