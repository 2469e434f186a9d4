/*
 * Lists the colours of a product name, then the barcode rows of one colour. byCode and args work
 * as a pair: the code condition is added only for a non-empty code, and its argument is then
 * appended last to match the final placeholder.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Colours and sizes of a product name from its barcodes (DT_Barcodes), for the purchase page.
 * A non-empty code narrows the search to that barcode.
 */
public class Pur_newSQL {
	private final SQLiteDatabase db;

	public Pur_newSQL(SQLiteDatabase db){
		this.db = db;
	}

	public List<String> SearchColors(String prodname, String codes){
		List<String> colors = new ArrayList<String>();
		// GROUP BY gives each colour once, and MIN(bc_id) orders the colours by when their first
		// barcode was added.
		Cursor c = db.rawQuery("SELECT bc_namecolor FROM DT_Barcodes WHERE bc_prodname = ?" + byCode(codes)
				+ " GROUP BY bc_namecolor ORDER BY MIN(bc_id)", args(codes, prodname));
		while(c.moveToNext()){
			colors.add(c.getString(0));
		}
		c.close();
		return colors;
	}

	public ArrayList<ContentValues> SearchSizes(String prodname, String codes, String color){
		return new ArrayList<ContentValues>(Rows.query(db, "SELECT * FROM DT_Barcodes WHERE bc_prodname = ? AND bc_namecolor = ?"
				+ byCode(codes) + " ORDER BY bc_id", args(codes, prodname, color)));
	}

	private static String byCode(String codes){
		return codes == null || codes.length() == 0 ? "" : " AND bc_prodcode = ?";
	}

	private static String[] args(String codes, String... args){
		// With no code the arguments pass unchanged; otherwise the code goes last because its
		// condition follows the others.
		if(byCode(codes).length() == 0) return args;
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = codes;
		return all;
	}
}
