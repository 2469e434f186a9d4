/*
 * Exercises SaleClass and ParseStoreElebalance. The first test stores one member, then builds a
 * sale of two fixed-price products plus two units of one material. It checks the totals before the
 * member is found, after the member is found, and after the member discount is cleared. The second
 * test checks which barcodes one scale format accepts and which digits getW returns.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import veltatia.salewell.TestServer;
import veltatia.salewell.libs.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SaleClassTest {
	@After
	public void close() {
		TestServer.dropDb();
	}

	/**
	 * Builds a product row whose code also serves as its sn and name suffix, with pd_sales 1 and
	 * the given price, discount and pd_fixprice.
	 */
	private static ContentValues product(String code, double price, double discount, int fixprice) {
		ContentValues cv = new ContentValues();
		cv.put("pd_prodcode", code);
		cv.put("pd_prodsn", code);
		cv.put("pd_prodname", "p" + code);
		cv.put("pd_sellprice", price);
		cv.put("pd_discount", discount);
		cv.put("pd_sales", 1);
		cv.put("pd_fixprice", fixprice);
		return cv;
	}

	@Test
	public void totalsTakeProductMaterialAndMemberDiscountsRoundedToCents() {
		Activity act = Robolectric.buildActivity(Activity.class).get();
		ContentValues member = new ContentValues();
		member.put("mm_cardno", "88000001");
		member.put("mm_mobile", "13700000001");
		member.put("mm_member", "刘洋");
		member.put("mm_discount", 0.9);
		member.put("mm_valid", 1);
		DatabaseManager.getInstance(act).getDb().insert("DT_MerchantMember", null, member);
		DatabaseManager.dbDestory();

		SaleClass sale = new SaleClass(act);
		assertEquals(0, sale.getTotalAccount().size());
		// A product with pd_fixprice 0 is refused, so it adds nothing to the totals below.
		assertFalse(sale.putShopping(product("3", 9, 1, 0)));
		assertTrue(sale.putShopping(product("1", 12, 1, 1)));
		assertTrue(sale.putShopping(product("2", 6.5, 0.85, 1)));
		ContentValues pearl = new ContentValues();
		pearl.put("md_materialcode", "m1");
		pearl.put("md_materialname", "珍珠");
		pearl.put("md_sellprice", 1.5);
		sale.putMaterial(pearl, 0);
		sale.putMaterial(pearl, 0);

		// 12 + 6.5 x 0.85 + 2 x 1.5 = 20.525
		Bundle t = sale.getTotalAccount();
		// amount counts the two product lines. sellprice 21.5 is 12 + 6.5 + 3 before discounts.
		// payprice is 20.525 rounded to 20.53. floorOrderPrice 20.5 is 20.525 cut to one decimal.
		assertEquals(2, t.getDouble("amount"), 0);
		assertEquals(21.5, t.getDouble("sellprice"), 0);
		assertEquals(20.53, t.getDouble("payprice"), 0);
		assertEquals(20.5, t.getDouble("floorOrderPrice"), 0);
		assertNull(sale.getOrderDiscount());

		// searchMember returns null when the number matches a stored member, and a non-null value
		// when it matches none.
		assertNotNull(sale.searchMember("nobody"));
		assertNull(sale.searchMember("13700000001"));
		t = sale.getTotalAccount();
		assertEquals(20.53, t.getDouble("noMemDiscPrice"), 0);
		// The 0.9 member discount applies to the unrounded 20.525: 20.525 x 0.9 = 18.4725, which
		// rounds to 18.47, while noMemDiscPrice keeps the 20.53 total without it.
		assertEquals(18.47, t.getDouble("payprice"), 0);
		assertEquals(0.9, t.getDouble("authdiscount"), 0);
		assertEquals(1, t.getInt("authdisctype"));
		assertEquals("88000001", sale.getOrderDiscount().getString("authcode"));

		// The print line for the second product keeps its own 0.85 discount under the member
		// discount, and the material line carries both units added above.
		ContentValues line = sale.getPrintData().get("p2_2");
		assertEquals(0.85, line.getAsDouble("pd_discount"), 0);
		assertEquals(2, sale.getPrintData().get("mm1").getAsDouble("pd_amount"), 0);

		sale.clearMemberDiscount();
		// With the member discount cleared, the account is back to the 20.53 no-member total.
		assertEquals(20.53, sale.getAccount(false, false), 0);
	}

	/** The sale search takes a label-scale barcode (a scale's flag and format length) as its product code part. */
	@Test
	public void scaleBarcodeIsReadAsItsProductCode() {
		// The format string is 13 characters long, and se_flag "28" is the prefix a code must
		// carry.
		ContentValues scale = new ContentValues();
		scale.put("se_flag", "28");
		scale.put("se_format", "FFWWWWWEEEEEC");
		ParseStoreElebalance p = new ParseStoreElebalance(Collections.singletonList(scale));
		// A 13-digit code without the 28 prefix is rejected, and so is a 28 code one digit shorter
		// than the format.
		assertFalse(p.isBalanceBarcode("6901234560015"));
		assertFalse(p.isBalanceBarcode("281234501234"));
		assertFalse(p.parse("6901234560015"));
		assertTrue(p.isBalanceBarcode("2812345012349"));
		assertTrue(p.parse("2812345012349"));
		// getW gives the five digits at the W positions of the format, 12345.
		assertEquals("12345", p.getW());
	}
}
