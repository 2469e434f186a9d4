/*
 * Lists one store's employees through ChainList, sending the static SELECT_SHOP_ID as shopid with
 * queryStaffList and heading the page with SELECT_SHOP_NAEM. Both statics are shared by every
 * instance, so they must hold the wanted store before the page is created. Each row shows contact,
 * account, post and state, and a click on it packs the row into StaffNew1's keys to open
 * StaffEdit1.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The employees of the selected store.
 * Right pane of Main: the head office's staff from the chain menu, a shop's staff from its detail
 * menu (queryStaffList). A row opens StaffEdit1, the new button StaffNew1.
 */
public class Staff extends ChainList {
	public static int SELECT_SHOP_ID;
	public static String SELECT_SHOP_NAEM;

	public Staff() {
		super(R.layout.staff, R.id.staff_progress, R.id.staff_list, R.id.staff_new, R.layout.staff_item, "StaffNew1", "queryStaffList", "查询员工失败");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((TextView) getActivity().findViewById(R.id.staff_store)).setText(SELECT_SHOP_NAEM);
	}

	@Override
	protected Map<String, Object> params() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("shopid", SELECT_SHOP_ID);
		return map;
	}

	/**
	 * Only a mu_valid of "1" counts as valid, both in the state text and in PARAMS_VALID; null or
	 * any other value counts as stopped.
	 */
	@Override
	protected void bind(View row, final ContentValues cv) {
		((TextView) row.findViewById(R.id.staffItem_contact)).setText(cv.getAsString("mu_contact"));
		((TextView) row.findViewById(R.id.staffItem_user)).setText(cv.getAsString("mu_user"));
		((TextView) row.findViewById(R.id.staffItem_post)).setText(cv.getAsString("mu_post"));
		((TextView) row.findViewById(R.id.staffItem_state)).setText("1".equals(cv.getAsString("mu_valid")) ? R.string.staff_valid : R.string.staff_invalid);
		row.findViewById(R.id.staffItem_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// putInt unboxes these values, so a row missing mu_id or mu_storeid throws
				// NullPointerException.
				args.putInt(StaffNew1.PARAMS_ID, cv.getAsInteger("mu_id"));
				args.putInt(StaffNew1.PARAMS_STORE_ID, cv.getAsInteger("mu_storeid"));
				// The name comes from the selected store, not from the row.
				args.putString(StaffNew1.PARAMS_STORE_NAME, SELECT_SHOP_NAEM);
				args.putString(StaffNew1.PARAMS_USER, cv.getAsString("mu_user"));
				args.putString(StaffNew1.PARAMS_CONTACT, cv.getAsString("mu_contact"));
				args.putString(StaffNew1.PARAMS_POST, cv.getAsString("mu_post"));
				args.putString(StaffNew1.PARAMS_PERM, cv.getAsString("perm"));
				args.putBoolean(StaffNew1.PARAMS_VALID, "1".equals(cv.getAsString("mu_valid")));
				open("StaffEdit1", args);
			}
		});
	}
}
