/*
 * Lists stock adjustment orders, filtered by the warehouse chosen in a spinner, where position 0
 * means every warehouse. queryList reads the orders through ReserveAdjust.queryList for the
 * WAREHOUSES entry at the spinner's position, then refreshes an adapter that reads the field mList
 * on each call. It runs on start, on each spinner selection, and when the new-adjustment window
 * returns RESULT_OK. Tapping a row passes its order number and warehouse to ReserveAdjustDetail.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ReserveAdjust;

/**
 * The stock adjustments.
 * Right pane of Main: the adjustment orders, newest first, of all warehouses or of the one
 * chosen, each with its product, warehouse, book amount, change and time. A row opens
 * ReserveAdjustDetail; "new" opens the ReserveAdjustNew window, after which the list reloads.
 */
public class ReserveAdjustList extends BasicFragment {
	private static final int REQUEST_NEW = 1;
	/**
	 * Indexed by spinner position: entry 0 is the 0 passed for all warehouses, and entries 1 to 3
	 * follow the order of the names added in onActivityCreated, so the two must change together.
	 */
	private static final int[] WAREHOUSES = {0, Ini._WAREHOUSE_MAIN, Ini._WAREHOUSE_SELL, Ini._WAREHOUSE_RETURN};
	private Spinner vWarehouse;
	private ListView vList;
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	private ListAdapter mAdapter;

	/**
	 * Builds a new map on each call, from warehouse number to display name; this list, the
	 * new-adjustment page and the stocktake list all label warehouses from it.
	 */
	public static SparseArray<String> getWareHouseLists() {
		SparseArray<String> list = new SparseArray<String>();
		list.put(Ini._WAREHOUSE_MAIN, "后台库存仓");
		list.put(Ini._WAREHOUSE_SELL, "前台销售仓");
		list.put(Ini._WAREHOUSE_RETURN, "退换货仓");
		return list;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reserve_adjust_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vWarehouse = (Spinner) getActivity().findViewById(R.id.reserveAdjustList_warehouse);
		vList = (ListView) getActivity().findViewById(R.id.reserveAdjustList_list);
		List<String> names = new ArrayList<String>();
		names.add(getString(R.string.stock_all_warehouses));
		// Starts at 1 because entry 0 of WAREHOUSES has no name in the map and is labelled by the
		// all-warehouses string added above.
		for(int i = 1; i < WAREHOUSES.length; i++){
			names.add(getWareHouseLists().get(WAREHOUSES[i]));
		}
		vWarehouse.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names));
		vWarehouse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				queryList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		getActivity().findViewById(R.id.reserveAdjustList_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WindowActivity.class);
				intent.putExtra(WindowActivity.CLASS_KEY, "ReserveAdjustNew");
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// Started for a result so that onActivityResult can reload the list after a saved
				// adjustment.
				startActivityForResult(intent, REQUEST_NEW);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
			}
		});
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(getActivity(), ReserveAdjustDetail.class);
				// The window top of the detail shows its title and close button for this key.
				intent.putExtra(WindowActivity.CLASS_KEY, "ReserveAdjustDetail");
				intent.putExtra(ReserveAdjustDetail.ORDERID, mList.get(position).getAsString("ra_orderid"));
				// The detail window is told which order and which warehouse to show, both taken
				// from the tapped row.
				intent.putExtra(ReserveAdjustDetail.WAREHOUSE, mList.get(position).getAsInteger("ra_reserve"));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.goin_right, 0);
			}
		});
		queryList();
	}

	private void queryList(){
		if(isDestroy) return;
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		// Math.max turns a position of -1, which a Spinner reports when nothing is selected, into
		// 0, the all-warehouses entry.
		mList = ReserveAdjust.queryList(dh.getDb(), WAREHOUSES[Math.max(vWarehouse.getSelectedItemPosition(), 0)]);
		DatabaseManager.dbDestory();
		// The adapter is created once and reads mList through the outer field, so a later query
		// only needs notifyDataSetChanged to show the replaced list.
		if(mAdapter == null){
			mAdapter = new ListAdapter();
			vList.setAdapter(mAdapter);
		}else{
			mAdapter.notifyDataSetChanged();
		}
		// An empty result still refreshes the adapter, which clears the old rows, before the
		// no-records tip is shown.
		if(mList.isEmpty()){
			showTips(getString(R.string.stock_no_records));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a finished save in ReserveAdjustNew sets RESULT_OK; closing that window leaves the
		// list as it was.
		if(requestCode == REQUEST_NEW && resultCode == Activity.RESULT_OK){
			queryList();
		}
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
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.reserve_adjust_list_item, parent, false);
			}
			ContentValues cv = mList.get(position);
			// The change decides sign and colour: 3 shows as +3, 0 as 0, and -2 as -2 in red.
			int adjust = cv.getAsInteger("ra_adjustaccount");
			((TextView) convertView.findViewById(R.id.reserveAdjust_item_prodcode)).setText(cv.getAsString("ra_prodcode"));
			((TextView) convertView.findViewById(R.id.reserveAdjust_item_prodname)).setText(cv.getAsString("ra_prodname"));
			((TextView) convertView.findViewById(R.id.reserveAdjust_item_ownhouse)).setText(getWareHouseLists().get(cv.getAsInteger("ra_reserve"), ""));
			((TextView) convertView.findViewById(R.id.reserveAdjust_item_reserve)).setText("" + cv.getAsInteger("ra_reserveamount"));
			TextView count = (TextView) convertView.findViewById(R.id.reserveAdjust_item_count);
			count.setText((adjust > 0 ? "+" : "") + adjust);
			count.setTextColor(getResources().getColor(adjust < 0 ? R.color.text_theme_red : R.color.text_theme));
			((TextView) convertView.findViewById(R.id.reserveAdjust_item_time)).setText(cv.getAsString("ra_addtime"));
			return convertView;
		}
	}
}
