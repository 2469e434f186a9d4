/*
 * A fragment screen for adding one product to a purchase or editing one already added: the user
 * finds a product by code (typed, auto-search or scanned) or by name, a background ThreadTask
 * reads the matching product rows from the local database, and the UI thread then opens
 * SelectProductAttr when several rows match, fills the form through getProductDetailFinish when
 * one does, or offers to create a new product when none does. Sub-screens for supplier, warehouse,
 * product filter, new product and attribute choice are opened through WindowActivity.showFragment,
 * and their answers arrive in setResults, which branches on the CLASS_REPLACE_KEY value each
 * opener set. On finish the chosen row, the PurFixPrice inputs, the supplier and the location are
 * written into the static Purchase.PRODUCT_MAP under the MD5 of pd_prodsn, and the activity ends
 * with RESULT_OK. mTaskSeq and mQueryLock let only the latest lookup run and deliver results, and
 * isDestroy is checked before callbacks touch the views.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.pages.lib.AutoSearchProduct;
import veltatia.salewell.pages.lib.AutoSearchProductName;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.PurFixPrice;
import veltatia.salewell.pages.sql.CheapType;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductDetailJoinProductBaseInfo;
import veltatia.salewell.zxing.CaptureActivity;

/**
 * Registered as listener on the window top bar and on both auto-search helpers, whose events
 * arrive in the on... methods further down.
 */
public class PurchaseNew extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener, AutoSearchProduct.OnAutoSearchProductListener, AutoSearchProductName.OnAutoSearchProductNameListener {
	
	private static final String TAG = "PurchaseNew";
	/**
	 * The code key looks up by the "prodcode" and optional "prodsn" in the task's args; the name
	 * key ignores args and reads the current text of mASPN.
	 */
	final static int ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_CODE = 0;
	final static int ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME = 1;
	public final static int PAGE_WIDTH = 615;//windows width
	/**
	 * When this argument equals VALUE_ACTION_EDIT the screen opens in edit mode, which also needs
	 * PARAMETER_PRODCODE and PARAMETER_PRODSN; PARAMETER_PRODNAME is optional.
	 */
	public final static String PARAMETER_ACTION = "veltatia.salewell.pages.PurchaseNew.PARAMETER_ACTION";
	public final static String PARAMETER_PRODCODE = "veltatia.salewell.pages.PurchaseNew.PARAMETER_PRODCODE";
	public final static String PARAMETER_PRODSN = "veltatia.salewell.pages.PurchaseNew.PARAMETER_PRODSN";
	public final static String PARAMETER_PRODNAME = "veltatia.salewell.pages.PurchaseNew.PARAMETER_PRODNAME";
	public final static String VALUE_ACTION_EDIT = "EDIT";
	/**
	 * Set to true inside the result bundle that onFinishClick puts under the "bundle" extra.
	 */
	public final static String PARAMS_FINISH = "veltatia.salewell.pages.PurchaseNew.FINISH";
	/**
	 * Request codes checked in onActivityResult; the scanner code is the one passed to
	 * startActivityForResult in Clicks.
	 */
	public final static int _RESULT_SCANNER = 1;
	private final int REULTNAME = 2;
	private final int NAME_RESULT = 3;
	
	private EditText vProdcode,vProdname,vSupplier,vLocation;
	private Button vProdscanning;//scanning
	private Button vProdsearch;//search
	private LinearLayout vProductLoading;//configuration factors
	/**
	 * Unit id to unit name, loaded by queryUnit only while null or empty and then reused by
	 * putInUnitName for every later lookup.
	 */
	private LinkedHashMap<Integer,String> mUnit;
	/**
	 * Rows of the latest lookup; one code can yield several rows that differ by pd_prodsn.
	 */
	private List<ContentValues> mProducts;
	private PurchaseProductLoading mProductLoading;
	/**
	 * The row currently shown; set to the first row of a lookup or by filterDetail, and left as it
	 * was when a lookup finds nothing.
	 */
	private ContentValues mDetail;
	/**
	 * Raised by every ThreadTask; a task runs its query and applies its result only while its own
	 * number still equals this, so an older lookup cannot overwrite a newer one.
	 */
	private volatile int mTaskSeq = 0;
	/**
	 * Held by each background query, so two threads never write mProducts, mDetail or mUnit at the
	 * same time.
	 */
	private final Object mQueryLock = new Object();
	private AutoSearchProduct mASP;
	private AutoSearchProductName mASPN;
	private PurFixPrice fixPrice;//price package
	private LinearLayout vProductPriceMsg;
	
	private boolean isUpdata = false;//true:updata false:add new

	
	/**
	 * Builds mDelay; each message whose what is a task key starts that lookup with the product
	 * code and prodsn from the fragment arguments, which must be set.
	 */
	private void initDelay(){
		mDelay = new Handler(){
			public void handleMessage(Message msg) {
				if(isDestroy==false){
					String prodcode = "";
					String prodsn = "";
					if(getArguments().containsKey(PurchaseNew.PARAMETER_PRODCODE)){
						prodcode = getArguments().getString(PurchaseNew.PARAMETER_PRODCODE);
					}
					if(getArguments().containsKey(PurchaseNew.PARAMETER_PRODSN)){
						prodsn = getArguments().getString(PurchaseNew.PARAMETER_PRODSN);
					}
					// Both arguments must be non-empty, otherwise the message is dropped.
					if(prodcode.equals("") || prodsn.equals("")){
						return;
					}
					Bundle args = new Bundle();
					args.putString("prodcode", prodcode);
					args.putString("prodsn", prodsn);
					switch(msg.what){
						case ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_CODE:
							new ThreadTask(ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_CODE,args);
							break;
						case ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME:
							new ThreadTask(ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME,args);
							break;
					}
				}
			}
		};
	}
	
	public PurchaseNew(){
		super();
		isUpdata = false;//true:updata false:add new
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.purchase_new, container,false);
	}
	
	/**
	 * Arguments are read before initView because isUpdata chooses which controls are shown;
	 * initAuto must run before the edit-mode fill and the focus listener, both of which use mASP
	 * or mASPN.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		String aProdname = null;
		if(getArguments()!=null){
			if(getArguments().containsKey(PurchaseNew.PARAMETER_ACTION)){
				// Any action value other than EDIT leaves the screen in add mode.
				isUpdata = getArguments().getString(PurchaseNew.PARAMETER_ACTION).equals(PurchaseNew.VALUE_ACTION_EDIT);
				if(getArguments().containsKey(PurchaseNew.PARAMETER_PRODCODE)==false || getArguments().containsKey(PurchaseNew.PARAMETER_PRODSN)==false ){
					// goBack finishes the activity, but this method carries on to build the views.
					goBack();
				}
				if(getArguments().containsKey(PurchaseNew.PARAMETER_PRODNAME)){
					aProdname = getArguments().getString(PurchaseNew.PARAMETER_PRODNAME);
				}
			}
		}
		initDelay();
		initView();
		initAuto();
		// In edit mode the name is filled and the exact row is looked up by code and prodsn, so
		// the saved entry is the one reloaded.
		if(isUpdata && aProdname!=null){
			mASPN.setTextNoWather(aProdname, false);
			getProductByProdcode(getArguments().getString(PurchaseNew.PARAMETER_PRODCODE),getArguments().getString(PurchaseNew.PARAMETER_PRODSN));
		}
		prodcodeFocusChange();
	}
	
	
	//----------------INIT--------------------
	//INIT UI
	protected void initView(){
		vProdcode = (EditText)getActivity().findViewById(R.id.purchaseNew_prodcode);
		vProdname = (EditText)getActivity().findViewById(R.id.purchaseNew_prodname);
		vSupplier = (EditText)getActivity().findViewById(R.id.purchaseNew_supplier);
		vLocation = (EditText)getActivity().findViewById(R.id.purchaseNew_warehouse);
		vProdscanning = (Button)getActivity().findViewById(R.id.purchaseNew_scanner);
		vProdsearch = (Button)getActivity().findViewById(R.id.purchaseNew_prodname_select);
		vProductLoading =  (LinearLayout)getActivity().findViewById(R.id.purchaseNew_setting);
		if(isUpdata==false){
			((RelativeLayout)getActivity().findViewById(R.id.purchaseNew_barcode)).setVisibility(View.VISIBLE);
			vProdsearch.setVisibility(View.VISIBLE);
			vProdname.setFocusable(true);
			vProdname.setBackgroundResource(R.drawable.input_bg_corner);
			((TextView)getActivity().findViewById(R.id.purchaseNew_prodname_xh)).setVisibility(View.VISIBLE);
		}else{
			((RelativeLayout)getActivity().findViewById(R.id.purchaseNew_barcode)).setVisibility(View.GONE);
			vProdsearch.setVisibility(View.GONE);
			vProdname.setFocusable(false);
			vProdname.setBackgroundColor(getResources().getColor(R.color.bgcolor_windowbg));
			((TextView)getActivity().findViewById(R.id.purchaseNew_prodname_xh)).setVisibility(View.INVISIBLE);
		}
		vProdname.setPadding(0, 0, 10, 0);
		// New entries start at warehouse key 2, which hides the in-store tip that setLocation
		// shows only for key 1.
		setLocation(2);
		vProdscanning.setOnClickListener(new Clicks());
		vProdsearch.setOnClickListener(new Clicks());
		vSupplier.setOnClickListener(new Clicks());
		vLocation.setOnClickListener(new Clicks());
		vProdcode.setFocusable(true);
		vProdcode.setFocusableInTouchMode(true);
		vProdcode.requestFocus();
		// fixPrice must exist before any lookup result arrives, since getProductDetailFinish and
		// onFinishClick both read and write through it.
		fixPrice = new PurFixPrice(getActivity());
		vProductPriceMsg = (LinearLayout)getActivity().findViewById(R.id.purchaseNew_price);
		vProductPriceMsg.addView(fixPrice.getLayout());
		fixPrice.setSystemDate();
	}
	
	/**
	 * The key is kept in the field's tag because onFinishClick stores that tag, not the shown
	 * name, as "location".
	 */
	private void setLocation(int key){
		if(key==1){
			((TextView)getActivity().findViewById(R.id.purchaseNew_instore_tips)).setVisibility(View.VISIBLE);
		}else{
			((TextView)getActivity().findViewById(R.id.purchaseNew_instore_tips)).setVisibility(View.GONE);
		}
		vLocation.setText(SelectWarehouse.getWareHouseName(key));
		vLocation.setTag(key);
	}
	
	private void setSupplier(String Supplier){
		vSupplier.setText(Supplier);
	}
	
	/**
	 * Returns the trimmed supplier text, or "" when it is blank; for example "  abc " gives "abc".
	 */
	public String getSupplier(){
		return vSupplier.getText().toString().trim().length()>0?vSupplier.getText().toString().trim():"";
	}
	
	//INIT auto search
	private void initAuto(){
		mASP = new AutoSearchProduct(getActivity(),vProdcode);
		mASP.setListener(this);
		mASPN = new AutoSearchProductName(getActivity(),vProdname,vProdsearch);
		mASPN.setListener(this);
	}
	
	//prodcode focus
	private void prodcodeFocusChange(){
		vProdcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus && v.getTag()!=null){
					if(!mASP.getText().equals((String)v.getTag())){
						mASP.setTextNoWather((String)v.getTag(),false);
					}
				}
			}
		});
	}

	
	//----------------custom method--------------------
	private void getProductDetailFinish(){
		if(isDestroy==false && mDetail!=null && mDetail.size()>0){
			// Same key scheme as onFinishClick, so a product finished earlier is found here.
			String mapKey = MD5.md5(mDetail.getAsString("pd_prodsn"));
			if(Purchase.PRODUCT_MAP!=null && Purchase.PRODUCT_MAP.containsKey(mapKey)){
				ContentValues contentValues = Purchase.PRODUCT_MAP.get(mapKey);
				fixPrice.setViewValuesFromPRODUCT_MAP(contentValues);
				if(mDetail.getAsString("pd_prodsn").equals(fixPrice.getSn())==false){
					setLocation(contentValues.getAsInteger("location"));
					setSupplier(contentValues.getAsString("pp_supplier"));
					fixPrice.setSn(mDetail.getAsString("pd_prodsn"));
				}
			}else{
				fixPrice.setViewDataFromMDetail(mDetail);
				if(mDetail.getAsString("pd_prodsn").equals(fixPrice.getSn())==false){
					setLocation(2);
					setSupplier("");
					fixPrice.setSn(mDetail.getAsString("pd_prodsn"));
				}
			}
			// A new loader is built on every call and always draws into vProductLoading.
			mProductLoading = new PurchaseProductLoading(getActivity(),mDetail);
			mProductLoading.setLayout(vProductLoading);
			mProductLoading.load();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	//----------------DB method--------------------
	private void getProductByProdcode(String prodcode,String prodsn){
		Bundle args = new Bundle();
		args.putString("prodcode", prodcode);
		args.putString("prodsn", prodsn);
		new ThreadTask(ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_CODE, args);
	}
	
	//query product detail
	private void queryProductDetail(String product,Boolean isCode){
		DatabaseHelper dh = getDh();
		if(isCode){
			mProducts = ProductDetailJoinProductBaseInfo.queryByProdcode(dh.getDb(),product);
		}else{
			mProducts = ProductDetail.queryByProdname(dh.getDb(),product);
		}
		dbDestory(dh);
		if(mProducts!=null && mProducts.size()>0){
			mDetail = mProducts.get(0);
		}
	}
	
	/**
	 * Only a null prodsn falls back to the overload above; the name task passes "", which is not
	 * null, so it takes the joined name query here, and the prodsn is used only on the code path.
	 */
	private void queryProductDetail(String product,String prodsn,Boolean isCode){
		if(prodsn==null){
			queryProductDetail(product,isCode);
		}else{
			DatabaseHelper dh = getDh();
			if(isCode){
				mProducts = ProductDetailJoinProductBaseInfo.queryByProdcodeAndProdsn(dh.getDb(),product,prodsn);
			}else{
				mProducts = ProductDetailJoinProductBaseInfo.queryByProdname(dh.getDb(),product);
			}
			dbDestory(dh);
			if(mProducts!=null && mProducts.size()>0){
				mDetail = mProducts.get(0);
			}
		}
	}

	//query mUnit
	private void queryUnit(){
		DatabaseHelper dh = getDh();
		mUnit = CheapType.queryUnit(dh.getDb());
		dbDestory(dh);
	}

	//----------------Jump method--------------------
	// select product
	private void selectSnProduct(String json,String prodcode,String prodsn){
		if(isDestroy==true){
			return;
		}
		closeShoftInputMode();
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectProductAttr");
		args.putString("veltatia.salewell.pages.SelectProductAttr.ATTR", json);
		args.putString("veltatia.salewell.pages.SelectProductAttr.PRODCODE", prodcode);
		args.putString("veltatia.salewell.pages.SelectProductAttr.PRODSN", prodsn);
		Fragment fragment = new SelectProductAttr();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	 
	//SelectSupplier
	private void selectSupplier(){
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectSupplier");
		Fragment fragment = new SelectSupplier();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}

	//select warehouse
	private void selectWarehouse(){
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "SelectWarehouse");
		args.putBoolean("veltatia.salewell.pages.SelectWarehouse.SHOW_RETURN", false);
		Fragment fragment = new SelectWarehouse();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}
	
	//filterProduct
	private void filterProduct(){
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "FilterProduct");
		Fragment fragment = new FilterProduct();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}

	//newProduct
	private void newProduct(String aBarcode,String aName){
		Bundle args = new Bundle();
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PurchaseNew");
		args.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "ProductNew");
		args.putString(ProductNew.PARAMS_PRODCODE, aBarcode);
		args.putString(ProductNew.PARAMS_PRODNAME, aName);
		Fragment fragment = new ProductNew();
		fragment.setArguments(args);
		((WindowActivity)getActivity()).showFragment(fragment, false);
	}

	//getCodeVerification
	private void getCodeVerification(){
		mPrompt = new Prompt(getActivity(),vProdsearch)
					.setCloseButton(getResources().getString(R.string.cancel), null)
					.setText(getResources().getString(R.string.purchaseNew_no_product))
					.setSureButton(getResources().getString(R.string.add), new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						if(isDestroy==false){
							newProduct(mASP.getText(),mASPN.getText());
						}
					}
				})
				.show();
	}
	
	//----------------destroy method--------------------
	private void destroy(){
		if(mProductLoading!=null){
			mProductLoading.cancel();
		}
		if(mASP!=null){
			mASP.cancel();
		}
		if(mASPN!=null){
			mASPN.cancel();
		}
	}
	
	
	@Override
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}

	//----------------ActivityResult method-------------------
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(isDestroy==false){
			if((requestCode==REULTNAME || requestCode==-1) && mASPN!=null){
				mASPN.cancel();
			}
			if(requestCode==-1 || data==null){//no result
				return;
			}
			if(requestCode==REULTNAME && resultCode==-1){
				String name = data.getStringExtra("name");
				// The name is used only when the "result" extra is true and the name is non-empty;
				// the code field is cleared so the name lookup then fills it.
				Boolean isnull = data.hasExtra("result")?data.getBooleanExtra("result", false):false;
				if(isnull && !name.equals("")){
					mASPN.removeSearchTips();
					mASPN.setTextNoWather(name, true);
					mASP.setTextNoWather("", false);
					new ThreadTask(ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME, null);
				}
				return;
			}
			if(resultCode==0){//cancelled
				return;
			}
			if(_RESULT_SCANNER==requestCode){
				String result = "";
				if(data.hasExtra("value")){
					// The scanned value is trimmed, so " 123 " becomes "123"; an empty result does
					// nothing.
					result = result + data.getStringExtra("value").toString().trim();
				}
				if(result.length()>0){
					mASP.setTextNoWather(result, true);
					// No lookup when the scanned code equals the tag, meaning that product is
					// already loaded.
					if(vProdcode.getTag()==null || !vProdcode.getTag().equals(result)){
						getProductByProdcode(result,null);
					}
				}
			}else if(NAME_RESULT==requestCode && resultCode==-1){
				String result = data.getStringExtra("resultNames");
				if(!result.equals("")){
					mASPN.removeSearchTips();
					mASPN.setTextNoWather(result, true);
					mASP.setTextNoWather("", false);
					new ThreadTask(ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME, null);
				}
			}
		}
	}
	
	//----------------Win top method--------------------
	private void goBack(){
		if(isDestroy==false){
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);		
		}
	}
	
	@Override
	public void onBackClick() {
		goBack();
	}

	@Override
	public void onCloseClick() {
		
	}

	/**
	 * A message is set when nothing is loaded or when fixPrice reports a missing input; with no
	 * message the entry is stored and the screen closes, otherwise the message is shown and the
	 * screen stays.
	 */
	@Override
	public void onFinishClick() {
		if(isDestroy==false){
			UserAuth.validToLogin(getActivity());
			String mesg = null;
			if(mDetail==null || mDetail.size()==0){
				mesg = "请先提取商品";
			}
			if(mesg==null && mDetail!=null && mDetail.size()>0){
				if(mesg!=null){//has problem
					return;
				}
				if(fixPrice!=null){
					// hasNotInput returns a message for an incomplete input, or null when the
					// inputs are complete.
					mesg = fixPrice.hasNotInput();
				}else{
					Log.v(TAG, "onFinishClick fixPrice null");
					return;
				}
			}else{
				Log.v(TAG, "onFinishClick mDetail null");
			}
			if(mesg==null){//no problem
				// The key depends only on pd_prodsn, so finishing the same prodsn again rewrites
				// the one existing entry field by field instead of adding another.
				String key = MD5.md5(mDetail.getAsString("pd_prodsn"));
				if(Purchase.PRODUCT_MAP==null){
					Purchase.PRODUCT_MAP = new LinkedHashMap<String, ContentValues>();
				}
				if(Purchase.PRODUCT_MAP.containsKey(key)==false){
					Purchase.PRODUCT_MAP.put(key, new ContentValues());
				}
				Purchase.PRODUCT_MAP.get(key).put("pd_prodcode", mDetail.getAsString("pd_prodcode"));
				Purchase.PRODUCT_MAP.get(key).put("pd_prodsn", mDetail.getAsString("pd_prodsn"));
				Purchase.PRODUCT_MAP.get(key).put("pd_prodname", mDetail.getAsString("pd_prodname"));
				Purchase.PRODUCT_MAP.get(key).put("pd_unit", mDetail.getAsInteger("pd_unit"));
				Purchase.PRODUCT_MAP.get(key).put("pd_unitname", mDetail.getAsString("pd_unitname"));
				Purchase.PRODUCT_MAP.get(key).put("pb_attrid1", mDetail.getAsInteger("pb_attrid1"));
				Purchase.PRODUCT_MAP.get(key).put("pb_attrid2", mDetail.getAsInteger("pb_attrid2"));
				Purchase.PRODUCT_MAP.get(key).put("pb_attrid3", mDetail.getAsInteger("pb_attrid3"));
				Purchase.PRODUCT_MAP.get(key).put("pb_attrid4", mDetail.getAsInteger("pb_attrid4"));
				Purchase.PRODUCT_MAP.get(key).put("pb_attrid5", mDetail.getAsInteger("pb_attrid5"));
				Purchase.PRODUCT_MAP.get(key).put("pb_attrid6", mDetail.getAsInteger("pb_attrid6"));
				Purchase.PRODUCT_MAP.get(key).put("pp_buyprice", fixPrice.getDoublePurchasePrice());
				Purchase.PRODUCT_MAP.get(key).put("pp_buyamount", fixPrice.getDoublePurchaseCount());
				Purchase.PRODUCT_MAP.get(key).put("pp_buydate", fixPrice.getTextViewDate());
				Purchase.PRODUCT_MAP.get(key).put("pd_fixprice", mDetail.getAsInteger("pd_fixprice"));
				Purchase.PRODUCT_MAP.get(key).put("pd_fixuser", mDetail.getAsString("pd_fixuser"));
				Purchase.PRODUCT_MAP.get(key).put("pp_supplier", vSupplier.getText().toString().trim());
				// Falls back to location 1 when the tag was never set.
				Purchase.PRODUCT_MAP.get(key).put("location", ((vLocation.getTag()==null)?1:(Integer)vLocation.getTag()));
				Purchase.PRODUCT_MAP.get(key).put("pd_sellprice", fixPrice.getDoubleFixedPrice());
				Purchase.PRODUCT_MAP.get(key).put("pd_discount", fixPrice.getPercentDiscount());
				// The row's stored price and discount are kept as the _old values beside the new
				// ones from fixPrice.
				Purchase.PRODUCT_MAP.get(key).put("pd_sellprice_old", mDetail.getAsDouble("pd_sellprice"));
				Purchase.PRODUCT_MAP.get(key).put("pd_discount_old", mDetail.getAsDouble("pd_discount"));
			}
			if(mesg!=null){
				mPrompt = new Prompt(getActivity(),vProdsearch)
								.setSureButton(getResources().getString(R.string.confirm), null)
								.setText(mesg)
								.show();
			}else{
				// The caller reads PARAMS_FINISH from the bundle under the "bundle" extra.
				Bundle res = new Bundle();
				res.putBoolean(PurchaseNew.PARAMS_FINISH, true);
				Intent intent = new Intent();
				intent.putExtra("bundle", res);
				getActivity().setResult(Activity.RESULT_OK, intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, R.anim.goout_right);
			}
		}
		
	}

	@Override
	public void onConfirmClick() {
		
	}

	//----------------AutoSearchProduct method--------------------
	@Override
	public void onAutoSearchProductItemSelected(String prodcode) {
		if(isDestroy==false){
			getProductByProdcode(prodcode,null);
		}
	}
	
	@Override
	public void onAutoSearchElebalanceProductItemSelected(String prodcode) {
		if (isDestroy == false) {
			getProductByProdcode(prodcode, null);
		}
	}
	
	@Override
	public void onAutoSearchProductItemSelected(String prodcode, String prodsn) {
		if(isDestroy==false){
			getProductByProdcode(prodcode,prodsn);
		}
	}
	
	/**
	 * Typing a code clears the tips of the name search.
	 */
	@Override
	public void onAutoSearchProductTextChange(String text) {
		if(isDestroy==false){
			mASPN.removeSearchTips();
		}
	}
	
	@Override
	public void onAutoSearchProductError(String mesg) {
		
	}
	
	//----------------AutoSearchProductName method--------------------
	@Override
	public void onAutoSearchProductNameItemSelected(String name) {
		if(isDestroy==false){
			new ThreadTask(ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME, null);
		}
	}

	@Override
	public void onAutoSearchProductNameTextChange(String text) {
		
	}
	
	@Override
	public void onAutoSearchNoProduct(String prodcode) {
		if(isDestroy==false){
			getCodeVerification();
		}
	}

	@Override
	public void onAutoSearchProductNameError(String mesg) {
		
	}
	
	//----------------WindowFrameTop method--------------------
	@Override
	public void onTitle() {
		if(isDestroy==false){
			if(isUpdata){
				((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.purchaseNew_title_edit));
			}else{
				((TextView)getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.purchaseNew_title));
			}
		}
	}
	
	//----------------Listener method--------------------
	private class Clicks implements android.view.View.OnClickListener{
		@Override
		public void onClick(View v) {
			if(isDestroy==false){
				closeShoftInputMode();
				if(mASP!=null){
					mASP.cancel();
				}
				if(mASPN!=null){
					mASPN.cancel();
				}
				switch(v.getId()){
					case R.id.purchaseNew_scanner:
						Intent scannerIntent = new Intent();
						scannerIntent.setClass(getActivity(), CaptureActivity.class);
						scannerIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(scannerIntent,_RESULT_SCANNER);
						break;
					case R.id.purchaseNew_prodname_select:						
						filterProduct();
						break;
					case R.id.purchaseNew_supplier:
						selectSupplier();
						break;
					case R.id.purchaseNew_warehouse:
						selectWarehouse();
						break;
				}
			}
		}
	}
	
	//----------------Background thread method--------------------
	private class ThreadTask{
		
		private int mSeq;
		
		public ThreadTask(int key, Bundle args){
			// The number is raised before the isDestroy check, so even a task that never starts
			// makes older tasks stale.
			mSeq = ++mTaskSeq;
			if(isDestroy==false){
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						// Checking the number again inside the lock skips a query that became
						// stale while waiting; for tasks 1 and 2, if 2 takes the lock first, task
						// 1 then sees 1 != 2 and does nothing.
						synchronized(mQueryLock){
						if(isDestroy==false && mSeq==mTaskSeq){
							ResultClass rc = new ResultClass();
							// rc.mesg stays null unless more than one row matched, where it
							// carries the attribute JSON for the chooser.
							rc.result = true;
							rc.mesg = null;
							switch(key){
								case ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_CODE:
									queryProductDetail(args.getString("prodcode"),args.getString("prodsn"),true);
									if(mUnit==null || mUnit.size()==0){
										queryUnit();
									}
									putInUnitName();
									//choose which product
									if(mProducts!=null && mProducts.size()>1){
										rc.mesg = SelectProductAttr.getAttrJson(mProducts);
									}
									break;
								case ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME:
									// The "" prodsn sends the name lookup to the joined name query
									// in the three-argument overload.
									queryProductDetail(mASPN.getText(),"",false);
									if(mUnit==null || mUnit.size()==0){
										queryUnit();
									}
									putInUnitName();
									//choose which product
									if(mProducts!=null && mProducts.size()>1){
										rc.mesg = SelectProductAttr.getAttrJson(mProducts);
									}
									break;
							}
							runOnUiThread(key,rc);
						}
						}
					}
				}).start();
			}
		}
		
		/**
		 * Adds pd_unitname to every row from mUnit, using "--" when the unit id has no name.
		 */
		private void putInUnitName(){
			if(mProducts!=null){
				for(int i=0;i<mProducts.size();i++){
					int unit = mProducts.get(i).getAsInteger("pd_unit");
					if(mUnit!=null && mUnit.containsKey(unit)==true){
						mProducts.get(i).put("pd_unitname", mUnit.get(unit));
					}else{
						mProducts.get(i).put("pd_unitname", "--");
					}
				}
			}
		}
		/**
		 * removeLoading runs even for a stale result, before the sequence check drops it; the code
		 * branch then chooses the attribute screen, the form fill or the new-product prompt, and
		 * the name branch first copies the found code into the code field.
		 */
		private void runOnUiThread(final int key,final ResultClass rc){
			if(isDestroy==false){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(isDestroy==false){
							removeLoading();
							// Results of a lookup that a newer one has replaced are dropped.
							if(mSeq!=mTaskSeq){
								return;
							}
							switch(key){
								case ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_CODE:
									if(rc.mesg!=null && mProducts!=null && mProducts.size()>1){
										selectSnProduct(rc.mesg,mProducts.get(0).getAsString("pd_prodcode"),"");
									}else if(mProducts!=null && mProducts.size()>0 && mDetail!=null && mDetail.size()>0){
										mASPN.setTextNoWather(mDetail.getAsString("pd_prodname"), false);
										// The tag marks the loaded code for the focus listener and
										// the scanner's repeat check.
										vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
										getProductDetailFinish();
									}else{
										getCodeVerification();
									}
									break;
								case ASYNCTASK_KEY_QUERYP_RODUCTDETAIL_NAME:
									if(mProducts!=null && mProducts.size()>0 && mDetail!=null && mDetail.size()>0){
										mASP.setTextNoWather(mDetail.getAsString("pd_prodcode"), false);
										vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
									}
									if(rc.mesg!=null && mProducts!=null && mProducts.size()>1){
										selectSnProduct(rc.mesg,mProducts.get(0).getAsString("pd_prodcode"),"");
									}else if(mProducts!=null && mProducts.size()>0 && mDetail!=null && mDetail.size()>0){
										getProductDetailFinish();
									}else{
										getCodeVerification();
									}
									break;
							}
						}
					}
				});
			}
		}
	}
	
	//-----------Parent Interface method---------------
	@Override
	public String getClassName(){
		return "PurchaseNew";
	}
	
	/**
	 * Makes the row of the last lookup with the given prodsn the current one; returns false,
	 * leaving mDetail unchanged, when destroyed, when there are no rows, when prodsn is null or
	 * when no row matches.
	 */
	private Boolean filterDetail(String prodsn){
		if(isDestroy==false && mProducts!=null && prodsn!=null){
			for(int i=0;i<mProducts.size();i++){
				if(mProducts.get(i).getAsString("pd_prodsn").equals(prodsn)){
					mDetail = mProducts.get(i);
					return true;
				}
			}
		}else{
			return false;
		}
		return false;
	}
	
	@Override
	public void setResults(Bundle bundle) {
		if(isDestroy==false){
			if(bundle.containsKey("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY")){
				String result = bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY");
				if(result.equals("SelectWarehouse")){
					setLocation(bundle.getInt("veltatia.salewell.pages.SelectWarehouse.KEY"));
				}else if(result.equals("SelectSupplier")){
					// The supplier id is kept in the tag and the name in the text; only the text
					// is stored by onFinishClick.
					vSupplier.setTag(bundle.getInt("veltatia.salewell.pages.SelectSupplier.KEY"));
					vSupplier.setText(bundle.getString("veltatia.salewell.pages.SelectSupplier.NAME"));
				}else if(result.equals("SelectProductAttr")){
					String prodsn = bundle.getString("veltatia.salewell.pages.SelectProductAttr.PRODSN");
					if(filterDetail(prodsn)){
						mASPN.setTextNoWather(mDetail.getAsString("pd_prodname"), false);
						vProdcode.setTag(mDetail.getAsString("pd_prodcode"));
						getProductDetailFinish();
					}
				}else if(result.equals("FilterProduct")){
					if(isDestroy==false){
						String prodcode = bundle.getString(SelectProduct.PARAMS_CODE);
						String prodsn = bundle.getString(SelectProduct.PARAMS_SN);
						// The code field is filled and the lookup uses both code and prodsn from
						// the filter, so the chosen row is loaded directly.
						mASP.setTextNoWather(prodcode, false);
						getProductByProdcode(prodcode, prodsn);
					}
				}else if(result.equals("ProductNew")){
					if(isDestroy==false){
						String prodcode = bundle.getString(ProductNew.PARAMS_PRODCODE);
						mASP.setTextNoWather(prodcode, true);
						getProductByProdcode(prodcode,null);
					}
				}
			}
		}
	}

}
