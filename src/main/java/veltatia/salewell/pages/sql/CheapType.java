package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * Units and discount types (ST_CheapType, told apart by ct_type). For a unit, ct_value is the id
 * stored in pd_unit/md_unit and ct_name its name.
 */
public class CheapType {
	private static final String _TABLE = "ST_CheapType";
	private static final int _TYPE_UNIT = 1;
	private static final String _UNITS = "SELECT ct_value AS \"key\", ct_name AS \"name\" FROM " + _TABLE + " WHERE ct_type = " + _TYPE_UNIT;
	private static LinkedHashMap<Integer, String> mUnits = new LinkedHashMap<Integer, String>();

	public static String getTableName() {
		return _TABLE;
	}

	public static boolean delete(SQLiteDatabase db) {
		return Rows.delete(db, _TABLE, null);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db) {
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/** Rows with "key" (unit id) and "name". */
	public static List<ContentValues> queryUnitList(SQLiteDatabase db) {
		return Rows.query(db, _UNITS + " ORDER BY ct_value");
	}

	public static List<ContentValues> LikeQuery(SQLiteDatabase db, String search) {
		return Rows.query(db, _UNITS + " AND ct_name LIKE ? ORDER BY ct_value", Rows.like(search));
	}

	/** Unit id to name; also kept for queryUnitStrs. */
	public static LinkedHashMap<Integer, String> queryUnit(SQLiteDatabase db) {
		LinkedHashMap<Integer, String> units = new LinkedHashMap<Integer, String>();
		for (ContentValues cv : queryUnitList(db)) {
			units.put(cv.getAsInteger("key"), cv.getAsString("name"));
		}
		mUnits = units;
		return units;
	}

	/** Name of a unit loaded by the last queryUnit, "" when unknown. */
	public static String queryUnitStrs(int unit) {
		String name = mUnits.get(unit);
		return name == null ? "" : name;
	}
}
