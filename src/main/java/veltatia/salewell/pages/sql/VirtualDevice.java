package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The device id the server gave this install (InitData), sent with later requests.
 */
public class VirtualDevice {
	private static final String _TABLE = "DT_VirtualDevice";

	/**
	 * Row template; bind type, valid flag and bind time are optional in the server's reply.
	 */
	public static ContentValues getInsertColumn() {
		ContentValues cv = new ContentValues();
		cv.put("vd_bindtype", 0);
		cv.put("vd_valid", 1);
		cv.putNull("vd_bindtime");
		return cv;
	}

	/**
	 * Without append the row replaces the stored ones, so one device row is kept.
	 */
	public static boolean insert(boolean append, SQLiteDatabase db, ContentValues values) {
		if (!append) {
			db.delete(_TABLE, null, null);
		}
		return db.insert(_TABLE, null, values) > 0;
	}

	public static String queryDeviceid(SQLiteDatabase db) {
		String deviceid = null;
		Cursor cursor = db.query(_TABLE, new String[]{"vd_deviceid"}, null, null, null, null, "vd_id DESC", "1");
		if (cursor.moveToFirst()) {
			deviceid = cursor.getString(0);
		}
		cursor.close();
		return deviceid;
	}
}
