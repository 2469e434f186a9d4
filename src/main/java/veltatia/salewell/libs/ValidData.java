/*
 * Checks input strings against the patterns in Ini, and null never passes. Most methods need a
 * full match, while validDescription and validIndectChar pass when the string does not match their
 * pattern.
 */
package veltatia.salewell.libs;

import veltatia.salewell.inc.Ini;

/**
 * 输入验证，规则见 Ini._REG_*
 */
public class ValidData {
	// 引号、反斜杠、尖括号
	private static final String _REG_SPECIAL = "[\\s\\S]*['\"\\\\<>][\\s\\S]*";

	private static Boolean match(String s, String reg) {
		return s != null && s.matches(reg);
	}

	public static Boolean validPrice(String s) {
		return match(s, Ini._REG_PRICE);
	}

	public static Boolean validPriceTwo(String s) {
		return match(s, Ini._REG_PRICE_TWO);
	}

	public static Boolean validInt(String s) {
		return match(s, Ini._REG_INT);
	}

	public static Boolean validAmount(String s) {
		return match(s, Ini._REG_AMOUNT);
	}

	public static Boolean validDigits(String s) {
		return match(s, Ini._REG_DIGITS);
	}

	public static Boolean validPercent(String s) {
		return match(s, Ini._REG_PERCENT);
	}

	public static Boolean validDiscount(String s) {
		return match(s, Ini._REG_DISCOUNT);
	}

	public static Boolean validMobile(String s) {
		return match(s, Ini._REG_MOBILE);
	}

	public static Boolean validEmail(String s) {
		return match(s, Ini._REG_EMAIL);
	}

	// 不含html标签
	public static Boolean validDescription(String s) {
		return s != null && !s.matches(Ini._REG_DESC);
	}

	public static Boolean validIndectChar(String s) {
		return s != null && !s.matches(Ini._REG_PROD_NAME);
	}

	public static Boolean validCodeIndectChar(String s) {
		// Passes only when the name check passes and none of the special characters is present.
		return validIndectChar(s) && !s.matches(_REG_SPECIAL);
	}
}
