/*
 * Shows a fixed list of order sources as a single-choice radio list and hands the chosen key and
 * name back to the caller. onActivityCreated builds a Handler, finds the views and asks the base
 * class for a delayed message. The handler then starts asyncTask, whose background step fills
 * mList through queryList and whose UI-thread step attaches or refreshes ListAdapter. Tapping a
 * row stores mCheckedKey and mCheckedName and redraws the list. Confirm or finish passes the
 * choice either to a previous fragment through WindowActivity or as an activity result, while back
 * leaves without data. destroy sets isDestroy, which every handler, task and getView step checks
 * before acting.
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

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;

public class SelectOrderFrom extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {
    /**
     * goFinish puts the result Bundle in the Intent under PARAMS when no previous fragment class
     * is given; PARAMS_KEY and PARAMS_NAME are the keys inside that Bundle, which is also the one
     * passed to setResults.
     */
    public static final String PARAMS = "veltatia.salewell.pages.SelectOrderFrom.PARAMS";
    public static final String PARAMS_KEY = "veltatia.salewell.pages.SelectOrderFrom.PARAMS_KEY";
    public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectOrderFrom.PARAMS_NAME";
    public static final int PAGE_WIDTH = 615;
    private static final int DELAYRUN_TIME_DEFAULT = 100;
    private final String TAG = "SelectOrderFrom";
    /**
     * DELAYRUN_WHAT_LIST is matched against Message.what in the handler, and ASYNCTASK_KEY_LIST is
     * the task parameter echoed back as "what" so onPostExecute knows which step finished; each is
     * only compared within its own switch.
     */
    private static final int DELAYRUN_WHAT_LIST = 0;
    private static final int ASYNCTASK_KEY_LIST = 1;
    private ListView vList;
    /**
     * Each row holds a "key" and a "name"; the list is filled once by queryList and read by the
     * adapter by position.
     */
    private List<ContentValues> mList;
    private ListAdapter mAdater;
    /**
     * Stays null until a row is tapped; goFinish refuses to return while it is null or empty.
     */
    private String mCheckedKey;
    private String mCheckedName;

    private void initDelay() {
        // A new handler is built on every onActivityCreated because destroy sets mDelay to null.
        mDelay = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A message can arrive after onDestroyView, so the task is started only while the
                // fragment is alive and attached.
                if (!isDestroy && getActivity() != null) {
                    switch (msg.what) {
                        case DELAYRUN_WHAT_LIST:
                            new asyncTask().execute(ASYNCTASK_KEY_LIST);
                            break;
                    }
                }
            }
        };
    }

    /**
     * 初始化
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * 返回需要的View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The shared list layout also holds a progress area and a new-line bar, which initView
        // hides.
        View page = inflater.inflate(R.layout.list, container, false);
        return page;
    }

    /**
     * view创建完毕
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: the handler must exist before the delayed message is requested, and
        // initView must set vList before onPostExecute reaches setListAdapter; isDestroy is reset
        // so a view rebuilt after an earlier onDestroyView passes the guards again.
        logE(TAG, "onActivityCreate");
        //重置destroy
        isDestroy = false;
        //初始化handler
        initDelay();
        //初始化view
        initView();
        //初始化数据
        setQueryListDelayMessage();
    }

    /**
     * 初始化view
     */
    private void initView() {
        // Views are looked up through the activity, not the fragment's own view, so these ids have
        // to be unique in the activity's view tree.
        vList = (ListView) getActivity().findViewById(R.id.list_list);
        ((RelativeLayout) getActivity().findViewById(R.id.list_progress)).setVisibility(View.GONE);
        ((LinearLayout) getActivity().findViewById(R.id.list_new_line)).setVisibility(View.GONE);
        onTitle();
    }

    /**
     * 初始化数据
     */
    private void setQueryListDelayMessage() {
        // Loading is not started directly; it waits for the DELAYRUN_WHAT_LIST message, which the
        // handler turns into an asyncTask run.
        setDelayMessage(DELAYRUN_WHAT_LIST, DELAYRUN_TIME_DEFAULT);
    }

    private void queryList() {
        // The rows are added only when the list is empty, so a second call on the same instance
        // keeps eight rows instead of sixteen; this runs on the task's background thread, and the
        // adapter is only attached after it returns.
        if (mList == null || mList.size() == 0) {
            if (mList == null) {
                mList = new ArrayList<ContentValues>();
            }
            ContentValues cv = new ContentValues();
            // "key" is what ends up in mCheckedKey and PARAMS_KEY, and "name" is both the
            // displayed text and PARAMS_NAME.
            cv.put("key", "meituan");
            cv.put("name", "美团");
            mList.add(cv);

            cv = new ContentValues();
            cv.put("key", "nuomi");
            cv.put("name", "百度糯米");
            mList.add(cv);

            cv = new ContentValues();
            cv.put("key", "dianping");
            cv.put("name", "大众点评");
            mList.add(cv);

            cv = new ContentValues();
            cv.put("key", "lashou");
            cv.put("name", "拉手网");
            mList.add(cv);

            cv = new ContentValues();
            cv.put("key", "qq");
            cv.put("name", "QQ团购");
            mList.add(cv);

            cv = new ContentValues();
            cv.put("key", "58");
            cv.put("name", "58团");
            mList.add(cv);

            cv = new ContentValues();
            cv.put("key", "55tuan");
            cv.put("name", "窝窝团");
            mList.add(cv);

            cv = new ContentValues();
            cv.put("key", "ju");
            cv.put("name", "聚划算");
            mList.add(cv);
        }
        logE(TAG, "queryList mList = "+mList);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * 生成或刷新Adapter
     */
    private void setListAdapter() {
        // The first call creates the adapter and attaches it to vList; later calls only notify,
        // which rebinds every visible row so the radio states follow mCheckedKey.
        if (!isDestroy && getActivity() != null) {
            if (mAdater == null) {
                mAdater = new ListAdapter(getActivity());
                vList.setAdapter(mAdater);
            }else{
                mAdater.notifyDataSetChanged();
            }
        }
    }

    /**
     * 从启动的activity返回时调用
     * @param reqCode
     * @param resCode
     * @param data
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
    }

    /**
     * 销毁全部对象
     */
    private void destroy() {
        if (mPrompt != null) {
            mPrompt.dismiss();
        }
        if (mToast != null) {
            mToast.cancel();
        }
        removeLoading();
        //destroy属性
        isDestroy = true;
        //删除handler
        mDelay = null;
        // With isDestroy true and the adapter dropped, pending messages, a finishing task and
        // getView all skip their work, and a later setListAdapter would attach a new adapter.
        mAdater = null;
    }

    /**
     * 退出时呼叫destrory
     */
    @Override
    public void onDestroyView() {
        destroy();
        super.onDestroyView();
        System.gc();
    }

    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            // "what" is added only when the list branch ran, so a task whose background step saw a
            // destroyed fragment makes onPostExecute fall to -1 and do nothing.
            Bundle bundleResult = new Bundle();
            bundleResult.putBoolean("result", true);
            if (!isDestroy && getActivity() != null) {
                switch (params[0]) {
                    case ASYNCTASK_KEY_LIST: {
                        bundleResult.putInt("what", ASYNCTASK_KEY_LIST);
                        queryList();
                        break;
                    }
                }
            }
            return bundleResult;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Bundle res) {
            if (!isDestroy && getActivity() != null) {
                int what = -1;
                if (res.containsKey("what")) {
                    what = res.getInt("what");
                }
                switch (what) {
                    case ASYNCTASK_KEY_LIST: {
                        setListAdapter();
                        break;
                    }
                }
            }
        }
    }

    /**
     * 返回
     */
    private void goBack() {
        if (!isDestroy && getActivity() != null) {
            closeShoftInputMode();
            // If the arguments name a previous class, WindowActivity shows that fragment again
            // using CLASS_REPLACE_KEY; otherwise the activity finishes with the exit animation and
            // sets no result, so the caller receives no data.
            String backClass = null;
            //返回，并由窗口回调回上一个页面
            if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
            }
            if (backClass != null && !backClass.equals("")) {
                //回调
                Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                ((WindowActivity) getActivity()).showFragment(fragment, Boolean.TRUE, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
            }else{
                //直接返回
                getActivity().finish();
                getActivity().overridePendingTransition(0, R.anim.goout_right);
            }
        }
    }

    /**
     * 完成，返回所选信息；未选择时弹出提示
     */
    private void goFinish() {
        if (!isDestroy && getActivity() != null) {
            closeShoftInputMode();
            // A null or empty key means no row was tapped yet, which leads to the prompt branch
            // instead of returning.
            if (mCheckedKey != null && !mCheckedKey.equals("")) {
                Bundle bundle = new Bundle();
                bundle.putString(PARAMS_KEY, mCheckedKey);
                bundle.putString(PARAMS_NAME, mCheckedName);
                String backClass = null;
                //返回，并由窗口回调回上一个页面
                if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                    backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
                }
                if (backClass != null && !backClass.equals("")) {
                    // The named fragment is cast to OnWindowFrameTopActionListener, so it must
                    // implement that interface; its setResults receives the bundle, including
                    // CLASS_REPLACE_KEY, before showFragment displays it.
                    Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                    bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                    //回调
                    ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
                    //返回由WindowActivity回调回上一个页面
                    ((WindowActivity) getActivity()).showFragment(fragment, Boolean.TRUE, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                }else{
                    //返回
                    Intent intent = new Intent();
                    // The result Bundle is nested under PARAMS, so the caller reads PARAMS first
                    // and then PARAMS_KEY and PARAMS_NAME from it.
                    intent.putExtra(PARAMS, bundle);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
                    getActivity().overridePendingTransition(0, R.anim.goout_right);
                }
            }else{
                //弹出框提示
                mPrompt = new Prompt(getActivity(), vList)
                        .setSureButton(getResources().getString(R.string.close), null)
                        .setText("请先选择团购来源")
                        .show();
            }
        }
    }

    /**
     * 点击标题返回，不改变已选择的内容
     */
    @Override
    public void onBackClick() {
        // Back leaves the current choice unused: goBack sends no key or name.
        goBack();
    }

    /**
     * 点击完成，回调并更改为所选数据
     */
    @Override
    public void onConfirmClick() {
        // Confirm and finish share goFinish, so either button returns the same result or shows the
        // same prompt.
        goFinish();
    }

    /**
     * 点击完成，回调并更改为所选数据
     */
    @Override
    public void onFinishClick() {
        goFinish();
    }

    /**
     * 点击关闭，不做处理
     */
    @Override
    public void onCloseClick() {
    }

    /**
     * 设置title
     */
    @Override
    public void onTitle() {
        if (!isDestroy && getActivity() != null) {
            ((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectOrderFrom_title));
        }
    }

    /**
     * 返回当前类名
     */
    @Override
    public String getClassName() {
        // Returns the same text as TAG.
        return "SelectOrderFrom";
    }

    /**
     * 本窗口回调
     * @param bundle
     */
    @Override
    public void setResults(Bundle bundle) {
    }

    /**
     * Binds mList rows to radio items; row selection state lives in the fragment's mCheckedKey,
     * not in the adapter.
     */
    public class ListAdapter extends BaseAdapter {
        private Context mContext = null;
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            super();
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        /**
         * 获取列表行数
         */
        public int getCount() {
            // Returns 0 until queryList has created the list, so an adapter attached early shows
            // an empty list.
            return mList != null ? mList.size() : 0;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        /**
         * 列表中每一个view的布局与数据定制
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // After destroy the row is neither inflated nor bound, so a null convertView is
            // returned unchanged.
            if (!isDestroy && mList != null) {
                ViewHolder holder = null;
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.list_item_radio, null);
                    holder.vName = (TextView) convertView.findViewById(R.id.listItemRadio_name);
                    holder.vRadio = (RadioButton) convertView.findViewById(R.id.listItemRadio_radio);
                    convertView.setTag(holder);
                }else{
                    holder = (ViewHolder) convertView.getTag();
                }
                // A position past the list's end only triggers a refresh so the view asks for a
                // count again.
                if (mList != null && mList.size() > position) {
                    final String key = mList.get(position).getAsString("key");
                    final String name = mList.get(position).getAsString("name");
                    holder.vName.setText(name);
                    //选中
                    Boolean isCheck = (mCheckedKey != null && mCheckedKey.equals(key)) ? Boolean.TRUE : Boolean.FALSE;
                    holder.vRadio.setChecked(isCheck);
                    // The radio button takes no clicks, so taps reach the row layout's listener
                    // and the selection is always set through it.
                    holder.vRadio.setClickable(false);
                    //点击名称选中
                    LinearLayout layout = (LinearLayout) holder.vName.getParent();
                    layout.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            mCheckedKey = key;
                            mCheckedName = name;
                            // Refreshing through setListAdapter rebinds all rows, which moves the
                            // check mark to the tapped one.
                            setListAdapter();
                        }
                    });
                }else{
                    notifyDataSetChanged();
                }
            }
            return convertView;
        }

        public final class ViewHolder {
            public TextView vName;
            public RadioButton vRadio;
        }
    }
}
