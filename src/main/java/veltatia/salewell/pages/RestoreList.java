/*
 * Shows the store's stock as a filtered list: the search text, the category spinner and the
 * warehouse spinner feed queryList. queryList runs WarehouseJoinProductDetail.queryStockList on a
 * worker thread and swaps the rows into mList on the UI thread. After the first load, reloads are
 * asked for through the mDelay handler with DELAYRUN_WHAT_QUERY, whether they come from a filter
 * change, a successful DownLoad_Warehouse broadcast, a column choice or a completed move. The
 * static COLUMNS list decides both the four headings and the four values of each row, through
 * getColumnName and getColumnValue. The receiver registered in onActivityCreated is unregistered
 * in onDestroyView, where a pending query message is also dropped.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.ProductType;
import veltatia.salewell.pages.sql.WarehouseJoinProductDetail;
import veltatia.salewell.zxing.CaptureActivity;

/**
 * The store stock list.
 * Right pane of Main: the products whose code or name holds the search text, of the chosen
 * category and with stock in the chosen warehouse, each with four columns picked in
 * RestoreConditions. Stock under the reminder's lower bound shows red, over its upper bound
 * orange (BusinessNote). A row opens RestoreDetails; the buttons switch to the move records
 * (NewsRestoreDeliver) and back, and open a new move (RestoreDeliver). The stock is fetched again by
 * DownLoad_Warehouse when it is due.
 */
public class RestoreList extends BasicFragment {
	/**
	 * The handler message that triggers queryList; the request codes below tell apart the three
	 * screens this page waits on.
	 */
	private static final int DELAYRUN_WHAT_QUERY = 1;
	private static final int REQUEST_SCANNER = 0;
	private static final int REQUEST_DELIVER = 1;
	private static final int REQUEST_CONDITIONS = 2;
	/**
	 * The columns shown, keys of RestoreConditions; static so the choice lasts while the app runs.
	 */
	public static ArrayList<String> COLUMNS = new ArrayList<String>(Arrays.asList("total", "takeMoney", "name", "warehouse"));

	private EditText vSearch;
	private Spinner vCategory, vWarehouse;
	private ListView vList;
	private RelativeLayout lProgress;
	private View lStock;
	/**
	 * Heads 1 to 4 match COLUMNS entries 0 to 3, while head 0 always names the product code.
	 */
	private TextView[] vHeads = new TextView[4];
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	/**
	 * Parallel to the category spinner: entry 0 (id 0) stands for all categories, and the rest
	 * hold each category's pt_typeid in spinner order.
	 */
	private List<Integer> mCategoryIds = new ArrayList<Integer>();
	/**
	 * Parallel to the warehouse spinner; entry 0 is the all-warehouses choice, whose label comes
	 * from a string resource rather than from the name table.
	 */
	private int[] mWarehouseIds = {Ini._WAREHOUSE_ALL, Ini._WAREHOUSE_MAIN, Ini._WAREHOUSE_SELL, Ini._WAREHOUSE_RETURN};
	private ListAdapter mAdapter;
	/**
	 * The reminder's bounds; a negative value turns that colour off in getView.
	 */
	private int mUp = -1, mDown = -1;
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a download that reported success triggers a reload.
			if(intent.getBooleanExtra(DownLoad_Warehouse.PARAM_RESULT, false)){
				setDelayMessage(DELAYRUN_WHAT_QUERY, 0);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.restore_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		mDelay = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Messages that arrive after the view is gone are ignored.
				if(!isDestroy && msg.what == DELAYRUN_WHAT_QUERY){
					queryList();
				}
			}
		};
		initView();
		// The receiver is in place before the download service is started, so the service's result
		// broadcast cannot arrive unheard.
		getActivity().registerReceiver(mReceiver, new IntentFilter(DownLoad_Warehouse.ACTION));
		// The local stock is replaced from the backend when it is empty or an hour old.
		if(DownLoad_Warehouse.isDownload(getActivity())){
			getActivity().startService(new Intent(getActivity(), DownLoad_Warehouse.class));
		}
		// Shows the local stock at once, before any download finishes.
		queryList();
	}

	private void initView(){
		vSearch = (EditText) getActivity().findViewById(R.id.restoreList_search);
		vCategory = (Spinner) getActivity().findViewById(R.id.restoreList_category);
		vWarehouse = (Spinner) getActivity().findViewById(R.id.restoreList_warehouse);
		vList = (ListView) getActivity().findViewById(R.id.restoreList_list);
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.restoreList_progress);
		lStock = getActivity().findViewById(R.id.restoreList_stock);
		int[] heads = {R.id.restoreList_head1, R.id.restoreList_head2, R.id.restoreList_head3, R.id.restoreList_head4};
		for(int i = 0; i < heads.length; i++){
			vHeads[i] = (TextView) getActivity().findViewById(heads[i]);
		}
		((TextView) getActivity().findViewById(R.id.restoreList_head0)).setText(R.string.stock_prodcode);
		// Read once here, so bounds changed elsewhere show only after this page is created again.
		mUp = (Integer) BusinessNote.getNoticeShare(getActivity(), BusinessNote.SHARE_RESTORE_UP);
		mDown = (Integer) BusinessNote.getNoticeShare(getActivity(), BusinessNote.SHARE_RESTORE_DOWN);

		List<String> categories = new ArrayList<String>();
		categories.add(getString(R.string.stock_all_categories));
		mCategoryIds.add(0);
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		for(ContentValues cv : ProductType.queryAll(dh.getDb())){
			categories.add(cv.getAsString("pt_name"));
			mCategoryIds.add(cv.getAsInteger("pt_typeid"));
		}
		DatabaseManager.dbDestory();
		vCategory.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories));
		List<String> warehouses = new ArrayList<String>();
		warehouses.add(getString(R.string.stock_all_warehouses));
		SparseArray<String> names = ReserveAdjustList.getWareHouseLists();
		// Starts at 1 because entry 0 of mWarehouseIds already has its label.
		for(int i = 1; i < mWarehouseIds.length; i++){
			warehouses.add(names.get(mWarehouseIds[i]));
		}
		vWarehouse.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, warehouses));
		AdapterView.OnItemSelectedListener reload = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Spinner changes ask for a reload with no delay, while text changes ask with
				// DELAYRUN_TIME_DEFAULT.
				setDelayMessage(DELAYRUN_WHAT_QUERY, 0);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		vCategory.setOnItemSelectedListener(reload);
		vWarehouse.setOnItemSelectedListener(reload);
		vSearch.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				setDelayMessage(DELAYRUN_WHAT_QUERY, DELAYRUN_TIME_DEFAULT);
			}

			public void afterTextChanged(Editable s) {
			}
		});
		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButton(v.getId());
			}
		};
		getActivity().findViewById(R.id.restoreList_scan).setOnClickListener(clicks);
		getActivity().findViewById(R.id.restoreList_columns).setOnClickListener(clicks);
		getActivity().findViewById(R.id.restoreList_records).setOnClickListener(clicks);
		getActivity().findViewById(R.id.restoreList_deliver).setOnClickListener(clicks);
		vList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Bundle args = new Bundle();
				// The position indexes mList, the same list the adapter shows; request -1 asks for
				// no result back.
				args.putString(RestoreDetails.PARAMS_PRODCODE, mList.get(position).getAsString("pd_prodcode"));
				startWindow("RestoreDetails", args, -1);
			}
		});
		showHeads();
	}

	private void onButton(int id){
		if(id == R.id.restoreList_scan){
			startActivityForResult(new Intent(getActivity(), CaptureActivity.class), REQUEST_SCANNER);
		}else if(id == R.id.restoreList_columns){
			Intent intent = new Intent(getActivity(), RestoreConditions.class);
			intent.putStringArrayListExtra("choosed", COLUMNS);
			startActivityForResult(intent, REQUEST_CONDITIONS);
		}else if(id == R.id.restoreList_records){
			// The move records take the list's place; the same button brings the list back.
			boolean records = lStock.getVisibility() == View.VISIBLE;
			lStock.setVisibility(records ? View.GONE : View.VISIBLE);
			getActivity().findViewById(R.id.restoreList_records_frame).setVisibility(records ? View.VISIBLE : View.GONE);
			// The records fragment is added only the first time, so switching back and forth
			// reuses it.
			if(records && getChildFragmentManager().findFragmentById(R.id.restoreList_records_frame) == null){
				getChildFragmentManager().beginTransaction().add(R.id.restoreList_records_frame, new NewsRestoreDeliver()).commit();
			}
			if(!records){
				// Coming back to the list reloads it, since moves made in the meantime may have
				// changed the stock.
				setDelayMessage(DELAYRUN_WHAT_QUERY, 0);
			}
		}else if(id == R.id.restoreList_deliver){
			startWindow("RestoreDeliver", new Bundle(), REQUEST_DELIVER);
		}
	}

	private void startWindow(String page, Bundle args, int request){
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra(WindowActivity.CLASS_KEY, page);
		intent.putExtra(WindowActivity.PARAMETER, args);
		// An already running WindowActivity is brought to the front instead of a new one being
		// stacked.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, request);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(isDestroy) return;
		if(requestCode == REQUEST_SCANNER && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("value")){
			// Setting the search text fires the TextWatcher, which schedules the query.
			vSearch.setText(data.getStringExtra("value").trim());
		}else if(requestCode == REQUEST_CONDITIONS && resultCode == 5){
			// RestoreConditions hands the choice back in its static list.
			COLUMNS = new ArrayList<String>(RestoreConditions.mm);
			showHeads();
			setDelayMessage(DELAYRUN_WHAT_QUERY, 0);
		}else if(requestCode == REQUEST_DELIVER && resultCode == Activity.RESULT_OK){
			// A move that finished with RESULT_OK changed the stock, so the list reloads.
			setDelayMessage(DELAYRUN_WHAT_QUERY, 0);
		}
	}

	private void showHeads(){
		for(int i = 0; i < vHeads.length; i++){
			// With fewer than four chosen columns, the remaining heads are blank.
			vHeads[i].setText(i < COLUMNS.size() ? getColumnName(COLUMNS.get(i)) : "");
		}
	}

	private String getColumnName(String key){
		String[] keys = {"total", "takeMoney", "orignalMoney", "style", "color", "saleNumber", "size", "name", "saleMoney", "warehouse"};
		int[] names = {R.string.restoreList_total, R.string.restoreList_takeMoney, R.string.restoreList_orignalMoney, R.string.restoreList_style,
				R.string.restoreList_color, R.string.restoreList_saleNumber, R.string.restoreList_size, R.string.restoreList_name,
				R.string.restoreList_saleMoney, R.string.restoreList_warehouse};
		// keys and names are parallel arrays; an unknown key gives an empty heading.
		int i = Arrays.asList(keys).indexOf(key);
		return i < 0 ? "" : getString(names[i]);
	}

	/**
	 * The text of one column of a row of WarehouseJoinProductDetail.queryStockList.
	 */
	static String getColumnValue(ContentValues cv, String key){
		if(key.equals("total")){
			return "" + cv.getAsInteger("wh_amount");
		}else if(key.equals("takeMoney")){
			return Function.getFormatPrice("" + cv.getAsDouble("wh_cost"));
		}else if(key.equals("orignalMoney")){
			// Values the stock at sell price; for example, 3 in stock at 12.5 each gives 37.5
			// before formatting.
			return Function.getFormatPrice("" + cv.getAsInteger("wh_amount") * cv.getAsDouble("pd_sellprice"));
		}else if(key.equals("saleNumber")){
			return Function.getFormatAmount(cv.getAsDouble("sd_sellamount"));
		}else if(key.equals("saleMoney")){
			return Function.getFormatPrice("" + cv.getAsDouble("sd_paidprice"));
		}else if(key.equals("warehouse")){
			// MAIN, SELL and RETURN stock in that order, for example "4 / 2 / 0".
			return cv.getAsInteger("wh_reserve") + " / " + cv.getAsInteger("wh_freserve") + " / " + cv.getAsInteger("wh_rreserve");
		}
		// Any other key reads a name column: "name" reads pd_prodname and "color" reads
		// bc_namecolor, and a missing value shows as empty text.
		String column = key.equals("name") ? "pd_prodname" : "bc_name" + key;
		return cv.getAsString(column) == null ? "" : cv.getAsString(column);
	}

	private void queryList(){
		lProgress.setVisibility(View.VISIBLE);
		final String search = vSearch.getText().toString().trim();
		// With nothing selected the position is -1, which Math.max turns into 0, the "all" entry.
		final int typeid = mCategoryIds.get(Math.max(vCategory.getSelectedItemPosition(), 0));
		final int warehouse = mWarehouseIds[Math.max(vWarehouse.getSelectedItemPosition(), 0)];
		// The filters and the activity are read on the UI thread before the worker starts; the
		// worker itself only queries and posts the result back.
		final Activity activity = getActivity();
		new Thread(){
			@Override
			public void run() {
				DatabaseHelper dh = DatabaseManager.getInstance(activity);
				final List<ContentValues> list = WarehouseJoinProductDetail.queryStockList(dh.getDb(), search, typeid, warehouse);
				DatabaseManager.dbDestory();
				if(!isDestroy){
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Checked again on the UI thread, since the view may have gone while
							// the query ran.
							if(isDestroy) return;
							mList = list;
							lProgress.setVisibility(View.GONE);
							// The adapter is created once and reads mList directly, so later
							// results only need notifyDataSetChanged.
							if(mAdapter == null){
								mAdapter = new ListAdapter();
								vList.setAdapter(mAdapter);
							}else{
								mAdapter.notifyDataSetChanged();
							}
							if(list.isEmpty()){
								showTips(getString(R.string.stock_no_records));
							}
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onDestroyView() {
		// Matches the registration in onActivityCreated; removing the message keeps a pending
		// query from running after the view is gone.
		getActivity().unregisterReceiver(mReceiver);
		removeDelayMessage(DELAYRUN_WHAT_QUERY);
		super.onDestroyView();
	}

	private class ListAdapter extends BaseAdapter {
		private final int[] mColumns = {R.id.restoreListItem_col1, R.id.restoreListItem_col2, R.id.restoreListItem_col3, R.id.restoreListItem_col4};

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
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.restore_list_item, parent, false);
			}
			ContentValues cv = mList.get(position);
			// With a lower bound of 3 and stock of 2 the row is red, and with an upper bound of 50
			// and stock of 60 it is orange; the lower bound is tested first.
			int amount = cv.getAsInteger("wh_amount");
			int color = getResources().getColor(mDown >= 0 && amount < mDown ? R.color.text_theme_red
					: mUp >= 0 && amount > mUp ? R.color.text_orange : R.color.text_theme);
			TextView code = (TextView) convertView.findViewById(R.id.restoreListItem_prodcode);
			code.setText(cv.getAsString("pd_prodcode"));
			code.setTextColor(color);
			for(int i = 0; i < mColumns.length; i++){
				TextView column = (TextView) convertView.findViewById(mColumns[i]);
				// Cells past the number of chosen columns stay blank.
				column.setText(i < COLUMNS.size() ? getColumnValue(cv, COLUMNS.get(i)) : "");
				column.setTextColor(color);
			}
			return convertView;
		}
	}
}
