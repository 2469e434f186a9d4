/*
 * Reads products left-joined with attribute rows. A product without attributes still appears, and
 * GROUP BY pd_id folds several attribute rows into one row per product.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Products with their attributes (DT_ProductDetail left join DT_ProductAttr), one row per product.
 */
public class ProductDetailJoinProductAttr {
	/**
	 * Code and serial must both match, so an attribute of another serial with the same barcode
	 * does not join.
	 */
	private static final String _JOIN = "SELECT * FROM DT_ProductDetail LEFT JOIN DT_ProductAttr"
			+ " ON pa_prodcode = pd_prodcode AND pa_prodsn = pd_prodsn";

	public static List<ContentValues> queryByProdcodeAndProdsn(SQLiteDatabase db, String prodcode, String prodsn) {
		return Rows.query(db, _JOIN + " WHERE pd_prodcode = ? AND pd_prodsn = ? GROUP BY pd_id", prodcode, prodsn);
	}

	/** Products with a fixed price. */
	public static List<ContentValues> queryFix(SQLiteDatabase db) {
		return Rows.query(db, _JOIN + " WHERE pd_fixprice = 1 GROUP BY pd_id ORDER BY pd_id DESC");
	}

	public static List<ContentValues> queryUnFix(SQLiteDatabase db) {
		// A NULL pd_fixprice fails the <> comparison, so such products appear in neither queryFix
		// nor queryUnFix.
		return Rows.query(db, _JOIN + " WHERE pd_fixprice <> 1 GROUP BY pd_id ORDER BY pd_id DESC");
	}
}
