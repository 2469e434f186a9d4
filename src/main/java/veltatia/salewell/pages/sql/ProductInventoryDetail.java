package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The products of a stocktake (DT_ProductInventoryDetail): book amount ie_bookamount and counted
 * amount ie_realamount of each product under its number ie_inventoryno.
 */
public class ProductInventoryDetail {
	private static final String _TABLE = "DT_ProductInventoryDetail";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * A new row, valid and fresh now.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues cv = new ContentValues();
		cv.put("ie_valid", 1);
		cv.put("ie_addtime", Rows.now());
		cv.put("ie_freshtime", Rows.now());
		return cv;
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static List<ContentValues> queryByInventoryno(SQLiteDatabase db, String inventoryno) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ie_inventoryno = ? ORDER BY ie_id", inventoryno);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}
}
