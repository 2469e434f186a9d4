/*
 * Lets a user define which segments make up a product barcode (style, colour, size and one
 * optional custom segment), saves that rule to the local database and seeds attribute-code rows
 * for each segment. On start a delayed handler message launches a background task that loads the
 * saved rule rows into mRule and checks whether any barcodes are in use; the task's result
 * callback then fills the screen and enables the submit button. Saving runs on the same task
 * class: when a rule already exists, it first wipes the rule, the settings and every product,
 * stock, sales and picture table in one transaction, then inserts the rule and settings again.
 * mRule, hasBarcodesUsed and isDestroy are shared between the UI thread and the background task,
 * and isDestroy makes every late callback do nothing once the view is gone. The static helpers
 * build zero-padded codes and are public for other pages to call with an open database.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.OnLeftMenuListener;
import veltatia.salewell.pages.lib.PageFunction;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.AdvanceSales;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;
import veltatia.salewell.pages.sql.Barcodes;
import veltatia.salewell.pages.sql.PictureInfo;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductInventory;
import veltatia.salewell.pages.sql.ProductInventoryDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ReserveAdjust;
import veltatia.salewell.pages.sql.ReserveAllocation;
import veltatia.salewell.pages.sql.Warehouse;

public class BarcodeRuleDefined extends Fragment implements Interface.OnFrgmentDestroyTrigger{
	/**
	 * Task keys go in as the AsyncTask parameter and come back under "what" in the result bundle,
	 * so onPostExecute knows which job finished.
	 */
	private static final int ASYNCTASK_KEY_QUERYRULE = 0;
	private static final int ASYNCTASK_KEY_SAVERULE = 1;
	/**
	 * Only one delayed job exists: the rule query, sent 300 ms after the activity is created.
	 */
	private static final int DELAYRUN_WHAT_QUERYRULE = 0;
	private static final int DELAYRUN_TIME_DEFAULT = 300;

	/**
	 * Prefix of the preference key for the "don't show again" flag; the merchant and store ids are
	 * appended, so each store has its own flag.
	 */
	public static final String SHARE_NAME_SETTING = "BarcodeRuleDefined.settingShare_";
	
	public static final int MOST_BARCODE_LENGTH = 12;
	public static final int RULE_MOST = 6;
	
	/**
	 * Source of zero padding: static helpers take the first hold characters, so hold must lie
	 * between 0 and 12 for substring to succeed.
	 */
	public static final String CODES = "000000000000";
	public static final int _RESULT_NEW = 0;
	public static final int _RESULT_DETAIL = 1;
	
	private CheckBox vStyle;
	private CheckBox vColor;
	private CheckBox vSize;
	private CheckBox vCustomOne;
	private TextView vSpStyle;
	private TextView vSpColor;
	private TextView vSpSize;
	private TextView vSpCustomOne;
	/**
	 * Length label template read from resources; each '*' is replaced by a segment length in
	 * getHoleStr.
	 */
	private String mHold;
	private EditText vCustomOneInput;
	private Button vExample;
	/**
	 * Saved rule rows, one per key, with br_key, br_check and br_name; written by the background
	 * task and read on the UI thread. It can be null after a query or after cleanRule.
	 */
	private List<ContentValues> mRule = new ArrayList<ContentValues>();
	/**
	 * Set by queryBarcode only when rules exist; it picks the stronger warning shown before an
	 * existing rule is replaced.
	 */
	private Boolean hasBarcodesUsed = false;
	
	/**
	 * Becomes true once the user confirms leaving through the prompt in OnFrgmentDestroy;
	 * isFrgmentDestroy reports it.
	 */
	private Boolean isLeave = false;
	/**
	 * Set in destroy; handler messages, click and check listeners and both task callbacks test it
	 * and do nothing once it is true.
	 */
	private Boolean isDestroy = false;
	private PopupWindow mAskWindow = null;
	private Loading mLoading = null;
	private LSToast mToast;
	private Prompt mPrompt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		return inflater.inflate(R.layout.barcode_rule, container,false);
	}
	
	/**
	 * Runs after the activity's views exist, so the findViewById calls in initView can resolve;
	 * isDestroy is reset in case the fragment instance is reused.
	 */
	@Override 
    public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        initView();
        // The query is deferred by 300 ms through mDelay rather than started directly.
        setQueryRuleDelayMessage();
        // Registers this page with the host so menu changes go through OnFrgmentDestroy first.
        if(getActivity() instanceof Main){
			((Main) getActivity()).setFrgmentDestroyTrigger(this);
		}
    } 
	
	/**
	 * Looks up widgets in the activity's view tree, tags them with rule keys and lengths, and
	 * wires up the listeners that need no saved data. The submit button is not wired here;
	 * onPostExecute attaches it after the first query.
	 */
	private void initView(){
		
		vStyle = (CheckBox)getActivity().findViewById(R.id.barcodeRule_style);
		vColor = (CheckBox)getActivity().findViewById(R.id.barcodeRule_color);
		vSize = (CheckBox)getActivity().findViewById(R.id.barcodeRule_size);
		vCustomOne = (CheckBox)getActivity().findViewById(R.id.barcodeRule_custom_one);
		
		vCustomOneInput = (EditText)getActivity().findViewById(R.id.barcodeRule_custom_one_input);
		
		vSpStyle = (TextView)getActivity().findViewById(R.id.barcodeRule_style_hold);
		vSpColor = (TextView)getActivity().findViewById(R.id.barcodeRule_color_hold);
		vSpSize = (TextView)getActivity().findViewById(R.id.barcodeRule_size_hold);
		vSpCustomOne = (TextView)getActivity().findViewById(R.id.barcodeRule_custom_one_hold);
		
		mHold = getResources().getString(R.string.barcodeRule_hole);
		
		vExample = (Button)getActivity().findViewById(R.id.BarcodeRule_example);
		
		// Rule keys are stored as view tags on the checkboxes.
		vStyle.setTag(BarcodeRule.VALUE_KEY_STYLE);
		vColor.setTag(BarcodeRule.VALUE_KEY_COLOR);
		vSize.setTag(BarcodeRule.VALUE_KEY_SIZE);
		vCustomOne.setTag(BarcodeRule.VALUE_KEY_CUSTOM_ONE);
		
		// Segment lengths are stored as tags on the hold labels; insertRule reads these tags back
		// to decide how many setting rows to seed.
		vSpStyle.setTag(BarcodeRule.VALUE_LENGTH_STYLE);
		vSpColor.setTag(BarcodeRule.VALUE_LENGTH_COLOR);
		vSpSize.setTag(BarcodeRule.VALUE_LENGTH_SIZE);
		vSpCustomOne.setTag(BarcodeRule.VALUE_LENGTH_CUSTOM_ONE);
		vSpStyle.setText(getHoleStr(BarcodeRule.VALUE_LENGTH_STYLE));
		vSpColor.setText(getHoleStr(BarcodeRule.VALUE_LENGTH_COLOR));
		vSpSize.setText(getHoleStr(BarcodeRule.VALUE_LENGTH_SIZE));
		vSpCustomOne.setText(getHoleStr(BarcodeRule.VALUE_LENGTH_CUSTOM_ONE));
		
		vCustomOneInput.setOnFocusChangeListener(new FocusChange());
		// Installs the watcher that refreshes the summary whenever the custom name changes while
		// its checkbox is ticked.
		customOneInputTextChange();
		
		vExample.setOnClickListener(new Clicks());
		
		((Button)getActivity().findViewById(R.id.barcodeRule_rule)).setBackgroundResource(R.drawable.tab_selected);
		((Button)getActivity().findViewById(R.id.barcodeRule_setting)).setOnClickListener(new Clicks());
	}
	
	/**
	 * Rewrites the four summary rows: each length label is the barcodeRule_hole_two template with
	 * '*' replaced by that segment's length, and the fourth row also shows the custom segment
	 * name.
	 */
	private void initHold(){
		
		String txLen = getResources().getString(R.string.barcodeRule_hole_two);
		
		TextView vAutoName;
		TextView vAutoLen;
		
		vAutoLen = (TextView)getActivity().findViewById(R.id.barcodeRule_autoone_hold);
		int holdLen = BarcodeRule.VALUE_LENGTH_STYLE;
		vAutoLen.setText(txLen.replace("*", holdLen+""));
		
		vAutoLen = (TextView)getActivity().findViewById(R.id.barcodeRule_autotwo_hold);
		holdLen = BarcodeRule.VALUE_LENGTH_COLOR;
		vAutoLen.setText(txLen.replace("*", holdLen+""));
		
		vAutoLen = (TextView)getActivity().findViewById(R.id.barcodeRule_autothree_hold);
		holdLen = BarcodeRule.VALUE_LENGTH_SIZE;
		vAutoLen.setText(txLen.replace("*", holdLen+""));
		
		vAutoName = (TextView)getActivity().findViewById(R.id.barcodeRule_autofour_tips);
		vAutoLen = (TextView)getActivity().findViewById(R.id.barcodeRule_autofour_hold);
		
		// The name falls back from typed text to the hint, then to the resource string;
		// FocusChange empties the hint while the field has focus, so an empty focused field
		// reaches the resource fallback.
		String holdName = vCustomOneInput.getText().toString().trim();
		if(holdName.equals("")){
			holdName = vCustomOneInput.getHint().toString().trim();
		}
		if(holdName.equals("")){
			holdName = getResources().getString(R.string.barcodeRule_custom_one);
		}
		holdLen = BarcodeRule.VALUE_LENGTH_CUSTOM_ONE;
		vAutoLen.setText(txLen.replace("*", holdLen+""));
		vAutoName.setText(holdName);
	}
	/**
	 * String.replace swaps every '*', so a template such as "x*" with n = 4 gives "x4".
	 */
	private String getHoleStr(int n){
		return mHold.replace("*",n+"");
	}
	/**
	 * Removes a pending message only when a handler exists and actually holds one.
	 */
	private void removeDelayMessage(int what){
		if(mDelay != null && mDelay.hasMessages(what)){
			mDelay.removeMessages(what);
		}
	}
	/**
	 * Cancels any pending message of the same kind before sending, so repeated calls leave just
	 * one query scheduled; once destroy has nulled mDelay this does nothing.
	 */
	private void setDelayMessage(int what,int time){
		if(mDelay != null){
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what,time);
		}
	}
	private void setQueryRuleDelayMessage(){
		setDelayMessage(DELAYRUN_WHAT_QUERYRULE,DELAYRUN_TIME_DEFAULT);
	}
	/**
	 * Each database operation opens its own helper and must pass it to dbDestory when done.
	 */
	private DatabaseHelper getDh(){
		DatabaseHelper dh = new DatabaseHelper(getActivity());
		return dh;
	}
	/**
	 * Closes the database first and then the helper; call only after any transaction on it has
	 * ended.
	 */
	private void dbDestory(DatabaseHelper dh){	
		dh.getDb().close();
		dh.close();
	}
	/**
	 * The toast is kept in mToast so destroy can cancel it.
	 */
	private void showTips(String mesg){
		mToast = new LSToast(getActivity(),mesg,0);
	}
	private void removeLoading(){
		if(mLoading instanceof Loading){
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	/**
	 * Only the text-changed callback does work; the summary refresh is skipped while the custom
	 * checkbox is unchecked.
	 */
	private void customOneInputTextChange(){
		vCustomOneInput.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(vCustomOne.isChecked()){
					initHold();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	/**
	 * Both setters are only called with true, from initDisplay, when saved rules exist.
	 */
	private void setDefinedRuleCheck(Boolean valid){
		vCustomOne.setClickable(valid);
	}
	private void setDefinedRuleValid(Boolean valid){
		vCustomOneInput.setEnabled(valid);
	}
	/**
	 * Runs on the UI thread after a query. It restores the custom segment from mRule, marks the
	 * status label, and redraws the summary.
	 */
	private void initDisplay(){
		// The listener is attached before setChecked so restoring a ticked custom segment also
		// runs Checked and refreshes the summary.
		vCustomOne.setOnCheckedChangeListener(new Checked());
		TextView isSetRule = (TextView)getActivity().findViewById(R.id.barcodeRule_isset);
		// The status label gets one fixed text and red colour when any rule rows exist, and
		// another text in the theme colour otherwise.
		if(mRule != null && mRule.size() > 0){
			for(int i=0;i<mRule.size();i++){
				// Only a custom-one row that is checked changes the widgets; an unchecked row
				// leaves the checkbox and input untouched.
				if(mRule.get(i).getAsInteger("br_key") == BarcodeRule.VALUE_KEY_CUSTOM_ONE){
					if(mRule.get(i).getAsInteger("br_check") == BarcodeRule.VALUE_CHECK_YES){
						vCustomOne.setChecked(true);
						vCustomOneInput.setText(mRule.get(i).getAsString("br_name"));
					}
				}
			}
			setDefinedRuleValid(true);
			setDefinedRuleCheck(true);
			isSetRule.setText("( 已设定 )");
			isSetRule.setTextColor(getResources().getColor(R.color.color_red));
		}else{
			isSetRule.setText("( 未设定 )");
			isSetRule.setTextColor(getResources().getColor(R.color.text_theme));
		}
		// Called again at the end because a query with no rules changes no widget and so triggers
		// no watcher.
		initHold();
	}
	/**
	 * Runs on the background thread and replaces mRule with the query result, which may be null.
	 */
	private void queryBarcodeRule(){
		DatabaseHelper dh = getDh();
		mRule = BarcodeRule.query(dh.getDb());
		dbDestory(dh);
	}
	/**
	 * Runs on the background thread; any returned row of used barcodes sets the flag.
	 */
	private void queryBarcode(){
		DatabaseHelper dh = getDh();
		List<ContentValues> barcodes = Barcodes.queryUsed(dh.getDb());
		dbDestory(dh);
		if(barcodes != null && barcodes.size() > 0){
			hasBarcodesUsed = true;
		}else{
			hasBarcodesUsed = false;
		}
	}
	/**
	 * Pulls the number out of a code by dropping everything before the first non-zero digit.
	 * matches() must cover the whole string, so the lazy groups grow until they reach the end:
	 * "00120" gives group "120" and so 120. The text is only parsed when ValidData.validInt
	 * accepts it; otherwise 0 is returned.
	 */
	public static int stringToInt(String string) {
		String regex = ".*?([1-9]\\d*?)";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(string);
		String s = "";
		if (matcher.matches()) {
			s = matcher.group(1);
		}
		if (!(ValidData.validInt(s))) {
			return 0;
		} else {
			return Integer.valueOf(s);
		}
	}
	/**
	 * Returns one end of a window of five codes either side of the given code, clamped to 1 and to
	 * the largest value that fits in hold digits. With hold 3, maxLen is 1000: code "003" gives
	 * start 1 and end 8, and code "997" gives start 992 and end 999.
	 */
	public static int getStartOrEnd(String code,int hold,Boolean isEnd){
		int intCode = stringToInt(code);
		int tem = 5;
		String template = CODES.substring(0, hold);
		int maxLen = Integer.valueOf("1"+template);
		int start = intCode - tem;
		if(start < 1){
			start = 1;
		}
		int end = intCode + tem;
		if(end >= maxLen){
			end = maxLen - 1;
		}
		return (isEnd) ? end : start;
	}
	/**
	 * Left-pads num with zeros to hold digits, e.g. (7, 3) gives "007". num must have no more than
	 * hold digits, or the substring length goes negative.
	 */
	public static String intToBarcode(int num,int hold){
		String template = CODES.substring(0, hold);
		int l = (num+"").length();
		return  template.substring(0, hold - l)+num;
	}
	/**
	 * Lists the padded codes in the window around code, leaving out the code itself. With a style
	 * length of 3, "005" yields 001 to 010 without 005, which is nine codes.
	 */
	public static String[] getPrevStyleBarcodes(String code){
		String barcodes = "";
		int intCode = stringToInt(code);
		int hold = BarcodeRule.VALUE_LENGTH_STYLE;
		int start = getStartOrEnd(code,hold,false);
		int end = getStartOrEnd(code,hold,true);
		for(int i=start;i<=end;i++){
			if(i != intCode){
				barcodes += (barcodes.equals("")?"":",")+intToBarcode(i,hold);
			}
		}
		// The joined string is split back into an array; one code gives a single-element array and
		// none gives an empty array.
		return (barcodes.equals("")) ? new String[]{} : ((barcodes.indexOf(",") != -1) ? barcodes.split("\\,"):new String[]{barcodes});
	}
	/**
	 * Adds invalid, unnamed style settings for the codes near the given one, taking the current
	 * user's merchant, store and user from the login info. It skips codes that already appear in
	 * the bs_barcode value of the first row returned for that range.
	 */
	public static void initInsertStyleExcept(SQLiteDatabase db,String code){
		int hold = BarcodeRule.VALUE_LENGTH_STYLE;
		int ruleKey = BarcodeRule.VALUE_KEY_STYLE;
		String startBarcode = intToBarcode(BarcodeRuleDefined.getStartOrEnd(code,hold,false),hold);
		String endBarcode = intToBarcode(BarcodeRuleDefined.getStartOrEnd(code,hold,true),hold);		
		List<ContentValues> settings = BarcodeSetting.queryBarcodesExcept(db,ruleKey,startBarcode,endBarcode);
		String barcodes = "";
		// Only the first returned row is read; its value is trimmed and wrapped in commas for the
		// indexOf test below.
		if(settings != null && settings.size() > 0){
			barcodes = settings.get(0).getAsString("bs_barcode");
			barcodes = (barcodes == null) ? "" :barcodes.trim();
			barcodes = (barcodes.equals("")) ? barcodes : ","+barcodes+",";
		}
		String prevBarcodes[] = getPrevStyleBarcodes(code);
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues cv = BarcodeSetting.getInsertColumn();
		cv.put("bs_merchantid", loginInfo.getInt("merchantid"));
		cv.put("bs_storeid", loginInfo.getInt("storeid"));
		cv.put("bs_operuser", loginInfo.getString("user"));
		cv.put("bs_rulekey", ruleKey);
		cv.put("bs_name","");
		cv.put("bs_valid",BarcodeSetting.VALUE_VALID_NO);
		cv.put("bs_addtime", Function.getDateTime(0, null));
		cv.put("bs_remark", "");
		for(int i=0;i<prevBarcodes.length;i++){
			// The check is a plain substring search on the wrapped value.
			if(barcodes.indexOf(prevBarcodes[i]) == -1){
				cv.put("bs_barcode",prevBarcodes[i]);
				BarcodeSetting.insert(db,cv);
			}
		}
		cv.clear();
	}
	/**
	 * Seeds style settings: padded codes from 1 upward, stopping at the first number with more
	 * than hold digits or after 20 rows. hold 0 makes maxLen 1, and the loop breaks at once
	 * without inserting.
	 */
	public static void initInsertStyle(SQLiteDatabase db,int hold){
		String styles[] = new String[]{};
		String template;
		if(hold <= CODES.length()){
			template = CODES.substring(0, hold); 
		}else{
			template = CODES;
		}
		// maxLen is 10 to the power of hold: hold 2 gives Integer.valueOf("100") = 100.
		int maxLen = Integer.valueOf("1"+template);
		int preLen = 20;
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues cv = BarcodeSetting.getInsertColumn();
		cv.put("bs_merchantid", loginInfo.getInt("merchantid"));
		cv.put("bs_storeid", loginInfo.getInt("storeid"));
		cv.put("bs_operuser", loginInfo.getString("user"));
		cv.put("bs_rulekey", BarcodeRule.VALUE_KEY_STYLE);
		cv.put("bs_valid", BarcodeSetting.VALUE_VALID_YES);
		cv.put("bs_addtime", Function.getDateTime(0, null));
		cv.put("bs_remark", "");
		for(int i=1;i<=maxLen;i++){
			int l = (i+"").length();
			if(l > hold){
				break;
			}
			if(i > preLen){
				break;
			}
			cv.put("bs_barcode", template.substring(0, hold - l)+i);
			// The style name list is empty, so every row gets an empty name and bs_valid is
			// switched to VALUE_VALID_NO. The ContentValues object is reused, so that change also
			// stays for all later rows.
			if(i <= styles.length){
				cv.put("bs_name",styles[i-1]);
			}else{
				cv.put("bs_name","");
				cv.put("bs_valid",BarcodeSetting.VALUE_VALID_NO);
			}
			BarcodeSetting.insert(db,cv);
		}
		cv.clear();
	}
	/**
	 * Seeds colour settings: with hold 2 it inserts 01 to 99. The first 32 rows get the listed
	 * names and stay valid; from row 33 on, the name is empty and the row is invalid.
	 */
	public static void initInsertColor(SQLiteDatabase db,int hold){
		String colors[] = {"咖啡色","酒红色","西瓜红","桃红色","玫红色","粉红色","大红色","棕色","卡其色","驼色",
				"杏色","橙色","香芋紫","紫色","鹅黄","姜黄","黄色","墨绿色","芥末绿","薄荷绿",
				"绿色","藏青","孔雀蓝","天蓝色","宝蓝色","蓝色","灰色","银色","金色","黑色",
				"米色","白色"};
		String template;
		if(hold <= CODES.length()){
			template = CODES.substring(0, hold); 
		}else{
			template = CODES;
		}
		int maxLen = Integer.valueOf("1"+template);
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues cv = BarcodeSetting.getInsertColumn();
		cv.put("bs_merchantid", loginInfo.getInt("merchantid"));
		cv.put("bs_storeid", loginInfo.getInt("storeid"));
		cv.put("bs_operuser", loginInfo.getString("user"));
		cv.put("bs_rulekey", BarcodeRule.VALUE_KEY_COLOR);
		cv.put("bs_valid", BarcodeSetting.VALUE_VALID_YES);
		cv.put("bs_addtime", Function.getDateTime(0, null));
		cv.put("bs_remark", "");
		// The loop stops when i gains more digits than hold; with hold 2 that is at i = 100.
		for(int i=1;i<=maxLen;i++){
			int l = (i+"").length();
			if(l > hold){
				break;
			}
			cv.put("bs_barcode", template.substring(0, hold - l)+i);
			// Once bs_valid is set to invalid here, the shared ContentValues keeps it for all
			// later rows.
			if(i <= colors.length){
				cv.put("bs_name",colors[i-1]);
			}else{
				cv.put("bs_name","");
				cv.put("bs_valid",BarcodeSetting.VALUE_VALID_NO);
			}
			
			BarcodeSetting.insert(db,cv);
		}	
		cv.clear();
	}
	/**
	 * Same seeding as colours with six size names: rows 1 to 6 are named and valid, and the rest
	 * are unnamed and invalid.
	 */
	public static void initInsertSize(SQLiteDatabase db,int hold){
		String sizes[] = {"S","M","L","XL","XXL","XXXL"};
		String template;
		if(hold <= CODES.length()){
			template = CODES.substring(0, hold); 
		}else{
			template = CODES;
		}
		int maxLen = Integer.valueOf("1"+template);
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues cv = BarcodeSetting.getInsertColumn();
		cv.put("bs_merchantid", loginInfo.getInt("merchantid"));
		cv.put("bs_storeid", loginInfo.getInt("storeid"));
		cv.put("bs_operuser", loginInfo.getString("user"));
		cv.put("bs_rulekey", BarcodeRule.VALUE_KEY_SIZE);
		cv.put("bs_valid", BarcodeSetting.VALUE_VALID_YES);
		cv.put("bs_addtime", Function.getDateTime(0, null));
		cv.put("bs_remark", "");
		for(int i=1;i<=maxLen;i++){
			int l = (i+"").length();
			if(l > hold){
				break;
			}
			cv.put("bs_barcode", template.substring(0, hold - l)+i);
			if(i <= sizes.length){
				cv.put("bs_name",sizes[i-1]);
			}else{
				cv.put("bs_name","");
				cv.put("bs_valid",BarcodeSetting.VALUE_VALID_NO);
			}
			BarcodeSetting.insert(db,cv);
		}	
		cv.clear();
	}
	
	/**
	 * Has no name list and no 20-row cap, so every code up to hold digits is inserted unnamed and
	 * invalid; hold 3 gives 999 rows.
	 */
	public static void initInsertCustomOne(SQLiteDatabase db,int hold){
		String customOne[] = new String[]{};
		String template;
		if(hold <= CODES.length()){
			template = CODES.substring(0, hold); 
		}else{
			template = CODES;
		}
		int maxLen = Integer.valueOf("1"+template);
		Bundle loginInfo = UserAuth.getLoginInfo();
		ContentValues cv = BarcodeSetting.getInsertColumn();
		cv.put("bs_merchantid", loginInfo.getInt("merchantid"));
		cv.put("bs_storeid", loginInfo.getInt("storeid"));
		cv.put("bs_operuser", loginInfo.getString("user"));
		cv.put("bs_rulekey", BarcodeRule.VALUE_KEY_CUSTOM_ONE);
		cv.put("bs_valid", BarcodeSetting.VALUE_VALID_YES);
		cv.put("bs_addtime", Function.getDateTime(0, null));
		cv.put("bs_remark", "");
		for(int i=1;i<=maxLen;i++){
			int l = (i+"").length();
			if(l > hold){
				break;
			}
			cv.put("bs_barcode", template.substring(0, hold - l)+i);
			if(i <= customOne.length){
				cv.put("bs_name",customOne[i-1]);
			}else{
				cv.put("bs_name","");
				cv.put("bs_valid",BarcodeSetting.VALUE_VALID_NO);
			}
			BarcodeSetting.insert(db,cv);
		}	
		cv.clear();
	}
	/**
	 * Writes four rule rows (style, colour and size always checked; custom one checked according
	 * to its box) and seeds setting rows for each key, all in one transaction. It reads widget
	 * text and tags, so it must run while the view is alive.
	 */
	private Boolean insertRule(){
		Boolean result = true;
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		ContentValues cv = BarcodeRule.getInsertColumn();
		cv.put("br_merchantid", loginInfo.getInt("merchantid"));
		cv.put("br_storeid", loginInfo.getInt("storeid"));
		cv.put("br_operuser", loginInfo.getString("user"));
		cv.put("br_addtime", Function.getDateTime(0, null));
		cv.put("br_remark", PageFunction.getBarcodeRuleRemark());
		DatabaseHelper dh = getDh();
		// Each insert is tried only while every earlier one succeeded; a failure skips
		// setTransactionSuccessful, so endTransaction rolls back all the rows.
		dh.getDb().beginTransaction();
		
		cv.put("br_key", BarcodeRule.VALUE_KEY_STYLE);
		cv.put("br_name", ""+((TextView)getActivity().findViewById(R.id.barcodeRule_style_label)).getText().toString().trim());
		cv.put("br_check", BarcodeRule.VALUE_CHECK_YES);
		cv.put("br_length", BarcodeRule.VALUE_LENGTH_STYLE);
		// One ContentValues object is reused, so each block overwrites the key, name, check and
		// length of the previous row.
		if(result == true && (!BarcodeRule.insert(dh.getDb(),cv))){
			result = false;
		}
		
		cv.put("br_key", BarcodeRule.VALUE_KEY_COLOR);
		cv.put("br_name", ""+((TextView)getActivity().findViewById(R.id.barcodeRule_color_label)).getText().toString().trim());
		cv.put("br_check", BarcodeRule.VALUE_CHECK_YES);
		cv.put("br_length", BarcodeRule.VALUE_LENGTH_COLOR);
		if(result == true && (!BarcodeRule.insert(dh.getDb(),cv))){
			result = false;
		}
		
		cv.put("br_key", BarcodeRule.VALUE_KEY_SIZE);
		cv.put("br_name", ""+((TextView)getActivity().findViewById(R.id.barcodeRule_size_label)).getText().toString().trim());
		cv.put("br_check", BarcodeRule.VALUE_CHECK_YES);
		cv.put("br_length", BarcodeRule.VALUE_LENGTH_SIZE);
		if(result == true && (!BarcodeRule.insert(dh.getDb(),cv))){
			result = false;
		}
		
		cv.put("br_key", BarcodeRule.VALUE_KEY_CUSTOM_ONE);
		cv.put("br_name", ""+vCustomOneInput.getText().toString().trim());
		cv.put("br_check", vCustomOne.isChecked()?BarcodeRule.VALUE_CHECK_YES : BarcodeRule.VALUE_CHECK_NO);
		cv.put("br_length", BarcodeRule.VALUE_LENGTH_CUSTOM_ONE);
		if(result == true && (!BarcodeRule.insert(dh.getDb(),cv))){
			result = false;
		}

		// The seeding calls return nothing, so their outcome does not change result. A missing tag
		// falls back to length 0, which inserts no rows.
		if(result){
			initInsertStyle(dh.getDb(),(vSpStyle.getTag()) == null ? 0 : (Integer)vSpStyle.getTag());
			initInsertColor(dh.getDb(),(vSpColor.getTag()) == null ? 0 : (Integer)vSpColor.getTag());
			initInsertSize(dh.getDb(),(vSpSize.getTag()) == null ? 0 : (Integer)vSpSize.getTag());
			initInsertCustomOne(dh.getDb(),BarcodeRule.VALUE_LENGTH_CUSTOM_ONE);
			dh.getDb().setTransactionSuccessful();
		}
		
		// endTransaction commits only if setTransactionSuccessful was reached.
		dh.getDb().endTransaction();
		dbDestory(dh);

		return result;
	}
	/**
	 * Updates the rows for custom keys one to three by key in one transaction: custom one takes
	 * the current input and checkbox, while two and three are blanked and unchecked. Later updates
	 * run only if the earlier ones succeeded.
	 */
	private Boolean updateRule(){
		Boolean result = true;
		ContentValues cv = new ContentValues();
		DatabaseHelper dh = getDh();
		dh.getDb().beginTransaction();
		
		cv.put("br_name", ""+vCustomOneInput.getText().toString().trim());
		cv.put("br_check", vCustomOne.isChecked()?BarcodeRule.VALUE_CHECK_YES : BarcodeRule.VALUE_CHECK_NO);
		cv.put("br_length", BarcodeRule.VALUE_LENGTH_CUSTOM_ONE);
		if(result == true && (!BarcodeRule.updateByKey(dh.getDb(),cv,BarcodeRule.VALUE_KEY_CUSTOM_ONE))){
			result = false;
		}
		
		// The same ContentValues is overwritten for each key, and the keys being updated are
		// exactly the ones the values were put for.
		cv.put("br_name","");
		cv.put("br_check", BarcodeRule.VALUE_CHECK_NO);
		cv.put("br_length", BarcodeRule.VALUE_LENGTH_CUSTOM_TWO);
		if(result == true && (!BarcodeRule.updateByKey(dh.getDb(),cv,BarcodeRule.VALUE_KEY_CUSTOM_TWO))){
			result = false;
		}
		
		cv.put("br_name","");
		cv.put("br_check", BarcodeRule.VALUE_CHECK_NO);
		cv.put("br_length", BarcodeRule.VALUE_LENGTH_CUSTOM_THREE);
		if(result == true && (!BarcodeRule.updateByKey(dh.getDb(),cv,BarcodeRule.VALUE_KEY_CUSTOM_THREE))){
			result = false;
		}
		
		if(result){
			dh.getDb().setTransactionSuccessful();
		}
		
		dh.getDb().endTransaction();
		dbDestory(dh);
		
		return result;
	}
	/**
	 * Deletes the rule rows and, only when that succeeds, the settings, barcodes and all product,
	 * warehouse, reserve, sales, inventory and picture data, all in one transaction.
	 */
	private Boolean clearBarcodeData(){
		Boolean result = true;
		DatabaseHelper dh = getDh();
		dh.getDb().beginTransaction();
		// Only the rule delete decides the result; the other deletes' outcomes are not checked.
		if(!BarcodeRule.delete(dh.getDb())) result = false;
		if(result){
			BarcodeSetting.delete(dh.getDb());
			Barcodes.delete(dh.getDb());
			veltatia.salewell.pages.sql.ProductPurchase.delete(dh.getDb());
			ProductDetail.delete(dh.getDb());
			Warehouse.delete(dh.getDb());
			ReserveAllocation.delete(dh.getDb());
			ReserveAdjust.delete(dh.getDb());
			ProductSellOrder.delete(dh.getDb());
			ProductSellOrderDetail.delete(dh.getDb());
			AdvanceSales.delete(dh.getDb());
			ProductInventory.delete(dh.getDb());
			ProductInventoryDetail.delete(dh.getDb());
			PictureInfo.delete(dh.getDb());
		}
		if(result){
			dh.getDb().setTransactionSuccessful();
		}
		dh.getDb().endTransaction();
		dbDestory(dh);
		return result;
	}
	/**
	 * Returns false without writing when the view is destroyed or the login is not valid.
	 * Otherwise it updates when mRule still holds rows and inserts when it does not.
	 */
	private Boolean saveRule(){
		Boolean result;
		// When a rule already existed, the save task has already called cleanRule, so this call
		// takes the insert path.
		if(isDestroy || (!UserAuth.validLogin())){
			result = false;
		}else{
			if(mRule != null && mRule.size() > 0){
				result = updateRule();
			}else{
				result = insertRule();
			}
		}
		return result;
	}
	/**
	 * Blocks the calling thread; it is only used on the background thread. An interrupt is printed
	 * and the wait ends early.
	 */
	private void sleeps(int time){
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Stores the "don't show the setting prompt again" flag under a key for this merchant and
	 * store, e.g. merchant 12 and store 3 give the prefix followed by "12_3".
	 */
	private Boolean setSettingShare(Boolean set){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle loginInfo = UserAuth.getLoginInfo();
		final String name = SHARE_NAME_SETTING+
				loginInfo.get("merchantid")+"_"+
				loginInfo.get("storeid");
		return sp.insert(name,set);
	}
	/**
	 * Reads the same key and defaults to false, so the prompt shows until the box is ticked.
	 */
	private Boolean getSettingShare(){
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle loginInfo = UserAuth.getLoginInfo();
		final String name = SHARE_NAME_SETTING+
				loginInfo.get("merchantid")+"_"+
				loginInfo.get("storeid");
		return sp.read(name, false);
	}
	/**
	 * Replaces any open popup with a focusable, outside-dismissable explanation popup anchored
	 * below the example button. The layout's first child is the example text and the second is the
	 * other explanation.
	 */
	private void showAskWindow(Boolean isExample){
		if(!isDestroy){
			hideAskWindow();
			LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.barcode_rule_explain,null);
	
			mAskWindow = new PopupWindow(mSpinner,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
			mAskWindow.setAnimationStyle(R.style.PopupAnimation);
			mAskWindow.setBackgroundDrawable(new ColorDrawable(0));
			mAskWindow.setOutsideTouchable(true);
			mAskWindow.setClippingEnabled(true);
			mAskWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
			mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			int offsetX = 0;
			// Only the example view can be shifted: a numeric tag on the example button, when
			// present, moves the popup left by that amount.
			if(!isExample){
				((TextView)mSpinner.getChildAt(0)).setVisibility(View.GONE);
				((TextView)mSpinner.getChildAt(1)).setVisibility(View.VISIBLE);
			}else{
				offsetX = offsetX-((vExample.getTag() == null) ? 0 : Integer.valueOf(vExample.getTag()+""));
				((TextView)mSpinner.getChildAt(0)).setVisibility(View.VISIBLE);
				((TextView)mSpinner.getChildAt(1)).setVisibility(View.GONE);
			}
			mAskWindow.showAsDropDown(vExample,0+offsetX,0);
		}
	}
	private void hideAskWindow(){
		if(mAskWindow != null){
			mAskWindow.dismiss();
			mAskWindow = null;
		}
	}
	/**
	 * Swaps the right pane for the barcode setting page with a slide animation and pushes this
	 * page on the back stack, so Back returns here.
	 */
	private void goSetting(){
		FragmentTransaction mFt = getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_right,R.animator.slide_out_left);
		mFt.replace(R.id.fragment_RightMain,new BarcodeSettingDefined(),"fragment_RigntContent");
		mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		mFt.addToBackStack(null);
		mFt.commit();
	}
	/**
	 * Empties and nulls mRule only when it holds rows; an empty list is left as it is.
	 */
	private void cleanRule(){
		if(mRule != null && mRule.size() > 0){
			mRule.clear();
			mRule = null;
		}
	}
	/**
	 * Closes the prompt, toast, loading dialog and popup before marking the view destroyed.
	 */
	private void destroy(){
		if(mPrompt != null){
			mPrompt.dismiss();
		}
		if(mToast != null){
			mToast.cancel();
		}
		removeLoading();
		hideAskWindow();
		// After this, the handler and any running task skip their work; nulling mDelay also makes
		// setDelayMessage do nothing.
		isDestroy = true;
		mDelay = null;
		cleanRule();
	}
	
	/**
	 * Tears down page state before the framework removes the view; System.gc only asks for a
	 * collection.
	 */
	@Override
	public void onDestroyView(){
		destroy();
		super.onDestroyView();
		System.gc();
	}
	
	/**
	 * Created when the fragment is constructed, so it runs on that thread's looper; the query
	 * message starts the load task.
	 */
	Handler mDelay = new Handler(){
		@Override
		public void handleMessage(Message msg){
			if(!isDestroy){
				switch(msg.what){
					case DELAYRUN_WHAT_QUERYRULE:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYRULE);
					break;
				}
			}
		}
	};
	/**
	 * Posts to the UI thread and hides the keyboard only when some view has focus and the input
	 * method is active.
	 */
	private void closeShoftInputMode(){
		getActivity().runOnUiThread(new Runnable(){   
            @Override
            public void run(){   
               //自动隐藏软键盘 
			   InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);         
			   if (getActivity().getCurrentFocus() instanceof View){           
				    if(inputMethodManager.isActive()){
               			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);   
				   }
			   }    
            }   
         });
	}
	/**
	 * Shared click handler for the submit, example and setting buttons; every click first closes
	 * any loading dialog and the keyboard.
	 */
	private class Clicks implements android.view.View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			if(!isDestroy){
				removeLoading();
				closeShoftInputMode();
				switch(v.getId()){
					case R.id.barcodeRule_use_submit:
						final String one = vCustomOneInput.getText().toString().trim();
						// A ticked custom segment needs a non-empty name that
						// ValidData.validIndectChar accepts; otherwise an error prompt is shown
						// and nothing is saved.
						if(vCustomOne.isChecked() && ((one.length() <= 0) || (!ValidData.validIndectChar(one)))){
							mPrompt = new Prompt(getActivity(),vExample)
							.setSureButton(getResources().getString(R.string.close),null)
							.setText(getResources().getString(R.string.barcodeRule_error_custom))
							.show();
						}else{
							String tips = getResources().getString(R.string.barcodeRule_fix_tips);
							// When a rule exists and barcodes are in use, the default tip is
							// replaced with a fixed warning, because the save will run
							// clearBarcodeData.
							if(mRule != null && mRule.size() > 0 && hasBarcodesUsed){
								tips = "改动条码规则会将所有商品信息清空，请慎重。";
							}
							mPrompt = new Prompt(getActivity(),vExample)
								.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										mLoading = new Loading(getActivity(),vExample);
										mLoading.setText(getResources().getString(R.string.barcodeRule_saving));
										mLoading.show();
										// The save runs in the background behind a loading dialog;
										// onPostExecute removes the dialog.
										new asyncTask().execute(ASYNCTASK_KEY_SAVERULE);
									}
								})
								.setCloseButton(getResources().getString(R.string.cancel), null)
								.setText(tips)
								.show();
						}
					break;
					case R.id.BarcodeRule_example:
						showAskWindow(true);
					break;
					case R.id.barcodeRule_setting:
						// The confirm prompt is skipped when the per-store flag is already set;
						// its checkbox writes that flag on every toggle, before confirm or cancel.
						if(getSettingShare()){
							goSetting();
						}else{
							mPrompt = new Prompt(getActivity(),vExample)
								.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										goSetting();
									}
								})
								.setCloseButton(getResources().getString(R.string.cancel), null)
								.setCheckedChange("下次不再提示",new CompoundButton.OnCheckedChangeListener(){

									@Override
									public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
										setSettingShare(isChecked);
									}
								})
								.setText("条码规则设置完成，可设置条码属性内容")
								.show();
						}
					break;
				}
			}
		}
	}
	/**
	 * Clears the hint while the input has focus and puts the resource hint back when focus leaves,
	 * which feeds the fallback in initHold.
	 */
	private class FocusChange implements android.view.View.OnFocusChangeListener{
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText editText = (EditText)v;
			String hint = getResources().getString(R.string.barcodeRule_custom_one);
			switch(v.getId()){
				case R.id.barcodeRule_custom_one_input:
					hint = getResources().getString(R.string.barcodeRule_custom_one);
				break;
			}
			if(!hasFocus){
				editText.setHint(hint);
			}else{
				editText.setHint("");
			}
		}
	}
	/**
	 * Unticking the custom segment empties its name, and either state redraws the summary.
	 */
	private class Checked implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
			if(!isDestroy){
				removeLoading();
				closeShoftInputMode();
				switch(buttonView.getId()){
					case R.id.barcodeRule_custom_one:
						if(!isChecked){
							vCustomOneInput.setText("");
						}
						initHold();
					break;
				}
			}
		}
	}
	
	/**
	 * Runs the rule query or the save off the UI thread and reports back through a bundle with
	 * "what" and "result".
	 */
	private class asyncTask extends AsyncTask<Integer,Integer,Bundle>{
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			// result defaults to true, so a query always reports success; when the view is already
			// destroyed the bundle has no "what".
			bundle.putBoolean("result",true);
			if(!isDestroy){
				switch(params[0]){
					case ASYNCTASK_KEY_QUERYRULE:
						bundle.putInt("what",ASYNCTASK_KEY_QUERYRULE);
						queryBarcodeRule();
						// mRule is read into a local variable after the query, and queryBarcode is
						// called only when rules exist.
						List<ContentValues> rule = mRule;
						if(rule != null && rule.size() > 0){
							queryBarcode();
						}
					break;
					case ASYNCTASK_KEY_SAVERULE:
						bundle.putInt("what",ASYNCTASK_KEY_SAVERULE);
						// Waits 300 ms before touching the database.
						sleeps(300);
						if(mRule != null && mRule.size() > 0){
							// Existing data is wiped first, and mRule is cleared so saveRule
							// rebuilds the rule and settings from scratch; if the wipe fails,
							// nothing is saved.
							if(clearBarcodeData()){
								cleanRule();
								bundle.putBoolean("result",saveRule());
							}else{
								bundle.putBoolean("result",false);
							}
						}else{
							bundle.putBoolean("result",saveRule());
						}
					break;
				}
			}
			return bundle;
		}
		@Override
		protected void onProgressUpdate(Integer... progress) {
		}
		@Override
		protected void onPostExecute(Bundle res) {
			if(!isDestroy){
				removeLoading();
				// A missing "what" gives -1, which matches no case, and a missing result counts as
				// failure.
				int what = (res.containsKey("what")) ? res.getInt("what") : -1;
				Boolean result  = (res.containsKey("result")) ? res.getBoolean("result") : false;
				switch(what){
					case ASYNCTASK_KEY_QUERYRULE:
						initDisplay();
						((Button)getActivity().findViewById(R.id.barcodeRule_use_submit)).setOnClickListener(new Clicks());
					break;
					case ASYNCTASK_KEY_SAVERULE:
						// On success the submit listener is removed and the query runs again; that
						// query's callback reattaches it, so a second save cannot start until the
						// reload finishes.
						if(result){
							((Button)getActivity().findViewById(R.id.barcodeRule_use_submit)).setOnClickListener(null);
							new asyncTask().execute(ASYNCTASK_KEY_QUERYRULE);
							showTips(getResources().getString(R.string.barcodeRule_save_suc));
						}else{
							showTips(getResources().getString(R.string.barcodeRule_save_fail));
						}
					break;
				}
			}
		}
	}
	/**
	 * Called by the host before it switches menus. If the setup flag from BarcodeSettingDefined is
	 * unset, the menu goes back to oldId and a prompt asks first; confirming sets isLeave and
	 * moves to newId.
	 */
	@Override
	public void OnFrgmentDestroy(final OnLeftMenuListener.setMenuOnInterface menu,final int oldId,final int newId) {
		if(!isDestroy){
			if(!BarcodeSettingDefined.getSetupShare(getActivity())){
				// The old menu item is reselected right away, so the switch only happens through
				// the prompt's confirm button.
				menu.setMenuOn(oldId);
				mPrompt = new Prompt(getActivity(),vExample)
					.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							isLeave = true;
							menu.setMenuOn(newId);
						}
					})
					.setCloseButton(getResources().getString(R.string.cancel), null)
					.setCheckedChange("下次不再提示",new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
							BarcodeSettingDefined.setSetupShare(getActivity(),isChecked);
						}
					})
					.setText("条码属性设置完成，可生成条码")
					.show();
			}else{
				menu.setMenuOn(newId);
			}
		}
	}
	@Override
	public Boolean isFrgmentDestroy() {
		// Leaving is allowed when the shared setup flag is set, or after the user has confirmed in
		// the prompt.
		return BarcodeSettingDefined.getSetupShare(getActivity()) ? true : isLeave;
	}
}
