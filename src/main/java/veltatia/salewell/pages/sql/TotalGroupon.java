package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * Daily group-buy totals (DT_TotalGroupon), a report table filled by the server download.
 */
public class TotalGroupon {
	private static final String _TABLE = "DT_TotalGroupon";

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
