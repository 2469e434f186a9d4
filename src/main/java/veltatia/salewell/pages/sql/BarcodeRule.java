/*
 * Names the rule keys, part lengths and check flags of DT_BarcodeRule. It inserts, updates by key,
 * deletes and reads its rows through Rows or SQLiteDatabase directly, filtering by br_check and
 * br_tcid and sorting by br_key unless the caller gives an order.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Barcode rule (DT_BarcodeRule): one row per attribute key. The style, color, size and custom-one
 * parts of a code fill the 12 digits that take the EAN-13 check digit.
 */
public class BarcodeRule {
	/**
	 * These are the values of br_check, which the query overloads filter on.
	 */
	public static final int VALUE_CHECK_NO = 0;
	public static final int VALUE_CHECK_YES = 1;
	/**
	 * These are the values of br_key, which updateByKey matches and the queries sort by.
	 */
	public static final int VALUE_KEY_STYLE = 1;
	public static final int VALUE_KEY_COLOR = 2;
	public static final int VALUE_KEY_SIZE = 3;
	public static final int VALUE_KEY_CUSTOM_ONE = 4;
	public static final int VALUE_KEY_CUSTOM_TWO = 5;
	public static final int VALUE_KEY_CUSTOM_THREE = 6;
	/**
	 * Digit counts per part: style 6, color 2, size 2 and custom one 2 make the 12 digits before
	 * the check digit.
	 */
	public static final int VALUE_LENGTH_STYLE = 6;
	public static final int VALUE_LENGTH_COLOR = 2;
	public static final int VALUE_LENGTH_SIZE = 2;
	public static final int VALUE_LENGTH_CUSTOM_ONE = 2;
	public static final int VALUE_LENGTH_CUSTOM_TWO = 2;
	public static final int VALUE_LENGTH_CUSTOM_THREE = 2;
	private static final String _TABLE = "DT_BarcodeRule";

	public static String getTableName() {
		return _TABLE;
	}

	/**
	 * An empty set of values that the caller fills before insert.
	 */
	public static ContentValues getInsertColumn() {
		return new ContentValues();
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	/** Rows that do not exist are left alone, so updating an unset key still succeeds. */
	public static Boolean updateByKey(SQLiteDatabase db, ContentValues cv, int ruleKey) {
		return db.update(_TABLE, cv, "br_key = ?", new String[]{"" + ruleKey}) >= 0;
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> query(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " ORDER BY br_key");
	}

	public static List<ContentValues> query(SQLiteDatabase db, int check) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE br_check = ? ORDER BY br_key", "" + check);
	}

	public static List<ContentValues> query(SQLiteDatabase db, int check, String orderBy) {
		// orderBy is put into the SQL text as given, so it must be a valid ORDER BY list such as
		// br_key.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE br_check = ? ORDER BY " + orderBy, "" + check);
	}

	public static List<ContentValues> query(SQLiteDatabase db, int tcid, int check) {
		// Both the tcid and the check must match.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE br_tcid = ? AND br_check = ? ORDER BY br_key", "" + tcid, "" + check);
	}
}
