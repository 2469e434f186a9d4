package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import veltatia.salewell.inc.Config;

/**
 * Materials sold with the products of an order (DT_MertailSellOrderDetail); ms_state follows the order state.
 */
public class MertailSellOrderDetail {
	public static final int VALUE_PUSH_NO = 0;
	private static final String _TABLE = "DT_MertailSellOrderDetail";

	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE ms_orderid = ? ORDER BY ms_id", orderid);
	}

	/** An order without materials has no rows, which is no failure. */
	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues cv, String orderid) {
		return db.update(_TABLE, cv, "ms_orderid = ?", new String[]{orderid}) >= 0;
	}

	/** Rows added before prev whose order never completed; same states as ProductSellOrder. */
	public static boolean deleteUnValidOrder(SQLiteDatabase db, String prev) {
		return Rows.delete(db, _TABLE, "ms_addtime < ? AND ms_state IN (" + ProductSellOrder.UNVALID_STATES + ")", prev);
	}

	/** Rows added before prev of paid orders already pushed to the server. */
	public static boolean deleteFinishOrder(SQLiteDatabase db, String prev) {
		return Rows.delete(db, _TABLE, "ms_addtime < ? AND ms_state = " + Config._ORDER_STATE_SUCCESS + " AND ms_push = " + ProductSellOrder.VALUE_PUSH_YES, prev);
	}

	public static boolean deleteExceptionOrder(SQLiteDatabase db, String prev) {
		return Rows.delete(db, _TABLE, "ms_addtime < ? AND ms_state = " + Config._ORDER_STATE_EXCEPTION, prev);
	}
}
