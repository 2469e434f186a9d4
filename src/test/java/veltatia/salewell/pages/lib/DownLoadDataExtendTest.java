/*
 * Checks DownLoadDataExtend against a DatabaseHelper on the Robolectric application. A downloaded
 * row goes into the named table, and a second row with the same pd_id replaces the first. An
 * unknown table makes execute report false.
 */
package veltatia.salewell.pages.lib;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownLoadDataExtendTest {
	/**
	 * Built from the Robolectric application once per test instance; close() tears it down and
	 * closes it after each test.
	 */
	private DatabaseHelper dh = new DatabaseHelper(RuntimeEnvironment.getApplication());

	@After
	public void close() {
		dh.dbDestory();
		dh.close();
		TestServer.dropDb();
	}

	@Test
	public void downloadedRowIsInsertedThenReplacedByItsId() {
		DownLoadDataExtend extend = new DownLoadDataExtend(dh, new DownLoadDatas.ResultClass());
		ContentValues row = new ContentValues();
		row.put("pd_id", "5");
		row.put("pd_prodname", "奶茶");
		row.put("pd_sellprice", "12.5");
		row.put("pd_server_only", "x");
		assertTrue(extend.execute("DT_ProductDetail", row).result);
		row.put("pd_prodname", "红茶");
		assertTrue(extend.execute("DT_ProductDetail", row).result);

		// Both execute calls reported success, and the count of 1 shows that the second one
		// replaced the row rather than adding one; the name read back is the second one.
		Cursor c = dh.getDb().rawQuery("SELECT pd_prodname, pd_sellprice FROM DT_ProductDetail WHERE pd_id = 5", null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("红茶", c.getString(0));
		// The price went in as the string "12.5" and reads back as the double 12.5.
		assertEquals(12.5, c.getDouble(1), 0);
		c.close();

		// The same row succeeded twice above, so the false result comes from the table name alone.
		assertFalse(extend.execute("DT_NoSuchTable", row).result);
	}
}
