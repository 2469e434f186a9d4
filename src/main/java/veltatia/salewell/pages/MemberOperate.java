/*
 * Also provides post, the backend call that MemberConsumption and MemberRecharge use. It adds the
 * app version and the signed-in staff, device, merchant and store to the parameters, signs them
 * and posts them to the chain API, answering with a ResultClass. recharge runs post on a worker
 * thread behind a Loading dialog and handles the answer on the UI thread; onFinishClick checks the
 * amount first.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;

/**
 * WindowActivity page: recharges one member's card. PARAMETER holds the member ("cardno",
 * "member", "balance"); Finish sends the amount to the backend (memberRecharge) and returns
 * RESULT_OK with "bundle" holding the new "balance"; back closes with no result.
 */
public class MemberOperate extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;

	private Bundle mMember;
	private EditText vAmount;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.member_operate, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// With no arguments the Bundle is empty, so the labels show empty text and a balance of 0,
		// and a recharge posts an empty cardno.
		mMember = getArguments() != null ? getArguments() : new Bundle();
		((TextView) getActivity().findViewById(R.id.member_operate_card)).setText(mMember.getString("cardno", ""));
		((TextView) getActivity().findViewById(R.id.member_operate_name)).setText(mMember.getString("member", ""));
		((TextView) getActivity().findViewById(R.id.member_operate_balance)).setText(formatDouble(mMember.getDouble("balance")));
		vAmount = (EditText) getActivity().findViewById(R.id.member_operate_amount);
		onTitle();
	}

	/**
	 * Posts act to the chain backend with the signed-in staff's keys added to map. result is true
	 * for state 1; mesg is the reply's mesg, or the connection failure text.
	 */
	static ResultClass post(Context context, String act, Map<String, Object> map) {
		// Called on worker threads; it reads the current login on each call.
		Bundle user = UserAuth.getLoginInfo();
		// The caller's map is changed in place: it gains these keys, and a caller key of the same
		// name is overwritten.
		map.put("appversion", Function.getVersionCode(context) + "_" + Function.getVersionName(context));
		map.put("appos", "android_pad_snack");
		map.put("oper", user.getString("user"));
		map.put("deviceid", user.getString("deviceid", ""));
		map.put("merchantid", user.getInt("merchantid"));
		map.put("storeid", user.getInt("storeid"));
		// The signature is computed over the map after these keys are added, so they are covered
		// by it.
		String[] result = HttpConnect.urlConnectPost(Ini._API_SERVER_CHAIN, Function.getPostParam(act, Function.getP(map), Function.getSign(act, map)));
		ResultClass rc = new ResultClass();
		// A status of 0 means no connection: only mesg is set, to a local text, and the reply body
		// is not parsed.
		if (Integer.valueOf(result[0]) == 0) {
			rc.mesg = context.getString(R.string.member_connect_failed);
		} else {
			Bundle http = JsonParser.parseHttpRes(result[1]);
			// Only state 1 counts as success. mesg then carries the payload as JSON text;
			// otherwise it carries the server's error.
			rc.result = http.getInt("state") == 1;
			rc.mesg = http.getString("mesg");
		}
		return rc;
	}

	private void recharge(final String amount) {
		final Activity activity = getActivity();
		mLoading = new Loading(activity, vAmount).setText(getString(R.string.member_recharging)).show();
		new Thread() {
			@Override
			public void run() {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("cardno", mMember.getString("cardno", ""));
				map.put("amount", amount);
				final ResultClass rc = post(activity, "memberRecharge", map);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) return;
						removeLoading();
						if (rc.result) {
							Bundle bundle = new Bundle();
							try {
								// On success mesg is a JSON object with a "balance". If it cannot
								// be read, RESULT_OK is still returned with an empty bundle, and
								// the caller reads the balance as 0.
								bundle.putDouble("balance", new JSONObject(rc.mesg).getDouble("balance"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
							// The result is set before finishing so that the caller's
							// onActivityResult receives it.
							activity.setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
							onBackClick();
						} else {
							// A failure keeps the page open with the server's message, so the
							// amount can be changed or sent again.
							mPrompt = new Prompt(activity, vAmount).setSureButton(getString(R.string.confirm), null).setText(rc.mesg).show();
						}
					}
				});
			}
		}.start();
	}

	@Override
	public void onTitle() {
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(R.string.member_recharge_title);
	}

	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	/**
	 * Left empty: confirm and close do nothing on this page.
	 */
	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		String amount = vAmount.getText().toString().trim();
		// The backend keeps two decimals, so the amount is a positive price such as 100 or 99.50.
		if (!ValidData.validPrice(amount) || Double.valueOf(amount) <= 0) {
			// Example: "0.00" is refused whatever validPrice returns, because its value is not
			// above 0.
			showTips(getString(R.string.member_recharge_amount_error));
		} else {
			recharge(amount);
		}
	}

	@Override
	public void onCloseClick() {
	}
}
