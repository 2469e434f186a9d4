package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

/**
 * Stock per product and purchase batch (DT_Warehouse: wh_prodcode + wh_buyno) in three buckets:
 * wh_reserve, wh_freserve (front, sold from) and wh_rreserve (returned).
 */
public class Warehouse {
	private static final String _TABLE = "DT_Warehouse";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * The wh_* columns (and wh_* aliases) of the cursor's current row.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		return Rows.get(cursor, "wh_");
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	/**
	 * Updates the rows of a product's batch. The third argument is null at every call site and
	 * plays no part.
	 */
	public static Boolean update(SQLiteDatabase db, ContentValues values, Integer whId, String prodcode, String buyno){
		return Rows.update(db, _TABLE, values, "wh_prodcode = ? AND wh_buyno = ?", prodcode, buyno);
	}

	/**
	 * Takes amount off the front stock of a product's batch.
	 */
	public static boolean updateFreserve(SQLiteDatabase db, int amount, String prodcode, String buyno){
		SQLiteStatement st = db.compileStatement("UPDATE " + _TABLE
				+ " SET wh_freserve = wh_freserve - ? WHERE wh_prodcode = ? AND wh_buyno = ?");
		st.bindLong(1, amount);
		st.bindString(2, prodcode);
		st.bindString(3, buyno);
		int n = st.executeUpdateDelete();
		st.close();
		return n > 0;
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static int queryCount(SQLiteDatabase db){
		return Rows.count(db, "SELECT COUNT(*) FROM " + _TABLE);
	}

	/**
	 * One row with the product's front stock as "reserve" and its other stock as "whreserve"; no row
	 * when the product has no stock rows.
	 */
	public static List<ContentValues> queryWareByProdcode(SQLiteDatabase db, String prodcode){
		return Rows.query(db, "SELECT SUM(wh_freserve) AS reserve, SUM(wh_reserve + wh_rreserve) AS whreserve FROM "
				+ _TABLE + " WHERE wh_prodcode = ? GROUP BY wh_prodcode", prodcode);
	}

	/**
	 * The product's batches with front stock, oldest batch first.
	 */
	public static List<ContentValues> queryWareListByProdcode(SQLiteDatabase db, String prodcode){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE wh_prodcode = ? AND wh_freserve > 0 ORDER BY wh_buyno, wh_id",
				prodcode);
	}

	public static List<ContentValues> queryWareListByProdcodeAndBuyno(SQLiteDatabase db, String prodcode, String buyno){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE wh_prodcode = ? AND wh_buyno = ? ORDER BY wh_id",
				prodcode, buyno);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
