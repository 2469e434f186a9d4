package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Daily purchase totals (DT_TotalBatch), a report table filled by the server download.
 */
public class TotalBatch {
	private static final String _TABLE = "DT_TotalBatch";

	/**
	 * The days from startTimes (yyyy-MM-dd) to nowTime, latest first.
	 */
	public static List<ContentValues> query(SQLiteDatabase db, String startTimes, String nowTime){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE tb_statdate >= ? AND tb_statdate <= ? ORDER BY tb_statdate DESC",
				startTimes, nowTime);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
