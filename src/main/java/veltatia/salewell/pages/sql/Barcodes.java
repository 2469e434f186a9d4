package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Generated product barcodes (DT_Barcodes) with the code and name of each rule part.
 */
public class Barcodes {
	public static final int VALUE_FROM_DEFINED = 1;
	public static final int VALUE_VALID_YES = 1;
	private static final String _TABLE = "DT_Barcodes";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * A new row added now, its name and every part's code and name empty until the caller fills
	 * those of its rule.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues cv = new ContentValues();
		cv.put("bc_prodname", "");
		for (String part : new String[]{"style", "color", "size", "one", "two", "three"}) {
			cv.put("bc_barcode" + part, "");
			cv.put("bc_name" + part, "");
		}
		cv.put("bc_addtime", Rows.now());
		return cv;
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> query(SQLiteDatabase db, int valid, String orderBy) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE bc_valid = ? ORDER BY " + orderBy, "" + valid);
	}

	public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE bc_prodcode = ?", prodcode);
	}

	public static List<ContentValues> likeQuery(SQLiteDatabase db, String search) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE bc_valid = " + VALUE_VALID_YES + " AND (bc_prodcode LIKE ? OR bc_prodname LIKE ?) ORDER BY bc_prodcode", Rows.like(search), Rows.like(search));
	}

	public static List<ContentValues> queryProductNames(SQLiteDatabase db) {
		return Rows.query(db, "SELECT bc_prodcode, bc_prodname FROM " + _TABLE + " WHERE bc_prodname <> ''");
	}

	/** Non-empty once any barcode has been generated under the current rule. */
	public static List<ContentValues> queryUsed(SQLiteDatabase db) {
		return Rows.query(db, "SELECT bc_id FROM " + _TABLE + " WHERE bc_valid = " + VALUE_VALID_YES + " LIMIT 1");
	}
}
