/*
 * Signs staff in. submit checks that both fields are filled, then on a worker thread sends a
 * signed GET "login" to the chain API with the password's MD5 hash, device token and app version,
 * and hands the reply back to the UI thread. onLoginReply turns the reply's JSON into a Bundle,
 * refuses expired versions and trials with no days left, stores the login in UserAuth and starts
 * InitData for a result. onActivityResult then fills a missing device id from the local
 * VirtualDevice table, opens LodingDataActivity and closes this screen.
 */
package veltatia.salewell.pages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.InitData;
import veltatia.salewell.pages.lib.PreferenceValues;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.VirtualDevice;

/**
 * 登录：账号密码登录，检查版本有效期，初始化设备和数据后进入首页
 */
public class Login extends BasicActivity {
	/**
	 * Request code that tells InitData's answer apart in onActivityResult.
	 */
	private static final int _RESULT_INITDATA = 1;
	/**
	 * Values of the reply's versionState: 1 is a trial and 3 is expired; any other value passes
	 * the expiry check.
	 */
	private static final int VERSION_STATE_TRIAL = 1;
	private static final int VERSION_STATE_EXPIRED = 3;

	private EditText vUser, vPass;
	private Button vSubmit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMustLogin(false);
		setContentView(R.layout.login);
		// Adds the top bar only on first creation, because after a recreate the fragment manager
		// restores it, and adding it again would stack a second one.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.login_top, new WindowFrameTop()).commit();
		}
		vUser = (EditText) findViewById(R.id.login_user);
		vPass = (EditText) findViewById(R.id.login_pass);
		vSubmit = (Button) findViewById(R.id.login_submit);
		// Prefills the user that onLoginReply saved after the last successful login.
		vUser.setText(PreferenceValues.getLastLoginUser(this));
		vSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void showPrompt(String mesg) {
		mPrompt = new Prompt(this, vSubmit).setSureButton(getResources().getString(R.string.confirm), null).setText(mesg).show();
	}

	private void submit() {
		closeShoftInputMode();
		// The user is trimmed and the password is not, so spaces in a password count.
		final String user = vUser.getText().toString().trim();
		final String pass = vPass.getText().toString();
		if (user.equals("")) {
			showPrompt(getResources().getString(R.string.Login_user_empty));
			return;
		}
		if (pass.equals("")) {
			showPrompt(getResources().getString(R.string.Login_pass_empty));
			return;
		}
		// Disabled until the reply arrives so a second tap cannot send a second login; it is
		// enabled again on the UI thread whatever the outcome.
		vSubmit.setEnabled(false);
		new Thread(new Runnable() {
			public void run() {
				String act = "login";
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("user", user);
				// Only the hash is sent; the plain password is kept in memory and given to
				// UserAuth.setUnClockPass after a successful login.
				map.put("password", MD5.md5(pass));
				map.put("devicetoken", PreferenceValues.getXinGeToken(getApplicationContext()));
				map.put("appversion", Function.getVersionCode(getApplicationContext()) + "_" + Function.getVersionName(getApplicationContext()));
				map.put("appos", "android_pad_snack");
				final String res[] = HttpConnect.httpClientGet(Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), Function.getSign(act, map)));
				runOnUiThread(new Runnable() {
					public void run() {
						// The activity may be gone when the network call returns; then no view is
						// touched.
						if (isDestroy) return;
						vSubmit.setEnabled(true);
						onLoginReply(user, pass, res);
					}
				});
			}
		}).start();
	}

	private void onLoginReply(String user, String pass, String res[]) {
		Bundle http = JsonParser.parseHttpRes(res[1]);
		String mesg = http.getString("mesg");
		// Any state other than 1 fails, showing the server's mesg or, when that is empty, the
		// generic failure text.
		if (http.getInt("state") != 1) {
			showPrompt(mesg.equals("") ? getResources().getString(R.string.Login_fail) : mesg);
			return;
		}
		Bundle b = new Bundle();
		try {
			// On success mesg is itself a JSON object of login fields. Integers are kept as ints
			// because they are read with getInt later (versionState, merchantid, storeid); any
			// other value, longs and doubles included, is kept as its string.
			JSONObject json = new JSONObject(mesg);
			for (Iterator<String> keys = json.keys(); keys.hasNext();) {
				String key = keys.next();
				Object val = json.get(key);
				if (val instanceof Integer) {
					b.putInt(key, (Integer) val);
				} else {
					b.putString(key, val.toString());
				}
			}
		} catch (JSONException e) {
			showPrompt(getResources().getString(R.string.Login_fail));
			return;
		}
		// A missing key reads as 0, so a reply without versionState counts as neither trial nor
		// expired. Example: state 1 with validExpireDays 0 is refused; state 1 with 5 signs in and
		// shows the 5-day trial notice.
		int state = b.getInt("versionState");
		int validDays = b.getInt("validExpireDays");
		if (state == VERSION_STATE_EXPIRED || (state == VERSION_STATE_TRIAL && validDays <= 0)) {
			showPrompt(getResources().getString(R.string.Login_expired));
			return;
		}
		if (!UserAuth.setLogin(b)) {
			showPrompt(getResources().getString(R.string.Login_fail));
			return;
		}
		UserAuth.setUnClockPass(pass);
		UserAuth.setVersionState(state);
		UserAuth.setExpireDays(b.getInt("expireDays"));
		UserAuth.setValidExpireDays(validDays);
		PreferenceValues.setLastLoginUser(this, user);
		// The trial notice does not stop the flow; InitData is started right after it.
		if (state == VERSION_STATE_TRIAL) {
			showPrompt(getResources().getString(R.string.Login_trial_days, validDays));
		}

		Intent intent = new Intent(this, InitData.class);
		intent.putExtra(InitData.PARAMS_OPER, user);
		intent.putExtra(InitData.PARAMS_MERCHANTID, b.getInt("merchantid"));
		intent.putExtra(InitData.PARAMS_STOREID, b.getInt("storeid"));
		intent.putExtra(InitData.PARAMS_TOKEN, PreferenceValues.getXinGeToken(this));
		intent.putExtra(InitData.PARAMS_LOGINSIGN, b.getString("loginkey"));
		startActivityForResult(intent, _RESULT_INITDATA);
	}

	@Override
	protected void onActivityResult(int reqCode, int resCode, Intent data) {
		// Ignores other request codes, and answers that arrive after the activity is destroyed.
		if (isDestroy || reqCode != _RESULT_INITDATA) return;
		// With no "bundle" extra an empty Bundle is used, whose PARAMS_RESULT reads false, so the
		// answer counts as a failure.
		Bundle b = data != null && data.hasExtra("bundle") ? data.getBundleExtra("bundle") : new Bundle();
		if (!b.getBoolean(InitData.PARAMS_RESULT, false)) {
			// Clears the login status so that a failed initialisation leaves nobody signed in.
			UserAuth.setLoginStatus(false);
			String mesg = b.getString(InitData.PARAMS_MESG);
			showPrompt(mesg == null ? getResources().getString(R.string.Login_fail) : mesg);
			return;
		}
		// 登录返回的设备ID为空时用初始化绑定的设备ID
		if (("" + UserAuth.getLoginInfo().getString("deviceid")).equals("")) {
			// Opens the database only to read the bound device id, and closes it again right away.
			DatabaseHelper dh = getDh();
			UserAuth.getLoginInfo().putString("deviceid", VirtualDevice.queryDeviceid(dh.getDb()));
			dbDestory(dh);
		}
		startActivity(new Intent(this, LodingDataActivity.class));
		// Finished so that pressing back on the next screen does not return to login.
		finish();
		overridePendingTransition(0, R.anim.goout_right);
	}
}
