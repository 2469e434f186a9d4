/*
 * Shows the barcode setting values stored for one rule category, lets the user pick one value
 * (radio mode) or up to five (checkbox mode), search them, and add a new named value. Arguments
 * carry the category, its key and any prior picks; the picks are kept as space-padded strings.
 * Database work runs in asyncTask, started directly or through the mDelay handler after a short
 * pause. Each task fills mQueryValue in the background, and onPostExecute copies it into
 * mBarcodeValue for ListAdapter. The isDestroy flag is set in onDestroyView, and the handler, the
 * tasks and the adapter check it so late callbacks do nothing. Finishing writes the picks back
 * into the arguments and replaces this page with the calling product fragment.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;

public class GetBarcodeValue extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener{
	/**
	 * Task codes passed to asyncTask; the exact query reports itself as
	 * ASYNCTASK_KEY_QUERYPRODUCT, so its result is shown through the search branch.
	 */
	private static final int ASYNCTASK_KEY_VALUES 		= 0;
	private static final int ASYNCTASK_KEY_QUERYPRODUCT = 1;
	private static final int ASYNCTASK_KEY_NEW 			= 2;
	private static final int ASYNCTASK_KEY_EXACT_QUERYPRODUCT 		= 3;
	
	/**
	 * Argument keys, read in onActivityCreated and written back in goFinish, so the calling page
	 * gets its own keys back.
	 */
	public  static final String CATEGORY_KEY 		= "veltatia.salewell.pages.GetBarcodeValue.CATEGORY_KEY";
	public  static final String CATEGORY_KEY_KEY 	= "veltatia.salewell.pages.GetBarcodeValue.CATEGORY_KEY_KEY";
	public  static final String CHECKED_NAME 		= "veltatia.salewell.pages.GetBarcodeValue.CHECKED_NAME";
	public  static final String CHECKED_CODE 		= "veltatia.salewell.pages.GetBarcodeValue.CHECKED_CODE";
	public  static final String IS_RADIO 			= "veltatia.salewell.pages.GetBarcodeValue.IS_RADIO";
	public  static final int PAGE_WIDTH				= 650;
	/**
	 * Request code matched in onActivityResult for a scanned product code.
	 */
	public static final int _RESULT_SCANNING_PRODCODE = 0x01;
	/**
	 * Handler message codes; DELAYRUN_TIME_DEFAULT is the pause in milliseconds before the query
	 * runs.
	 */
	private static final int DELAYRUN_WHAT_VALUES 		= 0;
	private static final int DELAYRUN_WHAT_QUERYPRODUCT = 1;
	private static final int DELAYRUN_TIME_DEFAULT 		= 100;
	private String mBarcodeCategory 	= "";
	private int mBarcodeCategoryKey 	= 0;
	/**
	 * Picks are held as tokens with a space before and after each one, e.g. " 01 02 ", so a whole
	 * code matches with " "+code+" " and never as part of a longer code.
	 */
	private String mCheckedCode 		= "";
	private String mCheckedName 		= "";
	private Boolean isRadio				= false;
	@SuppressWarnings("unused")
	private TextView vTitle;
	private EditText vProductSearch,vBarcodeName;
	private Button vSearchCode,vNew;
	private ListView vList;
	private ListAdapter mAdater;
	/**
	 * mBarcodeValue is what the list shows and is only replaced in onPostExecute; mQueryValue is
	 * written by the background queries.
	 */
	private List<ContentValues> mBarcodeValue = new ArrayList<ContentValues>();
	private List<ContentValues> mQueryValue = null;
	/**
	 * Cached rule rows that have the check flag set, loaded on demand before adding a value.
	 */
	private List<ContentValues> mRule = new ArrayList<ContentValues>();
	private LSToast mToast;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.get_barcode_value, container, false);
	}
	
	private Prompt mPrompt;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared again here because the same fragment object can have its view created again
		// after destroy() set it.
		isDestroy = false;
		if(getArguments() != null){
			if(getArguments().containsKey(CATEGORY_KEY))
				mBarcodeCategory = getArguments().getString(CATEGORY_KEY);
			if(getArguments().containsKey(CATEGORY_KEY_KEY))
				mBarcodeCategoryKey = getArguments().getInt(CATEGORY_KEY_KEY);
			if(getArguments().containsKey(CHECKED_CODE))
				mCheckedCode = getArguments().getString(CHECKED_CODE).trim();
			if(getArguments().containsKey(CHECKED_NAME))
				mCheckedName = getArguments().getString(CHECKED_NAME).trim();
			if(getArguments().containsKey(IS_RADIO))
				isRadio = getArguments().getBoolean(IS_RADIO);
		}
		// In radio mode only the first token of each prior pick is kept, e.g. "01 02" becomes
		// "01".
		if(isRadio){
			mCheckedCode = mCheckedCode.replaceAll("\\s.*$", "");
			mCheckedName = mCheckedName.replaceAll("\\s.*$", "");
		}
		// Pads the picks into the token format, e.g. "01 02" becomes " 01 02 " and an empty pick
		// becomes " ".
		if(mCheckedCode.equals(""))mCheckedCode = " ";else mCheckedCode = " "+mCheckedCode+" ";
		if(mCheckedName.equals(""))mCheckedName = " ";else mCheckedName = " "+mCheckedName+" ";
		// A key of zero or less names no category; goBack replaces this page only when the
		// arguments name a caller.
		if(mBarcodeCategoryKey <= 0)goBack();
		initView();
		showProgress();
		// The first list load goes through the handler, so it runs 100 ms later on a background
		// task.
		setQueryValuesDelayMessage();
	}
	private void initView(){
		vList = (ListView) getActivity().findViewById(R.id.getBarcodeValue_list);
		vBarcodeName = (EditText) getActivity().findViewById(R.id.getBarcodeValue_name);
		// New stays disabled until edtTextWatcher sees a name.
		vNew = (Button) getActivity().findViewById(R.id.getBarcodeValue_new);setVNewEnable(false);
		vBarcodeName.addTextChangedListener(edtTextWatcher);
		vTitle = (TextView) getActivity().findViewById(R.id.windowTop_center);
		vProductSearch = (EditText) getActivity().findViewById(R.id.getBarcodeValue_search_product);
		vSearchCode = (Button) getActivity().findViewById(R.id.getBarcodeValue_search_product_btn);
		// Search stays disabled until the search field's watcher sees text.
		vSearchCode.setEnabled(false);
		vSearchCode.setBackgroundResource(R.drawable.button_dark_background_xml);
		vSearchCode.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
		vTitle.setText(mBarcodeCategory+getResources().getString(R.string.getBarcodeValue_select));
		vBarcodeName.setHint(mBarcodeCategory);
		vList.setTag(null);
		vNew.setOnClickListener(new Clicks());
		vSearchCode.setOnClickListener(new Clicks());
		addTextWatcher();
	}
	private class Clicks implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// Ignores clicks that arrive after the view is torn down.
			if(isDestroy)return;
			removeLoading();
			closeShoftInputMode();
			switch (v.getId()) {
				case R.id.getBarcodeValue_search_product_btn:
					closeShoftInputMode();
					// Whether or not the field is empty, this runs the exact query, which passes
					// the same search text for both of its match arguments.
					if(vProductSearch.getText().toString().trim().equals("")){
						new asyncTask().execute(ASYNCTASK_KEY_EXACT_QUERYPRODUCT);
						break;
					}
					else{
						new asyncTask().execute(ASYNCTASK_KEY_EXACT_QUERYPRODUCT);
						break;				
					}
				case R.id.getBarcodeValue_new:
					String s =getBarcodeName();
					String mesg = "";
					// The checks run in order and each one overwrites the message, so a name with
					// a space always ends up with the space message.
					if(s.equals("")){
						mesg = "新增失败，请输"+mBarcodeCategory+"名称。";
					}else if(!ValidData.validIndectChar(s)){ 
						mesg = "新增失败，请输入合法的"+mBarcodeCategory+"名称。";
					}
					if(s.indexOf(" ") != -1){
						mesg = "新增失败，名称不能输入空格。";
					}
					// A bad name only shows a prompt and stops here, before any confirmation or
					// database work.
					if(!mesg.equals("")){
						mPrompt = new Prompt(getActivity(), vNew)
						.setSureButton(getResources().getString(R.string.confirm), null)
						.setText(mesg)
						.show();
						
						return;
					}
					// After confirmation a Loading overlay is shown; onPostExecute removes it when
					// the add task returns.
					mPrompt = new Prompt(getActivity(), vNew)
					.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							mLoading = new Loading(getActivity(), vNew);
							mLoading.setText("正在新增");
							mLoading.show();
							new asyncTask().execute(ASYNCTASK_KEY_NEW);
						}
					})
					.setCloseButton(getResources().getString(R.string.cancel), null)
					.setText("请确认是否要新增\""+getBarcodeName()+"\""+mBarcodeCategory+"?")
					.show();
					break;
			}
		}
	}
	
	/**
	 * Removing a pending message of the same code before sending a new one means only the last
	 * request in a burst runs: typing "abc" quickly gives one query 100 ms after the last key.
	 */
	private void removeDelayMessage(int what){
		if(mDelay != null && mDelay.hasMessages(what))mDelay.removeMessages(what);
	}
	private void setDelayMessage(int what,int time){
		if(mDelay != null){
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}	
	/**
	 * Created on the thread that builds the fragment; destroy() sets it to null, after which
	 * setDelayMessage and removeDelayMessage do nothing.
	 */
	Handler mDelay = new Handler() {  
        public void handleMessage(Message msg) {  
    		if(isDestroy)return;
            switch (msg.what) {  
	            case DELAYRUN_WHAT_VALUES:
					new asyncTask().execute(ASYNCTASK_KEY_VALUES);
					break;
	            case DELAYRUN_WHAT_QUERYPRODUCT:
					new asyncTask().execute(ASYNCTASK_KEY_QUERYPRODUCT);
					break;
            }  
        }  
    };  
    private void setQueryValuesDelayMessage(){setDelayMessage(DELAYRUN_WHAT_VALUES, DELAYRUN_TIME_DEFAULT);}
    private void setQuerProductDelayMessage(){setDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT, DELAYRUN_TIME_DEFAULT);}
    private void removeQueryProductDelayMessage(){removeDelayMessage(DELAYRUN_WHAT_QUERYPRODUCT);}
    /**
     * Background side does the database work and returns a Bundle holding a "what" code and, for
     * adds, the step flags; the UI side reads that Bundle.
     */
    private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{

		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			// Returns without a "what" entry, so onPostExecute falls to -1 and updates nothing.
			if(isDestroy)return bundle;
			switch (params[0]) {
				case ASYNCTASK_KEY_VALUES:
					bundle.putInt("what", ASYNCTASK_KEY_VALUES);
					queryValues();
					break;
				case ASYNCTASK_KEY_QUERYPRODUCT:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
					queryLikeValues(vProductSearch.getText().toString().trim());
					break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					// Rules are loaded only if the cache is empty.
					if(mRule == null || mRule.size() == 0)
						queryRules();
					Boolean definedRule = true;
					// If the category key has no checked rule, the rules are defined or updated
					// first, and the cache is cleared so the next add reloads them.
					if(!isDefinedRuleOnKey(mBarcodeCategoryKey)){
						definedRule = definedRule();
						if(mRule!=null)mRule.clear();
					}
					// Each step runs only if the previous one succeeded; the three flags let
					// onPostExecute name the step that failed.
					Boolean validSetting = false;
					Boolean insertSetting = false;
					if(definedRule){
						validSetting = validSetting();
						if(validSetting)
							insertSetting = insertRuleSetting();				
					}
					bundle.putBoolean("defined", definedRule);
					bundle.putBoolean("valid", validSetting);
					bundle.putBoolean("insert", insertSetting);
					break;
				case ASYNCTASK_KEY_EXACT_QUERYPRODUCT:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYPRODUCT);
					exactQueryValues(vProductSearch.getText().toString().trim());
					break;
				default:
					break;
			}
			return bundle;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override
		protected void onPostExecute(Bundle result) {
			if(isDestroy)return;
			// Runs on the UI thread, so it drops any Loading overlay from an add.
			removeLoading();
			hideProgress();
			int what = -1;
			if(result.containsKey("what"))what = result.getInt("what");
			switch (what) {
				case ASYNCTASK_KEY_VALUES:
					// The search bar is shown only for the style category and only when it has
					// values.
					mBarcodeValue = mQueryValue;
					if(mBarcodeValue != null && mBarcodeValue instanceof List){
						((RelativeLayout)getActivity().findViewById(R.id.getBarcodeValue_search)).setVisibility(mBarcodeCategoryKey == BarcodeRule.VALUE_KEY_STYLE&&mBarcodeValue.size() > 0?LinearLayout.VISIBLE:LinearLayout.GONE);
						notifyDataChange();
					}				
					break;
				case ASYNCTASK_KEY_QUERYPRODUCT:
					mBarcodeValue = mQueryValue;
					if(mBarcodeValue != null && mBarcodeValue instanceof List){
						notifyDataChange();
					}
					break;
				case ASYNCTASK_KEY_NEW:
					Boolean defined = false,valid = false,insert = false;
					if(result.containsKey("defined")) defined = result.getBoolean("defined");
					if(result.containsKey("valid")) valid = result.getBoolean("valid");
					if(result.containsKey("insert")) insert = result.getBoolean("insert");
					// On success the list is reloaded; clearing the name field disables New again
					// through its watcher.
					if(insert){
						new asyncTask().execute(ASYNCTASK_KEY_VALUES);
						showTips("新增\""+getBarcodeName()+"\""+mBarcodeCategory+"成功");
						vBarcodeName.setText("");
						return;
					}
					String mesg = "";
					// Message follows the first failed step: rule creation failed, the name
					// already exists or no free barcode is left, or a plain failure.
					if(!defined){
						mesg = "新增\""+getBarcodeName()+"\""+mBarcodeCategory+"失败，生成规则失败。";
					}else if(!valid){
						mesg = "新增\""+getBarcodeName()+"\""+mBarcodeCategory+"失败，\""+getBarcodeName()+"\""+mBarcodeCategory+"已经存在或者可分配数量已经用完。";
					}else{
						mesg = "新增\""+getBarcodeName()+"\""+mBarcodeCategory+"失败";
					}
					mPrompt = new Prompt(getActivity(), vNew)
					.setSureButton(getResources().getString(R.string.confirm), null)
					.setText(mesg)
					.show();
					break;
			}
		}
    }
    private void showProgress(){
    }
    private void hideProgress(){
    }
    /**
     * Each query opens its own helper and dbDestory closes both the database and the helper, so no
     * connection is held between tasks.
     */
    private DatabaseHelper getDh(){
    	return new DatabaseHelper(getActivity());
    }
    private void dbDestory(DatabaseHelper dh){
		dh.getDb().close(); dh.close();   	
    }
    private void showTips(String mesg){
    	// Keeps the toast so destroy() can cancel it.
    	mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
    }
    private Loading mLoading = null;
    private void removeLoading(){
		if(mLoading != null && mLoading instanceof Loading){
			mLoading.dismiss();mLoading = null;
		}
    }
    private String getBarcodeName(){
    	return vBarcodeName.getText().toString().trim();
    }
    /**
     * Keeps New enabled only while the name field has text.
     */
    private TextWatcher edtTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if(s.length()>0)
				setVNewEnable(true);
			else
				setVNewEnable(false);				
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
    private void addTextWatcher() {
    	if(isDestroy)return;
        vProductSearch.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            	
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            	
            }

            @SuppressLint("ResourceAsColor")
			public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// Any pending search is cancelled first, so each edit schedules at most one query.
            	removeQueryProductDelayMessage();
            	String prod = ""+s;
            	if(prod.length() > 0){
            		vSearchCode.setEnabled(true);
            		vSearchCode.setBackgroundResource(R.drawable.button_orange_xml);
            		vSearchCode.setTextColor(getResources().getColor(R.color.white));
            	}else{
            		vSearchCode.setEnabled(false);
            		vSearchCode.setBackgroundResource(R.drawable.button_dark_background_xml);
            		vSearchCode.setTextColor(getResources().getColor(R.color.col_btn_dark_text));            		
            	}
            	// If the text had leading or trailing whitespace or line breaks (as a scanner may
            	// append), it is normalised with getAllBarcode and set again, which runs this
            	// watcher again on the new text; selecting all lets the next scan replace it. E.g.
            	// "6901\n" gives dest "6901", which differs, so the field is rewritten.
            	String dest = ""+prod.trim().replace("\n", "").replace("\r", "");
        		if(!dest .isEmpty() && !prod.equals(dest )){
        			dest = PageFunction.getAllBarcode(dest);
        			removeQueryProductDelayMessage();
        			vProductSearch.setText(dest);
        			Selection.selectAll(vProductSearch.getText());
        		}else if(!dest .isEmpty())
                	setQuerProductDelayMessage();
        		else
            		setQueryValuesDelayMessage();
            }
        });
    }
	@Override 
	public void onResume() { 
		super.onResume();
	}
	/**
	 * The adapter is created once and reads mBarcodeValue directly, so a refresh only needs
	 * notifyDataSetChanged.
	 */
	private void setListAdapter(){
		if(mAdater == null){
			mAdater = new ListAdapter(getActivity());
		    vList.setAdapter(mAdater);
		}
	}
	private void notifyDataChange(){
		if(isDestroy)return;
		setListAdapter();
		mAdater.notifyDataSetChanged();
	}
	
    private void queryRules(){
    	DatabaseHelper dh = getDh();
    	mRule = BarcodeRule.query(dh.getDb(),BarcodeRule.VALUE_CHECK_YES);
    	dbDestory(dh);
    }
    private void queryValues(){
    	DatabaseHelper dh = getDh();
    	// All settings for the current category key, as shown when the search field is empty.
    	mQueryValue = BarcodeSetting.queryByRuleKey(dh.getDb(),mBarcodeCategoryKey);
    	dbDestory(dh);
    }
    private void exactQueryValues(String query){
    	DatabaseHelper dh = getDh();
    	mQueryValue = BarcodeSetting.queryByBarcodeAndRulekey(dh.getDb(),mBarcodeCategoryKey,query,query);
    	dbDestory(dh);
    }
    private void queryLikeValues(String query){
    	DatabaseHelper dh = getDh();
    	mQueryValue = BarcodeSetting.queryLikeByRuleKey(dh.getDb(),mBarcodeCategoryKey,query);
    	dbDestory(dh);
    }
    /**
     * With some checked rules cached, only this key's row is updated with the category name and
     * check flag. With none, four rule rows are inserted in one transaction and their defined
     * tables are filled; the custom rule is checked and named only when it is the current
     * category.
     */
    private Boolean definedRule(){
    	Boolean result = true;
    	DatabaseHelper dh = getDh();
    	if(mRule != null && mRule.size() > 0){
			ContentValues update = new ContentValues();
			update.put("br_name", mBarcodeCategory);
			update.put("br_check", BarcodeRule.VALUE_CHECK_YES);
			result = BarcodeRule.updateByKey(dh.getDb(), update, mBarcodeCategoryKey);
    	}else{
        	Bundle loginInfo = UserAuth.getLoginInfo();
    		ContentValues cv = BarcodeRule.getInsertColumn();
    		cv.put("br_merchantid", loginInfo.getInt("merchantid"));
    		cv.put("br_storeid", loginInfo.getInt("storeid"));
    		cv.put("br_operuser", loginInfo.getString("user"));
    		cv.put("br_addtime", Function.getDateTime(0, null));
    		cv.put("br_remark", PageFunction.getBarcodeRuleRemark());
    		
    		// cv is reused for each row; only key, name, check and length change, and the shared
    		// columns set above stay.
    		dh.getDb().beginTransaction();
    		cv.put("br_key", BarcodeRule.VALUE_KEY_STYLE);
    		cv.put("br_name", ""+getResources().getString(R.string.barcodeRule_style));
			cv.put("br_check", BarcodeRule.VALUE_CHECK_YES);
			cv.put("br_length", BarcodeRule.VALUE_LENGTH_STYLE);
			// After the first failed insert the rest are skipped, and endTransaction without
			// setTransactionSuccessful rolls all of them back.
			if (result)if (!BarcodeRule.insert(dh.getDb(), cv))result = false;
			
    		cv.put("br_key", BarcodeRule.VALUE_KEY_COLOR);
    		cv.put("br_name", ""+getResources().getString(R.string.barcodeRule_color));
			cv.put("br_check", BarcodeRule.VALUE_CHECK_YES);
			cv.put("br_length", BarcodeRule.VALUE_LENGTH_COLOR);
			if (result)if (!BarcodeRule.insert(dh.getDb(), cv))result = false;
			
    		cv.put("br_key", BarcodeRule.VALUE_KEY_SIZE);
    		cv.put("br_name", ""+getResources().getString(R.string.barcodeRule_size));
			cv.put("br_check", BarcodeRule.VALUE_CHECK_YES);
			cv.put("br_length", BarcodeRule.VALUE_LENGTH_SIZE);
			if (result)if (!BarcodeRule.insert(dh.getDb(), cv))result = false;
			
    		cv.put("br_key", BarcodeRule.VALUE_KEY_CUSTOM_ONE);
    		cv.put("br_name", mBarcodeCategoryKey == BarcodeRule.VALUE_KEY_CUSTOM_ONE?mBarcodeCategory:"");
			cv.put("br_check", mBarcodeCategoryKey == BarcodeRule.VALUE_KEY_CUSTOM_ONE?BarcodeRule.VALUE_CHECK_YES:BarcodeRule.VALUE_CHECK_NO);
			cv.put("br_length", BarcodeRule.VALUE_LENGTH_CUSTOM_ONE);
			if (result)if (!BarcodeRule.insert(dh.getDb(), cv))	result = false;
			if(result){
				BarcodeRuleDefined.initInsertStyle(dh.getDb(), BarcodeRule.VALUE_LENGTH_STYLE);
				BarcodeRuleDefined.initInsertColor(dh.getDb(), BarcodeRule.VALUE_LENGTH_COLOR);
				BarcodeRuleDefined.initInsertSize(dh.getDb(), BarcodeRule.VALUE_LENGTH_SIZE);
				BarcodeRuleDefined.initInsertCustomOne(dh.getDb(), BarcodeRule.VALUE_LENGTH_CUSTOM_ONE);
				
				dh.getDb().setTransactionSuccessful();
			}
			dh.getDb().endTransaction();
    	}
    	
    	dbDestory(dh);
    	return result;
    }
    /**
     * True only when the name lookup returns an empty list; a null result counts as invalid.
     */
    private Boolean validSetting(){
    	Boolean result = false;
    	DatabaseHelper dh = getDh();
    	List<ContentValues> settings = BarcodeSetting.queryByNameAndRulekey(dh.getDb(),mBarcodeCategoryKey,getBarcodeName());
    	dbDestory(dh);
    	if(settings != null && settings.size() == 0)result = true;
    	return result;
    }
    /**
     * Claims the first row that queryInvalid returns for this key and marks it valid with the new
     * name, user and time. No row left gives false, which the UI reports as already existing or
     * used up.
     */
    private Boolean insertRuleSetting(){
    	DatabaseHelper dh = getDh();
    	Boolean result;
    	List<ContentValues> valid = BarcodeSetting.queryInvalid(dh.getDb(),mBarcodeCategoryKey);
    	if(valid != null && valid.size() != 0){
    		String  barcode = valid.get(0).getAsString("bs_barcode");
			ContentValues update = new ContentValues();
			update.put("bs_operuser", UserAuth.getLoginInfo().getString("user"));
			update.put("bs_barcode", barcode);
			update.put("bs_name", getBarcodeName());
			update.put("bs_valid", BarcodeSetting.VALUE_VALID_YES);
			update.put("bs_addtime", Function.getDateTime(0, null));
			result = BarcodeSetting.updateByRulekeyAndBarcode(dh.getDb(), update,mBarcodeCategoryKey, barcode);
			// For the style category the barcode is also passed to initInsertStyleExcept after a
			// successful update.
			if(result && mBarcodeCategoryKey == BarcodeRule.VALUE_KEY_STYLE)
				BarcodeRuleDefined.initInsertStyleExcept(dh.getDb(), barcode);
    	}else
    		result = false;
    	dbDestory(dh);
    	return result;
    }
    private Boolean isDefinedRuleOnKey(int key){
    	// False after destroy, with no cache or with a non-positive key; otherwise true when any
    	// cached rule's br_key equals the key.
    	if(isDestroy || mRule == null || key <= 0)return false;
    	for (int i = 0; i < mRule.size(); i++) 
    		if(mRule.get(i).getAsInteger("br_key") == key)return true;
    	return false;
    }
    
	/**
	 * Binds rows from the outer mBarcodeValue; getItem and getItemId are not used and return null
	 * and 0.
	 */
	public class ListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		private Context mContext;
		public ListAdapter(Context c) {
			mContext = c; 
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return mBarcodeValue != null ?   mBarcodeValue.size() : 0;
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
		public View getView(int i, View convertView, ViewGroup parent) {
			// After destroy or with no data the recycled view is returned unbound.
			if(isDestroy || mBarcodeValue == null)return convertView;
			ViewHolder holder;
			if (convertView == null) { 
				holder = new ViewHolder();  
				convertView = mInflater.inflate(R.layout.get_barcode_value_item, null);
				holder.vName =(TextView) convertView.findViewById(R.id.getBarcodeValueItem_name);
				holder.vRadio =(RadioButton) convertView.findViewById(R.id.getCategoryItem_radio);
				holder.vCheckBox =(CheckBox) convertView.findViewById(R.id.getCategoryItem_checkbox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Whitespace is removed from the name so it stays one token in mCheckedName; the code
			// is used as stored.
			final String name =("" + mBarcodeValue.get(i).getAsString("bs_name")).replaceAll("\\s", "");
			final String code = ("" + mBarcodeValue.get(i).getAsString("bs_barcode"));
			holder.vName.setText(name);
			Boolean  checked  = false;
			
			// Token match, e.g. mCheckedCode " 01 02 " contains " 02 " so the row for code "02" is
			// checked.
			checked  = mCheckedCode.indexOf(" "+code+" ") != -1;
			if(!isRadio){
				holder.vRadio.setVisibility(Button.GONE);
				holder.vCheckBox.setVisibility(Button.VISIBLE);
				holder.vCheckBox.setChecked(checked);				
			}else{
				holder.vRadio.setVisibility(Button.VISIBLE);
				holder.vCheckBox.setVisibility(Button.GONE);
				holder.vRadio.setChecked(checked);				
			}
			// The radio and checkbox only show state; clicks go to the row layout below.
			holder.vCheckBox.setClickable(false);
			holder.vRadio.setClickable(false);
			
			LinearLayout layout = (LinearLayout) holder.vName.getParent();
			layout.setOnClickListener(new View.OnClickListener() {

				@SuppressLint("ShowToast") @Override
				public void onClick(View v) {
					final int maxChecked = 5;
					if(!isRadio){
						// Reads the checkbox as last bound, so a checked row is removed and an
						// unchecked row is added.
						if(((CheckBox)((LinearLayout) v).findViewById(R.id.getCategoryItem_checkbox)).isChecked()){
							//减
							mCheckedCode = mCheckedCode.replace(" "+code+" ", " ");
							mCheckedName = mCheckedName.replace(" "+name+" ", " ");
						}
						else{
							//加
							if(mCheckedCode.trim().split("\\s").length >= maxChecked){
								Log.e("mCheckedCode", ""+mCheckedCode);
								mPrompt = new Prompt(getActivity(), vNew)
								.setSureButton(getResources().getString(R.string.close), null)
								.setText("最多可以选择"+maxChecked+"个"+mBarcodeCategory)
								.show();
								
								return;
							}
							// The string already ends in a space, so appending code plus a space
							// keeps the format: " 01 " becomes " 01 02 ".
							mCheckedCode += code+" ";
							mCheckedName += name+" ";
						}
					}else{
						// Radio mode replaces the pick with this row alone.
						mCheckedCode = " "+code+" ";
						mCheckedName = " "+name+" ";
					}
					// Rebinds all rows so the check marks follow the new pick strings.
					notifyDataChange();
				}
				});
			
			return convertView;
		}

		public final class ViewHolder {
			public TextView vName;
			public RadioButton vRadio;
			public CheckBox vCheckBox;
		}
	}
	private Boolean isDestroy = false;
	/**
	 * Dismisses open dialogs, marks the page destroyed and drops the handler so queued messages
	 * and running tasks stop at their isDestroy or null checks.
	 */
	private void destroy(){
		if(mPrompt!= null)mPrompt.dismiss();
		if(mToast != null)mToast.cancel();
		removeLoading();
		isDestroy = true;
		mDelay = null;
		if(mBarcodeValue != null && mBarcodeValue .size() > 0){
			mBarcodeValue.clear();
			mBarcodeValue = null;
		}
		
	}
	
	@Override
	public void onDestroyView() {
		destroy();	
		super.onDestroyView();
		System.gc();
	}
	/**
	 * Returns to the page named by CLASS_KEY in the arguments, passing the arguments unchanged, so
	 * prior picks are kept. Any other or missing name leaves this page shown.
	 */
	private void goBack(){
		Bundle bundle = null;
		if(getArguments() != null)
			bundle = getArguments();
		else
			bundle = new Bundle();
		Fragment f = null;
		if(bundle.containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			if(bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductEdit"))
				f = new ProductEdit();
			else if(bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductNew"))
				f = new ProductNew();
		}
		if(f != null){
			f.setArguments(bundle);
			WindowActivity.replaceFragment(getActivity(), f, true);
		}
	}  
	/**
	 * Writes the picks into the arguments bundle (this fragment's own when present) without the
	 * padding, e.g. " 01 02 " becomes "01 02", and hands them to the calling page.
	 */
	private void goFinish(){
		Bundle bundle = null;
		if(getArguments() != null)
			bundle = getArguments();
		else
			bundle = new Bundle();
		bundle.putString(CATEGORY_KEY, mBarcodeCategory);
		bundle.putInt(CATEGORY_KEY_KEY, mBarcodeCategoryKey);
	  	bundle.putString(CHECKED_NAME, mCheckedName.trim());
		bundle.putString(CHECKED_CODE, mCheckedCode.trim());
		Fragment f = null;
		if(bundle.containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")){
			if(bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductEdit"))
				f = new ProductEdit();
			else if(bundle.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductNew"))
				f = new ProductNew();
		}
		if(f != null){
			f.setArguments(bundle);
			WindowActivity.replaceFragment(getActivity(), f, true);
		}
	}  
	
	/**
	 * Posted to the UI thread; hides the keyboard only when a view has focus and the input method
	 * is active.
	 */
	private void closeShoftInputMode(){	
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager  inputMethodManager=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);   
				 if(getActivity().getCurrentFocus() instanceof View){   
					 if(inputMethodManager.isActive())
						 inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);   
				 }
			}
		});
	}
	@Override
	public void onBackClick() {
		closeShoftInputMode();
		goBack();
		
	}
	@Override
	public void onConfirmClick() {
		
	}
	@Override
	public void onFinishClick() {
		closeShoftInputMode();
		goFinish();		
	}
	@Override
	public void onCloseClick() {
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A scanned value is put in the search field, whose watcher then cleans it and runs the
		// search.
		if(resultCode == Activity.RESULT_CANCELED) return;
		if(requestCode == _RESULT_SCANNING_PRODCODE){
			String s = "";
			if(data.hasExtra("value"))s= data.getStringExtra("value").toString().trim();
			if(s.length()>0)
				vProductSearch.setText(s+"");
		}
	}
	/**
	 * Sets New's enabled state and its colours together so the look follows the state.
	 */
	private void setVNewEnable(boolean bool) {
		vNew.setEnabled(bool);
		if(bool){
		  	vNew.setBackgroundResource(R.drawable.button_red_xml);
		  	vNew.setTextColor(getResources().getColor(R.color.white));
		}else{
			vNew.setBackgroundResource(R.drawable.button_dark_background_xml);
			vNew.setTextColor(getResources().getColor(R.color.col_btn_dark_text));
		}
	}
}
