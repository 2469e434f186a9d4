/*
 * Reads pre-sale orders from DT_AdvanceSales through Rows, either all of them or filtered by
 * as_state, newest first except in queryAll. delete removes rows with no condition.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Pre-sale orders (DT_AdvanceSales). as_state runs 0 (to confirm), VALUE_STATE_SEND, VALUE_STATE_ADDCODE.
 */
public class AdvanceSales {
	public static final int VALUE_STATE_SEND = 1;
	public static final int VALUE_STATE_ADDCODE = 2;
	private static final String _TABLE = "DT_AdvanceSales";

	public static String getTableName() {
		return _TABLE;
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> query(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " ORDER BY as_addtime DESC");
	}

	public static List<ContentValues> query(SQLiteDatabase db, int state) {
		// The state is bound as text, as with every value this file passes to Rows.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE as_state = ? ORDER BY as_addtime DESC", "" + state);
	}

	/** Orders not yet given their code. */
	public static List<ContentValues> queryUnHandle(SQLiteDatabase db) {
		// With the states above, this returns rows in state 0 and in VALUE_STATE_SEND.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE as_state <> ? ORDER BY as_addtime DESC", "" + VALUE_STATE_ADDCODE);
	}

	/**
	 * Passes no condition to Rows.delete.
	 */
	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}
}
