/*
 * Reads products left-joined with base-info rows on matching barcode and serial, selected by code,
 * by code and serial, or by name.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Products with their attribute ids and names (DT_ProductDetail left join DT_ProductBaseInfo).
 */
public class ProductDetailJoinProductBaseInfo {
	private static final String _JOIN = "SELECT * FROM DT_ProductDetail LEFT JOIN DT_ProductBaseInfo"
			+ " ON pb_prodcode = pd_prodcode AND pb_prodsn = pd_prodsn";

	public static List<ContentValues> queryByProdcode(SQLiteDatabase db, String prodcode) {
		// With no GROUP BY, a product with several base-info rows appears once per row, and a
		// product with none still appears once.
		return Rows.query(db, _JOIN + " WHERE pd_prodcode = ? ORDER BY pd_prodsn", prodcode);
	}

	public static List<ContentValues> queryByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn) {
		return Rows.query(db, _JOIN + " WHERE pd_prodcode = ? AND pd_prodsn = ?", prodcode, prodsn);
	}

	public static List<ContentValues> queryByProdname(SQLiteDatabase db, String prodname) {
		return Rows.query(db, _JOIN + " WHERE pd_prodname = ? ORDER BY pd_prodsn", prodname);
	}
}
