package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Suppliers (DT_SupplierDetail); sd_id is the server's supplier id.
 */
public class SupplierDetail {
	private static final String _TABLE = "DT_SupplierDetail";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * A new supplier row, valid and added now; the caller fills in the supplier and its sd_id.
	 */
	public static ContentValues getInsertColumn(){
		String now = Rows.now();
		ContentValues cv = new ContentValues();
		cv.put("sd_valid", 1);
		cv.put("sd_addtime", now);
		cv.put("sd_freshtime", now);
		return cv;
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean updateById(SQLiteDatabase db, ContentValues cv, int id){
		return Rows.update(db, _TABLE, cv, "sd_id = ?", "" + id);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/**
	 * A page of suppliers, newest first; limit -1 means all of them.
	 */
	public static List<ContentValues> queryList(SQLiteDatabase db, int limit, int offset){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " ORDER BY sd_id DESC LIMIT ? OFFSET ?", "" + limit, "" + offset);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
