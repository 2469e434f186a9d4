/*
 * Runs the sell-order, warehouse and shift table classes against a fresh in-memory database built
 * from the shipped schema. Every test uses a fixed login of merchant 7, store 3 and user anna. A
 * helper writes an order with matching order, detail and pay rows. The tests check reads by state
 * and by cost, the three purge calls against one cut-off time, which batches sell stock is listed
 * from, and the opening and hand-over of a shift scoped to the logged-in store.
 */
package veltatia.salewell.pages.sql;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import veltatia.salewell.inc.UserAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Sell orders, their lines and payments on the shipped schema: saving and paying an order,
 * the purge LodingDataActivity runs at start, and a shift opened and handed over.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SellOrderTest {
	private SQLiteDatabase db;

	@Before
	public void open() throws Exception {
		// SQLiteDatabase.create(null) gives an in-memory database, so each test starts from the
		// schema alone.
		db = SQLiteDatabase.create(null);
		String schema = new String(Files.readAllBytes(Paths.get("src/main/sql/veltatia_snack.sql")), "UTF-8");
		// Comment lines are removed and the rest is split on every semicolon, so no schema
		// statement may hold a semicolon inside it, as in a string or a trigger body.
		for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
			if (sql.trim().length() > 0) db.execSQL(sql);
		}
		// The insert defaults take the merchant from this login; the detail line later reads
		// sd_merchantid 7 although the test never sets it.
		Bundle login = new Bundle();
		login.putInt("merchantid", 7);
		login.putInt("storeid", 3);
		login.putString("user", "anna");
		login.putString("deviceid", "D1");
		UserAuth.setLogin(login);
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Writes an order row, one detail line and one pay row that share the state, push flag and
	 * addtime, so each table's purge sees the same case.
	 */
	private void order(String orderid, int state, int push, String addtime) {
		ContentValues so = ProductSellOrder.getInsertContentValues();
		so.put("so_orderid", orderid);
		so.put("so_state", state);
		so.put("so_push", push);
		so.put("so_addtime", addtime);
		assertTrue(ProductSellOrder.insert(db, so));
		ContentValues sd = ProductSellOrderDetail.getInsertContentValues();
		sd.put("sd_orderid", orderid);
		sd.put("sd_state", state);
		sd.put("sd_push", push);
		sd.put("sd_addtime", addtime);
		assertTrue(ProductSellOrderDetail.insertNew(db, sd) > 0);
		ContentValues sp = ProductSellOrderPay.getInsertContentValues();
		sp.put("sp_orderid", orderid);
		sp.put("sp_state", state);
		sp.put("sp_push", push);
		sp.put("sp_addtime", addtime);
		assertTrue(ProductSellOrderPay.insert(db, sp));
	}

	@Test
	public void orderIsSavedPaidAndReadBackByState() {
		ContentValues so = ProductSellOrder.getInsertContentValues();
		so.put("so_orderid", "S1");
		so.put("so_totalprice", 30.0);
		assertTrue(ProductSellOrder.insert(db, so));
		ContentValues sd = ProductSellOrderDetail.getInsertContentValues();
		sd.put("sd_orderid", "S1");
		sd.put("sd_prodcode", "P1");
		sd.put("sd_sellamount", 2.0);
		sd.put("sd_costprice", 9.0);
		sd.put("sd_buyno", "2024010101");
		assertTrue(ProductSellOrderDetail.insertNew(db, sd) > 0);
		// The second line reuses sd with a lower cost and a later buyno; insert reports a boolean
		// where insertNew returned a positive number.
		sd.put("sd_sellamount", 1.0);
		sd.put("sd_costprice", 4.0);
		sd.put("sd_buyno", "2024010201");
		assertTrue(ProductSellOrderDetail.insert(db, sd));
		// Unpaid lines cannot be returned, and an unpaid order is no part of the shift takings.
		assertEquals(0, ProductSellOrderDetail.queryByCostpriceAsc(db, "S1", "P1").size());
		// Rows.now() opens the shift window, and "9999" sorts after any date string, so the window
		// has no end.
		String from = Rows.now();
		assertEquals(0, ProductSellOrder.shiftAaccountQuery(db, from, "9999").size());

		ContentValues paid = new ContentValues();
		paid.put("so_state", 200);
		paid.put("so_suctime", Rows.now());
		assertTrue(ProductSellOrder.updateByOrderid(db, paid, "S1"));
		ContentValues lines = new ContentValues();
		lines.put("sd_state", 200);
		assertTrue(ProductSellOrderDetail.updateByOrderid(db, lines, "S1"));
		// An order id with no rows gives Boolean.FALSE.
		assertEquals(Boolean.FALSE, ProductSellOrder.updateByOrderid(db, paid, "NONE"));

		List<ContentValues> asc = ProductSellOrderDetail.queryByCostpriceAsc(db, "S1", "P1");
		assertEquals("2024010201", asc.get(0).getAsString("sd_buyno"));
		assertEquals(2, (int) asc.get(1).getAsInteger("sd_sellamount"));
		assertEquals(7, (int) asc.get(1).getAsInteger("sd_merchantid"));
		assertEquals("2024010101", ProductSellOrderDetail.queryByCostpriceDesc(db, "S1", "P1").get(0).getAsString("sd_buyno"));
		List<ContentValues> shift = ProductSellOrder.shiftAaccountQuery(db, from, "9999");
		assertEquals(1, shift.size());
		// so_memo reads back as an empty string, though the test never set it.
		assertEquals("", shift.get(0).getAsString("so_memo"));
		assertEquals(30.0, shift.get(0).getAsDouble("so_totalprice"), 0);
	}

	@Test
	public void purgeDropsOldUnvalidPushedAndExceptionOrders() {
		String old = "2024-01-01 10:00:00";
		String prev = "2024-02-01 00:00:00";
		// Only NEW is dated after the cut-off prev. After the purge, NEW and PAID (state 200, not
		// pushed) remain, while HELD (1), CANCEL (-1), PUSHED (200, push 1) and EXC (-3) are
		// removed.
		order("HELD", 1, 0, old);
		order("CANCEL", -1, 0, old);
		order("NEW", 0, 0, "2024-03-01 10:00:00");
		order("PAID", 200, 0, old);
		order("PUSHED", 200, 1, old);
		order("EXC", -3, 0, old);
		ProductSellOrder.deleteUnValidOrder(db, prev);
		ProductSellOrderDetail.deleteUnValidOrder(db, prev);
		ProductSellOrderPay.deleteUnValidOrder(db, prev);
		ProductSellOrder.deleteFinishOrder(db, prev);
		ProductSellOrderDetail.deleteFinishOrder(db, prev);
		ProductSellOrderPay.deleteFinishOrder(db, prev);
		ProductSellOrder.deleteExceptionOrder(db, prev);
		ProductSellOrderDetail.deleteExceptionOrder(db, prev);
		ProductSellOrderPay.deleteExceptionOrder(db, prev);
		for (String table : new String[]{"DT_ProductSellOrder", "DT_ProductSellOrderDetail", "DT_ProductSellOrderPay"}) {
			// Chooses the column prefix for each table: so_ for orders, sp_ for the pay table, sd_
			// for detail lines.
			String p = table.equals("DT_ProductSellOrder") ? "so_" : table.endsWith("Pay") ? "sp_" : "sd_";
			List<ContentValues> left = Rows.query(db, "SELECT " + p + "orderid AS id FROM " + table + " ORDER BY id");
			// The rows are compared through ContentValues.toString, so the alias id and ORDER BY
			// id give the fixed text [id=NEW, id=PAID].
			assertEquals(table, "[id=NEW, id=PAID]", left.toString());
		}
	}

	@Test
	public void exchangeSellsFrontStockOldestBatchFirst() {
		// Each entry is buyno, wh_freserve and wh_reserve; every batch also gets wh_rreserve 1.
		String[][] batches = {{"2024020101", "0", "5"}, {"2024010101", "3", "0"}, {"2024030101", "2", "4"}};
		for (String[] b : batches) {
			ContentValues wh = new ContentValues();
			wh.put("wh_prodcode", "P1");
			wh.put("wh_buyno", b[0]);
			wh.put("wh_freserve", Integer.valueOf(b[1]));
			wh.put("wh_reserve", Integer.valueOf(b[2]));
			wh.put("wh_rreserve", 1);
			assertTrue(Warehouse.insert(db, wh));
		}
		ContentValues stock = Warehouse.queryWareByProdcode(db, "P1").get(0);
		// reserve 5 equals the wh_freserve total 0+3+2, and whreserve 12 equals the wh_reserve
		// total 5+0+4 plus 1 wh_rreserve for each of the three batches.
		assertEquals(5, (int) stock.getAsInteger("reserve"));
		assertEquals(12, (int) stock.getAsInteger("whreserve"));
		assertEquals(0, Warehouse.queryWareByProdcode(db, "P2").size());

		// Only the two batches with wh_freserve above 0 are listed, with the oldest buyno first.
		List<ContentValues> front = Warehouse.queryWareListByProdcode(db, "P1");
		assertEquals(2, front.size());
		assertEquals("2024010101", front.get(0).getAsString("wh_buyno"));
		assertTrue(Warehouse.updateFreserve(db, 3, "P1", "2024010101"));
		// After updateFreserve with 3 on 2024010101, that batch is no longer listed, and
		// 2024030101 moves to the front.
		assertEquals("2024030101", Warehouse.queryWareListByProdcode(db, "P1").get(0).getAsString("wh_buyno"));
	}

	@Test
	public void shiftIsOpenedAndHandedOver() {
		// No shift is open before the first insert.
		assertEquals(0, Shift.shiftQuery(db).size());
		ContentValues start = Shift.getStartShiftContentValues();
		assertEquals("anna", start.getAsString("sf_operuser"));
		start.put("sf_currmount", 50.0);
		assertTrue(Shift.insert(db, start));

		List<ContentValues> open = Shift.shiftQuery(db);
		assertEquals(1, open.size());
		// The open shift keeps the start row's sf_curtime, and queryPrev finds no handed-over
		// shift while this one is open.
		assertEquals(start.getAsString("sf_curtime"), open.get(0).getAsString("sf_curtime"));
		assertEquals(0, Shift.queryPrev(db).size());

		ContentValues end = Shift.getEndShiftContentValues();
		end.put("sf_allamount", 140.0);
		// The end values are written by sf_id. The shift then leaves shiftQuery and becomes the
		// one queryPrev returns, with its sf_allamount.
		assertTrue(Shift.updateById(db, end, open.get(0).getAsInteger("sf_id")));
		assertEquals(0, Shift.shiftQuery(db).size());
		assertEquals(140.0, Shift.queryPrev(db).get(0).getAsDouble("sf_allamount"), 0);

		// Another store on the same device sees neither shift.
		Bundle other = new Bundle(UserAuth.getLoginInfo());
		// Only storeid changes in the copied login, so the store alone hides both shifts.
		other.putInt("storeid", 4);
		UserAuth.setLogin(other);
		assertEquals(0, Shift.queryPrev(db).size());
	}
}
