/*
 * Shows a single-choice list of styles from the local database and passes the tapped entry back
 * through the static fields code and name. initView binds the title and header buttons, creates
 * the DatabaseHelper, and then calls searchKeyFromDB. That method finds the br_key of the
 * DT_BarcodeRule row named 款式 with br_check 1 and passes it to searchAllStyles, which turns each
 * valid DT_BarcodeSetting row under that key into a name/code map in mylist. The adapter renders
 * mylist, and a row tap stores the choice and finishes, while back and save only finish.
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

public class MemberPreferenceStyle extends  Activity{

    private ListView mLV = null;
    /**
     * Row data shared by the adapter and the item listener; each map carries "name" and "code",
     * filled once during initView.
     */
    private List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();
    private MyAdapter myAdapter = null;
    private Context mContext = null;
    private DatabaseHelper dh = null;
    
    private LinearLayout ll_back;
    private LinearLayout ll_save;
    private TextView tv_window;
    /**
     * Static so the opener reads the chosen style after this page closes; code is null and name
     * empty until the first tap, and both keep the last pick across later visits that close
     * without choosing.
     */
    public static String code;
    public static String name = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_preference_style);
       
        initView();
    }
    private void initView() {
    	tv_window = (TextView) findViewById(R.id.pur_window_title);
        tv_window.setText("款式");
        tv_window.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));

        ll_back = (LinearLayout) findViewById(R.id.pur_window_back);
        ll_save = (LinearLayout) findViewById(R.id.pur_window_save);
        ll_back.setClickable(true);
        ll_save.setClickable(true);
        ll_back.setOnClickListener(new BackSaveListener());
        ll_save.setOnClickListener(new BackSaveListener());
        
    	mLV = (ListView) findViewById(R.id.member_style_listview);
    	// mContext has to be assigned before the DatabaseHelper is built and before getInstance
    	// hands it to the adapter's inflater.
    	mContext = getApplicationContext();
        dh = new DatabaseHelper(MemberPreferenceStyle.this.mContext);
    	searchKeyFromDB();
    	// With no matching styles the adapter is never attached, so the list shows nothing.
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
        String sql = " select * from DT_BarcodeRule where br_check =1  and br_name = '款式' ";
        Cursor cursor = dh.Select(sql);
        int key = -1;
    
        // When several rules match, each row overwrites key and the last br_key is kept; -1
        // survives only if no row had the column, which skips the second query.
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
        // The rule key is an int, so the concatenated SQL can only receive digits here.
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
            // Rows lacking both columns still enter mylist as empty maps.
            mylist.add(hm);
        }
        if(cursor!=null){
            cursor.close();
        }

    }
    private class MyAdapter extends BaseAdapter{
    	private LayoutInflater mInflater;
    	
    	public MyAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }
        @Override
    	public int getCount() {
    		return MemberPreferenceStyle.this.mylist.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		// getItem and getItemId carry no data; positions index mylist directly in getView and
    		// the click handler.
    		return null;
    	}

    	@Override
    	public long getItemId(int position) {
    		return 0;
    	}

    	@Override
    	public View getView(final int position, View convertView, ViewGroup parent) {
    		ViewHolder holder =null;
            // Inflates a row only when there is nothing to recycle, caching the name TextView in
            // the view tag for reuse.
            if (convertView==null){
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.member_preference_public_listview, null);
                holder.nameStyle=(TextView) convertView.findViewById(R.id.member_preference_style_name);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            
            if(MemberPreferenceStyle.this.mylist!=null && MemberPreferenceStyle.this.mylist.size()>0){
            	holder.nameStyle.setText(""+MemberPreferenceStyle.this.mylist.get(position).get("name").toString());
                // Logs the whole list on every row render.
                Log.e("yangshi",MemberPreferenceStyle.this.mylist.toString());
              
            	// Re-registered on each getView call with identical behaviour; the inner position
            	// is the tapped row, so tapping row 0 stores mylist.get(0)'s code and name before
            	// finishing.
            	MemberPreferenceStyle.this.mLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				@Override
    				public void onItemClick(AdapterView<?> parent, View view,
    						int position, long id) {
    					MemberPreferenceStyle.code = MemberPreferenceStyle.this.mylist.get(position).get("code").toString();
    					MemberPreferenceStyle.name = MemberPreferenceStyle.this.mylist.get(position).get("name").toString();
    					MemberPreferenceStyle.this.finish();
    					
    				}
    			});
                
            }
    		return convertView;
    	}
    }
    private class ViewHolder {
    	private TextView nameStyle;
    }
    private class BackSaveListener implements View.OnClickListener{
    	@Override
    	public void onClick(View v) {
    		// Back and save both just finish; only a row tap records a style.
    		if(v.getId()==R.id.pur_window_back){
    			
    			MemberPreferenceStyle.this.finish();
    			
    		}else if(v.getId()==R.id.pur_window_save){
    			
    			MemberPreferenceStyle.this.finish();
    			
    		}
    	}
    	
    }
}
