package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Daily picking totals (tp_io 1 in, else out) (DT_TotalPrepare), a report table filled by the server download.
 */
public class TotalPrepare {
	private static final String _TABLE = "DT_TotalPrepare";

	/**
	 * The days from startTimes (yyyy-MM-dd) to nowTime, latest first.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String startTimes, String nowTime){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE tp_statdate >= ? AND tp_statdate <= ? ORDER BY tp_statdate DESC",
				startTimes, nowTime);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
