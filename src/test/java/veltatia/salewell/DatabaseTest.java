/*
 * Robolectric tests of DatabaseHelper and the sql classes against the app's database. open builds
 * a helper before each test, and close destroys it and drops the database file, so every test
 * starts from a fresh copy. The tests cover the first copy, the upgrade steps, a failed upgrade
 * that is retried, a file that cannot be opened, per-table freshtime rows and what ClearTableData
 * empties.
 */
package veltatia.salewell;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.sql.ClearTableData;
import veltatia.salewell.pages.sql.TableConfig;
import veltatia.salewell.pages.sql.UpdateDbFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DatabaseTest {
	private DatabaseHelper dh;
	private SQLiteDatabase db;

	@Before
	public void open() {
		dh = new DatabaseHelper(RuntimeEnvironment.getApplication());
		db = dh.getDb();
	}

	@After
	public void close() {
		dh.dbDestory();
		dh.close();
		TestServer.dropDb();
	}

	/**
	 * Takes keys and values in turn, for example row("a", "1", "b", "2") gives {a=1, b=2}; an odd
	 * count throws at kv[i + 1].
	 */
	private static ContentValues row(String... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			cv.put(kv[i], kv[i + 1]);
		}
		return cv;
	}

	@Test
	public void firstOpenCopiesTheShippedDatabase() {
		assertTrue(DatabaseHelper.dbExists());
		// Version 5 is the newest, matching UpdateDbFile.version5.
		assertEquals(5, db.getVersion());
		assertTrue(dh.insert("DT_ProductSellOrder", row("so_orderid", "A1", "so_state", "200")));
		assertTrue(dh.query("SELECT * FROM DT_ProductSellOrder WHERE so_state = 200"));
		assertTrue(DatabaseHelper.checkColumnExist1(db, "DT_Warehouse", "wh_rreserve"));
	}

	@Test
	public void upgradeBringsAnOldFileToTheShippedSchema() {
		// An in-memory database holding DT_Shift with only sf_id stands for an old file. version2
		// adds the missing columns and tables, and version5 must then find nothing left to do and
		// must not fail.
		SQLiteDatabase old = SQLiteDatabase.create(null);
		old.execSQL("CREATE TABLE DT_Shift (sf_id INTEGER)");
		UpdateDbFile.version2(RuntimeEnvironment.getApplication(), old);
		UpdateDbFile.version5(RuntimeEnvironment.getApplication(), old);
		assertTrue(DatabaseHelper.checkColumnExist1(old, "DT_Shift", "sf_shiftno"));
		assertTrue(DatabaseHelper.isTableExists(old, "DT_TableConfig"));
		old.close();
	}

	@Test
	public void anUpgradeThatCannotCopyTheShippedSchemaIsTriedAgainOnTheNextOpen() {
		Application app = RuntimeEnvironment.getApplication();
		// Setting version 4 and dropping a table makes the next open run the upgrade from 4.
		dh.getWritableDatabase().setVersion(4);
		db.execSQL("DROP TABLE DT_TableConfig");
		dh.dbDestory();
		dh.close();
		dh = new DatabaseHelper(app); // as the app opens the database on its next start
		// A directory at the path of the cache copy makes the FileOutputStream fail, so the
		// upgrade throws; it runs inside the helper's transaction, which keeps the version at 4.
		assertTrue(new File(app.getCacheDir(), DatabaseHelper.getDbName()).mkdirs()); // the copy cannot be written
		try {
			dh.getWritableDatabase();
			fail();
		} catch (SQLiteException e) {
			SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath(DatabaseHelper.getDbName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
			assertEquals(4, file.getVersion());
			file.close();
		}
		// The upgrade's finally step deletes the empty directory, so this open can copy the
		// schema, recreate DT_TableConfig and reach version 5.
		db = dh.getDb();
		assertEquals(5, db.getVersion());
		assertTrue(DatabaseHelper.isTableExists(db, "DT_TableConfig"));
	}

	/**
	 * The timeout fails the test rather than letting it hang if opening does not give up.
	 */
	@Test(timeout = 60000)
	public void aDatabaseThatCannotBeOpenedIsGivenUp() {
		File file = RuntimeEnvironment.getApplication().getDatabasePath(DatabaseHelper.getDbName());
		dh.dbDestory();
		// A directory in place of the database file cannot be opened as SQLite; deleting it in the
		// catch lets close drop the database.
		assertTrue(file.delete() && file.mkdir());
		try {
			dh.getDb();
			fail();
		} catch (SQLiteException e) {
			assertTrue(file.delete());
		}
	}

	@Test
	public void freshtimeIsKeptPerTable() {
		// Two writes for DT_TotalSale must leave one row holding the later time, and DT_TotalBatch
		// keeps a row of its own.
		assertFalse(TableConfig.isTableName("DT_TotalSale", db));
		TableConfig.operation(db, row("tc_tablename", "DT_TotalSale", "tc_freshtime", "2024-01-01 10:00:00"), "DT_TotalSale");
		TableConfig.operation(db, row("tc_tablename", "DT_TotalSale", "tc_freshtime", "2024-02-01 10:00:00"), "DT_TotalSale");
		TableConfig.operation(db, row("tc_tablename", "DT_TotalBatch", "tc_freshtime", "2023-05-05 00:00:00"), "DT_TotalBatch");
		List<ContentValues> rows = TableConfig.queryTableAll(db, "DT_TotalSale");
		assertEquals(1, rows.size());
		assertEquals("2024-02-01 10:00:00", rows.get(0).getAsString("tc_freshtime"));
		assertEquals("2023-05-05 00:00:00", TableConfig.queryTableAll(db, "DT_TotalBatch").get(0).getAsString("tc_freshtime"));
	}

	@Test
	public void clearEmptiesWhatARestoreReplaces() {
		dh.insert("DT_ProductSellOrder", row("so_orderid", "A1"));
		dh.insert("DT_Barcodes", row("bc_prodcode", "P1"));
		TableConfig.insert(db, row("tc_tablename", "DT_TotalSale", "tc_freshtime", "2024-01-01 10:00:00"));
		// The order and barcode tables are emptied, while the freshtime row in TableConfig stays.
		ClearTableData.clear(db);
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "DT_ProductSellOrder"));
		assertEquals(0, DatabaseUtils.queryNumEntries(db, "DT_Barcodes"));
		assertTrue(TableConfig.isTableName("DT_TotalSale", db));
	}
}
