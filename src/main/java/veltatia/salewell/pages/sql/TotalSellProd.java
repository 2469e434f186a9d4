package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * Daily totals per product sold (DT_TotalSellProd), a report table filled by the server download.
 */
public class TotalSellProd {
	private static final String _TABLE = "DT_TotalSellProd";

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
