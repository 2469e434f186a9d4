/*
 * Lets the user edit one member type's name and its retail discount, then saves the discounts of
 * all three member types as one row of DT_MemberDiscount. initView fills the form from the intent
 * extras "type", "off" and "isNO1" and from the static names in BasicInfoNew. The save click runs
 * the _clicks checks, then update builds a three-entry array string from the form and
 * BasicInfoNew, and the activity finishes. isNO1 decides whether the other two types keep their
 * stored discounts or are written as 1.0. The helper that update opens is closed in onDestroy.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.CloseInputKey;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.sql.MemberDiscount;

public class BasicInfoWindow extends Activity implements CloseInputKey {

    private TextView                ll_save;
    private TextView                ll_back;
    private ImageView notice;
    private TextView  title;
    private EditText et_name, et_off;
    private Button iv_notice;
    /**
     * Discount from the "off" extra with any '%' removed, so "85%" is held as "85".
     */
    private String  off  = "";
    /**
     * "1", "2" or "3": picks which of the three member types this window edits, both when the form
     * is filled and when update builds the item string.
     */
    private String  type = "";
    private Context mContext;
    private LSToast mToast;

    private DatabaseHelper dh      = null;
    /**
     * True while the notice image is shown; the basicInfo_notice button flips it.
     */
    private boolean isOpen = false;
    //没有设置优惠的类型的再一次设置的时候用的到
    private boolean isNO1  = false;

    private InputMethodManager imm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.basicinfo_window);
        initView();
        imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Every view lookup must come before the extras are read, because the extras are written
     * straight into et_name and et_off.
     */
    private void initView() {
        mContext = getApplicationContext();
        ll_back = (TextView) findViewById(R.id.windowTop_back);
        ll_save = (TextView) findViewById(R.id.windowTop_finish);
        ll_back.setVisibility(View.VISIBLE);
        ll_save.setVisibility(View.VISIBLE);

        ll_save.setClickable(true);
        ll_back.setClickable(true);
        ll_save.setOnClickListener(new _clicks());
        ll_back.setOnClickListener(new _clicks());
        notice = (ImageView) findViewById(R.id.notice);
        notice.setVisibility(View.GONE);
        title = (TextView) findViewById(R.id.windowTop_center);
        title.setText("会员类型");
        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));
        et_name = (EditText) findViewById(R.id.basic_window_name);
        et_off = (EditText) findViewById(R.id.basicinfo_et_off);
        iv_notice = (Button) findViewById(R.id.basicInfo_notice);
        iv_notice.setOnClickListener(new _clicks());
        captureValue();
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            // Any intent that carries extras must include "type"; its string value picks which
            // BasicInfoNew name fills the name field.
            type = bundle.get("type").toString();
            isNO1 = bundle.getBoolean("isNO1");
            Log.d("flagsssssss", isNO1 + "");
            String str = bundle.getString("off");
            // Removes the percent sign so the field shows only digits, for example "90%" becomes
            // "90".
            if (str != "" && str != null) {
                off = str.replace("%", "");
            } else {
                off = str;
            }
            // A type other than "1", "2" or "3" leaves the name field as the layout set it.
            if (type.equals("1")) {
                et_name.setText(BasicInfoNew.name1);
            } else if (type.equals("2")) {
                et_name.setText(BasicInfoNew.name2);
            } else if (type.equals("3")) {
                et_name.setText(BasicInfoNew.name3);
            }
            if (off != "" && off != null) {
                et_off.setText("" + off.replace("%", ""));
            } else {
                et_off.setText("");
            }
        }
    }

    /**
     * Copies the current name and discount text into the "name" and "off" extras of a new Intent.
     */
    private void captureValue() {
        String name = et_name.getText().toString().trim();
        String str = et_off.getText().toString();
        Log.d("str", str);
        String off = str;
        Intent mIntent = new Intent();
        mIntent.putExtra("name", name);
        mIntent.putExtra("off", off);
    }

    /**
     * The pattern takes an optional sign and a nonzero first digit, and then the range check keeps
     * values 0 to 100. For example "85" passes, while "0" and "085" fail the pattern and "150" and
     * "-5" fail the range. A digit string too long for an int makes Integer.valueOf throw. Each
     * rejected value shows the same toast.
     */
    private boolean isNumeric(String str) {
        boolean flag = false;
        Pattern p3 = Pattern.compile("^[-+]{0,1}[1-9]\\d*$");
        Matcher m1 = p3.matcher(str);
        if (m1.matches()) {
            int num = Integer.valueOf(str).intValue();
            if (num <= 100 && num >= 0) {
                flag = true;
            } else {
                showToast("零售折扣在1-100之间的整数，请输入正确的折扣系数");
            }
        } else {
            showToast("零售折扣在1-100之间的整数，请输入正确的折扣系数");
        }
        return flag;
    }

    /**
     * Each call makes a new LSToast for the message and keeps it in mToast.
     */
    private void showToast(String title) {
        mToast = new LSToast(mContext, title, 0);
    }

    //如果创建失败返回否则返回是
    private boolean update() {
        // et_off has already passed isNumeric on the save path. Dividing by 100.0 turns an input
        // of 85 into 0.85.
        int offnumber = Integer.valueOf(et_off.getText().toString()).intValue();
        double number = offnumber / 100.0;
        System.out.println("1--" + BasicInfoNew.off1);
        System.out.println("2--" + BasicInfoNew.off2);
        System.out.println("3--" + BasicInfoNew.off3);
        // The helper is made on first use and reused afterwards, and onDestroy closes it.
        if (dh == null) {
            dh = new DatabaseHelper(mContext);
        }
        boolean update = true;
        // Deletes every stored discount row before the record is rebuilt.
        dh.getDb().execSQL("delete from DT_MemberDiscount");
        // Reads the table again; a non-empty result takes the update branch below, an empty one
        // takes the insert branch.
        List<ContentValues> c = MemberDiscount.query(dh.getDb());
        String item = "";
        //正常切换
        if (isNO1 == false) {
            // In this branch only the edited type gets the new discount, and the other two are
            // written as 1.0 under their BasicInfoNew names.
            if (type.equals("1")) {
                double off2 = 0.0;
                if (BasicInfoNew.off2 != "") {
                    off2 = Integer.valueOf(BasicInfoNew.off2.replace("%", "")).intValue() / 100.0;
                }
                double off3 = 0.0;
                if (BasicInfoNew.off3 != "") {
                    off3 = Integer.valueOf(BasicInfoNew.off3.replace("%", "")).intValue() / 100.0;
                }

                // For example, type "1" named Gold with input 85 gives
                // [["1","0.85","Gold"],["2","1.0",name2],["3","1.0",name3]].
                item = "[[\"1\",\"" + number + "\",\"" + et_name.getText().toString().trim() + "\"],";
                item += "[\"2\",\"" + 1.0 + "\",\"" + BasicInfoNew.name2 + "\"],";
                item += "[\"3\",\"" + 1.0 + "\",\"" + BasicInfoNew.name3 + "\"]]";
            } else if (type.equals("2")) {
                double off1 = 0.0;
                if (BasicInfoNew.off1 != "") {
                    off1 = Integer.valueOf((BasicInfoNew.off1.replace("%", ""))).intValue() / 100.0;
                }
                double off3 = 0.0;
                if (BasicInfoNew.off3 != "") {
                    off3 = Integer.valueOf(BasicInfoNew.off3.replace("%", "")).intValue() / 100.0;
                }
                item += "[[\"1\",\"" + 1.0 + "\",\"" + BasicInfoNew.name1 + "\"],";
                item += "[\"2\",\"" + number + "\",\"" + et_name.getText().toString().trim() + "\"],";
                item += "[\"3\",\"" + 1.0 + "\",\"" + BasicInfoNew.name3 + "\"]]";
            } else if (type.equals("3")) {
                double off1 = 0.0;
                if (BasicInfoNew.off1 != "") {
                    off1 = Integer.valueOf(BasicInfoNew.off1.replace("%", "")).intValue() / 100.0;
                }
                double off2 = 0.0;
                if (BasicInfoNew.off2 != "") {
                    off2 = Integer.valueOf(BasicInfoNew.off2.replace("%", "")).intValue() / 100.0;
                }
                item = "[[\"1\",\"" + 1.0 + "\",\"" + BasicInfoNew.name1 + "\"],";
                item += "[\"2\",\"" + 1.0 + "\",\"" + BasicInfoNew.name2 + "\"],";
                item += "[\"3\",\"" + number + "\",\"" + et_name.getText().toString().trim() + "\"]]";
            }
        }
        //允许第一次设置
        else {
            // Here the other two types keep their stored discounts: each starts at 0.0 and
            // otherwise takes its stored percent over 100, so "90%" becomes 0.9.
            if (type.equals("1")) {
                double off2 = 0.0;
                if (BasicInfoNew.off2 != "") {
                    off2 = Integer.valueOf(BasicInfoNew.off2.replace("%", "")).intValue() / 100.0;
                }
                double off3 = 0.0;
                if (BasicInfoNew.off3 != "") {
                    off3 = Integer.valueOf(BasicInfoNew.off3.replace("%", "")).intValue() / 100.0;
                }

                item = "[[\"1\",\"" + number + "\",\"" + et_name.getText().toString().trim() + "\"],";
                // For example, with off2 "90%" and off3 "80%", the last two entries become
                // ["2","0.9",name2] and ["3","0.8",name3].
                item += "[\"2\",\"" + off2 + "\",\"" + BasicInfoNew.name2 + "\"],";
                item += "[\"3\",\"" + off3 + "\",\"" + BasicInfoNew.name3 + "\"]]";
            } else if (type.equals("2")) {
                double off1 = 0.0;
                if (BasicInfoNew.off1 != "") {
                    off1 = Integer.valueOf((BasicInfoNew.off1.replace("%", ""))).intValue() / 100.0;
                }
                double off3 = 0.0;
                if (BasicInfoNew.off3 != "") {
                    off3 = Integer.valueOf(BasicInfoNew.off3.replace("%", "")).intValue() / 100.0;
                }
                item += "[[\"1\",\"" + off1 + "\",\"" + BasicInfoNew.name1 + "\"],";
                item += "[\"2\",\"" + number + "\",\"" + et_name.getText().toString().trim() + "\"],";
                item += "[\"3\",\"" + off3 + "\",\"" + BasicInfoNew.name3 + "\"]]";
            } else if (type.equals("3")) {
                double off1 = 0.0;
                if (BasicInfoNew.off1 != "") {
                    off1 = Integer.valueOf(BasicInfoNew.off1.replace("%", "")).intValue() / 100.0;
                }
                double off2 = 0.0;
                if (BasicInfoNew.off2 != "") {
                    off2 = Integer.valueOf(BasicInfoNew.off2.replace("%", "")).intValue() / 100.0;
                }
                item += "[[\"1\",\"" + off1 + "\",\"" + BasicInfoNew.name1 + "\"],";
                item += "[\"2\",\"" + off2 + "\",\"" + BasicInfoNew.name2 + "\"],";
                item += "[\"3\",\"" + number + "\",\"" + et_name.getText().toString().trim() + "\"]]";
            }
        }
        ContentValues cv = new ContentValues();
        // Starts from the default record and then replaces md_item with the array string built
        // above.
        cv = getContentValue();
        cv.put("md_item", item);
        Log.e("item", item.toString());
        if (c != null && c.size() > 0) {
            {
                {
                    // When a row exists, the identity and metadata columns are removed so that the
                    // update changes only md_item, on the first row returned, matched by its
                    // md_id.
                    cv.remove("md_merchantid");
                    cv.remove("md_storeid");
                    cv.remove("md_type");
                    cv.remove("md_title");
                    cv.remove("md_valid");
                    cv.remove("md_addtime");
                    update = dh.update("DT_MemberDiscount", cv, "md_id=?", new String[]{c.get(0).getAsInteger("md_id") + ""});
                }
            }
        } else {
            // With no row present, the full default record and the new item are inserted.
            update = dh.insert("DT_MemberDiscount", cv);
        }

        return update;
    }

    //会员折扣记录的默认字段
    private ContentValues getContentValue() {
        ContentValues values = new ContentValues();
        // Merchant and store ids are read from the login info held by UserAuth.getLoginInfo().
        values.put("md_merchantid", UserAuth.getLoginInfo()
                                            .getInt("merchantid"));
        values.put("md_storeid", UserAuth.getLoginInfo()
                                         .getInt("storeid"));
        values.put("md_type", 1);
        values.put("md_item", "");
        values.put("md_title", "折扣优惠");
        values.put("md_valid", 1);
        values.put("md_addtime", Function.getDateTime(0, null));
        return values;
    }


    /**
     * Only an ACTION_DOWN that reaches the activity, with a focused view attached to a window,
     * hides the soft keyboard. The event is always passed on to super.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // 如果是按下了屏幕
        if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null) {
            if (getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                                            InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {
        // dh is set only after update has run, so a window closed without saving has nothing to
        // close.
        if (dh != null) dh.close();
        super.onDestroy();
    }

    /**
     * Handles the save, back and notice buttons by view id. Each button gets its own instance, but
     * the class keeps no state.
     */
    private class _clicks implements android.view.View.OnClickListener {
        /**
         * setBackground on the notice button needs a newer API level than some devices have, which
         * is why the lint check is suppressed.
         */
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.windowTop_finish) {
                String sale = et_off.getText().toString().trim();
                String typename = et_name.getText().toString().trim();
                Log.e("QAZ", "xxxx---" + sale);
                Log.e("QAZ", "xxxx---" + typename);
                //判断是否为空类型
                if (typename.length() == 0 && typename.equals("")) {
                    showToast("会员类型不能为空,请输入正确的会员类型");
                }
                //判断是否输入的是数字
                else if (isNumeric(sale)) {
                    DecimalFormat df = new DecimalFormat("#####0.00");
                    String cc = df.format(Double.valueOf(String.valueOf(Integer.valueOf(sale).intValue() / 100)));

                    //是否是正确的折扣点数
                    if (ValidData.validDiscount(cc)) {
                        update();
                        finish();
                    }
                } else {
                    showToast("零售折扣在1-100之间的整数,请输入正确的折扣系数");
                }
            } else if (v.getId() == R.id.windowTop_back) {
                finish();
            } else if (v.getId() == R.id.basicInfo_notice) {
                // 问号提示，点击展开，再次点击，移除该提示
                if (isOpen) {
                    notice.setVisibility(View.GONE);
                    iv_notice.setBackground(getResources().getDrawable(R.drawable.mm_down));
                    isOpen = false;
                } else {
                    notice.setVisibility(View.VISIBLE);
                    iv_notice.setBackground(getResources().getDrawable(R.drawable.mm_up));
                    isOpen = true;
                }
            }
        }
    }

}
