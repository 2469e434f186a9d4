/*
 * Gives the product base-info table's name and wraps Rows for inserts and an unconditioned delete.
 * getInsertColumn starts each insert from an empty ContentValues that the caller fills.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class ProductBaseInfo {
	public static final int VALUE_VALID_YES = 1;
	private static final String _TABLE = "DT_ProductBaseInfo";

	public static String getTableName() {
		return _TABLE;
	}

	public static ContentValues getInsertColumn() {
		return new ContentValues();
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}
}
