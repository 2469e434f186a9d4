/*
 * Turns typing in an EditText into a product lookup. Each text change cancels the pending message
 * on mDelay, and non-empty plain text arms a new 500 ms message whose handler starts an asyncTask
 * that runs queryProduct off the UI thread. queryProduct reads Barcodes or ProductDetail according
 * to mGetType, then on the UI thread either lists matches in a PopupWindow below the field or
 * reports that nothing matched. Text that arrives with surrounding whitespace or line breaks is
 * cleaned, optionally parsed as a scale barcode, and passed straight to the listener. The popup
 * state in mAutoWindow, lProdTips and isShow is reset only by removeSearchTips.
 */
package veltatia.salewell.pages.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.pages.R;
import veltatia.salewell.pages.sql.Barcodes;
import veltatia.salewell.pages.sql.ProductDetail;

public class AutoSearchProduct {
	private EditText vEditTextProduct;
	LinearLayout lProdTips = null;
	/**
	 * Chooses both the table queried in queryProduct and the column names read in listTipsProduct;
	 * change it with setGetType before the first query.
	 */
	private int mGetType = GET_TYPE_DETAIL;
	public static final int GET_TYPE_DETAIL = 0;
	public static final int GET_TYPE_BARCODES = 1;
	private Activity mActivity;
	private OnAutoSearchProductListener mListener;
	private PopupWindow mAutoWindow = null;
	/**
	 * Kept as a field so stopTextWather and reStartTextWather remove and re-add the same instance.
	 */
	private TextWatcher mEditTextWather;
	private boolean isShow = false;
	/**
	 * Optional; while it is null, scale barcode detection is skipped and every cleaned code goes
	 * to onAutoSearchProductItemSelected(String).
	 */
	private ParseStoreElebalance mParseStoreElebalance;

	/**
	 * Delay in milliseconds; another change within this time restarts the wait, so only the latest
	 * text is queried.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 500;
	private static final int DELAYRUN_WHAT_QUERYPRODUCT = 0;
	private static final int ASYNCTASK_KEY_QUERYPRODUCT = 1;

	/**
	 * Implementers must provide the three abstract methods; the default methods do nothing unless
	 * overridden.
	 */
	public interface OnAutoSearchProductListener {
		// Older screens (BarcodePrint, NewsRestoreDeliver, Purchase_new) implement only the three abstract methods.
		default void onAutoSearchElebalanceProductItemSelected(String barcode) {}

		public void onAutoSearchProductItemSelected(String prodcode);

		default void onAutoSearchProductItemSelected(String prodcode, String prodsn) {}

		default void onAutoSearchNoProduct(String strSearch) {}

		public void onAutoSearchProductTextChange(String strSearch);

		public void onAutoSearchProductError(String errMsg);
	}

	/**
	 * The watcher is attached here, so changes made before setListener are still queried but are
	 * not reported to any listener.
	 */
	public AutoSearchProduct(Activity act, EditText editText) {
		vEditTextProduct = editText;
		mActivity = act;
		initView();
	}

	private void initView() {
		vEditTextProduct.setSelectAllOnFocus(true);
		addTextWatcher();
	}

	public void setParseStoreElebalance(ParseStoreElebalance pse) {
		Log.d("AutoSearchProduct", "setParseStoreElebalance pse = " + pse);
		mParseStoreElebalance = pse;
	}

	public EditText getEditText() {
		return vEditTextProduct;
	}

	/**
	 * Only replaces the reference; the watcher attached in the constructor stays on the field it
	 * was added to.
	 */
	public void resetEditText(EditText editText) {
		vEditTextProduct = editText;
	}

	private void removeDelayMessage(int what) {
		if (mActivity != null && mActivity.getApplicationContext() != null && mDelay != null
		        && mDelay.hasMessages(what)) {
			mDelay.removeMessages(what);
		}
	}

	/**
	 * The earlier message is removed first, so at most one message per what value is pending at a
	 * time.
	 */
	private void setDelayMessage(int what, int time) {
		if (mActivity != null && mActivity.getApplicationContext() != null && mDelay != null) {
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}

	private void setQuerProductDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_DEFAULT);
	}

	private void removeQueryProductDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT);
	}

	@SuppressLint("HandlerLeak")
	Handler mDelay = new Handler() {
		public void handleMessage(Message msg) {
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				switch (msg.what) {
				case DELAYRUN_WHAT_QUERYPRODUCT: {
					(new asyncTask()).execute(ASYNCTASK_KEY_QUERYPRODUCT);
					break;
				}
				}
			}
		};
	};

	private DatabaseHelper getDh() {
		return DatabaseManager.getInstance(mActivity);
	}

	/**
	 * The helper argument is ignored; the shared instance is released through DatabaseManager.
	 */
	private void dbDestory(DatabaseHelper dh) {
		DatabaseManager.dbDestory();
	}

	private void addTextWatcher() {
		if (mActivity != null && mActivity.getApplicationContext() != null && vEditTextProduct != null) {
			mEditTextWather = new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				// Example: "123\n" trims to "123", which differs from the raw text, so it is
				// treated as a finished code and reported at once; "123" matches itself and arms a
				// delayed query; "  " trims to empty and closes the popup.
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					removeQueryProductDelayMessage();
					String prod = String.valueOf(s);
					Log.d("AutoSearchProduct", "onTextChanged prod = " + prod);
					String dest = String.valueOf(prod.trim().replace("\n", "").replace("\r", ""));
					if (!dest.isEmpty() && !prod.equals(dest)) {
						dest = PageFunction.getAllBarcode(dest);
						Log.d("AutoSearchProduct", "onTextChanged dest = " + dest);
						Log.d("AutoSearchProduct", "onTextChanged mParseStoreElebalance = "
						        + String.valueOf(mParseStoreElebalance));
						Boolean isBalanceBarcode = false;
						// When the code is a scale barcode but parse fails, dest stays unchanged
						// and is still reported through the scale barcode callback.
						if (mParseStoreElebalance != null && mParseStoreElebalance.isBalanceBarcode(dest)) {
							isBalanceBarcode = mParseStoreElebalance.isBalanceBarcode(dest);
							Log.d("AutoSearchProduct",
							        "onTextChanged parse = " + mParseStoreElebalance.parse(dest));
							if (isBalanceBarcode && mParseStoreElebalance.parse(dest)) {
								dest = mParseStoreElebalance.getW();
							}
						}
						Log.d("AutoSearchProduct", "onTextChanged dest2 = " + dest);
						// setText runs this watcher again synchronously; when the new text needs
						// no cleaning, that nested call arms a delayed query, which the removal
						// two lines below cancels.
						vEditTextProduct.setText(dest);
						Selection.selectAll(vEditTextProduct.getText());
						removeQueryProductDelayMessage();
						if (mActivity != null && mActivity.getApplicationContext() != null && mListener != null) {
							if (isBalanceBarcode) {
								mListener.onAutoSearchElebalanceProductItemSelected(dest);
							} else {
								mListener.onAutoSearchProductItemSelected(dest);
							}
						}
						removeSearchTips(false, null);
					} else if (!dest.isEmpty()) {
						setQuerProductDelayMessage();
					} else {
						removeSearchTips(false, null);
					}

					// Called with the raw text on every change, including the nested call caused
					// by setText above.
					if (mActivity != null && mActivity.getApplicationContext() != null && mListener != null) {
						mListener.onAutoSearchProductTextChange(String.valueOf(s));
					}
				}

				public void afterTextChanged(Editable s) {
				}
			};
			vEditTextProduct.addTextChangedListener(mEditTextWather);
		}
	}

	public void stopTextWather() {
		if (mActivity != null && mActivity.getApplicationContext() != null && vEditTextProduct != null
		        && mEditTextWather != null) {
			vEditTextProduct.removeTextChangedListener(mEditTextWather);
		}
	}

	public void reStartTextWather() {
		if (mActivity != null && mActivity.getApplicationContext() != null && vEditTextProduct != null
		        && mEditTextWather != null) {
			vEditTextProduct.addTextChangedListener(mEditTextWather);
		}
	}

	/**
	 * Goes through the watcher, so non-empty text here can start a query or a direct selection.
	 */
	public void setText(String text, Boolean selectAll) {
		vEditTextProduct.setText(text);
		if (selectAll) {
			Selection.selectAll(vEditTextProduct.getText());
		}
	}

	/**
	 * Detaching the watcher keeps a programmatic value from starting a query or a selection
	 * callback.
	 */
	public void setTextNoWather(String text, Boolean selectAll) {
		stopTextWather();
		setText(text, selectAll);
		reStartTextWather();
	}

	public boolean isShow() {
		return isShow;
	}

	public String getText() {
		return vEditTextProduct.getText().toString().trim();
	}

	public void cancel() {
		removeQueryProductDelayMessage();
		removeSearchTips(false, null);
	}

	/**
	 * Rebuilds the popup rows on the UI thread from list, reading bc_ columns for barcodes and pd_
	 * columns otherwise; the list is emptied after the rows are built.
	 */
	private void listTipsProduct(final List<ContentValues> list) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (lProdTips != null && list instanceof List && list.size() > 0) {
						LinearLayout lLine = (LinearLayout) lProdTips.findViewById(R.id.autoSearch_list);
						if (lLine.getChildCount() > 0) {
							lLine.removeAllViews();
						}
						int h;
						String prodcode;
						String prodsn;

						String prodname;
						TextView layout;
						LinearLayout.LayoutParams lp;
						ViewGroup.LayoutParams lps;

						// Row height is 9600 divided by the density, at least 45; for example a
						// density of 160 gives 60, and 320 gives 30, which is raised to 45.
						int density = ScreenSize.getIntDensity(mActivity);
						LayoutInflater inflator = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						for (int i = 0, listSize = list.size(); i < listSize; i++) {
							layout = (TextView) inflator.inflate(R.layout.sales_prodtips_list, null);
							if (mGetType == GET_TYPE_BARCODES) {
								prodcode = list.get(i).getAsString("bc_prodcode");
							} else {
								prodcode = list.get(i).getAsString("pd_prodcode");
							}
							if (mGetType == GET_TYPE_BARCODES) {
								prodsn = "";
							} else {
								prodsn = list.get(i).getAsString("pd_prodsn");
							}
							if (mGetType == GET_TYPE_BARCODES) {
								prodname = list.get(i).getAsString("bc_prodname");
							} else {
								prodname = list.get(i).getAsString("pd_prodname");
							}
							if (prodname.equals("")) {
								prodname = "------";
							}
							layout.setText(prodcode + "/" + prodname);
							lLine.addView(layout, i);
							// removeSearchTips resets this when the popup is dismissed.
							isShow = true;
							lps = layout.getLayoutParams();
							lp = new LinearLayout.LayoutParams(lps);

							// Every row after the first gets a 1-pixel top margin as a separator.
							if (i > 0) {
								lp.setMargins(0, 1, 0, 0);
							}
							h = (int) 9600 / density;
							if (h < 45)
								h = 45;
							lp.height = h;
							layout.setLayoutParams(lp);

							// Final copies are needed because the click listener captures them
							// after the loop variables change.
							final String s = prodcode;

							final String s1 = prodsn;

							layout.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									if (mActivity != null && mActivity.getApplicationContext() != null) {
										// Writes the chosen code without the watcher, then closes
										// the popup and keyboard before telling the listener.
										setTextNoWather(s, true);
										removeQueryProductDelayMessage();
										removeSearchTips(false, null);
										closeShoftInputMode();

										if (mListener != null) {
											mListener.onAutoSearchProductItemSelected(s, s1);
										}
									}
								}
							});
						}
						// Empties the caller's list, so it cannot be reused after display.
						list.clear();
					}
				}
			});
		}
	}

	/**
	 * The window is dismissed and set to null only when it is showing; a BadTokenException from a
	 * window already gone is ignored. With noProduct true, the listener gets
	 * onAutoSearchNoProduct.
	 */
	private void removeSearchTips(final Boolean noProduct, final String strSearch) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mAutoWindow != null && mAutoWindow instanceof PopupWindow && mActivity != null
					        && mActivity.getApplicationContext() != null) {
						try {
							if (mAutoWindow.isShowing()) {
								mAutoWindow.dismiss();
								mAutoWindow = null;
							}
						} catch (WindowManager.BadTokenException e) {
						}
					}
					lProdTips = null;
					isShow = false;
					if (noProduct && mListener != null) {
						mListener.onAutoSearchNoProduct(strSearch);
					}
				}
			});
		}
	}

	/**
	 * Reuses the popup when it is showing and its layout exists; otherwise inflates a new layout
	 * and window and shows it below the field.
	 */
	private void displaySearchTips(final List<ContentValues> list) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			if (list == null || list.size() == 0) {
				isShow = false;
				removeSearchTips(false, null);
				return;
			}

			if (mAutoWindow != null && mAutoWindow instanceof PopupWindow && mAutoWindow.isShowing()
			        && (lProdTips != null && lProdTips instanceof LinearLayout)) {
				listTipsProduct(list);
			} else {
				lProdTips = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.auto_search_list_bg, null);
				mAutoWindow = new PopupWindow(lProdTips, LinearLayout.LayoutParams.WRAP_CONTENT,
				        LinearLayout.LayoutParams.WRAP_CONTENT);

				mAutoWindow.setAnimationStyle(R.style.PopupAnimation);
				// Semi-transparent background
				mAutoWindow.setBackgroundDrawable(new ColorDrawable(0x66000000));

				mAutoWindow.setOutsideTouchable(true);
				mAutoWindow.setClippingEnabled(true);
				int[] s = new int[2];
				vEditTextProduct.getLocationOnScreen(s);

				mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
				mAutoWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

				listTipsProduct(list);
				if (mActivity != null && mActivity.getApplicationContext() != null) {
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (mAutoWindow instanceof PopupWindow && mAutoWindow != null && mActivity != null
							        && vEditTextProduct != null && mActivity.getApplicationContext() != null) {
								try {
									// Shown 2 pixels below the field; a BadTokenException here is
									// ignored.
									mAutoWindow.showAsDropDown(vEditTextProduct, 0, 2);
								} catch (WindowManager.BadTokenException e) {
								}
							}
						}
					});
				}

			}
		}
	}

	/**
	 * Runs on the asyncTask's background thread; only the UI updates are posted to the main
	 * thread.
	 */
	private void queryProduct(String strSearch) {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			List<ContentValues> prod = new ArrayList<ContentValues>();
			DatabaseHelper dh = getDh();
			if (mGetType == GET_TYPE_BARCODES) {
				prod = Barcodes.likeQuery(dh.getDb(), strSearch);
			} else {
				prod = ProductDetail.likeQuery(dh.getDb(), strSearch);
			}
			dbDestory(dh);
			Log.e("AutoSearchProduct", "queryProduct prod = " + prod);

			final List<ContentValues> result = prod;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Results for text that has changed since the query started are dropped.
					if (vEditTextProduct == null
					        || !strSearch.equals(vEditTextProduct.getText().toString().trim())) {
						return;
					}
					if (result instanceof List && result.size() > 0) {
						displaySearchTips(result);
					} else {
						// An empty result closes the popup and reports strSearch as not found.
						removeSearchTips(true, strSearch);
					}
				}
			});
		}
	}

	public void setListener(OnAutoSearchProductListener listener) {
		mListener = listener;
	}

	public void setGetType(int type) {
		mGetType = type;
	}

	/**
	 * Hides the keyboard only when a view has focus and the input method is active.
	 */
	private void closeShoftInputMode() {
		if (mActivity != null && mActivity.getApplicationContext() != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager) mActivity
					        .getSystemService(Context.INPUT_METHOD_SERVICE);
					if (mActivity.getCurrentFocus() instanceof View) {
						if (inputMethodManager.isActive()) {
							inputMethodManager.hideSoftInputFromWindow(mActivity.getCurrentFocus()
							        .getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}
			});
		}
	}

	/**
	 * Only ASYNCTASK_KEY_QUERYPRODUCT is handled; the result flag put in the Bundle is never read
	 * back.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			if (mActivity != null && mActivity.getApplicationContext() != null) {
				bundle.putBoolean("result", true);

				switch (params[0]) {
				case ASYNCTASK_KEY_QUERYPRODUCT: {
					Log.d("vEditTextProduct.getText().toString().trim()", vEditTextProduct.getText().toString()
					        .trim());
					queryProduct(vEditTextProduct.getText().toString().trim());
					break;
				}
				}
			}
			return bundle;
		}

		protected void onProgressUpdate(Integer... progress) {
		}

		/**
		 * Returns without further work in every case; all UI updates are posted from queryProduct.
		 */
		protected void onPostExecute(Bundle res) {
			if (mActivity != null && mActivity.getApplicationContext() == null) {
				return;
			}
		}
	}
}
