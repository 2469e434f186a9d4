/*
 * Builds, stores, reads and prunes the payment rows of sell orders through the package's Rows
 * helper. getInsertContentValues gives a blank unpaid row, which the caller fills and passes to
 * insert. updateByOrderid and queryByOrderid then reach every row of one order by sp_orderid. The
 * delete methods clear rows added before a cut-off time, picked by state and, for paid rows, by
 * whether they were pushed.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import veltatia.salewell.inc.Config;

/**
 * Payment rows of sell orders (DT_ProductSellOrderPay); sp_state follows the order's so_state.
 */
public class ProductSellOrderPay {
	/** Parts of a combined payment (Config._ORDER_PAY_MANY), summed as bit flags into sp_paysubtype. */
	public static final int VALUE_PAYTYPE_MANY_CASH = 1;
	/**
	 * Each flag is its own power of two, so a sum such as cash plus bank, 1 + 2 = 3, can be split
	 * back into its parts.
	 */
	public static final int VALUE_PAYTYPE_MANY_BANK = 2;
	public static final int VALUE_PAYTYPE_MANY_OTHERCARD = 4;
	public static final int VALUE_PAYTYPE_MANY_BALANCE = 8;
	public static final int VALUE_PAYTYPE_MANY_SCORE = 16;
	/**
	 * A fresh row starts unpushed, so deleteFinishOrder keeps it until sp_push is set to
	 * ProductSellOrder.VALUE_PUSH_YES.
	 */
	public static final int VALUE_PUSH_NO = 0;
	private static final String _TABLE = "DT_ProductSellOrderPay";

	/**
	 * A new payment row: unpaid cash with zero amounts, added now.
	 */
	public static ContentValues getInsertContentValues(){
		String now = Rows.now();
		ContentValues cv = new ContentValues();
		for(String k : new String[]{"sp_deviceid", "sp_operuser", "sp_orderid", "sp_couponid", "sp_title", "sp_content",
				"sp_payorder", "sp_thirdmerchantid", "sp_apporderid", "sp_filed1"}){
			cv.put(k, "");
		}
		cv.put("sp_paytype", Config._ORDER_PAY_CASH);
		cv.put("sp_paysubtype", 0);
		for(String k : new String[]{"sp_totalprice", "sp_fraction", "sp_cashprice", "sp_paidprice", "sp_cardprice",
				"sp_integralprice", "sp_cashchange", "sp_balance", "sp_coupon"}){
			cv.put(k, 0.0);
		}
		cv.put("sp_usedintegral", 0);
		cv.put("sp_state", Config._ORDER_STATE_INIT);
		cv.put("sp_channeltype", 0);
		cv.put("sp_checked", 0);
		// An all-zero time means not yet paid, and the column keeps the same text form as the
		// other times.
		cv.put("sp_paysuctime", Rows.NO_TIME);
		cv.put("sp_addtime", now);
		cv.put("sp_freshtime", now);
		cv.put("sp_valid", ProductSellOrder.VALUE_VALID_YES);
		cv.put("sp_push", VALUE_PUSH_NO);
		return cv;
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	public static Boolean updateByOrderid(SQLiteDatabase db, ContentValues cv, String orderid){
		return Rows.update(db, _TABLE, cv, "sp_orderid = ?", orderid);
	}

	public static List<ContentValues> queryByOrderid(SQLiteDatabase db, String orderid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE sp_orderid = ? ORDER BY sp_id", orderid);
	}

	/**
	 * Payments of orders that never completed, added before prev.
	 */
	public static boolean deleteUnValidOrder(SQLiteDatabase db, String prev){
		// The times are compared as text, which orders correctly only when prev uses the
		// yyyy-MM-dd HH:mm:ss form of Rows.now.
		return Rows.delete(db, _TABLE, "sp_state IN (" + ProductSellOrder.UNVALID_STATES + ") AND sp_addtime < ?", prev);
	}

	/**
	 * Paid payments already pushed to the server, added before prev.
	 */
	public static boolean deleteFinishOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "sp_state = " + Config._ORDER_STATE_SUCCESS + " AND sp_push = "
				+ ProductSellOrder.VALUE_PUSH_YES + " AND sp_addtime < ?", prev);
	}

	public static boolean deleteExceptionOrder(SQLiteDatabase db, String prev){
		return Rows.delete(db, _TABLE, "sp_state = " + Config._ORDER_STATE_EXCEPTION + " AND sp_addtime < ?", prev);
	}
}
