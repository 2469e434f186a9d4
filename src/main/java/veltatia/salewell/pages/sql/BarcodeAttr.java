/*
 * Deletes from DT_BarcodeAttr through Rows, passing no condition.
 */
package veltatia.salewell.pages.sql;

import android.database.sqlite.SQLiteDatabase;

public class BarcodeAttr {

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, "DT_BarcodeAttr", null);
	}
}
