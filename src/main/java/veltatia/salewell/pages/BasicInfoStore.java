/*
 * Loads the store fields from the login bundle into four edit boxes. On save it trims them,
 * requires a name, and sends all four from a worker thread as one signed GET request. A success
 * (state 1) writes the name to the local store row and all four values back into the login bundle.
 * The result is shown on the UI thread only while the page still exists, because isDestroy is
 * checked before posting and again inside the posted runnable.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.sql.MerchantStore;

/**
 * 基本信息: Main's right pane of the setting module. The signed-in store's name, address and phones,
 * as the title bar and the tickets show them. Save sends them to the backend (act chgStoreInfo),
 * then keeps them in the local store row and the login information.
 */
public class BasicInfoStore extends BasicFragment {
	private EditText vName, vAddress, vPhone, vMobile;
	private Button vSave;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.basic_info_store, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vName = (EditText) getActivity().findViewById(R.id.basicInfoStore_name);
		vAddress = (EditText) getActivity().findViewById(R.id.basicInfoStore_address);
		vPhone = (EditText) getActivity().findViewById(R.id.basicInfoStore_phone);
		vMobile = (EditText) getActivity().findViewById(R.id.basicInfoStore_mobile);
		vSave = (Button) getActivity().findViewById(R.id.basicInfoStore_save);
		vSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDestroy) save();
			}
		});
		// The ids are shown only for reading: save sends the merchant and store id from the login
		// unchanged.
		Bundle login = UserAuth.getLoginInfo();
		((TextView) getActivity().findViewById(R.id.basicInfoStore_ids)).setText(getResources().getString(R.string.basicInfoStore_ids,
				login.getInt("merchantid"), login.getInt("storeid")));
		vName.setText(text(login, "storename"));
		vAddress.setText(text(login, "storeAddress"));
		vPhone.setText(text(login, "storePhone"));
		vMobile.setText(text(login, "storeMobile"));
	}

	/**
	 * A key absent from the bundle shows as an empty box rather than the text null.
	 */
	private static String text(Bundle b, String key) {
		return b.getString(key) == null ? "" : b.getString(key);
	}

	private static String text(EditText v) {
		return v.getText().toString().trim();
	}

	private void save() {
		closeShoftInputMode();
		final String name = text(vName), address = text(vAddress), phone = text(vPhone), mobile = text(vMobile);
		// Only the name is required; address and phones may be empty, and because of the trim,
		// spaces alone count as empty.
		if (name.equals("")) {
			showTips(getResources().getString(R.string.basicInfoStore_name_empty));
			return;
		}
		mLoading = new Loading(getActivity(), vSave).setText(getResources().getString(R.string.saving)).show();
		// The application context and version string are taken here, on the UI thread, so the
		// worker needs no activity.
		final Context ctx = getActivity().getApplicationContext();
		final String appversion = Function.getVersionCode(ctx) + "_" + Function.getVersionName(ctx);
		new Thread(new Runnable() {
			public void run() {
				Bundle login = UserAuth.getLoginInfo();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("appversion", appversion);
				map.put("appos", "android_pad_snack");
				map.put("oper", login.getString("user"));
				map.put("deviceid", login.getString("deviceid"));
				map.put("merchantid", login.getInt("merchantid"));
				map.put("storeid", login.getInt("storeid"));
				map.put("storename", name);
				map.put("address", address);
				map.put("phone", phone);
				map.put("mobile", mobile);
				String act = "chgStoreInfo";
				String[] res = HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), Function.getSign(act, map)));
				Bundle http = JsonParser.parseHttpRes(res[1]);
				// State 1 is the only success; the local row and the login bundle change only
				// then, so a failed save leaves the old values in place.
				final boolean saved = http.getInt("state") == 1;
				final String mesg = http.getString("mesg");
				if (saved) {
					ContentValues cv = new ContentValues();
					cv.put("ms_storename", name);
					MerchantStore.update(DatabaseManager.getInstance(ctx).getDb(), cv);
					DatabaseManager.dbDestory();
					login.putString("storename", name);
					login.putString("storeAddress", address);
					login.putString("storePhone", phone);
					login.putString("storeMobile", mobile);
				}
				// The page may have gone during the request; the check is repeated inside the
				// runnable because that runs later on the UI thread.
				if (isDestroy) return;
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						if (isDestroy) return;
						removeLoading();
						// On failure the server's mesg is shown, or the generic save error when
						// that mesg is empty.
						showTips(saved ? getResources().getString(R.string.leshuaSetting_saveSucess)
								: mesg.equals("") ? getResources().getString(R.string.leshuaSetting_saveError) : mesg);
					}
				});
			}
		}).start();
	}
}
