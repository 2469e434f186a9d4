package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;

/**
 * Sell orders (DT_ProductSellOrder); so_state takes the Config._ORDER_STATE_* values.
 */
public class ProductSellOrder {
	public static final int VALUE_ORDERTYPE_DEFAULT = 0;
	public static final int VALUE_ORDERTYPE_WHOLE = 1;
	public static final int VALUE_ORDERTYPE_RETURNS = 2;
	public static final int VALUE_ORDERTYPE_CHANGE = 3;
	/** Ordinary sale as an amount type, the same value as VALUE_ORDERTYPE_DEFAULT. */
	public static final int VALUE_AMOUNTTYPE_DEFAULT = 0;
	public static final int VALUE_ORDERFROM_DEFAULT = 0;
	public static final int VALUE_ORDERFROM_EXCEPTION = 1;
	public static final int VALUE_VALID_YES = 1;
	public static final int VALUE_PUSH_NO = 0;
	public static final int VALUE_PUSH_YES = 1;
	/** States of orders that never completed: init, held, paying, cancelled. */
	static final String UNVALID_STATES = Config._ORDER_STATE_INIT + "," + Config._ORDER_STATE_PAUSE + ","
			+ Config._ORDER_STATE_PAY + "," + Config._ORDER_STATE_CANCEL;
	private static final String _TABLE = "DT_ProductSellOrder";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * The so_* columns (and so_* aliases) of the cursor's current row.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		return Rows.get(cursor, "so_");
	}

	/**
	 * A new order row for the logged-in user: an unpaid ordinary sale with zero amounts, added now.
	 */
	public static ContentValues getInsertContentValues(){
		Bundle login = UserAuth.getLoginInfo();
		String now = Rows.now();
		ContentValues cv = new ContentValues();
		cv.put("so_merchantid", login.getInt("merchantid"));
		cv.put("so_storeid", login.getInt("storeid"));
		cv.put("so_operuser", login.getString("user"));
		cv.put("so_salesperson", login.getString("user"));
		cv.put("so_orderid", "");
		cv.put("so_apporderid", "");
		cv.put("so_ordertype", VALUE_ORDERTYPE_DEFAULT);
		cv.put("so_orderfrom", VALUE_ORDERFROM_DEFAULT);
		cv.put("so_title", "");
		cv.put("so_state", Config._ORDER_STATE_INIT);
		cv.put("so_paytype", Config._ORDER_PAY_CASH);
		for(String k : new String[]{"so_costprice", "so_paidprice", "so_totalprice", "so_sellprice", "so_sellamount",
				"so_fraction", "so_cashprice"}){
			cv.put(k, 0.0);
		}
		cv.put("so_addtime", now);
		cv.put("so_freshtime", now);
		cv.put("so_paytime", Rows.NO_TIME);
		cv.put("so_suctime", Rows.NO_TIME);
		cv.put("so_authcode", "");
		cv.put("so_authdiscount", 1.0);
		cv.put("so_member", "");
		cv.put("so_level", 0);
		cv.put("so_memberdiscount", 1.0);
		cv.put("so_memo", "");
		cv.put("so_remark", "");
		cv.put("so_valid", VALUE_VALID_YES);
		cv.put("so_push", VALUE_PUSH_NO);
		return cv;
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues cv, String orderid){
		return Rows.update(db, _TABLE, cv, "so_orderid = ?", orderid);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE so_orderid = ?", orderid);
	}

	/**
	 * The store's orders added from begin to end (yyyy-MM-dd, both days in), newest first: those
	 * in state, or all but unpaid ones when state is null.
	 */
	public static List<ContentValues> queryByDate(SQLiteDatabase db, String begin, String end, Integer state){
		Bundle login = UserAuth.getLoginInfo();
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE so_merchantid = ? AND so_storeid = ? AND substr(so_addtime, 1, 10)"
				+ " BETWEEN ? AND ? AND so_state " + (state == null ? "<>" : "=") + " ? ORDER BY so_addtime DESC, so_id DESC",
				"" + login.getInt("merchantid"), "" + login.getInt("storeid"), begin, end,
				"" + (state == null ? Config._ORDER_STATE_INIT : state));
	}

	/**
	 * The store's paid sales (ordinary and wholesale) settled from start to end, for the shift
	 * hand-over.
	 */
	public static List<ContentValues> shiftAaccountQuery(SQLiteDatabase db, String start, String end){
		Bundle login = UserAuth.getLoginInfo();
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE so_merchantid = ? AND so_storeid = ? AND so_state = "
				+ Config._ORDER_STATE_SUCCESS + " AND so_ordertype IN (" + VALUE_ORDERTYPE_DEFAULT + "," + VALUE_ORDERTYPE_WHOLE
				+ ") AND so_suctime >= ? AND so_suctime <= ? ORDER BY so_suctime",
				"" + login.getInt("merchantid"), "" + login.getInt("storeid"), start, end);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}

	/**
	 * Orders that never completed, added before prev.
	 */
	public static boolean deleteUnValidOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "so_state IN (" + UNVALID_STATES + ") AND so_addtime < ?", prev);
	}

	/**
	 * Paid orders already pushed to the server, added before prev.
	 */
	public static boolean deleteFinishOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "so_state = " + Config._ORDER_STATE_SUCCESS + " AND so_push = "
				+ VALUE_PUSH_YES + " AND so_addtime < ?", prev);
	}

	public static boolean deleteExceptionOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "so_state = " + Config._ORDER_STATE_EXCEPTION + " AND so_addtime < ?", prev);
	}
}
