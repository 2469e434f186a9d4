/*
 * Pins DoubleMethod's decimal arithmetic and half-up rounding, and the text forms that Function
 * gives amounts and prices; every assertEquals uses delta 0, so results must be exact.
 */
package veltatia.salewell.libs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoubleMethodTest {

	@Test
	public void arithmeticIsExactInDecimal() {
		// Plain double addition gives 0.30000000000000004 here.
		assertEquals(0.3, DoubleMethod.add(0.1, 0.2), 0);
		assertEquals(-2.3, DoubleMethod.sub(10, 12.3), 0);
		assertEquals(72.0, DoubleMethod.mul(100, DoubleMethod.mul(0.9, 0.8)), 0);
		assertEquals(1234.0, DoubleMethod.mul(12.34, 100), 0);
		// 85 x 120 = 10200, and dividing by 100 at two places gives 102.
		assertEquals(102.0, DoubleMethod.div(DoubleMethod.mul(85, 120), 100, 2), 0);
		assertEquals(0.33, DoubleMethod.div(1, 3, 2), 0);
	}

	@Test
	public void roundingIsHalfUpAndTextKeepsThePoint() {
		// The double nearest 2.675 lies just below it, yet the result is 2.68.
		assertEquals(2.68, DoubleMethod.round(2.675, 2), 0);
		assertEquals(3.14, DoubleMethod.round(3.14159, 2), 0);
		// Halves round away from zero: -1.25 becomes -1.3.
		assertEquals(-1.3, DoubleMethod.round(-1.25, 1), 0);
		assertEquals("1234.00", DoubleMethod.getDoubleString(DoubleMethod.mul(12.34, 100)));
		assertEquals("10000000.00", DoubleMethod.getDoubleString(1.0E7));
		assertEquals("10", Function.getFormatAmount(10.0));
		// Amounts keep up to three places with trailing zeros dropped: 10.0 gives 10 and 1.2345
		// gives 1.235.
		assertEquals("1.235", Function.getFormatAmount(1.2345));
		assertEquals("12.50", Function.getFormatPrice("12.5"));
	}
}
