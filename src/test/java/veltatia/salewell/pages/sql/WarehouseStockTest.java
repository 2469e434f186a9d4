/*
 * Checks the Warehouse stock rules on an in-memory database built from the shipped schema, with
 * two batches of one product set up before each test. The tests cover moving stock between
 * warehouses, adjusting it up or down, and the stock list joined with products and categories. The
 * stock helper renders each batch as buyno:wh_reserve/wh_freserve/wh_rreserve, in the order
 * queryByProdcode returns them. Each assertion therefore shows the whole state in one string.
 */
package veltatia.salewell.pages.sql;

import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import veltatia.salewell.inc.Ini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The stock rules the moves, adjustments and stocktakes rest on, on the shipped schema. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WarehouseStockTest {
	private static final String CODE = "6901234560015";
	private SQLiteDatabase db;

	@Before
	public void open() throws Exception {
		db = SQLiteDatabase.create(null);
		String schema = new String(Files.readAllBytes(new File("src/main/sql/veltatia_snack.sql").toPath()), "UTF-8");
		for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
			if (sql.trim().length() > 0) db.execSQL(sql);
		}
		// two batches, the older one first
		batch(1, "2024010101", 3, 0);
		batch(2, "2024020101", 10, 4);
	}

	@After
	public void close() {
		db.close();
	}

	private void batch(int id, String buyno, int reserve, int freserve) {
		// Every batch costs 4.5 and starts with wh_rreserve 0; the stock list test derives its
		// cost from that price.
		db.execSQL("INSERT INTO DT_Warehouse (wh_id, wh_prodcode, wh_buyno, wh_buyprice, wh_reserve, wh_freserve, wh_rreserve) VALUES (?,?,?,4.5,?,?,0)",
				new Object[] { id, CODE, buyno, reserve, freserve });
	}

	private String stock() {
		StringBuilder b = new StringBuilder();
		for (ContentValues cv : Warehouse.queryByProdcode(db, CODE)) b.append(cv.getAsString("wh_buyno")).append(":").append(cv.getAsInteger("wh_reserve"))
				.append("/").append(cv.getAsInteger("wh_freserve")).append("/").append(cv.getAsInteger("wh_rreserve")).append(" ");
		return b.toString().trim();
	}

	/**
	 * A row holding only the product code, which is all the adjust calls here pass in.
	 */
	private static ContentValues newRow(String code) {
		ContentValues cv = new ContentValues();
		cv.put("wh_prodcode", code);
		return cv;
	}

	@Test
	public void moveTakesTheOldestBatchFirstAndRefusesShortStock() {
		// Moving 5 from main to sell takes all 3 of the older batch and 2 of the newer one from
		// wh_reserve into wh_freserve, so 3/0 becomes 0/3 and 10/4 becomes 8/6.
		List<ContentValues> moved = Warehouse.move(db, CODE, Ini._WAREHOUSE_MAIN, Ini._WAREHOUSE_SELL, 5);
		assertEquals(2, moved.size());
		assertEquals(3, (int) moved.get(0).getAsInteger("amount"));
		assertEquals(2, (int) moved.get(1).getAsInteger("amount"));
		assertEquals("2024010101:0/3/0 2024020101:8/6/0", stock());

		// Main now holds 8, so a request for 9 moves nothing and returns an empty list. A move
		// from a warehouse to itself is refused too, and the stock stays as it was.
		assertTrue(Warehouse.move(db, CODE, Ini._WAREHOUSE_MAIN, Ini._WAREHOUSE_SELL, 9).isEmpty());
		assertTrue(Warehouse.move(db, CODE, Ini._WAREHOUSE_SELL, Ini._WAREHOUSE_SELL, 1).isEmpty());
		assertEquals("2024010101:0/3/0 2024020101:8/6/0", stock());
	}

	@Test
	public void adjustAddsToTheNewestBatchTakesFromTheOldestAndNeverBelowZero() {
		// A gain of 2 goes to the newest batch, taking its wh_reserve from 10 to 12.
		assertTrue(Warehouse.adjust(db, newRow(CODE), Ini._WAREHOUSE_MAIN, 2));
		assertEquals("2024010101:3/0/0 2024020101:12/4/0", stock());
		// A loss of 5 takes all 3 from the oldest batch and the other 2 from the newest, taking it
		// from 12 to 10.
		assertTrue(Warehouse.adjust(db, newRow(CODE), Ini._WAREHOUSE_MAIN, -5));
		assertEquals("2024010101:0/0/0 2024020101:10/4/0", stock());
		// Sell stock is only 4, so a loss of 5 is refused, and main stock still sums to 0 + 10.
		assertFalse(Warehouse.adjust(db, newRow(CODE), Ini._WAREHOUSE_SELL, -5));
		assertEquals(10, Warehouse.queryAmount(db, CODE, Ini._WAREHOUSE_MAIN));

		// a product without stock rows gets one for a gain
		assertTrue(Warehouse.adjust(db, newRow("6901234560022"), Ini._WAREHOUSE_RETURN, 7));
		assertEquals(7, Warehouse.queryAmount(db, "6901234560022", Ini._WAREHOUSE_RETURN));
	}

	@Test
	public void stockListSumsEveryBatchAndFiltersByCategoryTree() {
		// Type 5 sits under 3, which sits under 1, so filtering by 1 reaches the product filed
		// under type 5.
		db.execSQL("INSERT INTO DT_ProductType (pt_typeid, pt_parentid, pt_level, pt_name) VALUES (1, 0, 0, '饮品'), (3, 1, 1, '奶茶'), (5, 3, 2, '珍珠')");
		db.execSQL("INSERT INTO DT_ProductDetail (pd_prodcode, pd_prodname, pd_prodtype, pd_sellprice) VALUES (?, '珍珠奶茶', 5, 12), ('6901234560039', '薯片', 2, 6.5)",
				new Object[] { CODE });
		// 17 is the 3 + 10 main stock plus the 0 + 4 sell stock of the two batches, and 76.5 is 17
		// x 4.5; the second product has no batches and is listed with 0.
		List<ContentValues> all = WarehouseJoinProductDetail.queryStockList(db, "", 0, Ini._WAREHOUSE_ALL);
		assertEquals(2, all.size());
		assertEquals(17, (int) all.get(0).getAsInteger("wh_amount"));
		assertEquals(76.5, all.get(0).getAsDouble("wh_cost"), 0.001);
		assertEquals(0, (int) all.get(1).getAsInteger("wh_amount"));
		// Category 1 keeps only the product in its type tree. The sell filter keeps only the
		// product that has sell stock, and no product has return stock.
		assertEquals(1, WarehouseJoinProductDetail.queryStockList(db, "", 1, Ini._WAREHOUSE_ALL).size());
		assertEquals(1, WarehouseJoinProductDetail.queryStockList(db, "", 0, Ini._WAREHOUSE_SELL).size());
		assertTrue(WarehouseJoinProductDetail.queryStockList(db, "", 0, Ini._WAREHOUSE_RETURN).isEmpty());
	}
}
