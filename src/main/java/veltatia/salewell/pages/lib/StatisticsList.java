/*
 * Asks the server's table download action for one table's rows of a given merchant and store, page
 * after page, and returns them as lists of string values without storing them. Each request
 * carries the login's device, user and a key-based signature. The offset returned with each page
 * sets the next request, and rows dated before the start date are dropped.
 */
package veltatia.salewell.pages.lib;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report rows of one server table, fetched page by page through the table sync
 * (iniDataDowanLoad) without writing them locally, so any store of the merchant can be read.
 */
public class StatisticsList {
	private Context mContext;

	public StatisticsList(Context ctx) {
		mContext = ctx;
	}

	/**
	 * The rows of store storeid from startDate (yyyy-MM-dd) until today.
	 */
	public List<ContentValues> getList(String table, String startDate, int merchantid, int storeid) {
		return fetch(table, startDate, merchantid, storeid, "");
	}

	/**
	 * The logged-in store's rows from startDate on, of download type type.
	 */
	public List<ContentValues> getList(String table, String startDate, String type) {
		Bundle login = UserAuth.getLoginInfo();
		return fetch(table, startDate, login.getInt("merchantid"), login.getInt("storeid"), type);
	}

	/** Never null: a failed page ends the list with the rows read so far. */
	private List<ContentValues> fetch(String table, String startDate, int merchantid, int storeid, String type) {
		List<ContentValues> data = new ArrayList<ContentValues>();
		Bundle login = UserAuth.getLoginInfo();
		// total starts at 1 so that the first request is made, and each page then sets the real
		// total. With 120 rows in pages of 50, offset goes 0, 50, 100, 120 and the loop stops.
		int offset = 0, total = 1;
		try {
			while (offset < total) {
				// The first page sends an empty offset, so downtable reads table|startDate||type;
				// later pages put the offset between the bars.
				String down = table + "|" + startDate + "|" + (offset > 0 ? "" + offset : "") + "|" + type + ";";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("merchantid", merchantid);
				map.put("storeid", storeid);
				map.put("deviceid", login.getString("deviceid"));
				map.put("appversion", Function.getVersionCode(mContext) + "_" + Function.getVersionName(mContext));
				map.put("appos", "android_pad_snack");
				map.put("oper", login.getString("user"));
				map.put("downtable", down);
				// The signature hashes the merchant, store and downtable with the login key, so
				// each page is signed again.
				map.put("checksign", MD5.md5("MU_MERCHANTID=" + merchantid + "&MU_STOREID=" + storeid + "&MU_DOWNTABLE=" + down
						+ "&KEY=" + login.getString("loginkey")));
				String act = "iniDataDowanLoad";
				String[] result = HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
						Function.getP(map), Function.getSign(act, map)));
				if (result == null || result.length < 2 || !"1".equals(result[0])) {
					break;
				}
				Bundle http = JsonParser.parseHttpRes(result[1]);
				String mesg = http.getString("mesg");
				if (http.getInt("state") != 1 || mesg == null || mesg.equals("{[]}")) {
					break;
				}
				JSONArray page = new JSONObject(mesg).optJSONArray(table);
				// A page is [total, count, rows]. A count of zero or less stops the loop, which
				// could otherwise repeat the same offset.
				if (page == null || page.getInt(1) <= 0) {
					break;
				}
				total = page.getInt(0);
				offset += page.getInt(1);
				JSONArray rows = page.getJSONArray(2);
				for (int i = 0; i < rows.length(); i++) {
					JSONObject row = rows.getJSONObject(i);
					ContentValues cv = new ContentValues();
					boolean inRange = true;
					for (Iterator<?> it = row.keys(); it.hasNext();) {
						String key = it.next().toString();
						cv.put(key, row.getString(key));
						// Every value is stored as a string. A row with any column ending in
						// _statdate earlier than startDate is dropped, and string comparison
						// orders yyyy-MM-dd dates correctly.
						if (key.endsWith("_statdate") && row.getString(key).compareTo(startDate) < 0) {
							inRange = false;
						}
					}
					if (inRange) {
						data.add(cv);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
}
