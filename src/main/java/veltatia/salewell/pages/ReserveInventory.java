/*
 * Lists the stocktakes returned by ProductInventory.queryList and opens window pages for a new
 * stocktake or for the detail of one. queryList reads the rows and sets a new adapter over them.
 * It runs on start and again when the new-stocktake window comes back with RESULT_OK. getDiffText
 * gives each difference its sign for display.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductInventory;

/**
 * 盘点: the stocktakes.
 * Right pane of Main: the stocktakes, newest first, each with its number, warehouse, number of
 * products, net difference and time. "New" opens the InventoryNew window and the list reloads
 * when it saved; a row opens InventoryDetail.
 */
public class ReserveInventory extends BasicFragment {
	private static final int REQUEST_NEW = 1;
	private ListView vList;
	private List<ContentValues> mList = new ArrayList<ContentValues>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reserve_inventory, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vList = (ListView) getActivity().findViewById(R.id.reserveInventory_list);
		getActivity().findViewById(R.id.reserveInventory_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Started for a result so that a saved stocktake reloads the list.
				startWindow("InventoryNew", new Bundle(), REQUEST_NEW);
			}
		});
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				args.putString(InventoryDetail.PARAMS_INVENTORYNO, mList.get(position).getAsString("iv_inventoryno"));
				// A request code of -1 is negative, so Android delivers no result for the detail
				// window and the list is not reloaded after it.
				startWindow("InventoryDetail", args, -1);
			}
		});
		queryList();
	}

	private void startWindow(String page, Bundle args, int request){
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra(WindowActivity.CLASS_KEY, page);
		// Page arguments travel as a bundle under WindowActivity.PARAMETER; the tapped row's
		// stocktake number is passed this way under PARAMS_INVENTORYNO.
		intent.putExtra(WindowActivity.PARAMETER, args);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, request);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	private void queryList(){
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		// Replacing mList and then setting a fresh adapter shows the new rows, since the adapter
		// reads the field rather than a copy.
		mList = ProductInventory.queryList(dh.getDb());
		DatabaseManager.dbDestory();
		vList.setAdapter(new ListAdapter());
		// On an empty result the empty adapter is still set, which clears the old rows, and the
		// no-records tip is shown.
		if(mList.isEmpty()){
			showTips(getString(R.string.stock_no_records));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The isDestroy check skips the reload when the page was torn down before the window
		// returned.
		if(!isDestroy && requestCode == REQUEST_NEW && resultCode == Activity.RESULT_OK){
			queryList();
		}
	}

	/**
	 * A difference as shown in the stocktake pages: "+2", "0" or "-2".
	 */
	static String getDiffText(int diff){
		return (diff > 0 ? "+" : "") + diff;
	}

	private class ListAdapter extends BaseAdapter {
		public int getCount() {
			return mList.size();
		}

		public Object getItem(int position) {
			return mList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.reserve_inventory_item, parent, false);
			}
			// The warehouse number is looked up in the shared name map, giving an empty label for
			// an unknown number; the difference goes through getDiffText, so -3 shows as -3 and 4
			// as +4.
			ContentValues cv = mList.get(position);
			((TextView) convertView.findViewById(R.id.reserveInventoryItem_no)).setText(cv.getAsString("iv_inventoryno"));
			((TextView) convertView.findViewById(R.id.reserveInventoryItem_warehouse)).setText(
					ReserveAdjustList.getWareHouseLists().get(cv.getAsInteger("iv_reserve"), ""));
			((TextView) convertView.findViewById(R.id.reserveInventoryItem_count)).setText(
					getString(R.string.reserveInventory_count, cv.getAsInteger("iv_prodcount")));
			((TextView) convertView.findViewById(R.id.reserveInventoryItem_diff)).setText(getDiffText(cv.getAsInteger("iv_diffamount")));
			((TextView) convertView.findViewById(R.id.reserveInventoryItem_time)).setText(cv.getAsString("iv_addtime"));
			return convertView;
		}
	}
}
