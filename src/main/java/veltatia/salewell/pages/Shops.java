package veltatia.salewell.pages;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * The chain branch stores.
 * Right pane of Main: the stores of queryBranchList. A row opens the store's detail menu (its staff
 * first), its edit button StoreEdit and the new button NewStore.
 */
public class Shops extends ChainList {

	public Shops() {
		super(R.layout.shops, R.id.shops_progress, R.id.shops_list, R.id.shops_new, R.layout.shops_item, "NewStore", "queryBranchList", "获取店铺失败");
	}

	@Override
	protected Map<String, Object> params() {
		return new HashMap<String, Object>();
	}

	@Override
	protected void bind(View row, final ContentValues cv) {
		final boolean valid = "1".equals(cv.getAsString("ms_valid"));
		((TextView) row.findViewById(R.id.shopsItem_name)).setText(cv.getAsString("ms_storename"));
		((TextView) row.findViewById(R.id.shopsItem_address)).setText(cv.getAsString("address"));
		((TextView) row.findViewById(R.id.shopsItem_phone)).setText(cv.getAsString("phone"));
		((TextView) row.findViewById(R.id.shopsItem_state)).setText(valid ? R.string.store_valid : R.string.store_closed);
		row.findViewById(R.id.shopsItem_layout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDestroy) openStore(cv.getAsInteger("ms_storeid"), cv.getAsString("ms_storename"));
			}
		});
		row.findViewById(R.id.shopsItem_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putInt(NewStore.PARAMS_ID, cv.getAsInteger("ms_storeid"));
				args.putString(NewStore.PARAMS_NAME, cv.getAsString("ms_storename"));
				args.putString(NewStore.PARAMS_ADDRESS, cv.getAsString("address"));
				args.putString(NewStore.PARAMS_PHONE, cv.getAsString("phone"));
				args.putString(NewStore.PARAMS_MOBILE, cv.getAsString("mobile"));
				args.putString(NewStore.PARAMS_LIMIT, cv.getAsString("ms_limit_num"));
				args.putBoolean(NewStore.PARAMS_VALID, valid);
				open("StoreEdit", args);
			}
		});
	}

	/**
	 * Drills into a store: its id and name go where the staff, stock and report pages read them,
	 * and Main switches to the shop-detail menu below the chain menu.
	 */
	private void openStore(int storeid, String storename) {
		Staff.SELECT_SHOP_ID = storeid;
		Staff.SELECT_SHOP_NAEM = storename;
		StaffNew1.hasStore = true;
		StaffNew1.storeId = storeid;
		StaffNew1.storeName = storename;

		Main main = (Main) getActivity();
		Intent intent = main.getIntent();
		intent.putExtra(Main.MODULE_KEY, Main.MODULE_SHOPDETAIL);
		intent.putExtra(Main.MODULE_FROM_KEY, main.mModule);
		intent.putExtra(Main.MODULE_PARENT_KEY, main.mModule + "");
		main.setIntent(intent);
		main.onNewIntentSet();
	}
}
