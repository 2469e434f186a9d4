/*
 * Reads material types and keeps an in-memory id-to-name cache. queryTypeNames must run before
 * queryTypeStrs can give names; until then every id maps to "".
 */
package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Material types (DT_MaterialType): mt_typeid and mt_name.
 */
public class MaterialType {
	private static final String _TABLE = "DT_MaterialType";
	private static Map<Integer, String> mNames = new HashMap<Integer, String>();

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> querySuperLevel(SQLiteDatabase db) {
		return Rows.query(db, "SELECT mt_typeid, mt_name FROM " + _TABLE + " ORDER BY mt_typeid");
	}

	/** Loads the type names that queryTypeStrs answers from. */
	public static void queryTypeNames(SQLiteDatabase db) {
		// Filled into a fresh map that replaces the old cache at the end instead of adding to it.
		// With duplicate mt_typeid rows, the later row's name wins.
		Map<Integer, String> names = new HashMap<Integer, String>();
		for (ContentValues cv : querySuperLevel(db)) {
			names.put(cv.getAsInteger("mt_typeid"), cv.getAsString("mt_name"));
		}
		mNames = names;
	}

	public static String queryTypeStrs(int typeid) {
		String name = mNames.get(typeid);
		// An unknown id, or a null mt_name, gives "" rather than null.
		return name == null ? "" : name;
	}
}
