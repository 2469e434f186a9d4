/*
 * Adds one product line to an already saved purchase, in a page hosted by WindowActivity.
 * onActivityCreated reads the buy number, binds the views and adds a PurFixPrice panel for price,
 * count and date. It defaults the warehouse to key 2 and attaches AutoSearchProduct to the code
 * field. Picking a suggestion runs queryProduct, which loads the product into mDetail and fills
 * the panel; tapping the warehouse field swaps in SelectWarehouse, whose reply arrives through
 * setResults. onFinishClick checks the input, then runs append, and closes the window only when
 * every write succeeded; isDestroy guards each callback and worker thread.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.PurFixPrice;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductDetailJoinProductBaseInfo;
import veltatia.salewell.pages.sql.ProductPurchase;

/**
 * Appends a line to a saved purchase (buy number PARAMS_BUYNO), opened from PurchaseHistoryDetails:
 * a product taken by its code, its buy price, count and date, and the warehouse it goes to. Saving
 * writes the purchase line under the same buy number and supplier and raises the stock as Purchase
 * does, updates the product's sell price and discount when they were changed, and finishes with
 * RESULT_OK and PARAMS_FINISH in "bundle".
 */
public class PurchaseAppendDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener, AutoSearchProduct.OnAutoSearchProductListener {
	/**
	 * TAG is the class key WindowActivity uses to show this page, both when PurchaseHistoryDetails
	 * opens it and when selectWarehouse hands over to SelectWarehouse.
	 */
	public static final String TAG = "PurchaseAppendDetail";
	/**
	 * When the argument is absent, mBuyno stays empty and the lines are appended under an empty
	 * buy number.
	 */
	public static final String PARAMS_BUYNO = "veltatia.salewell.pages.PurchaseAppendDetail.BUYNO";
	public static final String PARAMS_FINISH = "veltatia.salewell.pages.PurchaseAppendDetail.FINISH";
	public static int PAGE_WIDTH = 615;

	private String mBuyno = "";
	/**
	 * Null until queryProduct finds a product, and null again after an unknown code; onFinishClick
	 * will not save while it is null, and append reads code, name, sn, sell price, discount and
	 * fixprice from it.
	 */
	private ContentValues mDetail;
	private EditText vProdcode, vLocation;
	private TextView vProdname;
	private AutoSearchProduct mASP;
	private PurFixPrice fixPrice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase_append_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onDestroyView sets the flag true, so it is cleared here each time the view is rebuilt.
		isDestroy = false;
		if (getArguments() != null && getArguments().containsKey(PARAMS_BUYNO)) {
			mBuyno = getArguments().getString(PARAMS_BUYNO);
		}
		vProdcode = (EditText) getActivity().findViewById(R.id.purchaseAppendDetail_prodcode);
		vProdname = (TextView) getActivity().findViewById(R.id.purchaseAppendDetail_prodname);
		vLocation = (EditText) getActivity().findViewById(R.id.purchaseAppendDetail_warehouse);
		((TextView) getActivity().findViewById(R.id.purchaseAppendDetail_buyno)).setText(mBuyno);
		// The price panel is created here and added into the purchaseAppendDetail_price container;
		// its date starts at the system date.
		fixPrice = new PurFixPrice(getActivity());
		((LinearLayout) getActivity().findViewById(R.id.purchaseAppendDetail_price)).addView(fixPrice.getLayout());
		fixPrice.setSystemDate();
		// Key 2 is the default warehouse, and append treats key 2 as the front store.
		setLocation(2);
		vLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectWarehouse();
			}
		});
		mASP = new AutoSearchProduct(getActivity(), vProdcode);
		mASP.setListener(this);
		onTitle();
	}

	/**
	 * The key is kept in the view's tag because append reads it back as an Integer, so every
	 * warehouse change must go through this method.
	 */
	private void setLocation(int key) {
		vLocation.setText(SelectWarehouse.getWareHouseName(key));
		vLocation.setTag(key);
	}

	private void selectWarehouse() {
		if (isDestroy) return;
		// The keyboard is hidden and any pending product search cancelled before SelectWarehouse
		// replaces this page in the window.
		closeShoftInputMode();
		mASP.cancel();
		Bundle args = new Bundle();
		args.putString(WindowActivity.CLASS_KEY, TAG);
		// The replace key comes back in the bundle passed to setResults, which is how that method
		// recognises the warehouse reply.
		args.putString(WindowActivity.CLASS_REPLACE_KEY, SelectWarehouse.TAG);
		args.putBoolean(SelectWarehouse.PARAMS_SHOW_RETURN, false);
		Fragment fragment = new SelectWarehouse();
		fragment.setArguments(args);
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	/**
	 * Looks the code up (its first variant) on a worker thread; an unknown code clears the product.
	 */
	private void queryProduct(final String prodcode) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The helper is released before the hop to the UI thread, and isDestroy is checked
				// on both threads because the page can be destroyed in between.
				DatabaseHelper dh = getDh();
				final List<ContentValues> list = ProductDetailJoinProductBaseInfo.queryByProdcode(dh.getDb(), prodcode);
				dbDestory(dh);
				if (isDestroy) return;
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (isDestroy) return;
						// Only the first matching row is used when several variants share the
						// code.
						mDetail = list.size() > 0 ? list.get(0) : null;
						if (mDetail == null) {
							vProdname.setText("");
							showTips(getResources().getString(R.string.purchaseNew_no_product));
						} else {
							vProdname.setText(mDetail.getAsString("pd_prodname"));
							fixPrice.setViewDataFromMDetail(mDetail);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Writes the line and its stock in one transaction; false when a write fails.
	 */
	private boolean append() {
		// The login bundle supplies the operator, merchant and store written into both the
		// purchase row and the stock row.
		Bundle login = UserAuth.getLoginInfo();
		String oper = login.getString("user");
		String now = Function.getDateTime(0, null);
		String date = fixPrice.getTextViewDate();
		// "yyyy年MM月dd日" as Purchase stores it: the date with the time of saving.
		String buydate = date.length() == 11 ? date.substring(0, 4) + "-" + date.substring(5, 7) + "-" + date.substring(8, 10) + now.substring(10) : now;
		double amount = fixPrice.getDoublePurchaseCount();
		// Warehouse key 2 sends the count into wh_freserve and any other key into wh_reserve; for
		// a count of 5, key 2 gives freserve 5 and reserve 0.
		boolean front = (Integer) vLocation.getTag() == 2;
		DatabaseHelper dh = getDh();
		SQLiteDatabase db = dh.getDb();
		boolean ok;
		db.beginTransaction();
		try {
			// The existing lines are read inside the transaction only to copy the first line's
			// supplier; a purchase with no lines gives an empty supplier.
			List<ContentValues> lines = ProductPurchase.queryByBuyno(db, mBuyno);
			ContentValues pp = new ContentValues();
			pp.put("pp_merchantid", login.getInt("merchantid"));
			pp.put("pp_storeid", login.getInt("storeid"));
			pp.put("pp_operuser", oper);
			pp.put("pp_buyno", mBuyno);
			pp.put("pp_prodcode", mDetail.getAsString("pd_prodcode"));
			pp.put("pp_prodname", mDetail.getAsString("pd_prodname"));
			pp.put("pp_buyprice", fixPrice.getDoublePurchasePrice());
			pp.put("pp_buyamount", amount);
			pp.put("pp_buydate", buydate);
			pp.put("pp_supplier", lines.size() > 0 ? lines.get(0).getAsString("pp_supplier") : "");
			pp.put("pp_fixprice", mDetail.getAsInteger("pd_fixprice"));
			pp.put("pp_addtime", now);
			ContentValues wh = new ContentValues();
			wh.put("wh_merchantid", login.getInt("merchantid"));
			wh.put("wh_storeid", login.getInt("storeid"));
			wh.put("wh_operuser", oper);
			wh.put("wh_buyno", mBuyno);
			wh.put("wh_prodcode", mDetail.getAsString("pd_prodcode"));
			wh.put("wh_prodname", mDetail.getAsString("pd_prodname"));
			wh.put("wh_buyprice", fixPrice.getDoublePurchasePrice());
			wh.put("wh_freserve", front ? amount : 0);
			wh.put("wh_reserve", front ? 0 : amount);
			wh.put("wh_addtime", now);
			// Short-circuit: the stock row is inserted only if the purchase line was.
			ok = Purchase.insertProductPurchase(db, pp) && Purchase.insertWareHouse(db, wh);
			// The stored discount is a decimal and the panel's is a percent, so it is converted
			// for the comparison and converted back for the write. The product is updated and
			// marked with fixprice 1 only when the price or the discount changed.
			if (ok && (fixPrice.getDoubleFixedPrice() != mDetail.getAsDouble("pd_sellprice")
					|| fixPrice.getPercentDiscount() != getDecimalToPercent(mDetail.getAsDouble("pd_discount")))) {
				ContentValues pd = new ContentValues();
				pd.put("pd_sellprice", fixPrice.getDoubleFixedPrice());
				pd.put("pd_discount", getPercentToDouble(fixPrice.getPercentDiscount() + ""));
				pd.put("pd_fixprice", 1);
				pd.put("pd_fixuser", oper);
				ok = ProductDetail.updateByProdcodeAndProdsn(db, mDetail.getAsString("pd_prodcode"), mDetail.getAsString("pd_prodsn"), pd);
			}
			// Without this call, endTransaction rolls back every write, so a failure at any step
			// leaves neither row saved.
			if (ok) db.setTransactionSuccessful();
		} finally {
			// Runs even when a write throws, so the transaction is always ended and the helper
			// released.
			db.endTransaction();
			dbDestory(dh);
		}
		if (ok) {
			// The Config flags are raised only after a commit.
			Config.retcount_up = true;
			Config.retcount_down = true;
			Config.retcount_sale_cold = true;
			Config.retcount_sale_hot = true;
		}
		return ok;
	}

	@Override
	public void onFinishClick() {
		if (isDestroy) return;
		UserAuth.validToLogin(getActivity());
		// A null mesg means the input is complete; hasNotInput's return value is shown as the
		// message otherwise, and a failed append gives its own fixed message.
		String mesg = mDetail == null ? "请先提取商品" : fixPrice.hasNotInput();
		if (mesg == null && !append()) {
			mesg = "追加采购失败";
		}
		if (mesg != null) {
			// On any message the prompt is shown and the page stays open, so the user can correct
			// the input and try again.
			mPrompt = new Prompt(getActivity(), vProdcode).setSureButton(getResources().getString(R.string.confirm), null).setText(mesg).show();
			return;
		}
		Bundle res = new Bundle();
		// PurchaseHistoryDetails acts on RESULT_OK alone; the PARAMS_FINISH flag travels in the
		// "bundle" extra.
		res.putBoolean(PARAMS_FINISH, true);
		Intent intent = new Intent();
		intent.putExtra("bundle", res);
		getActivity().setResult(Activity.RESULT_OK, intent);
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onBackClick() {
		if (isDestroy) return;
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onCloseClick() {
		onBackClick();
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void setResults(Bundle bundle) {
		// Only replies tagged with SelectWarehouse's TAG change the warehouse, and they are
		// ignored after the view is destroyed.
		if (!isDestroy && SelectWarehouse.TAG.equals(bundle.getString(WindowActivity.CLASS_REPLACE_KEY))) {
			setLocation(bundle.getInt(SelectWarehouse.PARAMS_KEY));
		}
	}

	@Override
	public void onTitle() {
		if (!isDestroy) {
			((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.purchaseAppendDetail_title));
		}
	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if (!isDestroy) queryProduct(prodcode);
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
	}

	@Override
	public void onAutoSearchProductError(String mesg) {
	}

	@Override
	public void onDestroyView() {
		// The flag is set first, so worker threads still running drop their results; the product
		// search is cancelled as well.
		isDestroy = true;
		if (mASP != null) mASP.cancel();
		super.onDestroyView();
	}
}
