/*
 * Opens a named SQLite database at version 1 without any schema work: onCreate and onUpgrade are
 * empty, so the file must already contain its tables.
 */
package veltatia.salewell.libs;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * DBManager 按表使用的库文件，表已在从raw复制的文件中
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
