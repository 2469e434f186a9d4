package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Products with their generated barcodes (DT_ProductDetail left join DT_Barcodes), one row per product.
 */
public class ProductDetailJoinBarcodes {

	public static List<ContentValues> queryLike(SQLiteDatabase db, String search) {
		return Rows.query(db, "SELECT * FROM DT_ProductDetail LEFT JOIN DT_Barcodes ON bc_prodcode = pd_prodcode"
				+ " WHERE pd_prodcode LIKE ? OR pd_prodname LIKE ? GROUP BY pd_id ORDER BY pd_prodcode", Rows.like(search), Rows.like(search));
	}
}
