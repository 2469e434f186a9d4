/*
 * Builds the store form on ChainForm. check validates the fields, act names the server action,
 * params gathers the request values and write stores the reply locally, and each of them picks the
 * new-store or the edit path through isEdit. Both paths use the same fields. An edit is prefilled
 * from the fragment arguments and also sends the store id and the open flag. Where the page is
 * hosted decides whether its own save button shows and what success does.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.HashMap;
import java.util.Map;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.sql.MerchantStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新增店铺: adds a branch store.
 * WindowActivity page opened by Shops; StoreEdit is the same form on an existing store and ShopsNew
 * the same form in Main's right pane. Saves to the server (addStore / chgStoreInfo), then to
 * DT_MerchantStore.
 */
public class NewStore extends ChainForm {
	/**
	 * Argument keys for editing an existing store. ID is read as an int and VALID as a boolean;
	 * the rest are strings that prefill the fields.
	 */
	public final static String PARAMS_ID = "veltatia.salewell.pages.NewStore.ID";
	public final static String PARAMS_NAME = "veltatia.salewell.pages.NewStore.NAME";
	public final static String PARAMS_ADDRESS = "veltatia.salewell.pages.NewStore.ADDRESS";
	public final static String PARAMS_PHONE = "veltatia.salewell.pages.NewStore.PHONE";
	public final static String PARAMS_MOBILE = "veltatia.salewell.pages.NewStore.MOBILE";
	public final static String PARAMS_LIMIT = "veltatia.salewell.pages.NewStore.LIMIT";
	public final static String PARAMS_VALID = "veltatia.salewell.pages.NewStore.VALID";

	private EditText vName, vAddress, vPhone, vMobile, vLimit;
	private CheckBox vValid;

	public NewStore() {
		super(R.layout.store_new, R.string.newStore_title, R.string.storeEdit_title, "店铺");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;

		// Views are looked up through the activity, so the layout must already be attached when
		// this runs.
		vName = (EditText) getActivity().findViewById(R.id.storeNew_name);
		vAddress = (EditText) getActivity().findViewById(R.id.storeNew_address);
		vPhone = (EditText) getActivity().findViewById(R.id.storeNew_phone);
		vMobile = (EditText) getActivity().findViewById(R.id.storeNew_mobile);
		vLimit = (EditText) getActivity().findViewById(R.id.storeNew_limit);
		vValid = (CheckBox) getActivity().findViewById(R.id.storeNew_valid);
		// Only an existing store can be closed; only the right pane has no window bar to save from.
		vValid.setVisibility(isEdit() ? View.VISIBLE : View.GONE);
		View save = getActivity().findViewById(R.id.storeNew_save);
		save.setVisibility(isWindow() ? View.GONE : View.VISIBLE);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		// Editing prefills every field from the arguments. A missing string key leaves its field
		// empty, and a missing VALID leaves the box unchecked.
		if (isEdit()) {
			Bundle args = getArguments();
			vName.setText(args.getString(PARAMS_NAME));
			vAddress.setText(args.getString(PARAMS_ADDRESS));
			vPhone.setText(args.getString(PARAMS_PHONE));
			vMobile.setText(args.getString(PARAMS_MOBILE));
			vLimit.setText(args.getString(PARAMS_LIMIT));
			vValid.setChecked(args.getBoolean(PARAMS_VALID));
		}
		if (isWindow()) onTitle();
	}

	/**
	 * True when hosted by WindowActivity; otherwise the page sits in Main's right pane, which
	 * changes the save button and what success does.
	 */
	private boolean isWindow() {
		return getActivity() instanceof WindowActivity;
	}

	@Override
	protected String check() {
		if (text(vName).equals("")) {
			return "请输入店铺名称";
		} else if (!ValidData.validCodeIndectChar(text(vName))) {
			return "店铺名称不能输入特殊字符。";
		} else if (!text(vAddress).equals("") && !ValidData.validCodeIndectChar(text(vAddress))) {
			return "地址不能输入特殊字符";
		} else if (!text(vMobile).equals("") && !ValidData.validMobile(text(vMobile))) {
			return "请输入正确的手机号码";
		} else if (!text(vLimit).equals("") && (!ValidData.validDigits(text(vLimit)) || text(vLimit).length() > 9)) {
			return "补货数量请输入整数";
		}
		return null;
	}

	@Override
	protected String act() {
		return isEdit() ? "chgStoreInfo" : "addStore";
	}

	@Override
	protected Map<String, Object> params() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("storename", text(vName));
		map.put("address", text(vAddress));
		map.put("phone", text(vPhone));
		map.put("mobile", text(vMobile));
		// An empty limit is sent as 0; any other value has already passed check's digit and length
		// rules.
		map.put("limitnum", text(vLimit).equals("") ? 0 : Integer.valueOf(text(vLimit)));
		// Only an edit names the store and sends the open flag, as 1 when checked and 0 otherwise.
		if (isEdit()) {
			map.put("shopid", getArguments().getInt(PARAMS_ID));
			map.put("valid", vValid.isChecked() ? 1 : 0);
		}
		return map;
	}

	/** A new store goes in under the server's ids, an edited one is updated by its store id. */
	@Override
	protected boolean write(SQLiteDatabase db, Map<String, Object> params, JSONObject reply) throws JSONException {
		// On both paths the merchant comes from the login info, not from the reply.
		int merchantid = UserAuth.getLoginInfo().getInt("merchantid");
		ContentValues cv = new ContentValues();
		// Besides the ids and state set below, only the name, the limit and the reply's fresh time
		// are copied into the local row.
		cv.put("ms_storename", (String) params.get("storename"));
		// The casts expect limitnum, valid and shopid to be Integers, as params() puts them.
		cv.put("ms_limit_num", (Integer) params.get("limitnum"));
		cv.put("ms_freshtime", reply.getString("ms_freshtime"));
		if (isEdit()) {
			cv.put("ms_valid", (Integer) params.get("valid"));
			// The result is whatever updateByIds reports; the new-store columns below are not
			// touched on an edit.
			return MerchantStore.updateByIds(db, cv, merchantid, (Integer) params.get("shopid"));
		}
		// A new store takes its row id and store id from the reply, starts as _STORE_VALID_OK and
		// gets its add time from Function.getDateTime.
		cv.put("ms_id", reply.getInt("ms_id"));
		cv.put("ms_storeid", reply.getInt("ms_storeid"));
		cv.put("ms_merchantid", merchantid);
		cv.put("ms_valid", Config._STORE_VALID_OK);
		cv.put("ms_addtime", Function.getDateTime(0, null));
		return MerchantStore.insert(db, cv);
	}

	@Override
	protected void success() {
		// Only the window path runs ChainForm's success. The clearing below does not reset the
		// check box.
		if (isWindow()) {
			super.success();
		} else {
			// The right pane stays on an empty form for the next store.
			for (EditText v : new EditText[] {vName, vAddress, vPhone, vMobile, vLimit}) v.setText("");
		}
	}
}
