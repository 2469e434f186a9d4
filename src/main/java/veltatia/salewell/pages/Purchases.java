/*
 * Runs a purchasing screen with two pager pages: one collects newly entered purchase items and
 * their photos, the other browses stored purchase batches from the local database. New items live
 * in the static list mylist, and the static lists datas, Sizeslist and Colorlist hold each item's
 * quantity, size and color data at the same index; the item editor screen, started for result from
 * here, fills them. Completing a purchase saves product-detail updates, purchase rows, warehouse
 * rows and picture rows in one transaction under the batch number from countPici, then clears the
 * lists. The history page groups rows by batch number, shows a summary, total and picture for each
 * batch, and opens a detail popup or picture viewer on tap.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.pages.lib.CustomViewPager;
import veltatia.salewell.pages.lib.ImageMemoryCache;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.OnLeftMenuListener;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.PictureInfo;

/**
 * Fragment that hosts both pages. onActivityCreated casts the activity to Main and registers this
 * instance, so leaving the screen with unsaved items passes through OnFrgmentDestroy first.
 */
@SuppressLint({ "UseSparseArrays", "HandlerLeak", "NewApi" })
public class Purchases extends Fragment implements Interface.OnFrgmentDestroyTrigger {
	private Context mContext;
	private Button bt_done, bt_new;
	private ImageButton ib_picture;
	private ImageView pur_default_image;
	private ListView pur_lv;
	private LinearLayout main, pur_default_image_layout;
	private TextView t1, t2, fee, buyno;
	private CustomViewPager mPager;// 页卡内容
	private ImageMemoryCache memoryCache;
	private List<View> listViews; // Tab页面列表
	private RelativeLayout progress;
	// False until the camera button is tapped once. The first tap sends false to the picture
	// screen and flips the field to true; completing a purchase resets it.
	private boolean flagView = false;// 判断是拍照还是查看相片
	public static List<Map<Integer, String>> stateBoolean = null;// 记录颜色尺码是否选择
	// Color names per item, at the same index as mylist. The list adapter shows the first three as
	// row titles; a fourth only switches on an overflow marker.
	public static List<List<String>> Colorlist = null;
	// For each item, a list of maps from product code to ContentValues. The "true" key of each
	// ContentValues holds the entered quantity as a string, which getDatasNumber, getPurchses and
	// countNumber read.
	public static List<ArrayList<Map<String, ContentValues>>> datas = null;
	// For each item, a map from a color index string ("0", "1", "2") to the ContentValues of that
	// color's sizes, each carrying bc_prodcode and bc_namesize.
	public static List<HashMap<String, ArrayList<ContentValues>>> Sizeslist = null;// 记录所以的尺码
	// Each map holds keys read here such as name, price, number, supplier, location, pd_pricing,
	// pd_fixprice, pd_discount, initpricingNum and initdiscountNum. An empty list means nothing is
	// pending, which isFrgmentDestroy reports as true.
	public static List<HashMap<String, Object>> mylist = new ArrayList<HashMap<String, Object>>();// 采购新添加的数据
	// Batch rows for the history list, each with "buyno" and "id". Every query appends to it, so
	// callers clear it first.
	public static List<HashMap<String, Object>> hisList = new ArrayList<HashMap<String, Object>>();// 采购历史记录
	// Rows shown in the detail popup, refilled by searchDetail2 for the batch that was tapped.
	private static List<HashMap<String, Object>> ppList = new ArrayList<HashMap<String, Object>>();// PopWindow采购历史数据
	// Scratch rows for one batch, refilled by searchDetail each time a history row is bound, so it
	// always holds the rows of the last bound batch.
	private static List<HashMap<String, Object>> ppListWindow = new ArrayList<HashMap<String, Object>>();// 采购历史列表的明细数据
	// Paths of photos taken for the pending purchase. The last path is shown as the thumbnail and
	// saved as the default picture. The list is recreated in onActivityCreated and nulled in
	// onDestroyView.
	public static ArrayList<String> imageNames = null;// 图片的路径暂时存放的地方
	private Loading mLoading = null;// 等待提示
	private PopupWindow mFilterDateWindow = null;// 时间查询过滤器
	// Full paths of every picture of one history batch. searchImgAll fills it on a background
	// thread, the picture viewer receives it, and onActivityResult drops it again.
	public ArrayList<String> history_ImageNames = null;// 历史采购图片的数据
	protected HashMap<String, String> purDetails = null;// 采购数据明细
	// Next batch number, computed by countPici and written into every purchase row and warehouse
	// row that saveToDB saves.
	private String new_buyno = null;// 批次号
	private DialogFragment newFragment = null;// 日期选择
	private String startTime = null;// 开始日期
	private String endTime = null;// 结束日期
	private listViewAdapter lvAdapter = null;
	// True only while the search button runs a query for the typed batch number. searchByBuyno
	// reads it to pick the filtered query, and it is reset to false right afterwards.
	private boolean byno = false;// 判断是否是批次号查询
	// Set in onDestroyView, so a delete confirmation tapped after the view is gone does nothing.
	private boolean isDestroy = false;
	private PopupWindow ppWindow = null;
	// Holds the newest pp_buyno, parsed as an int after each purchase insert. savePic stores it as
	// pi_fromid, and that is how searchimg and searchImgAll find a batch's pictures by batch
	// number.
	private int lastID = -1;
	// Screen density, cached by getPixels on first use; 0 means it has not been read yet.
	private int mDensity = 0;
	private String picName = "";
	// purchsesNumber and purchsesCode are scratch outputs of getPurchses. They hold the quantity
	// and product code of the entry just found, so the save loops can read them right after the
	// call.
	private int purchsesNumber = -1;// 返回的数量
	private String purchsesCode = "";// 返回的商家编码
	// Timestamp cached by getTimes on its first call and never reset, so every row saved by this
	// fragment instance gets the same time.
	private String times = null;
	private Prompt mPrompt;
	private ListView history_lv;
	private ImageView history_search;
	private TextView his_time_check;
	private EditText et_buyno;
	private _historyAdapter hisAdapter = null;
	private ppAdapter pAdapter = null;
	// Runs on the main thread. Message 1 hides the progress overlay when the timer in timerCounter
	// fires; message 2 also refreshes the pending list after a delete. The handler is nulled in
	// onDestroyView, and after that sendMessage drops messages.
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Purchases.this.hide();
			} else if (msg.what == 2) {
				Purchases.this.hide();
				lvAdapter.notifyDataSetChanged();
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// clearData may have nulled the static lists on an earlier completion or destroy, so they
		// are recreated before any adapter reads them.
		newDataes();
		return inflater.inflate(R.layout.purchases, container, false);
	}

	// Creates only the lists that are null, so data already placed there by an earlier instance or
	// by the editor screen is kept.
	public void newDataes() {
		if (datas == null)
			datas = new ArrayList<ArrayList<Map<String, ContentValues>>>();
		if (Sizeslist == null)
			Sizeslist = new ArrayList<HashMap<String, ArrayList<ContentValues>>>();
		if (Colorlist == null)
			Colorlist = new ArrayList<List<String>>();
		if (stateBoolean == null)
			stateBoolean = new ArrayList<Map<Integer, String>>();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((Main) getActivity()).setFrgmentDestroyTrigger(this);
		// A fresh photo list on each activity creation, so photos from an earlier instance are
		// neither shown nor saved.
		imageNames = new ArrayList<String>();
		mContext = getActivity();
		hisAdapter = new _historyAdapter(mContext);
		// Shows the loading overlay and schedules its removal 200 ms later, then builds the two
		// pager pages.
		InitTextView();
		InitViewPager();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the thumbnail reflects photos taken in the picture screen
		// started from here.
		currentActivePage();
	}

	private LSToast mToast;

	private void showToast(String title) {
		mToast = new LSToast(mContext, title, Toast.LENGTH_SHORT);
	}

	/**
	 * 判断当前活动的界面，默认界面和采购历史界面
	 * */
	private void currentActivePage() {
		// Only page 0 has the thumbnail; its views are looked up again from the activity on each
		// resume.
		int pageNumber = mPager.getCurrentItem();
		if (pageNumber == 0) {
			pur_default_image = (ImageView) getActivity().findViewById(R.id.pur_messageimage);
			pur_default_image_layout = (LinearLayout) getActivity().findViewById(R.id.pur_messageimage_layout);
			// The thumbnail appears only when there is at least one photo and at least one pending
			// item, and it shows the most recently added photo.
			if (imageNames != null && imageNames.size() > 0 && mylist.size() > 0 && mylist != null) {
				pur_default_image_layout.setVisibility(View.VISIBLE);
				pur_default_image.setImageBitmap(bitmapFactory(imageNames.get(imageNames.size() - 1)));
			}
			pur_default_image.setOnClickListener(new _clicks());
			if (!juageDataSize(mylist)) {
				return;
			} else {
				return;
			}
		}
	}

	// Creates the single adapter for the pending list on first use; onActivityResult attaches it
	// to the list view.
	private listViewAdapter getInstances() {
		if (lvAdapter == null)
			lvAdapter = new listViewAdapter(mContext);
		return lvAdapter;
	}

	// True only for a list that is non-null and non-empty.
	private boolean juageDataSize(List<HashMap<String, Object>> list) {
		if (list == null)
			return false;
		if (list.size() == 0)
			return false;
		return true;
	}

	/**
	 * 尺寸数据
	 * 
	 * @param id
	 * @param maps
	 * @return
	 */
	public boolean isSize(String id, HashMap<String, ArrayList<ContentValues>> maps) {
		// The keys are strings, so the caller's index is converted to its decimal text before the
		// lookup.
		if (maps.containsKey(id + "") && maps.get(id + "") != null) {
			return true;
		}
		return false;
	}

	// Builds one entry per size of color number count for item position: "sizeName=quantity" when
	// a quantity was entered, otherwise an empty string. For example, sizes S and M with only 3
	// entered for M give ["", "M=3"]. Returns null when the color has no size list.
	public String[] getSizeslist(int count, HashMap<String, ArrayList<ContentValues>> maps, int position) {
		if (isSize(count + "", maps)) {
			Log.d("返回时。。。。", maps.toString());
			ArrayList<ContentValues> values = maps.get(count + "");
			Log.d("values尺码的", values.toString());
			String[] ss = new String[values.size()];
			Log.e("尺码数组的长度", ss.length + "");
			for (int j = 0; j < values.size(); j++) {
				// The quantity is looked up by the size's product code in the same item's datas
				// entry; -1 means none was entered.
				int number = getDatasNumber(position, values.get(j).getAsString("bc_prodcode"));
				if (number != -1) {
					ss[j] = values.get(j).getAsString("bc_namesize") + "=" + number;
					Log.e("尺码 ooo", values.get(j).getAsString("bc_namesize"));
				} else {
					ss[j] = "";
				}
			}
			return ss;
		}
		return null;
	}

	/**
	 * 采购尺码的数量
	 * 
	 * @param position
	 * @param code
	 * @return
	 */
	public int getDatasNumber(int position, String code) {
		// Scans every map of the item and returns the first non-empty "true" value under the given
		// code, parsed as an int. Returns -1 when the code is absent or has no quantity. A
		// non-numeric value makes Integer.valueOf throw.
		ArrayList<Map<String, ContentValues>> datalist = datas.get(position);
		int number = -1;
		for (int i = 0; i < datalist.size(); i++) {
			Map<String, ContentValues> map = datalist.get(i);
			Log.e("这是数量", map.toString());
			Iterator<Map.Entry<String, ContentValues>> it = map.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, ContentValues> me = it.next();
				Log.e(me.getKey().toString(), me.getValue().toString());
				ContentValues values = me.getValue();
				if (me.getKey().equals(code)) {
					if (values.containsKey("true")) {
						if (!values.getAsString("true").equals("")) {
							Log.e("返回的数量", values.getAsString("true"));
							number = Integer.valueOf(values.getAsString("true"));
							return number;
						}
					}
				}
			}
		}
		return number;
	}

	// Decodes the file at full size, then crops it to a centered square of 70 dp per side.
	private Bitmap bitmapFactory(String url) {
		Bitmap bitmap = BitmapFactory.decodeFile(url);
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, getPixels(70), getPixels(70));
		return bitmap;
	}

	private int getPixels(int dip) {
		if (mDensity == 0)
			mDensity = ScreenSize.getIntDensity(getActivity());
		// Converts dp to pixels against a 160 dpi baseline with integer math: 70 dp at density 320
		// gives 70 × 320 / 160 = 140 pixels. The division truncates.
		int pixels = dip * mDensity / 160;
		return pixels;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 2 comes back from the item editor after items were added. When items exist,
		// the done button gets its active look and becomes clickable, and the list and total are
		// refreshed.
		if (resultCode == 2) {
			if (mylist == null || mylist.size() == 0)
				return;
			if (mylist.size() > 0) {
				Log.d("mylistmylistmylistmylist", mylist.toString());
				Log.d("	datas	datas..", datas.toString());
				bt_done.setBackground(getResources().getDrawable(R.drawable.redcircle));
				bt_done.setTextColor(getResources().getColor(R.color.white));
				bt_done.setClickable(true);
				pur_lv.setAdapter(getInstances());
				lvAdapter.notifyDataSetChanged();
				// The total is formatted with two decimals, so 66 becomes "66.00".
				fee.setText(new DecimalFormat("0.00").format(countFee()));// 金额

			} else {
				bt_done.setClickable(false);
				bt_done.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
				bt_done.setBackground(getResources().getDrawable(R.drawable.button_dark_background_xml));
			}
		}
		// Result 9988 carries the name of an item to edit. The editor reopens at the matching
		// mylist position, or at -1 when no item has that name.
		if (resultCode == 9988) {// 进入修改 返回值
			String updateName = data.getStringExtra("updateName");
			Intent intent = new Intent(getActivity(), WindowFrame.class);
			intent.putExtra("veltatia.salewell.pages.WindowFrame.class_key", "Purchase_new");
			intent.putExtra("flag", true);
			intent.putExtra("position", getUpdatePosition(updateName));
			startActivityForResult(intent, 12);
		}

		// The picture viewer for a history batch returns 3344 under request 5566; the history rows
		// are then rebound.
		if (requestCode == 5566 && resultCode == 3344) {
			hisAdapter.notifyDataSetChanged();
		}

		// The batch picture list is only needed while the viewer is open, so it is dropped on any
		// result.
		if (history_ImageNames != null && history_ImageNames.size() > 0) {
			history_ImageNames.clear();
			history_ImageNames = null;
		}
	}

	// Linear search on the "name" value; when names repeat, the first match wins.
	public int getUpdatePosition(String updateName) {
		for (int i = 0; i < mylist.size(); i++) {
			if (mylist.get(i).get("name").equals(updateName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * 初始化ViewPager
	 */
	private void InitViewPager() {
		// Page 0 is the pending-purchase page and page 1 is the history page. The pager adapter
		// binds each page's controls when it instantiates that page.
		mPager = (CustomViewPager) getActivity().findViewById(R.id.pur_vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getActivity().getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.pur_default, null));
		listViews.add(mInflater.inflate(R.layout.pur_history, null));
		mPager.setAdapter(new MyPagerAdapter(listViews));// 绑定适配器
		mPager.setCurrentItem(0);// 显示第一页
		int pageNumber = mPager.getCurrentItem();
		if (pageNumber == 0) {
			pur_lv = (ListView) getActivity().findViewById(R.id.pur_default_listview);
		}
	}

	/**
	 * 初始化文本控件
	 */
	private void InitTextView() {
		t1 = (TextView) getActivity().findViewById(R.id.pur_title_first);
		t1.setBackgroundResource(R.drawable.tab_selected);
		t2 = (TextView) getActivity().findViewById(R.id.pur_title_second);
		t1.setOnClickListener(new MyOnClickListener(0));
		t2.setOnClickListener(new MyOnClickListener(1));
		progress = (RelativeLayout) getActivity().findViewById(R.id.purchase_progressRoot);
		main = (LinearLayout) getActivity().findViewById(R.id.purchase_main);
		// The loading overlay covers the page until the timerCounter message hides it about 200 ms
		// later.
		show();
		timerCounter();
	}

	/**
	 * 页卡切换监听
	 */
	public class MyOnClickListener implements View.OnClickListener {
		/**
		 * Each tab carries the index of its target page; the clicked view's id decides which tab
		 * gets the selected background.
		 */
		private int index = 0;

		public MyOnClickListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			// Switching to the history tab clears and reloads the batch list from the database
			// every time, so new purchases appear without leaving the screen.
			if (v.getId() == R.id.pur_title_first) {
				t1.setBackgroundResource(R.drawable.tab_selected);
				t2.setBackground(null);
				mPager.setCurrentItem(index);
			}
			if (v.getId() == R.id.pur_title_second) {
				t1.setBackground(null);
				t2.setBackgroundResource(R.drawable.tab_selected);
				mPager.setCurrentItem(index);
				hisList.clear();
				handleHistory();
				hisAdapter.notifyDataSetChanged();
			}
			mPager.setCurrentItem(index);
		}
	};

	// A one-shot Timer fires on a background thread after 200 ms, and the Handler moves the hide
	// step back to the main thread.
	private void timerCounter() {
		Timer tt = new Timer();
		tt.schedule(new TimerTask() {
			@Override
			public void run() {
				sendMessage(1);// 1隐藏滚动条
			}

		}, 200);
	}

	// Does nothing once mHandler has been nulled in onDestroyView, so a late timer tick cannot
	// touch destroyed views.
	private void sendMessage(int w) {
		if (mHandler != null) {
			Message msg = new Message();
			msg.what = w;
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 显示滚动条
	 */
	private void show() {
		progress.setVisibility(View.VISIBLE);
		main.setVisibility(View.GONE);
	}

	/**
	 * 隐藏滚动条
	 */
	private void hide() {
		progress.setVisibility(View.GONE);
		main.setVisibility(View.VISIBLE);
	}

	/**
	 * 保存图片
	 * 
	 * @param dh
	 * @param id
	 */
	private void savePic(DatabaseHelper dh, int id) {

		// One ContentValues is reused for every photo. Only the file-name fields change per row,
		// and pi_default is added for the last photo.
		ContentValues cv = PictureInfo.getInsertColumn();
		cv.put("pi_merchantid", UserAuth.getLoginInfo().getInt("merchantid"));// 商家id（表示不同商家）
		cv.put("pi_storeid", UserAuth.getLoginInfo().getInt("storeid"));// 店面编号
		cv.put("pi_operuser", UserAuth.getLoginInfo().getString("user"));// 操作人编号
		cv.put("pi_picfrom", 10000);// 来源：采购
		cv.put("pi_fromid", id);// 来源编号 出入库操作的来源单号
		cv.put("pi_pictype", "0");
		cv.put("pi_synchronous", "0");// 上传服务器 0 没有上传 1上传
		Log.d("savePic", getTimes());
		cv.put("pi_addtime", getTimes());// 添加时间
		// Writes one DT_PictureInfo row per pending photo, tagged with source 10000 and with the
		// batch number held in lastID.
		for (int i = 0; i < imageNames.size(); i++) {
			String str = imageNames.get(i);
			// Keeps only the file name: "/a/b/c.jpg" gives "/c.jpg", and substring(1) then drops
			// the slash. A path without "/" makes lastIndexOf return -1, and substring then
			// throws.
			String name = str.substring(str.lastIndexOf("/"), str.length());
			cv.put("pi_picsrc", name.substring(1));
			cv.put("pi_picname", name.substring(1));
			// Only the last photo, the one the thumbnail shows, becomes the default picture that
			// searchimg looks up.
			if (i == (imageNames.size() - 1)) {
				cv.put("pi_default", 1);// 是否默认背景
			}
			dh.insert("DT_PictureInfo", cv);
		}
	}

	/**
	 * 获取时间
	 * 
	 * @return
	 */

	public String getTimes() {
		// Computed once. The meaning of the getDateTime arguments is defined in Function.
		if (times == null)
			times = Function.getDateTime(0, null);
		return times;
	}

	/**
	 * 显示时间查询过滤窗口
	 */
	private void showDateFilterWindow() {
		// Builds a focusable dropdown with begin, end and submit buttons, anchored so that it
		// covers the time label.
		RelativeLayout mSpinner = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.pending_order_filter, null);
		mFilterDateWindow = new PopupWindow(mSpinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mFilterDateWindow.setAnimationStyle(R.style.PopupAnimation);
		mFilterDateWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
		mFilterDateWindow.setOutsideTouchable(true);
		mFilterDateWindow.setClippingEnabled(true);
		mFilterDateWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mFilterDateWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initFilterDateSelect(mSpinner);
		// A negative y offset equal to the label's height moves the popup up over the label
		// instead of below it.
		mFilterDateWindow.showAsDropDown(his_time_check, 0, -his_time_check.getHeight());
	}

	private static Button startDate, endDate;

	// Pre-fills begin with the previous day of the current month and end with today, both zero
	// padded. On day 15, begin shows day 14; on day 1, both show day 1 so the date stays in the
	// month. Calendar months start at 0, hence the +1.
	public void getDefaultTime() {
		if (startDate == null || endDate == null)
			return;
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);
		startDate.setText(y + "-" + ((m + 1) < 10 ? "0" : "") + (m + 1) + "-" + ((d == 1 ? d : (d - 1)) < 10 ? "0" : "") + (d == 1 ? d : (d - 1)));
		endDate.setText(y + "-" + ((m + 1) < 10 ? "0" : "") + (m + 1) + "-" + (d < 10 ? "0" : "") + d);
	}

	/**
	 * 初始化过滤窗口,开始日期，截止日期，查询按钮
	 * 
	 * @param layout
	 */
	private void initFilterDateSelect(final RelativeLayout layout) {
		// Also does nothing when the popup has not been created; showDateFilterWindow creates it
		// before calling here.
		if (mFilterDateWindow == null || layout == null)
			return;
		startDate = (Button) layout.findViewById(R.id.pendingOrder_filter_begin);
		endDate = (Button) layout.findViewById(R.id.pendingOrder_filter_end);
		Button vSubmit = (Button) layout.findViewById(R.id.pendingOrder_filter_sumbit);
		getDefaultTime();
		startDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Remembers which button receives the picker result. DatePickerFragment writes to
				// startDate if it is set, otherwise to endDate, then nulls both.
				startDate = (Button) v;
				showTime();
			}
		});
		endDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				endDate = (Button) v;
				showTime();
			}
		});
		vSubmit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFilterWindow();
				hisList.clear();
				// The date picker may have nulled both static buttons, so they are looked up again
				// from the popup layout. The names are crossed here and again below, so startTime
				// ends up with the begin text and endTime with the end text.
				startDate = (Button) layout.findViewById(R.id.pendingOrder_filter_end);
				endDate = (Button) layout.findViewById(R.id.pendingOrder_filter_begin);
				startTime = endDate.getText().toString();
				endTime = startDate.getText().toString();
				System.out.println(startTime);
				System.out.println(endTime);
				// A text of four characters or fewer counts as unset; the query is then skipped
				// and the history list stays empty.
				if (endTime == null || startTime == null || endTime.trim().length() <= 4 || startTime.trim().length() <= 4)
					return;
				searchByTime();
				hisAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * 隐藏过滤窗口
	 */
	private void hideFilterWindow() {
		if (mFilterDateWindow != null) {
			mFilterDateWindow.dismiss();
			mFilterDateWindow = null;
		}
	}

	/**
	 * 按时间查询采购历史的批次号
	 */
	protected void searchByTime() {
		// Compares pp_buydate as text and pads the bounds to cover the whole first and last day.
		// Grouping keeps one row per batch number.
		String sql = "select * from DT_ProductPurchase where pp_buydate<= '" + endTime + " 23:59:59' and pp_buydate>='" + startTime + " 00:00:00' group by pp_buyno";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql.trim());
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_buyno") != -1)
				hm.put("buyno", cursor.getString(cursor.getColumnIndex("pp_buyno")));
			if (cursor.getColumnIndex("pp_id") != -1)
				hm.put("id", cursor.getString(cursor.getColumnIndex("pp_id")));
			hisList.add(hm);
		}
		if (cursor != null) {
			cursor.close();
			// Reverses the cursor order of the collected batches before they are shown.
			Collections.reverse(hisList);
		}
		if (dh != null) {
			dh.getDb().close();
			dh.close();
		}
	}

	// Reuses one dialog fragment and dismisses it first if it was already shown.
	private void showTime() {
		if (newFragment != null) {
			newFragment.dismiss();
		}
		if (newFragment == null)
			newFragment = new DatePickerFragment();
		newFragment.show(getFragmentManager(), "StartPicker");
	}

	// The class is static, so it reaches the chosen button only through the static startDate and
	// endDate fields.
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {
			// 使用当前日期作为默认日期
			final Calendar c = Calendar.getInstance();
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// 创建并返回一个新的日期选择器实例
			return new DatePickerDialog(getActivity(), this, year, month, day);

		}

		/**
		 * Formats the date as year-MM-dd with zero padding; month index 2 and day 5 become
		 * "-03-05".
		 */
		public void onDateSet(DatePicker view, int year, int month, int day) {
			if (startDate != null) {
				startDate.setText(year + "-" + ((month + 1) < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day);
				startDate = null;
				endDate = null;
			} else if (endDate != null) {
				endDate.setText(year + "-" + ((month + 1) < 10 ? "0" : "") + (month + 1) + "-" + (day < 10 ? "0" : "") + day);
				endDate = null;
				startDate = null;
			}
		}
	}

	/**
	 * pagerAdapter的作用是根据页卡将对应的页卡添加到viewpage的指定位置
	 * 
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(mListViews.get(arg1));
		}

		public void finishUpdate(View arg0) {
		}

		public int getCount() {
			return mListViews.size();
		}

		/**
		 * Page 0 also binds the pending-purchase controls and computes the next batch number; page
		 * 1 binds the history controls. This binding repeats each time the pager instantiates the
		 * page.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			if (arg1 < 3) {
				((ViewPager) arg0).addView(mListViews.get(arg1 % 3), 0);
			}
			if (arg1 == 0) {
				// Hides the soft keyboard before the input page's controls are bound again.
				closeShoftInputMode();
				ib_picture = (ImageButton) getActivity().findViewById(R.id.pur_tackpic);
				ib_picture.setOnClickListener(new _clicks());
				bt_done = (Button) getActivity().findViewById(R.id.pur_done_pur);// 完成采购
				// The done button stays disabled until onActivityResult reports added items.
				bt_done.setClickable(false);
				bt_new = (Button) getActivity().findViewById(R.id.pur_new_pur);// 添加采购
				bt_done.setOnClickListener(new _clicks());
				bt_new.setOnClickListener(new _clicks());
				fee = (TextView) getActivity().findViewById(R.id.pur_fee);// 金额
				fee.setText("0.00");
				buyno = (TextView) getActivity().findViewById(R.id.pur_ordernumber);// 订货单号
				// Shows the batch number that the next completed purchase will use.
				countPici();
			}
			if (arg1 == 1) {
				hisInitView();
			}
			return mListViews.get(arg1 % 3);
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		public Parcelable saveState() {
			return null;
		}

		public void startUpdate(View arg0) {
		}
	}

	private class _clicks implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// Opens the item editor; its results come back through onActivityResult.
			case R.id.pur_new_pur:
				Intent intent = new Intent(getActivity(), WindowFrame.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("veltatia.salewell.pages.WindowFrame.class_key", "Purchase_new");
				startActivityForResult(intent, 321);
				break;
			case R.id.pur_tackpic:
				// Photos are taken only when the picture directory on external storage can be
				// created.
				if (PictureInfo.createDirSDCard()) {
					Intent intents = new Intent();
					intents.setClass(getActivity(), PurchasesImage_new.class);
					intents.putExtra("name", "Purchases");
					// Only the first camera launch passes flag=false; later launches send no flag
					// at all.
					if (!flagView) {
						intents.putExtra("flag", flagView);
						flagView = true;
					}
					startActivity(intents);
				}
				break;
			case R.id.pur_messageimage:
				Intent intentss = new Intent();
				intentss.putExtra("name", "Purchases_look");
				intentss.setClass(getActivity(), PurchasesImage_new.class);
				intentss.putExtra("messageTo", true);
				startActivity(intentss);
				break;
			case R.id.pur_done_pur:
				// Saving runs on the main thread behind the progress overlay, which the timer
				// hides after 200 ms. completeFinish may leave a prompt open, and that prompt's
				// buttons run after mylist has already been cleared here. The next batch number is
				// computed straight away so the one just used is not shown again.
				if (mylist.size() > 0) {
					show();
					timerCounter();
					if (mylist != null && mylist.size() > 0) {
						completeFinish();
						mylist.clear();// 完成保存数据成功 后清除list数据
						fee.setText("0.00");
						countPici();
						flagView = false;
					} else
						showToast("数据为空!");
				}
				bt_done.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
				bt_done.setBackground(getResources().getDrawable(R.drawable.button_dark_background_xml));
				break;
			case R.id.pur_history_time:
				showDateFilterWindow();
				break;
			case R.id.history_search:
				hisList.clear();
				String buyno = et_buyno.getText().toString().trim();
				// A batch number is an 8-digit date part plus a 2-digit sequence, so only input of
				// exactly 10 characters is searched.
				if (buyno.length() == 10) {
					byno = true;
					hisAdapter.notifyDataSetChanged();
					searchByBuyno();
				} else {
					showToast("格式有误!");
				}
				// Reset on every path, so later reloads list all batches.
				byno = false;

				break;
			}
		}
	}

	// Binds the pending items. Each row shows name, price, supplier and up to three colors, each
	// with up to three sizes that have a quantity.
	private class listViewAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public listViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mylist.size();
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
			viewHolder holder = null;
			if (convertView == null) {
				holder = new viewHolder();
				convertView = mInflater.inflate(R.layout.pur_default_lv, null);

				holder.linearLayout = (LinearLayout) convertView.findViewById(R.id.pur_default_linearlayout);
				holder.tv_name = (TextView) convertView.findViewById(R.id.pur_lv_name);

				holder.pur_one_layout = (LinearLayout) convertView.findViewById(R.id.pur_one_layout);
				holder.pur_color_One = (TextView) convertView.findViewById(R.id.pur_color_One);// 第一个颜色
				holder.pur_One_one = (TextView) convertView.findViewById(R.id.pur_One_one);
				holder.pur_One_one_number = (TextView) convertView.findViewById(R.id.pur_One_one_number);
				holder.pur_color_One_one_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_One_one_layout);

				holder.pur_color_One_two_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_One_two_layout);
				holder.pur_color_One_three_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_One_three_layout);

				holder.pur_One_two = (TextView) convertView.findViewById(R.id.pur_One_two);
				holder.pur_One_two_number = (TextView) convertView.findViewById(R.id.pur_One_two_number);

				holder.pur_One_three = (TextView) convertView.findViewById(R.id.pur_One_three);
				holder.pur_One_three_number = (TextView) convertView.findViewById(R.id.pur_One_three_number);

				holder.pur_One_four = (TextView) convertView.findViewById(R.id.pur_One_four);

				holder.pur_two_layout = (LinearLayout) convertView.findViewById(R.id.pur_two_layout);
				holder.pur_color_Two = (TextView) convertView.findViewById(R.id.pur_color_Two);// 第二个颜色
				holder.pur_Two_one = (TextView) convertView.findViewById(R.id.pur_Two_one);
				holder.pur_Two_one_number = (TextView) convertView.findViewById(R.id.pur_Two_one_number);

				holder.pur_Two_two = (TextView) convertView.findViewById(R.id.pur_Two_two);
				holder.pur_Two_two_number = (TextView) convertView.findViewById(R.id.pur_Two_two_number);

				holder.pur_Two_three = (TextView) convertView.findViewById(R.id.pur_Two_three);
				holder.pur_Two_three_number = (TextView) convertView.findViewById(R.id.pur_Two_three_number);

				holder.pur_Two_four = (TextView) convertView.findViewById(R.id.pur_Two_four);

				holder.pur_color_Two_one_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_Two_one_layout);

				holder.pur_color_Two_two_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_Two_two_layout);

				holder.pur_color_Two_three_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_Two_three_layout);

				holder.pur_three_layout = (LinearLayout) convertView.findViewById(R.id.pur_three_layout);
				holder.pur_color_Three = (TextView) convertView.findViewById(R.id.pur_color_Three);// 第三个颜色
				holder.pur_Three_one = (TextView) convertView.findViewById(R.id.pur_Three_one);
				holder.pur_Three_one_number = (TextView) convertView.findViewById(R.id.pur_Three_one_number);

				holder.pur_Three_two = (TextView) convertView.findViewById(R.id.pur_Three_two);
				holder.pur_Three_two_number = (TextView) convertView.findViewById(R.id.pur_Three_two_number);

				holder.pur_Three_three = (TextView) convertView.findViewById(R.id.pur_Three_three);
				holder.pur_Three_three_number = (TextView) convertView.findViewById(R.id.pur_Three_three_number);

				holder.pur_Three_four = (TextView) convertView.findViewById(R.id.pur_Three_four);

				holder.pur_color_Three_one_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_Three_one_layout);

				holder.pur_color_Three_two_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_Three_two_layout);

				holder.pur_color_Three_three_layout = (LinearLayout) convertView.findViewById(R.id.pur_color_Three_three_layout);

				holder.pur_four_layout = (TextView) convertView.findViewById(R.id.pur_four_layout);

				holder.tv_price = (TextView) convertView.findViewById(R.id.pur_lv_price);
				holder.tv_supplier = (TextView) convertView.findViewById(R.id.pur_lv_supplier);
				holder.iv = (LinearLayout) convertView.findViewById(R.id.pur_lv_detail);
				convertView.setTag(holder);
			} else {
				holder = (viewHolder) convertView.getTag();
			}

			// With no pending items, the row is left unfilled and null is returned.
			if (!juageDataSize(mylist))
				return null;

			// Rows are recycled, so every optional part is hidden first and shown again only when
			// this item has data for it.
			holder.pur_Two_four.setVisibility(View.GONE);
			holder.pur_One_four.setVisibility(View.GONE);
			holder.pur_Three_four.setVisibility(View.GONE);
			holder.pur_one_layout.setVisibility(View.INVISIBLE);
			holder.pur_two_layout.setVisibility(View.INVISIBLE);
			holder.pur_three_layout.setVisibility(View.INVISIBLE);
			holder.pur_four_layout.setVisibility(View.GONE);
			holder.pur_color_One_one_layout.setVisibility(View.INVISIBLE);
			holder.pur_color_One_two_layout.setVisibility(View.INVISIBLE);
			holder.pur_color_One_three_layout.setVisibility(View.INVISIBLE);

			holder.pur_color_Two_one_layout.setVisibility(View.INVISIBLE);
			holder.pur_color_Two_two_layout.setVisibility(View.INVISIBLE);
			holder.pur_color_Two_three_layout.setVisibility(View.INVISIBLE);

			holder.pur_color_Three_one_layout.setVisibility(View.INVISIBLE);
			holder.pur_color_Three_two_layout.setVisibility(View.INVISIBLE);
			holder.pur_color_Three_three_layout.setVisibility(View.INVISIBLE);

			// Sizeslist must have an entry for every mylist index; an empty Sizeslist leaves the
			// row without sizes.
			HashMap<String, ArrayList<ContentValues>> maps = null;
			if (Sizeslist.size() > 0) {
				maps = Sizeslist.get(position);
				Log.e("尺码集合的长度", maps.toString() + "");
			}
			if (maps != null) {
				// The loop index is the color index key of maps. Colors 0 to 2 have row slots;
				// further colors are not drawn.
				for (int i = 0; i < maps.size(); i++) {
					String[] size = getSizeslist(i, maps, position);
					switch (i) {
					case 0:

						if (size == null)
							break;
						if (size.length >= 1) {
							if (!size[0].equals("")) {
								int number = -1;
								String str = "";
								// Splits an entry such as "M=3" at the first "=" into the size
								// label "M" and the quantity 3. Empty entries leave the cell
								// hidden.
								str = size[0].substring(0, size[0].indexOf("="));
								number = Integer.valueOf(size[0].substring(size[0].indexOf("=") + 1, size[0].length()));
								holder.pur_color_One_one_layout.setVisibility(View.VISIBLE);
								holder.pur_One_one.setText(str);
								holder.pur_One_one_number.setText(number + "");
							}
						}
						if (size.length >= 2) {
							String str = "";
							int number = -1;
							if (!size[1].equals("")) {
								str = size[1].substring(0, size[1].indexOf("="));
								number = Integer.valueOf(size[1].substring(size[1].indexOf("=") + 1, size[1].length()));
								holder.pur_color_One_two_layout.setVisibility(View.VISIBLE);
								holder.pur_One_two_number.setText(number + "");
								holder.pur_One_two.setText(str);
							}
						}
						if (size.length >= 3) {
							int number = -1;
							String str = "";
							if (!size[2].equals("")) {
								str = size[2].substring(0, size[2].indexOf("="));
								number = Integer.valueOf(size[2].substring(size[2].indexOf("=") + 1, size[2].length()));
								holder.pur_color_One_three_layout.setVisibility(View.VISIBLE);
								holder.pur_One_three_number.setText(number + "");
								holder.pur_One_three.setText(str);
							}
						}
						// A fourth size only switches on the overflow view; its values are not
						// shown.
						if (size.length >= 4) {
							holder.pur_One_four.setVisibility(View.VISIBLE);
						}
						break;
					case 1:
						if (size == null)
							break;
						if (size.length >= 1) {
							if (!size[0].equals("")) {
								String str = "";
								int number = -1;
								str = size[0].substring(0, size[0].indexOf("="));
								number = Integer.valueOf(size[0].substring(size[0].indexOf("=") + 1, size[0].length()));
								holder.pur_color_Two_one_layout.setVisibility(View.VISIBLE);
								holder.pur_Two_one_number.setText(number + "");
								holder.pur_Two_one.setText(str);
							}
						}
						if (size.length >= 2) {
							if (!size[1].equals("")) {
								String str = "";
								int number = -1;
								str = size[1].substring(0, size[1].indexOf("="));
								number = Integer.valueOf(size[1].substring(size[1].indexOf("=") + 1, size[1].length()));
								holder.pur_color_Two_two_layout.setVisibility(View.VISIBLE);
								holder.pur_Two_two_number.setText(number + "");
								holder.pur_Two_two.setText(str);
							}
						}
						if (size.length >= 3) {
							if (!size[2].equals("")) {
								String str = "";
								int number = -1;
								str = size[2].substring(0, size[2].indexOf("="));
								number = Integer.valueOf(size[2].substring(size[2].indexOf("=") + 1, size[2].length()));
								holder.pur_color_Two_three_layout.setVisibility(View.VISIBLE);
								holder.pur_Two_three_number.setText(number + "");
								holder.pur_Two_three.setText(str);
							}
						}
						if (size.length >= 4) {
							holder.pur_Two_four.setVisibility(View.VISIBLE);
						}
						break;
					case 2:
						if (size == null)
							break;
						if (size.length >= 1) {
							if (!size[0].equals("")) {
								String str = "";
								int number = -1;
								str = size[0].substring(0, size[0].indexOf("="));
								number = Integer.valueOf(size[0].substring(size[0].indexOf("=") + 1, size[0].length()));
								holder.pur_color_Three_one_layout.setVisibility(View.VISIBLE);
								holder.pur_Three_one_number.setText(number + "");
								holder.pur_Three_one.setText(str);
							}
						}
						if (size.length >= 2) {
							if (!size[1].equals("")) {
								String str = "";
								int number = -1;
								str = size[1].substring(0, size[1].indexOf("="));
								number = Integer.valueOf(size[1].substring(size[1].indexOf("=") + 1, size[1].length()));
								holder.pur_color_Three_two_layout.setVisibility(View.VISIBLE);
								holder.pur_Three_two_number.setText(number + "");
								holder.pur_Three_two.setText(str);
							}
						}
						if (size.length >= 3) {
							if (!size[2].equals("")) {
								String str = "";
								int number = -1;
								str = size[2].substring(0, size[2].indexOf("="));
								number = Integer.valueOf(size[2].substring(size[2].indexOf("=") + 1, size[2].length()));
								holder.pur_color_Three_three_layout.setVisibility(View.VISIBLE);
								holder.pur_Three_three_number.setText(number + "");
								holder.pur_Three_three.setText(str);
							}
						}
						if (size.length >= 4) {
							holder.pur_Three_four.setVisibility(View.VISIBLE);
						}
						break;
					}

				}
			}
			List<String> list = null;
			if (Colorlist.size() > 0) {
				list = Colorlist.get(position);
				Log.d("这是颜色的长度", list.toString());
			}
			// A color title row is shown only when at least one of its size cells was made visible
			// above, so colors with no entered quantity disappear.
			if (list != null && list.size() > 0) {
				if (list != null) {
					if (list.size() >= 1) {
						if (holder.pur_color_One_one_layout.getVisibility() == View.VISIBLE || holder.pur_color_One_two_layout.getVisibility() == View.VISIBLE
								|| holder.pur_color_One_three_layout.getVisibility() == View.VISIBLE) {
							holder.pur_one_layout.setVisibility(View.VISIBLE);
							holder.pur_color_One.setText(list.get(0));
						}
					}
					if (list.size() >= 2) {
						if (holder.pur_color_Two_one_layout.getVisibility() == View.VISIBLE || holder.pur_color_Two_two_layout.getVisibility() == View.VISIBLE
								|| holder.pur_color_Two_three_layout.getVisibility() == View.VISIBLE) {
							holder.pur_two_layout.setVisibility(View.VISIBLE);
							holder.pur_color_Two.setText(list.get(1));
						}
					}
					if (list.size() >= 3) {
						if (holder.pur_color_Three_one_layout.getVisibility() == View.VISIBLE || holder.pur_color_Three_two_layout.getVisibility() == View.VISIBLE
								|| holder.pur_color_Three_three_layout.getVisibility() == View.VISIBLE) {
							holder.pur_three_layout.setVisibility(View.VISIBLE);
							holder.pur_color_Three.setText(list.get(2));
						}
					}
					// The extra-color marker appears only when there are four or more colors and
					// the third row is showing.
					if (list.size() >= 4) {
						if (holder.pur_three_layout.getVisibility() == View.VISIBLE)
							holder.pur_four_layout.setVisibility(View.VISIBLE);
					}

				}
			}

			holder.tv_name.setText(String.valueOf(mylist.get(position).get("name")));
			holder.tv_price.setText(String.valueOf(mylist.get(position).get("price")));
			// String.valueOf turns a missing supplier into "null", which is treated as no
			// supplier, and no text is written.
			if (!String.valueOf(mylist.get(position).get("supplier")).equals("null"))
				holder.tv_supplier.setText(mylist.get(position).get("supplier") + "");;
			// Tapping the row reopens the editor on this item with request 123.
			holder.linearLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), WindowFrame.class);
					intent.putExtra("veltatia.salewell.pages.WindowFrame.class_key", "Purchase_new");
					intent.putExtra("flag", true);
					intent.putExtra("position", position);
					startActivityForResult(intent, 123);
				}
			});
			holder.iv.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A delete asks for confirmation first; position is the index captured when
					// the row was bound.
					mPrompt = new Prompt(getActivity(), v).setSureButton(getResources().getString(R.string.prompt_confirm), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (Purchases.this.isDestroy)
								return;
							if (mylist != null && mylist.size() > 0) {
								// All the parallel lists are trimmed at the same index so they
								// stay aligned with mylist. The total is then recomputed, and
								// message 2 hides the overlay and refreshes the list.
								datas.remove(position);
								Colorlist.remove(position);
								Sizeslist.remove(position);
								mylist.remove(position);
								show();
								fee.setText(new DecimalFormat("0.00").format(countFee()));
								sendMessage(2);
							}
						}
					}).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.reserveInventory_delete_pur)).show();
				}
			}

			);
			return convertView;
		}
	}

	// Holds the views of one history row: batch number, date, total, picture, detail area and two
	// product lines.
	private class hisHolder {
		private TextView tv_buyno, tv_total_amount, tv1, tv2, tv3, tv4, tv_date, tv11, tv22, tv33, tv44;
		private LinearLayout ll_detail, list_item_layout1, list_item_layout2;
		private ImageView iv;
	}

	private class ppWindowHolder {
		private TextView pp_buyno, pp_name, pp_price, pp_amount;
	}

	// Holds the view lookups of one pending-item row: three color blocks, each with three size and
	// quantity cells and an overflow view, plus name, price and supplier.
	private class viewHolder {
		private LinearLayout pur_one_layout, pur_two_layout, pur_three_layout, pur_color_One_one_layout, pur_color_One_two_layout, pur_color_One_three_layout, pur_color_Two_one_layout, iv,
				pur_color_Two_two_layout, pur_color_Two_three_layout, pur_color_Three_one_layout, pur_color_Three_two_layout, pur_color_Three_three_layout, linearLayout,
				pur_One_three_layout, pur_Two_three_layout, pur_Two_two_layout, pur_One_two_layout, pur_Three_three_layout, pur_Three_two_layout;
		private TextView pur_color_One, pur_color_Two, pur_color_Three, tv_name, tv_code, tv_number, tv_price, tv_supplier, pur_One_one, pur_One_one_number, // 第一个颜色
				pur_Two_one, pur_Two_one_number,// 第二个颜色
				pur_Three_one, pur_Three_one_number, // 第三个颜色
				pur_One_two, pur_One_three, // 第一个颜色
				pur_Two_two, pur_Two_three,// 第二个颜色
				pur_Three_two, pur_Three_three, // 第三个颜色
				pur_One_two_number, pur_One_three_number, // 第一个颜色
				pur_Two_two_number, pur_Two_three_number,// 第二个颜色
				pur_Three_two_number, pur_Three_three_number, // 第三个颜色
				pur_One_four, pur_Two_four, pur_Three_four, pur_four_layout;
	}

	// Lists the products of one batch in the detail popup, reading from ppList.
	private class ppAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ppAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return ppList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ppWindowHolder pwh = null;
			if (convertView == null) {
				pwh = new ppWindowHolder();
				convertView = mInflater.inflate(R.layout.ppwindow_history, null);
				pwh.pp_buyno = (TextView) convertView.findViewById(R.id.his_pp_buyno);
				pwh.pp_name = (TextView) convertView.findViewById(R.id.his_pp_name);
				pwh.pp_price = (TextView) convertView.findViewById(R.id.his_pp_price);
				pwh.pp_amount = (TextView) convertView.findViewById(R.id.his_pp_amount);
				convertView.setTag(pwh);
			} else {
				pwh = (ppWindowHolder) convertView.getTag();
			}
			// Reads the four keys that searchDetail2 stores for each row; prices get a currency
			// sign prefix.
			pwh.pp_buyno.setText("" + ppList.get(position).get("prodcode").toString());
			pwh.pp_name.setText("" + ppList.get(position).get("prodname").toString());
			pwh.pp_amount.setText("" + ppList.get(position).get("buyamount").toString());
			pwh.pp_price.setText("￥" + ppList.get(position).get("buyprice").toString());
			return convertView;
		}
	}

	/**
	 * 弹出采购明细窗口
	 */
	private void popWindow(View parent) {
		// Every call builds a fresh popup around a newly inflated list.
		ppWindow = null;
		if (ppWindow == null) {
			View v = ((LayoutInflater) getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.pp_window_his, null);
			ListView pp_lv = (ListView) v.findViewById(R.id.pp_window_his_lv);
			ppWindow = new PopupWindow(mContext);
			// The adapter instance is shared across popups; ppList is refilled before each popup
			// opens.
			pp_lv.setAdapter(getInstanceWindow());
			ppWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ppWindow.setTouchable(true);
			ppWindow.setFocusable(true);
			ppWindow.setBackgroundDrawable(new ColorDrawable(R.color.transparent));
			ppWindow.setOutsideTouchable(true);
			// The fixed size of 600 by 300 pixels set here replaces the match-parent size given at
			// construction.
			ppWindow.setHeight(300);
			ppWindow.setWidth(600);
			ppWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
		}
	}

	/**
	 * 搜索采购详情
	 * 
	 * @param buyno
	 */
	private void searchDetail(String buyno) {
		// Loads every row of one batch into ppListWindow and adds "buynum" as price times
		// quantity, so price 15.5 with amount 4 gives 62.0.
		String sql = " select * from  DT_ProductPurchase where pp_buyno  =  '" + buyno + "'   ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		System.out.println(sql);
		ppListWindow.clear();

		while (cursor.moveToNext()) {
			double num = 0;
			HashMap<String, Object> hm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_prodcode") != -1)
				hm.put("prodcode", cursor.getString(cursor.getColumnIndex("pp_prodcode")));
			if (cursor.getColumnIndex("pp_prodname") != -1)
				hm.put("prodname", cursor.getString(cursor.getColumnIndex("pp_prodname")));
			if (cursor.getColumnIndex("pp_addtime") != -1) {
				String time = cursor.getString(cursor.getColumnIndex("pp_addtime"));
				// Keeps the date part before the first space. A value without a space makes
				// indexOf return -1, and substring then throws.
				String date = time.substring(0, time.indexOf(" "));
				hm.put("addtime", date);
			}
			if (cursor.getColumnIndex("pp_buydate") != -1) {
				// Unlike addtime, a buydate without a space is kept whole.
				String buydate = cursor.getString(cursor.getColumnIndex("pp_buydate"));
				if (buydate.indexOf(" ") != -1)
					buydate = buydate.substring(0, buydate.indexOf(" "));
				hm.put("buydate", buydate);
			}
			if (cursor.getColumnIndex("pp_buyprice") != -1) {
				hm.put("buyprice", cursor.getDouble(cursor.getColumnIndex("pp_buyprice")));
				num += Double.valueOf(cursor.getDouble(cursor.getColumnIndex("pp_buyprice")));
			}
			if (cursor.getColumnIndex("pp_buyamount") != -1) {
				hm.put("buyamount", cursor.getString(cursor.getColumnIndex("pp_buyamount")));
				// When the amount column is missing, buynum stays equal to the plain price.
				num = num * (Integer.valueOf(cursor.getString(cursor.getColumnIndex("pp_buyamount"))));
			}
			hm.put("buynum", num + "");
			ppListWindow.add(hm);
		}

		if (cursor != null)
			cursor.close();
		closeDH(dh);
	}

	// Same query as searchDetail, but prices are kept as strings and the rows go into ppList for
	// the popup.
	private void searchDetail2(String buyno) {

		String sql = " select * from  DT_ProductPurchase where pp_buyno  =  '" + buyno + "'   ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		System.out.println(sql);
		ppList.clear();
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_prodcode") != -1)
				hm.put("prodcode", cursor.getString(cursor.getColumnIndex("pp_prodcode")));
			if (cursor.getColumnIndex("pp_prodname") != -1)
				hm.put("prodname", cursor.getString(cursor.getColumnIndex("pp_prodname")));
			if (cursor.getColumnIndex("pp_buyprice") != -1)
				hm.put("buyprice", cursor.getString(cursor.getColumnIndex("pp_buyprice")));
			if (cursor.getColumnIndex("pp_buyamount") != -1)
				hm.put("buyamount", cursor.getString(cursor.getColumnIndex("pp_buyamount")));
			ppList.add(hm);
		}

		if (cursor != null)
			cursor.close();
		closeDH(dh);

	}

	// Closes both the database handle and the helper.
	private void closeDH(DatabaseHelper dh) {
		if (dh != null) {
			dh.getDb().close();
			dh.close();
		}
	}

	private ppAdapter getInstanceWindow() {
		if (pAdapter == null)
			pAdapter = new ppAdapter(mContext);
		return pAdapter;
	}

	public String id;

	/**
	 * 检索这批次商品的默认图片
	 * 
	 * @param id
	 * @return
	 */
	private String searchimg(String id) {
		// Finds a batch's default picture: source 10000 and pi_default=1, matched on pi_fromid,
		// which savePic filled with the batch number. Returns "" when there is none.
		String sql = "select *  from   DT_PictureInfo where  pi_fromid =" + id + " and pi_picfrom =10000    " + "and pi_default=1  limit 1 ";// 默认只能有一张
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		System.out.println(sql);
		String path = "";
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pi_picname") != -1) {
				path = PictureInfo.getPictureSrc() + "/" + cursor.getString(cursor.getColumnIndex("pi_picname"));
			}
		}

		if (cursor != null)
			cursor.close();
		closeDH(dh);
		return path;
	}

	/**
	 * 检索 所有图片
	 * 
	 * @param id
	 * @return
	 */
	private String searchImgAll(String id) {
		// Returns the last path, but its main output is history_ImageNames, recreated on each
		// call. It runs inside the background step of asyncTask.
		history_ImageNames = new ArrayList<String>();
		String sql = "select *  from   DT_PictureInfo where  pi_fromid =" + id + " and pi_picfrom =10000 ";
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		String path = "";
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pi_picname") != -1) {
				path = PictureInfo.getPictureSrc() + "/" + cursor.getString(cursor.getColumnIndex("pi_picname"));
				history_ImageNames.add(path);
			}
		}

		if (cursor != null)
			cursor.close();
		closeDH(dh);
		return path;
	}

	// Binds the history page controls. The search button's listener is attached later, in
	// handleHistory.
	private void hisInitView() {
		history_lv = (ListView) getActivity().findViewById(R.id.history_listview);
		his_time_check = (TextView) getActivity().findViewById(R.id.pur_history_time);
		et_buyno = (EditText) getActivity().findViewById(R.id.history_buyno);
		et_buyno.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the batch field refills hisList with every batch; byno is false at that
				// moment, so searchByBuyno runs the unfiltered query.
				if (et_buyno.getText().toString().trim().length() == 0) {
					hisList.clear();
					ppList.clear();
					ppListWindow.clear();
					searchByBuyno();
				}
			}
		});

		history_search = (ImageView) getActivity().findViewById(R.id.history_search);
		his_time_check.setOnClickListener(new _clicks());

	}

	/**
	 * 输入搜索条件
	 * 
	 * @param str
	 */
	public void codeInputer(Editable str) {
		// Rewrites the field only when trimming and removing line breaks changed the text, such as
		// a scanned value ending in a newline. The cleaned code passes through getAllBarcode and
		// is fully selected, so the next scan replaces it.
		String prod = str + "";
		String dest = prod.trim().replace("\n", "").replace("\r", "");
		if (!dest.isEmpty() && prod.equals(dest) == false) {
			dest = PageFunction.getAllBarcode(dest);
			et_buyno.setText(dest);
			Selection.selectAll(et_buyno.getText());
		}
	}

	/*************************** 采购 及 格式显示 *************************/
	/**
	 * 搜索采购历史的数据-批次号和ID
	 */
	private void searchByBuyno() {
		// Without byno, every batch is listed; with it, only the typed batch, with single quotes
		// doubled for SQL. Results are appended to hisList.
		String sql;
		if (byno == false) {
			sql = "select * from  DT_ProductPurchase  group by pp_buyno  ";
		} else {
			System.out.println("bynumber");
			sql = "select * from  DT_ProductPurchase  where pp_buyno =  '" + et_buyno.getText().toString().trim().replace("'", "''") + "'  group by pp_buyno ";
		}
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			if (cursor.getColumnIndex("pp_buyno") != -1)
				hm.put("buyno", cursor.getString(cursor.getColumnIndex("pp_buyno")));
			if (cursor.getColumnIndex("pp_id") != -1)
				hm.put("id", cursor.getString(cursor.getColumnIndex("pp_id")));
			hisList.add(hm);
		}
		if (cursor != null) {
			cursor.close();
			Collections.reverse(hisList);
		}
		if (dh != null) {
			dh.getDb().close();
			dh.close();
		}
	}

	/**
	 * 初始化数据,历史采购
	 */
	private void handleHistory() {
		// The adapter is attached only when at least one batch exists.
		searchByBuyno();
		if (hisList != null && hisList.size() > 0) {
			history_lv.setAdapter(hisAdapter);
			Log.e("xx", hisList.toString());
		}
		history_search.setOnClickListener(new _clicks());// 搜索
	}

	// Runs one of two jobs, chosen by its argument: "No.1" saves the pending purchase; any other
	// value is a batch number whose pictures are loaded.
	private class asyncTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// The save path does no work here. completeFinish runs in onPostExecute on the main
			// thread, because it touches views and may show a prompt.
			if (params[0].equals("No.1")) {
				return "111";
			} else {
				searchImgAll(params[0]);
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// After saving, the pending list, thumbnail, list, batch number and total are reset
			// and the loading dialog is removed.
			if (result.equals("111")) {
				completeFinish();
				mylist.clear();
				pur_default_image_layout.setVisibility(View.GONE);
				lvAdapter.notifyDataSetChanged();
				countPici();
				fee.setText("0.00");
				Purchases.this.removeLoading();
			} else {
				// Opens the viewer only when the batch has at least one picture; the viewer's
				// result arrives under request 5566.
				if (history_ImageNames != null && history_ImageNames.size() > 0) {
					Intent intentss = new Intent();
					intentss.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intentss.setClass(getActivity(), PurchasesImage_new.class);
					intentss.putExtra("name", "Purchases_history");
					intentss.putExtra("messageTo", true);
					intentss.putStringArrayListExtra("imagelist", history_ImageNames);
					startActivityForResult(intentss, 5566);
				}
			}
		}
	}

	// Binds one history row per batch in hisList. Each bind queries the database for the batch's
	// rows and default picture on the main thread.
	public class _historyAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public _historyAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
			// The image cache is shared across the fragment and created by the first adapter.
			if (memoryCache == null) {
				memoryCache = new ImageMemoryCache(context);
			}
		}

		@Override
		public int getCount() {
			return hisList.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			hisHolder hh = null;
			if (convertView == null) {
				hh = new hisHolder();
				convertView = mInflater.inflate(R.layout.pur_history_lv, null);
				hh.tv_buyno = (TextView) convertView.findViewById(R.id.history_lv_buyno);
				hh.tv_date = (TextView) convertView.findViewById(R.id.history_date);
				hh.tv_total_amount = (TextView) convertView.findViewById(R.id.history_total_amount);
				hh.tv1 = (TextView) convertView.findViewById(R.id.pur_history_listview1);
				hh.tv2 = (TextView) convertView.findViewById(R.id.pur_history_listview2);
				hh.tv3 = (TextView) convertView.findViewById(R.id.pur_history_listview3);
				hh.tv4 = (TextView) convertView.findViewById(R.id.pur_history_listview4);
				hh.ll_detail = (LinearLayout) convertView.findViewById(R.id.pur_history_detail);
				hh.tv11 = (TextView) convertView.findViewById(R.id.pur_history_listview5);
				hh.tv22 = (TextView) convertView.findViewById(R.id.pur_history_listview6);
				hh.tv33 = (TextView) convertView.findViewById(R.id.pur_history_listview7);
				hh.tv44 = (TextView) convertView.findViewById(R.id.pur_history_listview8);
				hh.ll_detail = (LinearLayout) convertView.findViewById(R.id.pur_history_detail);
				hh.list_item_layout1 = (LinearLayout) convertView.findViewById(R.id.pur_history_list_item_layout1);
				hh.list_item_layout2 = (LinearLayout) convertView.findViewById(R.id.pur_history_list_item_layout2);
				hh.iv = (ImageView) convertView.findViewById(R.id.history_pic);
				convertView.setTag(hh);
			} else {
				hh = (hisHolder) convertView.getTag();
			}
			// Both product lines start hidden on recycled views and are shown only when the batch
			// has rows for them.
			hh.list_item_layout1.setVisibility(View.GONE);
			hh.list_item_layout2.setVisibility(View.GONE);

			if (hisList != null && hisList.size() > 0) {
				String buyno = hisList.get(position).get("buyno").toString();
				hh.tv_buyno.setText(buyno);// 订货单号
				double buy_num = 0;
				// Reloads ppListWindow for this batch. The detail listener below checks this
				// shared list, which holds the rows of the last bound batch.
				searchDetail(hh.tv_buyno.getText().toString().trim());
				if (ppListWindow != null && ppListWindow.size() > 0) {

					if (ppListWindow.size() >= 1) {
						hh.list_item_layout1.setVisibility(View.VISIBLE);
						hh.tv1.setText(ppListWindow.get(0).get("prodcode").toString());// 商家编码

						String name = ppListWindow.get(0).get("prodname").toString();
						// Names longer than five characters are cut to their first five followed
						// by "..".
						if (name.length() > 5) {
							hh.tv2.setText(name.subSequence(0, 5) + "..");
						} else
							hh.tv2.setText(name);
						hh.tv3.setText(ppListWindow.get(0).get("buyamount").toString());
						hh.tv4.setText("￥" + ppListWindow.get(0).get("buyprice").toString());
						hh.tv_date.setText(ppListWindow.get(0).get("buydate").toString());
						// The total is the sum of price × quantity over all rows: 30 × 2 plus 15 ×
						// 4 gives 120.00.
						for (int i = 0; i < ppListWindow.size(); i++) {
							buy_num += Double.valueOf(ppListWindow.get(i).get("buynum").toString());
						}
						hh.tv_total_amount.setText("￥" + new DecimalFormat("0.00").format(buy_num).toString());
					}
					if (ppListWindow.size() >= 2) {
						hh.list_item_layout2.setVisibility(View.VISIBLE);
						hh.tv11.setText(ppListWindow.get(1).get("prodcode").toString());// 商家编码
						String name = ppListWindow.get(1).get("prodname").toString();
						if (name.length() > 5) {
							hh.tv22.setText(name.subSequence(0, 5) + "..");
						} else
							hh.tv22.setText(name);
						hh.tv33.setText(ppListWindow.get(1).get("buyamount").toString());
						hh.tv44.setText("￥" + ppListWindow.get(1).get("buyprice").toString());
					}
					// The batch number serves as the picture owner id, matching what savePic
					// stored.
					id = "";
					id = buyno;
					String BmpPath = searchimg(id);
					// The file is decoded once to check that it can be read; the thumbnail itself
					// comes from the cache.
					Bitmap bit = Function.getLoacalBitmap(BmpPath);
					if (bit != null) {
						setBitmap(BmpPath);
						if (getBitmap(BmpPath) != null) {
							hh.iv.setImageBitmap(getBitmap(BmpPath));// 图片
							hh.iv.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									id = "";
									id = hisList.get(position).get("buyno").toString();
									if (id != "") {
										new asyncTask().execute(id);
									}
								}
							});
						}
					} else {
						// Without a picture, the default drawable is shown instead.
						hh.iv.setImageDrawable(getResources().getDrawable(R.drawable.pur_history_default_pic));
						hh.iv.setClickable(false);
					}
				}
			}

			hh.ll_detail.setClickable(true);
			hh.ll_detail.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the popup only when the last detail query returned rows, after
					// reloading the rows of this row's batch.
					if (ppListWindow != null && ppListWindow.size() > 0) {
						searchDetail2(hisList.get(position).get("buyno").toString());
						popWindow(v);
					}
				}
			});

			return convertView;
		}
	}

	// Saves everything in one transaction, then counts items priced at zero or less. If any exist,
	// a prompt offers to open the product list filtered for pricing, which finishes this activity;
	// otherwise the working data is reset at once.
	private void completeFinish() {
		saveToDB();// 保存数据
		int count = 0;
		// The pd_pricing value of every item must parse as a double.
		for (int i = 0; i < mylist.size(); i++) {
			Log.d("价格", "" + Double.valueOf(mylist.get(i).get("pd_pricing").toString()));
			if (Double.valueOf(mylist.get(i).get("pd_pricing").toString()) <= 0)
				count++;
		}

		if (count > 0) {
			new Prompt(getActivity(), bt_done).setCloseButton(getResources().getString(R.string.Login_submit_cancel), new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Cancel path: clears the photos and the per-item lists, then recreates empty
					// lists for the next purchase.
					imageNames.clear();
					pur_default_image_layout.setVisibility(View.GONE);
					showToast("完成进货!");
					mylist.clear();
					clearData();// 清空所有数据
					newDataes();// 初始化
					bt_done.setClickable(false);
					bt_done.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
					bt_done.setBackground(getResources().getDrawable(R.drawable.button_dark_background_xml));
				}
			}).setText(getResources().getString(R.string.barcodeSetting_Prompt_complete)).setSureButton("立即定价", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens Main on module 5 with the product-list class and filter 1, and the
					// current activity finishes.
					Intent mintent = new Intent();
					mintent.putExtra("veltatia.salewell.pages.Main.module_key", 5);
					mintent.putExtra("filter", 1);
					mintent.putExtra("veltatia.salewell.pages.Main.class_key", LeftMenuProduct.CLASS_PRODUCTLIST);
					mintent.setClass(getActivity(), Main.class);
					startActivity(mintent);
					getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					getActivity().finish();
				}
			}).show();
		} else {
			imageNames.clear();
			pur_default_image_layout.setVisibility(View.GONE);
			showToast("完成进货!");
			clearData();// 清空所有数据
			newDataes();// 初始化
			bt_done.setClickable(false);
			bt_done.setBackground(getResources().getDrawable(R.drawable.button_evey_gray_def_xml));
		}

	}

	// Dismisses and drops the loading dialog if one exists.
	private void removeLoading() {
		if (mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}

	// Posted to the UI thread; hides the keyboard only when a view has focus and an input method
	// is active.
	private void closeShoftInputMode() {

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				// hide the soft keyboard
				if (getActivity().getCurrentFocus() instanceof View && inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});

	}

	// Empties and nulls the four static per-item lists; newDataes must run before an adapter reads
	// them again. mylist itself is left as it is.
	public void clearData() {
		if (Colorlist != null) {
			Colorlist.clear();
			Colorlist = null;
		}
		if (datas != null) {
			datas.clear();
			datas = null;
		}
		if (Sizeslist != null) {
			Sizeslist.clear();
			Sizeslist = null;
		}
		if (stateBoolean != null) {
			stateBoolean.clear();
			stateBoolean = null;
		}
	}

	@Override
	public void onDestroy() {
		// The static lists outlive the fragment, so they are cleared here.
		clearData();
		super.onDestroy();
		System.gc();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mPrompt != null) {
			mPrompt = null;
		}
		if (hisAdapter != null) {
			hisAdapter = null;
		}
		// Checked by the delete confirmation, which may be answered after the view is gone.
		isDestroy = true;
		if (imageNames != null) {
			imageNames.clear();
			imageNames = null;
		}
		if (mHandler != null) {
			mHandler = null;
		}
	}

	// Adds merchant, store, user, batch number and add time to a purchase row and returns the same
	// object.
	private ContentValues DT_ProductPurchaseValues(ContentValues values) {
		values.put("pp_merchantid", UserAuth.getLoginInfo().getInt("merchantid"));// 商家id（表示不同商家）
		values.put("pp_storeid", UserAuth.getLoginInfo().getInt("storeid"));// 店面编号
		values.put("pp_operuser", UserAuth.getLoginInfo().getString("user"));// 订货操作人
		values.put("pp_buyno", new_buyno);// 订货单号
		values.put("pp_addtime", getTimes());// 采购时间
		return values;
	}

	// Inserts one DT_ProductPurchase row per product code with an entered quantity. The values
	// object is reused within an item, so pricing columns set once apply to all of that item's
	// rows.
	private void saveToProductPurchase(DatabaseHelper dh) {
		for (int i = 0; i < mylist.size(); i++) {
			ContentValues values = new ContentValues();
			// A price counts as fixed when pd_fixprice is 1, or when it is 0 and pd_pricing is
			// above zero; such rows record the current user and time. For example, fixprice 0 with
			// pricing 59 is fixed, while fixprice 0 with pricing 0 is not.
			if (Integer.valueOf(mylist.get(i).get("pd_fixprice").toString()) != 1 && (Integer.valueOf(mylist.get(i).get("pd_fixprice").toString()) != 0 || !(Double.valueOf(mylist.get(i).get("pd_pricing").toString()) > 0))) {
				// Rows with fixprice 0 and no price get unpriced markers; other fixprice values
				// write no pricing columns.
				if (Double.valueOf(mylist.get(i).get("pd_pricing").toString()) <= 0 && Integer.valueOf(mylist.get(i).get("pd_fixprice").toString()) == 0) {
					values.put("pp_fixuser", "");// 定价人
					values.put("pp_fixprice", 0);// 定价状态 0 未定价 1已定价
					values.put("pp_fixtime", "");// 定价时间
				}
			} else {
				values.put("pp_fixuser", UserAuth.getLoginInfo().getString("user"));// 定价人
				values.put("pp_fixprice", 1);// 定价状态 0 未定价 1已定价
				values.put("pp_fixtime", getTimes());// 定价时间
			}
			// 采购明细单的条码编码和采购数量
			for (int x = 0; x < datas.get(i).size(); x++) {

				// getPurchses sets purchsesCode and purchsesNumber for entry x, and the puts that
				// follow read them.
				if (getPurchses(i, x)) {
					values.put("pp_prodcode", purchsesCode);// 商家编码
					values.put("pp_buyamount", purchsesNumber); // 采购数量（用户输入）
					values.put("pp_prodname", (String) mylist.get(i).get("name")); // 商品名称
					values.put("pp_buyprice", mylist.get(i).get("price") + "");// 采购单价
					values.put("pp_supplier", (String) mylist.get(i).get("supplier"));// 供货商
					values.put("pp_unit", "0");// 采购单位默认为件0
					values.put("pp_billimg", "");// 采购单据图片
					values.put("pp_remark", "");// 采购备注
					String buydate = mylist.get(i).get("time") + "";
					buydate = buydate.replace("年", "-").replace("月", "-").replace("日", "");
					Log.d("saveToProductPurchase", getTimes());
					values.put("pp_buydate", getTimes());// 采购日期

					// 是否需要检查这条数据会不会重复
					dh.insert("DT_ProductPurchase", DT_ProductPurchaseValues(values));
					// Records the newest batch number in lastID after each insert, for savePic.
					searchID(dh);
				}
			}
		}
	}

	/**
	 * 返回商品实际数量
	 * 
	 * @param position
	 * @param count
	 * @return
	 */
	public boolean getPurchses(int position, int count) {
		// Looks at one map of item position. For the first entry with a non-empty "true" value, it
		// keeps that entry's key as purchsesCode and its parsed quantity as purchsesNumber, and
		// returns true. An empty value sets purchsesNumber to -1 and the scan continues.
		// purchsesCode is overwritten for each entry visited, even when false is returned.
		ArrayList<Map<String, ContentValues>> datalist = datas.get(position);
		Map<String, ContentValues> map = datalist.get(count);
		boolean flag = false;
		Iterator<Map.Entry<String, ContentValues>> it = map.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, ContentValues> me = it.next();
			Log.e(me.getKey().toString(), me.getValue().toString());
			ContentValues values = me.getValue();
			if (me.getKey() != null && me.getValue() != null) {
				purchsesCode = "";
				purchsesCode = me.getKey().toString();
				if (values.containsKey("true")) {
					if (!values.getAsString("true").equals("")) {
						Log.e("返回的数量", values.getAsString("true"));
						purchsesNumber = Integer.valueOf(values.getAsString("true"));
						flag = true;
						break;
					} else
						purchsesNumber = -1;
				}
			}
		}
		return flag;
	}

	/**
	 * 得到最近一条进货批次号
	 * 
	 * @param dh
	 */
	private void searchID(DatabaseHelper dh) {
		// Reads pp_buyno of the row with the highest pp_id and parses it as an int.
		String sql = " select pp_buyno from DT_ProductPurchase order by pp_id desc limit 1";
		Cursor cursor = dh.Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pp_buyno") != -1) {
				lastID = cursor.getInt(cursor.getColumnIndex("pp_buyno"));
			}
		}
		if (cursor != null)
			cursor.close();
	}

	// True when at least one product detail has exactly this name; quotes in the name are doubled
	// for SQL.
	private boolean detailIsRepeat(String name, DatabaseHelper dh) {
		String sql = " select count(*)  as cout from DT_ProductDetail where pd_prodname = '" + name.replace("'", "''") + "' ";
		Cursor cursor = dh.Select(sql);
		int count = 0;
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("cout") != -1) {
				count = cursor.getInt(cursor.getColumnIndex("cout"));
			}
		}
		if (cursor != null)
			cursor.close();
		if (count > 0) {
			return true;
		} else
			return false;
	}

	// Only items whose name already exists in DT_ProductDetail are updated; new names are not
	// inserted here.
	private void saveToProductDetail(DatabaseHelper dh) {
		for (int i = 0; i < mylist.size(); i++) {
			ContentValues values = new ContentValues();
			values.put("pd_prodname", mylist.get(i).get("name").toString());// 商品名称
			values.put("pd_unit", 0);// 计量单位默认为件
			if (detailIsRepeat(mylist.get(i).get("name").toString(), dh)) {
				Log.d("原始 员1", "" + Double.valueOf(mylist.get(i).get("initpricingNum").toString()));
				Log.d("原始 员2", "" + Double.valueOf(mylist.get(i).get("pd_discount").toString()));
				Log.d("现在2", "" + Double.valueOf(mylist.get(i).get("pd_pricing").toString()));
				Log.d("现在1", "" + Double.valueOf(mylist.get(i).get("initdiscountNum").toString()));
				// Pricing is written only when pd_pricing is above zero and either differs from
				// initpricingNum or the discount text differs from initdiscountNum.
				if (Double.valueOf(mylist.get(i).get("pd_pricing").toString()) > 0
						&& (Double.valueOf(mylist.get(i).get("pd_pricing").toString()).doubleValue() != Double.valueOf(mylist.get(i).get("initpricingNum").toString()).doubleValue() || !mylist.get(i)
								.get("pd_discount").toString().equals(mylist.get(i).get("initdiscountNum").toString()))) {
					values.put("pd_fixprice", 1);// 定价状态 0 未定价 1已定价
					values.put("pd_fixuser", UserAuth.getLoginInfo().getString("user"));// 定价人
					values.put("pd_sellprice", Double.valueOf(mylist.get(i).get("pd_pricing").toString()));// 当前和原始不一样要更新
					// A discount entered as a percentage is stored as a fraction: 85 becomes 0.85.
					values.put("pd_discount", Double.valueOf(mylist.get(i).get("pd_discount").toString()) / 100);// 原始和折扣不一样要更新
				}
				// Without new pricing, the update still writes the name and unit 0.
				UpdataDetail(dh, values);
			}

		}

	}

	// Updates every DT_ProductDetail row whose name equals the pd_prodname in the values.
	public void UpdataDetail(DatabaseHelper dh, ContentValues value) {
		Log.d("updata", value.toString());
		dh.update("DT_ProductDetail", value, "pd_prodname=?", new String[] { value.get("pd_prodname").toString() });
	}

	// The same shared columns as DT_ProductPurchaseValues, with wh_ prefixes.
	private ContentValues DT_WarehouseValues(ContentValues vl) {
		vl.put("wh_merchantid", UserAuth.getLoginInfo().getInt("merchantid"));// 商家id（表示不同商家）
		vl.put("wh_storeid", UserAuth.getLoginInfo().getInt("storeid"));// 店面编号
		vl.put("wh_operuser", UserAuth.getLoginInfo().getString("user"));// 操作人编号
		vl.put("wh_buyno", new_buyno);// 订货单号
		vl.put("wh_memo", "");// 备注，留用
		vl.put("wh_addtime", getTimes());// 添加时间

		return vl;

	}

	// One DT_Warehouse row per product code with an entered quantity, mirroring the purchase rows.
	private void saveToWarehouse(DatabaseHelper dh) {
		for (int i = 0; i < mylist.size(); i++) {
			for (int x = 0; x < datas.get(i).size(); x++) {
				if (getPurchses(i, x)) {
					ContentValues values = new ContentValues();
					values.put("wh_prodname", (String) mylist.get(i).get("name")); // 商品名称
					values.put("wh_buyprice", mylist.get(i).get("price") + ""); // 商品单价
					// For the location named by this literal, the entered quantity goes to
					// sellable stock. Otherwise the item's total "number" goes to real-time stock
					// and sellable stock is 0.
					if (mylist.get(i).get("location").equals("店面销售仓")) {
						values.put("wh_freserve", purchsesNumber); // 可售库存
						values.put("wh_reserve", 0);// 实时库存
					} else {
						values.put("wh_freserve", 0); // 可售库存
						values.put("wh_reserve", mylist.get(i).get("number") + "");// 实时库存
					}
					values.put("wh_unit", 0);// 商品单位默认为0 件
					values.put("wh_prodcode", purchsesCode);
					Log.d("saveToWarehouse", getTimes());
					values.put("wh_addtime", getTimes());// 添加时间
					values.put("wh_rreserve", 0);
					// A successful insert raises the Config refresh flags.
					Boolean in = dh.insert("DT_Warehouse", DT_WarehouseValues(values));
					if (in) {
						Config.retcount_up = true;
						Config.retcount_down = true;
						Config.retcount_sale_cold = true;
						Config.retcount_sale_hot = true;
					}

				}
			}
		}
	}

	// Purchase rows must be inserted before savePic so that lastID holds the batch number. The
	// transaction commits once all four steps have returned.
	private void saveToDB() {
		DatabaseHelper dh = new DatabaseHelper(mContext);
		dh.getDb().beginTransaction();
		saveToProductDetail(dh);
		saveToProductPurchase(dh);
		saveToWarehouse(dh);
		savePic(dh, lastID);
		dh.getDb().setTransactionSuccessful();
		dh.getDb().endTransaction();
	}

	// Adds every "true" quantity across all items onto a starting value of -1, so it returns -1
	// when nothing was entered.
	public int countNumber() {
		int number = -1;
		for (int i = 0; i < datas.size(); i++) {
			ArrayList<Map<String, ContentValues>> list = datas.get(i);
			for (int x = 0; x < list.size(); x++) {
				Map<String, ContentValues> map = list.get(x);
				Iterator<Map.Entry<String, ContentValues>> it = map.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, ContentValues> me = it.next();
					Log.e(me.getKey().toString(), me.getValue().toString());
					ContentValues values = me.getValue();
					if (values.containsKey("true")) {
						number += Integer.valueOf(values.getAsString("true"));
					}
				}
			}
		}
		return number;
	}

	/**
	 * 统计金额
	 * 
	 * @return
	 */
	private double countFee() {
		// Sums price × number over the pending items: 12.5 × 4 plus 8 × 2 gives 66.0. An empty
		// list gives 0.0.
		double fee = 0.0;
		if (mylist != null && mylist.size() > 0) {
			for (int i = 0; i < mylist.size(); i++) {
				fee += Double.valueOf((mylist.get(i).get("price").toString())) * Integer.valueOf(mylist.get(i).get("number").toString());
			}
			return fee;
		} else
			return fee;
	}

	/**
	 * 格式化得到的时间，用于显示
	 * 
	 * @param args
	 * @return
	 */
	private String formatDate(String args) {
		// Inserts hyphens into the first eight characters, split 4-2-2. Input shorter than eight
		// characters makes substring throw.
		String date = "";
		String year = args.substring(0, 4);
		date += year;
		String month = args.substring(4, 6);
		date += "-" + month;
		String day = args.substring(6, 8);
		date += "-" + day;
		return date;
	}

	// Computes and shows the next batch number: the 8-digit date from getDateTime(2, null)
	// followed by a 2-digit sequence, based on the largest stored pp_buyno.
	private void countPici() {
		String sql = " select max(pp_buyno) as pp_buyno  from DT_ProductPurchase   ";
		String previewbuyno = null;
		DatabaseHelper dh = new DatabaseHelper(mContext);
		Cursor cc = dh.Select(sql);
		// 格式：年月日(8位)+两位序号
		String last = null;
		int codexxx;
		if (cc != null) {
			while (cc.moveToNext()) {
				Log.e("pici", "---");
				if (cc.getColumnIndex("pp_buyno") != -1) {
					previewbuyno = cc.getString(cc.getColumnIndex("pp_buyno"));
					System.out.println(previewbuyno + "");
				}
			}

			cc.close();
			if (previewbuyno != null) {
				last = previewbuyno.trim();
			}

			// A stored maximum longer than eight characters has a date part. Otherwise, including
			// an empty table, today's date plus "01" is used.
			if (previewbuyno != null && previewbuyno.length() > 8) {
				// 最新批次号的前8位日期早于当前日期时，用当前日期加01
				previewbuyno = (String) last.subSequence(0, 8);
				codexxx = Integer.valueOf(previewbuyno.trim());
				int now = Integer.valueOf(Function.getDateTime(2, null));
				// A stored date older than today starts a new day at sequence 01.
				if (now - codexxx > 0) {
					codexxx = Integer.valueOf(Function.getDateTime(2, null));
					new_buyno = codexxx + "01".trim();
					new_buyno = new_buyno.trim();
					buyno.setText(new_buyno);
					return;
				} else {
					// 处理 如果数据库里查询的第一个取值前8位等于当前日期 后两位的最大值需要+1

					if (now == codexxx) {
						// For today's date, the last two digits are incremented. Sequence 07
						// becomes 08, and 09 becomes 10, through the leading-zero branch; 12
						// becomes 13 through the branch below.
						Integer a = Integer.valueOf(last.substring(8, 10)).intValue();
						String end = last.substring(8, 10); // 获取最大值的后两位
						System.out.println("end-->" + end);
						if (end.substring(0, 1).equals("0")) {
							// 如果是等于0
							System.out.println("A   pici -- >    0");
							int e = Integer.valueOf(end.substring(1, 2)).intValue();
							int s = e + 1;
							if (s >= 10) {
								new_buyno = new StringBuilder(String.valueOf(previewbuyno)).append(s).toString();
							} else if (s < 10) {
								new_buyno = previewbuyno + "0" + s;
							}

							new_buyno = new_buyno.trim();
							buyno.setText(new_buyno);
						}

						// Sequences of 10 or more are incremented without padding.
						if (Integer.valueOf(end).intValue() >= 10) {

							int s = Integer.valueOf(end).intValue() + 1;
							new_buyno = new StringBuilder(String.valueOf(previewbuyno)).append(String.valueOf(s)).toString();
							new_buyno = new_buyno.trim();
							buyno.setText(new_buyno);
							return;
						}
					}
				}
			} else {
				// With no usable stored number, today's first batch starts at 01.
				codexxx = Integer.valueOf(Function.getDateTime(2, null));
				new_buyno = codexxx + "01";
				new_buyno = new_buyno.trim();
				buyno.setText(new_buyno);
				return;
			}
		}
	}

	/**
	 * 添加进内存
	 * 
	 * @param url
	 */
	private void setBitmap(String url) {
		// Decodes the thumbnail and adds it to the memory cache under its path; empty paths are
		// ignored.
		if (url == null || url.trim().length() == 0)
			return;
		Bitmap bitmap = bitmapFactory(url);
		if (bitmap != null) {
			memoryCache.addBitmapToCache(url, bitmap);
		}
	}

	/**
	 * 从内存获取
	 * 
	 * @param url
	 * @return
	 */
	private Bitmap getBitmap(String url) {
		// Checks the cache first. On a miss, the thumbnail is decoded and cached; an empty path
		// returns null.
		Bitmap result = memoryCache.getBitmapFromCache(url);
		if (result == null) {
			if (url == null || url.trim().length() <= 0)
				return result;
			result = bitmapFactory(url);
			memoryCache.addBitmapToCache(url, result);
		}
		return result;
	}

	// Called by Main before it switches menu entries. With pending items, the menu stays on the
	// old entry and a prompt decides: saving runs asyncTask and keeps the user here, while
	// discarding clears the items and moves to the new entry. With nothing pending, it switches at
	// once.
	@Override
	public void OnFrgmentDestroy(final OnLeftMenuListener.setMenuOnInterface menu, final int oldId, final int newId) {
		// 存在未完成的采购数据
		if (!isFrgmentDestroy()) {
			menu.setMenuOn(oldId);
			new Prompt(getActivity(), bt_done).setSureButton(getResources().getString(R.string.barcodeSetting_save_confirm), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The save path does not move to the new menu entry, so the user stays on this
					// screen after saving.
					mLoading = new Loading(getActivity(), bt_done);
					mLoading.setText(getResources().getString(R.string.saving));
					mLoading.show();
					new asyncTask().execute("No.1");
				}
			}).setCloseButton(getResources().getString(R.string.barcodeSetting_save_no), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again, since the list may have been emptied while the prompt was
					// open.
					if (!isFrgmentDestroy()) {
						imageNames.clear();
						mylist.clear();
						pur_default_image_layout.setVisibility(View.GONE);
						lvAdapter.notifyDataSetChanged();
					}
					menu.setMenuOn(newId);
				}
			}).setText("您还未点击完成采购，请选择！").show();
			return;
		}
		menu.setMenuOn(newId);
	}

	// True when nothing is pending, meaning the screen can be left without asking.
	@Override
	public Boolean isFrgmentDestroy() {
		if (mylist == null || mylist.size() <= 0)
			return true;
		return false;
	}

}
