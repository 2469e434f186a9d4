package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Products (DT_ProductDetail): pd_prodcode is the barcode, pd_prodsn the variant serial.
 */
public class ProductDetail {
	private static final String _TABLE = "DT_ProductDetail";
	private static final String _SIMPLE = "SELECT pd_id, pd_prodname, pd_prodcode, pd_prodsn FROM " + _TABLE;

	public static String getTableName() {
		return _TABLE;
	}

	public static ContentValues getInsertColumn() {
		return new ContentValues();
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static boolean updateAll(SQLiteDatabase db, ContentValues values) {
		return Rows.update(db, _TABLE, values, null);
	}

	/** Matching no product is no failure. */
	public static Boolean updateAllByProdname(SQLiteDatabase db, ContentValues cv, String prodname) {
		return db.update(_TABLE, cv, "pd_prodname = ?", new String[]{prodname}) >= 0;
	}

	public static boolean updateByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn, ContentValues update) {
		return Rows.update(db, _TABLE, update, "pd_prodcode = ? AND pd_prodsn = ?", prodcode, prodsn);
	}

	/** Updates the products of the categories listed in typeIds ("3,7,9"). */
	public static boolean updateInIds(SQLiteDatabase db, ContentValues values, String typeIds) {
		String[] ids = typeIds.split(",");
		StringBuilder in = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
			in.append(i == 0 ? "?" : ",?");
		}
		return Rows.update(db, _TABLE, values, "pd_prodtype IN (" + in + ")", ids);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/** Products with exactly this barcode. */
	public static List<ContentValues> query(SQLiteDatabase db, String prodcode) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pd_prodcode = ?", prodcode);
	}

	public static List<ContentValues> queryByProdname(SQLiteDatabase db, String prodname) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pd_prodname = ?", prodname);
	}

	/** Barcodes or names containing search. */
	public static List<ContentValues> likeQuery(SQLiteDatabase db, String search) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pd_prodcode LIKE ? OR pd_prodname LIKE ? ORDER BY pd_prodcode", Rows.like(search), Rows.like(search));
	}

	/**
	 * count products from offset start, newest first, with their category's pt_name; fixed true keeps
	 * the priced ones, false the unpriced ones, null all; search matches code or name ("" all).
	 */
	public static List<ContentValues> queryPage(SQLiteDatabase db, Boolean fixed, String search, int start, int count) {
		String fix = fixed == null ? "" : fixed ? " AND pd_fixprice = 1" : " AND pd_fixprice <> 1";
		return Rows.query(db, "SELECT " + _TABLE + ".*, pt_name FROM " + _TABLE + " LEFT JOIN DT_ProductType ON pt_typeid = pd_prodtype"
				+ " WHERE (pd_prodcode LIKE ? OR pd_prodname LIKE ?)" + fix + " ORDER BY pd_id DESC LIMIT " + count + " OFFSET " + start,
				Rows.like(search), Rows.like(search));
	}

	public static List<ContentValues> querySimpleList(SQLiteDatabase db) {
		return Rows.query(db, _SIMPLE + " ORDER BY pd_id DESC");
	}

	/** Products whose barcode or name is exactly product. */
	public static List<ContentValues> queryTwo(SQLiteDatabase db, String product) {
		return Rows.query(db, _SIMPLE + " WHERE pd_prodcode = ? OR pd_prodname = ? ORDER BY pd_id DESC", product, product);
	}

	public static List<ContentValues> likeQueryTwo(SQLiteDatabase db, String product) {
		return Rows.query(db, _SIMPLE + " WHERE pd_prodcode LIKE ? OR pd_prodname LIKE ? ORDER BY pd_id DESC", Rows.like(product), Rows.like(product));
	}
}
