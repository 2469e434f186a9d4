/*
 * Lists the second-level product categories under the first-level id passed in, lets the user pick
 * one and hands the picked ids and names back. On activity creation it reads the id and name
 * arrays, shows the progress layout and posts a delayed message. The handler starts an AsyncTask
 * that queries the categories and their child counts in the background, then hides the progress
 * and binds the list on the UI thread. The pick is kept in two places: the list's tag holds the
 * row position, and slot 1 of the shared arrays holds its id and name. Confirm returns the arrays
 * either as an activity result or to the fragment named in the arguments, and back returns to the
 * first-level page or closes the activity.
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
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductType;

public class SelectCategoryTwo extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	
	public static final String TAG = "SelectCategoryTwo";
	
	//页面宽度
	public static int PAGE_WIDTH = 615;
	
	//返回参数
	public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectCategoryTwo.NAME";
	public static final String PARAMS_ID = "veltatia.salewell.pages.SelectCategoryTwo.ID";
	
	/*  控件            */ 
	private RelativeLayout lProgress;
	private ListView vList;
	
	/*  值          */
	private String[] mTypeNames = new String[]{"","",""};
	/**
	 * Three slots per level: index 0 is the parent picked on the first-level page, 1 is this
	 * page's pick and 2 the third level, with -1 and an empty name meaning nothing picked.
	 */
	private int[] mTypeIds = new int[]{-1,-1,-1};
	/**
	 * Rows from the category query, each extended with a "pt_childs" count; it is filled on the
	 * background thread and read by the adapter on the UI thread.
	 */
	private List<ContentValues> mList;
	private ListAdapter mAdater;
	
	/*     延时常量        */
	private static final int DELAYRUN_WHAT_LIST = 1;
	
	/*  UI线程     */
	private void initDelay(){
		mDelay = new Handler(){
			public void handleMessage(Message msg) {
				// Messages that arrive after onDestroy are dropped, so no query starts for a page
				// that is gone.
				if(!isDestroy){
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						//查询列表
						new asyncTask().execute(DELAYRUN_WHAT_LIST);
						break;
					
					}
				}
			};
		};
	}
/*  流程          */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.select_category_two, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		// Without the id array the page has no parent to query, so it leaves at once instead of
		// building the view.
		if(getArguments()==null || 
				!getArguments().containsKey(SelectCategoryTwo.PARAMS_ID)){
			goBack();
		}else{
			mTypeIds = getArguments().getIntArray(SelectCategoryTwo.PARAMS_ID);
			mTypeNames = getArguments().getStringArray(SelectCategoryTwo.PARAMS_NAME);
			// The handler and views must exist before the delayed message is posted, because the
			// handler starts the task and the task's result touches the views.
			initDelay();
			initView();
			showProgress();
			//发出查询列表延时消息
			setGetListDelayMessage();
		}
	}
	
	//初始化控件
	private void initView(){
		lProgress = (RelativeLayout)getActivity().findViewById(R.id.selectCategoryTwo_progress);
		vList = (ListView)getActivity().findViewById(R.id.selectCategoryTwo_list);
		onTitle();	
	}
/*  UI逻辑           */
	
	//读取列表
	protected void setGetListDelayMessage(){
		// The query starts 500 ms later rather than at once; removeGetListMenuDelayMessage cancels
		// it with the same what code.
		setDelayMessage(DELAYRUN_WHAT_LIST,500);
	}
	protected void removeGetListMenuDelayMessage(){
		removeDelayMessage(DELAYRUN_WHAT_LIST);
	}

/*  UI渲染            */
	
	//显示载入条
	private void showProgress(){
		lProgress.setVisibility(View.VISIBLE);
		vList.setVisibility(View.GONE);
	}
	private void hideProgress(){
		lProgress.setVisibility(View.GONE);
		vList.setVisibility(View.VISIBLE);
	}
	//列表菜单  渲染
	private void setListAdapter(){
		if(!isDestroy){
			// The adapter reads mList on every call, so after the first bind a change notification
			// is enough to redraw the rows and their radio state.
			if(mAdater==null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	/*  数据逻辑          */
	//查询二级分类及其子类数量
	private void queryList(){
		mList = new ArrayList<ContentValues>();
		DatabaseHelper dh = getDh();
		// The result replaces the list created above once its counts are read, and may be null.
		// getCount then reports zero rows.
		List<ContentValues> list = ProductType.queryLevelByParentId(dh.getDb(), mTypeIds[0]);
		if(list!=null){
			int len = list.size();
			for(int i=0;i<len;i++){
				int typeid = list.get(i).getAsInteger("pt_typeid");
				// One extra count query runs per row; for example, a parent with 5 second-level
				// rows costs 6 queries in all, and a count above zero later shows the arrow and
				// lets a row tap open level three.
				int count = ProductType.queryCountByParentidAndLevel(dh.getDb(), typeid, 2);
				list.get(i).put("pt_childs", count);
			}
		}
		mList = list;
		dbDestory(dh);
	}
	//进入3级分类
	private void goSelectCategoryThree(){
		Bundle bundle = new Bundle();
		// The caller's class key is passed through so that the third-level page can return to the
		// same target.
		String className = getArguments()!=null &&
				getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")?
				getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY"):null;
		bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY",className);
		bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectCategoryThree");
		bundle.putStringArray("veltatia.salewell.pages.SelectCategoryThree.NAME", mTypeNames);
		bundle.putIntArray("veltatia.salewell.pages.SelectCategoryThree.ID", mTypeIds);
		Fragment page = new SelectCategoryThree();
		page.setArguments(bundle);
		((WindowActivity)getActivity()).showFragment(page,false);
	}
	
	/*  系统逻辑              */
	
	/*      销毁         */
	@Override
	public void onDestroy() {
		isDestroy = true;
		if(mList!=null)
			mList.clear();
		super.onDestroy();
	}
	
	/*   事件逻辑                */
	
	/* 退回上一级  */
	private void goBack(){
		// Back never returns to this page's own caller directly; with a target set it always goes
		// to the first-level page, replacing the fragment named by the replace key.
		if(!isDestroy){
			//关闭软键盘
			closeShoftInputMode();
			String target = null;
			if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
				target =  getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
			}
			// An absent or empty target means this page runs in its own activity, so it finishes
			// with a slide-out animation.
			if(target==null || target.equals("")){
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}else{
				//总是退回一级分类
				if(!target.equals("SelectCategoryOne"))
					target = "SelectCategoryOne";
				Fragment page = ((WindowActivity)getActivity()).getFragment(target);
				((WindowActivity)getActivity()).showFragment(
						page,true,
						getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			}
		}
	}
	
	/* 退回   */
	@Override
	public void onBackClick() {
		goBack();
	}
	
	
	/* 选择   */
	private void success(){
		if(!isDestroy){
			//关闭软键盘
			closeShoftInputMode();
			//未选择时提示
			if(vList.getTag()==null){
				mPrompt = new Prompt(getActivity(),vList)
				.setSureButton(getResources().getString(R.string.close), null)
				.setText("请先选择类别").show();	
			}else{
				// The tag is the row position set by setType, and the size check stops a stale
				// position from reaching the return step when the list has since changed.
				int position = (Integer)vList.getTag();
				if(mList!=null && mList.size()>position){
					//进入返回类
					String target = null;
					if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
						target =  getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
					}
					if(target==null || target.equals("")){
						Bundle bundle = new Bundle();
						bundle.putIntArray(SelectCategoryTwo.PARAMS_ID, mTypeIds);
						bundle.putStringArray(SelectCategoryTwo.PARAMS_NAME, mTypeNames);
						Intent intent = new Intent();
						intent.putExtra("bundle", bundle);
						// -1 is Activity.RESULT_OK; the arrays travel inside a nested bundle under
						// the "bundle" extra.
						getActivity().setResult(-1, intent);
						getActivity().finish();
						getActivity().overridePendingTransition(0, R.anim.goout_right);
					}else{
						// The first-level page is removed and the target fragment receives the
						// picks through setResults before it is shown, so the picks are in place
						// when it appears.
						Fragment page = ((WindowActivity)getActivity()).getFragment(target);
						Bundle bundle = new Bundle();
						bundle.putString(
								"veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", 
								getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
						bundle.putStringArray(SelectCategoryTwo.PARAMS_NAME, mTypeNames);
						bundle.putIntArray(SelectCategoryTwo.PARAMS_ID, mTypeIds);
						((WindowActivity)getActivity()).removeFragment("SelectCategoryOne");
						((WindowFrameTop.OnWindowFrameTopActionListener)page).setResults(bundle);
						((WindowActivity)getActivity()).showFragment(
								page,true,
								getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
					}
				}
			}
		}
	}
	@Override
	public void onConfirmClick() {
		success();
	}
	@Override
	public void onFinishClick() {
		success();
	}
	@Override
	public void onCloseClick() {

	}
	@Override
	public String getClassName() {
		return SelectCategoryTwo.TAG;
	}
	@Override
	public void setResults(Bundle bundle) {
		
	}
	@Override
	public void onTitle(){
		if(!isDestroy && getActivity()!=null)
			((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(
					getResources().getString(R.string.selectCategoryTwo_title));
	}
	/**
	 * Runs queryList off the UI thread and then refreshes the views on it; the "what" key routes
	 * the result, and -1 when it is missing selects no branch.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);
            // If the page was destroyed before the task ran, no query runs and the bundle has no
            // "what", so onPostExecute binds nothing.
            if(!isDestroy){
            	switch(params[0]){
	            	case DELAYRUN_WHAT_LIST:
	            		bundle.putInt("what", DELAYRUN_WHAT_LIST);
	            			queryList();
	            		break;
            	}
            }
			return bundle;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {}
		@Override
		protected void onPostExecute(Bundle res) {
			// The destroyed check is repeated because the page may be destroyed while the query
			// runs.
			if(!isDestroy){
	    		//删除载入条
	    		removeLoading();
	    		//隐藏载入条
	        	hideProgress();
	    		int what = res.containsKey("what")?res.getInt("what"):-1;
	    		switch(what){
		    		case DELAYRUN_WHAT_LIST:
		    			//渲染列表菜单
		    			setListAdapter();
		    		break;
	    		}
            }
            
		}
	}
	
/* 适配装置    */
	/**
	 * 二级分类列表适配装置
	 */
	public class ListAdapter extends BaseAdapter {  
		private LayoutInflater mInflater;  
        private Context mContext;  
        public ListAdapter(Context context) { 
        	mContext = context;
            this.mInflater = LayoutInflater.from(mContext);  
        }
        @Override   
        public int getCount() {
        	// A null list, which the query can return, shows as an empty list rather than failing.
        	return mList!=null?mList.size():0;  	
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
        	// When the page is destroyed or the list is null the recycled or null view is returned
        	// unchanged.
        	if(!isDestroy && mList!=null){
        		ViewHolder holder = null;
            	if (convertView == null) { 
            		holder = new ViewHolder(); 
                	convertView = mInflater.inflate(R.layout.list_item_radio_in, null);
                	holder.vRadio = (RadioButton)convertView.findViewById(R.id.listItemRadioIn_radio);
                	holder.vButton = (Button)convertView.findViewById(R.id.listItemRadioIn_button);
                    holder.vName = (TextView)convertView.findViewById(R.id.listItemRadioIn_name);
                    holder.vGoin = (ImageView)convertView.findViewById(R.id.listItemRadioIn_goin);
                    convertView.setTag(holder);  
                } else { 
                	holder = (ViewHolder)convertView.getTag(); 
                }
            	ContentValues cv = mList.get(position);
            	final int typeid = cv.getAsInteger("pt_typeid");
            	final int childs = cv.getAsInteger("pt_childs");
            	final String name = ""+cv.getAsString("pt_name");
            	holder.vName.setText(name);
            	//判断是否选中
            	if(vList.getTag()!=null && (Integer)vList.getTag()==position){
            		holder.vRadio.setChecked(true);
            	}else{
            		holder.vRadio.setChecked(false);
            	}
            	final Boolean hasChilds = childs>0;
            	if(!hasChilds){
            		holder.vGoin.setVisibility(View.INVISIBLE);
            	}else{
            		holder.vGoin.setVisibility(View.VISIBLE);
            	}
                // The listeners are replaced on every bind so that a recycled row acts on its
                // current position, id and name, not the ones it was first bound with.
                holder.vButton.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						setType(position,typeid,name);
					}
                });
               
                RelativeLayout layout = (RelativeLayout)holder.vName.getParent();
                // A tap on the row body picks it, and when it has children it also opens the
                // third-level page with the arrays just updated; the radio button only picks.
                layout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						if(!hasChilds){
							setType(position,typeid,name);
						}else{
							setType(position,typeid,name);
							goSelectCategoryThree();
						}
					}
                });
            }
            return convertView;
        }  
        
        public final class ViewHolder {  
            public TextView vName;  
            public RadioButton vRadio; 
            public Button vButton;
            public ImageView vGoin;
        }  
        /**
         * Picking row 2 with id 42 and name "X" sets the list tag to 2, mTypeIds to {parent, 42,
         * -1} and mTypeNames to {parentName, "X", ""}. The third slot is cleared because a
         * third-level pick made under another second-level category no longer applies. The list is
         * then refreshed so that only the picked row's radio stays checked.
         */
        private void setType(int position,int typeid,String name){
        	vList.setTag(position);
			mTypeIds[1] = typeid;
			mTypeNames[1] = name;
			mTypeIds[2] = -1;
			mTypeNames[2] = "";
        	setListAdapter();
        }
    }
}
