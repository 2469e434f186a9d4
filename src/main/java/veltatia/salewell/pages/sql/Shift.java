package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.Calendar;
import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;

/**
 * Cash-desk shifts (DT_Shift) of the logged-in store. A shift is opened with sf_curtime and
 * sf_status VALUE_VALID_ON, and closed with sf_shifttime and its totals.
 */
public class Shift {
	/** On shift, as UserAuth.getShiftState() reports it. */
	public static final int VALUE_VALID_ON = 1;
	private static final int VALUE_VALID_OFF = 0;
	/** Shifts window modes; a start request is answered with its type, compared with VALUE_VALID_ON. */
	public static final int VALUE_TYPE_ON = VALUE_VALID_ON;
	public static final int VALUE_TYPE_OFF = 2;
	public static final int VALUE_TYPE_VIEW = 3;
	private static final String _TABLE = "DT_Shift";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * A shift opening now for the logged-in user on this device, with zero totals; the caller adds
	 * the float sf_currmount.
	 */
	public static ContentValues getStartShiftContentValues(){
		Bundle login = UserAuth.getLoginInfo();
		String now = Rows.now();
		ContentValues cv = new ContentValues();
		cv.put("sf_merchantid", login.getInt("merchantid"));
		cv.put("sf_storeid", login.getInt("storeid"));
		cv.put("sf_shiftno", Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 12 ? Config._SHIFTNO_AM : Config._SHIFTNO_PM);
		cv.put("sf_operuser", login.getString("user"));
		cv.put("sf_machine", login.getString("deviceid"));
		cv.put("sf_nextuser", "");
		cv.put("sf_invoice", 0);
		for(String k : new String[]{"sf_giftamount", "sf_bankamount", "sf_cashamount", "sf_disamount", "sf_allamount",
				"sf_curamount"}){
			cv.put(k, 0.0);
		}
		cv.put("sf_curtime", now);
		cv.put("sf_shifttime", Rows.NO_TIME);
		cv.put("sf_status", VALUE_VALID_ON);
		cv.put("sf_valid", 1);
		cv.put("sf_addtime", now);
		cv.put("sf_freshtime", now);
		return cv;
	}

	/**
	 * The closing of the open shift now; the caller adds the totals.
	 */
	public static ContentValues getEndShiftContentValues(){
		String now = Rows.now();
		ContentValues cv = new ContentValues();
		cv.put("sf_shifttime", now);
		cv.put("sf_status", VALUE_VALID_OFF);
		cv.put("sf_freshtime", now);
		return cv;
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean updateById(SQLiteDatabase db, ContentValues cv, int id){
		return Rows.update(db, _TABLE, cv, "sf_id = ?", "" + id);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/**
	 * The store's open shift, the latest first.
	 */
	public static List<ContentValues> shiftQuery(SQLiteDatabase db){
		return queryByStatus(db, "=");
	}

	/**
	 * The store's last closed shift.
	 */
	public static List<ContentValues> queryPrev(SQLiteDatabase db){
		return queryByStatus(db, "<>");
	}

	private static List<ContentValues> queryByStatus(SQLiteDatabase db, String op){
		Bundle login = UserAuth.getLoginInfo();
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE sf_merchantid = ? AND sf_storeid = ? AND sf_status "
				+ op + " " + VALUE_VALID_ON + " ORDER BY sf_id DESC LIMIT 1",
				"" + login.getInt("merchantid"), "" + login.getInt("storeid"));
	}
}
