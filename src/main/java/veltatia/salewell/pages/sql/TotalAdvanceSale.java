package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Daily wholesale totals (DT_TotalAdvanceSale), a report table filled by the server download.
 */
public class TotalAdvanceSale {
	private static final String _TABLE = "DT_TotalAdvanceSale";

	/**
	 * The days from startTimes (yyyy-MM-dd) to nowTime, latest first.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String startTimes, String nowTime){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ta_statdate >= ? AND ta_statdate <= ? ORDER BY ta_statdate DESC",
				startTimes, nowTime);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
