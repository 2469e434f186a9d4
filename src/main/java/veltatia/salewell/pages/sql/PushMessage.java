package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.List;

/**
 * Push-message counters (DT_PushMessage), one row per message type; pm_valid VALUE_VALID_YES is
 * unread, 0 read.
 */
public class PushMessage {
	public static final int VALUE_VALID_YES = 1;
	private static final String _TABLE = "DT_PushMessage";

	public static ContentValues getInsertColumn(){
		ContentValues cv = new ContentValues();
		cv.put("pm_count", 0.0);
		cv.put("pm_valid", VALUE_VALID_YES);
		return cv;
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	public static Boolean updateByTypeId(SQLiteDatabase db, ContentValues cv, int msgTypeId){
		return Rows.update(db, _TABLE, cv, "pm_msgtypeid = ?", "" + msgTypeId);
	}

	/**
	 * The row of a message type, or null when the table cannot be read.
	 */
	public static List<ContentValues> queryByTypeid(SQLiteDatabase db, int msgTypeId){
		try{
			return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pm_msgtypeid = ?", "" + msgTypeId);
		}catch(SQLiteException e){
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The unread messages in type order.
	 */
	public static List<ContentValues> queryList(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pm_valid = " + VALUE_VALID_YES
				+ " ORDER BY pm_msgtypeid, pm_freshtime DESC");
	}
}
