/*
 * Shows a product sales ranking as a fragment. The date or month fields from the report header are
 * read into strings, a background task queries totals and per-product rows for that range, and the
 * results fill three summary text views and a list. getTimes must run before each query because
 * initData builds its bounds from the strings it stores. Default then copies the chosen results
 * into the shared Data list and totals, and ChangeUi binds them. The same int mode flows from
 * sendMessage through MyAsyncTask into initData and Default, and isDestroy lets a task started for
 * a destroyed view skip its query and UI update.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductRankingSql;

/**
 * 商品排行
 *
 */
public class ProductRanking extends Fragment implements ReportTop.OnReportTopSelectedListener {

    /**
     * These are the mode flags carried through sendMessage, MyAsyncTask, initData and Default: 1
     * selects the day-range queries and 2 the month-range ones. The header callbacks below pass
     * the literals 1 and 2, so these values must stay equal to them.
     */
    private static final int DEFAULT = 1;
    private static final int MONTH = 2;

    private EditText vStartTime;// 开始时间
    private EditText vEndTime;// 结束时间
    private EditText vYear;// 年份
    private EditText vMonth;// 开始月份
    private EditText vMonthEnd;// 结束月份

    /**
     * destroy sets this to true when the view is torn down, and onActivityCreated sets it back to
     * false. MyAsyncTask reads it on both the worker thread and the UI thread to drop work meant
     * for a view that is gone.
     */
    private Boolean isDestroy = false;
    private Prompt mPrompt;

    private Loading mLoading = null;
    private LSToast mToast;

    private MyAdatper adapter = null;// 适配器
    private ListView ranking_listview;

    // 右侧如上数据
    private TextView _Allsell_number;// 总销售量
    private TextView _Allpurchase_money;// 成本
    private TextView _Allsell_money;// 销售的总额

    /* 界面显示的总数据 */
    private double allSell = 0;
    /**
     * ChangeUi shows these summary totals. Default overwrites them only when both query results of
     * the chosen mode are non-empty, so an empty range leaves the earlier totals on screen.
     */
    private double allPurchase = 0;
    private int allNumber = 0;

    /* 起始和结束日期 */
    private String StartDate = ""; // 传递的开始查询的时间
    /**
     * These suffixes stretch the date strings over whole days. A start text D and an end text E
     * are queried as D 00:00:00 to E 23:59:59.
     */
    private String StartTime = " 00:00:00";
    private String EndDate = ""; // 传递的结束时间
    private String EndTime = " 23:59:59";
    private String SMonthly = ""; // 传递的开始查询的月份
    /**
     * getTimes replaces this with the year field's text before any query runs. initData joins it
     * to each month with a hyphen, so year Y and month M give Y-M.
     */
    private String year = "2014-";// 传递的查询的年
    private String last = "-31"; // 月底的时间
    private String frist = "-01"; // 月初时间
    private String EMonthly = ""; // 传递的结束查询的月份

    /* SQL数据结果 */
    private List<ContentValues> listByDay = null; // 每天的数据
    /**
     * initData fills these. Each call refreshes only the pair that matches its flag, so the other
     * pair keeps whatever an earlier call left, or stays null.
     */
    private List<ContentValues> listByMonth = null; // 每月的数据
    private ContentValues totalByDay = null; // 一天的总数据
    private ContentValues totalByMonth = null; // 一个月的总数据

    /* The key datas */
    private List<ContentValues> Data = new ArrayList<ContentValues>();;// 拿来存储用于显示的数据

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container itself.
        return inflater.inflate(R.layout.product_ranking, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        // initView finds views through the activity, so it must run here, once the activity's
        // layout holds this fragment's view. It must also run before getTimes reads the fields.
        this.initView();

        // The header helper is built on the activity and given this fragment as its listener, so
        // its type, date, year and month changes call the callbacks below.
        ReportTop reportTop = new ReportTop(getActivity());
        reportTop.setListener(this);

        // The field values are read before the first load, which getData always runs in day-range
        // mode.
        getTimes();
        this.getData();

    }

    /**
     * @Description 获取时间
     * @return void 返回类型
     */
    public void getTimes() {

        // Clears the list the adapter reads. Default may have pointed Data at listByDay or
        // listByMonth, so this also empties that result list.
        Data.clear();

        // 获取开始时间 天
        StartDate = vStartTime.getText().toString();
        EndDate = vEndTime.getText().toString();
        Log.d("开始时间", "" + StartDate);
        Log.d("结束时间", "" + EndDate);

        // 获取时间 按月

        year = vYear.getText().toString(); // 年份
        // The month fields are kept as raw text and no check is made that they are numbers or in
        // order. initData only prefixes them with the year.
        SMonthly = vMonth.getText().toString();// 获取开始月份
        EMonthly = vMonthEnd.getText().toString();// 获取结束月份
        Log.d("年份", "" + year);
        Log.d("开始月份", "" + SMonthly);
        Log.d("结束月份", "" + EMonthly);

    }

    /**
     * @Description 获取数据
     * @return void 返回类型
     */
    public void initData(int Flag) {

        // Opens a new helper for this call and closes it at the end. This runs on the AsyncTask
        // worker thread, not the UI thread.
        DatabaseHelper dh = this.getDh();

        if (DEFAULT == Flag) { // 默认查询 按天查询
            // In day mode the bounds are full timestamps: start D and end E give D 00:00:00 and E
            // 23:59:59.
            totalByDay = ProductRankingSql.queryTatalByDay(dh.getDb(),
                    StartDate + StartTime, EndDate + EndTime);

            listByDay = ProductRankingSql.queryListByDay(dh.getDb(), StartDate
                    + StartTime, EndDate + EndTime);
        } else if (MONTH == Flag) {
            // In month mode, year Y with months A and B gives the bounds Y-A and Y-B.
            // ProductRankingSql decides how those strings are matched.
            totalByMonth = ProductRankingSql.queryTatalByMonth(dh.getDb(),
                    year + "-" + SMonthly, year + "-" + EMonthly);
            listByMonth = ProductRankingSql.queryListByMonth(dh.getDb(), year
                    + "-" + SMonthly, year + "-" + EMonthly);
        }

        // Closes the database only after both queries of the chosen mode have returned their
        // ContentValues.
        this.dbDestory(dh);// 关闭底层

    }

    /**
     *
     * @Title: Default
     * @Description: 默认数据 用于设置显示的数据
     * @param count
     * @return void
     */
    public void Default(int count) {

        // onPostExecute calls this on the UI thread with the same flag initData used, so it reads
        // the pair that was just refreshed.
        if (count == DEFAULT) {
            // Both the total and the list must be non-empty. Otherwise the totals and Data keep
            // their previous values.
            if (totalByDay.size() > 0 && listByDay.size() > 0) {
                // The total query supplies the keys so_costprice, so_totalprice and so_sellamount.
                // The getters return boxed values, which are unboxed into the fields here.
                allPurchase = totalByDay.getAsDouble("so_costprice");
                allSell = totalByDay.getAsDouble("so_totalprice");
                allNumber = totalByDay.getAsInteger("so_sellamount");
                // 拿来显示
                Data = listByDay;
            }
        } else if (count == MONTH) {
            // This is the same rule for month mode, reading the month total and list.
            if (listByMonth.size() > 0 && totalByMonth.size() > 0) {
                allPurchase = totalByMonth.getAsDouble("so_costprice");
                allSell = totalByMonth.getAsDouble("so_totalprice");
                allNumber = totalByMonth.getAsInteger("so_sellamount");
                // 拿来显示
                Data = listByMonth;
            }
        }

    }

    /**
     *
     * @Title: ChangeUi
     * @Description: 修改界面数据
     */
    public void ChangeUi() {

		/* 上 */
        // 销量
        _Allsell_number.setText(allNumber + "");

        // 销售额
        _Allsell_money.setText(new DecimalFormat("0.00").format(allSell));// 格式化数字方法

        // 进价
        _Allpurchase_money.setText(new DecimalFormat("0.00")
                .format(allPurchase));// 进价

        // 设置数据适配器
        ranking_listview.setAdapter(getInstance());

    }

    /**
     * @Description 请求数据
     * @return void 返回类型
     */
    public void getData() {
        // 请求的时候sendMessage
        sendMessage(1);
    }

    /**
     * @Description 返回一个MyAdater的实例
     * @return MyAdatper 返回类型
     */
    public MyAdatper getInstance() {
        // Returns null when Data is empty, and ListView.setAdapter accepts that and shows no rows.
        // Otherwise it returns a new adapter over the shared Data list and also keeps it in the
        // field.
        MyAdatper adapter = null;
        if (Data.size() > 0 && Data != null) {
            this.adapter = new MyAdatper(getActivity());
            this.adapter.notifyDataSetChanged();
            adapter = this.adapter;
        }

        return adapter;
    }

    /**
     * @Description 初始化布局
     * @return void 返回类型
     */
    public void initView() {

        // Every lookup goes through the activity rather than this fragment's view, so each id must
        // resolve in the activity's whole layout.
        vStartTime = (EditText) getActivity().findViewById(
                R.id.report_check_begin);// 开始时间
        vEndTime = (EditText) getActivity().findViewById(R.id.report_check_end);// 结束时间

        vYear = (EditText) getActivity().findViewById(R.id.report_check_year);// 年份

        vMonth = (EditText) getActivity().findViewById(R.id.report_check_month);// 月份
        vMonthEnd = (EditText) getActivity().findViewById(
                R.id.report_check_month_end);// 结束月份

        ranking_listview = (ListView) getActivity().findViewById(
                R.id.statement_ranking_listview);// 商品排行

        // 右侧
        _Allsell_number = (TextView) getActivity().findViewById(
                R.id.statement_ranking_Allsell_number);// 总销售量
        _Allpurchase_money = (TextView) getActivity().findViewById(
                R.id.statement_ranking_Allpurchase_money);// 成本
        _Allsell_money = (TextView) getActivity().findViewById(
                R.id.statement_ranking_Allsell_maoli);// 销售的总额
    }

    /**
     * @Description 获取数据层
     * @return DatabaseHelper 返回类型
     */
    private DatabaseHelper getDh() {
        // Each call makes a new helper, and dbDestory must be called on it to release it.
        return new DatabaseHelper(getActivity());
    }

    /**
     * @Description 关闭数据层
     * @return void 返回类型
     */
    private void dbDestory(DatabaseHelper dh) {
        // Closes the database that getDb returned, then the helper itself.
        dh.getDb().close();
        dh.close();
    }

    private void showTips(String mesg) {
        // The toast is kept so destroy can cancel it if the view goes away while it is showing.
        mToast = new LSToast(getActivity(), mesg, 0);
    }

    private void removeLoading() {
        if (mLoading != null && mLoading instanceof Loading) {
            mLoading.dismiss();
            mLoading = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     *
     * @Title: sendMessage
     * @Description: 发送信息，AsyncTask
     * @param what
     * @return void
     */
    public void sendMessage(int what) {
        // Each call starts a new MyAsyncTask that carries the mode flag. Its result is applied in
        // onPostExecute on the UI thread.
        new MyAsyncTask().execute(what);
    }

    /**
     * @Title: destroy
     * @Description: 销毁资源
     * @return void 返回类型
     */
    private void destroy() {
        // Dismisses any prompt, toast and loading view, then sets isDestroy so tasks still pending
        // skip their query and UI update.
        if (mPrompt != null) {
            mPrompt.dismiss();
        }
        if (mToast != null) {
            mToast.cancel();
        }
        removeLoading();
        isDestroy = true;
    }

    @Override
    public void onDestroyView() {
        // The flag is set here, as the view goes away, so a task that finishes later does not
        // write to the views found by initView.
        this.destroy();
        super.onDestroyView();
        System.gc();
    }

    @Override
    public void onTypeSelected(int type) {
        // Rereads the fields before querying. Any type other than MONTH falls back to day-range
        // mode.
        this.getTimes();
        if (type == MONTH) {
            this.sendMessage(MONTH);
        } else {
            this.sendMessage(DEFAULT);
        }
    }

    @Override
    public void onStartTimeSelected() {
        // 开始时间改变 结果改变
        this.getTimes();
        // The literal 1 equals DEFAULT, so a start-date change reruns the day queries.
        this.sendMessage(1);
    }

    @Override
    public void onEndTimeSelected() {
        // 结束时间改变 结果改变
        this.getTimes();
        this.sendMessage(1);
    }

    @Override
    public void onYearSelected() {
        // 年份改变 结果改变
        this.getTimes();
        // The literal 2 equals MONTH, so year and month changes rerun the month queries.
        this.sendMessage(2);
    }

    @Override
    public void onMonthSelected() {
        // 月份改变 结果改变
        this.getTimes();
        this.sendMessage(2);
    }

    @Override
    public void onError(String mesg) {
        // Errors reported by the header show as a toast that destroy can cancel.
        showTips(mesg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy follows onDestroyView, so isDestroy is already set by now and a late task will
        // not read this list after it becomes null.
        if (Data != null) {
            this.Data.clear();
            Data = null;
        }
    }

    /**
     * Runs initData on a worker thread and applies its results on the UI thread. The Integer
     * parameter and result are the mode flag, and -1 means the fragment was destroyed before the
     * query began.
     */
    public class MyAsyncTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            if (isDestroy) {
                return -1;
            }
            // 加载数据
            initData(params[0]);

            // Returning the flag lets onPostExecute call Default with the same mode.
            return params[0];
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // isDestroy is checked again because the view may have been destroyed while the query
            // ran.
            if (result != -1 && !isDestroy) {
                Default(result);
                ChangeUi();
            }
        }

    }

    /**
     * Renders each entry of the outer Data list as one ranking row. It holds no copy, so getCount
     * and getView always read the fragment's current Data field.
     */
    public class MyAdatper extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public MyAdatper(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return Data.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are never looked up by item or id; getView reads Data by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // Only a new row is inflated and gets its views cached in a Holder stored as its tag.
            // A recycled row reuses that tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = mInflater.inflate(
                        R.layout.product_ranking_item, null);
                holder._ranking_ranking = (TextView) convertView
                        .findViewById(R.id.statement_ranking_ranking); // 排行
                holder._ranking_name = (TextView) convertView
                        .findViewById(R.id.statement_ranking_name); // 名字
                holder._sell_number = (TextView) convertView
                        .findViewById(R.id.statement_ranking_store_sell_number); // 销量
                holder._purchase_Allmoney = (TextView) convertView
                        .findViewById(R.id.statement_ranking_purchase_Allmoney); // 进价
                holder._Allsell_money = (TextView) convertView
                        .findViewById(R.id.statement_ranking_Allsell_money); // 零售
                holder._sell_maoli = (TextView) convertView
                        .findViewById(R.id.statement_ranking_sell_maoli);// 利润
                holder._now_store = (TextView) convertView
                        .findViewById(R.id.statement_cost_disburse_now_store);// 库存
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The rank is position plus one, so the first row shows 1. The order of the rows comes
            // from the list query.
            holder._ranking_ranking.setText((position + 1) + ""); // 排行

            // Names longer than 7 characters are cut to their first 7 plus "...". A 10-character
            // name shows 7 characters and the dots, while a 7-character name is shown whole.
            String name = Data.get(position).getAsString("sd_prodname")
                    .toString();
            if (Data.get(position).getAsString("sd_prodname").toString()
                    .length() > 7)
                name = name.substring(0, 7) + "...";
            holder._ranking_name.setText(name); // 名字

            // Each row must carry sd_sellamount, sd_costprice, sd_paidprice and wh_reserve. The
            // boxed getters are turned to text or unboxed directly.
            holder._sell_number.setText(Data.get(position).getAsInteger(
                    "sd_sellamount").toString()); // 销售

            holder._purchase_Allmoney.setText(new DecimalFormat("0.00")
                    .format(Data.get(position).getAsDouble("sd_costprice"))); // 进价

            holder._Allsell_money.setText(new DecimalFormat("0.00")
                    .format(Data.get(position).getAsDouble("sd_paidprice"))); // 零售总额

            // 利润
            double maoli = Data.get(position).getAsDouble("sd_paidprice")
                    - Data.get(position).getAsDouble("sd_costprice");// 零售-进价=毛利润

            // Profit is the paid price minus the cost price. For example, 12.50 paid and 8.00 cost
            // shows 4.50, and a negative result shows with a minus sign.
            holder._sell_maoli.setText(new DecimalFormat("0.00").format(maoli));

            // 库存
            holder._now_store.setText(Data.get(position)
                    .getAsInteger("wh_reserve").toString());

            return convertView;
        }

    }

    /**
     * Caches one row's text views; getView stores it as the row view's tag.
     */
    private class Holder {
        private TextView _ranking_ranking; // 排行
        private TextView _ranking_name; // 商品名称
        private TextView _sell_number; // 销量
        private TextView _purchase_Allmoney; // 进价
        private TextView _Allsell_money; // 零售
        private TextView _sell_maoli; // 利润
        private TextView _now_store;// 现存
    }

}
