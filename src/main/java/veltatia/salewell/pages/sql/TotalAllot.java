package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Daily transfer totals (DT_TotalAllot), a report table filled by the server download.
 */
public class TotalAllot {
	private static final String _TABLE = "DT_TotalAllot";

	/**
	 * The days from startTimes (yyyy-MM-dd) to nowTime, latest first.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String startTimes, String nowTime){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE tl_statdate >= ? AND tl_statdate <= ? ORDER BY tl_statdate DESC",
				startTimes, nowTime);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
