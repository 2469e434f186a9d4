/*
 * Shows the variant serial numbers of one product as a single-choice radio list and hands the
 * chosen one back to the caller. The arguments carry a product code, a serial and an attribute
 * JSON of the shape getAttrJson builds, where each serial maps to comma-joined attribute ids, rule
 * names and values. onActivityCreated checks the arguments and requests the list message. The
 * handler then calls initItems, which parses rows into mList on a worker thread and sets the
 * adapter on the UI thread. Tapping a row stores its index in the ListView's tag, and the confirm
 * and finish buttons read that index. The isDestroy flag is checked before each of these steps so
 * none of them run once the view is destroyed.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectProductAttr extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	
	public static final String TAG = "SelectProductAttr";
	
	public static final int PAGE_WIDTH = 615;//界面宽度

	/**
	 * These argument keys are also reused as the keys of the result Bundle built in goFinish.
	 */
	public static final String PARAMS_PRODCODE = "veltatia.salewell.pages.SelectProductAttr.PRODCODE";
	public static final String PARAMS_PRODSN = "veltatia.salewell.pages.SelectProductAttr.PRODSN";
	public static final String PARAMS_ATTR = "veltatia.salewell.pages.SelectProductAttr.ATTR";
	public static final String PARAMS_AMOUNT = "veltatia.salewell.pages.SelectProductAttr.AMOUNT";
	public static final String PARAMS_ISAMOUNT = "veltatia.salewell.pages.SelectProductAttr.ISAMOUNT";
	
	public static final int _RESULT_SCANNING_PRODCODE = 1;
	
	private static final int DELAYRUN_TIME_DEFAULT = 100;
	private static final int DELAYRUN_WHAT_LIST = 0;
	
	private ListView vList;
	private ListAdapter mAdater;
	

	/**
	 * Filled by newLines on a worker thread and read directly by ListAdapter. destroy clears it
	 * and sets it to null only when it is non-empty.
	 */
	private List<ContentValues> mList = new ArrayList<ContentValues>();
	

	/**
	* 初始化委托
	*/
	private void initDelay(){
		// Messages that arrive after isDestroy is set are ignored, and only DELAYRUN_WHAT_LIST
		// triggers any work.
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if(!isDestroy){
					switch (msg.what) {
					case DELAYRUN_WHAT_LIST:
						initItems();
						break;
					default:
						break;
					}
				}
			}
		};
	}

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, container, false);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	isDestroy=false;
    	// The code, serial and attribute keys must all be present and the attribute JSON must be
    	// non-empty. Otherwise the fragment leaves at once and never creates the handler or the
    	// list.
    	if(getArguments()==null||
    			!getArguments().containsKey(PARAMS_PRODCODE)||
    			!getArguments().containsKey(PARAMS_PRODSN)||
    			!getArguments().containsKey(PARAMS_ATTR)||
    			getArguments().getString(PARAMS_ATTR)==null||
    			getArguments().getString(PARAMS_ATTR).equals("")
    			){goBack();return;}
    	
    	initDelay();
    	initView();
    	
    	setDelayMessage(DELAYRUN_WHAT_LIST,DELAYRUN_TIME_DEFAULT);
    }

	private void initView(){
		vList=(ListView) getActivity().findViewById(R.id.list_list);
		onTitle();
	}
	
    
	/**
	* 设置适配器
	*/
	private void setListAdapter(){
		if(isDestroy)return;
		// The first call creates and attaches the adapter; later calls only refresh it, which is
		// how a new selection gets redrawn.
		if(mAdater==null){
			mAdater=new ListAdapter(getActivity());
			vList.setAdapter(mAdater);
		}else{
			mAdater.notifyDataSetChanged();
		}
	}



    @Override
    public void onResume() {
    	super.onResume();
    }
    
    
    /**
     * Builds the JSON that newLines parses, keyed by pd_prodsn. For example, a row with serial S1
     * gives {"S1":{"pb_attrkey":"...","pb_attrval":"...","pb_attrid":"..."}}. If two rows share a
     * serial, the later one replaces the earlier, because JSONObject.put overwrites. The method
     * returns null for a null or empty list, or if a JSONException is caught.
     */
    public static String  getAttrJson( List<ContentValues> products){
    	
    	if(products!=null){
    		int size=products.size();
    		try{
    		if(products!=null && size>0){
    			JSONObject jsonObj = new JSONObject();
    				for(int i=0;i<products.size();i++){
    					String sn=products.get(i).getAsString("pd_prodsn");
    					//属性名称或使用编号
    					String  t1=products.get(i).getAsString("pb_attrid1");
    					String  t2=products.get(i).getAsString("pb_attrid2");
    					String  t3=products.get(i).getAsString("pb_attrid3");
    					String  t4=products.get(i).getAsString("pb_attrid4");
    					String  t5=products.get(i).getAsString("pb_attrid5");
    					String  t6=products.get(i).getAsString("pb_attrid6");
    					// String concatenation turns a missing column into the text "null", so
    					// attrid1 "1" with the others absent gives "1,null,null,null,null,null".
    					String attrids=t1+","+t2+","+t3+","+t4+","+t5+","+t6;
    					//属性规则
    					String  k1=products.get(i).getAsString("pb_attrkey1");
    					String  k2=products.get(i).getAsString("pb_attrkey2");
    					String  k3=products.get(i).getAsString("pb_attrkey3");
    					String  k4=products.get(i).getAsString("pb_attrkey4");
    					String  k5=products.get(i).getAsString("pb_attrkey5");
    					String  k6=products.get(i).getAsString("pb_attrkey6");
    					String attrkeys=k1+","+k2+","+k3+","+k4+","+k5+","+k6;
    					//属性值
    					String  v1=products.get(i).getAsString("pb_attrval1");
    					String  v2=products.get(i).getAsString("pb_attrval2");
    					String  v3=products.get(i).getAsString("pb_attrval3");
    					String  v4=products.get(i).getAsString("pb_attrval4");
    					String  v5=products.get(i).getAsString("pb_attrval5");
    					String  v6=products.get(i).getAsString("pb_attrval6");
    					String attrvals=v1+","+v2+","+v3+","+v4+","+v5+","+v6;
    					
    				 JSONObject  itemObj =new   JSONObject();
    					itemObj.put("pb_attrkey", attrkeys);
    					itemObj.put("pb_attrval", attrvals);
    					itemObj.put("pb_attrid", attrids);
    					jsonObj.put(sn, itemObj);
    				}
    				return jsonObj.toString();
    		}
    		}catch(JSONException e)
    		{
    		    e.printStackTrace();
    		}
    	}
    	return null;
    }

   /**
    * 初始化列表
    */
    private void initItems(){
    	if(isDestroy)return;
    	// Parsing runs off the UI thread. isDestroy is checked again before and inside the
    	// UI-thread callback because the fragment may be destroyed while newLines is running.
    	new Thread(new Runnable() {
			@Override
			public void run() {
				newLines();
				if(!isDestroy){
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							if(!isDestroy)setListAdapter();
						}
					});
				}
			}
		}).start();
    }
    
   
   /**
    * 创建表单
    */
    private void newLines(){
    	// Turns each serial into one row whose label pairs rule j with value j. For example,
    	// pb_attrkey "Color,Size" and pb_attrval "Red,M" give "Color：Red  Size：M". Rows are
    	// appended to mList without clearing it. If getString throws because a field is missing,
    	// the loop stops, but rows already added stay in the list.
    	try {
			//商品货号
			String prodcode =getArguments().getString(PARAMS_PRODCODE);
			List<ContentValues> list=mList;
			JSONObject jsonObj = new JSONObject((getArguments().getString(PARAMS_ATTR)));
			
			Iterator  ims =  jsonObj.keys();
			JSONObject jsonItem;
				while(ims.hasNext()){
					String sn=ims.next().toString();
					// An empty-string key is skipped and produces no row.
					if(!sn.equals("")){
						 jsonItem=jsonObj.getJSONObject(sn);
						String ruleName =jsonItem.getString("pb_attrkey");//属性规则
						String   attrName=jsonItem.getString("pb_attrval");//属性名称或使用编号
						String   postion =jsonItem.getString("pb_attrid");//属性的位置
					
						
						String []  rNames=null;//属性规则
							if(ruleName!=null)
								rNames=ruleName.split("\\,");
							else
								rNames=new String[]{};
						String [] aNames=null;//属性名称或使用编号
							if(attrName!=null)
								aNames=attrName.split("\\,");
							else
								aNames=new String[]{};
						String[] attrPos=null;//属性位置
						if(postion!=null){
							// String.split drops trailing empty strings, so "a,b,," yields only
							// two entries. That is why the arrays can be shorter than six.
							attrPos=postion.split("\\,");
						}else{
							attrPos=new String[]{};
						}
						
						
						// The array is sized to the longer of the position and rule arrays, so
						// every rule index fits. Any slot that never gets a non-empty rule stays
						// null.
						String attr[]=new String[Math.max(attrPos.length,rNames.length)];
						for(int j=0;rNames!=null&&j<rNames.length;j++){
							String ti=rNames.length>j?rNames[j]:"";
							// When there are fewer values than rules, the missing value is shown
							// as empty, for example "Size：".
							String val= aNames.length>j?aNames[j]:"";
						
							if(ti!=null&&!ti.equals("")){
							attr[j]=ti+"："+val;
							}
						}
						
						
						String	attrStr="";
							for(int m=0;m<attr.length;m++){
								if(attr[m]!=null){
								// Only non-null pairs are joined, with two spaces between them. If
								// nothing is joined, the label falls back to "--".
								attrStr+=(attrStr.length()==0?"":"  ")+(attr[m]==null?"":attr[m]);
								}
							}
						if(attrStr.length()==0)attrStr="--";
						ContentValues cv=new ContentValues();
						cv.put("pb_attrkey", attrStr);//商品规格信息
						cv.put("pd_prodsn", sn);//商品序列号
						cv.put("pd_prodcode", prodcode);//商品条码
						list.add(cv);
					}
				}
    	}catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
   /**
    * 释放资源
    */
    private void destroy(){
    	// Setting isDestroy here makes the pending handler message, the worker thread, row clicks
    	// and the button callbacks all return without acting.
    	if(mPrompt!=null)mPrompt.dismiss();
    	if(mToast!=null)mToast.cancel();
    	removeLoading();
    	isDestroy=true;
    	
    	mDelay=null;
    	
    	if(mList!=null && mList.size()>0){
    		mList.clear();
    		mList=null;
    	}
  
    }
    
    @Override
    public void onDestroyView() {
    	destroy();
    	super.onDestroyView();
    	System.gc();
    }

	


    /**
     * 返回
     */
    private void  goBack(){
    	// With no target class in the arguments, the hosting activity is finished with a slide-out
    	// animation. Otherwise WindowActivity switches back to the named fragment, using the
    	// stored replace key.
    	if(isDestroy)return; 
		closeShoftInputMode();
    	String cls=null;
    	if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
    		cls=getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
    	}
    	
    	if(cls==null || cls.equals("")){
    		getActivity().finish();
        	getActivity().overridePendingTransition(0, R.anim.goout_right);
    	}else{
    		Fragment fragment = ((WindowActivity)getActivity()).getFragment(cls);
    		((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
    	}
    }
    
  
    /**
     * 完成
     */
    private void goFinish(){
    	if(isDestroy)return;
    	closeShoftInputMode();
    	Bundle bndle;
    	
    	//是否选择了商品
    	if(vList.getTag()==null ){
    		mPrompt = new Prompt(getActivity(), vList).setSureButton(getResources().getString(R.string.confirm), null)
           		 .setText("请先选择商品").show();

        	return;
    	}
    	
    	int index=(Integer)vList.getTag();
    		// If the index no longer fits mList, for example after the list was cleared, the
    		// method returns without any message.
    		if(mList==null||mList.size()<=index)return;
    	bndle=new Bundle();
    	bndle.putString(PARAMS_PRODCODE, mList.get(index).getAsString("pd_prodcode"));
    	bndle.putString(PARAMS_PRODSN, mList.get(index).getAsString("pd_prodsn"));
    	// The attribute entry is returned empty. The amount fields are copied only when the caller
    	// supplied them.
    	bndle.putString(PARAMS_ATTR, "");
    	
    	if(getArguments()!=null && getArguments().containsKey(PARAMS_AMOUNT)){
    		bndle.putDouble(PARAMS_AMOUNT, getArguments().getDouble(PARAMS_AMOUNT));
    	}
    	if(getArguments()!=null && getArguments().containsKey(PARAMS_ISAMOUNT)){
    		bndle.putBoolean(PARAMS_ISAMOUNT, getArguments().getBoolean(PARAMS_ISAMOUNT));
    	}
    	
    		String cls=null;
    	if(getArguments()!=null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
    		cls=getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
    	}
    	
    	// With no target class, the Bundle goes back under the Intent extra "bundle" with
    	// RESULT_OK. Otherwise it is given to the target fragment's setResults, so that fragment
    	// must implement OnWindowFrameTopActionListener.
    	if(cls==null || cls.equals("")){
    		Intent i=new Intent();
    		i.putExtra("bundle", bndle);
    		getActivity().setResult(Activity.RESULT_OK, i);
    		getActivity().finish();
        	getActivity().overridePendingTransition(0, R.anim.goout_right);
    	}else{
    		Fragment fragment = ((WindowActivity)getActivity()).getFragment(cls);
    		bndle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
    		((WindowFrameTop.OnWindowFrameTopActionListener)fragment).setResults(bndle);
    		((WindowActivity)getActivity()).showFragment(fragment, true, getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
    	}
    }
    
    
    /*Start WindowFrameTop.OnWindowFrameTopActionListener UI-Button */
	public void onBackClick() {
		if(isDestroy)return;
		goBack();
	}

	public void onConfirmClick() {
		if(isDestroy)return;
		goFinish();
	}

	public void onCloseClick() {
		

	}

	public void onTitle() {
		if(isDestroy)return;
        ((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectProductAttr_title));
        
	}

	public void onFinishClick() {
		if(isDestroy)return;
		goFinish();
	}
    
    /*End WindowFrameTop.OnWindowFrameTopActionListener*/
	
	@Override
	public void setResults(Bundle bundle) {

	}

	@Override
	public String getClassName() {
		return TAG;
	}


	/**
	 * ListAdapter
	 */
	public class ListAdapter extends BaseAdapter{
		/**
		 * The adapter reads the outer mList directly. getItem returns null and getItemId returns
		 * 0, so rows are identified only by their position.
		 */
		private Context mContext;
		private LayoutInflater mInflater;
		

		public ListAdapter(Context context) {
			mContext=context;
			mInflater=LayoutInflater.from(mContext);
		}
		

		@Override
		public int getCount() {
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
		public View getView(final int position, View view, ViewGroup parent) {
			// After destruction the recycled view is returned unchanged, and it may be null.
			if(isDestroy)return view;
			if(mList==null)return view;
			ViewHolder holder;
			// The holder caches the radio and name views so that recycled rows skip findViewById.
			if (view == null) {
				holder = new ViewHolder();
				view =(View) mInflater.inflate(R.layout.list_item_radio, null);
				holder.vRadio=(RadioButton) view.findViewById(R.id.listItemRadio_radio);
				holder.vName=(TextView) view.findViewById(R.id.listItemRadio_name);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			
			ContentValues cv=mList.get(position);
			// newLines always sets pb_attrkey; the leading "" only guards against null by turning
			// it into the text "null".
			String attrs=""+cv.getAsString("pb_attrkey");
			
			holder.vName.setText(attrs);
			
			// The checked state is recomputed from the list tag on every bind, so a recycled row
			// never keeps a stale check.
			if(vList.getTag()!=null && ((Integer)vList.getTag())==position)
				holder.vRadio.setChecked(true);
			else
				holder.vRadio.setChecked(false);
			
			// The listener is attached to the name's parent layout so the whole row is clickable.
			// It is re-attached on each bind so it captures the current position.
			LinearLayout layout=(LinearLayout) holder.vName.getParent();
			/***************点击事件，选中那一行*****************/
			layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vList.setTag(position);
					// Refreshing redraws every visible row, which unchecks the previously selected
					// radio.
					setListAdapter();
				}
			});
			
			return view;
		}
		
		public final class ViewHolder {  
			public TextView vName;  
			public RadioButton vRadio;  
		}
		
	}
}
