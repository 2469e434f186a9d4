/*
 * Started service that replaces the local warehouse table with a fresh copy from the server and
 * records when that last succeeded. Each start command spawns a thread that runs downData.
 * downData checks login and sends a signed GET request. Then, inside one database transaction, it
 * clears the table and inserts the returned rows. On success the thread broadcasts ACTION with
 * PARAM_RESULT true and saves the current time under a key for the merchant and store; it stops
 * the service after every attempt. Callers use the static isDownload, based on row count and that
 * saved time, to decide whether to start it.
 */
package veltatia.salewell.pages;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.sql.Warehouse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownLoad_Warehouse extends Service {

	public final static String TAG = "DownLoad_Warehouse";

	/**
	 * 广播
	 */
	public final static String ACTION = "com.veltatia.salewell.pages."
			+ TAG + ".action";

	/**
	 * 最后刷新时间的存储键前缀
	 */
	public final static String FRESH_TIME_SHERAD_NAME = "veltatia.salewell.pages."
			+ TAG + ".FRESH_TIME_SHERAD_NAME";
	
	/**
	 * 广播返回结果参数
	 */
	public final static String PARAM_RESULT = "veltatia.salewell.pages." + TAG
			+ ".RESULT";

	/**
	 * Returns null, so the service can only be started, not bound; all work begins in
	 * onStartCommand.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "onBind");
		return null;
	}

	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		// DownLoadData returns at once after starting a worker thread, so this callback does not
		// wait for the network request and inserts.
		DownLoadData();
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.d(TAG, "onStart");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		super.onDestroy();
	}

	@SuppressWarnings("unchecked")
	private Boolean downData() {
		if (!UserAuth.validLogin()) {
			return false;
		}
		Boolean insertSuc = true;
		DatabaseHelper dh = DatabaseManager.getInstance(getApplicationContext());
		// The transaction spans the delete and all inserts. It is committed at the end only while
		// insertSuc is still true, so a failure at any point rolls back and the previous warehouse
		// rows stay.
		dh.getDb().beginTransaction();
		try {
			String act = "iniDataDowanLoad";
			int versioncode = Function.getVersionCode(getApplicationContext());
			String versionname = Function.getVersionName(getApplicationContext());
			Bundle loginInfo = UserAuth.getLoginInfo();
			int merchantid = loginInfo.getInt("merchantid");
			int storeid = loginInfo.getInt("storeid");
			String loginkey = loginInfo.getString("loginkey");
			String deviceid = loginInfo.getString("deviceid");
			String oper = loginInfo.getString("user");
			String tableStr = "DT_Warehouse||;";
			// The signature is the MD5 of merchant, store, table list and login key joined as
			// key=value pairs; it is sent as checksign alongside the same values in the query.
			String checksign = MD5.md5("MU_MERCHANTID=" + merchantid + "&MU_STOREID=" + storeid
					+ "&MU_DOWNTABLE=" + tableStr + "&KEY=" + loginkey);
			Log.e(TAG, "downData checksign = " + "MU_MERCHANTID=" + merchantid
					+ "&MU_STOREID=" + storeid + "&MU_DOWNTABLE=");
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("merchantid", merchantid);
			map.put("storeid", storeid);
			map.put("deviceid", deviceid);
			map.put("appversion", versioncode + "_" + versionname);
			map.put("appos", "android_pad_snack");
			map.put("oper", oper);
			map.put("downtable", tableStr);
			map.put("checksign", checksign);
			Log.e(TAG, "downData map = " + map);
			String sign = Function.getSign(act, map);
			String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
			Log.e(TAG, "downData urlStr = " + urlStr);
			String[] result = HttpConnect.httpClientGet(urlStr);
			Log.e(TAG, "downData result = " + Arrays.toString(result));
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.e(TAG, "downData b = " + b);
			if (result != null && result.length >= 2) {
				// Only a status of 1 in result[0] goes on to read the body in result[1].
				if (Integer.valueOf(result[0]) == 1) {
					Bundle http = JsonParser.parseHttpRes(result[1]);
					int state = http.getInt("state");
					String mesStr = http.getString("mesg");
					// The body must have state 1; its mesg field is itself a JSON object whose
					// keys are table names, each mapping to an array.
					if (state == 1) {
						try {
							JSONObject dataJson = new JSONObject(mesStr);
							Iterator tableKeys = dataJson.keys();
							// Stops moving to further tables once an insert has failed, since the
							// transaction will be rolled back anyway.
							while (tableKeys.hasNext() && insertSuc) {
								String table = tableKeys.next().toString();
								JSONArray tableArrs = dataJson.getJSONArray(table);
								if (tableArrs.length() > 0) {
									// 第三个元素为数据行
									JSONArray itemArrs = tableArrs.getJSONArray(2);
									int length = itemArrs.length();
									// 先清空本地仓库表
									Warehouse.delete(dh.getDb());
									for (int i = 0; i < length && insertSuc; i++) {
										JSONObject itemObj = itemArrs.getJSONObject(i);
										// Builds one INSERT per row from the row's own keys. For
										// example, a row {"id":5,"name":"A"} in table T yields
										// INSERT INTO "T" ("id","name") VALUES (?,?) with
										// arguments "5" and "A". Columns and placeholders are
										// appended in the same iteration, so they stay aligned
										// whatever key order the JSON gives.
										StringBuilder sqlBd = new StringBuilder();
										sqlBd.append("INSERT INTO ");
										sqlBd.append(quoteIdentifier(table) + " ");
										Iterator itemKeys = itemObj.keys();
										String columns = "";
										String values = "";
										List<Object> bindArgs = new ArrayList<Object>();
										while (itemKeys.hasNext()) {
											String column = itemKeys.next().toString();
											columns += (columns.length() == 0 ? "" : ",") + quoteIdentifier(column);
											values += (values.length() == 0 ? "" : ",") + "?";
											// Every value is bound as the string from getString,
											// so numbers arrive as text and SQLite column affinity
											// decides the stored type.
											bindArgs.add(itemObj.getString(column));
										}
										sqlBd.append("(" + columns + ") ");
										sqlBd.append("VALUES ");
										sqlBd.append("(" + values + ")");
										String sql = sqlBd.toString();
										// A failed insert clears insertSuc, which ends both loops
										// before the next row or table.
										try {
											dh.getDb().execSQL(sql, bindArgs.toArray());
										} catch (SQLException e) {
											e.printStackTrace();
											insertSuc = false;
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							insertSuc = false;
						}
					} else {
						insertSuc = false;
					}
				} else {
					insertSuc = false;
				}
			} else {
				insertSuc = false;
			}
		} catch (NullPointerException np) {
			System.out.println("DownLoad_WarehousedownData->NullPointerException " + np.getMessage());
			insertSuc = false;
		} catch (IllegalStateException is) {
			System.out.println("DownLoad_WarehousedownData->IllegalStateException " + is.getMessage());
			insertSuc = false;
		} catch (Exception ex) {
			System.out.println("DownLoad_WarehousedownData->Exception " + ex.getMessage());
			insertSuc = false;
		}
		if (insertSuc) {
			dh.getDb().setTransactionSuccessful();
		}
		// Without setTransactionSuccessful, endTransaction rolls back, so the delete only takes
		// effect together with a complete set of inserts; the database is then released through
		// dbDestory.
		dh.getDb().endTransaction();
		DatabaseManager.dbDestory();
		return insertSuc;
	}

	private void DownLoadData() {
		// Runs on its own thread because Android forbids network access on the main thread.
		// Because stopSelf follows every attempt, each start downloads at most once.
		new Thread() {
			@Override
			public void run() {
				super.run();
				Log.d(TAG, "DownLoadData");
				Boolean result = downData();
				Log.d(TAG, "downData result = " + result);
				// Only a successful download broadcasts and updates the saved time; on failure
				// listeners hear nothing and the old time stays in force for isDownload.
				if (result) {
					sendBroadCast();
					// 存储最后刷新的时间
					setShreadTime(getApplicationContext(),
							Function.getDateTime(0, null));
				}
				stopSelf();
			}
		}.start();
	}

	/**
	 * Wraps a name in double quotes and doubles any inner quote, so a"b becomes "a""b" and names
	 * with spaces, quotes or reserved words still form one SQL identifier.
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	private void sendBroadCast() {
		Log.d(TAG, "sendBroadcast");
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.putExtra(PARAM_RESULT, true);
		sendBroadcast(intent);
	}

	/**
	 * 判断是否可以去下载了.
	 * 本地无数据、无刷新时间或距上次刷新已满一小时时返回 true
	 */
	public static Boolean isDownload(Context context) {
		if (!UserAuth.validLogin()) {
			return false;
		}
		DatabaseHelper dh = DatabaseManager.getInstance(context);
		int count = Warehouse.queryCount(dh.getDb());
		DatabaseManager.dbDestory();
		// An empty table forces a download whatever the saved time.
		if (count <= 0) {
			return true;
		}
		// Prefixing "" gives a non-null string, since a null would become the text null. Any value
		// not 19 characters long, the length of yyyy-MM-dd HH:mm:ss, forces a download.
		String time = "" + getShreadTime(context);
		Log.d(TAG, "isDownload time = " + time);
		if (time.length() != 19) {
			return true;
		}
		String nowTime = Function.getDateTime(0, null);
		Log.d(TAG, "isDownload nowTime = " + nowTime);
		long diff = 0;
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date now = df.parse(nowTime);
			Date last = df.parse(time);
			diff = now.getTime() - last.getTime();
		} catch (Exception e) {
			// 解析失败时 diff 保持为 0
		}
		Log.d(TAG, "isDownload diff = " + diff);
		// With a last refresh at 10:00:00, a now of 10:59:59 gives 3,599,000 ms and false, while
		// 11:00:00 gives 3,600,000 and true. A parse failure, or a clock earlier than the saved
		// time, leaves diff at or below zero, so no download.
		return diff >= 3600000L;
	}

	/**
	 * Appends _merchantid_storeid to FRESH_TIME_SHERAD_NAME, so merchant 12, store 3 ends in _12_3
	 * and each store keeps its own refresh time; when logged out the key is empty.
	 */
	private static String getSharedTimeKey() {
		String key = "";
		if (UserAuth.validLogin()) {
			Bundle info = UserAuth.getLoginInfo();
			key = FRESH_TIME_SHERAD_NAME + "_" + info.getInt("merchantid")
					+ "_" + info.getInt("storeid");
		}
		return key;
	}

	/**
	 * 返回最后更新数据的时间
	 */
	public static String getShreadTime(Context context) {
		String time = "";
		if (UserAuth.validLogin()) {
			SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
			time = sp.read(getSharedTimeKey(), "");
		}
		return time;
	}

	/**
	 * 存储最后更新数据的时间
	 */
	public static boolean setShreadTime(Context context, String time) {
		Log.d(TAG, "setShreadTime time = " + time);
		// Returns false without writing when logged out; otherwise returns the result of the
		// preference insert.
		boolean insert = false;
		if (UserAuth.validLogin()) {
			SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
			insert = sp.insert(getSharedTimeKey(), time);
		}
		return insert;
	}

}
