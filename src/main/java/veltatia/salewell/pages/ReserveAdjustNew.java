/*
 * Builds and saves one stock adjustment order for the product chosen through the page's product
 * search or scanner. showStock refreshes the product name, the book amount of the checked
 * warehouse, and which inputs apply. onFinishClick runs check, then save, and sets RESULT_OK with
 * the order number in a bundle only when the order was saved. save writes the stock change, any
 * transfer rows and the order itself in one database transaction, so either all of them are stored
 * or none.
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.sql.ReserveAdjust;
import veltatia.salewell.pages.sql.ReserveAllocation;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * A new stock adjustment.
 * WindowActivity page: a product (code field or scanner), a warehouse and a reason. In the back
 * or front warehouse the new quantity is entered and the stock is set to it. In the returns
 * warehouse a quantity is taken out: put back on sale in the back or front warehouse (moved, with
 * ReserveAllocation rows of type 2 from the order) or scrapped. Finish saves the adjustment order
 * (ReserveAdjust) and returns RESULT_OK with "bundle", so the list reloads.
 */
public class ReserveAdjustNew extends StockProductPage implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;
	public static final String PARAMS_ORDERID = "veltatia.salewell.pages.ReserveAdjustNew.ORDERID";

	private EditText vAmount, vRemark;
	private TextView vProdname, vBook;
	private RadioGroup vWarehouse, vResale;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reserve_adjust_new, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		searchProduct(R.id.reserveAdjustNew_prodcode);
		vAmount = (EditText) getActivity().findViewById(R.id.reserveAdjustNew_amount);
		vRemark = (EditText) getActivity().findViewById(R.id.reserveAdjustNew_remark);
		vProdname = (TextView) getActivity().findViewById(R.id.reserveAdjustNew_prodname);
		vBook = (TextView) getActivity().findViewById(R.id.reserveAdjustNew_book);
		vWarehouse = (RadioGroup) getActivity().findViewById(R.id.reserveAdjustNew_warehouse);
		vResale = (RadioGroup) getActivity().findViewById(R.id.reserveAdjustNew_resale);
		int[] buttons = {R.id.reserveAdjustNew_reserve, R.id.reserveAdjustNew_freserve, R.id.reserveAdjustNew_rreserve};
		// Labels the three warehouse buttons, in the order back, front, returns, with the names
		// stored under keys 1, 2 and 3 of the warehouse name map.
		for(int i = 0; i < buttons.length; i++){
			((RadioButton) getActivity().findViewById(buttons[i])).setText(ReserveAdjustList.getWareHouseLists().get(i + 1));
		}
		vWarehouse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching warehouse changes the book amount shown and whether the resale choice
				// is visible.
				showStock();
			}
		});
		getActivity().findViewById(R.id.reserveAdjustNew_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scan();
			}
		});
		showStock();
	}

	private int getWarehouse(){
		int checked = vWarehouse.getCheckedRadioButtonId();
		// With no button checked, or the back one checked, the back (main) warehouse is used.
		return checked == R.id.reserveAdjustNew_rreserve ? Ini._WAREHOUSE_RETURN
				: checked == R.id.reserveAdjustNew_freserve ? Ini._WAREHOUSE_SELL : Ini._WAREHOUSE_MAIN;
	}

	private int getBook(){
		// Reads the product's stock in the checked warehouse from the column that
		// Warehouse.getColumn names; with no product the book amount is 0.
		return mProduct == null ? 0 : mProduct.getAsInteger(Warehouse.getColumn(getWarehouse()));
	}

	@Override
	void showStock(){
		boolean returns = getWarehouse() == Ini._WAREHOUSE_RETURN;
		vProdname.setText(mProduct == null ? "" : mProduct.getAsString("pd_prodname"));
		vBook.setText(getString(R.string.reserveAdjustNew_book, getBook()));
		vAmount.setHint(returns ? R.string.stock_amount_hint : R.string.reserveAdjustNew_amount_hint);
		vResale.setVisibility(returns ? View.VISIBLE : View.GONE);
	}

	/**
	 * The error of the form, null when it can be saved. The back and front warehouses take the new
	 * quantity, 0 or more and not the book amount; the returns warehouse a quantity above 0 and up
	 * to its stock.
	 */
	private String check(String amount, String remark){
		boolean returns = getWarehouse() == Ini._WAREHOUSE_RETURN;
		if(mProduct == null){
			return getString(R.string.stock_no_product);
		}else if(!amount.matches("[0-9]{1,9}") || returns && Integer.parseInt(amount) <= 0){
			return getString(returns ? R.string.stock_amount_error : R.string.stock_count_error);
		}else if(returns && Integer.parseInt(amount) > getBook()){
			return getString(R.string.restoreDeliver_short, getBook(), ReserveAdjustList.getWareHouseLists().get(getWarehouse()));
		}else if(!returns && Integer.parseInt(amount) == getBook()){
			return getString(R.string.reserveAdjustNew_same);
		}else if(remark.isEmpty()){
			return getString(R.string.reserveAdjustNew_no_reason);
		}
		return null;
	}

	/**
	 * Saves the adjustment order; its number, or null when it failed.
	 */
	private String save(int amount, String remark){
		Bundle login = UserAuth.getLoginInfo();
		int warehouse = getWarehouse(), book = getBook();
		boolean returns = warehouse == Ini._WAREHOUSE_RETURN;
		// resaleTo is 0 when neither resale button is checked; the returns quantity is then only
		// taken off, not moved.
		int resaleTo = vResale.getCheckedRadioButtonId() == R.id.reserveAdjustNew_resale_front ? Ini._WAREHOUSE_SELL
				: vResale.getCheckedRadioButtonId() == R.id.reserveAdjustNew_resale_back ? Ini._WAREHOUSE_MAIN : 0;
		String orderid = Function.getOrderNo("", 0), now = Function.getDateTime(0, null);
		String prodcode = mProduct.getAsString("pd_prodcode");
		ContentValues cv = ReserveAdjust.getInsertColumn();
		cv.put("ra_merchantid", login.getInt("merchantid"));
		cv.put("ra_storeid", login.getInt("storeid"));
		cv.put("ra_orderid", orderid);
		cv.put("ra_operuser", login.getString("user"));
		cv.put("ra_prodcode", prodcode);
		cv.put("ra_prodname", mProduct.getAsString("pd_prodname"));
		cv.put("ra_unit", mProduct.getAsInteger("pd_unit") == null ? 0 : mProduct.getAsInteger("pd_unit"));
		cv.put("ra_reserve", warehouse);
		cv.put("ra_reserveamount", book);
		// Example: back warehouse with book 10 and new quantity 7 gives a real amount of 7 and a
		// change of -3; returns warehouse with book 5 and quantity 2 gives a real amount of 3 and
		// a change of -2.
		cv.put("ra_realamount", returns ? book - amount : amount);
		cv.put("ra_adjustaccount", returns ? -amount : amount - book);
		cv.put("ra_amount", amount);
		cv.put("ra_issale", returns && resaleTo > 0 ? 1 : 0);
		cv.put("ra_inventoryno", "");
		cv.put("ra_remark", remark);
		cv.put("ra_addtime", now);

		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		boolean result;
		// Everything below runs in one transaction: endTransaction in finally commits only when
		// setTransactionSuccessful was reached, and otherwise rolls back every write made here.
		dh.getDb().beginTransaction();
		try{
			if(returns && resaleTo > 0){
				List<ContentValues> moved = Warehouse.move(dh.getDb(), prodcode, warehouse, resaleTo, amount);
				// Nothing moved counts as failure. Each moved batch gets its own transfer row of
				// type 2 with a new order number, linked to this adjustment through ra_fromid and
				// carrying the batch's purchase number, price, unit and amount.
				result = !moved.isEmpty();
				for(ContentValues batch : moved){
					ContentValues ra = ReserveAllocation.getInsertColumn();
					ra.put("ra_merchantid", login.getInt("merchantid"));
					ra.put("ra_storeid", login.getInt("storeid"));
					ra.put("ra_orderid", Function.getOrderNo("", 0));
					ra.put("ra_fromid", orderid);
					ra.put("ra_type", 2);
					ra.put("ra_operuser", login.getString("user"));
					ra.put("ra_prodcode", prodcode);
					ra.put("ra_prodname", mProduct.getAsString("pd_prodname"));
					ra.put("ra_buyno", batch.getAsString("wh_buyno"));
					ra.put("ra_buyprice", batch.getAsDouble("wh_buyprice"));
					ra.put("ra_unit", batch.getAsInteger("wh_unit"));
					ra.put("ra_reserve", warehouse);
					ra.put("ra_inreserve", resaleTo);
					ra.put("ra_amount", batch.getAsInteger("amount"));
					ra.put("ra_allocationtime", now);
					ra.put("ra_addtime", now);
					// Once one insert fails, result stays false and the && skips the later
					// inserts.
					result = result && ReserveAllocation.insert(dh.getDb(), ra);
				}
			}else{
				ContentValues row = new ContentValues();
				row.put("wh_prodcode", prodcode);
				row.put("wh_prodname", mProduct.getAsString("pd_prodname"));
				row.put("wh_unit", cv.getAsInteger("ra_unit"));
				row.put("wh_merchantid", login.getInt("merchantid"));
				row.put("wh_storeid", login.getInt("storeid"));
				row.put("wh_operuser", login.getString("user"));
				// The back, front and plain take-off cases all pass ra_adjustaccount to
				// Warehouse.adjust: the difference from the book amount, or minus the quantity
				// taken out.
				result = Warehouse.adjust(dh.getDb(), row, warehouse, cv.getAsInteger("ra_adjustaccount"));
			}
			// The order row is inserted only when the stock writes succeeded, and the transaction
			// is marked successful only if this insert succeeds too.
			result = result && ReserveAdjust.insert(dh.getDb(), cv);
			if(result){
				dh.getDb().setTransactionSuccessful();
			}
		}finally{
			dh.getDb().endTransaction();
			DatabaseManager.dbDestory();
		}
		return result ? orderid : null;
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		if(isDestroy) return;
		closeShoftInputMode();
		String amount = vAmount.getText().toString().trim(), remark = vRemark.getText().toString().trim();
		String error = check(amount, remark), orderid = null;
		// save runs only when check passed, so parseInt gets at most nine digits; a null order
		// number from save becomes the save-failed message.
		if(error == null && (orderid = save(Integer.parseInt(amount), remark)) == null){
			error = getString(R.string.stock_save_failed);
		}
		if(error != null){
			prompt(error);
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString(PARAMS_ORDERID, orderid);
		// The order number travels in a bundle under the "bundle" extra; the list itself only
		// checks the result code.
		getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
		onBackClick();
	}

	@Override
	public void onCloseClick() {
		// Closing leaves without setting a result, so the list does not reload.
		onBackClick();
	}
}
