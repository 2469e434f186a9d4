/*
 * Lists suppliers from the local database as a single-choice list and returns the chosen
 * supplier's name and id to the page that opened it. After a delayed DELAYRUN_WHAT_LIST message,
 * queryList reads the rows on a plain thread and posts them back to the UI thread. There mList is
 * replaced, the progress is hidden and ListAdapter is bound or refreshed. The new button opens
 * SupplierNew inside WindowActivity with this page's TAG as the class to return to. When that page
 * comes back through setResults with CLASS_REPLACE_KEY "SupplierNew", the list is reloaded; the
 * selection is the Integer position stored in the ListView's tag.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.SupplierDetail;

/**
 * 供应商选择
 */
public class SelectSupplier extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

    /**
     * Passed as CLASS_KEY to SupplierNew so WindowActivity.getFragment can find this page again
     * when that page returns.
     */
    public final static String TAG = "SelectSupplier";

    public static int PAGE_WIDTH = 615;

    public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectSupplier.NAME";
    /**
     * Result keys: PARAMS_NAME carries sd_supplier and PARAMS_KEY carries sd_id as an int.
     */
    public static final String PARAMS_KEY = "veltatia.salewell.pages.SelectSupplier.KEY";

    /**
     * Replaced as a whole on the UI thread by queryList. It may be null if the query returns null,
     * which is why the adapter and onFinishClick check it.
     */
    private List<ContentValues> mList;
    private RelativeLayout lProgress;
    private ListView vList;
    private Button vNew;
    private ListAdapter mAdater;

    private static final int DELAYRUN_WHAT_LIST = 1;

    private void initDelay() {
        mDelay = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (!isDestroy) {
                    switch (msg.what) {
                        case DELAYRUN_WHAT_LIST:
                            // queryList returns at once after starting its own worker thread, so
                            // the handler itself does no database work.
                            queryList();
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
        super.onActivityCreated(savedInstanceState);

        isDestroy = false;

        initDelay();
        initView();

        showProgress();
        // Order matters: initDelay must create the handler before the message is scheduled, and
        // initView must set lProgress and vList before showProgress uses them.
        setDelayMessage(DELAYRUN_WHAT_LIST, 500);
    }

    private void initView() {
        lProgress = (RelativeLayout) getActivity().findViewById(R.id.list_progress);
        vList = (ListView) getActivity().findViewById(R.id.list_list);

        // The new-supplier button lives in the shared list layout's list_new_line row, which this
        // page makes visible.
        vNew = (Button) getActivity().findViewById(R.id.list_new);

        ((LinearLayout) getActivity().findViewById(R.id.list_new_line)).setVisibility(View.VISIBLE);

        vNew.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!isDestroy) {
                    newSupplier();
                }
            }
        });

        onTitle();
    }

    /**
     * 新建供应商
     */
    private void newSupplier() {
        Bundle bundle = new Bundle();
        // TAG tells the new page which fragment to go back to. "SupplierNew" is the marker that
        // setResults compares against to trigger a reload.
        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", TAG);
        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SupplierNew");

        Fragment fragment = new SupplierNew();
        fragment.setArguments(bundle);

        ((WindowActivity) getActivity()).showFragment(fragment, false);
    }

    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
        vList.setVisibility(View.GONE);
    }

    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);
    }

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

    private void queryList() {
        if (!isDestroy) {
            new Thread(new Runnable() {

                // isDestroy is checked before starting, inside the thread, before posting and
                // again on the UI thread, because the page can be destroyed between any of these
                // steps and getActivity() is used after each check.
                public void run() {
                    if (!isDestroy) {
                        DatabaseHelper dh = getDh();
                        // mList is replaced as a whole on the UI thread. The adapter reads the
                        // field directly, so notifying it there picks up the new rows.
                        final List<ContentValues> list = SupplierDetail.queryList(dh.getDb(), -1, 0);
                        // The helper is released before the UI post, so the database is not held
                        // while waiting for the UI thread.
                        dbDestory(dh);

                        if (!isDestroy) {
                            getActivity().runOnUiThread(new Runnable() {

                                public void run() {
                                    if (!isDestroy) {
                                        mList = list;
                                        hideProgress();
                                        setListAdapter();

                                        // An empty result still hides the progress and binds an
                                        // adapter with zero rows before the tip is shown.
                                        if (mList == null || mList.size() <= 0) {
                                            showTips("没有供应商");
                                        }
                                    }
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    }

    @Override
    public void onDestroy() {
        // Set before the base-class teardown so pending handler messages, the worker thread and
        // the UI runnable all stop acting.
        isDestroy = true;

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

            // An empty class name counts as absent and closes the activity instead.
            if (backClass != null && !backClass.equals("")) {
                // Going back in fragment mode hands the target an empty Bundle through setResults
                // before showing it.
                Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(new Bundle());

                ((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
            } else {
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.goout_right);
            }
        }
    }

    /**
     * 确认事件
     */
    public void onConfirmClick() {

    }

    /**
     * 完成事件
     */
    public void onFinishClick() {
        // Only the finish button returns a selection; onConfirmClick does nothing.
        if (!isDestroy) {
            closeShoftInputMode();

            if (vList.getTag() == null) {
                mPrompt = new Prompt(getActivity(), vList)
                        .setSureButton(getResources().getString(R.string.close), null)
                        .setText("请先选择供应商")
                        .show();
            } else {
                int position = (Integer) vList.getTag();
                // A stale position, for example tag 4 with 2 rows, leaves the page open without a
                // result.
                if (mList != null && mList.size() > position) {
                    // 窗口类型，如果在WindowActivity里面，就返回该Fragment，否则关闭该窗口
                    String backClass = null;
                    if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                        backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
                    }

                    if (backClass != null && !backClass.equals("")) {
                        Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);

                        Bundle bundle = new Bundle();
                        // The fragment path also forwards CLASS_REPLACE_KEY so the receiver's
                        // setResults can tell which page answered. The activity path sends only
                        // the two result keys, as the "bundle" extra with RESULT_OK.
                        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                        bundle.putString(PARAMS_NAME, mList.get(position).getAsString("sd_supplier"));
                        bundle.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sd_id"));
                        ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);

                        ((WindowActivity) getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putInt(PARAMS_KEY, mList.get(position).getAsInteger("sd_id"));
                        bundle.putString(PARAMS_NAME, mList.get(position).getAsString("sd_supplier"));

                        Intent intent = new Intent();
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
        // Reloads only when the returning page is the one newSupplier opened; results with any
        // other CLASS_REPLACE_KEY value are ignored, and the selection tag is left as it was.
        if (!isDestroy) {
            if (bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY").equals("SupplierNew")) {
                queryList();
            }
        }
    }

    /**
     * 设置标题
     */
    public void onTitle() {
        if (!isDestroy) {
            ((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectSupplier_title));
        }
    }

    /**
     * Reads the outer mList and the ListView tag on each call, so notifyDataSetChanged after mList
     * is replaced is enough to show the new rows.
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
                // Inflates a row only when no recycled view is offered and keeps its views in a
                // ViewHolder stored as the row's tag.
                if (convertView == null) {
                    holder = new ViewHolder();

                    convertView = mInflater.inflate(R.layout.list_item_radio, null);
                    holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
                    holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // Shows only the supplier name column, sd_supplier.
                holder.vName.setText(mList.get(position).getAsString("sd_supplier"));

                // The checked state is set in both branches because recycled rows keep the state
                // of the row they last showed.
                if (vList.getTag() != null && ((Integer) vList.getTag()) == position) {
                    holder.vRadio.setChecked(true);
                } else {
                    holder.vRadio.setChecked(false);
                }

                LinearLayout layout = (LinearLayout) holder.vName.getParent();
                // The listener is replaced on every bind so the captured position matches the row
                // shown. A tap stores that position as the selection and refreshes all rows.
                layout.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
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
