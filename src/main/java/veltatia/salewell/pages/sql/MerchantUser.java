/*
 * Gives the user table's name and wraps Rows for full deletes, reads, inserts and updates by
 * mu_id. querySimpleUser reads only four columns, in mu_id order.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class MerchantUser {
	/** Login "usertype" of the merchant's administrator. */
	public static final int VALUE_KEY_USERTYPE_SUPER = 1;
	private static final String _TABLE = "DT_MerchantUser";

	public static String getTableName() {
		return _TABLE;
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> query(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean updateById(SQLiteDatabase db, ContentValues cv, int id) {
		// id is bound as its string form, so 7 becomes "7".
		return Rows.update(db, _TABLE, cv, "mu_id = ?", "" + id);
	}

	public static List<ContentValues> querySimpleUser(SQLiteDatabase db) {
		// Other columns are not selected, so callers that need them must use query.
		return Rows.query(db, "SELECT mu_id, mu_user, mu_contact, mu_post FROM " + _TABLE + " ORDER BY mu_id");
	}
}
