/*
 * Lets the user choose a query template: one of three fixed ones (best seller, backlog, slow
 * seller) or a custom one saved in SharedPreferences through AdvancedShread. onActivityCreated
 * hides the custom list. When GetShreadModel reports saved templates, it reads the raw set and
 * runs MyAsyncTask, which orders the set into list off the main thread and then shows the list
 * through MyAdapter. Each choice writes "module" and "modulePosition" into the static
 * AdvancedQuery.BUNDLE_DATA and opens AdvancedSettingFrg. Deleting a custom row updates
 * preferences and list, and resets that bundle when needed.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.AdvancedShread;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Prompt;

/*
 *   功能:自定义模版查询
 */

public class AdvancedTemplate extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener {

    private LinearLayout one; //系统
    private LinearLayout two; //最畅销
    private LinearLayout three; //积压
    private LinearLayout four; //最滞销
    private LinearLayout five; //自定义
    private Button back;
    private TextView window_title; //标题
    private ListView lv; //自定义模版listview
    private MyAdapter adapter; //自定义模版适配器
    private TextView twoText; //最畅销text
    private TextView threeText; //积压text
    private TextView fourText; //最滞销text
    /**
     * Raw saved template entries; the background task orders them into list, while the adapter's
     * row count is taken from this set.
     */
    private Set<String> setModel; //存放sharedpreferences自定义模版内容
    /**
     * Ordered entries, each rendered with toString as "content,position"; assigned on the worker
     * thread and read on the main thread after onPostExecute.
     */
    private List list; //适配器数据源
    private Context mContext;
    private LSToast mToast;
    private LinkedHashMap<Object, Integer> link = null;
    private boolean flag = false;
    private int type = -1; //默认为-1
    private AdvancedShread shread = null;
    /**
     * Request code passed to the task; doInBackground echoes it into the result bundle under
     * "result" so onPostExecute knows which work finished.
     */
    public static final int ASYNCTASK_CONTENT = 123; //自定义按顺序排序存放方法的常量

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tj_setting_select, container, false);//和布局
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContext = getActivity();
        // Must exist before the GetShreadModel check below and before loadCustomModel reads from
        // it.
        shread = new AdvancedShread(getActivity());//初始化SharedPreferences工具类
        initView();
        // Without saved templates the list and custom header stay hidden by initView's hide().
        if (shread.GetShreadModel()) {
            loadCustomModel();
        }

    }

   
    /* 
     * 功能:开线程读取自定义模版
     * 参数:无
    */
    private void loadCustomModel() {
        // Read on the main thread before the task starts; the task then orders this set into list.
        setModel = shread.getSetModel();
        new MyAsyncTask().execute(ASYNCTASK_CONTENT);
    }

  
    /* 
     * 功能:LSToast工具类
     * 参数:String title 标题
    */
    private void showToast(String title) {
        // Builds an LSToast with a short duration and keeps it in mToast.
        mToast = new LSToast(mContext, title, Toast.LENGTH_SHORT);
    }

    /* 
     * 功能:初始化view
     * 参数:无
    */
    private void initView() {
        window_title = (TextView) getActivity().findViewById(R.id.windowTop_center); //标题
        window_title.setText("选择模板");
        one = (LinearLayout) getActivity().findViewById(R.id.system);//系统
        two = (LinearLayout) getActivity().findViewById(R.id.module_bestSeller); //最畅销
        three = (LinearLayout) getActivity().findViewById(R.id.module_backlog); //积压
        four = (LinearLayout) getActivity().findViewById(R.id.module_bitStore); //最滞销
        five = (LinearLayout) getActivity().findViewById(R.id.custom); //自定义

        lv = (ListView) getActivity().findViewById(R.id.module_listview); //自定义模版listview

        twoText = (TextView) getActivity().findViewById(R.id.module_bestSeller_text); //最畅销text
        threeText = (TextView) getActivity().findViewById(R.id.module_backlog_text); //积压text
        fourText = (TextView) getActivity().findViewById(R.id.module_bitStore_text); //最滞销text

        // Only the three fixed rows get the _clicks listener; the system and custom rows get none
        // here.
        two.setClickable(true);
        three.setClickable(true);
        four.setClickable(true);

        two.setOnClickListener(new _clicks());//最畅销
        three.setOnClickListener(new _clicks());//积压
        four.setOnClickListener(new _clicks());//最滞销
        // The list stays hidden until the background task finishes and calls show().
        hide();

    }

    
    /* 
     * 功能:自定义适配器
     * 参数:无
    */
    private MyAdapter instanceAdapter() {
        // Lazily creates one adapter; the delete handler and any later call reuse the same
        // instance.
        if (adapter == null) {
            adapter = new MyAdapter(getActivity());
        }
        return adapter;
    }

    /**
     * Caches a row's views in the row's tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        private TextView tv_model; //模版
        private LinearLayout tjsetting_item_layout; //父布局
        private LinearLayout tjsetting_item_remove; //移除
    }

    public class MyAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public MyAdapter(Context context) {
            this.mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Row count follows setModel's size, while row contents come from list.
            return setModel.size();
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not exposed; each row instead gets its own click listeners in
            // getView.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.tjsetting_select_item, null);
                holder.tv_model = (TextView) convertView.findViewById(R.id.tjsetting_select_tvView);//TextView
                holder.tjsetting_item_layout = (LinearLayout) convertView.findViewById(R.id.tjsetting_item_layout);//选择布局
                holder.tjsetting_item_remove = (LinearLayout) convertView.findViewById(R.id.tjsetting_item_remove);//删除布局
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each entry must contain a comma: the text before the first comma is the template
            // sentence, highlighted by countStr, and the rest is its stored position. Example:
            // "X大于5的Y,3" shows the sentence and uses position 3.
            if (list != null && list.size() > 0) {
                String str = list.get(position).toString();
                str = str.substring(0, str.indexOf(","));
                // A fresh AdvancedTitleContent is built per bind only to call countStr, and its
                // constructor also inflates its title layout each time.
                AdvancedTitleContent title = new AdvancedTitleContent(getActivity());
                holder.tv_model.setText(title.countStr(str));
                // Listeners are set on every bind so they capture the current position rather than
                // the one from the recycled view.
                holder.tjsetting_item_layout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String str = list.get(position).toString();
                        String content = str.substring(0, str.indexOf(","));
                        String positions = str.substring(str.indexOf(",") + 1, str.length());

                        //选择自定义
                        AdvancedQuery.BUNDLE_DATA.putString("module", content);
                        // A custom pick resets CustomModelFlag to false; the symbol page's isFlags
                        // can later set it back to true.
                        AdvancedQuery.BUNDLE_DATA.remove("CustomModelFlag");
                        AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", false);
                        AdvancedQuery.BUNDLE_DATA.remove("modulePosition");
                        // Long.valueOf throws NumberFormatException if the text after the comma is
                        // not a number.
                        AdvancedQuery.BUNDLE_DATA.putLong("modulePosition", Long.valueOf(positions));
                        Fragment fragment = new AdvancedSettingFrg();
                        WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到条件页面

                    }
                });

                holder.tjsetting_item_remove.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Confirmation prompt: cancel does nothing, and sure runs the removal
                        // below.
                        new Prompt(getActivity(), v).setCloseButton(getResources().getString(R.string.cancel),
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View paramView) {
                                    }
                                }).setText(getResources().getString(R.string.find_delect_custom_model))//文本
                                .setSureButton(getResources().getString(R.string.ScoreAdjust_sure), new View.OnClickListener() {

                                    @Override
                                    public void onClick(View paramView) {//移除
                                        String str = list.get(position).toString();
                                        String positions = str.substring(str.indexOf(",") + 1, str.length());
                                        str = str.substring(0, str.indexOf(","));
                                        //删除自定义模版
                                        boolean boo = shread.removeCustom(setModel, Long.valueOf(positions));
                                        String operator = UserAuth.getLoginInfo().getString("user");//当前用户
                                        // Removed from the in-memory list right away and kept in
                                        // removed, so it can be put back at the same index if the
                                        // preference removal fails.
                                        Object removed = list.remove(position);
                                        boolean isDelect = false;
                                        //判断集合是否为空
                                        if (list.size() == 0) {
                                            boo = shread.removeCustomAll(operator);
                                            isDelect = true;
                                        } else {
                                            // Otherwise a reset is needed only when the deleted
                                            // template is the currently selected module.
                                            if (str.equals(AdvancedQuery.BUNDLE_DATA.getString("module"))) {
                                                isDelect = true;
                                            }
                                        }

                                        if (boo) {
                                            if (isDelect) {
                                                //修改默认选中模版
                                                shread.removeIsModule(operator);

                                                // Clears every key, including the condition symbols,
                                                // then selects the best-seller template and sets
                                                // isDelect.
                                                AdvancedQuery.BUNDLE_DATA.clear();
                                                AdvancedQuery.BUNDLE_DATA.putString("module", twoText.getText().toString());

                                                AdvancedQuery.BUNDLE_DATA.putBoolean("isDelect", true);

                                            }
                                            showToast("删除成功");
                                            // The list has already shrunk, so the redraw drops the
                                            // row.
                                            adapter.notifyDataSetChanged();

                                            // With no entries left, the list and custom header are
                                            // hidden again.
                                            if (list.size() == 0) {
                                                hide();
                                            }
                                        } else {
                                            list.add(position, removed);
                                        }
                                    }
                                }).show();
                    }
                });
            }
            return convertView;
        }

    }

    /**
     * Handles the three fixed rows: the row id picks which label becomes "module". Example:
     * tapping the backlog row stores threeText's text.
     */
    private class _clicks implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.module_bestSeller://最畅销
                AdvancedQuery.BUNDLE_DATA.putString("module", twoText.getText().toString());
                break;
            case R.id.module_backlog://积压
                AdvancedQuery.BUNDLE_DATA.putString("module", threeText.getText().toString());
                break;
            case R.id.module_bitStore://最滞销
                AdvancedQuery.BUNDLE_DATA.putString("module", fourText.getText().toString());
                break;
            // Any other id leaves "module" unchanged but still writes the position and navigates.
            default://系统
                break;
            }
            // -100 is written for every fixed-row click, whereas custom picks store the position
            // parsed from their entry.
            AdvancedQuery.BUNDLE_DATA.putLong("modulePosition", -100);
            Fragment fragment = new AdvancedSettingFrg();
            WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到条件页面
        }

    }

    
    /* 
     * 功能:显示listview和自定义选择布局
     * 参数:
    */
    private void show() {
        lv.setVisibility(View.VISIBLE);
        five.setVisibility(View.VISIBLE);

    }

    
    /* 
     * 功能:隐藏listview和自定义选择布局
     * 参数:
    */
    private void hide() {
        lv.setVisibility(View.GONE);
        five.setVisibility(View.GONE);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackClick() {
        // Back returns to the settings page without changing the bundle.
        Fragment fragment = new AdvancedSettingFrg();
        WindowActivity.replaceFragment(getActivity(), fragment, true);//跳到设置页面
    }

    /**
     * Confirm, finish and close do nothing here.
     */
    @Override
    public void onConfirmClick() {

    }

    @Override
    public void onFinishClick() {

    }

    @Override
    public void onCloseClick() {

    }

    /**
     * 异步线程，读取排序后的自定义模版
     */
    private class MyAsyncTask extends AsyncTask<Integer, Integer, Bundle> {
        @Override
        protected Bundle doInBackground(Integer... params) {
            Bundle bundle = new Bundle();
            // Only ASYNCTASK_CONTENT does work; any other code returns an empty bundle.
            switch (params[0]) {
            case ASYNCTASK_CONTENT:
                bundle.putInt("result", ASYNCTASK_CONTENT);
                list = shread.getContent(setModel);//按顺序排序自定义模版
                break;
            }
            return bundle;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            super.onPostExecute(result);
            int res = -1;
            // res stays -1 when "result" is missing, so no switch branch runs and the list stays
            // hidden.
            if (result.containsKey("result")) {
                res = result.getInt("result");
            }
            switch (res) {
            case ASYNCTASK_CONTENT:
                // Runs on the main thread once list is filled; the adapter is created and attached
                // only here, so getView never runs before list is set.
                show();
                lv.setAdapter(instanceAdapter());
                break;
            }
        }
    }

}
