package veltatia.salewell.pages.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.R;

/**
 * Upgrade steps called by DatabaseHelper.onUpgrade. Each step brings an older file up to the
 * shipped schema (R.raw.veltatia_snack): missing tables are created and missing columns added,
 * so the steps after the first find nothing left to do.
 */
public class UpdateDbFile {

	public static void version2(Context context, SQLiteDatabase db) {
		update(context, db);
	}

	public static void version3(Context context, SQLiteDatabase db) {
		update(context, db);
	}

	public static void version4(Context context, SQLiteDatabase db) {
		update(context, db);
	}

	public static void version5(Context context, SQLiteDatabase db) {
		update(context, db);
	}

	private static void update(Context context, SQLiteDatabase db) {
		File file = new File(context.getCacheDir(), DatabaseHelper.getDbName());
		SQLiteDatabase shipped = null;
		try {
			InputStream in = context.getResources().openRawResource(R.raw.veltatia_snack);
			FileOutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.close();
			in.close();
			shipped = SQLiteDatabase.openDatabase(file.getPath(), null,
					SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
			Cursor tables = shipped.rawQuery("SELECT name, sql FROM sqlite_master WHERE type = 'table' AND name GLOB '[DS]T_*'", null);
			while (tables.moveToNext()) {
				String table = tables.getString(0);
				if (!DatabaseHelper.isTableExists(db, table)) {
					db.execSQL(tables.getString(1));
					continue;
				}
				Cursor columns = shipped.rawQuery("PRAGMA table_info(" + table + ")", null);
				while (columns.moveToNext()) {
					if (!DatabaseHelper.checkColumnExist1(db, table, columns.getString(1))) {
						db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + columns.getString(1) + " " + columns.getString(2));
					}
				}
				columns.close();
			}
			tables.close();
		} catch (IOException e) {
			// Failing the upgrade leaves the version as it was, so the next open tries again.
			throw new SQLiteException("cannot read the shipped schema", e);
		} finally {
			if (shipped != null) {
				shipped.close();
			}
			file.delete();
		}
	}
}
