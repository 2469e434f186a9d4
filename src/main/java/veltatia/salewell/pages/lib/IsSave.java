/*
 * Checks the local database for a merchant's store, with both ids taken from the login bundle.
 * Each check runs SELECT * on one table filtered by those two ids and uses the number of rows
 * returned. isBuy looks at three tables, isSaled at sell orders, and isDefinePrice at the
 * fixed-price count from PageFunction.
 */
package veltatia.salewell.pages.lib;

import android.database.Cursor;
import android.os.Bundle;

import veltatia.salewell.libs.DatabaseHelper;

public class IsSave {
	/**
	 * Static helper that destroyDh() closes and resets; the query methods use the helper passed
	 * in, not this one.
	 */
	private static DatabaseHelper dh=null;
	
	/**
	 * 判断是否进货
	 */
	public static boolean isBuy(Bundle loginInfo,DatabaseHelper dh ){
		int  count1 = 0,count2 = 0,count3 = 0;
		String Sql1 = " SELECT * FROM   DT_ProductPurchase where pp_merchantid = "
				+ loginInfo.getInt("merchantid") + " and pp_storeid = "
				+ loginInfo.getInt("storeid");
		String Sql2 = "  SELECT * FROM  DT_ProductDetail where pd_merchantid = "
						+ loginInfo.getInt("merchantid") + " and pd_storeid = "
						+ loginInfo.getInt("storeid");
		String Sql3 = " SELECT * FROM  DT_Warehouse where wh_merchantid = "
				+loginInfo.getInt("merchantid")+ "\t and wh_storeid = "
				+ loginInfo.getInt("storeid");

		Cursor c1=IsSave.Exquery(Sql1,dh);
		Cursor c2=IsSave.Exquery(Sql2,dh);
		Cursor c3=IsSave.Exquery(Sql3,dh);
		count1=IsSave.returnValue(c1);
		count2=IsSave.returnValue(c2);
		count3=IsSave.returnValue(c3);
		IsSave.destroyDh();
		// True if any of the three tables has no rows for the store. Example: counts 3, 0, 5 give
		// true; 3, 2, 5 give false.
		if(count1==0 || count2==0 || count3==0){
			return true;
		}else
			return false;

	}

	public static void destroyDh(){
		if(dh instanceof DatabaseHelper){
			dh.getDb().close();
			dh.close();
		}
		dh=null;
	}
	
	public static Cursor Exquery(String Sql,DatabaseHelper dh){

		return dh.Select(Sql);
	}
	
	/**
	 * Returns the row count and closes the cursor; a null cursor counts as 0.
	 */
	public static int returnValue(Cursor cursor){
		 int count=0;
		if(cursor!=null){
			count=cursor.getCount();
			cursor.close();
		}
		return count;
	}

	/**
	 * 判断是否销售
	 */
	public static boolean isSaled(Bundle loginInfo,DatabaseHelper dh){
			// True as soon as one sell-order row exists. Both branches close the cursor, but only
			// the false branch also calls destroyDh().
			String Sql = " SELECT * FROM   DT_ProductSellOrder where so_merchantid = "
				+ loginInfo.getInt("merchantid") + " and so_storeid = "+ loginInfo.getInt("storeid");
			Cursor cur=dh.Select(Sql);
			if(cur.getCount()>0){
				cur.close();
				return true;
			}
			else
			{
				if(cur!=null){
					cur.close();
				}
				destroyDh();
				return false;
			}

	}
	
	/**
	 * 判断是否设置特价
	 */
	public static boolean isDefinePrice(Bundle loginInfo,DatabaseHelper dh){
		int count=PageFunction.getFixpriceNum(dh.getDb());
		if(count>0){
			return true;
		}else{
			return false;
		}

	}
	
	/**
	 * Returns the "count" column of the last row; it is 0 when there are no rows or no such
	 * column. The cursor is closed afterwards.
	 */
	private static int ParseData(Cursor cur){
		int count=0;
		while (cur.moveToNext()) {			
			if (cur.getColumnIndex("count") != -1) {
				count = cur.getInt(cur.getColumnIndex("count"));
			}
			}
		if(cur!=null){
			cur.close();
		}
		return count;
	}
	
}
