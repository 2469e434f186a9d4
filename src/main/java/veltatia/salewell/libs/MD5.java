/*
 * Hashes the UTF-8 bytes with MD5 and prints 32 lowercase hex digits. %032x restores the leading
 * zeros that BigInteger drops.
 */
package veltatia.salewell.libs;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {
	/**
	 * 32位小写MD5（UTF-8），null按空串计算
	 */
	public static String md5(String s) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest((s == null ? "" : s).getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
