package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stock adjustments (DT_ReserveAdjust), several rows per adjustment order ra_orderid: the
 * warehouse ra_reserve, its book amount ra_reserveamount, the change ra_adjustaccount and, from a
 * stocktake ra_inventoryno, the counted amount ra_realamount.
 */
public class ReserveAdjust {
	private static final String _TABLE = "DT_ReserveAdjust";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * A new adjustment row, valid and fresh now; the caller fills in the adjustment.
	 */
	public static ContentValues getInsertColumn(){
		ContentValues cv = new ContentValues();
		cv.put("ra_valid", 1);
		cv.put("ra_addtime", Rows.now());
		cv.put("ra_freshtime", Rows.now());
		return cv;
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	/**
	 * One row per order, newest first, with ra_adjustaccount summed over its rows; of one warehouse,
	 * or of all when warehouse is 0.
	 */
	public static List<ContentValues> queryList(SQLiteDatabase db, int warehouse){
		String sql = "SELECT *, SUM(ra_adjustaccount) AS ra_adjustaccount FROM " + _TABLE, order = " GROUP BY ra_orderid ORDER BY MAX(ra_id) DESC";
		return warehouse > 0 ? Rows.query(db, sql + " WHERE ra_reserve = ?" + order, "" + warehouse) : Rows.query(db, sql + order);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ra_orderid = ? ORDER BY ra_id", orderid);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
