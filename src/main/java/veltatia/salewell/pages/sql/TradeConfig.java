package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Trade templates (DT_TradeConfig), and the diyprodcode flag sent with a new product:
 * VALUE_DIV_BARCODE_YES when the server is to make the barcode.
 */
public class TradeConfig {
	public static final int VALUE_DIV_BARCODE_NO = 0;
	public static final int VALUE_DIV_BARCODE_YES = 1;
	public static final int VALUE_VALID_YES = 1;

	public static List<ContentValues> query(SQLiteDatabase db, int valid){
		return Rows.query(db, "SELECT * FROM DT_TradeConfig WHERE td_valid = ? ORDER BY td_id", "" + valid);
	}
}
