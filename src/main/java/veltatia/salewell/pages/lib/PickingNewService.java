package veltatia.salewell.pages.lib;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.PickingInit;
import veltatia.salewell.pages.sql.ProductPrepare;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads the picking orders queued with setData one after another (applyGoods) and broadcasts
 * the progress. A failed order pauses the upload until setNext skips it; destroyService drops the
 * queue and ends the running upload.
 */
public class PickingNewService extends Service {
	private static final String ACTION = "veltatia.salewell.pages.lib.UploadReceiver.ACTION_PICKING_UPLOAD_CHANGE";
	private static final String PARAM = "veltatia.salewell.pages.lib.PickingNewService.";
	/** Each order: orderid, products, shop. */
	private static final List<Object[]> sOrders = new ArrayList<Object[]>();
	private static int sNext, sFinish, sFail, sRun;
	private static boolean sResult = true, sState, sPause;

	/** Queues an order: its products (pd_prodcode, pd_prodsn, pd_prodname, pd_count) and the shop it goes to (st_id, st_storename, count). */
	public static synchronized void setData(String orderid, List<ContentValues> products, ContentValues shop) {
		sOrders.add(new Object[] { orderid, new ArrayList<ContentValues>(products), new ContentValues(shop) });
	}

	public static synchronized int getTotalLen() {
		return sOrders.size();
	}

	public static synchronized int getFinishLen() {
		return sFinish;
	}

	/** False after an order failed, until it is skipped. */
	public static synchronized boolean getResultState() {
		return sResult;
	}

	/** Whether an upload thread is running. */
	public static synchronized boolean getState() {
		return sState;
	}

	public static synchronized void setState(boolean state) {
		sState = state;
	}

	public static synchronized void setPause(boolean pause) {
		sPause = pause;
	}

	/** Skips the order that failed and goes on with the next. */
	public static synchronized void setNext() {
		if (!sResult) {
			sNext++;
			sFail++;
			sResult = true;
		}
	}

	public static synchronized void destroyService() {
		sRun++;
		sOrders.clear();
		sNext = sFinish = sFail = 0;
		sResult = true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final int run, done;
		synchronized (PickingNewService.class) {
			if (sState) {
				return START_NOT_STICKY;
			}
			sState = true;
			run = ++sRun;
			done = sFinish;
		}
		new Thread() {
			@Override
			public void run() {
				while (true) {
					Object[] order = null;
					synchronized (PickingNewService.class) {
						if (run != sRun || (sResult && !sPause && sNext >= sOrders.size())) {
							break;
						}
						if (sResult && !sPause) {
							order = sOrders.get(sNext);
						}
					}
					if (order == null) {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							break;
						}
						continue;
					}
					String mesg = upload(order);
					synchronized (PickingNewService.class) {
						if (run != sRun) {
							break;
						}
						if (mesg == null) {
							sNext++;
							sFinish++;
						} else {
							sResult = false;
							sPause = true;
						}
					}
					Intent i = new Intent(ACTION);
					i.putExtra(PARAM + "PARAM_RESULT", mesg == null);
					i.putExtra(PARAM + "PARAM_MESG", mesg == null ? "生成配送单成功" : mesg);
					// PickingUpload counts each uploaded order itself (PARAM_ONE_LEN) on top of this, so
					// this is the count done before the run.
					i.putExtra(PARAM + "PARAM_FINISH_LEN", done);
					i.putExtra(PARAM + "PARAM_FAIL_LEN", sFail);
					i.putExtra(PARAM + "PARAM_TOTAL_LEN", getTotalLen());
					i.putExtra(PARAM + "PARAM_ONE_LEN", mesg == null ? 1 : 0);
					sendBroadcast(i);
				}
				synchronized (PickingNewService.class) {
					if (run == sRun) {
						sState = false;
					}
				}
				stopSelf();
			}
		}.start();
		return START_NOT_STICKY;
	}

	/** Null when the server took the order, otherwise the message. */
	private String upload(Object[] order) {
		String fail = "生成配送单失败：";
		Bundle login = UserAuth.getLoginInfo();
		@SuppressWarnings("unchecked")
		List<ContentValues> products = (List<ContentValues>) order[1];
		ContentValues shop = (ContentValues) order[2];
		try {
			JSONObject json = new JSONObject();
			json.put("APPVERSION", Function.getVersionCode(this) + "_" + Function.getVersionName(this));
			json.put("APPOS", "android_pad_snack");
			json.put("OPER", login.getString("user"));
			json.put("DEVICEID", login.getString("deviceid"));
			json.put("PP_MERCHANTID", login.getInt("merchantid"));
			json.put("PP_STOREID", login.getInt("storeid"));
			json.put("PP_ORDERID", order[0]);
			json.put("PP_TYPE", ProductPrepare.VALUE_TYPE_INIT);
			json.put("PP_APPLYUSER", login.getString("user"));
			json.put("PP_APPLY_STOREID", shop.containsKey("st_id") ? shop.getAsInteger("st_id") : 0);
			json.put("PP_APPLY_STORENAME", shop.containsKey("st_storename") ? shop.getAsString("st_storename") : "");
			JSONArray items = new JSONArray();
			for (ContentValues p : products) {
				JSONObject item = new JSONObject();
				item.put("PP_PRODCODE", "" + p.getAsString("pd_prodcode"));
				item.put("PP_PRODSN", "" + p.getAsString("pd_prodsn"));
				item.put("PP_PRODNAME", "" + p.getAsString("pd_prodname"));
				Double count = p.containsKey("pd_count") ? p.getAsDouble("pd_count") : shop.getAsDouble("count");
				item.put("PP_AMOUNT", count == null ? 0 : count);
				item.put("PP_PREPARE_STOREID", login.getInt("storeid"));
				item.put("PP_PREPARE_STORENAME", login.getString("storename"));
				item.put("PP_PREPAREUSER", "");
				items.put(item);
			}
			json.put("prod", items);
			String act = "applyGoods", p = json.toString();
			String[] result = HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN,
					URLEncoder.encode(p, "UTF-8"), Function.getSign(act, p)));
			if (result == null || result.length < 2 || !"1".equals(result[0])) {
				return fail + "连接服务器失败。";
			}
			Bundle http = JsonParser.parseHttpRes(result[1]);
			if (http.getInt("state") != 1) {
				return fail + (http.getString("mesg").equals("") ? "数据格式错误" : http.getString("mesg"));
			}
			// The number is used, so the next order (PickingInit or PickingNew) fetches a new one.
			PickingInit.setOrderidShare(getApplicationContext(), "", true);
			return null;
		} catch (JSONException e) {
			return fail + "数据解析异常。";
		} catch (UnsupportedEncodingException e) {
			return fail + "数据解析异常。";
		}
	}
}
