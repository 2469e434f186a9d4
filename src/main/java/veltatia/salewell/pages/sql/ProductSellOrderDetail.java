package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;

/**
 * Sell-order lines (DT_ProductSellOrderDetail), one per product and stock batch (sd_buyno); sd_state
 * follows the order's so_state.
 */
public class ProductSellOrderDetail {
	public static final int VALUE_PUSH_NO = 0;
	private static final String _TABLE = "DT_ProductSellOrderDetail";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * The sd_* columns (and sd_* aliases) of the cursor's current row.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		return Rows.get(cursor, "sd_");
	}

	/**
	 * A new line for the logged-in store: unpaid, zero amounts, no discount, added now.
	 */
	public static ContentValues getInsertContentValues(){
		Bundle login = UserAuth.getLoginInfo();
		String now = Rows.now();
		ContentValues cv = new ContentValues();
		cv.put("sd_merchantid", login.getInt("merchantid"));
		cv.put("sd_storeid", login.getInt("storeid"));
		for(String k : new String[]{"sd_orderid", "sd_apporderid", "sd_prodname", "sd_prodcode", "sd_prodsn", "sd_buyno",
				"sd_attribute", "sd_authcode", "sd_memo"}){
			cv.put(k, "");
		}
		cv.put("sd_state", Config._ORDER_STATE_INIT);
		cv.put("sd_prodtype", 0);
		cv.put("sd_gift", 0);
		cv.put("sd_unit", 0);
		cv.put("sd_isauthor", 0);
		for(String k : new String[]{"sd_costprice", "sd_sellprice", "sd_wholeprice", "sd_wholeamount", "sd_paidprice",
				"sd_sellamount"}){
			cv.put(k, 0.0);
		}
		cv.put("sd_discount", 1.0);
		cv.put("sd_authdiscount", 1.0);
		cv.put("sd_addtime", now);
		cv.put("sd_freshtime", now);
		cv.put("sd_valid", ProductSellOrder.VALUE_VALID_YES);
		cv.put("sd_push", VALUE_PUSH_NO);
		return cv;
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv){
		return insertNew(db, cv) != -1;
	}

	/**
	 * The new row id, or -1 when the insert failed.
	 */
	public static long insertNew(SQLiteDatabase db, ContentValues cv){
		return db.insert(_TABLE, null, cv);
	}

	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues cv, String orderid){
		return Rows.update(db, _TABLE, cv, "sd_orderid = ?", orderid);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/**
	 * The product's last limit lines of finished sales (sd_state 200), newest first.
	 */
	public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode, int limit){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE sd_prodcode = ? AND sd_state = " + Config._ORDER_STATE_SUCCESS + " ORDER BY sd_id DESC LIMIT " + limit, prodcode);
	}

	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE sd_orderid = ? ORDER BY sd_id", orderid);
	}

	/**
	 * The paid lines of one product in one order, cheapest stock batch first.
	 */
	public static List<ContentValues> queryByCostpriceAsc(SQLiteDatabase db, String orderid, String prodcode){
		return queryByCostprice(db, orderid, prodcode, "ASC");
	}

	/**
	 * The paid lines of one product in one order, dearest stock batch first.
	 */
	public static List<ContentValues> queryByCostpriceDesc(SQLiteDatabase db, String orderid, String prodcode){
		return queryByCostprice(db, orderid, prodcode, "DESC");
	}

	private static List<ContentValues> queryByCostprice(SQLiteDatabase db, String orderid, String prodcode, String order){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE sd_orderid = ? AND sd_prodcode = ? AND sd_state = "
				+ Config._ORDER_STATE_SUCCESS + " ORDER BY sd_costprice " + order + ", sd_id", orderid, prodcode);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}

	/**
	 * Lines of orders that never completed, added before prev.
	 */
	public static boolean deleteUnValidOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "sd_state IN (" + ProductSellOrder.UNVALID_STATES + ") AND sd_addtime < ?", prev);
	}

	/**
	 * Paid lines already pushed to the server, added before prev.
	 */
	public static boolean deleteFinishOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "sd_state = " + Config._ORDER_STATE_SUCCESS + " AND sd_push = "
				+ ProductSellOrder.VALUE_PUSH_YES + " AND sd_addtime < ?", prev);
	}

	public static boolean deleteExceptionOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "sd_state = " + Config._ORDER_STATE_EXCEPTION + " AND sd_addtime < ?", prev);
	}
}
