/*
 * Reads and writes material rows keyed by md_materialcode, with all SQL going through Rows. Lists
 * and searches see only rows with md_valid 1. Updates and deletes by code act on every row with
 * that code, whatever its md_valid; delete passes no condition.
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Materials (DT_MaterialDetail) sold with products; md_materialcode identifies one.
 */
public class MaterialDetail {
	private static final String _TABLE = "DT_MaterialDetail";

	public static ContentValues getInsertColumn() {
		return new ContentValues();
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean updateByMaterialcode(SQLiteDatabase db, ContentValues update, String code) {
		return Rows.update(db, _TABLE, update, "md_materialcode = ?", code);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static boolean deleteByMaterialcode(SQLiteDatabase db, String code) {
		return Rows.delete(db, _TABLE, "md_materialcode = ?", code);
	}

	/** count rows from offset start, newest first; a deleted material stays as a row with md_valid 0. */
	public static List<ContentValues> queryAllLimit(SQLiteDatabase db, int start, int count) {
		// start and count are ints pasted into the SQL: start 20 with count 10 returns the 21st to
		// 30th valid rows by descending md_id.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE md_valid = 1 ORDER BY md_id DESC LIMIT " + count + " OFFSET " + start);
	}

	public static List<ContentValues> codeQuery(SQLiteDatabase db, String search) {
		// search is bound twice, once for each LIKE, after passing through Rows.like.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE (md_materialcode LIKE ? OR md_materialname LIKE ?) AND md_valid = 1 ORDER BY md_id DESC", Rows.like(search), Rows.like(search));
	}
}
