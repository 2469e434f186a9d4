/*
 * Reads the product from the local database once, while the view is built, into a name, a code and
 * a list of text lines, and shows them. print later sends those three values and the copy count to
 * the shared PrinterSalesTicket on a worker thread. onTitle repurposes the window bar's close
 * button. onBackClick either finishes the window or hands control back to the page named in the
 * arguments, telling it which page is leaving.
 */
package veltatia.salewell.pages;

import android.content.ContentValues;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.ProductDetailJoinProductBaseInfo;

/**
 * 打印价签: shows the price tag of the product given by PRODCODE and PRODSN (name, price, unit,
 * attributes, code) and prints the number of copies asked for on the saved receipt printer. The
 * title bar's close button prints while this page is up; back returns to ProductEdit, which puts
 * its own buttons back.
 */
public class PrintTag extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

	public static final String TAG = "PrintTag";
	public static int PAGE_WIDTH = 615;

	public static final String PARAMS_PRODCODE = "veltatia.salewell.pages.PrintTag.PRODCODE";
	public static final String PARAMS_PRODSN = "veltatia.salewell.pages.PrintTag.PRODSN";

	private TextView vName;
	private EditText vCount;
	/**
	 * These stay empty, leaving the tag blank, when the product is not found.
	 */
	private String mName = "";
	private String mCode = "";
	private List<String> mLines = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.print_tag, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		vName = (TextView) getActivity().findViewById(R.id.printTag_name);
		vCount = (EditText) getActivity().findViewById(R.id.printTag_count);
		// queryTag runs synchronously on the UI thread, so the texts set below already hold its
		// result.
		onTitle();
		queryTag();
		vName.setText(mName);
		((TextView) getActivity().findViewById(R.id.printTag_lines)).setText(android.text.TextUtils.join("\n", mLines));
		((TextView) getActivity().findViewById(R.id.printTag_code)).setText(mCode);
	}

	/**
	 * The tag's text: the price (or that there is none yet) with the unit, then each attribute. The
	 * price has no currency sign, which the printer's GBK has no room for.
	 */
	private void queryTag() {
		DatabaseHelper dh = getDh();
		List<ContentValues> list = ProductDetailJoinProductBaseInfo.queryByProdcodeAndProdsn(dh.getDb(),
				getArguments().getString(PARAMS_PRODCODE), getArguments().getString(PARAMS_PRODSN));
		// Called while the database is still open; queryUnitStrs below is given no database.
		CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
		// With no product, the name, code and lines stay empty.
		if (list == null || list.isEmpty()) {
			return;
		}
		ContentValues product = list.get(0);
		mName = product.getAsString("pd_prodname");
		mCode = product.getAsString("pd_prodcode");
		String unit = CheapType.queryUnitStrs(product.getAsInteger("pd_unit"));
		// A fixed price is formatted to two decimals with the unit after a slash: 12.5 with unit
		// kg gives the price label followed by 12.50/kg. An unfixed product shows the unfixed text
		// instead.
		mLines.add(getResources().getString(R.string.printTag_price) + (product.getAsInteger("pd_fixprice") == 1
				? new DecimalFormat("0.00").format(product.getAsDouble("pd_sellprice"))
						+ (unit.equals("") ? "" : "/" + unit)
				: getResources().getString(R.string.productList_filter_product_unfix)));
		// Attributes sit in six numbered column pairs, pb_attrkey1 to pb_attrval6. Pairs with an
		// empty value are left out, and the rest keep their order.
		for (int i = 1; i <= 6; i++) {
			String value = product.getAsString("pb_attrval" + i);
			if (value != null && !value.equals("")) {
				mLines.add(product.getAsString("pb_attrkey" + i) + ":" + value);
			}
		}
	}

	/**
	 * Empty or non-numeric input gives 0, which print then rejects.
	 */
	private int getCount() {
		try {
			return Integer.parseInt(vCount.getText().toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Connects the printer and prints off the UI thread; a printer that does not connect is
	 * reported unless its warning was turned off.
	 */
	private void print() {
		final int count = getCount();
		// Copies must be 1 to 99; anything else only shows the error prompt.
		if (count <= 0 || count > 99) {
			mPrompt = new Prompt(getActivity(), vName).setSureButton(getResources().getString(R.string.close), null)
					.setText(getResources().getString(R.string.printTag_count_error)).show();
			return;
		}
		mLoading = new Loading(getActivity(), vName).setText(getResources().getString(R.string.printTag_printing)).show();
		final PrinterSalesTicket printer = PrinterSalesTicket.getInstance(getActivity().getApplicationContext(), "");
		new Thread() {
			public void run() {
				// The printer is connected with the saved reset setting and printed to only when
				// it reports open.
				final boolean open = printer.connectPrinter(UserAuth.getPrinterReset()) && printer.isOpenPrinter();
				if (open) {
					printer.printTag(mName, mLines, mCode, count);
				}
				// The print itself goes on when the view goes away; only the UI feedback is
				// skipped.
				if (!isDestroy) {
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if (isDestroy) {
								return;
							}
							removeLoading();
							if (open) {
								showTips(getResources().getString(R.string.printTag_done));
							} else if (UserAuth.isWarnPrinter(UserAuth.WPRINTER_INDEX_PRINTTAG)) {
								mPrompt = new Prompt(getActivity(), vName).setSureButton(getResources().getString(R.string.close), null)
										.setNeverButton(getResources().getString(R.string.donot_prompt), new View.OnClickListener() {
											public void onClick(View v) {
												UserAuth.closeWarnPrinter(UserAuth.WPRINTER_INDEX_PRINTTAG);
											}
										}).setText(getResources().getString(R.string.printTag_no_printer)).show();
							}
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onBackClick() {
		if (isDestroy) {
			return;
		}
		// The CLASS_KEY argument names the page that opened this one; without it, the window is
		// closed.
		String back = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		if (back == null || back.equals("")) {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		} else {
			WindowActivity window = (WindowActivity) getActivity();
			Bundle bundle = new Bundle();
			// That page is told through setResults, under CLASS_REPLACE_KEY, that PrintTag is
			// being left, and is then shown through showFragment with this page's class name.
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getClassName());
			((WindowFrameTop.OnWindowFrameTopActionListener) window.getFragment(back)).setResults(bundle);
			window.showFragment(window.getFragment(back), true, getClassName());
		}
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		if (!isDestroy) {
			print();
		}
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	/**
	 * Close becomes the print button, and the editor's save is hidden meanwhile.
	 */
	@Override
	public void onTitle() {
		// Guarded because it may run after the view or the activity is gone.
		if (isDestroy || getActivity() == null) {
			return;
		}
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.printTag_title));
		Button close = (Button) getActivity().findViewById(R.id.windowTop_close);
		close.setText(getResources().getString(R.string.printTag_print));
		close.setVisibility(View.VISIBLE);
		getActivity().findViewById(R.id.windowTop_finish).setVisibility(View.GONE);
	}
}
