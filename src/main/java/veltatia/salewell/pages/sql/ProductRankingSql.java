/*
 * Reports sales figures for the logged-in merchant and store from sell orders, their detail lines
 * and warehouse stock. Results come either as single totals of quantity, cost and total price, or
 * as a per-product ranking by quantity sold with current stock. Each query method checks the login
 * through UserAuth first, returns an empty object when that fails, and then reads merchantid and
 * storeid from the login Bundle. Only orders with so_state 200 and one of the two ProductSellOrder
 * type constants count. Day variants compare so_addtime whole, while month variants compare its
 * first seven characters, and cursorToList merges each row's order, detail and warehouse values.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;

public class ProductRankingSql {
private static final String _TABLE1 = "DT_ProductSellOrder";
private static final String _TABLE2 = "DT_ProductSellOrderDetail";
private static final String _TABLE3 = "DT_Warehouse";	
	
	/**
	 * 根据日期统计
	 */
	public static ContentValues queryTatalByDay(SQLiteDatabase db, String startTime, String endTime){
		
		//判断用户是否登陆
		if(!UserAuth.validLogin()){
			return new ContentValues();
		}
		
		//获取登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		// Without GROUP BY these sums collapse all matching orders into one row; with no match the
		// sums are NULL.
		String[] columns = new String[]{
				"SUM(so_sellamount) as so_sellamount",
				"SUM(so_costprice) AS so_costprice",
				"SUM(so_totalprice) AS so_totalprice"
			};
		
		String selection = "so_merchantid = ? AND "
			+"so_storeid = ?"
			+ " AND so_state = 200"
			;
		
		// The two constants' values are written into the SQL text exactly as they print.
		selection+=" AND so_ordertype IN ("+ProductSellOrder.VALUE_AMOUNTTYPE_DEFAULT+","+ProductSellOrder.VALUE_ORDERTYPE_WHOLE+")";
		// This is an inclusive text comparison of the whole so_addtime, so the bounds must share
		// its format.
		selection = selection + " AND so_addtime >= ? AND so_addtime <= ?";
		
		String[] selectionArgs = new String[]{
				""+loginInfo.getInt("merchantid"),
				""+loginInfo.getInt("storeid"),
				startTime,
				endTime
		};
		
		Cursor cursor = db.query(_TABLE1, columns, selection, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		
		if(list==null||list.size()==0){
			
			return new ContentValues();
			
		}else{
			
			// A null quantity sum means no order matched, which is reported as an empty
			// ContentValues.
			if(list.get(0).getAsDouble("so_sellamount")==null){
				
				return new ContentValues();
				
			}else{
			
				return list.get(0);
			
			}
		}
		
	}	
	
	
	/**
	 * 根据日期统计
	 */
	public static ContentValues queryTatalByMonth(SQLiteDatabase db, String startTime, String endTime){
		
		//判断用户是否登陆
		if(!UserAuth.validLogin()){
			return new ContentValues();
		}
		
		//获取登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		String[] columns = new String[]{
				"SUM(so_sellamount) as so_sellamount",
				"SUM(so_costprice) AS so_costprice",
				"SUM(so_totalprice) AS so_totalprice"
			};
		
		String selection = "so_merchantid = ? AND "
			+"so_storeid = ?"
			+ " AND so_state = 200"
			;
		
		selection+=" AND so_ordertype IN ("+ProductSellOrder.VALUE_AMOUNTTYPE_DEFAULT+","+ProductSellOrder.VALUE_ORDERTYPE_WHOLE+")";
		// Only the first seven characters of so_addtime are compared, so the bounds must be seven
		// characters wide.
		selection = selection + " AND substr(so_addtime,1,7) >= ? AND " + "substr(so_addtime,1,7) <= ?";
		
		String[] selectionArgs = new String[]{
				""+loginInfo.getInt("merchantid"),
				""+loginInfo.getInt("storeid"),
				startTime,
				endTime
		};
		
		Cursor cursor = db.query(_TABLE1, columns, selection, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		
		if(list==null||list.size()==0){
			
			return new ContentValues();
			
		}else{
			
			if(list.get(0).getAsDouble("so_sellamount")==null){
				
				return new ContentValues();
				
			}else{
			
				return list.get(0);
			
			}
		}
		
	}	
	
	
	/**
	 * 根据日期统计
	 */
	public static List<ContentValues> queryListByDay(SQLiteDatabase db, String startTime, String endTime){
		
		//判断用户是否登陆
		if(!UserAuth.validLogin()){
			return new ArrayList<ContentValues>();
		}
		
		//获取登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		int merchid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		
		String table = _TABLE1+","+_TABLE2+"";
		// Stock per merchant, store and product code is the sum of the three reserve columns.
		table+=",(SELECT wh_merchantid,wh_storeid,wh_prodcode,SUM(wh_reserve+wh_freserve+wh_rreserve) AS wh_reserve FROM DT_Warehouse GROUP BY wh_merchantid,wh_storeid,wh_prodcode)";
		
		// Cost and paid values are line price times quantity, and paid is also multiplied by the
		// order's so_authdiscount. For example, 10 × 0.9 × 3 = 27.
		String[] columns = new String[]{
				"sd_prodname",
				"sd_prodcode",
				"SUM(sd_sellamount) AS sd_sellamount",
				"SUM(sd_costprice*sd_sellamount) AS sd_costprice",
				"SUM(sd_paidprice*so_authdiscount*sd_sellamount) AS sd_paidprice",
				"wh_reserve"
		};
		
		// Orders, details and warehouse rows are all held to the same merchant and store, so the
		// six id placeholders repeat one pair.
		String selection = "so_merchantid = ? AND "
			+"so_storeid = ?"
			+" AND sd_merchantid = ? AND "
			+"sd_storeid = ?"
			+" AND wh_merchantid = ? AND "
			+"wh_storeid = ?"
			+ " AND so_state = 200";
			
		// so_orderid=sd_orderid joins each detail line to its order. sd_prodcode=wh_prodcode drops
		// products with no warehouse row for this store.
		selection+=" AND so_orderid=sd_orderid AND sd_prodcode=wh_prodcode";
		selection+=" AND so_ordertype IN ("+ProductSellOrder.VALUE_AMOUNTTYPE_DEFAULT+","+ProductSellOrder.VALUE_ORDERTYPE_WHOLE+")";
		selection = selection + " AND so_addtime >= ? AND so_addtime <= ?";
		
		// The table string has no placeholders, so the arguments follow the WHERE clause: three id
		// pairs, then the two bounds.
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

		// Grouped per product code and ranked by total quantity sold. The warehouse subquery
		// yields one row per code for this merchant and store, so wh_reserve is the same within each group.
		Cursor cursor = db.query(table, columns, selection, selectionArgs, "sd_prodcode", null, "sd_sellamount DESC");
		List<ContentValues> list = cursorToList(cursor);		
		cursor.close();
		
		// Unlike the totals, the list is returned as built, with no null-name check.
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
		// Same query as the day list, with seven-character so_addtime bounds.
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
				ContentValues d = ProductSellOrderDetail.getContentValues(cursor);
				ContentValues w = Warehouse.getContentValues(cursor);
				// A row is kept when its order or detail part has values; a warehouse part alone
				// does not keep it. Later putAll calls win on shared keys, so warehouse values
				// override detail values, which override order values.
				if(t.size()>0||d.size()>0){
					t.putAll(d);
					t.putAll(w);
					data.add(t);
				}
			}
			// Closing here leaves the cursor unusable after the call.
			cursor.close();
			return data;
		}else{
			return data;
		}
	}
	
}
