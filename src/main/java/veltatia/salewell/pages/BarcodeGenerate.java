/*
 * Turns the enabled barcode rules and their settings into stored 13-digit barcodes. Startup runs
 * as a chain: a delayed handler message starts the rule query on a background task. Its result
 * fills the rule labels and starts the settings query, whose result puts an "all" entry first in
 * each slot's list and enables generation when the first three slots have settings. Each rule
 * button opens a popup of its slot's settings and keeps the chosen code in its tag. Generating
 * walks every combination of the chosen codes (an "all" choice expands to the whole list), appends
 * a check digit, inserts the new rows and lists them. The rule list, slot lists, product-name map
 * and generated list are fields shared by the UI thread and the background tasks, and isDestroy,
 * set on teardown, makes each stage stop.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.OnLeftMenuListener;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.SmartPrinter;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;
import veltatia.salewell.pages.sql.Barcodes;

/**
 * @description 条码生成单击生成成功的，如果列表中有此条码，跳过不增加
 *
 */
public class BarcodeGenerate extends Fragment implements Interface.OnFrgmentDestroyTrigger{
	
	/**
	 * What value of the only delayed message; handleMessage maps it to the rule query task.
	 */
	private static final int DELAYRUN_WHAT_QUERYRULE		= 0;
	/**
	 * Delay in milliseconds between activity creation and the start of the rule query.
	 */
	private static final int DELAYRUN_TIME_DEFAULT			= 100;
	// 查询规则
	private static final int ASYNCTASK_KEY_QUERYRULE		= 0;
	// 查询规则对应的设置
	private static final int ASYNCTASK_KEY_QUERYSETTING  	= 1;
	// 系统是否已存此条码
	private static final int ASYNCTASK_KEY_VALIDBARCODE		= 2;
	// 生成条码
	private static final int ASYNCTASK_KEY_CREATEBARCODE	= 3;
	
	/**
	 * Prefix of the preference key that stores the "don't show again" choice of the leave prompt;
	 * merchant id and store id are appended, so each store keeps its own flag.
	 */
	public static final String SHARE_NAME_PRINT 			= "BarcodeSetup.printShare_";
	
	public static final int _SET_PRINTER		 			= 1;
	
	/**
	 * A full code is twelve payload digits plus one check digit; getBarcode pads to BARCODE_LENGTH
	 * - 1 and getWholeBarcode then appends the check digit.
	 */
	public static final int BARCODE_LENGTH					= 13;		// 条码长度
	
	public static final int RULE_MOST						= 4;
	
	/**
	 * Created lazily by setListAdapter on the first successful generation and reused after that.
	 */
	private ListAdapter	mAdater;
	private SmartPrinter mSmartPrinter = null;
	private ListView vBarcodeList;
	private TextView vNameOne;
	private TextView vNameTwo;
	private TextView vNameThree;
	private TextView vNameFour;
	private Button vRuleOne;
	private Button vRuleTwo;
	private Button vRuleThree;
	private Button vRuleFour;
	private Button vGenerate;
	/**
	 * Enabled rule rows (br_name, br_key) ordered by br_key. Only the first four fill slots one to
	 * four, and insertNew needs at least three.
	 */
	private List<ContentValues>	mRule		= new ArrayList<ContentValues>();
	/**
	 * Setting rows (bs_barcode, bs_name) for the first slot's rule; after the settings query a
	 * non-empty list gets the "all" entry at index 0. The three lists below follow the same rule
	 * for slots two to four.
	 */
	private List<ContentValues>	mSettingOne			= new ArrayList<ContentValues>();
	private List<ContentValues>	mSettingTwo			= new ArrayList<ContentValues>();
	private List<ContentValues>	mSettingThree		= new ArrayList<ContentValues>();
	private List<ContentValues>	mSettingFour		= new ArrayList<ContentValues>();
	/**
	 * Rows inserted while this screen lives, in insertion order; the list adapter reads it
	 * directly.
	 */
	private List<ContentValues>	mGenerate		= new ArrayList<ContentValues>();
	/**
	 * Maps product code to product name; loaded once before the first generation so that a
	 * regenerated code reuses its stored name.
	 */
	private HashMap<String, String> mProdNames	= new HashMap<String, String>();
	private LSToast 		mToast;
	
    /**
     * Number of combinations in the last insertNew run that were not inserted, either because the
     * code already existed or because the insert failed.
     */
    private int mBarcodeExists = 0;
    /**
     * Set when the user confirms leaving in the leave prompt; isFrgmentDestroy reports it.
     */
    private Boolean isLeave = false;
    
	/**
	 * Last prompt shown, kept so destroy can dismiss it.
	 */
	private Prompt		mPrompt;
	/**
	 * Sentinel code of the "all" entry. A slot whose tag equals it, or any setting whose
	 * bs_barcode equals it, is treated as "all" and not as a code part.
	 */
	private String allCode = "0";
    private String allName = "";
    /**
     * Checked by the handler, the tasks, the loops of insertNew and the adapter, so work stops
     * once destroy has run.
     */
    private Boolean isDestroy = false;
    /**
     * At most one popup is open at a time; showWindow dismisses the previous one first.
     */
    private PopupWindow	mWinsow	= null;
    private Loading mLoading	= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.barcode_setup, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		
		// Cleared before the chain starts, because every stage of the chain returns early while
		// this flag is set.
		isDestroy = false;
		
		// initView must run before the rule query, since the query's result handlers write into
		// the views it looks up.
		initView();
		
		// 查询条码规则
		setQueryPreSalesDelayMessage();
		
		// 设置 frgment Destory trigger
		if(getActivity() instanceof Main)
			((Main)getActivity()).setFrgmentDestroyTrigger(this);
		
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		// Views are looked up through the activity, so the inflated layout must already be
		// attached; this is why initView runs from onActivityCreated.
		vBarcodeList = (ListView)getActivity().findViewById(R.id.barcodeSetup_list);
		vNameOne = (TextView)getActivity().findViewById(R.id.barcodeSetup_ruleone);
		vNameTwo = (TextView)getActivity().findViewById(R.id.barcodeSetup_ruletwo);
		vNameThree = (TextView)getActivity().findViewById(R.id.barcodeSetup_rulethree);
		vNameFour = (TextView)getActivity().findViewById(R.id.barcodeSetup_rulefour);
		vGenerate = (Button)getActivity().findViewById(R.id.barcodeSetup_generate);
		// Generation stays disabled until the settings query finds settings for the first three
		// slots.
		setVGenerateEnable(false);
		
		vRuleOne = (Button)getActivity().findViewById(R.id.barcodeSetup_filter_ruleone);
		vRuleTwo = (Button)getActivity().findViewById(R.id.barcodeSetup_filter_ruletwo);
		vRuleThree = (Button)getActivity().findViewById(R.id.barcodeSetup_filter_rulethree);
		vRuleFour = (Button)getActivity().findViewById(R.id.barcodeSetup_filter_rulefour);
		
		TextView vCode = (TextView)getActivity().findViewById(R.id.barcodeSetup_code);
		// The code column header stays hidden until initDisplay finds at least one rule.
		vCode.setVisibility(View.INVISIBLE);
		
		allName = getResources().getString(R.string.barcodeSetup_all);
	}
    
	/**
	 * 清除消息
	 * @param what
	 */
	private void removeDelayMessage(int what) {
		// Removes only messages with this what, so rescheduling the rule query does not start it
		// twice.
		if(mDelay != null && mDelay.hasMessages(what))
			mDelay.removeMessages(what);
	}
    
    
	/**
	 * 设置Delay消息
	 * @param what
	 * @param time
	 */
	private void setDelayMessage(int what, int time) {
		// Once destroy has nulled mDelay, scheduling is skipped without notice.
		if(mDelay != null) {
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what, time);
		}
	}
    
	/**
	 * 查询条码规则
	 */
	private void setQueryPreSalesDelayMessage() {
		setDelayMessage(DELAYRUN_WHAT_QUERYRULE, DELAYRUN_TIME_DEFAULT);
	}
	
	/**
	 * 延时运行
	 */
	Handler mDelay = new Handler(){
		// Runs on the looper of the thread that built the fragment; the query itself goes to a
		// background task so the database work stays off that thread.
		@Override
		public void handleMessage(Message msg) {
			// A message queued before destroy is still delivered, and this check keeps it from
			// starting a query.
			if(!isDestroy) {
				switch (msg.what) {
					case DELAYRUN_WHAT_QUERYRULE:
						new asyncTask().execute(ASYNCTASK_KEY_QUERYRULE);
						break;
					default:
						break;
				}
			}
		}
	};
    
	/**
	 * 获得数据库
	 * @return DatabaseHelper 
	 */
	private DatabaseHelper getDh() {
		// Each query opens its own helper and closes it with dbDestory right after, so no
		// connection is held between tasks.
		return new DatabaseHelper(getActivity());
	}
	
	/**
	 * 数据库销毁
	 * @param DatabaseHelper dh 
	 */
	private void dbDestory(DatabaseHelper dh) {
		// Closes the database handle first and then the helper; neither may be used afterwards.
		dh.getDb().close();
		dh.close();
	}
	
	/**
	 * 显示提示
	 * @param mesg void
	 */
	private void showTips(String mesg) {
		// Keeps the last toast so destroy can cancel it.
		mToast = new LSToast(getActivity(), mesg, Toast.LENGTH_SHORT);
	}
	
	/**
	 * 移除loading
	 */
	private void removeLoading() {
		// Does nothing when no loading view exists, so callers can invoke it without checking
		// first.
		if(mLoading instanceof Loading) {
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * ON RESUME
	 */
	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * 设置ListAdapt
	 */
	private void setListAdapter(){
		// The adapter is built only once and reads mGenerate directly, so later calls reuse it.
		if(mAdater == null) {
			mAdater = new ListAdapter(getActivity()); 
			vBarcodeList.setAdapter(mAdater);
		}
	}
	
	/**
	 * 通知数据发生修改
	 */
	private void notifyProductChange() {
		// Called after a generation that inserted at least one row; skipped after teardown, when
		// the views are gone.
		if(!isDestroy) {
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * 隐掉Rule类型
	 * @param ruleLen
	 */
	private void hideRule(int ruleLen) {
		// The checks fall through, so a count of 2 hides slots three and four. The fourth slot is
		// removed from the layout (GONE), while slots one to three only become INVISIBLE and keep
		// their space; titles are always GONE.
		if(ruleLen < 4) {
			vNameFour.setVisibility(View.GONE);
			vRuleFour.setVisibility(View.GONE);
			TextView vTitle = (TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_four);
			vTitle.setVisibility(View.GONE);
		}
		
		if(ruleLen < 3) {
			vNameThree.setVisibility(View.INVISIBLE);
			vRuleThree.setVisibility(View.INVISIBLE);
			TextView vTitle = (TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_three);
			vTitle.setVisibility(View.GONE);
		}
		
		if(ruleLen < 2) {
			vNameTwo.setVisibility(View.INVISIBLE);
			vRuleTwo.setVisibility(View.INVISIBLE);
			TextView vTitle = (TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_two);
			vTitle.setVisibility(View.GONE);
		}
		
		if(ruleLen < 1) {
			vNameOne.setVisibility(View.INVISIBLE);
			vRuleOne.setVisibility(View.INVISIBLE);
			TextView vTitle = (TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_one);
			vTitle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 初始化显示
	 */
	private void initDisplay() {
		try{
			// With no rules nothing is shown and the settings query never starts.
			if(mRule != null && mRule.size() > 0) {
				
				TextView vCode = (TextView)getActivity().findViewById(R.id.barcodeSetup_code);
				vCode.setVisibility(View.VISIBLE);
				
				// Rule i fills slot i+1; rules past the fourth have no slot and are ignored.
				for(int i=0; i<mRule.size(); i++){
					String name = mRule.get(i).getAsString("br_name");
					// This key becomes the name view's tag, which querySettingOne to
					// querySettingFour read later to load that slot's settings.
					int key = mRule.get(i).getAsInteger("br_key");
					
					if(i == 0) {
						vNameOne.setText("" + name);
						vNameOne.setTag(key);
						vNameOne.setVisibility(View.VISIBLE);
						vRuleOne.setVisibility(View.VISIBLE);
						
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_one)).setText("" + name);
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_one)).setVisibility(View.VISIBLE);
					}
					else if(i == 1) {
						vNameTwo.setText("" + name);
						vNameTwo.setTag(key);
						vNameTwo.setVisibility(View.VISIBLE);
						vRuleTwo.setVisibility(View.VISIBLE);
						
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_two)).setText("" + name);
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_two)).setVisibility(View.VISIBLE);
					}
					else if(i == 2) {
						vNameThree.setText("" + name);
						vNameThree.setTag(key);
						vNameThree.setVisibility(View.VISIBLE);
						vRuleThree.setVisibility(View.VISIBLE);
						
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_three)).setText("" + name);
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_three)).setVisibility(View.VISIBLE);
					}
					else if(i == 3) {
						vNameFour.setText("" + name);
						vNameFour.setTag(key);
						vNameFour.setVisibility(View.VISIBLE);
						vRuleFour.setVisibility(View.VISIBLE);
						
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_four)).setText("" + name);
						((TextView)getActivity().findViewById(R.id.barcodeSetup_code_title_four)).setVisibility(View.VISIBLE);
					}
				}
				
				// Hides the slots past the rule count that the layout may have left visible.
				hideRule(mRule.size());
				
				// Started only here, after the tags it reads have been set.
				new asyncTask().execute(ASYNCTASK_KEY_QUERYSETTING);
			}
		}
		catch(NullPointerException np) {
			// getActivity() returns null once the fragment is detached, so a late call ends up
			// here and is only logged.
			System.out.println("initDisplay->NullPointerException " + np.getMessage());
		}
		catch(IllegalStateException is) {
			System.out.println("initDisplay->IllegalStateException " + is.getMessage());
		}
	}
	
	/**
	 * 查询条码规则
	 */
	private void queryBarcodeRule() {
		DatabaseHelper dh = getDh();
		// Only rules flagged VALUE_CHECK_YES are loaded, and the sort order decides which rule
		// lands in which slot.
		mRule = BarcodeRule.query(dh.getDb(), BarcodeRule.VALUE_CHECK_YES, "br_key ASC");
		dbDestory(dh);
	}
	
	/**
	 * 根据规则查询第一组设置
	 */
	private void querySettingOne() {
		// A missing tag counts as key 0. A key of 0 or less leaves the previous list in place,
		// which at first is an empty list.
		int rulekey = (Integer)(vNameOne.getTag() != null ? vNameOne.getTag() : 0);
		if(rulekey > 0) {
			DatabaseHelper dh = getDh();
			mSettingOne = BarcodeSetting.queryByRuleKey(dh.getDb(), rulekey);
			dbDestory(dh);
		}
	}
	
	/**
	 * 根据规则查询第二组设置
	 */
	private void querySettingTwo() {
		int rulekey = (Integer)(vNameTwo.getTag() != null ? vNameTwo.getTag() : 0);
		if(rulekey > 0) {
			DatabaseHelper dh = getDh();
			mSettingTwo = BarcodeSetting.queryByRuleKey(dh.getDb(), rulekey);
			dbDestory(dh);
		}
	}
	
	/**
	 * 根据规则查询第三组设置
	 */
	private void querySettingThree() {
		int rulekey = (Integer)(vNameThree.getTag() != null ? vNameThree.getTag() : 0);
		if(rulekey > 0) {
			DatabaseHelper dh = getDh();
			mSettingThree = BarcodeSetting.queryByRuleKey(dh.getDb(), rulekey);
			dbDestory(dh);
		}
	}
	
	/**
	 * 根据规则查询第四组设置
	 */
	private void querySettingFour() {
		int rulekey = (Integer)(vNameFour.getTag() != null ? vNameFour.getTag() : 0);
		if(rulekey > 0) {
			DatabaseHelper dh = getDh();
			mSettingFour = BarcodeSetting.queryByRuleKey(dh.getDb(), rulekey);
			dbDestory(dh);
		}
	}
	
	/**
	 * 查询条码表中商品名
	 */
	private void queryProdNmes() {
		DatabaseHelper dh = getDh();
		List<ContentValues> barcodes = Barcodes.queryProductNames(dh.getDb());
		dbDestory(dh);
		
		// An empty result leaves any map already loaded unchanged.
		if(barcodes != null && barcodes.size() > 0) {
			int size = barcodes.size();
			if(mProdNames == null)
				mProdNames = new HashMap<String, String>();
			else
				mProdNames.clear();
			
			for(int i=0; i<size; i++) {
				// The "" prefix turns a null column into the text "null" instead of a null key;
				// when a code appears twice, the later name overwrites the earlier one.
				String prodcode = "" + barcodes.get(i).getAsString("bc_prodcode");
				String prodname = "" + barcodes.get(i).getAsString("bc_prodname");
			
				mProdNames.put(prodcode, prodname);
			}
			
			barcodes.clear();
		}
	}
	
	/**
	 * 根据规则查询设置
	 */
	private void qureySetting() {
		// Loads settings only for slots that have a rule, in slot order; each call replaces that
		// slot's list.
		int size = mRule != null ? mRule.size() : 0;
		
		int index = 0;
		if(size > index)
			querySettingOne();
		
		index ++;
		if(size > index)
			querySettingTwo();
		
		index ++;
		if(size > index)
			querySettingThree();
		
		index ++;
		if(size > index)
			querySettingFour();
	}
	
	/**
	 * 得到完整条码
	 */
	private String getBarcode() {
		// Returns "" when there are no rules.
		String code	= "";
		if(mRule != null && mRule.size() > 0) {
			int length = mRule.size();
			
			// Each slot's tag must be set before this runs; the tag text is the chosen setting
			// code.
			if(length > 0)
				code += vRuleOne.getTag().toString().trim();
			
			if(length > 1)
				code += vRuleTwo.getTag().toString().trim();
			
			if(length > 2)
				code += vRuleThree.getTag().toString().trim();
			
			if(length > 3)
				code += vRuleFour.getTag().toString().trim();
			
			// 长度不够12位，前面补零
			int len = code.length();
			// Left-pads to twelve digits. Example: tags "01", "2", "03" give "01203" (5 digits),
			// so seven zeros are added to make "000000001203", and getWholeBarcode turns that into
			// "0000000012034". A part of twelve digits or more is not padded and still gets a
			// check digit.
			if(len < (BARCODE_LENGTH - 1)) {
				int zeroLen = (BARCODE_LENGTH - 1) - len;
				String zeroStr = "000000000000".substring(0, zeroLen);
				code = zeroStr + code;
			}
			
			code = getWholeBarcode(code);
		}
		
		return code;
	}
	
	/**
	 *  检测系统中是否已存在此条码
	 */
	private Boolean validOnDataBase() {
		// Returns false both when nobody is logged in and when the code already exists, so callers
		// cannot tell these cases apart.
		Boolean result = false;

		if(!UserAuth.validLogin())
			return result;

		// The code checked is built from the current slot tags, not from the combinations
		// insertNew expands.
		String barcode = getBarcode();
		DatabaseHelper dh = getDh();
		List<ContentValues> barcodes = Barcodes.queryByProdcode(dh.getDb(), barcode);
		dbDestory(dh);
		// Any row with this product code counts as existing.
		if(barcodes != null && barcodes.size() > 0) {
			barcodes.clear();
			result = false;
		}
		else
			result = true;
					
		return result;
    }
	
	/**
	 * 检测条码是否已存在
	 */
	private Boolean validSetting() {
		// Used by the VALIDBARCODE task, whose "result" is this value.
		return validOnDataBase();
	}
	
	/**
	 * 隐藏项目
	 */
	private void hideItemTitle(LinearLayout layout, int ruleLen) {
		// Same fall-through as hideRule, but on a list row: slots past the rule count become GONE.
		// getView sets the used slots VISIBLE each time, which matters because recycled rows keep
		// their earlier visibility.
		if(ruleLen < 4) {
			TextView vCodeFour = (TextView)layout.findViewById(R.id.barcodeSetup_item_code_four);
			vCodeFour.setVisibility(View.GONE);
		}
		
		if(ruleLen < 3) {
			TextView vCodeThree = (TextView)layout.findViewById(R.id.barcodeSetup_item_code_three);
			vCodeThree.setVisibility(View.GONE);
		}
		
		if(ruleLen < 2) {
			TextView vCodeTwo = (TextView)layout.findViewById(R.id.barcodeSetup_item_code_two);
			vCodeTwo.setVisibility(View.GONE);
		}
		
		if(ruleLen < 1) {
			TextView vCodeOne = (TextView)layout.findViewById(R.id.barcodeSetup_item_code_one);
			vCodeOne.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 根据条码前12位，得到完整的13位条码
	 * @param barcode
	 * @return
	 */
	public static String getWholeBarcode(String barcode) {
		// oddSum collects digits at 0-based even indexes with weight 1, and evenSum collects those
		// at odd indexes with weight 3. Example "123456789012": 1+3+5+7+9+1 = 26 and
		// (2+4+6+8+0+2)*3 = 66, total 92, last digit 2, check 10-2 = 8, giving "1234567890128".
		int oddSum		= 0;
		int evenSum		= 0;
		int length		= barcode.length();
		
		for(int i=0; i<length; i++) {
			// Every character must be a decimal digit, or Integer.valueOf throws
			// NumberFormatException. The weights start at the first character, which matches
			// EAN-13 when the input has twelve digits.
			if(i % 2 == 0)
				oddSum += Integer.valueOf(barcode.substring(i, i + 1));
			else
				evenSum += Integer.valueOf(barcode.substring(i, i + 1));
		}
		
		String sumStr = "" + (oddSum + (evenSum * 3));
		// Only the last decimal digit of the weighted sum is used, which is the sum modulo 10.
		String lastNum = sumStr.substring(sumStr.length() - 1, sumStr.length());
		int int_lastNum = Integer.valueOf(lastNum);
		int wholeNum = 10 - int_lastNum;
		
		// A last digit of 0 gives 10, which is written as 0 so the check stays one digit; for
		// example, a sum of 90 gives check 0.
		barcode += wholeNum >= 10 ? 0 : wholeNum;
		
		return barcode;
	}
    
	/**
     * 创建条码
     * @param ruleSize
     * @param one
     * @param two
     * @param three
     * @param four
     * @return
     */
    private String createBarcode(int ruleSize, String one, String two, String three, String four) {
    	// Unlike getBarcode, this does not pad: the parts are joined as they are, so their lengths
    	// set the length of the code.
    	String barcode	= "";
    	// With three rules, or an empty fourth part, the fourth part becomes a run of zeros as
    	// long as the custom-one rule length; a length of 3 gives "000".
    	four = ruleSize == 3 || four.equals("") ? getTempByLen(BarcodeRule.VALUE_KEY_CUSTOM_ONE) : four;
    	barcode = one + two + three + four;
    	barcode = getWholeBarcode(barcode);
    	return barcode;
    }
    
	/**
     * 插入一条数据
     * @param barcode
     * @param codes
     * @param names
     * @return
     */
    private synchronized Boolean insertRow(String barcode, String[] codes, String[] names) {
    	// This method and destroy's clearing block share this object's lock, and destroy sets the
    	// flag before taking the lock, so an insert that starts after teardown begins returns
    	// false here.
    	if(isDestroy)
    		return false;
    	// Merchant, store and operator come from the current login; insertNew calls this only
    	// after UserAuth.validLogin().
    	Bundle loginInfo = UserAuth.getLoginInfo();
    	ContentValues cv = Barcodes.getInsertColumn();
    	
    	String code = "";
    	String name = "";
    	cv.put("bc_merchantid", loginInfo.getInt("merchantid"));
    	cv.put("bc_storeid", loginInfo.getInt("storeid"));
    	cv.put("bc_from", Barcodes.VALUE_FROM_DEFINED);
    	cv.put("bc_operuser", loginInfo.getString("user"));
    	cv.put("bc_prodcode", barcode);
    	cv.put("bc_prodname", "");
    	cv.put("bc_valid", Barcodes.VALUE_VALID_YES);
    	
    	// A code that already had a product name keeps it; otherwise the name stays empty.
    	if(mProdNames.containsKey(barcode))
    		cv.put("bc_prodname", "" + mProdNames.get(barcode));
    	
    	// codes and names are indexed by slot, while the column is chosen by the rule's br_key. A
    	// rule key other than the four handled ones is not stored, and a slot without a code
    	// (three parts for four rules) stores "".
    	for(int i=0; i<mRule.size(); i++) {
    		int key = mRule.get(i).getAsInteger("br_key");
    		
    		code = i < codes.length ? codes[i] : "";
    		name = i < names.length ? names[i] : "";
    		
    		if(key == BarcodeRule.VALUE_KEY_STYLE) {
    			cv.put("bc_barcodestyle", code);
    			cv.put("bc_namestyle", name);
    		}
    		else if(key == BarcodeRule.VALUE_KEY_COLOR) {
    			cv.put("bc_barcodecolor", code);
    			cv.put("bc_namecolor", name);
    		}
    		else if(key == BarcodeRule.VALUE_KEY_SIZE) {
    			cv.put("bc_barcodesize", code);
    			cv.put("bc_namesize", name);
    		}
    		else if(key == BarcodeRule.VALUE_KEY_CUSTOM_ONE) {
    			cv.put("bc_barcodeone", code);
    			cv.put("bc_nameone", name);
    		}
    	}
    	
    	// Stays false when the code exists, when the insert reports failure, or when a constraint
    	// exception is thrown.
    	Boolean insert = false;
    	DatabaseHelper dh = getDh();
    	
    	try{
    		// A code already stored is skipped (and counted below): the table keeps one row a code.
    		insert = Barcodes.queryByProdcode(dh.getDb(), barcode).isEmpty() && Barcodes.insert(dh.getDb(), cv); 
    	}
    	catch(SQLiteConstraintException exception) {    		
    		System.out.println("insertRow->SQLiteConstraintException");
    	}
    	
    	// Runs on every path, since the constraint exception is caught above.
    	dbDestory(dh);
    	
    	// Only rows that were actually inserted reach mGenerate and the list; every other outcome
    	// is counted in mBarcodeExists.
    	if(insert) {
    		// A separate copy is kept because cv is cleared below; columns missing from cv are
    		// copied as null.
    		ContentValues cvNew = new ContentValues();
    		cvNew.put("bc_prodcode", barcode);
    		cvNew.put("bc_prodname", cv.getAsString("bc_prodname"));
    		cvNew.put("bc_barcodestyle", cv.getAsString("bc_barcodestyle"));
    		cvNew.put("bc_namestyle", cv.getAsString("bc_namestyle"));
    		cvNew.put("bc_barcodecolor", cv.getAsString("bc_barcodecolor"));
    		cvNew.put("bc_namecolor", cv.getAsString("bc_namecolor"));
    		cvNew.put("bc_barcodesize", cv.getAsString("bc_barcodesize"));
    		cvNew.put("bc_namesize", cv.getAsString("bc_namesize"));
    		cvNew.put("bc_barcodeone", cv.getAsString("bc_barcodeone"));
    		cvNew.put("bc_nameone", cv.getAsString("bc_nameone"));
    		cvNew.put("bc_barcodetwo", cv.getAsString("bc_barcodetwo"));
    		cvNew.put("bc_nametwo", cv.getAsString("bc_nametwo"));
    		cvNew.put("bc_barcodethree", cv.getAsString("bc_barcodethree"));
    		cvNew.put("bc_namethree", cv.getAsString("bc_namethree"));
    		
    		mGenerate.add(cvNew);
    	}
    	else
    		mBarcodeExists ++;
    	
    	cv.clear();
    	
    	return insert;
    }

 	   
    /**
     * 根据规则的长度得到一串补位的0
     * @param key
     * @return
     */
    private String getTempByLen(int key) {
    	// hold is the digit count configured for the given rule key.
    	int hold = BarcodeSettingDefined.getLengthByKey(key);
    	// Returns hold zeros: hold 3 gives substring(9), which is "000". A length over twelve
    	// gives "".
    	return hold <= "000000000000".length() ? "000000000000".substring(("000000000000".length() - hold)) : "";
    }
    
    /**
     * 按所选规则组合生成并插入条码
     * @return
     */
    private Boolean insertNew() {
    	// Returns true when at least one combination was inserted. False means nothing new was
    	// stored, which includes the case where every code already existed.
    	Boolean result = false;
    	
    	if(!UserAuth.validLogin())
			return result;
		
    	// 清除mBarcodeExists
    	mBarcodeExists = 0;
    	
    	// At least three rules are needed; with fewer, nothing is generated.
    	int ruleSize = mRule.size();
    	if(ruleSize < 3)
    		return result;
    	
    	List<ContentValues> forOne = null;
    	List<ContentValues> forTwo = null;
    	List<ContentValues> forThree = null;
    	List<ContentValues> forFour = null;
    	
    	// A specific choice becomes a one-element list holding that code and the button's text. An
    	// "all" choice uses the slot's whole settings list, and the loops below skip that list's
    	// leading "all" entry.
    	if(ruleSize > 0 && !allCode.equals("" + (String)vRuleOne.getTag()))
    	{
    		forOne = new ArrayList<ContentValues>();
        	ContentValues cv = new ContentValues();
        	cv.put("bs_barcode", (String)vRuleOne.getTag());
        	cv.put("bs_name", "" + vRuleOne.getText().toString().trim());
        	forOne.add(cv);
    	}
    	else if(ruleSize > 0)
    		forOne = mSettingOne;
    	
    	if(ruleSize > 1 && !allCode.equals("" + (String)vRuleTwo.getTag()))
    	{
    		forTwo = new ArrayList<ContentValues>();
        	ContentValues cv = new ContentValues();
        	cv.put("bs_barcode", (String)vRuleTwo.getTag());
        	cv.put("bs_name", "" + vRuleTwo.getText().toString().trim());
        	forTwo.add(cv);
    	}
    	else if(ruleSize > 0)
    		forTwo = mSettingTwo;
    	
    	if(ruleSize > 2 && !allCode.equals("" + (String)vRuleThree.getTag()))
    	{
    		forThree = new ArrayList<ContentValues>();
        	ContentValues cv = new ContentValues();
        	cv.put("bs_barcode", (String)vRuleThree.getTag());
        	cv.put("bs_name", "" + vRuleThree.getText().toString().trim());
        	forThree.add(cv);
    	}
    	else if(ruleSize > 0)
    		forThree = mSettingThree;
    	
    	// With exactly three rules this falls back to mSettingFour, which stays empty when no
    	// fourth rule was loaded, so the three-part branch below is used.
    	if(ruleSize > 3 && !allCode.equals("" + (String)vRuleFour.getTag()))
    	{
    		forFour = new ArrayList<ContentValues>();
        	ContentValues cv = new ContentValues();
        	cv.put("bs_barcode", (String)vRuleFour.getTag());
        	cv.put("bs_name", "" + vRuleFour.getText().toString().trim());
        	forFour.add(cv);
    	}
    	else if(ruleSize > 0)
    		forFour = mSettingFour;
    	
    	
    	// With three or more rules both branches above assign forOne, so it is null only when the
    	// first slot's settings list is null.
    	if(forOne == null)
    		return result;

		String oneCode = "";
		String oneName = "";
		String twoCode = "";
		String twoName = "";
		String threeCode = "";
		String threeName = "";
		String fourCode = "";
		String fourName = "";
		String barcode		= "";
    	
    	// Missing lists count as size 0, and an empty slot list yields no combinations at all.
    	int oneSize = forOne.size();
    	int twoSize = forTwo != null ? forTwo.size() : 0;
    	int threeSize = forThree != null ? forThree.size() : 0;
    	int fourSize = forFour != null ? forFour.size() : 0;
    	
    	// The nested loops form the cross product. Example: slot one fixed to one code, slot two
    	// "all" over 3 settings and slot three "all" over 2 give 1 × 3 × 2 = 6 codes; the "all"
    	// entry of each list is skipped and adds none.
    	for(int one=0; one<oneSize; one++) {
    		
    		if(isDestroy)
    			break;
    		
    		// A setting whose own code equals allCode is skipped the same way as the "all" entry.
    		if(allCode.equals("" + forOne.get(one).getAsString("bs_barcode")))
    			continue;
    		
    		oneCode = "" + forOne.get(one).getAsString("bs_barcode");
    		oneName = "" + forOne.get(one).getAsString("bs_name");
    		
    		for(int two=0; two<twoSize; two++) {
    			
    			if(isDestroy)
        			break;
    			
    			if(allCode.equals("" + forTwo.get(two).getAsString("bs_barcode")))
        			continue;
    			
    			twoCode = "" + forTwo.get(two).getAsString("bs_barcode");
    			twoName = "" + forTwo.get(two).getAsString("bs_name");
    			
    			for(int three=0; three<threeSize; three++) {
    				
    				if(isDestroy)
            			break;
    				
    				if(allCode.equals("" + forThree.get(three).getAsString("bs_barcode")))
            			continue;
    				
    				threeCode = "" + forThree.get(three).getAsString("bs_barcode");
    				threeName = "" + forThree.get(three).getAsString("bs_name");
    				
    				// Without fourth-slot settings, each three-part combination becomes one code,
    				// and createBarcode fills the fourth part with zeros.
    				if(fourSize <= 0) {
        				
    					barcode = createBarcode(ruleSize, oneCode, twoCode, threeCode, "");
        				if(insertRow(barcode, new String[]{oneCode, twoCode, threeCode},
        							   				  new String[]{oneName, twoName, threeName}))
        					result = true;
    				}
    				else {
    					
    					// With fourth-slot settings, each three-part combination is joined with
    					// every fourth code; a fourth list holding only skipped entries produces
    					// no code for that combination.
    					for(int four=0; four<fourSize; four++) {
    						
    						if(isDestroy)
    	            			break;
    	    				
    	    				if(allCode.equals("" + forFour.get(four).getAsString("bs_barcode")))
    	            			continue;
    	    				
    	    				fourCode = "" + forFour.get(four).getAsString("bs_barcode");
    	    				fourName = "" + forFour.get(four).getAsString("bs_name");
    	    				
    	    				// Each insert commits on its own, so codes inserted before a stop stay
    	    				// stored.
    	    				barcode = createBarcode(ruleSize, oneCode, twoCode, threeCode, fourCode);
    	    				if(insertRow(barcode, new String[]{oneCode, twoCode, threeCode, fourCode},
    	    								   			  new String[]{oneName, twoName, threeName, fourName}))
    	    					result = true;
    	    				
    					}
    				}
        		
    				
    			}
    		}
    	}
    	
    	return result;
    }

    
    /**
	 * 记录打印状态
	 * @param set
	 * @return
	 */
	private Boolean setPrintShare(Boolean set) {
		// The flag is stored per merchant and store, so changing it in one store leaves the others
		// unchanged.
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String name = SHARE_NAME_PRINT + loginInfo.get("merchantid") + "_" + loginInfo.get("storeid");
		return sp.insert(name, set);
	}
	
	/**
	 * 得到打印状态
	 */
	private Boolean getPrintShare() {
		SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
		Bundle loginInfo = UserAuth.getLoginInfo();
		String name = SHARE_NAME_PRINT + loginInfo.get("merchantid") + "_" + loginInfo.get("storeid");
		return sp.read(name, false);
	}
	
	/**
	 * 将"全部"添加入List
	 * @param setting
	 * @return
	 */
	private List<ContentValues> addAllToList(List<ContentValues> setting) {
		// Returns a new list whose first entry is the "all" entry (code allCode, name allName);
		// the settings query makes this entry the default selection.
		List<ContentValues> list = new ArrayList<ContentValues>();
		ContentValues cv = new ContentValues();
		cv.put("bs_barcode", allCode);
		cv.put("bs_name", allName);
		list.add(cv);
		list.addAll(setting);
		return list;
	}
	

	/**
	 * 得到像素
	 * @param dip
	 * @return
	 */
	private int getPixels(int dip) {
		int density = ScreenSize.getIntDensity(getActivity());
		// Integer dp-to-pixel conversion with 160 as the baseline density: 166 dp at density 240
		// gives 166 × 240 / 160 = 249 pixels. The multiplication happens before the division.
		return (int)(dip * density / 160);
	}
	
	/**
	 * 得到Item背景资源
	 * @param index
	 * @param max
	 * @return
	 */
	private int getItemBgResource(int index, int max) {
		// The first item gets the top background, the last gets the bottom one, and the rest get
		// the middle one; a single item (max 1) gets the top one because index 0 is tested first.
		return (index == 0 ? R.drawable.spinner_top : (index == (max - 1) ? R.drawable.spinner_bottom : R.drawable.spinner_middle));
	}
	
	/**
	 * 初始化弹出层中的选项
	 * @param button
	 * @param layout
	 * @return
	 */
    private Boolean initWindow(final Button button, LinearLayout layout) {
    	Boolean result		= false;
    	
    	// Returns false without adding items when either view is missing.
    	if(layout == null || button == null)
    		return result;
  
    	try{
	    	List<ContentValues> mList	= new ArrayList<ContentValues>();
	    	
	    	// The button id picks the slot list; an unknown id leaves an empty list and so an
	    	// empty popup.
	    	switch(button.getId()) {
	    		case R.id.barcodeSetup_filter_ruleone:
	    			mList = mSettingOne;
	    			break;
	    		case R.id.barcodeSetup_filter_ruletwo:
	    			mList = mSettingTwo;
	    			break;
	    		case R.id.barcodeSetup_filter_rulethree:
	    			mList = mSettingThree;
	    			break;
	    		case R.id.barcodeSetup_filter_rulefour:
	    			mList = mSettingFour;
    				break;
    			default:
    				break;
    		}
	    	
	    	int itemLen = mList.size();
	    	int widthPixels = getPixels(166);
	    	int heightPixels = 0;
	    	
	    	for(int i=0; i<itemLen; i++) {
	    		
	    		Button item = new Button(getActivity());
	    		// Heights follow the backgrounds: 48 dp for the first item, 50 for middle items
	    		// and 53 for the last; a single item is 48.
	    		heightPixels = i == 0 ? getPixels(48) : (i < (itemLen - 1) ? getPixels(50) : getPixels(53));
	    		
	    		item.setWidth(widthPixels);
	    		item.setHeight(heightPixels);
	    		item.setSingleLine(true);
	    		item.setEllipsize(TextUtils.TruncateAt.END);
	    		item.setBackgroundResource(getItemBgResource(i, itemLen));
	        	item.setText("" + mList.get(i).getAsString("bs_name"));
		 		item.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size));
		 		item.setTextColor(getResources().getColor(R.color.text_theme));		        	
		 		item.setTag(mList.get(i).getAsString("bs_barcode"));
		 		
		 		// The entry whose code equals the button's current tag is shown in orange to mark
		 		// the current choice.
		 		if(button.getTag() != null && ((String)button.getTag()).equals(mList.get(i).getAsString("bs_barcode")))
		 			item.setTextColor(getResources().getColor(R.color.text_orange));
		 		
		 		item.setPadding(0, 0, getPixels(23), 0);
		 		item.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						// Choosing an item copies its code into the button's tag and its label
						// into its text, which the click checks and insertNew read, and then
						// closes the popup.
						button.setTag((String)v.getTag());	
						button.setText((String)((Button)v).getText());
						removeWindow();
					}
		 			
		 		});
    	
	    		layout.addView(item);
	    	}
	    	
	    	result = true;
    	}
    	catch(NullPointerException np) {
			System.out.println("initWindow->NullPointerException " + np.getMessage());
		}
		catch(IllegalStateException is) {
			System.out.println("initWindow->IllegalStateException " + is.getMessage());
		}
    	
    	return result;
    }  
    
    /**
     * 显示Window
     */
    private void showWindow(final Button button) {
    	if(!isDestroy) {
	    	removeWindow();
	    	
	    	
	    	// Inflated without a parent, because the popup window provides the container.
	    	final ScrollView mSpinner = (ScrollView) LayoutInflater.from(getActivity()).inflate(R.layout.barcode_rule_hold, null);
								
			// -2 is WRAP_CONTENT for width and height; the final true makes the popup focusable so
			// it takes touches and key presses.
			mWinsow = new PopupWindow(mSpinner, -2, -2, true);		
			mWinsow.setAnimationStyle(R.style.PopupAnimation);
			// A transparent background together with setOutsideTouchable lets a touch outside the
			// popup dismiss it.
			mWinsow.setBackgroundDrawable(new ColorDrawable(0));
			mWinsow.setOutsideTouchable(true);
			mWinsow.setClippingEnabled(true);
			mWinsow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
			// This call replaces the mode set on the line above, so only ADJUST_RESIZE is in
			// effect.
			mWinsow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			
			// 延后在UI线程中填充选项
			new Thread(){
				// The items are added from a separate thread that posts back to the UI thread, so
				// they are filled in after showAsDropDown below has shown the empty popup.
				@Override  
	            public void run() {  
	                getActivity().runOnUiThread(new Runnable(){
						@Override
						public void run() {
							initWindow(button, (LinearLayout)mSpinner.findViewById(R.id.barcode_rule_hole));						
						}	                	
	                });
				}			  
			}.start();
			
			// A negative y offset of one button height places the popup over the button instead of
			// below it.
			mWinsow.showAsDropDown(button, 0, 0 - button.getHeight());
    	}
    }

	/**
	 * 移除指定层
	 */
	private void removeWindow() {
		if(mWinsow != null) {
			mWinsow.dismiss();
			mWinsow = null;
		}
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
	}
	
	/**
	 * 销毁
	 */
	private void destroy() {
		// The printer's USB receiver is unregistered only when the printer is open.
		if(mSmartPrinter != null && mSmartPrinter.IsOpen())
			mSmartPrinter.destoryUsbDeviceBroadcastReceiver();
		
		if(mPrompt != null)
			mPrompt.dismiss();
		
		if(mToast != null)
			mToast.cancel();
		
		removeLoading();		
		removeWindow();
		// Set before mDelay is nulled and before the lock is taken, so the handler, the tasks and
		// insertRow see teardown as early as possible.
		isDestroy = true;
		mDelay = null;
		// Shares insertRow's lock, so the lists are cleared only after a running insert finishes.
		synchronized(this) {
		
		// Rule and setting lists are nulled only when they held rows; empty lists stay as empty
		// lists.
		if(mRule != null && mRule.size() > 0) {
			mRule.clear();
			mRule = null;
		}
		
		if(mSettingOne != null && mSettingOne.size() > 0) {
			mSettingOne.clear();
			mSettingOne = null;
		}
		
		if(mSettingTwo != null && mSettingTwo.size() > 0) {
			mSettingTwo.clear();
			mSettingTwo = null;
		}
		
		if(mSettingThree != null && mSettingThree.size() > 0) {
			mSettingThree.clear();
			mSettingThree = null;
		}
		
		if(mSettingFour != null && mSettingFour.size() > 0) {
			mSettingFour.clear();
			mSettingFour = null;
		}
		
		// The product-name map and the generated list are emptied but kept, so the adapter and
		// insertRow still find non-null collections.
		if(mProdNames != null && mProdNames.size() > 0) 
			mProdNames.clear();
		
		if(mGenerate != null && mGenerate.size() > 0) 
			mGenerate.clear();
		}
	}
	
	@Override
	public void onDestroyView() {
		destroy();
		
		super.onDestroyView();
		System.gc();
	}
	
    /**
     * 关闭软键盘
     */ 
    private void closeShoftInputMode() {
   	 // Posted to the UI thread; the keyboard is hidden only when a view has focus and the input
   	 // method is active.
   	 getActivity().runOnUiThread(new Runnable(){
    		@Override  
             public void run() {  
	            InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);  
	            if(getActivity().getCurrentFocus() instanceof View && inputMethodManager.isActive())
	            	inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	}
            }
   	 );
   }
	
	/**
	 * Called by the menu host when the user switches menu entries; unless the stored flag says
	 * otherwise, the switch is held on the old entry until the user confirms.
	 */
	@Override
	public void OnFrgmentDestroy(final OnLeftMenuListener.setMenuOnInterface menu, final int oldId, final int newId) {
		if(!isDestroy) {
			if(!getPrintShare()) {
				// Selecting oldId again keeps the menu on this page while the prompt is open.
				menu.setMenuOn(oldId);
				
				mPrompt = new Prompt(getActivity(), vGenerate)
						.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								// isLeave makes isFrgmentDestroy report true on the next check,
								// and the menu then moves to the requested entry.
								isLeave = true;
								menu.setMenuOn(newId);
							}	    			
						})
						.setCloseButton(getResources().getString(R.string.cancel), null)
						.setCheckedChange("下次不再提示", new CompoundButton.OnCheckedChangeListener(){
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// The checkbox writes the per-store flag at once, whether or not
								// the user then confirms.
								setPrintShare(isChecked);
							}
						}).setText("已生成条码，可进行打印条码").show();
			}
			else
				menu.setMenuOn(newId);
		}
	}
	
	@Override
	public Boolean isFrgmentDestroy() {
		// True when the prompt is turned off for this store; otherwise true only after the user
		// has confirmed leaving.
		return getPrintShare() ? true : isLeave.booleanValue();
	}
		
	/**
	 * 设置生成按钮是否可用
	 * @param bool
	 */
    private void setVGenerateEnable(boolean bool) {
    	// Besides enabling or disabling, this swaps the background and text colour so the state is
    	// visible.
    	vGenerate.setEnabled(bool);
    	
    	if(bool) {
    		vGenerate.setBackgroundResource(R.drawable.button_red_xml);
    		vGenerate.setTextColor(getResources().getColor(R.color.white));
    	}
    	else {
    		vGenerate.setBackgroundResource(R.drawable.button_print_barcode_background_xml);
    		vGenerate.setTextColor(getResources().getColor(R.color.col_btn_print_barcode_text));
    	}
    } 
	
	/**
	 * 规则选择和生成条码事件
	 */
	private class Clicks implements View.OnClickListener {
		/**
		 * Shared by the four rule buttons and the generate button; every click first removes the
		 * loading view and closes the soft keyboard.
		 */
		@Override
		public void onClick(View v) {
			if(!isDestroy) {
				removeLoading();
				closeShoftInputMode();
				switch(v.getId()) {
					case R.id.barcodeSetup_filter_ruleone:
						showWindow((Button)v);
						break;
					case R.id.barcodeSetup_filter_ruletwo:
						showWindow((Button)v);
						break;
					case R.id.barcodeSetup_filter_rulethree:
						showWindow((Button)v);
						break;
					case R.id.barcodeSetup_filter_rulefour:
						showWindow((Button)v);
						break;
					case R.id.barcodeSetup_generate: {
						
						// With no rules, a generate click does nothing.
						int length = mRule != null ? mRule.size() : 0; 
						
						if(length > 0)
						{
							String noSelect = getResources().getString(R.string.barcodeSetup_please_select);
							
							// Every rule slot must have a tag before generating. The first slot
							// without one is named in the prompt and generation stops; a slot gets
							// its tag only when its settings list was non-empty.
							if(length > 0 && vRuleOne.getTag() == null) {
								String nameOne = vNameOne.getText().toString().trim();
								mPrompt = new Prompt(getActivity(), vGenerate)
								.setSureButton(getResources().getString(R.string.close), null)
								.setText(noSelect + nameOne).show();
								return;
							}
							
							if(length > 1 && vRuleTwo.getTag() == null) {
								String nameTwo = vNameTwo.getText().toString().trim();
								mPrompt = new Prompt(getActivity(), vGenerate)
								.setSureButton(getResources().getString(R.string.close), null)
								.setText(noSelect + nameTwo).show();
								return;
							}
							
							if(length > 2 && vRuleThree.getTag() == null) {
								String nameThree = vNameThree.getText().toString().trim();
								mPrompt = new Prompt(getActivity(), vGenerate)
								.setSureButton(getResources().getString(R.string.close), null)
								.setText(noSelect + nameThree).show();
								return;
							}
							
							if(length > 3 && vRuleFour.getTag() == null) {
								String nameFour = vNameFour.getText().toString().trim();
								mPrompt = new Prompt(getActivity(), vGenerate)
								.setSureButton(getResources().getString(R.string.close), null)
								.setText(noSelect + nameFour).show();
								return;
							}
							
							// Generation runs only after the user confirms this prompt.
							mPrompt = new Prompt(getActivity(), vGenerate)
							.setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									// The loading view stays until the create task's onPostExecute
									// removes it.
									mLoading = new Loading(getActivity(), vGenerate);
									mLoading.setText(getResources().getString(R.string.barcodeSetup_generateing));
									mLoading.show();
									// The database work runs in the create task, so the prompt
									// callback returns at once.
									new asyncTask().execute(ASYNCTASK_KEY_CREATEBARCODE);
								}
							}).setCloseButton(getResources().getString(R.string.cancel), null)
							.setText("请确认是否要生成条码？").show();
						}
						
					}	
						break;
					default:
						break;
				}
			}
		}
	}
		
	/**
	 * List Adapter
	 */
	public class ListAdapter extends BaseAdapter{
		private LayoutInflater mInflater;		
		private Context mContext;
		
		public ListAdapter(Context context) {			 
			mContext	= context;
			mInflater	= LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			// The list shows exactly the rows in mGenerate.
			return mGenerate != null ? mGenerate.size() : 0;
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
			// After teardown, or when the list is null, the view is returned as given, which may
			// be null.
			if(!isDestroy && mGenerate != null) {
				ViewHolder holder;
				
				// Holder pattern: a new row caches its child views in a ViewHolder stored as the
				// row's tag, and recycled rows reuse it.
				if(convertView == null) {
					holder = new ViewHolder();					
					convertView = mInflater.inflate(R.layout.barcode_setup_item, null);
					holder.vItem = (LinearLayout)convertView.findViewById(R.id.barcodeSetup_item);
					holder.vBarcode = (TextView)convertView.findViewById(R.id.barcodeSetup_item_code);
					holder.vCodeOne = (TextView)convertView.findViewById(R.id.barcodeSetup_item_code_one);
					holder.vCodeTwo = (TextView)convertView.findViewById(R.id.barcodeSetup_item_code_two);
					holder.vCodeThree = (TextView)convertView.findViewById(R.id.barcodeSetup_item_code_three);
					holder.vCodeFour = (TextView)convertView.findViewById(R.id.barcodeSetup_item_code_four);

					convertView.setTag(holder);
				}
				else 
					holder = (ViewHolder)convertView.getTag();
				
				String barcode = mGenerate.get(position).getAsString("bc_prodcode");
				
				holder.vBarcode.setText("" + barcode);
				
				int key;
				String code = "";
				String name = "";
				// Each rule slot shows "code/name" taken from the columns chosen by the rule's
				// br_key. An unhandled key shows "/", and a missing column shows "null".
				for(int i=0; i<mRule.size(); i++) {
					key = mRule.get(i).getAsInteger("br_key");
					code = "";
					name = "";
					
					if(key == BarcodeRule.VALUE_KEY_STYLE) {
						code = mGenerate.get(position).getAsString("bc_barcodestyle");
						name = mGenerate.get(position).getAsString("bc_namestyle");
					}
					else if(key == BarcodeRule.VALUE_KEY_COLOR) {
						code = mGenerate.get(position).getAsString("bc_barcodecolor");
						name = mGenerate.get(position).getAsString("bc_namecolor");
					}
					else if(key == BarcodeRule.VALUE_KEY_SIZE) {
						code = mGenerate.get(position).getAsString("bc_barcodesize");
						name = mGenerate.get(position).getAsString("bc_namesize");
					}
					else if(key == BarcodeRule.VALUE_KEY_CUSTOM_ONE) {
						code = mGenerate.get(position).getAsString("bc_barcodeone");
						name = mGenerate.get(position).getAsString("bc_nameone");
					}
					
					if(i == 0) {
						holder.vCodeOne.setText(code + "/" + name);
						holder.vCodeOne.setVisibility(View.VISIBLE);
					}
					else if(i == 1) {
						holder.vCodeTwo.setText(code + "/" + name);
						holder.vCodeTwo.setVisibility(View.VISIBLE);
					}
					else if(i == 2) {
						holder.vCodeThree.setText(code + "/" + name);
						holder.vCodeThree.setVisibility(View.VISIBLE);
					}					
					else if(i == 3) {
						holder.vCodeFour.setText(code + "/" + name);
						holder.vCodeFour.setVisibility(View.VISIBLE);
					}	
				}		
				
				// 隐藏项目
				hideItemTitle(holder.vItem, mRule.size());
			}
	 					
			return convertView;
		}
		
		public final class ViewHolder{
			public LinearLayout vItem;
			public TextView vBarcode;
			public TextView vCodeOne;
			public TextView vCodeTwo;
			public TextView vCodeThree;
			public TextView vCodeFour;
		}
	}
    
	/**
	 * 异步查询规则、设置及生成条码
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		/**
		 * Runs one step, chosen by params[0], on a background thread; "what" names the step, and
		 * "result" defaults to true for the two query steps.
		 */
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			// After teardown the bundle has no "what", so onPostExecute takes the default branch
			// and does nothing.
			if(!isDestroy) {
				switch(params[0]) {
					case ASYNCTASK_KEY_QUERYRULE:
						bundle.putInt("what", ASYNCTASK_KEY_QUERYRULE);
						queryBarcodeRule();
						break;
					case ASYNCTASK_KEY_QUERYSETTING:
						bundle.putInt("what", ASYNCTASK_KEY_QUERYSETTING);
						qureySetting();
						break;
					case ASYNCTASK_KEY_VALIDBARCODE:
						bundle.putInt("what", ASYNCTASK_KEY_VALIDBARCODE);
						bundle.putBoolean("result", validSetting());
						break;
					case ASYNCTASK_KEY_CREATEBARCODE:
						bundle.putInt("what", ASYNCTASK_KEY_CREATEBARCODE);
						// The product-name map is loaded only when it is empty, so later
						// generations reuse it.
						if(mProdNames == null || mProdNames.size() <= 0)
							queryProdNmes();
						bundle.putBoolean("result", insertNew());
						break;
					default:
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
			if(!isDestroy) {
				// Missing keys map to -1 and false.
				final int what = res.containsKey("what") ? res.getInt("what") : -1;
				final Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;
				
				switch(what) {
					case ASYNCTASK_KEY_QUERYRULE:
						removeLoading();
						// Without enabled rules, a prompt asks the user to define rules first and
						// the generate button gets no click listener.
						if(mRule != null && mRule.size() > 0) {
							initDisplay();
							vGenerate.setOnClickListener(new Clicks());
						}
						else {
							mPrompt = new Prompt(getActivity(), vGenerate)
							.setSureButton(getResources().getString(R.string.close), null)
							.setText(getResources().getString(R.string.barcodeSetting_defined_rule_first)).show();
						}
						break;
					case ASYNCTASK_KEY_QUERYSETTING:
						removeLoading();
						// Each non-empty slot list gets the "all" entry, and its button starts on
						// that entry: the tag becomes allCode and the text allName.
						if(mSettingOne != null && mSettingOne.size() > 0) {
							mSettingOne = addAllToList(mSettingOne);
							vRuleOne.setTag("" +  mSettingOne.get(0).getAsString("bs_barcode"));
		 					vRuleOne.setText("" + mSettingOne.get(0).getAsString("bs_name"));
		 					vRuleOne.setOnClickListener(new Clicks());
						}
						
						if(mSettingTwo != null && mSettingTwo.size() > 0) {
							mSettingTwo = addAllToList(mSettingTwo);
							vRuleTwo.setTag("" +  mSettingTwo.get(0).getAsString("bs_barcode"));
	 						vRuleTwo.setText("" + mSettingTwo.get(0).getAsString("bs_name"));
	 						vRuleTwo.setOnClickListener(new Clicks());
						}
						
						if(mSettingThree != null && mSettingThree.size() > 0) {
							mSettingThree = addAllToList(mSettingThree);
							vRuleThree.setTag("" +  mSettingThree.get(0).getAsString("bs_barcode"));
		 					vRuleThree.setText(mSettingThree.get(0).getAsString("bs_name"));
		 					vRuleThree.setOnClickListener(new Clicks());
						}
						
						if(mSettingFour != null && mSettingFour.size() > 0) {
							mSettingFour = addAllToList(mSettingFour);
							vRuleFour.setTag("" +  mSettingFour.get(0).getAsString("bs_barcode"));
							vRuleFour.setText(mSettingFour.get(0).getAsString("bs_name"));
		 					vRuleFour.setOnClickListener(new Clicks());
						}
	 					
	 					// Generation is enabled only when the first three slots have settings; the
	 					// fourth slot is not required.
	 					if(mSettingOne.size() > 0 && mSettingTwo.size() > 0 && mSettingThree.size() > 0)
	 						setVGenerateEnable(true);
	 					else
	 						setVGenerateEnable(false);
						break;
					case ASYNCTASK_KEY_VALIDBARCODE:
						// When the code is free, the same loading view is reused for the create
						// task; otherwise the view is removed and a toast reports failure or an
						// existing code.
						if(result) {
							mLoading.updateText(getResources().getString(R.string.barcodeSetup_generateing));
							new asyncTask().execute(ASYNCTASK_KEY_CREATEBARCODE);
						}
						else {
							removeLoading();
							String exist = getResources().getString(R.string.barcodeSetup_barcode_exist);
							showTips(getResources().getString(R.string.barcodeSetup_generate_fail) + "(或" + exist + ")");
						}
						
						break;
					case ASYNCTASK_KEY_CREATEBARCODE:
						removeLoading();
						
						// Success means at least one new code was inserted, and the list refreshes
						// to show it; otherwise a prompt reports failure or that the codes already
						// exist.
						if(result) {
							notifyProductChange();
							showTips(getResources().getString(R.string.barcodeSetup_generate_success));
						}
						else {
							String exist = getResources().getString(R.string.barcodeSetup_barcode_exist);
							mPrompt = new Prompt(getActivity(), vGenerate)
							.setSureButton(getResources().getString(R.string.close), null)
							.setText(getResources().getString(R.string.barcodeSetup_generate_fail) + "(或" + exist + ")").show();
						}
						
						break;
					default:
						break;
				}
			}
		}
	}
}
