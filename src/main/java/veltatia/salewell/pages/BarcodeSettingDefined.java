/*
 * Shows and edits the barcode values stored for each enabled barcode rule. Shortly after the
 * activity is created, a delayed message queries the checked rules into mRule. initDisplay turns
 * them into up to four rule tabs, and the values for the selected rule are loaded into the list.
 * The selected rule key lives in vNew's tag and the required code length in vRuleCode's tag, and
 * most methods read both. All database work runs in asyncTask.doInBackground, and onPostExecute
 * chains the steps: rule query then code query, and validation then insert. Background queries
 * stage results in mPendingBarcodes, which the UI thread swaps into mBarcodes. isDestroy, set in
 * onDestroyView, stops later messages, tasks, clicks and list rows from touching the views.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.OnLeftMenuListener;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.BarcodeRule;
import veltatia.salewell.pages.sql.BarcodeSetting;

public class BarcodeSettingDefined extends Fragment implements Interface.OnFrgmentDestroyTrigger
{
	/**
	 * Job keys: passed as params[0] to asyncTask and echoed back under "what" so onPostExecute
	 * knows which step finished and what to chain next.
	 */
	private static final int ASYNCTASK_KEY_QUERYRULE = 0;
	private static final int ASYNCTASK_KEY_VALIDRULE = 1;
	private static final int ASYNCTASK_KEY_NEW 		 = 2;
	private static final int ASYNCTASK_KEY_QUERYCODE = 5;
	
	/**
	 * Besides naming results, these double as tab positions 0 and 1 in initRuleButton.
	 */
	public static final int _RESULT_NEW			 		= 0;
	public static final int _RESULT_DETAIL		 		= 1;
	public static final int RULE_MOST		 			= 4;
	public static final int Code_LENGTH		 			= 3;
	public static final int EDIT_NO		 				= 0;
	public static final int EDIT_YES		 			= 1;
	
	/**
	 * Prefix of the preference key; setSetupShare and getSetupShare append merchant and store ids,
	 * e.g. merchant 7 and store 3 give "BarcodeSettingDefined.setupShare_7_3".
	 */
	public static final String SHARE_NAME_SETUP			= "BarcodeSettingDefined.setupShare_";
	            
	/**
	 * Twelve-digit sample code; getStyleCodeHint keeps only its last n characters, n being the
	 * current rule length.
	 */
	private static String RULE_STYLE_CODE_HINT			= "000000000001";
	private static String RULE_STYLE_NAME_HINT			= "商品名称1";
	
	public static Boolean isFragmentDestroy			= true;
	
	/**
	 * Message code and delay in milliseconds for the mDelay handler that starts the rule query.
	 */
	private static final int	DELAYRUN_WHAT_QUERYRULE			= 0;
	private static final int	DELAYRUN_TIME_DEFAULT			= 300;

	private ListAdapter	 mAdater;
	private ListView 	 vRuleList;
	private Button 		 vRuleOne;
	private Button 		 vRuleTwo;
	private Button 		 vRuleThree;
	private Button		 vRuleFour;
	private TextView 	 vRuleCodeLabel;
	private TextView 	 vRuleCodeHold;
	private TextView 	 vRuleNameLabel;
	private TextView 	 vRuleNameHold;
	private EditText 	 vRuleCode;
	private EditText 	 vRuleName;
	private Button 		 vNew;
	private Button 		 vExample;
	private TextView 	 vCodeTitleOne;
	private TextView 	 vNameTitleOne;
	
	/**
	 * Rule rows read with the keys br_key, br_name, br_length and br_check; the row order decides
	 * tab order.
	 */
	private List<ContentValues> mRule		= new ArrayList<ContentValues>();
	/**
	 * List the adapter shows; it is replaced only on the UI thread in notifyBarcodesChange.
	 */
	private List<ContentValues> mBarcodes	= new ArrayList<ContentValues>();
	/**
	 * Written by the background task and read on the UI thread; volatile makes the new list
	 * reference visible across those threads.
	 */
	private volatile List<ContentValues> mPendingBarcodes = null;
	
	private Prompt		 mPrompt;
	private LSToast		 mToast;
	/**
	 * Set only when the user confirms leaving in OnFrgmentDestroy; returned by isFrgmentDestroy
	 * while the reminder is still enabled.
	 */
	private Boolean		 isLeave			= false;
	private Boolean		 isDestroy			= false;
	private Loading		 mLoading			= null;
	private PopupWindow  mAskWindow			= null;
	

	@Override 
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.barcode_setting, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		// Cleared before anything else so the handler, tasks, clicks and adapter treat this view
		// as live again.
		isDestroy = false;
		initView ();
		// The rule query is posted 300 ms later through mDelay rather than started here.
		setQueryPreSalesDelayMessage();
		
		// Only a Main host learns about this fragment, so only Main can call OnFrgmentDestroy and
		// isFrgmentDestroy.
		if(getActivity() instanceof Main)
			((Main)getActivity()).setFrgmentDestroyTrigger(this);
	}
	
	/**
	 * Views are looked up in the activity, not in this fragment's own view. The New button starts
	 * disabled while the code field is empty, and the rule query result enables it later.
	 */
	private void initView ()
	{
		vRuleList	  	= (ListView)getActivity().findViewById(R.id.barcodeSetting_list);	
		vRuleOne 	  	= (Button)getActivity().findViewById(R.id.barcodeSetting_rule_one);
		vRuleTwo 	  	= (Button)getActivity().findViewById(R.id.barcodeSetting_rule_two);
		vRuleThree 	  	= (Button)getActivity().findViewById(R.id.barcodeSetting_rule_three);
		vRuleFour		= (Button)getActivity().findViewById(R.id.barcodeSetting_rule_four);
		vRuleCodeLabel 	= (TextView)getActivity().findViewById(R.id.barcodeSetting_code_label);
		vRuleCodeHold  	= (TextView)getActivity().findViewById(R.id.barcodeSetting_code_hold);
		vRuleNameLabel 	= (TextView)getActivity().findViewById(R.id.barcodeSetting_name_label);
		vRuleNameHold  	= (TextView)getActivity().findViewById(R.id.barcodeSetting_name_hold);
		vRuleCode 	  	= (EditText)getActivity().findViewById(R.id.barcodeSetting_code);
		vRuleName 	  	= (EditText)getActivity().findViewById(R.id.barcodeSetting_name);
		vCodeTitleOne	= (TextView)getActivity().findViewById(R.id.barcodeSetting_code_title_one);
		vNameTitleOne	= (TextView)getActivity().findViewById(R.id.barcodeSetting_name_title_one);
		vExample		= (Button)getActivity().findViewById(R.id.barcodeSetting_example);
		vNew 		  	= (Button)getActivity().findViewById(R.id.barcodeSetting_new);
		
		if(vRuleCode.getText().toString().length() > 0)
			setVNewEable(true);
		else
			setVNewEable(false);
		
		// Highlights the settings tab; the rule button leads to the rule definition screen through
		// goDefinedRule.
		Button vSetting		= (Button)getActivity().findViewById(R.id.barcodeSetting_setting);
		vSetting.setBackgroundResource(R.drawable.tab_selected);
		vExample.setOnClickListener(			new Clicks());
		vNew.setOnClickListener(				new Clicks());
		
		Button vRule		= (Button)getActivity().findViewById(R.id.barcodeSetting_rule);
		vRule.setOnClickListener(				new Clicks());
	}
	
	/**
	 * Changes both the enabled state and the look, so the button never appears active while
	 * disabled.
	 */
	private void setVNewEable(boolean b)
	{
		vNew.setEnabled(b);
		if(b == false)
		{
			vNew.setBackgroundResource(R.drawable.button_print_barcode_background_xml);
			vNew.setTextColor(getResources().getColor(R.color.col_btn_print_barcode_text));
		}else{
			vNew.setBackgroundResource(R.drawable.button_orange_xml);
			vNew.setTextColor(getResources().getColor(R.color.white) );
		}
	}
	
	/**
	 * Created with no looper argument, so it runs handleMessage on the thread that constructs the
	 * fragment; that is where the AsyncTask is started.
	 */
	Handler mDelay  = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// A message still queued when the view is destroyed does nothing.
			if(!isDestroy)
			{
				switch (msg.what)
				{
					case DELAYRUN_WHAT_QUERYRULE:
						new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYRULE });
					break;
				}
			}
		}
	};	
	
	/**
	 * The null check matters because destroy sets mDelay to null.
	 */
	private void removeDelayMessage(int what)
	{
		if(mDelay != null)
		{
			if(mDelay.hasMessages(what))
				mDelay.removeMessages(what);
		}
	}
	
	/**
	 * Removing the pending message first means repeated calls within 300 ms collapse into one rule
	 * query.
	 */
	private void setDelayMessage(int what, int time)
	{
		if(mDelay != null)
		{
			removeDelayMessage(what);
			mDelay.sendEmptyMessageDelayed(what,time);
		}
	}
	
	private void setQueryPreSalesDelayMessage()
	{
		setDelayMessage(DELAYRUN_WHAT_QUERYRULE, DELAYRUN_TIME_DEFAULT);
	}
	
	/**
	 * Each call opens a new helper; every caller hands it to dbDestory when it is done.
	 */
	private DatabaseHelper getDh()
	{
		return new DatabaseHelper(getActivity());
	}
	
	/**
	 * Closes the database and then the helper; callers read everything they need before calling
	 * this.
	 */
	private void dbDestory(DatabaseHelper dh)
	{
		dh.getDb().close();
		dh.close();
	}
	
	/**
	 * Kept in mToast so destroy can cancel a toast that is still showing.
	 */
	private void showTips(String mesg)
	{
		mToast = new LSToast(getActivity(),mesg,0);
	}
	
	/**
	 * instanceof is false for null, so a second call is a no-op once mLoading has been cleared.
	 */
	private void removeLoading()
	{
		if(mLoading instanceof Loading)
		{
			mLoading.dismiss();
			mLoading = null;
		}
	}
	
	/**
	 * str is used only when style is null; the blue span covers start up to, but not including,
	 * end.
	 */
	private SpannableStringBuilder setBlueColor(SpannableStringBuilder style, String str,int start, int end)
	{
		if(style == null)
			style = new SpannableStringBuilder(str);
		style.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_blue)), start, end,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return style;
	}
	
	/**
	 * Underlined blue text marks a tab that is not selected; the selected tab gets plain themed
	 * text instead.
	 */
	private SpannableStringBuilder setUnderlineStyle(String str,int start,int end)
	{
		SpannableStringBuilder style=new SpannableStringBuilder(str);
		style = setBlueColor(style,str,start,end);
		style.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		return style;
	}
	
	@Override public void onResume()
	{
		super.onResume();
	}
	
	/**
	 * The typed text is trimmed. If it is empty and the selected rule is the style rule, the
	 * current hint is used instead, e.g. "0001" for length 4. FocusChange blanks the hint while
	 * the field has focus, and then the result stays empty.
	 */
	private String getRuleCode()
	{
		String vRuleCodeStr = "" + vRuleCode.getText().toString().trim();
		
		if(vRuleCodeStr.equals(""))
		{
			int key = 0;
			// The tag holds an Integer rule key; with no tag the key is 0, which never matches the
			// style key.
			key = (Integer) (vNew.getTag() != null ? vNew.getTag() : 0);
			if(key == BarcodeRule.VALUE_KEY_STYLE)
				vRuleCodeStr		= "" + vRuleCode.getHint().toString().trim();
		}
		
		return vRuleCodeStr;
	}
	
	/**
	 * Same fallback as getRuleCode, but using the sample name hint.
	 */
	private String getRuleName()
	{
		String vRuleNameStr = "" + vRuleName.getText().toString().trim();
		
		if(vRuleNameStr.equals(""))
		{
			int key = 0;
			key = (Integer) (vNew.getTag() != null ? vNew.getTag() : 0);
			if(key == BarcodeRule.VALUE_KEY_STYLE)
				vRuleNameStr		= "" + vRuleName.getHint().toString().trim();
		}
		
		return vRuleNameStr;
	}
	
	/**
	 * The adapter is created once; later calls only notify the existing one.
	 */
	private void setListAdapter()
	{
		if(mAdater == null)
		{
			mAdater = new ListAdapter(getActivity());
			vRuleList.setAdapter(mAdater);
		}
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. It clears both inputs and swaps in the staged
	 * list, if any; when no query staged one, the old list is shown again.
	 */
	private void notifyBarcodesChange()
	{
		if(!isDestroy)
		{
			vRuleCode.setText("");
			vRuleName.setText("");
			if(mPendingBarcodes != null)
			{
				mBarcodes = mPendingBarcodes;
				mPendingBarcodes = null;
			}
			setListAdapter();
			mAdater.notifyDataSetChanged();
		}
	}
	
	/**
	 * vRuleCode's tag is the code length, 12 when unset; substring(12 - i) keeps the last i
	 * digits, e.g. i = 5 gives "00001". The length must lie between 0 and 12, or substring throws.
	 */
	private String getStyleCodeHint()
	{
		int i = vRuleCode.getTag() != null ? (Integer) vRuleCode.getTag() : 12;
		return RULE_STYLE_CODE_HINT.substring(12- i);
	}
	
	/**
	 * Used only for the style rule: shows the example button and hints, and adds focus listeners
	 * that hide a hint while its field is edited.
	 */
	private void showExplain()
	{
		vExample.setVisibility(View.VISIBLE);
		vRuleCode.setOnFocusChangeListener(new FocusChange());
		vRuleName.setOnFocusChangeListener(new FocusChange());
		vRuleCode.setHint(getStyleCodeHint());
		vRuleName.setHint(RULE_STYLE_NAME_HINT);
	}
	
	/**
	 * Removes the focus listeners too, so FocusChange cannot put hints back for other rules.
	 */
	private void hideExplain()
	{
		vExample.setVisibility(View.GONE);
		vRuleCode.setOnFocusChangeListener(null);
		vRuleName.setOnFocusChangeListener(null);
		vRuleCode.setHint("");
		vRuleName.setHint("");
	}
	
	private void showOrHideExplain(int key)
	{
		if(key > 0 && key == BarcodeRule.VALUE_KEY_STYLE)
			showExplain();
		else
			hideExplain();
	}

	/**
	 * index is the tab position. Position 0 gets the selected look and also sets the selected key
	 * (vNew's tag), the code length from br_length (vRuleCode's tag) and the labels. Positions 1
	 * to 3 get an underlined name and a key tag. Any higher position, and any null or empty row,
	 * changes nothing.
	 */
	private void initRuleButton(ContentValues cv,int index)
	{
		if(cv != null && cv.size() > 0)
		{
			String name = cv.getAsString("br_name");
			if(index == _RESULT_NEW)
			{
			    vRuleOne.setText("" + name);
			    vRuleOne.setBackgroundResource(R.drawable.barcode_tab_bg);
			    vRuleOne.setTextColor(getResources().getColor(R.color.text_theme));
			    vRuleOne.setTag(cv.getAsInteger("br_key"));
			    vNew.setTag(cv.getAsInteger("br_key"));
			    vRuleCode.setTag(cv.getAsInteger("br_length"));
			    // Bracketed label with the stored length, e.g. br_length 4 puts 4 inside the
			    // brackets.
			    String hasLen = ("(占"+cv.getAsInteger("br_length")+"位)");
			    vRuleCodeLabel.setText(name);
			    vRuleCodeHold.setText(getResources().getString(R.string.barcodeSetting_code) + hasLen);
			    vRuleNameLabel.setText(name);
			    vRuleNameHold.setText(getResources().getString(R.string.barcodeSetting_mean));
			    
			    vNameTitleOne.setText("" + name);
			    vCodeTitleOne.setText(name + getResources().getString(R.string.barcodeSetting_code));
			}else if(index == _RESULT_DETAIL){
			    vRuleTwo.setText(setUnderlineStyle(name,0,name.length()));
			    vRuleTwo.setTag(cv.getAsInteger("br_key"));
			}else if(index == 2){
			    vRuleThree.setText(setUnderlineStyle(name,0,name.length()));
			    vRuleThree.setTag(cv.getAsInteger("br_key"));
			}else if(index == 3){
			    vRuleFour.setText(setUnderlineStyle(name,0,name.length()));
			    vRuleFour.setTag(cv.getAsInteger("br_key"));
			}
		}
	}
	
	/**
	 * Shows the first length tabs and gives each a click listener; the rest become INVISIBLE,
	 * which keeps their layout space. E.g. length 2 shows tabs one and two. Any value of 4 or more
	 * shows all four, and 0 hides all.
	 */
	private void hideRuleRadio(int length)
	{
		int i = 0;
		
		if(length < 4)
			vRuleFour.setVisibility(View.INVISIBLE);
		else
		{
			vRuleFour.setVisibility(View.VISIBLE);
			vRuleFour.setOnClickListener(new Clicks());
		
		}
		i++;
		
		if(length < 3)
			vRuleThree.setVisibility(View.INVISIBLE);
		else
		{
			vRuleThree.setVisibility(View.VISIBLE);
			vRuleThree.setOnClickListener(new Clicks());
		
		}
		i++;
		
		if(length < 2)
			vRuleTwo.setVisibility(View.INVISIBLE);
		else
		{
			vRuleTwo.setVisibility(View.VISIBLE);
			vRuleTwo.setOnClickListener(new Clicks());
		
		}
		i++;
		
		if(length < 1)
			vRuleOne.setVisibility(View.INVISIBLE);
		else
		{
			vRuleOne.setVisibility(View.VISIBLE);
			vRuleOne.setOnClickListener(new Clicks());
		
		}
		i++;
	}
	
	private void initDisplay()
	{
		// All tabs are hidden first so none from an earlier display stays visible if the rules now
		// number fewer.
		hideRuleRadio(0);
		
		if(mRule != null && mRule.size() != 0)
		{
			int i = 0,len = 0;
			// Each row whose key is one of the six known keys and whose check flag is yes takes
			// the next tab position in mRule order; other rows are skipped without using a
			// position.
			for(i=0; i<mRule.size(); i++)
			{
			    if(((mRule.get(i).getAsInteger("br_key").intValue() == BarcodeRule.VALUE_KEY_STYLE) && (mRule.get(i).getAsInteger("br_check").intValue() == BarcodeRule.VALUE_CHECK_YES)))
			    {//为款式时
					initRuleButton(mRule.get(i),len);
					len++;
			    }else if(((mRule.get(i).getAsInteger("br_key").intValue() == BarcodeRule.VALUE_KEY_COLOR) && (mRule.get(i).getAsInteger("br_check").intValue() == BarcodeRule.VALUE_CHECK_YES))){
			        //为颜色时
					initRuleButton(mRule.get(i),len);
					len++;
			    }else if(((mRule.get(i).getAsInteger("br_key").intValue() == BarcodeRule.VALUE_KEY_SIZE) && (mRule.get(i).getAsInteger("br_check").intValue() == BarcodeRule.VALUE_CHECK_YES))){
			        //为尺码时
					initRuleButton(mRule.get(i),len);
					len++;
			    }else if(((mRule.get(i).getAsInteger("br_key").intValue() == BarcodeRule.VALUE_KEY_CUSTOM_ONE) && (mRule.get(i).getAsInteger("br_check").intValue() == BarcodeRule.VALUE_CHECK_YES))){
			        //为自定义1时
					initRuleButton(mRule.get(i),len);
					len++;
			    }else if(((mRule.get(i).getAsInteger("br_key").intValue() == BarcodeRule.VALUE_KEY_CUSTOM_TWO) && (mRule.get(i).getAsInteger("br_check").intValue() == BarcodeRule.VALUE_CHECK_YES))){
			        //为自定义2时
					initRuleButton(mRule.get(i),len);
					len++;
			    }else if(((mRule.get(i).getAsInteger("br_key").intValue() == BarcodeRule.VALUE_KEY_CUSTOM_THREE) && (mRule.get(i).getAsInteger("br_check").intValue() == BarcodeRule.VALUE_CHECK_YES))){
			        //为自定义3时
					initRuleButton(mRule.get(i),len);
					len++;
			    }
				
				// Stops once six rows are placed; initRuleButton only has buttons for the first
				// four positions.
				if(len >= 6)
					break;
			}
			
			hideRuleRadio(len);
			
			len = 0;
			
			// Explanation visibility follows the first mRule row, which is also the tab 0 rule
			// whenever that row passed the filter above.
			showOrHideExplain(mRule.get(len).getAsInteger("br_key"));
		}
	}
	
	/**
	 * Maps a rule key to its fixed length constant; an unknown key gives 0. Tab switches use this
	 * constant, while the first tab's length comes from the stored br_length.
	 */
	public static int getLengthByKey(int key)
	{
		return key == BarcodeRule.VALUE_KEY_STYLE			? BarcodeRule.VALUE_LENGTH_STYLE 		:
			   key == BarcodeRule.VALUE_KEY_COLOR			? BarcodeRule.VALUE_LENGTH_COLOR 		:
			   key == BarcodeRule.VALUE_KEY_SIZE			? BarcodeRule.VALUE_LENGTH_SIZE  		:
			   key == BarcodeRule.VALUE_KEY_CUSTOM_ONE		? BarcodeRule.VALUE_LENGTH_CUSTOM_ONE 	:
			   key == BarcodeRule.VALUE_KEY_CUSTOM_TWO		? BarcodeRule.VALUE_LENGTH_CUSTOM_TWO 	:
			   key == BarcodeRule.VALUE_KEY_CUSTOM_THREE	? BarcodeRule.VALUE_LENGTH_CUSTOM_THREE : 0;
	}
	
	/**
	 * Called from Clicks only when the clicked tab's key differs from the selected one. The
	 * clicked tab gets the selected look and its length goes into vRuleCode's tag. The previously
	 * selected tab is restored to the underlined look. Then the new key is stored in vNew's tag,
	 * the labels are rewritten from the clicked tab's text, and the example hints are shown or
	 * hidden.
	 */
	private void resetRuleButton(Button v)
	{
		int key = 0,oldKey = 0;
		key = (Integer) (v.getTag() != null ? v.getTag() : 0);
		oldKey = (Integer) (vNew.getTag() != null ? vNew.getTag() : 0);
		
		String nameOne   = vRuleOne.getText().toString().trim();
		String nameTwo   = vRuleTwo.getText().toString().trim();
		String nameThree = vRuleThree.getText().toString().trim();
		String nameFour  = vRuleFour.getText().toString().trim();
		
		// The tags are unboxed before comparing, so equal keys in different Integer objects still
		// match.
		if(vRuleOne.getTag() != null && (Integer)vRuleOne.getTag() == key && key != oldKey)
		{
			vRuleOne.setBackgroundResource(R.drawable.barcode_tab_bg);
			vRuleOne.setText("" + nameOne);
			vRuleOne.setTextColor(getResources().getColor(R.color.text_theme));
			vRuleCode.setTag(getLengthByKey(key));
		}else if(vRuleOne.getTag() != null && (Integer)vRuleOne.getTag() == oldKey){
			vRuleOne.setBackgroundResource(R.color.bgcolor_windowbg);
			vRuleOne.setText(setUnderlineStyle(nameOne,0,nameOne.length()));
		}
		
		if(vRuleTwo.getTag() != null && (Integer)vRuleTwo.getTag() == key && key != oldKey)
		{
			vRuleTwo.setBackgroundResource(R.drawable.barcode_tab_bg);
			vRuleTwo.setText("" + nameTwo);
			vRuleTwo.setTextColor(getResources().getColor(R.color.text_theme));
			vRuleCode.setTag(getLengthByKey(key));
		}else if(vRuleTwo.getTag() != null && (Integer)vRuleTwo.getTag() == oldKey){
			vRuleTwo.setBackgroundResource(R.color.bgcolor_windowbg);
			vRuleTwo.setText(setUnderlineStyle(nameTwo,0,nameTwo.length()));
		}
		
		if(vRuleThree.getTag() != null && (Integer)vRuleThree.getTag() == key && key != oldKey)
		{
			vRuleThree.setBackgroundResource(R.drawable.barcode_tab_bg);
			vRuleThree.setText("" + nameThree);
			vRuleThree.setTextColor(getResources().getColor(R.color.text_theme));
			vRuleCode.setTag(getLengthByKey(key));
		}else if(vRuleThree.getTag() != null && (Integer)vRuleThree.getTag() == oldKey){
			vRuleThree.setBackgroundResource(R.color.bgcolor_windowbg);
			vRuleThree.setText(setUnderlineStyle(nameThree,0,nameThree.length()));
		}
		
		if(vRuleFour.getTag() != null && (Integer)vRuleFour.getTag() == key && key != oldKey)
		{
			vRuleFour.setBackgroundResource(R.drawable.barcode_tab_bg);
			vRuleFour.setText("" + nameFour);
			vRuleFour.setTextColor(getResources().getColor(R.color.text_theme));
			vRuleCode.setTag(getLengthByKey(key));
		}else if(vRuleFour.getTag() != null && (Integer)vRuleFour.getTag() == oldKey){
			vRuleFour.setBackgroundResource(R.color.bgcolor_windowbg);
			vRuleFour.setText(setUnderlineStyle(nameFour,0,nameFour.length()));
		}
		
		vRuleList.setTag(null);
		// From here on, queryBarcodes, validation and saving all work on this key.
		vNew.setTag(key);
		
		String name = v.getText().toString().trim();
		// Label length for the clicked rule, e.g. a key whose constant is 4 gives 4 inside the
		// brackets.
		String hasLen = "(占"+getLengthByKey(key)+"位)";
		vRuleCodeLabel.setText(name);
		vRuleCodeHold.setText(getResources().getString(R.string.barcodeSetting_code) + hasLen);
		vRuleNameLabel.setText(name);
		vRuleNameHold.setText(getResources().getString(R.string.barcodeSetting_mean));
		
		vCodeTitleOne.setText(name + getResources().getString(R.string.barcodeSetting_code));
		vNameTitleOne.setText(name + getResources().getString(R.string.barcodeSetting_mean));
		
		showOrHideExplain(key);
	}
	
	/**
	 * Runs on the worker thread. Only rows with the check flag set are read, sorted by br_key
	 * ascending, which fixes the tab order in initDisplay.
	 */
	private void queryBarcodeRule()
	{
		DatabaseHelper dh = getDh();
		mRule = BarcodeRule.query(dh.getDb(),BarcodeRule.VALUE_CHECK_YES,"br_key ASC");
		dbDestory(dh);
	}
	
	/**
	 * Results are only staged in mPendingBarcodes; nothing on screen changes until
	 * notifyBarcodesChange runs on the UI thread.
	 */
	private void queryStyleBarcodes()
	{
		DatabaseHelper dh = getDh();
		mPendingBarcodes = BarcodeSetting.queryByRulekey(dh.getDb(),BarcodeRule.VALUE_KEY_STYLE);
		dbDestory(dh);
	}
	
	private void queryColorBarcodes()
	{
		DatabaseHelper dh = getDh();
		mPendingBarcodes = BarcodeSetting.queryByRulekey(dh.getDb(),BarcodeRule.VALUE_KEY_COLOR);
		dbDestory(dh);
	}
	
	private void querySizeBarcodes()
	{
		DatabaseHelper dh = getDh();
		mPendingBarcodes = BarcodeSetting.queryByRulekey(dh.getDb(),BarcodeRule.VALUE_KEY_SIZE);
		dbDestory(dh);
	}
	
	private void queryOneBarcodes()
	{
		DatabaseHelper dh = getDh();
		mPendingBarcodes = BarcodeSetting.queryByRulekey(dh.getDb(),BarcodeRule.VALUE_KEY_CUSTOM_ONE);
		dbDestory(dh);
	}
	
	private void queryTwoBarcodes()
	{
		DatabaseHelper dh = getDh();
		mPendingBarcodes = BarcodeSetting.queryByRulekey(dh.getDb(),BarcodeRule.VALUE_KEY_CUSTOM_TWO);
		dbDestory(dh);
	}
	
	private void queryThreeBarcodes()
	{
		DatabaseHelper dh = getDh();
		mPendingBarcodes = BarcodeSetting.queryByRulekey(dh.getDb(),BarcodeRule.VALUE_KEY_CUSTOM_THREE);
		dbDestory(dh);
	}
	
	/**
	 * Chooses the per-rule query from the selected key; with no tag or an unknown key,
	 * mPendingBarcodes stays as it was.
	 */
	private void queryBarcodes()
	{
		if(isDestroy)
			return;
		
		if(vNew.getTag() != null)
		{
			int key = (Integer) vNew.getTag();
			if(key == BarcodeRule.VALUE_KEY_STYLE)
				queryStyleBarcodes();
			else if(key == BarcodeRule.VALUE_KEY_COLOR)
				queryColorBarcodes();
			else if(key == BarcodeRule.VALUE_KEY_SIZE)
				querySizeBarcodes();
			else if(key == BarcodeRule.VALUE_KEY_CUSTOM_ONE)
				queryOneBarcodes();
			else if(key == BarcodeRule.VALUE_KEY_CUSTOM_TWO)
				queryTwoBarcodes();
			else if(key == BarcodeRule.VALUE_KEY_CUSTOM_THREE)
				queryThreeBarcodes();
		}
	}
	
	/**
	 * True only when the lookup returns a non-null empty list, meaning no row for this rule key
	 * already has this name; a null result counts as taken. The name goes through getRuleName, so
	 * the style hint fallback applies.
	 */
	private Boolean validOnName(){
		Boolean result = false;
		
		if(!isDestroy)
		{
			if(vRuleCode != null)
			{
				//验证名称
				int rulekey        = 0;
				rulekey = (Integer) (vNew.getTag() != null ? vNew.getTag() : 0);
				String name        = getRuleName();
				
				DatabaseHelper dh = getDh();
				List<ContentValues> settings = BarcodeSetting.queryByNameAndRulekey(dh.getDb(),rulekey, name);
				dbDestory(dh);
				
				if(settings != null && settings.size() == 0)
					result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Same test for the barcode value under the selected rule key; a null list also fails.
	 */
	private Boolean validOnBarcode()
	{
		Boolean result = false;
		
		if(!isDestroy)
		{
			if(vRuleCode != null)
			{
				//验证条码值
				int rulekey        = 0;
				rulekey = (Integer) (vNew.getTag() != null ? vNew.getTag() : 0);
				String code        = getRuleCode();
				
				DatabaseHelper dh = getDh();
				List<ContentValues> settings = BarcodeSetting.queryByBarcodeAndRulekey(dh.getDb(),rulekey, code);
				dbDestory(dh);
				
				if(settings != null && settings.size() == 0)
					result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Rewrites the existing row for this rule key and barcode: operator, name, valid flag and
	 * time. It needs a logged-in user and a positive key, and returns whatever the update reports.
	 */
	private Boolean updateValid()
	{
		Boolean result 	   		= false;
		
		if(vRuleList != null && UserAuth.validLogin())
		{
			int key = 0;
			key = vNew.getTag() != null ? (Integer) vNew.getTag() : 0;
			
			if(key <= 0)
				result = false;
			else
			{
				result 			= true;
				DatabaseHelper dh = getDh();
				String  barcode 	= getRuleCode();
				ContentValues update = new ContentValues();
				update.put("bs_operuser", 	UserAuth.getLoginInfo().getString("user"));
				update.put("bs_barcode", 	barcode);
				update.put("bs_name", 		getRuleName());
				update.put("bs_valid", 		BarcodeSetting.VALUE_VALID_YES);
				update.put("bs_addtime", 	Function.getDateTime(0,null));
				
				result = BarcodeSetting.updateByRulekeyAndBarcode(dh.getDb(),update,key, barcode);
				
				//款式条码值变动后同步处理款式规则
				if(result == true && key == BarcodeRule.VALUE_KEY_STYLE)
					BarcodeRuleDefined.initInsertStyleExcept(dh.getDb(),barcode);
				
				update.clear();
				dbDestory(dh);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a full new row from BarcodeSetting's insert columns plus merchant, store and user
	 * from the login info. Without a login or a positive key it returns false without touching the
	 * database.
	 */
	private Boolean insertNew()
	{
		Boolean result 	= false;
		
		if(vRuleList != null && UserAuth.validLogin())
		{
			int key = 0;
			key = vNew.getTag() != null ? (Integer) vNew.getTag() : 0;
			
			if(key <= 0)
				result = false;
			else
			{
				result 			= true;
				DatabaseHelper dh = getDh();
				String  barcode 	= getRuleCode();
				ContentValues cv = BarcodeSetting.getInsertColumn();
				
				Bundle info = UserAuth.getLoginInfo();
				cv.put("bs_merchantid", info.getInt("merchantid"));
				cv.put("bs_storeid",    info.getInt("storeid"));
				cv.put("bs_operuser", 	info.getString("user"));
				cv.put("bs_rulekey", 	key);
				cv.put("bs_barcode", 	barcode);
				cv.put("bs_name", 		getRuleName());
				cv.put("bs_valid", 		BarcodeSetting.VALUE_VALID_YES);
				cv.put("bs_addtime", 	Function.getDateTime(0,null));
				cv.put("bs_remark", 	"");
				
				result = BarcodeSetting.insert(dh.getDb(), cv);
				
				//款式条码值新增后同步处理款式规则
				if(result == true && key == BarcodeRule.VALUE_KEY_STYLE)
					BarcodeRuleDefined.initInsertStyleExcept(dh.getDb(),barcode);
				
				cv.clear();
				dbDestory(dh);
			}
		}
		
		return result;
	}
	
	/**
	 * If queryIsUnValid finds rows for this rule key and code, the existing row is revived through
	 * updateValid; otherwise a new row is inserted. A missing key returns false with no database
	 * access.
	 */
	private Boolean insertOrUpdate()
	{
		int key = vNew.getTag() != null ? (Integer) vNew.getTag() : 0;
		Boolean valid 	   		= false;
		Boolean result 	   		= false;
		if(key <= 0)
			result = false;
		else
		{
			result 			= true;
			DatabaseHelper dh = getDh();
			List<ContentValues> settings = BarcodeSetting.queryIsUnValid(dh.getDb(), key, getRuleCode());
			dbDestory(dh);
			
			if(settings != null && settings.size() != 0)
				valid = updateValid();
			else
				valid = insertNew();
		}
		
		return valid;
	}

	/**
	 * Blocks the calling thread, so it belongs on the worker thread only; an interrupt is printed
	 * and the wait just ends early.
	 */
	private void sleeps(int time)
	{
		try {
			Thread.sleep(time);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the do-not-remind flag per merchant and store; getSetupShare reads it with false as
	 * the default. Both need UserAuth.getLoginInfo to return a bundle.
	 */
	public static Boolean setSetupShare(Context context,Boolean set)
	{
		SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
		Bundle loginInfo = UserAuth.getLoginInfo();
		String name = SHARE_NAME_SETUP + loginInfo.get("merchantid") + "_" + loginInfo.get("storeid");
		return sp.insert(name,set);
	}
	
	public static Boolean getSetupShare(Context context)
	{
		SharedPreferenceUtil sp = new SharedPreferenceUtil(context);
		Bundle loginInfo = UserAuth.getLoginInfo();
		String name = SHARE_NAME_SETUP + loginInfo.get("merchantid") + "_" + loginInfo.get("storeid");
		return sp.read(name,false);
	}
	
	/**
	 * Runs on the UI thread before the confirmation dialog. The code must have exactly the length
	 * in vRuleCode's tag; the message replaces "*" with that length, e.g. 4. The name check runs
	 * only if the length passed, but the space check always runs, so a name with a space replaces
	 * an earlier message. Any failure shows a prompt with the last message set.
	 */
	private Boolean validInput()
	{
		Boolean valid = true;
		String mesg = "";
		
		if(valid == true && vRuleCode.getTag() == null || getRuleCode().length() != (Integer)vRuleCode.getTag())
		{
			mesg  = getResources().getString(R.string.barcodeSetting_error_codelen);
			mesg  = mesg.replace("*", ("" + vRuleCode.getTag()));
			valid = false;
		}
		
		String name = getRuleName();
		if(valid == true && 
		   (name.length() == 0 || !ValidData.validIndectChar(name)))
		{
			mesg  = "请输入合法的" + "\"" + vRuleNameLabel.getText().toString().trim() +"\"";
			valid = false;
		}
		
		if(name.indexOf(" ")!=-1){
			mesg  = "不能输入带空格的" + vRuleNameLabel.getText().toString().trim() ;
			valid = false;
		}
		
		if(valid == false)
			mPrompt = new Prompt(getActivity(),vNew).setSureButton(getResources().getString(R.string.close), null).setText(mesg).show();
		
		return valid;
	}
	

	/**
	 * Replaces the right pane with the rule definition screen and adds it to the back stack, so
	 * Back returns to this fragment.
	 */
	private void goDefinedRule()
	{
		FragmentTransaction mFt	= getActivity().getFragmentManager().beginTransaction();
		mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
		mFt.replace(R.id.fragment_RightMain, new BarcodeRuleDefined(), "fragment_RigntContent");
	    mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    mFt.addToBackStack(null);
	    mFt.commit();
	}
	
	/**
	 * Never returns null, so the adapter can always ask for a size.
	 */
	private List<ContentValues> getBarcodes()
	{
		return mBarcodes == null ? new ArrayList<ContentValues>() : mBarcodes;
	}
	
	/**
	 * Dismisses any earlier popup, then shows the example popup below the example button. The "*"
	 * in each tip is filled with the current sample code and name. The x offset is the negated tag
	 * of a view in the popup layout, which must hold an integer string or parsing throws.
	 */
	private void showAskWindow()
	{
		if(isDestroy)
			return;
		hideAskWindow();
		LinearLayout mSpinner = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.barcode_setting_explain, null);
		// The final true makes the popup focusable, so with outside touch on, a tap elsewhere
		// dismisses it.
		mAskWindow			  = new PopupWindow(mSpinner,ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mAskWindow.setAnimationStyle(R.style.PopupAnimation);
		mAskWindow.setBackgroundDrawable(new ColorDrawable(0));  
		mAskWindow.setOutsideTouchable(true);  
		mAskWindow.setClippingEnabled(true);
		mAskWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
		mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE); 
		
		String tipOne = getResources().getString(R.string.barcodeSetting_example_one);
		String tipTwo = getResources().getString(R.string.barcodeSetting_example_two);
		tipOne	  	  = tipOne.replace("*", ("" + getStyleCodeHint()));
		tipTwo	  	  = tipTwo.replace("*", ("" + RULE_STYLE_NAME_HINT));
		((TextView)mSpinner.findViewById(R.id.BarcodeSettingExplain_one)).setText(tipOne);
		((TextView)mSpinner.findViewById(R.id.BarcodeSettingExplain_two)).setText(tipTwo);
		
		int offsetX = 0 - Integer.valueOf(""+((TextView)mSpinner.findViewById(R.id.BarcodeSettingExplain_x)).getTag());
		mAskWindow.showAsDropDown(vExample,offsetX + 0, 0);
	}
	
	private void hideAskWindow()
	{
		if(mAskWindow!=null)
		{
			mAskWindow.dismiss();
			mAskWindow = null;
		}
	}
	
	/**
	 * Dismisses open dialogs and loading, then sets isDestroy so pending work stops touching
	 * views. mDelay becomes null, so setDelayMessage and removeDelayMessage do nothing after this.
	 */
	private void destroy()
	{
		if(mPrompt != null)
			mPrompt.dismiss();
		if(mToast != null)
			mToast.cancel();
		removeLoading();
		isDestroy = true;
		mDelay = null;
		if(mRule != null && mRule.size() > 0)
		{
			mRule.clear();
			mRule = null;
		}
	}
	
	/**
	 * destroy runs before super, so the flags are set before the views go away; System.gc only
	 * requests a collection.
	 */
	@Override 
	public void onDestroyView()
	{
		destroy();
		super.onDestroyView();
		System.gc();
	}

	/**
	 * Every click first drops any loading dialog and hides the keyboard. key is the clicked view's
	 * tag and oldKey the selected rule, so a click on the tab already selected does nothing. Any
	 * other tab click switches tabs and reloads the list behind a loading dialog.
	 */
	private class Clicks implements View.OnClickListener
	{
		public void onClick(View v)
		{
			if(isDestroy)
				return;
			
			removeLoading();
			
			closeShoftInputMode();
			
			int key = 0,oldKey = 0;
			key = (Integer) (v.getTag() != null ? v.getTag() : 0);
			oldKey = (Integer) (vNew.getTag() != null ? vNew.getTag() : 0);
			
			switch (v.getId()) 
			{
				case R.id.barcodeSetting_rule:
					goDefinedRule();
					break;
				case R.id.barcodeSetting_rule_one :
					if(key != oldKey)
					{
						resetRuleButton((Button)v);
						mLoading = new Loading(getActivity(),vNew);
						mLoading.setText("正在查询条码值");
						mLoading.show();
						new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYCODE });
					}
					break;
				case R.id.barcodeSetting_rule_two :
					if(key != oldKey)
					{
						resetRuleButton((Button)v);
						mLoading = new Loading(getActivity(),vNew);
						mLoading.setText("正在查询条码值");
						mLoading.show();
						new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYCODE });
					}
					break;
				case R.id.barcodeSetting_rule_three :
					if(key != oldKey)
					{
						resetRuleButton((Button)v);
						mLoading = new Loading(getActivity(),vNew);
						mLoading.setText("正在查询条码值");
						mLoading.show();
						new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYCODE });
					}
					break;
				case R.id.barcodeSetting_rule_four :
					if(key != oldKey)
					{
						resetRuleButton((Button)v);
						mLoading = new Loading(getActivity(),vNew);
						mLoading.setText("正在查询条码值");
						mLoading.show();
						new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYCODE });
					}
					break;
				case R.id.barcodeSetting_example :
					showAskWindow();
					break;
				// Valid input shows a confirmation; on confirm, VALIDRULE checks for duplicates in
				// the background, and onPostExecute starts NEW only if both checks pass.
				case R.id.barcodeSetting_new :
					if(validInput())
					{
						mPrompt = new Prompt(getActivity(),vNew)
							.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener(){
								public void onClick(View v)
								{
									mLoading = new Loading(getActivity(),vNew);
									mLoading.setText(getResources().getString(R.string.barcodeSetup_checking));
									mLoading.show();
									new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_VALIDRULE });
								}
							})
							.setCloseButton(getResources().getString(R.string.close),null)
							.setText("请确认是否要新增条码值？")
							.show();	
					}
					break;
			};
		}
	};
	
	/**
	 * Rows come from getBarcodes, so the count and rows follow whatever list notifyBarcodesChange
	 * last swapped in.
	 */
	public class ListAdapter extends BaseAdapter 
	{
		private LayoutInflater mInflater;
		private Context mContext;
		
		public ListAdapter(Context context) 
		{
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		@Override
		public int getCount() {
			return getBarcodes().size();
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

			// After destroy no row is built or filled.
			if(isDestroy)
				return convertView;
			
			if(mBarcodes != null)
			{
				ViewHolder holder = null;
				// A ViewHolder is made once per inflated row and kept in its tag, so recycled rows
				// skip the findViewById calls.
				if (convertView == null) {
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.barcode_setting_item, null);

					holder.vItem = (RelativeLayout) convertView.findViewById(R.id.barcodeSetting_item);
					holder.vCodeOne = (TextView) convertView.findViewById(R.id.barcodeSetting_item_code_one);
					holder.vNameOne = (TextView) convertView.findViewById(R.id.barcodeSetting_item_name_one);
					
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				
				List<ContentValues> barcodes = getBarcodes();
				holder.vCodeOne.setText("" + barcodes.get(position).getAsString("bs_barcode"));
				holder.vNameOne.setText("" + barcodes.get(position).getAsString("bs_name"));
			}
			return convertView;
		}
		
		public final class ViewHolder {
			public TextView vCodeOne;
			public TextView vNameOne;
			public RelativeLayout vItem;
		}
	}

	/**
	 * Installed only for the style rule: it blanks a field's hint while the field is focused and
	 * restores it when focus leaves. The code hint is recomputed from the current length.
	 */
	private class FocusChange implements View.OnFocusChangeListener
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus) 
		{
			EditText _v 	= (EditText)v;
			String hint = _v == vRuleCode ? getStyleCodeHint() : RULE_STYLE_NAME_HINT;
			
			if (!hasFocus)
				_v.setHint(hint);
			else
				_v.setHint("");
		}
	}
	
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle>
	{
		@Override
		protected Bundle doInBackground(Integer... params) 
		{
			// result starts as true; only the NEW job overwrites it. When isDestroy is set, no
			// "what" is stored, so onPostExecute runs none of its cases.
			Bundle bundle = new Bundle();
			bundle.putBoolean("result", true);
			
			if(!isDestroy)
			{	
				switch (params[0]) 
				{
				case ASYNCTASK_KEY_QUERYRULE:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYRULE);
		    		queryBarcodeRule();
					break;
				case ASYNCTASK_KEY_VALIDRULE:
					bundle.putInt("what", ASYNCTASK_KEY_VALIDRULE);
					// The name is checked only if the barcode is free, so a false validName alone
					// does not show which check failed.
					Boolean validBarcode = validOnBarcode();
					Boolean validName	 = false;
					if(validBarcode)
						validName		 = validOnName();
					
		    		bundle.putBoolean("validBarcode", validBarcode);
		    		bundle.putBoolean("validName"	, validName);
					break;
				case ASYNCTASK_KEY_NEW:
					bundle.putInt("what", ASYNCTASK_KEY_NEW);
					// The list is reloaded only after a successful save; the outcome goes back
					// under "result".
					Boolean insertNew = insertOrUpdate();
					
					if(insertNew)
						queryBarcodes();
				
					bundle.putBoolean("result", insertNew);
					break;
				case ASYNCTASK_KEY_QUERYCODE:
					bundle.putInt("what", ASYNCTASK_KEY_QUERYCODE);
					// Waits 300 ms on the worker thread before querying.
					sleeps(300);
		    		queryBarcodes();
					break;
				}
			}
			
			return bundle;
		}
		
        @Override
        protected void onProgressUpdate(Integer... progress) 
        {	
        }

        @Override
        protected void onPostExecute(Bundle res) 
        {
        	if(!isDestroy)
			{
	        	int what = -1;
	        	if(res.containsKey("what"))
	        		what = res.getInt("what");
	        	
				Boolean result = false;
				if(res.containsKey("result"))
					result = res.getBoolean("result");
					
				switch (what)
				{
					// With no enabled rules, a prompt is shown and New stays disabled. Otherwise
					// New is enabled and the values for the rule on tab 0 are loaded.
					case ASYNCTASK_KEY_QUERYRULE:	
						removeLoading();
				    	initDisplay();
				    	
				    	if(mRule == null || mRule.size() <= 0)
				    	{
				    		mPrompt = new Prompt(getActivity(),vNew)
						   	.setSureButton(getResources().getString(R.string.close),null)
						   	.setText(getResources().getString(R.string.barcodeSetting_defined_rule_first))
						   	.show();
				    		setVNewEable(false);
				    	}
				    	else
				    	{			
					    	setVNewEable(true);
					    	new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_QUERYCODE });
				    	}
					break;
					case ASYNCTASK_KEY_VALIDRULE:	
						// A missing key is read as false, so the task never proceeds to NEW by
						// default.
						Boolean validBarcode = res.containsKey("validBarcode")	? res.getBoolean("validBarcode"): false;
						Boolean validName	 = res.containsKey("validName") 	? res.getBoolean("validName"): false;
						if(validBarcode && validName)
						{
							if(mLoading != null)
								mLoading.updateText("正在新增");
							new asyncTask().execute(new Integer[] { ASYNCTASK_KEY_NEW });
						}else{
							removeLoading();
							// The barcode-exists text is chosen when the barcode check failed;
							// otherwise the name-exists text is used.
							String vType = 	validBarcode == false 	? getResources().getString(R.string.barcodeSetting_error_barcode_exist) : 
											getResources().getString(R.string.barcodeSetting_error_barcodename_exist);
							
							mPrompt 	= 	new Prompt(getActivity(),vNew)
											   	.setSureButton(getResources().getString(R.string.close),null)
											   	.setText(vType)
											   	.show();  
						}
					break;
					case ASYNCTASK_KEY_NEW:	
						removeLoading(); 
						if (result)
						{
							// The staged list goes on screen and both inputs are cleared before
							// the success toast.
							notifyBarcodesChange();
							showTips("新增成功");
						}
						else
						{
							mPrompt = new Prompt(getActivity(),vNew)
							   	.setSureButton(getResources().getString(R.string.close),null)
							   	.setText("新增失败")
							   	.show();
						}
					break;
					case ASYNCTASK_KEY_QUERYCODE:	
						removeLoading();
				    	notifyBarcodesChange();
					break;
				};
			}
	    }
	}

	/**
	 * Main calls this when another menu item is chosen. Unless the do-not-remind flag is set, the
	 * old item stays highlighted and a prompt asks first. Confirming sets isLeave and switches to
	 * newId. The checkbox writes the flag as soon as it changes, whether the user then confirms or
	 * cancels.
	 */
	@Override
	public void OnFrgmentDestroy(final OnLeftMenuListener.setMenuOnInterface menu,final int oldId, final int newId) {
		if(!isDestroy)
		{			
			if(!getSetupShare(getActivity()))
			{
				menu.setMenuOn(oldId);
				mPrompt = new Prompt(getActivity(),vNew)
			   	.setSureButton(getResources().getString(R.string.confirm),new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						isLeave = true;
						menu.setMenuOn(newId);
					}
			   	})
			   	.setCloseButton(getResources().getString(R.string.cancel),null)
				.setCheckedChange("下次不再提示", new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
						setSetupShare(getActivity(),isChecked);
					}
				})
			   	.setText("条码属性设置完成，可生成条码")
			   	.show();
			}else
				menu.setMenuOn(newId);
		}
	}

	/**
	 * Leaving is allowed at once when the flag is set; otherwise only after the prompt has been
	 * confirmed.
	 */
	@Override
	public Boolean isFrgmentDestroy() {
		return !getSetupShare(getActivity()) ? isLeave : true;
	}
	
	/**
	 * Posted to the UI thread; the keyboard is hidden only when some view has focus and the input
	 * method is active.
	 */
	private void closeShoftInputMode()
	{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if((getActivity().getCurrentFocus() instanceof View) && inputMethodManager.isActive())
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}
}
