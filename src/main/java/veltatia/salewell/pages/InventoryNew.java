/*
 * Keeps the counted lines in memory and writes all of them in one database transaction when a
 * confirmed submit happens. The product being entered comes from StockProductPage as mProduct and
 * is shown by showStock. addLine moves that product into mLines with its count and clears the
 * entry. Book stock is always read from the selected warehouse's column of the product row, so
 * switching warehouse changes both the entry hint and every listed difference. bindLine is shared
 * with InventoryDetail for drawing rows.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductInventory;
import veltatia.salewell.pages.sql.ProductInventoryDetail;
import veltatia.salewell.pages.sql.ReserveAdjust;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * WindowActivity page: new stocktake entry. One warehouse is counted: each product (code field
 * or scanner) is added with its counted quantity, and the list shows its book stock and the
 * difference; adding a product again replaces its count. Submit, once confirmed, saves the
 * stocktake (ProductInventory and its ProductInventoryDetail lines), sets the stock to the counted
 * quantities and records each change as an adjustment (ReserveAdjust) under the stocktake's
 * number, then returns RESULT_OK with "bundle". Close discards it.
 */
public class InventoryNew extends StockProductPage implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;

	private EditText vCount;
	private TextView vProdname;
	private RadioGroup vWarehouse;
	private ListView vList;
	/**
	 * The counted lines: the product's queryStock row with the count as "count".
	 */
	private List<ContentValues> mLines = new ArrayList<ContentValues>();
	private LineAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.inventory_new, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		searchProduct(R.id.inventoryNew_prodcode);
		vCount = (EditText) getActivity().findViewById(R.id.inventoryNew_count);
		vProdname = (TextView) getActivity().findViewById(R.id.inventoryNew_prodname);
		vWarehouse = (RadioGroup) getActivity().findViewById(R.id.inventoryNew_warehouse);
		vList = (ListView) getActivity().findViewById(R.id.inventoryNew_list);
		// The labels come from warehouse-list entries 1, 2 and 3, in the order of these button
		// ids.
		int[] buttons = {R.id.inventoryNew_reserve, R.id.inventoryNew_freserve, R.id.inventoryNew_rreserve};
		for(int i = 0; i < buttons.length; i++){
			((RadioButton) getActivity().findViewById(buttons[i])).setText(ReserveAdjustList.getWareHouseLists().get(i + 1));
		}
		vWarehouse.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Book amounts depend on the warehouse, so the hint and every listed row are
				// redrawn.
				showStock();
				mAdapter.notifyDataSetChanged();
			}
		});
		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(v.getId() == R.id.inventoryNew_scan){
					scan();
				}else{
					addLine();
				}
			}
		};
		getActivity().findViewById(R.id.inventoryNew_scan).setOnClickListener(clicks);
		getActivity().findViewById(R.id.inventoryNew_add).setOnClickListener(clicks);
		// The warehouse listener above calls notifyDataSetChanged on mAdapter, so the adapter is
		// created here before the page takes any input.
		mAdapter = new LineAdapter();
		vList.setAdapter(mAdapter);
		showStock();
	}

	private int getWarehouse(){
		// When nothing is checked, or when the first button is checked, the count is taken against
		// the main warehouse.
		int checked = vWarehouse.getCheckedRadioButtonId();
		return checked == R.id.inventoryNew_rreserve ? Ini._WAREHOUSE_RETURN
				: checked == R.id.inventoryNew_freserve ? Ini._WAREHOUSE_SELL : Ini._WAREHOUSE_MAIN;
	}

	private int getBook(ContentValues product){
		// Reads the product row's stock column for the selected warehouse; for example, with the
		// third button checked this is the return warehouse's column.
		return product.getAsInteger(Warehouse.getColumn(getWarehouse()));
	}

	@Override
	void showStock(){
		vProdname.setText(mProduct == null ? "" : getString(R.string.inventoryNew_book, mProduct.getAsString("pd_prodname"), getBook(mProduct)));
	}

	/**
	 * Adds the product with its count, or replaces the count of a product already listed.
	 */
	private void addLine(){
		String count = vCount.getText().toString().trim();
		if(mProduct == null){
			prompt(getString(R.string.stock_no_product));
			return;
		}else if(!count.matches("[0-9]{1,9}")){
			prompt(getString(R.string.stock_count_error));
			return;
		}
		// The loop runs backwards so that removing an entry does not shift the entries still to be
		// checked. Any earlier line with the same product code is dropped, so the new count
		// replaces it.
		for(int i = mLines.size() - 1; i >= 0; i--){
			if(mLines.get(i).getAsString("pd_prodcode").equals(mProduct.getAsString("pd_prodcode"))){
				mLines.remove(i);
			}
		}
		// The product row itself is stored with the count added as a column. mProduct is then
		// cleared, so the next entry starts from a new lookup.
		mProduct.put("count", Integer.parseInt(count));
		mLines.add(mProduct);
		mProduct = null;
		mASP.setTextNoWather("", false);
		vCount.setText("");
		showStock();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Saves the stocktake and sets the stock; its number, or null when it failed.
	 */
	private String save(){
		Bundle login = UserAuth.getLoginInfo();
		int warehouse = getWarehouse(), diffs = 0;
		// One stocktake number and one timestamp are shared by the header, every detail line and
		// every adjustment, and InventoryDetail uses that number to find them again.
		String inventoryno = Function.getOrderNo("", 0), now = Function.getDateTime(0, null);
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		boolean result = true;
		// All inserts and stock changes happen in one transaction, which is marked successful only
		// when every step returned true, so a failure rolls all of them back.
		dh.getDb().beginTransaction();
		try{
			for(ContentValues line : mLines){
				int book = getBook(line), real = line.getAsInteger("count");
				// Signed sum over the lines: for example, book 10 counted 8 and book 3 counted 5
				// give -2 + 2 = 0.
				diffs += real - book;
				ContentValues ie = ProductInventoryDetail.getInsertColumn();
				ie.put("ie_merchantid", login.getInt("merchantid"));
				ie.put("ie_storeid", login.getInt("storeid"));
				ie.put("ie_inventoryno", inventoryno);
				ie.put("ie_prodcode", line.getAsString("pd_prodcode"));
				ie.put("ie_prodname", line.getAsString("pd_prodname"));
				ie.put("ie_unit", line.getAsInteger("pd_unit") == null ? 0 : line.getAsInteger("pd_unit"));
				ie.put("ie_bookamount", book);
				ie.put("ie_realamount", real);
				// The result && step short-circuits, so after the first failure no further insert
				// or adjustment runs, although the loop itself keeps going.
				result = result && ProductInventoryDetail.insert(dh.getDb(), ie);
				// A line whose count equals its book amount gets only a detail row, with no stock
				// change and no adjustment record.
				if(real == book) continue;
				ContentValues row = new ContentValues();
				row.put("wh_prodcode", line.getAsString("pd_prodcode"));
				row.put("wh_prodname", line.getAsString("pd_prodname"));
				row.put("wh_unit", ie.getAsInteger("ie_unit"));
				row.put("wh_merchantid", login.getInt("merchantid"));
				row.put("wh_storeid", login.getInt("storeid"));
				row.put("wh_operuser", login.getString("user"));
				// Moves the selected warehouse's stock by the signed difference. For example, book
				// 10 counted 7 subtracts 3, which leaves the stock equal to the count.
				result = result && Warehouse.adjust(dh.getDb(), row, warehouse, real - book);
				ContentValues ra = ReserveAdjust.getInsertColumn();
				ra.put("ra_merchantid", login.getInt("merchantid"));
				ra.put("ra_storeid", login.getInt("storeid"));
				// Each adjustment gets its own order number, separate from the stocktake number
				// that is stored in ra_inventoryno.
				ra.put("ra_orderid", Function.getOrderNo("", 0));
				ra.put("ra_operuser", login.getString("user"));
				ra.put("ra_prodcode", line.getAsString("pd_prodcode"));
				ra.put("ra_prodname", line.getAsString("pd_prodname"));
				ra.put("ra_unit", ie.getAsInteger("ie_unit"));
				ra.put("ra_reserve", warehouse);
				ra.put("ra_reserveamount", book);
				ra.put("ra_realamount", real);
				ra.put("ra_adjustaccount", real - book);
				ra.put("ra_amount", real);
				ra.put("ra_issale", 0);
				ra.put("ra_inventoryno", inventoryno);
				ra.put("ra_remark", getString(R.string.inventoryNew_remark, inventoryno));
				ra.put("ra_addtime", now);
				result = result && ReserveAdjust.insert(dh.getDb(), ra);
			}
			ContentValues iv = ProductInventory.getInsertColumn();
			iv.put("iv_merchantid", login.getInt("merchantid"));
			iv.put("iv_storeid", login.getInt("storeid"));
			iv.put("iv_inventoryno", inventoryno);
			iv.put("iv_operuser", login.getString("user"));
			iv.put("iv_reserve", warehouse);
			// This counts lines, and addLine keeps the lines unique per product code.
			iv.put("iv_prodcount", mLines.size());
			iv.put("iv_diffamount", diffs);
			iv.put("iv_addtime", now);
			result = result && ProductInventory.insert(dh.getDb(), iv);
			if(result){
				dh.getDb().setTransactionSuccessful();
			}
		}finally{
			// endTransaction runs even if a step throws, and it commits only when the transaction
			// was marked successful. The database is released in every case.
			dh.getDb().endTransaction();
			DatabaseManager.dbDestory();
		}
		return result ? inventoryno : null;
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		if(isDestroy) return;
		closeShoftInputMode();
		if(mLines.isEmpty()){
			prompt(getString(R.string.inventoryNew_empty));
			return;
		}
		// The save runs only from the prompt's confirm button, and the prompt text gives the line
		// count and the warehouse name. Cancel keeps the lines so they can be edited further.
		mPrompt = new Prompt(getActivity(), vProdcode).setSureButton(getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String inventoryno = save();
				// The transaction was rolled back, so the lines remain and the user can submit
				// again.
				if(inventoryno == null){
					prompt(getString(R.string.stock_save_failed));
					return;
				}
				Bundle bundle = new Bundle();
				// The new number is returned under InventoryDetail's key, which is the same key
				// InventoryDetail reads from its arguments.
				bundle.putString(InventoryDetail.PARAMS_INVENTORYNO, inventoryno);
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
				onBackClick();
			}
		}).setCloseButton(getString(R.string.cancel), null)
				.setText(getString(R.string.inventoryNew_confirm, mLines.size(), ReserveAdjustList.getWareHouseLists().get(getWarehouse()))).show();
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	/**
	 * Fills an inventory_item row: the product, its book and counted amounts and the difference,
	 * red when stock is missing.
	 */
	static void bindLine(Context ctx, View row, String prodcode, String prodname, int book, int real){
		((TextView) row.findViewById(R.id.inventoryItem_prodcode)).setText(prodcode);
		((TextView) row.findViewById(R.id.inventoryItem_prodname)).setText(prodname);
		((TextView) row.findViewById(R.id.inventoryItem_book)).setText(ctx.getString(R.string.inventoryItem_book, book));
		((TextView) row.findViewById(R.id.inventoryItem_real)).setText(ctx.getString(R.string.inventoryItem_real, real));
		TextView diff = (TextView) row.findViewById(R.id.inventoryItem_diff);
		diff.setText(ReserveInventory.getDiffText(real - book));
		// The difference is shown in red only when the count is below the book amount; an equal
		// count or a surplus uses the normal theme colour.
		diff.setTextColor(ctx.getResources().getColor(real < book ? R.color.text_theme_red : R.color.text_theme));
	}

	private class LineAdapter extends BaseAdapter {
		public int getCount() {
			return mLines.size();
		}

		public Object getItem(int position) {
			return mLines.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.inventory_item, parent, false);
			}
			ContentValues line = mLines.get(position);
			// The book amount here is read live from the selected warehouse, unlike
			// InventoryDetail, which shows the saved amount.
			bindLine(getActivity(), convertView, line.getAsString("pd_prodcode"), line.getAsString("pd_prodname"), getBook(line), line.getAsInteger("count"));
			return convertView;
		}
	}
}
