/*
 * Runs one worker thread from onCreate until onDestroy. Once a second, while a login is valid, it
 * recounts unread push messages when asked, sends the count to the title bar while that is wanted,
 * and uploads pending orders when an ACTION_ORDER broadcast came or the upload interval passed.
 * The static flags let screens steer the thread without binding. The connection state each upload
 * finds is stored in isConnecteState and broadcast on ACTION_NAME only when it changes.
 */
package veltatia.salewell.pages.lib;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.NetworkUtils;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.PushMessage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background work while signed in: tells the title bar the number of unread messages
 * (DT_PushMessage) whenever it is asked to recount, and uploads the successful sales not sent yet
 * (act uploadOrder, one order with its details, materials and payments a request) after each sale
 * and every Ini._UPLOAD_MIN_TIME seconds, broadcasting the network state it found.
 */
public class NewsService extends Service {
	public static final String ACTION_NAME = "veltatia.salewell.pages.lib.NewsService.ACTION_NAME";
	public static final String ACTION_ORDER = "veltatia.salewell.pages.lib.NewsService.ACTION_ORDER";
	/**
	 * Must match the action the title bar's receiver listens for, or the unread count never
	 * arrives.
	 */
	private static final String ACTION_NEWS_CHANGE = "veltatia.salewell.pages.TitleBar.NewsReceiver.ACTION_NEWS_CHANGE";
	/** Table, column prefix and request key of the rows sent with an order. */
	private static final String[][] ORDER_ROWS = { { "DT_ProductSellOrderDetail", "sd_", "detail" },
			{ "DT_MertailSellOrderDetail", "ms_", "material" }, { "DT_ProductSellOrderPay", "sp_", "pay" } };
	/** -1 no network, -2 server unreachable, 1 connected (0 until first checked). */
	public static int isConnecteState;
	/**
	 * volatile because pages set these on their own threads while the worker thread reads them.
	 */
	private static volatile boolean sResetCount, sIsBroadcast;
	/**
	 * mUpload starts true so the first pass uploads at once; the order receiver sets it again to
	 * ask for an upload on the next pass.
	 */
	private volatile boolean mRun, mUpload = true;
	private BroadcastReceiver mOrderReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mUpload = true;
		}
	};

	/** Asks for the unread count to be counted and told again. */
	public static void setResetCount(boolean reset) {
		sResetCount = reset;
	}

	/** The title bar sets false once it has the count; until then it is told again every second. */
	public static void setIsBroadcast(boolean broadcast) {
		sIsBroadcast = broadcast;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The receiver is registered before the thread starts, so an order broadcast arriving
		// right away still sets mUpload.
		registerReceiver(mOrderReceiver, new IntentFilter(ACTION_ORDER));
		mRun = true;
		new Thread() {
			@Override
			public void run() {
				work();
			}
		}.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service after it is killed, and onCreate
		// then starts a new worker.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Clearing mRun ends the loop after its current pass and sleep; an upload already under
		// way runs to its end.
		mRun = false;
		unregisterReceiver(mOrderReceiver);
		super.onDestroy();
	}

	private void work() {
		// num lives across passes, so while sIsBroadcast stays true the same count is sent again
		// every second until the title bar clears the flag.
		int num = 0;
		long uploaded = 0;
		while (mRun) {
			if (UserAuth.validLogin()) {
				if (sResetCount) {
					sResetCount = false;
					// In this class getInstance and dbDestory bracket each database use, so
					// nothing is held across sleeps or network calls.
					DatabaseHelper dh = DatabaseManager.getInstance(this);
					num = PushMessage.queryList(dh.getDb()).size();
					DatabaseManager.dbDestory();
					sIsBroadcast = true;
				}
				if (sIsBroadcast) {
					sendBroadcast(new Intent(ACTION_NEWS_CHANGE).putExtra("num", num));
				}
				// If Ini._UPLOAD_MIN_TIME were 60, a pass uploads once 60000 ms have passed since
				// the last upload began, or earlier when an order broadcast arrived.
				if (mUpload || System.currentTimeMillis() - uploaded >= Ini._UPLOAD_MIN_TIME * 1000L) {
					mUpload = false;
					uploaded = System.currentTimeMillis();
					int state = uploadOrders();
					// Only a change is broadcast, so listeners see moves between -1, -2 and 1
					// rather than one message per upload.
					if (state != isConnecteState) {
						isConnecteState = state;
						sendBroadcast(new Intent(ACTION_NAME).putExtra("isConnect", state));
					}
				}
			}
			try {
				// An interrupt during the sleep ends the worker.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static JSONArray rows(SQLiteDatabase db, String table, String prefix, String orderid) throws JSONException {
		JSONArray rows = new JSONArray();
		// Column names become JSON keys and every value is sent as a string, with SQL NULL as an
		// empty string.
		Cursor c = db.query(table, null, prefix + "orderid = ?", new String[] { orderid }, null, null, null);
		while (c.moveToNext()) {
			JSONObject row = new JSONObject();
			for (int i = 0; i < c.getColumnCount(); i++) {
				row.put(c.getColumnName(i), c.isNull(i) ? "" : c.getString(i));
			}
			rows.put(row);
		}
		c.close();
		return rows;
	}

	/** Uploads the store's unsent successful orders; returns the connection state found. */
	private int uploadOrders() {
		// Without a network it returns -1 without touching the database.
		if (!NetworkUtils.isConnectInternet(this)) {
			return -1;
		}
		Bundle login = UserAuth.getLoginInfo();
		DatabaseHelper dh = DatabaseManager.getInstance(this);
		List<String> orders = new ArrayList<String>();
		// Picks only this merchant's current store, orders still marked not pushed and in the
		// success state.
		Cursor c = dh.getDb().rawQuery("SELECT so_orderid FROM DT_ProductSellOrder WHERE so_merchantid = ? AND so_storeid = ?"
				+ " AND so_push = ? AND so_state = ?", new String[] { "" + login.getInt("merchantid"), "" + login.getInt("storeid"),
				"" + ProductSellOrder.VALUE_PUSH_NO, "" + Config._ORDER_STATE_SUCCESS });
		while (c.moveToNext()) {
			orders.add(c.getString(0));
		}
		c.close();
		// The ids are collected and the database released before any network call is made.
		DatabaseManager.dbDestory();
		if (orders.isEmpty()) {
			// With nothing to send, a GET to the chain server checks reachability: 1 when its
			// status is "1", otherwise -2.
			return "1".equals(HttpConnect.httpClientGet(Ini._API_SERVER_CHAIN)[0]) ? 1 : -2;
		}
		for (String orderid : orders) {
			Map<String, Object> map = new HashMap<String, Object>();
			try {
				dh = DatabaseManager.getInstance(this);
				JSONArray order = rows(dh.getDb(), "DT_ProductSellOrder", "so_", orderid);
				// An order whose header row is gone is still sent, with an empty object in its
				// place.
				map.put("order", order.length() > 0 ? order.get(0) : new JSONObject());
				for (String[] t : ORDER_ROWS) {
					map.put(t[2], rows(dh.getDb(), t[0], t[1], orderid));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A JSON error skips this order, which stays unsent and is tried again on a later
				// upload.
				continue;
			} finally {
				DatabaseManager.dbDestory();
			}
			map.put("appversion", Function.getVersionCode(this) + "_" + Function.getVersionName(this));
			map.put("appos", "android_pad_snack");
			map.put("oper", login.getString("user"));
			map.put("deviceid", login.getString("deviceid"));
			map.put("merchantid", login.getInt("merchantid"));
			map.put("storeid", login.getInt("storeid"));
			String act = "uploadOrder";
			String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_URL_UPLOAD,
					Function.getPostParam(act, Function.getP(map), Function.getSign(act, map)));
			// A failed request ends the whole run with -2, and the remaining orders wait for the
			// next upload.
			if (!"1".equals(result[0])) {
				return -2;
			}
			// Only a state of 1 marks the order and its detail, material and pay rows as pushed,
			// in one transaction so they change together; any other answer leaves the order for a
			// later round while the loop continues.
			if (JsonParser.parseHttpRes(result[1]).getInt("state") == 1) {
				dh = DatabaseManager.getInstance(this);
				SQLiteDatabase db = dh.getDb();
				db.beginTransaction();
				try {
					ContentValues cv = new ContentValues();
					cv.put("so_push", ProductSellOrder.VALUE_PUSH_YES);
					db.update("DT_ProductSellOrder", cv, "so_orderid = ?", new String[] { orderid });
					for (String[] t : ORDER_ROWS) {
						cv.clear();
						cv.put(t[1] + "push", ProductSellOrder.VALUE_PUSH_YES);
						db.update(t[0], cv, t[1] + "orderid = ?", new String[] { orderid });
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
					DatabaseManager.dbDestory();
				}
			}
		}
		// 1 even when some orders were refused or skipped, because the server was reachable.
		return 1;
	}
}
