/*
 * Shows the top-level categories held in the static Pur_new_names.DataOne, checking the category
 * table for each row to decide whether it has child categories. Rows with children show their
 * button and report true when tapped; rows without children report false. Each tap passes 2, the
 * category name, that flag and the category id to the host activity through
 * OnItemListviewListener. Unlike the product lists, everything runs on the main thread without a
 * background task.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.database.Cursor;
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

import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.OnItemListviewListener;

/**
 * 默认查询所有的一级栏目，及点击一级大类显示二级大类
 *
 *
 */
public class Pur_new_name_One extends Fragment {

	private ListView lv;
	private ClassNameAdapter nameAdapter;
	private List<HashMap<String, String>> data;
	public DatabaseHelper dh = null;
	private String names = ""; // 点击某一项后返回名字
	private OnItemListviewListener onitemlistener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(
				R.layout.pur_new_names_search_classify_one, container, false);

		lv = (ListView) view.findViewById(R.id.pur_new_names_search_listView);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onitemlistener = (OnItemListviewListener) getActivity();

		// data is the same list object as DataOne, not a copy. When DataOne is null or empty, the
		// list gets no adapter.
		if (Pur_new_names.DataOne != null && Pur_new_names.DataOne.size() > 0) {
			data = Pur_new_names.DataOne;

			getFragmentNo2();
		}
	}

	public void getFragmentNo2() {
		lv.setAdapter(getInstanceOf());
	}

	/**
	 * Returns true if the query yields at least one row, meaning pt_id has a child category. The
	 * column check always finds pt_name in this select, so any row counts.
	 */
	public boolean booleanClassName(String pt_id) {
		boolean isNum = false;

		String sql = "select pt_name,pt_id from DT_ProductType where pt_parentid ="
				+ pt_id + "  ";
		Cursor cursor = getDh().Select(sql);

		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pt_name") != -1) {
				isNum = true;
			}
		}

		if (cursor != null) {
			cursor.close();
		}

		return isNum;
	}

	public ClassNameAdapter getInstanceOf() {
		// A new adapter is made on each call so it wraps the current data list. With no data, the
		// earlier adapter is returned, or null if there was none.
		if (data != null && data.size() > 0) {
			if (nameAdapter == null) {
				nameAdapter = new ClassNameAdapter(getActivity(), data);
			} else {
				nameAdapter = null;
				nameAdapter = new ClassNameAdapter(getActivity(), data);
			}
		}
		return nameAdapter;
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
			} else {
				holder = (viewHolder) convertView.getTag();
			}

			// A row with no pt_id is treated as having no children and never triggers a query.
			String pt_id = data.get(position).get("pt_id");

			holder.tv_name.setText(data.get(position).get("pt_name"));

			if (pt_id != null && !pt_id.equals("")) {
				// This runs one query per bind, so scrolling a row back into view calls
				// booleanClassName again.
				boolean flag = booleanClassName(pt_id);
				if (flag) {
					holder.pur_new_names_btn.setVisibility(View.VISIBLE);
				} else {
					holder.pur_new_names_btn.setVisibility(View.GONE);
				}
			} else {
				holder.pur_new_names_btn.setVisibility(View.GONE);
			}

			// The listener is chosen from the button state just set, so the flag passed on a tap
			// matches what the row shows.
			if (holder.pur_new_names_btn.getVisibility() == View.VISIBLE) {
				holder.pur_new_names_search_click_linearLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								names = data.get(position).get("pt_name");

								onitemlistener.onItemListeners(2, names, true,
										data.get(position).get("pt_id"));
							}
						});
			} else {
				holder.pur_new_names_search_click_linearLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								names = data.get(position).get("pt_name");
								Log.d("name---->>>", names);

								onitemlistener.onItemListeners(2, names, false,
										data.get(position).get("pt_id"));
							}
						});
			}

			return convertView;
		}

	}

	private class viewHolder {
		public TextView tv_name;
		private Button pur_new_names_btn;
		private LinearLayout pur_new_names_search_click_linearLayout;
	}

	/**
	 * Creates the helper on first use and keeps it for later queries.
	 */
	private DatabaseHelper getDh() {
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(getActivity());
		}
		return dh;
	}

}
