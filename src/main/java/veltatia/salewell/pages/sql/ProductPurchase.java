package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Purchase lines (DT_ProductPurchase); pp_buyno is yyyyMMdd plus a 2-digit counter per purchase.
 */
public class ProductPurchase {
	private static final String _TABLE = "DT_ProductPurchase";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * The pp_* columns (and pp_* aliases) of the cursor's current row.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		return Rows.get(cursor, "pp_");
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	/**
	 * Updates every purchase line of the product name.
	 */
	public static Boolean updateByProdname(SQLiteDatabase db, ContentValues cv, String prodname){
		return Rows.update(db, _TABLE, cv, "pp_prodname = ?", prodname);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/**
	 * The lines of one purchase, in the order they were stored.
	 */
	public static List<ContentValues> queryByBuyno(SQLiteDatabase db, String buyno){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pp_buyno = ? ORDER BY pp_id", buyno);
	}

	/**
	 * The latest purchase line.
	 */
	public static List<ContentValues> queryLast(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " ORDER BY pp_id DESC LIMIT 1");
	}

	/**
	 * The buy number of the latest purchase line, "" without purchases.
	 */
	public static String queryLastBuyno(SQLiteDatabase db){
		List<ContentValues> last = queryLast(db);
		return last.size() > 0 ? last.get(0).getAsString("pp_buyno") : "";
	}

	/**
	 * The number of purchase lines.
	 */
	public static int queryNum(SQLiteDatabase db){
		return Rows.count(db, "SELECT COUNT(*) FROM " + _TABLE);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}
}
