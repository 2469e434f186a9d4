/*
 * Lets the user pick one child product type under a given parent type, or add a new one, and hands
 * the pick back to the hosting activity. On activity creation it reads "parentid", "level" and
 * "name" from the arguments, and it finishes the activity if any of them is missing or parentid is
 * not positive. Loading starts from a delayed Handler message posted in onResume, which runs
 * asyncTask. The task queries, checks or inserts on a background thread, and onPostExecute chains
 * the next step: a passed name check leads to an insert, and a successful insert leads to a
 * reload. The isDestroy flag, set when the view is torn down, is checked at each stage so that
 * late results are ignored, and the current selection is kept in the list container's tag as
 * "index,id".
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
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
import android.widget.Toast;

import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductType;

@SuppressLint("HandlerLeak")
public class ProductTypeTwo extends Fragment implements Interface.OnStartFragmentForResultListener {
	
	/**
	 * Handler message code that starts the child-type list query.
	 */
	private final static int DELAYRUN_WHAT_INITLIST = 0;

	/**
	 * Delay in milliseconds before the list query is started.
	 */
	private final static int DELAYRUN_TIME_DEFAULT = 100;

	/**
	 * Keys passed to asyncTask and echoed back under "what", so onPostExecute knows which step
	 * finished.
	 */
	private final static int ASYNCTASK_KEY_PRODUCTYPE_LIST = 0;
	
	private final static int ASYNCTASK_KEY_CHECKTYPE = 1;
	
	private final static int ASYNCTASK_KEY_ADDTYPE = 2;
	
	private ScrollView lListMain;
	
	private RelativeLayout lProgress;
	
	private LinearLayout lProductTypeList;
	
	private EditText vTypeName;
	
	private TextView vPrevTypeName;
	
	private Button vTypeAdd;

	private Bundle mArgs;
	
	private TextView vCenterTitle;
	
	private Button vBack, vFinish;
	
	private Prompt mPrompt;
	
	private LSToast mToast;

	/**
	 * Child types of the current parent. A null value means not loaded, and onResume then
	 * schedules a query.
	 */
	private List<ContentValues> mProductType = null;
	
	/**
	 * Set by destroy() and read on both the background and UI threads, so that work finishing
	 * after the view is gone is ignored.
	 */
	private Boolean isDestroy = false;
	
	private Loading mLoading = null;
	
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_type_two, container, false);
    }
	
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        UserAuth.validToLogin(this.getActivity());
        // Missing arguments become an empty bundle, so the argument check below still runs and
        // closes the activity.
        if(this.getArguments() != null) {
        	mArgs = this.getArguments();
        } else {
        	mArgs = new Bundle();
        }
        initView();
        // The progress view stays up until the first list query completes in onPostExecute.
        showProgress();
        getActivity().setFinishOnTouchOutside(false);
        // Without a positive parentid, a level and a name there is nothing to list under or insert
        // into, so the activity is closed.
        if(!mArgs.containsKey("parentid") || mArgs.getInt("parentid", 0) <= 0 ||
            !mArgs.containsKey("level") ||
            !mArgs.containsKey("name")) {
        	getActivity().finish();
        }
    }
    
	@SuppressLint("Recycle")
	private void initView() {
		// Views are looked up through the activity, so this fragment's layout must already be
		// attached to it.
		lProgress = (RelativeLayout) this.getActivity().findViewById(R.id.productTypeTwo_progress);
		lListMain = (ScrollView) this.getActivity().findViewById(R.id.productTypeTwo_main);
		lProductTypeList = (LinearLayout) this.getActivity().findViewById(R.id.productTypeTwo_typelist);
		vPrevTypeName = (TextView) this.getActivity().findViewById(R.id.productTypeTwo_oneTypeName);
		vTypeName = (EditText) this.getActivity().findViewById(R.id.productTypeTwo_add);
		vTypeAdd = (Button) this.getActivity().findViewById(R.id.productTypeTwo_add_btn);
		vBack = (Button) this.getActivity().findViewById(R.id.productTypeTwo_back);
		vCenterTitle = (TextView) this.getActivity().findViewById(R.id.productTypeTwo_center);
		vFinish = (Button) this.getActivity().findViewById(R.id.productTypeTwo_finish);
		vCenterTitle.setText(this.getResources().getString(R.string.title_activity_product_type_two));
		vBack.setOnClickListener(new Clicks());
		vFinish.setOnClickListener(new Clicks());
		vTypeAdd.setOnClickListener(new Clicks());
		if(mArgs.containsKey("name")) {
			vPrevTypeName.setText(""+mArgs.getString("name"));
		}
	}
	private void removeDelayMessage(int what) {
		if(mDelay != null && mDelay.hasMessages(what) ) {
	        mDelay.removeMessages(what);
		}
	}
	
	/**
	 * Any pending message with the same code is removed first, so repeated calls restart the timer
	 * instead of queuing several queries. For example, two calls 50 ms apart run one query 100 ms
	 * after the second call.
	 */
	private void setDelayMessage(int what, int time) {
		if(mDelay != null) {
			removeDelayMessage(what);
	        mDelay.sendEmptyMessageDelayed(what, time);
		}
	}
	
	private void setQueryProductTypeListDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_INITLIST, DELAYRUN_TIME_DEFAULT);
	}
	
	@SuppressWarnings("unused")
	private Handler mDelay = new Handler() {
		public void handleMessage (Message msg) {
			if(!isDestroy) {
				switch(msg.what) {
				case DELAYRUN_WHAT_INITLIST :
					new asyncTask().execute(ASYNCTASK_KEY_PRODUCTYPE_LIST);
					break;
				}
			}
		}
	};
	
	private void showProgress() {
		lListMain.setVisibility(View.GONE);
		lProgress.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress() {
		lProgress.setVisibility(View.GONE);
		lListMain.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each database step opens its own helper and closes it through dbDestory when done.
	 */
	private DatabaseHelper getDh() {
		return new DatabaseHelper(getActivity());
	}
	
	private void dbDestory(DatabaseHelper dh) {
		dh.getDb().close();
		dh.close();
	}
	
	private void removeLoading() {
		// The instanceof test also rejects null, so repeated calls are harmless.
		if(mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	private void showTips(String mesg) {
		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
	}
	
	public void onResume() {
		super.onResume();
		// On first resume, or after destroy() cleared the list, a query is scheduled. Otherwise
		// the kept list is shown at once.
		if(mProductType == null) {
			setQueryProductTypeListDelayMessage();
		} else {
			hideProgress();
			removeLoading();
		}
	}

	/**
	 * Runs on the background thread, and the shared list is swapped under the same lock that
	 * destroy() uses to clear it.
	 */
	private void queryProductType(int parentId) {
		DatabaseHelper dh = getDh();
		List<ContentValues> productType = ProductType.queryLevelByParentId(dh.getDb(), parentId);
		dbDestory(dh);
		// Once the view is destroyed the result is dropped, so that the next visit queries again.
		synchronized (this) {
			if(productType != null && !isDestroy) {
				mProductType = productType;
			}
		}
	}
	
	/**
	 * Splits the selection tag into {index, id}. For example, "2,17" gives {"2","17"}, and no
	 * selection gives an empty array.
	 */
	private String[] getOnType() {
		return lProductTypeList.getTag() != null ? (""+lProductTypeList.getTag()).split("\\,") : new String[]{};
	}
	
	@SuppressLint({ "InflateParams", "DefaultLocale" })
	private void listProductType() {
		// Rows are rebuilt from scratch. If the selected id is still present, for instance after a
		// reload that follows an add, its row is highlighted again and the tag index is moved to
		// that row's new position.
		if(mProductType != null ) {
			lProductTypeList.removeAllViews();
			LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int size = mProductType.size();
			for(int i=0; i < size; i++) {
				// Each item wraps an inner layout tagged with the row index, whose first child is
				// the text view tagged with pt_id.
				LinearLayout layouts = (LinearLayout) inflator.inflate(R.layout.product_type_item, null);
				LinearLayout layout = (LinearLayout) layouts.getChildAt(0);
				TextView mText = (TextView) layout.getChildAt(0);
				layout.setTag(i);
				mText.setTag(mProductType.get(i).getAsInteger("pt_id"));
				mText.setText(""+mProductType.get(i).getAsString("pt_name"));
				String[] ids = getOnType();
				// Matching is by pt_id rather than by index, because a reload can shift rows.
				if(ids.length > 1 && Integer.valueOf(ids[1]).equals(mProductType.get(i).getAsInteger("pt_id"))) {
					layout.setBackgroundResource(R.drawable.list_item_bg_foc);
					lProductTypeList.setTag(i+","+mProductType.get(i).getAsInteger("pt_id"));
				}
				mText.setOnClickListener(new View.OnClickListener() {			
					public void onClick(View v) {
						if(v.getTag() != null) {
							int index = -1;
							LinearLayout layout = (LinearLayout) v.getParent();
							if(layout.getTag() != null) {
								index = Integer.valueOf(""+layout.getTag());
							}
							String[] ids = getOnType();
							if(ids.length > 1) {
								// clicking the selected item again clears the selection
								if(Integer.valueOf(ids[1]).equals(v.getTag())) {
									layout.setBackgroundResource(R.drawable.list_item_bg_def);
									lProductTypeList.setTag(null);
									return;
								} else {
									// A different row was selected before; its highlight is
									// cleared by finding its row through the stored index.
									int on = Integer.valueOf(ids[0]);
									LinearLayout onLayout = (LinearLayout) ((LinearLayout) lProductTypeList.getChildAt(on)).getChildAt(0);
									onLayout.setBackgroundResource(R.drawable.list_item_bg_def);
									layout.setBackgroundResource(R.drawable.list_item_bg_foc);
								}
							} else {
								layout.setBackgroundResource(R.drawable.list_item_bg_foc);
							}
							// Records the new selection as "rowIndex,pt_id", for example "0,5".
							lProductTypeList.setTag(index+","+v.getTag());
						};
					}
				});
				lProductTypeList.addView(layouts);
			}
		}
	}
	
	/**
	 * True when a type with the trimmed entered name already exists under parentId.
	 */
	private Boolean checkProductType(int parentId) {
		DatabaseHelper dh = getDh();
		List<ContentValues> productType = ProductType.queryByName(dh.getDb(), getTypeName(), parentId);
		dbDestory(dh);	
		return productType != null && productType.size() > 0 ? true : false;
	}
	
	/**
	 * The new type goes one level below its parent (Level+1) and is stamped with the merchant,
	 * store and user taken from the login info.
	 */
	private Boolean insertProductType(int parentId, int Level) {
		DatabaseHelper dh = getDh();
		ContentValues insert = ProductType.getInsertColumn();
		Bundle loginInfo = UserAuth.getLoginInfo();
		insert.put("pt_merchantid", loginInfo.getInt("merchantid"));
		insert.put("pt_storeid", loginInfo.getInt("storeid"));
		insert.put("pt_operuser", loginInfo.getString("user"));
		insert.put("pt_parentid", parentId);
		insert.put("pt_level", Level+1);
		insert.put("pt_name", ""+getTypeName());
		Boolean insertRes = ProductType.insert(dh.getDb(), insert);
		dbDestory(dh);		
		return insertRes;
	}
	
	private String getTypeName() {
    	return vTypeName.getText().toString().trim();
    }
	
	/**
	 * Converts the argument frgIndex into the index used for navigation, with 0 when it is absent.
	 * For example, frgIndex 3 gives 2.
	 */
	private int getResultIndex() {
    	Bundle args = this.getArguments();
    	return args != null && args.containsKey("frgIndex") ? args.getInt("frgIndex") - 1 : 0;
    }
	
	/**
	 * The flag is set first so that pending handler messages and tasks skip their results. The
	 * list is then cleared under the lock that queryProductType takes, so a query that finishes
	 * later cannot store its rows.
	 */
	private void destroy() {
		isDestroy = true;
		if(mPrompt != null) {
			mPrompt.dismiss();
		}
		if(mToast != null) {
			mToast.cancel();
		}
		removeLoading();
		synchronized (this) {
			if(mProductType != null) {
				mProductType.clear();
				mProductType = null;
			}
		}
		removeDelayMessage(DELAYRUN_WHAT_INITLIST);
	}
	
	public void onDestroyView() {
		destroy();
		super.onDestroyView();
		System.gc();
	}

	private void closeSoftInput() {
		if(getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
			InputMethodManager inputMethodManager = (InputMethodManager) this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	/**
	 * A touch down hides the soft keyboard before the event is passed on to the activity.
	 */
	public boolean onTouchEvent(MotionEvent event)
	{
	   if(event.getAction() == MotionEvent.ACTION_DOWN)
	   {
		   closeSoftInput();
	   }
	   return getActivity().onTouchEvent(event);
	}
	
	/**
	 * Returns the parent's fields plus "id" and "name2" of the selected child. name2 is looked up
	 * through the stored row index into mProductType.
	 */
	private void onfinish() {
		if(!isDestroy) {
			Bundle res = new Bundle();
			int fIndex = getResultIndex();
			res.putInt("parentid", mArgs.getInt("parentid", 0));
			res.putInt("level", mArgs.getInt("level", 0));
			res.putInt("index", mArgs.getInt("index", 0));
			res.putString("name", mArgs.getString("name"));
			String[] ids = getOnType();
			if(ids.length > 1) {
				res.putInt("id", Integer.valueOf(ids[1]));
				String name2 = (String) mProductType.get(Integer.valueOf(ids[0])).getAsString("pt_name");
				res.putString("name2", name2);
			}
			((Interface.OnNewFragmentLoadListener) getActivity()).onResultToFragment(res, fIndex+1, 0);
		}
	}

	public void OnFragmentSetResult(Bundle args) {
	
	}

	private class Clicks implements View.OnClickListener {		
		public void onClick(View v) {
			if(!isDestroy) {
				removeLoading();
				switch(v.getId()) {
				case R.id.productTypeTwo_back :
					int to = getResultIndex();
					((Interface.OnNewFragmentLoadListener) v.getContext()).onBackToFragment(to+1, to);
					break;
				case R.id.productTypeTwo_finish :
					// Finishing needs a selection, and the tag is null when nothing is selected.
					if(lProductTypeList.getTag() == null) {
						showTips(ProductTypeTwo.this.getResources().getString(R.string.productType_noselect));
					} else {
						onfinish();
					}
					break;
				case R.id.productTypeTwo_add_btn :
					// Empty names and names rejected by validIndectChar are refused before any
					// database work.
					if(getTypeName().length() == 0 || !ValidData.validIndectChar(getTypeName())) {
						showTips(ProductTypeTwo.this.getResources().getString(R.string.productType_addtype_error_valid));
					} else {
						// Confirming shows a saving indicator and starts the duplicate check. The
						// insert only follows if onPostExecute finds that the name is not taken.
						mPrompt = new Prompt(ProductTypeTwo.this.getActivity(), vTypeAdd)
				           .setSureButton(ProductTypeTwo.this.getResources().getString(R.string.confirm), new View.OnClickListener() {
				                public void onClick(View v) {
				                	mLoading = new Loading(vTypeAdd.getContext(),vTypeAdd);
									mLoading.setText(ProductTypeTwo.this.getResources().getString(R.string.saving));							
									mLoading.show();
									new asyncTask().execute(ASYNCTASK_KEY_CHECKTYPE);
				                }
				            })
				           .setCloseButton(ProductTypeTwo.this.getResources().getString(R.string.close), null) 
				           .setText(ProductTypeTwo.this.getResources().getString(R.string.productType_confirm_new)).show();
					}
					break;
				}				
			}
		}
	}
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		
		/**
		 * "result" defaults to true. After destroy no work runs and no "what" key is set.
		 */
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			if(!isDestroy) {
				switch(params[0]) {
				case ASYNCTASK_KEY_PRODUCTYPE_LIST :
					bundle.putInt("what", ASYNCTASK_KEY_PRODUCTYPE_LIST);
					queryProductType(mArgs.getInt("parentid", 0));
					break;
				case ASYNCTASK_KEY_CHECKTYPE :
					bundle.putInt("what", ASYNCTASK_KEY_CHECKTYPE);
					Boolean exists = checkProductType(mArgs.getInt("parentid", 0));
					// An existing name turns result false, which onPostExecute reports as a
					// duplicate.
					if(exists) {
						bundle.putBoolean("result", false);
					}
					break;
				case ASYNCTASK_KEY_ADDTYPE :
					bundle.putInt("what", ASYNCTASK_KEY_ADDTYPE);
					int parentId = mArgs.getInt("parentid", 0), level = mArgs.getInt("level", 0);
					bundle.putBoolean("result", insertProductType(parentId, level));
					break;
				}
			}
			
			return bundle;
		}
		protected void onProgressUpdate(Integer... progress) {
			
		}
				
		protected void onPostExecute(Bundle res) {
			if(!isDestroy) {
				removeLoading();
				int what;
				// A task that skipped its work carries no "what", so -1 matches no case below.
				if(res.containsKey("what")) {
					what = res.getInt("what");
				} else {
					what = -1;
				}
				switch(what) {
				case ASYNCTASK_KEY_PRODUCTYPE_LIST :
					listProductType();
					removeLoading();
					hideProgress();
					break;
				case ASYNCTASK_KEY_CHECKTYPE:
				    Boolean check = res.containsKey("result") ? res.getBoolean("result") : false;
				    if(!check) {
				    	removeLoading();
				    	showTips((ProductTypeTwo.this.getResources().getString(R.string.productType_addtype_error_exists)));
				    } else {
				    	// The name is free, so the insert runs as a separate background step.
				    	new asyncTask().execute(ASYNCTASK_KEY_ADDTYPE);
				    }
					break;
				case ASYNCTASK_KEY_ADDTYPE:
					Boolean add = res.containsKey("result") ? res.getBoolean("result") : false;
					if(add) {
						// Reloads so that the new type appears, and listProductType restores the
						// current selection by id.
						new asyncTask().execute(ASYNCTASK_KEY_PRODUCTYPE_LIST);
					}
					removeLoading();
					String tips;
					if(!add) {
						tips = ProductTypeTwo.this.getResources().getString(R.string.productType_addtype_fail);
					} else {
						tips = ProductTypeTwo.this.getResources().getString(R.string.productType_addtype_success);
					}
					showTips(tips);
					break;
					
				}
			}			
		}
	}
}
