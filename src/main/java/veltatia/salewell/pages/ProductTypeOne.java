/*
 * Shows the top-level product types (parent id 0, level 0) and lets the user pick one, add a new
 * one, or open its sub-types in ProductTypeTwo. onResume posts a delayed message whose handler
 * starts asyncTask to query the list; the result lands in mProductType, and onPostExecute builds
 * the rows from it. The selected row is kept as the list container's tag in the form "index,id",
 * which the row listeners, getOnType, listProductType and onfinish all read or write. Adding a
 * type chains three background stages through onPostExecute: a duplicate check, the insert, then a
 * list reload. The isDestroy flag makes every callback a no-op once the view is torn down.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductType;

public class ProductTypeOne extends Fragment implements Interface.OnStartFragmentForResultListener {

	/**
	 * Stage keys for asyncTask; doInBackground echoes the key back as "what" in its result Bundle
	 * so that onPostExecute knows which stage finished.
	 */
	private static final int ASYNCTASK_KEY_PRODUCTYPE_LIST = 0;
	private static final int ASYNCTASK_KEY_CHECKTYPE = 1;
	private static final int ASYNCTASK_KEY_ADDTYPE = 2;
	
	/**
	 * Delay in milliseconds before the list query runs, and the Handler message code that triggers
	 * that query.
	 */
	private static final int DELAYRUN_TIME_DEFAULT = 100;
	private static final int DELAYRUN_WHAT_INITLIST = 0;
	
	/**
	 * Parent id and level of the types shown here; used for the duplicate check, the finish result
	 * and the level handed to ProductTypeTwo.
	 */
	public static final int VALUE_PARENTID = 0;
	public static final int VALUE_LEVEL = 0;
	
	public static final int _RESULT_PRODUCTTYPE_TWO = 0;
	
	private RelativeLayout lProgress; // 加载动画
	private ScrollView lListMain; // 主界面
	private LinearLayout lProductTypeList; //类型列表

	private Button vTypeAdd; // 新类型添加
	private Button vBack; // 取消返回
	private Button vFinish; // 完成返回
	private EditText vTypeName;
	private TextView vCenterTitle;
	
	private LSToast mToast;
	private Prompt mPrompt;
	/**
	 * Null means "not loaded": onResume queries only while it is null, and destroy sets it back to
	 * null.
	 */
	private List<ContentValues> mProductType = null;
	
	/**
	 * Set true by destroy and reset in onActivityCreated; the handler, the click listener and both
	 * phases of asyncTask check it before touching views.
	 */
	private Boolean isDestroy = false;
	private Loading mLoading = null;

	Handler mDelay = new Handler() { // 延时消息处理

		public void handleMessage(Message msg)
		{	
			// A message that arrives after onDestroyView is dropped, because the task it starts
			// would update views that no longer exist.
			if (!isDestroy) {
				switch (msg.what) {
					case DELAYRUN_WHAT_INITLIST: new asyncTask().execute(ASYNCTASK_KEY_PRODUCTYPE_LIST);
						break;
					default:
						break;
				}
			}
		}
	};

	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}
	
	 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{  
		return inflater.inflate(R.layout.product_type_one, container, false);	
	}
	
	
	/**
	 * Views are looked up through the activity, so this must run once the layout is attached; the
	 * progress layout stays up until the first list load finishes.
	 */
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		this.isDestroy = false;
		UserAuth.validToLogin(getActivity());
		 
		initView();
		showProgress();		
		getActivity().setFinishOnTouchOutside(false);
	}
	
	
	private void initView()
	{
		this.lProgress = (RelativeLayout)getActivity().findViewById(R.id.productTypeOne_progresss);
		this.lListMain = (ScrollView)getActivity().findViewById(R.id.productTypeOne_main);
		this.lProductTypeList = (LinearLayout)getActivity().findViewById(R.id.productTypeOne_typelist);
		this.vTypeName = (EditText)getActivity().findViewById(R.id.productTypeOne_add);
		this.vTypeAdd = (Button)getActivity().findViewById(R.id.productTypeOne_add_btn);
		this.vBack = (Button)getActivity().findViewById(R.id.productTypeOne_back);
		this.vCenterTitle = (TextView)getActivity().findViewById(R.id.productTypeOne_center);
		this.vFinish = (Button)getActivity().findViewById(R.id.productTypeOne_finish);

		this.vCenterTitle.setText(getResources().getString(R.string.title_activity_product_type_one));
		
		// Each button gets its own Clicks instance; Clicks tells them apart by view id.
		this.vBack.setOnClickListener(new Clicks());
		this.vFinish.setOnClickListener(new Clicks());
		this.vTypeAdd.setOnClickListener(new Clicks());
	}
	
	
	private void removeDelayMessage(int what)
	{
		if ((this.mDelay != null) && (this.mDelay.hasMessages(what))) {
			this.mDelay.removeMessages(what);
		}
	}

	
	/**
	 * Any pending message with the same code is removed first, so repeated calls collapse into one
	 * run and the delay restarts.
	 */
	private void setDelayMessage(int what, int time)
	{
		if (this.mDelay != null) {
			removeDelayMessage(what);
			this.mDelay.sendEmptyMessageDelayed(what, time);
		}
	}
	
	
	private void setQueryProductTypeListDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_INITLIST, DELAYRUN_TIME_DEFAULT);
	}
	
	
	private void showProgress()
	{
		this.lListMain.setVisibility(View.GONE);
		this.lProgress.setVisibility(View.VISIBLE);
	}
 
	
	private void hideProgress()
	{
		this.lProgress.setVisibility(View.GONE);
		this.lListMain.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * A fresh helper is opened for each operation; the caller must hand it to dbDestory when done.
	 */
	private DatabaseHelper getDh()
	{
		return new DatabaseHelper(getActivity());
	}
	
	
	/**
	 * Closes both the database returned by getDb and the helper itself.
	 */
	private void dbDestory(DatabaseHelper dh)
	{
		dh.getDb().close();
		dh.close();
	}
	
	
	private void removeLoading()
	{
		// instanceof is false for null, so this doubles as a null check.
		if (this.mLoading instanceof Loading) {
			this.mLoading.dismiss();
			this.mLoading = null;
		}
	}
	
	
	private void showTips(String mesg)
	{
		// The latest toast is kept so that destroy can cancel it.
		this.mToast = new LSToast(getActivity(), mesg, 0);
	}
	
	
	public void onResume()
	{
		super.onResume();
		
		// On a first visit, or after destroy cleared the list, the query is scheduled; if the list
		// is still in memory, the rows are only revealed again.
		if (this.mProductType == null) {
			setQueryProductTypeListDelayMessage();
		} else {
			hideProgress();
			removeLoading();
		}
	}
	
	
	/**
	 * Called from doInBackground, off the UI thread; the database is opened and closed within this
	 * call.
	 */
	private void queryProductType()
	{
		DatabaseHelper dh = getDh();
		List<ContentValues> productType = ProductType.querySuperLevel(dh.getDb());
		dbDestory(dh);
		// A null query result keeps the list loaded before, rather than clearing it. Once the view
		// is destroyed the result is dropped, so that the next visit queries again.
		synchronized (this) {
			if ((productType != null) && (!this.isDestroy)) {
				this.mProductType = productType;
			}
		}
	}
	
	
	/**
	 * Splits the selection tag, e.g. "2,15" gives {"2","15"} (row position, type id). With no
	 * selection it returns an empty array, so callers check for length > 1 before reading.
	 */
	private String[] getOnType()
	{
		String[] data = new String[0];
		if (this.lProductTypeList.getTag() != null) {
			data = ("" + this.lProductTypeList.getTag()).split("\\,");
		}
		return data;
	}
	
	
	/**
	 * Rebuilds every row from mProductType. The row layout's tag holds its position, and the text
	 * and button tags hold pt_id. A row whose id matches the stored selection is highlighted, and
	 * the tag is rewritten with its new position, so the selection survives a reload even if the
	 * order changes.
	 */
	private void listProductType()
	{
		if (this.mProductType != null) {
			this.lProductTypeList.removeAllViews();
			LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService("layout_inflater");
			int size = mProductType.size();
			for (int i = 0; i < size; i++) {	
				LinearLayout layouts = (LinearLayout) inflator.inflate(R.layout.product_type_item, null);
				// The inflated item wraps the row; the row's first child is the name text and its
				// second child is the open button.
				LinearLayout layout = (LinearLayout) layouts.getChildAt(0);
				TextView mText = (TextView) layout.getChildAt(0);
				Button mButton = (Button) layout.getChildAt(1);
				mButton.setVisibility(View.VISIBLE);
				layout.setTag(i);
				mText.setTag(this.mProductType.get(i).getAsInteger("pt_id"));
				mText.setText("" + this.mProductType.get(i).getAsString("pt_name"));
				mButton.setTag(this.mProductType.get(i).getAsInteger("pt_id"));
				String[] ids = getOnType();
				// Compares the selected id from the tag with this row's pt_id.
				if ((ids.length > 1) && (Integer.valueOf(ids[1]).equals(this.mProductType.get(i).getAsInteger("pt_id")))) {
					layout.setBackgroundResource(R.drawable.list_item_bg_foc);
					this.lProductTypeList.setTag(i + "," + this.mProductType.get(i).getAsInteger("pt_id"));
				}
				
				mText.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Toggles the selection. Clicking the selected row clears its highlight
						// and the tag. Clicking another row resets the old row, found by the
						// position in the tag, and highlights the new one. Example: tag "0,7",
						// then clicking row 2 with id 9 resets row 0, highlights row 2 and sets
						// the tag to "2,9".
						if (v.getTag() != null) {
							int index = -1;
							LinearLayout layout = (LinearLayout) v.getParent();
							if (layout.getTag() != null) {
								index = Integer.valueOf("" + layout.getTag());
							}
							
							String[] ids = getOnType();
							if (ids.length > 1) {
								if (Integer.valueOf(ids[1]).equals(v.getTag())) {
									layout.setBackgroundResource(R.drawable.list_item_bg_def);
									lProductTypeList.setTag(null);
									return;
								}
								else {
									int on = Integer.valueOf(ids[0]);
									// The stored position is valid because listProductType
									// rewrites the tag after every rebuild; getChildAt returns the
									// inflated wrapper, whose first child is the row.
									LinearLayout onLayout = (LinearLayout) lProductTypeList.getChildAt(on);
									LinearLayout onclildrenone = (LinearLayout) onLayout.getChildAt(0);
									
									onclildrenone.setBackgroundResource(R.drawable.list_item_bg_def);
									
									layout.setBackgroundResource(R.drawable.list_item_bg_foc);
								}
							} 
							else {
								layout.setBackgroundResource(R.drawable.list_item_bg_foc);
							}
							
							lProductTypeList.setTag(index + "," + v.getTag());
						}
					}	
				});
				
				mButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Records this row as selected in the tag without changing any background,
						// then opens ProductTypeTwo with the row's id as parentid, plus its name
						// and position.
						if (v.getTag() != null) {
							int index = -1;
							LinearLayout layout = (LinearLayout) v.getParent();
							if (layout.getTag() != null) {
								index = Integer.valueOf("" + layout.getTag());
							}
							
							lProductTypeList.setTag(index + "," + v.getTag());
							Fragment typeTwo = new ProductTypeTwo();
							Bundle args = new Bundle();
							args.putString("veltatia.salewell.pages.WindowFrame.class_key", "ProductTypeTwo");
							args.putInt("parentid", Integer.valueOf("" + v.getTag()));
							args.putInt("level", ProductTypeOne.VALUE_LEVEL);
							// The name is read by row position, which matches the list index
							// because rows are added in list order.
							args.putString("name", mProductType.get(index).getAsString("pt_name"));
							args.putInt("index", index);
							typeTwo.setArguments(args);
							((Interface.OnNewFragmentLoadListener) getActivity()).onNewFragmentAdd(2, typeTwo);
						}
					}	
				});

				lProductTypeList.addView(layouts);
			}
		}
	}
	
	
	/**
	 * Returns true when any type with the trimmed entered name already exists under parentId; runs
	 * on the background thread.
	 */
	private Boolean checkProductType(int parentId)
	{
		Boolean validRes = false;
		DatabaseHelper dh = getDh();
		List<ContentValues> productType = ProductType.queryByName(dh.getDb(), getTypeName(), parentId);
		dbDestory(dh);
		if ((productType != null) && (productType.size() > 0)) {
			validRes = true;
		}
		
		return validRes;
	}
	
	
	/**
	 * Builds the insert row from the logged-in merchant, store and user, at parent 0 and level 0,
	 * and returns whatever ProductType.insert reports.
	 */
	private Boolean insertProductType()
	{
		DatabaseHelper dh = getDh();
		ContentValues insert = ProductType.getInsertColumn();
		Bundle loginInfo = UserAuth.getLoginInfo();
		insert.put("pt_merchantid", loginInfo.getInt("merchantid"));
		insert.put("pt_storeid", loginInfo.getInt("storeid"));
		insert.put("pt_operuser", loginInfo.getString("user"));
		insert.put("pt_parentid", 0);
		insert.put("pt_level", 0);
		insert.put("pt_name", "" + getTypeName());
		Boolean insertRes = ProductType.insert(dh.getDb(), insert);
		dbDestory(dh);
		
		return insertRes;
	}
	
	
	/**
	 * Trimmed, so a name made only of spaces becomes empty and is rejected before any prompt
	 * appears.
	 */
	private String getTypeName()
	{
		return this.vTypeName.getText().toString().trim();
	}
	
	
	/**
	 * frgIndex minus one, or 0 when absent. Example: frgIndex 3 gives 2, and back and finish then
	 * pass (3, 2); without arguments they pass (1, 0).
	 */
	private int getResultIndex()
 	{
		int to = 0;
		Bundle args = this.getArguments();
		if ((args != null) && (args.containsKey("frgIndex"))) {
			to = args.getInt("frgIndex") - 1 ;
		}
		
		return to;
 	}
	
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{}
	
	
	/**
	 * The flag is set first so that in-flight tasks and pending messages ignore their results.
	 */
	private void destroy()
	{
		this.isDestroy = true;
		if (this.mPrompt != null) {
			this.mPrompt.dismiss();
		}
		
		if (this.mToast != null) {
			this.mToast.cancel();
		}
		
		removeLoading();
		
		// Locked on the same monitor as queryProductType, so a finishing query cannot store a list
		// after it has been cleared here.
		synchronized (this) {
			if (this.mProductType != null) {
				this.mProductType.clear();
				this.mProductType = null;
			}
		}
	}
	
	
	public void onDestroyView()
	{
		// Cleanup runs before super so that the dialogs and the list are released while the
		// fragment still has its views.
		destroy();
		super.onDestroyView();
		System.gc();
	}

	
	private class Clicks implements View.OnClickListener {
		public void onClick(View v)
		{
			if (!isDestroy) {
				// Any loading dialog left over from an earlier action is dismissed before a new
				// action starts.
				removeLoading();
				switch (v.getId()) {
				    case R.id.productTypeOne_back :
				    	int to = getResultIndex();
			    		Interface.OnNewFragmentLoadListener finishListener = (Interface.OnNewFragmentLoadListener)v.getContext();
			    		finishListener.onBackToFragment(to + 1, to);
			    		
				        break;
				    case R.id.productTypeOne_finish :  
				    	// The tag stays null until a row is selected, or again after the selected
				    	// row is clicked a second time.
				    	if (lProductTypeList.getTag() == null) {
				    		showTips(getResources().getString(R.string.productType_noselect));
				    	} else {
				    		onfinish();
				    	}
				    	
				    	break;		    		
				    case R.id.productTypeOne_add_btn  :
				    	// An empty name, or one that fails ValidData.validIndectChar, shows a tip,
				    	// and the confirm prompt never opens.
				    	if ((getTypeName().length() == 0) || (!ValidData.validIndectChar(getTypeName()))) {
				    		showTips(getResources().getString(R.string.productType_addtype_error_valid));
				    		return;
				    	}
				    	
				    	// Only after the user confirms is the loading dialog shown and the check
				    	// stage started; that dialog stays up until the add chain ends or fails.
				    	mPrompt = new Prompt(getActivity(), vTypeAdd)
				    	              .setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												mLoading = new Loading(vTypeAdd.getContext(), vTypeAdd);
											    mLoading.setText(getResources().getString(R.string.saving));
											    mLoading.show();	
											    new asyncTask().execute(ASYNCTASK_KEY_CHECKTYPE);
											}
										})
									  .setCloseButton(getResources().getString(R.string.close), null)
									  .setText(getResources().getString(R.string.productType_confirm_new))
									  .show();
				    	break;
				     default:
				        break;
			    }
			}
		}
	}
	
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		
		protected Bundle doInBackground(Integer... params)
		{
    		// "result" defaults to true, so the list stage always reports success; if the view is
    		// destroyed, no "what" is set.
    		Bundle bundle = new Bundle();
    		bundle.putBoolean("result", true);
    		if (!isDestroy) {
        		switch (params[0]) {
    			    case ASYNCTASK_KEY_PRODUCTYPE_LIST :
    			    	bundle.putInt("what", ASYNCTASK_KEY_PRODUCTYPE_LIST);
    			    	queryProductType();
    			    	break;
    			    case ASYNCTASK_KEY_CHECKTYPE :
    			    	bundle.putInt("what", ASYNCTASK_KEY_CHECKTYPE);
    			    	Boolean exists = checkProductType(VALUE_PARENTID);
    			    	// A false result means the name is already taken.
    			    	if (exists) {
    			    		bundle.putBoolean("result", false);
    			    	}
    			    	break;
    			    case ASYNCTASK_KEY_ADDTYPE :
    			    	bundle.putInt("what", ASYNCTASK_KEY_ADDTYPE);
    			    	Boolean add = insertProductType();
    			    	bundle.putBoolean("result", add);
    			    	break;
        		}
    		}
    		
    		return bundle;
		}
		
		
		@Override  
		protected void onProgressUpdate(Integer... progress)
		{	
		}
		
		
		/**
		 * Runs on the UI thread; "what" defaults to -1 when missing, which falls through to the
		 * default case.
		 */
		protected void onPostExecute(Bundle res)
		{
			if (!isDestroy) {
	    		int what = -1;
	    		if (res.containsKey("what")) {
	    			what = res.getInt("what");
	    		}
	    		
	    		switch (what) {
				    case ASYNCTASK_KEY_PRODUCTYPE_LIST :           
				    	listProductType();
				    	removeLoading();
				    	hideProgress();
				    	break;
	                case ASYNCTASK_KEY_CHECKTYPE:
				    	// A true result here means no duplicate was found, so the insert starts in
				    	// a new task while the loading dialog stays visible.
				    	Boolean check = false;
				    	if (res.containsKey("result")) {
				    		check = res.getBoolean("result");
				    	}
				    	
				    	if (!check) {
				    		removeLoading();
				    		showTips(getResources().getString(R.string.productType_addtype_error_exists));
				    		break;
				    	}
	                	new asyncTask().execute(ASYNCTASK_KEY_ADDTYPE);
	                	break;
				    case ASYNCTASK_KEY_ADDTYPE :          
				    	Boolean add = false;
				    	if (res.containsKey("result")) {
				    		add = res.getBoolean("result");
				    	}
				    	
				    	// On success the list is reloaded in the background, while the loading
				    	// dialog is removed and the tip is shown straight away.
				    	if (add) {
					         new asyncTask().execute(ASYNCTASK_KEY_PRODUCTYPE_LIST);
				    	}
				    	
				    	removeLoading();
				    	String tips = null;
				    	if (!add) {
				    		tips = getResources().getString(R.string.productType_addtype_fail);
				    	} else {
				    		tips = getResources().getString(R.string.productType_addtype_success);
				    	}
				    	
				    	showTips(tips);
				    	break;
				     default:
				        break;
	    		}
			}
		}
	}


	/**
	 * Passes a result coming back from a child fragment straight to the activity with the
	 * positions (1, 0), without going through onfinish.
	 */
	@Override
	public void OnFragmentSetResult(Bundle args) {
		if (!this.isDestroy) {
			Interface.OnNewFragmentLoadListener finsh = (Interface.OnNewFragmentLoadListener) getActivity();
			finsh.onResultToFragment(args, 1, 0);
		}
	}
	
	
	/**
	 * parentid and level are always sent; id and name are added only when a row is selected.
	 * Example: tag "2,9" sends id 9 and the pt_name at position 2 of mProductType.
	 */
	private void onfinish()
	{
		Bundle res = new Bundle();
		if (!this.isDestroy) {
			int fIndex = getResultIndex();
			res.putInt("parentid", VALUE_PARENTID);
			res.putInt("level", VALUE_LEVEL);
			String[] ids = getOnType();
			if (ids.length > 1) {
				res.putInt("id", Integer.valueOf(ids[1]));
				int index = Integer.valueOf(ids[0]);
				String name = this.mProductType.get(index).getAsString("pt_name");
				res.putString("name", name);
			}
			Interface.OnNewFragmentLoadListener finish = (Interface.OnNewFragmentLoadListener) getActivity();
			finish.onResultToFragment(res, fIndex + 1, fIndex);
		}
	}
	
	
	private void closeSoftInput()
	{
		// Hides the keyboard only when some view has focus and is attached to a window.
		if ((getActivity().getCurrentFocus() != null) && (getActivity().getCurrentFocus().getWindowToken() != null)) {
			 InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE); 	
			 inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS); 
		}
	}

	 
	public boolean onTouchEvent(MotionEvent event)
	{
		// Action 0 is MotionEvent.ACTION_DOWN, so the keyboard closes as soon as a touch begins;
		// the event is then handed to the activity.
		if (event.getAction() == 0){//关闭输入法
			closeSoftInput();
		}

		return getActivity().onTouchEvent(event);
	}
}
