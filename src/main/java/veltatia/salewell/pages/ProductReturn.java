/*
 * Sets up a sales return report fragment that shares the header listener, list id, row layout and
 * ProductRankingSql queries with the ranking screen. getTimes reads the header's date, year and
 * month fields into strings and empties Data. initData opens a database helper, runs both the
 * day-range and the month-range total and list queries in one pass, then closes the helper.
 * ChangeUi writes allnumber to the summary view and binds an adapter over Data, which shows a
 * number, name, amount and two prices for each row. The header callbacks reread the fields and
 * pass a mode number to sendMessage.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductRankingSql;

/**
 * 销售退货
 *
 */
public class ProductReturn extends Fragment implements ReportTop.OnReportTopSelectedListener {

    private EditText vStartTime;// 开始时间
    private EditText vEndTime;// 结束时间
    private EditText vYear;// 年份
    private EditText vMonth;// 开始月份
    private EditText vMonthEnd;// 结束月份

    /**
     * onActivityCreated sets this back to false and destroy sets it to true when the view is torn
     * down.
     */
    private Boolean isDestroy = false;
    private Prompt mPrompt;

    private Loading mLoading = null;
    private LSToast mToast;

    private MyAdatper adapter = null;// 适配器
    private double allmoney = 0; // 成本总价
    /**
     * ChangeUi shows this value through string concatenation, so 12.5 appears as 12.5 rather than
     * with two fixed decimals.
     */
    private double allnumber = 0; // 销售总额
    private ListView ranking_listview;

    // 右侧如上数据
    private TextView _Allsell_number;// 总销售
    private TextView _Allpurchase_money;// 参考进价总值

    private String StartDate = ""; // 传递的开始查询的时间
    /**
     * These suffixes stretch the day strings over whole days: start D and end E are queried as D
     * 00:00:00 to E 23:59:59.
     */
    private String StartTime = " 00:00:00";
    private String EndDate = ""; // 传递的结束时间
    private String EndTime = " 23:59:59";

    private String SMonthly = ""; // 传递的开始查询的月份
    /**
     * getTimes replaces this with the year field's text, and initData joins it to each month with
     * a hyphen.
     */
    private String year = "2014-";// 传递的查询的年
    private String last = "-31"; // 月底的时间
    private String frist = "-01"; // 月初时间
    private String EMonthly = ""; // 传递的结束查询的月份

    private ContentValues cValues = null;

    /* SQL数据结果 */
    List<ContentValues> listByDay = null; // 每天的数据
    /**
     * initData fills these. They are package-private, unlike the other fields, and every call
     * refreshes all four.
     */
    List<ContentValues> listByMonth = null; // 每月的数据
    ContentValues totalByDay = null; // 一天的总数据
    ContentValues totalByMonth = null; // 一个月的总数据

    /**
     * This is the list the adapter reads. getTimes clears it, and onDestroy clears it and sets it
     * to null.
     */
    private List<ContentValues> Data = new ArrayList<ContentValues>();// 拿来存储用于显示的数据

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to
        // container.
        return inflater.inflate(R.layout.product_return, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        // initView looks views up through the activity, so it runs here, once the activity's
        // layout exists and before getTimes reads the fields.
        this.initView();

        // Registers this fragment as the header's listener, so field changes reach the callbacks
        // below.
        ReportTop reportTop = new ReportTop(getActivity());
        reportTop.setListener(this);

        this.getTimes();
        this.getData();
    }

    /**
     * @Description 获取时间
     * @return void 返回类型
     */
    public void getTimes() {

        // Empties the shown rows before the new field values are read.
        Data.clear();

        // 获取开始时间 天
        StartDate = vStartTime.getText().toString();
        EndDate = vEndTime.getText().toString();
        Log.d("开始时间", "" + StartDate);
        Log.d("结束时间", "" + EndDate);

        // 获取时间 按月

        year = vYear.getText().toString(); // 年份
        // The month fields stay as raw text with no check, and initData prefixes them with the
        // year.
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
    public void initData() {

        // Opens its own helper and closes it after all four queries, so the connection lasts only
        // for this call.
        DatabaseHelper dh = this.getDh();
        // The day bounds are the date strings plus the time suffixes. The month bounds are the
        // year, a hyphen and the month, so year Y with months A and B gives Y-A and Y-B.
        totalByDay = ProductRankingSql.queryTatalByDay(dh.getDb(), StartDate
                + StartTime, EndDate + EndTime);
        // Each result is logged under the ProductRanking tag.
        Log.i("ProductRanking", "totalByDay = " + totalByDay);
        totalByMonth = ProductRankingSql.queryTatalByMonth(dh.getDb(), year
                + "-" + SMonthly, year + "-" + EMonthly);
        Log.i("ProductRanking", "totalByMonth = " + totalByMonth);

        listByDay = ProductRankingSql.queryListByDay(dh.getDb(), StartDate
                + StartTime, EndDate + EndTime);
        Log.i("ProductRanking", "listByDay = " + listByDay);
        listByMonth = ProductRankingSql.queryListByMonth(dh.getDb(), year + "-"
                + SMonthly, year + "-" + EMonthly);
        Log.i("ProductRanking", "listByMonth = " + listByMonth);
        this.dbDestory(dh);
    }
    /**
     *
     * @Title: ChangeUi
     * @Description: 修改数据
     */
    public void ChangeUi() {

        // The double is shown with Java's default text form, with no two-decimal formatting.
        _Allpurchase_money.setText(allnumber + ""); // 成本总值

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
        // Returns null when Data is empty, which leaves the list with no adapter and no rows.
        // Otherwise it returns a new adapter over the shared Data and stores it in the field.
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

        // The views are found through the activity, so these ids must resolve in the activity's
        // whole layout. The summary view uses return_title_allmunber.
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
        _Allpurchase_money = (TextView) getActivity().findViewById(
                R.id.return_title_allmunber);// 参考进价总值
    }

    /**
     * @Description 获取数据层
     * @return DatabaseHelper 返回类型
     */
    private DatabaseHelper getDh() {
        // Each call makes a new helper, and dbDestory must be called on it.
        return new DatabaseHelper(getActivity());
    }

    /**
     * @Description 关闭数据层
     * @return void 返回类型
     */
    private void dbDestory(DatabaseHelper dh) {
        // Closes the database first and then the helper.
        dh.getDb().close();
        dh.close();
    }

    private void showTips(String mesg) {
        // The toast is kept so destroy can cancel it.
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

    public void sendMessage(int what) {

    }

    /**
     * Dismisses any prompt, toast and loading view, then marks the fragment destroyed.
     */
    private void destroy() {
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
        // The destroyed flag is set while the view is being torn down, before the superclass
        // finishes.
        this.destroy();
        super.onDestroyView();
        System.gc();
    }

    private void closeShoftInputMode() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() instanceof View) {
                    if (inputMethodManager.isActive()) {
                        inputMethodManager
                                .hideSoftInputFromWindow(
                                        getActivity().getCurrentFocus()
                                                .getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
    }

    @Override
    public void onTypeSelected(int type) {
        // Type 2 sends 2, and any other type sends 1.
        this.getTimes();
        if (type == 2) {
            this.sendMessage(2);
        } else {
            this.sendMessage(1);
        }
    }

    @Override
    public void onStartTimeSelected() {
        // 开始时间改变 结果改变
        this.getTimes();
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
        this.sendMessage(1);
    }

    @Override
    public void onMonthSelected() {
        // 月份改变 结果改变
        this.getTimes();
        this.sendMessage(2);
    }

    @Override
    public void onError(String mesg) {
        // Header errors show as a toast that destroy can cancel.
        showTips(mesg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onDestroy follows onDestroyView, so the destroyed flag is already set when the list is
        // dropped.
        if (Data != null) {
            this.Data.clear();
            Data = null;
        }
    }

    /**
     * Renders each entry of the outer Data list as a return row. It holds no copy, so every call
     * reads the fragment's current Data.
     */
    public class MyAdatper extends BaseAdapter {

        private LayoutInflater mInflater = null;

        public MyAdatper(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Logs the whole Data list each time the list view asks for the count.
            Log.d("数据", Data.toString());
            return Data.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are never looked up by item or id; getView reads Data by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            // A new row is inflated from the ranking row layout and its views are cached in a
            // Holder stored as its tag. A recycled row reuses that tag.
            if (convertView == null) {
                holder = new Holder();
                convertView = mInflater.inflate(
                        R.layout.product_ranking_item, null);
                holder._return_code = (TextView) convertView
                        .findViewById(R.id.return_title_code); // 编码
                holder._return_name = (TextView) convertView
                        .findViewById(R.id.return_title_name); // 商品
                holder._return_number = (TextView) convertView
                        .findViewById(R.id.return_title_type); // 型号
                holder._return_money = (TextView) convertView
                        .findViewById(R.id.return_title_money); // 参考进价
                holder._return_chajia = (TextView) convertView
                        .findViewById(R.id.return_title_price); // 销售单价
                holder._return_number = (TextView) convertView
                        .findViewById(R.id.return_title_number); // 数量
                holder._return_allmoney = (TextView) convertView
                        .findViewById(R.id.return_title_allmoney); // 成本总值
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The row number is position plus one, so the first row shows 1.
            holder._return_code.setText((position + 1) + ""); // 序号

            // Names longer than 7 characters are cut to their first 7 plus "...". A 10-character
            // name shows 7 characters and the dots, while a 7-character name is shown whole.
            String name = Data.get(position).getAsString("sd_prodname")
                    .toString();
            if (Data.get(position).getAsString("sd_prodname").toString()
                    .length() > 7)
                name = name.substring(0, 7) + "...";
            holder._return_name.setText(name); // 名称
            // The Integer amount and Double prices use their default toString, so a cost of 8.0
            // shows as 8.0, not 8.00.
            holder._return_number.setText(Data.get(position)
                    .getAsInteger("sd_sellamount").toString()); // 数量
            holder._return_money.setText(Data.get(position).getAsDouble(
                    "sd_costprice").toString()); // 进价
            holder._return_chajia.setText(Data.get(position).getAsDouble(
                    "sd_paidprice").toString()); // 零售

            return convertView;
        }
    }

    /**
     * Caches one row's text views; getView stores it as the row view's tag.
     */
    private class Holder {
        private TextView _return_code; // 编码
        private TextView _return_name; // 商品名称
        private TextView _return_number; // 数量
        private TextView _return_money; // 参考进价
        private TextView _return_chajia; // 销售单价
        private TextView _return_type; // 型号
        private TextView _return_allmoney;// 进价总价
    }

}
