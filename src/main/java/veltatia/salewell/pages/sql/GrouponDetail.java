/*
 * Hands DT_GrouponDetail to Rows.delete with no row condition.
 */
package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

public class GrouponDetail {

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, "DT_GrouponDetail", null);
	}
}
