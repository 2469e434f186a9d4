/*
 * Inserts staff post rows into the roles table and clears it through Rows.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Staff posts (DT_RolesConfig).
 */
public class RolesConfig {
	private static final String _TABLE = "DT_RolesConfig";

	public static String getTableName(){
		return _TABLE;
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	/**
	 * With no condition every row goes, and the result is false if the table was already empty.
	 */
	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
