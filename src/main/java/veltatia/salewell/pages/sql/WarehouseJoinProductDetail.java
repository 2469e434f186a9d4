package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Products (DT_ProductDetail) joined with their stock (DT_Warehouse).
 */
public class WarehouseJoinProductDetail {

	/**
	 * The products in stock with their total stock as wh_amount.
	 */
	public static List<ContentValues> querySimpleList(SQLiteDatabase db){
		return Rows.query(db, "SELECT pd_prodcode, pd_prodsn, pd_prodname, SUM(wh_reserve + wh_freserve + wh_rreserve) AS wh_amount"
				+ " FROM DT_ProductDetail, DT_Warehouse WHERE pd_prodcode = wh_prodcode GROUP BY pd_prodcode"
				+ " HAVING wh_amount > 0 ORDER BY pd_prodcode");
	}
}
