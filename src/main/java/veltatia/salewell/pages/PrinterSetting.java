/*
 * Lets the user pick a printer name and connection type (USB or Bluetooth) and stores the choice
 * for the logged-in merchant as one underscore-joined string in shared preferences. On start the
 * saved string fills two text fields. A TextWatcher on the connection-type field then rewrites the
 * printer field. Picker fragments report their picks back through setResults or
 * OnFragmentSetResult. Finishing saves the setting directly, except for two printer names: for
 * those a worker thread first matches connected device ids against a list fetched from the server.
 * After a successful save, control returns to the calling fragment or the activity finishes.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import veltatia.salewell.inc.Ini;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.HttpConnect;
import veltatia.salewell.libs.JsonParser;
import veltatia.salewell.libs.MD5;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.lib.SmartPrinter;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PrinterSetting
		extends BasicFragment
		implements WindowFrameTop.OnWindowFrameTopActionListener
{
	/**
	 * Key for the boolean handed back to the caller, both in the fragment result bundle and as an
	 * activity-result extra.
	 */
	public static final String PARAMS_RESULT = "veltatia.salewell.pages.PrinterSetting.RESULT";
	/**
	 * Argument key read in finishs; when it is true, a successful save sets reslutFlag so that
	 * performBack reports the result.
	 */
	public static final String PARAMS_SETRESULT = "veltatia.salewell.pages.PrinterSetting.SETRESULT";
	/**
	 * Joins the saved fields; readers split on the regex "\\_". USB is saved as
	 * "name_USB[_vendor[_product]]" and Bluetooth as "address_蓝牙_name".
	 */
	public static final String _DELIMITER = "_";
	public static final String _DEFAULT_PRINTER = "POS58A Printer";
	public static final String _DEFAULT_PRINTER_CONNECT_TYPE = "USB";
	/**
	 * Name shown for a Bluetooth printer when the saved setting has no Bluetooth name.
	 */
	public static final String _BLUE_PRINTER="SalewellPrinter";
	public static final String _DEFAULT_PRINTER_CONNECT_TYPE_BLUE = "蓝牙";
	public final static int PAGE_WIDTH = 615;
	/**
	 * Match the literal reqCode values 0 (printer name) and 1 (connection type) tested in
	 * OnFragmentSetResult and setResults.
	 */
	public static final int _RESULT_GET_PRINTERNAME = 0;
	public static final int _RESULT_GET_CONNECTTYPE = 1;

	private EditText vPrinter;
	private EditText vPrinterConnType;

	private Button vGetPrinter;
	private Button vGetConnect;
	private Button vFinish;

	/**
	 * Cache of the persisted setting string, reloaded by getSavedSetting when it is blank or has
	 * no delimiter; set to null in onDestroyView.
	 */
	private String mSavedSetting = "";

	/**
	 * Becomes true only when a save succeeds while the arguments carry PARAMS_SETRESULT=true;
	 * performBack forwards it to the caller.
	 */
	private boolean reslutFlag;
	/**
	 * -1 means no device match. getPrinterIs sets both ids, and save appends them to a USB setting
	 * when they are 0 or more.
	 */
	private int mVerdor_id = -1;
	private int mProduct_id = -1;
    private SmartPrinter mSmartPrinter = null;
    /**
     * Bluetooth device address. It comes from the saved setting or a picker result, is written as
     * the first field of a Bluetooth save, and when it is empty the watcher blanks the printer
     * name.
     */
    private  String vAddress;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.printer_setting, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Cleared on each creation so that background callbacks and click handlers run again after
		// a view is rebuilt.
		isDestroy = false;
		reslutFlag = false;
		
		// Runs before the saved values are loaded, because the setting is keyed by the merchant id
		// in the login info.
		UserAuth.validToLogin(getActivity());
		
		// initView must run first: initValue writes into the views it looks up, and the watcher it
		// attaches fires when initValue sets the connection type.
		initView();
		initValue();
		onTitle();
	}

	private void initView()
	{
		vPrinter = (EditText) getActivity().findViewById(R.id.printerSetting_name);
		vPrinterConnType = ((EditText) getActivity().findViewById(R.id.printerSetting_conntype));
		// From here on, every setText on the connection-type field runs textWatcher, which can
		// overwrite the printer field.
		vPrinterConnType.addTextChangedListener(textWatcher);
		vGetPrinter = ((Button) getActivity().findViewById(R.id.printerSetting_name_goright));
		vGetConnect = ((Button) getActivity().findViewById(R.id.printerSetting_conntype_goright));
		vFinish = ((Button) getActivity().findViewById(R.id.windowTop_finish));

		vGetPrinter.setOnClickListener(new onClicks());
		vGetConnect.setOnClickListener(new onClicks());
	}

	/**
	 * Returns the cached string unless it is null, blank or lacks "_", in which case it reloads
	 * from preferences. With nothing saved the cache stays "", so each call reads preferences
	 * again.
	 */
	private String getSavedSetting()
	{
		if ((mSavedSetting == null) || (mSavedSetting.trim().length() <= 0) || (mSavedSetting.indexOf(_DELIMITER) == -1))
		{
			mSavedSetting = getPrinterSetting().toString().trim();
		}
		return "" + mSavedSetting;
	}

	/**
	 * Returns the first saved field, or the USB default when there is none. For "AA:BB_蓝牙_X" it
	 * sets vAddress to "AA:BB" as a side effect and returns "AA:BB". For "POS58A
	 * Printer_USB_1155_22" it returns "POS58A Printer".
	 */
	private String getSavedPrinter()//获取已保存的打印机名称
	{
		String setting = getSavedSetting();
		String s="";
		if (setting.indexOf(_DELIMITER) != -1)
		{
			String[] s1 = setting.split("\\_");
			Log.e("BasicFragment", "获取已保存的打印机名称"+s1[0]);	
			if(s1[1].equals("蓝牙")){
				vAddress=s1[0];
			}
			
			if (s1[0].length() > 0)
			{
				 s = s1[0];
			} else {
				s=_DEFAULT_PRINTER;
			}
		}else{
			s=_DEFAULT_PRINTER;
		}

		return s;
	}
	
	

	/**
	 * Returns the second saved field, or "USB" when the setting has no delimiter or the field is
	 * empty. Example: "AA:BB_蓝牙_X" gives "蓝牙".
	 */
	private String getSavedPrinterConnectType()
	{
		String setting = getSavedSetting();
		String s="";
		 
		if (setting.indexOf(_DELIMITER) != -1)
		{
			
			String[] s1 = setting.split("\\_");
			Log.e("BasicFragment", "获取已保存的打印机连接方式=="+s1[1]);
			if ((s1.length > 1) && (s1[1].length() > 0))
			{
			     s = s1[1];
			} else {
			      s=_DEFAULT_PRINTER_CONNECT_TYPE;
			}
		}else{
			s=_DEFAULT_PRINTER_CONNECT_TYPE;
		}

		return s;
	}
	

	/**
	 * Reads the preference key "_SHARED_PRINTER_SETTING_" plus the merchant id. It returns "" when
	 * the login info has no merchant id or the id is 0 or less.
	 */
	private String getPrinterSetting()// 获取打印设置
	{
		Bundle loginInfo = UserAuth.getLoginInfo();
		int sid = 0;
		if (loginInfo.containsKey("merchantid")) {
			sid = loginInfo.getInt("merchantid");
		}
		String s = "";
		if (sid > 0)
		{
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			s = sp.read("_SHARED_PRINTER_SETTING_" + sid, "");
		}
		return s;
	}

	/**
	 * The printer is filled first, so that getSavedPrinter has set vAddress before the
	 * connection-type text triggers the watcher.
	 */
	private void initValue() {
		   initPrinterValue();
		   initPrnterConnectTypeValue();
         }
    private void initPrinterValue()
	{
		vPrinter.setText(getSavedPrinter());
		Log.e("BasicFragment", "设置打印机名称初始值"+getSavedPrinter());
	}

	private void initPrnterConnectTypeValue()
	{
		vPrinterConnType.setText(getSavedPrinterConnectType());
	}

	/**
	 * Selects the first adapter item whose trimmed toString equals value, with animation. If
	 * nothing matches, the selection is left unchanged.
	 */
	public static void setSpinnerItemSelectedByValue(Spinner spinner, String value) {
		SpinnerAdapter apsAdapter = spinner.getAdapter();
		int k = apsAdapter.getCount();
		for (int i = 0; i < k; i++) {
			if (value.equals(apsAdapter.getItem(i).toString().trim())) {
				spinner.setSelection(i, true);// 默认选中项
				break;
			}
		}
	}

	/**
	 * Builds the setting string from the two fields and stores it under the merchant key. It
	 * returns false without storing when there is no positive merchant id. The comparison with
	 * "USB" ignores case. A USB example with ids 1155 and 22 gives "POS58A Printer_USB_1155_22";
	 * the product id is appended only if the vendor id was.
	 */
	private Boolean save()
	{
		Bundle loginInfo = UserAuth.getLoginInfo();
		int sid = 0;
		if (loginInfo.containsKey("merchantid")) {
			sid = loginInfo.getInt("merchantid");
		}
		Boolean b = false;
		if (sid > 0)
		{
			SharedPreferenceUtil sp = new SharedPreferenceUtil(getActivity());
			String printer = vPrinter.getText().toString().trim();
			String connType = vPrinterConnType.getText().toString().trim();
			 String vAddress=this.vAddress;
			 String val ;
			if (connType.equalsIgnoreCase("USB"))//判断是否是USB
			{
				 val = printer + _DELIMITER + connType;

				if (mVerdor_id >= 0)
				{
					val = val + _DELIMITER + mVerdor_id;
					if (mProduct_id >= 0) {
						val = val + _DELIMITER + mProduct_id;
					}
				}
				 
				
		
			}else{
				if(printer == null|| printer.length()<0){
					SharedPreferences settings = getActivity().getSharedPreferences("veltatiaChain.salewell.blueAddress", 0);
					settings.getString("Address", "");
					Log.e("BasicFragment", "空打印机");
					return false;
				}
				// Any non-USB type is stored with the address first, so the watcher and
				// getSavedPrinter find the address at index 0 and the name at index 2.
				val=vAddress+_DELIMITER+connType+_DELIMITER+printer;
			}
			
				Log.e("BasicFragment", "保存打印机设置val-----"+val+"["+vAddress+connType+printer+"]");
				// Only the exact Bluetooth label also writes the printer field text to the
				// "Address" key of the separate "veltatiaChain.salewell.blueAddress" preferences
				// file.
				if (connType.equals("蓝牙")){

					SharedPreferences Blue = getActivity().getSharedPreferences("veltatiaChain.salewell.blueAddress",0);//保存蓝牙打印机
					SharedPreferences.Editor editor = Blue.edit();
					editor.putString("Address", printer);
					editor.commit();//提交数据
				}
			// The old entry is removed and the new value inserted; the result of the insert is
			// what save returns.
			sp.remove("_SHARED_PRINTER_SETTING_" + sid);
			b = sp.insert("_SHARED_PRINTER_SETTING_" + sid, val);
		}
		
		return b;
	}

	
	/**
	 * Posts merchant, store and operator with empty name, vendorid and productid to the printno
	 * action, signed with MD5 over a fixed-order query string built apart from the params list. It
	 * returns "" when not logged in, when the transport status is not "1", or when the JSON state
	 * is not 1. Otherwise it returns the "mesg" text. Because it does network I/O, it is called
	 * only from getPrinterIs on a worker thread.
	 */
	private String getSalewellPrinterIs()// 获取乐收打印型号信息
	{
		if (!UserAuth.validLogin()) {
			return "";
		}
		Bundle loginInfo = UserAuth.getLoginInfo();
		
		int merchantid = loginInfo.getInt("merchantid");
		int storeid = loginInfo.getInt("storeid");
		String operator = "" + loginInfo.getString("user");
		String key = "YOUR_API_KEY";
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("MERCHANTID", ""+merchantid));
		params.add(new BasicNameValuePair("STOREID", ""+storeid));
		params.add(new BasicNameValuePair("operator", ""+operator));
		
		params.add(new BasicNameValuePair("name", ""));
		params.add(new BasicNameValuePair("vendorid", ""));
		params.add(new BasicNameValuePair("productid", ""));
		
		String signStr = "name=&vendorid=&productid=&merchantid="+merchantid+"&storeId="+storeid+"&operator="+operator+"&key="+key;
		
		params.add(new BasicNameValuePair("sign", MD5.md5(signStr)));
		
		logE("PrinterSetting", "getSalewellPrinterIs params = "+params);
		
		String[] response = HttpConnect.httpClientPost(Ini._API_AUTHORCODE_URL+"?act=printno", params);
		
		logE("PrinterSetting", "getSalewellPrinterIs response = "+Arrays.toString(response));
		
		// response[0] holds the transport status and response[1] the body to be parsed.
		if (response.length < 2 || !response[0].equals("1")) {
			return "";
		}
		
		Bundle resBundle = JsonParser.parseHttpRes(response[1]);
		
		if (resBundle.getInt("state") != 1) { // 失败
			return "";
		}
		
		return resBundle.getString("mesg");
	}
	
	/**
	 * Runs on a worker thread. It asks SmartPrinter for the attached device ids and keeps the
	 * first pair whose "vendor_product_" text occurs in the server list. Example: vendor 1155 and
	 * product 22 search for "1155_22_"; the trailing "_" keeps it from matching "1155_220_". The
	 * outcome is then handled on the UI thread.
	 */
	private void getPrinterIs() { // 判断当前选择的打印机是否在返回的型号中
		mVerdor_id = -1;
		mProduct_id = -1;
		
		final String salewellPrinterIds = getSalewellPrinterIs().trim();
		
		final Activity activity = getActivity();
		final EditText printerView = vPrinter;
		final EditText connTypeView = vPrinterConnType;
		// Checked after the network call, since the view may have been destroyed while the request
		// was running.
		if (isDestroy || activity == null || printerView == null || connTypeView == null) {
			return;
		}
		
		final String printer = printerView.getText().toString().trim();
		final String connType = connTypeView.getText().toString().trim();
		
		mSmartPrinter = new SmartPrinter(activity.getApplicationContext(), connType, printer);
	    List<HashMap<String, Integer>> deviceIds = mSmartPrinter.getDeviceIds();
	    
	    int idsLength = deviceIds.size();
	    
	    for (int i=0;i<idsLength;i++) {
	    	int verdor_id = deviceIds.get(i).get("verdor_id");
	    	int product_id = deviceIds.get(i).get("product_id");
	    	if (verdor_id < 0 || product_id <0) {
	    		continue;
	    	}
	    	String pIds = verdor_id+"_"+product_id+"_";
	    	if (salewellPrinterIds.indexOf(pIds) >= 0) {
	    		mVerdor_id = verdor_id;
	    		mProduct_id = product_id;
	    		break;
	    	}
	    }
	    
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread because destruction can happen between posting
				// and running. A match leads to finishs, which saves with the ids. An empty server
				// list gives a failure prompt; otherwise the user is asked to connect the matching
				// model.
				if (!isDestroy) {
					removeLoading();
					if (mVerdor_id >= 0 && mProduct_id >= 0) {
						finishs();
					} else {
						String promptStr = "";
						if (salewellPrinterIds.equals("")) {
							promptStr = "设置打印机失败";
						} else {
							promptStr = "请连接上对应型号的打印机后再保存";
						}
						
						mPrompt = new Prompt(getActivity(), getActivity().findViewById(R.id.windowTop_finish))
							.setSureButton(getResources().getString(R.string.confirm), null)
							.setText(promptStr)
							.show();
					}
				}
			}
		});
	}
	
    /**
     * The back button path; it saves nothing. With a CLASS_KEY argument it returns to that
     * fragment, passing PARAMS_RESULT=true only when the arguments contain "sales", which also
     * shows the presale scroll again and resets the finish label. Without one it finishes the
     * activity with a slide-out animation.
     */
    private void close() {
		closeShoftInputMode();
		
		String backClass = null;
		
		if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		
		if (backClass != null && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
			
			Bundle bundle = new Bundle();
			
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			
			if (getArguments() != null && getArguments().containsKey("sales")) {
				((ScrollView) getActivity().findViewById(R.id.presaleNew_scroll)).setVisibility(View.VISIBLE);
				((TextView) getActivity().findViewById(R.id.windowTop_finish)).setText(getResources().getString(R.string.finish));
				bundle.putBoolean(PARAMS_RESULT, true);
			} else {
				bundle.putBoolean(PARAMS_RESULT, false);
			}
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
			((WindowActivity) getActivity()).showFragment(
					fragment, Boolean.valueOf(true),
					getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY")
			);
		} else {
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	/**
	 * Sets isDestroy so that pending worker callbacks and listeners return early, then drops the
	 * view references and the cached setting.
	 */
	@Override
	public void onDestroyView() {
        removeLoading();
        if (mPrompt != null) {
            mPrompt.dismiss();
        }
        isDestroy = true;
        vPrinter = null;
        vPrinterConnType = null;
        mSavedSetting = null;
        super.onDestroyView();
    }

	/**
	 * Used after a successful save. Toward a calling fragment it always sends PARAMS_RESULT=true,
	 * plus "result"=reslutFlag for "sales" or "SalesBillDetail" callers. With no caller fragment,
	 * it sets RESULT_OK on the activity only when reslutFlag is true, then finishes.
	 */
	private void performBack() {
		if (isDestroy) {
			return;
		}
		
		String backClass = null;
		
		if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
			backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
		}
		
		if (backClass != null && !backClass.equals("")) {
			Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
			
			Bundle bundle = new Bundle();
			
			bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
			
			bundle.putBoolean(PARAMS_RESULT, true);
			
			if (getArguments() != null && getArguments().containsKey("sales") ||
					getArguments() != null && getArguments().containsKey("SalesBillDetail")) {
				if (getArguments().containsKey("sales")) {
					((ScrollView) getActivity().findViewById(R.id.presaleNew_scroll)).setVisibility(View.VISIBLE);
				}
				((TextView) getActivity().findViewById(R.id.windowTop_finish)).setText(getResources().getString(R.string.finish));
				bundle.putBoolean("result", reslutFlag);
			}
			((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(bundle);
			((WindowActivity) getActivity()).showFragment(
					fragment, Boolean.valueOf(true),
					getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY")
			);
		} else {
			if (reslutFlag) {
				Intent intent = new Intent();
				intent.putExtra(PARAMS_RESULT, true);
				getActivity().setResult(Activity.RESULT_OK, intent);
			}
			getActivity().finish();
			getActivity().overridePendingTransition(0, R.anim.goout_right);
		}
	}
	
	/**
	 * Refills the printer field whenever the connection type changes. Only the Bluetooth label and
	 * the exact text "USB" are handled; any other text leaves the field unchanged.
	 */
	private TextWatcher textWatcher=new TextWatcher(){

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
               
            
        }

        @Override
        public void afterTextChanged(Editable e) {

            String ConnType = vPrinterConnType.getText().toString();
            if (ConnType.equals(_DEFAULT_PRINTER_CONNECT_TYPE_BLUE)){
                
                // The single space trims to empty, so finishs refuses to save a Bluetooth setting
                // that has no address.
                if (vAddress==null|| vAddress.length()==0){
                    vPrinter.setText(" ");
                    return;
                }
                
                // The placeholder is replaced by the third saved field when the saved type is
                // Bluetooth, e.g. "AA:BB_蓝牙_MyPrinter" shows "MyPrinter".
                vPrinter.setText(_BLUE_PRINTER);
                String setting = getSavedSetting();

			    
                if (setting.indexOf(_DELIMITER) != -1)
                {
                    String[] s1 = setting.split("\\_");
                    
                    if( (s1.length >2)&& s1[1].equals(_DEFAULT_PRINTER_CONNECT_TYPE_BLUE))
                    {
                        vPrinter.setText(s1[2]);
                    }
                   
                }
                
              
            }
            
            if (ConnType .equals(_DEFAULT_PRINTER_CONNECT_TYPE)){
               
                String s ;
                // With nothing saved, the split yields one empty element, so the else branch shows
                // the USB default without reading aini[1].
                String[] aini = getSavedSetting().split("\\_");
                if (aini[0].length() > 0)
                 {
                     // A saved Bluetooth setting holds an address in field 0, so switching back to
                     // USB shows the default name instead.
                     if( aini[1].equals(_DEFAULT_PRINTER_CONNECT_TYPE)) {
                         s = aini[0];    
                         vPrinter.setText(s);
                     }
                     else
                      {
                          vPrinter.setText(_DEFAULT_PRINTER);
                      }               
                 }else {
                  s = _DEFAULT_PRINTER;
                  vPrinter.setText(s);
                 }

            }
        
           
    
        }


    };

	
	/**
	 * Opens the name picker for the current type, or the connection-type picker. It reuses a
	 * fragment the activity already holds; otherwise it creates one with CLASS_KEY
	 * "PrinterSetting" so the picker can return here.
	 */
	private class onClicks implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if (isDestroy) {
				return;
			}
			Bundle bundle = new Bundle();
			Fragment mFragment = null;
			switch (v.getId()) {
			case R.id.printerSetting_name_goright: // 得到打印机名称
				// Only the exact text "USB" opens the USB list; every other type opens the
				// Bluetooth picker.
				if(vPrinterConnType.getText().toString().equals(_DEFAULT_PRINTER_CONNECT_TYPE)){

                    if (((WindowActivity) getActivity()).hasFragment("PrinterNames")) {
                        mFragment = ((WindowActivity) getActivity()).getFragment("PrinterNames");
                    } else {
                        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY","PrinterSetting");
                        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "PrinterNames");
                        mFragment = new PrinterNames();
                        mFragment.setArguments(bundle);
                    }
                    ((WindowActivity) getActivity()).showFragment(mFragment, Boolean.valueOf(false));
                
                    break;
                }else{
                    if (((WindowActivity) getActivity()).hasFragment("BluePrinterName")) {
                        mFragment = ((WindowActivity) getActivity()).getFragment("BluePrinterName");
                    } else {
                        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY","PrinterSetting");
                        bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "BluePrinterName");
                        mFragment = new BluePrinterName();
                        mFragment.setArguments(bundle);
                    }
                    ((WindowActivity) getActivity()).showFragment(mFragment, Boolean.valueOf(false));
                
                    break;
                }
				
				 
			case R.id.printerSetting_conntype_goright: 
				if (((WindowActivity) getActivity()).hasFragment("PrinterConnectType")) {
					mFragment = ((WindowActivity) getActivity()).getFragment("PrinterConnectType");
				} else {
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "PrinterSetting");
					bundle.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", "PrinterConnectType");
					mFragment = new PrinterConnectType();
					mFragment.setArguments(bundle);
				}
				((WindowActivity) getActivity()).showFragment(mFragment, Boolean.valueOf(false));
				break;
			case R.id.windowTop_finish: // 完成
				final String printer = vPrinter.getText().toString().trim();
				// These two names (case-insensitive) need the device check, which runs off the UI
				// thread behind a loading view that getPrinterIs removes.
				if (printer.equalsIgnoreCase("gp3120tl") || printer.equalsIgnoreCase("gp3120tn")) {
					
					mLoading = new Loading(getActivity(), vFinish);
					mLoading.setText(getResources().getString(R.string.saving));
					mLoading.show();
					
					new Thread() {
						public void run() {
							getPrinterIs();
						}
					}.start();
				} else {
					onFinishClick();
				}
				break;
			}
		}
	}

	/**
	 * For reqCode 0 with "name", a USB type shows the name. Otherwise "Bluename" is shown and
	 * "name" is kept as vAddress. For reqCode 1 with "type", the connection type is set, which
	 * runs the watcher. Empty values are ignored.
	 */
	public void OnFragmentSetResult(Bundle bundle)
	{
		if (isDestroy || bundle == null) {
			return;
		}
		
		int reqCode = -1;
		if (bundle.containsKey("reqCode")) {
			reqCode = bundle.getInt("reqCode");
		}
		
		if(0==reqCode&&bundle.containsKey("name"))
		{
	
			String printerName=bundle.getString("name").trim();
			String printerBlueName=bundle.getString("Bluename").trim();//获取蓝牙名称
            Log.e("BasicFragment", "args.getString(Bluename).trim();="+printerBlueName);
			Log.e("BasicFragment", "name==="+printerName);
			if(printerName.length()>0)
			 {  
			     if (vPrinterConnType.getText().toString().equals(_DEFAULT_PRINTER_CONNECT_TYPE)){
			         vPrinter.setText(printerName);
			     } else{
					vPrinter.setText(printerBlueName);
					vAddress=printerName;
			     }
			 }
		}else if(1==reqCode&&bundle.containsKey("type"))
		{
			//返回打印机连接方式
			String connectType=bundle.getString("type").trim();
			if(connectType.length()>0){vPrinterConnType.setText(connectType);}
		}
	}
	
	@Override
	public void onBackClick() {
		if (isDestroy || getActivity() == null) {
			return;
		}
		close();
	}

	@Override
	public void onCloseClick()
	{
	}

	@Override
	public void onTitle()
	{
		if (isDestroy || getActivity() == null) {
			return;
		}

		// The finish button is shown only when both finish and confirm are hidden, so a visible
		// confirm button is left as it is.
		Button vFinish = (Button) getActivity().findViewById(R.id.windowTop_finish);
		Button vConfirm = (Button) getActivity().findViewById(R.id.windowTop_confirm);
		if ((vFinish.getVisibility() == View.GONE) && (vConfirm.getVisibility() == View.GONE))
		{
			vFinish.setVisibility(View.VISIBLE);
		}
		 
		((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.title_activity_printer_setting));
	}

	/**
	 * Same routing as the finish click: the two checked names go through getPrinterIs, and all
	 * others save at once.
	 */
	@Override
	public void onFinishClick()
	{
		if (isDestroy) {
			return;
		}

		final String printer = vPrinter.getText().toString().trim();
		if (printer.equalsIgnoreCase("gp3120tl") || printer.equalsIgnoreCase("gp3120tn")) {
			mLoading = new Loading(getActivity(), getActivity().findViewById(R.id.windowTop_finish));
			mLoading.setText(getResources().getString(R.string.saving));
			mLoading.show();
			
			new Thread() {
				public void run() {
					getPrinterIs();
				}
			}.start();
		} else {
			finishs();
		}
	}

	@Override
	public void onConfirmClick()
	{
		if (isDestroy) {
			return;
		}
		
		final String printer = vPrinter.getText().toString().trim();
		if (printer.equalsIgnoreCase("gp3120tl") || printer.equalsIgnoreCase("gp3120tn")) {
			mLoading = new Loading(getActivity(), getActivity().findViewById(R.id.windowTop_finish));
			mLoading.setText(getResources().getString(R.string.saving));
			mLoading.show();
			
			new Thread() {
				public void run() {
					getPrinterIs();
				}
			}.start();
		} else {
			finishs();
		}
	}

	@Override
	public String getClassName() {
		return "PrinterSetting";
	}

    /**
     * A Bluetooth type with a blank name is rejected before save. On success the printer-reset
     * flag is set. The screen closes through performBack only when the save worked, so after a
     * failure the user stays to retry.
     */
    private void finishs()
    {
    	if(vPrinterConnType.getText().toString().trim().equals(_DEFAULT_PRINTER_CONNECT_TYPE_BLUE)&&(vPrinter.getText().toString().trim().trim().equals("")||vPrinter.getText().toString().trim().length()==0)){
    		showTips("保存失败");
    	}else{
    		Boolean b = false;
    		if (save())
    		{
    			b = true;
    			UserAuth.setPrinterReset(true);
    		}
    		showTips(b?"保存成功":"保存失败");
    		
    		Boolean result = false;
    		if (getArguments() != null && 
    				getArguments().containsKey(PARAMS_SETRESULT)) {
    			result = getArguments().getBoolean(PARAMS_SETRESULT);
    		}
    		if(result)
    		{
    			reslutFlag=true;
    		}
    		if (b){
    			performBack();
    		}
    		
    	}
    }
    
    
	/**
	 * Like OnFragmentSetResult, but for reqCode 1 the connection type is read from "name". Both
	 * cases require "name" to be present and non-empty.
	 */
	@Override
	public void setResults(Bundle bundle)
	{
		if (isDestroy) {
			return;
		}
		
		if (bundle != null && bundle.containsKey("reqCode")) {
			int reqCode = bundle.getInt("reqCode", -1);
			if(0==reqCode&&!"".equals(bundle.getString("name"))&&bundle.containsKey("name"))
			{
			     if (vPrinterConnType.getText().toString().equals(_DEFAULT_PRINTER_CONNECT_TYPE)){
			         vPrinter.setText(bundle.getString("name"));
			     } else{
					vAddress=bundle.getString("name");
					vPrinter.setText(bundle.getString("Bluename"));
			     }

				
				
			}else if(1==reqCode&&!"".equals(bundle.getString("name"))&&bundle.containsKey("name"))
			{
				vPrinterConnType.setText(bundle.getString("name"));
			}
		}
	}
}
