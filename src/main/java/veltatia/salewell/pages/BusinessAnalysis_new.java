/*
 * A Fragment that shows a business analysis list built from local database queries. Picking
 * conditions in another screen returns a result code, which selects one of four column sets, and
 * an int extra "count", which selects per-product rows (1) or store-wide totals (100).
 * onActivityResult clears the shared row list ppList, refills it, then builds a MyAdapter that
 * sets the header cells; each getView then runs several queries through DatabaseHelper.Select to
 * get that row's figures. Several query helpers also write instance fields (salePrice, buyPrice,
 * purNumber, numprice, ysje) that later steps read, so the order of calls inside getView matters.
 * initView must run before any result arrives, because it binds views from the host activity.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;

public class BusinessAnalysis_new extends Fragment{
	
	private TextView condtions_setting;
	/**
	 * Request code for the conditions screen; onActivityResult rebuilds the list only when the
	 * returning request carries this code.
	 */
	private int setting = 12580;
	private LinearLayout include_new_layout;
	private ListView new_listview;
	private DatabaseHelper dh=null;

	
	/**
	 * Rows backing MyAdapter, shared by captureAllProduct, collectAll and cursorOperson and
	 * cleared on every result. In salesperson-totals mode, the prodcode key holds the sales
	 * amount, orderid holds the quantity and salesOperson holds the id.
	 */
	private List<HashMap<String, Object>> ppList = new ArrayList<HashMap<String, Object>>();
	private TextView business_new_spmc_;
	private TextView business_new_xsje;
	private TextView business_new_cgjs;
	private TextView business_new_ml;
	private TextView business_new_cgj;
	private TextView business_new_cgje;
	private TextView business_new_zyzj;
	private TextView business_new_ysje;
	private TextView business_new_kcs;
	private TextView business_new_yss;
	private TextView business_new_czy;
	private TextView business_new_xsyj;
	private TextView note_setting;
	private TextView tv_text_condtions;
	private LinearLayout business_new3;
	private TextView business_new_hhs;
	private TextView business_new_bhcs;
	/**
	 * Written only by countPurFee, from the summed purchase cost of one product.
	 */
	private double cgfee =0;
	
	/**
	 * purNumber, buyPrice, salePrice, grossMargin and ysje are per-row scratch values that each
	 * getView call overwrites.
	 */
	private int purNumber = 0;
	private double buyPrice =0;
	private double salePrice =0;
	private double grossMargin = 0;
	private  double ysje  = 0 ;
	private int numprice = 0;//销售数量
	private RelativeLayout progressBar;
	private ArrayList<String> hm = new ArrayList<String>();
	private TextView business_new_ksje;
	private TextView business_new_ths;
	
	/**
	 * singlecount holds the scope from the "count" extra (1 per product, 100 totals); singlenum
	 * holds the chosen column set, 1 to 4, or 0 if none.
	 */
	private int singlecount = 0;
	private int singlenum = 0;
	private LinearLayout business_show_include_new_layout_spmc;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// No parent is passed, so the layout is inflated without a parent's layout params and is
		// attached by the framework.
		View view = inflater.inflate(R.layout.business_content_lv_new, null,false);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
	}
	private void initView(){
		// Every query in this class goes through this helper's Select method.
		dh = new DatabaseHelper(getActivity());
		condtions_setting =  (TextView) getActivity().findViewById(R.id.business_show_include_new_condtions_setting);
		// Both setting texts share one listener type that dispatches on the clicked view's id.
		condtions_setting.setOnClickListener(new _clicks());
		
		new_listview = (ListView) getActivity().findViewById(R.id.business_new_listview);
	
		note_setting = (TextView) getActivity().findViewById(R.id.business_show_include_new_note_setting);
		note_setting.setOnClickListener(new _clicks());
		include_new_layout = (LinearLayout) getActivity().findViewById(R.id.business_show_include_new_layout);
		
		business_new_spmc_ = (TextView) getActivity().findViewById(R.id.business_new_spmc_);
		business_new_xsje = (TextView) getActivity().findViewById(R.id.business_new_xsje);
		business_new_cgjs = (TextView) getActivity().findViewById(R.id.business_new_cgjs);
		business_new_ml = (TextView) getActivity().findViewById(R.id.business_new_ml);
		business_new_cgj = (TextView) getActivity().findViewById(R.id.business_new_cgj);
		business_new_yss = (TextView) getActivity().findViewById(R.id.business_new_yss);
		business_new_kcs = (TextView) getActivity().findViewById(R.id.business_new_kcs);
		business_new_zyzj = (TextView) getActivity().findViewById(R.id.business_new_zyzj);
		business_new_ysje = (TextView) getActivity().findViewById(R.id.business_new_ysje);
		business_new_xsyj = (TextView) getActivity().findViewById(R.id.business_new_xsyj);
		business_new_czy = (TextView) getActivity().findViewById(R.id.business_new_czy);
		business_new3 = (LinearLayout) getActivity().findViewById(R.id.business_new3);
		business_show_include_new_layout_spmc = (LinearLayout) getActivity().findViewById(R.id.business_show_include_new_layout_spmc);
		progressBar = (android.widget.RelativeLayout) getActivity().findViewById(R.id.business_progress);
		tv_text_condtions = (TextView) getActivity().findViewById(R.id.business_condtion_text);		
	}
	
	/**
	 * Called from the MyAdapter constructor once the header cells are set.
	 */
	private void show() {
		progressBar.setVisibility(View.GONE);
		new_listview.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Resets the scope, the column set and the rows first, so a result that builds no adapter
		// leaves the list empty.
		singlecount = 0;
		singlenum = 0;
		ppList.clear();
		// The old adapter reads the now-empty ppList, so it is told about the change; otherwise
		// ListView would find its count out of step on the next layout.
		if(new_listview != null && new_listview.getAdapter() instanceof BaseAdapter){
			((BaseAdapter) new_listview.getAdapter()).notifyDataSetChanged();
		}
		// Runs for any request whose result code is 2, and also before the condition check below.
		// Since it tests for code 2, a column-set-2 result from the conditions screen passes
		// through here as well.
		if(resultCode == 2){
			System.out.println("XXXQQ");
			tv_text_condtions.setText("");
			// The summary is shown only when the trimmed text is longer than 5 characters. The
			// last two characters are cut off, using the trimmed length: "abcdefg" (length 7)
			// shows as "abcde".
			if(ShowConditionSetting.show.trim().length()>5){
				int ic = ShowConditionSetting.show.trim().length();
				tv_text_condtions.setText(""+ShowConditionSetting.show.substring(0, ic-2));
			}
		}
		// A result code of 0 (RESULT_CANCELED) skips the rebuild, so data is read only for a
		// non-zero code.
		if(requestCode == setting && resultCode != 0){
			singlecount =data.getIntExtra("count", 0);
			// Copies result codes 1–4 into singlenum; any other code leaves it at 0, so no column
			// group is shown.
			switch (resultCode) {
			case 1:
				singlenum = 1;
				break;
			case 2:
				singlenum = 2;
				break;
			case 3:
				singlenum = 3;
				break;
			case 4:
				singlenum = 4;
				break;
			default:
				break;
			}
			// Only scopes 1 and 100 fill ppList; any other count produces an adapter with no rows.
			if(singlecount == 1){
				singlecount =1;
				captureAllProduct();
			}else if(singlecount == 100){
				singlecount =100;//设置全部排行
				collectAll();
			}
			// The adapter is built even when ppList is empty, because its constructor sets the
			// headers and hides the progress overlay.
			MyAdapter adapter =  new MyAdapter(getActivity(),singlecount,singlenum);
			if(new_listview != null){
				new_listview.setAdapter(adapter);
			}
		}
	}
	
	/**
	 * In column set 4, adds one row per salesperson through cursorOperson. Otherwise it adds one
	 * row, and in totals mode every query ignores that row's product code and order id.
	 */
	private void collectAll() {
		if(singlenum == 4){
			cursorOperson("test1",singlecount,true);
		}else{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("prodcode","test1");
			map.put("orderid","test1");
			ppList.add(map);
		}
	}
	/**
	 * Runs in three steps: order ids from this merchant's and store's detail lines, then only
	 * those whose order has so_ordertype 0, then the detail lines of those orders. An order id is
	 * collected only once, however many detail lines its order has.
	 */
	private void captureAllProduct() {
		ArrayList<String> orderid_list = new ArrayList<String>();
		ArrayList<String> orderid_list2 = new ArrayList<String>();
		// The merchant and store ids come from the login info as ints and filter the first step.
		String sql = "select * from DT_ProductSellOrderDetail "+
					 " where sd_merchantid= "+UserAuth.getLoginInfo().getInt("merchantid")
					 +" "+" and sd_storeid= "+UserAuth.getLoginInfo().getInt("storeid");
		 Cursor cursor=dh.Select(sql);	
         while (cursor.moveToNext()) {
		  if (cursor.getColumnIndex("sd_orderid") != -1) {
		   System.out.println("fuck3");
		   System.out.println(cursor.getString(cursor.getColumnIndex("sd_orderid")));
		   String ordersid  = cursor.getString(cursor.getColumnIndex("sd_orderid"));
		   if(!orderid_list.contains(ordersid)){ orderid_list.add(ordersid); }
		  }
         }
         cursor.close();
      
        // Second step: each collected id is kept only if its order row has so_ordertype 0.
        if(orderid_list != null && orderid_list.size() > 0){
        	for(int q = 0 ; q<orderid_list.size();q++){
        	    String sql2 = " select so_orderid from DT_ProductSellOrder where so_ordertype=0"+" and so_orderid ="+"'"+orderid_list.get(q)+"'"+" ";
        	    Cursor cursor2 = dh.Select(sql2);
        	    while (cursor2.moveToNext()) {
      		  if (cursor2.getColumnIndex("so_orderid") != -1) {
      			orderid_list2.add(cursor2.getString(cursor2.getColumnIndex("so_orderid")));
      		  }
               }
              cursor2.close();
        	}
        }
      //业绩统计
      if(orderid_list2 != null && orderid_list2.size() > 0){
    	  for(int i = 0;i<orderid_list2.size();i++){
    		  // Third step: every detail line of a kept order becomes one ppList row, so a product
    		  // sold in two orders appears twice. parseCursor closes the cursor.
    		  String sql4 = " select * from DT_ProductSellOrderDetail where sd_orderid= "+"'"+orderid_list2.get(i)+"'"+"  ";
    		  Cursor cursor4 = dh.Select(sql4);
    		  parseCursor(cursor4);
    	  }
      }
	}
	
	/**
	 * Cell views of one row of business_content_lv, stored as the row view's tag so a recycled row
	 * skips the findViewById calls.
	 */
	private class ViewHolder{
		TextView tv_spmc;
		TextView tv_spjsm;
		TextView tv_mll;
		TextView tv_lxxsts; 
		TextView tv_rmts; 
		TextView tv_zxts;
		TextView tv_xsje;
		TextView tv_spjs;
		TextView tv_ml;
		TextView tv_cgje;
		TextView tv_jhj;
		TextView tv_zyzj;
		TextView tv_kcs;
		TextView tv_yss;
		TextView tv_czy;
		TextView tv_ysje;
		TextView tv_xsyj;
		TextView tv_ksje;
		TextView tv_hhs;
		TextView tv_ths;
		TextView tv_bhcs;
	}
	
	/**
	 * positions is the column set (1–4) and num is the scope (1 or 100); both stay fixed for the
	 * adapter's lifetime.
	 */
	private class MyAdapter extends BaseAdapter{
		
		private LayoutInflater mInflater;
		private ViewHolder vh = null;
		private int positions = 0;//点击条件类型
		private int num = 0;

		public MyAdapter(Context context,int  count,int positions){
			this.positions = positions;
			this.num = count;
			mInflater = LayoutInflater.from(context);
			// Order in the constructor: show the include layout, hide every header, reveal the
			// chosen headers, then swap the progress overlay for the list.
			include_new_layout.setVisibility(View.VISIBLE);
			hideView();
			LookView();
			show();
		}

		@Override
		public int getCount() {
			// The count comes straight from the shared ppList, so clearing that list empties this
			// adapter.
			return ppList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int arg0, View arg1, ViewGroup arg2) {
			// A new row view is inflated only when the ListView has none to recycle.
			if (arg1 == null) {
				vh = new ViewHolder();
				arg1 = mInflater.inflate(R.layout.business_content_lv, null);
				vh.tv_bhcs = (TextView) arg1.findViewById(R.id.business_title_bhcs);
				vh.tv_cgje = (TextView) arg1.findViewById(R.id.business_title_cgje);
				vh.tv_jhj = (TextView) arg1.findViewById(R.id.business_title_jhj);
				vh.tv_ksje = (TextView) arg1.findViewById(R.id.business_title_ksje);
				vh.tv_lxxsts = (TextView) arg1.findViewById(R.id.business_title_lxxsts);
				vh.tv_ml = (TextView) arg1.findViewById(R.id.business_title_ml);
				vh.tv_mll = (TextView) arg1.findViewById(R.id.business_title_mll);
				vh.tv_rmts = (TextView) arg1.findViewById(R.id.business_title_rmts);
				vh.tv_ths = (TextView) arg1.findViewById(R.id.business_title_ths);
				vh.tv_yss = (TextView) arg1.findViewById(R.id.business_title_yss);
				vh.tv_zxts = (TextView) arg1.findViewById(R.id.business_title_zxts);
				vh.tv_zyzj = (TextView) arg1.findViewById(R.id.business_title_zyzj);
				vh.tv_spmc = (TextView) arg1.findViewById(R.id.business_title_spmc);
				vh.tv_spjs = (TextView) arg1.findViewById(R.id.business_title_cgjs);
				vh.tv_xsje = (TextView) arg1.findViewById(R.id.business_title_xsje);
				vh.tv_ksje = (TextView) arg1.findViewById(R.id.business_title_ksje);
				vh.tv_hhs = (TextView) arg1.findViewById(R.id.business_title_hhs);
				vh.tv_czy = (TextView) arg1.findViewById(R.id.business_title_czy);
				vh.tv_kcs = (TextView) arg1.findViewById(R.id.business_title_kcs);
				vh.tv_ysje = (TextView) arg1.findViewById(R.id.business_title_ysje);
				vh.tv_xsyj = (TextView) arg1.findViewById(R.id.business_title_xsyj);
				arg1.setTag(vh);
			} else {
				vh = (ViewHolder) arg1.getTag();
			}
			// Every cell is hidden before the chosen ones are revealed, so a recycled row keeps
			// none of its earlier visibility.
			vh.tv_bhcs.setVisibility(View.GONE);
			vh.tv_cgje.setVisibility(View.GONE);
			vh.tv_jhj.setVisibility(View.GONE);
			vh.tv_lxxsts.setVisibility(View.GONE);
			vh.tv_ml.setVisibility(View.GONE);
			vh.tv_mll.setVisibility(View.GONE);
			vh.tv_rmts.setVisibility(View.GONE);
			vh.tv_ths.setVisibility(View.GONE);
			vh.tv_yss.setVisibility(View.GONE);
			vh.tv_zxts.setVisibility(View.GONE);
			vh.tv_zyzj.setVisibility(View.GONE);
			vh.tv_spjs.setVisibility(View.GONE);
			vh.tv_xsje.setVisibility(View.GONE);
			vh.tv_ksje.setVisibility(View.GONE);
			vh.tv_kcs.setVisibility(View.GONE);
			vh.tv_czy.setVisibility(View.GONE);
			vh.tv_hhs.setVisibility(View.GONE);
			vh.tv_xsyj.setVisibility(View.GONE);
			vh.tv_ysje.setVisibility(View.GONE);
			vh.tv_spmc.setVisibility(View.GONE);
			
			if(num == 1){
				vh.tv_spmc.setVisibility(View.VISIBLE);
			}
			// These column choices and the 26-pixel left padding in totals mode mirror LookView,
			// so the cells line up under the headers.
			if(positions == 1){
				if(num == 100){
					vh.tv_xsje.setPadding(26, 0, 0, 0);
				}
				vh.tv_xsje.setVisibility(View.VISIBLE);
				vh.tv_spjs.setVisibility(View.VISIBLE);
				vh.tv_ml.setVisibility(View.VISIBLE);
				vh.tv_jhj.setVisibility(View.VISIBLE);
			}else if(positions == 2){
				if(num == 100){
					vh.tv_kcs.setPadding(26, 0, 0, 0);//设置内左边距
				}
				vh.tv_jhj.setVisibility(View.VISIBLE);	
				vh.tv_zyzj.setVisibility(View.VISIBLE);
				vh.tv_kcs.setVisibility(View.VISIBLE);
				
			}else if(positions == 3){
				if(num == 100){
					vh.tv_xsje.setPadding(26, 0, 0, 0);
				}
				vh.tv_ysje.setVisibility(View.VISIBLE);
				vh.tv_xsje.setVisibility(View.VISIBLE);
				vh.tv_yss.setVisibility(View.VISIBLE);
			}else if(positions == 4){
				if(num == 100){
					vh.tv_xsje.setPadding(26, 0, 0, 0);
				}
				vh.tv_xsyj.setVisibility(View.VISIBLE);
				vh.tv_xsje.setVisibility(View.VISIBLE);
				vh.tv_yss.setVisibility(View.VISIBLE);
				vh.tv_czy.setVisibility(View.VISIBLE);
			}
			
			// Each visible row runs its own queries, so scrolling re-queries the database for
			// every row that is bound.
			if(ppList != null && ppList.size() > 0){
				Double countfee = 0.00;
				String prodce = ppList.get(arg0).get("prodcode").toString();
				String orderid = ppList.get(arg0).get("orderid").toString();
				
				// These calls also set shared fields: purNumber, salePrice, numprice and
				// buyPrice. countGrossMargin below reads them, so keep this order.
				purNumber = captureOrderDetail(prodce,singlecount);
				
				Double price = Double.valueOf(Function.changeNumber(countSaleFee(prodce,orderid,singlecount)));//销售金额
				// In per-product mode this is stock summed across the product's warehouse rows; in
				// totals mode it is the whole warehouse.
				int numtotal = handleCursor(prodce,singlecount);//可售库存总数
				numprice = countSellAmount(prodce,singlecount);
				// Price times quantity: a price of 12.5 with 4 sold gives 50.0. In column set 4
				// with totals, cursorOperson may later overwrite the ysje field.
				ysje = price*numprice;
				purPrice(prodce,singlecount);  //采购价
				if(num == 1){
					vh.tv_spmc.setText("  "+ppList.get(arg0).get("prodname").toString());
				}
				if(positions == 1){
					vh.tv_xsje.setText("¥ "+price);
					vh.tv_spjs.setText("    "+purNumber);
					countGrossMargin(prodce);//毛利
					vh.tv_ml.setText("¥ "+grossMargin);
					vh.tv_jhj.setText("¥ "+buyPrice);
				}else if(positions == 2){
					vh.tv_jhj.setText("¥ "+buyPrice);
					vh.tv_zyzj.setText("¥ "+countTackMoney(prodce,singlecount)); 
                    vh.tv_kcs.setText(numtotal+"");
				}else if(positions == 3){
					vh.tv_ysje.setText("¥ "+ysje);
					vh.tv_xsje.setText("¥ "+price);
					vh.tv_yss.setText(numprice+"");
				}else if(positions == 4){
					// In salesperson-totals mode the row map already holds the aggregates, so the
					// cells show those map entries. The cursorOperson call here only rewrites the
					// ysje and numprice fields.
					if(singlecount == 100){
						cursorOperson(orderid,singlecount,false);
						vh.tv_czy.setText(ppList.get(arg0).get("salesOperson").toString());
						vh.tv_xsyj.setText("¥ "+ppList.get(arg0).get("prodcode"));
						vh.tv_xsje.setText("¥ "+price);
						vh.tv_yss.setText(""+ppList.get(arg0).get("orderid"));
					}else{
						// Shows the salesperson number taken from the matching order, or 0 when no
						// order row matches.
						vh.tv_czy.setText(""+cursorOperson(orderid,singlecount,false));
						vh.tv_xsyj.setText("¥ "+ysje);
						vh.tv_xsje.setText("¥ "+price); 
                        vh.tv_yss.setText(numprice+"");
					}
				}
			}
			return arg1;
		}
		
		/**
		 * Hides only the figure headers; the product-name header and business_new3 are set in
		 * LookView.
		 */
		private void hideView() {
			business_new_xsje.setVisibility(View.GONE);
			business_new_cgjs.setVisibility(View.GONE);
			business_new_ml.setVisibility(View.GONE);
			business_new_cgj.setVisibility(View.GONE);
			business_new_zyzj.setVisibility(View.GONE);
			business_new_kcs.setVisibility(View.GONE);
			business_new_yss.setVisibility(View.GONE);
			business_new_czy.setVisibility(View.GONE);
			business_new_xsyj.setVisibility(View.GONE);
			business_new_ysje.setVisibility(View.GONE);
		}
		/**
		 * business_new3 is shown for column sets 1 and 4 and hidden for 2 and 3; the product-name
		 * strip appears only in per-product mode.
		 */
		public void LookView(){
			if(num == 1){
				business_show_include_new_layout_spmc.setVisibility(View.VISIBLE);
				business_new_spmc_.setVisibility(View.VISIBLE);
			}else{
				business_show_include_new_layout_spmc.setVisibility(View.GONE);
			}
			if(positions == 1){
				if(num == 100){
					business_new_xsje.setPadding(26, 0, 0, 0);
				}
				business_new_xsje.setVisibility(View.VISIBLE);
				business_new_cgjs.setVisibility(View.VISIBLE);
				business_new_ml.setVisibility(View.VISIBLE);
				business_new_cgj.setVisibility(View.VISIBLE);
				business_new3.setVisibility(View.VISIBLE);
			}else if(positions ==2){
				if(num == 100){
					business_new_kcs.setPadding(26, 0, 0, 0);
				}
				business_new_zyzj.setVisibility(View.VISIBLE);
				business_new_cgj.setVisibility(View.VISIBLE);
				business_new_kcs.setVisibility(View.VISIBLE);
				business_new3.setVisibility(View.GONE);
			}else if(positions ==3){
				if(num == 100){
					business_new_xsje.setPadding(26, 0, 0, 0);
				}
				business_new3.setVisibility(View.GONE);
				business_new_ysje.setVisibility(View.VISIBLE);
				business_new_xsje.setVisibility(View.VISIBLE);
				business_new_yss.setVisibility(View.VISIBLE);
			}else if(positions ==4){
				if(num == 100){
					business_new_xsje.setPadding(26, 0, 0, 0);
				}
				business_new3.setVisibility(View.VISIBLE);
				business_new_xsyj.setVisibility(View.VISIBLE);
				business_new_xsje.setVisibility(View.VISIBLE);
				business_new_yss.setVisibility(View.VISIBLE);
				business_new_czy.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Opens the conditions screen with request code `setting` and the note screen with request
	 * code 2; both results come back through onActivityResult.
	 */
	private class _clicks implements View.OnClickListener{

		public void onClick(View v) {
			
			switch (v.getId()) {

			case R.id.business_show_include_new_condtions_setting:
				Intent intent = new Intent(getActivity(),Conditions_setting.class);
				startActivityForResult(intent,setting);
				break;
			case R.id.business_show_include_new_note_setting:
				Intent mIntent = new Intent();  
		        mIntent.setClass(getActivity(), BusinessNote.class);  
		        startActivityForResult(mIntent, 2); 
			default:
				break;
			}
		}

	}
	
	/**
	 * Uses the fields set earlier in getView: a sale price of 15, a buy price of 10 and 3 sold
	 * give 15.0.
	 */
	private void countGrossMargin(String prodcode){
		
		grossMargin = (salePrice-buyPrice)*purNumber;
	}
	
	/**
	 * Adds one map per row, putting a key only when its column exists, then closes the cursor, so
	 * callers must not use it afterwards.
	 */
	private void parseCursor(Cursor cursor){
		while (cursor.moveToNext()) {
   		 HashMap<String, Object> hm = new HashMap<String, Object>();
   		 if (cursor.getColumnIndex("sd_prodname") != -1) {
   			 hm.put("prodname",cursor.getString(cursor.getColumnIndex("sd_prodname")));
  		 }
   		 if (cursor.getColumnIndex("sd_prodcode") != -1) {
   			 hm.put("prodcode",cursor.getString(cursor.getColumnIndex("sd_prodcode")));
  		 }
   		 if (cursor.getColumnIndex("sd_orderid") != -1) {
   			 hm.put("orderid",cursor.getString(cursor.getColumnIndex("sd_orderid")));
   		 }
   		 ppList.add(hm);
		}
        if(cursor != null ){
       	cursor.close();
        }
	}
	
	//取得所有采购的总金额
	private void countPurFee(String prodcode){
		
		// The aggregate has no GROUP BY, so it yields one row, whose mm is the total of price
		// times amount over the product's purchases.
		String sql = "select  sum(pp_buyprice*pp_buyamount) as  mm,sum(pp_buyamount) as number,* "+
					  " from DT_ProductPurchase"+
					 " where pp_prodcode = "+"'"+prodcode+"'"+" ";
	    Cursor cursor=dh.Select(sql);
	    while (cursor.moveToNext()) {
		if (cursor.getColumnIndex("mm") != -1) {
			cgfee  = cursor.getDouble(cursor.getColumnIndex("mm"));
		 }
		}
        if(cursor != null ){
       	cursor.close();
        }
		
	}
	
	//销售总数量
	private int captureOrderDetail(String prodcode,int singlecount) {
	      String sql ;
	      if(singlecount == 1){
	    	  sql = "select sd_costprice,sd_paidprice,sd_sellamount "+
		      " from DT_ProductSellOrderDetail"+
		      " where sd_prodcode"+"= "+"'"+prodcode+"'"+" and sd_state =200";
	      }else{
	    	  sql = " select  sum(sd_sellamount) as sd_sumvalues from  DT_ProductSellOrderDetail ";
	      }
	      Cursor cursor=dh.Select(sql);
	      int i = 0;

	      while (cursor.moveToNext()) {
	       if (cursor.getColumnIndex("sd_sellamount") != -1) {
	        i+=  cursor.getInt(cursor.getColumnIndex("sd_sellamount"));
	       } else{
	    	   i+= cursor.getInt(cursor.getColumnIndex("sd_sumvalues"));
	       }
	      }
	      if(cursor != null ){
	       cursor.close();
	      }
	     return i;
	}
	
	
	/**
	 * In per-product mode it looks up the order (type 0, state 200) and returns its salesperson
	 * number. In totals mode it groups state-200 orders by salesperson, so ysje and numprice end
	 * with the last group's sums.
	 */
	private int  cursorOperson(String orderid,int singlecount,boolean flag){
		String sql ;
		int salesOperson = 0;
		if(singlecount == 1){
			 sql = " select * from DT_ProductSellOrder where so_ordertype=0"+" and so_orderid ="+"'"+orderid+"'"+" and so_state =200";
		    }else{
		    	sql ="select sum(so_paidprice) as total,sum(so_sellamount) as amountnum,so_salesperson from DT_ProductSellOrder where so_state ='200' group by so_salesperson";
		    }
		 Cursor cursor=dh.Select(sql);
		 while(cursor.moveToNext()){
			 HashMap<String, Object> map = new HashMap<String, Object>();
			 if(cursor.getColumnIndex("so_salesperson") != -1){
				 // The number is read from the four characters at index 7 through 10 of
				 // so_salesperson.
				 salesOperson = Integer.valueOf(cursor.getString(cursor.getColumnIndex("so_salesperson")).substring(7, 11));
			 }
			if(cursor.getColumnIndex("total") != -1){
				ysje = cursor.getDouble(cursor.getColumnIndex("total"));
			}
			if(cursor.getColumnIndex("amountnum") != -1){
				numprice = cursor.getInt(cursor.getColumnIndex("amountnum"));
			}
			
			 // Rows are added only for totals mode with flag set, which is the collectAll path;
			 // getView passes false so it never adds rows.
			 if(singlecount == 100 && flag == true){
					map.put("prodcode",ysje+""); //销售金额
					 map.put("orderid", numprice+"");//销售数量
					 map.put("salesOperson", salesOperson+""); //销售员id
					 ppList.add(map);
			 }
		 }
	     if(cursor != null ){
	         cursor.close();
	     }
		return salesOperson;
	}
	
	//可售库存总数
	private int handleCursor(String prodcode,int singlecount) {
	      String sql;
	      int total=0;
	      if(singlecount == 1){
	    	  sql=" select  wh_prodcode,wh_prodname,wh_prodname,wh_buyprice,sum(wh_reserve+wh_freserve+wh_rreserve) as total from DT_Warehouse where wh_prodcode = "+ "'"+prodcode.trim()+"'"+ "  group by  wh_prodcode  ";
	      }else{
	    	  sql = " select  sum(wh_reserve+wh_freserve+wh_rreserve) as total from  DT_Warehouse ";
	      }
	      Cursor  cursor = dh.Select(sql);
	      while(cursor.moveToNext()){
	       if(cursor.getColumnIndex("total") != -1)
	         total = cursor.getInt(cursor.getColumnIndex("total"));
	      }
	      if(cursor != null ){
	       cursor.close();
	      }
	     return total;
	    }
	//占用资金
	private double countTackMoney(String prodcode,int singlecount) {
	    double total = 0;
	    String sql;
	    if(singlecount == 1){
	      sql = " select sum (totals)  as total from (select totalNumber*wh_buyprice as totals  from(select sum(wh_reserve+wh_freserve+wh_rreserve) as totalNumber,wh_buyprice from DT_Warehouse where  wh_prodcode ="+"'"+prodcode+"' "+"  group by wh_buyprice))";
	    }else{
	    	sql = " select sum(totalnum) as total from (select wh_buyprice*number as totalnum from (select sum(wh_reserve+wh_freserve+wh_rreserve) as number,wh_buyprice from DT_Warehouse group by wh_buyprice )) ";
	    }
	   Cursor cursor=dh.Select(sql);
	   while(cursor.moveToNext()){
	    if(cursor.getColumnIndex("total") != -1)
	     total = cursor.getDouble(cursor.getColumnIndex("total"));
	  }
	   if(cursor != null ){
	    cursor.close();
	   }
	   return total;
	}
	
	/**
	 * Unlike captureOrderDetail, the per-product sum here has no sd_state filter, so it counts
	 * detail lines in every state. The result column's name tells the two queries apart.
	 */
	private int countSellAmount(String prodcode,int singlecount){
        String sql;
       
	    if(singlecount == 1){
	       sql = "select  sum(sd_sellamount) as total "+
		     " from DT_ProductSellOrderDetail" +  
		     " where sd_prodcode= "+"'"+prodcode+"'";
	     }else{
	       sql = "select  sum(sd_sellamount) as valuesNum from DT_ProductSellOrderDetail";
	     }
			Cursor cursor = dh.Select(sql);
			Log.e("QF", sql);
			 int total = 0;
			 while (cursor.moveToNext()) {
				if(cursor.getColumnIndex("total") != -1){
				    total = cursor.getInt(cursor.getColumnIndex("total"));
				}else{
					total = cursor.getInt(cursor.getColumnIndex("valuesNum"));
				}
			 }
		        if(cursor != null ){
		       	cursor.close();
		        }
		    return total; 
	}
	//销售金额
	@SuppressWarnings("unused")
	private double countSaleFee(String prodcode,String orderids,int singlecount) {
        String sql;
		// Per product, the paid price of the last matching line wins; the totals query gives the
		// sum. Either is also stored in salePrice for countGrossMargin.
		if(singlecount == 1){
		  // In per-product mode the line is matched on both the product code and the row's order
		  // id.
		  sql = " select  * from  DT_ProductSellOrderDetail  where sd_prodcode =   "+"'"+prodcode+"'"+" and sd_orderid= "+"'"+orderids+"'";
		}else{
		  sql = " select  sum(sd_paidprice) as sd_sumvalues from  DT_ProductSellOrderDetail ";
		}
		Cursor cursor = dh.Select(sql);
		double fee = 0.0 ;

		while (cursor.moveToNext()) {
		 if (cursor.getColumnIndex("sd_paidprice") != -1) {
		    fee = cursor.getDouble(cursor.getColumnIndex("sd_paidprice"));
		    salePrice = cursor.getDouble(cursor.getColumnIndex("sd_paidprice"));
		 }else{
			 fee = cursor.getDouble(cursor.getColumnIndex("sd_sumvalues"));
			 salePrice = fee;
		 }
	    }
	      if(cursor != null ){
	     	 cursor.close();
	      }
   
		return Double.valueOf(fee) ; 
	}
	//采购价
	private void purPrice(String prodcode,int singlecount){
		
		String sql;
		if(singlecount == 1){
			sql = " select  pp_buyprice from DT_ProductPurchase  where pp_prodcode = "+"'"+prodcode+"'"+"  order by pp_id desc limit 1 ";
		  }else{
			  sql = " select sum(pp_buyprice) as valuesNum  from DT_ProductPurchase";
		  }
	    Cursor cursor=dh.Select(sql);
	    System.out.println(sql+"--purPrice");
	    while (cursor.moveToNext()) {
		 if (cursor.getColumnIndex("pp_buyprice") != -1) {
			buyPrice  = cursor.getDouble(cursor.getColumnIndex("pp_buyprice"));
		 }else{
			 buyPrice  = cursor.getDouble(cursor.getColumnIndex("valuesNum"));
		 }
		}
        if(cursor != null ){
       	 cursor.close();
        }
        
	}
}
