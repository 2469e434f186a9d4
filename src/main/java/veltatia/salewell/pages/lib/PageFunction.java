/*
 * Static helpers the pages share. They clean scanned barcodes, count days with unsent sales and
 * special-price products in the local database, ask the server for a document number, and check
 * whether the package under LEPOS_PACKAGE is installed.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.pages.sql.ProductSellOrder;

/**
 * Static helpers shared by the pages.
 */
public class PageFunction {
	private static final String LEPOS_PACKAGE = "com.yeahka.mach.android.openpos";

	// 补全扫描输入的条码：去掉其中残留的空白和换行
	public static String getAllBarcode(String code) {
		// \s removes whitespace anywhere, not only at the ends: "69 01\n" becomes "6901".
		return code.replaceAll("\\s", "");
	}

	// 默认条码规则的备注
	public static String getBarcodeRuleRemark() {
		return "默认条码规则";
	}

	// 有未上传销售数据的天数
	public static int getUnUploadDays(Context ctx, int merchantid) {
		int days = 0;
		DatabaseHelper dh = DatabaseManager.getInstance(ctx);
		// Groups by the first ten characters of so_addtime, so unsent orders that share that
		// prefix count as one day; store and order state are not filtered.
		Cursor c = dh.getDb().rawQuery("SELECT COUNT(DISTINCT substr(so_addtime, 1, 10)) FROM DT_ProductSellOrder"
				+ " WHERE so_merchantid = ? AND so_push = ?",
				new String[] { "" + merchantid, "" + ProductSellOrder.VALUE_PUSH_NO });
		if (c.moveToFirst()) {
			days = c.getInt(0);
		}
		c.close();
		DatabaseManager.dbDestory();
		return days;
	}

	/**
	 * 向服务器获取单号，返回HttpConnect的结果；请求无法生成时返回null
	 */
	public static String[] getOrderNo(Context ctx, String type) {
		Bundle bundle = UserAuth.getLoginInfo();
		String act = "getBatchNum";
		String jsonStr;
		JSONObject jo = new JSONObject();
		try {
			jo.put("appversion", Function.getVersionCode(ctx) + "_" + Function.getVersionName(ctx));
			jo.put("appos", "android_pad_snack");
			jo.put("oper", bundle.getString("user"));
			jo.put("deviceid", bundle.getString("deviceid"));
			jo.put("OS_MERCHANTID", bundle.getInt("merchantid"));
			jo.put("OS_STOREID", bundle.getInt("storeid"));
			jo.put("OS_TYPE", type);
			jsonStr = jo.toString();
		} catch (JSONException e) {
			return null;
		}
		// The sign covers the JSON as built, before it is URL-encoded for the query string.
		String sign = Function.getSign(act, jsonStr);
		try {
			jsonStr = URLEncoder.encode(jsonStr, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
		return HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, jsonStr, sign));
	}

	// 当前商户门店设置了特价的商品数量
	public static int getFixpriceNum(SQLiteDatabase db) {
		// Uses the db it is given and leaves it open, unlike getUnUploadDays, which opens and
		// releases its own.
		int num = 0;
		Bundle loginInfo = UserAuth.getLoginInfo();
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM DT_ProductDetail WHERE pd_merchantid = ? AND pd_storeid = ? AND pd_fixprice = 1",
				new String[] { "" + loginInfo.getInt("merchantid"), "" + loginInfo.getInt("storeid") });
		if (c.moveToFirst()) {
			num = c.getInt(0);
		}
		c.close();
		return num;
	}

	// 是否安装了乐刷POS应用
	public static boolean leposAppIsInstall(Context ctx) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, and that
			// case alone becomes false.
			ctx.getPackageManager().getPackageInfo(LEPOS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
