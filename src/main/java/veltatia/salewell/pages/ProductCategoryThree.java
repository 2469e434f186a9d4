/*
 * Shows the child categories stored under one parent category, lets the user add a new category
 * under that parent, and lets them delete one with a long press. onActivityCreated reads the id
 * and name path from the arguments and takes the parent from the last id. It then wires the shared
 * layout and posts a delayed message whose handler starts an AsyncTask. The task does the database
 * work off the UI thread, and its onPostExecute swaps in results, refreshes the list or shows
 * prompts. Add and delete both go through a confirmation Prompt before their task runs. The
 * isDestroy flag, set in onDestroyView, makes the handler, tasks, clicks and row building stop.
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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductType;

/*
 * 类别2，3级
 */
public class ProductCategoryThree extends Fragment{
	
	/**
	 * Parent of the listed categories, taken from the last element of mId; 0 means no parent and
	 * makes onActivityCreated navigate back.
	 */
	private int mParentid = 0;
	/**
	 * Ids of the category path from the top level down; mName holds the matching names, and
	 * indexes 0 and 1 feed the two header labels.
	 */
	private int[] mId;
	private String[] mName;
	
	private TextView vCategoryNameOne;//第一级类别
	private TextView vCategoryNameTwo;//第二级类别
	
	private LinearLayout vCategoryOne;
	private LinearLayout vCategoryTwo;
	private Button vExample;
	private TextView vCategoryNews;
	private EditText vCategory;
	private Button vNew;
	private Button vPass;
	private Button vBack;
	private ListView vList;

	
	
	/**
	 * Created lazily on the first list refresh and reused afterwards.
	 */
	private ListAdapter mAdater;

	/**
	 * The list the adapter reads. It is only reassigned on the UI thread in onPostExecute, and
	 * destroy sets it to null when it is non-empty.
	 */
	private List<ContentValues> mCategory= new ArrayList<ContentValues>();
	/**
	 * Written by queryCategory on the background thread and handed to mCategory in onPostExecute.
	 */
	private List<ContentValues> mQueried;
	private final static int DELAYRUN_TIME_DEFAULT = 100;
	/**
	 * DELAYRUN_WHAT_CATEGORY and ASYNCTASK_KEY_CATEGORY are both 0. doInBackground reports a query
	 * as DELAYRUN_WHAT_CATEGORY while onPostExecute matches it as ASYNCTASK_KEY_CATEGORY, so the
	 * two must stay equal.
	 */
	private final static int DELAYRUN_WHAT_CATEGORY = 0;
	private final static int ASYNCTASK_KEY_CATEGORY = 0;
	private final static int ASYNCTASK_KEY_NEW = 2;
	private final static int ASYNCTASK_KEY_DELETE = 3;
	/**
	 * Read from the handler, the background task, click handlers and getView, so every path can
	 * bail out once the view is torn down.
	 */
	private Boolean isDestroy = false;
	
	private Loading mLoading = null;
	
	private LSToast mToast;
	private Prompt mPrompt;
	/**
	 * Override
	 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
    	// The layout is shared with other category levels, and initView shows or hides the parts
    	// this level uses.
    	return inflater.inflate(R.layout.product_category, container, false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	isDestroy = false;
    	
    	if(getArguments()!=null){
        	if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_id")){
        		mId = getArguments().getIntArray("veltatia.salewell.pages.ProductCategory.args_id");
        		// For ids {5, 12} the parent is 12; a null or empty array leaves it at 0.
        		mParentid = (mId!=null && mId.length>0) ? mId[mId.length-1] : 0;
        	}
        	if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_name")){
        		mName = getArguments().getStringArray("veltatia.salewell.pages.ProductCategory.args_name");
        	}
    	}
    	
    	// Without a parent, this page navigates to the level above with the path shortened by one,
    	// but the setup below still runs.
    	if(mParentid<=0){
    		ProductCategory.goinCategory(getActivity(),getBackIds(),1,0,getBackNames());
    	}
    	
    	initView();
    	showProgress();
    	// The first query is not run directly; it is queued 100 ms later through mDelay.
    	setQueryCategoryDelayMessage();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    }
	
    /**
     * findViewById
     */
	private void initView(){
		
		// Views are looked up in the activity, not in the fragment's own view, so these ids must
		// already be in the activity's hierarchy when onActivityCreated runs.
		vExample = (Button)getActivity().findViewById(R.id.productAdd_example);
		
		vCategoryOne = (LinearLayout)getActivity().findViewById(R.id.productCategory_one);
		vCategoryTwo = (LinearLayout)getActivity().findViewById(R.id.productCategory_two);
		vCategoryNameOne = (TextView)getActivity().findViewById(R.id.productCategory_name_one);
		vCategoryNameTwo = (TextView)getActivity().findViewById(R.id.productCategory_name_two);

		vCategoryNews = (TextView)getActivity().findViewById(R.id.productCategory_news);
		vCategory = (EditText)getActivity().findViewById(R.id.productCategory_name);
		vNew = (Button)getActivity().findViewById(R.id.productCategory_new);
		vPass = (Button)getActivity().findViewById(R.id.productCategory_pass);
		vBack = (Button)getActivity().findViewById(R.id.productCategory_back);
		vList = (ListView)getActivity().findViewById(R.id.productCategory_list);
		
		vExample.setVisibility(View.GONE);
		vCategoryOne.setVisibility(View.VISIBLE);
		vCategoryTwo.setVisibility(View.VISIBLE);
		vPass.setVisibility(View.GONE);
		vBack.setVisibility(View.VISIBLE);
		
		// Missing names show as empty text instead of failing on a short or null array.
		vCategoryNameOne.setText(mName==null||mName.length<=0 ? "" : mName[0]);
		vCategoryNameTwo.setText(mName==null||mName.length<=1 ? "" : mName[1]);
		vCategoryNews.setText(getResources().getString(R.string.productCategory_new_three));
		vCategory.setHint(getResources().getString(R.string.productCategory_hint_three));
		// Each button gets its own Clicks instance; onClick tells them apart by view id.
		vNew.setOnClickListener(new Clicks());
		vBack.setOnClickListener(new Clicks());
	}
	
	
	/**
	 * 
	 * 逻辑函数
	 */
	
    Handler mDelay = new Handler() {
		// Only DELAYRUN_WHAT_CATEGORY is handled, and each such message starts a fresh query task.
		@Override
		public void handleMessage(Message msg) {
			// A message can still arrive after destroy(); this flag is what
			// stops the query.
			if(isDestroy){
				return;
			}
			switch(msg.what){
			case DELAYRUN_WHAT_CATEGORY:
				new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
				break;
			}
		}
    };
    private void removeDelayMessage(int what){
    	if(mDelay!=null && mDelay.hasMessages(what)){ 
    		mDelay.removeMessages(what);
    	}
    }
    /**
     * Removing any pending message first means repeated calls within 100 ms collapse into one
     * query.
     */
    private void setDelayMessage(int what,int time){
    	if(mDelay!=null){
    		removeDelayMessage(what);
    		mDelay.sendEmptyMessageDelayed(what, time);
    	}
    }
    private void setQueryCategoryDelayMessage(){
    	setDelayMessage(DELAYRUN_WHAT_CATEGORY,DELAYRUN_TIME_DEFAULT);
    }
    
	private void showProgress(){
		
	}
	private void hideProgress(){
		
	}
    /**
     * Each database operation opens its own helper and must pass it to dbDestory when done.
     */
    private DatabaseHelper getDh(){
    	return new DatabaseHelper(getActivity());
    }
    private void dbDestory(DatabaseHelper dh){
    	dh.getDb().close();
    	dh.close();
    }
    /**
     * The last toast is kept so destroy can cancel it.
     */
    private void showTips(String mesg){
    	mToast = new LSToast(getActivity(),mesg,Toast.LENGTH_SHORT);
    }
	/**
	 * Dismisses the loading dialog and clears the reference so later calls do nothing.
	 */
	private void removeLoading(){
		if(mLoading!=null && mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	private String getCategoryName(){
		return vCategory.getText().toString().trim();
	}
	/**
	 * Copies every id but the last, giving the path one level up: {5, 12} becomes {5}, and null or
	 * empty gives an empty array.
	 */
	private int[] getBackIds(){
		int[] newIds;
		if(mId!=null && mId.length!=0){
			newIds = new int[mId.length-1];
			for(int i=0;i<mId.length;i++){
				if(mId.length-1>i){
					newIds[i] = mId[i];
				}
			}
		}else{
			newIds = new int[0];
		}
		return newIds;
	}
	/**
	 * Same trimming for names, so the name path stays aligned with getBackIds.
	 */
	private String[] getBackNames(){
		String[] newNames;
		if(mName!=null && mName.length!=0){
			newNames = new String[mName.length-1];
			for(int i=0;i<mName.length;i++){
				if(mName.length-1>i){
					newNames[i] = mName[i];
				}
			}
		}else{
			newNames = new String[0];
		}
		return newNames;
	}
	
	/**
	 * Attaches the adapter only when the list is not already using it.
	 */
	private void setListAdapter(){
		if(mAdater==null){
			mAdater = new ListAdapter(getActivity());
		}
		if(vList.getAdapter()!=mAdater){
			vList.setAdapter(mAdater);
		}
	}
	private void notifyProductChange(){
		if(!isDestroy){
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	private void queryCategory(){
		DatabaseHelper dh = getDh();
		// Runs on the background thread and keeps the result aside; the list the adapter reads is
		// replaced and redrawn only in onPostExecute.
		mQueried = ProductType.queryLevelByParentId(dh.getDb(), mParentid);
		dbDestory(dh);
	}
	/**
	 * True when a level-2 category with the trimmed input name already exists under mParentid; the
	 * add flow treats true as a duplicate and refuses the insert.
	 */
	private Boolean validCategory(){
		return validCategory(getCategoryName());
	}
	private Boolean validCategory(String category){
		DatabaseHelper dh = getDh();
		List<ContentValues> categorys = ProductType.queryByName(dh.getDb(), category, mParentid, 2);
		dbDestory(dh);
		return (categorys!=null && categorys.size()>0) ? true : false;
	}
	private Boolean insertCategory(){
		return insertCategory(getCategoryName());
	}
	/**
	 * Stores the new row at level 2 under mParentid and stamps it with merchant, store and user
	 * from the current login info.
	 */
	private Boolean insertCategory(String category){
		DatabaseHelper dh = getDh();
		ContentValues insert = ProductType.getInsertColumn();
		Bundle loginInfo = UserAuth.getLoginInfo();
		insert.put("pt_merchantid", loginInfo.getInt("merchantid"));
		insert.put("pt_storeid", loginInfo.getInt("storeid"));
		insert.put("pt_operuser", loginInfo.getString("user"));
		insert.put("pt_parentid", mParentid);
		insert.put("pt_level", 2);
		insert.put("pt_name", category+"");
		Boolean insertRes = ProductType.insert(dh.getDb(), insert);
		dbDestory(dh);
		return insertRes;
	}
	/**
	 * Sets pd_prodtype to id on the products selected by the comma-joined ids string.
	 */
	private void updateToParent(int id,String ids){
		ContentValues values = new ContentValues();
		values.put("pd_prodtype", id);
		DatabaseHelper dh = getDh();
		ProductDetail.updateInIds(dh.getDb(), values, ids);
		dbDestory(dh);
	}
	/**
	 * Builds a comma-joined id list of the category and the ids ProductCategory.queryIds returns,
	 * then drops the last character. For id 7 and a lookup result of "8,", "7,8," becomes "7,8".
	 */
	private Boolean deleteCategory(int id){
		DatabaseHelper dh = getDh();
		String ids = id+","+ProductCategory.queryIds(dh.getDb(), id);
		Boolean result = ProductType.delete(dh.getDb(), ids.substring(0,ids.length()-1));
		dbDestory(dh);
		
		// Products of the deleted categories move to the parent, but only when the delete
		// succeeded and a parent exists.
		if(result && mParentid>0){
			updateToParent(mParentid,ids.substring(0,ids.length()-1));
		}
		return result;
	}
	
	@Override
    public void onActivityResult(int reqCode, int resCode, Intent data){
    }
    private void destroy(){
    	if(mPrompt!=null){
    		mPrompt.dismiss();
    	}
    	if(mToast!=null){
    		mToast.cancel();
    	}
    	removeLoading();
    	// Set before the pending message is removed, so a message or task already in flight sees
    	// it and stops.
    	isDestroy = true;
		removeDelayMessage(DELAYRUN_WHAT_CATEGORY);
		if(mCategory!=null && mCategory.size()>0){
			mCategory.clear();
			mCategory = null;
		}
    }
	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}
    /**
     * Posted to the UI thread; hides the keyboard only when a view has focus and the input method
     * is active.
     */
    private void closeShoftInputMode(){
    	getActivity().runOnUiThread(new Runnable(){
    		@Override
    	    public void run(){
    			InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    			if (getActivity().getCurrentFocus() instanceof View) {
    				if (inputMethodManager.isActive()) {
    					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        			}
    			}
    		}
    	});
    }
    
    
    /**
	 * 
	 * asyncTask
	 */
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{
		/**
		 * params[0] selects the action; delete also needs params[1], the category id. The result
		 * bundle carries what, code and result for onPostExecute.
		 */
		@Override
		protected Bundle doInBackground(Integer... params) {
			int what = -1;
			int code = 0;
			Bundle values = new Bundle();
			Boolean result = true;
			values.putBoolean("result", true);
			
			// This early bundle has no "what" key; onPostExecute also returns early once
			// destroyed.
			if(isDestroy){
				return values;
			}
			
			switch(params[0].intValue()){
			case ASYNCTASK_KEY_CATEGORY:
				what = DELAYRUN_WHAT_CATEGORY;
				queryCategory();
				break;
			case ASYNCTASK_KEY_NEW:
				what = ASYNCTASK_KEY_NEW;
				// code is -1 for a duplicate name, 1 for an inserted row and 0 for a failed
				// insert.
				if(validCategory()){
					code = -1;
				}else{
					code = insertCategory() ? 1 : 0;
				}
				break;
			case ASYNCTASK_KEY_DELETE:
				what = ASYNCTASK_KEY_DELETE;
				// A delete without an id fails without touching the database.
				if(params.length<2){
					result = false;
				}else{
					result = deleteCategory(params[1]);
				}
				break;
			}
			values.putInt("what", what);
			values.putInt("code", code);
			values.putBoolean("result", result);
			return values;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected void onPostExecute(Bundle res) {
			if(isDestroy){
				return;
			}
			
			removeLoading();
			hideProgress();
			
			// Missing keys fall back to what -1, which matches no case below.
			int what = res.containsKey("what") ? res.getInt("what") : -1;
			int code = res.containsKey("code") ? res.getInt("code") : 0;
			Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;
			
			String mesg = "";
			
			switch(what){
			case ASYNCTASK_KEY_CATEGORY:
				mCategory = mQueried;
				if(mCategory!=null && mCategory instanceof List){
					notifyProductChange();
				}
				break;
			case ASYNCTASK_KEY_NEW:
				if(code==1){
					// After a successful insert the list is queried again and the input is
					// cleared.
					new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
					
					showTips("新增类别成功");
					vCategory.setText("");
				}else{
					if(code==-1){
						mesg = "新增失败，类别已经存在。";
					}else{
						mesg = "新增失败";
					}
					
					if(!mesg.equals("")){
						mPrompt = new Prompt(getActivity(),vNew)
						.setSureButton(getResources().getString(R.string.confirm), null)
						.setText(mesg).show();
					}
				}
				break;
			case ASYNCTASK_KEY_DELETE:
				if(!result){
					mPrompt = new Prompt(getActivity(),vNew)
					.setSureButton(getResources().getString(R.string.confirm), null)
					.setText("删除类别失败").show();
				}else{
					// A successful delete triggers a fresh query so the row disappears.
					new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
					
					showTips("删除类别成功");
				}
				break;
			}
		}
	}
	
	
	
	/**
	 * 
	 * 事件
	 */
	
    private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy){
				return;
			}
			
			// Any loading dialog left from earlier is dismissed and the keyboard is hidden before
			// acting on the click.
			removeLoading();
			closeShoftInputMode();
			
			String mesg = "";
			
			switch(v.getId()){
			case R.id.productCategory_new:
				// The name is validated before any confirmation: empty first, then
				// ValidData.validIndectChar. Either failure shows a prompt and returns.
				if(getCategoryName().equals("")){
					mesg = "新增失败，请输入类别名称。";
				}else if(!ValidData.validIndectChar(getCategoryName())){
					mesg = "新增失败，请输入合法的类别名称。";
				}
				
				if(!mesg.equals("")){
					mPrompt = new Prompt(getActivity(),vNew)
					.setSureButton(getResources().getString(R.string.confirm), null)
					.setText(mesg).show();
					return;
				}
				
				// The insert runs only after the user confirms; the loading dialog shown then is
				// removed in onPostExecute.
				mPrompt = new Prompt(getActivity(),vNew)
				.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						mLoading = new Loading(getActivity(),vNew);
						mLoading.setText("正在新增");
						mLoading.show();
						
						new asyncTask().execute(ASYNCTASK_KEY_NEW);
					}
				})
				.setCloseButton(getResources().getString(R.string.cancel), null)
				.setText(getResources().getString(R.string.productCategory_new_confirm)).show();
				break;
			case R.id.productCategory_back:
				// Goes up one level using the trimmed id and name paths.
				ProductCategory.goinCategory(getActivity(),getBackIds(),2,1,getBackNames());
				break;
			}
		}
    }
    /**
     * Reads the fragment's mCategory directly, so its count and rows follow each swap made in
     * onPostExecute.
     */
    public class ListAdapter extends BaseAdapter {
		
		private LayoutInflater	mInflater;
		private Context			mContext;
    	public ListAdapter(Context context){
    		mContext = context;
    		mInflater = LayoutInflater.from(mContext);
    	}
		@Override
		public int getCount() {
			return mCategory!=null ? mCategory.size() : 0;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// After destroy, or with no data, the recycled view is returned unchanged and may be
			// null.
			if(isDestroy){
				return convertView;
			}
			if(mCategory==null){
				return convertView;
			}
			
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.product_category_item,null);
				
				holder.vCategory = (TextView)convertView.findViewById(R.id.productCategory_item_name);
				holder.vGoin = (ImageView)convertView.findViewById(R.id.productCategory_item_goin);
				
				convertView.setTag(holder);
	        }else{
	        	holder = (ViewHolder)convertView.getTag();
	        }
			
			final int id = mCategory.get(position).getAsInteger("pt_id");
			final String name = ""+mCategory.get(position).getAsString("pt_name");
			
			holder.vCategory.setText(name);
			holder.vGoin.setVisibility(View.GONE);
			// The row's parent layout takes the category id so the long-click handler can read it
			// back through v.getId(). The click listener is cleared and the arrow hidden because
			// this level has no deeper page.
			LinearLayout layout = (LinearLayout)holder.vCategory.getParent();
			layout.setId(id);
			layout.setOnClickListener(null);
			
			layout.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					final int tid = Integer.valueOf(v.getId());
					String deleteStr = getResources().getString(R.string.productCategory_delete);
					// Any "*" in the delete confirmation text is replaced by the category name.
					deleteStr = deleteStr.replace("*", name);
					
					mPrompt = new Prompt(getActivity(),vNew)
					.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							mLoading = new Loading(getActivity(),vNew);
							mLoading.setText("正在删除");
							mLoading.show();
							
							new asyncTask().execute(ASYNCTASK_KEY_DELETE,tid);
						}
					})
					.setCloseButton(getResources().getString(R.string.cancel), null)
					.setText(deleteStr).show();
					
					return false;
				}
			});
			
			return convertView;
		}
		/**
		 * Cached in the row's tag so recycled rows skip the findViewById lookups.
		 */
		public final class ViewHolder {
			public TextView		vCategory;
			public ImageView	vGoin;
		}
    }
    
}
