/*
 * Offers four fixed purchase-period choices and stores the tapped one in the public static
 * name_schul field before finishing. initView builds the options and an inner adapter renders
 * them. The item click listener that does the recording is set from getView. Back and save both
 * finish without changing name_schul or setting a result.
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

public class MemberPreferenceSchul extends Activity {
	private TextView tv_window;
	private LinearLayout ll_back, ll_save;
	private ListView mLV = null;
	/**
	 * Static, so the last chosen period outlives the activity; starts empty and is changed only by
	 * an item click.
	 */
	public static String name_schul="";
	private List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
	private MyAdapter myAdapter = null;
	private Context mContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_preference_schul);
		initView();
	}

	private void initView() {
		mContext = getApplicationContext();
		tv_window = (TextView) findViewById(R.id.pur_window_title);
		tv_window.setText("购买周期");
		tv_window.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
		ll_back = (LinearLayout) findViewById(R.id.pur_window_back);
		ll_save = (LinearLayout) findViewById(R.id.pur_window_save);
		ll_save.setClickable(true);
		ll_back.setClickable(true);
		ll_save.setOnClickListener(new _clcks());
		ll_back.setOnClickListener(new _clcks());
		
		// Options are added in display order, so a list position maps directly to the option read
		// on click.
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("name","一个月");
		mylist.add(hm);
		HashMap<String, Object> hm2 = new HashMap<String, Object>();
		hm2.put("name","三个月");
		mylist.add(hm2);
		HashMap<String, Object> hm3 = new HashMap<String, Object>();
		hm3.put("name","半年");
		mylist.add(hm3);
		HashMap<String, Object> hm4 = new HashMap<String, Object>();
		hm4.put("name","一年");
		mylist.add(hm4);
		
		mLV = (ListView)findViewById(R.id.member_schul_listview);
		// The list was just filled with four entries, so the adapter is always attached.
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
		 * getItem and getItemId are placeholders; the row label comes from mylist by position.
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
			// Inflates a row only when no recycled view is given, and caches its label in a
			// ViewHolder tag so reused rows skip findViewById.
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
				// Replaced each time a row is drawn; every copy behaves the same, so clicks work
				// once any row is shown.
				mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position here is the tapped row, not getView's parameter.
						name_schul=mylist.get(position).get("name").toString();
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
				MemberPreferenceSchul.this.finish();
			} else if (v.getId() == R.id.pur_window_save) {
				MemberPreferenceSchul.this.finish();
			}
		}
	}
}
