/*
 * Turns a typed amount into a return of one line of the order held in Returns.Data, whose entry 0
 * is the order header and whose later entries are its lines. mLeft, computed once by returnable
 * when the page opens, caps the amount, and refund prices it from the line's paid price scaled to
 * the order total. Confirming runs amounts, then a confirmation prompt, then submit, which calls
 * record on a worker thread. record writes the return order, its lines, the stock and the movement
 * records in one transaction. The static record, returnable and refund take arrays with one entry
 * per Returns.Data index.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.NewsService;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ReserveAllocation;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * Returns one line of the sales order that Returns loaded (Returns.Data, index 0 the header): the
 * amount to return, up to what is left of it, and its refund. Confirming records a return order,
 * puts the goods back into the returned stock, opens the cash drawer and closes the window with
 * RESULT_OK. ReturnsProductAll returns every line the same way.
 */
public class ReturnsProduct extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "ReturnsProduct";
	public static final String PARAMS_POSITION = "veltatia.salewell.pages.ReturnsProduct.PARAMS_PARAMS_PRODUCT_POSITION";
	public static int PAGE_WIDTH = 615;

	/**
	 * The sale's order number, taken from Returns.PARAMS_ORDERID; returns are recorded against it.
	 */
	protected String mOrderid;
	/** What is left to return of each line, by Returns.Data index. */
	protected double[] mLeft;
	/**
	 * The view that prompts and the loading dialog are anchored to, which here is the count field.
	 */
	protected View vAnchor;
	private int mPosition;
	private EditText vCount;
	private TextView vFee;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.returns_product, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		mOrderid = getArguments().getString(Returns.PARAMS_ORDERID);
		mPosition = getArguments().getInt(PARAMS_POSITION);
		// Read once while the page opens, with the database released straight after.
		mLeft = returnable(DatabaseManager.getInstance(getActivity()).getDb(), mOrderid);
		DatabaseManager.dbDestory();
		initView();
		onTitle();
	}

	protected void initView() {
		ContentValues line = Returns.Data.get(mPosition);
		vAnchor = vCount = (EditText) getActivity().findViewById(R.id.returnsProduct_count);
		vFee = (TextView) getActivity().findViewById(R.id.returnsProduct_fee);
		((TextView) getActivity().findViewById(R.id.returnsProduct_prodname)).setText(line.getAsString("sd_prodname"));
		((TextView) getActivity().findViewById(R.id.returnsProduct_prodcode)).setText(line.getAsString("sd_prodcode"));
		((TextView) getActivity().findViewById(R.id.returnsProduct_sold)).setText(getString(R.string.returnsProduct_sold,
				Function.getFormatAmount(line.getAsDouble("sd_amount")), Function.getFormatAmount(mLeft[mPosition])));
		vCount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String count = s.toString().trim();
				// The fee follows every edit, and text that is not a valid amount shows 0.
				vFee.setText(getString(R.string.tv_money_sign) + " "
						+ formatDouble(ValidData.validAmount(count) ? refund(mPosition, Double.valueOf(count)) : 0));
			}
		});
		// Prefilled with everything left to return, which fires the watcher above so the fee for a
		// full return shows at once.
		vCount.setText(Function.getFormatAmount(mLeft[mPosition]));
	}

	/**
	 * The amount to return of each line by Returns.Data index, or null after saying what is wrong.
	 */
	protected double[] amounts() {
		String count = vCount.getText().toString().trim();
		if (!ValidData.validAmount(count) || Double.valueOf(count) <= 0) {
			showPrompt("请输入退货数量");
			return null;
		}
		// With 2 left and 3 typed, the prompt names 2 as the most that can be returned.
		if (Double.valueOf(count) > mLeft[mPosition]) {
			showPrompt("最大可退数量：" + Function.getFormatAmount(mLeft[mPosition]));
			return null;
		}
		// Every other index stays 0, which record skips.
		double[] amounts = new double[mLeft.length];
		amounts[mPosition] = Double.valueOf(count);
		return amounts;
	}

	protected void showPrompt(String mesg) {
		mPrompt = new Prompt(getActivity(), vAnchor).setSureButton(getString(R.string.confirm), null).setText(mesg).show();
	}

	/**
	 * What is left to return of each line of the loaded order: its amount less the returns and
	 * exchanges of its product already recorded against the order, used up line by line.
	 */
	static double[] returnable(SQLiteDatabase db, String orderid) {
		// Index 0 is the header and stays 0.
		double[] left = new double[Returns.Data.size()];
		Map<String, Double> returned = new HashMap<String, Double>();
		for (int i = 1; i < left.length; i++) {
			String code = Returns.Data.get(i).getAsString("sd_prodcode");
			// Each product's recorded returns are summed once and then handed out to its lines in
			// order.
			if (!returned.containsKey(code)) {
				double amount = 0;
				for (ContentValues ra : ReserveAllocation.queryReturns(db, orderid, code)) {
					amount += ra.getAsDouble("ra_amount");
				}
				returned.put(code, amount);
			}
			double sold = Returns.Data.get(i).getAsDouble("sd_amount");
			// For two lines of the same product sold 2 and 3 with 4 returned, the first line takes
			// 2 and has 0 left, and the second takes the other 2 and has 1 left.
			double taken = Math.min(sold, returned.get(code));
			returned.put(code, returned.get(code) - taken);
			left[i] = DoubleMethod.sub(sold, taken);
		}
		return left;
	}

	/**
	 * The refund of an amount of a line: its paid price, scaled by what the order's total took in
	 * against its lines (order discounts), e.g. a 12.00 line of an order paid 10.80 refunds 10.80.
	 */
	static double refund(int position, double amount) {
		double lines = 0;
		// Sums paid price times amount over all lines, skipping the header at 0.
		for (int i = 1; i < Returns.Data.size(); i++) {
			lines += Returns.Data.get(i).getAsDouble("sd_paidprice") * Returns.Data.get(i).getAsDouble("sd_amount");
		}
		double paid = Returns.Data.get(position).getAsDouble("sd_paidprice");
		// When the line total is 0, the line's own price is used unscaled.
		if (lines > 0) {
			// For lines of 10 × 1 and 20 × 1 (30 in all) in an order totalling 27, the 10 line
			// refunds 9 each, so an amount of 2 gives 18.00.
			paid = paid * Returns.Data.get(0).getAsDouble("so_totalprice") / lines;
		}
		return DoubleMethod.round(paid * amount, 2);
	}

	/**
	 * Records one return order of the given amounts in one transaction: a line for each, the goods
	 * back into the returned stock of the batch the sale took them from (the product's first batch
	 * when the sale names none) with a movement record against the order, the order itself, and
	 * the sale's state once nothing of it is left to return. Returns the refund, or -1 when a write
	 * failed and nothing was kept.
	 */
	static double record(Context context, String orderid, double[] amounts) {
		Bundle login = UserAuth.getLoginInfo();
		// One number serves the return order and its lines, while each movement record below gets
		// its own.
		String returnid = Function.getOrderNo("", 0);
		DatabaseHelper dh = DatabaseManager.getInstance(context);
		SQLiteDatabase db = dh.getDb();
		ContentValues order = ProductSellOrder.getInsertContentValues();
		double refund = 0, cost = 0, sell = 0, count = 0;
		boolean result = true;
		db.beginTransaction();
		// The loop stops at the first failed write and skips amounts of 0 or less.
		for (int i = 1; result && i < amounts.length; i++) {
			if (amounts[i] <= 0) {
				continue;
			}
			ContentValues line = Returns.Data.get(i);
			String code = line.getAsString("sd_prodcode");
			String buyno = "";
			// Takes the first non-null batch number among the sale's rows for this product; if
			// there is none, it stays empty.
			for (ContentValues sold : ProductSellOrderDetail.queryByCostpriceAsc(db, orderid, code)) {
				if (buyno.length() == 0 && sold.getAsString("sd_buyno") != null) {
					buyno = sold.getAsString("sd_buyno");
				}
			}
			// wh_buyno = ? DESC puts the sale's batch first; without that batch, the lowest batch
			// number and then the lowest id is taken.
			Cursor c = db.rawQuery("SELECT * FROM " + Warehouse.getTableName() + " WHERE wh_prodcode = ?"
					+ " ORDER BY wh_buyno = ? DESC, wh_buyno, wh_id LIMIT 1", new String[] { code, buyno });
			ContentValues ware = c.moveToFirst() ? Warehouse.getContentValues(c) : null;
			c.close();
			if (ware == null) {
				// The product has no stock here yet: the goods come back as a new batch at the line's cost.
				ware = new ContentValues();
				ware.put("wh_merchantid", login.getInt("merchantid"));
				ware.put("wh_storeid", login.getInt("storeid"));
				ware.put("wh_prodcode", code);
				ware.put("wh_prodname", line.getAsString("sd_prodname"));
				ware.put("wh_buyno", buyno);
				ware.put("wh_buyprice", line.getAsDouble("sd_costprice"));
				ware.put("wh_reserve", 0);
				ware.put("wh_freserve", 0);
				ware.put("wh_rreserve", 0);
				ware.put("wh_unit", line.getAsInteger("sd_unit"));
				ware.put("wh_operuser", login.getString("user"));
				ware.put("wh_valid", 1);
				ware.put("wh_addtime", Function.getDateTime());
				ware.put("wh_freshtime", Function.getDateTime());
				if (!Warehouse.insert(db, ware)) {
					result = false;
					break;
				}
			}
			// From here on, the batch actually found or created names the stock row, the line and
			// the record.
			buyno = ware.getAsString("wh_buyno");
			double buyprice = ware.getAsDouble("wh_buyprice") == null ? 0 : ware.getAsDouble("wh_buyprice");
			ContentValues stock = new ContentValues();
			// Only the returned stock grows: for example, 1 already there plus 2 returned writes
			// 3.
			stock.put("wh_rreserve", DoubleMethod.add(ware.getAsDouble("wh_rreserve") == null ? 0 : ware.getAsDouble("wh_rreserve"), amounts[i]));
			ContentValues detail = ProductSellOrderDetail.getInsertContentValues();
			detail.put("sd_orderid", returnid);
			detail.put("sd_state", Config._ORDER_STATE_SUCCESS);
			for (String k : new String[] { "sd_prodname", "sd_prodcode", "sd_prodsn", "sd_unit", "sd_sellprice", "sd_discount" }) {
				detail.put(k, line.getAsString(k));
			}
			detail.put("sd_buyno", buyno);
			detail.put("sd_costprice", buyprice);
			// The line's paid price is the refund of one unit, while sd_sellamount holds the
			// returned amount.
			detail.put("sd_paidprice", refund(i, 1));
			detail.put("sd_sellamount", amounts[i]);
			ContentValues ra = ReserveAllocation.getInsertColumn();
			ra.put("ra_merchantid", login.getInt("merchantid"));
			ra.put("ra_storeid", login.getInt("storeid"));
			ra.put("ra_orderid", Function.getOrderNo("", 0));
			ra.put("ra_fromid", orderid);
			// Type 3 goes into the returns warehouse from no source warehouse (0) and points back
			// at the sale through ra_fromid.
			ra.put("ra_type", 3);
			ra.put("ra_operuser", login.getString("user"));
			ra.put("ra_prodname", line.getAsString("sd_prodname"));
			ra.put("ra_prodcode", code);
			ra.put("ra_buyno", buyno);
			ra.put("ra_unit", line.getAsInteger("sd_unit"));
			ra.put("ra_buyprice", buyprice);
			ra.put("ra_reserve", 0);
			ra.put("ra_inreserve", Ini._WAREHOUSE_RETURN);
			ra.put("ra_amount", amounts[i]);
			ra.put("ra_allocationtime", Function.getDateTime());
			ra.put("ra_addtime", Function.getDateTime());
			// All three writes must succeed, and after a failure the && skips the later ones.
			result = Warehouse.update(db, stock, null, code, buyno) && ProductSellOrderDetail.insert(db, detail)
					&& ReserveAllocation.insert(db, ra);
			// The totals grow even for a failed line, but a false result means they are never
			// written.
			refund = DoubleMethod.add(refund, refund(i, amounts[i]));
			cost = DoubleMethod.add(cost, DoubleMethod.mul(buyprice, amounts[i]));
			sell = DoubleMethod.add(sell, DoubleMethod.mul(line.getAsDouble("sd_sellprice"), amounts[i]));
			count = DoubleMethod.add(count, amounts[i]);
			// The order's title is the name of the first returned line.
			if (order.getAsString("so_title").length() == 0) {
				order.put("so_title", line.getAsString("sd_prodname"));
			}
		}
		if (result) {
			order.put("so_orderid", returnid);
			order.put("so_ordertype", ProductSellOrder.VALUE_ORDERTYPE_RETURNS);
			order.put("so_state", Config._ORDER_STATE_SUCCESS);
			order.put("so_costprice", DoubleMethod.round(cost, 2));
			// Paid and total both equal the refund, and the pay and success times copy the add
			// time already on the order.
			order.put("so_paidprice", refund);
			order.put("so_totalprice", refund);
			order.put("so_sellprice", DoubleMethod.round(sell, 2));
			order.put("so_sellamount", count);
			order.put("so_paytime", order.getAsString("so_addtime"));
			order.put("so_suctime", order.getAsString("so_addtime"));
			result = ProductSellOrder.insert(db, order);
		}
		if (result) {
			double left = 0;
			// Runs inside the same transaction, so the records just written count against what is
			// left.
			for (double l : returnable(db, orderid)) {
				left += l;
			}
			// Once no line has anything left, the sale and all its lines are marked refunded.
			if (left <= 0) {
				ContentValues state = new ContentValues();
				state.put("so_state", Config._ORDER_STATE_REFUND);
				ProductSellOrder.updateByOrderid(db, state, orderid);
				state = new ContentValues();
				state.put("sd_state", Config._ORDER_STATE_REFUND);
				ProductSellOrderDetail.updateByOrderid(db, state, orderid);
			}
			// Committed only when every write of the return succeeded; otherwise endTransaction
			// drops them all.
			db.setTransactionSuccessful();
		}
		db.endTransaction();
		DatabaseManager.dbDestory();
		// -1 marks failure, and a refund of 0 still counts as success.
		return result ? refund : -1;
	}

	private void submit(final double[] amounts) {
		mLoading = new Loading(getActivity(), vAnchor).setText("正在处理").show();
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The database work runs off the UI thread while the loading dialog shows.
				final double refund = record(activity, mOrderid, amounts);
				if (refund >= 0) {
					PrinterSalesTicket printer = PrinterSalesTicket.getInstance(activity.getApplicationContext(), "");
					// The refund is paid out of the cash drawer.
					if (refund > 0 && printer.connectPrinter(UserAuth.getPrinterReset())) {
						printer.operMoneyBox();
					}
					// Other pages are told of the new order only after a successful record.
					activity.sendBroadcast(new Intent(NewsService.ACTION_ORDER));
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The page may have closed while the return ran, in which case nothing is
						// shown.
						if (isDestroy) {
							return;
						}
						removeLoading();
						if (refund < 0) {
							showPrompt("退货失败");
							return;
						}
						mPrompt = new Prompt(getActivity(), vAnchor).setSureButton(getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// RESULT_OK is set only after the user confirms the finished
								// return.
								getActivity().setResult(Activity.RESULT_OK, new Intent());
								getActivity().finish();
								getActivity().overridePendingTransition(0, R.anim.goout_right);
							}
						}).setText("退货完成，退款：" + getString(R.string.tv_money_sign) + " " + formatDouble(refund)).show();
					}
				});
			}
		}).start();
	}

	@Override
	public void onBackClick() {
		// The page to go back to is read from the arguments under the WindowActivity class key;
		// when there is none or it is empty, the window closes.
		String back = getArguments() != null
				? getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY") : null;
		if (back == null || back.equals("")) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			window.showFragment(window.getFragment(back), true, getClassName());
		}
	}

	@Override
	public void onConfirmClick() {
		// The confirm button behaves the same as finish.
		onFinishClick();
	}

	@Override
	public void onFinishClick() {
		if (isDestroy) {
			return;
		}
		closeShoftInputMode();
		// amounts has already shown a prompt when it returns null.
		final double[] amounts = amounts();
		if (amounts == null) {
			return;
		}
		// The return is written only after this second confirmation.
		mPrompt = new Prompt(getActivity(), vAnchor).setSureButton(getString(R.string.confirm), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit(amounts);
			}
		}).setCloseButton(getString(R.string.close), null).setText("请确认是否要退货").show();
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(R.string.changing_back);
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}
}
