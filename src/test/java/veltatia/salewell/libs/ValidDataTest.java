/*
 * Table-driven checks of ValidData's rules for prices, amounts, integers, percents and codes.
 */
package veltatia.salewell.libs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValidDataTest {

	/**
	 * The validators return Boolean, and the input string is the failure message, so a failing
	 * case names itself.
	 */
	private static void check(boolean expected, Boolean actual, String s) {
		assertEquals(s, expected, actual.booleanValue());
	}

	@Test
	public void pricesHaveAtMostTwoDecimalsAndNoSignUnlessPriceTwo() {
		for (String s : new String[] { "0", "12.3", "999999999.99" })
			check(true, ValidData.validPrice(s), s);
		// These are rejected: empty, the word null, a leading zero, three decimals, a sign and a
		// trailing point.
		for (String s : new String[] { "", "null", "012", "1.234", "-1", "1." })
			check(false, ValidData.validPrice(s), s);
		// validPriceTwo accepts the minus sign that validPrice rejects.
		check(true, ValidData.validPriceTwo("-2.3"), "-2.3");
	}

	@Test
	public void quantitiesIntegersAndPercents() {
		// Amounts take a sign and up to three decimals; 1.2345 has four, and 1E7 is not plain
		// digits.
		for (String s : new String[] { "10.0", "-3.125", "7" })
			check(true, ValidData.validAmount(s), s);
		for (String s : new String[] { "1.2345", "", "1E7" })
			check(false, ValidData.validAmount(s), s);
		check(false, ValidData.validInt("0"), "0");
		check(true, ValidData.validInt("12"), "12");
		// Percents run from 1 to 100, so 0 and 101 fail.
		check(true, ValidData.validPercent("100"), "100");
		check(false, ValidData.validPercent("101"), "101");
		check(false, ValidData.validPercent("0"), "0");
		// A single quote is refused, while Chinese, spaces, digits and letters pass.
		check(false, ValidData.validCodeIndectChar("a'b"), "a'b");
		check(true, ValidData.validCodeIndectChar("可乐 500ml"), "可乐 500ml");
	}
}
