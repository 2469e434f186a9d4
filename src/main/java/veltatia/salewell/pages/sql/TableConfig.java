package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Refresh time (tc_freshtime) of each downloaded table, one row per tc_tablename.
 */
public class TableConfig {
	private static final String _TABLE = "DT_TableConfig";

	public static boolean insert(SQLiteDatabase db, ContentValues values) {
		return db.insert(_TABLE, null, values) > 0;
	}

	public static boolean isTableName(String tableName, SQLiteDatabase db) {
		return DatabaseUtils.queryNumEntries(db, _TABLE, "tc_tablename = ?", new String[]{tableName}) > 0;
	}

	/**
	 * Updates the table's row, or inserts it when the table has none yet.
	 */
	public static boolean operation(SQLiteDatabase db, ContentValues values, String TableName) {
		if (isTableName(TableName, db)) {
			return db.update(_TABLE, values, "tc_tablename = ?", new String[]{TableName}) > 0;
		}
		return insert(db, values);
	}

	/**
	 * Rows of one table, newest refresh time first.
	 */
	public static List<ContentValues> queryTableAll(SQLiteDatabase db, String tableName) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		Cursor cursor = db.query(_TABLE, null, "tc_tablename = ?", new String[]{tableName}, null, null, "tc_freshtime DESC");
		while (cursor.moveToNext()) {
			ContentValues cv = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, cv);
			data.add(cv);
		}
		cursor.close();
		return data;
	}
}
