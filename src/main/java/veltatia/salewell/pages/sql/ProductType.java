package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * Product categories (DT_ProductType), a tree of three levels (pt_level 0..2): pt_parentid is the
 * parent's id, 0 at the top; pt_typeid is the id products carry in pd_prodtype.
 */
public class ProductType {
	private static final String _TABLE = "DT_ProductType";
	private static final String _ORDER = " ORDER BY pt_id";
	/** Deleted categories stay as rows with pt_valid 0, which the server hands on so that every device drops them. */
	private static final String _VALID = " AND pt_valid = 1";

	public static String getTableName(){
		return _TABLE;
	}

	/**
	 * A new category row, valid and fresh now; the caller adds its place in the tree and its name.
	 */
	public static ContentValues getInsertColumn(){
		String now = Rows.now();
		ContentValues cv = new ContentValues();
		cv.put("pt_childs", 0);
		cv.put("pt_valid", 1);
		cv.put("pt_addtime", now);
		cv.put("pt_freshtime", now);
		return cv;
	}

	public static Boolean insert(SQLiteDatabase db, ContentValues cv){
		return Rows.insert(db, _TABLE, cv);
	}

	public static List<ContentValues> queryAll(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE);
	}

	/**
	 * The top-level categories.
	 */
	public static List<ContentValues> querySuperLevel(SQLiteDatabase db){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pt_parentid = 0" + _VALID + _ORDER);
	}

	public static List<ContentValues> queryLevelByParentId(SQLiteDatabase db, int parentid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pt_parentid = ?" + _VALID + _ORDER, "" + parentid);
	}

	public static List<ContentValues> queryIdByParentid(SQLiteDatabase db, int parentid){
		return Rows.query(db, "SELECT pt_id, pt_typeid FROM " + _TABLE + " WHERE pt_parentid = ?" + _VALID + _ORDER, "" + parentid);
	}

	/**
	 * The category with this pt_typeid.
	 */
	public static List<ContentValues> queryById(SQLiteDatabase db, int typeid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pt_typeid = ?", "" + typeid);
	}

	public static List<ContentValues> queryByName(SQLiteDatabase db, String name, int parentid){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pt_name = ? AND pt_parentid = ?", name, "" + parentid);
	}

	public static List<ContentValues> queryByName(SQLiteDatabase db, String name, int parentid, int level){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pt_name = ? AND pt_parentid = ? AND pt_level = ?",
				name, "" + parentid, "" + level);
	}

	/**
	 * Top-level categories whose name contains search.
	 */
	public static List<ContentValues> LikeQuery(SQLiteDatabase db, String search){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pt_parentid = 0 AND pt_name LIKE ?" + _VALID + _ORDER,
				Rows.like(search));
	}

	/**
	 * Top-level categories named search.
	 */
	public static List<ContentValues> AccurateQuery(SQLiteDatabase db, String search){
		return Rows.query(db, "SELECT * FROM " + _TABLE + " WHERE pt_parentid = 0 AND pt_name = ?" + _VALID + _ORDER, search);
	}

	/**
	 * The number of children at level under parentid.
	 */
	public static int queryCountByParentidAndLevel(SQLiteDatabase db, int parentid, int level){
		return Rows.count(db, "SELECT COUNT(*) FROM " + _TABLE + " WHERE pt_parentid = ? AND pt_level = ?" + _VALID,
				"" + parentid, "" + level);
	}

	public static int likeQueryCountByParentidAndLevel(SQLiteDatabase db, int parentid, int level, String search){
		return Rows.count(db, "SELECT COUNT(*) FROM " + _TABLE + " WHERE pt_parentid = ? AND pt_level = ? AND pt_name LIKE ?" + _VALID,
				"" + parentid, "" + level, Rows.like(search));
	}

	public static int accurateQueryCountByParentidAndLevel(SQLiteDatabase db, int parentid, int level, String search){
		return Rows.count(db, "SELECT COUNT(*) FROM " + _TABLE + " WHERE pt_parentid = ? AND pt_level = ? AND pt_name = ?" + _VALID,
				"" + parentid, "" + level, search);
	}

	public static boolean delete(SQLiteDatabase db){
		return Rows.delete(db, _TABLE, null);
	}

	/**
	 * Deletes the category with this pt_typeid.
	 */
	public static boolean delete(SQLiteDatabase db, int typeid){
		return Rows.delete(db, _TABLE, "pt_typeid = ?", "" + typeid);
	}

	/**
	 * Deletes the categories whose pt_id is in the comma list ids.
	 */
	public static Boolean delete(SQLiteDatabase db, String ids){
		String[] args = ids.split(",");
		StringBuilder in = new StringBuilder("?");
		for(int i=1;i<args.length;i++) in.append(",?");
		return Rows.delete(db, _TABLE, "pt_id IN (" + in + ")", args);
	}
}
