/*
 * Runs NewsService under Robolectric against TestServer to check the order upload. The test logs
 * in, starts the service and waits for its first connection round, then saves two orders and marks
 * only S1 as successful in its order, detail and pay tables before sending the order broadcast. It
 * polls the pay row's push flag until it changes. It then expects S1's order and detail rows to be
 * pushed and U1 to be untouched. The push helper releases the shared DatabaseManager after every
 * read, as the test body does after its writes.
 */
package veltatia.salewell.pages.lib;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import veltatia.salewell.TestServer;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The upload job: after a sale NewsService sends the paid orders to the server and marks them pushed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OrderUploadTest {
	/**
	 * Kept so close() can destroy the service; it stays null if the test fails before the service
	 * is built.
	 */
	private ServiceController<NewsService> service;

	@After
	public void close() {
		if (service != null) {
			service.destroy();
		}
		TestServer.dropDb();
	}

	/**
	 * Writes one order row, one detail line and one pay row for the same order id, each built from
	 * its table's getInsertContentValues defaults.
	 */
	private void save(SQLiteDatabase db, String orderid) {
		ContentValues so = ProductSellOrder.getInsertContentValues();
		so.put("so_orderid", orderid);
		so.put("so_totalprice", 12.0);
		ProductSellOrder.insert(db, so);
		ContentValues sd = ProductSellOrderDetail.getInsertContentValues();
		sd.put("sd_orderid", orderid);
		sd.put("sd_prodcode", "6901234560015");
		ProductSellOrderDetail.insertNew(db, sd);
		ContentValues sp = ProductSellOrderPay.getInsertContentValues();
		sp.put("sp_orderid", orderid);
		ProductSellOrderPay.insert(db, sp);
	}

	/**
	 * Builds the update that sets the prefixed state column to Config._ORDER_STATE_SUCCESS, for
	 * example so_state for the order table.
	 */
	private static ContentValues state(String p) {
		ContentValues paid = new ContentValues();
		paid.put(p + "state", veltatia.salewell.inc.Config._ORDER_STATE_SUCCESS);
		return paid;
	}

	/**
	 * Reads the prefixed push column of every row of the order and joins the ints, so one unpushed
	 * row gives "0" and one pushed row gives "1"; table and prefix are spliced into the SQL, so
	 * callers pass only the fixed names used here.
	 */
	private String push(Application app, String table, String p, String orderid) {
		android.database.Cursor c = DatabaseManager.getInstance(app).getDb().rawQuery(
				"SELECT " + p + "push FROM " + table + " WHERE " + p + "orderid = ?", new String[] { orderid });
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) {
			sb.append(c.getInt(0));
		}
		c.close();
		DatabaseManager.dbDestory();
		return sb.toString();
	}

	/**
	 * The timeout ends the busy-wait loops below if a flag never changes.
	 */
	@Test(timeout = 20000)
	public void paidOrderIsUploadedAndMarkedPushedAfterSale() throws Exception {
		TestServer.start();
		Application app = RuntimeEnvironment.getApplication();
		Bundle login = new Bundle();
		login.putString("user", "13800000002");
		login.putString("deviceid", "10001010000001");
		login.putInt("merchantid", 10001);
		login.putInt("storeid", 1);
		UserAuth.setLogin(login);
		// The flag is static, so it is reset before create(), and the loop below waits for the
		// service to move it off 0.
		NewsService.isConnecteState = 0;
		service = Robolectric.buildService(NewsService.class).create();
		// its first round finds nothing to send; the sale below is sent on the order broadcast
		while (NewsService.isConnecteState == 0) {
			Thread.sleep(50);
		}
		assertEquals(1, NewsService.isConnecteState);

		SQLiteDatabase db = DatabaseManager.getInstance(app).getDb();
		save(db, "S1");
		save(db, "U1");
		ProductSellOrder.updateByOrderid(db, state("so_"), "S1");
		ProductSellOrderDetail.updateByOrderid(db, state("sd_"), "S1");
		ProductSellOrderPay.updateByOrderid(db, state("sp_"), "S1");
		// The writes are finished, so the shared database is released before the broadcast is
		// sent.
		DatabaseManager.dbDestory();
		app.sendBroadcast(new Intent(NewsService.ACTION_ORDER));
		// Robolectric queues broadcasts on the main looper, so idling it runs the registered
		// receiver.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Only S1's pay row is polled; once it leaves "0", the order and detail rows are each
		// checked once with no further wait.
		while (push(app, "DT_ProductSellOrderPay", "sp_", "S1").equals("0")) {
			Thread.sleep(50);
		}
		assertEquals("1", push(app, "DT_ProductSellOrder", "so_", "S1"));
		assertEquals("1", push(app, "DT_ProductSellOrderDetail", "sd_", "S1"));
		// an unpaid order is not sent
		assertEquals("0", push(app, "DT_ProductSellOrder", "so_", "U1"));
	}
}
