/*
 * Lets the user pick a product for a purchase entry and hands the chosen name and code back to the
 * calling activity. The user picks either from an alphabet-indexed list of every product name or
 * by drilling down through product categories. onCreate binds the title bar and tabs, then a
 * worker thread inflates the two pager pages and posts a delayed message that installs the pager
 * adapter on the main thread. Building page 0 loads names from DT_ProductDetail into an expandable
 * pinyin list; building page 1 loads top-level categories in an AsyncTask and starts the category
 * fragment stack. Fragments report clicks through onItemListeners into getChangeView, the back
 * button unwinds that stack through infoBack, and Finish returns resultNames and resultCodes with
 * RESULT_OK.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.libs.AssortPinyinList;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.LanguageComparator_CN;
import veltatia.salewell.pages.lib.AssortView;
import veltatia.salewell.pages.lib.OnItemListviewListener;

/*
类名：Pur_new_names
功能：进货 新增 、修改商品 里面的 名称搜索 
 */

public class Pur_new_names extends Activity implements OnItemListviewListener {
	/**
	 * Covers the page while data loads; setThred shows it and the delayed DELAY_THREAD_FLAG
	 * message, posted when the category page is built, hides it.
	 */
	private RelativeLayout SearchName_progressRoot; // 加载进度条

	// titel
	private Button windowTop_back;// 返回
	private Button windowTop_complete;// 完成
	private TextView windowTop_center;// 标题
	// end
	private TextView pur_classify_search;// 按分类搜索
	private TextView pur_letter_search;// 首字母搜索和笔顺搜索
	private ImageView pur_letter_search_image;
	private ImageView pur_classify_search_image;
	private veltatia.salewell.pages.lib.CustomViewPager mPager;

	/**
	 * Breadcrumb views for the category drill-down; they are only looked up in getFragmentNo2, so
	 * getChangeView and infoBack rely on the category page having been instantiated first.
	 */
	private TextView pur_new_names_No1;
	private TextView pur_new_names_No1_All;
	private TextView pur_new_names_No1_class;
	private TextView pur_new_names_No1_maohao;
	private TextView pur_new_names_No2; // 二层跳转
	private TextView pur_new_names_No2_class; // 2层分类名称
	private TextView pur_new_names_No2_maohao; // 二层冒号
	private TextView pur_new_names_No2_All; // 二层全部
	private TextView pur_new_names_No3; // 三层跳转
	private TextView pur_new_names_No3_class; // 3层分类名称
	private TextView pur_new_names_No3_maohao; // 三层冒号
	private TextView pur_new_names_No4;
	
	
	/**
	 * pt_id of the category whose "All" link was tapped; clickGetName fills it, getChangeView(6)
	 * passes it to Pur_new_name_All and then resets it to an empty string.
	 */
	private String Click_id; // the class id

	private List<View> listViews; // ViewPager显示view数组

	private ExpandableListView eListView; // 上下滑动的listview

	private AssortView assortView; // 后面竖边的点击事件

	private PinyinAdapter adapter; // Listview 的加载适配器
	private List<String> names; // 查询出所有的名称
	/**
	 * Root categories (pt_parentid = 0) as maps with keys pt_name and pt_id, filled by
	 * getClassName; being static, it is shared by every instance and cleared in Destroy.
	 */
	static List<HashMap<String, String>> DataOne; // 一层类的集合

	public DatabaseHelper dh = null; // 数据库连接
	/**
	 * Group and child position of the highlighted row in the name list; num starts at -1 so no row
	 * matches and nothing is highlighted until a child is clicked.
	 */
	private int num = -1, count = 0; // 拆分iv 定位
	/**
	 * Written by PinyinAdapter.getChildView while it draws the highlighted row, not by the click
	 * itself; onItemListeners with id 5 also sets it, and the Finish button returns it.
	 */
	private String resultNames = ""; // 保存点击的名称
	private String resultCodes = ""; // 保存点击的码
	
	private String classNameFlag = "";// 点击后的类名称
	
	/**
	 * pt_id of the category last clicked in a fragment, passed as "id" to the next fragment level.
	 */
	private String Data_id;	// 选择开单后的 ID

	private boolean isDestory = false; // 是否销毁

	/**
	 * True only during the getChangeView call made from onItemListeners; true means a row was
	 * clicked and the next level fragment should be pushed.
	 */
	private boolean flagName = false; // 点击的元素是行还是名称
	
	// 用来判断返回键是显示按钮还是退出
	private boolean isPage = false;

	// ---跳转

	private FragmentManager manager = getFragmentManager();

	private int countBackStack = 0;
	/**
	 * Set when a level-1 click did not open a level-2 fragment, so infoBack keeps the level-2 link
	 * hidden when returning from the "All" page; No3Flag does the same one level down.
	 */
	private boolean No2Flag = false; // 用来判断有没有点击第一个点击事件
	private boolean No3Flag = false; // 第三章的跳转隐藏

	// --
	
	
	// thread
	static final int DELAY_THREAD_FLAG = 1; // 线程启动标识
	static final int DELAY_THREA_TIME = 500; // 等待时间，毫秒为单位

	/**
	 * Removes any pending message with the same what before scheduling, so repeated calls leave a
	 * single message that fires deley milliseconds after the last call.
	 */
	public void setDelayMessage(int what, int deley) {
		if (mDelay != null) {
			removeDelay(what);
			mDelay.sendEmptyMessageDelayed(what, deley);
		}
	}

	public void removeDelay(int what) {
		if (mDelay != null && mDelay.hasMessages(what)) {
			mDelay.removeMessages(what);
		}
	}

	// Handle message
	Handler mDelay = new Handler() {
		// The handler is created as a field while the activity is constructed, so it handles
		// messages on the main thread; that lets the worker thread in setThred hand pager setup
		// back to the UI. Once isDestory is set every message is ignored.
		public void handleMessage(Message msg) {
			if (isDestory) {
			} else {
				switch (msg.what) {
				case DELAY_THREAD_FLAG:
					hideProgress();
					break;
				// Sent by InitViewPager; setting the adapter instantiates the pages, and that is
				// what loads the list data and the category fragments.
				case 2:
					mPager.setAdapter(new MyPagerAdapter(listViews));
					mPager.setCurrentItem(0);
					break;
				}
			}
		}
	};

	// --

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pur_new_names);
		// --
		initView();
		// 加载数据
		setThred();
	}
	
	// 线程处理
	public void setThred() {
		// Shown before the thread starts so it covers the screen while pages inflate; it stays up
		// until page 1 is instantiated and its delayed hide message fires.
		showProgress();
		new Thread(){
			@Override
			public void run(){
				// Runs off the main thread; it only inflates views and posts message 2, leaving
				// all attachment to the handler.
				InitViewPager();
			}
		}.start();
	}
	// 初始化
	public void initView() {
		// 返回
		windowTop_back = (Button) findViewById(R.id.windowTop_back);
		// 完成
		windowTop_complete = (Button) findViewById(R.id.windowTop_finish);
		// 显示标题
		windowTop_center = (TextView) findViewById(R.id.windowTop_center);
		windowTop_center.setText("商品搜索");
		// 监听
		windowTop_back.setClickable(true);
		windowTop_back.setOnClickListener(new _clicks());
		windowTop_complete.setOnClickListener(new _clicks());
		// 设置标题字体
		windowTop_center.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(
				R.dimen.text_size_xlarge));
		windowTop_center.setVisibility(View.VISIBLE);
		windowTop_back.setVisibility(View.VISIBLE);
		windowTop_complete.setVisibility(View.VISIBLE);

		// 切换显示
		pur_letter_search_image = (ImageView) findViewById(R.id.pur_letter_search_image);
		pur_letter_search_image.setVisibility(View.VISIBLE);
		pur_classify_search_image = (ImageView) findViewById(R.id.pur_classify_search_image);
		pur_classify_search_image.setVisibility(View.INVISIBLE);

		pur_classify_search = (TextView) findViewById(R.id.pur_classify_search);
		pur_letter_search = (TextView) findViewById(R.id.pur_letter_search);

		pur_classify_search.setClickable(true);
		pur_letter_search.setClickable(true);

		pur_letter_search.setOnClickListener(new _clicks());
		pur_classify_search.setOnClickListener(new _clicks());

		SearchName_progressRoot= (RelativeLayout) this.findViewById(R.id.SearchName_progressRoot);
	}
	// 显示进度条
	public void showProgress() {
		SearchName_progressRoot.setVisibility(View.VISIBLE);
	}
	// 隐藏进度条
	public void hideProgress() {
		SearchName_progressRoot.setVisibility(View.GONE);
	}
	

	// ---------------------------------- ViewPager Start
	
	//加载ViewPager
	private void InitViewPager() {
		mPager = (veltatia.salewell.pages.lib.CustomViewPager) findViewById(R.id.pur_names_vPager);
		listViews = new ArrayList<View>();
		LayoutInflater mInflater = getLayoutInflater();
		listViews.add(mInflater.inflate(R.layout.pur_new_names_search_letter,
				null));
		listViews.add(mInflater.inflate(R.layout.pur_new_names_search_classify,
				null));
		// The adapter is installed 500 ms later on the main thread, after both page views exist in
		// listViews.
		setDelayMessage(2,DELAY_THREA_TIME);
	}

	// 切换 ViewPager Start
	public void ImageViewSwitc(int flags) {
		if (flags == 0) {
			pur_letter_search_image.setVisibility(View.VISIBLE);
			pur_classify_search_image.setVisibility(View.INVISIBLE);
		} else {
			pur_letter_search_image.setVisibility(View.INVISIBLE);
			pur_classify_search_image.setVisibility(View.VISIBLE);
		}
	}

	// 首页面
	public void getFragmentNo1() {
		// Builds the letter page: loads every name, wires child clicks to the highlight, expands
		// every group so all names show at once, and wires the side index bar.
		eListView = (ExpandableListView) findViewById(R.id.elist);
		assortView = (AssortView) findViewById(R.id.assort);
		getNames();
		// With no products no adapter is set and adapter stays null, which the expand loop and the
		// index listener below test for.
		if (names.size() > 0 && names != null) {
			adapter = new PinyinAdapter(Pur_new_names.this, names);
			eListView.setAdapter(adapter);
		}
		// 注册点击事件
		eListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Only records the position; the redraw that follows makes getChildView highlight
				// the row and capture its name and code. Returning true marks the click as
				// handled.
				num = groupPosition;
				count = childPosition;
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
				return true;
			}
		});
		int length;
		if (adapter != null) {
			length = adapter.getGroupCount();
			for (int i = 0; i < length; i++) {
				eListView.expandGroup(i);
			}
		}

		assortView.setOnTouchAssortListener(new AssortView.OnTouchAssortListener() {
			private PopupWindow popupWindow;

			@Override
			public void onTouchAssortListener(String str) {
				if (adapter != null) {
					// indexOfKey gives -1 for an index letter with no products, in which case the
					// list does not move.
					int position = adapter.getAssort().getHashList()
							.indexOfKey(str);
					if (position != -1) {
						eListView.setSelectedGroup(position);
					}
				}
			}

			@Override
			public void onTouchAssortUP() {
				if (popupWindow != null) {
					popupWindow.dismiss();
				}
				popupWindow = null;
			}
		});

	}

	/**
	 * Looks up the breadcrumb views, then loads categories in the background; getChangeView(1)
	 * runs from onPostExecute once DataOne is filled.
	 */
	public void getFragmentNo2() {
		pur_new_names_No1 = (TextView) findViewById(R.id.pur_new_names_No1);
		pur_new_names_No1_All = (TextView) findViewById(R.id.pur_new_names_No1_All);
		pur_new_names_No1.setVisibility(View.VISIBLE);
		pur_new_names_No1_class = (TextView) findViewById(R.id.pur_new_names_No1_class);
		pur_new_names_No1_maohao = (TextView) findViewById(R.id.pur_new_names_No1_maohao);
		pur_new_names_No2 = (TextView) findViewById(R.id.pur_new_names_No2);
		pur_new_names_No2_class = (TextView) findViewById(R.id.pur_new_names_No2_class);
		pur_new_names_No2_maohao = (TextView) findViewById(R.id.pur_new_names_No2_maohao);
		pur_new_names_No2_All = (TextView) findViewById(R.id.pur_new_names_No2_All);
		pur_new_names_No3 = (TextView) findViewById(R.id.pur_new_names_No3);
		pur_new_names_No3_class = (TextView) findViewById(R.id.pur_new_names_No3_class);
		pur_new_names_No3_maohao = (TextView) findViewById(R.id.pur_new_names_No3_maohao);
		pur_new_names_No4 = (TextView) findViewById(R.id.pur_new_names_No4);
		// 启动线程，加载所有类
		new MyAsyncTask().execute("no1");
	}

	// ---------------------------------- ViewPager End

	// 切换 ViewPager End

	// 加载下来数据
	public void getChangeView(int num) {
		// Each case either fills the transaction or leaves it empty; either way it is committed
		// and countBackStack grows. An empty one (flagName false, or an id with no case such as 5)
		// changes only the breadcrumb views and adds no back stack entry.
		FragmentTransaction transaction = manager.beginTransaction();
		switch (num) {
		case 1:
			Pur_new_name_One frm = new Pur_new_name_One();
			transaction.replace(R.id.pur_names_linearlayout_change, frm, "no1");
			transaction.addToBackStack("no1");
			break;
		case 2:
			// 显示分类和冒号
			pur_new_names_No1_class.setText(classNameFlag);
			pur_new_names_No1_class.setVisibility(View.VISIBLE);
			pur_new_names_No1_maohao.setVisibility(View.VISIBLE);
			pur_new_names_No1_All.setVisibility(View.VISIBLE);
			pur_new_names_No1_All.setOnClickListener(new _clicks());

			if (flagName) { // 判断点击的是不是行
				pur_new_names_No2.setVisibility(View.VISIBLE); // 显示第2层跳转
				No2Flag = false;
				Pur_new_name_Two frm2 = new Pur_new_name_Two();
				transaction.replace(R.id.pur_names_linearlayout_change, frm2,
						"no2");
				// 传送数据
				Bundle bundle = new Bundle();
				bundle.putString("id", Data_id);
				frm2.setArguments(bundle);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				transaction.addToBackStack("no2");
			} else {
				pur_new_names_No2.setVisibility(View.GONE);
				No2Flag = true;
			}
			break;
		case 3:
			// 显示分类和冒号
			pur_new_names_No2_class.setText(classNameFlag);
			pur_new_names_No2_class.setVisibility(View.VISIBLE);
			pur_new_names_No2_maohao.setVisibility(View.VISIBLE);

			// Moving down a level swaps which "All" link is visible, so only the deepest shown
			// category offers one.
			pur_new_names_No1_All.setVisibility(View.GONE);
			pur_new_names_No2_All.setVisibility(View.VISIBLE);
			pur_new_names_No2_All.setOnClickListener(new _clicks());

			// 判断点击的是不是行
			if (flagName) {
				pur_new_names_No3.setVisibility(View.VISIBLE); // 显示第3层跳转
				No3Flag = false;
				Pur_new_name_Three frm3 = new Pur_new_name_Three();
				transaction.replace(R.id.pur_names_linearlayout_change, frm3,
						"no3");
				// 传送数据
				Bundle bundle = new Bundle();
				bundle.putString("id", Data_id);
				frm3.setArguments(bundle);
				transaction.addToBackStack("no3");
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			} else {
				pur_new_names_No3.setVisibility(View.GONE);
				No3Flag = true;
			}
			break;
		case 4:
			pur_new_names_No4.setVisibility(View.VISIBLE);

			pur_new_names_No2_All.setVisibility(View.GONE);

			// 显示分类和冒号
			pur_new_names_No3_class.setText(classNameFlag);
			pur_new_names_No3_class.setVisibility(View.VISIBLE);
			pur_new_names_No3_maohao.setVisibility(View.VISIBLE);

			Pur_new_name_Four frm4 = new Pur_new_name_Four();
			transaction.replace(R.id.pur_names_linearlayout_change, frm4, "no3");
			// 传送数据
			Bundle bundle = new Bundle();
			bundle.putString("id", Data_id);

			frm4.setArguments(bundle);
			transaction.addToBackStack("no4");
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			break;
		case 6:
			pur_new_names_No4.setVisibility(View.VISIBLE);
			// FlagNum tells which "All" link was tapped: true for the first-level one, false for
			// the second. The matching NamesAll flag tells clickGetName which breadcrumb name to
			// look up and infoBack how to restore the header.
			if (FlagNum) {
				NamesAll1 = true;
				pur_new_names_No2.setVisibility(View.GONE);
			} else {
				pur_new_names_No3.setVisibility(View.GONE);
				NamesAll2 = true;
			}

			// Must follow the NamesAll assignments above, because it picks the breadcrumb text by
			// them; it fills Click_id for the bundle below.
			clickGetName();

			Pur_new_name_All frm6 = new Pur_new_name_All();
			transaction.replace(R.id.pur_names_linearlayout_change, frm6, "no6");
			// 传送数据
			Bundle bundles = new Bundle();
			Log.d("Data_id", Click_id);
			bundles.putString("id", Click_id);
			bundles.putBoolean("FlagNum", FlagNum);
			frm6.setArguments(bundles);
			// Cleared once copied into the bundle, so a later lookup that matches no row does not
			// reuse this id.
			Click_id = "";
			transaction.addToBackStack(null);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			break;
		}
		countBackStack++;
		transaction.commit();
	}
	
	// --------------------------------------------------  获得要用的数据
	private boolean NamesAll1 = false, NamesAll2 = false; 	// 选择 全部的 NAme返回
	// 点击最后一层后的返回名称
	public void clickGetName() {
		// Looks up the pt_id for the category name shown in the chosen breadcrumb. Single quotes
		// are doubled for the SQL string literal, so a name Kid's becomes 'Kid''s'. If several
		// rows share the name the last row's pt_id wins; if none match, Click_id keeps its
		// previous value.
		String sql = "";		
		// 名称中的单引号需转义
		if (NamesAll1) {	// 第一层
			sql = "select pt_name,pt_id from DT_ProductType where pt_name = '"
					+ pur_new_names_No1_class.getText().toString().trim().replace("'", "''")+ "' ";
		} else {			// 第二层
			sql = "select pt_name,pt_id from DT_ProductType where pt_name = '"
					+ pur_new_names_No2_class.getText().toString().trim().replace("'", "''")+ "' ";
		}
		Log.d("哈哈", sql);
		Cursor cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pt_id") != -1) {
				Click_id = cursor.getString(cursor.getColumnIndex("pt_id"));
			} else {
				Click_id = "";
			}

		}
		if (cursor != null)
			cursor.close();
	}
	
	public void getClassName() {
		// 获得一层分类
		DataOne = new ArrayList<HashMap<String, String>>();
		// Only root categories, those with pt_parentid = 0; DataOne is replaced by a new list on
		// each call.
		String sql = "select pt_name,pt_id from DT_ProductType where pt_parentid = 0";
		Cursor cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {
			HashMap<String, String> map = new HashMap<String, String>();
			if (cursor.getColumnIndex("pt_name") != -1)
				map.put("pt_name",
						cursor.getString(cursor.getColumnIndex("pt_name")));
			if (cursor.getColumnIndex("pt_id") != -1)
				map.put("pt_id", cursor.getString(cursor.getColumnIndex("pt_id")));
			DataOne.add(map);
		}
		if (cursor != null)
			cursor.close();
	}

	public void getClickFlag() {
		No2Flag = false;
		No3Flag = false;
	}

	// 获得所有的名称
	public void getNames() {
		// Each entry is stored as "name,code", with one row per name because the query groups by
		// name. The adapter splits at the last comma, so a name containing commas stays whole:
		// "Tea, green,123" gives name "Tea, green" and code "123".
		names = new ArrayList<String>();
		String strData = "";
		String sql = "select pd_prodname,pd_prodcode from  DT_ProductDetail group by  pd_prodname ";
		Cursor cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pd_prodname") != -1) {
				strData = cursor.getString(cursor.getColumnIndex("pd_prodname"));
			}
			if (cursor.getColumnIndex("pd_prodcode") != -1) {
				strData += ","
						+ cursor.getString(cursor.getColumnIndex("pd_prodcode"));
			}
			names.add(strData);
		}
		if (cursor != null)
			cursor.close();
	}

	// 获得所有的码
	public void getCode() {
		// Replaces names with the distinct product codes, each a bare code without a name prefix.
		names = new ArrayList<String>();
		String sql = "select pd_prodcode from  DT_ProductDetail group by  pd_prodcode ";
		Cursor cursor = getDh().Select(sql);
		while (cursor.moveToNext()) {
			if (cursor.getColumnIndex("pd_prodcode") != -1) {
				names.add(cursor.getString(cursor.getColumnIndex("pd_prodcode")));
			}
		}
		if (cursor != null)
			cursor.close();
	}
	// --------------------------------------------------
	
	
	// ---------------------------------- 数据库 start
	private DatabaseHelper getDh() {
		// Creates the helper on first use and reuses it afterwards; onDestroy closes this same
		// instance.
		if (dh == null || !(dh instanceof DatabaseHelper)) {
			dh = new DatabaseHelper(this);
		}
		return dh;
	}

	// 数据库 end ----------------------------------

	// ---------------------------------- 滑动列表数据 start
	public class PinyinAdapter extends BaseExpandableListAdapter {

		private Context context;
		private LayoutInflater inflater;
		/**
		 * Groups the names by key; sort() then orders both the keys and each group's values with
		 * the Chinese-aware comparator.
		 */
		private AssortPinyinList assort = new AssortPinyinList();
		private LanguageComparator_CN cnSort = new LanguageComparator_CN();
		private List<String> strList;
		
		public AssortPinyinList getAssort() {
			return assort;
		}

		public PinyinAdapter(Context context, List<String> list) {
			// If the activity is already destroyed nothing is set up, and context and inflater
			// stay null.
			if(!isDestory){
				this.context = context;
				this.inflater = LayoutInflater.from(context);
				strList = list;
				if (null == strList) {
					strList = new ArrayList<String>();
				}
				sort();
			}
		}
		// 排序
		private void sort() {
			// 将list中所有内容添加到assort中
			for (String str : strList) {
				assort.getHashList().add(str);
			}
			// 对assort中含有的key进行排序
			assort.getHashList().sortKeyComparator(cnSort);
			int size = assort.getHashList().size();
			// 对assort中含有的value进行排序
			for (int i = 0; i < size; ++i) {
				// Sorts each group's values in place, so children appear in comparator order under
				// their letter.
				Collections.sort(assort.getHashList().getValueListIndex(i), cnSort);
			}
		}

		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return assort.getHashList().getValueIndex(groupPosition,
					childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		@SuppressLint("NewApi")
		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(
						R.layout.pur_new_names_adapter_chat, null);
			}
			TextView tv = (TextView) convertView
					.findViewById(R.id.pur_new_names_adapter_name);
			LinearLayout linearyout = (LinearLayout) convertView
					.findViewById(R.id.pur_new_names_adapter_linearyout);
			// Row text is everything before the last comma of the stored "name,code" value, so
			// each value needs a comma, as getNames builds it.
			tv.setText(assort
					.getHashList()
					.getValueIndex(groupPosition, childPosition)
					.substring(
							0,
							assort.getHashList()
									.getValueIndex(groupPosition, childPosition)
									.lastIndexOf(",")));
			if (linearyout != null) {
				// The highlighted row is the one recorded by onChildClick; drawing it also stores
				// its name and code as the current result, so the result follows the row
				// highlighted on screen.
				if (num == groupPosition && count == childPosition) {
					Log.d("名称",
							assort.getHashList().getValueIndex(groupPosition,
									childPosition));
					linearyout.setBackground(getResources().getDrawable(
							R.drawable.list_item_bg_foc));
					resultNames = assort
							.getHashList()
							.getValueIndex(groupPosition, childPosition)
							.substring(
									0,
									assort.getHashList()
											.getValueIndex(groupPosition,
													childPosition)
											.lastIndexOf(","));
					Log.d("resultNames", resultNames + "");
					// The code is the text after the last comma, up to the end of the value.
					resultCodes = assort
							.getHashList()
							.getValueIndex(groupPosition, childPosition)
							.substring(
									assort.getHashList()
											.getValueIndex(groupPosition,
													childPosition)
											.lastIndexOf(",") + 1,
									assort.getHashList()
											.getValueIndex(groupPosition,
													childPosition).length());
					Log.d("resultCodes", resultCodes + "");
				} else {
					linearyout.setBackground(context.getResources().getDrawable(
							R.drawable.list_item_bg_xml));
				}
			}
			return convertView;
		}
		

		@Override
		public int getChildrenCount(int groupPosition) {
			return assort.getHashList().getValueListIndex(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return assort.getHashList().getValueListIndex(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return assort.getHashList().size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			if (null == convertView) {
				convertView = inflater.inflate(
						R.layout.pur_new_names_list_group_item, null);
				convertView.setClickable(true);
			}
			TextView tv = (TextView) convertView
					.findViewById(R.id.put_new_names_list_name);
			// The header shows the first character assort derives from the group's first value, so
			// every group needs at least one child.
			tv.setText(assort.getFirstChar(assort.getHashList().getValueIndex(
					groupPosition, 0)));
			return convertView;
		}
		

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}

	// 数据



	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;// 构造方法，参数是页卡
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));// 删除页卡
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();// 返回页卡的数量
		}

		@Override
		public Object instantiateItem(View container, int position) { // 这个方法用来实例化页卡
			// Only positions below 3 are added; with two pages, position % 3 equals position.
			if (position < 3) {
				((ViewPager) container).addView(mListViews.get(position % 3), 0);
			}
			// Building a page again clears resultNames and reloads its content, so a selection
			// made earlier is no longer returned by name.
			if (position == 0) {
				resultNames = "";
				getFragmentNo1();
			}
			if (position == 1) {
				resultNames = "";
				getFragmentNo2();
				// Hides the progress cover 500 ms after the category page is built.
				setDelayMessage(DELAY_THREAD_FLAG, DELAY_THREA_TIME);
			}

			return mListViews.get(position % 3);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

	}

	// ---------------------------------- 按钮事件 Start
	private class _clicks implements View.OnClickListener {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.windowTop_back:
				// isPage is true on the category tab, where back first unwinds the fragment stack;
				// on the letter tab it closes the screen.
				if (isPage) {
					infoBack();
				} else {
					finish();
				}
				break;
			case R.id.windowTop_finish:
				// Returns whatever was last captured, which may be empty strings when nothing was
				// chosen.
				Intent data = new Intent();
				data.putExtra("resultNames", resultNames);
				data.putExtra("resultCodes", resultCodes);
				setResult(RESULT_OK, data);
				finish();
				break;
			case R.id.pur_letter_search:
				ImageViewSwitc(0);
				isPage = false;
				Log.d("页面1111", isPage + "");
				mPager.setCurrentItem(0);
				break;
			case R.id.pur_classify_search:
				ImageViewSwitc(1);
				isPage = true;
				Log.d("页面2222", isPage + "");
				mPager.setCurrentItem(1);
				break;
			case R.id.pur_new_names_No1_All:
				FlagNum = true;
				// The link stays disabled until infoBack re-enables it, so repeated taps cannot
				// push a second "All" page.
				pur_new_names_No1_All.setClickable(false);
				getChangeView(6);
				break;
			case R.id.pur_new_names_No2_All:

				FlagNum = false;
				pur_new_names_No2_All.setClickable(false);
				getChangeView(6);
				break;
			default:
				break;
			}
		}
	}
	// ---------------------------------- 按钮事件 End

	private boolean FlagNum = false; // 用来判断分类名称存放 T = 第一行，F = 第二行
	
	// ---------------------------------- 跳转处理
	// 返回
	public void infoBack() {
		// popBackStack only queues the pop, so the counts read below still include the entry being
		// removed; count 2 leaves the first level, 3 the second and 4 the third.
		manager.popBackStack();
		// 第1层点击
		if (NamesAll1) {
			// Returning from the first-level "All" page restores the level-2 link, unless the
			// level-1 click did not open a level, and re-enables the first "All" link.
			NamesAll1 = false;
			// 显示回第一级的状态
			if (No2Flag) {
				pur_new_names_No2.setVisibility(View.GONE); // 隐藏2
			} else {
				pur_new_names_No2.setVisibility(View.VISIBLE);
			}
			pur_new_names_No1_All.setVisibility(View.VISIBLE);
			pur_new_names_No1_All.setClickable(true);
			pur_new_names_No4.setVisibility(View.GONE);
		} else if (NamesAll2) {
			NamesAll2 = false;
			if (No3Flag) { // 判断对象跳转是否已经隐藏 是否跳转
				pur_new_names_No3.setVisibility(View.GONE);
			} else {
				pur_new_names_No3.setVisibility(View.VISIBLE);
			}
			pur_new_names_No2_All.setClickable(true);
			pur_new_names_No4.setVisibility(View.GONE);
		} else {
			switch (manager.getBackStackEntryCount()) {
			case 2:
				pur_new_names_No1_All.setVisibility(View.GONE);
				pur_new_names_No1_class.setVisibility(View.GONE);
				pur_new_names_No2.setVisibility(View.GONE);
				pur_new_names_No1_maohao.setVisibility(View.GONE);
				break;
			case 3:
				pur_new_names_No3.setVisibility(View.GONE); // 则隐藏掉3的跳转
				pur_new_names_No1_All.setVisibility(View.VISIBLE);
				pur_new_names_No1_All.setClickable(true);
				pur_new_names_No2_All.setVisibility(View.GONE);
				pur_new_names_No2_class.setVisibility(View.GONE);
				pur_new_names_No2_maohao.setVisibility(View.GONE);
				break;
			case 4:
				pur_new_names_No2_All.setVisibility(View.VISIBLE); // 第2层 全部名称
																	// 显示出来
				pur_new_names_No2_All.setClickable(true);    //可以点击。
				pur_new_names_No1_All.setClickable(true);
				pur_new_names_No4.setVisibility(View.GONE);
				pur_new_names_No3_class.setVisibility(View.GONE);
				pur_new_names_No3_maohao.setVisibility(View.GONE);
				break;
			}

			// If only the root "no1" entry, or none, was on the stack before the pop, back leaves
			// the screen.
			if (manager.getBackStackEntryCount() == 1
					|| manager.getBackStackEntryCount() == 0) {
				finish();
			}
		}

	}

	// --------------------------------- 跳转处理

	// ---------------------------------- 搜索appTask 使用
	private class MyAsyncTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			// Checked so that a task started before onDestroy skips the query; onPostExecute then
			// gets null and does nothing.
			if (isDestory) {
				return null;
			}	
			if (params[0].equals("no1")) {
				getClassName();
			}
			return params[0];
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("no1".equals(result)) {
				getChangeView(1);
			}
		}

	}

	// ---------------------------------- 搜索线程 使用

	private void dbDestory(DatabaseHelper dh) {
		// Closes the helper's database first and then the helper itself.
		dh.getDb().close();
		dh.close();
	}

	// 销毁 Destroy Start
	public void Destroy() {
		// Clears the lists, including the static DataOne shared by every instance, and detaches
		// the pager views.
		if (listViews != null) {
			listViews.clear();
			listViews = null;
		}
		if (names != null) {
			names.clear();
			names = null;
		}
		if (DataOne != null) {
			DataOne.clear();
			DataOne = null;
		}
		if (mPager != null) {
			mPager.removeAllViews();
			mPager = null;
		}
	}

	// 销毁 Destroy End

	// Destory ViewPager
	protected void onDestroy() {
		Destroy();
		dbDestory(getDh());
		// Set after cleanup; the handler and the async task test it to skip work that arrives
		// late.
		isDestory = true;
		super.onDestroy();
	}

	@Override
	public void onItemListener() {
	}
	
	/*
	id:分类的级别
	name:名称
	flagName:点击的元素是行还是名称，判断显示被卷掉的跳转
	pt_id:分类的id
	*/
	@Override
	public void onItemListeners(int id,String name,boolean flagName,String pt_id) {
		// Id 5 means a product was picked in a category fragment, so its name and pt_id become the
		// result directly. Any other id is a category level and is routed to getChangeView.
		if (id==5){
			resultNames=name;
			Log.d("resultNames--->>", resultNames);
			resultCodes=pt_id;
			classNameFlag="";	//分类跳转赋空  商品包含有分类的字符
		}else{
			resultNames="";	//商品赋空  分类跳转包含商品字符  
			classNameFlag=name;
			Data_id=pt_id;
		}
		this.flagName=flagName;
		getChangeView(id);
		// Reset right after the call, so only this getChangeView call sees the row flag.
		this.flagName=false;
		
	}

}
