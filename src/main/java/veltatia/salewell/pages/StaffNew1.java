package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.sql.MerchantUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds an employee; Main sets the mode and store before opening Staff or Shops.
 * WindowActivity page opened by Staff: name, mobile (the sign-in account), password, store, post
 * (SelectPosts) and the module permissions of Commission. A shop's staff get that shop; the head
 * office picks the store (SelectShops). StaffEdit1 is the same form on an existing employee.
 * Saves to the server (addStaff / chgStaffInfo), then DT_MerchantUser for the login store's staff.
 */
public class StaffNew1 extends ChainForm {
	public static final int MODE_CHAIN_STAFF_MANAGER = 1;
	public static final int MODE_CHAIN_SPECIFIC = 2;
	public static int currentMode;
	public static boolean hasStore;
	public static int storeId;
	public static String storeName;

	public final static String PARAMS_ID = "veltatia.salewell.pages.StaffNew1.ID";
	public final static String PARAMS_STORE_ID = "veltatia.salewell.pages.StaffNew1.STORE_ID";
	public final static String PARAMS_STORE_NAME = "veltatia.salewell.pages.StaffNew1.STORE_NAME";
	public final static String PARAMS_USER = "veltatia.salewell.pages.StaffNew1.USER";
	public final static String PARAMS_CONTACT = "veltatia.salewell.pages.StaffNew1.CONTACT";
	public final static String PARAMS_POST = "veltatia.salewell.pages.StaffNew1.POST";
	/** The permission of each module id 1..9, comma separated, as the sign-in gives them. */
	public final static String PARAMS_PERM = "veltatia.salewell.pages.StaffNew1.PERM";
	public final static String PARAMS_VALID = "veltatia.salewell.pages.StaffNew1.VALID";

	private EditText vContact, vUser, vPass;
	private TextView vStore, vPost;
	private CheckBox vValid;
	private int mStoreId;
	private String mPost = "";
	/** Module ids 1..9; modules and items the form does not show keep the value they had. */
	private int[] mPerm = new int[9];
	private List<CheckBox> vModules = new ArrayList<CheckBox>();
	private Map<CheckBox, List<CheckBox>> vItems = new HashMap<CheckBox, List<CheckBox>>();

	public StaffNew1() {
		super(R.layout.staff_new, R.string.staffNew_title, R.string.staffEdit_title, "员工");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;

		vContact = (EditText) getActivity().findViewById(R.id.staffNew_contact);
		vUser = (EditText) getActivity().findViewById(R.id.staffNew_user);
		vPass = (EditText) getActivity().findViewById(R.id.staffNew_pass);
		vStore = (TextView) getActivity().findViewById(R.id.staffNew_store);
		vPost = (TextView) getActivity().findViewById(R.id.staffNew_post);
		vValid = (CheckBox) getActivity().findViewById(R.id.staffNew_valid);

		Bundle args = getArguments();
		String storename = storeName;
		if (isEdit()) {
			mStoreId = args.getInt(PARAMS_STORE_ID);
			storename = args.getString(PARAMS_STORE_NAME);
			mPost = args.getString(PARAMS_POST);
			vContact.setText(args.getString(PARAMS_CONTACT));
			vUser.setText(args.getString(PARAMS_USER));
			vValid.setChecked(args.getBoolean(PARAMS_VALID));
			vPass.setHint(R.string.staff_pass_edit);
			String[] perm = ("" + args.getString(PARAMS_PERM)).split(",");
			for (int i = 0; i < perm.length && i < mPerm.length; i++) {
				mPerm[i] = ValidData.validInt(perm[i]) ? Integer.valueOf(perm[i]) : 0;
			}
		} else if (currentMode == MODE_CHAIN_SPECIFIC && hasStore) {
			mStoreId = storeId;
		} else {
			storename = "";
		}
		// The account and the store of an employee stay; only the head office picks a new one's store.
		vUser.setEnabled(!isEdit());
		vValid.setVisibility(isEdit() ? View.VISIBLE : View.GONE);
		vStore.setText(storename);
		vPost.setText(mPost);
		if (!isEdit() && mStoreId == 0) {
			vStore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					select(new SelectShops(), new Bundle());
				}
			});
		}
		vPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putString(SelectPosts.SELECTED_POST, mPost);
				b.putInt(SelectPosts.PARAMS_STORE_ID, mStoreId);
				select(new SelectPosts(), b);
			}
		});
		initModules((LinearLayout) getActivity().findViewById(R.id.staffNew_modules));
		onTitle();
	}

	/**
	 * One box a module of Commission and one an item below it. A new employee starts from the items'
	 * defaults, an edited one from its permission bits; a module box sets all its items.
	 */
	private void initModules(LinearLayout layout) {
		Commission.initMoudleAndItem();
		for (Map<String, Object> module : Commission.getModules()) {
			int id = (Integer) module.get("id");
			final List<CheckBox> items = new ArrayList<CheckBox>();
			List<Map<String, Object>> list = Commission.getModuleItems().get(id + "");
			for (int i = 0; list != null && i < list.size(); i++) {
				Map<String, Object> item = list.get(i);
				int value = (Integer) item.get("value");
				CheckBox box = box(layout, item, isEdit() ? (mPerm[id - 1] & value) > 0 : (Boolean) item.get("checked"));
				box.setTag(value);
				box.setPadding(getPixels(30), 0, 0, 0);
				items.add(box);
			}
			final CheckBox head = box(layout, module, isEdit() && mPerm[id - 1] > 0);
			head.setTag(id);
			// The module's box goes above its items.
			layout.removeView(head);
			layout.addView(head, layout.getChildCount() - items.size());
			head.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for (CheckBox item : items) if (item.isEnabled()) item.setChecked(head.isChecked());
				}
			});
			vModules.add(head);
			vItems.put(head, items);
		}
	}

	private CheckBox box(LinearLayout layout, Map<String, Object> data, boolean checked) {
		CheckBox box = new CheckBox(getActivity());
		box.setText((String) data.get("name"));
		box.setChecked(checked);
		box.setEnabled((Boolean) data.get("clickable"));
		layout.addView(box);
		return box;
	}

	/** The permission text: each shown item sets or clears its bit, unshown bits stay; a module without items keeps its value (at least 1) when ticked, 0 when not. */
	private String perm() {
		for (CheckBox head : vModules) {
			int value = mPerm[(Integer) head.getTag() - 1];
			for (CheckBox item : vItems.get(head)) value = value & ~(Integer) item.getTag() | (item.isChecked() ? (Integer) item.getTag() : 0);
			if (vItems.get(head).isEmpty()) value = head.isChecked() ? Math.max(value, 1) : 0;
			mPerm[(Integer) head.getTag() - 1] = value;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mPerm.length; i++) sb.append(i > 0 ? "," : "").append(mPerm[i]);
		return sb.toString();
	}

	/** Shows a picker in this window; it hands its choice back through setResults. */
	private void select(Fragment fragment, Bundle args) {
		if (isDestroy) return;
		closeShoftInputMode();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).getClassName());
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	@Override
	public void setResults(Bundle bundle) {
		if (isDestroy) return;
		String replace = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
		if (SelectPosts.TAG.equals(replace)) {
			mPost = bundle.getString(SelectPosts.PARAMS_NAME);
			vPost.setText(mPost);
		} else if (SelectShops.TAG.equals(replace) && bundle.getInt(SelectShops.PARAMS_KEY) > 0 && bundle.getInt(SelectShops.PARAMS_KEY) != mStoreId) {
			// Posts belong to a store, so a new store needs its post chosen again.
			mStoreId = bundle.getInt(SelectShops.PARAMS_KEY);
			vStore.setText(bundle.getString(SelectShops.PARAMS_NAME));
			mPost = "";
			vPost.setText(mPost);
		}
	}

	@Override
	protected String check() {
		if (text(vContact).equals("")) {
			return "请输入员工姓名";
		} else if (!ValidData.validCodeIndectChar(text(vContact))) {
			return "姓名不能输入特殊字符。";
		} else if (text(vUser).equals("")) {
			return "请输入手机号码";
		} else if (!ValidData.validMobile(text(vUser))) {
			return "请输入正确的手机号码";
		} else if (!isEdit() && text(vPass).equals("")) {
			return "请输入登录密码";
		} else if (!text(vPass).equals("") && text(vPass).length() < 6) {
			return "密码至少6位";
		} else if (mStoreId <= 0) {
			return "请选择所属店铺";
		} else if (mPost.equals("")) {
			return "请选择职位";
		}
		return null;
	}

	@Override
	protected String act() {
		return isEdit() ? "chgStaffInfo" : "addStaff";
	}

	/** The password goes as the sign-in sends it, and only when one is typed. */
	@Override
	protected Map<String, Object> params() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("contact", text(vContact));
		map.put("post", mPost);
		map.put("perm", perm());
		if (!text(vPass).equals("")) map.put("password", MD5.md5(text(vPass)));
		if (isEdit()) {
			map.put("id", getArguments().getInt(PARAMS_ID));
			map.put("valid", vValid.isChecked() ? 1 : 0);
		} else {
			map.put("shopid", mStoreId);
			map.put("user", text(vUser));
		}
		return map;
	}

	/** DT_MerchantUser holds the login store's staff only. */
	@Override
	protected boolean write(SQLiteDatabase db, Map<String, Object> params, JSONObject reply) throws JSONException {
		Bundle loginInfo = UserAuth.getLoginInfo();
		if (mStoreId != loginInfo.getInt("storeid")) return true;
		ContentValues cv = new ContentValues();
		cv.put("mu_contact", (String) params.get("contact"));
		cv.put("mu_post", (String) params.get("post"));
		cv.put("mu_freshtime", reply.getString("mu_freshtime"));
		if (isEdit()) {
			cv.put("mu_valid", (Integer) params.get("valid"));
			return MerchantUser.updateById(db, cv, (Integer) params.get("id"));
		}
		cv.put("mu_id", reply.getInt("mu_id"));
		cv.put("mu_merchantid", loginInfo.getInt("merchantid"));
		cv.put("mu_storeid", mStoreId);
		cv.put("mu_user", (String) params.get("user"));
		cv.put("mu_valid", 1);
		cv.put("mu_addtime", Function.getDateTime(0, null));
		return MerchantUser.insert(db, cv);
	}
}
