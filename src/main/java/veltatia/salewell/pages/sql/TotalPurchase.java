package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * Daily purchase totals (DT_TotalPurchase), a report table filled by the server download.
 */
public class TotalPurchase {
	private static final String _TABLE = "DT_TotalPurchase";

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
