package veltatia.salewell.pages.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Cursor rows as ContentValues for the table classes. Values keep their SQLite type (Integer or
 * Long, Double, String, null), so callers may read a REAL 2.0 with getAsInteger.
 */
final class Rows {

	static final String NO_TIME = "0000-00-00 00:00:00";

	/**
	 * The current row; with a prefix only the columns whose name starts with it, which also keeps
	 * aliases such as pp_buycount.
	 */
	static ContentValues get(Cursor cursor, String prefix){
		ContentValues cv = new ContentValues();
		String[] names = cursor.getColumnNames();
		for(int i=0;i<names.length;i++){
			String key = names[i];
			if(prefix != null && !key.startsWith(prefix)) continue;
			switch(cursor.getType(i)){
			case Cursor.FIELD_TYPE_NULL:
				cv.putNull(key);
				break;
			case Cursor.FIELD_TYPE_INTEGER:
				long l = cursor.getLong(i);
				if(l == (int) l) cv.put(key, (int) l); else cv.put(key, l);
				break;
			case Cursor.FIELD_TYPE_FLOAT:
				cv.put(key, cursor.getDouble(i));
				break;
			case Cursor.FIELD_TYPE_BLOB:
				cv.put(key, cursor.getBlob(i));
				break;
			default:
				cv.put(key, cursor.getString(i));
			}
		}
		return cv;
	}

	/**
	 * Every row with all its columns; the cursor is closed.
	 */
	static List<ContentValues> list(Cursor cursor){
		List<ContentValues> data = new ArrayList<ContentValues>();
		while(cursor.moveToNext()){
			data.add(get(cursor, null));
		}
		cursor.close();
		return data;
	}

	/**
	 * The rows of a query with ? arguments.
	 */
	static List<ContentValues> query(SQLiteDatabase db, String sql, String... args){
		return list(db.rawQuery(sql, args));
	}

	/**
	 * True when the row went in.
	 */
	static boolean insert(SQLiteDatabase db, String table, ContentValues cv){
		return db.insert(table, null, cv) != -1;
	}

	/**
	 * Updates the rows matching where (all when null); true when any row changed.
	 */
	static boolean update(SQLiteDatabase db, String table, ContentValues cv, String where, String... args){
		return db.update(table, cv, where, args) > 0;
	}

	/**
	 * Deletes the rows matching where (all when null); true when any row went.
	 */
	static boolean delete(SQLiteDatabase db, String table, String where, String... args){
		return db.delete(table, where, args) > 0;
	}

	/**
	 * A LIKE argument matching text that contains s.
	 */
	static String like(String s){
		return "%" + s + "%";
	}

	/**
	 * The number in the first column of a one-row query with ? arguments.
	 */
	static int count(SQLiteDatabase db, String sql, String... args){
		return (int) DatabaseUtils.longForQuery(db, sql, args);
	}

	/**
	 * Now as yyyy-MM-dd HH:mm:ss, the form of every *_addtime and *_freshtime.
	 */
	static String now(){
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
}
