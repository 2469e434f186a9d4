/*
 * Deletes all rows of each table in a fixed list, one table at a time in array order, and keeps
 * the tables themselves. No transaction is opened here, so a caller that needs all-or-nothing must
 * wrap clear in one.
 */
package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

/**
 * Empties the tables a backup holds (those CreateSqlFile writes), before DownloadData restores one.
 */
public class ClearTableData {
	/**
	 * A table missing from this list keeps its rows when clear runs.
	 */
	private static final String[] _TABLES = {
		"DT_CompanyInfo", "DT_MerchantStore", "DT_MerchantUser", "ST_CheapType", "DT_SupplierDetail",
		"DT_ProductType", "DT_ProductPurchase", "DT_ProductDetail", "DT_Warehouse", "DT_ReserveAllocation",
		"DT_ReserveAdjust", "DT_ProductSellOrder", "DT_ProductSellOrderDetail", "DT_AdvanceSales", "DT_Shift",
		"DT_MerchantMember", "DT_IntegralWater", "DT_MemberDiscount", "DT_ProductInventory",
		"DT_ProductInventoryDetail", "DT_AuthorizationCode", "DT_FeedBacks", "DT_PictureInfo",
		"DT_BarcodeRule", "DT_BarcodeSetting", "DT_Barcodes"
	};

	public static void clear(SQLiteDatabase db) {
		for (String table : _TABLES) {
			db.delete(table, null, null);
		}
	}
}
