/*
 * Lists the units returned by CheapType.queryUnit and hands the tapped one back to the hosting
 * activity. initView loads the units into the static mylist and then posts a handler message,
 * whose handling attaches the adapter and refreshes it. Tapping a row sends "order", "unit" and
 * "requestCode" 3 through onResultToFragment. Both header buttons go back with onBackToFragment(1,
 * 0).
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.sql.CheapType;

@SuppressLint("HandlerLeak")
public class Pur_new_Unit extends Fragment implements Interface.OnStartFragmentForResultListener{

	private TextView tv_windowTitle;	
	private Button ll_windowBack, ll_windowSave;

	private Context mContext;
	private DatabaseHelper dh = null;
	private ListView mLV = null;	

	/**
	 * Static, so every instance shares it, and it is cleared and refilled on each load.
	 */
	public static List<HashMap<String, Object>> mylist = new ArrayList <HashMap<String,Object>>();
	/**
	 * Keys are read as 1 through size, so units are expected under consecutive keys starting at 1.
	 * A missing key gives a null unit entry.
	 */
	private LinkedHashMap<Integer, String> link;
	
	private MyAdapter myAdapter;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.pur_new_unit, container, false);
    }
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }
	
	private void initView(){
		tv_windowTitle = (TextView) getActivity().findViewById(R.id.purNewUnit_center);
		ll_windowBack = (Button) getActivity().findViewById(R.id.purNewUnit_back);
		ll_windowSave = (Button) getActivity().findViewById(R.id.purNewUnit_finish);
		mLV = (ListView) getActivity().findViewById(R.id.pur_new_unit_listview);
		tv_windowTitle.setText("单位选择");
		ll_windowBack.setClickable(true);
		ll_windowSave.setClickable(true);	
		ll_windowBack.setOnClickListener(new _clicks());
		ll_windowSave.setOnClickListener(new _clicks());
		captureDataFormDB();
	}

	private void captureDataFormDB(){
		mContext = getActivity();
		dh = new DatabaseHelper(mContext);
		link = new LinkedHashMap<Integer, String>();
		link = CheapType.queryUnit(dh.getDb());
		mylist.clear();
		if (null != link && link.size()>0) {
			// For example, a map of size 2 reads keys 1 and 2 into list rows 0 and 1, and each row
			// stores its key under "postion".
			for (int i = 1; i <= link.size(); i++) {
				HashMap<String, Object> hm = new HashMap<String, Object>();
				hm.put("unit", link.get(i));
				hm.put("postion", i);
				mylist.add(hm);
			}
		}
		// The adapter is attached from the handler, so this runs on a later message-loop turn
		// after onActivityCreated returns.
		Message msg = new Message();
		msg.what = 1;
		mHandler.sendMessage(msg);
	}
	
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 1){// 单位
				mLV.setAdapter(getInstance());
				myAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/**
	 * Creates the adapter once and reuses it, so later loads only need notifyDataSetChanged.
	 */
	private MyAdapter getInstance(){
		if (null == myAdapter) {
			myAdapter = new MyAdapter(mContext);
		}
		return this.myAdapter;
	}

	private class MyAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		
		public MyAdapter(Context context){
			this.mInflater = LayoutInflater.from(context);
		}
		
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			// Recycled rows reuse their ViewHolder, so the text view is not looked up again.
			if(null == convertView){
				vh = new ViewHolder();
				convertView = mInflater.inflate(R.layout.pur_new_unit_lv, null);
				vh.tv_unit = (TextView) convertView.findViewById(R.id.pur_unit_lv_text);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			vh.tv_unit.setText(""+mylist.get(position).get("unit"));;
			// The listener is set again on each getView call. The clicked position indexes mylist
			// directly, so "order" is 0-based.
			mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Bundle res = new Bundle();
					res.putInt("order", position );
					res.putString("unit", mylist.get(position).get("unit").toString().trim());
					res.putInt("requestCode", 3);
					((Interface.OnNewFragmentLoadListener) getActivity()).onResultToFragment(res, 1, 0);
				}
			});
			return convertView;
		}
	}
	
	private class ViewHolder{
		TextView tv_unit;
	}

	@Override
	public void OnFragmentSetResult(Bundle args) {
		
	}
	
	/**
	 * Both buttons perform the same back navigation without returning a result.
	 */
	private class _clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.purNewUnit_back) {
				((Interface.OnNewFragmentLoadListener) v.getContext()).onBackToFragment(1, 0);
			}else if (v.getId() == R.id.purNewUnit_finish) {
				((Interface.OnNewFragmentLoadListener) v.getContext()).onBackToFragment(1, 0);
			}
		}
	}
}
