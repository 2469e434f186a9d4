package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Daily return totals (DT_TotalReturn), a report table filled by the server download.
 */
public class TotalReturn {
	private static final String _TABLE = "DT_TotalReturn";

	/**
	 * The days from startTimes (yyyy-MM-dd) to nowTime, latest first.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String startTimes, String nowTime){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE tr_statdate >= ? AND tr_statdate <= ? ORDER BY tr_statdate DESC",
				startTimes, nowTime);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
