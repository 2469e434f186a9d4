/*
 * Lets the user pick one product and a quantity to transfer out of a given store, checks the
 * quantity against that store's stock, and hands the choice back to the fragment that opened it. A
 * product can come from the barcode scanner, the auto-search box, a product-picking fragment, or
 * the attribute picker when one code matches several rows. Each of these paths ends by filling the
 * code and name fields, whose tags carry the chosen code and serial. ThreadTask runs the local
 * database lookup and the remote stock query on worker threads and posts results to the UI thread,
 * with every step guarded by isDestroy. onConfirmClick checks the fields in a fixed order and, if
 * all pass, passes a Bundle through setResults to the fragment named under CLASS_KEY.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductDetailJoinProductBaseInfo;
import veltatia.salewell.zxing.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the top-bar listener so WindowActivity can route back, confirm, title and result
 * calls here, and the auto-search listener so the search box can report which product was picked.
 */
public class TransferNewInput extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener, AutoSearchProduct.OnAutoSearchProductListener {
    /** UI Name **/
    public static final String TAG = "TransferNewInput";

    /**
     * Key for the supplier address in the result Bundle; onConfirmClick writes an empty string
     * under it whenever it returns a result.
     */
    public static final String PARAMS_STOREADDRESS = "veltatia.salewell.pages.SelectShops.STOREADDRESS";

    /** 携带参数 **/
    public static final String PARAMS_EDIT = "veltatia.salewell.pages.transferNewInput.EDIT";
    /**
     * Optional list position; when present in the arguments it is copied unchanged into the result
     * Bundle.
     */
    public static final String PARAMS_POSITION = "veltatia.salewell.pages.transferNewInput.POSITION";
    /**
     * The code, name and serial keys are read in edit mode to prefill the fields and are written
     * back on confirm from the fields' current text and tags.
     */
    public static final String PARAMS_PRODCODE = "veltatia.salewell.pages.transferNewInput.PRODCODE";
    public static final String PARAMS_PRODNAME = "veltatia.salewell.pages.transferNewInput.PRODNAME";
    public static final String PARAMS_PRODSN = "veltatia.salewell.pages.transferNewInput.PRODSN";
    /**
     * On input, a value below zero makes initInput fetch the stock from the server instead of
     * showing it; on output it carries the stock figure that the quantity was checked against.
     */
    public static final String PARAMS_RESERVE = "veltatia.salewell.pages.transferNewInput.RESERVE";
    public static final String PARAMS_COUNT = "veltatia.salewell.pages.transferNewInput.COUNT";
    public static final String PARAMS_STORE = "veltatia.salewell.pages.transferNewInput.STORE";
    public static final String PARAMS_INSHOP = "veltatia.salewell.pages.transferNewInput.INSHOP";
    /**
     * Required argument: without it onActivityCreated finishes the activity. Its value is sent as
     * storeid in the stock query and returned unchanged on confirm.
     */
    public static final String PARAMS_STOREID = "veltatia.salewell.pages.transferNewInput.STOREID";


    /** Other **/
    public static int PAGE_WIDTH = 615;

    /**
     * Serials (pk_prodsn) already in the transfer list, used by ValidCode to refuse duplicates. It is
     * null when the caller passed none, and then nothing counts as a duplicate.
     */
    private ArrayList<String> ArrayListCode; 

    /**
     * Wherever a lookup result is written back into the code field, it goes through
     * setTextNoWather on this object rather than through setText.
     */
    private AutoSearchProduct mASP;
    private ProgressBar vPb;
    /**
     * vProdcode's tag holds the confirmed product code, which can differ from its text while the
     * user types; vProdname's tag holds the selected serial. onConfirmClick reads these tags, not
     * the text.
     */
    private EditText vProdcode, vProdname, vCount;
    /**
     * Shows the stock figure or "--" when it is unknown; onConfirmClick parses this text to get
     * the limit for the quantity.
     */
    private TextView vReserve;
    private Button vScanner;

    /**
     * Request code for CaptureActivity; onActivityResult only reads the scanned value for this
     * code.
     */
    public static final int _RESULT_SCANNER  = 2;
    /**
     * Selects which job a ThreadTask runs and which branch handles its result on the UI thread.
     */
    private static final int ASYNCTASK_KEY_PRODUCT = 1;
    private static final int ASYNCTASK_KEY_RESERVE = 2;
    /**
     * Rows from the last queryProductDetail call; written on a worker thread and read later on the
     * UI thread.
     */
    private List<ContentValues> mProducts;
    /**
     * Holds the row only when the lookup matched exactly one product; for any other count it is
     * emptied if it already exists.
     */
    private ContentValues mDetail;
    private static final int DELAYRUN_WHAT_QUERY   = 1;

    /**
     * Store the goods leave from, taken from PARAMS_STOREID.
     */
    private int mOutStoreId;


    /**
     * Builds the handler for delayed messages; a DELAYRUN_WHAT_QUERY message runs queryProduct.
     */
    private void initDelay() {
        mDelay = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A delayed message can still arrive after onDestroyView, so it is dropped once
                // the view is gone.
                if (! isDestroy) {
                    switch (msg.what) {
                        case DELAYRUN_WHAT_QUERY:
                            queryProduct();
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        return inflater.inflate(R.layout.transfer_new_input, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onDestroyView sets isDestroy to true; clearing it here lets an instance that is shown
        // again run its async work and callbacks.
        isDestroy = false;

        //添加出库id
        if (getArguments() != null && getArguments().containsKey(PARAMS_STOREID)) {
            mOutStoreId = getArguments().getInt(PARAMS_STOREID);
        } else {
            getActivity().finish();
            return;
        }
        //添加商品条形码返回数据
        if(getArguments().containsKey("ArrayListCode")){
            ArrayListCode = getArguments().getStringArrayList("ArrayListCode");
        }else{
            ArrayListCode = null;
        }
        // initView must run before initInput, which writes into the views it looks up.
        initDelay();
        initView();
        initInput();
        mASP = new AutoSearchProduct(getActivity(), vProdcode);
        mASP.setListener(this);
    }

    /**
     * Views are looked up through the activity rather than the fragment's own view, so these ids
     * must be unique within the activity's layout.
     */
    private void initView() {
        vProdcode = (EditText) getActivity().findViewById(R.id.transferNewInput_prodcode);
        vProdname = (EditText) getActivity().findViewById(R.id.transferNewInput_prodname);
        vCount = (EditText) getActivity().findViewById(R.id.transferNewInput_count);
        vScanner = (Button) getActivity().findViewById(R.id.transferNewInput_search);
        vReserve = (TextView) getActivity().findViewById(R.id.transferNewInput_reserve);
        vPb = (ProgressBar) getActivity().findViewById(R.id.transferNewInput_loading);

        vScanner.setOnClickListener(new Clicks());
        vProdname.setOnClickListener(new Clicks());

        // The title depends on PARAMS_EDIT, so it is set once the arguments are known.
        onTitle();
    }

    /**
     * Only in edit mode: prefills the fields and tags from the arguments so that confirming
     * without changes returns the same product.
     */
    private void initInput() {
        if (getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)) {
            vProdcode.setText(getArguments().getString(PARAMS_PRODCODE));
            vProdcode.setTag(getArguments().getString(PARAMS_PRODCODE));
            vProdname.setText(getArguments().getString(PARAMS_PRODNAME));
            vProdname.setTag(getArguments().getString(PARAMS_PRODSN));
            vCount.setTag(getArguments().getDouble(PARAMS_RESERVE));
            // The count is shown as a double's string form, so an argument of 3 appears as "3.0".
            vCount.setText("" + getArguments().getDouble(PARAMS_COUNT));
            // The cast truncates toward zero: -1.0 gives -1 and triggers a server query, 2.7 is
            // shown as "2", and -0.5 becomes 0 and is shown as "0".
            int reserve = (int) getArguments().getDouble(PARAMS_RESERVE);
            if (reserve < 0) {
                // queryReserve does nothing when either the code or the serial is empty, leaving
                // the stock text blank.
                queryReserve(getArguments().getString(PARAMS_PRODCODE), getArguments().getString(PARAMS_PRODSN));
            } else {
                vReserve.setText("" + reserve);
            }
        }
    }

    /**
     * Schedules queryProduct 500 ms later through the DELAYRUN_WHAT_QUERY message.
     */
    protected void setQueryDelayMessage() {
        setDelayMessage(DELAYRUN_WHAT_QUERY, 500);
    }

    protected void removeQueryDelayMessage() {
        removeDelayMessage(DELAYRUN_WHAT_QUERY);
    }

    /**
     * Looks up the typed code in the local ProductDetail table on a new thread and uses the first
     * matching row; the UI thread then fills the fields and tags, or clears them and shows a tip
     * when nothing matches.
     */
    private void queryProduct() {
        if ( ! isDestroy) {
            new Thread(new Runnable() {
                public void run() {
                    if ( ! isDestroy) {
                        final String prodcode = vProdcode.getText().toString().trim();

                        String name = "";
                        String key  = "";
                        Boolean res = false;

                        DatabaseHelper dh = getDh();
                        List<ContentValues> list = ProductDetail.queryTwo(dh.getDb(), prodcode);
                        // The database is released before the UI work is posted, so the UI thread
                        // uses only the copied values.
                        dbDestory(dh);

                        if (list != null && list.size() > 0) {
                            name = list.get(0).getAsString("pd_prodname");
                            // Unlike the other paths, this one stores the row's pd_id in
                            // vProdname's tag.
                            key = list.get(0).getAsInteger("pd_id") + "";
                            res = true;
                        }

                        // Final copies are needed so the UI Runnable can capture the values.
                        final String prodname = name;
                        final String prodkey = key;
                        final Boolean result = res;

                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                if ( ! isDestroy) {
                                    if (result) {
                                        vProdcode.setTag(prodcode);
                                        mASP.setTextNoWather(prodcode, true);
                                        vProdname.setText(prodname);
                                        vProdname.setTag(prodkey);
                                    } else {
                                        vProdcode.setTag(null);
                                        vProdname.setText("");
                                        vProdname.setTag(null);
                                        showTips("没有此商品");
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Queues a ThreadTask product lookup; a null prodsn means every serial under the code is
     * fetched.
     */
    private void getProductByProdcode(String prodcode, String prodsn) {
        Bundle args = new Bundle();
        args.putString("prodcode", prodcode);
        args.putString("prodsn", prodsn);
        new ThreadTask(ASYNCTASK_KEY_PRODUCT, args);
    }

    /**
     * Runs on the worker thread. For example, 3 matching rows leave mDetail emptied and make the
     * UI side open the attribute picker, 1 row sets mDetail, and 0 rows show nothing. On the first
     * call, a non-single result leaves mDetail null.
     */
    private void queryProductDetail(String prodcode, String prodsn) {
        DatabaseHelper dh = getDh();
        if (prodsn == null) {
            mProducts = ProductDetailJoinProductBaseInfo.queryByProdcode(dh.getDb(), prodcode);
        } else {
            mProducts = ProductDetailJoinProductBaseInfo.queryByProdcodeAndProdsn(dh.getDb(), prodcode, prodsn);
        }
        dbDestory(dh);

        if (mProducts != null && mProducts.size() == 1) {
            mDetail = mProducts.get(0);
        } else if (mDetail != null) {
            mDetail.clear();
        }
    }

    /**
     * Builds a JSON request for the stock of one code and serial in the outgoing store, signs it,
     * URL-encodes it and sends it by HTTP GET. On failure result is false and mesg is a prefixed
     * message; on success mesg is the server payload that parseWarehouse reads.
     */
    private ResultClass queryWarehouse(String prodcode, String prodsn) {
        ResultClass rc = new ResultClass();
        rc.result = true;
        // Prefix for every failure message built below.
        String submitFail = "获取库存成功";
        String json;

        Bundle loginInfo = UserAuth.getLoginInfo();
        JSONObject jsonObject = new JSONObject();
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        try {
            // The version is code and name joined by an underscore, so code 12 with name "1.3"
            // gives "12_1.3".
            jsonObject.put("appversion", versioncode + "_" + versionname);
            jsonObject.put("appos", "android_pad_snack");
            jsonObject.put("oper", loginInfo.getString("user"));
            jsonObject.put("deviceid", loginInfo.getString("deviceid"));
            jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
            jsonObject.put("storeid", mOutStoreId);         //出库门店id
            jsonObject.put("prodcode", prodcode);
            jsonObject.put("prodsn", prodsn);

            jsonObject.put("houseid", 2);
            json = jsonObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
            json = null;
        } catch (NullPointerException np) {
            np.printStackTrace();
            json = null;
        } catch (IllegalStateException is) {
            is.printStackTrace();
            json = null;
        }
        Log.e(TAG, "queryWarehouse json = "+json);

        if (json != null) {
            String act = "QryProdWarehouse";
            // The signature is computed over the raw JSON before URL-encoding; if encoding fails,
            // the raw JSON is sent.
            String sign = Function.getSign(act, json);
            try {
                json = URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
            Log.e(TAG, "queryWarehouse urlStr = " + urlStr);
            // result[0] is the connection status and result[1] the response body.
            String[] result = HttpConnect.httpClientGet(urlStr);
            Log.e(TAG, "queryWarehouse result = " + Arrays.toString(result));

            // If the view was destroyed during the request, nothing is parsed and rc keeps result
            // true with a null mesg.
            if ( ! isDestroy) {
                Bundle b = JsonParser.parseHttpRes(result[1]);
                Log.e(TAG, "queryWarehouse b = " + b);

                // Any status other than 1 is treated as a failed connection, whatever the body
                // says.
                if (Integer.valueOf(result[0]).intValue() != 1) {
                    rc.result = false;
                    rc.mesg = submitFail + "：连接服务器失败。";
                } else {
                    Bundle http = JsonParser.parseHttpRes(result[1]);
                    int state = http.getInt("state");
                    // A state other than 1 is a server-side failure; an empty server message is
                    // replaced with a generic data-format text.
                    if (state != 1) {
                        rc.result = false;
                        rc.mesg = http.getString("mesg");
                        rc.mesg = submitFail + "：" + (rc.mesg.equals("") ? "数据格式错误" : rc.mesg);
                    } else {
                        // On success mesg carries the payload text, which ThreadTask passes to
                        // parseWarehouse.
                        rc.mesg = http.getString("mesg");
                    }
                }
            }
        } else {
            rc.result = false;
            rc.mesg = submitFail + "：数据解析异常。";
        }

        return rc;
    }

    /**
     * Reads wh_amount from the first element of a JSON array: [{"wh_amount":"12.5"}] gives 12.5. A
     * missing field, an empty array or malformed JSON gives -1, which the UI shows as "--".
     */
    private double parseWarehouse(String json) {
        double wareHouse = -1;
        try {
            JSONArray jsonArray = new JSONArray(json);
            JSONObject jsonObj = jsonArray.getJSONObject(0);

            if (jsonObj.has("wh_amount")) {
                wareHouse = Double.valueOf(""+jsonObj.getString("wh_amount"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            wareHouse = -1;
        }
        return wareHouse;
    }

    /**
     * Hides the stock figure and shows the spinner until the ThreadTask result restores them;
     * onConfirmClick treats the stock as unknown while the spinner is visible.
     */
    private void queryReserve(String prodcode, String prodsn) {
        if ( ! prodcode.equals("") && ! prodsn.equals("")) {
            vReserve.setVisibility(View.INVISIBLE);
            vPb.setVisibility(View.VISIBLE);

            Bundle args = new Bundle();
            args.putString("prodcode", prodcode);
            args.putString("prodsn", prodsn);
            new ThreadTask(ASYNCTASK_KEY_RESERVE, args);
        }
    }

    /**
     * Opens SelectProductAttr with the attribute JSON and names this fragment under CLASS_KEY, so
     * the picker can call back through setResults with the "SelectProductAttr" replace key.
     */
    private void selectSnProduct(String json, String prodcode, String prodsn) {
        if ( ! isDestroy) {
            // The keyboard is hidden before the fragment switch.
            closeShoftInputMode();

            Bundle args = new Bundle();
            args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
            args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProductAttr");
            args.putString("veltatia.salewell.pages.SelectProductAttr.ATTR", json);
            args.putString("veltatia.salewell.pages.SelectProductAttr.PRODCODE", prodcode);
            args.putString("veltatia.salewell.pages.SelectProductAttr.PRODSN", prodsn);
            Fragment fragment = new SelectProductAttr();
            fragment.setArguments(args);
            ((WindowActivity)getActivity()).showFragment(fragment, false);
        }
    }

    /**
     * Handles the scanner's return: a cancelled scan is ignored, and a non-empty "value" extra is
     * put into the code field and looked up with no serial.
     */
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        if ( ! isDestroy && resCode != Activity.RESULT_CANCELED) {
            String s = "";

            switch (reqCode) {
                case _RESULT_SCANNER:
                    if (data.hasExtra("value")) {
                        s = data.getStringExtra("value").toString().trim();
                    }
                    break;
            }

            if (s.length() > 0) {
                mASP.setTextNoWather("" + s, true);
                getProductByProdcode(s, null);
            }
        }
    }

    /**
     * 验证商品是否已在商品列表中
     */
    private boolean ValidCode(){
        // Compares the selected serial held in vProdname's tag against every listed serial.
        if(ArrayListCode != null && ArrayListCode.size() > 0){
            // Returns true on the first listed serial equal to the tag; a null tag never matches.
            for(int i = 0;i < ArrayListCode.size();i++){
                if(vProdname.getTag() != null && ArrayListCode.get(i).equals((String)vProdname.getTag())){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * isDestroy is set first so that worker threads and posted Runnables still in flight skip
     * their UI work.
     */
    @Override
    public void onDestroyView() {
        isDestroy = true;
        removeQueryDelayMessage();
        if (mProducts != null) {
            mProducts.clear();
        }
        if (mDetail != null) {
            mDetail.clear();
        }
        super.onDestroyView();
    }

    /**
     * Returns to the fragment named under CLASS_KEY without passing results, or, when there is
     * none, closes the activity with a slide-out animation.
     */
    @Override
    public void onBackClick() {
        if ( ! isDestroy) {
            closeShoftInputMode();
            String backClass = null;

            if (getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
            }

            if (backClass != null && ! backClass.equals("")) {
                Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);

                ((WindowActivity)getActivity()).showFragment(
                        fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
            } else {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.goout_right);
            }
        }
    }

    /**
     * Checks run in order and the first failure is shown in a prompt. On success the values go to
     * the calling fragment, which is then shown again.
     */
    @Override
    public void onConfirmClick() {
        if ( ! isDestroy) {
            closeShoftInputMode();
            String mesg = null;
            String count = vCount.getText().toString().trim() + "";
            String reserveStr = vReserve.getText().toString().trim() + "";
            // The stock is trusted only once the spinner is gone and the text is a valid amount;
            // otherwise it is 0, so "--" or a pending query fails the stock check below.
            double reserve = (vPb.getVisibility() == View.GONE && ValidData.validAmount(reserveStr)) ? Double.valueOf(reserveStr) : 0;

            if (vProdcode.getTag() == null || ((String)vProdcode.getTag()).equals("")) {
                mesg = "请先选择商品";
            } else if (vProdname.getText().toString().trim().equals("")) {
                mesg = "请先选择商品";
            } else if (ValidData.validAmount(count) && Double.valueOf(count) <= 0) {
                mesg = "请输入大于0的申请数量";
            } else if ( ! ValidData.validAmount(count)) {
                mesg = "请输入正确的数量，最多3位小数";
            } else if ( ! ValidData.validAmount(reserveStr)  || reserve <= 0) {
                mesg = "此商品没有剩余库存";
            } else if (Double.valueOf(count) > reserve) {
                mesg = "申请数量不能大于库存数量";
            } else if(ValidCode()){
                mesg = "此商品已存在商品列表中";
            }

            if (mesg != null) {
                mPrompt = new Prompt(getActivity(), vScanner)
                    .setSureButton(getResources().getString(R.string.close), null)
                    .setText(mesg).show();
            } else {
                String backClass = null;
                if (getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                    backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
                }

                // With no calling fragment named, a valid confirm does nothing.
                if (backClass != null && ! backClass.equals("")) {
                    Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
                    Bundle args = new Bundle();
                    args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));

                    if (getArguments().containsKey(PARAMS_POSITION)) {
                        args.putInt(PARAMS_POSITION, getArguments().getInt(PARAMS_POSITION));
                    }

                    args.putString(PARAMS_PRODCODE, (String)vProdcode.getTag());
                    args.putString(PARAMS_PRODNAME, vProdname.getText().toString().trim());
                    // The serial falls back to an empty string when no serial tag is set.
                    args.putString(PARAMS_PRODSN, vProdname.getTag() != null ? (String) vProdname.getTag() : "");
                    args.putDouble(PARAMS_COUNT,Double.valueOf(count));
                    args.putString(PARAMS_STORE, "");   //供货单位名称
                    args.putInt(PARAMS_STOREID, mOutStoreId);    //出库id
                    args.putString(PARAMS_STOREADDRESS, "");    //供货单位地址
                    args.putDouble(PARAMS_RESERVE, reserve);

                    ((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(args);

                    ((WindowActivity)getActivity()).showFragment(
                        fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                }
            }
        }
    }

    /**
     * The finish and close actions are not used by this page.
     */
    public void onFinishClick() {}
    public void onCloseClick() {}

    /**
     * Chooses the edit or add title from PARAMS_EDIT.
     */
    public void onTitle() {
        if ( ! isDestroy) {
            if (getArguments().containsKey(PARAMS_EDIT) && getArguments().getBoolean(PARAMS_EDIT)) {
                ((TextView)getActivity().findViewById(R.id.windowTop_center))
                        .setText(getResources().getString(R.string.pickingNew_edit));
            } else {
                ((TextView)getActivity().findViewById(R.id.windowTop_center))
                        .setText(getResources().getString(R.string.pickingNew_add));
            }
        }
    }

    public String getClassName() {
        return TAG;
    }

    /**
     * Receives results from child fragments. SelectProduct returns code, serial and name directly,
     * and only the stock is then queried; SelectProductAttr returns code and serial, which go
     * through the product lookup again.
     */
    public void setResults(Bundle bundle) {
        if ( ! isDestroy) {
            String replace = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");

            if (replace.equals("SelectProduct")) {
                vProdcode.setTag(bundle.getString("veltatia.salewell.pages.SelectProduct.CODE"));
                mASP.setTextNoWather(bundle.getString("veltatia.salewell.pages.SelectProduct.CODE"), true);
                vProdname.setTag(bundle.getString("veltatia.salewell.pages.SelectProduct.SN"));
                vProdname.setText(bundle.getString("veltatia.salewell.pages.SelectProduct.NAME"));
                queryReserve(bundle.getString("veltatia.salewell.pages.SelectProduct.CODE"), bundle.getString("veltatia.salewell.pages.SelectProduct.SN"));
            } else if (replace.equals("SelectProductAttr")) {
                String prodcode = bundle.getString("veltatia.salewell.pages.SelectProductAttr.PRODCODE");
                String prodsn   = bundle.getString("veltatia.salewell.pages.SelectProductAttr.PRODSN");

                getProductByProdcode(prodcode, prodsn);
            }
        }
    }

    /**
     * These auto-search events need no handling here.
     */
    public void onAutoSearchNoProduct(String prodcode) {}
    public void onAutoSearchProductTextChange(String prodcode) {}
    public void onAutoSearchProductError(String mesg) {}
    /**
     * Handled like a plain code pick: looked up with no serial.
     */
    public void onAutoSearchElebalanceProductItemSelected(String elecode) {
        if ( ! isDestroy) {
            getProductByProdcode(elecode, null);
        }
    }
    public void onAutoSearchProductItemSelected(String prodcode) {
        if ( ! isDestroy) {
            getProductByProdcode(prodcode, null);
        }
    }
    /**
     * A pick that carries a serial narrows the lookup to that one row.
     */
    public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
        if ( ! isDestroy) {
            getProductByProdcode(prodcode, prodsn);
        }
    }

    /**
     * Handles the scanner button and taps on the name field; each click first removes any loading
     * indicator.
     */
    private class Clicks implements View.OnClickListener {
        public void onClick(View v) {
            if ( ! isDestroy) {
                removeLoading();
                Bundle args = new Bundle();
                Fragment fragment;
                Intent intent;

                switch (v.getId()) {
                    case R.id.transferNewInput_search:                          //扫描枪
                        closeShoftInputMode();
                        intent = new Intent();
                        intent.setClass(getActivity(), CaptureActivity.class);
                        // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing CaptureActivity
                        // forward instead of starting another.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivityForResult(intent, _RESULT_SCANNER);
                        break;

                    case R.id.transferNewInput_prodname:                        //选择要出库商品
                        closeShoftInputMode();
                        // A SelectProduct fragment already held by WindowActivity is reused
                        // instead of being created again.
                        if (((WindowActivity)getActivity()).hasFragment("SelectProduct")) {
                            fragment = ((WindowActivity)getActivity()).getFragment("SelectProduct");
                        } else {
                            args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getClassName());
                            args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProduct");
                            fragment = new SelectProduct();
                            fragment.setArguments(args);
                        }
                        ((WindowActivity)getActivity()).showFragment(fragment, false);
                        break;
                }
            }
        }
    }

    /**
     * The constructor alone starts the work: a worker thread runs the chosen job, then posts the
     * result to the UI thread. The object itself is not kept.
     */
    private class ThreadTask {
        public ThreadTask(final int what, final Bundle args) {
            if (! isDestroy && getActivity() != null) {
                new Thread(new Runnable() {
                    public void run() {
                        if ( ! isDestroy && getActivity() != null) {
                            ResultClass rc = new ResultClass();
                            rc.result = true;
                            rc.mesg = null;

                            switch (what) {
                                case ASYNCTASK_KEY_PRODUCT:
                                    queryProductDetail(args.getString("prodcode"), args.getString("prodsn"));
                                    // More than one row means the user must choose, so the rows
                                    // are turned into attribute JSON for the picker.
                                    if (mProducts != null && mProducts.size() > 1) {
                                        rc.mesg = SelectProductAttr.getAttrJson(mProducts);
                                    }
                                    break;
                                case ASYNCTASK_KEY_RESERVE:
                                    rc = queryWarehouse(args.getString("prodcode"), args.getString("prodsn"));
                                    // The payload becomes the stock number as a string; the -1
                                    // sentinel becomes "-1.0".
                                    if (rc.result) {
                                        rc.mesg = "" + parseWarehouse(rc.mesg);
                                    }
                                    break;
                            }
                            runOnUiThread(what, rc);
                        }
                    }

                    private void runOnUiThread(final int what, final ResultClass rc) {
                        if ( ! isDestroy) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if ( ! isDestroy) {
                                        removeLoading();
                                        switch (what) {
                                            case ASYNCTASK_KEY_PRODUCT:
                                                // Several matches open the picker with the first
                                                // row's code and an empty serial.
                                                if (rc.mesg != null && mProducts != null && mProducts.size() > 1) {
                                                    selectSnProduct(rc.mesg, mProducts.get(0).getAsString("pd_prodcode"), "");
                                                } else if (mProducts != null && mProducts.size() > 0 && mDetail != null && mDetail.size() > 0) {
                                                    vProdname.setText(mDetail.getAsString("pd_prodname"));
                                                    vProdname.setTag(mDetail.getAsString("pd_prodsn"));
                                                    vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
                                                    queryReserve(mDetail.getAsString("pd_prodcode"), mDetail.getAsString("pd_prodsn"));
                                                }
                                                break;
                                            case ASYNCTASK_KEY_RESERVE:
                                                if (rc.result) {
                                                    // A failed request, text that is not a valid amount,
                                                    // or a negative figure such as the -1 sentinel all
                                                    // show "--".
                                                    if (ValidData.validAmount(""+rc.mesg)) {
                                                        double reserve = Double.valueOf(rc.mesg);
                                                        if (reserve >= 0) {
                                                            vReserve.setText(Function.getFormatAmount(reserve));
                                                        } else {
                                                            vReserve.setText("--");
                                                        }
                                                    } else {
                                                        vReserve.setText("--");
                                                    }
                                                } else {
                                                    vReserve.setText("--");
                                                }
                                                // Setting the spinner to GONE is what lets
                                                // onConfirmClick read the stock figure.
                                                vReserve.setVisibility(View.VISIBLE);
                                                vPb.setVisibility(View.GONE);
                                                break;
                                        }
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }
    }

}
