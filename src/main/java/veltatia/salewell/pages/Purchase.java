/*
 * Stages and saves a purchase. PurchaseNew, opened in WindowActivity by newPurchase, fills the
 * static PRODUCT_MAP, and imageNames holds the picture paths; this fragment lists the staged
 * products, totals them and shows the newest picture. Finishing goes clickFinish, then confirmNew,
 * which runs purchaseInsertDb on a worker thread: one transaction writes purchase, warehouse,
 * product-detail and picture rows, then the outcome is shown on the UI thread and setBuyNo
 * prepares the next purchase number. The purchase number lives as the tag of vBuyno and must be
 * set before finishing is allowed. Leaving by the menu or the history tab goes through
 * confirmDestroy, which asks whether to save or discard while products are staged.
 */
package veltatia.salewell.pages;

import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Map;

import veltatia.salewell.inc.Config;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.DoubleMethod;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.OnLeftMenuListener;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.Warehouse;

/**
 * 采购模块，做新的采购记录。
 */
public class Purchase extends BasicFragment implements Interface.OnFrgmentDestroyTrigger{
	private static final String TAG = "ProductPurchase";
	/**
	 * _PURCHASE_NEW is the request code for both adding and editing a staged product (see
	 * newPurchase), and both picture buttons use _TAKE_PHOTO; onActivityResult dispatches only on
	 * these two.
	 */
	public static final int _PURCHASE_NEW = 1 , _PURCHASE_EDIT = 2 , _TAKE_PHOTO = 3;

	/**
	 * One entry a product variant, keyed by the MD5 of its prodsn, as PurchaseNew stages it (with
	 * pp_buyamount, pp_buyprice, location and the prices). It is static, so it outlives a single
	 * fragment instance until cancelPurchase clears it.
	 */
	public static Map<String,ContentValues> PRODUCT_MAP;
	/**
	 * The "flag" extra goes only with the first take-photo click of this fragment instance; after
	 * that flagView stays true and the extra is left out.
	 */
	private boolean flagView=false;
	/**
	 * Picture file paths for this purchase. The last one is the default: it is shown in
	 * vDefaultPic and stored with pi_default 1. Being static, it lives on with PRODUCT_MAP until
	 * cancelPurchase clears it.
	 */
	public static ArrayList <String>imageNames = new ArrayList<String>();
	public ArrayList <String>history_ImageNames = new ArrayList<String>();
	
	private TextView vPurchasAccount,vBuyno; //合计
	private Button vNew,vFinish,vHistory; //新建采购记录，完成采购，采购记录
	private ImageButton vDefaultPic,vTakePic; //缺省短信图片，拍照
	private LinearLayout vDefaultPicLayout; //缺省短信图片 layout
	private ListView vList ;
	/**
	 * Created on the first setListAdapter call; later calls only notify it.
	 */
	private ListAdapter mAdater ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.product_purchase,container,false);
	}

	/**
	 * isDestroy is reset before anything else. Views are bound before setBuyNo posts into vBuyno.
	 * Registering with Main is what routes menu changes through OnFrgmentDestroy.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isDestroy = false;
		initView();
		if(getActivity() instanceof Main) ((Main)getActivity()).setFrgmentDestroyTrigger(this);
		setBuyNo();
	}
	
	/**
	 * setPurchaseAccount runs here because PRODUCT_MAP is static and may still hold products when
	 * the view is rebuilt.
	 */
	private void initView(){
		vPurchasAccount = (TextView)getActivity().findViewById(R.id.pur_fee);
		vBuyno = (TextView)getActivity().findViewById(R.id.pur_ordernumber);
		vNew = (Button)getActivity().findViewById(R.id.pur_new_pur);
		vFinish = (Button)getActivity().findViewById(R.id.pur_done_pur);
		vHistory = (Button)getActivity().findViewById(R.id.purchase_tab_history);
		vDefaultPic = (ImageButton)getActivity().findViewById(R.id.pur_messageimage);
		vDefaultPicLayout = (LinearLayout)getActivity().findViewById(R.id.pur_messageimage_layout);
		vTakePic = (ImageButton)getActivity().findViewById(R.id.pur_tackpic);
		vList = (ListView)getActivity().findViewById(R.id.productPurchase_list);
		((Button)getActivity().findViewById(R.id.purchase_tab_new)).setBackgroundResource(R.drawable.tab_selected);
		setPurchaseAccount();
		
		vHistory.setOnClickListener(new Clicks());
		vNew.setOnClickListener(new Clicks());
		vFinish.setOnClickListener(new Clicks());
		// This must follow setOnClickListener, because setting a listener makes the view clickable
		// again; initFinishButton enables it once products are staged.
		vFinish.setClickable(false);
		vTakePic.setOnClickListener(new Clicks());
		vDefaultPic.setOnClickListener(new Clicks());
	}
	
	/**
	 * Works out the next purchase number off the UI thread. A numeric last number of at least 10
	 * characters whose first 8 equal today's date string is incremented by one, so today's string
	 * followed by "07" becomes the same string followed by "08". Any other value, such as one from
	 * an earlier day, restarts at today's string plus "01".
	 */
	private void setBuyNo(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try { Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				DatabaseHelper dh = getDh() ;
				String buyno = ""+ veltatia.salewell.pages.sql.ProductPurchase.queryLastBuyno(dh.getDb()) ;
				dbDestory(dh);
				String today = Function.getDateTime(2, null);
				if(buyno!=null && ValidData.validInt(buyno) && buyno.length()>=10){
					String date = buyno.substring(0, 8);
					if(date.equals(today)){
						buyno = ""+(Integer.valueOf(buyno).intValue() + 1);
					}else{
						buyno = today+"01";
					}
				}else{
					buyno = today+"01" ;
				}
				// The result is posted only while the fragment is alive, because getActivity() and
				// the views may be gone after destruction.
				if(!isDestroy){
					final String newBuyno = buyno ;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// clickFinish and purchaseInsertDb read the number from this tag, not
							// from the text, so finishing is refused until this has run.
							vBuyno.setTag(newBuyno);
							vBuyno.setText(newBuyno);
						}
					});
				}
			}
		}).start();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}

	
	/**
	 * The adapter reads PRODUCT_MAP directly, so refreshing only tells it the map changed;
	 * getCount takes a new key snapshot.
	 */
	private void setListAdapter(){
		if(!isDestroy){
			if(mAdater==null){
				mAdater = new ListAdapter(getActivity());
				vList.setAdapter(mAdater);
			}else{
				mAdater.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Decodes the whole file, then crops and scales it to a square whose side is getPixels(70).
	 */
	private Bitmap bitmapFactory(String url){
		return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(url), getPixels(70), getPixels(70));
	}
	
	/**
	 * The finish button is enabled only while PRODUCT_MAP holds at least one product.
	 */
	private void initFinishButton(){
		if(PRODUCT_MAP!=null && PRODUCT_MAP.size()>0){
			vFinish.setTextColor(getResources().getColor(R.color.text_theme_light));
			vFinish.setBackgroundResource(R.drawable.button_red_xml);
			vFinish.setClickable(true);
		}else{
			vFinish.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
			vFinish.setBackgroundResource(R.drawable.button_dark_background_xml);
			vFinish.setClickable(false);
		}
	}
	
	/**
	 * 当BUTTON事件触发时就会触发这里, 然后触发按钮.
	 */	
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Clicks are ignored once the fragment is destroyed. UserAuth.validToLogin runs before
			// any action.
			if(!isDestroy){
				UserAuth.validToLogin(getActivity());
				
				switch(v.getId()){
					case (R.id.pur_new_pur): newPurchase(null);
						  break;
					// true makes clickFinish ask for confirmation first.
					case (R.id.pur_done_pur): clickFinish(true);
						  break;
					case (R.id.pur_tackpic):
						// The photo screen opens only when the picture directory exists or can be
						// made.
						if(PictureInfo.createDirSDCard()){
							Intent intents = new Intent(getActivity(),PurchasesImage_new.class);
							intents.putExtra( "name","ProductPurchase");
							if(!flagView){
								intents.putExtra( "flag" ,flagView );
								flagView=true;
							}
							intents.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivityForResult(intents, _TAKE_PHOTO) ;
							getActivity().overridePendingTransition(R.anim.goin_right, 0);
						}
						break;
					case (R.id.pur_messageimage):
					   {
						// Opens the pictures for viewing. It shares _TAKE_PHOTO so that coming
						// back refreshes the default picture.
						Intent intentss = new Intent(getActivity(),PurchasesImage_new.class);
						intentss.putExtra( "name","Purchases_look");
						intentss.putExtra("messageTo", true);
						intentss.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivityForResult(intentss, _TAKE_PHOTO);
						getActivity().overridePendingTransition(R.anim.goin_right, 0);
					   }
					  break;
					// A null menu and -1 ids tell confirmDestroy to go to the history page rather
					// than to another menu item.
					case (R.id.purchase_tab_history): confirmDestroy(null, -1,-1) ;
					  break;
				}
			}
		}
	}
	
	
	/**
	 * resultCode is not checked, so the screen refreshes even after a cancel. Returning from
	 * PurchaseNew refreshes the picture, the finish button, the list and the total, because
	 * PurchaseNew may have changed PRODUCT_MAP.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode!=0){
			Log.v(TAG,"onActivityResult PRODUCT_MAP = "+ PRODUCT_MAP );
			Log.v(TAG,"onActivityResult requestCode,resultCode = "+ requestCode+","+ resultCode );
			if(requestCode==_TAKE_PHOTO){
				showDefaultPic();
			}else if(requestCode==_PURCHASE_NEW && requestCode!=0){
				showDefaultPic();
				initFinishButton();
				setListAdapter();
				setPurchaseAccount();
			}
		}
	}
	/**
	 * The picture row appears only when there is at least one picture and at least one staged
	 * product; it shows the last path in imageNames.
	 */
	private void showDefaultPic(){
		if(imageNames!=null && imageNames.size()>0 && PRODUCT_MAP!=null && PRODUCT_MAP.size()>0){
			vDefaultPicLayout.setVisibility(View.VISIBLE);
			vDefaultPic.setImageBitmap(bitmapFactory(imageNames.get(imageNames.size()-1)));
		}else{
			vDefaultPicLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Added to the back stack, so Back returns from PurchasesHistory to this page.
	 */
	private void goHistory(){
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
		mFt.replace(R.id.fragment_RightMain, new PurchasesHistory(), "fragment_RigntContent");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);
		mFt.commit();
	}

	
	/**
	 * Writes fixed defaults into the caller's values before the insert. purchaseInsertDb reuses
	 * one ContentValues for every product, so these stay set for later rows.
	 */
	static Boolean insertProductPurchase(SQLiteDatabase db , ContentValues cv){
		cv.put("pp_unit", 0);
		cv.put("pp_amounttype", 0);
		cv.put("pp_floatamount", 0.0);
		cv.put("pp_billimg", "");
		cv.put("pp_remark", "");
		return veltatia.salewell.pages.sql.ProductPurchase.insert(db, cv);
	}
	/**
	 * Same pattern for warehouse rows: defaults are written into the caller's reused values, then
	 * inserted.
	 */
	static Boolean insertWareHouse(SQLiteDatabase db , ContentValues cv){
		cv.put("wh_unit",0);
		cv.put("wh_amounttype", 0);
		cv.put("wh_floatreserve", 0.0);
		cv.put("wh_floatfreserve", 0.0);
		cv.put("wh_floatrreserve", 0.0);
		cv.put("wh_rreserve", 0);
		cv.put("wh_memo", "");
		return Warehouse.insert(db, cv);
	}
	/**
	 * Writes one row per image into the shared cv. Both pi_picsrc and pi_picname get the text
	 * after the last '/', so "/pics/a.jpg" gives "a.jpg"; each path must contain a '/'. Only the
	 * last image is marked pi_default 1. Stops at the first failed insert and returns false.
	 */
	private Boolean insertPictureInfo(SQLiteDatabase db , ContentValues cv){
		Boolean insert = true ;
		for(int i=0;i<imageNames.size();i++){
			String str = imageNames.get(i) ;
			String name = str.substring(str.lastIndexOf("/"), str.length());
			cv.put("pi_picsrc", name.substring(1)); 
			cv.put("pi_picname", name.substring(1));
			if(i==imageNames.size()-1) cv.put("pi_default", 1);
			insert = PictureInfo.insert(db, cv);
			if(!insert) break;
		}
		return insert;
	}
	
	/**
	 * Changes every purchase row with this product name, not just the current one.
	 */
	private Boolean updateProductPurchase(SQLiteDatabase db , ContentValues cv, String prodname){
		return veltatia.salewell.pages.sql.ProductPurchase.updateByProdname(db, cv, prodname) ;
	}
	/**
	 * Changes every product-detail row with this product name.
	 */
	private Boolean updateProductDetail(SQLiteDatabase db , ContentValues cv, String prodname){
		return ProductDetail.updateAllByProdname(db, cv, prodname);
	}
	
	/**
	 * Carries the worker thread's outcome to the UI thread. hadFixNum counts products whose price
	 * is fixed after this purchase, and mesg holds the failure reason.
	 */
	private static class ResultClass{
		public Boolean result = true ;
		public int hadFixNum = 0 ;
		public String mesg = "";
	}
	/**
	 * Writes the whole staged purchase in one transaction: for each staged product, a purchase row
	 * and a warehouse row, then price updates, then one picture row per image. Any failed insert
	 * or update throws, so the transaction is never marked successful and every row is rolled back. The result is returned and also copied into rc.result.
	 */
	private Boolean purchaseInsertDb(ResultClass rc){
		Boolean insert = true;
		ContentValues ppCv = new ContentValues();
		ContentValues whCv = new ContentValues();
		ContentValues piCv = PictureInfo.getInsertColumn();
		
		ContentValues ppCvUd = new ContentValues();
		ContentValues pdCvUd = new ContentValues();
		
		final DatabaseHelper dh = getDh() ;
		// The transaction starts outside the try, so endTransaction below always closes it,
		// whichever branch is taken.
		dh.getDb().beginTransaction() ;
		try{
			Bundle login = UserAuth.getLoginInfo() ;
			int merchantid = login.getInt("merchantid") ;
			int storeid = login.getInt("storeid") ;
			String oper = login.getString("user") ;
			// The tag set by setBuyNo; clickFinish has already checked that it is not null.
			String buyno = (String) vBuyno.getTag() ;
			String datetime = Function.getDateTime(0, null) ;
			ppCv.put("pp_merchantid", merchantid);
			ppCv.put("pp_storeid", storeid);
			ppCv.put("pp_operuser", oper);
			ppCv.put("pp_buyno", buyno);
			whCv.put("wh_merchantid", merchantid);
			whCv.put("wh_storeid", storeid);
			whCv.put("wh_operuser", oper);
			whCv.put("wh_buyno", buyno);
			piCv.put("pi_merchantid", merchantid);
			piCv.put("pi_storeid", storeid);
			piCv.put("pi_operuser", oper);
			piCv.put("pi_picfrom", 10000);
			// Picture rows point at the purchase through its number as an int. A number outside
			// the int range throws here, and the whole write is rolled back.
			piCv.put("pi_fromid", Integer.valueOf(""+buyno));
			piCv.put("pi_merchantid", merchantid);
			piCv.put("pi_storeid", storeid);
			piCv.put("pi_operuser", oper);
			// Keys are copied first so the loop does not iterate the live map.
			String [] keys = PRODUCT_MAP.keySet().toArray(new String[PRODUCT_MAP.size()]);
			for(int i=0;i<keys.length;i++){
				ContentValues product = PRODUCT_MAP.get(keys[i]);
				Log.v(TAG,"product = "+ product );
				int history = 0 ;
				int fixprice = 0;
				// Sets fixprice to one of three values. 0: no price work, either because the
				// product is unfixed and its sell price is not above 0, or because it is fixed and
				// both price and discount are unchanged. 1: an unfixed product now has a sell
				// price above 0; only product details are updated. 2: a fixed product's price or
				// discount changed; earlier purchase rows are updated as well. For example,
				// pd_fixprice 0 with pd_sellprice 59.0 gives 1 and adds one to hadFixNum, while
				// pd_sellprice 0 gives 0 and is not counted.
				if(product.getAsInteger("pd_fixprice") == 0){
					if(product.getAsDouble("pd_sellprice")>0){
						fixprice =1 ;
						rc.hadFixNum ++;
					}
				}else{
					rc.hadFixNum ++;
					// The discount is compared in percent form, after converting the old decimal
					// value with getDecimalToPercent.
					if(product.getAsDouble("pd_sellprice").equals(product.getAsDouble("pd_sellprice_old")) && product.getAsInteger("pd_discount") == getDecimalToPercent(product.getAsDouble("pd_discount_old"))){
						fixprice = 0 ;
					}else{
						fixprice = 2 ;
					}
				}
				// Reset for every product, because ppCv is reused; otherwise one product's fix
				// user and time would carry over to the next.
				ppCv.put("pp_fixprice", 0);
				ppCv.put("pp_fixuser", "");
				ppCv.put("pp_fixtime", "");
				// Both update sets are emptied per product; their size later decides whether any
				// update runs.
				ppCvUd.clear() ;
				pdCvUd.clear();
				if(fixprice==1){
					ppCv.put("pp_fixprice", 1);
					ppCv.put("pp_fixuser", oper);
					ppCv.put("pp_fixtime", datetime);
					pdCvUd.put("pd_fixprice", 1);
					pdCvUd.put("pd_fixuser", oper);
					pdCvUd.put("pd_sellprice", product.getAsDouble("pd_sellprice"));
					pdCvUd.put("pd_discount", getPercentToDouble(product.getAsInteger("pd_discount")+""));
				}else if(fixprice==2){
					ppCv.put("pp_fixprice", 1);
					ppCv.put("pp_fixuser", oper);
					ppCv.put("pp_fixtime", datetime);
					ppCvUd.put("pp_fixprice", 1);
					ppCvUd.put("pp_fixuser", oper);
					ppCvUd.put("pp_fixtime", datetime);
					pdCvUd.put("pd_fixprice", 1);
					pdCvUd.put("pd_fixuser", oper);
					pdCvUd.put("pd_sellprice", product.getAsDouble("pd_sellprice"));
					pdCvUd.put("pd_discount", getPercentToDouble(product.getAsInteger("pd_discount")+""));
					// Only in case 2 is this count read; the update of earlier purchase rows below
					// runs only when it is above zero.
					history = veltatia.salewell.pages.sql.ProductPurchase.queryNum( dh.getDb() ); 
				}
				String prodname = product.getAsString("pd_prodname");
				ppCv.put("pp_prodname", prodname);
				ppCv.put("pp_buyprice", product.getAsDouble("pp_buyprice"));
				// After trimming, an 11-character value has its year, month and day taken from
				// positions 0-3, 5-6 and 8-9 and joined with '-', whatever separators it had. Any
				// other length falls back to the first 10 characters of datetime. Either way, the
				// current time from getDateTime(5) is appended.
				String buydate = product.getAsString("pp_buydate").toString().trim();
				String time = Function.getDateTime(5, null) ;
				if(buydate.length()!=11){
					buydate=datetime.substring(0,10)+" "+time;
				}else{
					buydate=buydate.substring(0,4)+"-"+buydate.substring(5,7)+"-"+buydate.substring(8,10);
					buydate = buydate+" "+time ;
				}
				ppCv.put("pp_buydate",buydate);
				ppCv.put("pp_supplier", product.getAsString("pp_supplier"));
				ppCv.put("pp_addtime", datetime);
				// The warehouse row repeats the product name, buy price and add time of its
				// purchase row.
				whCv.put("wh_prodname", prodname);
				whCv.put("wh_buyprice", product.getAsDouble("pp_buyprice"));
				whCv.put("wh_addtime", datetime);
				
				// Only a count above zero is stored; setPurchaseAccount uses the same filter, so the
				// shown total matches what is written.
				if(product.getAsDouble("pp_buyamount")>0){
					ppCv.put("pp_prodcode", product.getAsString("pd_prodcode"));
					ppCv.put("pp_buyamount", product.getAsDouble("pp_buyamount"));
					whCv.put("wh_prodcode", product.getAsString("pd_prodcode"));
					// Location 2 puts the count into wh_freserve. Every other location
					// puts it into wh_reserve. The column not used is set to 0 because
					// whCv is reused across products.
					if(product.getAsInteger("location")==2){
						whCv.put("wh_freserve", product.getAsDouble("pp_buyamount"));
						whCv.put("wh_reserve", 0);
					}else{
						whCv.put("wh_freserve",0);
						whCv.put("wh_reserve", product.getAsDouble("pp_buyamount"));
					}
					insert = insertProductPurchase( dh.getDb() , ppCv );
					if(!insert){
						Log.v(TAG,"insertProductPurchase fail");
						throw new Exception("保存采购记录失败");
					}else{
						Log.v(TAG,"insertProductPurchase success");
					}
					// Earlier purchase rows are marked fixed only in case 2, and only when the
					// count read above is positive.
					if(ppCvUd.size()>0 && history>0){
						insert = updateProductPurchase( dh.getDb() , ppCvUd, prodname );
						if(!insert){
							Log.v(TAG,"updateProductPurchase fail");
							throw new Exception("修改采购记录失败");
						}else{
							Log.v(TAG,"updateProductPurchase success");
						}
					}
					insert = insertWareHouse( dh.getDb() , whCv );
					if(!insert){
						Log.v(TAG,"insertWareHouse fail");
						throw new Exception("保存库存失败");
					}else{
						Log.v(TAG,"insertWareHouse success");
					}
					// The update set is non-empty in cases 1 and 2, so the new sell price and
					// discount go to every detail row of the product.
					if(pdCvUd.size()>0){
						insert = updateProductDetail( dh.getDb() , pdCvUd, prodname );
						if(!insert){
							Log.v(TAG,"updateProductDetail fail");
							throw new Exception("修改商品信息失败");
						}else{
							Log.v(TAG,"updateProductDetail success");
						}
					}
				}
			}
			// Pictures belong to the whole purchase, so they are written once, after all products.
			if(imageNames!=null && imageNames.size()>0){
				insert =  insertPictureInfo(dh.getDb() , piCv);
				if(!insert){
					Log.v(TAG,"insertPictureInfo fail");
					throw new Exception("insertPictureInfo fail");
				}else{
					Log.v(TAG,"insertPictureInfo success");
				}
			}
		} catch (NullPointerException e){
			Log.v(TAG,"purchaseInsertDb NullPointerException "+ e.getMessage());
			rc.mesg = "NullPointerException" ;	insert = false ;
		} catch (IllegalStateException e){
			Log.v(TAG,"purchaseInsertDb IllegalStateException "+ e.getMessage());
			rc.mesg = "IllegalStateException" ;	insert = false ;
		} catch (Exception e) {
			Log.v(TAG,"purchaseInsertDb Exception "+ e.getMessage());
			rc.mesg = e.getMessage() ;	insert = false ;
		}
		// The transaction is marked successful only when every step worked; otherwise
		// endTransaction discards all rows written above.
		if(insert) dh.getDb().setTransactionSuccessful() ;
		dh.getDb().endTransaction() ;
		dbDestory(dh);
		// These Config flags are raised only after a committed write.
		if(insert){
			Config.retcount_up = true;
			Config.retcount_down = true;
			Config.retcount_sale_cold = true;
			Config.retcount_sale_hot = true;
		}
    	rc.result = insert ;
		return insert ;
	}
	
	/**
	 * 把商品的单价和每种类型的总价相加，做成一个总的价格。
	 */
	private void setPurchaseAccount(){
		// Adds buy price × count for each product with a count above 0, using DoubleMethod. For
		// example, 12.5 × 3 plus 8 × 2 gives 53.5, shown as "53.50".
		if(!isDestroy){
			double account = 0.0 ;
			if(PRODUCT_MAP!=null && PRODUCT_MAP.size()>0){
				String [] keys = PRODUCT_MAP.keySet().toArray(new String[PRODUCT_MAP.size()]);
				for(int i=0;i<keys.length;i++){
					ContentValues product = PRODUCT_MAP.get(keys[i]);
					double buyprice = product.getAsDouble("pp_buyprice");
					if(product.getAsDouble("pp_buyamount")>0){
						account = DoubleMethod.add(account, DoubleMethod.mul(buyprice, product.getAsDouble("pp_buyamount"))) ;
					}
				}
			}
			vPurchasAccount.setText(new DecimalFormat("0.00").format(account));
		}
	}
	
	/**
	 * Empties the static map first, so the list, the total and the finish button all refresh to
	 * the empty state; the pictures are dropped last.
	 */
	private void cancelPurchase(){
		if(PRODUCT_MAP!=null) PRODUCT_MAP.clear();
		setListAdapter();
		setPurchaseAccount();
		initFinishButton();
		vDefaultPicLayout.setVisibility(View.GONE);;
		if(imageNames!=null) imageNames.clear();
	}
	
	/**
	 * A null product opens the editor for a new product. Otherwise it opens in EDIT mode for that
	 * staged product. Both use request code _PURCHASE_NEW.
	 */
	private void newPurchase(ContentValues product){
		// Edit mode passes the product's code, sn and name so PurchaseNew can find its staged
		// entry; a new product passes no parameters.
		Bundle bundle = new Bundle();
		Intent intent = new Intent(getActivity(), WindowActivity.class);
		intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY","PurchaseNew");
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		if(product!=null){
			bundle.putString("veltatia.salewell.pages.PurchaseNew.PARAMETER_ACTION","EDIT");
			bundle.putString("veltatia.salewell.pages.PurchaseNew.PARAMETER_PRODCODE",product.getAsString("pd_prodcode"));
			bundle.putString("veltatia.salewell.pages.PurchaseNew.PARAMETER_PRODSN",product.getAsString("pd_prodsn"));
			bundle.putString("veltatia.salewell.pages.PurchaseNew.PARAMETER_PRODNAME",product.getAsString("pd_prodname"));
			intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER",bundle);
		}
		startActivityForResult(intent, _PURCHASE_NEW);
		getActivity().overridePendingTransition(R.anim.goin_right, 0);
	}
	
	/**
	 * The loading overlay stays up while purchaseInsertDb runs on a worker thread; every view
	 * change happens back on the UI thread.
	 */
	private void confirmNew(){
		mLoading = new Loading(getActivity(), vFinish);
		mLoading.setText("正在完成采购");
		mLoading.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(!isDestroy){
					final ResultClass rc = new ResultClass() ;
					purchaseInsertDb(rc);
					final Boolean result = rc.result ;
					final int hadFixNum = rc.hadFixNum ;
					final String mesg = rc.mesg ;
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							removeLoading();
							// clickFinish disabled the button, so a failed write must enable it
							// again for a retry.
							if(!result){
								vFinish.setClickable(true);
								mPrompt = new Prompt(getActivity(),vFinish)
									.setSureButton(getResources().getString(R.string.confirm), null)
									.setText("完成采购失败："+mesg ).show();
							}else{
								// When no product ended up with a fixed price, a new purchase
								// number is prepared and the user is offered the product list
								// filtered with 1. That choice leaves this activity; the other
								// choice clears the staged purchase.
								if(hadFixNum==0){
									setBuyNo();
									mPrompt = new Prompt(getActivity(),vFinish)
										.setSureButton(getResources().getString(R.string.sales_unfixprice_fixprice), new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent mintent = new Intent(getActivity(),Main.class);
												mintent.putExtra("veltatia.salewell.pages.Main.module_key",Main.MODULE_PRODUCT);
												mintent.putExtra("filter",1);
												mintent.putExtra("veltatia.salewell.pages.Main.class_key",LeftMenuProduct.CLASS_PRODUCTLIST);
												startActivity(mintent);
												getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
												getActivity().finish();
											}
										})
										.setCloseButton(getResources().getString(R.string.Login_submit_cancel), new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												cancelPurchase();
											}
										})
										.setText(getResources().getString(R.string.barcodeSetting_Prompt_complete)).show();
								}else{
									// When some prices are fixed, the next purchase number is
									// prepared, staging is cleared at once and only a tip is
									// shown.
									setBuyNo();
									cancelPurchase();
									showTips(getResources().getString(R.string.barcodeSetting_Prompt_complete));
								}
							}
						}
					});
				}
				
			}
		}).start();
	}
	
	/**
	 * 完成采购 -》 数据存到数据库
	 */
	private void clickFinish(Boolean isConfirm){
		
		// Without a purchase number from setBuyNo, nothing happens.
		if(vBuyno.getTag() == null){
			Log.v(TAG,"BUYNO IS NULL");
		}else{
			// Disabled to block a second submit. Both the cancel button and a failed write enable
			// it again.
			vFinish.setClickable(false);
			if(PRODUCT_MAP!=null && PRODUCT_MAP.size()>0){
				// false skips the question; confirmDestroy uses it after the user has already
				// chosen to save.
				if(isConfirm){
					mPrompt = new Prompt(getActivity(),vFinish)
						.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								confirmNew();
							}
						})
						.setCloseButton(getResources().getString(R.string.cancel), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								vFinish.setClickable(true);;
							}
						})
						.setText("请确认是否要完成采购？").show();
				}else{
					confirmNew();
				}
			}else{
				Log.v(TAG,"PRODUCT_MAP IS NULL");
			}
		}
	}
	
	/**
	 * 清空当前采购数据
	 */
	private void destroy(){
		cancelPurchase();
	}
	
	/**
	 * Leaving the view discards whatever is still staged, because destroy clears the static map
	 * and the pictures.
	 */
	@Override
	public void onDestroyView() { destroy();
		super.onDestroyView();
		System.gc();
	}

	/**
	 * With products staged, oldId is checked again so the menu highlight stays put while the
	 * prompt is open. Save finishes without a second question, after a short delay, and stays on
	 * this page. Discard clears staging, then switches to newId, or to history when there is no
	 * menu. With nothing staged, it navigates at once.
	 */
	private void confirmDestroy(final OnLeftMenuListener.setMenuOnInterface menu ,final int oldId, final int newId){
		if(!isFrgmentDestroy() ){
			if(oldId>=0) menu.setMenuOn(oldId);
			mPrompt = new Prompt(getActivity(),vFinish)
				.setSureButton(getResources().getString(R.string.barcodeSetting_save_confirm), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try { Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(!isDestroy) clickFinish(false);
									}
								});
							}
						}).start();
					}
				})
				.setCloseButton(getResources().getString(R.string.barcodeSetting_save_no) , new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked again because staging may have emptied while the prompt was
						// open.
						if(!isFrgmentDestroy()) cancelPurchase();
						if(menu!=null && newId>=0){
							menu.setMenuOn(newId);
						}else{
							goHistory();
						}
					}
				})
				.setText("您还未点击完成采购，请选择！").show();
		}else{
			// A direct switch also needs oldId; a call from the history tab, with -1 ids, goes to
			// history.
			if(menu!=null && oldId>=0 && newId>=0){
				menu.setMenuOn(newId);
			}else{
				goHistory();
			}
		}
	}
	/**
	 * Main calls this before changing menu items, because this fragment registered itself in
	 * onActivityCreated.
	 */
	@Override
	public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface menu ,int oldId, int newId) {
		confirmDestroy(menu ,  oldId, newId) ;
	}
	/**
	 * True when nothing is staged, which means the page can be left without asking.
	 */
	@Override
	public Boolean isFrgmentDestroy() {
		return ( PRODUCT_MAP!=null && PRODUCT_MAP.size()>0 ) ? false : true ;
	}
	
	
	/**
	 * Rows come straight from PRODUCT_MAP through the key snapshot taken in getCount. getItem and
	 * getItemId return no real data.
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;
		private Context mContext;
		private String [] nameKeys;
		
		public ListAdapter(final Context context){
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		
		@Override
		public int getCount() {
			int size = 0 ;
			if(PRODUCT_MAP!=null && PRODUCT_MAP.size()>0){
				// The key order is snapshotted on every count, and getView indexes into that
				// snapshot. The map must therefore only change before notifyDataSetChanged.
				nameKeys = PRODUCT_MAP.keySet().toArray(new String[PRODUCT_MAP.size()]);
				size = PRODUCT_MAP.size() ;
			}
			return size;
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
			if(!isDestroy){
				if(PRODUCT_MAP!=null && nameKeys!=null){
					ViewHolder holder;
					if (convertView == null) {
						holder = new ViewHolder();
						convertView = mInflater.inflate(R.layout.product_purchase_item, null);
						holder.vProdname = (TextView)convertView.findViewById(R.id.productPutchase_item_name) ;
						holder.vOne = (LinearLayout)convertView.findViewById(R.id.productPutchase_item_one) ;
						holder.vTwo = (LinearLayout)convertView.findViewById(R.id.productPutchase_item_two) ;
						holder.vThree = (LinearLayout)convertView.findViewById(R.id.productPutchase_item_three) ;
						holder.vColorOne = (TextView)convertView.findViewById(R.id.productPutchase_item_one_c);
						holder.vColorTwo = (TextView)convertView.findViewById(R.id.productPutchase_item_two_c);
						holder.vColorThree = (TextView)convertView.findViewById(R.id.productPutchase_item_three_c);
						holder.vSizeOne1 = (TextView)convertView.findViewById(R.id.productPutchase_item_one_s1);
						holder.vSizeOne2 = (TextView)convertView.findViewById(R.id.productPutchase_item_one_s2);
						holder.vSizeOne3 = (TextView)convertView.findViewById(R.id.productPutchase_item_one_s3);
						holder.vSizeTwo1 = (TextView)convertView.findViewById(R.id.productPutchase_item_two_s1);
						holder.vSizeTwo2 = (TextView)convertView.findViewById(R.id.productPutchase_item_two_s2);
						holder.vSizeTwo3 = (TextView)convertView.findViewById(R.id.productPutchase_item_two_s3);
						holder.vSizeThree1 = (TextView)convertView.findViewById(R.id.productPutchase_item_three_s1);
						holder.vSizeThree2 = (TextView)convertView.findViewById(R.id.productPutchase_item_three_s2);
						holder.vSizeThree3 = (TextView)convertView.findViewById(R.id.productPutchase_item_three_s3);
						holder.vAutoOne1 = (TextView)convertView.findViewById(R.id.productPutchase_item_one_a1);
						holder.vAutoOne2 = (TextView)convertView.findViewById(R.id.productPutchase_item_one_a2);
						holder.vAutoOne3 = (TextView)convertView.findViewById(R.id.productPutchase_item_one_a3);
						holder.vAutoTwo1 = (TextView)convertView.findViewById(R.id.productPutchase_item_two_a1);
						holder.vAutoTwo2 = (TextView)convertView.findViewById(R.id.productPutchase_item_two_a2);
						holder.vAutoTwo3 = (TextView)convertView.findViewById(R.id.productPutchase_item_two_a3);
						holder.vAutoThree1 = (TextView)convertView.findViewById(R.id.productPutchase_item_three_a1);
						holder.vAutoThree2 = (TextView)convertView.findViewById(R.id.productPutchase_item_three_a2);
						holder.vAutoThree3 = (TextView)convertView.findViewById(R.id.productPutchase_item_three_a3);
						holder.vBuyPrice = (TextView)convertView.findViewById(R.id.productPutchase_item_buyprice) ;
						holder.vSupplier = (TextView)convertView.findViewById(R.id.productPutchase_item_supplier);
						holder.vRemove = (TextView)convertView.findViewById(R.id.productPutchase_item_remove) ;
						convertView.setTag(holder);
					} else {
						holder = (ViewHolder) convertView.getTag();
					}
					
					// Products are looked up by key, not by position, so a removal between a count
					// and a draw cannot show the wrong product.
					final String nameKey = nameKeys[position] ;
					final ContentValues product = PRODUCT_MAP.get(nameKey) ;
					final String prodname = product.getAsString("pd_prodname") ;
					String supplier = PRODUCT_MAP.get(nameKey).getAsString("pp_supplier") ;
					Double buyprice = PRODUCT_MAP.get(nameKey).getAsDouble("pp_buyprice");
					holder.vProdname.setText(""+prodname);
					holder.vSupplier.setText(""+supplier);
					holder.vBuyPrice.setText(""+new DecimalFormat("0.00").format(buyprice));
					setColor(holder, product);
					// The parent of the name view is the tap area that reopens the product in
					// PurchaseNew for editing.
					final LinearLayout layout = (LinearLayout)holder.vProdname.getParent();
					holder.vRemove.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPrompt = new Prompt(getActivity(),vFinish)
								.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// After the removal, the list refresh takes a new key
										// snapshot, and the total and finish button are
										// recomputed.
										PRODUCT_MAP.remove(nameKey);
										initFinishButton();
										setListAdapter();
										setPurchaseAccount();
									}
								})
								.setCloseButton(getResources().getString(R.string.cancel), null)
								.setText("请确认是否要放弃采购此商品？").show();
						}
					});
					layout.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							newPurchase(product);
						}
					});
				}
			}

			return convertView;
		}
		
		/**
		 * Every color and size view is hidden first because rows are recycled. The first line
		 * shows the warehouse and the purchased count with its unit, as "name(count)".
		 */
		private void setColor(ViewHolder hold , ContentValues product){
			hold.vOne.setVisibility(View.GONE);
			hold.vTwo.setVisibility(View.GONE);
			hold.vThree.setVisibility(View.GONE);
			hold.vSizeOne1.setVisibility(View.GONE);
			hold.vSizeOne2.setVisibility(View.GONE);
			hold.vSizeOne3.setVisibility(View.GONE);
			hold.vSizeTwo1.setVisibility(View.GONE);
			hold.vSizeTwo2.setVisibility(View.GONE);
			hold.vSizeTwo3.setVisibility(View.GONE);
			hold.vSizeThree1.setVisibility(View.GONE);
			hold.vSizeThree2.setVisibility(View.GONE);
			hold.vSizeThree3.setVisibility(View.GONE);
			hold.vAutoOne1.setVisibility(View.GONE);
			hold.vAutoOne2.setVisibility(View.GONE);
			hold.vAutoOne3.setVisibility(View.GONE);
			hold.vAutoTwo1.setVisibility(View.GONE);
			hold.vAutoTwo2.setVisibility(View.GONE);
			hold.vAutoTwo3.setVisibility(View.GONE);
			hold.vAutoThree1.setVisibility(View.GONE);
			hold.vAutoThree2.setVisibility(View.GONE);
			hold.vAutoThree3.setVisibility(View.GONE);
			hold.vOne.setVisibility(View.VISIBLE);
			// The location code is turned into a warehouse name by SelectWarehouse.
			hold.vColorOne.setText(""+SelectWarehouse.getWareHouseName(product.getAsInteger("location")));
			hold.vSizeOne1.setVisibility(View.VISIBLE);
			// Counts use "0.###", so 3.0 shows as "3" and 2.5 as "2.5".
			hold.vSizeOne1.setText(product.getAsString("pd_unitname") + "(" + new DecimalFormat("0.###").format(product.getAsDouble("pp_buyamount")) + ")");
		}

        public final class ViewHolder {
        	public TextView vProdname;
        	public LinearLayout vOne;
        	public LinearLayout vTwo;
        	public LinearLayout vThree;
        	public TextView vColorOne;
        	public TextView vColorTwo;
        	public TextView vColorThree;
        	public TextView vSizeOne1;
        	public TextView vSizeOne2;
        	public TextView vSizeOne3;
        	public TextView vSizeTwo1;
        	public TextView vSizeTwo2;
        	public TextView vSizeTwo3;
        	public TextView vSizeThree1;
        	public TextView vSizeThree2;
        	public TextView vSizeThree3;
        	public TextView vAutoOne1;
        	public TextView vAutoOne2;
        	public TextView vAutoOne3;
        	public TextView vAutoTwo1;
        	public TextView vAutoTwo2;
        	public TextView vAutoTwo3;
        	public TextView vAutoThree1;
        	public TextView vAutoThree2;
        	public TextView vAutoThree3;
        	public TextView vBuyPrice;
        	public TextView vSupplier;
        	public TextView vRemove;
        }
	}

	Handler mDelay = new Handler(){
    	public void handleMessage(Message msg){
			if(!isDestroy){
				int what = msg.what ;
			}
		}
    };
    
}
