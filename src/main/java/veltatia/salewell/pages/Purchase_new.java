/*
 * Collects one purchase line: product code and name, purchase price, a quantity multiplier, tag
 * price, discount, supplier, warehouse, date, and per-color, per-size quantities. In edit mode
 * (intent extra "flag") it restores the entry at intent "position" from five parallel static lists
 * in Purchases; saving removes that entry and appends the new one, so an edited entry moves to the
 * end. Typing a name posts delayed message 65, which runs a LIKE search on a worker thread and
 * shows matches in a popup. Picking a product runs MyAsyncTask, which queries prices, custom
 * fields and colors in the background and rebuilds the color rows. Size rows write their
 * quantities into `lists`, which captureText validates and stores.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import veltatia.salewell.zxing.CaptureActivity;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.CloseInputKey;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.Pur_newSQL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scanner and code-search callbacks through AutoSearchProduct, and results from child
 * fragments through OnFragmentSetResult.
 */
public class Purchase_new extends Fragment implements
		Interface.OnStartFragmentForResultListener, CloseInputKey,
		AutoSearchProduct.OnAutoSearchProductListener {

	/**
	 * Request code for CaptureActivity; onActivityResult compares the request code against it
	 * before reading the "value" extra.
	 */
	public static final int _RESULT_SCANNER = 0;

	private Button ic_scanner, back, save;
	/**
	 * Static so that the static DatePickerFragment can write to et_time; initView reassigns them,
	 * so they hold the views of the most recently created instance.
	 */
	private static TextView et_supplier, et_time ,
			tv_location, et_unit;
	private EditText et_discount, et_price, et_pricing;
	private TextView et_payprice;
	private TextView pu_text, pu_new_1 , pu_new_2,
			tv_title;
	private TextView pur_numbers, pur_add, pur_lessen, textOne;
	private TextView pu_text_custom1, pu_text_custom2, pu_text_custom3,
			pu_text_custom4, pu_text_custom5, pur_new_custom1, pur_new_custom2,
			pur_new_custom3, pur_new_custom4, pur_new_custom5, pur_new_style,
			pur_new_color, pur_new_size;
	private LinearLayout supplier, warehouse, time, ll_unit;
	private RelativeLayout Re1, Re2, Re3, Re4, Re5;
	/**
	 * Created on the first tap of the date row and then reused; the click handler dismisses it
	 * before showing it again.
	 */
	private DatePickerFragment newFragment = null;
	private InputMethodManager imm;
	/**
	 * Edit mode, read from the intent. It chooses between restoring from Purchases and starting
	 * empty, decides whether the code and name fields accept focus, and makes isRepeat replace the
	 * entry instead of checking for a duplicate.
	 */
	private boolean flag;
	/**
	 * Product name that searchDetails and getVerification find for a code; an empty string means
	 * no product was found.
	 */
	private String oldName = null, unit = null;
	/**
	 * count is the index of the edited entry in each Purchases list, used for both restoring and
	 * removal. unit_position is the "order" extra plus one, taken from result code 3.
	 */
	private int count, unit_position = -1;
	private LinearLayout pur_new_names;
	private LinearLayout pur_new_et_name_linearyout;
	private EditText et_code, et_number, et_name;
	private String Date = null;
	/**
	 * Color names of the current product. A color's position i is also its row id, its key i in
	 * stateMap and its key "i" in listmaps.
	 */
	private List<String> colorlist;
	private LinearLayout pur_colors_linearyout;
	/**
	 * Color index mapped to "true" or "false"; addViews re-checks the "true" rows when an entry is
	 * reopened for editing.
	 */
	private Map<Integer, String> stateMap;
	/**
	 * Not read or written in the code shown here.
	 */
	public LinkedHashMap<Integer, String> link;
	/**
	 * mProductWather triggers the delayed name search. tw recomputes pay price from tag price; the
	 * +/- handlers detach it and getpricings attaches a fresh one.
	 */
	private TextWatcher mProductWather , tw;
	private AutoSearchProduct mASP = null;
	/**
	 * flagNames is set when a tip is tapped, so the next displaySearchTips builds the popup
	 * without showing it. flagView copies flag for the row builders.
	 */
	private boolean flagNames = false, flagView = false;
	private Context mContext;
	private LSToast mToast;
	private PopupWindow mAutoWindow = null;
	private LinearLayout lProdTips = null;
	/**
	 * These flags let the name search be skipped after code sets et_name. With both true, the
	 * first SendThreadOne keeps IntentFlag true and clears IntentFlag2, the second clears
	 * IntentFlag, and the third searches. That gives two skips.
	 */
	private boolean isDestroy = false, IntentFlag = false,
			IntentFlag2 = false;
	/**
	 * Tag price used in pay price = discountNum × pricingNum / 100. discountNum is a percent,
	 * where 100 means full price.
	 */
	private double pricingNum = 0.0;
	private int discountNum = 100;
	/**
	 * Set by getContent when the loaded product had a positive sell price; wellFormat then rejects
	 * a tag price of zero or less.
	 */
	private boolean pricingFlag = false;
	private int pd_fixprice = 0;
	/**
	 * Three barcode-rule names, a first custom value name, and two extra key/value pairs from the
	 * product memo JSON; initParameter resets every slot to "".
	 */
	private String[] custom = { "", "", "" }, customNames = { "", "", "" }, addCustomKey = {
			"", "" }, addCustomValues = { "", "" };

	private boolean codeFlag = false;
	private Pur_newSQL newSql = null;
	private DatabaseHelper dh = null;
	/**
	 * Size rows of the color row currently being expanded, taken from listmaps.
	 */
	private ArrayList<ContentValues> SizeCode = null;
	/**
	 * Index that removeDatas finds and SetDatas consumes, then resets to -1.
	 */
	private int delectPosition = -1;
	/**
	 * Color ids whose sizes have already been taken from the restored listmaps in edit mode, so
	 * the stored sizes are used only on the first expansion.
	 */
	private List<Integer> boolist = new ArrayList<Integer>();
	/**
	 * One single-key map per size barcode. The key is the barcode, and the value holds "true" →
	 * quantity text when the box is checked, or "false" → "" when it is not. Entries keep their
	 * first-seen order.
	 */
	private ArrayList<Map<String, ContentValues>> lists = new ArrayList<Map<String, ContentValues>>();
	/**
	 * Color index as a string mapped to the size rows that SearchSizes returns. addViews puts a
	 * null placeholder here until the color is expanded.
	 */
	private HashMap<String, ArrayList<ContentValues>> listmaps = new HashMap<String, ArrayList<ContentValues>>();
	private String bc_namecolor, bc_namestyle, bc_namesize;
	/**
	 * Barcode picked through AutoSearchProduct. It narrows getColors and the first getSizesData
	 * lookup, which then clears it.
	 */
	private String codes = "";
	private boolean isMOHU = false;
	/**
	 * Tag price and discount as loaded from the database; the purchase-price watcher writes them
	 * back into the fields on every edit.
	 */
	private double initpricingNum = 0.0;
	private int initdiscountNum = 100;

	public interface isCode {
		boolean isCodes();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.pur_new, container, false);
	}

	@SuppressLint("UseSparseArrays")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// In edit mode these four fields take the very objects stored in Purchases, not copies, so
		// later clear or put calls change the stored entry too.
		Intent intent = getActivity().getIntent();
		flag = intent.getBooleanExtra("flag", false);
		Log.e("是否修改", flag + "");
		flagView = flag;
		count = intent.getIntExtra("position", 0);
		if (flag) {
			colorlist = Purchases.Colorlist.get(count);
			listmaps = Purchases.Sizeslist.get(count);
			lists = Purchases.datas.get(count);
			stateMap = Purchases.stateBoolean.get(count);

		} else {
			stateMap = new HashMap<Integer, String>();
		}

		// initView must run first because AutoSearchProduct is bound to et_code, which initView
		// looks up.
		initView();
		imm = ((InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE));
		mASP = new AutoSearchProduct(getActivity(), et_code);
		mASP.setListener(this);

	}

	@SuppressLint("NewApi")
	private void initView() {
		mContext = getActivity();
		// Views are looked up through the activity. This works because the fragment's view is
		// already attached when onActivityCreated runs.
		RelativeLayout re = (RelativeLayout) getActivity().findViewById(
				R.id.pur_new_RelativeLayout);
		re.setVisibility(View.GONE);
		pur_colors_linearyout = (LinearLayout) getActivity().findViewById(
				R.id.pur_colors_linearyout);
		pur_new_names = (LinearLayout) getActivity().findViewById(
				R.id.pur_new_names);
		pur_new_names.setClickable(true);
		pur_new_names.setOnClickListener(new _clicks());
		et_code = (EditText) getActivity().findViewById(R.id.pur_new_et_code);

		pu_new_1 = (TextView) getActivity().findViewById(R.id.pu_new_1);
		pu_new_2 = (TextView) getActivity().findViewById(R.id.pu_new_3);
		et_price = (EditText) getActivity().findViewById(R.id.pur_new_et_price);

		et_name = (EditText) getActivity().findViewById(R.id.pur_new_et_name);

		et_payprice = (TextView) getActivity().findViewById(
				R.id.pur_new_payprice);

		et_discount = (EditText) getActivity().findViewById(
				R.id.pur_new_discount);

		et_pricing = (EditText) getActivity().findViewById(R.id.pur_new_pricing);
		et_pricing.setOnClickListener(new _clicks());
		et_discount.setOnClickListener(new _clicks());
		pur_numbers = (TextView) getActivity().findViewById(R.id.pur_numbers);
		textOne = (TextView) getActivity().findViewById(R.id.textOne);
		pur_add = (TextView) getActivity().findViewById(R.id.pur_add);
		pur_lessen = (TextView) getActivity().findViewById(R.id.pur_lessen);
		// The multiplier starts at 1 with the minus button disabled; addNumbers enables it once
		// the value goes above 1.
		pur_numbers.setText("1");
		pur_add.setOnClickListener(new _clicks());
		pur_lessen.setClickable(false);
		pur_lessen.setOnClickListener(new _clicks());

		pu_text = (TextView) getActivity().findViewById(R.id.pur_text_9);
		pu_text.setVisibility(View.GONE);

		et_unit = (TextView) getActivity().findViewById(R.id.pur_new_et_unit);
		et_unit.setClickable(false);
		et_unit.setVisibility(View.GONE);
		et_unit.setOnClickListener(new _clicks());

		tv_title = (TextView) getActivity()
				.findViewById(R.id.windowTop_center_top);

		et_time = (TextView) getActivity().findViewById(R.id.pur_new_et_time);

		pur_new_style = (TextView) getActivity().findViewById(
				R.id.pur_new_style);

		pur_new_color = (TextView) getActivity()
				.findViewById(R.id.pur_new_color);

		pur_new_size = (TextView) getActivity().findViewById(R.id.pur_new_size);

		// getDate fills Date, which et_time shows until the picker changes it.
		getDate();

		et_time.setText(Date);
		tv_location = (TextView) getActivity().findViewById(
				R.id.pur_new_et_location);

		pu_text.setVisibility(View.GONE);
		// The default warehouse label gets tag 1; results 4 and 5 set it to tag 0 or tag 1.
		tv_location.setText("店面销售仓");
		tv_location.setTag(1);

		et_supplier = (TextView) getActivity().findViewById(
				R.id.pur_new_et_supplier);

		warehouse = (LinearLayout) getActivity().findViewById(
				R.id.pur_location_ll);

		supplier = (LinearLayout) getActivity().findViewById(
				R.id.pur_supplier_ll);

		time = (LinearLayout) getActivity().findViewById(R.id.pur_time_ll);

		ll_unit = (LinearLayout) getActivity().findViewById(R.id.pur_new_ll_unit);

		ll_unit.setVisibility(View.GONE);
		ll_unit.setClickable(false);
		Re1 = (RelativeLayout) getActivity().findViewById(
				R.id.pur_new_Re_custom1);
		Re2 = (RelativeLayout) getActivity().findViewById(
				R.id.pur_new_Re_custom2);
		Re3 = (RelativeLayout) getActivity().findViewById(
				R.id.pur_new_Re_custom3);
		Re4 = (RelativeLayout) getActivity().findViewById(
				R.id.pur_new_Re_custom4);
		Re5 = (RelativeLayout) getActivity().findViewById(
				R.id.pur_new_Re_custom5);

		pu_text_custom5 = (TextView) getActivity().findViewById(
				R.id.pu_text_custom5);
		pu_text_custom4 = (TextView) getActivity().findViewById(
				R.id.pu_text_custom4);
		pu_text_custom3 = (TextView) getActivity().findViewById(
				R.id.pu_text_custom3);
		pu_text_custom2 = (TextView) getActivity().findViewById(
				R.id.pu_text_custom2);
		pu_text_custom1 = (TextView) getActivity().findViewById(
				R.id.pu_text_custom1);

		pur_new_custom5 = (TextView) getActivity().findViewById(
				R.id.pur_new_custom5);
		pur_new_custom4 = (TextView) getActivity().findViewById(
				R.id.pur_new_custom4);
		pur_new_custom3 = (TextView) getActivity().findViewById(
				R.id.pur_new_custom3);
		pur_new_custom2 = (TextView) getActivity().findViewById(
				R.id.pur_new_custom2);
		pur_new_custom1 = (TextView) getActivity().findViewById(
				R.id.pur_new_custom1);
		ic_scanner = (Button) getActivity().findViewById(R.id.pur_new_scanner);
		// Edit mode fills every field from the stored map; new mode sets the title and input
		// backgrounds instead.
		if (flag) {
			FlagInitView();
		} else {
			tv_title.setText(getResources().getString(R.string.pur_new_pur));
			et_code.setBackground(getResources().getDrawable(
					R.drawable.input_bg_corner));
			et_name.setBackground(getResources().getDrawable(
					R.drawable.input_bg_corner));
		}
		tv_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
				.getDimension(R.dimen.text_size_xlarge));
		tv_title.setVisibility(View.VISIBLE);
		warehouse.setOnClickListener(new _clicks());
		supplier.setOnClickListener(new _clicks());
		time.setOnClickListener(new _clicks());
		back = (Button) getActivity().findViewById(R.id.windowTop_back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new _clicks());
		save = (Button) getActivity().findViewById(R.id.windowTop_finish);
		save.setVisibility(View.VISIBLE);
		save.setOnClickListener(new _clicks());
		time.setClickable(true);
		time.setOnClickListener(new _clicks());
		ic_scanner.setClickable(true);
		ic_scanner.setOnClickListener(new _clicks());

		// Watchers are attached after FlagInitView has filled the fields. The restored purchase
		// price therefore does not overwrite tag price and discount, and the restored name does
		// not start a search.
		textListener();
		searchProductChange();
	}


	@SuppressLint("NewApi")
	public void FlagInitView() {
		// Reads back the map that captureText stored at the same index, using the same keys, and
		// parses the numbers out of their string forms. For example, a stored "85" becomes
		// discountNum 85.
		if (Purchases.mylist.size() > 0) {
			initdiscountNum = Integer.valueOf(Purchases.mylist.get(count).get(
					"initdiscountNum").toString());
			initpricingNum = Double.valueOf(Purchases.mylist.get(count).get(
					"initpricingNum").toString());
			pur_new_names.setVisibility(View.GONE);
			ic_scanner.setVisibility(View.GONE);
			pu_new_1.setText("  ");
			pu_new_2.setText("  ");
			et_code.setText(Purchases.mylist.get(count).get("code").toString());
			// An empty "pur_numbers" means the multiplier was hidden, at value 1, when the entry
			// was saved.
			if (!Purchases.mylist.get(count).get("pur_numbers").toString()
					.equals("")) {
				pur_numbers.setText(Purchases.mylist.get(count)
						.get("pur_numbers").toString());
				pur_numbers.setVisibility(View.VISIBLE);
				textOne.setVisibility(View.VISIBLE);
				pur_lessen.setClickable(true);
				pur_lessen.setBackground(getResources().getDrawable(
						R.drawable.small_lessen));
			}

			et_price.setText(Purchases.mylist.get(count).get("price")
					.toString());
			et_time.setText(Purchases.mylist.get(count).get("time").toString());
			et_supplier.setText(Purchases.mylist.get(count).get("supplier")
					.toString());
			et_name.setText(Purchases.mylist.get(count).get("name").toString());
			et_payprice.setText(Function.getFormatPrice(Purchases.mylist
					.get(count).get("payprice").toString()));
			discountNum = Integer.valueOf(Purchases.mylist.get(count)
					.get("pd_discount").toString());
			pricingNum = Double.valueOf(Purchases.mylist.get(count)
					.get("pd_pricing").toString());
			et_discount.setText(Purchases.mylist.get(count).get("pd_discount")
					.toString());
			// The stored tag price text is reparsed and printed with two decimals, so "99" shows
			// as 99.00 before getFormatPrice.
			et_pricing.setText(Function.getFormatPrice(new DecimalFormat(
					"0.00").format(Double.valueOf(Purchases.mylist.get(count)
					.get("pd_pricing").toString()))));
			pur_new_style.setText(Purchases.mylist.get(count).get("style1")
					.toString());
			pur_new_color.setText(Purchases.mylist.get(count).get("color1")
					.toString());
			pur_new_size.setText(Purchases.mylist.get(count).get("size1")
					.toString());
			custom[0] = Purchases.mylist.get(count).get("text1").toString();
			custom[1] = Purchases.mylist.get(count).get("text2").toString();
			custom[2] = Purchases.mylist.get(count).get("text3").toString();
			customNames[0] = Purchases.mylist.get(count).get("new1").toString();
			customNames[1] = Purchases.mylist.get(count).get("new2").toString();
			customNames[2] = Purchases.mylist.get(count).get("new3").toString();
			addCustomKey[0] = Purchases.mylist.get(count).get("text4")
					.toString();
			addCustomKey[1] = Purchases.mylist.get(count).get("text5")
					.toString();
			addCustomValues[0] = Purchases.mylist.get(count).get("new4")
					.toString();
			addCustomValues[1] = Purchases.mylist.get(count).get("new5")
					.toString();
			// Rebuilds the color rows from the restored colorlist; rows marked "true" in stateMap
			// are checked, which expands their sizes.
			addViews();
			tv_title.setText("修改");
			// false leaves out the suffix string on the custom labels that getContent adds for new
			// entries.
			getStrings(false);
		}
	}

	private String getSalePrice() {
		return et_pricing.getText().toString().trim();
	}

	private Double getSalePriceDouble() {
		// Any text that fails validPrice, including empty text, counts as 0.0.
		return ValidData.validPrice(getSalePrice()) ? Double
				.valueOf(getSalePrice()) : Double.valueOf(0.0);

	}

	/**
	 * Three watchers are wired here: on purchase price, on discount, and on tag price through
	 * getpricings.
	 */
	private void textListener() {
		et_price.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (!ValidData.validPrice(s + "")) {
					et_price.findFocus();
				}
				Log.e("获取时折扣", initdiscountNum + "");
				Log.e("获取时吊牌价", initpricingNum + "");
				
				// Every edit of the purchase price restores the loaded tag price and discount.
				// Those setText calls fire the other two watchers: tw resets the multiplier to 1,
				// and pay price is recomputed. With 99 and 80, pay becomes 79.20.
				et_pricing.setText(new DecimalFormat("0.00").format(initpricingNum));
				et_discount.setText(String.valueOf(initdiscountNum));

			}
		});

		et_discount.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Invalid or empty discount text falls back to 100. For discount "80" and tag
				// 99.00: 80 × 99 = 7920, divided by 100 at two decimals gives 79.20.
				if (ValidData.validPercent(s + "")) {

					discountNum = Integer.valueOf(s.toString());
				} else {

					discountNum = 100;

				}
				double num = DoubleMethod.div(
						DoubleMethod.mul(discountNum, (pricingNum)), 100, 2);
				et_payprice.setText(Function.getFormatPrice(new DecimalFormat(
						"0.00").format(num)));
			}
		});
		getpricings();

	}

	/**
	 * Builds a new tag-price watcher and attaches it. The +/- handlers remove the previous tw
	 * first, so a single copy stays attached.
	 */
	public void getpricings() {

		tw = new TextWatcher() {
				
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@SuppressLint("NewApi")
			@Override
			public void afterTextChanged(Editable s) {
				// A valid tag price that was typed by hand replaces any multiplied value. So the
				// multiplier resets to 1 and is hidden, and the minus button is disabled.
				if (ValidData.validPrice(s + "")) {
					pur_lessen.setBackground(getResources().getDrawable(
							R.drawable.small_lessen_gray));
					textOne.setVisibility(View.INVISIBLE);
					pur_numbers.setText("1");
					pur_numbers.setVisibility(View.INVISIBLE);
					pur_lessen.setClickable(false);
					pricingNum = Double.valueOf(s.toString());
				} else {
					// Invalid tag text counts as 0, which makes pay price 0.00.
					pricingNum = 0.00;
				}
				double num = DoubleMethod.div(
						DoubleMethod.mul(discountNum, pricingNum), 100, 2);
				et_payprice.setText(Function.getFormatPrice(new DecimalFormat(
						"0.00").format(num)));
			}
		};
		et_pricing.addTextChangedListener(tw);
	}
	
	private Prompt mPrompt;

	/**
	 * Shown when no stored product has both this code and this name. Confirming opens
	 * WindowActivity on its "ProductNew" class with request 54, and onActivityResult loads the
	 * name it returns.
	 */
	public void getCodeVerification() {
		mPrompt = new Prompt(getActivity(), save)
				.setCloseButton(
						getResources().getString(R.string.cancel),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							}
						})
				.setText(
						getResources().getString(
								R.string.barcodeSetting_Prompt_verification2))
				.setSureButton("确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(getActivity(),
								WindowActivity.class);
						intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY",
								"ProductNew");
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intent, 54);
						getActivity().overridePendingTransition(
								R.anim.goin_right, 0);
					}
				}).show();
	}

	/**
	 * Looks up the product name for a barcode, doubling single quotes to escape the SQL literal.
	 * With several rows the last one wins, and with none oldName stays as it was.
	 */
	private void searchDetails(String code) {
		String sql = "Select * from DT_ProductDetail where pd_prodcode = '"
				+ code.replace("'", "''") + "' ";
		DatabaseHelper dh = getDh();
		Cursor cur = dh.Select(sql);
		while (cur.moveToNext()) {

			if (cur.getColumnIndex("pd_prodname") != -1) {
				oldName = cur.getString(cur.getColumnIndex("pd_prodname"));
			}

		}
		if (oldName != null && !oldName.equals("")) {
			// The name watcher is detached during setText, so a name found from the code does not
			// start a fuzzy search; "no1" then loads prices and custom fields.
			et_name.removeTextChangedListener(mProductWather);
			et_name.setText(oldName);
			et_name.addTextChangedListener(mProductWather);
			new MyAsyncTask().execute("no1");

		} else {
			// "no2" matches neither branch of MyAsyncTask, so here only initParameter resets the
			// fields.
			new MyAsyncTask().execute("no2");
			initParameter();
		}

		if (cur != null) {
			cur.close();
		}

	}

	/**
	 * Runs on the MyAsyncTask worker thread, and getContent reads the fields it sets. GROUP BY
	 * gives one row per name, so these values come from one product.
	 */
	public void getCommodityAll() {
		Log.d("no", et_code.getText().toString().trim());
		String sql = "Select pd_fixprice,pd_sellprice,pd_discount from DT_ProductDetail where pd_prodname = '"
				+ et_name.getText().toString().trim().replace("'", "''")
				+ "' group by pd_prodname";
		DatabaseHelper dh = getDh();
		Cursor cur = dh.Select(sql);
		while (cur.moveToNext()) {
			if (cur.getColumnIndex("pd_fixprice") != -1) {
				pd_fixprice = cur.getInt(cur.getColumnIndex("pd_fixprice"));
			}
			if (cur.getColumnIndex("pd_sellprice") != -1) {
				pricingNum = cur.getDouble(cur.getColumnIndex("pd_sellprice"));
				initpricingNum = cur.getDouble(cur.getColumnIndex("pd_sellprice"));
			}
			if (cur.getColumnIndex("pd_discount") != -1) {
				// Discount is stored as a fraction and scaled to a percent; 0.85 × 100 gives 85.
				// The int cast drops any fractional part.
				discountNum = (int) DoubleMethod.mul(cur.getDouble(cur
						.getColumnIndex("pd_discount")), 100);
				initdiscountNum = (int) DoubleMethod.mul(cur.getDouble(cur
						.getColumnIndex("pd_discount")), 100);
			}

		}
		if (cur != null) {
			cur.close();
		}

	}

	/**
	 * Selects several barcode columns, but only bc_nameone is read, into customNames[0].
	 */
	public void getStyle() {

		String sql = "select bc_namestyle,bc_namecolor,bc_namesize,bc_nameone,bc_nametwo,bc_namethree from DT_Barcodes  where bc_prodname = '"
				+ et_name.getText().toString().trim().replace("'", "''")
				+ "' group by bc_prodname";
		DatabaseHelper dh = getDh();
		Cursor cur = dh.Select(sql);
		while (cur.moveToNext()) {
			if (cur.getColumnIndex("bc_nameone") != -1) {
				customNames[0] = cur.getString(cur.getColumnIndex("bc_nameone"));
			}

		}
		Log.d("数组2customNames", customNames.length + "");
		if (cur != null) {
			cur.close();
		}

	}

	/**
	 * Reads the enabled barcode rules with key 4 or higher. The i-th row's name goes into
	 * custom[i], and custom[0] later labels each size row.
	 */
	public void getCustom() {
		String sql = "select br_name,br_key from DT_BarcodeRule where  br_check = 1 and br_key >= 4 ";
		int i = 0;
		DatabaseHelper dh = getDh();
		Cursor cur = dh.Select(sql);
		while (cur.moveToNext()) {
			if (cur.getColumnIndex("br_name") != -1) {
				custom[i] = cur.getString(cur.getColumnIndex("br_name"));
			}

			i++;
		}
		if (cur != null) {
			cur.close();
		}

	}

	/**
	 * pd_memo is expected to be JSON shaped {"memo":[{...}]}. Only the first element's four
	 * strings are read.
	 */
	public void getAdditionCustom() {
		String sql = "select pd_prodcode,pd_memo from DT_ProductDetail where  pd_prodname ='"
				+ et_name.getText().toString().trim().replace("'", "''") + "' group by  pd_prodname";

		DatabaseHelper dh = getDh();
		Cursor cur = dh.Select(sql);
		String test = "";
		while (cur.moveToNext()) {
			if (cur.getColumnIndex("pd_memo") != -1) {
				test = cur.getString(cur.getColumnIndex("pd_memo"));
			}
		}
		// An empty memo skips parsing and keeps the previous values. A JSONException is printed,
		// and slots assigned before the failing key keep their new values.
		if (!test.equals("")) {
			try {
				JSONObject obj1 = new JSONObject(test);
				JSONArray arr = obj1.getJSONArray("memo");
				JSONObject obj2 = arr.getJSONObject(0);
				addCustomKey[0] = obj2.getString("other_one_key");
				addCustomValues[0] = obj2.getString("other_one_val");
				addCustomKey[1] = obj2.getString("other_two_key");
				addCustomValues[1] = obj2.getString("other_two_val");
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		if (cur != null) {
			cur.close();
		}

	}

	/**
	 * Logs every stored size entry of every purchase, then the current colors and the cached sizes
	 * for each color index.
	 */
	public void getKeyssss() {
		for (int i = 0; i < Purchases.datas.size(); i++) {
			ArrayList<Map<String, ContentValues>> list = Purchases.datas.get(i);
			for (int x = 0; x < list.size(); x++) {
				Map<String, ContentValues> map = list.get(x);
				Iterator<Entry<String, ContentValues>> it = map.entrySet()
						.iterator();
				while (it.hasNext()) {
					Map.Entry<String, ContentValues> me = it.next();
					Log.e(me.getKey().toString(), me.getValue().toString());
					ContentValues values = (ContentValues) me.getValue();
					if (values.containsKey("true")) {
						values.getAsString("true");
					}
				}
			}


		}
		for (String s : colorlist) {
			Log.e("颜色", s);
		}
		for (int i = 0; i < Purchases.Sizeslist.size(); i++) {
			ArrayList<ContentValues> values = listmaps.get(i + "");
			for (int j = 0; j < values.size(); j++) {
				Log.e("尺码 ooo", values.get(j).getAsString("bc_namesize"));
				Log.e("这是尺码集合的长度", Purchases.Sizeslist.size() + "");

			}
		}
	}

	/**
	 * Adds up the "true" quantities of all size entries. For {A:"3"}, {B:false} and {C:"2"} it
	 * returns 5. captureText runs verifyDatas first, so every "true" value here has already passed
	 * the integer checks.
	 */
	public int countNumber() {
		int number = 0;
		for (int x = 0; x < lists.size(); x++) {
			Map<String, ContentValues> map = lists.get(x);
			Iterator<Entry<String, ContentValues>> it = map.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, ContentValues> me = it.next();
				Log.e(me.getKey().toString(), me.getValue().toString());
				ContentValues values = (ContentValues) me.getValue();
				if (values.containsKey("true")) {
					number = number + Integer.valueOf(values.getAsString("true"));
					Log.d("这是数量", number + "");
				}

			}
		}
		return number;
	}


	/**
	 * Returns true when the data is invalid. It stops at the first checked size whose quantity
	 * fails validInt or validDigits, and it also fails when no size is checked; "false" entries
	 * are ignored.
	 */
	public boolean verifyDatas() {
		boolean boo = false;
		boolean istrue = false;
		Log.d("这是修改的...XXX", lists.toString());
		for (int i = 0; i < lists.size(); i++) {
			Map<String, ContentValues> map = lists.get(i);
			Iterator<Entry<String, ContentValues>> it = map.entrySet()
					.iterator();
			while (it.hasNext()) {
				Map.Entry<String, ContentValues> me = it.next();
				Log.e(me.getKey().toString(), me.getValue().toString());
				ContentValues values = (ContentValues) me.getValue();
				if (values.containsKey("true")) {
					istrue = true;
					if (!(ValidData.validInt(values.getAsString("true") + "")) 
							|| !(ValidData
							.validDigits(values.getAsString("true") + ""))) {


						boo = true;
						showToast("请将尺码前选定的单选框，填入采购数量！");
						return boo;
					}

				}

			}

		}
		if (istrue == false) {
			showToast("请至少填入一个采购数量！");
			boo = true;
		}

		return boo;
	}

	/**
	 * Saves only when verifyDatas reports no problem and wellFormat passes. The map keys match the
	 * ones FlagInitView reads back.
	 */
	private void captureText() {

		if (!verifyDatas()) {
			if (wellFormat()) {
				if (stateMap != null) {
					Log.d("折叠状态 ", stateMap.toString());
				}
				HashMap<String, Object> hm = new HashMap<String, Object>();
				// A hidden multiplier is stored as "" rather than "1"; FlagInitView treats "" as
				// "leave hidden".
				if (pur_numbers.getVisibility() == View.VISIBLE) {
					hm.put("pur_numbers", pur_numbers.getText().toString()
							.trim());
				} else {
					hm.put("pur_numbers", "");
				}
				hm.put("code", et_code.getText().toString().trim());
				hm.put("name", et_name.getText().toString().trim());
				hm.put("time", et_time.getText().toString().trim());
				hm.put("price", et_price.getText().toString().trim());
				hm.put("number", countNumber());
				hm.put("supplier", et_supplier.getText().toString().trim());
				hm.put("location", tv_location.getText().toString().trim());
				// Unit is always stored as 0; the unit row is hidden in initView.
				hm.put("unit", 0);
				hm.put("pd_discount", et_discount.getText().toString());
				hm.put("pd_pricing", et_pricing.getText().toString());
				hm.put("payprice", et_payprice.getText().toString());
				hm.put("pd_fixprice", pd_fixprice);
				hm.put("style1", pur_new_style.getText().toString());
				hm.put("color1", pur_new_color.getText().toString());
				hm.put("size1", pur_new_size.getText().toString());
				hm.put("text1", pu_text_custom1.getText().toString());
				hm.put("text2", pu_text_custom2.getText().toString());
				hm.put("text3", pu_text_custom3.getText().toString());
				hm.put("text4", pu_text_custom4.getText().toString());
				hm.put("text5", pu_text_custom5.getText().toString());
				hm.put("new1", pur_new_custom1.getText().toString());
				hm.put("new2", pur_new_custom2.getText().toString());
				hm.put("new3", pur_new_custom3.getText().toString());
				hm.put("new4", pur_new_custom4.getText().toString());
				hm.put("new5", pur_new_custom5.getText().toString());
				hm.put("initdiscountNum", initdiscountNum);
				hm.put("initpricingNum", initpricingNum);

				isRepeat(hm);

			}

		}

	}

	/**
	 * Shows a message whose only button has no action.
	 */
	private void completeFinish() {
		mPrompt = new Prompt(getActivity(), save)
				.setText(
						getResources().getString(
								R.string.barcodeSetting_Prompt_verification))
				.setSureButton("确定", new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				}).show();
	}

	/**
	 * Shown when the name is already in the purchase list. Cancel finishes with no result. The
	 * other button returns result 9988 with "updateName" so the caller can open the existing
	 * entry.
	 */
	public void isAdd() {

		mPrompt = new Prompt(getActivity(), et_name).setCloseButton(
				"取消", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				}).setText(
				getResources().getString(R.string.barcodeSetting_Prompt_code_exist))
				.setSureButton("立即修改", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent sintent = new Intent();
						sintent.putExtra("updateName", et_name.getText()
								.toString().trim());
						getActivity().setResult(9988, sintent);
						getActivity().finish();

					}
				}).show();
	}

	/**
	 * isRepeat stays false in this method, so once the duplicate check passes the entry is always
	 * appended.
	 */
	private void isRepeat(HashMap<String, Object> hm) {
		boolean isRepeat = false, isAdd = false;
		Log.d("折扣率", discountNum + "");
		Log.d("定价", pricingNum + "");

		// In new mode the duplicate check compares names only, not codes. On a match isAdd shows
		// its prompt and nothing is stored.
		if (Purchases.mylist != null && Purchases.mylist.size() > 0 && !flag) {
			for (int i = 0; i < Purchases.mylist.size(); i++) {
				if (Purchases.mylist.get(i).get("name").toString()
						.equals(hm.get("name").toString())
) {

					isAdd = true;
					break;
				}

			}
			if (isAdd) {
				Log.e("相同的条码存在列表中", isAdd + "");
				isAdd();
				return;
			}
		} else if (Purchases.mylist != null && Purchases.mylist.size() > 0) {

		}

		// Edit mode removes the old entry at count from all five lists so that their indexes stay
		// in step. The new entry is then appended at the end.
		if (flag) {
			Log.d("修改进入flag", "OK?");
			Purchases.mylist.remove(count);
			Purchases.Sizeslist.remove(count);
			Purchases.datas.remove(count);
			Purchases.Colorlist.remove(count);
			Purchases.stateBoolean.remove(count);
		}
		if (!isRepeat) {
			if (listmaps != null && Purchases.Sizeslist != null) {
				Purchases.Sizeslist.add(listmaps);
			}
			Log.d("新增进入flag", "OK?");
			if (Purchases.datas != null && lists != null) {
				Purchases.datas.add(lists);
			}
			if (Purchases.mylist != null && hm != null) {
				Purchases.mylist.add(hm);
			}
			if (Purchases.Colorlist != null && colorlist != null) {
				Purchases.Colorlist.add(colorlist);
			}
			if (Purchases.stateBoolean != null && stateMap != null) {
				Purchases.stateBoolean.add(stateMap);
			}

		}
		Log.d("哈哈", Purchases.mylist.toString());
		// Result 2 tells the calling screen that Purchases changed.
		getActivity().setResult(2);
		getActivity().finish();
	}

	/**
	 * Checks run in order and only the first failure is toasted. The purchase price must be valid
	 * and above 0, and name, date and discount must be set. The tag price must be valid, and above
	 * 0 only when pricingFlag is set, so "0.00" passes for a product without a sell price.
	 */
	private boolean wellFormat() {
		boolean z = false;

		if (ValidData.validPrice(et_price.getText().toString()) == false
				|| Double.valueOf(et_price.getText().toString()) <= 0) {
			showToast("请输入正确的采购价，最多两位小数。 ");
		} else if (et_name.getText().toString().trim().length() <= 0) {
			showToast("名称不能为空");
		} else if (et_time.getText().toString().trim().length() <= 0) {
			showToast("日期不能为空!");
		} else if (!ValidData.validPercent(et_discount.getText().toString())) {
			showToast(getResources().getString(R.string.productEdit_error_discount));
		} else if (ValidData.validPrice(et_pricing.getText().toString()) == false
				|| (pricingFlag && ((Double.valueOf(et_pricing.getText().toString())) <= 0))) {
			showToast("请输入正确的定价/吊牌价，最多两位小数。");
		} else {

			z = true;

		}
		return z;
	}

	/**
	 * True when some product row matches both the code and the name; it also sets oldName from
	 * that row.
	 */
	public boolean getVerification() {
		boolean boo = false;
		String sql = "Select pd_prodname,pd_prodcode from DT_ProductDetail where pd_prodcode = '"
				+ et_code.getText().toString().trim().replace("'", "''")
				+ "' and  pd_prodname= '"
				+ et_name.getText().toString().trim().replace("'", "''") + "' ";
		DatabaseHelper dh = getDh();
		Cursor cur = dh.Select(sql);
		while (cur.moveToNext()) {

			if (cur.getColumnIndex("pd_prodname") != -1) {
				boo = true;
				oldName = cur.getString(cur.getColumnIndex("pd_prodname"));
			}
		}

		if (cur != null) {
			cur.close();
		}
		return boo;
	}

	/**
	 * True when any product row has this code, whatever its name.
	 */
	public boolean isCodeVerification() {
		boolean boo = false;
		String sql = "Select pd_prodname,pd_prodcode from DT_ProductDetail where pd_prodcode = '"
				+ et_code.getText().toString().trim().replace("'", "''") + "' ";
		DatabaseHelper dh = getDh();
		Cursor cur = dh.Select(sql);
		while (cur.moveToNext()) {
			if (cur.getColumnIndex("pd_prodname") != -1) {
				boo = true;

			}

		}

		if (cur != null) {
			cur.close();
		}
		return boo;
	}

	/**
	 * Creates a new LSToast on each call and keeps the latest one in mToast.
	 */
	private void showToast(String title) {

		mToast = new LSToast(mContext, title, Toast.LENGTH_SHORT);
	}

	@SuppressLint("NewApi")
	public void addNumbers() {
		// Needs a valid purchase price that is not literally "0.00".
		if (ValidData.validPrice(et_price.getText().toString())
				&& !(et_price.getText().toString().equals("0.00"))) {
			int i = Integer.valueOf(pur_numbers.getText().toString());

			// Returns before incrementing once the value is above 9, so the multiplier tops out at
			// 10.
			if (i > 9) {
				return;
			}
			pur_numbers.setText(String.valueOf(++i));
			pur_numbers.setVisibility(View.VISIBLE);
			textOne.setVisibility(View.VISIBLE);
			// Tag price = multiplier × purchase price, rounded to two decimals. With price 12.50
			// and the multiplier going from 2 to 3 it is 37.50; at discount 80, pay is 30.00.
			double Money = DoubleMethod.round(DoubleMethod.mul(i,
					Double.valueOf(et_price.getText().toString())), 2);
			Log.d("money", new DecimalFormat("0.00").format(Money) + "");
			et_pricing.setText(Function.getFormatPrice(new DecimalFormat(
					"0.00").format(Money) + ""));
			pricingNum = Money;

			double num = DoubleMethod.div(
					DoubleMethod.mul(discountNum, pricingNum), 100, 2);
			et_payprice.setText(Function.getFormatPrice(new DecimalFormat(
					"0.00").format(num)));

		} else {
			showToast("请先设置采购价！");
		}

		// Checks the shown value, so after a rejected price with the multiplier still at 1 the
		// minus button stays disabled.
		if (!pur_numbers.getText().toString().equals("1")) {
			pur_lessen.setBackground(getResources().getDrawable(
					R.drawable.small_lessen));

			pur_lessen.setClickable(true);
		} else {

			pur_lessen.setBackground(getResources().getDrawable(
					R.drawable.small_lessen_gray));
			pur_lessen.setClickable(false);

		}

	}

	@SuppressLint("NewApi")
	public void lessenNumbers() {

		// Clickability is decided from the value before decrementing: at "2" the step leads to 1,
		// which disables the button.
		if (!pur_numbers.getText().toString().equals("2")) {

			pur_lessen.setClickable(true);
		} else {

			pur_lessen.setClickable(false);

		}
		int i = Integer.valueOf(pur_numbers.getText().toString());
		// Stepping down from 2 or below hides the multiplier and zeroes tag and pay price, rather
		// than keeping price × 1.
		if (i <= 2) {
			pur_lessen.setBackground(getResources().getDrawable(
					R.drawable.small_lessen_gray));

			et_pricing.setText("0.00");
			pricingNum = 0.00;
			et_payprice.setText(Function.getFormatPrice(new DecimalFormat(
					"0.00").format(DoubleMethod.div(
					DoubleMethod.mul(discountNum, pricingNum), 100, 2))));
			pur_numbers.setText("1");
			pur_numbers.setVisibility(View.INVISIBLE);
			textOne.setVisibility(View.INVISIBLE);
		} else {
			int j = i;
			pur_numbers.setText(String.valueOf(--i));
			// Tag price = (old value − 1) × purchase price; going from 3 to 2 at 12.50 gives 25.0.
			// This path formats Money with string concatenation rather than DecimalFormat.
			double Money = DoubleMethod.round(
					DoubleMethod.mul(j - 1, Double.valueOf(et_price.getText().toString())), 2);
			Log.d("money2", Money + "");
			et_pricing.setText(Function.getFormatPrice(Money + ""));
			pricingNum = Money;

			double num = DoubleMethod.div(
					DoubleMethod.mul(discountNum, pricingNum), 100, 2);
			et_payprice.setText(Function.getFormatPrice(new DecimalFormat(
					"0.00").format(num)));
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result code 0 (RESULT_CANCELED) is ignored. The other result codes below are checked
		// without looking at the request code, except for the scanner and request 54.
		if (resultCode != 0) {
			if (requestCode == _RESULT_SCANNER) {
				// The scanned text goes to AutoSearchProduct, which reports a selected product
				// through onAutoSearchProductItemSelected.
				String s = "";
				if (data.hasExtra("value")) {
					s = data.getStringExtra("value").toString().trim();
				}
				if (s.length() > 0)
					mASP.setTextNoWather(s + "", true);
			}

			if (resultCode == 4) {
				pu_text.setVisibility(View.GONE);
				tv_location.setText("店面销售仓");
				tv_location.setTag(0);
			} else if (resultCode == 5) {
				pu_text.setVisibility(View.VISIBLE);
				tv_location.setText("后台库存仓");
				tv_location.setTag(1);
			} else if (resultCode == 2) {
				// "position" indexes Pur_new_supplier.mylist; the index is also kept as the
				// supplier view's tag.
				int p = data.getExtras().getInt("position");
				et_supplier.setText(Pur_new_supplier.mylist.get(p)
						.get("sd_supplier").toString() + "");
				et_supplier.setTag(p);

			} else if (resultCode == 3) {
				// Kept in fields only; captureText stores unit as 0.
				unit = data.getExtras().getString("unit");
				unit_position = data.getExtras().getInt("order") + 1;

			}
			if (resultCode == 3333) {

				// A name returned by the name-search screen. Both skip flags are set so that the
				// searches started by the following setText calls do not reopen the tips; "no3"
				// then loads colors, prices and custom fields.
				removeSearchTips();
				initParameter();
				clearData();
				IntentFlag = true;
				IntentFlag2 = true;
				isMOHU = true;
				Log.d("搜，返回的名称", data.getExtras().getString("resultNames"));
				Log.d("搜，返回的条码", data.getExtras().getString("resultCodes"));
				et_name.setText(data.getExtras().getString("resultNames"));
				mASP.setTextNoWather(mASP.getText().trim(), false);
				new MyAsyncTask().execute("no3");
			}
			if (requestCode == 54) {
				getActivity();

				// A product created through ProductNew returns its name as RESULT_OK (-1). An
				// empty name leaves the form as it was.
				if (resultCode == Activity.RESULT_OK) {
					if (data != null && !data.getStringExtra("name").equals("")) {
						removeSearchTips();
						initParameter();
						IntentFlag = true;
						IntentFlag2 = true;
						clearData();
						Log.d("这是返回回来的名称名称吗？", data.getStringExtra("name"));
						et_name.setText(data.getStringExtra("name"));
						new MyAsyncTask().execute("no3");

					}
				}
			}
		}

	}

	/**
	 * In edit mode lists and listmaps are the objects stored in Purchases, so clearing them also
	 * clears the stored entry.
	 */
	public void clearData() {
		lists.clear();
		listmaps.clear();
		pur_colors_linearyout.removeAllViews();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Tapping a numeric field selects its whole text, so typing replaces the value.
		et_discount.setSelectAllOnFocus(true);
		et_pricing.setSelectAllOnFocus(true);
		et_price.setSelectAllOnFocus(true);

		// Code and name can take focus only in new mode; an edited entry keeps its product.
		et_code.setFocusable(!flag);
		et_code.setFocusableInTouchMode(!flag);
		et_code.requestFocus();
		et_name.setFocusable(!flag);
		et_name.setFocusableInTouchMode(!flag);

	}

	/**
	 * Hides the soft keyboard on touch-down when a focused view has a window token, then passes
	 * the event to the activity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getActivity().getCurrentFocus() != null) {
				if (getActivity().getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
							.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}

		}
		return getActivity().onTouchEvent(event);

	}

	@Override
	public void OnFragmentSetResult(Bundle args) {
		Log.e("Purchase_new", "OnFragmentSetResult +" + args);

		// Results from the supplier and warehouse fragments come through here, not through
		// onActivityResult. A missing "requestCode" gives -1 and is ignored; codes 2, 4 and 5 mean
		// the same as the result codes in onActivityResult.
		if (args != null) {
			int requestCode = args.containsKey("requestCode") ? args
					.getInt("requestCode") : -1;

			if (requestCode == 2) {
				int p = args.getInt("position");
				et_supplier.setText(Pur_new_supplier.mylist.get(p)
						.get("sd_supplier").toString() + "");
				et_supplier.setTag(p);

			} else if (requestCode == 4) {
				pu_text.setVisibility(View.GONE);
				tv_location.setText("店面销售仓");
				tv_location.setTag(0);
			} else if (requestCode == 5) {
				pu_text.setVisibility(View.VISIBLE);
				tv_location.setText("后台库存仓");
				tv_location.setTag(1);
			}

		}
	}

	public void getDate() {
		@SuppressLint("SimpleDateFormat")
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日");
		Date curDate = new Date(System.currentTimeMillis());
		Date = formatter.format(curDate);
	}

	private void searchProductChange() {
		mProductWather = new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String prod = s + "";
				// Clearing the name cancels a pending skip and closes the tips.
				if (prod.isEmpty()) {
					IntentFlag = false;
					removeSearchTips();
				} else {
					// Each non-empty edit posts its own message 65, so every edit leads to one
					// SendThreadOne call 550 ms later.
					setQueryProductDelayMessage();
				}

			}
		};
		et_name.addTextChangedListener(mProductWather);
	}

	private void removeSearchTips() {
		// Posted to the UI thread because the worker threads of the search also call it. Dropping
		// lProdTips makes the next display inflate a new tip layout.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mAutoWindow != null
						&& mAutoWindow instanceof PopupWindow
						&& mAutoWindow.isShowing()) {
					mAutoWindow.dismiss();
					mAutoWindow = null;
				}
				if (lProdTips != null) {
					lProdTips = null;
				}
			}
		});
	}

	private void setQueryProductDelayMessage() {
		// What 65 is the only case that mDelay handles; 550 is the delay in milliseconds.
		setDelayMessage(65, 550);
	}

	@Override
	public void onAutoSearchProductTextChange(String text) {
	}

	// Runs the fuzzy name search unless the name was just set programmatically
	public void SendThreadOne() {
		new Thread() {
			public void run() {

				// The flags are read when the thread runs, 550 ms after the edit, so code that
				// sets them right after setText still takes effect.
				if (IntentFlag) {
					IntentFlag = false;
					if (IntentFlag2) {
						IntentFlag = true;
						IntentFlag2 = false;
					}

				} else {

					// Runs on this worker thread, which reads et_name and queries the database off
					// the UI thread.
					mohuSearchProd();
				}
			}
		}.start();
	}

	public void initParameter() {

		customNames[0] = "";
		customNames[1] = "";
		customNames[2] = "";
		custom[0] = "";
		custom[1] = "";
		custom[2] = "";
		addCustomKey[0] = "";
		addCustomKey[1] = "";
		addCustomValues[0] = "";
		addCustomValues[1] = "";
		discountNum = 100;
		pricingNum = 0.00;
		bc_namestyle = "";
		bc_namesize = "";
		pur_new_style.setText(bc_namestyle);
		pur_new_size.setText(bc_namesize);
		// Writing the discount and tag price fires their watchers, which recompute pay price from
		// the reset values.
		et_discount.setText(discountNum + "");
		et_pricing.setText(Function.getFormatPrice(new DecimalFormat("0.00")
				.format(pricingNum) + ""));
		// Hides all five custom rows; getStrings shows rows 4 and 5 again when a key or value is
		// present.
		Re1.setVisibility(View.GONE);
		Re2.setVisibility(View.GONE);
		Re3.setVisibility(View.GONE);
		Re4.setVisibility(View.GONE);
		Re5.setVisibility(View.GONE);

	}

	/**
	 * Created once on the helper's database and then reused.
	 */
	public Pur_newSQL getNewSql() {

		if (newSql == null) {
			newSql = new Pur_newSQL(getDh().getDb());
		}
		return newSql;
	}

	public void getColors() {
		// In edit mode the old list is the one stored in Purchases, so clearing it empties the
		// stored colors as well.
		if (colorlist != null) {
			colorlist.clear();
			colorlist = null;
		}
		Log.e("如果有条码 ", codes);
		// A non-empty codes narrows the colors to the picked barcode.
		colorlist = getNewSql().SearchColors(et_name.getText().toString().trim(),
				codes);
		Log.d("梦想成真ds", colorlist.toString());
	}

	@SuppressWarnings("deprecation")
	public LinearLayout getViews(final int id, final String color) {

		LinearLayout lins = new LinearLayout(mContext);
		lins.setOrientation(LinearLayout.VERTICAL);
		LinearLayout view = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.pur_new_view_item, null);
		CheckBox box = (CheckBox) view.findViewById(R.id.pur_new_view_box);
		TextView tvs = (TextView) view.findViewById(R.id.pur_new_view_text);
		tvs.setText(color);
		final LinearLayout lv = (LinearLayout) view
				.findViewById(R.id.pur_new_view_list);
		lv.setVisibility(View.GONE);
		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					Log.d("true", isChecked + "");
					lv.setVisibility(View.VISIBLE);
					SizeCode = null;

					Log.d("flagView", flagView + "");
					// On the first expansion in edit mode, a color whose sizes were restored uses
					// the stored list, and boolist records that it was used.
					if (flagView && !boolist.contains(id) && isSize(id + "")) {
						Log.e("这是修改时传过来的id", id + "");
						Log.d("返回时。。。。", listmaps.toString());
						SizeCode = listmaps.get(id + "");
						Log.e("这是赋值", SizeCode.toString());
						Log.e("这是赋值2", listmaps.get(id + "").toString());
						Log.e("这是new的2", listmaps.get(id + "").toString());

						boolist.add(id);

					}
					// Without a cached list, sizes are queried and cached under the color index,
					// so later expansions reuse them.
					if (!listmaps.containsKey(id + "") || !isSize(id + "")) {

						getSizesData(color, id);

						SizeCode = listmaps.get(id + "");

						Log.e("这是new的", SizeCode.toString());
						Log.e("这是传过来的id", id + "");
						Log.e("这是new的2", listmaps.get(id + "").toString());
						if (flagView)
							boolist.add(id);
					}

					// Each size becomes one getSizes row carrying its index, size name, barcode,
					// first custom value and the owning color id.
					if (SizeCode != null && SizeCode.size() > 0) {

						for (int i = 0; i < SizeCode.size(); i++) {
							lv.addView(getSizes(
									i,
									SizeCode.get(i).getAsString("bc_namesize"),
									SizeCode.get(i).getAsString("bc_prodcode"),
									SizeCode.get(i).getAsString("bc_nameone"),
									id));
						}
						Log.e("这是tanininini", SizeCode.size() + "");
					}

				} else {
					lv.setVisibility(View.GONE);
					Log.d("false", isChecked + "");

				}

			}
		});
		lins.addView(view);
		lins.setTag(id);
		return lins;

	}

	public boolean isSize(String id) {
		return listmaps.containsKey(id + "")
				&& listmaps.get(id + "") != null ? true : false;
	}

	/**
	 * Builds one size row: a check box, a size name and a quantity field whose tag holds the
	 * barcode that SetDatas uses as key.
	 */
	public LinearLayout getSizes(final int id, final String name,
			final String code, final String customOne, final int mainId) {

		LinearLayout lins = new LinearLayout(mContext);
		lins.setOrientation(LinearLayout.VERTICAL);

		LinearLayout view = (LinearLayout) LayoutInflater.from(mContext)
				.inflate(R.layout.pur_new_color_item, null);
		final LinearLayout color_layout = (LinearLayout) view
				.findViewById(R.id.pur_new_color_layout);
		final CheckBox box = (CheckBox) view.findViewById(R.id.pur_new_color_box);
		final EditText et = (EditText) view
				.findViewById(R.id.pur_new_color_edit);

		if (flagView) {

			// Edit mode searches every saved entry of every purchase for this barcode, and the
			// last match wins. A non-empty "true" quantity checks the box and fills the field,
			// while a "false" entry unchecks it.
			for (int i = 0; i < Purchases.datas.size(); i++) {
				ArrayList<Map<String, ContentValues>> list = Purchases.datas
						.get(i);
				for (int x = 0; x < list.size(); x++) {
					Map<String, ContentValues> map = list.get(x);
					Iterator<Entry<String, ContentValues>> it = map.entrySet()
							.iterator();
					while (it.hasNext()) {
						Map.Entry<String, ContentValues> me = it.next();
						Log.e("修改时——" + me.getKey().toString(), me.getValue()
								.toString());
						if (me.getKey().equals(code)) {
							ContentValues values = (ContentValues) me
									.getValue();
							Log.d("修改时，Values", values.toString());
							if (values.containsKey("true")) {
								if (!values.getAsString("true").equals("")) {
									// setChecked runs before the listener below is attached, so
									// restoring does not call SetDatas; the initial SetDatas at
									// the end records the restored state.
									box.setChecked(true);
									color_layout.setVisibility(View.VISIBLE);
									et.setText(values.getAsString("true"));
								}
							} else {
								box.setChecked(false);
								color_layout.setVisibility(View.GONE);

							}

						}

					}
				}
			}
		}

		box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				// Unchecking stores a "false" entry, which verifyDatas and countNumber skip.
				if (!isChecked) {
					color_layout.setVisibility(View.GONE);

					SetDatas(et.getTag().toString().trim(), et.getText()
							.toString().trim(), isChecked);
				} else {
					if (flag) {
						color_layout.setVisibility(View.VISIBLE);
						SetDatas(et.getTag().toString().trim(), et.getText()
								.toString().trim(), isChecked);
					} else {
						color_layout.setVisibility(View.VISIBLE);

						// In new mode checking passes an empty code, which SetDatas ignores. The
						// size enters lists only once a quantity is typed.
						SetDatas("", "", isChecked);

					}

				}

			}
		});
		TextView tv = (TextView) view.findViewById(R.id.pur_new_color_tv);
		tv.setText(name);
		et.setTag(code);

		// When the first enabled barcode rule exists, each size row shows that rule's name and
		// this size's value joined by a full-width colon.
		if (!custom[0].equals("")) {
			TextView tv1 = (TextView) view.findViewById(R.id.pur_new_color_custom);
			tv1.setText(custom[0] + "：" + customOne);
		}

		lins.setTag(id);
		lins.addView(view);
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// Each keystroke starts its own 600 ms thread, so several SetDatas calls may run, and
			// each reads the text current at its own time.
			@Override
			public void afterTextChanged(Editable s) {
				// Marks the owning color row as open so that edit mode re-expands it. The quantity
				// is recorded 600 ms later on the UI thread, which reads the text as it is at that
				// moment.
				stateMap.put(mainId, "true");
				new Thread() {
					@Override
					public void run() {
						super.run();
						try {
							sleep(600);
							et.post(new Runnable() {
								@Override
								public void run() {
									SetDatas(et.getTag().toString(), et.getText()
											.toString().trim(), box.isChecked());
								}
							});
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				}.start();

			}
		});

		// Records checked rows at build time; unchecked rows pass an empty code and so add
		// nothing.
		if (box.isChecked()) {
			SetDatas(et.getTag().toString().trim(), et.getText().toString()
					.trim(), box.isChecked());

		} else {

			SetDatas("", "", box.isChecked());
		}
		Log.d("sssss ___code", code);
		return lins;

	}

	/**
	 * Upserts one barcode's entry while keeping its position in lists. An empty code is a no-op.
	 */
	public void SetDatas(String code, String tv, boolean boo) {

		HashMap<String, ContentValues> map = new HashMap<String, ContentValues>();
		ContentValues values = new ContentValues();
		if (!code.equals("")) {
			if (boo) {
				values.put("true", tv);
			} else {
				values.put("false", "");
			}
			Log.d("哈木全", values.toString());
			map.put(code, values);
			Log.d("哈木全2", map.toString());

			// replace the existing entry for this code in place, otherwise append
			if (removeDatas(code)) {
				// Inserting at the found index shifts the old entry up by one, which is then
				// removed. With [A,B,C] and an update of B, the list goes [A,B',B,C] and then
				// [A,B',C].
				lists.add(delectPosition, map);
				lists.remove(++delectPosition);
				delectPosition = -1;
			} else {
				lists.add(map);
			}
			Log.d("哈木全3", lists.toString());
		}

	}

	/**
	 * Finds the first entry holding the key and leaves its index in delectPosition as a side
	 * effect for SetDatas.
	 */
	public boolean removeDatas(String key) {
		boolean z = false;
		for (int i = 0; i < lists.size(); i++) {
			if (lists.get(i).containsKey(key)) {
				delectPosition = i;
				z = true;
				break;
			}
		}
		return z;
	}

	/**
	 * Queries sizes only when none are cached for this color. Clearing codes afterwards means only
	 * the first color loaded is narrowed by the picked barcode.
	 */
	public void getSizesData(String color, int id) {

		if (!isSize(id + "")) {

			Log.e("如果这是2", codes + "");
			listmaps.put(id + "",
					getNewSql().SearchSizes(et_name.getText().toString().trim(), codes,
							color));
			codes = "";
		}

		Log.d("listmaps", listmaps.toString());

	}

	private void setDelayMessage(int what, int time) {
		// mDelay is null after onDestroyView, so no new search messages are posted then.
		if (mDelay != null) {
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}

	/**
	 * Called from the search worker thread. An empty result with an empty name shows nothing; an
	 * empty result with a typed name (isFlag) shows the new-product layout instead of a list.
	 */
	private void displaySearchTips(List<ContentValues> list) {
		boolean isFlag = false;
		if (list == null || list.size() == 0) {
			if (et_name.getText().toString().equals("")) {
				return;
			} else {
				isFlag = true;
			}

		}
		// A new popup is built when none is showing or the tip layout was dropped; otherwise the
		// visible popup is refilled in place.
		if (mAutoWindow == null
				|| !(mAutoWindow instanceof PopupWindow)
				|| (!mAutoWindow.isShowing()) || lProdTips == null
				|| !(lProdTips instanceof LinearLayout)) {
			lProdTips = (LinearLayout) LayoutInflater
					.from(getActivity()).inflate(
							R.layout.pur_prodtips, null);
			mAutoWindow = new PopupWindow(lProdTips,
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mAutoWindow.setAnimationStyle(R.style.PopupAnimation);
			mAutoWindow.setBackgroundDrawable(new ColorDrawable(0));
			mAutoWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

			mAutoWindow
					.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			// After a tip is tapped, the search started by its setText still gets here. flagNames
			// then builds the popup but leaves it hidden, and clears itself.
			if (flagNames) {
				flagNames = false;
			} else {
				// The new-product popup ignores outside touches and may extend past the screen;
				// the result list can be closed by an outside touch.
				if (isFlag) {
					mAutoWindow.setOutsideTouchable(false);
					mAutoWindow.setClippingEnabled(false);
					mAutoWindow.setTouchable(true);
				} else {
					mAutoWindow.setOutsideTouchable(true);
					mAutoWindow.setClippingEnabled(true);
					mAutoWindow.setTouchable(true);
				}
				Log.d("why2", isFlag + "");
				listTipsProduct(list, isFlag);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ((mAutoWindow instanceof PopupWindow)
								&& mAutoWindow != null) {
							// Anchored under the save button, shifted 100 px to the right.
							mAutoWindow.showAsDropDown(save, 100, 0);
						}
					}
				});
			}

		} else {
			if (isFlag) {
				mAutoWindow.setOutsideTouchable(false);
				mAutoWindow.setClippingEnabled(false);
				mAutoWindow.setTouchable(true);
			} else {
				mAutoWindow.setOutsideTouchable(true);
				mAutoWindow.setClippingEnabled(true);
				mAutoWindow.setTouchable(true);
			}
			Log.d("why", isFlag + "");
			listTipsProduct(list, isFlag);
		}
	}


	/**
	 * Does nothing once the view is destroyed. LIKE '%text%' with GROUP BY returns one row per
	 * matching name; quotes are doubled, while % and _ typed by the user still act as wildcards.
	 */
	private void mohuSearchProd() {
		if (!isDestroy) {
			List<ContentValues> prod = new ArrayList<ContentValues>();
			String strSearch = et_name.getText().toString();

			DatabaseHelper dh = getDh();
			Cursor cursor = null;
			if (strSearch != null && !strSearch.equals("")) {

				String sql = "select pd_prodname,pd_prodcode  from DT_ProductDetail where pd_prodname like "
						+ "'%"
						+ strSearch.replace("'", "''")
						+ "%'  group by  pd_prodname";
				cursor = dh.Select(sql);
				while (cursor.moveToNext()) {
					ContentValues values = new ContentValues();
					if (cursor.getColumnIndex("pd_prodname") != -1) {
						values.put(
								"pd_prodname",
								cursor.getString(cursor
										.getColumnIndex("pd_prodname")));
					}
					if (cursor.getColumnIndex("pd_prodcode") != -1) {
						values.put(
								"pd_prodcode",
								cursor.getString(cursor
										.getColumnIndex("pd_prodcode")));
					}

					prod.add(values);
				}
			}

			displaySearchTips(prod);
			// displaySearchTips has already copied the values into ContentValues, so the cursor
			// can be closed afterwards.
			if (cursor != null) {
				cursor.close();
			}

		}
	}

	/**
	 * Fills the tip layout on the UI thread, either with one clickable row per name or, when
	 * isFlag is set, with a single new-product button.
	 */
	private void listTipsProduct(final List<ContentValues> list, final boolean isFlag) {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs only while the view exists and there are results or typed text.
				if (lProdTips != null && !isDestroy
						&& ((list instanceof List && list.size() > 0)
						|| (et_name.getText().toString().length() > 0))) {

					ScrollView view = (ScrollView) lProdTips
							.findViewById(R.id.pur_prodtips_scroll);
					
					LinearLayout lLine = (LinearLayout) lProdTips
							.findViewById(R.id.pur_prodtips_list);

					if (lLine.getChildCount() > 0) {

						lLine.removeAllViews();

					}

					LinearLayout lLine1 = (LinearLayout) lProdTips
							.findViewById(R.id.pur_prodtips_list);

					if (lLine1.getChildCount() > 0) {

						lLine1.removeAllViews();
					}
					LayoutInflater inflator = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					int listSize = list.size();
					if (!isFlag) {
						for (int i = 0; i < listSize; i++) {
							LinearLayout linearLayout = (LinearLayout) inflator
									.inflate(R.layout.pur_prodtips_list,
											null);

							final String prodname = list.get(i).getAsString(
									"pd_prodname");

							final TextView layout = (TextView) linearLayout
									.findViewById(R.id.text_v1);

							String strName = prodname;

							// Names over 26 characters are shortened; a 30-character name shows
							// its first 26 characters plus "...".
							if (strName.length() > 26) {

								layout.setText(strName.substring(0, 26) + "...");
							} else {
								layout.setText(strName);
							}
							String strCode = list.get(i).getAsString(
									"pd_prodcode");

							lLine1.addView(linearLayout, i);
							lLine1.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Log.d("哈哈", "点点点");
									closeShoftInputMode();
								}
							});
							ViewGroup.LayoutParams lps = layout
									.getLayoutParams();
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
									lps);
							// Rows after the first get a 1 px top margin as a separator.
							if (i > 0)

								lp.setMargins(0, 1, 0, 0);

							layout.setLayoutParams(lp);
							layout.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// A tap loads the chosen product: it sets flagNames so the
									// search the setText starts keeps its popup hidden, resets
									// fields and color rows, starts "no3", and closes the popup
									// and keyboard.
									if (!isDestroy) {
										v.setBackgroundColor(0xFF888888);
										flagNames = true;
										et_name.setText(prodname);
										mASP.setTextNoWather(
												mASP.getText().trim(), false);
										initParameter();
										clearData();
										isMOHU = true;
										new MyAsyncTask().execute("no3");
										removeSearchTips();
										closeShoftInputMode();
									}
								}
							});
						}
					} else {

						LinearLayout layout = (LinearLayout) inflator.inflate(
								R.layout.pur_prodtips_layout, null);

						Button btn = (Button) layout
								.findViewById(R.id.pur_new_pur_Merchandise);

						btn.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Opens the product-creation screen; its result arrives under
								// request 54.
								newProduct();
							}
						});
						lLine1.removeAllViews();
						lLine1.addView(layout);
						layout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!isDestroy) {
									closeShoftInputMode();
								}
							}
						});
					}

					// The list passed in is emptied once its rows are built; each row's tap
					// handler keeps its own name string.
					list.clear();
				}
			}
		});
	}

	// Delays the product-name search until typing pauses
	private Handler mDelay = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// Queued messages that arrive after onDestroyView are ignored through isDestroy.
			if (!isDestroy) {
				switch (msg.what) {
				case 65:
					SendThreadOne();
					break;

				default:
					break;
				}
			}
		};
	};

	/**
	 * Builds one row per color into pur_colors_linearyout, with 10 px side and top margins.
	 */
	public void addViews() {

		LinearLayout.LayoutParams LP_FW = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout layout = new LinearLayout(getActivity());

		LP_FW.setMargins(10, 10, 10, 0);
		layout.setLayoutParams(LP_FW);
		for (int i = 0; i < colorlist.size(); i++) {
			// New mode seeds a null size placeholder and a collapsed state for each color index,
			// so keys run 0 to size−1.
			if (!flag) {
				listmaps.put(i + "", null);
				stateMap.put(i, "false");
			}
			layout = getViews(i, colorlist.get(i));

			pur_colors_linearyout.addView(layout, LP_FW);
		}
		// Edit mode checks the rows stored as "true", and each check expands its sizes. New mode
		// checks only the first color. The lookup by index relies on stateMap keys running 0 to
		// size−1.
		if (flag) {
			for (int i = 0; i < stateMap.size(); i++) {
				if (stateMap.get(i).equals("true")) {
					CheckBox els = (CheckBox) pur_colors_linearyout
							.getChildAt(i).findViewById(R.id.pur_new_view_box);
					els.setChecked(true);

				}

			}
		} else {
			if (colorlist.size() > 0 && colorlist != null) {
				CheckBox els = (CheckBox) pur_colors_linearyout.getChildAt(0)
						.findViewById(R.id.pur_new_view_box);
				els.setChecked(true);

			}
		}

	}

	/**
	 * Same as the confirm button of getCodeVerification, plus the extra "flags" true.
	 */
	public void newProduct() {

		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "ProductNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("flags", true);
		startActivityForResult(intent, 54);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}

	/**
	 * Runs on the UI thread after a background load. Writing the discount and tag price fires
	 * their watchers, which recompute pay price and reset the multiplier to 1.
	 */
	public void getContent() {
		Log.e("获取时折扣", initdiscountNum + "");
		Log.e("获取时吊牌价", initpricingNum + "");
		et_discount.setText(discountNum + "");
		et_pricing.setText(Function.getFormatPrice(new DecimalFormat("0.00")
				.format(pricingNum) + ""));
		if (pricingNum > 0) {
			pricingFlag = true;
		} else {
			pricingFlag = false;
		}

		getStrings(true);

	}

	/**
	 * Rows 4 and 5 become visible when either their key or their value is non-empty. Keys get the
	 * pur_new_Mao string appended only when customFlag is true.
	 */
	public void getStrings(boolean customFlag) {
		String str = "";
		if (customFlag) {
			str = getResources().getString(R.string.pur_new_Mao);
		}
		if (!addCustomValues[0].equals("")) {
			Re4.setVisibility(View.VISIBLE);
			pur_new_custom4.setText(addCustomValues[0]);

		}
		if (!addCustomValues[1].equals("")) {
			Re5.setVisibility(View.VISIBLE);
			pur_new_custom5.setText(addCustomValues[1]);

		}
		if (!addCustomKey[0].equals("")) {
			Re4.setVisibility(View.VISIBLE);
			pu_text_custom4.setText(addCustomKey[0] + str);
		}
		if (!addCustomKey[1].equals("")) {
			Re5.setVisibility(View.VISIBLE);
			pu_text_custom5.setText(addCustomKey[1] + str);
		}

	}

	@Override
	public void onAutoSearchProductError(String mesg) {

	}

	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		// A barcode was picked or scanned. oldName is reset first, so searchDetails leaves it ""
		// when the code is unknown.
		if (!isDestroy) {
			mASP.setTextNoWather(mASP.getText().trim(), false);
			oldName = "";
			searchDetails(prodcode.trim());
			codes = "";
			codes = prodcode.trim();
			// This setText fires the name watcher. The skip flag set just below is read 550 ms
			// later, so a found name does not open the search tips.
			et_name.setText(oldName);

			if (oldName.equals("")) {
				IntentFlag = false;
			} else {
				IntentFlag = true;
			}

			// Without a stored product that has both this code and this name, the user is offered
			// product creation; otherwise the form is reset and loaded through "no3".
			if (!getVerification()) {
				getCodeVerification();
			} else {
				removeSearchTips();
				initParameter();
				clearData();
				new MyAsyncTask().execute("no3");
			}
		}

	}

	/**
	 * Posted to the UI thread; hides the keyboard only when a view has focus and the input method
	 * is active.
	 */
	private void closeShoftInputMode() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				if ((getActivity().getCurrentFocus() instanceof View)
						&& inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getActivity()
							.getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}

	/**
	 * The database queries run in doInBackground and the view updates in onPostExecute. "no1"
	 * loads prices and custom fields for a name found from a code. "no3" also loads colors and
	 * rebuilds the rows. Any other argument does nothing.
	 */
	public class MyAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			if (params[0].equals("no1")) {
				getCommodityAll();
				getStyle();
				getCustom();
				getAdditionCustom();
			}
			if (params[0].equals("no3")) {
				// Colors are loaded first, while codes still holds the picked barcode.
				getColors();
				getCustom();
				getCommodityAll();
				getStyle();
				getAdditionCustom();
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (result.equals("no1")) {
				getContent();
			}
			if (result.equals("no3")) {
				// Removes the old color rows and size entries before addViews builds rows for the
				// new colorlist.
				clearData();
				getContent();
				addViews();
			}
		}
	}

	/**
	 * One listener class for every button, dispatching on the view id; each view gets its own
	 * instance.
	 */
	private class _clicks implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pur_time_ll:
				// Dismissing before show keeps a single picker on screen when the row is tapped
				// repeatedly.
				if (newFragment != null) {
					newFragment.dismiss();
				}
				if (newFragment == null) {
					newFragment = new DatePickerFragment();
				}
				newFragment.show(getFragmentManager(), "StartPicker");
				break;
			case R.id.pur_new_et_price:
				et_price.setFocusable(true);
				et_price.setFocusableInTouchMode(true);
				et_price.requestFocus();
				Selection.selectAll(et_price.getText());
				et_price.selectAll();
				break;
			case R.id.pur_new_scanner: {
				Intent intent = new Intent();
				intent.setClass(getActivity(), CaptureActivity.class);
				startActivityForResult(intent, _RESULT_SCANNER);
				break;
			}
			case R.id.pur_new_names: {
				Intent intents = new Intent();
				intents.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intents.setClass(getActivity(), Pur_new_names.class);
				startActivityForResult(intents, 1111);
				break;
			}
			case R.id.pur_new_pricing:
				et_pricing.setFocusable(true);
				et_pricing.setFocusableInTouchMode(true);
				et_pricing.requestFocus();
				Selection.selectAll(et_pricing.getText());
				et_pricing.selectAll();
				break;
			case R.id.pur_lessen:
				// tw is detached while the buttons write the tag price, so their value is not
				// treated as a hand-typed price that would reset the multiplier; getpricings then
				// attaches a fresh watcher.
				et_pricing.removeTextChangedListener(tw);
				lessenNumbers();
				getpricings();
				break;
			case R.id.pur_add:
				et_pricing.removeTextChangedListener(tw);
				addNumbers();
				getpricings();
				break;
			case R.id.pur_new_discount:
				et_discount.setFocusable(true);
				et_discount.setFocusableInTouchMode(true);
				et_discount.requestFocus();
				Selection.selectAll(et_discount.getText());
				et_discount.selectAll();
				break;
			case R.id.pur_supplier_ll: {
				// Supplier and warehouse pickers open as fragments through the activity, which
				// must implement OnNewFragmentLoadListener; their choices come back through
				// OnFragmentSetResult.
				Fragment supplier = new Pur_new_supplier();
				Bundle args = new Bundle();
				args.putString("veltatia.salewell.pages.WindowFrame.class_key",
						"Pur_new_supplier");
				supplier.setArguments(args);
				((Interface.OnNewFragmentLoadListener) getActivity())
						.onNewFragmentAdd(1, supplier);
				break;
			}
			case R.id.pur_location_ll: {
				Fragment warehouse = new Pur_new_warehouse();
				Bundle args = new Bundle();
				args.putString("veltatia.salewell.pages.WindowFrame.class_key",
						"Pur_new_warehouse");
				warehouse.setArguments(args);
				((Interface.OnNewFragmentLoadListener) getActivity())
						.onNewFragmentAdd(1, warehouse);
				break;
			}
			case R.id.windowTop_back:
				getActivity().finish();
				break;
			case R.id.windowTop_finish:
				// Validates and stores the entry; on success isRepeat finishes the activity.
				captureText();
				break;
			default:
				break;
			}
		}
	}

	public void DesDate() {
	}

	/**
	 * Created on first use and shared by every query in this fragment.
	 */
	private DatabaseHelper getDh() {
		if (dh == null) {
			dh = new DatabaseHelper(getActivity());
		}
		return dh;
	}

	/**
	 * Closes the helper's database and then the helper itself; onDestroyView calls it.
	 */
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}
	/**
	 * Static, so it reaches the form only through the static et_time field. The dialog opens on
	 * today's date.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Calendar c = Calendar.getInstance();

			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {

			// DatePicker months are zero-based, so 2 becomes 3 and is shown as "03".
			month += 1;
			if (et_time != null)
				et_time.setText(new StringBuilder().append(year).append("年")
						.append(month < 10 ? "0" : "").append(month)
						.append("月").append(day).append("日"));

		}

	}

	@Override
	public void onDestroyView() {
		// isDestroy stops the search thread, tip building and queued handler messages, which may
		// still run after this point.
		this.isDestroy = true;
		if (mDelay != null) {
			mDelay = null;
		}
		if (mASP != null) {
			mASP = null;
		}

		if (mPrompt != null) {
			mPrompt.dismiss();
			mPrompt = null;
		}
		DesDate();
		// getDh may create a helper here just so that it can be closed, when no query has run yet.
		dbDestory(getDh());
		if (mAutoWindow != null) {
			mAutoWindow = null;
		}
		super.onDestroyView();
		// Only asks the runtime to collect garbage; it does not force collection.
		System.gc();
	}
}
