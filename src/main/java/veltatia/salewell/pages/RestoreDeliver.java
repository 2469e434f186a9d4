/*
 * Moves a chosen quantity of one product from a source warehouse to a target warehouse inside a
 * window page. The product is loaded through the inherited StockProductPage helpers, and the two
 * warehouse ids are kept in mOut and mIn. showStock redraws the name and both stock labels
 * whenever the product or a warehouse changes. onFinishClick runs check first and calls save only
 * when check found no error. save wraps the batch move and its records in one database
 * transaction, and the page closes with the result bundle only after that transaction has
 * committed.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.sql.ReserveAllocation;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * 补货: moves stock between warehouses.
 * WindowActivity page. The product comes from the "prodcode" argument, the code field or the
 * scanner; the source (back stock by default) and the target (front sales by default) are picked
 * in RestoreAdjustLocation, which this window shows over itself and which hands the warehouse
 * name back through setResults. Finish moves the quantity batch by batch, records each batch's
 * part as a move (ReserveAllocation type 1) and returns RESULT_OK with "bundle".
 */
public class RestoreDeliver extends StockProductPage implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;
	public static final String TAG = "RestoreDeliver";
	public static final String PARAMS_PRODCODE = "prodcode";
	/**
	 * The names RestoreAdjustLocation offers, and the warehouse id of each.
	 */
	private static final List<String> LOCATION_NAMES = Arrays.asList("退换货仓", "店面销售仓", "后台库存仓");
	/**
	 * Kept in the same order as LOCATION_NAMES, because setResults turns a chosen name's index
	 * straight into an index here.
	 */
	private static final int[] LOCATION_IDS = {Ini._WAREHOUSE_RETURN, Ini._WAREHOUSE_SELL, Ini._WAREHOUSE_MAIN};

	private EditText vAmount;
	private TextView vProdname, vOut, vIn;
	/**
	 * setResults replaces these two ids, and showStock, check and save read them.
	 */
	private int mOut = Ini._WAREHOUSE_MAIN, mIn = Ini._WAREHOUSE_SELL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.restore_deliver, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		searchProduct(R.id.restoreDeliver_prodcode);
		vAmount = (EditText) getActivity().findViewById(R.id.restoreDeliver_amount);
		vProdname = (TextView) getActivity().findViewById(R.id.restoreDeliver_prodname);
		vOut = (TextView) getActivity().findViewById(R.id.restoreDeliver_out);
		vIn = (TextView) getActivity().findViewById(R.id.restoreDeliver_in);
		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.restoreDeliver_scan){
					scan();
				}else{
					// Only three views share this listener, so anything other than the scan button
					// is a warehouse label: the source label opens the picker with tag 0 and the
					// target label with tag 1.
					selectLocation(v.getId() == R.id.restoreDeliver_out ? 0 : 1);
				}
			}
		};
		getActivity().findViewById(R.id.restoreDeliver_scan).setOnClickListener(clicks);
		vOut.setOnClickListener(clicks);
		vIn.setOnClickListener(clicks);
		// A passed-in code is written into the code field and loaded before showStock below, so
		// the labels open on that product's stock.
		if(getArguments() != null && getArguments().getString(PARAMS_PRODCODE) != null){
			mASP.setTextNoWather(getArguments().getString(PARAMS_PRODCODE), true);
			loadProduct(getArguments().getString(PARAMS_PRODCODE));
		}
		showStock();
		onTitle();
	}

	/**
	 * Shows RestoreAdjustLocation over this page; tag 0 picks the source, 1 the target.
	 */
	private void selectLocation(int tag){
		Bundle args = new Bundle();
		args.putString(WindowActivity.CLASS_KEY, TAG);
		args.putString(WindowActivity.CLASS_REPLACE_KEY, "RestoreAdjustLocation");
		args.putInt("Tag", tag);
		RestoreAdjustLocation location = new RestoreAdjustLocation();
		location.setArguments(args);
		((WindowActivity) getActivity()).showFragment(location, false);
	}

	private int getStock(int warehouse){
		// Reads the product row's stock column for that warehouse, as named by
		// Warehouse.getColumn; with no product loaded every warehouse counts 0.
		return mProduct == null ? 0 : mProduct.getAsInteger(Warehouse.getColumn(warehouse));
	}

	@Override
	void showStock(){
		vProdname.setText(mProduct == null ? "" : mProduct.getAsString("pd_prodname"));
		// The warehouse names come from a SparseArray keyed by warehouse id, so mOut and mIn index
		// it directly.
		vOut.setText(getString(R.string.restoreDeliver_out, ReserveAdjustList.getWareHouseLists().get(mOut), getStock(mOut)));
		vIn.setText(getString(R.string.restoreDeliver_in, ReserveAdjustList.getWareHouseLists().get(mIn), getStock(mIn)));
	}

	/**
	 * The error of the form, null when the move can be made.
	 */
	private String check(String amount){
		if(mProduct == null){
			return getString(R.string.stock_no_product);
		}else if(mOut == mIn){
			return getString(R.string.restoreDeliver_same);
		}else if(!amount.matches("[0-9]{1,9}") || Integer.parseInt(amount) <= 0){
			return getString(R.string.stock_amount_error);
		}else if(Integer.parseInt(amount) > getStock(mOut)){
			return getString(R.string.restoreDeliver_short, getStock(mOut), ReserveAdjustList.getWareHouseLists().get(mOut));
		}
		return null;
	}

	private boolean save(int amount){
		Bundle login = UserAuth.getLoginInfo();
		// One order number and one timestamp serve every batch record of this move, which ties the
		// records together.
		String orderid = Function.getOrderNo("", 0), now = Function.getDateTime(0, null);
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		boolean result = false;
		// The move and all its records commit together or not at all: endTransaction without
		// setTransactionSuccessful rolls back the stock change too.
		dh.getDb().beginTransaction();
		try{
			List<ContentValues> moved = Warehouse.move(dh.getDb(), mProduct.getAsString("pd_prodcode"), mOut, mIn, amount);
			// A move that touched no batch counts as failed.
			result = !moved.isEmpty();
			for(ContentValues batch : moved){
				ContentValues cv = ReserveAllocation.getInsertColumn();
				cv.put("ra_merchantid", login.getInt("merchantid"));
				cv.put("ra_storeid", login.getInt("storeid"));
				cv.put("ra_orderid", orderid);
				cv.put("ra_fromid", "");
				cv.put("ra_type", 1);
				cv.put("ra_operuser", login.getString("user"));
				cv.put("ra_prodcode", mProduct.getAsString("pd_prodcode"));
				cv.put("ra_prodname", mProduct.getAsString("pd_prodname"));
				cv.put("ra_buyno", batch.getAsString("wh_buyno"));
				cv.put("ra_buyprice", batch.getAsDouble("wh_buyprice"));
				cv.put("ra_unit", batch.getAsInteger("wh_unit"));
				cv.put("ra_reserve", mOut);
				cv.put("ra_inreserve", mIn);
				// The record takes its amount from the batch row, so a move spread over several
				// batches gives several records.
				cv.put("ra_amount", batch.getAsInteger("amount"));
				cv.put("ra_allocationtime", now);
				cv.put("ra_addtime", now);
				// Once an insert fails, the && skips the remaining inserts and result stays false.
				result = result && ReserveAllocation.insert(dh.getDb(), cv);
			}
			if(result){
				dh.getDb().setTransactionSuccessful();
			}
		}finally{
			dh.getDb().endTransaction();
			// Runs on every path, including an exception from Warehouse.move, so the database is
			// released each time.
			DatabaseManager.dbDestory();
		}
		return result;
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		if(isDestroy) return;
		closeShoftInputMode();
		String amount = vAmount.getText().toString().trim();
		String error = check(amount);
		// save runs only when check passed, so parseInt here always sees a valid amount; a failed
		// save becomes the save-failed message.
		if(error == null && !save(Integer.parseInt(amount))){
			error = getString(R.string.stock_save_failed);
		}
		if(error != null){
			prompt(error);
			return;
		}
		// The product code and the amount go back to the caller, and onBackClick then leaves the
		// page.
		Bundle bundle = new Bundle();
		bundle.putString(PARAMS_PRODCODE, mProduct.getAsString("pd_prodcode"));
		bundle.putInt("amount", Integer.parseInt(amount));
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
		onBackClick();
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public void onTitle() {
		if(!isDestroy){
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(R.string.restoreDeliver_title);
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * The warehouse RestoreAdjustLocation chose: "result_0" the source, "result_1" the target.
	 */
	@Override
	public void setResults(Bundle bundle) {
		// A missing or unknown name gives index -1 and leaves that warehouse unchanged; for
		// example, result_1 naming the first entry of LOCATION_NAMES sets mIn to
		// Ini._WAREHOUSE_RETURN.
		for(int tag = 0; tag < 2; tag++){
			int i = LOCATION_NAMES.indexOf(bundle.getString("result_" + tag));
			if(i >= 0 && tag == 0){
				mOut = LOCATION_IDS[i];
			}else if(i >= 0){
				mIn = LOCATION_IDS[i];
			}
		}
		showStock();
	}
}
