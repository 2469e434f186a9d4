/*
 * Shows the child categories of a chosen product category as a selectable list, one step in a
 * multi-level category picker. It reads the ancestor id and name trail from its arguments and
 * takes the last id as the parent. It posts a short delayed message whose handler starts an
 * AsyncTask that queries the child rows off the main thread, then refreshes the adapter. Tapping a
 * row opens GetCategoryThree one level deeper. The select button marks a row, "finish" hands the
 * trail plus that row to ProductEdit or ProductNew, and "back" returns to GetCategoryOne. The
 * isDestroy flag stops late callbacks after the view is torn down.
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductType;

/**
 * 选择商品分类中的二级分类列表
 */
public class GetCategoryTwo extends Fragment implements 
	WindowFrameTop.OnWindowFrameTopActionListener{

	public static final int PAGE_WIDTH = 650;
	private static final int DELAYRUN_WHAT_CATEGORY = 0; //获取分类延时线程
	private static final int ASYNCTASK_KEY_CATEGORY = 0; //异步获取分类key
	private static final int DELAYRUN_TIME_DEFAULT = 100;//延时默认时间
	
	private TextView 
		vCategoryNameOne,
		vCategoryNameTwo,
		vCategoryNameThree;
	private LinearLayout
		vCategoryOne,
		vCategoryTwo,
		vCategoryThree;
	private ListView vList;
	private int mParentid = 0; //分类id
	/**
	 * Ancestor ids and names from the arguments, ordered from the top of the trail down. They
	 * start empty so the length checks below work when no arguments arrive.
	 */
	private int[] mId = {};
	private String[] mName = {};
	/**
	 * One ContentValues per child category, each read through "pt_id" and "pt_name". queryCategory
	 * replaces the whole list from the background thread, and destroy may null it.
	 */
	private List<ContentValues> mCategory = new ArrayList<ContentValues>();
	private ListAdapter mAdater;
	private Prompt mPrompt;
	private veltatia.salewell.pages.lib.LSToast mToast;
	/**
	 * Set by destroy. The handler, the async task and the adapter all check it, so work that
	 * finishes after the view is gone touches no views.
	 */
	private Boolean isDestroy = false;
	private Loading mLoading = null;
	
	/**
	 * Created on the main thread, so handleMessage runs there and can start the AsyncTask, which
	 * must be launched from the UI thread.
	 */
	Handler mDelay = new Handler(){
		@Override
        public void handleMessage(Message msg) {
			if(!isDestroy){
				switch(msg.what){
					case DELAYRUN_WHAT_CATEGORY:
						new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
						break;
				}
			}
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.get_category, container, false);
		return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Reset here because this method runs again whenever the fragment gets a new view after
        // onDestroyView set the flag.
        isDestroy = false;
        
		if(getArguments() != null){
			if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_id"))
			{
				mId = getArguments().getIntArray("veltatia.salewell.pages.ProductCategory.args_id"); //参数带有父分类的id
				// The direct parent is the last id in the trail. For example, args_id {4, 9} gives
				// mParentid 9, and a missing or empty array gives 0.
				mParentid = (mId != null && mId.length > 0) ?
						mId[mId.length - 1] : 0;
			}
			
			if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_name"))
				mName = getArguments().getStringArray("veltatia.salewell.pages.ProductCategory.args_name"); //参数带有父分类名称
		}
		
		// Views must be bound before the query is scheduled, because notifyDataChange later uses
		// vList.
		initView();
		showProgress();
		// The query is deferred 100 ms through the handler rather than run inline, so the view is
		// drawn first.
		setQueryCategoryDelayMessage();
	}
	
	/**
	 * 初始化界面元素
	 */
	private void initView(){
		vCategoryOne = (LinearLayout) getActivity().
				findViewById(R.id.getCategory_one);
		vCategoryTwo = (LinearLayout) getActivity().
				findViewById(R.id.getCategory_two);
		vCategoryThree = (LinearLayout) getActivity().
				findViewById(R.id.getCategory_three);
		
		vCategoryNameOne = (TextView) getActivity().
				findViewById(R.id.getCategory_name_one);
		vCategoryNameTwo = (TextView) getActivity().
				findViewById(R.id.getCategory_name_two);
		vCategoryNameThree = (TextView) getActivity().
				findViewById(R.id.getCategory_name_three);
		vList = (ListView) getActivity().
				findViewById(R.id.getCategory_list);

		vCategoryNameOne.setVisibility(LinearLayout.GONE);
		vCategoryNameTwo.setVisibility(LinearLayout.GONE);
		vCategoryNameThree.setVisibility(LinearLayout.GONE);
		vCategoryOne.setVisibility(LinearLayout.GONE);
		vCategoryTwo.setVisibility(LinearLayout.GONE);
		vCategoryThree.setVisibility(LinearLayout.GONE);
		
		TextView centerTitle = (TextView)getActivity().
				findViewById(R.id.windowTop_center);
		centerTitle.setText(getResources().getString(R.string.getCategoryTwo_title));
		// The list's tag holds the selected row position as an Integer, and null means no
		// selection. getView, getFinishIds and getFinishNames all read it.
		vList.setTag(null);
		
		// 0 is View.VISIBLE. This reveals the first breadcrumb, labelled with the parent's name,
		// and the second crumb row.
		vCategoryOne.setVisibility(0);
		if(mName != null && mName.length > 0){
			vCategoryNameOne.setText(mName[mName.length - 1] + "");
		}
		vCategoryNameOne.setVisibility(0);
		vCategoryTwo.setVisibility(0);
	}
	
	private void removeDelayMessage(int what){
		if(mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}

	/**
	 * Any pending message with the same code is removed before posting, so repeated calls leave
	 * only one pending query. The null check matters because destroy sets mDelay to null.
	 */
	private void setDelayMessage(int what, int time){
		if(mDelay != null){
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}
	
	private void setQueryCategoryDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_CATEGORY,
				DELAYRUN_TIME_DEFAULT);
	}
	
	private void showProgress(){
	}

	private void hideProgress(){
		
	}
	
	/**
	 * 获取一个DatabaseHelper
	 * @return
	 */
	private DatabaseHelper getDh(){
		// A fresh helper is made on each call, and the caller must pair it with dbDestory to close
		// both the database and the helper.
		return new DatabaseHelper(getActivity());
	}
	
	/**
	 * 关闭数据库
	 * @param dh
	 */
	private void dbDestory(DatabaseHelper dh){
		dh.getDb().close();
		dh.close();
	}
	
	private void removeLoading(){
		if(mLoading != null && mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	}
	
	/**
	 * The adapter is created and attached only once, on the first refresh. Later refreshes just
	 * notify it.
	 */
	private void setListAdapter(){
		if(mAdater == null){
			mAdater = new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}
	}
	
	private void notifyDataChange(){
		if(!isDestroy){
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取商品分类列表
	 */
	private void queryCategory(){
		DatabaseHelper dh = getDh();
		// This runs on the AsyncTask worker thread and swaps in a new list reference; the adapter
		// picks it up on the next notify.
		mCategory = ProductType.queryLevelByParentId(dh.getDb(), mParentid);
		dbDestory(dh);
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	
	}
	
	private void destroy(){
		if(mPrompt != null)
			mPrompt.dismiss();
		
		if(mToast != null){
			mToast.cancel();
		}

		removeLoading();
		isDestroy = true;
		// Dropping the handler turns setDelayMessage and removeDelayMessage into no-ops. A message
		// already queued is still ignored through isDestroy.
		mDelay = null;
		if(mCategory != null && mCategory.size() > 0){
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
	 * Reads the enclosing fragment's mCategory directly. getItem and getItemId return
	 * placeholders, so row actions go through the listeners set in getView instead of list item
	 * clicks.
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context mContext;
		public ListAdapter(Context context){
			this.mContext = context;
			this.mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			return (mCategory != null) ? mCategory.size() : 0;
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
	    	public Button vSelect;
            public TextView vCategory;  
            public RadioButton vRadio;
            public ImageView vGoin;
        }  
		
	    @Override  
	    public View getView(final int position, View convertView, ViewGroup parent) {
	    	
	    	if(!isDestroy && mCategory != null){
	    		ViewHolder holder = null;
	    		
		    	if (convertView == null) {
	                holder=new ViewHolder();  
	                convertView = mInflater.inflate(R.layout.get_category_item, null);
	                
	                holder.vSelect = (Button)convertView.
	                		findViewById(R.id.getCategoryItem_select);
	                holder.vCategory = (TextView)convertView.
	                		findViewById(R.id.getCategoryItem_name);
	                holder.vRadio = (RadioButton)convertView.
	                		findViewById(R.id.getCategoryItem_radio);
	                holder.vGoin = (ImageView)convertView.
	                		findViewById(R.id.getCategoryItem_goin);
	                convertView.setTag(holder);  
	            }else {  
	                holder=(ViewHolder)convertView.getTag();  
	            }
		    	
		    	//商品分类
		    	final int tid = mCategory.get(position).
		    			getAsInteger("pt_id");
		    	final String name = mCategory.get(position).getAsString("pt_name") + "";
		    	holder.vCategory.setText(name);
		    	final RadioButton radio = holder.vRadio;
		    	// The radio state is recomputed from the list tag on every bind because row views
		    	// are recycled. Otherwise a reused row would keep the check from another position.
		    	if(vList.getTag() != null && position == (Integer)vList.getTag())
		    		holder.vRadio.setChecked(true);
		    	else
		    		holder.vRadio.setChecked(false);
		    	holder.vGoin.setVisibility(0);
		    	holder.vSelect.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Stores the tapped position and refreshes the whole list, so the row that
						// was checked before is rebound unchecked and only one radio stays
						// checked.
						vList.setTag(position);
						radio.setChecked(true);
						notifyDataChange();
					}
		    	});
		    	RelativeLayout layout = (RelativeLayout)holder.vCategory.getParent();
		    	// The category id is stored as the row view's id so the click listener can read it
		    	// back from v.getId().
		    	layout.setId(tid);
		    	layout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						int tid = Integer.valueOf(v.getId());
	    				Bundle bundle;
	    				// This fragment's own arguments Bundle is updated and handed on, so keys
	    				// not overwritten here, such as the caller class key, carry through to the
	    				// next level.
	    				if(getArguments() != null)
	    					bundle = getArguments();
	    				else
	    					bundle = new Bundle();
	    	            bundle.putIntArray("veltatia.salewell.pages.ProductCategory.args_id", GetCategoryOne.
	    	            		getNextIds(tid, mId));
	    	    		bundle.putInt("veltatia.salewell.pages.ProductCategory.args_level", 1);	
	    	    		bundle.putStringArray("veltatia.salewell.pages.ProductCategory.args_name", GetCategoryOne.
	    	    				getNextNames(name, mName));
	    	            Fragment fragment = new GetCategoryThree();
	    	            fragment.setArguments(bundle);
	    
	    				WindowActivity.replaceFragment(getActivity(), fragment, false);
					}
		    	});
	    	}
	    	
            return convertView;  
	    }
	}
	
	/**
	 * Appends the selected row's pt_id to the trail. For example, ids {3} with tag 2 and row 2
	 * having pt_id 17 gives {3, 17}. With no selection the trail is returned as is, or as an empty
	 * array when it was null.
	 */
	private int[] getFinishIds(int[] ids){
		ids = (ids == null || ids.length == 0) ? 
				new int[]{} : ids; 
		int[] newIds = (vList.getTag() != null) ?
				(ids.length == 0) ? new int[1] : new int[ids.length + 1] : ids;
		for(int i = 0; i < ids.length; i++)
			newIds[i] = ids[i];
		if(vList.getTag() != null){
			int position = (Integer)vList.getTag();
			int id = mCategory.get(position).getAsInteger("pt_id");
			newIds[newIds.length - 1] = id;
		}
		return newIds;
	}
	
	/**
	 * Works like getFinishIds but appends the selected row's pt_name, so both arrays keep the same
	 * length.
	 */
	private String[] getFinishNames(String[] names){
		names = (names == null || names.length == 0) ? 
				new String[]{} : names; 
		String[] newNames = (vList.getTag() != null) ?
				(names.length == 0) ? new String[1] : new String[names.length + 1] : names;
		for(int i = 0; i < names.length; i++)
			newNames[i] = names[i];
		if(vList.getTag() != null){
			int position = (Integer)vList.getTag();
			String category = mCategory.get(position).getAsString("pt_name");
			newNames[newNames.length - 1] = category;
		}
		return newNames;
	}
	
	/**
	 * Rebuilds the trail one level up with the GetCategoryOne helpers and replaces this page with
	 * GetCategoryOne, passing true where the forward moves pass false.
	 */
	private void goBack(){
		Bundle bundle =
			  (getArguments() != null) ? getArguments() :
			  new Bundle();
		bundle.putIntArray("veltatia.salewell.pages.ProductCategory.args_id", GetCategoryOne.
  				getBackIds(mId));
		bundle.putInt("veltatia.salewell.pages.ProductCategory.args_level", 1);
		bundle.putStringArray("veltatia.salewell.pages.ProductCategory.args_name", GetCategoryOne.
  				getBackNames(mName));
        Fragment fragment = new GetCategoryOne();
        fragment.setArguments(bundle);
		WindowActivity.replaceFragment(getActivity(), fragment, true);
	}
	
	/**
	 * The target page depends on the CLASS_KEY value inherited through the arguments. For
	 * "ProductEdit" or "ProductNew" it opens that page; for any other value, or no key, nothing
	 * happens.
	 */
	private void goFinish(){
		Bundle bundle =
			  (getArguments() != null) ? getArguments() :
			  new Bundle();
		bundle.putIntArray("veltatia.salewell.pages.ProductCategory.args_id", getFinishIds(mId));
		bundle.putInt("veltatia.salewell.pages.ProductCategory.args_level", 1);
		bundle.putStringArray("veltatia.salewell.pages.ProductCategory.args_name", getFinishNames(mName));
		
		Fragment fragment = null;
		if(bundle.containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			if(bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductEdit"))
				fragment = new ProductEdit();
			else if(bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductNew"))
				fragment = new ProductNew();
		}
        if(fragment != null){
    		fragment.setArguments(bundle);
    		WindowActivity.replaceFragment(getActivity(), fragment, false);
    	}
	}
	
	/**
	 * 异步加载数据
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{

		/**
		 * 在子线程中运行
		 * @param params
		 * @return Bundle 
		 */
		@Override
		protected Bundle doInBackground(Integer... params) {
			// "result" is always true. "what" is set only when the fragment is alive, so a task
			// started just before destroy leaves what at -1 in onPostExecute and no branch runs.
			Bundle result = new Bundle();
			result.putBoolean("result", true);
			if(!isDestroy){
				// The literal 0 is the value of ASYNCTASK_KEY_CATEGORY, which the handler passes
				// as the first parameter.
				switch(params[0]) {
					case 0:
						result.putInt("what", ASYNCTASK_KEY_CATEGORY); //获取商品分类
						queryCategory();
						break;
				}
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override
		protected void onPostExecute(Bundle res) {
			// Runs on the main thread. Refreshing only while the view exists keeps adapter calls
			// off a torn-down list.
			if(!isDestroy){
				removeLoading();
				hideProgress();
				int what = -1;
				
				if(res.containsKey("what"))
					what = res.getInt("what");
				
				switch(what){
					case ASYNCTASK_KEY_CATEGORY:
						if(mCategory != null && mCategory instanceof List)
							notifyDataChange();
						break;
				}
			}
		}
	}
	
	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onConfirmClick() {
	}

	@Override
	public void onFinishClick() {
		goFinish();
	}

	@Override
	public void onCloseClick() {
	}

}
