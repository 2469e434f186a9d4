/*
 * Draws SaleCenter's cart from the SaleClass given to it and turns taps into edits of that cart
 * followed by listener calls. setSaleClass and the listener must both be set before the bottom
 * buttons act, and line taps call the listener directly. Each draw rebuilds every line from
 * getShopping and getMaterialData, whose SparseArray is keyed by line index, so removing a line
 * renumbers the materials after it. pauseOrder writes the cart to three tables in one transaction,
 * and takeUpOrder reads them back, rebuilding lines from the current product rows and then
 * cancelling the held order.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.SaleClass;
import veltatia.salewell.pages.sql.MertailSellOrderDetail;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;

/**
 * The cart panel of SaleCenter: each product line with the materials added to it, quantity - and
 * +, the quantity (request 14) or the line's unit price (request 15) typed in InputNumber,
 * removing a line, the selected line (which takes the materials) and the total. Cancel empties the
 * cart; hold keeps it as a held order (so_state 1) under the current order number and take-up
 * brings one back from PendingOrder (request 13). Every change goes to SaleCenter through the
 * listener, which refreshes the totals and calls onAccountChange, where the panel is drawn again.
 */
public class SaleCenterShoppingCar {
	public static final int REQUEST_PENDING_ORDER = 13;
	public static final int REQUEST_INPUT_NUMBER = 14;
	public static final int REQUEST_INPUT_PRICE = 15;

	public interface SaleCenterShoppingCarListener {
		public void onRemoveProduct(String prodcode, String prodsn);

		public void onRemoveMaterial(int groupIndex, int key, String code, String sn);

		public void onSubProductAmount(String prodcode, String prodsn, double amount);

		public void onAddProductAmount(String prodcode, String prodsn, double amount);

		public void onSubMaterialAmount(int groupIndex, int key, String code, String sn, double amount);

		public void onAddMaterialAmount(int groupIndex, int key, String code, String sn, double amount);

		public void onCancelSale();

		public void onSelectedItemChange(int selected);
	}

	private Activity mActivity;
	private SaleClass mSaleClass;
	private SaleCenterShoppingCarListener mListener;
	private LinearLayout vList;
	private ScrollView vScroll;
	private TextView vTotal;
	/**
	 * Index of the highlighted line, -1 for none; SaleCenter hears of a change through
	 * onSelectedItemChange.
	 */
	private int mSelected = -1;
	/**
	 * Set by SaleCenter and used once by the next draw, which clears it.
	 */
	private boolean mScrollToBottom;

	public SaleCenterShoppingCar(Activity activity) {
		mActivity = activity;
		vList = (LinearLayout) activity.findViewById(R.id.saleCenter_shoppingCar_list);
		vScroll = (ScrollView) activity.findViewById(R.id.saleCenter_shoppingCar_scroll);
		vTotal = (TextView) activity.findViewById(R.id.saleCenter_shoppingCar_total);
		View.OnClickListener clicks = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps do nothing until both the cart and the listener are set.
				if (mSaleClass == null || mListener == null) {
					return;
				}
				switch (v.getId()) {
				case R.id.saleCenter_shoppingCar_cancel:
					clear();
					mListener.onCancelSale();
					break;
				case R.id.saleCenter_shoppingCar_pause:
					pauseOrder();
					break;
				case R.id.saleCenter_shoppingCar_takeup:
					goPendingOrder();
					break;
				}
			}
		};
		activity.findViewById(R.id.saleCenter_shoppingCar_cancel).setOnClickListener(clicks);
		activity.findViewById(R.id.saleCenter_shoppingCar_pause).setOnClickListener(clicks);
		activity.findViewById(R.id.saleCenter_shoppingCar_takeup).setOnClickListener(clicks);
		// The total shows "--" until the first onAccountChange.
		vTotal.setText(activity.getString(R.string.saleCenter_total, "--"));
	}

	public void setSaleCenterShoppingCarListener(SaleCenterShoppingCarListener listener) {
		mListener = listener;
	}

	public void setSaleClass(SaleClass saleClass) {
		mSaleClass = saleClass;
	}

	/** The totals changed: the panel is drawn again from the cart. */
	public void onAccountChange(double account, Boolean isCancelSale) {
		// A cancelled sale shows "--" rather than a zero total.
		vTotal.setText(mActivity.getString(R.string.saleCenter_total, isCancelSale ? "--" : Function.getFormatPrice("" + account)));
		draw();
	}

	/** A paid sale empties the cart for the next one. */
	public void onAccountFinish(Boolean result, String mesg) {
		// A failed payment leaves the cart as it was.
		if (result && mListener != null) {
			clear();
			mListener.onCancelSale();
		}
	}

	public void setSelectedTag(int groupIndex) {
		mSelected = groupIndex;
	}

	public void setScrollToBottom(Boolean scroll) {
		mScrollToBottom = scroll;
	}

	/** Empties the lines, their materials and the member. */
	private void clear() {
		// Lines and materials are emptied under the same lock removeProduct and takeUpOrder take,
		// so code holding it sees both emptied or neither.
		synchronized (mSaleClass) {
			mSaleClass.getShopping().clear();
			mSaleClass.getMaterialData().clear();
		}
		mSaleClass.clearMemberDiscount();
		mSelected = -1;
	}

	private static double amount(ContentValues cv, String key) {
		Double d = cv.getAsDouble(key);
		// A missing key reads as 0.
		return d == null ? 0 : d;
	}

	private void draw() {
		// Every draw starts from nothing, and the handlers of each line capture the index it has
		// in this pass.
		vList.removeAllViews();
		if (mSaleClass == null) {
			return;
		}
		List<ContentValues> shopping = mSaleClass.getShopping();
		for (int i = 0; i < shopping.size(); i++) {
			final int index = i;
			final ContentValues p = shopping.get(i);
			final double price = listPrice(p);
			// The unit price shown is the list price times authdiscount when one was set:
			// sellprice 10, discount 0.9 and authdiscount 0.5 give 10 × 0.9 × 0.5 = 4.5.
			View line = addLine(vList, p.getAsString("pd_prodname"), p.containsKey("authdiscount") ? DoubleMethod.mul(price, amount(p, "authdiscount")) : price,
					"pd_amount", p, new LineClicks() {
						@Override
						void onRemove() {
							// The line is removed first, so its materials are already renumbered
							// when the listener is called.
							removeProduct(index);
							mListener.onRemoveProduct(p.getAsString("pd_prodcode"), p.getAsString("pd_prodsn"));
						}

						@Override
						void onAmount(double add) {
							if (add > 0) {
								// addLine has already written the new amount, so the listener gets
								// the amount after the step: 2 becomes 3 and 3 is passed.
								mListener.onAddProductAmount(p.getAsString("pd_prodcode"), p.getAsString("pd_prodsn"), amount(p, "pd_amount"));
							} else {
								mListener.onSubProductAmount(p.getAsString("pd_prodcode"), p.getAsString("pd_prodsn"), amount(p, "pd_amount"));
							}
						}

						@Override
						void onInput(int request, double number) {
							// The result comes back to the activity's onActivityResult under
							// request, 14 for the amount and 15 for the price, with the line's
							// index to find it.
							Intent intent = new Intent(mActivity, InputNumber.class);
							intent.putExtra(InputNumber.PARAMS_NUMBER, number);
							intent.putExtra(InputNumber.PARAMS_INDEX, index);
							mActivity.startActivityForResult(intent, request);
						}
					});
			line.setBackgroundResource(i == mSelected ? R.color.bgcolor_hover : R.color.transparent);
			line.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Selecting only redraws the panel; the totals are not involved.
					mSelected = index;
					mListener.onSelectedItemChange(index);
					draw();
				}
			});
			// Materials are found by the line's index; a line with none is done.
			LinkedHashMap<String, ContentValues> materials = mSaleClass.getMaterialData().get(i);
			if (materials == null) {
				continue;
			}
			final LinkedHashMap<String, ContentValues> group = materials;
			// Each material becomes a nested line whose unit price is md_sellprice times
			// md_discount, or times 1 without one.
			for (final ContentValues m : new ArrayList<ContentValues>(materials.values())) {
				final String code = m.getAsString("md_materialcode");
				addLine((LinearLayout) line.findViewById(R.id.saleCenter_shoppingCar_materials), m.getAsString("md_materialname"),
						DoubleMethod.mul(amount(m, "md_sellprice"), m.containsKey("md_discount") ? amount(m, "md_discount") : 1), "md_amount", m,
						new LineClicks() {
							@Override
							void onRemove() {
								group.remove(code);
								// Materials carry no serial number, so "" is passed, and the
								// line's index stands for both the group and the key.
								mListener.onRemoveMaterial(index, index, code, "");
							}

							@Override
							void onAmount(double add) {
								if (add > 0) {
									mListener.onAddMaterialAmount(index, index, code, "", amount(m, "md_amount"));
								} else {
									mListener.onSubMaterialAmount(index, index, code, "", amount(m, "md_amount"));
								}
							}
						});
			}
		}
		// The scroll is posted so it runs after the lines just added are laid out.
		if (mScrollToBottom) {
			mScrollToBottom = false;
			vScroll.post(new Runnable() {
				@Override
				public void run() {
					vScroll.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	/** What the buttons of one line do; a line changes its own amount key before onAmount. */
	private abstract class LineClicks {
		/**
		 * onInput stays empty here and only product lines override it, so a material's amount and
		 * price taps do nothing.
		 */
		abstract void onRemove();

		abstract void onAmount(double add);

		/** The amount or the unit price tapped, to be typed in InputNumber (a product's line only). */
		void onInput(int request, double number) {
		}
	}

	private static double listPrice(ContentValues p) {
		// Missing keys read as 0, so a product without pd_discount has a list price of 0 and
		// setPrice leaves it alone.
		return DoubleMethod.mul(amount(p, "pd_sellprice"), amount(p, "pd_discount"));
	}

	/**
	 * Sells line index at price a unit: the line takes the discount from its list price that this
	 * needs (authdiscount), given by the signed-in staff (authcode).
	 */
	public void setPrice(int index, double price) {
		ContentValues p = mSaleClass.getShopping(index);
		// A list price of 0 or less is refused, which also keeps the division below from dividing
		// by zero.
		if (p == null || listPrice(p) <= 0) {
			return;
		}
		// Kept to six places: list price 9 and price 6 give 6 / 9 = 0.666667.
		p.put("authdiscount", DoubleMethod.div(price, listPrice(p), 6));
		// The signed-in user is recorded as the one who set the price.
		p.put("authcode", UserAuth.getLoginInfo().getString("user"));
	}

	/** One line (a product or a material) of name, unit price, - amount +, sum and remove. */
	private View addLine(LinearLayout parent, String name, final double price, final String amountKey, final ContentValues row, final LineClicks clicks) {
		View line = LayoutInflater.from(mActivity).inflate(R.layout.sale_center_shopping_car_item, parent, false);
		// amount is read once, when the line is drawn, and the buttons work from it, so each press
		// relies on the panel being drawn again before the next.
		final double amount = amount(row, amountKey);
		((TextView) line.findViewById(R.id.saleCenter_shoppingCar_name)).setText(name);
		((TextView) line.findViewById(R.id.saleCenter_shoppingCar_price)).setText(Function.getFormatPrice("" + price));
		((TextView) line.findViewById(R.id.saleCenter_shoppingCar_amount)).setText(Function.getFormatAmount(amount));
		((TextView) line.findViewById(R.id.saleCenter_shoppingCar_sum)).setText(Function.getFormatPrice("" + DoubleMethod.mul(price, amount)));
		View.OnClickListener buttons = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.saleCenter_shoppingCar_remove:
					clicks.onRemove();
					break;
				case R.id.saleCenter_shoppingCar_add:
					// Adds one to the amount read at draw time: 2 becomes 3.
					row.put(amountKey, DoubleMethod.add(amount, 1));
					clicks.onAmount(1);
					break;
				case R.id.saleCenter_shoppingCar_sub:
					// An amount is never taken below one; the remove button drops the line.
					if (amount > 1) {
						row.put(amountKey, DoubleMethod.sub(amount, 1));
						clicks.onAmount(-1);
					}
					break;
				// The amount tap opens InputNumber with the current amount and the price tap with
				// the unit price shown, through onInput.
				case R.id.saleCenter_shoppingCar_amount:
					clicks.onInput(REQUEST_INPUT_NUMBER, amount);
					break;
				case R.id.saleCenter_shoppingCar_price:
					clicks.onInput(REQUEST_INPUT_PRICE, price);
					break;
				}
			}
		};
		for (int id : new int[] { R.id.saleCenter_shoppingCar_remove, R.id.saleCenter_shoppingCar_add, R.id.saleCenter_shoppingCar_sub,
				R.id.saleCenter_shoppingCar_amount, R.id.saleCenter_shoppingCar_price }) {
			line.findViewById(id).setOnClickListener(buttons);
		}
		parent.addView(line);
		return line;
	}

	/** Drops line index; the materials of the lines after it move down with them. */
	private void removeProduct(int index) {
		synchronized (mSaleClass) {
			mSaleClass.getShopping().remove(index);
			SparseArray<LinkedHashMap<String, ContentValues>> materials = mSaleClass.getMaterialData();
			SparseArray<LinkedHashMap<String, ContentValues>> moved = new SparseArray<LinkedHashMap<String, ContentValues>>();
			for (int i = 0; i < materials.size(); i++) {
				int key = materials.keyAt(i);
				if (key != index) {
					moved.put(key > index ? key - 1 : key, materials.valueAt(i));
				}
			}
			materials.clear();
			for (int i = 0; i < moved.size(); i++) {
				materials.put(moved.keyAt(i), moved.valueAt(i));
			}
		}
		// Indexes shift after a removal, so the selection is dropped rather than left pointing at
		// another line.
		mSelected = -1;
	}

	private String getOrderid() {
		// The order number is whatever SaleCenter's order field shows.
		return ((TextView) mActivity.findViewById(R.id.saleCenter_orderid)).getText().toString().trim();
	}

	/**
	 * Keeps the cart as a held order under the current order number: the order with its member, a
	 * line for each product and a row for each of its materials, all in state held. The cart is then
	 * emptied and a new order number taken.
	 */
	private void pauseOrder() {
		SaleCenter sale = (SaleCenter) mActivity;
		Bundle total = mSaleClass.getTotalAccount();
		// An empty total bundle means there is nothing to hold.
		if (total.size() == 0) {
			sale.showTips(mActivity.getString(R.string.saleCenter_pause_empty));
			return;
		}
		String orderid = getOrderid();
		Bundle member = mSaleClass.getMemberInfo();
		ContentValues order = ProductSellOrder.getInsertContentValues();
		order.put("so_orderid", orderid);
		order.put("so_state", Config._ORDER_STATE_PAUSE);
		order.put("so_sellamount", total.getDouble("amount"));
		order.put("so_sellprice", total.getDouble("sellprice"));
		order.put("so_totalprice", total.getDouble("payprice"));
		// Member fields are written only when a member card is in the cart.
		if (member.containsKey("mm_cardno")) {
			order.put("so_member", member.getString("mm_cardno"));
			order.put("so_memberdiscount", member.getDouble("mm_discount"));
		}
		DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
		SQLiteDatabase db = dh.getDb();
		boolean saved;
		// All three tables are written in one transaction, committed only if every insert
		// succeeded; otherwise endTransaction rolls it all back.
		db.beginTransaction();
		try {
			saved = ProductSellOrder.insert(db, order);
			List<ContentValues> shopping = mSaleClass.getShopping();
			// saved in the loop condition stops at the first failed line.
			for (int i = 0; saved && i < shopping.size(); i++) {
				ContentValues p = shopping.get(i);
				ContentValues line = ProductSellOrderDetail.getInsertContentValues();
				line.put("sd_orderid", orderid);
				line.put("sd_state", Config._ORDER_STATE_PAUSE);
				for (String key : new String[] { "prodcode", "prodsn", "prodname" }) {
					line.put("sd_" + key, p.getAsString("pd_" + key));
				}
				line.put("sd_sellprice", amount(p, "pd_sellprice"));
				line.put("sd_discount", amount(p, "pd_discount"));
				line.put("sd_sellamount", amount(p, "pd_amount"));
				if (p.containsKey("authdiscount")) {
					line.put("sd_authdiscount", amount(p, "authdiscount"));
					line.put("sd_authcode", p.getAsString("authcode"));
				}
				long id = ProductSellOrderDetail.insertNew(db, line);
				// insertNew gives the new row id, or -1 on failure; the id becomes ms_assid, tying
				// each material row to its product line for takeUpOrder.
				saved = id != -1;
				LinkedHashMap<String, ContentValues> materials = mSaleClass.getMaterialData().get(i);
				for (ContentValues m : materials == null ? new ArrayList<ContentValues>() : materials.values()) {
					ContentValues row = new ContentValues();
					for (String key : new String[] { "merchantid", "storeid", "materialcode", "materialname", "materialtype", "unit", "sellprice",
							"discount" }) {
						row.put("ms_" + key, m.getAsString("md_" + key));
					}
					row.put("ms_orderid", orderid);
					row.put("ms_assid", id);
					row.put("ms_sellamount", amount(m, "md_amount"));
					row.put("ms_state", Config._ORDER_STATE_PAUSE);
					// Material rows take the time stored in their line's sd_addtime.
					row.put("ms_addtime", line.getAsString("sd_addtime"));
					saved &= MertailSellOrderDetail.insert(db, row);
				}
			}
			if (saved) {
				db.setTransactionSuccessful();
			}
		} finally {
			db.endTransaction();
			// The database is released whether or not the transaction committed.
			DatabaseManager.dbDestory(dh);
		}
		// On failure the cart is left as it was.
		if (!saved) {
			sale.showTips(mActivity.getString(R.string.sales_dboper_error));
			return;
		}
		clear();
		// The held number stays in orderid for the tip, since the field now shows the next number.
		sale.getOrderid();
		mListener.onCancelSale();
		sale.showTips(mActivity.getString(R.string.saleCenter_pause_done, orderid));
	}

	/** Lists the held orders to take one up, once the cart is empty. */
	private void goPendingOrder() {
		// Taking up is refused while the cart has lines, as takeUpOrder also checks, so a held
		// order is never merged into a cart.
		if (mSaleClass.getShoppingCount() > 0) {
			((SaleCenter) mActivity).showTips(mActivity.getString(R.string.saleCenter_takeup_busy));
			return;
		}
		Intent intent = new Intent(mActivity, WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PendingOrder");
		// REORDER_TO_FRONT brings an already open window forward instead of stacking a second one.
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		mActivity.startActivityForResult(intent, REQUEST_PENDING_ORDER);
		mActivity.overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * Takes up the held order PendingOrder returned: its products at today's prices, their materials
	 * and its member come back into the cart, and the held order is cancelled.
	 */
	public void takeUpOrder(Bundle args) {
		String orderid = args == null ? null : args.getString(PendingOrder.PARAMS_ORDERID);
		// Nothing happens without an order number or while the cart has lines.
		if (orderid == null || mSaleClass.getShoppingCount() > 0) {
			return;
		}
		DatabaseHelper dh = DatabaseManager.getInstance(mActivity);
		SQLiteDatabase db = dh.getDb();
		// The order row is read for its member, and all its material rows at once for matching
		// below.
		List<ContentValues> order = ProductSellOrder.queryByOrderid(db, orderid);
		List<ContentValues> materials = MertailSellOrderDetail.queryByOrderid(db, orderid);
		synchronized (mSaleClass) {
			for (ContentValues line : ProductSellOrderDetail.queryByOrderid(db, orderid)) {
				for (ContentValues p : ProductDetail.query(db, line.getAsString("sd_prodcode"))) {
					// Serial numbers are compared as strings after "" +, so two nulls match each
					// other; a product row with another serial is skipped.
					if (!("" + p.getAsString("pd_prodsn")).equals("" + line.getAsString("sd_prodsn"))) {
						continue;
					}
					// Prices come from the current product row; only the amount and any price set
					// by staff come from the held line.
					p.put("pd_amount", amount(line, "sd_sellamount"));
					// An authdiscount of 1 means the price was not changed, so none is put back.
					if (amount(line, "sd_authdiscount") != 1) {
						p.put("authdiscount", amount(line, "sd_authdiscount"));
						p.put("authcode", line.getAsString("sd_authcode"));
					}
					// On true the line is taken to be the last one, whose index is the count less
					// one.
					if (mSaleClass.putShopping(p)) {
						int index = mSaleClass.getShoppingCount() - 1;
						for (ContentValues m : materials) {
							// A material belongs to this line when its ms_assid is the line's
							// sd_id, as pauseOrder wrote it.
							if (m.getAsLong("ms_assid").equals(line.getAsLong("sd_id"))) {
								mSaleClass.putMaterial(material(m), index);
								mSaleClass.getMaterialData().get(index).get(m.getAsString("ms_materialcode")).put("md_amount",
										amount(m, "ms_sellamount"));
							}
						}
					}
					// Only the first product row with a matching serial is used.
					break;
				}
			}
		}
		// The held order is marked cancelled in all three tables, whether or not every line could
		// be rebuilt.
		ContentValues cancel = new ContentValues();
		cancel.put("so_state", Config._ORDER_STATE_CANCEL);
		ProductSellOrder.updateByOrderid(db, cancel, orderid);
		cancel = new ContentValues();
		cancel.put("sd_state", Config._ORDER_STATE_CANCEL);
		ProductSellOrderDetail.updateByOrderid(db, cancel, orderid);
		cancel = new ContentValues();
		cancel.put("ms_state", Config._ORDER_STATE_CANCEL);
		MertailSellOrderDetail.updateByOrderid(db, cancel, orderid);
		DatabaseManager.dbDestory(dh);
		// The member comes from the first order row; with no row there is none.
		String member = order.size() > 0 ? order.get(0).getAsString("so_member") : "";
		if (member != null && !member.equals("")) {
			// The member is searched again as the cashier would, which also fetches the balance.
			((EditText) mActivity.findViewById(R.id.saleCenter_search_member)).setText(member);
			mActivity.findViewById(R.id.saleCenter_search_member_btn).performClick();
		}
	}

	/** A held material row as the material wall's row. */
	private static ContentValues material(ContentValues m) {
		// Copies the keys pauseOrder wrote, ms_ back to md_, so a taken-up material looks like a
		// row from the material wall.
		ContentValues cv = new ContentValues();
		for (String key : new String[] { "merchantid", "storeid", "materialcode", "materialname", "materialtype", "unit", "sellprice", "discount" }) {
			cv.put("md_" + key, m.getAsString("ms_" + key));
		}
		return cv;
	}
}
