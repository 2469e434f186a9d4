package veltatia.salewell.pages.lib;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import veltatia.salewell.libs.DatabaseHelper;

/**
 * Writes downloaded rows into their local tables inside the caller's open transaction: a row
 * whose id column matches an existing row replaces it, any other row is inserted. Columns the
 * local table lacks are left out.
 */
public class DownLoadDataExtend {
	private DatabaseHelper mDh;
	private DownLoadDatas.ResultClass mRc;
	/** Columns and id (primary key) column of each table met so far. */
	private Map<String, Set<String>> mColumns = new HashMap<String, Set<String>>();
	private Map<String, String> mIds = new HashMap<String, String>();

	public DownLoadDataExtend(DatabaseHelper transactionDh, DownLoadDatas.ResultClass rc) {
		mDh = transactionDh;
		mRc = rc;
	}

	private Set<String> columns(String table) {
		Set<String> cols = mColumns.get(table);
		if (cols == null) {
			cols = new HashSet<String>();
			Cursor c = mDh.getDb().rawQuery("PRAGMA table_info(\"" + table.replace("\"", "\"\"") + "\")", null);
			while (c.moveToNext()) {
				cols.add(c.getString(1));
				if (c.getInt(5) == 1) {
					mIds.put(table, c.getString(1));
				}
			}
			c.close();
			mColumns.put(table, cols);
		}
		return cols;
	}

	/**
	 * Inserts or replaces row (column to string value) in table; the transaction is left to the
	 * caller. A failure sets result false with the message.
	 */
	public DownLoadDatas.ResultClass execute(String table, ContentValues row) {
		mRc.result = true;
		try {
			Set<String> cols = columns(table);
			if (cols.isEmpty()) {
				mRc.result = false;
				mRc.mesg = "本地没有数据表" + table;
				return mRc;
			}
			ContentValues cv = new ContentValues();
			for (String key : row.keySet()) {
				if (cols.contains(key)) {
					cv.put(key, row.getAsString(key));
				}
			}
			String id = mIds.get(table);
			long rs = id != null && cv.getAsString(id) != null && !cv.getAsString(id).equals("")
					? mDh.getDb().replaceOrThrow(table, null, cv) : mDh.getDb().insertOrThrow(table, null, cv);
			if (rs == -1) {
				mRc.result = false;
				mRc.mesg = "写入" + table + "失败";
			}
		} catch (SQLException e) {
			e.printStackTrace();
			mRc.result = false;
			mRc.mesg = "写入" + table + "失败";
		}
		return mRc;
	}
}
