/*
 * Edits one raw material's unit, type and sell price on a fragment screen. Fragment arguments
 * supply the current values, and a delayed handler message copies them into the views. Tapping
 * unit or type opens a selection fragment, and the choice comes back through setResults. Confirm
 * checks the price, asks the user, then a worker thread sends a JSON request over HTTP GET and, if
 * the server reports success, updates the local row by material code. The outcome goes back to the
 * UI thread to show a tip and leave, or an error prompt; isDestroy is checked at each hop so
 * nothing touches views after onDestroyView.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Selection;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.MaterialDetail;

import org.json.JSONException;
import org.json.JSONObject;

// 编辑原料信息
public class MaterialEdit extends BasicFragment implements
        WindowFrameTop.OnWindowFrameTopActionListener {
    /**
     * Serves as the log tag and is returned by getClassName, which goSelectUnit and
     * goSelectCategory pass to the selection screens as the CLASS_KEY argument.
     */
    public static final String TAG = "MaterialEdit";

    public static final int RESULT_PHOTO_GRAPH = 1;
    public static int PAGE_WIDTH = 615;

    /**
     * Message code handled by the handler from initDelay; it triggers setViewText.
     */
    private static final int DELAYRUN_WHAT_INIT = 1;
    /**
     * Delay in milliseconds before the views are first filled from the loaded fields.
     */
    private static final int DELAYRUN_TIME_DEFAULT = 100;

    /**
     * Task key that ThreadTask maps to editProduct on the worker thread and to the success or
     * error handling on the UI thread.
     */
    private static final int ASYNCTASK_KEY_CONFIRM = 2;

    private TextView vProdname;
    private EditText vUnit;
    private EditText vMaterialType;
    private EditText vPrice;
    private TextView vIosBarcode;

    /**
     * Values loaded from the arguments in initData; md_unit and md_materialtype are later
     * overwritten by setResults when the user picks a new unit or type.
     */
    private String md_materialname = "";
    private String md_materialcode = "";
    private int md_unit = 0;
    private String md_unitStr = "";
    private int md_materialtype = 0;
    private String md_materialtypeStr = "";
    private double md_sellprice = 0;

    /**
     * Required argument: initData calls goBack when it is absent.
     */
    private int position;

    /**
     * Unit name and id joined as "name,id", so md_unitStr "kg" with md_unit 3 gives "kg,3". It is
     * passed to SelectUnit under its TAG key and replaced by the string SelectUnit returns.
     */
    private String units = "";

    /**
     * The handler is created on the thread running onActivityCreated and returns early once
     * isDestroy is set, so a late message never writes to views that are gone.
     */
    private void initDelay() {
        mDelay = new Handler() {
            public void handleMessage(android.os.Message msg) {
                if (isDestroy)
                    return;
                switch (msg.what) {
                case DELAYRUN_WHAT_INIT:
                    setViewText();
                    break;
                default:
                    break;
                }
            };
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.material_edit, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        // Without a "position" argument initData is skipped, and the form shows the field
        // defaults: empty text and a price of 0.00.
        if (getArguments() != null && getArguments().containsKey("position")) {
            initData();
        }
        // The handler must exist before setDelayMessage posts to it, and initView must find the
        // views before the delayed setViewText runs.
        initDelay();
        initView();
        setDelayMessage(DELAYRUN_WHAT_INIT, DELAYRUN_TIME_DEFAULT);
    }

    /**
     * Name, code and position are required; a missing one calls goBack, but reading continues, so
     * the remaining optional fields are still loaded.
     */
    private void initData() {
        if (getArguments().containsKey("position"))
            this.position = getArguments().getInt("position");
        else
            goBack();
        if (getArguments().containsKey("md_materialname"))
            this.md_materialname = getArguments().getString("md_materialname");
        else
            goBack();
        if (getArguments().containsKey("md_materialcode"))
            this.md_materialcode = getArguments().getString("md_materialcode");
        else
            goBack();
        if (getArguments().containsKey("md_materialtype"))
            this.md_materialtype = getArguments().getInt("md_materialtype");
        if (getArguments().containsKey("md_unit"))
            this.md_unit = getArguments().getInt("md_unit");
        if (getArguments().containsKey("md_sellprice"))
            this.md_sellprice = getArguments().getDouble("md_sellprice");
        if (getArguments().containsKey("md_unitStr"))
            this.md_unitStr = getArguments().getString("md_unitStr");
        if (getArguments().containsKey("md_materialtypeStr"))
            this.md_materialtypeStr = getArguments().getString(
                    "md_materialtypeStr");
        // units is built only when both the unit id and its name were supplied; otherwise it stays
        // empty.
        if (getArguments().containsKey("md_unit")
                && getArguments().containsKey("md_unitStr")) {
            units = getArguments().getString("md_unitStr") + ","
                    + getArguments().getInt("md_unit");
        }
    }

    /**
     * Views are looked up in the activity's hierarchy, not in this fragment's own view. The same
     * kind of listener is attached to price, type and unit, and the window title is set last.
     */
    private void initView() {
        vProdname = (TextView) getActivity().findViewById(
                R.id.productEdit_prodname);
        vMaterialType = (EditText) getActivity().findViewById(
                R.id.productEdit_producttype);
        vUnit = (EditText) getActivity().findViewById(R.id.productEdit_unit);
        vPrice = (EditText) getActivity().findViewById(R.id.productEdit_Price);
        vPrice.setSelectAllOnFocus(true);
        vPrice.setOnClickListener(new Clicks());
        vIosBarcode = (TextView) getActivity().findViewById(
                R.id.productEdit_barcode);
        vMaterialType.setOnClickListener(new Clicks());
        vUnit.setOnClickListener(new Clicks());
        onTitle();
    }

    /**
     * Each tag holds the numeric id while the text shows the name, so editProduct and the
     * selection screens can read the id separately. The price is formatted to two decimals, so 3.5
     * is shown as "3.50".
     */
    private void setViewText() {
        vProdname.setText(md_materialname);
        vIosBarcode.setText(md_materialcode);
        vUnit.setText(md_unitStr);
        vUnit.setTag(md_unit);
        vMaterialType.setText(md_materialtypeStr);
        vMaterialType.setTag(md_materialtype);
        vPrice.setText(new DecimalFormat("0.00").format(md_sellprice) + "");
        vIosBarcode.setText(md_materialcode);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Adds freshtime to the update values when the server returned one, then updates the local row
     * matching prodcode. If that fails, the result is marked failed with a message saying only the
     * cloud copy was saved. The helper is closed through dbDestory before returning.
     */
    private ResultClass updateProduct(ResultClass rc, String prodcode,
            String freshtime, ContentValues update) {

        DatabaseHelper dh = getDh();

        if (freshtime != null) {
            update.put("md_freshtime", freshtime);
        }

        Log.e(TAG, "update = " + update);

        if (!MaterialDetail.updateByMaterialcode(dh.getDb(), update, prodcode)) {
            rc.result = false;
            rc.mesg = "云端原料信息已经保存修改，本地修改原料信息失败。";
        }

        dbDestory(dh);
        return rc;
    }

    /**
     * Runs on the ThreadTask worker thread. It starts from a success result and changes it only on
     * a connection failure, a server state other than 1, a local update failure, or a JSON build
     * error.
     */
    private ResultClass editProduct() {
        ResultClass rc = new ResultClass();
        rc.result = true;
        rc.mesg = "保存原料信息成功";

        Bundle loginInfo = UserAuth.getLoginInfo();
        JSONObject jsonObject = new JSONObject();
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        String json = null;

        // Ids come from the view tags, which setViewText and setResults keep current; a view with
        // no tag yields 0.
        int unit_id = 0;
        if (vUnit.getTag() != null)
            unit_id = (Integer) vUnit.getTag();

        int materialtype_id = 0;
        if (vMaterialType.getTag() != null)
            materialtype_id = (Integer) vMaterialType.getTag();

        // An empty price is saved as "0.00". confirm runs ValidData.validPrice on any non-empty
        // text before this point, so Double.valueOf gets either that text or "0.00".
        String price = "0.00";
        if (vPrice.getText().toString().equals(""))
            price = "0.00";
        else
            price = vPrice.getText().toString();

        // Values for the local row update, written only after the server accepts the change.
        ContentValues cv = new ContentValues();
        cv.put("md_unit", unit_id);
        cv.put("md_materialtype", materialtype_id);
        cv.put("md_sellprice", Double.valueOf(price));
        cv.put("md_materialcode", md_materialcode);
        cv.put("md_materialname", md_materialname);

        // appversion joins the version code and name, so 12 and "1.2" give "12_1.2". unit and
        // materialtype come from the md_ fields, which setResults updates together with the tags.
        try {
            jsonObject.put("appversion", versioncode + "_" + versionname);
            jsonObject.put("appos", "android_pad_snack");
            jsonObject.put("oper", loginInfo.getString("user"));
            jsonObject.put("deviceid", loginInfo.getString("deviceid"));
            jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
            jsonObject.put("storeid", loginInfo.getInt("storeid"));
            jsonObject.put("materialcode", md_materialcode);
            jsonObject.put("materialname", md_materialname);
            jsonObject.put("unit", md_unit);
            jsonObject.put("sellprice", Double.valueOf(price));
            jsonObject.put("materialtype", md_materialtype);
            jsonObject.put("onsale", 1);
            jsonObject.put("valid", 1);
            json = jsonObject.toString();
            logE(TAG, "editProduct json = " + json);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The sign is computed over the plain JSON text before URL-encoding, because encoding
        // changes the string that would be signed.
        if (json != null) {
            String method = "chgRawMaterials";
            String sign = Function.getSign(method, json);
            try {
                json = URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String urlStr = Function.getHttpGetUrl(method,
                    Ini._API_SERVER_CHAIN, json, sign);
            logE(TAG, "editProduct urlStr = " + urlStr);
            // A blocking call. As used below, element 0 holds the connection status and element 1
            // holds the response body.
            String[] result = HttpConnect.httpClientGet(urlStr);
            logE(TAG, "editProduct result = " + Arrays.toString(result));

            // If the view was destroyed during the request, the default success result is returned
            // without touching the local database, and the UI hop checks isDestroy again.
            if (isDestroy)
                return rc;

            Bundle b = JsonParser.parseHttpRes(result[1]);

            Log.e(TAG, "editProduct b = " + b);

            // A connection status other than 1 fails immediately. Otherwise the body's state must
            // be 1, and an empty server message is replaced by a generic format-error text.
            if (Integer.valueOf(result[0]) != 1) {
                rc.result = false;
                rc.mesg = "保存原料信息失败(连接失败)";
            } else {
                Bundle http = JsonParser.parseHttpRes(result[1]);
                int state = http.getInt("state");
                if (state != 1) {
                    rc.result = false;
                    rc.mesg = http.getString("mesg");
                    rc.mesg = rc.mesg.equals("") ? "保存原料信息失败,数据格式错误."
                            : rc.mesg;
                } else {
                    logE(TAG, "editProduct mesg = " + http.getString("mesg"));
                    // On success the server message is itself JSON carrying freshtime. If it fails
                    // to parse, freshtime stays null and the local update runs without it.
                    String freshtime = null;
                    try {
                        JSONObject mesgJson = new JSONObject(
                                http.getString("mesg"));
                        freshtime = mesgJson.getString("freshtime");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    rc = updateProduct(rc, md_materialcode, freshtime, cv);
                }
            }

        } else {
            // json stays null only when building the JSONObject threw.
            rc.result = false;
            rc.mesg = "保存原料信息失败(数据解析异常)";
        }
        return rc;
    }

    /**
     * When the screen was opened with a back class key, that fragment gets this screen's replace
     * key through setResults and is shown again. Otherwise the activity finishes with RESULT_OK,
     * an empty bundle and a slide-out animation.
     */
    private void success() {
        if (isDestroy)
            return;
        closeShoftInputMode();
        String backClass = null;
        if (getArguments() != null
                && getArguments().containsKey(
                        "veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
            backClass = getArguments().getString(
                    "veltatia.salewell.pages.WindowActivity.CLASS_KEY");
        }
        if (backClass != null && !backClass.equals("")) {
            Fragment frame = ((WindowActivity) getActivity())
                    .getFragment(backClass);
            Bundle args = new Bundle();
            args.putString(
                    "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
                    getArguments()
                            .getString(
                                    "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
            ((WindowFrameTop.OnWindowFrameTopActionListener) frame).setResults(args);
            ((WindowActivity) getActivity())
                    .showFragment(
                            frame,
                            true,
                            getArguments()
                                    .getString(
                                            "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
        } else {
            Bundle res = new Bundle();
            Intent intent = new Intent();
            intent.putExtra("bundle", res);
            getActivity().setResult(WindowActivity.RESULT_OK, intent);
            getActivity().finish();
            getActivity().overridePendingTransition(0, R.anim.goout_right);
        }
    }

    /**
     * Trimmed price text; the click handler writes it back so stray spaces disappear before
     * select-all.
     */
    public String getPrice() {
        return vPrice.getText().toString().trim();
    }

    /**
     * Opens SelectUnit with the current unit name, its id (0 when no tag is set) and the units
     * string. This screen's class name and the "SelectUnit" replace key are included so setResults
     * can tell the returned values apart.
     */
    private void goSelectUnit() {
        Bundle args = new Bundle();
        args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY",
                getClassName());
        args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
                "SelectUnit");
        args.putString("veltatia.salewell.pages.SelectUnit.NAME", vUnit.getText()
                .toString());
        // The tag is stored as an Integer, so the cast holds whenever the tag is non-null.
        int id = vUnit.getTag() != null ? (Integer) vUnit.getTag() : 0;
        args.putInt("veltatia.salewell.pages.SelectUnit.ID", id);
        args.putString("veltatia.salewell.pages.SelectUnit.TAG", units);
        Fragment frame = (veltatia.salewell.pages.SelectUnit) new veltatia.salewell.pages.SelectUnit();
        frame.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(frame, false);
    }

    /**
     * Opens SelectMaterialCategory; the current name and id are sent only when a type is already
     * set on the view.
     */
    private void goSelectCategory() {
        Bundle args = new Bundle();
        args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY",
                getClassName());
        args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY",
                "SelectMaterialCategory");
        if (vMaterialType.getTag() != null) {
            args.putString("mt_name", vMaterialType.getText().toString()
                    .trim());
            // The tag is parsed through its string form to get the int id.
            args.putInt("mt_typeid",
                    Integer.valueOf(vMaterialType.getTag().toString()));
        }
        Fragment frame = (veltatia.salewell.pages.SelectMaterialCategory) new veltatia.salewell.pages.SelectMaterialCategory();
        frame.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(frame, false);
    }

    /**
     * Same trimmed text as getPrice; confirm uses it to validate the price.
     */
    public String getFixPrice() {
        return vPrice.getText().toString().trim();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onDestroyView() {
        // The flag is set before the parent teardown so the handler, worker thread and UI
        // callbacks all see it and stop.
        isDestroy = true;
        super.onDestroyView();
    }

    /**
     * Every tap first clears any loading overlay. Price taps select all text for quick
     * replacement; unit and type taps hide the keyboard before navigating.
     */
    private class Clicks implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isDestroy)
                return;
            removeLoading();
            switch (v.getId()) {
            case R.id.productEdit_Price:
                vPrice.setText(getPrice());
                Selection.selectAll(vPrice.getText());
                break;
            case R.id.productEdit_producttype:
                closeShoftInputMode();
                goSelectCategory();
                break;
            case R.id.productEdit_unit:
                closeShoftInputMode();
                goSelectUnit();
                break;
            }
        }
    }

    /**
     * The constructor starts the worker thread at once. editProduct does the network and database
     * work off the UI thread, and the result is then posted to the activity's UI thread.
     */
    private class ThreadTask {
        public ThreadTask(final int what, final Bundle args) {
            if (isDestroy)
                return;
            new Thread(new Runnable() {
                public void run() {
                    if (isDestroy)
                        return;
                    // An unknown key leaves a default success result with no message, and the UI
                    // step ignores it.
                    ResultClass rc = new ResultClass();
                    rc.result = true;
                    switch (what) {
                    case ASYNCTASK_KEY_CONFIRM:
                        rc = editProduct();
                        break;
                    }
                    runOnUiThread(what, rc);
                }
            }).start();
        }

        private void runOnUiThread(final int what, final ResultClass rc) {
            if (isDestroy)
                return;
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (isDestroy)
                        return;
                    removeLoading();
                    switch (what) {
                    case ASYNCTASK_KEY_CONFIRM:
                        // On success the message is shown as a tip before leaving through
                        // success(); on failure a prompt shows the message with a close button and
                        // the screen stays open.
                        if (rc.result) {
                            showTips(rc.mesg);
                            success();
                        } else {
                            mPrompt = new Prompt(getActivity(), vProdname)
                                    .setSureButton(
                                            getResources().getString(
                                                    R.string.close), null)
                                    .setText(rc.mesg).show();
                        }
                        break;
                    }
                }
            });
        }
    }

    /**
     * Follows the same routing as success but passes no results back, and on finish sets no
     * activity result.
     */
    private void goBack() {
        if (isDestroy)
            return;
        closeShoftInputMode();
        String backClass = null;
        if (getArguments() != null
                && getArguments().containsKey(
                        "veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
            backClass = getArguments().getString(
                    "veltatia.salewell.pages.WindowActivity.CLASS_KEY");
        }
        if (backClass != null && !backClass.equals("")) {
            Fragment frame = ((WindowActivity) getActivity())
                    .getFragment(backClass);
            ((WindowActivity) getActivity())
                    .showFragment(
                            frame,
                            true,
                            getArguments()
                                    .getString(
                                            "veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
        } else {
            getActivity().finish();
            getActivity().overridePendingTransition(0, R.anim.goout_right);
        }
    }

    @Override
    public void onBackClick() {
        goBack();
    }

    /**
     * An empty price is allowed and saved as 0.00. A non-empty price that fails validation shows
     * an error prompt. Otherwise a confirm prompt appears, and its sure button shows a loading
     * overlay and starts the save task.
     */
    private void confirm() {
        if (!getFixPrice().equals("") && !ValidData.validPrice(getFixPrice())) {
            mPrompt = new Prompt(getActivity(), vPrice)
                    .setSureButton(
                            getResources().getString(R.string.confirm),
                            null)
                    .setText(
                            getResources().getString(
                                    R.string.productEdit_error_saleprice))
                    .show();
        } else {
            mPrompt = new Prompt(getActivity(), vProdname)
                    .setSureButton(
                            getResources().getString(R.string.confirm),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mLoading = new Loading(getActivity(),
                                            vProdname);
                                    mLoading.setText("正在保存");
                                    mLoading.show();
                                    new ThreadTask(ASYNCTASK_KEY_CONFIRM, null);
                                }
                            })
                    .setCloseButton(getResources().getString(R.string.cancel),
                            null).setText("请确认是否要保存原料信息?").show();
        }
    }

    /**
     * The top bar's confirm and finish actions both go through the same validation and save.
     */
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

    @Override
    public void onTitle() {
        if (isDestroy)
            return;
        TextView title = (TextView) getActivity().findViewById(
                R.id.windowTop_center);
        title.setText(getResources().getString(R.string.materialEdit_title));
    }

    @Override
    public String getClassName() {
        return TAG;
    }

    /**
     * Receives the choice from SelectMaterialCategory or SelectUnit, told apart by the replace
     * key. Each branch updates the md_ field used in the JSON request and the view tag used for
     * the local row, so both stay in step.
     */
    @Override
    public void setResults(Bundle bundle) {
        if (isDestroy)
            return;
        String replace = bundle
                .getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
        if (replace.equals("SelectMaterialCategory")) {
            md_materialtype = bundle.getInt("mt_typeid");
            Log.e("名", bundle.getString("mt_name"));
            Log.e("id", bundle.getInt("mt_typeid") + "");
            vMaterialType.setText(bundle.getString("mt_name"));
            vMaterialType.setTag(bundle.getInt("mt_typeid"));
        } else if (replace.equals("SelectUnit")) {
            md_unit = bundle.getInt("veltatia.salewell.pages.SelectUnit.ID");
            vUnit.setTag(bundle.getInt("veltatia.salewell.pages.SelectUnit.ID"));
            vUnit.setText(bundle
                    .getString("veltatia.salewell.pages.SelectUnit.NAME"));
            // Replaced with SelectUnit's returned string, so the next goSelectUnit sends the
            // latest value.
            units = bundle.getString("veltatia.salewell.pages.SelectUnit.TAG");
        }
    }
}
