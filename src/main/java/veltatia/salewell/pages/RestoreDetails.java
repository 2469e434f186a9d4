/*
 * Fills a read-only page with one product's stock row from WarehouseJoinProductDetail, its
 * category, its unit text and its most recent sales. Every database read happens in
 * onActivityCreated before dbDestory releases the database, and the views are then filled from the
 * fetched values alone. When there is no code or no stock row, the window closes at once.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductType;
import veltatia.salewell.pages.sql.WarehouseJoinProductDetail;

/**
 * The stock of one product.
 * WindowActivity page, read only: the product, its unit, category and style / color / size, its
 * stock in each warehouse and in all, the cost and tag value of that stock, what was sold of it
 * and its last sales. Only the close button shows.
 */
public class RestoreDetails extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static int PAGE_WIDTH = 615;
	public static final String PARAMS_PRODCODE = "veltatia.salewell.pages.RestoreDetails.PRODCODE";
	private static final int RECENT_SALES = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.restore_details, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		String prodcode = getArguments() == null ? null : getArguments().getString(PARAMS_PRODCODE);
		DatabaseHelper dh = DatabaseManager.getInstance(getActivity());
		// Without a product code nothing is queried, and the window closes as if no stock had been
		// found.
		List<ContentValues> stock = prodcode == null ? null : WarehouseJoinProductDetail.queryStock(dh.getDb(), prodcode);
		if(stock == null || stock.isEmpty()){
			// The database is released before finishing, as it is on the normal path.
			DatabaseManager.dbDestory();
			getActivity().finish();
			return;
		}
		// Only the first row is shown.
		ContentValues cv = stock.get(0);
		// Runs while the database is still open; the unit text is read later through
		// CheapType.queryUnitStrs.
		CheapType.queryUnit(dh.getDb());
		// A missing category id, like a missing unit id below, falls back to 0.
		List<ContentValues> type = ProductType.queryById(dh.getDb(), cv.getAsInteger("pd_prodtype") == null ? 0 : cv.getAsInteger("pd_prodtype"));
		// At most RECENT_SALES rows are requested.
		List<ContentValues> sales = ProductSellOrderDetail.queryByProdcode(dh.getDb(), prodcode, RECENT_SALES);
		DatabaseManager.dbDestory();

		setText(R.id.restoreDetails_prodcode, cv.getAsString("pd_prodcode"));
		setText(R.id.restoreDetails_prodname, cv.getAsString("pd_prodname"));
		setText(R.id.restoreDetails_unit, getString(R.string.restoreDetails_unit, CheapType.queryUnitStrs(cv.getAsInteger("pd_unit") == null ? 0 : cv.getAsInteger("pd_unit"))));
		// An unknown category leaves the name blank.
		setText(R.id.restoreDetails_category, getString(R.string.restoreDetails_category, type.isEmpty() ? "" : type.get(0).getAsString("pt_name")));
		// These use RestoreList.getColumnValue, so a key formats its value the same way here and
		// in the list's columns; style, color and size read the bc_name columns.
		setText(R.id.restoreDetails_attr, getString(R.string.restoreDetails_attr, RestoreList.getColumnValue(cv, "style"),
				RestoreList.getColumnValue(cv, "color"), RestoreList.getColumnValue(cv, "size")));
		SparseArray<String> names = ReserveAdjustList.getWareHouseLists();
		// Each warehouse's name is looked up by its id and paired with its own stock column:
		// wh_reserve for MAIN, wh_freserve for SELL and wh_rreserve for RETURN.
		setText(R.id.restoreDetails_reserve, getString(R.string.restoreDetails_amount, names.get(Ini._WAREHOUSE_MAIN), cv.getAsInteger("wh_reserve")));
		setText(R.id.restoreDetails_freserve, getString(R.string.restoreDetails_amount, names.get(Ini._WAREHOUSE_SELL), cv.getAsInteger("wh_freserve")));
		setText(R.id.restoreDetails_rreserve, getString(R.string.restoreDetails_amount, names.get(Ini._WAREHOUSE_RETURN), cv.getAsInteger("wh_rreserve")));
		setText(R.id.restoreDetails_total, getString(R.string.restoreDetails_total, cv.getAsInteger("wh_amount")));
		setText(R.id.restoreDetails_value, getString(R.string.restoreDetails_value, RestoreList.getColumnValue(cv, "takeMoney"),
				RestoreList.getColumnValue(cv, "orignalMoney")));
		setText(R.id.restoreDetails_sales, getString(R.string.restoreDetails_sales, RestoreList.getColumnValue(cv, "saleNumber"),
				RestoreList.getColumnValue(cv, "saleMoney")));
		StringBuilder recent = new StringBuilder();
		for(ContentValues sale : sales){
			// Each sale gives one line of time, "x" with the amount, then the paid price; line
			// breaks go only between entries, so two sales give two lines and no trailing break.
			recent.append(recent.length() == 0 ? "" : "\n").append(sale.getAsString("sd_addtime")).append("  x")
					.append(Function.getFormatAmount(sale.getAsDouble("sd_sellamount"))).append("  ")
					.append(Function.getFormatPrice("" + sale.getAsDouble("sd_paidprice")));
		}
		setText(R.id.restoreDetails_recent, recent.toString());
		onTitle();
	}

	/**
	 * Null values are turned into empty text.
	 */
	private void setText(int id, String text){
		((TextView) getActivity().findViewById(id)).setText(text == null ? "" : text);
	}

	/**
	 * Closes the window with the slide-out animation, and the close button ends the same way.
	 */
	@Override
	public void onBackClick() {
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public void onTitle() {
		if(!isDestroy){
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(R.string.restoreDetails_title);
		}
	}
}
