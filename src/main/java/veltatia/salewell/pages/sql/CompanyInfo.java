/*
 * Gives the company-info table's name and reads all of its rows through Rows.query, with no filter
 * and in no set order.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

public class CompanyInfo {
	private static final String _TABLE = "DT_CompanyInfo";

	public static String getTableName() {
		return _TABLE;
	}

	public static List<ContentValues> query(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}
}
