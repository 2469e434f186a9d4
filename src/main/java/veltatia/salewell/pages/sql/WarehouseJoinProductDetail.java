package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Config;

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

	private static final String _STOCK = "SELECT pd_prodcode, pd_prodname, pd_unit, pd_sellprice, pd_prodtype,"
			+ " IFNULL(SUM(wh_reserve), 0) AS wh_reserve, IFNULL(SUM(wh_freserve), 0) AS wh_freserve, IFNULL(SUM(wh_rreserve), 0) AS wh_rreserve,"
			+ " IFNULL(SUM(wh_reserve + wh_freserve + wh_rreserve), 0) AS wh_amount,"
			+ " IFNULL(SUM((wh_reserve + wh_freserve + wh_rreserve) * wh_buyprice), 0) AS wh_cost,"
			+ " (SELECT IFNULL(SUM(sd_sellamount), 0) FROM DT_ProductSellOrderDetail WHERE sd_prodcode = pd_prodcode AND sd_state = " + Config._ORDER_STATE_SUCCESS + ") AS sd_sellamount,"
			+ " (SELECT IFNULL(SUM(sd_paidprice * sd_sellamount), 0) FROM DT_ProductSellOrderDetail WHERE sd_prodcode = pd_prodcode AND sd_state = " + Config._ORDER_STATE_SUCCESS + ") AS sd_paidprice,"
			+ " (SELECT bc_namestyle FROM DT_Barcodes WHERE bc_prodcode = pd_prodcode LIMIT 1) AS bc_namestyle,"
			+ " (SELECT bc_namecolor FROM DT_Barcodes WHERE bc_prodcode = pd_prodcode LIMIT 1) AS bc_namecolor,"
			+ " (SELECT bc_namesize FROM DT_Barcodes WHERE bc_prodcode = pd_prodcode LIMIT 1) AS bc_namesize"
			+ " FROM DT_ProductDetail LEFT JOIN DT_Warehouse ON wh_prodcode = pd_prodcode";

	/**
	 * The store's stock of every product whose code or name contains search, in category typeid
	 * or one of its subcategories (any when 0), with stock in warehouse (any when it is not one of
	 * Warehouse.getColumn's ids). Each row holds the product, its stock per warehouse and in all
	 * (wh_amount), its cost (wh_cost), the amount and money sold (sd_sellamount, sd_paidprice) and
	 * its style, color and size names.
	 */
	public static List<ContentValues> queryStockList(SQLiteDatabase db, String search, int typeid, int warehouse){
		List<String> args = new ArrayList<String>();
		args.add(Rows.like(search));
		args.add(Rows.like(search));
		String where = " WHERE (pd_prodcode LIKE ? OR pd_prodname LIKE ?)";
		if(typeid > 0){
			where += " AND pd_prodtype IN (SELECT pt_typeid FROM DT_ProductType WHERE pt_typeid = ? OR pt_parentid = ?"
					+ " OR pt_parentid IN (SELECT pt_typeid FROM DT_ProductType WHERE pt_parentid = ?))";
			for(int i = 0; i < 3; i++) args.add("" + typeid);
		}
		String column = Warehouse.getColumn(warehouse);
		return Rows.query(db, _STOCK + where + " GROUP BY pd_prodcode" + (column == null ? "" : " HAVING SUM(" + column + ") > 0")
				+ " ORDER BY pd_prodcode", args.toArray(new String[args.size()]));
	}

	/**
	 * One product's row of queryStockList, whatever its stock; none for an unknown code.
	 */
	public static List<ContentValues> queryStock(SQLiteDatabase db, String prodcode){
		return Rows.query(db, _STOCK + " WHERE pd_prodcode = ? GROUP BY pd_prodcode", prodcode);
	}
}
