/*
 * Queries sell orders for the logged-in merchant and store. One method returns the memo and pay
 * type of orders with so_state 200 and pay type 4 in a time range, and the other returns a monthly
 * per-product sales list joined with warehouse stock. Both query methods return an empty list when
 * UserAuth reports no login. Rows pass through cursorToList, which keeps only the values
 * ProductSellOrder.getContentValues extracts from each row.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;

public class SalesDataSql {
private static final String _TABLE1 = "DT_ProductSellOrder";
private static final String _TABLE2 = "DT_ProductSellOrderDetail";
	
	
	/**
	 * 根据日期统计
	 */
	public static List<ContentValues> StartTime(SQLiteDatabase db, String startTime, String EndTime){
		
		//判断用户是否登陆
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		
		//获取登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		int merchid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		
		String table = _TABLE1+"";
		
		// The trailing comma in the initializer is legal Java and adds no element.
		String[] columns = new String[]{
				"so_memo",
				"so_paytype",
			};
		
		String selection = "so_merchantid = ? AND "
				+ "so_storeid = ?  "
				+ " AND so_state = 200";
			
		selection+=" AND so_paytype = 4";
		// The bounds compare the whole so_addtime as text, inclusive at both ends.
		selection = selection + " AND so_addtime>= ? AND so_addtime <= ?";
		
		// The order follows the placeholders in the WHERE clause: merchant, store, start, end.
		String[] selectionArgs = new String[]{
				""+merchid,
				""+storeid,
				startTime,
				EndTime
		};

		Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);		
		cursor.close();
		return list;
		
	}
	
	
	
	/**
	 * 根据日期统计
	 */
	public static List<ContentValues> queryListByMonth(SQLiteDatabase db, String startTime, String endTime){
		
		//判断用户是否登陆
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		//获取登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		int merchid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		
		String table = _TABLE1+","+_TABLE2+"";
		// Stock per merchant, store and product code is the sum of the three reserve columns,
		// narrowed to this store by the WHERE clause.
		table+=",(SELECT wh_merchantid,wh_storeid,wh_prodcode,SUM(wh_reserve+wh_freserve+wh_rreserve) AS wh_reserve FROM DT_Warehouse GROUP BY wh_merchantid,wh_storeid,wh_prodcode)";
		
		String[] columns = new String[]{
				"sd_prodname",
				"sd_prodcode",
				"SUM(sd_sellamount) AS sd_sellamount",
				"SUM(sd_costprice*sd_sellamount) AS sd_costprice",
				"SUM(sd_paidprice*so_authdiscount*sd_sellamount) AS sd_paidprice",
				"wh_reserve"
		};
		
		String selection = "so_merchantid = ? AND "
			+"so_storeid = ?"
			+" AND sd_merchantid = ? AND "
			+"sd_storeid = ?"
			+" AND wh_merchantid = ? AND "
			+"wh_storeid = ?"
			+ " AND so_state = 200";
			
		selection+=" AND so_orderid=sd_orderid AND sd_prodcode=wh_prodcode";
		selection+=" AND so_ordertype IN ("+ProductSellOrder.VALUE_AMOUNTTYPE_DEFAULT+","+ProductSellOrder.VALUE_ORDERTYPE_WHOLE+")";
		// Only the first seven characters of so_addtime are compared, so the bounds must be seven
		// characters wide.
		selection = selection + " AND substr(so_addtime,1,7) >= ? AND " + "substr(so_addtime,1,7) <= ?";
		
		String[] selectionArgs = new String[]{
				""+merchid,
				""+storeid,
				""+merchid,
				""+storeid,
				""+merchid,
				""+storeid,
				startTime,
				endTime
		};

		// This gives one row per product code, with the most quantity sold first.
		Cursor cursor = db.query(table, columns, selection, selectionArgs, "sd_prodcode", null, "sd_sellamount DESC");
		List<ContentValues> list = cursorToList(cursor);		
		cursor.close();
		
		return list;
	}
	
	/**
	 * 转换cursor 到 list
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor!=null){
			while (cursor.moveToNext()) {		
				ContentValues t = ProductSellOrder.getContentValues(cursor);				
				// Each row keeps only what ProductSellOrder.getContentValues returns, so detail
				// and warehouse columns survive only if that method reads them. Rows for which it
				// returns nothing are skipped.
				if(t.size()>0){					
					data.add(t);
				}
			}
			cursor.close();
			return data;
		}else{
			return data;
		}
	}
}
