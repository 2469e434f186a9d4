/*
 * Lets the user pick one of three member tiers and hands the choice back to the activity that
 * started it. On creation the three tier labels are filled from JSON stored in DT_MemberDiscount.
 * One shared click-listener class then handles the three tier labels, back and save. Tapping a
 * tier highlights it and records it in the type field. Save puts that tier's label and number into
 * an Intent and finishes with result code 3, and the database helper is created lazily by getDh
 * and closed in onDestroy.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import veltatia.salewell.libs.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONException;

public class MemberIncreaseType extends Activity{
	//界面顶部
	private TextView window_Title;
	private TextView tv_type_normal;
	private TextView tv_type_silver;
	private TextView tv_type_gold;
	private LinearLayout  ll_back,ll_done;
	/**
	 * Selected tier: -1 means none, 0 normal, 1 silver, 2 gold; only tier clicks change it and
	 * only save reads it.
	 */
	private int type=-1;
	private DatabaseHelper dh = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_increase_type);
		initView();
		
	}

	private void initView() {
		window_Title=(TextView) findViewById(R.id.pur_window_title);
		tv_type_normal = (TextView) findViewById(R.id.member_increase_type_normal);
		tv_type_silver = (TextView) findViewById(R.id.member_increase_type_silver);
		tv_type_gold = (TextView) findViewById(R.id.member_increase_type_gold);

		window_Title.setText("会员类型");
		window_Title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
		tv_type_gold.setOnClickListener(new _clicks());
		tv_type_silver.setOnClickListener(new _clicks());
		tv_type_normal.setOnClickListener(new _clicks());
		
		//页面底部
		ll_back = (LinearLayout) findViewById(R.id.pur_window_back);
		ll_done = (LinearLayout) findViewById(R.id.pur_window_save);
		ll_done.setOnClickListener(new _clicks());
		ll_back.setOnClickListener(new _clicks());
		Allmember();
	}
	/**
	 * Builds the helper on first use so Allmember and onDestroy share one instance.
	 */
	private DatabaseHelper getDh() {
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(this);
		}
		return this.dh;
	}
	public void Allmember(){
		String sql="select * from DT_MemberDiscount";
		Cursor cursor=getDh().Select(sql);
		// Stays null when no row has an md_item column, which the null check before the label loop
		// relies on.
		ArrayList<HashMap<String, String>>  mylistss= null;
		while(cursor.moveToNext()){
			HashMap<String, String> hm=null;
			if(-1!=cursor.getColumnIndex("md_item")){
				String userInfo = cursor.getString(cursor.getColumnIndex("md_item"));
				String discount,memberName;
				JSONArray objarray,row;
				try{
					// Recreated for each cursor row, so the labels end up set from the last row
					// whose md_item is read.
					mylistss=new ArrayList<HashMap<String,String>>();
					objarray=new JSONArray(userInfo);
					for(int i=0;i<objarray.length();i++){
						hm=new HashMap<String, String>();
						row=objarray.getJSONArray(i);
						// The inner loop ignores j and adds the same three-field map once per
						// element, so a row like [id, discount, name] fills three consecutive
						// slots; rows 0, 1 and 2 therefore land at indexes 0, 3 and 6.
						for(int j=0;j<row.length();j++){							
							String  string_id=row.getString(0);
							hm.put("id",string_id );
							discount=row.getString(1);
							hm.put("discount",discount );
							memberName=row.getString(2);
							hm.put("memberName",memberName );							
							mylistss.add(hm);
							
						}
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
				if(mylistss!=null&&mylistss.size()>0){
					for(int i=0;i<mylistss.size();i++){
						// Only slots 0, 3 and 6 are read; with fewer than 4 or 7 slots the silver
						// or gold label keeps its layout text.
						if(i==0){
							tv_type_normal.setText(mylistss.get(0).get("memberName"));
						}
						else if(i==3){
							tv_type_silver.setText(mylistss.get(3).get("memberName"));
						}else if(i==6){
							tv_type_gold.setText(mylistss.get(6).get("memberName"));
						}
					}
				}
			}
		}
		if(cursor!=null){
			cursor.close();
		}	
	}
	@Override
	protected void onDestroy() {
		// Closes only if a helper was created, then clears the field so a later getDh call would
		// build a new one.
		if(dh!=null ){
			getDh().close();
			dh=null;		
		}
		super.onDestroy();	
	}
	private class _clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			Intent mIntent=new Intent();
			switch (v.getId()) {
			case R.id.pur_window_back:
				MemberIncreaseType.this.finish();
				break;
			case R.id.pur_window_save:
				// With no tier selected (-1) the normal label is still sent as the name, while
				// style carries -1.
				if(type==0){					
					mIntent.putExtra("name",tv_type_normal.getText().toString());
				}else if(type==1){
					mIntent.putExtra("name",tv_type_silver.getText().toString());
				}else if(type==2){
					mIntent.putExtra("name",tv_type_gold.getText().toString());
				}else{
					mIntent.putExtra("name",tv_type_normal.getText().toString());
				}
				mIntent.putExtra("style",type);
				// The caller receives result code 3 with the extras name and style.
				MemberIncreaseType.this.setResult(3,mIntent);
				MemberIncreaseType.this.finish();
				break;
			case R.id.member_increase_type_normal:
				// Tapping an unselected tier selects it and resets the other two colours; tapping
				// the selected tier sets type back to -1 and resets only its own colour.
				if(type==-1||type==1||type==2){
					type=0;
					tv_type_normal.setBackgroundColor(getResources().getColor(R.color.bgcolor_hover));
					tv_type_silver.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
					tv_type_gold.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
				}else{
					type=-1;
					tv_type_normal.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
				}
				break;
			case R.id.member_increase_type_silver:
				if(type==-1||type==0||type==2){
					type=1;
					tv_type_silver.setBackgroundColor(getResources().getColor(R.color.bgcolor_hover));
					tv_type_gold.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
					tv_type_normal.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
				}else{
					type=-1;
					tv_type_silver.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
				}
				break;
			case R.id.member_increase_type_gold:
				if(type==-1||type==0||type==1){
					type=2;
					tv_type_gold.setBackgroundColor(getResources().getColor(R.color.bgcolor_hover));
					tv_type_silver.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
					tv_type_normal.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
				}else{
					type=-1;
					tv_type_gold.setBackgroundColor(getResources().getColor(R.color.bgcolor_warehouse));
				}
				break;
			default:
				break;
			}
		}
		
	}
}
