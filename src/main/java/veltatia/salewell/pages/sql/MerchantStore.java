/*
 * Reads and updates store rows limited to the merchant and store ids in the current login Bundle
 * from UserAuth. Without a valid login, query returns an empty list and update returns false, and
 * neither touches the database. updateByIds takes the ids from the caller instead.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;

/**
 * Stores of the merchant (DT_MerchantStore); query and update act on the logged-in store.
 */
public class MerchantStore {
	private static final String _TABLE = "DT_MerchantStore";

	public static String getTableName() {
		return _TABLE;
	}

	public static List<ContentValues> query(SQLiteDatabase db) {
		if (!UserAuth.validLogin()) {
			return new ArrayList<ContentValues>();
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		// The ints become strings for the bound parameters. A Bundle without the key yields 0 from
		// getInt, which then matches store or merchant id 0.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ms_merchantid = ? AND ms_storeid = ?",
				"" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid"));
	}

	public static boolean update(SQLiteDatabase db, ContentValues cv) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		return updateByIds(db, cv, loginInfo.getInt("merchantid"), loginInfo.getInt("storeid"));
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static Boolean updateByIds(SQLiteDatabase db, ContentValues cv, int merchantid, int storeid) {
		return Rows.update(db, _TABLE, cv, "ms_merchantid = ? AND ms_storeid = ?", "" + merchantid, "" + storeid);
	}
}
