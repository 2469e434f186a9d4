/*
 * Shows the store's raw materials from the local SQLite database in a pull-to-refresh list, with
 * paging, filtering, code search, editing and deletion. onActivityCreated binds the views, reads
 * an optional PARAMS_FILTER argument and posts a delayed message, and the handler then starts an
 * asyncTask. That task fills cache off the UI thread, and onPostExecute either appends cache to
 * mProdList through addData (the full list) or swaps cache in as the list (search and filters).
 * Deletions go to the server first, then run in a local transaction, then reload the list.
 * isDestroy guards every step, isFirst picks between reloading and appending, and mSelect holds
 * the rows ticked for deletion.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.MaterialDetail;
import veltatia.salewell.pages.sql.MaterialType;
import veltatia.salewell.pages.sql.ProductDetailJoinProductAttr;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原料管理
 */
public class NewMaterial extends BasicFragment implements AutoSearchMaterial.OnAutoSearchMaterialListener{
	
	/**
	 * Tag passed to logE for this fragment's log lines.
	 */
	public static final String TAG 						= "NewMaterial";
	
	/**
	 * Request codes for startActivityForResult; onActivityResult matches _RESULT_CHECK,
	 * _RESULT_NEW and _RESULT_EDIT against the returned request code.
	 */
	public static final int _RESULT_CHECK 				= 1;
	public static final int _RESULT_NEW 				= 2; 					// 新增原料
	public static final int _RESULT_EDIT 				= 3; 					// 编辑原料
	public static final int _RESULT_SCANNER 			= 4;
	
	/**
	 * Load kinds passed to asyncTask.execute and echoed back as "what" in the result Bundle so
	 * onPostExecute knows which branch to run. PARAMS_FILTER arguments carry one of these values,
	 * and the auto-search callbacks pass the literals 2 and 1, which equal SEARCH and GETLIST.
	 */
	public static final int ASYNCTASK_KEY_GETLIST		= 1;					// 获得列表
    public static final int ASYNCTASK_KEY_SEARCH 		= 2; 					// 搜索
    public static final int ASYNCTASK_KEY_UNFIX 		= 3; 					// 不含配件
    public static final int ASYNCTASK_KEY_FIX 			= 4; 					// 含有配件
	
	/**
	 * Message codes for mDelay; its handler acts on LIST and CLICK_TRUE.
	 */
	private static final int DELAYRUN_WHAT_INITLIST 	= 0; 					// 初始化数据
	private static final int DELAYRUN_WHAT_LIST 		= 1; 					// 列表
	private static final int DELAYRUN_WHAT_CLICK_TRUE 	= 2; 					// 恢复可点击
	
	private RelativeLayout lProgress;
    private PullToRefreshListView mPullToRefreshListView;
    
    private Button vProductFilter;
    private EditText vProductSearch;
    private ImageView vScanning;
    private Button vInstructions;
    private Button vNew;
    private Button vDeleteSelect;
    private Button vDeleteAll;
    
    /**
     * Current list mode. onPostExecute sets it to the kind of load that just finished. Pull-up
     * paging and the reload after a delete rerun this mode, and delete-all checks it to choose
     * between wiping every material and deleting only the listed codes.
     */
    private int mAsynctaskType								= ASYNCTASK_KEY_GETLIST;
    private AutoSearchMaterial mASP;
    /**
     * Rows shown by the adapter. In GETLIST mode each ContentValues gets an extra "position" key
     * that numbers rows from 1, and pull-up paging reads that key. Search and filter loads replace
     * the whole list object with cache.
     */
    private List<ContentValues> mProdList       			= null; 			// 原料列表
    /**
     * Latest query result, written by the background thread and read in onPostExecute; addData
     * clears it and sets it to null once its rows have been copied.
     */
    private List<ContentValues> cache;
    /**
     * Rows ticked for deletion, keyed by material code; getView reads it to restore checkbox state
     * and the delete-select button reads it to build its code list.
     */
    private Map<String, ContentValues> mSelect  			= new HashMap<String, ContentValues>();	// 选中列表
    
    private PopupWindow mFilterWindow            			= null; 			// 下拉筛选框
    /**
     * Debounce flag: Clicks ignores taps while it is false and re-enables it through a CLICK_TRUE
     * message one second later.
     */
    private Boolean isClick									= true;
    /**
     * Set when the fragment was opened with the UNFIX filter argument; an empty UNFIX result then
     * falls back to the full-list mode without showing the "no materials" tip.
     */
    private Boolean isFromParamFilterUnFix 					= false; 		// 是否来自控制器获得未配对商品列表
    /**
     * True means the next load starts again from offset 0 and addData clears the list first; false
     * means the load is a further page that gets appended.
     */
    private boolean isFirst;
    /**
     * Set once a search result is shown, so that clearing the search box can reload the full list.
     */
    private boolean isSearch								= false;		// 是否搜索
    
    private ListView listView 								= null;

    private ListAdapter mAdapter 							= null;
    /**
     * Offset handed to MaterialDetail.queryAllLimit; pull-up sets it to the last shown row's
     * "position", and any load with isFirst set resets it to 0.
     */
    private int mList_LimitSta 								= 0; 				// 加载列表开始
    /**
     * Second bound handed to MaterialDetail.queryAllLimit on every page.
     */
    private int mList_LimitEnd 								= 20; 				// 加载列表结束
    /**
     * Selects addData's prepend branch; pull-up clears it so pages are appended.
     */
    private boolean isDown									= false;			// 是否从顶部下拉加载
    /**
     * 刷新/上拉加载
     */
    PullToRefreshBase.OnRefreshListener2<ListView> onListener2 = new PullToRefreshBase.OnRefreshListener2<ListView>() {
        /**
         * 下拉刷新
         */
        public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        }
        /**
         * 上拉加载
         */
        public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        	// Pull-up is enabled only after a GETLIST load whose first row has position 1, so this
        	// continues the full list. Example: rows numbered 1..20 give an offset of 20 for the
        	// next query.
        	isDown = false;
            // 底部分页上拉
            mList_LimitSta = (mProdList != null && mProdList.size() != 0) ? mProdList.get(mProdList.size() - 1).getAsInteger("position") : 0;
            // Keeps the rows already shown, so addData appends the new page.
            isFirst = false;
            new asyncTask().execute(mAsynctaskType);
        }
    };
    
    /**
     * 初始化列表
     */
    private void initPullToRefreshListView() {
        // The list lives in the activity's layout, so this must run after onCreateView has
        // inflated it.
        mPullToRefreshListView = (PullToRefreshListView) getActivity().findViewById(R.id.productList_list);
        mPullToRefreshListView.setOnRefreshListener(onListener2); // 下拉和上拉监听
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉中"); 
        // Pulling stays off until onPostExecute decides the list can page; onPostExecute sets the
        // mode again after every load.
        mPullToRefreshListView.setMode(Mode.DISABLED);							  // 先禁止
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("刷新中");
        mPullToRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("释放刷新");
        listView = mPullToRefreshListView.getRefreshableView();
        listView.setDivider(getResources().getDrawable(R.color.bgcolor_windowbg));
        listView.setDividerHeight(6);
        // The adapter is created lazily, so rebuilding the view keeps the same adapter and list
        // instances.
        listView.setAdapter(initDataAndAdapter());
    }
    
    /**
     * 延时加载
     */
    @SuppressLint("HandlerLeak")
    private void initDelay() {
        // Messages that arrive after isDestroy is set are dropped, so no load or flag change
        // happens once the fragment is gone.
        mDelay = new Handler() {
            public void handleMessage(Message msg) {
                if (!isDestroy) {
                    switch (msg.what) {
                        case DELAYRUN_WHAT_LIST: 
                            new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
                            break;
                        case DELAYRUN_WHAT_CLICK_TRUE:
                            isClick = true;
                            break;
                    }
                }
            };
        };
    }
    
    /**
     * 初始化变量和适配器
     * @return
     */
    private ListAdapter initDataAndAdapter() {
        // Creates each piece only if missing, so calling this again never throws away data already
        // loaded.
        if (mProdList == null) {
            mProdList = new ArrayList<ContentValues>();
        }
        if (cache == null) {
            cache = new ArrayList<ContentValues>();
        }
        if (mAdapter == null) {
            mAdapter = new ListAdapter(getActivity());
        }
        return mAdapter;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.material_list, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The destroy flag is reset first, because every loader and callback checks it before
		// doing anything.
		isDestroy = false;
		// The first load must start at offset 0 with an empty list.
		isFirst = true;
		
		initDelay(); 		// 初始化延时
		initView();
		// showProgress needs both the progress layout and the list view, so it has to run after
		// both init calls.
		initPullToRefreshListView();
		showProgress();
		
        // The auto-search helper watches the search box and reports selections and text changes
        // back through this fragment's listener methods.
        mASP = new AutoSearchMaterial(getActivity(),vProductSearch);
        mASP.setListener(this);
		
		// An optional argument chooses the starting filter mode; only UNFIX also marks the
		// fragment as opened from a filter.
		if (getArguments() instanceof Bundle) {
			if (getArguments().containsKey(PARAMS_FILTER)) {
				mAsynctaskType = getArguments().getInt(PARAMS_FILTER);
				if (mAsynctaskType == ASYNCTASK_KEY_UNFIX) {
					isFromParamFilterUnFix = true;
				}
			}
		}
		// The filter button label and tag must match the chosen mode before the first load.
		setDefaultProductFilterIndex();
		// The first load is deferred by 100 ms through the handler instead of running inside this
		// lifecycle callback.
		setInitListDelayMessage();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		lProgress 			= (RelativeLayout) getActivity().findViewById(R.id.productList_progress);
		vProductFilter 		= (Button) getActivity().findViewById(R.id.productList_filter_product);
		vProductSearch 		= (EditText) getActivity().findViewById(R.id.Material_search_product);
		vScanning 			= (ImageView) getActivity().findViewById(R.id.Material_search_image);
		vInstructions 		= (Button) getActivity().findViewById(R.id.productList_instructions);
		vNew 				= (Button) getActivity().findViewById(R.id.productList_new);
		vDeleteSelect 		= (Button) getActivity().findViewById(R.id.productList_delete_select);
		vDeleteAll 			= (Button) getActivity().findViewById(R.id.productList_delete_all);
		// Delete-all starts enabled, while delete-select stays unclickable until a row is ticked.
		setOrangeBtnClickable(vDeleteAll, true);
		vInstructions.setOnClickListener(new Clicks());
		vNew.setOnClickListener(new Clicks());
		vDeleteSelect.setOnClickListener(new Clicks());
		vDeleteAll.setOnClickListener(new Clicks());
		vProductFilter.setOnClickListener(new Clicks());
		vScanning.setOnClickListener(new Clicks());
		vDeleteSelect.setClickable(false);
	}
	
    /**
     * 添加初始化列表延时处理
     */
    protected void setInitListDelayMessage() {
        // Posts LIST to mDelay; the handler then runs a GETLIST load.
        setDelayMessage(DELAYRUN_WHAT_LIST, 100);
    }

    /**
     * 删除初始化延时处理
     */
    protected void removeInitListMenuDelayMessage() {
        removeDelayMessage(DELAYRUN_WHAT_INITLIST);
    }
	
	
    /**
     * Lifts the Clicks debounce after 1000 ms.
     */
    private void setClickTrue() {
        setDelayMessage(DELAYRUN_WHAT_CLICK_TRUE, 1000);
    }
	
    /**
     * 显示加载
     */
    private void showProgress() {
        // The spinner and the list are never visible together; hideProgress swaps them back.
        lProgress.setVisibility(View.VISIBLE);
        mPullToRefreshListView.setVisibility(View.GONE);
    }

    /**
     * 隐藏加载
     */
    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
        mPullToRefreshListView.setVisibility(View.VISIBLE);
    }

    /**
     * 适配器
     */
    private void adapterNotify() {
        // Skips the refresh after destruction or before the adapter exists.
        if (!isDestroy && mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * 筛选
     */
    private void setDefaultProductFilterIndex() {
        // Stores a Config filter constant in the button's tag, which initFilterSelect later reads
        // to highlight the active option. Any mode without its own case, GETLIST included, keeps
        // the "all" defaults.
        int i = Config._PM_FILTER_ALL;
        String filterName = getResources().getString(R.string.productList_filter_product_all);
        switch (mAsynctaskType) {
            case ASYNCTASK_KEY_SEARCH:
                i = Config._PM_FILTER_ALL;
                filterName = getResources().getString(R.string.productList_filter_product_all);
                break;
            case ASYNCTASK_KEY_UNFIX:
                i = Config._PM_FILTER_UNFIX;
                filterName = getResources().getString(R.string.productList_filter_product_unfix);
                break;
            case ASYNCTASK_KEY_FIX:
                i = Config._PM_FILTER_FIX;
                filterName = getResources().getString(R.string.productList_filter_product_fix);
                break;
        }
        vProductFilter.setTag(i);
        vProductFilter.setText(filterName);
    }
    
    /**
     * 获得搜索
     * @return
     */
    private String getSerch(){
    	// Trimmed search text; when it is empty, the search load runs no query.
    	return vProductSearch.getText().toString().trim();
    }
    
    /**
     * 清空列表
     */
    private void clearProductList() {
        if (mProdList != null && mProdList.size() > 0) {
            mProdList.clear();
        }
    }

    /**
     * 显示上拉列表顺序
     * 
     * @param prodList
     * @return
     */
    private List<ContentValues> changeOrder(List<ContentValues> prodList) {
        // Returns a new list in reverse order, e.g. [a, b, c] becomes [c, b, a]; a null or empty
        // input gives an empty list, and the argument is never modified.
        List<ContentValues> change = new ArrayList<ContentValues>();
        if (prodList instanceof List && prodList != null && prodList.size() > 0) {
            for (int i = prodList.size() - 1; i >= 0; i--) {
                change.add(prodList.get(i));
            }
            return change;
        } else {
            return change;
        }
    }
    
    /**
     * 加载列表
     */
    private void queryList() {
        // The result goes into cache rather than mProdList because this runs on the background
        // thread; onPostExecute merges it on the UI thread.
        if (!isDestroy) {
        	if (isFirst) {
        		// 顶部重新加载列表
        		mList_LimitSta = 0;
        	}
        	cache = new ArrayList<ContentValues>(); 
            DatabaseHelper dh = getDh();
            cache = MaterialDetail.queryAllLimit(dh.getDb(),
                    mList_LimitSta,
                    mList_LimitEnd);
            dbDestory(dh);
        }
    }
    
    /**
     * 加载原料类型数据
     */
    private void queryTypeNames(){
		// The query result is not stored here; getView later gets type names through
		// MaterialType.queryTypeStrs.
		DatabaseHelper dh = getDh();
		MaterialType.queryTypeNames(dh.getDb());
		dbDestory(dh);
    }
    
    /**
     * 加载原料单位数据
     */
    private void queryUnitNames(){
		// Runs in the GETLIST load next to the type query, before any row is drawn; getView later
		// gets unit names through CheapType.queryUnitStrs.
		DatabaseHelper dh = getDh();
		CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
    }
    
    
    
    /**
     * 搜索商品
     */
    private void searchProduct(){
    	if (!isDestroy) {
        	if (isFirst) {
        		// 顶部重新加载列表
        		mList_LimitSta = 0;
        	}
        	cache = new ArrayList<ContentValues>(); 
            DatabaseHelper dh = getDh();
            // Search is not paged: every row matching the box text is loaded into cache at once.
            cache = MaterialDetail.codeQuery(dh.getDb(),getSerch());
            dbDestory(dh);
        }
    }
    
    /**
     * 第一步queryUnfixProduct 加载没有配件的商品
     */
    private void queryUnfixProduct() {
        // Loads the whole UNFIX result in one go, ignoring the paging bounds.
        if (!isDestroy) {
        	if (isFirst) {
        		// 顶部重新加载列表
        		mList_LimitSta = 0;
        	}
        	cache = new ArrayList<ContentValues>(); 
            DatabaseHelper dh = getDh();
            cache = ProductDetailJoinProductAttr.queryUnFix(dh.getDb());
            dbDestory(dh);
        }
    }

    /**
     * 第一步queryFixProduct 加载含有配件的商品
     */
    private void queryFixProduct() {
        // Loads the whole FIX result in one go, ignoring the paging bounds.
        if (!isDestroy) {
        	if (isFirst) {
        		// 顶部重新加载列表
        		mList_LimitSta = 0;
        	}
        	cache = new ArrayList<ContentValues>(); 
            DatabaseHelper dh = getDh();
            cache = ProductDetailJoinProductAttr.queryFix(dh.getDb());
            dbDestory(dh);
        }
    }
   
    /**
     * 第三步addData 添加数据
     */
    private void addData() {
    	// Merges cache into mProdList and numbers each row's "position". When appending, each row
    	// takes the last row's position plus one, or 1 if the list is empty. Example: rows 1..20
    	// plus a cache of 20 rows become 21..40. In the isDown branch, cache is walked from its
    	// end and the loop stops once more rows have been taken than the first row's position.
    	if (isFirst) {
    		// 顶部重新加载列表
        	clearProductList();
    	}
        if (cache != null && cache.size() > 0) {
        	int isDownCount = 0;
        	if (isDown) {
        		isDownCount = mProdList.get(0).getAsInteger("position");
        	}
        	for (int i = 1; i <= cache.size(); i++){
        		if (mProdList == null) {
        			cache = new ArrayList<ContentValues>();
        		}
        		ContentValues cv = cache.get(i - 1);
        		if (isDown) {
        			logE(TAG,"mProdList.get(0).= " + mProdList.get(0).getAsInteger("position"));
        			if (isDownCount < i) {
        				logE(TAG,"从上部向下拉，请求数据or Left, depending on the scrolling direction.过多");
        				break;
        			}
        			cv = cache.get(cache.size() - i);
        			logE(TAG,"mProdList.get(0).-1= " + (mProdList.get(0).getAsInteger("position") - 1));
        			cv.put("position", mProdList.get(0).getAsInteger("position") - 1);
        		}else{
        			if(mProdList.isEmpty()){
        				cv.put("position", 1);
        			}else{
        				cv.put("position", mProdList.get(mProdList.size()-1).getAsInteger("position") + 1);
        			}
        		}
        		mProdList.add(cv);
            }
        }
        logE(TAG, "mProdList.size = " + mProdList.size());
        // The cache is released after copying, so the next query must create a fresh list.
        cache.clear();
        cache = null;
    }
    
    private void tipsNoProduct(){
    	// Besides the tip, paging is switched off because there is nothing to page from.
    	if (mProdList == null || mProdList.size() <= 0) {
            showTips("没有原料");
            mPullToRefreshListView.setMode(Mode.DISABLED);
        }
    }

    /**
     * 新建原料跳转到其他页面
     */
    private void goNewMaterial() {
        // The editor opens in WindowActivity, chosen by the CLASS_KEY extra; onActivityResult
        // reloads the list from the top when it returns with extras.
        Intent intent = new Intent(getActivity(), WindowActivity.class);
        intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "MaterialNew");
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, _RESULT_NEW);
        getActivity().overridePendingTransition(R.anim.goin_right, 0);
    }
       
    /**
     * 筛选下拉框
     * @param mSpinner
     */
    private void initFilterSelect(LinearLayout mSpinner) {
        // Colours the option that matches the filter button's tag; any tag other than FIX or UNFIX
        // highlights "all".
        Button vAll = (Button) mSpinner.findViewById(R.id.productList_filter_product_all);
        Button vFix = (Button) mSpinner.findViewById(R.id.productList_filter_product_fix);
        Button vUnFix = (Button) mSpinner.findViewById(R.id.productList_filter_product_unfix);
        if (vProductFilter.getTag() != null) {
            int tag = (Integer) vProductFilter.getTag();
            if (tag == Config._PM_FILTER_FIX) {
                vFix.setTextColor(getResources().getColor(R.color.text_orange));
            }else if (tag == Config._PM_FILTER_UNFIX) {
                vUnFix.setTextColor(getResources().getColor(R.color.text_orange));
            }else{
                vAll.setTextColor(getResources().getColor(R.color.text_orange));
            }
        }

        vAll.setOnClickListener(new Clicks());
        vFix.setOnClickListener(new Clicks());
        vUnFix.setOnClickListener(new Clicks());
    }
    
    /**
     * 显示筛选下拉框
     */
    private void showFilterWindow() {
        if (!isDestroy) {
            // Builds a fresh popup on every show. A focusable window with a transparent background
            // and outside touch enabled closes when the user taps outside it.
            LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.product_list_filter_spinner, null);
            mFilterWindow = new PopupWindow(mSpinner, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
            mFilterWindow.setAnimationStyle(R.style.PopupAnimation);
            mFilterWindow.setBackgroundDrawable(new ColorDrawable(0));
            mFilterWindow.setOutsideTouchable(true);
            mFilterWindow.setClippingEnabled(true);
            mFilterWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
            mFilterWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            initFilterSelect(mSpinner);
            // The negative y-offset of one button height makes the popup cover the filter button
            // instead of opening below it.
            mFilterWindow.showAsDropDown(vProductFilter, 0, 0 - vProductFilter.getHeight());
        }
    }
    
    /**
     * 隐藏筛选下拉框
     */
    private void hideFilterWindow() {
        // Clearing the reference lets the next show build a new popup.
        if (mFilterWindow != null) {
            mFilterWindow.dismiss();
            mFilterWindow = null;
        }
    }

    /**
     * 修改商品
     * 
     * @param position
     */
    private void goEditMaterial(int position) {
        // Rows outside the current list are ignored. The editor gets the raw unit and type ids
        // plus their display names, and the row index, in the PARAMETER bundle.
        if (position < mProdList.size()) {
            ContentValues cv = mProdList.get(position);
            Intent intent = new Intent(getActivity(), WindowActivity.class);
            intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "MaterialEdit");
            Bundle b = new Bundle();
            b.putString("md_materialname", cv.getAsString("md_materialname"));
            b.putString("md_materialcode", cv.getAsString("md_materialcode"));
            b.putDouble("md_sellprice", cv.getAsDouble("md_sellprice"));
            b.putInt("md_unit", cv.getAsInteger("md_unit"));
            b.putString("md_unitStr", CheapType.queryUnitStrs(cv.getAsInteger("md_unit")));
            b.putInt("md_materialtype", cv.getAsInteger("md_materialtype"));
            b.putString("md_materialtypeStr", MaterialType.queryTypeStrs(cv.getAsInteger("md_materialtype")));
            //添加下标
            b.putInt("position", position);
            intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", b);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivityForResult(intent, _RESULT_EDIT);
            getActivity().overridePendingTransition(R.anim.goin_right, 0);
        }
    }

    /**
     * 删除全部原料
     */
    private void deleteAllMaterial() {
        // "-1" for both arguments is the marker that updateDelete reads as "delete every local
        // material"; the server request carries "-1" as its only code.
        deleteProductThread("-1", "-1");
    }
    
    /**
     * 删除筛选下的原料
     */
    private void deleteFilterAllMaterial(){
    	// Joins the codes of every listed row with commas, e.g. rows A and B give "A,B". The same
    	// string goes in as both code and sn, so updateDelete splits them in step.
    	if (mProdList != null && mProdList.size() > 0) {
            StringBuilder codeBuilder = new StringBuilder();
            int len = mProdList.size();
            for (int i = 0; i < len; i++) {
                String prodcode = mProdList.get(i).getAsString("md_materialcode");
                codeBuilder.append((i > 0 ? "," : "") + prodcode);
            }
            deleteProductThread(codeBuilder.toString(), codeBuilder.toString());
        }
    }

    /**
     * 删除原料
     */
    private void deleteSelectMaterial() {
        // Joins the codes of the ticked rows; HashMap iteration order is unspecified, so the code
        // order can differ from the screen order. With nothing ticked, only a prompt is shown.
        if (mSelect != null && mSelect.size() > 0) {
            StringBuilder codeBuilder = new StringBuilder();
            Set<String> keys = mSelect.keySet();
            int n = 0;
            for (String key : keys) {
                String prodcode = mSelect.get(key).getAsString("md_materialcode");
                Log.e("cff","prodcode=" + prodcode);
                codeBuilder.append((n > 0 ? "," : "") + prodcode);
                n++;
            }
            deleteProductThread(codeBuilder.toString(), codeBuilder.toString());
        }else{
            mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), null).setText("请先选中要删除的商品").show();
        }
    }
    
    /**
     * 更新删除原料数据
     * @param db
     * @param rc
     * @param freshtime
     * @return
     */
    private ResultClass updateDeleteAll(SQLiteDatabase db, ResultClass rc, String freshtime) {
        // Only reached after the server has confirmed the delete, which is why the failure message
        // says the cloud copy is already gone.
        if (!MaterialDetail.delete(db)){
            rc.result = false;
            rc.mesg = "云端原料已经删除，本地删除原料信息失败。";
        }
        return rc;
    }
    
    /**
     * 删除选中的原料数据
     * @param db
     * @param rc
     * @param prodcode
     * @param prodsn
     * @param freshtime
     * @return
     */
    private ResultClass updateDeleteItem(SQLiteDatabase db, ResultClass rc, String prodcode, String prodsn, String freshtime) {
        // Deletes one local row by material code; a failure is recorded in rc so the caller can
        // stop and roll back.
        if (!MaterialDetail.deleteByMaterialcode(db, prodcode)){
            rc.result = false;
            rc.mesg = "云端原料已经删除，本地删除原料信息失败。";
        }
        return rc;
    }
    
    /**
     * 更新数据
     * @param rc
     * @param prodcode
     * @param prodsn
     * @param freshtime
     * @return
     */
    private ResultClass updateDelete(ResultClass rc, String prodcode, String prodsn, String freshtime){
        // All local deletes run in one transaction that is committed only if every step succeeded.
        // Example: for "A,B" the strings are split into two codes; if deleting B fails, the loop
        // stops and A's delete is rolled back as well. The comma check is made on prodsn, which
        // every caller here sets equal to prodcode.
        DatabaseHelper dh = getDh();
        dh.getDb().beginTransaction();
        if (prodcode.equals("-1") && prodsn.equals("-1")) {
        	rc = updateDeleteAll(dh.getDb(), rc, freshtime);
        }else{
            if (prodsn.indexOf(",") != -1) {
                String[] codes = prodcode.split("\\,");
                String[] sns = prodsn.split("\\,");
                int len = sns.length;
                for (int i = 0; i < len; i++) {
                    rc = updateDeleteItem(dh.getDb(), rc, codes[i], sns[i], freshtime);
                    if (!rc.result) {
                        break;
                    }
                }
            }else{
                rc = updateDeleteItem(dh.getDb(), rc, prodcode, prodsn, freshtime);
            }
        }
        if (rc.result) {
        	dh.getDb().setTransactionSuccessful();
        }
        dh.getDb().endTransaction();
        dbDestory(dh);
        return rc;
    }

    /**
     * 到服务器删除原料
     * @param prodcode
     * @param prodsn
     */
    private ResultClass deleteProduct(String prodcode, String prodsn) {
    	// rc starts as success and is downgraded at each failure point. This runs on the worker
    	// thread started by deleteProductThread, since it makes a blocking HTTP call.
    	ResultClass rc = new ResultClass();
        rc.result = true;
        rc.mesg = "删除原料成功";
        Bundle loginInfo = UserAuth.getLoginInfo();
        JSONObject jsonObject = new JSONObject();
        int versioncode = Function.getVersionCode(getActivity());
        String versionname = Function.getVersionName(getActivity());
        String json;
        try{
            jsonObject.put("appversion", versioncode + "_" + versionname); 							// String
            jsonObject.put("appos", "android_pad_snack"); 											// String
            jsonObject.put("oper", loginInfo.getString("user")); 									// String
            jsonObject.put("deviceid", loginInfo.getString("deviceid")); 							// String
            jsonObject.put("merchantid", loginInfo.getInt("merchantid")); 							// int
            jsonObject.put("storeid", loginInfo.getInt("storeid")); 								// int
            // Each comma-separated code becomes an {"md_prodcode": code} entry in the "attr"
            // array, e.g. "A,B" gives two entries.
            String[] codes = prodcode.split("\\,");
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < codes.length; i++) {
                JSONObject itemObject = new JSONObject();
                itemObject.put("md_prodcode", codes[i]); 			// String
                jsonArray.put(itemObject);
            }
            jsonObject.put("attr", jsonArray);
            json = jsonObject.toString();
            logE(TAG, json);
        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }

        if (json != null) {
        	String act = "delAccessories";
        	// The signature is taken over the raw JSON, before URL-encoding, so these two steps
        	// must stay in this order.
        	String sign = Function.getSign(act, json); // 数字签名
            try{
                // If encoding fails, the raw JSON goes into the URL unchanged.
                json = URLEncoder.encode(json, "UTF-8"); // JSON 字段串
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            }
        	String urlStr = Function.getHttpGetUrl(act, Ini._API_SERVER_CHAIN, json, sign);// 拼串使用get请求服务器
            // result[0] holds the connection status, where 1 means the request got through, and
            // result[1] holds the response body.
            String[] result = HttpConnect.httpClientGet(urlStr);
            // If the fragment was destroyed during the request, it returns without touching the
            // local database.
            if (isDestroy) {
                return rc;
            }
            if (Integer.valueOf(result[0]) != 1) {
                rc.result = false;
                rc.mesg = "删除原料失败(连接失败)";
            } else {
                Bundle http = JsonParser.parseHttpRes(result[1]);
                int state = http.getInt("state");
                // A server state other than 1 is a rejection; an empty server message is replaced
                // with a generic format-error text.
                if (state != 1) {
                    rc.result = false;
                    rc.mesg = http.getString("mesg");
                    rc.mesg = rc.mesg.equals("") ? "删除原料失败,数据格式错误." : rc.mesg;
                } else {
                    // 云端同步成功，修改本地数据
                    String freshtime = null;
                    try {
                        // freshtime is read from the JSON inside the server message when present,
                        // otherwise it stays null.
                        JSONObject jsonObj = new JSONObject(http.getString("mesg"));
                        Log.e("cff", "jsonObj=" + jsonObj);
                        freshtime = jsonObj.has("freshtime") ? jsonObj.getString("freshtime") : null;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The local database is changed only after the server reports success.
                    rc = updateDelete(rc,prodcode,prodsn,freshtime);
                }
            }
        } else {
            rc.result = false;
            rc.mesg = "删除原料失败(数据解析异常)";
        }
        return rc;
    }
    
    /**
     * 线程删除原料
     */
    private void deleteProductThread(final String prodcode, final String prodsn) {
        // The loading dialog is shown on the UI thread, the network and database work runs on a
        // plain thread, and the result is posted back with runOnUiThread. On success the current
        // mode reloads from the top and the delete-select button is re-enabled only if something
        // is still ticked; on failure a prompt shows rc.mesg.
        if (!isDestroy) {
            mLoading = new Loading(getActivity(), vNew);
            mLoading.setText("正在删除");
            mLoading.show();
            new Thread() {
                public void run() {
                    if (!isDestroy) {
                        final ResultClass rc = deleteProduct(prodcode, prodsn);
                        // The selection is emptied only after a successful delete, so after a
                        // failure the same rows can be retried.
                        if (rc.result && mSelect != null) {
                            mSelect.clear();
                        }
                        if (!isDestroy) {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (!isDestroy) {
                                        removeLoading();
                                        if (rc.result) {
                                            showTips(rc.mesg);
                                            isFirst = true;
                                            new asyncTask().execute(mAsynctaskType);
                                            setOrangeBtnClickable(vDeleteSelect, (mSelect == null || mSelect.size() <= 0) ? false : true);
                                        }else{
                                            mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), null).setText(rc.mesg).show();
                                        }
                                    }
                                }
                            });
                        }
                    }
                };
            }.start();
        }
    }
    
    /**
     * 选择产品
     * @param prodsn
     * @param cv
     */
    private void autoSelect(String prodsn, ContentValues cv) {
        // Tapping a row toggles it: a key already present is removed, otherwise the row is added.
        if (!isDestroy) {
            if (mSelect == null) {
                mSelect = new HashMap<String, ContentValues>();
            }
            if (mSelect.containsKey(prodsn)) {
                mSelect.remove(prodsn);
            } else {
                mSelect.put(prodsn, cv);
            }
        }
    }
    
    /**
     * listener
     */
    @Override
    public void onActivityResult(int reqCode,int resCode,Intent data){
    	// resCode 0 is Activity.RESULT_CANCELED, so a cancelled child screen changes nothing.
    	// After a new or edited material with extras, the full list reloads from the top.
    	if (!isDestroy) {
    		if (resCode != 0) {
    			if (_RESULT_CHECK == reqCode) {
					if (data.getExtras() != null) {
						adapterNotify();
					}
	            }else if (_RESULT_NEW == reqCode
	                    || _RESULT_EDIT == reqCode) {
	                if (data.getExtras() != null) {
	                	isFirst = true;
	                    new asyncTask().execute(ASYNCTASK_KEY_GETLIST);
	                }
	            }
    		}
    	}
    } 
    
	/**
	 * Reads mProdList directly rather than keeping its own copy, so replacing or refilling that
	 * list shows up on the next notifyDataSetChanged.
	 */
	public class ListAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private String mMoneySign = "";

		public ListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			// Currency sign placed in front of every formatted price.
			mMoneySign = getActivity().getResources().getString(R.string.tv_money_sign);
		}

		@Override
		public int getCount() {
			return (mProdList != null) ? mProdList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		public final class ViewHolder{
			public Button vGoin;
			public LinearLayout vMain;
			public CheckBox vCheck;
			public Button vSelect;
			public TextView vCode;
			public TextView vName;
			public TextView vPrice;
	        public TextView vProductUnit;
	        public TextView vProductCategory;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (!isDestroy) {
	            if (mProdList != null) {
					ViewHolder holder = null;
					if (convertView == null){
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.material_list_item, null);
						holder.vMain = (LinearLayout) convertView.findViewById(R.id.materialList_main);
						holder.vCheck = (CheckBox) convertView.findViewById(R.id.materialList_checked);
						holder.vSelect = (Button) convertView.findViewById(R.id.materialList_select);
						holder.vCode = (TextView) convertView.findViewById(R.id.materialList_prodcode);
						holder.vName = (TextView) convertView.findViewById(R.id.materialList_prodname);
						holder.vPrice = (TextView) convertView.findViewById(R.id.materialList_sellprice);
						holder.vProductUnit = (TextView) convertView.findViewById(R.id.materialList_unit);
						holder.vProductCategory = (TextView) convertView.findViewById(R.id.materialList_category);
						holder.vGoin = (Button) convertView.findViewById(R.id.materialList_goin);
						convertView.setTag(holder);
					}else{
						holder = (ViewHolder) convertView.getTag();
					}
	                final ContentValues cv = mProdList.get(position);
	                final String prodcode = "" + cv.getAsString("md_materialcode");
	                String prodname = ("" + cv.getAsString("md_materialname")).trim();
	                final double sellPrice = cv.getAsDouble("md_sellprice");
	                int mUnit = cv.getAsInteger("md_unit");
	                String mProductUnit = CheapType.queryUnitStrs(mUnit);
	                int mCategory = cv.getAsInteger("md_materialtype");
	                Log.e("cff","mCategory="+mCategory);
	                String mProductCategory = MaterialType.queryTypeStrs(mCategory);
	                Log.e("cff","mProductCategory="+mProductCategory);
	                holder.vProductUnit.setText(mProductUnit);
	                holder.vProductCategory.setText(mProductCategory);
	                holder.vCode.setText(getCharSequenceUnNull(prodcode,holder.vCode));
	                holder.vName.setText(prodname);
	                // The price is always shown with two decimals, e.g. 3.5 shows as the sign, a
	                // space, then "3.50".
	                holder.vPrice.setText(mMoneySign + " " + new DecimalFormat("0.00").format(sellPrice));
	                holder.vMain.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Log.e("NewMaterial","getView holder.vMain onClick");
							goEditMaterial(position);
						}
					});
        			// Recycled rows keep their old checkbox state, so it is reset here before
        			// mSelect decides whether this row is ticked.
        			holder.vCheck.setChecked(false);
        			// The row index is stored on the button so the click handler can check it
        			// against the current list size.
        			holder.vSelect.setTag(position);
        			if(mSelect != null 
        					&& mSelect.containsKey(prodcode)){
        				holder.vCheck.setChecked(true);
        			}
        			holder.vSelect.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.getTag() != null) {
        					int position = (Integer) v.getTag();
        					// The list may have been replaced since this row was drawn, so only
        					// indexes still in range toggle the selection.
        					if (position >= 0 && position < mProdList.size()){
        						autoSelect(prodcode,cv);
        						setOrangeBtnClickable(vDeleteSelect, 
        								(mSelect != null && mSelect.size() > 0) ? true : false);
        						adapterNotify();
        					}
        				}
					}
				});
    				// A long press offers to delete just this row, passing its code as both code
    				// and sn.
    				holder.vMain.setOnLongClickListener(new OnLongClickListener(){
        				@Override
        				public boolean onLongClick(View arg0) {
        	    			mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
        	    				@Override
        	    				public void onClick(View v){
        	    					deleteProductThread(prodcode, prodcode);
        	    				}
        	    			}).setCloseButton(getResources().getString(R.string.close), null)
        	    			.setText(getResources().getString(R.string.productList_delete_tips)).show();
        					// Returning true consumes the long press, so the row's click is not
        					// also delivered on release.
        					return true;
        				} 	
        			});
	            }
			}
			return convertView;
		}
	}
	
	/**
	 * Runs one load per execute: doInBackground queries into cache off the UI thread and tags the
	 * result with "what", then onPostExecute applies cache to the list on the UI thread.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// The "result" flag is always true here; onPostExecute branches on "what" only.
			bundle.putBoolean("result", true);
			if (!isDestroy) {
				switch (params[0]) {
					case ASYNCTASK_KEY_GETLIST: {
						bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
						queryList();
						queryTypeNames();
						queryUnitNames();
						break;
					}
					case ASYNCTASK_KEY_SEARCH:{
						bundle.putInt("what",ASYNCTASK_KEY_SEARCH);
						// With empty search text no query runs, so cache keeps its previous value.
						if (!getSerch().equals("")) {
							searchProduct();
						}
						break;
					}
					case ASYNCTASK_KEY_UNFIX: {
						bundle.putInt("what", ASYNCTASK_KEY_UNFIX);
						queryUnfixProduct();
						break;
					}
					case ASYNCTASK_KEY_FIX: {
						bundle.putInt("what", ASYNCTASK_KEY_FIX);
						queryFixProduct();
						break;
					}
				}
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(Bundle res) {
			if (!isDestroy) {
				// Every finished load ends the pull animation and turns paging off; only the
				// GETLIST branch may turn it back on.
				mPullToRefreshListView.onRefreshComplete();
				mPullToRefreshListView.setMode(Mode.DISABLED); // 初始化后禁用刷新
				removeLoading();
				hideProgress();
				int what = res.containsKey("what") ? res.getInt("what") : -1;
				switch (what) {
					case ASYNCTASK_KEY_GETLIST: {
						mAsynctaskType = ASYNCTASK_KEY_GETLIST;
						addData();
                        adapterNotify();
                        // Pull-up paging is offered only when the list starts at position 1, which
                        // is the top of the full list.
                        if (mProdList != null && !mProdList.isEmpty() && mProdList.get(0).getAsInteger("position") == 1) {
                            logE(TAG,"坐标==1");
                            mPullToRefreshListView.setMode(Mode.PULL_FROM_END);
                        }
						tipsNoProduct();
						break;
					}
					case ASYNCTASK_KEY_SEARCH: {
						mAsynctaskType = ASYNCTASK_KEY_SEARCH;
						// Search results replace the list outright and the filter button goes back
						// to "all".
						mProdList = cache;
						isSearch = true;
						adapterNotify();
						vProductFilter.setTag(Config._PM_FILTER_ALL);
                        vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
                        tipsNoProduct();
						break;
					}
					case ASYNCTASK_KEY_UNFIX: {
						mAsynctaskType = ASYNCTASK_KEY_UNFIX;
						if (!isDestroy) {
							mProdList = cache;
							adapterNotify();
							vProductFilter.setTag(Config._PM_FILTER_UNFIX);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_unfix));
							// If the fragment was opened with the UNFIX filter and nothing is
							// unfixed, it quietly switches its mode and label back to the full
							// list instead of showing the empty tip.
							if (!isFromParamFilterUnFix) {
								tipsNoProduct();
							}else{
								if (mProdList == null || mProdList.size() == 0) {
									isFromParamFilterUnFix = false;
									mAsynctaskType = ASYNCTASK_KEY_GETLIST;
	                                vProductFilter.setTag(Config._PM_FILTER_ALL);
	                                vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
								}
							}
						}
						break;
					}
					case ASYNCTASK_KEY_FIX: {
						mAsynctaskType = ASYNCTASK_KEY_FIX;
						if (!isDestroy) {
							// FIX results replace the list outright and are not paged.
							mProdList = cache;
							adapterNotify();
							vProductFilter.setTag(Config._PM_FILTER_FIX);
							vProductFilter.setText(getResources().getString(R.string.productList_filter_product_fix));
							tipsNoProduct();
						}
						break;
					}
				}
			}
		}
	}
	
	 /**
     * 点击事件
     * 
     */
    private class Clicks implements OnClickListener {

        /**
         * Each accepted tap blocks further taps for one second, closes any loading dialog and
         * hides the soft keyboard before acting.
         */
        public void onClick(View v) {
            if (!isDestroy && isClick) {
                isClick = false;
                setClickTrue();
                removeLoading();
                closeShoftInputMode();
                switch (v.getId()) {
                    case R.id.productList_filter_product:
                    	showFilterWindow();
                        break;
                    case R.id.Material_search_image:
    					isFirst = true;
    					// Searches with the current box text from the top of the list.
    					new asyncTask().execute(ASYNCTASK_KEY_SEARCH);
    					break;
                    case R.id.productList_new:
                    	goNewMaterial();
                        break;
                    case R.id.productList_delete_select:
                        mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	deleteSelectMaterial();
                            }
                        }).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.materialList_delete_tips)).show();
                        break;
                    case R.id.productList_delete_all:
                        mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            	// In search or filter modes only the listed codes are deleted; in
                            	// full-list mode the "-1" marker deletes everything.
                            	if (mAsynctaskType != ASYNCTASK_KEY_GETLIST) {
                            		deleteFilterAllMaterial();
                            	}else{
                            		deleteAllMaterial();
                            	}
                            }
                        }).setCloseButton(getResources().getString(R.string.close), null).setText(getResources().getString(R.string.materialList_delete_tips)).show();
                        break;
                    case R.id.productList_filter_product_all:
                    	hideFilterWindow();
                    	if (vProductFilter.getTag() != null) {
                            // The tag is compared as an Integer parsed from its string form.
                            if (Integer.valueOf("" + vProductFilter.getTag()) != Config._PM_FILTER_ALL) {
                                vProductFilter.setTag(Config._PM_FILTER_ALL);
                                vProductFilter.setText(getResources().getString(R.string.productList_filter_product_all));
                            }
                        }
                        break;
                }
            }
        }
    }

	@Override
	public void onDestroy() {
		// The flag is set before the lists are cleared, so in-flight tasks, threads and handler
		// messages stop touching the views.
		isDestroy = true;
        if (cache != null) {
            cache.clear();
        }
        if (mProdList != null) {
            mProdList.clear();
        }
		super.onDestroy();
	}
	
	/**
	 * Argument key whose int value is one of the ASYNCTASK_KEY_* load kinds.
	 */
	public static final String PARAMS_FILTER = "veltatia.salewell.pages.MaterialList.FILTER";

	@Override
	public void onAutoSearchMaterialItemSelected(String md_materialcode) {
		// An empty code is ignored. Otherwise a search load (kind 2) runs on the text in the
		// search box, not on the code passed in.
		if(!isDestroy && !md_materialcode.equals("")){
			isFirst = true;
			closeShoftInputMode();
			new asyncTask().execute(2);
		}
	}
	
	@Override
	public void onAutoSearchNoMaterial(String md_materialcode) {
		
	}

	@Override
	public void onAutoSearchMaterialChangeText(String text) {
		// Clearing the box after a search reloads the full list from the top (kind 1); text
		// changes at other times do nothing.
		if(text.equals("") && isSearch){
			isSearch = false;
			closeShoftInputMode();
			isFirst = true;
			new asyncTask().execute(1);
		}
		
	}
	
}
