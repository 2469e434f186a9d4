/*
 * Shows top-level product categories from the local database and lets the user pick one, drill
 * into level two, add a category or delete one, then hands the pick back. Every database and
 * network job runs in the inner AsyncTask, keyed by an int: doInBackground fills the task's
 * mLoaded or a result Bundle, and onPostExecute swaps the list into mList and re-binds the
 * adapter. The pick lives in mTypeIds and mTypeNames, with its row position kept as the ListView's
 * tag. Adds and deletes reach the local table only after the server answers with state 1. The
 * isDestroy flag guards the handler, the adapter and the task.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import veltatia.salewell.pages.sql.ProductType;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectCategoryOne extends BasicFragment
        implements WindowFrameTop.OnWindowFrameTopActionListener {

    /**
     * Also returned by getClassName as this page's name.
     */
    public final static String TAG = "SelectCategoryOne";
    /**
     * Keys passed as the first AsyncTask parameter. doInBackground branches on them and echoes the
     * key under "what", so onPostExecute can pick the matching branch.
     */
    private final static int ASYNCTASK_KEY_GETLIST = 1;
    private final static int ASYNCTASK_KEY_NEW = 2;
    private final static int ASYNCTASK_KEY_DELETE = 3;
    private final static int ASYNCTASK_KEY_SEARCH = 4;
    private final static int ASYNCTASK_KEY_ACCURATE = 5;
    /**
     * Message what for the delayed first list load, which the handler built in initDelay answers.
     */
    private final static int DELAYRUN_WHAT_LIST = 1;
    public static int PAGE_WIDTH = 615;
    /**
     * Argument and result keys for the id and name arrays, used both for the pick passed in and
     * for the one handed back.
     */
    public final static String PARAMS_NAME = "veltatia.salewell.pages.SelectCategoryOne.NAME";
    public final static String PARAMS_ID = "veltatia.salewell.pages.SelectCategoryOne.ID";
    /**
     * Index of this page's level in the three-entry pick arrays. It is also the level sent to the
     * server and stored as pt_level for new categories.
     */
    public final static int VALUE_LEVEL = 0;
    /**
     * Current pick per level, indexes 0 to 2. setType fills index 0 and clears 1 and 2, and
     * success hands these arrays back.
     */
    private String[] mTypeNames = {"", "", ""};
    /**
     * Value that back returns. Entry 0 starts as the pick passed in and is cleared if that
     * category is deleted, and taps never change it. For example, a page opened with id 12 still
     * returns 12 on back after the user taps id 15.
     */
    private String[] mCategoryName = {"", "", ""};
    private int[] mCategoryId = {-1, -1, -1};
    private int[] mTypeIds = {-1, -1, -1};
    /**
     * Stays 0 in this page, and every add and delete request sends it as parentid.
     */
    private int mParentid = 0;
    private RelativeLayout lProgress;
    private RelativeLayout lSearch;
    private ListView vList;
    private Button vNew;
    private EditText vCategory;
    /**
     * Rows now shown. Each ContentValues holds pt_typeid, pt_name and the pt_childs count added by
     * the query methods, and onPostExecute replaces the whole list.
     */
    private List<ContentValues> mList;
    /**
     * Created on the first setListAdapter call and reused after that.
     */
    private ListAdapter mAdater;
    private Button selectCategory_search_btn;
    private EditText et_category_search;
    /**
     * Attached once, on the first notifyCategoryChange, so typing in the search box does nothing
     * until the first list has loaded.
     */
    private TextWatcher mCategoryWatcher;

    /**
     * Builds the handler that turns DELAYRUN_WHAT_LIST into a background list load, and skips it
     * once the page is destroyed.
     */
    private void initDelay() {
        mDelay = new Handler() {
            public void handleMessage(Message msg) {
                if (!isDestroy) {
                    switch (msg.what) {
                        case DELAYRUN_WHAT_LIST:
                            new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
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
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Clears the destroyed flag, because the handler, adapter and task all drop their work
        // while it is set.
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        if (getArguments() != null) {
            // A pick passed by the caller replaces the pick arrays and becomes the value that back
            // returns. setType later writes index 2, so the passed arrays need at least three
            // entries.
            if (getArguments().containsKey(PARAMS_ID)) {
                mTypeIds = getArguments().getIntArray(PARAMS_ID);
                mTypeNames = getArguments().getStringArray(PARAMS_NAME);
                mCategoryName[0] = mTypeNames[0];
                mCategoryId[0] = mTypeIds[0];
            }
        }
        // initView must run before showProgress, which uses lProgress and vList. The list itself
        // loads only when the delayed message fires.
        initDelay();
        initView();
        showProgress();
        setGetListDelayMessage();
    }

    private void initView() {
        lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
        // The search bar is shown only when the full list has more than six categories.
        lSearch = (RelativeLayout) getActivity().findViewById(R.id.selectCategory_search);
        et_category_search = (EditText) getActivity().findViewById(R.id.et_category_search);
        selectCategory_search_btn = (Button) getActivity().findViewById(R.id.selectCategory_search_btn);
        // The button runs the ACCURATE query on the trimmed search text and does nothing while the
        // box is empty.
        selectCategory_search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!getSearch().equals("") && getSearch() != null) {
                    new asyncTask().execute(ASYNCTASK_KEY_ACCURATE);
                }
            }
        });
        vList = (ListView) getActivity().findViewById(R.id.list_list);
        vNew = (Button) getActivity().findViewById(R.id.list_new);
        vNew.setOnClickListener(new Clicks());
        vCategory = (EditText) getActivity().findViewById(R.id.list_new_name);
        onTitle();
    }

    /**
     * Requests DELAYRUN_WHAT_LIST with a 500 delay value, and the handler from initDelay answers
     * it by loading the list.
     */
    protected void setGetListDelayMessage() {
        setDelayMessage(DELAYRUN_WHAT_LIST, 500);
    }

    /**
     * Withdraws the pending DELAYRUN_WHAT_LIST request.
     */
    protected void removeGetListMenuDelayMessage() {
        removeDelayMessage(DELAYRUN_WHAT_LIST);
    }

    /**
     * Swaps the list for the progress view. hideProgress reverses this when any task finishes.
     */
    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
        vList.setVisibility(View.GONE);
    }

    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);
    }

    /**
     * Handles the new-category button. It removes any loading dialog and closes the keyboard,
     * validates the trimmed name, then asks for confirmation before starting the background add.
     */
    private class Clicks implements Button.OnClickListener {
        public void onClick(View view) {
            if (!isDestroy) {
                removeLoading();
                closeShoftInputMode();
                switch (view.getId()) {
                    case R.id.list_new:
                        String category = getCategoryName();
                        String defCategory = getResources().getString(R.string.productCategory_default);
                        String mesg = "";
                        // The checks run in order and the first failing one sets the message: an
                        // empty name, then the reserved default category name, then
                        // ValidData.validCodeIndectChar returning false.
                        if (category.equals("")) {
                            mesg = "新增失败，请输入类别名称。";
                        } else {
                            if (category.equals(defCategory)) {
                                mesg = "新增失败，不能输入\"" + defCategory + "\"。";
                            } else {
                                if (ValidData.validCodeIndectChar(category)) {
                                } else {
                                    mesg = "新增失败，类别名称不能输入特殊字符。";
                                }
                            }
                        }
                        // A non-empty message means a check failed, so it is shown and nothing is
                        // sent.
                        if (!mesg.equals("")) {
                            mPrompt = new Prompt(getActivity(), vNew)
                                    .setSureButton(getResources().getString(R.string.confirm), null)
                                    .setText(mesg)
                                    .show();
                            break;
                        }
                        // The add starts only after the user confirms, with a loading dialog that
                        // onPostExecute removes.
                        mPrompt = new Prompt(getActivity(), vNew)
                                .setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mLoading = new Loading(getActivity(), vNew);
                                        mLoading.setText("正在新增");
                                        mLoading.show();
                                        // newCategory reads the name field again on the background
                                        // thread, so it uses whatever the field holds when the
                                        // task runs.
                                        new asyncTask().execute(ASYNCTASK_KEY_NEW);
                                    }
                                })
                                .setCloseButton(getResources().getString(R.string.cancel), null)
                                .setText(getResources().getString(R.string.productCategory_new_confirm))
                                .show();
                        break;
                }
            }
        }
    }

    /**
     * Binds mList to rows that each have a radio, a select button, a name and a drill-in arrow,
     * and reuses row views through ViewHolder tags. Taps set the pick through setType, which
     * re-binds the list, so only the row whose position equals the ListView tag shows as checked.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public ListAdapter(Context c) {
            mContext = c;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // A list that has not loaded yet counts as empty.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // getView reads mList directly by position, so no item object is returned here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // After destruction, or before the first load, the recycled or null view is returned
            // unchanged.
            if (!isDestroy) {
                if (mList != null) {
                    final ViewHolder holder;
                    // New rows inflate the layout and cache their child views in a ViewHolder tag.
                    // Recycled rows reuse that holder, so every field below is reset for the new
                    // position.
                    if (convertView == null) {
                        holder = new ViewHolder();
                        convertView = mInflater.inflate(R.layout.list_item_radio_in, null);
                        holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadioIn_radio);
                        holder.vButton = (Button) convertView.findViewById(R.id.listItemRadioIn_button);
                        holder.vName = (TextView) convertView.findViewById(R.id.listItemRadioIn_name);
                        holder.vGoin = (ImageView) convertView.findViewById(R.id.listItemRadioIn_goin);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }

                    ContentValues cv = mList.get(position);
                    // pt_childs is not read from the table; the query methods add it as the count
                    // of level-1 children. The leading empty string turns a null name into the
                    // text "null" instead of throwing.
                    final int typeid = cv.getAsInteger("pt_typeid");
                    final int childs = cv.getAsInteger("pt_childs");
                    final String name = "" + cv.getAsString("pt_name");

                    holder.vName.setText(name);

                    // The ListView tag holds the chosen position. Comparing it on every bind keeps
                    // recycled rows from showing a stale check.
                    if (vList.getTag() != null && (Integer) vList.getTag() == position) {
                        holder.vRadio.setChecked(true);
                    } else {
                        holder.vRadio.setChecked(false);
                    }

                    // A row named like the default category never drills in, even if it has
                    // children. For example, a normal name with 3 children shows the arrow, and 0
                    // children hides it.
                    final Boolean isGoin = childs > 0 && !name.equals(getResources().getString(R.string.productCategory_default)) ? true : false;
                    // A category with subcategories shows the drill-in arrow, and a tap on its row
                    // also opens level two.
                    holder.vGoin.setVisibility(isGoin ? View.VISIBLE : View.INVISIBLE);
                    // The button only selects the row and never opens level two.
                    holder.vButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            setType(position, typeid, name);
                        }

                    });

                    RelativeLayout layout = (RelativeLayout) holder.vName.getParent();
                    // The row's id is set to the type id so that the long-press handler can read
                    // it back from the view.
                    layout.setId(typeid);
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setType(position, typeid, name);
                            if (isGoin) {
                                goSelectCategoryTwo();
                            }
                        }
                    });
                    // A long press asks to delete this category. The background job first refuses
                    // if any subcategories are still stored locally.
                    layout.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // the layout's id holds the category's type id
                            final int tid = Integer.valueOf(v.getId());
                            // The asterisk in the prompt text is replaced by the category name.
                            String deleteStr = "确认要删除\"*\"类别吗？";
                            deleteStr = deleteStr.replace("*", name);
                            mPrompt = new Prompt(getActivity(), vNew)
                                    .setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            mLoading = new Loading(getActivity(), vNew);
                                            mLoading.setText("正在删除");
                                            mLoading.show();
                                            new asyncTask().execute(ASYNCTASK_KEY_DELETE, tid);
                                            // Clearing the returned value here, at confirm time,
                                            // keeps back from returning a category whose delete
                                            // has been started.
                                            if (mCategoryName[0].equals(name)) {
                                                mCategoryName[0] = "";
                                                mCategoryId[0] = -1;
                                            }
                                        }
                                    })
                                    .setCloseButton(getResources().getString(R.string.cancel), null)
                                    .setText(deleteStr)
                                    .show();
                            // Returning true consumes the long press, so the row's click does not
                            // also fire.
                            return true;
                        }
                    });
                }
            }
            return convertView;
        }

        /**
         * Makes this row the pick. It stores the position as the ListView tag, writes level 0 and
         * clears levels 1 and 2, because a new top level voids any lower pick. It then re-binds
         * the list so the radios update.
         */
        private void setType(int position, int typeid, String name) {
            vList.setTag(position);
            mTypeIds[VALUE_LEVEL] = typeid;
            mTypeNames[VALUE_LEVEL] = name;
            mTypeIds[1] = -1;
            mTypeNames[1] = "";
            mTypeIds[2] = -1;
            mTypeNames[2] = "";
            setListAdapter();
        }

        public final class ViewHolder {
            public RadioButton vRadio;
            public Button vButton;
            public TextView vName;
            public ImageView vGoin;
        }

    }

    /**
     * Level two returns to the caller named in CLASS_KEY, and its back goes to this page. It gets
     * copies of the arrays, so what it picks reaches this page only through the caller.
     */
    private void goSelectCategoryTwo() {
        Bundle args = new Bundle();
        args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", getArguments() != null
                ? getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY") : null);
        args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectCategoryTwo");
        args.putStringArray(SelectCategoryTwo.PARAMS_NAME, mTypeNames.clone());
        args.putIntArray(SelectCategoryTwo.PARAMS_ID, mTypeIds.clone());
        Fragment page = new SelectCategoryTwo();
        page.setArguments(args);
        ((WindowActivity) getActivity()).showFragment(page, false);
    }

    /**
     * The first call creates and attaches the adapter. Later calls only notify it, and the adapter
     * always reads the current mList.
     */
    private void setListAdapter() {
        if (!isDestroy) {
            if (mAdater == null) {
                mAdater = new ListAdapter(getActivity());
                vList.setAdapter(mAdater);
            } else {
                mAdater.notifyDataSetChanged();
            }
        }
    }

    /**
     * One task per job. The first parameter is an ASYNCTASK_KEY value, and DELETE takes the type
     * id as its second. A loaded list is kept in mLoaded and is moved into mList only on the UI
     * thread.
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
        private List<ContentValues> mLoaded;

        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            // result starts as true, so list loads never report failure. Only add and delete
            // overwrite it.
            bundle.putBoolean("result", true);
            // If the page is destroyed before the job starts, the bundle has no "what" key.
            // onPostExecute reads that as -1 and ignores it.
            if (!isDestroy) {
                ResultClass rc;
                switch (params[0]) {
                    case ASYNCTASK_KEY_GETLIST:
                        bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
                        mLoaded = queryList();
                        break;
                    case ASYNCTASK_KEY_SEARCH:
                        bundle.putInt("what", ASYNCTASK_KEY_SEARCH);
                        mLoaded = queryCategory();
                        break;
                    case ASYNCTASK_KEY_NEW:
                        bundle.putInt("what", ASYNCTASK_KEY_NEW);
                        rc = newCategory(VALUE_LEVEL);
                        bundle.putBoolean("result", rc.result);
                        bundle.putString("mesg", rc.mesg);
                        break;
                    case ASYNCTASK_KEY_DELETE:
                        bundle.putInt("what", ASYNCTASK_KEY_DELETE);
                        bundle.putInt("typeid", params[1]);
                        // The descendant check reads only the local table and runs before any
                        // network call.
                        DatabaseHelper dh = getDh();
                        String ids = queryIds(dh.getDb(), params[1]);
                        dbDestory(dh);
                        // Any descendant id blocks the delete. For example, category 3 with child
                        // 5 gives "5," and is refused, while a category with no children gives an
                        // empty string and the server delete goes ahead.
                        if (ids != null && !ids.equals("")) {
                            bundle.putBoolean("result", false);
                            bundle.putString("mesg", "删除失败：请先把子类别全部删除。");
                        } else {
                            rc = deleteCategory(params[1]);
                            bundle.putBoolean("result", rc.result);
                            bundle.putString("mesg", rc.mesg);
                        }
                        break;
                    case ASYNCTASK_KEY_ACCURATE:
                        bundle.putInt("what", ASYNCTASK_KEY_ACCURATE);
                        mLoaded = queryCategoryAccurate();
                        break;
                }

            }
            return bundle;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Runs on the UI thread. While the page is alive it removes the loading dialog and the
         * progress view, then acts on what.
         */
        protected void onPostExecute(Bundle res) {
            if (!isDestroy) {
                removeLoading();
                hideProgress();
                int what = res.containsKey("what") ? res.getInt("what") : -1;
                Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;
                String mesg;
                switch (what) {
                    case ASYNCTASK_KEY_GETLIST:
                        mList = mLoaded;
                        int len = mList.size();
                        // More than six categories shows the search bar, so 7 rows show it and 6
                        // hide it. Only the full list sets this; search results leave the bar as
                        // it is.
                        if (len > 6) {
                            lSearch.setVisibility(View.VISIBLE);
                        } else {
                            lSearch.setVisibility(View.GONE);
                        }
                        notifyCategoryChange();
                        break;
                    case ASYNCTASK_KEY_NEW:
                        mesg = res.getString("mesg");
                        // On success the full list is reloaded from the local table the add just
                        // wrote, the name field is cleared and a tip is shown. On failure the new
                        // button is re-enabled and the message is shown.
                        if (result) {
                            new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
                            vCategory.setText("");
                            showTips(mesg);
                        } else {
                            setNewButtonClickable(true);
                            if (mList != null) {
                                len = mList.size();
                            }
                            mPrompt = new Prompt(getActivity(), vNew)
                                    .setSureButton(getResources().getString(R.string.confirm), null)
                                    .setText(mesg)
                                    .show();
                        }
                        break;
                    case ASYNCTASK_KEY_DELETE:
                        mesg = res.getString("mesg");
                        if (result) {
                            showTips(mesg);
                            // A deleted category is no longer the current pick.
                            if (mTypeIds[VALUE_LEVEL] == res.getInt("typeid")) {
                                vList.setTag(null);
                                mTypeIds[VALUE_LEVEL] = -1;
                                mTypeNames[VALUE_LEVEL] = "";
                            }
                            // The reload runs after the pick is cleared, so no row stays checked
                            // for the removed category.
                            new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
                        } else {
                            // Failure leaves the list and the pick unchanged, re-enables the new
                            // button and shows the server or local message.
                            setNewButtonClickable(true);
                            if (mList != null) {
                                len = mList.size();
                            }
                            mPrompt = new Prompt(getActivity(), vList)
                                    .setSureButton(getResources().getString(R.string.close), null)
                                    .setText(mesg)
                                    .show();
                        }
                        break;
                    case ASYNCTASK_KEY_SEARCH:
                        // Search results replace mList, and the pick tag stays as a position into
                        // whatever list is now shown.
                        mList = mLoaded;
                        notifyCategoryChange();
                        break;
                    case ASYNCTASK_KEY_ACCURATE:
                        mList = mLoaded;
                        notifyCategoryChange();
                        break;
                }
            }
        }
    }

    /**
     * Loads the top-level categories and stores each one's number of level 1 children under
     * "pt_childs" for getView. This runs on the background thread, on a list of its own that
     * onPostExecute then shows.
     */
    private List<ContentValues> queryList() {
        DatabaseHelper dh = getDh();
        List<ContentValues> list = ProductType.querySuperLevel(dh.getDb());
        if (list != null) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                int typeid = list.get(i).getAsInteger("pt_typeid");
                // One count query per row, all on the same open database, which dbDestory closes
                // after the loop.
                int count = ProductType.queryCountByParentidAndLevel(dh.getDb(), typeid, 1);
                list.get(i).put("pt_childs", count);
            }
        }
        dbDestory(dh);
        return list;
    }

    /**
     * Same shape as queryList, but rows come from ProductType.LikeQuery with the trimmed search
     * text, and that text is also passed to each child count.
     */
    private List<ContentValues> queryCategory() {
        DatabaseHelper dh = getDh();
        List<ContentValues> list = ProductType.LikeQuery(dh.getDb(), getSearch());
        if (list != null) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                int typeid = list.get(i).getAsInteger("pt_typeid");
                int count = ProductType.likeQueryCountByParentidAndLevel(dh.getDb(), typeid, 1, getSearch());
                list.get(i).put("pt_childs", count);
            }
        }
        dbDestory(dh);
        return list;
    }

    /**
     * Variant run by the search button. It uses ProductType.AccurateQuery, and the search text is
     * passed to both the row query and each child count.
     */
    private List<ContentValues> queryCategoryAccurate() {
        DatabaseHelper dh = getDh();
        List<ContentValues> list = ProductType.AccurateQuery(dh.getDb(), getSearch());
        if (list != null) {
            int len = list.size();
            for (int i = 0; i < len; i++) {
                int typeid = list.get(i).getAsInteger("pt_typeid");
                int count = ProductType.accurateQueryCountByParentidAndLevel(dh.getDb(), typeid, 1, getSearch());
                list.get(i).put("pt_childs", count);
            }
        }
        dbDestory(dh);
        return list;
    }

    /**
     * Read on the UI thread and also by the query methods on the background thread. The text is
     * trimmed, so spaces alone count as empty.
     */
    private String getSearch() {
        return et_category_search.getText().toString().trim();
    }

    /**
     * Called only after the server has accepted the add, so a local insert failure reports that
     * the category is saved remotely but not locally. A successful insert leaves rc as given.
     */
    private ResultClass insertCategory(ResultClass rc, ContentValues cv) {
        DatabaseHelper dh = getDh();
        if (!ProductType.insert(dh.getDb(), cv)) {
            rc.result = false;
            rc.mesg = "新增类别已经保存于云端，本地保存失败。";
        }
        dbDestory(dh);
        return rc;
    }

    /**
     * Adds a category on the server, then stores it locally under the id the server assigned. A
     * type of 0 takes the name from the input field, and any other value uses the default category
     * name. rc starts as success, and each failing step overwrites it with its own message.
     */
    private ResultClass newCategory(int type) {
        ResultClass rc = new ResultClass();
        rc.result = true;
        rc.mesg = "新增类别成功";
        Bundle loginInfo = UserAuth.getLoginInfo();
        JSONObject jsonObject = new JSONObject();
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        String category = type == 0 ? getCategoryName() : getResources().getString(R.string.productCategory_default);
        ContentValues cv = ProductType.getInsertColumn();
        cv.put("pt_merchantid", loginInfo.getInt("merchantid"));
        cv.put("pt_storeid", loginInfo.getInt("storeid"));
        cv.put("pt_operuser", loginInfo.getString("user"));
        cv.put("pt_parentid", mParentid);
        cv.put("pt_level", VALUE_LEVEL);
        cv.put("pt_name", category);
        String json = null;
        try {
            // The app version is sent as code_name; for example, version code 12 and name 1.3 give
            // "12_1.3". The login details come from UserAuth.
            jsonObject.put("appversion", versioncode + "_" + versionname);
            jsonObject.put("appos", "android_pad_snack");
            jsonObject.put("oper", loginInfo.getString("user"));
            jsonObject.put("deviceid", loginInfo.getString("deviceid"));
            jsonObject.put("merchantid", loginInfo.getInt("merchantid"));
            jsonObject.put("storeid", loginInfo.getInt("storeid"));
            jsonObject.put("parentid", mParentid);
            jsonObject.put("level", VALUE_LEVEL);
            jsonObject.put("name", category);
            json = jsonObject.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (json != null) {
            String act = "addProdClass";
            // The sign covers the raw JSON. URL encoding happens afterward, and only the encoded
            // text goes into the URL.
            String sign = Function.getSign(act, json);
            try {
                json = URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);
            // A result[0] other than 1 counts as a failed connection, and result[1] is the body to
            // parse. Fewer than two entries counts as a connection error.
            String[] result = HttpConnect.httpClientGet(urlStr);
            // If the page is destroyed while the request is pending, the reply is not examined and
            // rc keeps its starting values.
            if (!isDestroy) {
                if (result != null && result.length >= 2) {
                    if (Integer.valueOf(result[0]) != 1) {
                        rc.result = false;
                        rc.mesg = "新增类别失败(连接失败)";
                    } else {
                        // parseHttpRes yields state and mesg. With state 1, mesg holds a JSON
                        // object with pt_typeid and an optional freshtime. With any other state,
                        // mesg is the error text, and a fixed message replaces it when it is
                        // empty.
                        Bundle http = JsonParser.parseHttpRes(result[1]);
                        int state = http.getInt("state");
                        if (state != 1) {
                            rc.result = false;
                            rc.mesg = http.getString("mesg");
                            rc.mesg = rc.mesg.equals("") ? "新增类别失败,数据格式错误." : rc.mesg;
                        } else {
                            int typeid = 0;
                            String freshtime = null;
                            try {
                                JSONObject jsonObj = new JSONObject(http.getString("mesg"));
                                typeid = Integer.valueOf("" + jsonObj.getString("pt_typeid"));
                                if (jsonObj.has("freshtime")) {
                                    freshtime = jsonObj.getString("freshtime");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // A JSON parse failure leaves typeid at 0, and then nothing is stored
                            // locally.
                            if (typeid > 0) {
                                cv.put("pt_typeid", typeid);
                                if (freshtime != null) {
                                    cv.put("pt_freshtime", freshtime);
                                }
                                rc = insertCategory(rc, cv);
                            } else {
                                rc.result = false;
                                rc.mesg = "新增类别失败,类别ID获取失败.";
                            }
                        }
                    }
                } else {
                    rc.result = false;
                    rc.mesg = "新增类别失败(连接异常)";
                }
            }
        } else {
            rc.result = false;
            rc.mesg = "新增类别失败(数据解析异常)";
        }
        cv.clear();
        return rc;
    }

    private String getCategoryName() {
        return vCategory.getText().toString().trim();
    }

    /**
     * Called after every load or search. It re-binds the list, attaches the search watcher on
     * first use and shows a tip when the list is empty or missing. mAdater exists after
     * setListAdapter here because the outer check already excludes a destroyed page.
     */
    public void notifyCategoryChange() {
        if (!isDestroy) {
            setListAdapter();
            mAdater.notifyDataSetChanged();
            if (mCategoryWatcher == null) {
                searchCategoryChange();
            }
            if (mList == null || mList.size() <= 0) {
                showTips(getResources().getString(R.string.wholeSaleNew_no_order));
            }
        }
    }

    /**
     * Each edit of the search box reruns the search. Text that trims to empty clears the box's tag
     * and reloads the full list behind the progress view. Any other text stores the raw text as
     * the tag and runs the SEARCH query.
     */
    private void searchCategoryChange() {
        mCategoryWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String attr = s + "";
                String dest = attr.trim().replace("\\n", "").replace("\\r", "") + "";
                if (dest.isEmpty()) {
                    et_category_search.setTag(null);
                    reLoadPage();
                } else if (!isDestroy) {
                    if (!dest.isEmpty()) {
                        et_category_search.setTag(attr);
                        new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
                    }
                }
            }
        };
        et_category_search.addTextChangedListener(mCategoryWatcher);
    }

    /**
     * Shows progress first, and onPostExecute hides it when the full list arrives.
     */
    private void reLoadPage() {
        showProgress();
        new asyncTask().execute(ASYNCTASK_KEY_GETLIST);

    }

    // collects the ids of all descendant categories, comma separated
    private String queryIds(SQLiteDatabase db, int parentid) {
        // Depth-first: each child's id and comma come before that child's own descendants. For
        // example, parent 3 with children 5 and 7, where 5 has child 9, gives "5,9,7,". A category
        // with no children gives an empty string.
        String ids = "";
        int id = 0;
        List<ContentValues> category = ProductType.queryIdByParentid(db, parentid);
        for (int i = 0; i < category.size(); i++) {
            id = category.get(i).getAsInteger("pt_typeid");
            ids += id + ",";
            ids += queryIds(db, id);
        }
        return ids;
    }

    /**
     * Sends the category to the server with valid 0, then deletes the row from the local table.
     * The request is built from a map instead of a JSON string. rc starts as success, and each
     * failing step overwrites its message.
     */
    private ResultClass deleteCategory(int id) {
        ResultClass rc = new ResultClass();
        rc.result = true;
        rc.mesg = "删除商品类别成功";
        String act = "chgProdClass";
        Bundle loginInfo = UserAuth.getLoginInfo();
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());

        ContentValues cv = new ContentValues();
        cv.put("pt_valid", 0);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("appversion", versioncode + "_" + versionname);
        map.put("appos", "android_pad_snack");
        map.put("oper", loginInfo.getString("user"));
        map.put("deviceid", loginInfo.getString("deviceid"));
        map.put("merchantid", loginInfo.getInt("merchantid"));
        map.put("storeid", loginInfo.getInt("storeid"));
        map.put("parentid", mParentid);
        map.put("level", VALUE_LEVEL);
        map.put("typeid", id);
        map.put("valid", 0);
        String sign = Function.getSign(act, map);
        Log.e(TAG, "deleteCategory map = " + map);
        String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, Function.getP(map), sign);
        Log.e(TAG, "deleteCategory urlStr = " + urlStr);
        String[] result = HttpConnect.httpClientGet(urlStr);
        Log.e(TAG, "deleteCategory result = " + Arrays.toString(result));
        // As in newCategory, if the page is destroyed during the request, rc keeps its success
        // values.
        if (!isDestroy) {
            if (result != null && result.length >= 2) {
                if (Integer.valueOf(result[0]) != 1) {
                    rc.result = false;
                    rc.mesg = "删除失败(连接失败)";
                } else {
                    Bundle http = JsonParser.parseHttpRes(result[1]);
                    int state = http.getInt("state");
                    if (state != 1) {
                        rc.result = false;
                        rc.mesg = http.getString("mesg") + "";
                        rc.mesg = rc.mesg.equals("") ? "删除失败,数据格式错误." : rc.mesg;
                    } else {
                        String freshtime = null;
                        try {
                            JSONObject jsonObj = new JSONObject(http.getString("mesg"));
                            if (jsonObj.has("freshtime")) {
                                freshtime = jsonObj.getString("freshtime");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (freshtime != null) {
                            cv.put("pt_freshtime", freshtime);
                        }
                        // The local delete runs only after the server reports state 1. If it
                        // fails, the message says the category is already gone remotely but still
                        // stored locally.
                        DatabaseHelper dh = getDh();
                        if (!ProductType.delete(dh.getDb(), id)) {
                            rc.result = false;
                            rc.mesg = "商品类别已从云端删除，本地删除失败。";
                        }

                        dbDestory(dh);
                    }
                }
            } else {
                rc.result = false;
                rc.mesg = "删除失败(连接异常)";
            }
        }
        return rc;
    }

    /**
     * Passes the new button and the flag to setRedBtnClickable.
     */
    private void setNewButtonClickable(Boolean valid) {
        setRedBtnClickable(vNew, valid);
    }

    @Override
    public void onDestroy() {
        // Dismisses the prompt, then sets isDestroy so that running tasks skip their results. It
        // then clears the list, removes the loading dialog and drops the handler.
        if (mPrompt != null) {
            mPrompt.dismiss();
        }
        isDestroy = true;
        if (mList != null) {
            mList.clear();
        }
        removeLoading();
        mDelay = null;
        super.onDestroy();
    }

    /**
     * Back returns the value the page was opened with, mCategoryId and mCategoryName, not the
     * current pick. Without a CLASS_KEY argument, the result goes to the activity as a RESULT_OK
     * extra named "bundle" and the activity finishes. With one, the named fragment in
     * WindowActivity receives the result through setResults and is shown again.
     */
    @Override
    public void onBackClick() {
        if (!isDestroy) {
            closeShoftInputMode();
            String backClass = null;
            if (getArguments() != null) {
                if (getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                    backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
                }
            }
            if (backClass == null || backClass.equals("")) {
                Bundle res = new Bundle();
                res.putIntArray(PARAMS_ID, mCategoryId);
                res.putStringArray(PARAMS_NAME, mCategoryName);
                Intent intent = new Intent();
                intent.putExtra("bundle", res);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.goout_right);
            } else {
                Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                Bundle args = new Bundle();
                args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                args.putStringArray(PARAMS_NAME, mCategoryName);
                args.putIntArray(PARAMS_ID, mCategoryId);
                ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
                ((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
            }
        }
    }

    /**
     * Hands back the current pick, mTypeIds and mTypeNames, in the same two ways as onBackClick.
     * With no row chosen it shows a prompt. If the stored position is no longer inside mList, for
     * example tag 4 with 3 rows after a search, it does nothing.
     */
    private void success() {
        if (!isDestroy) {
            closeShoftInputMode();
            String backClass = null;
            if (vList.getTag() == null) {
                mPrompt = new Prompt(getActivity(), vList)
                        .setSureButton(getResources().getString(R.string.close), null)
                        .setText("请先选择类别")
                        .show();
            } else {
                int position = (Integer) vList.getTag();
                if (mList != null && mList.size() > position) {
                    if (getArguments() != null) {
                        if (getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                            backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
                        }
                    }
                    if (backClass == null || backClass.equals("")) {
                        Bundle res = new Bundle();
                        res.putIntArray(PARAMS_ID, mTypeIds);
                        res.putStringArray(PARAMS_NAME, mTypeNames);
                        Intent intent = new Intent();
                        intent.putExtra("bundle", res);
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, R.anim.goout_right);
                    } else {
                        Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                        Bundle args = new Bundle();
                        args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                        args.putStringArray(PARAMS_NAME, mTypeNames);
                        args.putIntArray(PARAMS_ID, mTypeIds);
                        ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(args);
                        ((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                    }
                }
            }
        }
    }

    /**
     * Confirm and finish both hand back the current pick.
     */
    @Override
    public void onConfirmClick() {
        success();
    }

    @Override
    public void onFinishClick() {
        success();
    }

    /**
     * Close does nothing on this page.
     */
    @Override
    public void onCloseClick() {

    }

    @Override
    public String getClassName() {
        return TAG;
    }

    /**
     * Only a null bundle is acted on, and it re-binds the list. Any other bundle is ignored.
     */
    @Override
    public void setResults(Bundle bundle) {
        if (!isDestroy) {
            if (bundle == null) {
                setListAdapter();
            }
        }
    }

    /**
     * Sets the title in the shared top bar, and is skipped when the page is destroyed or has no
     * activity.
     */
    @Override
    public void onTitle() {
        if (!isDestroy && getActivity() != null) {
            TextView vTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
            vTitle.setText(getResources().getString(R.string.selectCategoryOne_title));
        }
    }
}
