package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Member levels (DT_MemberType), one row per mt_level.
 */
public class MemberType {
	/** mt_level to mt_name, filled by queryMemberNames; pages clear or drop it when levels change. */
	public static Map<Integer, String> CATEGORY;
	private static final String _TABLE = "DT_MemberType";

	public static String getTableName() {
		return _TABLE;
	}

	public static boolean insert(SQLiteDatabase db, ContentValues cv) {
		return Rows.insert(db, _TABLE, cv);
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static boolean deleteMemberType(SQLiteDatabase db, int level) {
		return Rows.delete(db, _TABLE, "mt_level = ?", "" + level);
	}

	public static List<ContentValues> QueryAll(SQLiteDatabase db) {
		// A deleted level comes back from the backend with mt_valid 0 on the next download.
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE mt_valid = 1 ORDER BY mt_level");
	}

	public static void queryMemberNames(SQLiteDatabase db) {
		Map<Integer, String> names = new LinkedHashMap<Integer, String>();
		for (ContentValues cv : QueryAll(db)) {
			names.put(cv.getAsInteger("mt_level"), cv.getAsString("mt_name"));
		}
		CATEGORY = names;
	}
}
