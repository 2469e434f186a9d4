/*
 * Checks single table classes against an in-memory database built from the shipped schema. The
 * tests cover barcode rules and barcode values, product search and the category move, the purge of
 * material sale rows by order state, and which store row the login selects. Every test row goes in
 * through the row helper.
 */
package veltatia.salewell.pages.sql;

import android.app.Application;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import veltatia.salewell.inc.UserAuth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The table classes against the shipped schema (src/main/sql/veltatia_snack.sql). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TableQueriesTest {
	private SQLiteDatabase db;

	@Before
	public void open() throws Exception {
		db = SQLiteDatabase.create(null);
		// Comment lines are stripped first and the text is split on semicolons, so no schema
		// statement may contain one.
		String schema = new String(Files.readAllBytes(new File("src/main/sql/veltatia_snack.sql").toPath()), "UTF-8");
		for (String sql : schema.replaceAll("(?m)^--.*$", "").split(";")) {
			if (sql.trim().length() > 0) {
				db.execSQL(sql);
			}
		}
	}

	@After
	public void close() {
		db.close();
	}

	/**
	 * Takes alternating keys and values and stores every value as a String, so 3 goes in as "3";
	 * an odd argument count throws at kv[i + 1].
	 */
	private static ContentValues row(Object... kv) {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) {
			cv.put((String) kv[i], "" + kv[i + 1]);
		}
		return cv;
	}

	@Test
	public void barcodeRuleAndValuesAsTheBarcodeScreensUseThem() {
		int color = BarcodeRule.VALUE_KEY_COLOR;
		BarcodeRule.insert(db, row("br_key", BarcodeRule.VALUE_KEY_SIZE, "br_check", BarcodeRule.VALUE_CHECK_YES));
		BarcodeRule.insert(db, row("br_key", color, "br_check", BarcodeRule.VALUE_CHECK_YES));
		BarcodeRule.insert(db, row("br_key", BarcodeRule.VALUE_KEY_CUSTOM_ONE, "br_check", BarcodeRule.VALUE_CHECK_NO));
		// Only the two rules with VALUE_CHECK_YES come back, and the color rule is first although
		// the size rule was inserted before it.
		List<ContentValues> rules = BarcodeRule.query(db, 0, BarcodeRule.VALUE_CHECK_YES);
		assertEquals(2, rules.size());
		assertEquals(color, (int) rules.get(0).getAsInteger("br_key"));
		// updateRule also resets custom keys that were never inserted
		assertTrue(BarcodeRule.updateByKey(db, row("br_name", ""), BarcodeRule.VALUE_KEY_CUSTOM_THREE));

		// The codes go in as 03, 01, 02, all invalid; queryInvalid offers the lowest, 01, rather
		// than the first one inserted.
		for (String code : new String[]{"03", "01", "02"}) {
			BarcodeSetting.insert(db, row("bs_rulekey", color, "bs_barcode", code, "bs_name", "", "bs_valid", BarcodeSetting.VALUE_VALID_NO));
		}
		String next = BarcodeSetting.queryInvalid(db, color).get(0).getAsString("bs_barcode");
		assertEquals("01", next);
		// Giving 01 a name and marking it valid moves the next free code to 02.
		assertTrue(BarcodeSetting.updateByRulekeyAndBarcode(db, row("bs_name", "红", "bs_valid", BarcodeSetting.VALUE_VALID_YES), color, next));
		assertEquals("02", BarcodeSetting.queryInvalid(db, color).get(0).getAsString("bs_barcode"));
		assertEquals("红", BarcodeSetting.queryByRuleKey(db, color).get(0).getAsString("bs_name"));
		assertEquals(1, BarcodeSetting.queryByNameAndRulekey(db, color, "红").size());
		// 02 is still invalid, so the barcode lookup finds nothing, while queryIsUnValid finds it.
		assertEquals(0, BarcodeSetting.queryByBarcodeAndRulekey(db, color, "02").size());
		assertEquals(1, BarcodeSetting.queryIsUnValid(db, color, "02").size());
		// queryBarcodesExcept returns one row whose bs_barcode joins 01 and 02 with a comma; for
		// 05 and 09, which no stored row has, it still returns one row, with a null barcode.
		assertEquals("01,02", BarcodeSetting.queryBarcodesExcept(db, color, "01", "02").get(0).getAsString("bs_barcode"));
		assertNull(BarcodeSetting.queryBarcodesExcept(db, color, "05", "09").get(0).getAsString("bs_barcode"));
	}

	@Test
	public void productSearchAndCategoryMove() {
		ProductDetail.insert(db, row("pd_prodcode", "6901234", "pd_prodsn", "S1", "pd_prodname", "Red shirt", "pd_prodtype", 3));
		ProductDetail.insert(db, row("pd_prodcode", "6905678", "pd_prodsn", "S2", "pd_prodname", "Blue cap", "pd_prodtype", 4));
		ProductDetail.insert(db, row("pd_prodcode", "7700001", "pd_prodsn", "S3", "pd_prodname", "Shoe", "pd_prodtype", 5));
		ProductBaseInfo.insert(db, row("pb_prodcode", "6901234", "pb_prodsn", "S1", "pb_attrid1", 7));

		// likeQuery matches part of a code (690 in two codes) or part of a name (cap). queryTwo
		// finds a product by its full name or full code. query gives nothing for the partial code
		// 690.
		assertEquals(2, ProductDetail.likeQuery(db, "690").size());
		assertEquals("Blue cap", ProductDetail.likeQuery(db, "cap").get(0).getAsString("pd_prodname"));
		assertEquals(1, ProductDetail.queryTwo(db, "Shoe").size());
		assertEquals(1, ProductDetail.queryTwo(db, "7700001").size());
		assertEquals(0, ProductDetail.query(db, "690").size());
		// The joined row carries detail and base-info columns together for the code, here
		// pb_attrid1 7 and pd_prodsn S1.
		ContentValues joined = ProductDetailJoinProductBaseInfo.queryByProdcode(db, "6901234").get(0);
		assertEquals(7, (int) joined.getAsInteger("pb_attrid1"));
		assertEquals("S1", joined.getAsString("pd_prodsn"));

		// The comma list names product types: products of types 3 and 4 move to type 1, and the
		// type-5 product keeps its type.
		ProductDetail.updateInIds(db, row("pd_prodtype", 1), "3,4");
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "DT_ProductDetail", "pd_prodtype = 1"));
		assertEquals(5, (int) ProductDetail.query(db, "7700001").get(0).getAsInteger("pd_prodtype"));
	}

	@Test
	public void oldMaterialRowsArePurgedByOrderState() {
		String old = "2020-01-01 10:00:00";
		// Each pair is a state and a push flag, and the order id joins them, for example {-3, 0}
		// gives O-30; every one of these rows is dated before the cut-off.
		int[][] states = {{0, 0}, {-3, 0}, {200, 0}, {200, 1}};
		for (int[] s : states) {
			MertailSellOrderDetail.insert(db, row("ms_orderid", "O" + s[0] + s[1], "ms_state", s[0], "ms_push", s[1], "ms_addtime", old));
		}
		MertailSellOrderDetail.insert(db, row("ms_orderid", "new", "ms_state", 0, "ms_push", 0, "ms_addtime", "2030-01-01 10:00:00"));
		String prev = "2024-01-01 00:00:00";
		MertailSellOrderDetail.deleteUnValidOrder(db, prev);
		MertailSellOrderDetail.deleteFinishOrder(db, prev);
		// Together these two calls remove O00 (state 0) and O2001 (paid and pushed), which leaves
		// O-30, O2000 and new.
		assertEquals(3, DatabaseUtils.queryNumEntries(db, "DT_MertailSellOrderDetail"));
		// This call removes the state -3 row O-30.
		MertailSellOrderDetail.deleteExceptionOrder(db, prev);
		// an unpushed paid order waits for its push; the order added after the cut-off stays
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "DT_MertailSellOrderDetail"));
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "DT_MertailSellOrderDetail", "ms_orderid IN ('O2000', 'new')"));
		// an order sold without materials has no rows to update
		assertTrue(MertailSellOrderDetail.updateByOrderid(db, row("ms_state", 200), "none"));
	}

	@Test
	public void storeRowIsTheLoggedInStore() {
		// Two stores of merchant 12; the login below selects store 2.
		db.insert("DT_MerchantStore", null, row("ms_merchantid", 12, "ms_storeid", 1, "ms_storename", "A"));
		db.insert("DT_MerchantStore", null, row("ms_merchantid", 12, "ms_storeid", 2, "ms_storename", "B"));
		Bundle login = new Bundle();
		login.putString("user", "u");
		login.putInt("merchantid", 12);
		login.putInt("storeid", 2);
		UserAuth.setLogin(login);
		// The update touches only the logged-in store's row, and store 1 keeps a null
		// ms_paymeshid.
		assertTrue(MerchantStore.update(db, row("ms_paymeshid", "M9")));
		List<ContentValues> store = MerchantStore.query(db);
		assertEquals(1, store.size());
		assertEquals("B", store.get(0).getAsString("ms_storename"));
		assertEquals("M9", store.get(0).getAsString("ms_paymeshid"));
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "DT_MerchantStore", "ms_paymeshid IS NULL"));
		// The static login is marked as logged out before the test ends.
		UserAuth.setLoginStatus(false);
	}
}
