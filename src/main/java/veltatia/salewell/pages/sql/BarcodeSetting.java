package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Values of the barcode rules (DT_BarcodeSetting): bs_rulekey is a BarcodeRule key, bs_barcode the
 * code part, bs_name its label. Codes are reserved as invalid rows and made valid when named.
 */
public class BarcodeSetting {
	public static final int VALUE_VALID_NO = 0;
	public static final int VALUE_VALID_YES = 1;
	private static final String _TABLE = "DT_BarcodeSetting";
	private static final String _VALID = "SELECT * FROM " + _TABLE + " WHERE bs_valid = " + VALUE_VALID_YES + " AND bs_rulekey = ?";

	public static String getTableName() {
		return _TABLE;
	}

	public static ContentValues getInsertColumn() {
		return new ContentValues();
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static Boolean updateByRulekeyAndBarcode(SQLiteDatabase db, ContentValues update, int ruleKey, String barcode) {
		return Rows.update(db, _TABLE, update, "bs_rulekey = ? AND bs_barcode = ?", "" + ruleKey, barcode);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/** Valid values of a rule, by code. */
	public static List<ContentValues> queryByRuleKey(SQLiteDatabase db, int ruleKey) {
		return Rows.query(db, _VALID + " ORDER BY bs_barcode", "" + ruleKey);
	}

	public static List<ContentValues> queryByRulekey(SQLiteDatabase db, int ruleKey) {
		return queryByRuleKey(db, ruleKey);
	}

	public static List<ContentValues> queryByBarcodeAndRulekey(SQLiteDatabase db, int ruleKey, String code) {
		return Rows.query(db, _VALID + " AND bs_barcode = ?", "" + ruleKey, code);
	}

	/** Valid values whose code equals barcode or whose name equals name. */
	public static List<ContentValues> queryByBarcodeAndRulekey(SQLiteDatabase db, int ruleKey, String barcode, String name) {
		return Rows.query(db, _VALID + " AND (bs_barcode = ? OR bs_name = ?) ORDER BY bs_barcode", "" + ruleKey, barcode, name);
	}

	public static List<ContentValues> queryByNameAndRulekey(SQLiteDatabase db, int ruleKey, String name) {
		return Rows.query(db, _VALID + " AND bs_name = ?", "" + ruleKey, name);
	}

	public static List<ContentValues> queryLikeByRuleKey(SQLiteDatabase db, int ruleKey, String search) {
		return Rows.query(db, _VALID + " AND (bs_barcode LIKE ? OR bs_name LIKE ?) ORDER BY bs_barcode", "" + ruleKey, Rows.like(search), Rows.like(search));
	}

	public static List<ContentValues> LikeQuery(SQLiteDatabase db, String search, int ruleKey) {
		return Rows.query(db, _VALID + " AND bs_name LIKE ? ORDER BY bs_barcode", "" + ruleKey, Rows.like(search));
	}

	public static List<ContentValues> AccurateQuery(SQLiteDatabase db, String search, int ruleKey) {
		return Rows.query(db, _VALID + " AND bs_name = ? ORDER BY bs_barcode", "" + ruleKey, search);
	}

	public static List<ContentValues> queryValidExists(SQLiteDatabase db, int ruleKey, String ruleName, int barcode, String name) {
		return Rows.query(db, _VALID + " AND bs_rulename = ? AND CAST(bs_barcode AS INTEGER) = CAST(? AS INTEGER) AND bs_name = ?", "" + ruleKey, ruleName, "" + barcode, name);
	}

	/** Unnamed (invalid) codes of a rule, lowest first: the next ones to hand out. */
	public static List<ContentValues> queryInvalid(SQLiteDatabase db, int ruleKey) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE bs_valid = " + VALUE_VALID_NO + " AND bs_rulekey = ? ORDER BY bs_barcode", "" + ruleKey);
	}

	public static List<ContentValues> queryIsUnValid(SQLiteDatabase db, int ruleKey, String code) {
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE bs_valid = " + VALUE_VALID_NO + " AND bs_rulekey = ? AND bs_barcode = ?", "" + ruleKey, code);
	}

	/** One row whose bs_barcode lists, comma separated, the codes of the rule already present between start and end. */
	public static List<ContentValues> queryBarcodesExcept(SQLiteDatabase db, int ruleKey, String startBarcode, String endBarcode) {
		return Rows.query(db, "SELECT group_concat(bs_barcode) AS bs_barcode FROM " + _TABLE + " WHERE bs_rulekey = ? AND bs_barcode >= ? AND bs_barcode <= ?", "" + ruleKey, startBarcode, endBarcode);
	}
}
