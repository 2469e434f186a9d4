/*
 * Computes purchase-cost figures for the logged-in merchant and store from product purchases and
 * warehouse stock, as one totals row or as a per-product list. The range is matched against a
 * prefix of the purchase number: eight characters for the day variants and six for the month
 * variants. Each query method first checks the login through UserAuth, then reads merchantid and
 * storeid from the login Bundle. It then runs SQLiteDatabase.query with subqueries as the table
 * and passes the cursor to cursorToList, which merges each row's purchase and warehouse values. No
 * data comes back as an empty object, never as null.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;

public class CostsSql {
private static final String _TABLE1 = "DT_ProductPurchase";
private static final String _TABLE2 = "DT_Warehouse";

	/**
	 * 根据日期统计
	 */
	public static ContentValues queryTatalByDay(SQLiteDatabase db, String startTime, String endTime){
		
		//判断用户是否登陆
		if(!UserAuth.validLogin()){
			// When not logged in, this returns an empty ContentValues, the same shape as the
			// no-data case, so callers test size() rather than null.
			return new ContentValues();
		}
		
		//获取登陆信息
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		// Bundle.getInt returns 0 when a key is absent, so a missing id filters on 0.
		int merchid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		
		// Each subquery aggregates without GROUP BY, so each yields one row, and the comma join
		// gives a single row. Ranges compare the first eight characters of the purchase number as
		// text, inclusive at both ends. Purchase cost is SUM(price×amount): rows of 2 at 5 and 3
		// at 4 give 22.
		String table = "(SELECT pp_merchantid,pp_storeid,SUM(pp_buyamount) AS pp_buyamount, SUM(pp_buyprice*pp_buyamount) AS pp_buyprice FROM DT_ProductPurchase WHERE substr(pp_buyno,1,8)>=? AND substr(pp_buyno,1,8)<=?)" +
				",(SELECT wh_merchantid,wh_storeid,SUM(wh_buyprice*(wh_reserve+wh_freserve+wh_rreserve)) AS wh_buyprice FROM DT_Warehouse WHERE substr(wh_buyno,1,8)>=? AND substr(wh_buyno,1,8)<=?)";
		
		String[] columns = new String[]{
			"pp_buyamount, pp_buyprice, wh_buyprice"
		};
		
		String selection = "pp_merchantid = ? AND pp_storeid = ? AND wh_merchantid = ? AND wh_storeid = ?";
		// Arguments bind in placeholder order of the full statement. The four range bounds inside
		// the table subqueries come before the four id placeholders of the WHERE clause.
		String[] selectionArgs = new String[]{
				startTime,
				endTime,
				startTime,
				endTime,
				""+merchid,
				""+storeid,
				""+merchid,
				""+storeid
		};
		
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		
		// A join of two single aggregate rows has at most one row. A null pp_buyamount (SUM over
		// no rows) is also reported as an empty ContentValues.
		if(list==null||list.size()==0){
			
			return new ContentValues();
			
		}else{
			
			if(list.get(0).getAsInteger("pp_buyamount")==null){
				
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
		
		int merchid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		
		
		// Same as the day totals, but matching the first six characters of the purchase number, so
		// the bounds must be six characters wide.
		String table = "(SELECT pp_merchantid,pp_storeid,SUM(pp_buyamount) AS pp_buyamount, SUM(pp_buyprice*pp_buyamount) AS pp_buyprice FROM DT_ProductPurchase WHERE substr(pp_buyno,1,6)>=? AND substr(pp_buyno,1,6)<=?)" +
		",(SELECT wh_merchantid,wh_storeid,SUM(wh_buyprice*(wh_reserve+wh_freserve+wh_rreserve)) AS wh_buyprice FROM DT_Warehouse WHERE substr(wh_buyno,1,6)>=? AND substr(wh_buyno,1,6)<=?)";
		
		String[] columns = new String[]{
			"pp_buyamount, pp_buyprice, wh_buyprice"
		};
		
		String selection = "pp_merchantid = ? AND pp_storeid = ? AND wh_merchantid = ? AND wh_storeid = ?";
		String[] selectionArgs = new String[]{
				startTime,
				endTime,
				startTime,
				endTime,
				""+merchid,
				""+storeid,
				""+merchid,
				""+storeid
		};
		
		Cursor cursor = db.query(table, columns, selection, selectionArgs, null, null, null);
		List<ContentValues> list = cursorToList(cursor);
		cursor.close();
		
		if(list==null||list.size()==0){
			
			return new ContentValues();
			
		}else{
			
			if(list.get(0).getAsInteger("pp_buyamount")==null){
				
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
		
		String table = _TABLE1+",";
		// Per product code, the first subquery keeps the highest purchase number and sums amount,
		// cost and row count; the second sums stock and stock value per code. The ids are inlined
		// as integers, so only the four range bounds here are placeholders.
		table+="(SELECT MAX(pp_buyno) AS buyno,pp_prodcode AS prodcode,SUM(pp_buyamount) AS buyamount,SUM(pp_buyprice*pp_buyamount) AS buyprice,count(pp_buyno) AS pp_buycount FROM DT_ProductPurchase" +
				" WHERE pp_merchantid="+merchid+" AND pp_storeid="+storeid+" AND substr(pp_buyno,1,8)>=? AND substr(pp_buyno,1,8)<=? GROUP BY pp_prodcode)," +
				"(SELECT wh_prodcode,SUM(wh_reserve+wh_freserve+wh_rreserve) AS wh_reserve,SUM(wh_buyprice*(wh_reserve+wh_freserve+wh_rreserve)) AS wh_buyprice " +
				"FROM DT_Warehouse WHERE wh_merchantid="+merchid+" AND wh_storeid="+storeid+" AND substr(wh_buyno,1,8)>=? AND substr(wh_buyno,1,8)<=? GROUP BY wh_prodcode)";
		
		String[] columns = new String[]{
			"pp_prodname,buyamount AS pp_buyamount,buyprice AS pp_buyprice,pp_buyno,pp_buycount,wh_reserve,wh_buyprice"
		};
		
		// pp_buyno=buyno ties each product to its latest purchase row, which supplies pp_prodname.
		// pp_prodcode=wh_prodcode drops products with no warehouse row in the range.
		String selection = "pp_merchantid=? AND pp_storeid=? AND pp_buyno=buyno AND pp_prodcode=prodcode AND pp_prodcode=wh_prodcode" +
				" AND substr(pp_buyno,1,8)>=? AND substr(pp_buyno,1,8)<=?";
		
		String[] selectionArgs = new String[]{
				startTime,
				endTime,
				startTime,
				endTime,
				""+merchid,
				""+storeid,
				startTime,
				endTime
		};

		// Grouping by pp_prodcode collapses rows that share the same latest number. SQLite
		// resolves ORDER BY names against result aliases first, so this sorts by the summed
		// quantity, largest first.
		Cursor cursor = db.query(table, columns, selection, selectionArgs, "pp_prodcode", null, "pp_buyamount DESC");
		List<ContentValues> list = cursorToList(cursor);		
		cursor.close();
		
		if(list==null||list.size()==0){
			
			return new ArrayList<ContentValues>();
			
		}else{
			
			// Only the first row's name is checked; a null there returns an empty list.
			if(list.get(0).getAsString("pp_prodname")==null){
				
				return new ArrayList<ContentValues>();
				
			}else{
				return list;
			}
		}
		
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
		
		String table = _TABLE1+",";
		// Identical to the day list, except that every range compares six characters of the
		// purchase number.
		table+="(SELECT MAX(pp_buyno) AS buyno,pp_prodcode AS prodcode,SUM(pp_buyamount) AS buyamount,SUM(pp_buyprice*pp_buyamount) AS buyprice,count(pp_buyno) AS pp_buycount FROM DT_ProductPurchase" +
				" WHERE pp_merchantid="+merchid+" AND pp_storeid="+storeid+" AND substr(pp_buyno,1,6)>=? AND substr(pp_buyno,1,6)<=? GROUP BY pp_prodcode)," +
				"(SELECT wh_prodcode,SUM(wh_reserve+wh_freserve+wh_rreserve) AS wh_reserve,SUM(wh_buyprice*(wh_reserve+wh_freserve+wh_rreserve)) AS wh_buyprice " +
				"FROM DT_Warehouse WHERE wh_merchantid="+merchid+" AND wh_storeid="+storeid+" AND substr(wh_buyno,1,6)>=? AND substr(wh_buyno,1,6)<=? GROUP BY wh_prodcode)";
		
		String[] columns = new String[]{
			"pp_prodname,buyamount AS pp_buyamount,buyprice AS pp_buyprice,pp_buyno,pp_buycount,wh_reserve,wh_buyprice"
		};
		
		String selection = "pp_merchantid=? AND pp_storeid=? AND pp_buyno=buyno AND pp_prodcode=prodcode AND pp_prodcode=wh_prodcode" +
				" AND substr(pp_buyno,1,6)>=? AND substr(pp_buyno,1,6)<=?";
		
		String[] selectionArgs = new String[]{
				startTime,
				endTime,
				startTime,
				endTime,
				""+merchid,
				""+storeid,
				startTime,
				endTime
		};

		Cursor cursor = db.query(table, columns, selection, selectionArgs, "pp_prodcode", null, "pp_buyamount DESC");
		List<ContentValues> list = cursorToList(cursor);		
		cursor.close();
		
		if(list==null||list.size()==0){
			
			return new ArrayList<ContentValues>();
			
		}else{
			
			if(list.get(0).getAsString("pp_prodname")==null){
				
				return new ArrayList<ContentValues>();
				
			}else{
				return list;
			}
		}
		
	}
	
	/**
	 * 转换cursor 到 list
	 */
	public static List<ContentValues> cursorToList(Cursor cursor) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		if(cursor!=null){
			while (cursor.moveToNext()) {		
				ContentValues t = ProductPurchase.getContentValues(cursor);
				ContentValues w = Warehouse.getContentValues(cursor);
				// A row is kept when either part has values. putAll lets warehouse values replace
				// purchase values under the same key.
				if(t.size()>0||w.size()>0){
					t.putAll(w);
					data.add(t);
				}
			}
			// The cursor is closed here, so it cannot be read after this call.
			cursor.close();
			return data;
		}else{
			return data;
		}
	}
	
}
