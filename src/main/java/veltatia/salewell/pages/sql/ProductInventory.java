package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stocktakes (DT_ProductInventory): the number iv_inventoryno, the warehouse iv_reserve counted, the
 * number of products counted iv_prodcount and the net difference found iv_diffamount.
 */
public class ProductInventory {
	private static final String _TABLE = "DT_ProductInventory";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * A new row, valid and fresh now.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues cv = new ContentValues();
		cv.put("iv_valid", 1);
		cv.put("iv_addtime", Rows.now());
		cv.put("iv_freshtime", Rows.now());
		return cv;
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	/**
	 * The stocktakes, newest first.
	 */
	public static List<ContentValues> queryList(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " ORDER BY iv_id DESC");
	}

	public static List<ContentValues> queryByInventoryno(SQLiteDatabase db, String inventoryno) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE iv_inventoryno = ?", inventoryno);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}
}
