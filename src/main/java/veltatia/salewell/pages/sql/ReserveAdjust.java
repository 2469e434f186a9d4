package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Stock adjustments (DT_ReserveAdjust), several rows per adjustment order ra_orderid.
 */
public class ReserveAdjust {
	private static final String _TABLE = "DT_ReserveAdjust";

	public static String getTableName(){
		return _TABLE;
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ra_orderid = ? ORDER BY ra_id", orderid);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
