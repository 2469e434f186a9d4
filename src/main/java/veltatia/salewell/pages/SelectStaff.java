/*
 * Shows the merchant users stored in the local database as a single-choice list and hands the
 * chosen user's name and id back to the page that opened it. onActivityCreated builds the handler,
 * finds the views, shows the progress panel and requests a delayed DELAYRUN_WHAT_LIST message. The
 * handler starts asyncTask: its background step fills mList through queryList, and its UI step
 * hides the progress and binds ListAdapter. The selected row is kept as an Integer position in the
 * ListView's tag, set by row clicks and read by success. The isDestroy flag, shared with the base
 * class, is checked by the callbacks so they stop touching views after onDestroy.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.MerchantUser;

/**
 * 员工选择
 */
public class SelectStaff extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

    public static final String TAG = "SelectStaff";

    public static int PAGE_WIDTH = 615;
    /**
     * Bundle keys under which success stores the chosen row's mu_user string and mu_id int, for
     * both the fragment and the activity return path.
     */
    public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectStaff.NAME";
    public static final String PARAMS_ID = "veltatia.salewell.pages.SelectStaff.ID";

    /**
     * Filled by queryList on the AsyncTask worker thread and read by the adapter on the UI thread;
     * after queryList it is never null, because a null query result is swapped for an empty list.
     */
    private List<ContentValues> mList;
    private RelativeLayout lProgress;
    private ListView vList;
    private ListAdapter mAdater;

    /**
     * One is a handler message code and the other an AsyncTask job code; both equal 1 but are
     * matched in separate switches, so they never collide.
     */
    private static final int DELAYRUN_WHAT_LIST = 1;
    private static final int ASYNCTASK_KEY_GETLIST = 1;

    /**
     * Creates mDelay. Messages that arrive after isDestroy is set are dropped, so a list request
     * still pending at destroy time never starts a query.
     */
    private void initDelay() {
        mDelay = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (!isDestroy) {
                    switch (msg.what) {
                        case DELAYRUN_WHAT_LIST:
                            // A new task is built for each request because an AsyncTask instance
                            // can be executed only once.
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
        // The view is inflated unattached; initView later finds its children through
        // getActivity(), which works once this view is part of the activity's hierarchy.
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        isDestroy = false;

        // Order matters: the handler must exist before a message is scheduled, and initView must
        // run before showProgress, which dereferences lProgress and vList.
        initDelay();
        initView();

        showProgress();
        setGetListDelayMessage();
    }

    private void initView() {
        lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
        vList = (ListView) getActivity().findViewById(R.id.list_list);

        ((TextView) getActivity().findViewById(R.id.tv_tip)).setVisibility(View.GONE);
        ((LinearLayout) getActivity().findViewById(R.id.list_new_line)).setVisibility(View.GONE);

        onTitle();
    }

    protected void setGetListDelayMessage() {
        // Passes 500 as the delay to the base class; when the message reaches mDelay, it is turned
        // into a list load.
        setDelayMessage(DELAYRUN_WHAT_LIST, 500);
    }

    protected void removeGetListMenuDelayMessage() {
        removeDelayMessage(DELAYRUN_WHAT_LIST);
    }

    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
        vList.setVisibility(View.GONE);
    }

    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);
    }

    /**
     * The first call creates the adapter and attaches it to the list. Later calls only notify it,
     * which rebinds the visible rows, including their radio states after a selection change.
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
     * Runs on the AsyncTask worker thread. The helper from getDh is handed back through dbDestory
     * right after the query, before the result is checked.
     */
    private void queryList() {
        mList = new ArrayList<ContentValues>();

        DatabaseHelper dh = getDh();
        mList = MerchantUser.querySimpleUser(dh.getDb());
        dbDestory(dh);

        if (mList == null) {
            mList = new ArrayList<ContentValues>();
        }
    }

    @Override
    public void onDestroy() {
        // Set first so the handler, the task's onPostExecute and the adapter stop touching views
        // from here on.
        isDestroy = true;
        if (mList != null) {
            mList.clear();
        }

        super.onDestroy();
    }

    /**
     * 返回事件
     */
    public void onBackClick() {
        if (!isDestroy) {
            closeShoftInputMode();

            // 窗口类型，如果在WindowActivity里面，就返回该Fragment，否则关闭该窗口
            String backClass = null;
            if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
            }

            // An empty class name is treated like a missing one and falls through to closing the
            // activity.
            if (backClass != null && !backClass.equals("")) {
                // Returns to the named fragment and forwards the CLASS_REPLACE_KEY argument; no
                // result bundle is passed on this path.
                Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                ((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
            } else {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.goout_right);
            }
        }
    }

    /**
     * 窗口内确认事件
     */
    private void success() {
        if (!isDestroy) {
            closeShoftInputMode();

            // A null tag means no row has been tapped since the page opened.
            if (vList.getTag() == null) {
                mPrompt = new Prompt(getActivity(), vList)
                        .setSureButton(getResources().getString(R.string.close), null)
                        .setText("请先选择员工")
                        .show();
            } else {
                int position = (Integer) vList.getTag();
                // Guards against a stale position, for example tag 5 with only 3 rows; in that
                // case nothing happens and the page stays open.
                if (mList != null && mList.size() > position) {
                    // 窗口类型，如果在WindowActivity里面，就返回该Fragment，否则关闭该窗口
                    String backClass = null;
                    if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                        backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString(PARAMS_NAME, mList.get(position).getAsString("mu_user"));
                    bundle.putInt(PARAMS_ID, mList.get(position).getAsInteger("mu_id"));
                    if (backClass != null && !backClass.equals("")) {
                        Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                        // CLASS_REPLACE_KEY is copied into the result so the receiving fragment's
                        // setResults can tell which page answered, the way
                        // SelectSupplier.setResults checks for "SupplierNew".
                        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                        ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);

                        ((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                    } else {
                        Intent intent = new Intent();
                        // In activity mode the result bundle travels as the "bundle" extra
                        // together with RESULT_OK.
                        intent.putExtra("bundle", bundle);
                        getActivity().setResult(Activity.RESULT_OK, intent);

                        getActivity().finish();
                        getActivity().overridePendingTransition(0, R.anim.goout_right);
                    }
                }
            }
        }
    }

    /**
     * 确认事件
     */
    public void onConfirmClick() {
        // Confirm and finish both go through success, so either button commits the selection.
        success();
    }

    /**
     * 完成事件
     */
    public void onFinishClick() {
        success();
    }

    /**
     * 关闭事件
     */
    public void onCloseClick() {

    }

    /**
     * 得到本类的类名
     */
    public String getClassName() {
        return TAG;
    }

    /**
     * 在Fragment模式打开时，会向上一个Fragment回传数据
     */
    public void setResults(Bundle bundle) {

    }

    /**
     * 设置标题
     */
    public void onTitle() {
        if (!isDestroy) {
            ((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectStaff_title));
        }
    }

    /**
     * Background loader keyed by an Integer job code. The returned Bundle always has "result" set
     * to true. If a recognised job ran before destroy, "what" also holds that job code, and
     * onPostExecute switches on it.
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            final Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);

            if (!isDestroy) {
                switch (params[0]) {
                    case ASYNCTASK_KEY_GETLIST: {
                        bundle.putInt("what", ASYNCTASK_KEY_GETLIST);

                        // mList is written here, off the UI thread; AsyncTask makes these writes
                        // visible to onPostExecute, which is the first UI-thread step that reads
                        // them through the adapter.
                        queryList();
                    }
                    break;
                }
            }

            return bundle;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(final Bundle res) {
            if (!isDestroy) {
                removeLoading();

                // Defaults to -1 when the task skipped its job, so the progress panel is still
                // hidden but no adapter is bound.
                int what = -1;
                if (res.containsKey("what")) {
                    what = res.getInt("what");
                }

                hideProgress();

                switch (what) {
                    case ASYNCTASK_KEY_GETLIST: {
                        setListAdapter();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Reads the outer mList and the ListView tag on every call and keeps no copy of the data, so
     * notifyDataSetChanged is enough to show changes.
     */
    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public ListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Rows are addressed only by position; the selection is stored as that position in the
            // ListView tag, not through getItem or getItemId.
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
                // Inflates a row only when no recycled view is offered; the ViewHolder kept in the
                // row's tag saves repeated findViewById calls.
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = mInflater.inflate(R.layout.list_item_radio, null);
                    holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
                    holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                ContentValues cv = mList.get(position);
                // Concatenating with "" turns a null column into the text "null", which the check
                // below maps back to empty.
                String contact = "" + cv.getAsString("mu_contact");
                if (contact.equals("null")) {
                    contact = "";
                }
                String post = "" + cv.getAsString("mu_post");
                if (post.equals("null")) {
                    post = "";
                }

                // Example: post "Cashier" and contact "123" give "Cashier:123", shown as "u1
                // [Cashier:123]" for user u1. With both empty, only "u1" is shown. An empty post
                // with contact "123" gives "u1 [:123]".
                String name = post + (contact != null && !contact.equals("") ? ":" + contact : "");
                String user = "" + cv.getAsString("mu_user");
                if (name.equals("")) {
                    holder.vName.setText(user);
                } else {
                    holder.vName.setText(user + " [" + name + "]");
                }

                // Both branches are needed because recycled rows keep the checked state of the row
                // they showed before.
                if (vList.getTag() != null && ((Integer) vList.getTag()) == position) {
                    holder.vRadio.setChecked(true);
                } else {
                    holder.vRadio.setChecked(false);
                }

                LinearLayout layout = (LinearLayout) holder.vName.getParent();
                // A new listener is set on every bind, so the captured position always matches the
                // row currently displayed.
                layout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Stores the new selection, then refreshes all rows so the previously
                        // checked radio clears.
                        vList.setTag(position);
                        setListAdapter();
                    }
                });
            }

            return convertView;
        }

        public final class ViewHolder {
            public RadioButton vRadio;
            public TextView vName;
        }

    }
}
