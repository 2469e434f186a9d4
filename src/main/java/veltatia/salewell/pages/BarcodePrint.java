/*
 * Shows the locally stored barcode records in a list, lets the user narrow it by a typed, scanned
 * or autocompleted code, and prints barcode images on a connected printer. On start, a Handler
 * message runs asyncTask, which reads the rules and barcodes on a background thread into mNewList.
 * onPostExecute then swaps that into mList, rebuilds the column headers and refreshes ListAdapter,
 * and on the first load it also binds the buttons and the search watcher. Each refresh also
 * schedules a printer connection. Printing is confirmed through a Prompt and runs on a plain
 * thread, which checks each code, fetches its image over HTTP and sends it to the SmartPrinter.
 * The shared isDestroy flag makes the Handler, task, threads and adapter stop touching views once
 * onDestroyView has run.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.zxing.CaptureActivity;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.NetworkUtils;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.PrinterSalesTicket;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.SmartPrinter;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.Barcodes;

import org.apache.http.NameValuePair;

public class BarcodePrint extends Fragment implements AutoSearchProduct.OnAutoSearchProductListener {
	/**
	 * The same origin is passed to SetParams when connecting and to WriteBmp for every barcode
	 * image, so the two calls stay aligned.
	 */
	private static final int printX = 20;
	private static final int printY = 40;
	/**
	 * The ASYNCTASK_KEY values choose the work done in doInBackground and come back under "what"
	 * for onPostExecute. The DELAYRUN_WHAT values are Handler message codes, so sharing the number
	 * 0 with them causes no clash.
	 */
	private static final int ASYNCTASK_KEY_QUERYLIST = 0;
	private static final int DELAYRUN_WHAT_QUERYLIST = 0;
	private static final int ASYNCTASK_KEY_SEARCH = 1;
	private static final int DELAYRUN_TIME_DEFAULT = 100;
	/**
	 * The pause is taken once at the end of a multi-row print run, before the result tip is shown.
	 */
	public static final int DELAYRUN_TIME_PRINTBARCODE = 1000;
	private static final int DELAYRUN_WHAT_CONNECTPRINTER = 1;
	private static final int DELAYRUN_TIME_CONNECTPRINTER = 1500;
	/**
	 * These request codes let onActivityResult tell a scanner return from a printer-settings
	 * return.
	 */
	public static final int _RESULT_SCANNER = 0;
	public static final int _SET_PRINTER = 1;
	public static final int RULE_MOST = 3;
	private ListView vBarcodeList;
	private RelativeLayout lProgress;
	private ListAdapter mAdater;
	private AutoSearchProduct mASP;
	private EditText vSearch;
	private Button vSearchBtn;
	private EditText vPrintNum;
	private Button vPrintSelect;
	private Button vPrintAll;
	private LSToast mToast;
	private Loading mLoading = null;
	private TextWatcher mProductWather;
	private PrinterSalesTicket mPrinterSalesTicket;
	private Prompt mPrompt;
	/**
	 * Goes up or down by one on each row checkbox click and is reset to 0 on every list refresh.
	 * It decides whether the print-selected button is enabled.
	 */
	private int mSelectNum = 0;
	private List<ContentValues> mRule = new ArrayList<ContentValues>();
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	/**
	 * Written by doInBackground on a worker thread and read in onPostExecute on the UI thread.
	 * mList is replaced by this list as a whole rather than edited in place.
	 */
	private volatile List<ContentValues> mNewList = null;
	/**
	 * Checked by the Handler, asyncTask, print threads and adapter so that nothing touches views
	 * after destroy() has set it.
	 */
	private Boolean isDestroy = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.barcode_list, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reset here because a fragment can build a new view after destroy() set the flag on the
		// old one.
		isDestroy = false;
		initView();
		// The list stays hidden behind the progress layout until onPostExecute calls hideProgress.
		showProgress();
		this.mPrinterSalesTicket = PrinterSalesTicket.getInstance(getActivity().getApplicationContext(), "");
		// The first query goes through the Handler after DELAYRUN_TIME_DEFAULT (100 ms). Handling
		// that message also schedules the printer connection 1500 ms later.
		setQueryPreSalesDelayMessage();
		// 启动自动完成
		mASP = new AutoSearchProduct(getActivity(), vSearch);
		mASP.setGetType(1);
		mASP.setListener(this);
		// With mSelectNum still 0, this leaves the print-selected button disabled.
		setDeleteSelectButtonBg();
	}

	private void initView() {
		lProgress = (RelativeLayout) getActivity().findViewById(R.id.barcodeList_progress);
		vBarcodeList = (ListView) getActivity().findViewById(R.id.barcodeList_list);
		this.vSearch = (EditText) getActivity().findViewById(R.id.barcodeList_search);
		this.vSearchBtn = (Button) getActivity().findViewById(R.id.barcodeList_search_btn);
		this.vPrintNum = (EditText) getActivity().findViewById(R.id.barcodeList_print_num);
		this.vPrintSelect = (Button) getActivity().findViewById(R.id.barcodeList_print_select);
		this.vPrintAll = (Button) getActivity().findViewById(R.id.barcodeList_print_all);
		// Print-all stays disabled until a refresh finds at least one row.
		setPrintAllBackg(false);
		// 输入焦点
		vSearch.setFocusable(true);
		vSearch.setFocusableInTouchMode(true);
		vSearch.requestFocus();
	}

	/************************ 延时消息 ***************************/
	Handler mDelay = new Handler() {
		public void handleMessage(Message msg) {
			if (!isDestroy) {
				switch (msg.what) {
				case DELAYRUN_WHAT_QUERYLIST: // 刷新列表
					new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYLIST });
					// Each list refresh reschedules the connection, and setDelayMessage replaces
					// any pending connect message rather than adding a second one.
					setConnectPrinterDelayMessage();
					break;
				case DELAYRUN_WHAT_CONNECTPRINTER: // 链接打印机
					contentPrinter(UserAuth.getPrinterReset(), 0);
					break;
				}
			}
		}
	};

	private void removeDelayMessage(int what) {
		if (mDelay != null && mDelay.hasMessages(what)) {
			mDelay.removeMessages(what);
		}
	}

	private void removeConnectPrinterDelayMessage() {
		removeDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER);
	}

	/**
	 * Removing before sending keeps at most one pending message per code. Repeated calls within
	 * the delay push the run later, and the null check covers calls after destroy() has cleared
	 * mDelay.
	 */
	private void setDelayMessage(int what, int time) {
		if (mDelay != null) {
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}

	private void setQueryPreSalesDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERYLIST, DELAYRUN_TIME_DEFAULT);
	}

	private void setConnectPrinterDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, DELAYRUN_TIME_CONNECTPRINTER);
	}

	/********************** 页面处理 ****************************/
	private void showProgress() {
		lProgress.setVisibility(View.VISIBLE);
		vBarcodeList.setVisibility(View.GONE);
	}

	private void hideProgress() {
		vBarcodeList.setVisibility(View.VISIBLE);
		lProgress.setVisibility(View.GONE);
	}

	/********************** 数据库处理 ***************************/
	private DatabaseHelper getDh() {
		// Each call opens a new helper, so every caller must pass it to dbDestory once its query
		// is done.
		return new DatabaseHelper(getActivity());
	}

	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}

	/******************** 界面处理 *****************************/
	private void showTips(String mesg) {
		// Only the most recent toast is kept in mToast, and that one is cancelled in destroy().
		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
	}

	private void removeLoading() {
		// Clearing the field makes later calls no-ops. This matters because both UI clicks and
		// print-completion callbacks call it.
		if (mLoading != null && mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	/**
	 * Used when the search field becomes empty: it restores the full list, and onPostExecute hides
	 * the progress layout again.
	 */
	private void reLoadPage() {
		showProgress();
		new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYLIST });
	}

	/**
	 * 自动完成
	 */
	private void searchBarcodeChange() {
		// A search starts only when the text differs from its trimmed, CR/LF-stripped form; for
		// example, "6901234567892\n" becomes "6901234567892". The setText call re-enters
		// afterTextChanged with text equal to its trimmed form, so neither branch runs and the
		// loop stops. Plain typing without trailing whitespace also falls through, so such
		// searches go through the autocomplete callback instead.
		mProductWather = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				String prod = "" + s;
				String dest = "" + prod.trim().replace("\n", "").replace("\r", ""); // 去除空格，换行符，回车
				if (!dest.isEmpty() && !prod.equals(dest)) {
					dest = PageFunction.getAllBarcode(dest);
					vSearch.setTag(dest);
					vSearch.setText(dest);
					new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_SEARCH });
					// 全选文本
					Selection.selectAll(vSearch.getText());
					// 关闭输入法
					closeShoftInputMode();
				} else if (dest.isEmpty()) {
					vSearch.setTag(null);
					reLoadPage();
				}
			}
		};
		vSearch.addTextChangedListener(mProductWather);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 列表
	 */
	private void setListAdapter() {
		// Created once and reused, because the adapter reads mList directly and only needs
		// notifyDataSetChanged after mList is swapped.
		if (mAdater == null) {
			mAdater = new ListAdapter(getActivity());
			vBarcodeList.setAdapter(mAdater);
		}
	}

	private void notifyProductChange() {
		if (!isDestroy) {
			setListAdapter();
			mAdater.notifyDataSetChanged();
			// 首次加载时绑定事件
			if (mProductWather == null) {
				vSearchBtn.setOnClickListener(new Clicks());
				vPrintAll.setOnClickListener(new Clicks());
				vPrintSelect.setOnClickListener(new Clicks());
				searchBarcodeChange(); // 自动完成
			}
			// Every refresh zeroes mSelectNum and disables print-selected. An empty result also
			// shows the no-order tip and disables print-all.
			if (mList != null && mList.size() > 0) {
				setPrintAllBackg(true);
				setSelectPrintButtonBg(false);
				mSelectNum = 0;
			} else {
				showTips(getResources().getString(R.string.wholeSaleNew_no_order));
				setPrintAllBackg(false);
				setSelectPrintButtonBg(false);
				mSelectNum = 0;
			}
		}
	}

	/**
	 * Hides the header columns beyond ruleLen; for example, ruleLen 2 hides columns three and four
	 * and leaves one and two as initRuleTitle set them.
	 */
	private void hideRuleTitle(int ruleLen) {
		int i = 0;
		if (ruleLen < 4) {
			((TextView) getActivity().findViewById(R.id.barcodeList_code_title_four)).setVisibility(View.GONE);
		}
		i++;
		if (ruleLen < 3) {
			((TextView) getActivity().findViewById(R.id.barcodeList_code_title_three)).setVisibility(View.GONE);
		}
		i++;
		if (ruleLen < 2) {
			((TextView) getActivity().findViewById(R.id.barcodeList_code_title_two)).setVisibility(View.GONE);
		}
		i++;
		if (ruleLen < 1) {
			((TextView) getActivity().findViewById(R.id.barcodeList_code_title_one)).setVisibility(View.GONE);
		}
	}

	/**
	 * Header column i takes the br_name of rule i, rules after the fourth are ignored, and a rule
	 * whose br_key equals BarcodeRule.VALUE_KEY_STYLE gets a hidden column. The exceptions are
	 * caught and printed so that a missing activity or view does not end the refresh.
	 */
	private void initRuleTitle() {
		if (!isDestroy) {
			if (mRule != null) {
				try {
					int length = mRule.size();
					for (int i = 0; i < length; i++) {
						String name = mRule.get(i).getAsString("br_name").toString().trim();
						int visible = View.GONE;
						if (mRule.get(i).getAsInteger("br_key").intValue() == BarcodeRule.VALUE_KEY_STYLE) {
							visible = View.GONE;
						} else {
							visible = View.VISIBLE;
						}
						if (i == 0) {
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_one)).setText(name);
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_one)).setVisibility(visible);
						} else if (i == 1) {
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_two)).setText(name);
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_two)).setVisibility(visible);
						} else if (i == 2) {
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_three)).setText(name);
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_three)).setVisibility(visible);
						} else if (i == 3) {
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_four)).setText(name);
							((TextView) getActivity().findViewById(R.id.barcodeList_code_title_four)).setVisibility(visible);
						}
					}
					hideRuleTitle(length);
				} catch (NullPointerException np) {
					System.out.println("initRuleTitle->NullPointerException " + np.getMessage());
				} catch (IllegalStateException is) {
					System.out.println("initRuleTitle->IllegalStateException " + is.getMessage());
				}
			}
		}
	}

	/************************* 加载数据 **************************/
	private void queryBarcodeRule() {
		DatabaseHelper dh = getDh();
		// Ordering by br_key ascending fixes the column order that initRuleTitle and the adapter
		// both rely on.
		this.mRule = BarcodeRule.query(dh.getDb(), BarcodeRule.VALUE_CHECK_YES, "br_key ASC");
		dbDestory(dh);
	}

	private void queryBarcodes() {
		DatabaseHelper dh = getDh();
		this.mNewList = Barcodes.query(dh.getDb(), Barcodes.VALUE_VALID_YES, "bc_addtime,bc_prodname DESC");
		dbDestory(dh);
	}

	private void searchBarcodes() {
		DatabaseHelper dh = getDh();
		// Searches by the code stored in the field's tag by the watcher, scanner or autocomplete,
		// not by the raw field text.
		this.mNewList = Barcodes.queryByProdcode(dh.getDb(), (String) vSearch.getTag());
		dbDestory(dh);
	}

	/****************** 打印机处理 **************************/
	private void sleeps(int time) {
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * "Set printer" opens PrinterSetting inside WindowActivity with PARAMS_SETRESULT true, and its
	 * answer returns through onActivityResult as _SET_PRINTER. "Never" calls
	 * UserAuth.closeWarnPrinter(3), which is the same key that contentPrinter checks with
	 * isWarnPrinter before prompting.
	 */
	private void askSettingPrinter() {
		mPrompt = new Prompt(getActivity(), vPrintAll).setSureButton(getResources().getString(R.string.sales_settingprinter), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				args.putBoolean(PrinterSetting.PARAMS_SETRESULT, true);
				Intent intent = new Intent(getActivity(), WindowActivity.class);
				intent.putExtra(WindowActivity.CLASS_KEY, "PrinterSetting");
				intent.putExtra(WindowActivity.PARAMETER, args);
				startActivityForResult(intent, _SET_PRINTER);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		}).setNeverButton(getResources().getString(R.string.donot_prompt),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						UserAuth.closeWarnPrinter(3);
					}
				}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.sales_ask_settingprinter)).show();
	}

	/**
	 * Connects on a new thread and counts success only if connectPrinter returns true, isBlue() is
	 * false and a SmartPrinter exists whose isHejie() is false. Only then are the print parameters
	 * set. After the optional delay, the settings prompt is shown on the UI thread if not
	 * connected and warnings are still enabled.
	 */
	public void contentPrinter(final Boolean reset, final int delayTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Boolean connect = false;
				if (mPrinterSalesTicket != null && mPrinterSalesTicket.connectPrinter(reset) && !mPrinterSalesTicket.isBlue() && mPrinterSalesTicket.getSmartPrinter() != null && !mPrinterSalesTicket.getSmartPrinter().isHejie()) {
					connect = true;
					mPrinterSalesTicket.getSmartPrinter().SetParams(printX, printY, 30, 20, 30, 3);
				}
				if (delayTime > 0) {
					try {
						Thread.sleep(delayTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				final Boolean connectRs = connect;
				// getActivity() is checked again inside the posted Runnable because the fragment
				// can detach between posting and running.
				if (getActivity() != null && getActivity().getApplicationContext() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null && getActivity().getApplicationContext() != null && !connectRs && UserAuth.isWarnPrinter(3)) {
								askSettingPrinter();
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * 判断是否可以打印
	 * 
	 * @return
	 */
	private Boolean isPrint() {
		Boolean b = false;
		if (vBarcodeList != null && vBarcodeList.getChildCount() > 0) {
			String printNum = vPrintNum.getText().toString().trim();
			if (ValidData.validInt(printNum) && printNum.indexOf("0") != 0) {
				if (!NetworkUtils.isConnectInternet(getActivity())) {
					showTips(getResources().getString(R.string.network_error));
				} else {
					b = true;
				}
			} else {
				showTips(getResources().getString(R.string.barcodeSetup_error_printnum));
			}
		}
		return b;
	}

	/**
	 * 从平台取条码图片
	 * 
	 * @return
	 */
	private String getBarcodeImage(String barcode) {
		String s = null;
		if (barcode.length() == 13) {
			List<NameValuePair> params = Function.getBarcodeImageNameValuePare(barcode);
			String[] response = HttpConnect.httpClientPost(Ini._API_LESHUA_ORDER_URL, params);
			if (response[0] != "0" && !("" + response[1]).trim().replace("null", "").equals("")) {
				Bundle http = JsonParser.parseHttpRes(response[1]);
				s = "" + http.getString("mesg");
			}
		}
		return s;
	}

	/**
	 * 组装打印信息并发送到打印机
	 */
	private Boolean sendPrintBarcode(String prodcode, int count) {
		Boolean b = false;
		if (!isDestroy) {
			if (prodcode.length() == 13 || prodcode.length() == 8) {
				if (ValidData.validDigits(prodcode)) {
					String barcode_two = BarcodeGenerate.getWholeBarcode(prodcode.substring(0, prodcode.length() - 1));
					if (prodcode.equals(barcode_two)) {// 验证条码最后一位正确
						String imageEncode = getBarcodeImage(prodcode);
						if (imageEncode != null && !imageEncode.equals("")) {
							if (mPrinterSalesTicket != null && !mPrinterSalesTicket.isBlue() && mPrinterSalesTicket.getSmartPrinter() != null && !mPrinterSalesTicket.getSmartPrinter().isHejie()) {
								SmartPrinter mSmartPrinter = mPrinterSalesTicket.getSmartPrinter();
								// 写入条码图片
								mSmartPrinter.WriteBmp(printX, printY, imageEncode);
								if (!mSmartPrinter.isHejie()) {
									// The count is passed to DoPrint as the number of copies, and
									// a non-negative result counts as success. resetData clears
									// the written image before the next barcode.
									int res = mSmartPrinter.DoPrint(count);
									mSmartPrinter.resetData();
									if (res >= 0) {
										b = true;
									}
								}
								// A 2-second pause follows every send that reached the printer,
								// whether it succeeded or not, so printing n rows takes at least
								// 2n seconds plus network time.
								sleeps(2000);
							}
						}
					}
				}
			}
		}
		return b;
	}

	/**
	 * 开始打印
	 * 
	 * @param isAll
	 */
	private void startPrintBarcodes(Boolean isAll) {
		if (!isDestroy && vBarcodeList != null) {
			int len = 0, checked = 0, success = 0;
			if (mList != null) {
				len = mList.size();
			}
			// Parsing relies on isPrint having accepted the field's digits before the prompt was
			// shown.
			int count = Integer.valueOf("" + vPrintNum.getText().toString().trim());
			for (int i = 0; i < len && !isDestroy; i++) {
				Boolean isChecked = mList.get(i).containsKey("bc_checked") && mList.get(i).getAsBoolean("bc_checked");
				// With isAll true, the bc_checked flags are ignored and every row is sent.
				if (isAll || (!isAll && isChecked)) {
					checked++;
					String prodcode = "" + mList.get(i).getAsString("bc_prodcode");
					if (sendPrintBarcode(prodcode, count)) {
						success++;
					}
				}
			}
			sleeps(DELAYRUN_TIME_PRINTBARCODE);
			final int select = checked;
			final int suc = success;
			if (!isDestroy) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						removeLoading();
						if (select == 0) {
							showTips(getResources().getString(R.string.barcodeList_no_select));
						} else if (suc == 0) {
							showTips(getResources().getString(R.string.barcodeSetup_print_fail));
						}
					}
				});
			}
		}
	}

	/************************* 打印信息 ***************************/
	/**
	 * 根据顺序取条码规则value
	 * 
	 * @param index
	 * @param barcodes
	 * @return
	 */
	public static String getRuleName(int index, ContentValues barcodes) {
		int i = 0;
		String style = barcodes.getAsString("bc_namestyle").toString().trim();
		String color = barcodes.getAsString("bc_namecolor").toString().trim();
		String size = barcodes.getAsString("bc_namesize").toString().trim();
		String one = barcodes.getAsString("bc_nameone").toString().trim();
		if (!style.equals("")) {
			if (i == index) {
				return style;
			}
			i++;
		}
		if (!color.equals("")) {
			if (i == index) {
				return color;
			}
			i++;
		}
		if (!size.equals("")) {
			if (i == index) {
				return size;
			}
			i++;
		}
		if (!one.equals("")) {
			if (i == index) {
				return one;
			}
			i++;
		}
		return "";
	}

	/**************** 回调函数处理 ******************************/
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Activity.RESULT_CANCELED is 0, so cancelled returns are ignored.
		if (resultCode != 0) {// 判断返回结果
			if (requestCode == _SET_PRINTER) {
				Boolean result = false;
				if (data.getExtras().containsKey(PrinterSetting.PARAMS_RESULT)) {
					result = data.getExtras().getBoolean(PrinterSetting.PARAMS_RESULT);
				}
				if (result) {
					// After the settings screen reports success, the connection is retried after
					// 100 ms through the same message code.
					setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, 100);
				}
			}
			if (requestCode == _RESULT_SCANNER) { // 条码扫描
				String s = "";
				if (data.hasExtra("value")) {
					s = data.getStringExtra("value").toString().trim();
				}
				if (s.length() > 0) {
					// The scanned code goes into the field through mASP, and the search is started
					// here with the code stored in the tag.
					mASP.setTextNoWather("" + s, true);
					vSearch.setTag(s);
					new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_SEARCH });
				}
			}
		}

	}

	/**
	 * isDestroy is set before mDelay is nulled, so queued messages, running tasks and print
	 * threads stop at their checks. The lists are cleared and nulled only when non-empty; getCount
	 * and getView cope with a null mList.
	 */
	private void destroy() {
		removeConnectPrinterDelayMessage();
		if (mPrompt != null) {
			mPrompt.dismiss();
		}
		if (mToast != null) {
			mToast.cancel();
		}
		if (mASP != null) {
			mASP.cancel();
		}
		removeLoading();
		isDestroy = true;
		mDelay = null;
		if (mRule != null && mRule.size() > 0) {
			mRule.clear();
			mRule = null;
		}
		if (mList != null && mList.size() > 0) {
			mList.clear();
			mList = null;
		}
	}

	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}

	/************************* 自定义函数 *******************************/
	/**
	 * 关闭输入法
	 */
	private void closeShoftInputMode() {
		// Posts to the UI thread so that it can be called from any thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (getActivity().getCurrentFocus() instanceof View && inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	/********************** 自动完成 *********************************/
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		String s = "" + vSearch.getText().toString().trim();
		if (s.length() > 0) {
			vSearch.setTag(s);
			showProgress();
			new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_SEARCH });
		}
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
	}

	@Override
	public void onAutoSearchProductError(String mesg) {
	}

	/********************* 自定义类 *****************************/
	/**
	 * 列表适配器
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;

		public ListAdapter(Context context) {
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return (mList != null) ? mList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (!isDestroy && mList != null) {
				ViewHolder holder;
				// Row views are recycled through ViewHolder, so every field below must be set
				// again on each call to avoid showing a previous row's data.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.barcode_list_item, null);
					holder.vSelect = (CheckBox) convertView.findViewById(R.id.barcodeList_item_select);
					holder.vProdname = (TextView) convertView.findViewById(R.id.barcodeList_item_name);
					holder.vNameOne = (TextView) convertView.findViewById(R.id.barcodeList_code_title_one);
					holder.vNameTwo = (TextView) convertView.findViewById(R.id.barcodeList_code_title_two);
					holder.vNameThree = (TextView) convertView.findViewById(R.id.barcodeList_code_title_three);
					holder.vNameFour = (TextView) convertView.findViewById(R.id.barcodeList_code_title_four);
					holder.vProdcode = (TextView) convertView.findViewById(R.id.barcodeList_item_code);
					holder.vPrint = (Button) convertView.findViewById(R.id.barcodeList_item_print);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				String prodname = "" + mList.get(position).getAsString("bc_prodname").toString().trim();
				if (prodname.equals("")) {
					prodname = "------";
				}
				final String prodcode = "" + mList.get(position).getAsString("bc_prodcode").toString().trim();
				// Cleared first and then restored from bc_checked, because a recycled checkbox
				// keeps the state of the row it last showed.
				holder.vSelect.setChecked(false);
				holder.vProdname.setText("" + prodname);
				int length = mRule.size();
				// Columns two to four are filled from getRuleName at their position and shown only
				// when more than that many rules exist.
				if (length > 0) {
					holder.vNameOne.setText(getRuleName(0, mList.get(position)));
					holder.vNameOne.setVisibility(View.GONE);
				} else {
					holder.vNameOne.setVisibility(View.GONE);
				}
				if (length > 1) {
					holder.vNameTwo.setText(getRuleName(1, mList.get(position)));
					holder.vNameTwo.setVisibility(View.VISIBLE);
				} else {
					holder.vNameTwo.setVisibility(View.GONE);
				}
				if (length > 2) {
					holder.vNameThree.setText(getRuleName(2, mList.get(position)));
					holder.vNameThree.setVisibility(View.VISIBLE);
				} else {
					holder.vNameThree.setVisibility(View.GONE);
				}
				if (length > 3) {
					holder.vNameFour.setText(getRuleName(3, mList.get(position)));
					holder.vNameFour.setVisibility(View.VISIBLE);
				} else {
					holder.vNameFour.setVisibility(View.GONE);
				}
				holder.vProdcode.setText("" + prodcode);
				// The click handler reads the row position from this tag rather than capturing it.
				holder.vSelect.setTag(Integer.valueOf(position));
				if (mList.get(position).containsKey("bc_checked") && mList.get(position).getAsBoolean("bc_checked")) {
					holder.vSelect.setChecked(true);
				}
				holder.vSelect.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() != null) {
							int position = Integer.valueOf("" + v.getTag());
							if (position >= 0 && position < mList.size()) {
								mList.get(position).put("bc_checked", ((CheckBox) v).isChecked());
								// The count follows the new checked state: +1 when checked, -1
								// when unchecked, and setDeleteSelectButtonBg then restyles
								// print-selected.
								mSelectNum += (((CheckBox) v).isChecked()) ? 1 : -1;
								setDeleteSelectButtonBg();
							}
						}
					}
				});
				holder.vPrint.setTag("" + prodcode);
				holder.vPrint.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Prints one copy of this row's code after confirmation. The network is
						// checked first because sendPrintBarcode fetches the image over HTTP, and
						// the send runs on its own thread because of that call and its 2-second
						// pause.
						mPrompt = new Prompt(getActivity(), vPrintAll).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v2) {
								if (!NetworkUtils.isConnectInternet(getActivity())) {
									showTips(getResources().getString(R.string.network_error));
								} else {
									mLoading = new Loading(getActivity(), vPrintAll);
									mLoading.setText(getResources().getString(R.string.barcodeSetup_printting));
									mLoading.show();
									new Thread() {
										public void run() {
											final Boolean print = sendPrintBarcode(prodcode, 1);
											if (!isDestroy) {
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														removeLoading();
														if (!print) {
															showTips(getResources().getString(R.string.barcodeSetup_print_fail));
														}
													}
												});
											}
										}
									}.start();
								}
							}
						}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.barcodeSetup_confirm_print)).show();
					}
				});
			}
			return convertView;
		}

		/**
		 * 结构体
		 */
		public final class ViewHolder {
			public CheckBox vSelect;
			public TextView vProdname;
			public TextView vNameOne;
			public TextView vNameTwo;
			public TextView vNameThree;
			public TextView vNameFour;
			public TextView vProdcode;
			public Button vPrint;
		}
	}

	/******************** 事件 *******************************/
	private class Clicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each button first dismisses any loading dialog and the keyboard. The search button
			// opens the scanner, whose code comes back through onActivityResult as
			// _RESULT_SCANNER.
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				switch (v.getId()) {
				case R.id.barcodeList_search_btn:
					Intent intent = new Intent();
					intent.setClass(getActivity(), CaptureActivity.class);
					startActivityForResult(intent, _RESULT_SCANNER);
					break;
				case R.id.barcodeList_print_select:
					if (isPrint()) {
						mPrompt = new Prompt(getActivity(), vPrintAll).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mLoading = new Loading(getActivity(), vPrintAll);
								mLoading.setText(getResources().getString(R.string.barcodeSetup_printting));
								mLoading.show();
								new Thread() {
									@Override
									public void run() {
										startPrintBarcodes(false);
									}
								}.start();
							}
						}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.barcodeSetup_confirm_print_select)).show();
					}
					break;
				case R.id.barcodeList_print_all:
					if (isPrint()) {
						mPrompt = new Prompt(getActivity(), vPrintAll).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mLoading = new Loading(getActivity(), vPrintAll);
								mLoading.setText(getResources().getString(R.string.barcodeSetup_printting));
								mLoading.show();
								new Thread() {
									@Override
									public void run() {
										startPrintBarcodes(true);
									}
								}.start();
							}
						}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.barcodeSetup_confirm_print_all)).show();
					}
					break;
				}
			}
		}
	}

	/*********************** 内部函数 **************************/
	/**
	 * 设置刪除選中按鈕背景
	 */
	private void setDeleteSelectButtonBg() {
		if (mSelectNum > 0) {
			vPrintSelect.setBackgroundResource(R.drawable.button_red_xml);
			vPrintSelect.setTextColor(getResources().getColor(R.color.white));
			vPrintSelect.setEnabled(true);
		} else {
			vPrintSelect.setEnabled(false);
			vPrintSelect.setBackgroundResource(R.drawable.button_print_barcode_background_xml);
			vPrintSelect.setTextColor(getResources().getColor(R.color.col_btn_print_barcode_text));
		}
	}

	/**
	 * 設置打印選中按鈕背景
	 */
	private void setSelectPrintButtonBg(boolean bool) {
		// Unlike setDeleteSelectButtonBg, this sets the enabled state directly from its argument,
		// regardless of mSelectNum.
		vPrintSelect.setEnabled(bool);
		if (bool) {
			vPrintSelect.setBackgroundResource(R.drawable.button_red_xml);
			vPrintSelect.setTextColor(getResources().getColor(R.color.white));
		} else {
			vPrintSelect.setBackgroundResource(R.drawable.button_print_barcode_background_xml);
			vPrintSelect.setTextColor(getResources().getColor(R.color.col_btn_print_barcode_text));
		}
	}

	/**
	 * 設置打印全部按鈕背景
	 */
	private void setPrintAllBackg(boolean bool) {
		// Enabled uses the orange style and disabled uses the plain print style.
		vPrintAll.setEnabled(bool);
		if (!bool) {
			vPrintAll.setBackgroundResource(R.drawable.button_print_barcode_background_xml);
			vPrintAll.setTextColor(getResources().getColor(R.color.col_btn_print_barcode_text));
		} else {
			vPrintAll.setBackgroundResource(R.drawable.button_orange_def_xml);
			vPrintAll.setTextColor(getResources().getColor(R.color.white));
		}
	}

	/********************** 非ui ***************************/
	/**
	 * 异步处理
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
				case ASYNCTASK_KEY_QUERYLIST:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYLIST);
					queryBarcodeRule();
					queryBarcodes();
					break;
				case ASYNCTASK_KEY_SEARCH:
					bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
					// The search path waits DELAYRUN_TIME_DEFAULT before querying.
					sleeps(DELAYRUN_TIME_DEFAULT);
					searchBarcodes();
					break;
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				removeLoading();
				hideProgress();
				int what = -1;
				if (res.containsKey("what")) {
					what = res.getInt("what");
				}
				switch (what) {
				case ASYNCTASK_KEY_QUERYLIST:
					// The full refresh rebuilds the headers because mRule was reloaded. The search
					// path keeps the existing headers and swaps only the rows.
					mList = mNewList;
					initRuleTitle();
					notifyProductChange();
					// notifyProductChange already sets print-all from mList, so this repeats the
					// same choice.
					if (mList.size() > 0) {
						setPrintAllBackg(true);
					} else {
						setPrintAllBackg(false);
					}
					break;
				case ASYNCTASK_KEY_SEARCH:
					mList = mNewList;
					notifyProductChange();
					break;
				}
			}
		}
	}
}
