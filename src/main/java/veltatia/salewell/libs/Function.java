/*
 * Static helpers for the request protocol and for display formatting. A request's params map
 * becomes JSON text, which getP URL-encodes as p and getSign signs unencoded, and both are joined
 * with act into a GET URL or POST body. Other helpers sign payment-app and barcode-image requests,
 * read the package version, format and compare date strings, format amounts, and build serial
 * numbers from the clock plus a shared counter.
 */
package veltatia.salewell.libs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import veltatia.salewell.inc.Ini;

public class Function {
	private static final String DATETIME = "yyyy-MM-dd HH:mm:ss";
	/**
	 * Counter shared by every serial number, cycling through 0 to 999. It is only changed inside
	 * the synchronized serial method.
	 */
	private static int sSerial = 0;

	/**
	 * 请求签名：md5("act=" + act + "&p=" + 未编码的p + "&key=" + Ini._KEY_SIGN)，32位小写
	 */
	public static String getSign(String act, String p) {
		return MD5.md5("act=" + act + "&p=" + p + "&key=" + Ini._KEY_SIGN);
	}

	/**
	 * Builds the JSON text the same way getP does, so for the same map the signed text matches the
	 * sent p before encoding.
	 */
	public static String getSign(String act, Map<String, Object> params) {
		return getSign(act, new JSONObject(params).toString());
	}

	// params的JSON文本，已URL编码
	public static String getP(Map<String, Object> params) {
		try {
			return URLEncoder.encode(new JSONObject(params).toString(), Ini._ENCODED_API);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getHttpGetUrl(String act, String p, String sign) {
		return getHttpGetUrl(act, Ini._API_SERVER_URL, p, sign);
	}

	public static String getHttpGetUrl(String act, String server, String p, String sign) {
		// Nothing is encoded here: p must already be encoded, as getP returns it, and act and sign
		// are used verbatim.
		return server + "?act=" + act + "&p=" + p + "&sign=" + sign;
	}

	public static String getPostParam(String act, String p, String sign) {
		// The trailing r is a random number, so two otherwise equal bodies differ.
		return "act=" + act + "&p=" + p + "&sign=" + sign + "&r=" + Math.random();
	}

	/**
	 * 支付APP签名：按键名排序的 k=v&... 再加 key=密钥 的md5
	 */
	public static String getPayAppSign(Map<String, String> extras, String key) {
		StringBuilder sb = new StringBuilder();
		// TreeMap sorts the entries by key. For example, {b=2, a=1} with key k hashes
		// "a=1&b=2&key=k".
		for (Map.Entry<String, String> e : new TreeMap<String, String>(extras).entrySet()) {
			sb.append(e.getKey()).append("=").append(e.getValue()).append("&");
		}
		return MD5.md5(sb.append("key=").append(key).toString());
	}

	public static String getPayAppResSign(Map<String, String> result, String key) {
		return getPayAppSign(result, key);
	}

	// 取条码图片的表单：barcode 与 sign=md5("barcode=" + 条码 + "&key=" + Ini._KEY_LESHUA_ORDER_SIGN)
	public static List<NameValuePair> getBarcodeImageNameValuePare(String barcode) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("barcode", barcode));
		list.add(new BasicNameValuePair("sign", MD5.md5("barcode=" + barcode + "&key=" + Ini._KEY_LESHUA_ORDER_SIGN)));
		return list;
	}

	private static PackageInfo packageInfo(Context context) {
		try {
			// Flag 0 asks for no extra package details. A missing package yields null, which the
			// callers turn into 0 or "".
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static int getVersionCode(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = packageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static String format(String pattern, Date date) {
		// Creates a new formatter on each call, using the default locale and time zone. A null
		// date means now.
		return new SimpleDateFormat(pattern).format(date == null ? new Date() : date);
	}

	/**
	 * type 0:yyyy-MM-dd HH:mm:ss 1:yyyy-MM-dd 2:yyyyMMdd 3:yyyyMMddHHmmss 5:HH:mm:ss；date为null取当前时间
	 */
	public static String getDateTime(int type, Date date) {
		String pattern = DATETIME;
		// Any other type, 4 included, keeps the full date-time pattern.
		switch (type) {
		case 1: pattern = "yyyy-MM-dd"; break;
		case 2: pattern = "yyyyMMdd"; break;
		case 3: pattern = "yyyyMMddHHmmss"; break;
		case 5: pattern = "HH:mm:ss"; break;
		}
		return format(pattern, date);
	}

	public static String getDateTime() {
		return getDateTime(0, null);
	}

	// days天前的时间
	public static String getDataTime(int days) {
		// days is multiplied as a long, so large counts do not overflow int, and a negative count
		// gives a time in the future.
		return format(DATETIME, new Date(System.currentTimeMillis() - days * 86400000L));
	}

	public static Date StringToDate(String date) {
		try {
			// parse(String) reads only from the start, so text after the date is ignored.
			// Unparseable input returns null.
			return new SimpleDateFormat("yyyy-MM-dd").parse(date);
		} catch (ParseException e) {
			return null;
		}
	}

	public static int daysBetween(Date from, Date to) {
		// Rounding to the nearest whole day lets a 23- or 25-hour day still count as one. The
		// result is negative when to is before from.
		return (int) Math.round((to.getTime() - from.getTime()) / 86400000.0);
	}

	// {天, 小时, 分钟}
	public static int[] getTimeBetween(String start, String end) {
		SimpleDateFormat f = new SimpleDateFormat(DATETIME);
		try {
			// Works in whole minutes. For example, 1565 minutes gives 1565/1440 = 1 day, 125/60 =
			// 2 hours and 1565%60 = 5 minutes, so {1, 2, 5}. Unparseable input gives {0, 0, 0}.
			long m = (f.parse(end).getTime() - f.parse(start).getTime()) / 60000;
			return new int[] { (int) (m / 1440), (int) (m % 1440 / 60), (int) (m % 60) };
		} catch (ParseException e) {
			return new int[] { 0, 0, 0 };
		}
	}

	public static int compareTime(String a, String b) {
		// Plain string order matches time order only when both strings use the same zero-padded
		// pattern, such as yyyy-MM-dd HH:mm:ss. The result is -1, 0 or 1.
		return Integer.signum(a.compareTo(b));
	}

	public static String getMaxTime(String a, String b) {
		return compareTime(a, b) >= 0 ? a : b;
	}

	public static String getMinTime(String a, String b) {
		return compareTime(a, b) <= 0 ? a : b;
	}

	// 数量显示：最多3位小数，去掉末尾的0
	public static String getFormatAmount(double v) {
		// For example, 1.23456 gives "1.235", 2.5 gives "2.5", and 100.0 gives "100", because
		// toPlainString avoids the 1E+2 form.
		return BigDecimal.valueOf(v).setScale(3, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	// 金额显示：两位小数
	public static String getFormatPrice(String price) {
		try {
			// Text that is not a number is returned unchanged. For example, " 12.5 " gives
			// "12.50".
			return new BigDecimal(price.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
		} catch (NumberFormatException e) {
			return price;
		}
	}

	// 金额保留两位小数，去掉末尾的0
	public static String changeNumber(double v) {
		// For example, 12.345 gives "12.35" and 10.10 gives "10.1".
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	// prefix + yyyyMMddHHmmssSSS + 3位序号，不足len位时补随机数字
	private static synchronized String serial(String prefix, int len) {
		sSerial = (sSerial + 1) % 1000;
		// Appends 17 clock digits and 3 counter digits after the prefix, then adds random digits
		// while the string is shorter than len. With prefix "M" and len 24, the 21 characters gain
		// 3 random digits, and getOrderNo's len of 0 adds none.
		StringBuilder sb = new StringBuilder(prefix).append(format("yyyyMMddHHmmssSSS", null)).append(String.format("%03d", sSerial));
		Random r = new Random();
		while (sb.length() < len) {
			sb.append(r.nextInt(10));
		}
		return sb.toString();
	}

	public static String getOrderNo() {
		return serial("", 0);
	}

	public static String getOrderNo(String prefix, int len) {
		return serial(prefix, len);
	}

	public static String getMemNo(String prefix, int len) {
		return serial(prefix, len);
	}

	public static Bitmap getLoacalBitmap(String path) {
		// Returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(path);
	}
}
