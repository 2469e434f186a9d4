/*
 * Gives the member-discount table's name and wraps Rows calls: a delete with no condition, and two
 * full reads that differ only in that query orders rows by md_id.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class MemberDiscount {
	private static final String _TABLE = "DT_MemberDiscount";

	public static String getTableName() {
		return _TABLE;
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> query(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " ORDER BY md_id");
	}
}
