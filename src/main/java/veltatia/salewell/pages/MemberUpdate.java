/*
 * Edits one shop member, found by the card number passed in the launching intent, and writes the
 * result first to the backend and then to the local database. On creation it reads the member row,
 * the member-type names, the latest paid order, the total paid amount and the card start date into
 * the views. It also parses the stored remark JSON into the preference views and the static
 * preference fields. Picker screens report back through onActivityResult or through those static
 * fields, which onResume copies into the views. Saving validates the form, checks for a duplicate
 * phone and starts SendEdit on a worker thread. mHandler calls saveToDB only when the backend
 * accepts the change, and saveToDB also records any pending score adjustment.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.CloseInputKey;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;

import org.json.JSONArray;
import org.json.JSONException;

// 编辑会员页面，点击空白处隐藏软键盘
@SuppressLint("ValidFragment")
public class MemberUpdate extends Activity implements CloseInputKey {
	private TextView tv_adjustScore; // 调整积分
	private TextView tv_cardNumber; // 会员卡号
	private TextView tv_type; // 会员类型
	private LinearLayout ll_type; // 会员类型
	private EditText et_name; // 会员名称
	private LinearLayout ll_birth; // 生日
	private EditText et_phone; // 手机
	private LinearLayout ll_sex; // 会员性别
	private TextView tv_score; // 可用积分
	private TextView tv_sex; // 会员性别
	private TextView tv_recent; // 最后消费时间；
	/**
	 * Static so that the static DatePickerFragments class can write the picked date into it
	 * without holding a reference to the activity.
	 */
	private static TextView tv_birth; // 会员生日
	private TextView tv_consumptionFee; // 消费金额
	private TextView tv_startDate; // 开卡时间

	// 资料偏好
	private TextView tv_style;
	private TextView tv_color;
	private TextView tv_size;
	private TextView tv_schul;
	private TextView tv_age;
	private EditText et_post; // 消费习惯，备注
	private CheckBox cb; // 是否打开生日提醒功能

	/**
	 * Holds the "post" remark value taken from the stored preference JSON; onResume copies it into
	 * et_post when it is non-null.
	 */
	public static String post = null;
	//主窗口
	private TextView windowTitle; // 标题
	private TextView window_back; // 返回
	private TextView window_save; // 保存

	/**
	 * Starts false, so the first tap on the sex row always shows 男, whatever sex was loaded; each
	 * later tap flips it.
	 */
	private boolean nv = false; // 性别切换标识

	// 基本信息与资料偏好切换
	private LinearLayout ll_basicInfo;
	private LinearLayout ll_preference;
	private Button bt_BasicInfo;
	private Button bt_Preference;

	//资料偏好
	private LinearLayout ll_style;
	private LinearLayout ll_color;
	private LinearLayout ll_size;
	private LinearLayout ll_schul;
	private LinearLayout ll_age;

	private Context mContext;

    private String[] result;

	/**
	 * Stays -1 until the type picker returns; while it is -1, neither saveToDB nor SendEdit sends
	 * a level, so the stored level is left unchanged.
	 */
	private int type = -1; // 默认普通会员 会员类型 0 ：普通会员 1：白银会员 2：黄金会员
	private int score = 0; // 消费积分

	/**
	 * Kept so that a second tap on the birthday row dismisses any open picker before a new one is
	 * shown.
	 */
	private DatePickerFragments newFragment = null;
	private DatabaseHelper dh = null;
	private LSToast mToast;

	// 是否为空 提示值
	public LinkedHashMap<Object, Integer> link = null;
	/**
	 * Columns of the member row under short keys; parseCursor replaces it for each row, so with
	 * duplicate card numbers the last row wins.
	 */
	private HashMap<String, Object> hm = null;
	private String item = null;
	/**
	 * Set by ValidValue: true means a tip was shown and the save must not go ahead.
	 */
	private boolean flag = false; // 判断信息是否完整

	/**
	 * Row id used as the WHERE key when the member is updated and excluded in the duplicate-phone
	 * query; it stays -1 when no row matches the card.
	 */
	private int id = -1; // 要编辑会员的ID

	private String time = ""; // 会员生日[用于回传时间]

	// 回传数据的请求码
	private int Result = 123456; // 积分明细

	// 积分数据
	private String note = "";
	/**
	 * True when the score adjustment was a deduction: it selects water type 5 instead of 4, and it
	 * leaves MM_VALIDSCORE out of the backend request.
	 */
	private boolean flagNumber = false;
	/**
	 * Result of the DT_IntegralWater insert, which saveToDB checks together with the member
	 * update.
	 */
	private boolean flags = false;
	/**
	 * Set once a score adjustment comes back; it makes saveToDB call updates() and later end its
	 * transaction.
	 */
	private boolean integralFlag = false;
	/**
	 * New score total returned by the adjustment screen; it is shown in tv_score and stored as
	 * iw_accumulation.
	 */
	private int updateDate = 0;
	/**
	 * Adjustment amount returned under "newNumber", stored as iw_integral.
	 */
	private int updateNew = 0;

	private InputMethodManager imm; // 隐藏软键盘

	/**
	 * Caches the birthday in yyyy-MM-dd form for the current save; captureAllValues sets it back
	 * to null before each attempt.
	 */
	private String bir = null;
	private String items = null;

	/**
	 * Set in onDestroy so that shareLoginReturn does not show a loading dialog on a destroyed
	 * activity.
	 */
	private boolean isDestroy = false;

	private Loading mLoading = null;

	/**
	 * Computed on the first getAddtime call and never reset, so every water row from this screen
	 * shares one timestamp.
	 */
	private String addtime = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout must be set before initView, because initView looks up every view and fills
		// it from the database straight away.
		this.setContentView(R.layout.member_info_update);

		initView();

		// 隐藏软键盘
		imm = (InputMethodManager) getSystemService(MemberUpdate.this.INPUT_METHOD_SERVICE);

	}

	/**
	 * Loads the member row for the card, fills the basic views through setTextView, and falls back
	 * to fixed type names when no name could be taken from DT_MemberDiscount. For example, level 2
	 * with an empty type view gives 白银会员. Any other level sets the view to an empty string.
	 */
	private void getInfoByCardNumber(String cardNumber) {
		String sql = "select  * from  DT_MerchantMember where mm_cardno= '"
				+ cardNumber.replace("'", "''") + "' ";
		Cursor cursor = dh.Select(sql);
		parseCursor(cursor);
		cursor.close();
		if (hm != null && hm.size() > 0) {
			setTextView(hm);
		}
		// setTextView leaves tv_type empty when the discount table has no rows, or has too few
		// rows for the member's level.
		if(tv_type.getText().toString().trim().equals("")) {
			Log.d("会员类型为空", "------>>>>>");
			int remenber = Integer.valueOf(hm.get("level").toString());

			String typeName = "";
			switch (remenber) {
			case 1:
				typeName = "普通会员";
				break;

			case 2:

				typeName = "白银会员";
				break;
			case 3:

				typeName = "黄金会员";
				break;

			default:
				break;
			}
			tv_type.setText(typeName);
		}
	}

	/**
	 * Recreates the helper lazily, because onDestroy sets dh to null and later calls still need a
	 * usable helper.
	 */
	private DatabaseHelper getDh() {
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(this);
		}

		return dh;
	}

	/**
	 * Shows the type name, sex, birthday, phone, name and valid score from the member map. The
	 * type name comes from each md_item JSON array, whose rows are read as [id, discount,
	 * memberName].
	 */
	private void setTextView(HashMap<String, Object> hh) {
		String sql = "select * from DT_MemberDiscount";
		ArrayList<HashMap<String, String>> arrayList = null;
		Cursor cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("md_item") != -1) {
				String string = cursor.getString(cursor.getColumnIndex("md_item"));
				try {
					arrayList = new ArrayList<HashMap<String, String>>();
					JSONArray json = new JSONArray(string);
					for (int i = 0; i < json.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONArray arr = json.getJSONArray(i);
						// The inner loop adds the same map once for each element of the row, so a
						// three-element row fills three consecutive slots. Indices 0, 3 and 6
						// below then land on the first, second and third rows.
						for (int j = 0; j < arr.length(); j++) {
							String id = arr.getString(0);
							map.put("id", id);
							String discount = arr.getString(1);
							map.put("discount", discount);
							String memberName = arr.getString(2);
							map.put("memberName", memberName);
							arrayList.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Levels 1, 2 and 3 pick slots 0, 3 and 6. The size checks keep a short list from
				// throwing; with a short list the view stays empty for the fallback in
				// getInfoByCardNumber.
				if (arrayList != null && arrayList.size() > 0) {
					if(hh.get("level").equals(1)) {
						tv_type.setText(arrayList.get(0).get("memberName"));
					}else if(hh.get("level").equals(2) && arrayList.size() > 3) {
						tv_type.setText(arrayList.get(3).get("memberName"));
					}else if(hh.get("level").equals(3) && arrayList.size() > 6) {
						tv_type.setText(arrayList.get(6).get("memberName"));
					}


				}
			}
		}
		
		if(cursor!=null){
			cursor.close();
		}

		// mm_sex 0 is shown as 男 and 1 as 女; for any other value tv_sex keeps its layout text.
		if (hh.get("sex").equals(0)) {
			tv_sex.setText("男");
		} else if (hh.get("sex").equals(1)) {
			tv_sex.setText("女");
		}
		// Only the first two dashes are replaced, so "1990-05-12" becomes "1990年05月12日", the same
		// form that onDateSet writes and that saveToDB slices.
		String birthday = ("" + hh.get("birthday")).replaceFirst("-", "年");
		birthday = birthday.replaceFirst("-", "月");
		tv_birth.setText(birthday + "日");
		et_phone.setText(""+hh.get("mobile"));
		et_name.setText(""+hh.get("member"));
		tv_score.setText(""+hh.get("validscore"));
	}

	private void removeLoading() {
		if(mLoading != null && mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	/**
	 * Replaces any open loading dialog with a new one, so repeated saves never stack dialogs.
	 */
	private void shareLoginReturn() {
		if(!isDestroy) {	
			removeLoading();
			mLoading = new Loading(mContext, et_phone);
			mLoading.setText("正在修改");
			mLoading.show();
		}
	}
	
	private void showToast(String title) {
		mToast = new LSToast(mContext, title, 0);
	}

	/**
	 * Copies each known column into hm. When the row has a remark, the remark is kept in item and
	 * parsed at once by getMemberDiscount, which fills the preference views.
	 */
	private void parseCursor(Cursor cursor) {
		while (cursor.moveToNext()) {
			hm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("mm_mobile") != -1) {
				hm.put("mobile", cursor.getString(cursor.getColumnIndex("mm_mobile")));
			}
			if (cursor.getColumnIndex("mm_level") != -1) {
				hm.put("level", cursor.getInt(cursor.getColumnIndex("mm_level")));
			}
			if (cursor.getColumnIndex("mm_validscore") != -1) {
				hm.put("validscore", cursor.getInt(cursor.getColumnIndex("mm_validscore")));
			}
			if (cursor.getColumnIndex("mm_birthday") != -1) {
				hm.put("birthday", cursor.getString(cursor.getColumnIndex("mm_birthday")));
			}
			if (cursor.getColumnIndex("mm_sex") != -1) {
				hm.put("sex", cursor.getInt(cursor.getColumnIndex("mm_sex")));
			}
			if (cursor.getColumnIndex("mm_member") != -1) {
				hm.put("member", cursor.getString(cursor.getColumnIndex("mm_member")));
			}
			if (cursor.getColumnIndex("mm_addtime") != -1) {
				hm.put("addtime", cursor.getString(cursor.getColumnIndex("mm_addtime")));
			}
			if (cursor.getColumnIndex("mm_remark") != -1) {
				item  = cursor.getString(cursor.getColumnIndex("mm_remark"));
				hm.put("item",item);
				Log.e("ITEM" , item);
				getMemberDiscount();
			}
		}
	}

	/*解析资料偏好项目和填充*/
	private void getMemberDiscount() {
		// Parses the remark written by getRemark: a JSON array of [index, key, value] rows is
		// mapped key to value. Example: [["2","color","red"]] gives color→red, which is put into
		// MemberPreferenceColor.name_color and tv_color.
		LinkedHashMap<String ,String> map = new LinkedHashMap<String, String>();
		
		if(UserAuth.validLogin()) {
			//如果不为空
			if (item != null && !item.equals(null)) {
				//item 为数组
				try {
					
					// A remark that is not valid JSON is logged and skipped, which leaves the map
					// empty, so none of the views below are touched.
					JSONArray arr = new JSONArray(item);
					for (int i = 0; i < arr.length(); i++) {
						JSONArray val = arr.getJSONArray(i);
						
						map.put(val.get(1).toString(), val.get(2).toString());
						System.out.println("解析出来的偏好----"+val.get(2).toString());
						System.out.println("----"+val.get(1).toString());
					}
					
				}  catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Log.e("没有偏好" , "----");
			}
			// The literal string "null" is skipped, so a stored null value never replaces the
			// reset empty name.
			if(map != null && map.size() > 0){
				
				if(map.containsKey("color") && !map.get("color").equals("null")){
					Log.e("Q","fuck");
					MemberPreferenceColor.name_color = map.get("color").toString(); 
					tv_color.setText(""+MemberPreferenceColor.name_color);
				}
				if(map.containsKey("style") && !map.get("style").equals("null")){
					MemberPreferenceStyle.name = map.get("style").toString();
					tv_style.setText(""+MemberPreferenceStyle.name);
				}
				if(map.containsKey("size")&& !map.get("size").equals("null")){
					MemberPreferenceSize.name_size = map.get("size").toString();
					tv_size.setText(""+MemberPreferenceSize.name_size);
				}
				if(map.containsKey("schul")&& !map.get("schul").equals("null")){
					MemberPreferenceSchul.name_schul = map.get("schul").toString();
					tv_schul.setText(""+MemberPreferenceSchul.name_schul);
				}
				if(map.containsKey("age")&& !map.get("age").equals("null")){
					MemberPreferenceAge.name_age = map.get("age").toString();
					tv_age.setText(""+MemberPreferenceAge.name_age);
				}
				// Only the value "1" ticks the birthday-reminder box; every other number clears
				// it.
				if(map.containsKey("msg")&& !map.get("msg").equals("null")){
					if(Integer.valueOf(map.get("msg")) == 1) {
						cb.setChecked(true);
					} else {
						cb.setChecked(false);
					}
				}
				// Copied to the static post so that onResume can put it into et_post after this
				// method has run.
				post = map.get("post").toString();
			}
		}
	}

	/**
	 * Resolves the member's row id from the card number; if several rows match, the last one read
	 * wins.
	 */
	private void searchId(String cardNumber) {
		String sql = " select  * from  DT_MerchantMember where mm_cardno= '" + cardNumber.replace("'", "''") + "' ";
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("mm_id") != -1) {
				id = cursor.getInt(cursor.getColumnIndex("mm_id"));
				Log.d("sssss" ,""+id);
			}
		}
		if(cursor!=null){
			cursor.close();
		}
	}



	private void initView() {
		// 重置偏好数据
		time = "";
		// Static preference fields outlive this activity, so they are cleared first; otherwise
		// values from the previously edited member would show in onResume and go into getRemark.
		post = null;
		MemberPreferenceAge.name_age = "";
		MemberPreferenceColor.name_color = "";
		MemberPreferenceSchul.name_schul = "";
		MemberPreferenceSize.name_size = "";
		MemberPreferenceStyle.name = "";

		// The helper is created before any query; the loaders below use dh directly instead of
		// going through getDh.
		mContext = this;
		dh = new DatabaseHelper(mContext);

		// 偏好
		tv_style = (TextView)findViewById(R.id.member_preference_style); // 风格
		// Preference views and the checkbox are looked up before the card check because
		// getMemberDiscount, reached from getInfoByCardNumber, writes into them.
		tv_color = (TextView)findViewById(R.id.member_preference_color); // 颜色
		tv_size = (TextView)findViewById(R.id.member_preference_size); // 尺寸
		tv_schul = (TextView)findViewById(R.id.member_preference_scheul); // 周期
		tv_age = (TextView)findViewById(R.id.member_preference_age); // 年龄
		et_post = (EditText)findViewById(R.id.member_preference_post);
		cb = (CheckBox)findViewById(R.id.member_window_checked); // 是否打开生日提醒



		String cardNumber = this.getIntent().getStringExtra("cardNumber");
		Log.d("card信息" , "" + cardNumber);
		// Without a card number there is nothing to edit: the activity finishes, and the views and
		// listeners below are never set up.
		if (cardNumber == null) {
			finish();
		} else {
			// 根据卡号查询该ID

			searchId(cardNumber);
			windowTitle = (TextView) findViewById(R.id.windowTop_center);
			windowTitle.setText("编辑会员");
			windowTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xlarge));

			tv_adjustScore = (TextView) findViewById(R.id.member_update_adjust); // 调整积分
			tv_cardNumber = (TextView) findViewById(R.id.member_update_card); // 会员卡号
			ll_type = (LinearLayout) findViewById(R.id.member_update_ll_type); // 会员类型

			et_name = (EditText) findViewById(R.id.member_update_name); // 会员名称
			ll_birth = (LinearLayout) findViewById(R.id.member_update_ll_birth); // 出生日期

			et_phone = (EditText) findViewById(R.id.member_update_phone); // 会员联系电话
			ll_sex = (LinearLayout) findViewById(R.id.member_update_ll_sex); // 会员性别

			tv_score = (TextView) findViewById(R.id.member_update_score); // 可用积分
			tv_sex = (TextView) findViewById(R.id.member_update_sex); // 会员性别
			tv_recent = (TextView) findViewById(R.id.member_update_recentShopping); // 最近消费时间
			tv_birth = (TextView) findViewById(R.id.member_update_birth); // 会员生日
			tv_type = (TextView) findViewById(R.id.member_update_type); // 会员类型

			tv_consumptionFee = (TextView) findViewById(R.id.member_update_shoppingMoney); // 消费金额
			tv_startDate = (TextView) findViewById(R.id.member_update_start); // 开卡时间

			// 主窗口
			window_back = (TextView) findViewById(R.id.windowTop_back); // 返回
			window_save = (TextView) findViewById(R.id.windowTop_finish); // 保存

			window_back.setVisibility(TextView.VISIBLE);
			window_save.setVisibility(TextView.VISIBLE);

			tv_adjustScore.setClickable(true);
			ll_type.setClickable(true);
			ll_birth.setClickable(true);
			ll_sex.setClickable(true);
			window_back.setClickable(true);
			window_save.setClickable(true);

			// Each control gets its own _clicks instance; the listener holds no state and
			// dispatches on the view id.
			window_back.setOnClickListener(new _clicks());
			window_save.setOnClickListener(new _clicks());
			tv_adjustScore.setOnClickListener(new _clicks());
			ll_type.setOnClickListener(new _clicks());
			ll_birth.setOnClickListener(new _clicks());
			ll_sex.setOnClickListener(new _clicks());

			tv_cardNumber.setText(cardNumber);
			// The loaders need tv_type, tv_sex, tv_birth, et_phone, tv_score, tv_recent,
			// tv_consumptionFee and tv_startDate, so they must run after those views are found.
			getInfoByCardNumber(cardNumber);
			getRecentConsumption(cardNumber);
			getConsumptionFee(cardNumber);
			Handlecarddate(cardNumber);



			// The tab buttons and the two layouts they switch are only looked up after data
			// loading, because the loaders do not use them.
			bt_BasicInfo = (Button)(findViewById(R.id.member_update_left));  //基本信息
			bt_Preference = (Button)(findViewById(R.id.member_update_right)); // 资料偏好

            bt_BasicInfo.setOnClickListener(new _clicks());
            bt_Preference.setOnClickListener(new _clicks());

			// 资料偏好
			ll_style = (LinearLayout) findViewById(R.id.member_preference_ll_style); // 风格
			ll_color = (LinearLayout)findViewById(R.id.member_prefence_ll_color); // 颜色
			ll_size = (LinearLayout)findViewById(R.id.member_preference_ll_size); // 尺寸
			ll_schul = (LinearLayout)findViewById(R.id.member_preference_ll_scheul); // 周期
			ll_age = (LinearLayout)findViewById(R.id.member_preference_ll_age); // 年龄
			ll_style.setClickable(true);
			ll_color.setClickable(true);
			ll_size.setClickable(true);
			ll_schul.setClickable(true);
			ll_age.setClickable(true);
			ll_style.setOnClickListener(new _clicks());
			ll_color.setOnClickListener(new _clicks());
			ll_size.setOnClickListener(new _clicks());
			ll_schul.setOnClickListener(new _clicks());
			ll_age.setOnClickListener(new _clicks());

			// 两个布局
            ll_basicInfo = (LinearLayout)findViewById(R.id.member_update_basicinfo);
            ll_preference = (LinearLayout)findViewById(R.id.member_update_preference);


		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 3 comes from the type picker and 5 from a date screen; both are accepted
		// whatever the request code. An empty extras bundle returns early, and that return also
		// skips the score check below.
		if (resultCode == 3) {
			if (data.getExtras().isEmpty()) {
				return;
			}
			type = data.getExtras().getInt("style");
			Log.d("amwia ",""+data.getStringExtra("name"));
			tv_type.setText(data.getStringExtra("name"));

		}
		if (resultCode == 5) {
			if (data.getExtras().isEmpty()) {
				return;
			}
			time = data.getExtras().getString("time");
			tv_birth.setText(time);

		}
		// A returned adjustment is only held in fields here; nothing is written until saveToDB
		// runs after the backend accepts the save.
		if (requestCode == Result && resultCode == 789) {
			integralFlag = true;
			Log.d("返回来的1", ""+data.getIntExtra("update", 0));
			Log.d("返回来的2", ""+data.getStringExtra("note").toString());
			updateDate = data.getIntExtra("update", 0);
			note = data.getStringExtra("note").toString();
			flagNumber = data.getBooleanExtra("flag", false);
			Log.d("返回来的3", flagNumber+"");
			updateNew = data.getIntExtra("newNumber", 0);
			Log.d("返回来的4", updateNew+"");
			Log.d("ssss", updateDate+"");
			tv_score.setText(String.valueOf(updateDate));

		}

	}

	@Override
	protected  void onResume() {
		super.onResume();
		// 从偏好选择页面返回时刷新显示
		if (!MemberPreferenceStyle.name.equals("")) {
			tv_style.setText(""+MemberPreferenceStyle.name);
		}
		if (!MemberPreferenceColor.name_color.equals("")) {
			tv_color.setText(""+MemberPreferenceColor.name_color);
		}
		if (!MemberPreferenceSize.name_size.equals("")) {
			tv_size.setText(""+MemberPreferenceSize.name_size);
		}
		if (!MemberPreferenceAge.name_age.equals("")) {
			tv_age.setText(""+MemberPreferenceAge.name_age);
		}
		if (!MemberPreferenceSchul.name_schul.equals("")) {
			tv_schul.setText(""+MemberPreferenceSchul.name_schul);
		}
		// The != "" test compares references, not contents.
		if (et_post != null && post != null && post != "") {
			et_post.setText(post);
		}

	}

	public void updates() {
		// Builds one DT_IntegralWater row for the pending score adjustment, using the shared
		// getAddtime timestamp as both the valid time and the add time.
		ContentValues values = new ContentValues();
		values.put("iw_merchantid", UserAuth.getLoginInfo().getInt("merchantid"));
		values.put("iw_storeid", UserAuth.getLoginInfo().getInt("storeid"));
		values.put("iw_orderid", "");
		values.put("iw_validtime", getAddtime());
		values.put("iw_addtime", getAddtime());
		values.put("iw_cardno", tv_cardNumber.getText().toString());
		values.put("iw_integral", updateNew);
		values.put("iw_accumulation", updateDate);
		values.put("iw_remark", note);
		// Water type 4 is written for an increase and 5 for a deduction, as flagged by the
		// adjustment screen.
		if (!flagNumber) {
			System.out.println("加");
			values.put("iw_watertype", 4);
		} else {
			System.out.println("减");
			values.put("iw_watertype", 5);
		}
		// The transaction begun here is ended in saveToDB and committed only when both the member
		// update and this insert report success.
		getDh().getDb().beginTransaction();
		flags = getDh().insert("DT_IntegralWater", values);
		Log.d("流水表中是否写入", flags+"");
	}

	private void showTips(String mesg) {
		new LSToast(mContext, mesg, 0);
	}

	// 判断输入值是否完整，为空则提示并返回
	private void ValidValue() {
		// Checks the six required fields in order and stops at the first empty one. For example,
		// with the card and type filled in but the name empty, the tip 会员名称不能为空 is shown and flag
		// becomes true. A non-empty phone is also checked by ValidData.validMobile.
		flag = false;
		link = new LinkedHashMap<Object, Integer>();
		link.put(0, tv_cardNumber.getText().toString().trim().length()); // 卡号
		link.put(1, tv_type.getText().toString().trim().length()); // 会员类型
		link.put(2, et_name.getText().toString().trim().length()); // 会员名称
		link.put(3, tv_birth.getText().toString().trim().length()); // 出生日期
		link.put(4, et_phone.getText().toString().trim().length()); // 联系电话
		link.put(5, tv_sex.getText().toString().trim().length()); // 性别

		// The map is filled just above, so its size is 6 and the loop covers keys 0 to 5.
		if (link.size() > 0) {
			for (int i = 0; i < link.size(); i++) {
				link.get(i);
				if (link.get(i) <= 0) {
					switch (i) {
					case 0:
						showTips("请点击获取按钮,获取会员卡号");
						flag = true;
						return;

					case 1:
						showTips("请输入类型");
						flag = true;
						return;
					case 2:
						showTips("会员名称不能为空");
						flag = true;
						return;
					case 3:
						showTips("请输入生日");
						flag = true;
						return;
					case 4:
						showTips("请输入正确的手机号码");
						flag = true;
						return;
					case 5:
						showTips("请输入性别");
						flag = true;
						return;
					default:
						return;
					}
				} else {
					// A bad phone number sets flag and shows the tip, but the loop goes on to
					// check sex; an empty sex field then returns with flag still true.
					if (i == 4) { // 手机位数特别处理
						if (link.get(4) > 0) {
							if (ValidData.validMobile(et_phone.getText()
									.toString().trim())) {
								flag = false;
							} else {
								showToast("请输入正确的手机号码");
								flag = true;
							}
						}
					}
				}
			}
		}
	}

	// 保存到数据库
	private void saveToDB() {
		// Called only from mHandler after the backend accepts the change. It writes the form to
		// the member's row by id, then adds the score water row when an adjustment is pending.
		ContentValues values = new ContentValues();

		values.put("mm_member", et_name.getText()
				.toString());
		values.put("mm_mobile", et_phone.getText()
				.toString());
		// Integer.valueOf throws if tv_score holds anything but an integer; onActivityResult and
		// setTextView only put numbers there.
		values.put("mm_totalscore", Integer
		        .valueOf(tv_score.getText().toString()));
		Log.d("林" , ""+Integer
				.valueOf(tv_score.getText().toString()));
		if (!flagNumber) {
			values.put("mm_totalscore", Integer
					.valueOf(tv_score.getText().toString()));
			Log.d("林2" , ""+Integer
					.valueOf(tv_score.getText().toString()));
		}
		values.put("mm_validscore", Integer
		        .valueOf(tv_score.getText().toString()));
		// Picker index 0, 1 or 2 is stored as level 1, 2 or 3, the levels that setTextView reads
		// back.
		if (type == 0) {
			values.put("mm_level", 1);
		} else if (type == 1) {
			values.put("mm_level", 2);
		} else if (type == 2) {
			values.put("mm_level", 3);
		}
		values.put("mm_contact", et_name.getText()
		        .toString());
		if (tv_sex.getText().toString().equals("女")) {
			values.put("mm_sex", 1);
		} else {
			values.put("mm_sex", 0);
		}
		values.put("mm_phone", et_phone.getText()
		        .toString());
		values.put("mm_email", "");
		values.put("mm_zipcode", "");
		values.put("mm_address", "");

		values.put("mm_idtype", 0);
		values.put("mm_idno", "");

		// Turns the displayed date into yyyy-MM-dd by position: "1990年05月12日" gives 1990, 05 and
		// 12, which become "1990-05-12". The text must be at least 10 characters long, as
		// onDateSet's zero padding makes it.
		String bir = tv_birth.getText().toString().trim();
		// yyyy年mm月dd日
		bir = bir.substring(0, 4) + "-" + bir.substring(5, 7) + "-"
				+ bir.substring(8, 10);
		values.put("mm_birthday", bir);
		Log.d("生日" ,bir);
		if(cb.isChecked()){
		}
		values.put("mm_remark",getRemark());
		// 根据ID进行修改
		String[] whereArgs = { String.valueOf(id) };
		Log.d("Values" , values.toString());
		// The member update is issued before updates() begins its transaction.
		boolean b = getDh().update("DT_MerchantMember",
				values, "mm_id=?", whereArgs);
		Log.d("bb",""+b);
		if (integralFlag) {
			updates();
		}

		// Failure is reported only when both the update and the water insert returned false.
		// Otherwise the save counts as a success, and the transaction is committed only when both
		// succeeded.
		if (!b && !flags) {
			if (integralFlag) {
				getDh().getDb().endTransaction();
			}
			showTips("修改会员失败!");
			finish();
			return;
		} else {
			if (flags == true && b == true) {
				getDh().getDb().setTransactionSuccessful();
				getDh().getDb().endTransaction();
				Log.d("yes" , "s");
			} else if (integralFlag) {
				getDh().getDb().endTransaction();
			}
			showTips("修改会员成功!");
			Intent intent = new Intent();
			intent.putExtra("result", true);
			setResult(RESULT_OK, intent);

			finish();
			return;
		}
	}

	// 获取当前时间
	public String getAddtime() {
		// Function.getDateTime(0, null) is computed once per activity and reused by every later
		// call.
		if (addtime == null)
			addtime = Function.getDateTime(0, null);
		Log.d("时间林",addtime);

		return addtime;
	}

	// 获取生日时间
	public String getBir() {
		if (bir == null) {
			// yyyy年mm月dd日
			bir = tv_birth.getText().toString().trim();
			// Cached on the first call of each save, so SendEdit and any later caller get the same birthday
			// even if the view changes afterwards.
			bir = bir.substring(0, 4) + "-" + bir.substring(5, 7) + "-"
					+ bir.substring(8, 10);
		}
		return bir;
	}

	public String getRemark() {
		// Built once per save and cached, so the remark sent by SendEdit and the one stored by saveToDB are
		// the same string. Each row is [index, key, value], and getMemberDiscount reads index 1 as
		// the key and index 2 as the value.
		if (items == null) {
			Log.d("这是style" , MemberPreferenceStyle.name);
			items  ="[[\"1\",\"style\",\""+MemberPreferenceStyle.name +"\"],";
			Log.d("这是color" , MemberPreferenceColor.name_color);
			items +="[\"2\",\"color\",\""+MemberPreferenceColor.name_color +"\"],";
			Log.d("这是size" , MemberPreferenceSize.name_size);
			items +="[\"3\",\"size\",\""+MemberPreferenceSize.name_size +"\"],";
			Log.d("这是周期", MemberPreferenceSchul.name_schul);
			items +="[\"4\",\"schul\",\""+MemberPreferenceSchul.name_schul +"\"],";
			Log.d("这是年龄范围" , MemberPreferenceAge.name_age);
			items +="[\"5\",\"age\",\""+MemberPreferenceAge.name_age +"\"],";
			int msg = 0;
			if (cb.isChecked()) {
				msg = 1;
			}
			items +="[\"6\",\"post\",\""+escapeJson(et_post.getText().toString().trim()) +"\"],"+"[\"7\",\"msg\",\""+msg+"\"]]";

		}
		Log.d("偏好" , items);
		return items;
	}

	/**
	 * Escapes backslashes before quotes, so a typed " becomes \" and is not doubled again; this
	 * keeps the post text inside the JSON string that getRemark builds.
	 */
	private String escapeJson(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Clears the cached birthday and remark before each attempt so that they reflect the current
	 * form, then shows the loading dialog and hands the backend call to SendEdit.
	 */
	private void captureAllValues() {
		ValidValue();
		if (!flag) {// 全部完成才向数据库添加
			bir = null;
			items = null;
			shareLoginReturn();
			new SendEdit().start();
		}
	}

	/**
	 * 判断手机号码在数据库中是否已经存在
	 */
	private boolean phoneIsExist() {
		// Returns true when another member already has this mobile number. A number equal to
		// MemberManager.MEMBER_PHONE skips the query once, and that field is cleared here so the
		// next save does query.
		boolean flag = false;
		if (MemberManager.MEMBER_PHONE.equals(et_phone.getText().toString())) {
			MemberManager.MEMBER_PHONE = "";
			flag = false;
		} else {
			// mm_id <> id leaves the member being edited out, so saving an unchanged phone number
			// does not count as a duplicate.
			String sql = " select count(*)   as totals from DT_MerchantMember where mm_mobile = '"
					+ et_phone.getText().toString().replace("'", "''") + "' and mm_id <> " + id;
			// A separate helper is opened and fully closed here, so the activity's dh stays open.
			DatabaseHelper dh = new DatabaseHelper(mContext);
			Cursor cursor = dh.Select(sql);
			int totals = 0;
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("totals") != -1) {
					totals = cursor.getInt(cursor.getColumnIndex("totals"));
				}
			}
			cursor.close();
			if (dh != null) {
				dh.getDb().close();
				dh.close();
			}
			if (totals > 0)
				flag = true;
			else
				flag = false;

		}
		return flag;
	}

	private void getRecentConsumption(String cardNumber) { // 根据卡号查找最近消费

		// Takes the single order with state 200 that has the highest so_id; tv_recent shows its
		// so_paytime, or "" when that is null. With no such order the view keeps its layout text.
		String sql = " select *  from DT_ProductSellOrder where so_member ='"
				+ cardNumber.replace("'", "''") + "' and so_state=200  order by so_id desc limit 1";
		Cursor cursor = dh.Select(sql);

		parseConsumption(cursor);

	}

	private void getConsumptionFee(String cardNumber) { // 根据卡号查找消费金额
		// Sums so_paidprice over all of the card's orders, whatever their state. With no orders,
		// group by returns no row and the view is left as it is.
		String sql = "select sum(so_paidprice) as total from DT_ProductSellOrder  where so_member = '"
				+ cardNumber.replace("'", "''") + "' group by so_member";
		Cursor cursor = dh.Select(sql);
		parseConsumptionFee(cursor);
	}

	/**
	 * Shows mm_addtime as the card start date; with duplicate rows the last one read wins.
	 */
	private void Handlecarddate(String cardNumber) { // 根据卡号查找开卡时间
		String sql = " select  * from DT_MerchantMember where mm_cardno = '"
				+ cardNumber.replace("'", "''") + "' ";
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("mm_addtime") != -1) {
				tv_startDate
						.setText(cursor
								.getString(cursor
										.getColumnIndex("mm_addtime")));
			}
		}
		if(cursor!=null){
			cursor.close();
		}
	}

	private void parseConsumptionFee(Cursor cursor) {

		while (cursor.moveToNext()) {
			// Example: a total of 1234.5 is shown as " ￥  1234.50".
			if (cursor.getString(cursor.getColumnIndex("total")) != null) {
				tv_consumptionFee
						.setText(" ￥  "
								+ new DecimalFormat("0.00").format(cursor
										.getDouble(cursor.getColumnIndex("total"))));
			}
		}
		if(cursor!=null){
			cursor.close();
		}
	}

	private void parseConsumption(Cursor cursor) {
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("so_paytime") != -1) {
				tv_recent
						.setText(cursor
								.getString(cursor
										.getColumnIndex("so_paytime")) == null ? ""
								: cursor.getString(cursor
										.getColumnIndex("so_paytime")));

			}
		}
		if(cursor !=null){
			cursor.close();
		}


	}

	/**
	 * One listener class for every control, dispatching on the view id. Screens that return data
	 * are started for a result; preference screens are not, and report back through static fields
	 * read in onResume.
	 */
	private class _clicks implements View.OnClickListener {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			Intent mIntent = new Intent();
			if (v.getId() == R.id.member_update_adjust) {
				// 积分调整 根据卡号修改相应信息
				if (UserAuth.getLoginInfo().getInt("usertype") == 1) {
					// Only usertype 1 can open the adjustment screen; it receives the card and
					// current score, and its answer is handled under request code Result.
					mIntent.setClass(mContext, MemberScoreManage.class);
					mIntent.putExtra("card", tv_cardNumber.getText().toString());
					mIntent.putExtra("score", tv_score.getText().toString());
					startActivityForResult(mIntent, Result);
				} else {
					showToast("调整失败，权限不够！");
				}

			} else if (v.getId() == R.id.member_update_ll_type) {
				// 会员类型
				mIntent.setClass(mContext, MemberIncreaseType.class);
				// The type picker answers with result code 3, which onActivityResult handles
				// whatever the request code is.
				startActivityForResult(mIntent, 1);
			} else if (v.getId() == R.id.member_update_ll_birth) {// 出生日期
				// The fragment class is static and writes straight to the static tv_birth, so no
				// result callback is needed.
				if (newFragment != null) {
					newFragment.dismiss();
				}
				newFragment = new DatePickerFragments();
				newFragment.show(getFragmentManager(), "StartPicker");
			} else if (v.getId() == R.id.member_update_ll_sex) {
				// 会员性别 第一次默认 是 男
				if (nv) {
					// The shown value alternates on each tap, starting with 男, no matter which sex
					// was loaded from the row.
					nv = false;
					tv_sex.setText("女");
				} else {
					tv_sex.setText("男");
					nv = true;
				}
			}
			// 返回
			else if (v.getId() == R.id.windowTop_back) {
				finish();

			} else if (v.getId() == R.id.windowTop_finish) {
				// The duplicate-phone check runs on the main thread before validation; a duplicate
				// stops the save with a toast.
				if (phoneIsExist()) {
					showToast("会员手机号已经存在!");
				} else {
					captureAllValues();
				}
			}
			//基本信息
			else if(v.getId() == R.id.member_update_left) {
				// Switches between the two tabs by swapping layout visibility and the pressed or
				// released button backgrounds.
				ll_basicInfo.setVisibility(View.VISIBLE);
				ll_preference.setVisibility(View.GONE);
				bt_BasicInfo.setBackground(getResources().getDrawable(R.drawable.basicinfo_left_down));
				bt_Preference.setBackground(getResources().getDrawable(R.drawable.basicinfo_right_up));
			} else if(v.getId() == R.id.member_update_right) { //资料偏好
				ll_basicInfo.setVisibility(View.GONE);
				ll_preference.setVisibility(View.VISIBLE);
				bt_Preference.setBackground(getResources().getDrawable(R.drawable.basicinfo_right_down));
                bt_BasicInfo.setBackground(getResources().getDrawable(R.drawable.basicinfo_left_up));
			}
			//风格
			else if(v.getId() == R.id.member_preference_ll_style) {
				// Each preference screen is started without a result; its choice comes back
				// through the matching static field, which onResume reads.
				mIntent.setClass(mContext, MemberPreferenceStyle.class);
				startActivity(mIntent);
			} else if(v.getId() == R.id.member_prefence_ll_color) {
				mIntent.setClass(mContext, MemberPreferenceColor.class);
				startActivity(mIntent);
			} else if(v.getId() == R.id.member_preference_ll_size) {
				mIntent.setClass(mContext, MemberPreferenceSize.class);
				startActivity(mIntent);
			} else if(v.getId() == R.id.member_preference_ll_scheul) {
				mIntent.setClass(mContext, MemberPreferenceSchul.class);
				startActivity(mIntent);
			} else if(v.getId() == R.id.member_preference_ll_age) { // 年龄
				mIntent.setClass(mContext, MemberPreferenceAge.class);
				startActivity(mIntent);
			}

		}


	}

	/**
	 * Birthday picker dialog that opens on today's date and writes the chosen date into the static
	 * tv_birth in the 年月日 form that saveToDB and getBir slice by position.
	 */
	public static class DatePickerFragments extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the current date as the default date in the picker
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months start at 0, so one is added, and both month and day are padded to
			// two digits. For example, 2001, month 2, day 5 becomes "2001年03月05日".
			int i = month + 1;
			if (tv_birth != null) {
				String t = year + "年" + (i < 10 ? "0" : "") + i + "月"
						+ (day < 10 ? "0" : "") + day + "日";
				tv_birth.setText(t);
			}
		}

	}

	// 点击空白处隐藏软键盘
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a touch that reaches the activity itself, such as one on empty space, arrives here,
		// and it closes the keyboard of the focused view.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(MemberUpdate.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}


	@Override
	protected void onDestroy() {

		// Marked before cleanup so that a late shareLoginReturn does not show a dialog.
		isDestroy = true;

		if(dh != null) {
			getDh().close();
			dh = null;
		}
		super.onDestroy();

	}

	/**
	 * Worker thread that sends the edited member to the backend's "editShopMemb" call as a signed
	 * GET request. It then posts the outcome to mHandler, with arg1 2 for accepted and 1 for
	 * failed, and the backend message in obj.
	 */
	public class SendEdit extends Thread{ //修改会员信息
		@Override
		public void run() {
			super.run();
			// Prepares a Looper for this worker thread; loop() is never called.
			Looper.prepare();

			Map<String, Object> map = new HashMap<String, Object>();
			map.put("MM_MERCHANTID",
					String.valueOf(UserAuth.getLoginInfo().getInt("merchantid")));
			map.put("MM_STOREID", UserAuth.getLoginInfo().getInt("storeid"));
			map.put("MM_OPERUSER", UserAuth.getLoginInfo().getString("user"));
			map.put("MM_MEMBER", et_name.getText().toString());
			map.put("MM_CONTACT", et_name.getText().toString());
			map.put("MM_CARDNO", tv_cardNumber.getText().toString().trim());
			if(tv_sex.getText().toString().equals("女")) {
				map.put("MM_SEX", 1);
			}
			else {
				map.put("MM_SEX", 0);
			}
			map.put("MM_MOBILE", et_phone.getText().toString());
			map.put("MM_BIRTHDAY", getBir());
			// With no type picked (-1) no level is sent, so the backend keeps it as saveToDB does.
			if (type == 0) {
				map.put("MM_LEVEL", 1);
			} else if (type == 1) {
				map.put("MM_LEVEL", 2);
			} else if (type == 2) {
				map.put("MM_LEVEL", 3);
			}
			// The score is sent as text; MM_VALIDSCORE is left out when the adjustment was a
			// deduction.
			map.put("MM_TOTALSCORE", tv_score.getText().toString());
			if (!flagNumber) {
				map.put("MM_VALIDSCORE", tv_score.getText().toString());
			}
			// Double quotes in the remark JSON are turned into single quotes for the request,
			// while saveToDB stores the original double-quoted form locally.
			map.put("MM_REMARK", getRemark().replace("\"","'"));
			if(cb.isChecked()){
				map.put("MM_HAPPYBIRTHDAY_TIPS",1);
			}
			else{
				map.put("MM_HAPPYBIRTHDAY_TIPS",0);
			}

			String http = Function.getHttpGetUrl("editShopMemb",
					Function.getP(map), Function.getSign("editShopMemb", map));

			// result[0] equal to 0 is treated as a failed request, whatever the body says;
			// otherwise result[1] is parsed and a state of 1 means accepted.
			result = HttpConnect.httpClientGet(http);
			Log.d("这是什么？",	Arrays.toString(result));
			Bundle b = JsonParser.parseHttpRes(result[1]);
			Log.d("b b b b b ", ""+b);
			Message msg = mHandler.obtainMessage();
			msg.obj = b.getString("mesg");
			if(Integer.valueOf(result[0]) == 0) {
				msg.arg1 = 1;
			} else {
				if(b.getInt("state") == 1) {
					msg.arg1 = 2;
					Log.d("成功" , "后台返回成功");
				    Log.d("发后台的数据" , map.toString());
				}
				else {
					msg.arg1 = 1;
					Log.d("发后台的数据2" , map.toString());
					Log.d("成功2" , "后台返回成功2");
				}
			}
			mHandler.sendMessage(msg);
		}
	}

    /**
     * Created when the activity is built on the main thread, so handleMessage runs there and may
     * touch views. The local save happens only after the backend accepts the change; on failure
     * the backend message is shown and nothing is written.
     */
    private Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		super.handleMessage(msg);
    		if(msg.arg1 == 2) {
    			saveToDB();
    			removeLoading();
    		} else {
    			showToast((String) msg.obj);
    			removeLoading();
    		}
    	}
    };

}
