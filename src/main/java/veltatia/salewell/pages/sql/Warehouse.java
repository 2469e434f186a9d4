package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Ini;

/**
 * Stock per product and purchase batch (DT_Warehouse: wh_prodcode + wh_buyno) in three buckets:
 * wh_reserve, wh_freserve (front, sold from) and wh_rreserve (returned).
 */
public class Warehouse {
	private static final String _TABLE = "DT_Warehouse";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * The wh_* columns (and wh_* aliases) of the cursor's current row.
	 */
	public static ContentValues getContentValues(Cursor cursor){
		return Rows.get(cursor, "wh_");
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	/**
	 * Updates the rows of a product's batch. The third argument is null at every call site and
	 * plays no part.
	 */
	public static Boolean update(SQLiteDatabase db, ContentValues values, Integer whId, String prodcode, String buyno){
		return Rows.update(db, _TABLE, values, "wh_prodcode = ? AND wh_buyno = ?", prodcode, buyno);
	}

	/**
	 * Takes amount off the front stock of a product's batch.
	 */
	public static boolean updateFreserve(SQLiteDatabase db, int amount, String prodcode, String buyno){
		SQLiteStatement st = db.compileStatement("UPDATE " + _TABLE
				+ " SET wh_freserve = wh_freserve - ? WHERE wh_prodcode = ? AND wh_buyno = ?");
		st.bindLong(1, amount);
		st.bindString(2, prodcode);
		st.bindString(3, buyno);
		int n = st.executeUpdateDelete();
		st.close();
		return n > 0;
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	public static int queryCount(SQLiteDatabase db){
		return Rows.count(db, "SELECT COUNT(*) FROM " + _TABLE);
	}

	/**
	 * One row with the product's front stock as "reserve" and its other stock as "whreserve"; no row
	 * when the product has no stock rows.
	 */
	public static List<ContentValues> queryWareByProdcode(SQLiteDatabase db, String prodcode){
		return Rows.query(db, "SELECT SUM(wh_freserve) AS reserve, SUM(wh_reserve + wh_rreserve) AS whreserve FROM "
				+ _TABLE + " WHERE wh_prodcode = ? GROUP BY wh_prodcode", prodcode);
	}

	/**
	 * The product's batches with front stock, oldest batch first.
	 */
	public static List<ContentValues> queryWareListByProdcode(SQLiteDatabase db, String prodcode){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE wh_prodcode = ? AND wh_freserve > 0 ORDER BY wh_buyno, wh_id",
				prodcode);
	}

	public static List<ContentValues> queryWareListByProdcodeAndBuyno(SQLiteDatabase db, String prodcode, String buyno){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE wh_prodcode = ? AND wh_buyno = ? ORDER BY wh_id",
				prodcode, buyno);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}

	/**
	 * The stock column of a warehouse id: Ini._WAREHOUSE_MAIN wh_reserve, _SELL wh_freserve,
	 * _RETURN wh_rreserve; null for any other id.
	 */
	public static String getColumn(int warehouse){
		switch(warehouse){
		case Ini._WAREHOUSE_MAIN:
			return "wh_reserve";
		case Ini._WAREHOUSE_SELL:
			return "wh_freserve";
		case Ini._WAREHOUSE_RETURN:
			return "wh_rreserve";
		default:
			return null;
		}
	}

	/**
	 * All the product's batches, oldest first.
	 */
	public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE wh_prodcode = ? ORDER BY wh_buyno, wh_id", prodcode);
	}

	/**
	 * The product's stock in one warehouse over all its batches.
	 */
	public static int queryAmount(SQLiteDatabase db, String prodcode, int warehouse){
		return Rows.count(db, "SELECT IFNULL(SUM(" + getColumn(warehouse) + "), 0) FROM " + _TABLE + " WHERE wh_prodcode = ?", prodcode);
	}

	private static void add(SQLiteDatabase db, int whId, String column, int amount){
		SQLiteStatement st = db.compileStatement("UPDATE " + _TABLE + " SET " + column + " = " + column + " + ?, wh_freshtime = ? WHERE wh_id = ?");
		st.bindLong(1, amount);
		st.bindString(2, Rows.now());
		st.bindLong(3, whId);
		st.executeUpdateDelete();
		st.close();
	}

	/**
	 * Takes amount off one warehouse of the product's batches, oldest batch first, and puts each
	 * part into the other warehouse of the same batch. Returns the batches touched, each with the
	 * part it gave as "amount"; empty, and nothing moved, when the stock is short.
	 */
	public static List<ContentValues> move(SQLiteDatabase db, String prodcode, int from, int to, int amount){
		List<ContentValues> moved = new ArrayList<ContentValues>();
		if(amount <= 0 || from == to || getColumn(from) == null || getColumn(to) == null || queryAmount(db, prodcode, from) < amount){
			return moved;
		}
		for(ContentValues batch : queryByProdcode(db, prodcode)){
			int take = Math.min(amount, batch.getAsInteger(getColumn(from)));
			if(take <= 0) continue;
			add(db, batch.getAsInteger("wh_id"), getColumn(from), -take);
			add(db, batch.getAsInteger("wh_id"), getColumn(to), take);
			batch.put("amount", take);
			moved.add(batch);
			amount -= take;
			if(amount == 0) break;
		}
		return moved;
	}

	/**
	 * Changes the product's stock in one warehouse by delta. A gain goes to the newest batch, or
	 * to a new row made from newRow (wh_prodcode, name, unit, merchant and store) when the product
	 * has none; a loss comes off the oldest batches first. False, and nothing changed, when the
	 * stock is short of the loss.
	 */
	public static boolean adjust(SQLiteDatabase db, ContentValues newRow, int warehouse, int delta){
		String prodcode = newRow.getAsString("wh_prodcode"), column = getColumn(warehouse);
		List<ContentValues> batches = queryByProdcode(db, prodcode);
		if(column == null || queryAmount(db, prodcode, warehouse) + delta < 0){
			return false;
		}
		if(delta > 0 && batches.isEmpty()){
			ContentValues cv = new ContentValues(newRow);
			cv.put("wh_buyno", "");
			cv.put("wh_buyprice", 0);
			cv.put("wh_reserve", 0);
			cv.put("wh_freserve", 0);
			cv.put("wh_rreserve", 0);
			cv.put(column, delta);
			cv.put("wh_valid", 1);
			cv.put("wh_addtime", Rows.now());
			cv.put("wh_freshtime", Rows.now());
			return insert(db, cv);
		}
		if(delta > 0){
			add(db, batches.get(batches.size() - 1).getAsInteger("wh_id"), column, delta);
		}
		for(int i = 0; delta < 0 && i < batches.size(); i++){
			int take = Math.min(-delta, batches.get(i).getAsInteger(column));
			if(take <= 0) continue;
			add(db, batches.get(i).getAsInteger("wh_id"), column, -take);
			delta += take;
		}
		return true;
	}
}
