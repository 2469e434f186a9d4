package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * Daily stock totals (DT_TotalWarehouse), a report table filled by the server download.
 */
public class TotalWarehouse {
	private static final String _TABLE = "DT_TotalWarehouse";

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
