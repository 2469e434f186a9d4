/*
 * Performs double arithmetic through BigDecimal values built from Double.toString, so 0.1 + 0.2
 * gives 0.3 rather than 0.30000000000000004. Each result is converted back to double.
 */
package veltatia.salewell.libs;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * double的精确加减乘除及四舍五入
 */
public class DoubleMethod {
	private static final int DEF_DIV_SCALE = 10;

	private static BigDecimal b(double v) {
		return new BigDecimal(Double.toString(v));
	}

	public static double add(double v1, double v2) {
		return b(v1).add(b(v2)).doubleValue();
	}

	public static double sub(double v1, double v2) {
		return b(v1).subtract(b(v2)).doubleValue();
	}

	public static double mul(double v1, double v2) {
		return b(v1).multiply(b(v2)).doubleValue();
	}

	public static double div(double v1, double v2) {
		return div(v1, v2, DEF_DIV_SCALE);
	}

	public static double div(double v1, double v2, int scale) {
		// Rounds half-up at scale decimal places, 10 by default. A zero divisor throws
		// ArithmeticException.
		return b(v1).divide(b(v2), scale, RoundingMode.HALF_UP).doubleValue();
	}

	public static double round(double v, int scale) {
		return b(v).setScale(scale, RoundingMode.HALF_UP).doubleValue();
	}

	// 不用科学计数法，总带两位小数，如 1234.00
	public static String getDoubleString(double v) {
		return b(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
	}
}
