/*
 * Shows one locally stored product, found by the product code and serial in the fragment
 * arguments, and lets the user change its category, unit, price, discount, sale flag, gift flag
 * and default photo. After onActivityCreated builds the views and the price widgets, a delayed
 * handler message starts a worker thread. That thread reads the product, its category chain, its
 * unit name and its photo from the local database, and initProductInfo then fills the views on the
 * UI thread. Confirm validates the widgets and asks the user; a second worker thread then sends
 * the changed fields to the server and, once the server accepts them, writes the same fields to
 * the local product row. Picker fragments report back through setResults, and the isDestroy flag
 * makes the handler, the worker threads and the UI callbacks return early once the view is gone.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Fixprice;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.SaleWhole;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductDetailJoinProductAttr;
import veltatia.salewell.pages.sql.ProductType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the top-bar listener so the host window's back, confirm and finish buttons, and the
 * results returned by picker fragments, reach this fragment.
 */
public class ProductEdit extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
    public static final String TAG = "ProductEdit";

    /**
     * Argument keys for the product code and serial; onActivityCreated calls goBack when either
     * one is absent.
     */
    public static String PARAMS_PRODCODE = "veltatia.salewell.pages.ProductEdit.PRODCODE";
    public static String PARAMS_PRODSN = "veltatia.salewell.pages.ProductEdit.PRODSN ";

    /**
     * Selects which job a ThreadTask runs on its worker thread and how runOnUiThread handles the
     * outcome.
     */
    private final static int ASYNCTASK_KEY_INIT = 1;
    private final static int ASYNCTASK_KEY_CONFIRM = 2;

    /**
     * Request code for SelectPhoto; onActivityResult only accepts results that carry this code.
     */
    public final static int RESULT_PHOTO_GRAPH = 1;

    public static String[] LEVELS_NAME = { "一级", "二级", "三级" };

    /**
     * Handler message that starts the initial load, 100 ms after onActivityCreated asks for it.
     */
    private final static int DELAYRUN_WHAT_INIT = 1;
    private final static int DELAYRUN_TIME_DEFAULT = 100;
    public static final String PARAMS_CONFIRM = "veltatia.salewell.pages.ProductEdit.CONFIRM";

    public static int PAGE_WIDTH = 615;
    public static final int DIFF_MOST = 3;

    /**
     * One row of product detail joined with its attributes, keyed by pd_ columns. It is null or
     * empty until the init thread finds the product and is cleared in onDestroyView, and most
     * actions return early while it is empty.
     */
    private ContentValues mProduct;
    /**
     * Category path indexed by level 0 to 2; an id of -1 marks an unset level, and setProductType
     * stops at the first one.
     */
    private String[] mTypeNames = { "", "", "" };
    private int[] mTypeIds = { -1, -1, -1 };
    /**
     * Unit name found by queryUnits for pd_unit; it stays empty when the unit id has no name.
     */
    private String mUnitName = "";

    private Fixprice mFixprice;
    private SaleWhole mSaleWhole;

    private TextView vProdname;
    private EditText vProdtype;
    private EditText vUnit;
    private TextView vIosBarcode;
    private CheckBox vGiftBtn;
    private ImageView vPhoto;
    /**
     * Path of the default picture, null when there is none; a click on the image views the picture
     * when this is set and takes a photo otherwise.
     */
    private String mPhoto;

    /**
     * Current unit as "name,id", handed to SelectUnit and replaced by the value it returns; it
     * stays empty until a unit name is known.
     */
    private String units = "";

    /**
     * The handler drops its message once the view is destroyed, so a load requested just before
     * leaving never starts.
     */
    private void initDelay() {
	mDelay = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		if (!isDestroy)
		    switch (msg.what) {
		    case DELAYRUN_WHAT_INIT:
			// The ThreadTask constructor starts its own thread, so no reference needs to be kept.
			new ThreadTask(ASYNCTASK_KEY_INIT, null);
			break;
		    }
	    }
	};
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState) {
	return inflater.inflate(R.layout.product_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
	super.onActivityCreated(savedInstanceState);
	isDestroy = false;

	// Without both product keys there is nothing to edit, so the page returns to its caller.
	if (getArguments() == null) {
	    goBack();
	} else {
	    if (!getArguments().containsKey(PARAMS_PRODCODE)
		    || !getArguments().containsKey(PARAMS_PRODSN))
		goBack();
	}

	initDelay();
	initView();

	mFixprice = new Fixprice(getActivity());
	((LinearLayout) getActivity().findViewById(R.id.ProductNew_price))
		.addView(mFixprice.getLayout());
	mSaleWhole = new SaleWhole(getActivity());
	((LinearLayout) getActivity().findViewById(R.id.ProductNew_saleWhole))
		.addView(mSaleWhole.getLayout());

	// The load is requested only after both widgets are in place, because it ends in
	// initProductInfo, which writes into mFixprice and mSaleWhole.
	setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);
    }

    private void initView() {
	vProdname = ((TextView) getActivity().findViewById(R.id.productEdit_prodname));
	vProdtype = ((EditText) getActivity()
		.findViewById(R.id.productEdit_producttype));
	vUnit = ((EditText) getActivity().findViewById(R.id.productEdit_unit));
	vIosBarcode = ((TextView) getActivity().findViewById(
		R.id.productEdit_barcode));
	vGiftBtn = ((CheckBox) getActivity().findViewById(R.id.btn_gift));
	vPhoto = ((ImageView) getActivity().findViewById(R.id.productEdit_img));

	// Clicks dispatches on the view id, so one listener class serves all five clickable views.
	vProdtype.setOnClickListener(new Clicks());
	vUnit.setOnClickListener(new Clicks());
	vPhoto.setOnClickListener(new Clicks());
	getActivity().findViewById(R.id.productEdit_takephoto).setOnClickListener(new Clicks());
	getActivity().findViewById(R.id.productEdit_printtag).setOnClickListener(new Clicks());

	onTitle();
    }

    @Override
    public void onResume() {
	super.onResume();
    }

    /**
     * Runs on the UI thread after the init load and copies mProduct into the views; setProductType
     * reads mTypeIds, which queryProductType filled on the worker thread.
     */
    private void initProductInfo() {
	if (isDestroy)
	    return;
	if (mProduct == null || mProduct.size() <= 0)
	    return;

	vProdname.setText(mProduct.getAsString("pd_prodname") + "");
	// The raw type id is a first value only: setProductType replaces the tag with the deepest
	// level that was found, or with null when no level was found.
	vProdtype.setTag(mProduct.getAsInteger("pd_prodtype"));
	setProductType();
	vUnit.setTag(mProduct.getAsInteger("pd_unit"));
	vUnit.setText(mUnitName + "");
	// The unit string is only built when a name was found, e.g. name "box" with pd_unit 3 gives
	// "box,3".
	if (!mUnitName.equals(""))
	    units = mUnitName + ","
		    + mProduct.getAsInteger("pd_unit");
	vIosBarcode.setText(mProduct.getAsString("pd_prodcode")
		+ "");

	// 商品定价
	int isFixprice = mProduct.getAsInteger("pd_fixprice");
	// Only a priced product shows its price, formatted to two decimals (12.5 becomes "12.50"); an
	// empty field is how editProduct tells that the product is still unpriced.
	Double fixPrice = mProduct.getAsDouble("pd_sellprice");
	if (isFixprice == 1) {
	    mFixprice.setFixPrice(new DecimalFormat("0.00").format(fixPrice));
	} else {
	    mFixprice.setFixPrice("");
	}
	// 打折
	mFixprice.setDiscount(mProduct.getAsDouble("pd_discount"));
	// 是否促销
	mSaleWhole.setIsSale(mProduct.getAsInteger("pd_sales") == 1);
	vGiftBtn
		.setChecked(mProduct.getAsInteger("pd_gift") == 1);
	showPhoto();
    }

    /**
     * The product's default picture, or the empty photo when it has none.
     */
    private void showPhoto() {
	// When decode yields no bitmap, the placeholder image is shown instead.
	Bitmap bitmap = ViewPhoto.decode(mPhoto, getPixels(160));
	if (bitmap != null)
	    vPhoto.setImageBitmap(bitmap);
	else
	    vPhoto.setImageResource(R.drawable.empty_photo);
    }

    /**
     * Runs on the worker thread; only the first picture row is used, and its file name is joined
     * to the picture directory from PictureInfo.
     */
    private void queryPhoto() {
	DatabaseHelper dh = getDh();
	List<ContentValues> picture = PictureInfo.queryDefaultPicture(dh.getDb(), 10001, mProduct.getAsInteger("pd_id"));
	dbDestory(dh);
	if (picture != null && picture.size() > 0)
	    mPhoto = PictureInfo.getPictureSrc() + "/" + picture.get(0).getAsString("pi_picname");
    }

    /**
     * A photo from SelectPhoto becomes the product's default picture.
     */
    private void savePhoto(String path) {
	// Stores the picture row against pd_id with source 10001, the same pair queryPhoto reads, and
	// keeps only the file name. mPhoto and the image change only when the insert succeeds.
	Bundle loginInfo = UserAuth.getLoginInfo();
	String name = new File(path).getName();
	ContentValues cv = PictureInfo.getInsertColumn();
	cv.put("pi_merchantid", loginInfo.getInt("merchantid"));
	cv.put("pi_storeid", loginInfo.getInt("storeid"));
	cv.put("pi_operuser", loginInfo.getString("user"));
	cv.put("pi_picfrom", 10001);
	cv.put("pi_fromid", mProduct.getAsInteger("pd_id"));
	cv.put("pi_picname", name);
	cv.put("pi_picsrc", name);
	cv.put("pi_pictype", "0");
	cv.put("pi_synchronous", "0");
	cv.put("pi_valid", 1);
	cv.put("pi_addtime", Function.getDateTime(0, null));
	DatabaseHelper dh = getDh();
	if (PictureInfo.insertDefault(dh.getDb(), cv)) {
	    mPhoto = path;
	    showPhoto();
	}
	dbDestory(dh);
    }

    /**
     * When no row matches, mProduct keeps its previous value, so the init load skips the follow-up
     * queries.
     */
    private void queryProduct(String prodcode, String prodsn) {
	DatabaseHelper dh = getDh();
	List<ContentValues> list = ProductDetailJoinProductAttr
		.queryByProdcodeAndProdsn(dh.getDb(), prodcode, prodsn);
	dbDestory(dh);
	if (list != null && list.size() > 0)
	    mProduct = list.get(0);
	Log.e(TAG, "queryProduct mProduct = " + mProduct);
    }

    /**
     * Follows pt_parentid up from the product's own type until a parent id is 0 or less, or until
     * an id is not found. For example, type 12 at level 2 with parent 5 at level 1, whose parent 2
     * is at level 0, fills all three slots. An id of 0 or less leaves every slot at -1.
     */
    private void queryProductType(int id) {
	if (id <= 0)
	    return;
	List<ContentValues> types = new ArrayList<ContentValues>();
	DatabaseHelper dh = getDh();
	Boolean continues = true;
	// walk up the parent chain until the top-level type
	while (continues) {
	    List<ContentValues> type = ProductType.queryById(dh.getDb(), id);
	    if (type != null && type.size() > 0) {
		types.add(type.get(0));
		if (type.get(0).getAsInteger("pt_parentid") > 0)
		    id = type.get(0).getAsInteger("pt_parentid");
		else
		    continues = false;
	    } else {
		continues = false;
	    }
	}
	dbDestory(dh);

	// Each row is placed by its pt_level rather than by the order of the walk; levels outside 0 to
	// 2 are ignored.
	for (int i = 0; types != null && i < types.size(); i++) {
	    if (types.get(i).getAsInteger("pt_level") == 0) {
		mTypeIds[0] = types.get(i).getAsInteger("pt_typeid");
		mTypeNames[0] = types.get(i).getAsString("pt_name");
	    } else if (types.get(i).getAsInteger("pt_level") == 1) {
		mTypeIds[1] = types.get(i).getAsInteger("pt_typeid");
		mTypeNames[1] = types.get(i).getAsString("pt_name");
	    } else if (types.get(i).getAsInteger("pt_level") == 2) {
		mTypeIds[2] = types.get(i).getAsInteger("pt_typeid");
		mTypeNames[2] = types.get(i).getAsString("pt_name");
	    }
	}
    }

    /**
     * Looks up the product's unit id in the id-to-name map; the id -1 is used while no product is
     * loaded.
     */
    private void queryUnits() {
	DatabaseHelper dh = getDh();
	LinkedHashMap<Integer, String> units = CheapType.queryUnit(dh.getDb());
	dbDestory(dh);

	int intValue = -1;
	if (mProduct != null && mProduct.size() > 0)
	    intValue = mProduct.getAsInteger("pd_unit");

	if (units != null && units.containsKey(intValue))
	    mUnitName = units.get(intValue);
    }

    /**
     * Applies the same values that were sent to the server to the local row. Only a local failure
     * changes rc, and with a null freshtime no pd_freshtime is written.
     */
    private ResultClass updateProduct(ResultClass rc, String prodcode,
	    String prodsn, String freshtime, ContentValues update) {
	DatabaseHelper dh = getDh();
	if (freshtime != null)
	    update.put("pd_freshtime", freshtime);
	if (!ProductDetail.updateByProdcodeAndProdsn(dh.getDb(), prodcode,
		prodsn, update)) {
	    rc.result = false;
	    rc.mesg = "云端商品信息已经保存修改，本地修改商品信息失败。";
	}
	dbDestory(dh);
	return rc;
    }

    /**
     * Runs on the worker thread. It first collects the edits into cv, where pd_prodtype is always
     * present and the other fields only when they differ from mProduct, then sends them as signed
     * JSON and finally mirrors them locally through updateProduct.
     */
    private ResultClass editProduct(String prodcode, String prodsn) {
	ResultClass rc = new ResultClass();
	rc.result = true;
	rc.mesg = "保存商品信息成功";
	Bundle loginInfo = UserAuth.getLoginInfo();
	JSONObject jsonObject = new JSONObject();
	int versioncode = Function.getVersionCode(getActivity());
	String versionname = Function.getVersionName(getActivity());
	ContentValues cv = new ContentValues();
	cv.put("pd_prodtype", vProdtype.getTag() != null ? (Integer) vProdtype
		.getTag() : 0);
	int isSale = mSaleWhole.getIsSale() ? 1 : 0;
	if (mProduct.getAsInteger("pd_sales") != isSale)
	    cv.put("pd_sales", isSale);
	int unit = vUnit.getTag() != null ? (Integer) vUnit.getTag() : 0;
	if (mProduct.getAsInteger("pd_unit") != unit)
	    cv.put("pd_unit", unit);
	// A product without a price gets price, discount, flag and user once a price is entered. A
	// priced product refreshes the flag and user when price or discount changed, and sends only
	// the field that changed. An unpriced product with an empty field sends nothing price-related.
	if (mProduct.getAsInteger("pd_fixprice") == 0
		&& !mFixprice.getFixPrice().equals("")) { // 由未定价到定价
	    cv.put("pd_sellprice", mFixprice.getDoubleFixPrice());
	    cv.put("pd_discount", mFixprice.getDoubleDiscount());
	    cv.put("pd_fixprice", 1);
	    cv.put("pd_fixuser", loginInfo.getString("user"));
	} else if (mProduct.getAsInteger("pd_fixprice") == 1) { // 修改定价
	    if (mProduct.getAsDouble("pd_sellprice") != mFixprice
		    .getDoubleFixPrice()
		    || mProduct.getAsDouble("pd_discount") != mFixprice
			    .getDoubleDiscount()) {
		cv.put("pd_fixprice", 1);
		cv.put("pd_fixuser", loginInfo.getString("user"));
	    }
	    if (mProduct.getAsDouble("pd_sellprice") != mFixprice
		    .getDoubleFixPrice())
		cv.put("pd_sellprice", mFixprice.getDoubleFixPrice());
	    if (mProduct.getAsDouble("pd_discount") != mFixprice
		    .getDoubleDiscount())
		cv.put("pd_discount", mFixprice.getDoubleDiscount());
	}

	int gift;
	if (vGiftBtn.isChecked()) {
	    gift = 1;
	} else {
	    gift = 0;
	}
	if (mProduct.getAsInteger("pd_gift") != gift) {
	    cv.put("pd_gift", gift);
	}

	// json stays null if building fails, which leads to the parse-error message further down.
	String json = null;
	try {
	    jsonObject.put("appversion", versioncode + "_" + versionname);
	    jsonObject.put("appos", "android_pad_snack");
	    jsonObject.put("oper", loginInfo.getString("user"));
	    jsonObject.put("deviceid", loginInfo.getString("deviceid"));
	    jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
	    jsonObject.put("storeid", loginInfo.getInt("storeid"));

	    jsonObject.put("prodcode", prodcode);
	    jsonObject.put("prodsn", prodsn);
	    // The server only receives the keys that cv holds, so unchanged fields are left out of the
	    // request.
	    if (cv.containsKey("pd_prodtype"))
		jsonObject.put("prodtype",
			cv.getAsInteger("pd_prodtype"));
	    if (cv.containsKey("pd_unit"))
		jsonObject.put("produnit", cv.getAsInteger("pd_unit"));
	    if (cv.containsKey("pd_discount"))
		jsonObject.put("discount",
			cv.getAsDouble("pd_discount"));
	    if (cv.containsKey("pd_sellprice"))
		jsonObject.put("sellprice",
			cv.getAsDouble("pd_sellprice"));
	    if (cv.containsKey("pd_sales"))
		jsonObject.put("onsale", cv.getAsInteger("pd_sales"));
	    if (cv.containsKey("pd_whole"))
		jsonObject
			.put("batchsale", cv.getAsInteger("pd_whole"));
	    if (cv.containsKey("pd_wholeprice"))
		jsonObject.put("batchprice",
			cv.getAsDouble("pd_wholeprice"));
	    if (cv.containsKey("pd_wholeamount"))
		jsonObject.put("batchamount",
			cv.getAsDouble("pd_wholeamount"));
	    json = jsonObject.toString();
	    logE(TAG, "editProduct json = " + json);
	} catch (JSONException e) {
	    e.printStackTrace();
	}

	if (json != null) {
	    String act = "chgProdInfo";
	    // The signature is computed over the raw JSON, before it is URL-encoded for the GET query.
	    String sign = Function.getSign(act, json);
	    try {
		json = URLEncoder.encode(json, "UTF-8");
	    } catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	    }
	    String urlStr = Function.getHttpGetUrl(act,
		    Ini._API_SERVER_CHAIN, json, sign);
	    logE(TAG, "editProduct urlStr = " + urlStr);
	    String[] result = HttpConnect.httpClientGet(urlStr);
	    logE(TAG, "editProduct result = " + Arrays.toString(result));

	    // When the page closes during the request, rc is returned as it stands, and runOnUiThread
	    // then drops it.
	    if (isDestroy)
		return rc;
	    // result[0] equal to 1 means the request completed; the parsed state must also be 1 before
	    // anything is written locally.
	    if (Integer.valueOf(result[0]) == 1) {
		Bundle http = JsonParser.parseHttpRes(result[1]);
		int state = http.getInt("state");
		if (state != 1) { // 请求数据失败
		    rc.result = false;
		    rc.mesg = http.getString("mesg");
		    rc.mesg = rc.mesg.equals("") ? "保存商品信息失败,数据格式错误."
			    : rc.mesg;
		} else {
		    logE(TAG, "editProduct mesg = " + http.getString("mesg"));
		    String freshtime = null;
		    rc = updateProduct(rc, prodcode, prodsn, freshtime, cv);
		}
	    } else {
		rc.result = false;
		rc.mesg = "保存商品信息失败(连接失败)";
	    }
	} else {
	    rc.result = false;
	    rc.mesg = "保存商品信息失败(数据解析异常)";
	}
	return rc;
    }

    /**
     * With no caller class in the arguments, it returns RESULT_OK and a bundle marked with
     * PARAMS_CONFIRM to the calling activity and finishes. Otherwise it passes the confirm flag to
     * the caller fragment through setResults and shows that fragment in place of this one.
     */
    private void success() {
	if (isDestroy)
	    return;
	closeShoftInputMode();
	String backClass = null;
	if (getArguments() != null
		&& getArguments().containsKey(
			"veltatia.salewell.pages.WindowActivity.CLASS_KEY"))
	    backClass = getArguments().getString(
		    "veltatia.salewell.pages.WindowActivity.CLASS_KEY");
	if (backClass == null || backClass.equals("")) {
	    Bundle res = new Bundle();
	    res.putBoolean(PARAMS_CONFIRM, true);
	    Intent intent = new Intent();
	    intent.putExtra("bundle", res);
	    getActivity().setResult(android.app.Activity.RESULT_OK, intent);
	    getActivity().finish();
	    getActivity().overridePendingTransition(0, R.anim.goout_right);
	} else {
	    Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
	    Bundle args = new Bundle();
	    args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
		    getArguments().getString(
			    "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
	    args.putBoolean("veltatia.salewell.pages.ProductEdit.CONFIRM", true);
	    ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
	    ((WindowActivity) getActivity()).showFragment(fragment,
		    Boolean.valueOf(true), getArguments().getString(
			    "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
	}
    }

    /**
     * Each instance runs one job on a new thread, using the product keys from the arguments, and
     * then hands the outcome to the UI thread; for the init job rc stays a plain success and is
     * not read.
     */
    private class ThreadTask {
	public ThreadTask(final int what, Bundle args) {
	    if (isDestroy)
		return;

	    new Thread(new Runnable() {
		public void run() {
		    if (isDestroy)
			return;
		    ResultClass rc = new ResultClass();
		    rc.result = true;

		    String prodcode = getArguments().getString(PARAMS_PRODCODE);
		    String prodsn = getArguments().getString(PARAMS_PRODSN);
		    switch (what) {
		    case ASYNCTASK_KEY_INIT:
			queryProduct(prodcode, prodsn);
			if (mProduct != null && mProduct.size() > 0) {
			    queryProductType(mProduct
				    .getAsInteger("pd_prodtype"));
			    queryUnits();
			    queryPhoto();
			}
			break;
		    case ASYNCTASK_KEY_CONFIRM:
			rc = editProduct(prodcode, prodsn);
			break;
		    default:
			break;
		    }
		    ThreadTask.this.runOnUiThread(what, rc);
		}
	    }).start();

	}

	/**
	 * isDestroy is checked both before posting and inside the runnable, since the view can be
	 * destroyed in between.
	 */
	private void runOnUiThread(final int what, final ResultClass rc) {
	    if (!isDestroy)
		getActivity().runOnUiThread(new Runnable() {
		    public void run() {
			if (isDestroy)
			    return;
			removeLoading();
			switch (what) {
			case ASYNCTASK_KEY_INIT:
			    initProductInfo();
			    break;
			case ASYNCTASK_KEY_CONFIRM:
			    // A failure keeps the user on the page with the message; a success shows a tip and
			    // leaves through success.
			    if (rc.result == false) {
				mPrompt = new Prompt(getActivity(), vProdname)
					.setSureButton(
						getResources().getString(
							R.string.close), null)
					.setText(rc.mesg).show();
			    } else {
				showTips(rc.mesg);
				success();
			    }
			    break;
			default:
			    break;
			}
		    }
		});
	}
    }

    private class Clicks implements View.OnClickListener {

	public void onClick(View v) {
	    if (isDestroy)
		return;
	    // Any open loading dialog and the keyboard are dismissed before the click is handled.
	    removeLoading();
	    closeShoftInputMode();
	    switch (v.getId()) {
	    case R.id.productEdit_producttype:
		goSelectCategory();
		break;
	    case R.id.productEdit_unit:
		goSelectUnit();
		break;
	    case R.id.productEdit_takephoto:
		takePhoto();
		break;
	    case R.id.productEdit_img:
		// The picture opens full size; without one a photo is taken.
		if (mPhoto == null) {
		    takePhoto();
		} else {
		    Intent intent = new Intent(getActivity(), ViewPhoto.class);
		    intent.putExtra(GetPhoto.PHOTO_PATH, mPhoto);
		    startActivity(intent);
		    getActivity().overridePendingTransition(R.anim.goin_right, 0);
		}
		break;
	    case R.id.productEdit_printtag:
		printTag();
		break;
	    }
	}

    }

    /**
     * CLASS_KEY lets SelectUnit find this fragment again by name, and CLASS_REPLACE_KEY tells
     * setResults which branch to take. The current unit id is sent as 0 when none is set.
     */
    private void goSelectUnit() {
	Bundle args = new Bundle();
	args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
	args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectUnit");

	args.putString("veltatia.salewell.pages.SelectUnit.NAME", vUnit.getText().toString());
	args.putInt("veltatia.salewell.pages.SelectUnit.ID",
		vUnit.getTag() != null ? (Integer) vUnit.getTag() : 0);
	args.putString("veltatia.salewell.pages.SelectUnit.TAG", units);
	Fragment fragment = new SelectUnit();
	fragment.setArguments(args);
	((WindowActivity) getActivity()).showFragment(fragment, Boolean.valueOf(false));
    }

    /**
     * The current names and ids are passed so that the picker opens at the existing path; it
     * returns new arrays under its own class name.
     */
    private void goSelectCategory() {
	Bundle args = new Bundle();
	args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
	args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
		"SelectCategoryOne");
	args.putStringArray("veltatia.salewell.pages.SelectCategoryOne.NAME", this.mTypeNames);
	args.putIntArray("veltatia.salewell.pages.SelectCategoryOne.ID", this.mTypeIds);
	Fragment fragment = new SelectCategoryOne();
	fragment.setArguments(args);
	((WindowActivity) getActivity())
		.showFragment(fragment, Boolean.valueOf(false));
    }

    /**
     * Opens tag printing for the loaded product; when PrintTag returns, setResults restores the
     * top-bar buttons.
     */
    private void printTag() {
	if (mProduct == null || mProduct.size() <= 0)
	    return;
	Bundle args = new Bundle();
	args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
	args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "PrintTag");
	args.putString("veltatia.salewell.pages.PrintTag.PRODCODE",
		mProduct.getAsString("pd_prodcode"));
	args.putString("veltatia.salewell.pages.PrintTag.PRODSN",
		mProduct.getAsString("pd_prodsn"));
	Fragment fragment = new PrintTag();
	fragment.setArguments(args);
	((WindowActivity) getActivity())
		.showFragment(fragment, Boolean.valueOf(false));
    }

    /**
     * Opens SelectPhoto only when PictureInfo.createDirSDCard reports success; otherwise the click
     * does nothing.
     */
    private void takePhoto() {
	if (PictureInfo.createDirSDCard()) {
	    Intent intent_popup = new Intent(getActivity(), SelectPhoto.class);
	    intent_popup.putExtra(SelectPhoto.PHOTO_FROM, 10001);
	    intent_popup.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	    startActivityForResult(intent_popup, RESULT_PHOTO_GRAPH);

	    getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	// savePhoto needs pd_id, so a photo that arrives before the product is loaded is dropped.
	if (!isDestroy && requestCode == RESULT_PHOTO_GRAPH && resultCode == android.app.Activity.RESULT_OK
		&& data != null && mProduct != null && mProduct.size() > 0)
	    savePhoto(data.getStringExtra(GetPhoto.PHOTO_PATH));
    }

    @Override
    public void onDestroyView() {
	// The flag is set before mProduct is cleared, so threads still running see both the flag and
	// an empty product.
	isDestroy = true;
	if (mProduct != null)
	    mProduct.clear();
	super.onDestroyView();
    }

    /**
     * Leaves the same way success does, but without passing any result back.
     */
    private void goBack() {
	if (isDestroy)
	    return;
	closeShoftInputMode();

	String backClass = null;
	if (getArguments() != null
		&& getArguments().containsKey(
			"veltatia.salewell.pages.WindowActivity.CLASS_KEY"))
	    backClass = getArguments().getString(
		    "veltatia.salewell.pages.WindowActivity.CLASS_KEY");
	if (backClass == null || backClass.equals("")) {
	    getActivity().finish();
	    getActivity().overridePendingTransition(0, R.anim.goout_right);
	} else {
	    Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
	    ((WindowActivity) getActivity()).showFragment(fragment,
		    Boolean.valueOf(true),
		    getArguments().getString(
			    "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
	}
    }

    @Override
    public void onBackClick() {
	goBack();
    }

    @Override
    public void onConfirmClick() {
	confirm();
    }

    @Override
    public void onFinishClick() {
	confirm();
    }

    @Override
    public void onCloseClick() {
    }

    /**
     * Fixprice is validated first, and SaleWhole only when the price passes; the first error shows
     * with a single button. Valid input asks for confirmation, then shows the loading dialog that
     * runOnUiThread removes and starts the confirm thread.
     */
    private void confirm() {
	if (isDestroy)
	    return;
	if (mProduct == null || mProduct.size() == 0)
	    return;
	String mesg = mFixprice.validInput(true);
	if (mesg == null)
	    mesg = mSaleWhole.validInput();
	if (mesg != null) {
	    mPrompt = new Prompt(getActivity(), vProdname)
		    .setSureButton(
			    getResources().getString(R.string.confirm), null)
		    .setText(mesg).show();
	} else {
	    mPrompt = new Prompt(getActivity(), vProdname)
		    .setSureButton(getResources().getString(R.string.confirm),
			    new View.OnClickListener() {
				public void onClick(View v) {
				    mLoading = new Loading(getActivity(),
					    vProdname);
				    mLoading.setText("正在保存");
				    mLoading.show();
				    new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
				}
			    })
		    .setCloseButton(getResources().getString(R.string.cancel),
			    null).setText("请确认是否要保存商品信息?").show();
	}
    }

    @Override
    public void onTitle() {
	if (isDestroy)
	    return;
	((TextView) getActivity().findViewById(R.id.windowTop_center))
		.setText(getResources().getString(R.string.productEdit_title));
    }

    @Override
    public String getClassName() {
	return TAG;
    }

    /**
     * Joins the names of consecutive set levels from level 0 with two spaces, stopping at the
     * first -1 id; ids {4, 9, -1} with names {"A", "B", ""} give "A  B" and tag 9.
     */
    private void setProductType() {
	if (isDestroy || mTypeNames == null || mTypeNames.length == 0)
	    return;
	String names = "";
	String space = "  ";
	int typeid = -1;
	for (int i = 0; i < mTypeIds.length; i++)
	    if (mTypeIds[i] >= 0) {
		typeid = mTypeIds[i];
		names += (i == 0 ? "" : space)
			+ (i < LEVELS_NAME.length ? "" : "") + mTypeNames[i];
	    } else {
		break;
	    }
	SpannableStringBuilder text = new SpannableStringBuilder(names);
	int start = 0;
	int levelLen = 0;
	for (int i = 0; i < mTypeIds.length; i++)
	    if (mTypeIds[i] >= 0) {
		start = (i == 0) ? 0 : (start += space.length());
		text.setSpan(new AbsoluteSizeSpan(12), start, start + levelLen,
			Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		start += levelLen + mTypeNames[i].length();
	    } else {
		break;
	    }

	// With no level set, the tag is null and the text empty, so editProduct sends prodtype 0.
	vProdtype.setTag(typeid < 0 ? null : Integer.valueOf(typeid));
	vProdtype.setText(typeid < 0 ? "" : text);
    }

    /**
     * Dispatches on the CLASS_REPLACE_KEY of the returning picker; each category picker returns
     * the full name and id arrays under its own key prefix.
     */
    @Override
    public void setResults(Bundle bundle) {
	if (isDestroy)
	    return;
	String replace = bundle
		.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
	if (replace.equals("SelectCategoryOne")) {
	    Log.e("类别 id ", Arrays.toString(bundle
		    .getIntArray("veltatia.salewell.pages.SelectCategoryOne.ID")));
	    Log.e("类别 name ", Arrays.toString(bundle
		    .getStringArray("veltatia.salewell.pages.SelectCategoryOne.NAME")));
	    this.mTypeNames = bundle
		    .getStringArray("veltatia.salewell.pages.SelectCategoryOne.NAME");
	    this.mTypeIds = bundle.getIntArray("veltatia.salewell.pages.SelectCategoryOne.ID");
	    setProductType();
	} else if (replace.equals("SelectCategoryTwo")) {
	    this.mTypeNames = bundle
		    .getStringArray("veltatia.salewell.pages.SelectCategoryTwo.NAME");
	    this.mTypeIds = bundle.getIntArray("veltatia.salewell.pages.SelectCategoryTwo.ID");
	    setProductType();
	} else if (replace.equals("SelectCategoryThree")) {
	    this.mTypeNames = bundle
		    .getStringArray("veltatia.salewell.pages.SelectCategoryThree.NAME");
	    this.mTypeIds = bundle.getIntArray("veltatia.salewell.pages.SelectCategoryThree.ID");
	    setProductType();
	} else if (replace.equals("SelectTradTemplate")) {

	} else if (replace.equals("SelectUnit")) {
	    // The new unit id goes into the tag, which editProduct compares with pd_unit to decide
	    // whether to send the unit.
	    vUnit.setTag(bundle
		    .getInt("veltatia.salewell.pages.SelectUnit.ID"));
	    vUnit.setText(bundle
		    .getString("veltatia.salewell.pages.SelectUnit.NAME"));
	    units = bundle
		    .getString("veltatia.salewell.pages.SelectUnit.TAG");
	} else if (replace.equals("PrintTag")) {
	    ((Button) getActivity().findViewById(R.id.windowTop_finish))
		    .setVisibility(View.VISIBLE);
	    ((Button) getActivity().findViewById(R.id.windowTop_close))
		    .setVisibility(View.GONE);
	}
    }
}
