/*
 * Lists the child product types of one parent type, whose id comes from the "id" argument, and
 * reports a tapped row to the host activity. onActivityCreated reads the argument and starts
 * MyAsyncTask. Its background step fills DataThree from DT_ProductType, and its UI step puts a new
 * ClassNameAdapter on the list. As each row is bound, the adapter runs a DT_ProductDetail query to
 * decide whether the row's button shows. A tap passes level 4, the type name, false and the type
 * id to OnItemListviewListener.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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
 * 名词搜索(第三层fragment)
 */
public class Pur_new_name_Three extends Fragment {
	/**
	 * Created on first use by getDh and reused for every later query.
	 */
	public DatabaseHelper dh = null;
	/**
	 * One map per child type holding pt_name and pt_id as strings; getClassName replaces it on the
	 * background thread and the adapter reads it on the UI thread.
	 */
	private List<HashMap<String, String>> DataThree;
	private ListView lv;
	private ClassNameAdapter nameAdapter;
	private OnItemListviewListener onitemlistener;
	private String names = "";
	/**
	 * Parent type id, appended as-is to the where clause in getClassName.
	 */
	private String id = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.pur_new_names_search_classify_three, container, false);
		lv = (ListView) view.findViewById(R.id.pur_new_names_search_listView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host activity must implement OnItemListviewListener, or this cast throws
		// ClassCastException.
		onitemlistener = (OnItemListviewListener) getActivity();
		Bundle bundle = getArguments();
		if (bundle != null) {
			// If the "id" key is absent, getString returns null and this call throws; an empty id
			// starts no load, so the list never gets an adapter.
			if (!bundle.getString("id").equals("")) {
				id = bundle.getString("id");
				getFragmentNo2();
			}
		}
	}

	public void getFragmentNo2() {
		// doInBackground only queries for the "no3" tag; any other tag skips the query but still
		// sets an adapter afterwards.
		new MyAsyncTask().execute("no3");
	}

	/**
	 * 根据pt_id判断该类别下是否有商品
	 */
	public boolean booleanClassName(String pt_id) {
		boolean flag = false;
		StringBuffer sql = new StringBuffer();
		sql.append(
				"select pd_prodname,pd_prodcode from DT_ProductDetail where pd_prodType = ")
				.append(pt_id).append("  ");
		Cursor cursor = getDh().Select(sql.toString());
		// Any row sets the flag, since pd_prodcode is in the select list and its index is found
		// whenever a row exists. For example, a type with one product gives true and a type with
		// none gives false.
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pd_prodcode") != -1) {
				flag = true;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return flag;
	}

	/**
	 * Builds a new adapter over the current DataThree whenever it has rows; when DataThree is null
	 * or empty it returns the earlier adapter, or null on the first load.
	 */
	public ClassNameAdapter getInstanceOf() {
		if (DataThree != null && DataThree.size() > 0) {
			if (nameAdapter == null) {
				nameAdapter = new ClassNameAdapter(getActivity(), DataThree);
			} else {
				nameAdapter = null;
				nameAdapter = new ClassNameAdapter(getActivity(), DataThree);
			}
		}
		return nameAdapter;
	}

	/**
	 * 获取pt_name
	 */
	public void getClassName() {

		// A new list rather than clearing the old one, so an adapter built earlier keeps its own
		// rows until getInstanceOf replaces it.
		DataThree = new ArrayList<HashMap<String, String>>();
		StringBuffer sql = new StringBuffer();
		sql.append(
				"select pt_name,pt_id from DT_ProductType where pt_parentid = ")
				.append(id).append(" ");
		Cursor cursor = getDh().Select(sql.toString());
		// Each result row becomes one map; a column missing from the result leaves its key absent,
		// and later get calls return null.
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.getColumnIndex("pt_name") != -1) {
				map.put("pt_name", cursor.getString(cursor
						.getColumnIndex("pt_name")));
			}
			if (cursor.getColumnIndex("pt_id") != -1) {
				map.put("pt_id", cursor.getString(cursor
						.getColumnIndex("pt_id")));
			}
			DataThree.add(map);
		}
		if (cursor != null) {
			cursor.close();
			Log.d("data", DataThree.toString());
		}

	}

	/**
	 * Shows one row per map; getItem and getItemId return null and 0, so list callbacks that rely
	 * on them get no real item.
	 */
	public class ClassNameAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		List<HashMap<String, String>> data;

		public ClassNameAdapter(Context context,
				List<HashMap<String, String>> data) {
			this.data = data;
			mInflater = LayoutInflater.from(context);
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
			// Inflates and caches the child views only for a new row; a recycled row reuses the
			// holder stored in its tag.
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
			} else {
				holder = (viewHolder) convertView.getTag();
			}
			String str = data.get(position).get("pt_id");
			holder.tv_name.setText(data.get(position).get("pt_name"));
			// A null or empty pt_id hides the button with no query; otherwise booleanClassName
			// queries the database on the UI thread at every bind, including rebinds during
			// scrolling.
			if (str != null && !str.equals("")) {
				Log.d("strrr", str);
				if (booleanClassName(str)) {
					holder.pur_new_names_btn.setVisibility(View.VISIBLE);
					Log.d("strrr", str);
				} else {
					Log.d("strrr2", str);
					holder.pur_new_names_btn.setVisibility(View.GONE);
				}

			} else {
				holder.pur_new_names_btn.setVisibility(View.GONE);
			}
			// The listener is replaced at every bind, so a recycled row reports its current
			// position rather than the position it was inflated for.
			holder.pur_new_names_search_click_linearLayout
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Log.d("sss2", "sssssss");
							names = data.get(position).get("pt_name");
							Log.d("ssssssssss2", position + "");
							// Level 4 and false are fixed here, whereas the second-level fragment
							// passes level 3 and whether the type has child types.
							onitemlistener.onItemListeners(4, names, false,
									data.get(position).get("pt_id"));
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
	 * Builds the helper from the attached activity, so it must first be called after attachment,
	 * which happens in onActivityCreated.
	 */
	private DatabaseHelper getDh() {
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(getActivity());
		}
		return dh;
	}

	private class MyAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			if (params[0].equals("no3")) {
				getClassName();
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The task may finish after the fragment is detached; returning here keeps it from
			// setting an adapter on a list that is gone.
			if (getActivity() == null) {
				return;
			}
			lv.setAdapter(getInstanceOf());
		}

	}

}
