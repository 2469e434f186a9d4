/*
 * Shows a fixed list of three age ranges and records the tapped one. initView builds the ranges
 * and an inner adapter displays them. Tapping an item stores its label in the public static
 * name_age field and finishes the activity. Back and save both just finish, leaving name_age
 * unchanged, and no result Intent is set.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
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

public class MemberPreferenceAge extends Activity {
	private TextView tv_window;
	private LinearLayout ll_back, ll_save;
	private ListView mLV = null;
	private List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	private MyAdapter myAdapter = null;
	private Context mContext = null;
	/**
	 * Static, so it keeps the last tapped range after this activity finishes; it starts empty and
	 * back or save never clear it.
	 */
	public static String name_age="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_preference_age);
		initView();
	}

	private void initView() {
		mContext = getApplicationContext();
		tv_window = (TextView) findViewById(R.id.pur_window_title);
		tv_window.setText("年龄");
		tv_window.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
		ll_back = (LinearLayout) findViewById(R.id.pur_window_back);
		ll_save = (LinearLayout) findViewById(R.id.pur_window_save);
		ll_save.setClickable(true);
		ll_back.setClickable(true);
		ll_save.setOnClickListener(new _clcks());
		ll_back.setOnClickListener(new _clcks());
		
		// Each entry is a map with only a name key, which getView and the item click both read.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("name","0-20");
		mylist.add(hm);
		HashMap<String, Object> hm2 = new HashMap<String, Object>();
		hm2.put("name","20-40");
		mylist.add(hm2);
		HashMap<String, Object> hm3 = new HashMap<String, Object>();
		hm3.put("name","40-60");
		mylist.add(hm3);
		
		mLV = (ListView)findViewById(R.id.member_age_listview);
		// The list was filled just above, so the adapter is always attached here.
		if(mylist!=null&&mylist.size()>0){
			mLV.setAdapter(getInstance());
		}
	}

	/**
	 * Reuses a single adapter built with the application context.
	 */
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

		/**
		 * getItem and getItemId are placeholders; rows are looked up in mylist by position
		 * instead.
		 */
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
			// A row is inflated only when no recycled view is passed in, and its label is cached
			// in a ViewHolder tag so reused rows skip findViewById.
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
				// The ListView listener is set again each time a row is drawn, and each call
				// replaces the previous one with an identical listener.
				mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// This position is the tapped row, which shadows getView's position
						// parameter.
						name_age=mylist.get(position).get("name").toString();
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
				MemberPreferenceAge.this.finish();
			} else if (v.getId() == R.id.pur_window_save) {
				MemberPreferenceAge.this.finish();
			}
		}
	}
}
