/*
 * Runs the screen where a user builds a product query from up to three conditions. Each condition
 * has a field name, a comparison operator and a number, and the screen can also load a built-in or
 * stored template. Setup finds the views in the activity and attaches listeners, then posts a
 * delayed message. That message starts an AsyncTask, which copies the static
 * AdvancedQuery.BUNDLE_DATA into fields and then restores the rows on the UI thread. The row
 * pickers open other fragments, which write into the static AdvancedQuery arrays (slots 0 to 2).
 * Those arrays, the bundle and the shared flags tie the whole flow together. Finishing validates
 * the rows, saves the template through AdvancedShread, and ends the activity with a result intent.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.Set;

import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.AdvancedShread;
import veltatia.salewell.pages.lib.LSToast;

/**
 * Fragment that also receives the window's top-bar callbacks (back, finish, confirm, close); only
 * back and finish do any work here.
 */
public class AdvancedSettingFrg extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener{

	public static final int PAGE_WIDTH = 550;
	private LinearLayout template;
	private TextView module_text;
	private LinearLayout conditionone;
	private LinearLayout conditiontwo;
	private LinearLayout conditionthree;
	private LinearLayout conditionContent;
	private LinearLayout number;
	private TextView ctext1;
	private EditText find_1;
	private LinearLayout number2;
	private TextView ctext2;
	private EditText find_2;
	private CheckBox chb1;
	private CheckBox chb2;
	private LinearLayout conditionContent2;
	private LinearLayout number3;
	private TextView ctext3;
	private LinearLayout condition3;
	private CheckBox chb3;
	private EditText find_3;
	private TextView NO_Two_text;
	private Button _order_discount;
	private CheckBox defaultchb;
	
	private LinearLayout restore_note_time_ll1;
	private LinearLayout restore_note_time_ll2;
	private LinearLayout restore_note_time_ll3;
	private TextView choicete1;
	private TextView choicete2;
	private TextView choicete3;
	private LSToast mToast;
	private TextView money_sign_1;
	private TextView money_sign_2;
	private TextView money_sign_3;
	private TextView basicinfo_percent_1;
	private TextView basicinfo_percent_2;
	private TextView basicinfo_percent_3;
	private LinearLayout chb;
	private AdvancedShread shread = null;
	/**
	 * Joiner placed in front of the second and third clauses when getStrText builds the summary
	 * sentence.
	 */
	String source=" 且";
	private LinearLayout remind;
	private CheckBox chb0_module;
	/**
	 * True while a template drives the rows. Written back to BUNDLE_DATA under "isModule" so that
	 * it survives fragment swaps.
	 */
	private boolean isModule = false;
	/**
	 * Set when row 1 is ticked by hand outside a locked template; finishs needs either this or
	 * isModule before it saves.
	 */
	private boolean isCondition = false;
	/**
	 * Mirrors whether the preview button is enabled (showTwoBack/hideTwoBack); onFinishClick
	 * refuses to finish while it is false.
	 */
	private boolean isText = false;
	/**
	 * Restored from BUNDLE_DATA and applied to defaultchb in onPostExecute.
	 */
	private boolean isDefault = true;
	private String module = "";
	/**
	 * -100 means no stored template position. Comparisons against -100 decide between the built-in
	 * path and the stored-template path, and setSettingModule resets to it.
	 */
	private long modulePosition = -100;
	/**
	 * Row values restored by initBUNDLE_DATA; setOneContent, setTwoContent and setThreeContent
	 * apply them once and then blank them.
	 */
	private String conditionOne = "";
	private String conditionTwo = "";
	private String conditionThree = "";
	private String conditionOneSymbolp="";
	private String conditionTwoSymbolp="";
	private String conditionThreeSymbolp="";
	private String conditionOneNumber ="";
	private String conditionTwoNumber ="";
	private String conditionThreeNumber="";
	private boolean conditionOneclick = false;
	private boolean conditionTwoclick = false;
	private boolean conditionThreeclick = false;
	private ScrollView vScroll;
	private LinearLayout chb3_layout; 
	private LinearLayout chb2_layout; 
	private LinearLayout chb1_layout;
	/**
	 * Summary sentence built by getStrText. Row 1 resets it and rows 2 and 3 append to it.
	 */
	private String strText= "";
	/**
	 * Set in onDestroyView. The handler, the AsyncTask and the checkbox listeners test it so they
	 * stop once the views are gone.
	 */
	private boolean isDestory = false;
	/**
	 * True once a loaded stored template has been edited. It selects update-instead-of-create in
	 * finishs and the duplicate check in the preview click.
	 */
	private boolean customFlag = false;
	/**
	 * Per-field arming flags. The first complete text change under a stored template only arms the
	 * flag, and the second marks the template as edited (see clickTextWatcher).
	 */
	private boolean isAddText=false;
	private boolean isAddText2=false;
	private boolean isAddText3=false;
	private LinearLayout Condtions_progress;
	/**
	 * Loaded from BUNDLE_DATA "isDelect"; when true, onBackClick adds a DelectAll extra to the
	 * result.
	 */
	private boolean isDelect = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Only inflates the layout. Every view is looked up later through the activity in
		// initView.
		return inflater.inflate(R.layout.condition_setting_view, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The helper is created first so that it exists before the delayed task and the click
		// handlers can use it.
		shread = new AdvancedShread(getActivity());
		// Views must be found before clickTextWatcher attaches watchers to find_1..find_3.
		initView();
		clickTextWatcher();
		// Shows the progress bar and posts message 0 after 500 ms; the handler then starts the
		// AsyncTask that restores the saved state.
		setDelayMessage(0, 500);
	}
	
	/**
	 * An empty result means no template is chosen; moduleCheckClick then refuses to tick the
	 * template box.
	 */
	public String getModuleText(){
		return module_text.getText().toString().trim();
	}
	
	public String getNO_Two_text(){
		return NO_Two_text.getText().toString().trim();
	}

	/**
	 * Each call builds a new LSToast with the message and 0, and keeps only the latest reference
	 * in mToast.
	 */
	private void showTips(String mesg) {
		mToast = new LSToast(getActivity(), mesg, 0);
	}
	
	/**
	 * Runs on the AsyncTask worker thread. It copies each key present in BUNDLE_DATA into the
	 * matching field, and a missing key leaves the field's default.
	 */
	private void initBUNDLE_DATA(){
		if(AdvancedQuery.BUNDLE_DATA.containsKey("module")){
			if(AdvancedQuery.BUNDLE_DATA!=null)
			  module=AdvancedQuery.BUNDLE_DATA.getString("module");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionOne")){
			conditionOne=AdvancedQuery.BUNDLE_DATA.getString("conditionOne");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionTwo")){
			conditionTwo=AdvancedQuery.BUNDLE_DATA.getString("conditionTwo");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionThree")){
			conditionThree=AdvancedQuery.BUNDLE_DATA.getString("conditionThree");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionOneSymbolp")){
			conditionOneSymbolp=AdvancedQuery.BUNDLE_DATA.getString("conditionOneSymbolp");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionTwoSymbolp")){
			conditionTwoSymbolp=AdvancedQuery.BUNDLE_DATA.getString("conditionTwoSymbolp");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionThreeSymbolp")){
			conditionThreeSymbolp=AdvancedQuery.BUNDLE_DATA.getString("conditionThreeSymbolp");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionOneNumber")){
			conditionOneNumber=AdvancedQuery.BUNDLE_DATA.getString("conditionOneNumber");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionTwoNumber")){
			conditionTwoNumber=AdvancedQuery.BUNDLE_DATA.getString("conditionTwoNumber");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionThreeNumber")){
			conditionThreeNumber=AdvancedQuery.BUNDLE_DATA.getString("conditionThreeNumber");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionOneclick")){
			conditionOneclick=AdvancedQuery.BUNDLE_DATA.getBoolean("conditionOneclick");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionTwoclick")){
			conditionTwoclick=AdvancedQuery.BUNDLE_DATA.getBoolean("conditionTwoclick");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("conditionThreeclick")){
			conditionThreeclick=AdvancedQuery.BUNDLE_DATA.getBoolean("conditionThreeclick");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("isModule")){
			isModule=AdvancedQuery.BUNDLE_DATA.getBoolean("isModule");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("isCondition")){
			isCondition=AdvancedQuery.BUNDLE_DATA.getBoolean("isCondition");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("isDefault")){
			isDefault=AdvancedQuery.BUNDLE_DATA.getBoolean("isDefault");
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("modulePosition")){
				modulePosition=AdvancedQuery.BUNDLE_DATA.getLong("modulePosition");
			// When a stored template position exists but no CustomModelFlag key, the key is seeded
			// with false. From then on, the presence of the key marks stored-template mode
			// throughout the class, and its value marks whether the template was edited.
			if((modulePosition!=-100)&&!AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
				customFlag = false;
				//初始化设置
				AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", customFlag);
			}
		}
		if(AdvancedQuery.BUNDLE_DATA.containsKey("isDelect")){
			isDelect = AdvancedQuery.BUNDLE_DATA.getBoolean("isDelect");
		}
	}
	
	/**
	 * Only overwrites an existing key and never creates it, so the presence of the key stays
	 * decided by initBUNDLE_DATA.
	 */
	public void setCustomModelFlag(boolean isflag){
		if(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
			AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", isflag);
		}
	}
	
	/**
	 * Returns false when the key is absent, so built-in and manual modes both read as "not
	 * edited".
	 */
	private boolean getCustomModelFlag(){
		boolean boo = false;
		if(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
			boo=AdvancedQuery.BUNDLE_DATA.getBoolean("CustomModelFlag");
		}
		return boo;
	}
	

	
	/**
	 * Watches the summary text. The preview button is enabled only when the summary is non-empty
	 * and isDatas(false) finds every checked row complete; otherwise it is greyed out.
	 */
	private void TwoListener(){
		NO_Two_text.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			@SuppressLint("NewApi")
			public void afterTextChanged(Editable s) {
				if((!getNO_Two_text().equals(""))&&isDatas(false)){
					showTwoBack();
				}else{
					hideTwoBack();
				}
				
			}
		});	
				
	}
	 /**
	  * Orange background plus clickable, and isText true; onFinishClick and finishs depend on that
	  * flag.
	  */
	 @SuppressLint("NewApi")
	private void showTwoBack(){
		 _order_discount.setBackground(getResources().getDrawable(R.drawable.button_orange_xml));
		_order_discount.setClickable(true);
		isText=true;
	}
	 @SuppressLint("NewApi")
	private void hideTwoBack(){
		 // Grey, not clickable, and isText false, so finishing is blocked until a complete summary
		 // exists again.
		 _order_discount.setBackground(getResources().getDrawable(R.drawable.button_evey_gray_def_xml));
		_order_discount.setClickable(false);
		isText=false;
	}
	/**
	 * Looks every view up through getActivity(), so it must run after the activity has been
	 * created, which is why onActivityCreated calls it.
	 */
	private void initView(){
		vScroll=(ScrollView) getActivity().findViewById(R.id.scrollView1);
		//确认
		((Button)getActivity().findViewById(R.id.windowTop_finish)).setText("确认");
		//标题
		((TextView)getActivity().findViewById(R.id.windowTop_center)).setText("条件设置");
		//--->需要查询多条件模板提醒
		remind = (LinearLayout)getActivity().findViewById(R.id.remind);
		chb3_layout=(LinearLayout)getActivity().findViewById(R.id.chb3);
		chb2_layout=(LinearLayout)getActivity().findViewById(R.id.chb2);
		chb1_layout=(LinearLayout)getActivity().findViewById(R.id.chb1);
		//--->结束多条件模板查询数据隐藏显示
	
		
		//--->模板
		//【组合条件中文显示】
		NO_Two_text=(TextView) getActivity().findViewById(R.id.NO_Two_text);
		//【模板】
		chb0_module = (CheckBox)getActivity().findViewById(R.id.CheckBox_module);
		//默认
		chb=(LinearLayout)getActivity().findViewById(R.id.youmoban);
		//有模板条件设置 
		template = (LinearLayout) getActivity().findViewById(R.id.hadmoban);
		template.setClickable(true);
		template.setOnClickListener(new _clicks());
		//显示多条件模板
		module_text = (TextView) getActivity().findViewById(R.id.module_text);
		//--->结束模板设置
	
		//-->第一个条件设置
		//第一个条件整个组合
		 conditionone=(LinearLayout) getActivity().findViewById(R.id.condition1);
		//条件控件
		 conditiontwo=(LinearLayout) getActivity().findViewById(R.id.condition2);
		//条件控件3
		 conditionthree=(LinearLayout) getActivity().findViewById(R.id.condition3);
		//checkbox
		 chb1 = (CheckBox)getActivity().findViewById(R.id.CheckBox1);
		//选中背景
		 conditionContent=(LinearLayout) getActivity().findViewById(R.id.tiaojian_content1);
		//text
		 ctext1=(TextView)getActivity().findViewById(R.id.condtext1);
		//条件数量的输入框
		 number = (LinearLayout)getActivity().findViewById(R.id.number1);
		//运算符按钮
		 restore_note_time_ll1 = (LinearLayout) getActivity().findViewById(R.id.restore_note_time_ll1);
		 //输入条件
		 find_1 = (EditText) getActivity().findViewById(R.id.find_1);
		 
		//运算符
		choicete1=(TextView) getActivity().findViewById(R.id.a1);
		//--->第二个条件控件	
		//chenckbox2
		 chb2 = (CheckBox)getActivity().findViewById(R.id.CheckBox2);
		//选中背景
		 conditionContent2=(LinearLayout) getActivity().findViewById(R.id.tiaojian_content2);	
		 find_2 = (EditText) getActivity().findViewById(R.id.find_2);	
		//条件输入
		 number2 = (LinearLayout)getActivity().findViewById(R.id.number2);		
		//Text
		 ctext2=(TextView)getActivity().findViewById(R.id.condtext2);
		//运算符按钮2
		 restore_note_time_ll2 = (LinearLayout) getActivity().findViewById(R.id.restore_note_time_ll2);			
		 //运算符2	
		 choicete2=(TextView) getActivity().findViewById(R.id.a2);
		//--->第三个条件控件	
		//chenckbox3
		 chb3 = (CheckBox)getActivity().findViewById(R.id.CheckBox3);
		//选中背景
		 condition3=(LinearLayout) getActivity().findViewById(R.id.tiaojian_content3);		
		// 条件输入3	
		 number3 = (LinearLayout)getActivity().findViewById(R.id.number3);
		//Text
		 ctext3=(TextView)getActivity().findViewById(R.id.condtext3);
		 find_3 = (EditText) getActivity().findViewById(R.id.find_3);
		//运算符按钮3
		 restore_note_time_ll3 = (LinearLayout) getActivity().findViewById(R.id.restore_note_time_ll3);		
		//运算符3	
		 choicete3=(TextView) getActivity().findViewById(R.id.a3);
		//---->结束条件设置
		 
		initFuhao();
		 //订单折扣
		 _order_discount = (Button) getActivity().findViewById(R.id.sales_order_discount);
		 //设置不可点击
		 _order_discount.setClickable(false);
		defaultchb = (CheckBox)getActivity().findViewById(R.id.CheckBox4);
		 
		//默认条件设置1为可以点击的
		 chb1.setClickable(true);
		 // Rows unlock in order: row 2's box becomes clickable only after row 1 is ticked, and row
		 // 3's only after row 2.
		 chb2.setClickable(false);
		 chb3.setClickable(false);
		 // Listeners are attached before checkSettings and the restore in onPostExecute, so the
		 // later setChecked calls go through CheckClicks.
		 setChechClick();
		 setclickaBle();
		 //设置条件设置点击监听
		 setOnClick();
		 //选中状态
		 checkSettings();
		 //监听文字改变
		 TwoListener();	
		 // Found last; setDelayMessage runs after initView returns, so the bar exists before
		 // ShowProgress uses it.
		 Condtions_progress = (LinearLayout) getActivity().findViewById(R.id.Condtions_progress);
	}
	
	private void ShowProgress(){
		Condtions_progress.setVisibility(View.VISIBLE);
	}
	
	private void hideProgress(){
		Condtions_progress.setVisibility(View.GONE);
	}
	/**
	 * Makes each number field select its whole text on focus, so typing replaces the old value.
	 */
	private void setFoucusAll(){
		setFocus(find_1);
		setFocus(find_2);
		setFocus(find_3);
	}
	private void setFocus(EditText v){
		 v.setSelectAllOnFocus(true);//点击全选
	}
	
	/**
	 * Makes the field unfocusable so that template-loaded numbers cannot be typed into.
	 */
	private void setCancelFocus(EditText v){
		 v.setFocusable(false);
		 v.setFocusableInTouchMode(false);
		 v.setSelectAllOnFocus(false);
	}
	
	private void initFuhao(){
		money_sign_1=(TextView)getActivity().findViewById(R.id.money_sign_1);
		money_sign_2=(TextView)getActivity().findViewById(R.id.money_sign_2);
		money_sign_3=(TextView)getActivity().findViewById(R.id.money_sign_3);		
		basicinfo_percent_1=(TextView)getActivity().findViewById(R.id.basicinfo_percent_1);
		basicinfo_percent_2=(TextView)getActivity().findViewById(R.id.basicinfo_percent_2);
		basicinfo_percent_3=(TextView)getActivity().findViewById(R.id.basicinfo_percent_3);
	}

	
	/**
	 * Enables every row picker area. isSystemModel later locks some of them again for templates.
	 */
	private void setclickaBle(){
		restore_note_time_ll1.setClickable(true);
		restore_note_time_ll3.setClickable(true);
		restore_note_time_ll2.setClickable(true);
		number.setClickable(true);
		number2.setClickable(true);
		condition3.setClickable(true);
		number3.setClickable(true);
		conditionone.setClickable(true);
		conditiontwo.setClickable(true);
		conditionthree.setClickable(true);	
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	 
	 /**
	  * Handles only message 0, which starts the state-restoring AsyncTask; messages that arrive
	  * after onDestroyView are ignored.
	  */
	 Handler mDelay = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				if(!isDestory){
					switch(msg.what) {
					case 0:
						
						new asyncTask().execute(ASYNCTASK_STATE);
						break;
					default:
						break;
					}	
				}
			}
		};
	 
		/**
		 * Shows the progress bar, drops any pending message with the same code and posts a new
		 * one, so repeated calls restart the delay instead of stacking tasks; onPostExecute hides
		 * the bar.
		 */
		private void setDelayMessage(int what, int time) {
			if (mDelay != null) {
				ShowProgress();
				removeDelayMessage(what);
				mDelay.sendEmptyMessageDelayed(what, time);
			}
		}

		private void removeDelayMessage(int what) {
			if (mDelay != null && mDelay.hasMessages(what)) {
				mDelay.removeMessages(what);
			}
		}
		
	//设置勾选监听
	private void setChechClick(){
		// Each checkbox gets its own CheckClicks, which dispatches on the view id.
		moduleCheckClick();
		defaultchb.setOnCheckedChangeListener(new CheckClicks());
		chb1.setOnCheckedChangeListener(new CheckClicks());
		chb2.setOnCheckedChangeListener(new CheckClicks());
		chb3.setOnCheckedChangeListener(new CheckClicks());
	}
	
	/**
	 * The template box can only stay ticked when a template name is shown. Otherwise a tip appears
	 * and the box is reset, and ticking or unticking a named template goes through
	 * setModelContent.
	 */
	private void moduleCheckClick(){
		if(!isDestory){
			chb0_module.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(getModuleText().equals("")){
					showTips("请先设置模板内容");
					chb0_module.setChecked(false);
				}else{
					
					if(!isDestory){
						setModelContent(isChecked);
					}

				}
			}
		});
		}

	}
	
	//条件设置监听
	private void setOnClick(){
		 // All pickers and the preview button share _clicks, which dispatches on the clicked
		 // view's id.
		 number.setOnClickListener(new _clicks());
		 number2.setOnClickListener(new _clicks());
		 number3.setOnClickListener(new _clicks());
		 conditionone.setOnClickListener(new _clicks());
		 conditiontwo.setOnClickListener(new _clicks());
		 conditionthree.setOnClickListener(new _clicks());
		 restore_note_time_ll2.setOnClickListener(new _clicks());
		 restore_note_time_ll3.setOnClickListener(new _clicks());
		 restore_note_time_ll1.setOnClickListener(new _clicks());
		 _order_discount.setOnClickListener(new _clicks());
	}
	
	/**
	 * Picks a unit sign from the last character of the condition name: 额, 价, 付, 值 or 利 show the
	 * row's currency sign, and 率 or 扣 show its percent sign. For example, 销售总毛利率 in row 2 shows
	 * basicinfo_percent_2. It only makes signs visible, and hiding them is left to setOneInitView
	 * and its siblings. The input is returned unchanged so the call can be wrapped in setText.
	 */
	private String isMoneyVerify(int position,String strs){
		if(!strs.equals("")){
			String str =strs.substring(strs.length()-1, strs.length());
			int visible = View.GONE;
			if(str.equals("额")||str.equals("价")||str.equals("付")||str.equals("值")||str.equals("利")){
				visible = View.VISIBLE;
				switch(position){
				case 1:
					money_sign_1.setVisibility(visible);
					break;
				case 2:
					money_sign_2.setVisibility(visible);
					break;
				case 3:
					money_sign_3.setVisibility(visible);
					break;
				}
			}else if(str.equals("率")||str.equals("扣")){
				visible = View.VISIBLE;
				switch(position){
				case 1:
					basicinfo_percent_1.setVisibility(visible);
					break;
				case 2:
					basicinfo_percent_2.setVisibility(visible);
					break;
				case 3:
					basicinfo_percent_3.setVisibility(visible);
					break;
				}
			}
		}
		return strs;
	}
	//第一个条件组合
	private void setOneContent(){
		chb1.setChecked(conditionOneclick);
			ctext1.setText(isMoneyVerify(1,conditionOne));
			choicete1.setText(conditionOneSymbolp);
			find_1.setText(conditionOneNumber);
		conditionOneclick=false;
		conditionOne="";
		conditionOneSymbolp="";
		conditionOneNumber="";	
	}
	
	private void setTwoContent(){
		chb2.setChecked(conditionTwoclick);
			ctext2.setText(isMoneyVerify(2,conditionTwo));
			choicete2.setText(conditionTwoSymbolp);
			find_2.setText(conditionTwoNumber);
		conditionTwoclick=false;
		conditionTwo="";
		conditionTwoSymbolp="";
		conditionTwoNumber="";	
	}
	
	private void setThreeContent(){
		chb3.setChecked(conditionThreeclick);
			ctext3.setText(isMoneyVerify(3,conditionThree));
			choicete3.setText(conditionThreeSymbolp);
			find_3.setText(conditionThreeNumber);
		conditionThreeclick=false;
		conditionThree="";
		conditionThreeSymbolp="";
		conditionThreeNumber="";
	}
	
	
	/**
	 * Posts the scroll to the UI thread through a short-lived thread, which lets layout finish
	 * first. The key is removed after use, so a saved position is applied only once.
	 */
	private void setScorllY(){
		if(AdvancedQuery.BUNDLE_DATA.containsKey("SCROLL_Y")){
			Thread th = new Thread() {
				public void run() {

					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							vScroll.scrollTo(0,AdvancedQuery.BUNDLE_DATA.getInt("SCROLL_Y"));
							AdvancedQuery.BUNDLE_DATA.remove("SCROLL_Y");
						}
					});

				}
			};
			th.start();
		}
	}
	
	/**
	 * Rebuilds the summary from the checked rows only, row 1 first because it resets strText. A
	 * non-empty result gets a fixed suffix and goes through AdvancedTitleContent.countStr before
	 * it is shown; an empty result leaves the current summary text untouched.
	 */
	private void TwoText(){
		if(chb1.isChecked()){
			getStrText(choicete1,ctext1,find_1,1);
		}
		if(chb2.isChecked()){
			getStrText(choicete2,ctext2,find_2,2);
		}
		if(chb3.isChecked()){
			getStrText(choicete3,ctext3,find_3,3);
		}
		if(!strText.equals("")){
				 strText+=" 的商品信息";
				AdvancedTitleContent title= new AdvancedTitleContent(getActivity());
				NO_Two_text.setText(title.countStr(strText));
		}
	}

	/**
	 * True (template on) hides the remind row; false shows it and ticks the default box.
	 */
	private void defaultShow(boolean isBack){
		if(isBack){
			//隐藏
			remind.setVisibility(View.INVISIBLE);
		}else{
			//出现
			remind.setVisibility(View.VISIBLE);
			defaultchb.setChecked(true);
			chb1.setClickable(true);
		}
	}
	@SuppressLint("NewApi")
	private void hideModuleBack(boolean isBack){
		if(isBack){
			//设置校验条件checkbox
			chb1.setVisibility(View.GONE);
			chb2.setVisibility(View.GONE);
			chb3.setVisibility(View.GONE);
			//条件选择
				conditionone.setBackgroundResource(0);
				conditiontwo.setBackgroundResource(0);
				conditionthree.setBackgroundResource(0);
				number.setBackgroundResource(0);
				number2.setBackgroundResource(0);
				number3.setBackgroundResource(0);
				//运算符
				restore_note_time_ll1.setBackgroundResource(0);
				restore_note_time_ll2.setBackgroundResource(0);
				restore_note_time_ll3.setBackgroundResource(0);
		}else{
			
			chb3_layout.setVisibility(View.VISIBLE);
			chb2_layout.setVisibility(View.VISIBLE);
			chb1_layout.setVisibility(View.VISIBLE);
			//设置校验条件checkbox
			chb1.setVisibility(View.VISIBLE);
			chb2.setVisibility(View.VISIBLE);
			chb3.setVisibility(View.VISIBLE);
			//条件选择
				conditionone.setBackground(getResources().getDrawable(R.drawable.input_bg));
				conditiontwo.setBackground(getResources().getDrawable(R.drawable.input_bg));
				conditionthree.setBackground(getResources().getDrawable(R.drawable.input_bg));
				number.setBackground(getResources().getDrawable(R.drawable.input_bg_corner));
				number2.setBackground(getResources().getDrawable(R.drawable.input_bg_corner));
				number3.setBackground(getResources().getDrawable(R.drawable.input_bg_corner));
				//运算符
				restore_note_time_ll1.setBackground(getResources().getDrawable(R.drawable.input_bg));
				restore_note_time_ll2.setBackground(getResources().getDrawable(R.drawable.input_bg));
				restore_note_time_ll3.setBackground(getResources().getDrawable(R.drawable.input_bg));
		}
	}

	/**
	 * Appends one clause per complete row. For row 1 with 销售数量, ">" and "25", the operator becomes
	 * 大于, no unit applies and strText becomes 销售数量大于25. A row 2 with 销售总毛利率, ">" and "18" then
	 * adds " 且销售总毛利率大于18 %". Names that end in a currency character get " ¥ " and a two-decimal
	 * amount, so "12.5" becomes "12.50". An incomplete row 1 empties strText.
	 */
	private void getStrText(TextView choicete,TextView ctext,EditText find,int state){
		if(state==1){
			strText="";
		} 
		String money = "";
		String percent = "";
		
			String str = StrTransition(choicete.getText().toString()).trim();
			String Otext = ctext.getText().toString().trim();
			String Ttext = find.getText().toString().trim();
			if(!Otext.equals("")){
			String lastStr = Otext.substring(Otext.length()-1, Otext.length());
			if(lastStr.equals("额")||lastStr.equals("价")||lastStr.equals("付")||lastStr.equals("值")||lastStr.equals("利")){
				 money = " ¥ ";
				 if(!Ttext.equals("")){
					 try {
						 // A number that cannot be parsed is logged and kept as typed.
						 Ttext = new DecimalFormat("0.00").format(Double.valueOf(Ttext));
					 } catch (NumberFormatException e) {
						 Log.e("金额强转出错", "---》》");
					 }
				 }
			}
			
			if(lastStr.equals("率")||lastStr.equals("扣")){
				percent = " %";
			 }
			
			}
			if(state==1){
				if(!Otext.equals("")&&!str.equals("")&&!Ttext.equals("")){
					strText+=Otext+str+money+Ttext+percent;	
				}else{
					strText="";
				}
			
			}else{
				if(!Otext.equals("")&&!str.equals("")&&!Ttext.equals("")){
					strText+=source+Otext+str+money+Ttext+percent;	
				}
			}
	}
	//符号转化
	private String StrTransition(String strs){
		String str = "";
		if(strs.equals(">")||strs.equals("＞")){
			str = "大于";
		}else if(strs.equals("<")||strs.equals("＜")){
			str = "小于";
		}else if(strs.equals("<=")||strs.equals("＜＝")){
			str = "小于等于";
		}else if(strs.equals(">=")||strs.equals("＞＝")){
			str = "大于等于";
		}else if(strs.equals("=")||strs.equals("＝")){
			str = "等于";
		}
		return str;
	}
	
	/**
	 * Turns the ASCII operators stored by getValue into full-width forms for display; anything
	 * else becomes "".
	 */
	private String StrTransitionTwo(String strs){
		String str = "";
		if(strs.equals(">")){
			str = "＞";
		}else if(strs.equals("<")){
			str = "＜";
		}else if(strs.equals("<=")){
			str = "＜＝";
		}else if(strs.equals(">=")){
			str = "＞＝";
		}else if(strs.equals("=")){
			str = "＝";
		}
		return str;
	}
	//根据文字状态设置内容
	private String findConten(String str,String number){
		String content = "";
		if(!number.equals("")&&!str.equals("")){
			switch(isEndString(str)){
			case 0:
				try {
					Long repale = Long.valueOf(new DecimalFormat("0").format(Double.valueOf(number)));
					content = repale+"";
				} catch (Exception e) {
					Log.e("数量强转出错", "---》》");
				}
				break;
			case 1:
				if(number.length()>2){
					//取字符串的前两个字符
					try {
						content = number.substring(0, 2);
						content = new DecimalFormat("0").format(Double.valueOf(number));
					} catch (Exception e) {
						Log.e("率强转出错", "---》》");
					}
					
				}else{
					content = number;
				}
				break;
			case 2:
				try {
					content = new DecimalFormat("0.00").format(Double.valueOf(number));
				} catch (Exception e) {
					Log.e("金额强转出错", "---》》");
				}
				break;
			}
		}
		return content;
	}
	
	/**
	 * Classifies a condition name as count (0), percent (1), money (2) or other (-1), and the
	 * order of the checks matters. 销售数量 contains 数 and gives 0. 销售总毛利率 contains 率, so it gives 1
	 * before the 利 test is reached. A name with 利 gives 2 only when it does not end in 率.
	 */
	private int isEndString(String str){
		int state = -1;
		if(str.contains("数")){
			state = 0;
		}else if(str.contains("折")||str.contains("率")){
			state = 1;
		}else if(str.contains("付")||str.contains("金")||str.contains("额")||str.contains("价")||str.contains("利")&&!str.substring(str.length()-1, str.length()).equals("率")){
			state = 2;
		}
		
		return state;
	}
	
	/**
	 * Each number field mirrors its text into AdvancedQuery.conditionNumber. When the row's name,
	 * field key, symbol and number are all set, it rebuilds the summary and saves the number into
	 * BUNDLE_DATA; otherwise it clears the summary and disables preview.
	 */
	private void clickTextWatcher(){
		find_1.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Under a template with no CustomModelFlag key, the row values come from the
				// template and are not mirrored.
				if(isModule&&!AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag"))return;
				AdvancedQuery.conditionNumber[0] = s.toString();
				if(!(AdvancedQuery.conditionNumber[0].equals(""))&&!(AdvancedQuery.conditionSymbolp[0].equals(""))&&
						!(AdvancedQuery.conditionData[0].equals(""))&&!(AdvancedQuery.conditionData2[0].equals(""))){
					// Under a stored template, the first complete change (the programmatic fill)
					// only arms isAddText. The next one flips CustomModelFlag and customFlag to
					// true, marking the template as edited so finishs updates it.
					if(isModule&&AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
						if(!AdvancedQuery.BUNDLE_DATA.getBoolean("CustomModelFlag")&&isAddText){
							AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", true);	
							customFlag = true;
						}else{
							isAddText = true;
						}
					}
					TwoText();
					AdvancedQuery.BUNDLE_DATA.putString("conditionOneNumber", find_1.getText().toString());
				}else{
					NO_Two_text.setText("");
					hideTwoBack();
				}
			}
		});
		
		find_2.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(isModule&&!AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag"))return;
				AdvancedQuery.conditionNumber[1] = s.toString();
				if(!(AdvancedQuery.conditionNumber[1].equals(""))&&!(AdvancedQuery.conditionSymbolp[1].equals(""))&&
						!(AdvancedQuery.conditionData[1].equals(""))&&!(AdvancedQuery.conditionData2[1].equals(""))){
					if(isModule&&AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
						if(!AdvancedQuery.BUNDLE_DATA.getBoolean("CustomModelFlag")&&isAddText2){
							AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", true);	
							customFlag = true;
						}else{
							isAddText2 = true;
						}
					}
					TwoText();
					AdvancedQuery.BUNDLE_DATA.putString("conditionTwoNumber", find_2.getText().toString());
				}else{
					NO_Two_text.setText("");
					hideTwoBack();
				}
			}
		});
		
		find_3.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				if(isModule&&!AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag"))return;
				AdvancedQuery.conditionNumber[2] = s.toString();
				if(!(AdvancedQuery.conditionNumber[2].equals(""))&&!(AdvancedQuery.conditionSymbolp[2].equals(""))&&
						!(AdvancedQuery.conditionData[2].equals(""))&&!(AdvancedQuery.conditionData2[2].equals(""))){
					if(isModule&&AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
						if(!AdvancedQuery.BUNDLE_DATA.getBoolean("CustomModelFlag")&&isAddText3){
							AdvancedQuery.BUNDLE_DATA.putBoolean("CustomModelFlag", true);	
							customFlag = true;
						}else{
							isAddText3 = true;
						}
					}
					TwoText();
					AdvancedQuery.BUNDLE_DATA.putString("conditionThreeNumber", find_3.getText().toString());
				}else{
					NO_Two_text.setText("");
					hideTwoBack();
				}
			}
		});
	}
	
	/**
	 * The highest ticked box decides how many rows are checked: 3, 2 or 1. Each row is tested for
	 * name, then number, then symbol, and the loop stops at the first empty one, showing its tip
	 * only when isToast. With no box ticked the result is true.
	 */
	private boolean isDatas(boolean isToast){
		boolean boo = true;
		if(chb3.isChecked()){
			for(int i=0;i<3;i++){
				if(AdvancedQuery.conditionData[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件名称");
					}
					break;
				}
				if(AdvancedQuery.conditionNumber[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件参数");
					}
					break;
				}
				if(AdvancedQuery.conditionSymbolp[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件符号");
					}
					break;
				}
			}
		}else if(chb2.isChecked()){
			for(int i=0;i<2;i++){
				if(AdvancedQuery.conditionData[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件名称");
					}
					break;
				}
				if(AdvancedQuery.conditionNumber[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件参数");
					}
					break;
				}
				if(AdvancedQuery.conditionSymbolp[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件符号");
					}
					break;
				}
			}
		}else if(chb1.isChecked()){
			for(int i=0;i<1;i++){
				if(AdvancedQuery.conditionData[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件名称");
					}
					break;
				}
				if(AdvancedQuery.conditionNumber[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件参数");
					}
					break;
				}
				if(AdvancedQuery.conditionSymbolp[i].equals("")){
					boo = false;
					if(isToast){
						showTips("请按格式输入条件符号");
					}
					break;
				}
			}
		}
		
		return boo;
	}
	
	
	//显示控件v1
	private void display1(){
		conditionContent.setVisibility(View.VISIBLE);
	}
	//显示控件2
	private void display2(){
		conditionContent2.setVisibility(View.VISIBLE);
	}
	//显示控件3
	private void display3(){
		condition3.setVisibility(View.VISIBLE);
	}
	
	//关闭显示控件v
	private void hide1(){
		conditionContent.setVisibility(View.GONE);
		
	}
	//关闭控件2
	private void hide2(){
		conditionContent2.setVisibility(View.GONE);
	}
	//关闭控件3
	private void hide3(){	
		condition3.setVisibility(View.GONE);
	}
	
	//判断是否选中条件
	private void checkSettings(){
		//选中条件1
		if(chb1.isChecked()){
			//显示条件1
			if(isModule&&!(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag"))){
				chb2.setClickable(false);
			}else if(isCondition||AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
				chb1.setClickable(true);
				chb2.setClickable(true);
			}
			
			display1();
		}else{
			//隐藏条件1
			hide1();
		}
		
		//选中条件2
		if(chb2.isChecked()){
			//显示条件2
			if(isModule&&!(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag"))){
				chb3.setClickable(false);
			}else if(isCondition||AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
				chb3.setClickable(true);
			}
			
			display2();
		}else{
			//隐藏条件2
			hide2();
		}
		
		//选中条件3
		if(chb3.isChecked()){
			//显示条件3
			display3();
		}else{
			//隐藏条件3
			hide3();
		}
	}
	
	//系统模板设置
	private void isSystemModel(){
		isModule = true;
		isCondition = false;
		conditionone.setClickable(false);
		conditiontwo.setClickable(false);
		conditionthree.setClickable(false);
		restore_note_time_ll1.setClickable(false);
		restore_note_time_ll2.setClickable(false);
		restore_note_time_ll3.setClickable(false);
		AdvancedQuery.BUNDLE_DATA.putBoolean("isCondition", false);
		// Symbols are stored as ASCII and shown in full-width form; getStrText accepts both forms.
		if(!AdvancedQuery.conditionData2[0].equals("")){
			//第一个条件
				ctext1.setText(isMoneyVerify(1,AdvancedQuery.conditionData[0]));
			find_1.setText(AdvancedQuery.conditionNumber[0]);
			find_1.setClickable(false);
			String strs = StrTransitionTwo(AdvancedQuery.conditionSymbolp[0]);
			choicete1.setText(strs);
			chb1.setChecked(true);
			if(AdvancedQuery.BUNDLE_DATA.containsKey("isFlags")){
				setFocus(find_1);
			}else{
				setCancelFocus(find_1);
			}

		}
		if(!AdvancedQuery.conditionData2[1].equals("")){
			//第二个条件
				ctext2.setText(isMoneyVerify(2,AdvancedQuery.conditionData[1]));
			find_2.setText(AdvancedQuery.conditionNumber[1]);
			String strs = StrTransitionTwo(AdvancedQuery.conditionSymbolp[1]);
			choicete2.setText(strs);
			chb2.setChecked(true);
			if(AdvancedQuery.BUNDLE_DATA.containsKey("isFlags")){
				setFocus(find_2);
			}else{
				setCancelFocus(find_2);
			}
		}
		if(!AdvancedQuery.conditionData2[2].equals("")){
			//第三个条件
				ctext3.setText(isMoneyVerify(3,AdvancedQuery.conditionData[2]));
			find_3.setText(AdvancedQuery.conditionNumber[2]);
			String strs = StrTransitionTwo(AdvancedQuery.conditionSymbolp[2]);
			choicete3.setText(strs);
			chb3.setChecked(true);
			if(AdvancedQuery.BUNDLE_DATA.containsKey("isFlags")){
				setFocus(find_3);
			}else{
				setCancelFocus(find_3);
			}
		}
		// Runs before the checkboxes are locked, so the rows ticked above are shown.
		checkSettings();
		chb1.setClickable(false);
		chb2.setClickable(false);
		chb3.setClickable(false);
	}
	
	private void setInitClick(){
		conditionone.setClickable(true);
		conditiontwo.setClickable(true);
		conditionthree.setClickable(true);
		restore_note_time_ll1.setClickable(true);
		restore_note_time_ll2.setClickable(true);
		restore_note_time_ll3.setClickable(true);
	}
	
	private void chbClick(){
		chb1.setClickable(true);
		chb2.setClickable(true);
		chb3.setClickable(true);
	}
	
	/**
	 * Ticking with a stored position (not -100) keeps the rows editable: it sets isFlags, reloads
	 * values when CustomModelFlag exists, then restores the input look and unlocks the pickers.
	 * Ticking without a position loads built-in values through getValue and locks the rows.
	 * Unticking clears every row, unlocks the pickers and resets the edited flag. boo stops the
	 * stored path from losing its restored look to hideModuleBack(true).
	 */
	private void setModelContent(boolean isCheck){
		boolean boo = false;
		if(isCheck){
			AdvancedQuery.BUNDLE_DATA.remove("isDelect");
			// Selecting the first built-in template discards any stored position, so it always
			// takes the built-in path.
			if(getResources().getString(R.string.find_templateone).equals(getModuleText())){
				setSettingModule();
			}
			if(modulePosition!=-100){
				//需要查询
				AdvancedQuery.BUNDLE_DATA.putBoolean("isFlags", false);
				if(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
					customFlag = AdvancedQuery.BUNDLE_DATA.getBoolean("CustomModelFlag");	
					getValue();	
				}
				
				boo = true;
				checkSettings();
				isSystemModel();
				hideModuleBack(false);
				setInitClick();
				chbClick();
			}else{
				AdvancedQuery.BUNDLE_DATA.remove("isFlags");
				getValue();
				isSystemModel();
				
			}
			//刷新组合条件文本
			TwoText();
		}else{
			AdvancedQuery.BUNDLE_DATA.remove("isFlags");
			//取消模板条件设置
			strText = "";
			setInitClick();
			isModule = false;
			//条件设置
			chb1.setClickable(false);
			chb2.setClickable(false);
			chb3.setClickable(false);
			chb1.setChecked(false);
			chb2.setChecked(false);
			chb3.setChecked(false);
			setValue();
			
			checkSettings();
			
			setCustomModelFlag(false);
		}
		
		if(!boo){
			hideModuleBack(isCheck);
		}
		defaultShow(isCheck);
		
		// Persisted so that onPostExecute can re-tick the template box after returning from a
		// picker fragment.
		AdvancedQuery.BUNDLE_DATA.putBoolean("isModule", isModule);
	}
	
	/**
	 * Ticking marks manual mode only outside a locked template, and unlocks row 2. Unticking
	 * clears all three rows, then unticks row 2, which in turn unticks row 3 through CheckClicks.
	 */
	private void setCheckBox1Content(boolean isCheck){
		if(isCheck){
			AdvancedQuery.BUNDLE_DATA.remove("isDelect");
			if((!isModule)||AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
				isCondition = true;
				AdvancedQuery.BUNDLE_DATA.putBoolean("isCondition", true);
				AdvancedQuery.BUNDLE_DATA.putBoolean("conditionOneclick", true);		
				
			} 
			chb2.setClickable(true);
		}else{
			setValue();
			isCondition = false;
			AdvancedQuery.BUNDLE_DATA.putBoolean("isCondition", false);
			AdvancedQuery.BUNDLE_DATA.putBoolean("conditionOneclick", false);
			
			chb2.setClickable(false);

			//条件设置
			chb2.setChecked(false);
			
		}
		checkSettings();
	}
	
	/**
	 * Unticking clears row 2, rebuilds the summary and unticks row 3, which clears that row too.
	 */
	private void setCheckBox2Content(boolean isCheck){
		if(isCheck){
			if((!isModule)||AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
				AdvancedQuery.BUNDLE_DATA.putBoolean("conditionTwoclick", true);
			} 
			//显示条件3
			chb3.setClickable(true);
		}else{
			
			setTwoInitView();
			
			AdvancedQuery.BUNDLE_DATA.putBoolean("conditionTwoclick", false);
			
			chb3.setClickable(false);
		
			//条件设置
			chb3.setChecked(false);

		}
		//隐藏
		checkSettings();
	}
	
	/**
	 * Unticking clears row 3's values and rebuilds the summary.
	 */
	private void setCheckBox3Content(boolean isCheck){
		if(isCheck){
			if((!isModule)||AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
				AdvancedQuery.BUNDLE_DATA.putBoolean("conditionThreeclick", true);
			} 
			
		}else{
			
			setThreeInitView();
			AdvancedQuery.BUNDLE_DATA.putBoolean("conditionThreeclick", false);
			
		}
		checkSettings();
	}
	
	/**
	 * Records whether the default box is ticked; finishs only saves a new template when it is
	 * ticked and the remind row is visible.
	 */
	private void setDefaultContent(boolean isCheck){
		if(isCheck){
			AdvancedQuery.BUNDLE_DATA.remove("isDefault");
			AdvancedQuery.BUNDLE_DATA.putBoolean("isDefault", true);
		}else{
			AdvancedQuery.BUNDLE_DATA.putBoolean("isDefault", false);
		}
		
	}
	
	
	/**
	 * Drops the stored template position from field and bundle, and marks the template as
	 * unedited.
	 */
	public void setSettingModule(){
		modulePosition = -100;
		AdvancedQuery.BUNDLE_DATA.remove("modulePosition");
		setCustomModelFlag(false);
	}
	
	/**
	 * Fills the three AdvancedQuery slots by comparing BUNDLE_DATA "module" with the three
	 * built-in template names. The second and third templates use two rows, so slot 3 is blanked
	 * and its layout hidden. Any other name loads the stored template through
	 * shread.getAdvancedData, but only when a position exists and it has not been edited.
	 */
	private void getValue(){
		if(getResources().getString(R.string.find_templateone).equals(AdvancedQuery.BUNDLE_DATA.getString("module"))){
			chb3_layout.setVisibility(View.VISIBLE);
			AdvancedQuery.conditionData2[0]="sellNumber";
			AdvancedQuery.conditionData2[1]="maolilv";
			AdvancedQuery.conditionData2[2]="pp_buyamount";
			AdvancedQuery.conditionData[0]="销售数量";
			AdvancedQuery.conditionData[1]="销售总毛利率";
			AdvancedQuery.conditionData[2]="进货数量";
			AdvancedQuery.conditionSymbolp[0]=">";
			AdvancedQuery.conditionSymbolp[1]=">";
			AdvancedQuery.conditionSymbolp[2]=">";
			AdvancedQuery.conditionNumber[0]="25";
			AdvancedQuery.conditionNumber[1]="18";
			AdvancedQuery.conditionNumber[2]="50";
			
			AdvancedQuery.isMoney[0]=false;
			AdvancedQuery.isMoney[1]=false;
			AdvancedQuery.isMoney[2]=false;	
		}else if(getResources().getString(R.string.find_templatetwo).equals(AdvancedQuery.BUNDLE_DATA.getString("module"))){
			chb3_layout.setVisibility(View.GONE);
			AdvancedQuery.conditionData2[0]="storeNumber";
			AdvancedQuery.conditionData2[1]="zxts";
			AdvancedQuery.conditionData2[2]="";
			AdvancedQuery.conditionData[0]="库存数量";
			AdvancedQuery.conditionData[1]="滞销天数";
			AdvancedQuery.conditionData[2]="";
			AdvancedQuery.conditionSymbolp[0]=">";
			AdvancedQuery.conditionSymbolp[1]=">";
			AdvancedQuery.conditionSymbolp[2]="";
			AdvancedQuery.conditionNumber[0]="35";
			AdvancedQuery.conditionNumber[1]="30";
			AdvancedQuery.conditionNumber[2]="";
			
			AdvancedQuery.isMoney[0]=false;
			AdvancedQuery.isMoney[1]=false;
			AdvancedQuery.isMoney[2]=false;
		}else if(getResources().getString(R.string.find_templatethree).equals(AdvancedQuery.BUNDLE_DATA.getString("module"))){
			chb3_layout.setVisibility(View.GONE);
			AdvancedQuery.conditionData2[0]="storeNumber";
			AdvancedQuery.conditionData2[1]="sellNumber";
			AdvancedQuery.conditionData2[2]="";
			AdvancedQuery.conditionData[0]="库存数量";
			AdvancedQuery.conditionData[1]="销售数量";
			AdvancedQuery.conditionData[2]="";
			AdvancedQuery.conditionSymbolp[0]="<";
			AdvancedQuery.conditionSymbolp[1]=">";
			AdvancedQuery.conditionSymbolp[2]="";
			AdvancedQuery.conditionNumber[0]="20";
			AdvancedQuery.conditionNumber[1]="35";
			AdvancedQuery.conditionNumber[2]="";
			
			AdvancedQuery.isMoney[0]=false;
			AdvancedQuery.isMoney[1]=false;
			AdvancedQuery.isMoney[2]=false;
		}else if(AdvancedQuery.BUNDLE_DATA.containsKey("module")){
			if((modulePosition!=-100)&&!customFlag){
				//自定义的模板设置
				
				shread.getAdvancedData(shread.getSetModel(),modulePosition);
			}
			
		}
	}
	
	/**
	 * Clears row 1 in the static arrays, in BUNDLE_DATA and on screen. Setting find_1 to "" runs
	 * its watcher, which in manual or stored mode clears the summary and disables preview.
	 */
	private void setOneInitView(){
		AdvancedQuery.conditionData2[0]="";
		AdvancedQuery.conditionData[0]="";
		AdvancedQuery.conditionSymbolp[0]="";
		AdvancedQuery.conditionNumber[0]="";
		AdvancedQuery.isMoney[0]=false;
		AdvancedQuery.BUNDLE_DATA.remove("conditionOneNumber");
		AdvancedQuery.BUNDLE_DATA.remove("conditionOneSymbolp");
		AdvancedQuery.BUNDLE_DATA.remove("conditionOneclick");
		AdvancedQuery.BUNDLE_DATA.remove("conditionOne");
		ctext1.setText("");//设置文字数量
		find_1.setText("");
		
		choicete1.setText("");//设置符号
		money_sign_1.setVisibility(View.GONE);
		basicinfo_percent_1.setVisibility(View.GONE);
	}
	
	/**
	 * Same reset for slot 1, followed by a summary rebuild from the rows still ticked.
	 */
	private void setTwoInitView(){
		AdvancedQuery.conditionData2[1]="";
		AdvancedQuery.conditionData[1]="";
		AdvancedQuery.conditionSymbolp[1]="";
		AdvancedQuery.conditionNumber[1]="";
		AdvancedQuery.isMoney[1]=false;
		AdvancedQuery.BUNDLE_DATA.remove("conditionTwoNumber");
		AdvancedQuery.BUNDLE_DATA.remove("conditionTwoSymbolp");
		AdvancedQuery.BUNDLE_DATA.remove("conditionTwoclick");
		AdvancedQuery.BUNDLE_DATA.remove("conditionTwo");
		ctext2.setText("");//设置文字数量
		find_2.setText("");
		choicete2.setText("");//设置符号
		money_sign_2.setVisibility(View.GONE);
		basicinfo_percent_2.setVisibility(View.GONE);
		
		TwoText();
		
		
	}
	
	/**
	 * Same reset for slot 2, followed by a summary rebuild.
	 */
	private void setThreeInitView(){
		AdvancedQuery.conditionData2[2]="";
		AdvancedQuery.conditionData[2]="";
		AdvancedQuery.conditionSymbolp[2]="";
		AdvancedQuery.conditionNumber[2]="";
		AdvancedQuery.isMoney[2]=false;
		AdvancedQuery.BUNDLE_DATA.remove("conditionThreeNumber");
		AdvancedQuery.BUNDLE_DATA.remove("conditionThreeSymbolp");
		AdvancedQuery.BUNDLE_DATA.remove("conditionThreeclick");
		AdvancedQuery.BUNDLE_DATA.remove("conditionThree");
		ctext3.setText("");//设置文字数量
		find_3.setText("");
		choicete3.setText("");//设置符号
		getNO_Two_text();
		money_sign_3.setVisibility(View.GONE);
		basicinfo_percent_3.setVisibility(View.GONE);

		TwoText();
	}
	
	/**
	 * Clears all rows. The summary is blanked last because the row resets call TwoText, which can
	 * refill it.
	 */
	private void setValue(){
		setOneInitView();
		setTwoInitView();
		setThreeInitView();

		strText = "";
		NO_Two_text.setText(strText);
	}
	
	/**
	 * Hides the soft keyboard on the UI thread before a fragment swap. With nothing focused,
	 * getCurrentFocus returns null, the instanceof test fails and nothing happens.
	 */
	private void closeShoftInputMode(){
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				//隐藏键盘显得Fragment切换
				InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService("input_method");
				
				if (getActivity().getCurrentFocus() instanceof android.view.View
						&& inputMethodManager.isActive()) {
					inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
							InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}
	/**
	 * Task code passed to the AsyncTask and echoed back in its result bundle under "what".
	 */
	static final int ASYNCTASK_STATE =999;
	
	/**
	 * One listener for every picker and the preview button, comparing the view id against each
	 * target in turn.
	 */
	private class _clicks implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			// Fresh arguments per click; they carry "condition" or "symbol" set to one, two or
			// three for the opened picker.
			Bundle bd=new Bundle();
			//点击查询预览
	        if(v.getId()==R.id.sales_order_discount){
	        	if(isDatas(true)){
	        		// When an edited stored template or a new default template would be saved, a
	        		// summary that matches an existing template stops the preview.
	        		if((AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")&&customFlag)||(defaultchb.isChecked()&&(remind.getVisibility()==View.VISIBLE))){
						if(shread.isModuleContent(getNO_Two_text())){
							showTips("该模板已存在！");
							return;
						}
					}
	        		if(!isContent())return;
	        		
	        		Intent intent = new Intent();
	        		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	        		intent.putExtra("titleContent", getNO_Two_text());
	        		intent.setClass(getActivity(), AdvancedQueryPriview.class);
	        		// The preview's result comes back to onActivityResult, which can run finishs.
	        		startActivityForResult(intent, 1);
	        	}
	        	
	         }
	        //点击模板
	        if(v.getId()==R.id.hadmoban){
	        	// Opening the template list clears the edited flag before the fragment is
	        	// replaced.
	        	customFlag = false;
	        	closeShoftInputMode();
	        	Fragment fragment = new AdvancedTemplate();
        		WindowActivity.replaceFragment(getActivity(), fragment, false);
	         }
	        //点击第一个条件
	            if(v.getId()==R.id.condition1){
	            	closeShoftInputMode();
					bd.putString("condition", "one");
					Fragment fragment = new AdvancedCondition();
					fragment.setArguments(bd);
					WindowActivity.replaceFragment(getActivity(), fragment, false);
	        }
	            if(v.getId()==R.id.restore_note_time_ll1){
	            	closeShoftInputMode();
	           	 bd.putString("symbol", "one");
	    	        	Fragment fragment = new AdvancedSymbol();
		        		fragment.setArguments(bd);
		        		WindowActivity.replaceFragment(getActivity(), fragment, false);
		         }
	        
	        
	            if(v.getId()==R.id.condition2){
	            	closeShoftInputMode();
					bd.putString("condition", "two");
					// Rows 2 and 3 save the scroll offset so setScorllY can return to them after
					// the picker closes; row 1 does not save it.
					AdvancedQuery.BUNDLE_DATA.putInt("SCROLL_Y", vScroll.getScrollY());
					Fragment fragment = new AdvancedCondition();
					fragment.setArguments(bd);
					WindowActivity.replaceFragment(getActivity(), fragment, false);
	        }

	            if(v.getId()==R.id.restore_note_time_ll2){
	            	closeShoftInputMode();
	            	AdvancedQuery.BUNDLE_DATA.putInt("SCROLL_Y", vScroll.getScrollY());
	           	 bd.putString("symbol", "two");
	    	        	Fragment fragment = new AdvancedSymbol();
		        		fragment.setArguments(bd);
		        		WindowActivity.replaceFragment(getActivity(), fragment, false);
		        }
	           
	            if(v.getId()==R.id.condition3){
	            	closeShoftInputMode();
					bd.putString("condition", "three");
					AdvancedQuery.BUNDLE_DATA.putInt("SCROLL_Y", vScroll.getScrollY());
					Fragment fragment = new AdvancedCondition();
					fragment.setArguments(bd);
					WindowActivity.replaceFragment(getActivity(), fragment, false);
	        }

	            if(v.getId()==R.id.restore_note_time_ll3){
	            	closeShoftInputMode();
	            	AdvancedQuery.BUNDLE_DATA.putInt("SCROLL_Y", vScroll.getScrollY());
	           	 bd.putString("symbol", "three");
	    	        	Fragment fragment = new AdvancedSymbol();
		        		fragment.setArguments(bd);
		        		WindowActivity.replaceFragment(getActivity(), fragment, false);
		         }
			
		}	
	}
	
	/**
	 * doInBackground copies BUNDLE_DATA into fields off the UI thread and tags the result with
	 * "what". After destruction the tag is left out, so onPostExecute only hides the progress bar.
	 */
	private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {
		
		@Override
		protected Bundle doInBackground(Integer... params) {
			Bundle bunble = new Bundle();
			if(!isDestory){
				switch (params[0]) {
				case ASYNCTASK_STATE:
					initBUNDLE_DATA();
					bunble.putInt("what", ASYNCTASK_STATE);
					break;
				}	
			}
			return bunble;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			super.onPostExecute(result);
			
			hideProgress();
			int res = -1;
			if (result.containsKey("what")) {
				res = result.getInt("what");
			}
			switch (res) {
			case ASYNCTASK_STATE:
				// Restore order matters. The template text is set first, so re-ticking the box
				// passes the empty-name check in moduleCheckClick and runs setModelContent. Scroll
				// and the default box follow, and the manual rows are refilled last.
				module_text.setText(module);
				//模板内容不为空
				if(!getModuleText().equals("")&&isModule){
					chb0_module.setChecked(isModule);
				}
				setScorllY();
				
				defaultchb.setChecked(isDefault);
				// Outside template mode the remind row is shown and rows 1 to 3 are refilled from
				// the restored fields; in template mode the remind row is hidden either way.
				if(!isModule){
					remind.setVisibility(View.VISIBLE);
					setFoucusAll();
					setOneContent();
					setTwoContent();
					setThreeContent();
				}else{
					if(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")&&isModule){
						remind.setVisibility(View.INVISIBLE);
					}else{
						remind.setVisibility(View.INVISIBLE);
					}
				}
				TwoListener();
				
				//非模板状态
				if(!isModule){
					TwoText();
				}
				
				break;
			}
		}
	}
	
	/**
	 * Uses the current time as the new template's position key and stores it in modulePosition.
	 */
	private long getCurrentTimeMillis(){
		modulePosition = System.currentTimeMillis();
		return modulePosition;
	}
	
	/**
	 * When shread.GetShreadModel() is true, packs the current summary and the AdvancedQuery arrays
	 * with the current position into JSON and replaces that stored template, showing a tip on
	 * success.
	 */
	private void CustomModelUpdata(){
		
		if(shread.GetShreadModel()){
			Set<String> updataSet = shread.getSetModel();
			String content = getNO_Two_text();
			 String jsonStr = shread.setPackJson(content,
					 AdvancedQuery.conditionData, AdvancedQuery.conditionData2,
						AdvancedQuery.conditionSymbolp, AdvancedQuery.conditionNumber,
						 AdvancedQuery.isMoney,modulePosition);
			 boolean boo = shread.updataCustom(updataSet, modulePosition, jsonStr);
			 if(boo){
				 showTips("成功修改该模板");
			 }
		}
	}
	
	/**
	 * Removes "isFlags" when present, which turns template number fields read-only again on the
	 * next isSystemModel.
	 */
	public void removeIsFlags(){
		if(AdvancedQuery.BUNDLE_DATA.containsKey("isFlags")){
			AdvancedQuery.BUNDLE_DATA.remove("isFlags");
		}
	}
	
	/**
	 * Saves only when a summary is complete and a template or manual rows are active. An edited
	 * stored template is checked for duplicates and updated. A ticked, visible default box saves a
	 * new template keyed by the current time. Template modes record the template name or the
	 * summary. On success the static slots are cleared. A duplicate returns early, and every other
	 * path ends the activity with result 123 and isFirst true.
	 */
	private void finishs(){
		if((isModule&&isText)||(isCondition&&isText)){
			
			// Built-in template names never count as edited stored templates.
			setSystemSetting();

			if(AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")&&customFlag){//获取标识
				//自定义的模板修改
				if(shread.isModuleContent(getNO_Two_text())){
					showTips("该模板已存在！");
					return;
				}
				CustomModelUpdata();
			}
			boolean isFlag = false;
			boolean isDefaults = false;
			String ModuleContent = getResources().getString(R.string.find_templateone);
			String content = getNO_Two_text();
			String jsonStr = "";
			if(defaultchb.isChecked()&&remind.getVisibility()==View.VISIBLE){
				if(shread.isModuleContent(getNO_Two_text())){
					showTips("该模板已存在！");
					return;
				}
				jsonStr = shread.setPackJson(content,
					 AdvancedQuery.conditionData, AdvancedQuery.conditionData2,
						AdvancedQuery.conditionSymbolp, AdvancedQuery.conditionNumber,
						 AdvancedQuery.isMoney,getCurrentTimeMillis());
					isDefaults = true;
					isFlag = true;
					ModuleContent = content;
			}else if(isModule&&!getCustomModelFlag()){
				//系统模板和默认
				ModuleContent = getModuleText();
				isFlag = true;
			}else if(isModule&&AdvancedQuery.BUNDLE_DATA.containsKey("CustomModelFlag")){
				ModuleContent = content;
				isFlag = true;
			}
			//设置偏好设置
			boolean isOk = shread.SetShreadprefrece(content,jsonStr,
					isFlag,ModuleContent, modulePosition,isDefaults);
			if(isOk){
				//当没有进行编辑修改并且为自定义模板时
				if(getCustomModelFlag()){
					setCustomModelFlag(false);
				}
				AdvancedQuery.conditionData2[0]="";
				AdvancedQuery.conditionData[0]="";
				AdvancedQuery.conditionSymbolp[0]="";
				AdvancedQuery.conditionNumber[0]="";
				AdvancedQuery.isMoney[0]=false;
				AdvancedQuery.conditionData2[1]="";
				AdvancedQuery.conditionData[1]="";
				AdvancedQuery.conditionSymbolp[1]="";
				AdvancedQuery.conditionNumber[1]="";
				AdvancedQuery.isMoney[1]=false;
				AdvancedQuery.conditionData2[2]="";
				AdvancedQuery.conditionData[2]="";
				AdvancedQuery.conditionSymbolp[2]="";
				AdvancedQuery.conditionNumber[2]="";
				AdvancedQuery.isMoney[2]=false;
			}
			
		}
		Intent intent = new Intent();
		intent.putExtra("isFirst", true);
		getActivity().setResult(123, intent);//第一个参数为返回状态码
		//结束自已本租
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}
	
	/**
	 * Ends the activity without saving: result 123, isFirst false, plus DelectAll when isDelect
	 * was restored as true.
	 */
	@Override
	public void onBackClick(){
		Intent inData=new Intent();
		inData.putExtra("isFirst", false);
		if(isDelect){
			inData.putExtra("DelectAll", true);
		}
		getActivity().setResult(123, inData);//第一个参数为返回状态码
		//结束自已本租
		getActivity().finish();
		getActivity().overridePendingTransition(0, R.anim.goout_right);
	}
	
	@Override
	public void onConfirmClick(){
	 
	}
	

	
	
	/**
	 * Validates the number of each ticked row by its category and stops at the first failure. A
	 * row whose name fits no category passes.
	 */
	private boolean isContent(){
		boolean boo = true;
		if(chb1.isChecked()){
			String str = ctext1.getText().toString().trim();
			String numb =find_1.getText().toString().trim();
			boo = isContents(str,1, numb);
			if(!boo) return boo;
		}
		if(chb2.isChecked()){
			String str = ctext2.getText().toString().trim();
			String numb =find_2.getText().toString().trim();
			boo = isContents(str,2, numb);
			if(!boo) return boo;
		}
		if(chb3.isChecked()){
			String str = ctext3.getText().toString().trim();
			String numb =find_3.getText().toString().trim();
			boo = isContents(str,3, numb);
		}
		return boo;
	}
	
	/**
	 * For example, 销售数量 is a count, so "2.5" fails ValidData.validInt and the row-specific tip is
	 * shown.
	 */
	private boolean isContents(String str,int state,String number){
		boolean boo = true;
		int state2 = isEndString(str);
		switch(state2){
		case 0:
			boo = ValidData.validInt(number);
			break;
		case 1:
			boo = ValidData.validPercent(number);
			break;
		case 2:
			boo = ValidData.validPrice(number);
			break;
		}
		if(!boo){
			setToas(state,state2,str);
		}
		return boo;
	}
	
	/**
	 * Builds the tip from the row number and the category rule; for row 2 with a percent name the
	 * message asks for a value in 1~100. An unknown category leaves the rule text empty.
	 */
	private void setToas(int number,int state,String str){
		String Number = "";
		switch(number){
		case 1:
			Number = "1";
			break;
		case 2:
			Number = "2";
			break;
		case 3:
			Number = "3";
			break;
		}
		String Number2 = "";
		switch(state){
		case 0:
			Number2 = "不能为小数";
			break;
		case 1:
			Number2 = "1~100";
			break;
		case 2:
			Number2 = "最多两位小数";
			break;
		}
		showTips("请输入条件"+Number+"的正确数值，"+Number2);
	}
	
	@Override
	public void onDestroyView() {
		// Set before super so that pending handler messages, task results and checkbox callbacks
		// stop touching views. System.gc only requests a collection.
		isDestory = true;
		super.onDestroyView();
		System.gc();
	}

	@Override
	public void onFinishClick() {
		// Finishing needs an enabled preview button and complete rows, then valid numbers, before
		// finishs saves and closes.
		if(!isText||!isDatas(true)){
			showTips("请按步骤设置查询条件！");
			return;
		}
		//完成
		if(isContent()){
			finishs();
		}
	}

	@Override
	public void onCloseClick() {
	}

   /**
    * Routes each checkbox change by id to its handler; changes after onDestroyView are ignored.
    */
   private class CheckClicks implements CompoundButton.OnCheckedChangeListener{

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if(!isDestory){
			switch(buttonView.getId()){
			case R.id.CheckBox1:
				setCheckBox1Content(isChecked);
				break;
			case R.id.CheckBox2:
				setCheckBox2Content(isChecked);
				break;
			case R.id.CheckBox3:
				setCheckBox3Content(isChecked);
				break;
			case R.id.CheckBox4:
				setDefaultContent(isChecked);
				break;
			}
			
			
		}
	}

   }
   
	/**
	 * Resets the edited flag when the current module is one of the three built-in templates; for
	 * other names it leaves the flag alone.
	 */
	private void setSystemSetting(){
		if(getResources().getString(R.string.find_templateone).equals(AdvancedQuery.BUNDLE_DATA.getString("module"))){
			setCustomModelFlag(false);
		}else if(getResources().getString(R.string.find_templatetwo).equals(AdvancedQuery.BUNDLE_DATA.getString("module"))){
			setCustomModelFlag(false);
		}else if(getResources().getString(R.string.find_templatethree).equals(AdvancedQuery.BUNDLE_DATA.getString("module"))){
			setCustomModelFlag(false);
		}
	}
	
	
	@Override
	public void onActivityResult( int requestCode, int resultCode,
			Intent data ){
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 65 from the started activity runs the same save-and-close path as finishing.
		if(resultCode==65){
			finishs();
		}
	}
}
