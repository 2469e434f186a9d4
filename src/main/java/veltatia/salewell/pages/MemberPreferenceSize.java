/*
 * Shows a single-choice list of sizes taken from the local database and passes the tapped entry
 * back through static fields. initView binds the title and the two header buttons, then
 * searchKeyFromDB looks up the br_key of the DT_BarcodeRule row named 尺码 with br_check 1.
 * searchAllStyles then loads every DT_BarcodeSetting row under that key with bs_valid 1 into
 * mylist. The adapter is attached only when mylist has entries. Tapping a row copies its code and
 * name into code_size and name_size and closes the page, while back and save both just close it.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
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

/**
 * 尺码的单选
 */
public class MemberPreferenceSize extends  Activity{


    private ListView mLV = null;
    /**
     * One map per row, keyed "name" and "code" from bs_name and bs_barcode; filled once by
     * searchAllStyles and read by position in both the adapter and its click listener.
     */
    private List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    private MyAdapter myAdapter = null;
    private Context mContext = null;
    private DatabaseHelper dh = null;
 
    /**
     * Static so the caller can read the pick after this page finishes; code_size stays null and
     * name_size empty until a row is tapped, and both keep an earlier pick if the page is closed
     * without one.
     */
    public static String code_size;
    public static String name_size = "";
    
    private LinearLayout ll_back;
    private LinearLayout ll_save;
    private TextView tv_window;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_preference_size);
        initView();
    }
    private void initView() {
    	mContext = getApplicationContext();
        dh = new DatabaseHelper(MemberPreferenceSize.this.mContext);
        tv_window = (TextView) findViewById(R.id.pur_window_title);
        tv_window.setText("尺码");
        tv_window.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
     
        ll_back = (LinearLayout) findViewById(R.id.pur_window_back);
        ll_save = (LinearLayout) findViewById(R.id.pur_window_save);
        ll_save.setClickable(true);
        ll_back.setClickable(true);
        ll_save.setOnClickListener(new BackSaveListener());
        ll_back.setOnClickListener(new BackSaveListener());
        
    	mLV = (ListView) findViewById(R.id.member_size_listview);
    	// Must run before the size check below; when no setting matches, no adapter is set and the
    	// list stays blank.
    	searchKeyFromDB();
    	
    	if(mylist!=null && mylist.size()>0){
    		getInstance();
    		mLV.setAdapter(myAdapter);
    	}
	}
    private MyAdapter getInstance(){
    	if(myAdapter==null){
    		myAdapter = new MyAdapter(mContext);
    	}
    	return myAdapter;
    }
    private void searchKeyFromDB(){    
        String sql = " select * from DT_BarcodeRule where br_check =1  and br_name = '尺码' ";
        Cursor cursor = dh.Select(sql);
        int key = -1;
        // Each matching rule overwrites key, so with several matches the last row's br_key wins;
        // key stays -1 when nothing matches, and then no settings are queried.
        while(cursor.moveToNext()){
            if(cursor.getColumnIndex("br_key")!=-1){
                key = cursor.getInt(cursor.getColumnIndex("br_key"));
            }
        }
        if(cursor!=null){
            cursor.close();
        }
        if(key!=-1){
            searchAllStyles(key);
        }
    }

    private void searchAllStyles(int key){
        // key is an int, so only digits are concatenated into the query.
        String sql ="  select  * from DT_BarcodeSetting where bs_rulekey= "+key+" and bs_valid=1  ";
        Cursor cursor = dh.Select(sql);
        while(cursor.moveToNext()){
            HashMap<String,Object> hm = new HashMap<String, Object>();

            if(cursor.getColumnIndex("bs_name")!=-1){
                hm.put("name",cursor.getString(cursor.getColumnIndex("bs_name")));
            }
            if(cursor.getColumnIndex("bs_barcode")!=-1){
                hm.put("code",cursor.getString(cursor.getColumnIndex("bs_barcode")));
            }
            // A row is added even if neither column exists, leaving an empty map.
            mylist.add(hm);
        }
        if(cursor!=null){
            cursor.close();
        }
    }    
    /**
     * Neither button records anything; a size is only stored by tapping a row.
     */
    private class BackSaveListener implements View.OnClickListener{
    	@Override
    	public void onClick(View v) {
    		if(v.getId()==R.id.pur_window_back){
    			
    			MemberPreferenceSize.this.finish();
    			
    		}else if(v.getId()==R.id.pur_window_save){
    			
    			MemberPreferenceSize.this.finish();
    		}
    	}
    	
    }
    private class MyAdapter extends BaseAdapter{
    	private LayoutInflater mInflater;
    	
    	public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
    	public int getCount() {
    		return MemberPreferenceSize.this.mylist.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		// Rows are never fetched through getItem or getItemId; the click listener reads mylist
    		// by position instead.
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		ViewHolder holder =null;
            // A row is inflated only when no recycled view is offered; its TextView is cached in
            // the tag so reused rows skip findViewById.
            if (convertView==null){
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.member_preference_public_listview, null);
                holder.nameStyle=(TextView) convertView.findViewById(R.id.member_preference_style_name);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            if(MemberPreferenceSize.this.mylist!=null && MemberPreferenceSize.this.mylist.size()>0){
            	holder.nameStyle.setText(""+MemberPreferenceSize.this.mylist.get(position).get("name").toString());
              
            	// The list listener is set again on every getView call, each copy doing the same
            	// work; its own position parameter shadows the outer one, so tapping the third row
            	// copies mylist.get(2)'s code and name and closes the page.
            	MemberPreferenceSize.this.mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long id) {
    					MemberPreferenceSize.code_size = MemberPreferenceSize.this.mylist.get(position).get("code").toString();
    					MemberPreferenceSize.name_size = MemberPreferenceSize.this.mylist.get(position).get("name").toString();
    					MemberPreferenceSize.this.finish();
    					
    				}
    			});
                
            }
    		return convertView;
    	}
    }
    private class ViewHolder {
    	private TextView nameStyle;
    }   
}
