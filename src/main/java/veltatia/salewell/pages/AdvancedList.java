/*
 * Builds the advanced-query result screen from the static condition state that AdvancedCondition
 * fills in AdvancedQuery. setViewContent shows a header for each slot that has a key.
 * setListAdapter binds row maps to list items. For each row, getView reads stock from the local
 * database. In default mode it also reads purchase price, latest discounted sell price and sold
 * quantity. In content mode it formats the map value under each slot's key as money, percent or
 * text. Every query method gets a helper lazily through getDhs and closes it through closeDb, so
 * each lookup opens a fresh connection.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.ViewModle;

public class AdvancedList extends ViewModle{

	private DatabaseHelper dh = null;
	private ListView listView;
	private TextView advd_condition_two;
	private TextView advd_condition_three;
	private TextView advd_condition_four;
	private TextView advd_store;//统计库存数量
	private MyAdatper adapter;
	/**
	 * Set in getInstance and read in getView. When false, getView shows the three fixed default
	 * columns. When true, it shows the user-chosen condition columns.
	 */
	private boolean isContent;

	public AdvancedList(Activity mActivity,boolean isCotent) {
		super(mActivity);
		initView();
	}

	@Override
	protected void initView() {
		// Views are inflated and looked up during construction, so getLayout returns a populated
		// layout right after the constructor.
		vLayout =(RelativeLayout)mActivity.getLayoutInflater().inflate(R.layout.advanced_list, null);
		listView= (ListView)vLayout.findViewById(R.id.advd_listview);
		advd_condition_two = (TextView)vLayout.findViewById(R.id.advd_view_two);
		advd_condition_three = (TextView)vLayout.findViewById(R.id.advd_view_three);
		advd_condition_four = (TextView)vLayout.findViewById(R.id.advd_view_four);
		advd_store =(TextView)vLayout.findViewById(R.id.advd_store);

	}	

	public RelativeLayout getLayout(){	
		return vLayout;
	}

	//获取数据库操作类对象
	private DatabaseHelper getDhs(){
		// The helper is created on demand. closeDb sets it back to null, so the next query opens a
		// new one.
		if(dh ==null){
			dh = new DatabaseHelper(mActivity);
		}
		
		return dh;
	}

	//SQL 字符串字面量中的单引号转义
	private static String escapeSql(String value){
		// Doubling single quotes keeps a product code inside its SQL literal. For example, a'b
		// becomes 'a''b'.
		return value == null ? null : value.replace("'", "''");
	}

	//判断是否是查询库存
	public boolean isStoreNumber(){

		boolean boo = false;
		// True when any slot's label is the stock-quantity column. Callers then hide the separate
		// stock column, because a slot already shows that value.
		if(AdvancedQuery.conditionData[0].equals("库存数量")||AdvancedQuery.conditionData[1].equals("库存数量")||AdvancedQuery.conditionData[2].equals("库存数量")){
			boo = true;
		}else if(AdvancedQuery.conditionData[0].equals("库存数量")||AdvancedQuery.conditionData[1].equals("库存数量")||AdvancedQuery.conditionData[2].equals("库存数量")){
			boo = true;
		}

		return boo;
	}


	public void setViewContent(){
		// Runs once per slot (three). Header i shows the slot label when its key is non-empty and
		// is hidden otherwise. The stock header visibility gives the same result on every pass.
		for(int i=0; i < AdvancedQuery.conditionData.length; i++){
			if(isStoreNumber()){
				advd_store.setVisibility(View.GONE);
			}else{
				advd_store.setVisibility(View.VISIBLE);//显示其它信息时显示 
			}
			if(!AdvancedQuery.conditionData2[i].equals("")){
				switch (i) {
				case 0:
					advd_condition_two.setText(AdvancedQuery.conditionData[0]);
					advd_condition_two.setVisibility(View.VISIBLE);
					break;
				case 1:
					advd_condition_three.setVisibility(View.VISIBLE);
					advd_condition_three.setText(AdvancedQuery.conditionData[1]);
					break;
				case 2:
					advd_condition_four.setVisibility(View.VISIBLE);
					advd_condition_four.setText(AdvancedQuery.conditionData[2]);
					break;
				default:
					break;
				}
			}else{
				switch (i) {
				case 0:
					advd_condition_two.setVisibility(View.GONE);
					break;
				case 1:
					advd_condition_three.setVisibility(View.GONE);
					break;
				case 2:
					advd_condition_four.setVisibility(View.GONE);
					break;
				default:
					break;
				}
			}
		}
	}


	public void setListAdapter(List<HashMap<String, Object>>Data,boolean isContent){
		// getInstance returns null for null or empty data, so setAdapter then receives null.
		listView.setAdapter(getInstance(Data,isContent));
	}

	private MyAdatper getInstance(List<HashMap<String, Object>>Data,boolean isContent){
		this.isContent = isContent;
		MyAdatper result = null;	
		if(Data !=null && Data.size() > 0){		
			adapter = new MyAdatper(mActivity, Data);
			adapter.notifyDataSetChanged();
			result = adapter;
		}
		return result;
	}

	private int StoreNumber(String prodcode){
		Cursor cursor;
		int number = 0;
		// Sums the three reserve columns for one product. The GROUP BY yields at most one row, and
		// the result stays 0 when the product has no warehouse rows.
		String sqlStatement = "select sum(wh_reserve+wh_freserve+wh_rreserve) as total from DT_Warehouse where wh_prodcode ='"+escapeSql(prodcode)+"' group by  wh_prodcode ";
		cursor = getDhs().Select(sqlStatement);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("total")!=-1){
				number = cursor.getInt(cursor.getColumnIndex("total"));
				break;
			}
		}
		if(cursor !=null) cursor.close();
		closeDb();
		return number;
	}

	private void closeDb(){
		if(dh != null){	
			// Closes the database and then the helper. Each query method calls this, so binding
			// one row in default mode opens and closes the database four times.
			dh.getDb().close();
			dh.close();
			dh = null;
		}
	}

	//获取商品采购价格
	private Double getPrice(String prodcode){

		Double price =0.0;
		// Only the first row returned is read, and 0.0 is returned when the product has no
		// purchase record.
		String sql = "select pp_buyprice from DT_ProductPurchase where pp_prodcode= '"+escapeSql(prodcode)+"' group by pp_prodcode ";
		Cursor cursor = getDhs().Select(sql);

		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("pp_buyprice")!=-1){
				price= cursor.getDouble(cursor.getColumnIndex("pp_buyprice"));
				break;
			}
		}

		if(cursor !=null) cursor.close();
		closeDb();
		return price;
	}
	//获取商品最新销售价格 ( 销售价 * 折扣)
	private double getSellprice(String prodcode){

		double sellPrice=0.0;
		// Rows are ordered newest first and only the first is read, so the result is the latest
		// sell price times its discount. For example, 20.0 × 0.8 gives 16.0, which getView shows
		// as ￥16.00.
		String sql = "select (pd_sellprice*pd_discount) as  allsellprice,pd_sellprice,pd_discount from "+
				"DT_ProductDetail where pd_prodcode='"+escapeSql(prodcode)+"'"
				+ " order by pd_addtime desc";

		Cursor cursor = getDhs().Select(sql);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("allsellprice")!=-1){
				sellPrice = cursor.getDouble(cursor.getColumnIndex("allsellprice"));
				break;
			}
		}

		if(cursor !=null) cursor.close();
		closeDb();
		return sellPrice;
	}

	private int captureOrderDetail(String prodcode){
		int saleNumber = 0;
		// Joins order details to their orders by order id and keeps rows with sd_state 200 and
		// order type 0 or 1. It then sums sd_sellamount over every matching row.
		String sql = "select sd_prodcode,sd_sellamount,so_ordertype from DT_ProductSellOrderDetail,DT_ProductSellOrder "
				+ "where sd_prodcode= '"+escapeSql(prodcode)+"'"
				+ " and sd_state =200 and so_ordertype in(0,1) and sd_orderid = so_orderid";

		Cursor cursor = getDhs().Select(sql);
		while(cursor.moveToNext()){
			if(cursor.getColumnIndex("sd_sellamount")!=-1){
				saleNumber += cursor.getInt(cursor.getColumnIndex("sd_sellamount"));
			}
		}
		if(cursor !=null) cursor.close();
		closeDb();
		return saleNumber;
	}


	private class MyAdatper extends BaseAdapter{

		private LayoutInflater mInflater;	
		private List<HashMap<String, Object>> Data;


		public MyAdatper(Context context,List<HashMap<String, Object>> Data){
			mInflater = LayoutInflater.from(context);
			this.Data = Data;
		}

		public int getCount() {
			return Data.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			Holder holder ;

			if(convertView ==null){
				holder = new Holder();
				convertView = mInflater.inflate(R.layout.advanced_query_item, null);
				holder._code_item  =(TextView)convertView.findViewById(R.id.advd_title_code_item);
				holder._name_item = (TextView)convertView.findViewById(R.id.advd_title_name_item);
				holder.Style_item = (TextView)convertView.findViewById(R.id.advd_conditionStyle_item);
				holder._conditionOne_item = (TextView)convertView.findViewById(R.id.advd_conditionOne_item);
				holder.conditionTwo_item = (TextView)convertView.findViewById(R.id.advd_conditionTwo_item);
				holder.conditionThree_item= (TextView)convertView.findViewById(R.id.advd_conditionThree_item);
				holder.storeNumber_item = (TextView)convertView.findViewById(R.id.advd_storeNumber_item);

				convertView.setTag(holder);	
			}else{
				holder = (Holder)convertView.getTag();  
			}

			if(Data.size() > 0 && Data !=null){

				holder._code_item.setText(Data.get(position).get("prodcode").toString());//商品代码	
				String str = Data.get(position).get("prodname").toString();
				// Names longer than 7 characters are cut to their first 7. For example, a
				// 10-character name shows only characters 0 to 6.
				if(str.length()>7){
					str = str.substring(0, 7);
				}
				holder._name_item.setText(str);//商品名
				// Style is hidden first because a recycled row may still show it from a previous
				// bind. It is shown again only when AdvancedQuery.condition is non-empty.
				holder.Style_item.setVisibility(View.GONE);
				// The trimmed code read back from the row is the key used by every database lookup
				// below.
				String code = holder._code_item.getText().toString().trim();

				if(!AdvancedQuery.condition.equals("")){
					holder.Style_item.setVisibility(View.VISIBLE);
					holder.Style_item.setText(Data.get(position).get("purchase").toString());
				}	

				// Stock is queried and shown in both modes, once per getView call.
				holder.storeNumber_item.setText(String.valueOf(StoreNumber(code)));				
				if(!isContent){//未设置默认显示信息
					holder._conditionOne_item.setText("￥"+new DecimalFormat("0.00").format(getPrice(code)));
					holder.conditionTwo_item.setText("￥"+new DecimalFormat("0.00").format(getSellprice(code)));
					holder.conditionThree_item.setText(String.valueOf(captureOrderDetail(code)));
				}else{
					for(int i=0; i < AdvancedQuery.conditionData2.length;i++){

						// Slot i's cell is hidden when that slot has no key. This loop never sets
						// the cell back to visible.
						if(AdvancedQuery.conditionData2[i].equals("")){
							switch (i) {
							case 0:
								holder._conditionOne_item.setVisibility(View.GONE);
								break;
							case 1:
								holder.conditionTwo_item.setVisibility(View.GONE);
								break;
							case 2:
								holder.conditionThree_item.setVisibility(View.GONE);
								break;
							default:
								break;
							}
						}
						
						if(isStoreNumber()){
							holder.storeNumber_item.setVisibility(View.GONE);
						}else{
							holder.storeNumber_item.setVisibility(View.VISIBLE);
						}

						if(AdvancedQuery.isMoney[i]){
							// The value must be a Number for DecimalFormat. For example, 12.5 is
							// shown as ￥12.50.
							String dMoney = "￥"+new DecimalFormat("0.00").format(Data.get(position).get(AdvancedQuery.conditionData2[i]));
							switch (i) {
							case 0:
								holder._conditionOne_item.setText(dMoney);
								break;
							case 1:
								holder.conditionTwo_item.setText(dMoney);
								break;
							case 2:
								holder.conditionThree_item.setText(dMoney);
								break;
							default:
								break;
							}
						}else{

							if((AdvancedQuery.conditionData[i].equals("销售总毛利率")&&!AdvancedQuery.conditionData2[i].equals(""))||
									(AdvancedQuery.conditionData[i].equals("零售折扣")&&!AdvancedQuery.conditionData2[i].equals(""))){
								// The value is parsed as an int through its string form. For
								// example, 35 becomes "35%", while a string such as "35.5" throws
								// NumberFormatException.
								int rate = Integer.valueOf(String.valueOf(Data.get(position).get(AdvancedQuery.conditionData2[i])));
								String rateS = new StringBuilder(String.valueOf(rate)).append("%").toString();
								switch (i) {
								case 0:
									holder._conditionOne_item.setText(rateS);
									break;
								case 1:
									holder.conditionTwo_item.setText(rateS);
									break;
								case 2:
									holder.conditionThree_item.setText(rateS);
									break;
								default:
									break;
								}
							}else{
								if(!AdvancedQuery.conditionData2[i].equals("")){

									// Other columns are shown as the value's toString, and slots
									// without a key are skipped.
									String strs = Data.get(position).get(AdvancedQuery.conditionData2[i]).toString();
									switch (i) {
									case 0:
										holder._conditionOne_item.setText(strs);
										break;
									case 1:
										holder.conditionTwo_item.setText(strs);
										break;
									case 2:
										holder.conditionThree_item.setText(strs);
										break;
									default:
										break;
									}
								}
							}
						}		
					}
				}//end else 
			}
			return convertView;
		}
	}

	/**
	 * Caches the seven TextViews of one result row so that recycled rows skip findViewById.
	 */
	private class Holder{

		private TextView _code_item;
		private TextView _name_item;
		private TextView Style_item;
		private TextView _conditionOne_item;
		private TextView conditionTwo_item;
		private TextView conditionThree_item;
		private TextView storeNumber_item;
	}
}
