/*
 * Gives the member table's name and passes deletes, full reads and card-number updates to Rows.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class MerchantMember {
	private static final String _TABLE = "DT_MerchantMember";

	public static String getTableName() {
		return _TABLE;
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> query(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static boolean updateByCarno(SQLiteDatabase db, ContentValues cv, String cardno) {
		// cardno is bound as a parameter, and every row with that mm_cardno gets cv.
		return Rows.update(db, _TABLE, cv, "mm_cardno = ?", cardno);
	}
}
