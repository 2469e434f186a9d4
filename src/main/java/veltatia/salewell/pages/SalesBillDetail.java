/*
 * Loads one order, together with its detail rows and payment rows, by the id given in its
 * arguments. The load runs on a worker thread, and the UI thread then fills the header and the
 * line list. mOrder, mDetail and mPay are set together in query's callback and read by initOrder,
 * sendPrint and the adapter. The print and return buttons stay hidden until initOrder runs, so
 * neither can act before those fields are set. Printing connects on a worker thread; a failed
 * connect offers PrinterSetting, whose saved answer through setResults calls print again. Return
 * and Close both finish the window, and Return first sets an OK result that carries the order id.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DatabaseManager;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

/**
 * One sales order (the WindowActivity page of OrderDetail): header, payments, member and lines.
 * Reprint sends its ticket again, through PrinterSetting when the printer does not connect. A paid
 * sale can be handed back to the sales orders for a return.
 */
public class SalesBillDetail extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
	public static final String TAG = "SalesBillDetail";
	public static final String PARAMS_ORDERID = "veltatia.salewell.pages.SalesBillDetail.PARAMS_ORDERID";
	public static int PAGE_WIDTH = 615;

	private TextView vOrderid, vState, vSalePerson, vPaytime, vPayfee, vCashfee, vBankfee, vSalefee, vDiscountfee, vMemberNo, vRemark;
	private Button vPrint, vReturn;
	private ListView vList;
	private String mOrderid;
	private ContentValues mOrder;
	private List<ContentValues> mDetail = new ArrayList<ContentValues>();
	private List<ContentValues> mPay = new ArrayList<ContentValues>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sales_bill_detail, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// With no arguments, mOrderid stays null, and query then looks it up as the text "null".
		mOrderid = getArguments() != null ? getArguments().getString(PARAMS_ORDERID) : null;
		initView();
		query();
	}

	private void initView() {
		vOrderid = (TextView) getActivity().findViewById(R.id.salesBillDetail_orderid);
		vState = (TextView) getActivity().findViewById(R.id.salesBillDetail_state);
		vSalePerson = (TextView) getActivity().findViewById(R.id.salesBillDetail_saleperson);
		vPaytime = (TextView) getActivity().findViewById(R.id.salesBillDetail_paytime);
		vPayfee = (TextView) getActivity().findViewById(R.id.salesBillDetail_payfee);
		vCashfee = (TextView) getActivity().findViewById(R.id.salesBillDetail_cashfee);
		vBankfee = (TextView) getActivity().findViewById(R.id.salesBillDetail_bankfee);
		vSalefee = (TextView) getActivity().findViewById(R.id.salesBillDetail_salefee);
		vDiscountfee = (TextView) getActivity().findViewById(R.id.salesBillDetail_discountfee);
		vMemberNo = (TextView) getActivity().findViewById(R.id.salesBillDetail_memberno);
		vRemark = (TextView) getActivity().findViewById(R.id.salesBillDetail_remark);
		vList = (ListView) getActivity().findViewById(R.id.salesBillDetail_list);
		vPrint = (Button) getActivity().findViewById(R.id.salesBillDetail_print);
		vReturn = (Button) getActivity().findViewById(R.id.salesBillDetail_return);
		// Hidden until initOrder has an order to print or return; if no order is found they stay
		// hidden.
		vPrint.setVisibility(View.GONE);
		vReturn.setVisibility(View.GONE);
		vPrint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				print();
			}
		});
		vReturn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("sellOrder", mOrderid);
				// The id goes inside a "bundle" extra under "sellOrder", the shape
				// SalesBill.onActivityResult checks for before it opens returns.
				getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("bundle", bundle));
				// The result is set before the window finishes, so the caller receives it.
				onCloseClick();
			}
		});
		onTitle();
	}

	private void query() {
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				DatabaseHelper dh = DatabaseManager.getInstance(activity);
				List<ContentValues> order = ProductSellOrder.queryByOrderid(dh.getDb(), "" + mOrderid);
				final List<ContentValues> detail = ProductSellOrderDetail.queryByOrderid(dh.getDb(), "" + mOrderid);
				final List<ContentValues> pay = ProductSellOrderPay.queryByOrderid(dh.getDb(), "" + mOrderid);
				DatabaseManager.dbDestory();
				// Only the first matching row is used. When there is none, the callback does
				// nothing and the page keeps its empty fields.
				final ContentValues found = order.size() > 0 ? order.get(0) : null;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isDestroy && found != null) {
							mOrder = found;
							mDetail = detail;
							mPay = pay;
							initOrder();
						}
					}
				});
			}
		}).start();
	}

	/** The sum of a column over the order's payment rows. */
	private double paid(String key) {
		double sum = 0;
		for (ContentValues p : mPay) {
			// A payment row with no value in the column counts as 0; e.g. cash rows of 50 and null
			// sum to 50.
			sum += p.getAsDouble(key) == null ? 0 : p.getAsDouble(key);
		}
		return sum;
	}

	private void initOrder() {
		String sign = getResources().getString(R.string.tv_money_sign);
		// so_totalprice is what was paid and so_sellprice the price before discount, so a sale of
		// 120 paid as 100 shows a discount of 20.
		double orderfee = mOrder.getAsDouble("so_totalprice"), salefee = mOrder.getAsDouble("so_sellprice");
		int type = mOrder.getAsInteger("so_ordertype"), state = mOrder.getAsInteger("so_state");
		vOrderid.setText(mOrderid);
		vState.setText(SalesBill.typeName(getActivity(), type) + " " + SalesBill.stateName(getActivity(), state));
		vSalePerson.setText("" + mOrder.getAsString("so_salesperson"));
		vPaytime.setText("" + mOrder.getAsString("so_paytime"));
		vPayfee.setText(sign + formatDouble(orderfee));
		// The opening bracket closes at the end of the card line, so the two read as one group.
		vCashfee.setText("(" + getString(R.string.orderDetail_cashfee) + sign + formatDouble(paid("sp_cashprice")));
		vBankfee.setText(getString(R.string.orderDetail_bankfee) + sign + formatDouble(paid("sp_cardprice")) + ")");
		vSalefee.setText(sign + formatDouble(salefee));
		vDiscountfee.setText(sign + formatDouble(DoubleMethod.sub(salefee, orderfee)));
		vMemberNo.setText(mOrder.getAsString("so_member") == null ? "" : mOrder.getAsString("so_member"));
		vRemark.setText(mOrder.getAsString("so_remark") == null ? "" : mOrder.getAsString("so_remark"));
		vList.setAdapter(new ListAdapter(getActivity()));
		vPrint.setVisibility(View.VISIBLE);
		// Only a paid sale can be returned, and only by staff whose sales bits allow returns.
		boolean sale = type == ProductSellOrder.VALUE_ORDERTYPE_DEFAULT || type == ProductSellOrder.VALUE_ORDERTYPE_WHOLE;
		// Bundle.getInt gives 0 when the login info has no sales entry, so no bits are set and no
		// return button appears.
		int staff = UserAuth.getLoginInfo().getInt(Commission.MODULE_ID_SALES + "");
		vReturn.setVisibility(sale && state == Config._ORDER_STATE_SUCCESS && (staff & Commission.SALES_RETURN_EXCHANGES) > 0
				? View.VISIBLE : View.GONE);
	}

	/**
	 * The ticket as the sale printed it: the order and its payment under the keys of
	 * PrinterSalesTicket.sendPrint, the lines under those of SaleClass.getPrintData.
	 */
	private void sendPrint(PrinterSalesTicket printer) {
		Bundle login = UserAuth.getLoginInfo();
		ContentValues submit = new ContentValues();
		submit.put("storename", login.getString("storename") + "");
		submit.put("mobile", login.getString("storeMobile") + "");
		submit.put("phone", login.getString("storePhone") + "");
		submit.put("address", login.getString("storeAddress") + "");
		submit.put("member", mOrder.getAsString("so_member"));
		submit.put("sellamount", mOrder.getAsDouble("so_sellamount"));
		submit.put("memdiscount", mOrder.getAsDouble("so_memberdiscount"));
		submit.put("payprice", mOrder.getAsDouble("so_totalprice"));
		// Each pair maps a payment column, summed over all the order's payment rows, to its ticket
		// key; e.g. card rows of 30 and 20 give yhkPrice 50.
		String[][] keys = { { "sp_fraction", "fraction" }, { "sp_cashprice", "xjPrice" }, { "sp_cardprice", "yhkPrice" },
				{ "sp_balance", "balancePrice" }, { "sp_integralprice", "dhPrice" }, { "sp_coupon", "couponPrice" },
				{ "sp_paidprice", "getprice" }, { "sp_cashchange", "fracPrice" } };
		for (String[] k : keys) {
			submit.put(k[1], paid(k[0]));
		}
		LinkedHashMap<String, ContentValues> lines = new LinkedHashMap<String, ContentValues>();
		for (ContentValues d : mDetail) {
			ContentValues line = new ContentValues();
			line.put("pd_prodname", d.getAsString("sd_prodname"));
			line.put("pd_amount", d.getAsDouble("sd_sellamount"));
			line.put("pd_sellprice", d.getAsDouble("sd_sellprice"));
			line.put("pd_discount", d.getAsDouble("sd_discount"));
			line.put("authdiscount", d.getAsDouble("sd_authdiscount"));
			// Lines are keyed "0", "1", … in mDetail's order, which LinkedHashMap keeps when the
			// ticket walks them.
			lines.put("" + lines.size(), line);
		}
		printer.setOrderid(mOrderid);
		printer.sendPrint(false, submit, lines);
	}

	private void print() {
		// The loading view goes up on the UI thread before the worker starts and comes down in its
		// callback.
		mLoading = new Loading(getActivity(), vPrint).setText(getString(R.string.salesBillDetail_print)).show();
		final Activity activity = getActivity();
		new Thread(new Runnable() {
			@Override
			public void run() {
				PrinterSalesTicket printer = PrinterSalesTicket.getInstance(activity.getApplicationContext(), "");
				// Connecting and sending both run on the worker; sendPrint reads mOrder, mPay and
				// mDetail from there, all of which were set before the button became visible.
				final boolean connect = printer.connectPrinter(UserAuth.getPrinterReset());
				if (connect) {
					sendPrint(printer);
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// After close, the callback neither removes the loading view nor shows
						// anything.
						if (isDestroy) {
							return;
						}
						removeLoading();
						if (connect) {
							showTips(getString(R.string.salesBillDetail_printed));
						} else {
							askSettingPrinter();
						}
					}
				});
			}
		}).start();
	}

	private void askSettingPrinter() {
		mPrompt = new Prompt(getActivity(), vPrint).setSureButton(getString(R.string.sales_settingprinter), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goPrinterSetting();
			}
		}).setCloseButton(getString(R.string.close), null).setText(getString(R.string.sales_ask_settingprinter)).show();
	}

	/**
	 * PrinterSetting as a sub-page; it answers through setResults, with "result" true once saved.
	 * It leaves by Back, which this page hides again in onTitle.
	 */
	private void goPrinterSetting() {
		Bundle args = new Bundle();
		// Names this page as the caller, so that PrinterSetting's answer comes back to setResults
		// here.
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "PrinterSetting");
		args.putBoolean(TAG, true);
		Fragment fragment = new PrinterSetting();
		fragment.setArguments(args);
		// PrinterSetting is left by Back, so Back is shown and Close hidden; onTitle puts the bar
		// back as this page wants it.
		WindowFrameTop.getWindowFrameTop().showBack();
		WindowFrameTop.getWindowFrameTop().hideClose();
		((WindowActivity) getActivity()).showFragment(fragment, false);
	}

	@Override
	public void setResults(Bundle bundle) {
		// Only a PrinterSetting answer with "result" true retries the print; leaving without
		// saving does nothing.
		if (!isDestroy && "PrinterSetting".equals(bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"))
				&& bundle.getBoolean("result")) {
			print();
		}
	}

	@Override
	public void onTitle() {
		// Shows the order title with Close only; this also undoes the Back that goPrinterSetting
		// showed.
		WindowFrameTop top = WindowFrameTop.getWindowFrameTop();
		if (isDestroy || top == null) {
			return;
		}
		top.setCenterTitle(getString(R.string.orderDetail_title));
		top.showCenterTitle();
		top.hideBack();
		top.hideFinish();
		top.showClose();
	}

	@Override
	public String getClassName() {
		return TAG;
	}

	@Override
	public void onBackClick() {
		onCloseClick();
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
	}

	@Override
	public void onCloseClick() {
		// finish comes before overridePendingTransition, so the closing window slides out to the
		// right.
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}

	private class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mDetail.size();
		}

		@Override
		public Object getItem(int position) {
			return mDetail.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.order_detail_item, null);
			}
			ContentValues d = mDetail.get(position);
			String sign = convertView.getContext().getString(R.string.tv_money_sign);
			// The amount column is count times paid price, e.g. 3 at 12.5 gives 37.5 through
			// DoubleMethod.mul.
			double count = d.getAsDouble("sd_sellamount"), paid = d.getAsDouble("sd_paidprice");
			((TextView) convertView.findViewById(R.id.orderDetailItem_prodcode)).setText(d.getAsString("sd_prodcode"));
			((TextView) convertView.findViewById(R.id.orderDetailItem_prodname)).setText(d.getAsString("sd_prodname"));
			((TextView) convertView.findViewById(R.id.orderDetailItem_count)).setText(veltatia.salewell.libs.Function.getFormatAmount(count));
			((TextView) convertView.findViewById(R.id.orderDetialItem_fixprice)).setText(sign + " " + formatDouble(d.getAsDouble("sd_sellprice")));
			((TextView) convertView.findViewById(R.id.orderDetailItem_wholeprice)).setText(sign + formatDouble(paid));
			((TextView) convertView.findViewById(R.id.orderDetailItem_account)).setText(sign + formatDouble(DoubleMethod.mul(count, paid)));
			return convertView;
		}
	}
}
