/*
 * Runs the point-of-sale screen, wiring an action bar, a shopping cart, a product wall, a material
 * wall and a sliding menu drawer around one shared SaleClass that holds the current sale. onCreate
 * builds the views and components, then queues three startup jobs: a background query of product
 * types that draws the product menu on the UI thread, a shift check after 500 ms that either opens
 * the shift window or connects the printer, and a delayed init after 1000 ms that inflates the
 * material wall. Callbacks from the sub-components feed into shoppingCarChange, which reads the
 * total on a worker thread and pushes it back to the action bar and cart on the UI thread. A
 * material-type menu and fragment are loaded on demand when the add-material button is pressed for
 * a selected cart line, and the button's tag holds that line's index. Every handler, thread and
 * posted runnable checks isDestroy, which destroy_2 sets before it releases shared state.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.Advertising;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.MultiDirectionSlidingDrawer;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.SaleClass;
import veltatia.salewell.pages.sql.MaterialType;
import veltatia.salewell.pages.sql.ProductType;
import veltatia.salewell.pages.sql.Shift;

/**
 * Acts as the listener for the drawer and for all four sub-components, so every user action on the
 * screen ends up in one of the callbacks at the end of this class.
 */
public class SaleCenter extends BasicActivity 
	implements 
		MultiDirectionSlidingDrawer.OnDrawerCloseListener,
		MultiDirectionSlidingDrawer.OnDrawerOpenListener,
		MultiDirectionSlidingDrawer.OnDrawerScrollListener,
		SaleCenterActionBar.SaleCenterActionBarListener,
		SaleCenterShoppingCar.SaleCenterShoppingCarListener,
		SaleCenterProductWall.SaleCenterProductWallListener,
		SaleCenterMaterialWall.SaleCenterMaterialWallListener{

	private final String TAG = "SaleCenter";
	/**
	 * Message codes for the mDelay handler; they are separate from the ThreadTask keys below, so
	 * the shared values 1 and 2 do not clash.
	 */
	private final int DELAYRUN_WHAT_INIT = 1;
	private static final int DELAYRUN_WHAT_DANGBAN=3;
	private final int DELAYRUN_WHAT_CONNECTPRINTER = 2;
	/**
	 * Keys passed to ThreadTask, which picks both its background work and its UI-thread follow-up
	 * by the same key.
	 */
	private static final int ASYNCTASK_KEY_QUERYMENU = 1;
	private static final int ASYNCTASK_KEY_QUERY_MATERIAL_MENU = 2;
	private static final int ASYNCTASK_KEY_ORDERID = 3;
	/**
	 * Only a prefix: setOrderidShare and getOrderidShare append the merchant id and store id, so
	 * each store keeps its own cached order number.
	 */
	public static final String SP_KEY_ORDERID = "veltatia.salewell.pages.SaleCenter.SP_KEY_ORDERID";
	
	private Button vBack;
	
	private LinearLayout mMenuList;
	private LinearLayout mPageList;
	private LinearLayout mMaterialMenuList;
	private LinearLayout mMaterialPageList;
	private SaleCenterMaterialTypeChangerListener mSaleCenterMaterialTypeChangerListener;
	
	/**
	 * Parallel arrays filled by setProductMenu: slot 0 is the "全部" entry with id 0, and each later
	 * slot holds a product type's name and id.
	 */
	private String[] mMenuName;
	private int[] mMenuIndex;
	/**
	 * Same layout as the product arrays, filled by setMaterialMenu from material types.
	 */
	private String[] mMaterialMenuName;
	private int[] mMaterialMenuIndex;
	private RelativeLayout vProductWallArea;
	private Fragment mSaleCenterMaterialWall;
	private Button vAddMaterial;
	private LinearLayout vMaterialWall;
	private SaleCenterProductTypeChangerListener mSaleCenterProductTypeChangerListener;
	private Button vCloseMaterialArea;
	private SaleClass mSaleClass;
	private SaleCenterActionBar mActionBar;
	private SaleCenterShoppingCar mShoppingCar;
	private MultiDirectionSlidingDrawer mDrawer;
	private RadioGroup vMenuRadioGroup;
	
	/**
	 * Each of the four handled items closes the drawer first and then opens Main with module 3 and
	 * a LeftMenuSales class name; any other checked id, including the sales item, does nothing.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			
			if(!isDestroy){
				
				switch (checkedId) {
				case R.id.LeftMenu_saleCenter_salesOrder://销售单
					
					if(mDrawer!=null){
						mDrawer.close();
					}
					goMain(3, LeftMenuSales.CLASS_SALESORDER);
					break;

				case R.id.LeftMenu_saleCenter_member://会员
					
					if(mDrawer!=null){
						mDrawer.close();
					}
					goMain(3, LeftMenuSales.CLASS_MEMBER);
					break;
					
				case R.id.LeftMenu_saleCenter_returns://退换货
					
					if(mDrawer!=null){
						mDrawer.close();
					}
					goMain(3, LeftMenuSales.CLASS_RETURNS);
					break;	
					
				case R.id.LeftMenu_shift://交班
					if(mDrawer!=null){
						mDrawer.close();
					}
					goMain(3, LeftMenuSales.CLASS_SHIFT);
					break;
					

				}
			}
		}
	};
	

	/**
	 * Creates the handler that setDelayMessage posts to; onCreate calls this before it queues its
	 * first delayed messages.
	 */
	private void initDelay() {
		mDelay = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (!isDestroy) {
					switch (msg.what) {
					case DELAYRUN_WHAT_INIT:
						delayInit();
						break;
					case DELAYRUN_WHAT_CONNECTPRINTER:
						if(mActionBar!=null){
							mActionBar.contentPrinter(UserAuth.getPrinterReset(),0);
							mActionBar.initSpeach();
						}
						break;
					case DELAYRUN_WHAT_DANGBAN:
						// When no shift is on, the shift window opens with request code 8, and
						// onActivityResult case 8 then schedules the printer connection; otherwise
						// the printer connects after 10 ms.
						if(UserAuth.getShiftState()!=Shift.VALUE_VALID_ON){
							onShift();
						}else{
							setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER, 10);
						}
						break;
					}
				}

			}

		};
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Order matters below: mSaleClass must exist before it is handed to the action bar and
		// cart, and mActionBar must exist before getOrderid, which writes the order number into
		// it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sale_center);
		isDestroy = false;
		setCanBack(false);
		//初始化延时器
		initDelay();
		// initView must run before the drawer listeners are set, because it is what assigns
		// mDrawer.
		initView();
		showView();
		setMustLogin(false);
		mSaleClass = new SaleClass(SaleCenter.this);
		mActionBar = new SaleCenterActionBar(SaleCenter.this,new ResultClass());
		mActionBar.setSaleCenterActionBarListener(this);
		mActionBar.setSaleClass(mSaleClass);
		mShoppingCar = new SaleCenterShoppingCar(SaleCenter.this);
		mShoppingCar.setSaleCenterShoppingCarListener(this);
		mShoppingCar.setSaleClass(mSaleClass);
		mDrawer.setOnDrawerCloseListener(this);
		mDrawer.setOnDrawerOpenListener(this);
		mDrawer.setOnDrawerScrollListener(this);
		
		// Until this delayed init runs, mMaterialMenuList stays null, so both showMaterial and the
		// add-material click do nothing.
		setDelayMessage(DELAYRUN_WHAT_INIT, 1000);
		
		// Fills the order number from the local generator; the network path under
		// ASYNCTASK_KEY_ORDERID is not started here.
		getOrderid();
		
		//查询并显示菜单
		new ThreadTask(ASYNCTASK_KEY_QUERYMENU,null);
		//检查当班状态
		setDelayMessage(DELAYRUN_WHAT_DANGBAN, 500);
		
	}
	
	/*
	 * 初始化控件
	 */
	private void initView() {
		
		vBack = (Button) findViewById(R.id.LeftMenu_saleCenter_back);
		mMenuList = (LinearLayout) findViewById(R.id.saleCenter_menu_list);
		vProductWallArea = (RelativeLayout) findViewById(R.id.saleCenter_productr_wall_area);
		mPageList = (LinearLayout) findViewById(R.id.saleCenter_page_on);
		vAddMaterial = (Button) findViewById(R.id.saleCenter_add_material);
		
		vMaterialWall = (LinearLayout) findViewById(R.id.saleCenter_materialWall_area);
		mDrawer = (MultiDirectionSlidingDrawer) findViewById(R.id.saleCenter_drawer);
		
		vMenuRadioGroup = (RadioGroup) findViewById(R.id.LeftMenu_saleCenter_radiogroup);
		if(vMenuRadioGroup!=null){
			vMenuRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
		}
		
		// Both buttons share Clicks, which tells them apart by view id.
		vBack.setOnClickListener(new Clicks());
		vAddMaterial.setOnClickListener(new Clicks());
		
		// With the button's tag still null, this falls into the style-changing branch of
		// setAddMaterialClickable: dark style, tag -1, not clickable, and hideMaterial runs, which
		// removes nothing yet because no fragment exists.
		setAddMaterialClickable(vAddMaterial, -1);
	}
	
	
	/**
	 * 生成订单号
	 */
	public void getOrderid() {
		
		// Sets the displayed order number; the +"" turns whatever Function.getOrderNo returns into
		// a String.
		logE(TAG,"onSetOrderid");
		
		String orderid = Function.getOrderNo()+"";
		mActionBar.setOrderid(orderid);
		
	}
	
	
	/**
	 * 添加耗材
	 */
	private void addMaterial(){
		
		//移除以前添加的所有耗材
		hideMaterial();
		// Called only from delayInit; hideMaterial first hides the wall and drops any fragment,
		// then the inflated layout is appended to vMaterialWall.
		RelativeLayout mMaterialWall = (RelativeLayout) LayoutInflater.from(SaleCenter.this).inflate(R.layout.sale_center_material_wall, null);
		vMaterialWall.addView(mMaterialWall);
	}
	
	/**
	 * 显示耗材选择界面
	 */
	private void showMaterial(){
		
		// mMaterialMenuList is set in delayInit, so before that point nothing is shown.
		if(mMaterialMenuList!=null){
			
			//显示耗材菜单
			showMaterialMenuList(0);
			setMaterialFragment();
			
			vMaterialWall.setVisibility(View.VISIBLE);
			vProductWallArea.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 隐藏耗材选择界面
	 */
	private void hideMaterial(){
		// Reverses showMaterial; because the fragment is removed, the next showMaterial creates a
		// fresh SaleCenterMaterialWall.
		logE(TAG,"hideMaterial");
		
		vMaterialWall.setVisibility(View.GONE);
		vProductWallArea.setVisibility(View.VISIBLE);
		removeMaterialFragment();
	}
	
	/**
	 * 稍微缓慢的初始化
	 */
	@SuppressWarnings("ResourceType")
	private void delayInit() {
		
		// The lookups below run after addMaterial has attached the inflated material wall to
		// vMaterialWall.
		addMaterial();
		
		mMaterialMenuList = (LinearLayout) findViewById(R.id.saleCenter_material_menu_list);
		mMaterialPageList = (LinearLayout) findViewById(R.id.saleCenter_materil_page_on);
		vCloseMaterialArea = (Button) findViewById(R.id.saleCenter_material_close);

		vCloseMaterialArea.setOnClickListener(new Clicks());
		
	}
	

	/**
	 * 加载耗材选择界面
	 */
	private synchronized void setMaterialFragment() {
		
		// Adds a fragment only when none is held; the field is set only after a commit, so if
		// commit throws IllegalStateException (as it does once the activity state has been saved)
		// the field stays null and the next showMaterial tries again.
		if(!isDestroy){
			
			if(mSaleCenterMaterialWall == null){
				
				Fragment frm = new SaleCenterMaterialWall();
				
				try{
					
					FragmentTransaction mFt = getFragmentManager().beginTransaction();
					mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					mFt.add(R.id.saleCente_materialWall, frm,"saleCente_materialWall");
					if(!mFt.isEmpty()){
						mFt.commit();
						mSaleCenterMaterialWall = frm;
					}
					
				}catch(java.lang.IllegalStateException e1){
					
					System.out.println("setMaterialFragment->IllegalStateException "+e1.getMessage());
					
					
				}
				
			}
		}
		
	}
	
	/**
	 * Mirror of setMaterialFragment: the field is cleared only after a successful commit, so a
	 * failed removal can be retried by the next hideMaterial.
	 */
	private void removeMaterialFragment(){
		
		if(!isDestroy){
			
			if(mSaleCenterMaterialWall != null){
			
				try{
					
					FragmentTransaction mFt = getFragmentManager().beginTransaction();
					mFt.remove(mSaleCenterMaterialWall);
					if(!mFt.isEmpty()){
						
						// commit returns a back-stack id, or a negative number when the
						// transaction was not added to the back stack, as here; it is only logged.
						int remove = mFt.commit();
						mSaleCenterMaterialWall = null;
				logE("SaleCenter", "removeMaterialFragment remove = "+remove);
						
					}
					
					
				}catch(java.lang.IllegalStateException e1){
					
					System.out.println("removeMaterialFragment->IllegalStateException "+e1.getMessage());
					
					
				}
				
				
			}
			
		}
		
	}
	
	/*
	 * 去图标主页
	 */
	private void goMain(int module,String className) {
		// Opens Main without finishing this activity; the class name extra is added only when one
		// is given.
		Intent mintent = new Intent(this,Main.class);
		mintent.putExtra("veltatia.salewell.pages.Main.module_key", module);
		if(className!=null){
			mintent.putExtra("veltatia.salewell.pages.Main.class_key", className);
		}
		startActivity(mintent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/*
	 * 显示界面
	 */
	private void showView() {
		
		//隐藏非法菜单按钮
		Bundle LoginInfo = UserAuth.getLoginInfo();
		// Bundle.getInt returns 0 when the key is missing, which hides the returns item. Bit 0x10
		// of the sales permission value decides visibility: 0x13 shows the item, 0x0F hides it.
		int STAFF = LoginInfo.getInt(Commission.MODULE_ID_SALES+"");
		RadioButton vMenuReturnsOrExchanges = (RadioButton) findViewById(R.id.LeftMenu_saleCenter_returns);
		if((STAFF&0x10)>0){
			vMenuReturnsOrExchanges.setVisibility(View.VISIBLE);
		}else{
			vMenuReturnsOrExchanges.setVisibility(View.GONE);
		}
	}

	/**
	 * 商品菜单
	 *
	 */
	@SuppressWarnings("ResourceType")
	public class ListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mMenuIndex!=null?mMenuIndex.length:0;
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
			ViewHolder holder=null;  
			
			if (convertView == null) {  
				holder = new ViewHolder();    
				convertView = mInflater.inflate(R.layout.sale_center_product_category, null);
				holder.vMenu = (Button) convertView.findViewById(R.id.saleCenter_productCategory_btn);
				convertView.setTag(holder);  
				
			}else {    
				
				holder = (ViewHolder)convertView.getTag();    
			}  
			
			// Rows are bound only after the menu arrays are loaded and the position is inside
			// mMenuIndex; otherwise the view is returned as inflated or as recycled.
			if(mMenuIndex!=null&&mMenuName!=null&&mMenuIndex.length>position&&mMenuName.length!=0){
				
				logE(TAG,"getView mMenuName = "+Arrays.toString(mMenuName));
				logE(TAG,"getView mMenuIndex = "+Arrays.toString(mMenuIndex));
				
				
				int index = 0;
				logE(TAG,"getView index = "+index);
				if(position==index){
					
					holder.vMenu.setBackgroundResource(getMemuDrawableId(index));
					holder.vMenu.setTextColor(getResources().getColor(R.color.sales_text_menu_on));
				}else{
					
					holder.vMenu.setBackgroundResource(R.drawable.sales_menu);
					holder.vMenu.setTextColor(getResources().getColor(R.color.sales_text_menu));
				}
				
				// mMenuName may be shorter than mMenuIndex, in which case the extra rows get empty
				// text.
				if(mMenuName.length>position){
					logE(TAG,"getView mMenuName[position] = "+mMenuName[position]);
					holder.vMenu.setText(mMenuName[position]+"");
				}else{
					
					holder.vMenu.setText("");
				}
				
				// A click only redraws the list, so the highlight stays on position 0.
				holder.vMenu.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						if(!isDestroy){
							
							if( getApplicationContext() != null ){
								
								notifyDataSetChanged();
							}
						}
					}
				});
				
			}
			
			
			return convertView;  
		}

		public final class ViewHolder{   

	
			public Button vMenu;   
			
		}
		
		
	}

	/**
	 * 获取商品类型图标
	 * @param index
	 */
	private int getMemuDrawableId(int index) {
		return R.drawable.sales_menu_on;
	}
	
	/**
	 * 商品类型改变监听
	 *
	 */
	public interface SaleCenterProductTypeChangerListener{
		
		/**
		 *  商品类型改变时触发此监听
		 * @param productTypeId
		 */
		public void onProductTypeChange(int productTypeId);
		
	}
	
	
	public void setSaleCenterProductTypeChangerListener (SaleCenterProductTypeChangerListener listener){
		
		this.mSaleCenterProductTypeChangerListener = listener;
	}
	
	/**
	 * 耗材类型改变监听
	 *
	 */
	public interface SaleCenterMaterialTypeChangerListener{
		
		/**
		 * 耗材类型改变时触发此监听
		 * @param materialTypeId
		 */
		public void onMaterialTypeChange(int materialTypeId);
		
	}
	
	/**
	 * 设置耗材类型改变监听
	 * @param listener
	 */
	public void setSaleCenterMaterialTypeChangerListener (SaleCenterMaterialTypeChangerListener listener){
		
		this.mSaleCenterMaterialTypeChangerListener = listener;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// A logged-in user whose local database no longer exists is logged out each time the
		// screen resumes.
		if(UserAuth.validLogin()&&!DatabaseHelper.dbExists()){
			
			UserAuth.loginOut(SaleCenter.this);
			
		}
		
		
	}
	
	/**
	 * 设置商品菜单
	 * @param productMenu
	 */
	private void setProductMenu(List<ContentValues> productMenu) {
		
		if(productMenu!=null&&productMenu.size()>0){
			
			int len = productMenu.size();
			mMenuName = new String[len+1];
			mMenuIndex = new int[len+1];
			
			//创建全部
			mMenuName[0] = "全部";
			mMenuIndex[0] = 0;
			for(int i=0;i<len;i++){
				
				ContentValues cv = productMenu.get(i);
				mMenuName[i+1] = cv.getAsString("pt_name");
				mMenuIndex[i+1] = cv.getAsInteger("pt_typeid");
				
			}
			
			
		}else{
			
			mMenuName = new String[1];
			mMenuIndex = new int[1];
			
			//创建全部
			mMenuName[0] = "全部";
			
		}

		
	}
	
	/**
	 * 设置耗材类型菜单
	 * @param materialMenu
	 */
	private void setMaterialMenu(List<ContentValues> materialMenu) {
		
		if(materialMenu!=null&&materialMenu.size()>0){
			
			int len = materialMenu.size();
			mMaterialMenuName = new String[len+1];
			mMaterialMenuIndex = new int[len+1];
			
			//创建全部
			mMaterialMenuName[0] = "全部";
			mMaterialMenuIndex[0] = 0;
			for(int i=0;i<len;i++){
				
				ContentValues cv = materialMenu.get(i);
				mMaterialMenuName[i+1] = cv.getAsString("mt_name");
				mMaterialMenuIndex[i+1] = cv.getAsInteger("mt_typeid");
				
			}
			
			
		}else{
			
			mMaterialMenuName = new String[1];
			mMaterialMenuIndex = new int[1];
			
			//创建全部
			mMaterialMenuName[0] = "全部";
			
			logE(TAG,"setMaterialMenu mMaterialMenuName = "+Arrays.toString(mMaterialMenuName));
			logE(TAG,"setMaterialMenu mMaterialMenuIndex = "+Arrays.toString(mMaterialMenuIndex));
			
		}

		
	}
	
	/**
	 * 查询商品菜单
	 */
	private void queryMenu() {
		
		// Runs on a ThreadTask worker; the database is released before the arrays are built, and
		// the rows are already copied into the arrays when the list is cleared.
		DatabaseHelper dh = getDh();
		List<ContentValues> productMenu = ProductType.querySuperLevel(dh.getDb());
		dbDestory(dh);
		setProductMenu(productMenu);
		productMenu.clear();
		
	}
	
	/**
	 * 查询耗材菜单
	 */
	private void queryMaterialMenu() {
		
		// Same flow as queryMenu, for material types.
		DatabaseHelper dh = getDh();
		List<ContentValues> materialMenu = MaterialType.querySuperLevel(dh.getDb());
		dbDestory(dh);
		setMaterialMenu(materialMenu);
		materialMenu.clear();
		
	}
	
		
	/**
	 * 显示 菜单列表
	 * @param on
	 */
	private void showMenuList(int on){
		
		
		
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout layout;
		
		for(int i=0;i<mMenuIndex.length;i++){
			
			int id = mMenuIndex[i];
			String name = mMenuName[i];
			
			
			layout = (LinearLayout) inflator.inflate(R.layout.sales_menu_list_item, null);
			Button menu = (Button) layout.getChildAt(0);
			
			if(on==i){
				
				menu.setBackgroundResource(getMemuDrawableId(i));

				menu.setTextColor(getResources().getColor(R.color.sales_text_menu_on));
			}else{
				
				menu.setBackgroundResource(R.drawable.sales_menu);
				menu.setTextColor(getResources().getColor(R.color.sales_text_menu));
			}
			
            menu.setTag(id);
            
            menu.setText(name+"");
            final int index = i;
            menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(!isDestroy){
						
						if(mMenuIndex!=null){
							
							closeShoftInputMode();
							// Passes the captured position rather than the type id; changeMenuOn
							// looks the id up again from mMenuIndex.
							changeMenuOn(index,mMenuIndex.length);
						}
					}
				}
            });
            
            mMenuList.addView(layout);
				
			
		}
		
		mMenuList.setTag(on);
		
	}
	
	/**
	 * Same construction as showMaterialMenuList's product counterpart; the add-material click
	 * clears mMaterialMenuList before requerying, so opening the panel again does not duplicate
	 * buttons.
	 */
	private void showMaterialMenuList(int on){
		
		LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		LinearLayout layout;
		
		for(int i=0;i<mMaterialMenuIndex.length;i++){
			
			int id = mMaterialMenuIndex[i];
			String name = mMaterialMenuName[i];
			
			layout = (LinearLayout) inflator.inflate(R.layout.sales_material_menu_list_item, null);
			Button menu = (Button) layout.getChildAt(0);
			
			if(on==i){
				
				menu.setBackgroundResource(getMemuDrawableId(i));

				menu.setTextColor(getResources().getColor(R.color.sales_text_menu_on));
			}else{
				
				menu.setBackgroundResource(R.drawable.sales_menu);
				menu.setTextColor(getResources().getColor(R.color.sales_text_menu));
			}
				
            menu.setTag(id);
            
            menu.setText(name+"");
            final int index = i;
            menu.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				
					if(!isDestroy){
						
						if(mMaterialMenuIndex!=null){
							
							closeShoftInputMode();
							changeMaterialMenuOn(index,mMaterialMenuIndex.length);
						}
					}
				}
            });
            
            mMaterialMenuList.addView(layout);
				
			
		}
		
		mMaterialMenuList.setTag(on);
	}
	
	/**
	 * 改变商品菜单
	 * @param index
	 * @param menuCount
	 */
	private void changeMenuOn(int index, int menuCount) {
		
		logE(TAG,"showMenuList index = "+index);
		logE(TAG,"showMenuList menuCount = "+menuCount);
		
		if( !isDestroy &&  mMenuList != null && mMenuList.getTag() != null && (Integer)mMenuList.getTag() != index && index <menuCount && mMenuList.getChildCount()>index){
			
			LinearLayout layout = (LinearLayout) mMenuList.getChildAt((Integer)mMenuList.getTag());
			
			((Button)layout.getChildAt(0)).setBackgroundResource(R.drawable.sales_menu);
			((Button)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu));
			
			layout = (LinearLayout) mMenuList.getChildAt(index);
			
			((Button)layout.getChildAt(0)).setBackgroundResource(getMemuDrawableId(index));
			((Button)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu_on));
			
			mMenuList.setTag(index);
			
			if(mSaleCenterProductTypeChangerListener != null && mMenuIndex !=null && mMenuIndex.length > index ){
				
				mSaleCenterProductTypeChangerListener.onProductTypeChange(mMenuIndex[index]);
				
			}
			
			
			
		}
		
		
	}
	
	/**
	 * 改变耗材类型菜单
	 * @param index
	 * @param menuCount
	 */
	private void changeMaterialMenuOn(int index, int menuCount) {
		
		if( !isDestroy &&  mMaterialMenuList != null && mMaterialMenuList.getTag() != null && (Integer)mMaterialMenuList.getTag() != index && index <menuCount && mMaterialMenuList.getChildCount()>index){
			
			LinearLayout layout = (LinearLayout) mMaterialMenuList.getChildAt((Integer)mMaterialMenuList.getTag());
			
			((Button)layout.getChildAt(0)).setBackgroundResource(R.drawable.sales_menu);
			((Button)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu));
			
			layout = (LinearLayout) mMaterialMenuList.getChildAt(index);
			
			((Button)layout.getChildAt(0)).setBackgroundResource(getMemuDrawableId(index));
			((Button)layout.getChildAt(0)).setTextColor(getResources().getColor(R.color.sales_text_menu_on));
			
			mMaterialMenuList.setTag(index);
			
			if(mSaleCenterMaterialTypeChangerListener != null && mMaterialMenuIndex !=null && mMaterialMenuIndex.length > index ){
				
				mSaleCenterMaterialTypeChangerListener.onMaterialTypeChange(mMaterialMenuIndex[index]);
				
			}
			
			
			
		}
	
	}
	
	/**
	 * 网络获取订单号
	 */
	private ResultClass getOrderidFromNetwork(){
		
		ResultClass rc = new ResultClass();
		rc.result = true;
		rc.mesg = "获取销售单号成功";
		
		String buyno = getOrderidShare();
		String date = Function.getDateTime(2,null);
		if(buyno != null && buyno.indexOf(date) == 0){
		
			rc.mesg = buyno;
			
		}else{
		
			String[] result = PageFunction.getOrderNo(getApplicationContext(),"");
			if (result != null) {
				logE(TAG,"getOrderidFromNetwork result = "+Arrays.toString(result));
				if (!isDestroy){
					
					if (Integer.valueOf(result[0]).intValue() != 1) {
						
						rc.result = false;
						rc.mesg = "获取销售单号失败(连接失败)";
					} else {
						Bundle http = JsonParser.parseHttpRes(result[1]);
						int state = http.getInt("state");
						if (state != 1) {
							rc.result = false;
							rc.mesg = http.getString("mesg");
							// An empty server message is replaced with a generic data-format error
							// so the user always sees some text.
							rc.mesg = rc.mesg.equals("") ? "获取销售单号失败,数据格式错误." : rc.mesg;
							
						} else {
							
							rc.mesg = http.getString("mesg");
							setOrderidShare(rc.mesg,false);
						}
					}
				}
			} else {
				rc.result = false;
				rc.mesg = "获取销售单号失败(数据解析异常)";
			}
		}
		return rc;
	}

	
	/**
	 * Opens the shift window in on-shift mode with request code 8, whose outcome is handled in
	 * onActivityResult.
	 */
	private void onShift(){
		
		Bundle args = new Bundle();
		args.putInt("veltatia.salewell.pages.Shifts.PARAMS_TYPE", Shift.VALUE_TYPE_ON);
	
		Intent intent = new Intent(SaleCenter.this, WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "Shifts");
		intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivityForResult(intent, 8);
		overridePendingTransition(R.anim.goin_right, 0);
		
	}
	
	/**
	 * 返回首页
	 */
	private void goIndex(){

		// Finishing here means onDestroy, and with it destroy_2, follows the return to Index.
		Intent mIntent = new Intent(SaleCenter.this,Index.class);
		startActivity(mIntent);
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		
	}
	/**
	 * 设置订单号
	 * @param isRemove 是否移除订单号
	 */
	public Boolean setOrderidShare(String buyno,Boolean isRemove){
		
		// Writes when isRemove is true or buyno is non-empty; otherwise nothing is stored and
		// false is returned. The key carries the merchant and store ids so that stores do not
		// share a cached number.
		if(isRemove||!buyno.equals("")){
		
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
			Bundle loginInfo = UserAuth.getLoginInfo();
			String key = SP_KEY_ORDERID+"_"+loginInfo.getInt("merchantid")+"_"+loginInfo.getInt("storeid");
			
			return sp.insert(key, buyno);
			
		}else{
			
			return false;
		}
		
	}	
	/**
	 * 获取订单号缓存
	 */
	public String getOrderidShare(){
		
		// Reads back the value under the same per-store key, or null if none is stored.
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getApplicationContext());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String key = SP_KEY_ORDERID+"_"+loginInfo.getInt("merchantid")+"_"+loginInfo.getInt("storeid");
			
		return sp.read(key, null);
	
	}
	
	private void shoppingCarChange(){
		
		if(!isDestroy){
			
			new Thread(){
				
				@Override
				public void run() {
					
					if(!isDestroy){
			
						// Copies the field into a local so that destroy_2 nulling mSaleClass
						// partway through cannot break the two reads.
						final SaleClass sale = mSaleClass;
						final double account = sale!=null?sale.getAccount(false,false):0;
						final ContentValues cv = sale!=null?sale.getShopping(0):null;
						final Boolean isCancelSale = (cv!=null&&cv.size()>0)?false:true;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								
								if(!isDestroy){
									
									if(mActionBar!=null){
										
										mActionBar.onAccountChange(account,isCancelSale);
									}
									if(mShoppingCar!=null){
										
										mShoppingCar.onAccountChange(account,isCancelSale);
									}
								}
							}
							
							
						});
					
						
						
					}
			
				}
				
				
			}.start();
			
		}
	}
	
	/**
	 * 显示分页
	 * @param index
	 * @param len
	 */
	private void showPageList(int index,int len){
		
		// Rebuilds the page dots from scratch; a len of 0 leaves no dots but still stores index in
		// the tag.
		mPageList.removeAllViews();
				
		for(int i=0 ; i < len ; i++ ){
			
			ImageView mItem = new ImageView(SaleCenter.this);
			
			if(i==index){
				mItem.setBackgroundResource(R.drawable.page_on);
			}else{
				mItem.setBackgroundResource(R.drawable.page_out);
			}
			
			mPageList.addView(mItem);

		}
		
		mPageList.setTag(index);
		
	}
		
	/**
	 * 显示耗材分页
	 * @param index
	 * @param len
	 */
	private void showMaterialPageList(int index,int len){
		
		mMaterialPageList.removeAllViews();
				
		for(int i=0 ; i < len ; i++ ){
			
			ImageView mItem = new ImageView(SaleCenter.this);
			
			if(i==index){
				mItem.setBackgroundResource(R.drawable.page_on);
			}else{
				mItem.setBackgroundResource(R.drawable.page_out);
			}
			
			mMaterialPageList.addView(mItem);

		}
		
		mMaterialPageList.setTag(index);
		
	}
	
	
	/**
	 * 改变分页按钮
	 * @param index
	 * @param pages
	 */
	private void changePageOn(int index,int pages){
			
		// A missing tag counts as page 0. Example: on 0, index 1, pages 3 moves the active dot
		// from child 0 to child 1; an index equal to the current page or outside 0..pages-1 is
		// ignored.
		int on = mPageList.getTag()!=null?(Integer) mPageList.getTag():0;
		if(on!=index&&index>=0&&index<pages){
		
			((ImageView)mPageList.getChildAt(on)).setBackgroundResource(R.drawable.page_out);
			((ImageView)mPageList.getChildAt(index)).setBackgroundResource(R.drawable.page_on);
			mPageList.setTag(index);
			
		}
		
	}

	/**
	 * 改变耗材分页按钮
	 * @param index
	 * @param pages
	 */
	private void changeMaterialPageOn(int index,int pages){
		
		// Same logic as changePageOn for the material page dots.
		int on = mMaterialPageList.getTag()!=null?(Integer) mMaterialPageList.getTag():0;
		if(on!=index&&index>=0&&index<pages){
		
			((ImageView)mMaterialPageList.getChildAt(on)).setBackgroundResource(R.drawable.page_out);
			((ImageView)mMaterialPageList.getChildAt(index)).setBackgroundResource(R.drawable.page_on);
			mMaterialPageList.setTag(index);
			
		}
		
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		
		int index;
		double amount;
		
		if(!isDestroy){
			
			// A result code of 0 (RESULT_CANCELED) or missing data is ignored for every request
			// code.
			if (resCode != 0){
				
				if (data != null){
					
					switch (reqCode) {
					case 6:
						//延时连接打印机
						if(mActionBar!=null){
							
							// Request 6 reconnects the printer through the action bar with an 800
							// ms delay.
							mActionBar.contentPrinter(UserAuth.getPrinterReset(),800);
						}
						
						break;
					case 8://交班
						
						Bundle args;
						if(data.hasExtra("bundle")){
							
							args = data.getBundleExtra("bundle");
						}else{
							
							args = new Bundle();
						}
						// Only an on-shift answer is handled: an explicit false result sends the
						// user back to Index, true shows the take-over button and connects the
						// printer after 800 ms, and a missing result key does nothing.
						if(args.containsKey("veltatia.salewell.pages.Shifts.PARAMS_TYPE")&&args.getInt("veltatia.salewell.pages.Shifts.PARAMS_TYPE")==Shift.VALUE_VALID_ON){
							
							if (args.containsKey("veltatia.salewell.pages.Shifts.PARAMS_RESULT")&&!args.getBoolean("veltatia.salewell.pages.Shifts.PARAMS_RESULT",false)) {
								//交班失败,返回首页
								
								goIndex();
								
							}else if(args.containsKey("veltatia.salewell.pages.Shifts.PARAMS_RESULT")&&args.getBoolean("veltatia.salewell.pages.Shifts.PARAMS_RESULT",false)){
								//交班成功，显示接班并连接打印机
								
						        Button vTakeOver=(Button) findViewById(R.id.TitleBar_tackover);
						        if(vTakeOver!=null){
						     	   vTakeOver.setVisibility(View.VISIBLE);
						        }
						        
						        //延时连接打印机
						        setDelayMessage(DELAYRUN_WHAT_CONNECTPRINTER,800);
							}
						}
						
						
						break;
					case 9:
						//芸卡支付返回
						if(mActionBar!=null){
							
							// Request 9 hands the returned extras to the action bar's pay-return
							// handler.
							mActionBar.onYeahkaPayReturn(data==null?null:data.getExtras());
							
						}
						
						break;
					case 7:
						//支付方式返回
						if(mSaleClass!=null){
							// Request 7, the payment method screen, makes the sale reload its
							// payment info.
							mSaleClass.setPayInfo();
						}
						break;
					case SaleCenterShoppingCar.REQUEST_INPUT_PRICE:
						//商品购物车输入单价返回
						if(mShoppingCar!=null){
							mShoppingCar.setPrice(data.getIntExtra(InputNumber.PARAMS_INDEX, -1), data.getDoubleExtra(InputNumber.PARAMS_NUMBER, 0));
							shoppingCarChange();
						}
						break;
					case SaleCenterShoppingCar.REQUEST_PENDING_ORDER:
						//取单返回
						if(mShoppingCar!=null){
							mShoppingCar.takeUpOrder(data.getBundleExtra("bundle"));
							shoppingCarChange();
						}
						break;
					case 14:
						//商品购物车输入数量返回
						
							if(mShoppingCar!=null){

								// Missing extras fall back to amount 0 and index -1 before the
								// amount is written into the line returned by getShopping(index).
								if(data.hasExtra("veltatia.salewell.pages.InputNumber.PARAMS_NUMBER")){
									amount=data.getDoubleExtra("veltatia.salewell.pages.InputNumber.PARAMS_NUMBER", 0);
								}else{
									amount=0;
								}
								if(data.hasExtra("veltatia.salewell.pages.InputNumber.PARAMS_INDEX")){
									index=data.getIntExtra("veltatia.salewell.pages.InputNumber.PARAMS_INDEX", -1);
								}else{
									index=-1;
								}
								
								if (mSaleClass != null && mShoppingCar != null) {
									ContentValues cv = mSaleClass.getShopping(index);
									if(cv!=null&&cv.size()>0){
										cv.put("pd_amount", amount);
									}
									
									shoppingCarChange();
								}
							}
						break;

					default:
						break;
					}
					
				}
				
			}
			
		}
		
	}
	
	/**
	 * Returns a new, independent ResultClass on each call.
	 */
	public ResultClass getResultClass() {
		return new ResultClass();
	}



	/**
	 * 清理数据
	 */
	private void destroy_2(){
		
		// Set first so that queued handler messages, running worker threads and posted UI
		// runnables all see the flag and skip their work.
		isDestroy = true;
		
		mMenuIndex = null;
		mMenuName = null;
		mMaterialMenuIndex = null;
		mMaterialMenuName = null;
		if(mActionBar!=null){
			
			// Only the action bar gets an explicit destroy call; the cart, the sale and the
			// listeners are just released.
			mActionBar.destroy();
			mActionBar = null;
		}
		if(mShoppingCar!=null){
			
			mShoppingCar = null;
		}
		if(mSaleClass!=null){
			
			mSaleClass = null;
		}
		if(mSaleCenterProductTypeChangerListener!=null){
			
			mSaleCenterProductTypeChangerListener = null;
		}
		if(mSaleCenterMaterialTypeChangerListener!=null){
			
			mSaleCenterMaterialTypeChangerListener = null;
		}
		
		
	}
	
	@Override
	protected void onDestroy() {
		
		// Cleanup runs before the superclass teardown so that the flag is already set when the
		// activity goes away.
		destroy_2();
		super.onDestroy();
		
	}

	
	/**
	 * 设置 添加耗材按钮状态信息
	 * @param button
	 * @param index
	 */
	protected void setAddMaterialClickable(Button button, int index){
		
		// The button's tag is the selected cart line, or -1 for none. Old and new both negative
		// only hides the material panel; both non-negative only updates the tag, because the style
		// is already the enabled one; any other change switches the colours, the tag and
		// clickability, and hides the panel when disabling. Example: tag -1 and index 2 turn the
		// button red and clickable with tag 2, then index 0 only sets tag 0, then -1 greys it out
		// and hides the panel.
		if(!(button.getTag()!=null&&(Integer)button.getTag()<0&&index < 0)){
			if((button.getTag()!=null&&(Integer)button.getTag()>=0&&index >= 0)){
				
				if((Integer)button.getTag()!=index){
				
					button.setTag(index);	
				}
			}else{
				
				if(index>=0){
					
					button.setTextColor(getResources().getColor(R.color.text_theme_light));
					button.setBackgroundResource(R.drawable.button_red_xml);
				}else{
					
					button.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
					button.setBackgroundResource(R.drawable.button_dark_background_xml);
				}
				
				button.setTag(index);
				button.setClickable(index>=0?true:false);
				if(!(index>=0)){
					
					hideMaterial();
				}
			}
		}else{
			
			hideMaterial();
		}
	}
/*------------------------------------------------滑动菜单监听-----------------------------------------*/
	
	@Override
	public void onDrawerClosed() {
		
		logE(TAG,"onDrawerClosed");
 
		// The drawer's handle view is cast to ImageView to swap in the expand icon.
		if(!isDestroy&&mDrawer != null){
			
			closeShoftInputMode();
			 
			((ImageView)mDrawer.getHandle()).setImageResource(R.drawable.sales_menu_expansion);  
		}
		
		
	}

	@Override
	public void onScrollStarted() {
		
	}

	@Override
	public void onScrollEnded() {
		
	}

	@SuppressWarnings("ResourceType")
	@Override
	public void onDrawerOpened() {
		
		
		logE(TAG,"onDrawerOpened");
		
		if(!isDestroy&&mDrawer!=null){
			
			closeShoftInputMode();
			((RadioButton)findViewById(R.id.LeftMenu_saleCenter_sales)).setChecked(true);
			((ImageView)mDrawer.getHandle()).setImageResource(R.drawable.sales_menu_collapse);  
		}
		
	}

	/*------------------------------------------------子模块监听-----------------------------------------*/
	
	@Override
	public void onSearchProduct(Boolean result,String mesg,String prodcode,String prodsn) {
		
		if(!isDestroy){
			
				closeShoftInputMode();
			
			// The totals are refreshed only when the product search succeeded.
			if(result){
				
				shoppingCarChange();
			}
			
			
		}
		
	}

	@Override
	public void onSearchMember(Boolean result,String mesg) {

		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			if(result){
				
				shoppingCarChange();
			}
			
		}
		
	}
	
	@Override
	public void onClickAccount(Boolean result, String mesg) {

		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			if(result){
				
			} 
			
		}
		
	}
	
	
	@Override
	public void onAccountFinish(Boolean result, String mesg) {
		
		logE(TAG,"onAccountFinish");

		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			// Only a successful checkout is forwarded to the cart.
			if(result){
				
				if(mShoppingCar!=null){
					
					mShoppingCar.onAccountFinish(result, mesg);
				}
			} 
			
		}
		
	}

	@Override
	public void onRemoveProduct(String prodcode, String prodsn) {
		
		logE(TAG,"onRemoveProduct");
		
		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			shoppingCarChange();
			// Removing a product resets the add-material button to its disabled state.
			setAddMaterialClickable(vAddMaterial, -1);
			
		}
		
	}

	@Override
	public void onRemoveMaterial(int groupIndex, int key,String code,String sn) {
		
		logE(TAG,"onRemoveMaterial");
		
		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			shoppingCarChange();
			
		}
		
	}

	@Override
	public void onSubProductAmount(String prodcode, String prodsn, double amount) {
		
		logE(TAG,"onSubProductAmount");
		
		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			shoppingCarChange();
			
		}
	}

	@Override
	public void onAddProductAmount(String prodcode, String prodsn, double amount) {
		
		logE(TAG,"onAddProductAmount");
		
		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			shoppingCarChange();
			
		}
	}

	@Override
	public void onSubMaterialAmount(int groupIndex, int key,String code,String sn, double amount) {
		
		logE(TAG,"onSubMaterialAmount");
		
		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			shoppingCarChange();
			
		}
	}

	@Override
	public void onAddMaterialAmount(int groupIndex, int key,String code,String sn, double amount) {
		
		logE(TAG,"onAddMaterialAmount");
		
		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			shoppingCarChange();
			
		}
	}
	
	@Override
	public void onCancelSale() {
		
		logE(TAG,"onCancelSale");

		if(!isDestroy){
			
			
			closeShoftInputMode();
			
			shoppingCarChange();
			setAddMaterialClickable(vAddMaterial, -1);
		} 
		
	}

	@Override
	public void onClickProduct(ContentValues cv) {
		
		if(!isDestroy){
			
			if(mSaleClass!=null){
				
				closeShoftInputMode();
				
				// After a successful add, the new product is taken as the last group: with 3
				// lines, index 2 is selected in the cart, becomes the add-material target, and the
				// cart scrolls to the bottom.
				Boolean putRs = mSaleClass.putShopping(cv);
				logE(TAG,"onClickProduct mSaleClass.getShopping() = "+mSaleClass.getShopping());
				if(putRs){
					
					
					
					if(mShoppingCar!=null){
						
						int groupIndex = mSaleClass.getShoppingCount()-1;
						mShoppingCar.setSelectedTag(groupIndex);
						setAddMaterialClickable(vAddMaterial, groupIndex);
						
						mShoppingCar.setScrollToBottom(true);
					} 
					
					shoppingCarChange();
				}
			}
			
		}
		
		
	}

	@Override
	public void onLoadProductFinish(int pages) {
		
		logE(TAG,"onLoadProductFinish");
		
		if(!isDestroy){

			closeShoftInputMode();
			
			// A new product load always restarts the page dots at page 0.
			showPageList(0,pages);
		}
		
		
	}

	@Override
	public void onPageChange(int on, int pages) {
		
		logE(TAG,"onPageChange");

		if(!isDestroy){
			
			closeShoftInputMode();
			
			changePageOn(on,pages);
		}
		
		
	}

	@Override
	public void onSelectedItemChange(int selected) {
		
		logE(TAG,"onSelectedItemChange");
		
		if(!isDestroy){

			closeShoftInputMode();
		
			// The cart's selected line decides whether materials can be added and to which line.
			setAddMaterialClickable(vAddMaterial, selected);
		}
		
		
	}
	
	
	@Override
	public void onClickMaterial(@SuppressWarnings("rawtypes") ContentValues cv) {
		
		if(!isDestroy){
			
			if(mSaleClass!=null){
				
				closeShoftInputMode();
				
				// The material is attached to the cart line stored in the add-material button's
				// tag; a missing tag gives -1, and the guard below drops any index outside the
				// current cart.
				int index = vAddMaterial.getTag()!=null?Integer.valueOf(vAddMaterial.getTag()+""):-1;
				logE(TAG,"onClickMaterial index = "+index);
				
				if(index>=0&&mSaleClass!=null&&mSaleClass.getShoppingCount()>index){
					
					Boolean putRs = mSaleClass.putMaterial(cv,index);
					@SuppressWarnings("rawtypes")
					SparseArray<LinkedHashMap<String, ContentValues>> sparseArray = mSaleClass.getMaterialData();
					@SuppressWarnings("rawtypes")
					List<Object> arrayList = new ArrayList<Object>();
					for(int i=0; i<sparseArray.size();i++){
						arrayList.add(sparseArray.valueAt(i));
					}
					logE(TAG,"onClickMaterial arrayList = "+arrayList);
					if(putRs){
							shoppingCarChange();
					}
					
				}
			}
			
			
			
		}
		
	}

	@Override
	public void onLoadMaterialFinish(int pages) {
		
		logE(TAG,"onLoadMaterialFinish");
		
		if(!isDestroy){
			
			closeShoftInputMode();
			
			showMaterialPageList(0,pages);
		}
		
	}

	@Override
	public void onMaterialPageChange(int on, int pages) {

		logE(TAG,"onMaterialPageChange");

		if(!isDestroy){
			
			closeShoftInputMode();
			
			changeMaterialPageOn(on,pages);
		}
		
	}
	
	/**
	 * 按钮点击监听
	 *
	 */
	private class Clicks implements View.OnClickListener{

		/**
		 * Every click first clears the loading indicator and the soft keyboard, then dispatches by
		 * view id.
		 */
		@Override
		public void onClick(View v) {
		
			if (!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				
				switch (v.getId()) {
				case R.id.LeftMenu_saleCenter_back://返回首页
					goIndex();
					break;
					
				
				case R.id.saleCenter_add_material://添加耗材
					
					// Runs only after delayInit has found the material menu and while the panel is
					// hidden; old type buttons are removed before the types are reloaded in the
					// background, and the UI phase then calls showMaterial.
					if(mMaterialMenuList!=null&&vMaterialWall!=null&&vMaterialWall.getVisibility()!=View.VISIBLE){
				
						if(mMaterialMenuList!=null){
							
							mMaterialMenuList.removeAllViews();
						}
						new ThreadTask(ASYNCTASK_KEY_QUERY_MATERIAL_MENU,null);
					}
					break;
					
				case R.id.saleCenter_material_close://收起耗材列表
					
					hideMaterial();
					
					break;
					
				case R.id.main_ad://广告
					Intent intent = new Intent();
					intent.setClass(getApplicationContext(), Advertising.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					overridePendingTransition(R.anim.goin_right, 0);
					break;
					
					
					
				}
			}
		}
		
		
	}

	
		
	/**
	 * 异步加载
	 *
	 */
	private class ThreadTask {

		/**
		 * Starts the worker from the constructor: the switch runs the background part for the
		 * given key, and runOnUiThread below runs the matching UI part. For the menu keys rc keeps
		 * its default result of true.
		 */
		public ThreadTask(final int what,Bundle args){
			
			if (!isDestroy)
			new Thread(new Runnable() {

				public void run() {
					
					if ( !isDestroy && getApplicationContext() != null ) {

						ResultClass rc = new ResultClass();
						rc.result = true;
						switch (what) {
						case ASYNCTASK_KEY_QUERYMENU://查询商品菜单
									
							queryMenu();
							break;
							
						case ASYNCTASK_KEY_QUERY_MATERIAL_MENU://查询耗材菜单
									
							queryMaterialMenu();
							break;
							
						case ASYNCTASK_KEY_ORDERID://生成订单号
							
							rc = getOrderidFromNetwork();
							rc.args = args;
							break;
							
						
						}
						
						runOnUiThread(what, rc);

					}
				}
			}).start();

		}

		/**
		 * 在后台异步加载完数据后，重新回到ui线程更新展示
		 */
		private void runOnUiThread(final int what, final ResultClass rc) {

			if (!isDestroy) {

				SaleCenter.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {

						if (!isDestroy && getApplication() != null) {

							removeLoading();
							
							switch (what) {
							case ASYNCTASK_KEY_QUERYMENU://查询商品菜单
								showMenuList(0);
								break;
							case ASYNCTASK_KEY_QUERY_MATERIAL_MENU:
								showMaterial();
								break;
							case ASYNCTASK_KEY_ORDERID:
								// On success the order number goes to the action bar; on failure a
								// modal prompt appears when args asks for show_result, and a tip
								// otherwise.
								if(rc.result){
									
									if(mActionBar!=null){
										
										mActionBar.setOrderid(rc.mesg);
									}
									
									if(rc.args != null && rc.args.containsKey("show_result")&&rc.args.getBoolean("go_account")){
										
									}
								}else{
									
									if(rc.args != null && rc.args.containsKey("show_result")&&rc.args.getBoolean("show_result")){
										
										
										mPrompt = new Prompt(SaleCenter.this, vBack)
										.setSureButton(getResources().getString(R.string.confirm), null)
										.setText(rc.mesg).show();
									}else{
										
										showTips(rc.mesg);
									}
								}
								break;
							
							
							
							}
							

						}

					}

					
				});

			}


		}
		
	}
	
	

}
