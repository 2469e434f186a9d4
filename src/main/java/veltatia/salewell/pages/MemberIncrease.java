/*
 * Collects a new shop member's details on two switchable panels, basic info and preferences, and
 * on save validates them and sends them to the server from a background thread. When the server
 * reports success, it stores the same member in the local DT_MerchantMember table. The save path
 * runs ValidValue, a local duplicate-phone check, then SendAdd, which posts its outcome to
 * mHandler, whose main-thread handleMessage calls saveToDB. The request and the local row share
 * values cached by getRemark, getBir and getAddtime. Preference choices come back through static
 * name fields of the preference pages, which are reset here on create and read in onResume.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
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

@SuppressLint("ValidFragment")
public class MemberIncrease extends Activity implements CloseInputKey{
	
	//基本信息界面控件定义
	private Button bt_BasicInfo;
	private Button bt_Preference ;
	private LinearLayout ll_basicInfo;//基本资料
	private LinearLayout ll_preference;//客户偏好
	private TextView tv_captureCardNumber;// 获取会员卡号
	private  EditText tv_name;// 会员姓名
	private  TextView tv_sex;// 性别
	private  TextView tv_cardNumber;
	private  TextView tv_type;// 会员类型
	/**
	 * Static so that the static DatePickerFragments can write the picked date into it; it holds
	 * text like 1990年05月06日, the layout that getBir and saveToDB slice by position.
	 */
	private  static TextView tv_birth;//会员生日
	private  EditText et_phone;//手机
	private TextView window_back;//返回
	private TextView window_save;//保存
	private TextView window_title;//标题
	private CheckBox cb;
	//客户偏好界面控件定义
	private TextView tv_style;// 款式
	private TextView tv_color;//颜色
	private TextView tv_size;//尺寸
	private TextView tv_schul;//季节
	private TextView tv_age;//年龄
	private EditText et_post;//未来想要邮编
	
	private LinearLayout ll_style;
	private LinearLayout ll_color; 
	private LinearLayout ll_size; 
	private LinearLayout ll_schul;
	private LinearLayout ll_age; 
	/**
	 * False shows 男; each tap on ll_sex flips the flag and the label together.
	 */
	private boolean nv = false; // 默认为男.用于会员添加中，性别切换
	private TextView title;//标题
	private LinearLayout ll_sex;//点击切换性别
	private LinearLayout ll_type;//本部跳转到选择会员类型
	private LinearLayout ll_date;//本部跳转到选择会员生日
	private InputMethodManager imm;
	/**
	 * Set from the type picker's style extra and -1 until one is chosen; -1 or 0 map to level 1, 1
	 * to level 2 and 2 to level 3.
	 */
	private int type = -1; // 标识选择的会员类型
	private DatePickerFragments newFragment = null;// 会员信息输入，用到的日期选择对象
	/**
	 * Filled by SendAdd: index 0 is compared with 0 as a status and index 1 is parsed as the
	 * response body.
	 */
	private String[] result;// 后台数据返回值
	/**
	 * item and bir are caches that the save click sets to null so each attempt rebuilds them,
	 * while addtime is never reset, so every attempt in this activity reuses the first timestamp.
	 */
	private String item = null;// 格式化后的偏好信息
	private String bir = null;// 格式化后的时间
	private String addtime = null;// 添加时间
	private Context mContext;
	//自定义的吐司信息
	private LSToast mToast;
	/**
	 * Set in onDestroy so shareLoginReturn no longer opens the loading window.
	 */
	private boolean isDestroy = false;
		private Loading mLoading = null;
		/**
		 * Created on the main thread during construction, so handleMessage runs there and may
		 * touch views. arg1 2 means result[0] was not 0 and the server state was 1; anything else
		 * shows the server's mesg text. The loading window is removed on both paths.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.arg1 == 2) {// 后台返回成功标志
					// The local insert happens only after the server accepted the member, so a
					// rejected request leaves the table unchanged.
					saveToDB();
					//隐藏加载窗口
					removeLoading();
				} else {
					showToast((String) msg.obj);
					//隐藏加载窗口
					removeLoading();
				}
			}
		};
	
		//生日选择返回的时间
		private String time = "";
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.member_increase);
			mContext = this;
			// Both panels must be bound before onResume runs, since it writes to the preference
			// text views.
			initViewBasicInfo();
			initViewPreference();
			// Used by onTouchEvent to hide the soft keyboard.
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		// 基本信息界面初始化
		@SuppressWarnings("deprecation")
		private void initViewBasicInfo() {

			title = (TextView) findViewById(R.id.windowTop_center);
			title.setText("新增会员");
			// getDimension returns pixels, hence the pixel unit here.
			title.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(
					R.dimen.text_size_xlarge));

			tv_cardNumber = (TextView) findViewById(R.id.member_add_card);
			tv_type = (TextView) findViewById(R.id.member_add_type);
			tv_name  = (EditText) findViewById(R.id.member_add_name);
			tv_birth = (TextView) findViewById(R.id.member_add_birth);
			tv_sex = (TextView) findViewById(R.id.member_add_sex);
			// Matches nv's default of false.
			tv_sex.setText("男");
			et_phone = (EditText) findViewById(R.id.member_add_phone);
			cb =  (CheckBox)findViewById(R.id.member_window_checked);
			tv_captureCardNumber = (TextView) findViewById(R.id.member_add_get);
			tv_captureCardNumber.setClickable(true);
			// Every listener is a new _clicks; they share no state, and onClick dispatches on the
			// view id.
			tv_captureCardNumber.setOnClickListener(new _clicks());

			bt_BasicInfo = (Button) findViewById(R.id.member_add_left);
			bt_Preference = (Button) findViewById(R.id.member_add_right);
			bt_BasicInfo.setOnClickListener(new _clicks());
			bt_Preference.setOnClickListener(new _clicks());

			ll_basicInfo = (LinearLayout) findViewById(R.id.member_add_basicinfo);
			ll_preference = (LinearLayout) findViewById(R.id.member_add_preference);
			
			ll_sex = (LinearLayout) findViewById(R.id.member_add_ll_sex);
			ll_sex.setClickable(true);
			
			ll_basicInfo.setClickable(true);
			ll_preference.setClickable(true);
			
			ll_basicInfo.setOnClickListener(new _clicks());
			ll_sex.setOnClickListener(new _clicks());
			ll_preference.setOnClickListener(new _clicks());
			
			ll_type = (LinearLayout) findViewById(R.id.member_add_ll_type);
			ll_date = (LinearLayout) findViewById(R.id.member_add_ll_birth);
			ll_date.setClickable(true);
			ll_type.setClickable(true);
			
			ll_type.setOnClickListener(new _clicks());
			ll_date.setOnClickListener(new _clicks());

			window_back = (TextView) findViewById(R.id.windowTop_back);
			window_back.setVisibility(View.VISIBLE);
			window_save = (TextView) findViewById(R.id.windowTop_finish);
			window_save.setVisibility(View.VISIBLE);
			window_back.setClickable(true);
			window_save.setClickable(true);
			
			window_back.setOnClickListener(new _clicks());
			window_save.setOnClickListener(new _clicks());
			
			
		
        }
		//界面跳转回来，赋值操作
		protected void onResume() {
			super.onResume();
			
			// Also runs on first start, right after initViewPreference has reset all five names to
			// empty, so nothing is copied then; after a preference page returns, its chosen name
			// replaces the label.
			if (!MemberPreferenceStyle.name.equals(""))
			{
				tv_style.setText("" + MemberPreferenceStyle.name);
			}
			if (!MemberPreferenceColor.name_color.equals(""))// 显示跳转过来的颜色
			{
				tv_color.setText("" + MemberPreferenceColor.name_color);
			}
			if (!MemberPreferenceSize.name_size.equals(""))// 显示跳转过来的尺寸
			{
				tv_size.setText("" + MemberPreferenceSize.name_size);
			}
			if (!MemberPreferenceAge.name_age.equals(""))// 显示跳转过来的年龄
			{
				tv_age.setText("" + MemberPreferenceAge.name_age);
			}
			if (!MemberPreferenceSchul.name_schul.equals(""))// 显示跳转过来的季节
			{
				tv_schul.setText("" + MemberPreferenceSchul.name_schul);
			}
		}
		// 保存是，验证信息
		public LinkedHashMap<Object, Integer> link = null;
		/**
		 * link maps field index 0 to 5 (card, type, name, birthday, phone, sex) to trimmed text
		 * length and is rebuilt on each call. The first empty field in index order gets one toast,
		 * sets flag true and ends the check; with card and name both empty, only the card prompt
		 * appears. flag becomes false only in the phone branch, which needs a valid mobile.
		 */
		private void ValidValue() {
			link = new LinkedHashMap<Object, Integer>();
			// The int keys are boxed to Integer, so link.get(i) below finds them; insertion order
			// is the check order.
			link.put(0, tv_cardNumber.getText().toString().trim().length());
			link.put(1, tv_type.getText().toString().trim().length());
			link.put(2, tv_name.getText().toString().trim().length());
			link.put(3, tv_birth.getText().toString().trim().length());
			link.put(4, et_phone.getText().toString().trim().length());
			link.put(5, tv_sex.getText().toString().trim().length());
			if (link.size() > 0) {
				for (int i = 0; i < link.size(); i++) {
					link.get(i);
					if (link.get(i) <= 0) {
						switch (i) {
						case 0:
							showToast("请点击获取会员卡号");
							flag = true;
							return;
						case 1:
							showToast("请选择会员类型");
							flag = true;
							return;
						case 2:
							showToast("请输入会员姓名");
							flag = true;
							return;
						case 3:
							showToast("请选择生日");
							flag = true;
							return;
						case 4:
							showToast("请输入手机号码");
							flag = true;
							return;
						case 5:
							showToast("请选择性别");
							flag = true;
							return;
						}
					}
					// Reached only once the phone field is non-empty; ValidData.validMobile
					// decides the format, and a failure shows a toast while sex is still checked
					// afterwards.
					if (i == 4 && link.get(4) > 0) {
						if (ValidData.validMobile(et_phone.getText().toString().trim())) {
							flag = false;
						} else {
							showToast("请输入正确的手机号码");
							flag = true;
						}
					}

				}
			}
			
		}
//=============客户偏好部分的操作===================================================
		// 偏好操作初始化
		private void initViewPreference() {
			tv_style = (TextView) findViewById(R.id.member_preference_style);
			tv_color = (TextView) findViewById(R.id.member_preference_color);
			tv_size = (TextView) findViewById(R.id.member_preference_size);
			tv_schul = (TextView) findViewById(R.id.member_preference_scheul);
			tv_age = (TextView) findViewById(R.id.member_preference_age);
			et_post = (EditText) findViewById(R.id.member_preference_post);

			ll_style = (LinearLayout) findViewById(R.id.member_preference_ll_style);
			ll_color = (LinearLayout) findViewById(R.id.member_prefence_ll_color);
			ll_size = (LinearLayout) findViewById(R.id.member_preference_ll_size);
			ll_schul = (LinearLayout) findViewById(R.id.member_preference_ll_scheul);
			ll_age = (LinearLayout) findViewById(R.id.member_preference_ll_age);

			ll_style.setOnClickListener(new _clicks());
			ll_color.setOnClickListener(new _clicks());
			ll_size.setOnClickListener(new _clicks());
			ll_schul.setOnClickListener(new _clicks());
			ll_age.setOnClickListener(new _clicks());
			
			// Clears names left from an earlier visit, so a new member starts with no preferences
			// and getRemark writes empty values.
			MemberPreferenceAge.name_age = "";
			MemberPreferenceColor.name_color = "";
			MemberPreferenceSchul.name_schul = "";
			MemberPreferenceSize.name_size = "";
			MemberPreferenceStyle.name = "";
			
			
		}
		//界面跳转之后，返回数据
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Result code 3 comes from the type picker with the style and name extras; code 5
			// carries a time string for the birthday. An empty extras bundle leaves the fields
			// unchanged.
			if (resultCode == 3) {
				if (data.getExtras().isEmpty()) {
					return;
				}
				type = data.getExtras().getInt("style");
				Log.d("amwia ", type + "");
				tv_type.setText(data.getStringExtra("name"));
			}
			if (resultCode == 5) {
				if (data.getExtras().isEmpty()) {
					return;
				}
				time = data.getExtras().getString("time");
				tv_birth.setText(time);
			}
		}

		/**
		 * Built once per save attempt and cached, so the request and the stored row match. Each entry is
		 * [index, key, value]; with style "A" and the box unchecked it reads
		 * [["1","style","A"],...,["6","post","<post>"],["7","msg","0"]]. Entry 7 is 1 when cb is
		 * checked.
		 */
		public String getRemark() {
			if (item == null) {
				item = "[[\"1\",\"style\",\"";
				item += MemberPreferenceStyle.name + "\"],";
				item += "[\"2\",\"color\",\"";
				item += MemberPreferenceColor.name_color + "\"],";
				item += "[\"3\",\"size\",\"";
				item += MemberPreferenceSize.name_size + "\"],";
				item += "[\"4\",\"schul\",\"";
				item += MemberPreferenceSchul.name_schul + "\"],";
				item += "[\"5\",\"age\",\"";
				item += MemberPreferenceAge.name_age + "\"],";
				int i = 0;
				if (cb.isChecked()) {
					i = 1;
				}
				// Backslashes are doubled before quotes are escaped so the added backslashes are
				// not doubled again; a post of a"b becomes a\"b inside the text. Entry 7 holds the
				// checkbox as 0 or 1.
				item += "[\"6\",\"post\",\"" + et_post.getText().toString().trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\"],[\"7\",\"msg\",\""+i+"\"]]";
			}
			Log.d("偏好",item);
			return item;
		}
		//数据库中查询是否有改手机号
		private boolean phoneIsExists() {
			// Single quotes in the phone are doubled, the SQL way of quoting them, so a phone like
			// 1'2 still forms one string literal.
			String sql = " select count(*)   as totals from "
					+ "DT_MerchantMember" + " where " + "mm_mobile" + " = '"
					+ et_phone.getText().toString().replace("'", "''") + "' ";
			DatabaseHelper dh = new DatabaseHelper(mContext);
			Cursor cursor = dh.Select(sql);
			int i = 0;
			// count(*) yields one row and the loop keeps its totals value; no row or a missing
			// column leaves i at 0 and reports no match.
			while (cursor.moveToNext()) {
				if (cursor.getColumnIndex("totals") != -1) {
					i = cursor.getInt(cursor.getColumnIndex("totals"));
				}
			}
			cursor.close();
			if (dh != null) {
				// Both the database handle and the helper are closed here because this helper is
				// local to the call.
				dh.getDb().close();
				dh.close();
			}
			return i > 0 ? true : false;
		}
		//添加会员保存到数据库
		private void saveToDB() {
			// Checked again because the server round trip falls between the click-time check and
			// this insert.
			if (phoneIsExists()) {
				showToast("手机号已经存在!");
			} else {
				ContentValues values = new ContentValues();
				
				values.put("mm_member", tv_name.getText().toString());

				// A phone that fails validMobile shows a toast and returns before any insert.
				if (ValidData.validMobile(et_phone.getText().toString().trim())) {
					values.put("mm_mobile", et_phone.getText().toString());
				} else {
					showToast("请输入正确的手机号码");
					return;
				}

				values.put("mm_cardno", tv_cardNumber.getText().toString());
				values.put("mm_totalscore", 0); // 累计积分为0
				values.put("mm_validscore", 0); // 有效积分为0
				values.put("mm_valid", 1);// 是有效的顾客
				values.put("mm_effective", getAddtime());// 生效时间
				values.put("mm_expiration", "0000-00-00 00:00:00");
				values.put("mm_merchantid", UserAuth.getLoginInfo().getInt(
						"merchantid")); // 商家编号
				values.put("mm_storeid",
						UserAuth.getLoginInfo().getInt("storeid")); // 分店编号
				values.put("mm_operuser", UserAuth.getLoginInfo().getString(
						"user")); // 操作员
				values.put("mm_contact", ""); // 联系人,暂时为空
				// A type outside -1 to 2 leaves mm_level out of the row.
				if (type == 0 || type == -1) {
					values.put("mm_level", 1);// : 1会员 2为VIP会员 3为贵宾
				} else if (type == 1) {
					values.put("mm_level", 2);// : 1会员 2为VIP会员 3为贵宾
				} else if (type == 2) {
					values.put("mm_level", 3);// : 1会员 2为VIP会员 3为贵宾
				}
				if (tv_sex.getText().toString().equals("女")) {
					values.put("mm_sex", 1);// 1 女 0 男
				} else {
					values.put("mm_sex", 0);
				}
				values.put("mm_phone", ""); // 客服 座机
				values.put("mm_email", ""); // 客户 EMAIL
				values.put("mm_zipcode", ""); // 客户 邮编
				values.put("mm_address", ""); // 客户 住址
				values.put("mm_idtype", 0); // 证件类型 0：身份证 1：护照 2:其他证件
				values.put("mm_idno", ""); // 证件号码
				// Same slicing as getBir, but on a local copy: 1990年05月06日 gives 1990-05-06,
				// relying on a four-digit year and single-character separators.
				String bir = tv_birth.getText().toString().trim();
				bir = bir.substring(0, 4) + "-" + bir.substring(5, 7) + "-"
						+ bir.substring(8, 10);
				values.put("mm_birthday", bir);
				// getAddtime is cached, so mm_effective and mm_addtime hold the time already sent
				// as MM_EFFECTIVE; getRemark likewise returns the item already sent as MM_REMARK.
				values.put("mm_addtime", getAddtime());
				values.put("mm_remark", getRemark());
				// Kept in the field so onDestroy can close its database later.
				dh = new DatabaseHelper(mContext);
				boolean b = dh.insert("DT_MerchantMember", values);
				Log.d("张三 ", b + "");
				if (b) {
					showToast("添加会员成功!");
					// On success the basic fields are emptied, the caller receives RESULT_OK with
					// result set to true, and the activity finishes.
					clear();
					Intent intent = new Intent();
					intent.putExtra("result", true);
					setResult(RESULT_OK, intent);
					finish();
				} else {
					showToast("添加会员失败!");
				}
			}
		}

		/**
		 * Only the six basic fields are emptied; type, preferences and cached values stay as they
		 * are.
		 */
		private void clear() {
			et_phone.setText("");
			tv_birth.setText("");
			tv_cardNumber.setText("");
			tv_name.setText("");
			tv_sex.setText("");
			tv_type.setText("");
		}
		
		/**
		 * A new LSToast on each call; only the latest is kept, for onDestroy to cancel.
		 */
		private void showToast(String title) {
			mToast = new LSToast(mContext, title , 0);
		}

		// 统一处理界面上的点击事件
		private class _clicks implements View.OnClickListener {
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@SuppressLint("NewApi")
			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent();
				switch (v.getId()) {
				case R.id.member_add_left:// 基本信息
					ll_basicInfo.setVisibility(View.VISIBLE);
					ll_preference.setVisibility(View.GONE);
					// setBackground needs API 16, matching the TargetApi annotation on this
					// method.
					bt_BasicInfo.setBackground(getResources().getDrawable(
							R.drawable.basicinfo_left_down));
					bt_Preference.setBackground(getResources().getDrawable(
							R.drawable.basicinfo_right_up));
					break;
				case R.id.member_add_right:// 客户偏好
					ll_preference.setVisibility(View.VISIBLE);
					ll_basicInfo.setVisibility(View.GONE);
					bt_Preference.setBackground(getResources().getDrawable(
							R.drawable.basicinfo_right_down));
					bt_BasicInfo.setBackground(getResources().getDrawable(
							R.drawable.basicinfo_left_up));
					break;
				case R.id.member_add_get:// 获取会员卡号
					// Function.getMemNo with these arguments supplies the card number shown; a
					// later tap replaces it.
					String num = Function.getMemNo("", 25);
					tv_cardNumber.setText(num);
					break;
				case R.id.member_add_ll_type:// 会员类型
					mIntent.setClass(getApplicationContext(),
							MemberIncreaseType.class);
					// Request code 1; the chosen type returns through onActivityResult with result
					// code 3.
					startActivityForResult(mIntent, 1);
					break;

				case R.id.member_add_ll_birth:// 会员生日
					// A picker still open from an earlier tap is dismissed so only one shows.
					if (newFragment != null) {
						newFragment.dismiss();
					}
					newFragment = new DatePickerFragments();
					newFragment.show(getFragmentManager(), "StartPicker");
					break;
				case R.id.member_add_ll_sex:// 性别选择
					if (nv) {
						nv = false;
						tv_sex.setText("男");
					} else {
						tv_sex.setText("女");
						nv = true;
					}
					break;
					
				// Preference pages start without a result; each choice comes back through that
				// page's static name field, read in onResume.
				case R.id.member_preference_ll_style:// 客户偏好--款式
					mIntent.setClass(mContext,MemberPreferenceStyle.class);
					startActivity(mIntent);
					break;
				case R.id.member_prefence_ll_color:// 客户偏好--颜色
					mIntent.setClass(mContext,MemberPreferenceColor.class);
					startActivity(mIntent);
					break;
				case R.id.member_preference_ll_size:// 客户偏好--尺寸
					mIntent.setClass(mContext,MemberPreferenceSize.class);
					startActivity(mIntent);
					break;
				case R.id.member_preference_ll_scheul:// 客户偏好--季节
					mIntent.setClass(mContext,MemberPreferenceSchul.class);
					startActivity(mIntent);
					break;
				case R.id.member_preference_ll_age:// 客户偏好--年龄
					mIntent.setClass(mContext,MemberPreferenceAge.class);
					startActivity(mIntent);
					break;
				case R.id.windowTop_back:// 返回
					finish();
					break;
				case R.id.windowTop_finish:// 保存
					// ValidValue only sets flag and shows toasts; a false flag lets the save
					// continue.
					ValidValue();
					if(!flag){
						if(phoneIsExists()){
						showToast("手机号已经存在!");
					}else{
					// Clearing item and bir makes getRemark and getBir rebuild from the current
					// inputs for this attempt; addtime stays cached.
					item = null;
					bir = null;
					// The loading window opens before the thread starts, and mHandler removes it
					// when the result arrives.
					shareLoginReturn();
					new SendAdd().start();
					}
					}
					break;
				}
			}
		}
		/**
		 * 添加后台线程
		 */
		public class SendAdd extends Thread {
			/**
			 * Builds the request map from the form and sends it as an HTTP GET, built by
			 * Function.getHttpGetUrl for the addShopMemb action with a signature over the same
			 * map. It then reports to mHandler, with the server's mesg as obj.
			 */
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				super.run();
				// Gives this worker thread a Looper; loop is never started on it.
				Looper.prepare();
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("MM_MERCHANTID", UserAuth.getLoginInfo().getInt(
						"merchantid") + ""); // 商家编号
				map.put("MM_STOREID",
						UserAuth.getLoginInfo().getInt("storeid")); // 分店编号
				map.put("MM_OPERUSER", UserAuth.getLoginInfo().getString("user")); // 操作员
				map.put("MM_MEMBER", tv_name.getText().toString());
				map.put("MM_CONTACT", tv_name.getText().toString()); // 联系人
				if (tv_sex.getText().toString().equals("女")) {
					map.put("MM_SEX", 1);
				} else {
					map.put("MM_SEX", 0);
				}
				map.put("MM_MOBILE", et_phone.getText().toString());
				map.put("MM_CARDNO", tv_cardNumber.getText().toString());
				// getBir is called twice; the second call reslices 1990-05-06 at the same
				// positions and gets the same text, since the dashes sit at indexes 4 and 7.
				Log.d("转换的生日", getBir());
				map.put("MM_ADDRESS", ""); // 住址
				map.put("MM_EMAIL", ""); // EMAIL
				map.put("MM_PHONE", ""); // 座机
				map.put("MM_ZIPCODE", ""); // 邮编
				map.put("MM_IDTYPE", 0); // 证件类型 0：身份证 1：护照 2:其他证件
				map.put("MM_IDNO", ""); // 证件号码
				map.put("MM_BIRTHDAY", getBir());
				if (type == 0 || type == -1) {
					map.put("MM_LEVEL", 1);// 1会员 2为VIP会员 3为贵宾
				} else if (type == 1) {
					map.put("MM_LEVEL", 2);// 1会员 2为VIP会员 3为贵宾
				} else if (type == 2) {
					map.put("MM_LEVEL", 3);// 1会员 2为VIP会员 3为贵宾
				}
				map.put("MM_TOTALSCORE", 0);
				map.put("MM_VALIDSCORE", 0);
				map.put("MM_VALID", 1);
				map.put("MM_EFFECTIVE", getAddtime());
				map.put("MM_EXPIRATION", "0000-00-00 00:00:00");
				// Double quotes become single quotes for the request only; the local row keeps
				// getRemark's double-quoted form.
				map.put("MM_REMARK", getRemark().replace("\"", "'"));// 偏好
				// The same checkbox as entry 7 of the remark, also sent as its own field.
				if(cb.isChecked()){
					map.put("MM_HAPPYBIRTHDAY_TIPS",1);// 生日提醒
				}else{
					map.put("MM_HAPPYBIRTHDAY_TIPS",0);// 生日提醒
				}
				
				
				String presult = Function.getP(map);
				result = HttpConnect.httpClientGet(Function.getHttpGetUrl(
						"addShopMemb", presult,
						Function.getSign("addShopMemb", map)));
				Log.d("这是什么？", Arrays.toString(result));
				// result[1] is parsed even when result[0] is 0, and its mesg becomes the toast
				// text.
				Bundle b = JsonParser.parseHttpRes(result[1]);
				Log.d("b b b b b ", "" + b);
				Message msg = mHandler.obtainMessage();
				msg.obj = b.getString("mesg");
				// A result[0] of 0 counts as failure whatever the body says.
				if (Integer.valueOf(result[0]) == 0) {
					msg.arg1 = 1;
				} else if (b.getInt("state") == 1) {
					msg.arg1 = 2;

					Log.d("成功", "后台返回成功");

					Log.d("发后台的数据", map.toString());

				} else {
					msg.arg1 = 1;
					Log.d("发后台的数据2", map.toString());
					Log.d("成功2", "后台返回成功2");

				}

				mHandler.sendMessage(msg);
			}
		}
		private void removeLoading() {
			// Dismisses and forgets the current loading window; does nothing when none is open.
			if (mLoading != null && mLoading instanceof Loading) {
				mLoading.dismiss();
				mLoading = null;
			}
		}
		
		/**
		 * Skipped after onDestroy; any open window is replaced by a new one, built with the save
		 * button and the 正在新增 label.
		 */
		private void shareLoginReturn() {
			if (!isDestroy) {
				removeLoading();
				mLoading = new Loading(mContext, window_save);
				mLoading.setText("正在新增");
				mLoading.show();
			}
		}
		
		/**
		 * True means validation failed or has not run; only ValidValue's phone branch sets it to
		 * false.
		 */
		private boolean flag = true;
		/**
		 * The first call fixes the time from Function.getDateTime(0, null); later calls, including
		 * the local insert after the server reply, return the same string.
		 */
		public String getAddtime() {
			if (addtime == null) {
				addtime = Function.getDateTime(0, null);
			}
			Log.d("这是时间", addtime);
			return addtime;
		}

		/**
		 * Reads the birthday text once per attempt and returns year-month-day with dashes:
		 * 1990年05月06日 becomes 1990-05-06. The result is stored back into bir, so repeated calls
		 * reslice an already converted value.
		 */
		public String getBir() {
			if (bir == null) {
				bir = tv_birth.getText().toString().trim();
			}
			return bir = bir.substring(0, 4) + "-" + bir.substring(5, 7) + "-"
					+ bir.substring(8, 10);
		}

		// 输入会员资料部分，日期选择--按年月日进行拆分
		public static class DatePickerFragments extends DialogFragment implements
				DatePickerDialog.OnDateSetListener {

			@Override
			public Dialog onCreateDialog(Bundle savedInstanceState) {
				// The picker opens on today's date.
				final Calendar c = Calendar.getInstance();
				int year = c.get(Calendar.YEAR);
				int month = c.get(Calendar.MONTH);
				int day = c.get(Calendar.DAY_OF_MONTH);
				return new DatePickerDialog(getActivity(), this, year, month, day);
			}

			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// DatePickerDialog months are 0-based, so May arrives as 4 and becomes 5.
				month += 1;
				// Nothing is written when no activity has bound tv_birth yet.
				if (tv_birth == null)
					return;
				// Month and day are zero-padded to two digits, so with a four-digit year the text
				// has the fixed positions that getBir slices; 1990, 5, 6 gives 1990年05月06日.
				String t = year + "年"
						+ (month < 10 ? "0" : "") + month + "月"
						+ (day < 10 ? "0" : "") + day + "日";
				tv_birth.setText(t);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touches that no child view consumes reach here; on press, the soft keyboard of
				// the focused view is hidden.
				if (getCurrentFocus() != null
						&& getCurrentFocus().getWindowToken() != null) {
					imm.hideSoftInputFromWindow(getCurrentFocus()
							.getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
				break;
			}
			return super.onTouchEvent(event);
		}
		@Override
		protected void onDestroy() {
			// Set first so a late click no longer opens a loading window.
			isDestroy = true;
			// Closes the database of the helper kept by saveToDB; the helper in phoneIsExists
			// closes its own.
			if(dh != null){
				dh.getDb().close();
				dh = null;
			}
			if(mToast != null){
				mToast.cancel();
			}
			super.onDestroy();
		}
		/**
		 * Holds the helper from the last saveToDB insert until onDestroy.
		 */
		private DatabaseHelper dh = null;
	}
