package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The store's label scales (DT_StoreElebalance), filled by the server download.
 */
public class StoreElebalance {
	private static final String _TABLE = "DT_StoreElebalance";

	/**
	 * The scales in use.
	 */
	public static List<ContentValues> queryEnable(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE se_valid = 1 ORDER BY se_id");
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
