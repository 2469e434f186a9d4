/*
 * Lists colour options read from the local database and records the one the user taps.
 * searchKeyFromDB finds the key of the checked barcode rule named by the colour label.
 * searchAllStyles then loads every valid barcode setting under that key into mylist as name and
 * code pairs. The adapter shows the names, and an item click stores both values in the public
 * static fields and finishes. Back and save only finish.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;

public class MemberPreferenceColor extends Activity {
	private TextView tv_window;
	private LinearLayout ll_back, ll_save;
	private ListView mLV = null;
	private List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	private MyAdapter myAdapter = null;
	private Context mContext = null;
	private DatabaseHelper dh = null;
	public static String name_color="";
	/**
	 * Stays null until an item is tapped, unlike name_color, which starts empty.
	 */
	public static String code_color;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_preference_color);
		initView();
	}

	private void initView() {
		mContext = getApplicationContext();
		// Opened with the application context and used by both query methods.
		dh = new  DatabaseHelper(mContext);
		tv_window = (TextView) findViewById(R.id.pur_window_title);
		tv_window.setText("颜色");
		tv_window.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
		ll_back = (LinearLayout) findViewById(R.id.pur_window_back);
		ll_save = (LinearLayout) findViewById(R.id.pur_window_save);
		ll_save.setClickable(true);
		ll_back.setClickable(true);
		ll_save.setOnClickListener(new _clcks());
		ll_back.setOnClickListener(new _clcks());
		mLV = (ListView)findViewById(R.id.member_color_listview);
		
		searchKeyFromDB();
		// If no rule or no valid setting is found, the list stays empty and no adapter is
		// attached, so the ListView shows nothing.
		if(mylist!=null&&mylist.size()>0){
			mLV.setAdapter(getInstance());
		}
	}

	private MyAdapter getInstance() {
		if (myAdapter == null) {
			myAdapter = new MyAdapter(mContext);
		}
		return myAdapter;
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mylist.size();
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
			
			ViewHolder holder;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=mInflater.inflate(R.layout.member_preference_public_listview, null);
				holder.nameStyle=(TextView)convertView.findViewById(R.id.member_preference_style_name);				
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			if(mylist!=null&&mylist.size()>0){
				holder.nameStyle.setText(""+mylist.get(position).get("name").toString());
				Log.e("yangshi", mylist.toString());
				// Set on the ListView each time a row is drawn; each call replaces the earlier,
				// identical listener.
				mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The barcode code is kept along with the name, so both the chosen
						// colour's label and its value remain available.
						code_color=mylist.get(position).get("code").toString();
						name_color=mylist.get(position).get("name").toString();
						finish();
					}
				});
			}
			
			return convertView;
		}
		
	}
	private class ViewHolder{
		private TextView nameStyle;
	}
	private class _clcks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.pur_window_back) {
				MemberPreferenceColor.this.finish();
			} else if (v.getId() == R.id.pur_window_save) {
				MemberPreferenceColor.this.finish();
			}
		}
	}
	/**
	 * Finds the rule key first; the settings query depends on it, so the two run in this order.
	 */
	private void searchKeyFromDB() {
		String sql = " select * from DT_BarcodeRule where br_check =1  and br_name = '颜色' ";
		Cursor cur = dh.Select(sql);
		// Stays -1 when no rule matches; if several rows match, the last one read wins.
		int key = -1;
		while (cur.moveToNext()) {
			int NameIndex = cur.getColumnIndex("br_key");
			if (NameIndex != -1) {
				key = cur.getInt(NameIndex);
			}
		}
		if (cur != null) {
			cur.close();
		}
		// searchAllStyles runs only when a key was found, after the rule cursor has been closed.
		if(key!=-1){
			searchAllStyles(key);
		}
	}
	private void searchAllStyles(int key) {
		// The int key is joined directly into the query text.
		String sql = "  select  * from DT_BarcodeSetting where bs_rulekey= "+key+" and bs_valid=1  ";
		Cursor cur = dh.Select(sql);
		while (cur.moveToNext()) {
			// Builds a new map for each row; a missing column just leaves that key out of the map.
			HashMap<String, Object> hm = new HashMap<String, Object>();
			int NameIndex = cur.getColumnIndex("bs_name");
			if (NameIndex != -1) {
				hm.put("name", cur.getString(NameIndex));
			}
			int codeIndex = cur.getColumnIndex("bs_barcode");
			if (codeIndex != -1) {
				hm.put("code", cur.getString(codeIndex));
			}
			mylist.add(hm);
		}
		if (cur != null) {
			cur.close();
		}
	}
}
