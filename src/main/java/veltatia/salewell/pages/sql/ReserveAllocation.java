package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stock movements (DT_ReserveAllocation) between the warehouse buckets; ra_fromid is the source
 * order, ra_type 1 a move between warehouses, 2 returned goods put back on sale by an adjustment,
 * 3 a return and 4 an exchange of sold goods.
 */
public class ReserveAllocation {
	private static final String _TABLE = "DT_ReserveAllocation";
	private static final String _ORDER = " ORDER BY ra_allocationtime DESC, ra_id DESC";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * A new movement row, valid and fresh now; the caller fills in the movement.
	 */
	public static ContentValues getInsertColumn(){
		ContentValues cv = new ContentValues();
		cv.put("ra_valid", 1);
		cv.put("ra_freshtime", Rows.now());
		return cv;
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> queryByType(SQLiteDatabase db, int type){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ra_type = ?" + _ORDER, "" + type);
	}

	public static List<ContentValues> query(SQLiteDatabase db, String prodcode, int type){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ra_prodcode = ? AND ra_type = ?" + _ORDER, prodcode, "" + type);
	}

	public static List<ContentValues> queryByFromid(SQLiteDatabase db, String fromid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ra_fromid = ?" + _ORDER, fromid);
	}

	/**
	 * The returns and exchanges already made of one product of a sell order.
	 */
	public static List<ContentValues> queryReturns(SQLiteDatabase db, String orderid, String prodcode){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ra_fromid = ? AND ra_prodcode = ? AND ra_type IN (3,4)" + _ORDER,
				orderid, prodcode);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
