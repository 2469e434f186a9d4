/*
 * Hosts a two-pane screen: a left menu fragment for one module in R.id.main_LeftMenu, and the page
 * picked from it in R.id.main_RightMain. The module, the module it came from and a comma-separated
 * chain of parent modules arrive as intent extras. onCreate reads them, and a delayed handler
 * message builds the first menu; that menu's onLeftMenuFinish callback then wires its radio group
 * to checkedChangeListener. Each checked item either swaps the right page, opens another activity,
 * or rewrites this activity's intent and calls onNewIntentSet to swap the menu. Going back pops
 * the last module off the parent chain, or leaves for Index when the chain is empty.
 */
package veltatia.salewell.pages;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.Advertising;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.NewSavePrompt;
import veltatia.salewell.pages.lib.OnLeftMenuListener;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.Shift;

/**
 * Implements OnLeftMenuListener so a menu fragment can report that its view is built and fetch the
 * current menu, and OnNewIntentListener so a menu switch can be requested through onNewIntentSet.
 */
public class Main extends BasicActivity implements OnLeftMenuListener, Interface.OnNewIntentListener{
    public final static String TAG = "Main";
    public final static String CLASS_KEY = "veltatia.salewell.pages.Main.class_key";
    /**
     * MODULE_KEY picks the menu and MODULE_FROM_KEY is the module just left, used to choose the
     * slide direction. MODULE_PARENT_KEY is the comma-separated chain of module numbers that
     * goBack walks back through.
     */
    public final static String MODULE_KEY = "veltatia.salewell.pages.Main.module_key";
    public final static String MODULE_FROM_KEY = "veltatia.salewell.pages.Main.module_from_key";
    public final static String MODULE_PARENT_KEY = "veltatia.salewell.pages.Main.module_parent_key";
    /**
     * Module numbers matched in getMenuFragment; MODULE_DELIVERY has no case there, so it yields
     * no menu.
     */
    public final static int MODULE_PRODUCT = 1;
    public final static int MODULE_PURCHASE = 2;
    public final static int MODULE_SALES = 3;
    public final static int MODULE_INVENTORY = 4;
    public final static int MODULE_BARCODE = 5;
    public final static int MODULE_REPORT = 6;
    public final static int MODULE_CHAIN = 7;
    public final static int MODULE_DELIVERY = 8;
    public final static int MODULE_SETTING = 9;
    public final static int MODULE_SHOPDETAIL = 10;//店铺管理
    public final static int MODULE_SHOPREPORT = 11;//总店报表
    public final static int MODULE_MEMBER = 12;//会员管理
    public final static int MODULE_MEMBER_REPORT = 13;//会员报表
    
    /**
     * The current module, the module navigated from (0 when none) and the parent chain, such as
     * "9,12" (null at top level); getModule refreshes all three from the intent.
     */
    public int mModule = MODULE_PRODUCT;
    public int mFromModule = 0;
    public String mParentModule = null;
    
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    private final static int _RESULT_TUIHUAN = 100;
    private final static int _RESULT_NOTICES = 101;
    private final int _RESULT_DANGBAN = 102;//用户请求当班
    
    /**
     * Message ids and delays for the mDelay handler built in initDelay.
     */
    private final static int DELAYRUN_WHAT_INITMENU = 1;
    private final static int DELAYRUN_WHAT_DANGBAN = 2;
    private final static int DELAYRUN_TIME_INITMENU = 500;
    private final static int DELAYRUN_TIME_DEFAULT = 500;
    
    private RelativeLayout vMenuProgress;
    private Button vBack;
    private TextView vAd,vAdTips;
    private RadioGroup vMenuRadioGroup;
    /**
     * Static, so every Main instance shares the last menu fragment built by initLeftMenu or
     * replaceMenuFragment; getLeftMenu returns it, and onActivityResult asks it to re-check an
     * item.
     */
    private static OnLeftMenuListener.setMenuOnInterface mLeftMenu;
    /**
     * Set by setFrgmentDestroyTrigger; while it reports its page as not destroyed, menu switches
     * go through it and Back goes through a prompt.
     */
    private Interface.OnFrgmentDestroyTrigger mDestroyTrigger;
    
    private NewSavePrompt mNewSavePrompt;
    
    @SuppressLint("HandlerLeak")
    private void initDelay(){
        mDelay = new Handler(){
            public void handleMessage(Message msg) {
                // A message arriving once isDestroy is set does nothing.
                if(isDestroy) return;
                switch (msg.what) {
                    case DELAYRUN_WHAT_INITMENU:
                        hideMenuProgress();
                        // Builds the first menu from the fields getModule filled in onCreate.
                        initLeftMenu(mFromModule,mModule,mParentModule);
                        break;
                    case DELAYRUN_WHAT_DANGBAN:
                        // Queued each time the sales menu is built; the shift window opens only
                        // when the shift state is not already VALUE_VALID_ON.
                        if(UserAuth.getShiftState() != Shift.VALUE_VALID_ON){
                            onShift();
                        }
                        break;
                }
            };
        };
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        isDestroy = false;
        // getModule runs before the init-menu message is queued, because the handler builds the
        // menu from mModule, mFromModule and mParentModule.
        getModule();
        setCanBack(false);
        initDelay();
        initView();
        // The progress overlay is hidden again only by the DELAYRUN_WHAT_INITMENU branch of the
        // handler from initDelay.
        showMenuProgress();
        setInitMenuDelayMessage();
    }
    
    /**
     * Each field is overwritten only when its key is present, so a missing key keeps the earlier
     * value. A parent key present with a null value sets mParentModule to null, which is how
     * goParentMenu clears the chain.
     */
    private void getModule(){
        if(getIntent().hasExtra(MODULE_KEY)){
            mModule = getIntent().getIntExtra(MODULE_KEY, mModule);
        }
        if(getIntent().hasExtra(MODULE_FROM_KEY)){
            mFromModule = getIntent().getIntExtra(MODULE_FROM_KEY, mFromModule);
        }
        if(getIntent().hasExtra(MODULE_PARENT_KEY)){
            mParentModule = getIntent().getStringExtra(MODULE_PARENT_KEY);
        }
    }
    
    private void initView(){
        vMenuProgress = (RelativeLayout) findViewById(R.id.main_menuProgress);
        vBack = (Button) findViewById(R.id.main_back);
        vAd = (TextView) findViewById(R.id.main_ad);
        vAdTips = (TextView) findViewById(R.id.main_ad_tips);
        vBack.setOnClickListener(new Clicks());
        vAd.setOnClickListener(new Clicks());
    }
    
    private void setInitMenuDelayMessage(){
        setDelayMessage(DELAYRUN_WHAT_INITMENU, DELAYRUN_TIME_INITMENU);
    }
    
    private class Clicks implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(isDestroy) return;
            removeLoading();
            closeShoftInputMode();
            switch (v.getId()) {
                case R.id.main_back:
                    // Back may be held by a confirmation prompt instead; see isCanBackToIndex.
                    if(isCanBackToIndex()){
                        goBack();
                    }
                    break;
                case R.id.main_ad:
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(), Advertising.class);
                    // REORDER_TO_FRONT brings an existing Advertising activity forward rather than
                    // stacking a new one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    overridePendingTransition(R.anim.goin_right, 0);
                    break;
            }
        }
        
    }
    
    private void showMenuProgress(){
        vMenuProgress.setVisibility(View.VISIBLE);
    }
    
    private void hideMenuProgress(){
        vMenuProgress.setVisibility(View.GONE);
    }
    
    private void showAD(Boolean show){
        int vis = show ? View.VISIBLE : View.GONE;
        vAd.setVisibility(vis);
        vAdTips.setVisibility(vis);
    }
    
    /**
     * With a parent chain, the back button shows the parent title and a smaller left padding (28
     * rather than 45, passed through getPixels).
     */
    private void setBackText(){
        if(mParentModule == null){
            vBack.setText(getResources().getString(R.string.LeftMenu_title));
            vBack.setPadding(getPixels(45), 0, 0, 0);
        }else{
            vBack.setText(getResources().getString(R.string.LeftMenu_parent_title));
            vBack.setPadding(getPixels(28), 0, 0, 0);
        }
    }
    
    /**
     * Adds, rather than replaces, the first menu fragment; later menus go through
     * replaceMenuFragment.
     */
    private void setLeftMenuDefaultFragment(Fragment clazz){
        if(isDestroy || clazz == null) return;
        
        try{
            FragmentTransaction mFt = getFragmentManager().beginTransaction();
            mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            mFt.add(R.id.main_LeftMenu, clazz, "main_LeftMenu");
            if (!mFt.isEmpty()) {
                // This runs from a delayed message, which may land after the activity's state is
                // saved; commitAllowingStateLoss lets the add go through then instead of throwing.
                mFt.commitAllowingStateLoss();
                setBackText();
            }
        }catch(IllegalStateException e){
            // Any IllegalStateException from the transaction is printed and swallowed, so the
            // caller continues.
            System.out.println("setLeftMenuDefaultFragment->IllegalStateException "+e.getMessage());
        }
        
        
    
    }
    
    /**
     * Swaps the left menu for a module switch, with the slide direction chosen from the from
     * module and the parent chain.
     */
    private void replaceMenuFragment(int from,int module,String parent){
        Fragment fragment = getMenuFragment(from,module,parent);
        
        if(isDestroy || fragment == null) return;
        
        FragmentTransaction mFt = getFragmentManager().beginTransaction();
        // The chain is wrapped in commas so only a whole module number matches. Going down from 12
        // with parent "12", ",12," contains ",12,", so the menu slides in from the right. Going
        // back with from 13 and parent null, ",null," lacks ",13,", so it slides in from the left.
        // from 0 slides in from the right.
        if(from > 0 && ("," + parent + ",").indexOf("," + from + ",") == -1){
            mFt.setCustomAnimations(R.animator.slide_in_left_menu,R.animator.slide_out_right_menu);
        }else{
            mFt.setCustomAnimations(R.animator.slide_in_right_menu,R.animator.slide_out_left_menu);
        }
        mFt.replace(R.id.main_LeftMenu, fragment, "main_LeftMenu");
        // Plain commit, unlike the first add, throws if the activity's state is already saved.
        mFt.commit();
        setBackText();
        // The new menu's radio group is hooked up later, when it calls onLeftMenuFinish.
        mLeftMenu= (OnLeftMenuListener.setMenuOnInterface) fragment;
    }
    
    /**
     * Maps a module number to a new menu fragment and passes the parent chain in its arguments
     * under MODULE_PARENT_KEY; an unknown number gives null. Some cases act every time they are
     * built: sales, report and chain hide the ad, and sales also queues the shift check.
     */
    private Fragment getMenuFragment(int from,int module,String parent){
        Fragment fragment = null;
        switch (module) {
            case MODULE_PRODUCT:
                fragment = new LeftMenuProduct();
                break;
            case MODULE_PURCHASE:
                fragment = new LeftMenuPurchase();
                break;
            case MODULE_SALES:
                showAD(false);
                fragment = new LeftMenuSales();
                // Queues DELAYRUN_WHAT_DANGBAN; its handler opens the shift window if no shift is
                // on.
                setDelayMessage(DELAYRUN_WHAT_DANGBAN, DELAYRUN_TIME_DEFAULT);
                break;
            case MODULE_INVENTORY:
                fragment = new LeftMenuReserve();
                break;
            case MODULE_BARCODE:
                fragment = new LeftMenuBarcode();
                break;
            case MODULE_REPORT:
                showAD(false);
                fragment = new LeftMenuReport();
                break;
            case MODULE_CHAIN:
                showAD(false);
                fragment = new LeftMenuChain();
                break;
            case MODULE_SETTING:
                fragment = new LeftMenuSetting();
                break;
            case MODULE_SHOPDETAIL:
                fragment = new LeftMenuShopDetail();
                break;
            case MODULE_SHOPREPORT:
                fragment = new LeftMenuShopReport();
                break;
            case MODULE_MEMBER:
                fragment = new LeftMenuMenbershipManagement();
                break;
            case MODULE_MEMBER_REPORT:
                fragment = new LeftMenuMemberReport();
                break;
            default:
                break;
        }
        Bundle bundel = new Bundle();
        if(fragment != null){
            bundel.putString(MODULE_PARENT_KEY, parent);
            fragment.setArguments(bundel);
        }
         
        return fragment;
    }
    
    /**
     * An unknown module leaves the left pane empty and mLeftMenu unchanged.
     */
    private void initLeftMenu(int from,int module,String parent){
        if(isDestroy) return;
        Fragment fragment = getMenuFragment(from,module, parent);
        if(fragment != null){
            setLeftMenuDefaultFragment(fragment);
            mLeftMenu = (OnLeftMenuListener.setMenuOnInterface) fragment;
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new extras, which getModule and onNewIntentSet
        // read.
        setIntent(intent);
        // Only a TitleBar in the title slot is told about the new intent.
        if(getFragmentManager().findFragmentById(R.id.main_titlebar) instanceof TitleBar){
            ((TitleBar) getFragmentManager().findFragmentById(R.id.main_titlebar)).onNewIntent();
        }
        onNewIntentSet();
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume: a valid login whose local database is gone is logged out.
        if(UserAuth.validLogin() && !DatabaseHelper.dbExists()){
            UserAuth.loginOut(this);
        }
    }
    
    /**
     * Leaves the module screens for Index and finishes this activity.
     */
    private void goIndex(){
        startActivity(new Intent(this,Index.class));
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    
    /**
     * Pops the last module off mParentModule and writes it into the intent as the module to show,
     * with the current module as from. Example: "9,12" gives module 12 and parent "9"; "12" gives
     * module 12 and parent null. Callers check first that the chain is non-empty, as goBack does.
     */
    private void goParentMenu(){
        String module = "";
        int lastIndex = (mParentModule+"").lastIndexOf(",");
        
        if(lastIndex == -1){
            module = mParentModule;
        }else{
            module = mParentModule.substring(lastIndex + 1, mParentModule.length());
        }
        
        String parentModule;
        if(mParentModule.indexOf(",") != -1){
            parentModule = mParentModule.replace("," + module, "");
        }else{
            parentModule = "";
        }
        
        Intent intent = getIntent();
        intent.putExtra(MODULE_KEY,(Serializable) (module != null && !module.equals("") ? Integer.valueOf(module) : ""));
        intent.putExtra(MODULE_FROM_KEY, mModule);
        // An empty parent is stored as null, so getModule sets mParentModule to null and the next
        // goBack leads to Index.
        intent.putExtra(MODULE_PARENT_KEY, (parentModule != null && parentModule.equals("") ? null : parentModule));
        setIntent(intent);
    }
    
    /**
     * Returns true when Back may go ahead now. When the right page is an unfinished Sales or
     * Purchase page, it shows a prompt whose confirm button calls goBack, and returns false.
     */
    private Boolean isCanBackToIndex(){
        String mesg = null;
        Fragment oldFragment = getFragmentManager().findFragmentByTag("main_RightMain");
        if (oldFragment !=null && oldFragment instanceof Sales && mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy()) {
            mesg = getResources().getString(R.string.sales_takeorder_nosale);
        }
        if(oldFragment !=null && oldFragment instanceof Purchase && mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy()){
            mesg = "您还未完成采购，请确认是否要离开采购页面？";
        }
        
        Boolean b = true;
        if(mesg !=null){
            mPrompt = new Prompt(this,vBack).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            }).setCloseButton(getResources().getString(R.string.close), null).setText(mesg).show();
            b = false;
        }
        return b;
    }
    
    /**
     * Opens the Shifts page inside WindowActivity with type VALUE_TYPE_ON; the answer returns to
     * onActivityResult under _RESULT_DANGBAN.
     */
    private void onShift(){
        Bundle args = new Bundle();
        args.putInt("veltatia.salewell.pages.Shifts.PARAMS_TYPE", Shift.VALUE_TYPE_ON);
        Intent intent = new Intent(this, WindowActivity.class);
        intent.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "Shifts");
        intent.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(intent, _RESULT_DANGBAN);
        overridePendingTransition(R.anim.goin_right, 0);
    }
    
    /**
     * With a parent chain, the parent module is written into the intent and the menu is rebuilt in
     * place; without one, the activity leaves for Index.
     */
    private void goBack(){
        if(mParentModule != null && !mParentModule.equals("")){
            goParentMenu();
            onNewIntentSet();
        }else{
            goIndex();
        }
    
    }
    
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        Bundle args;
        if(isDestroy) return;
        
        // Cancelled results are ignored for every request code.
        if(resCode != RESULT_CANCELED){
            if(reqCode == _RESULT_TUIHUAN){
                Bundle LoginInfo = UserAuth.getLoginInfo();
                if (LoginInfo.getInt(Commission.MODULE_ID_SALES + "") == 16) {
                    goIndex();
                }else{
                    // The radio group's tag holds the id of the last item whose page was placed.
                    // Opening Returns leaves the tag unchanged, so that id goes back to the menu's
                    // setMenuOn. With no menu or no tag, it goes to Index.
                    int oldId = -1;
                    if(vMenuRadioGroup.getTag() != null) oldId = (Integer) vMenuRadioGroup.getTag();
                    if(mLeftMenu != null && oldId > 0){
                        mLeftMenu.setMenuOn(oldId);
                    }else{
                        goIndex();
                    }
                }
                
            }else if(reqCode == _RESULT_NOTICES){
                int oldId = -1;
                if(vMenuRadioGroup.getTag() != null) oldId = (Integer) vMenuRadioGroup.getTag();
                if(mLeftMenu != null && oldId > 0){
                    mLeftMenu.setMenuOn(oldId);
                }
                Boolean result = false;
                // A missing result extra counts as false, so NewSavePrompt is shown only when the
                // result is set to true.
                if(data.hasExtra("result")) result = data.getBooleanExtra("result", false);
                if(result){
                    mNewSavePrompt = new NewSavePrompt(this, vMenuRadioGroup).setSureButton(getResources().getString(R.string.confirm), null)
                        .setText(getResources().getString(R.string.newSavePrompt_mesg))
                        .show();
                }
            }else if(reqCode == _RESULT_DANGBAN){
                // A missing bundle extra becomes an empty bundle, so none of the checks below
                // match and nothing happens.
                if (data.hasExtra("bundle")) {
                    args = data.getBundleExtra("bundle");
                } else {
                    args = new Bundle();
                }
                if (args.containsKey("veltatia.salewell.pages.Shifts.PARAMS_TYPE") && args.getInt("veltatia.salewell.pages.Shifts.PARAMS_TYPE") == Shift.VALUE_VALID_ON) {
                    // A false PARAMS_RESULT sends the user to Index; a true one shows the title
                    // bar's take-over button when the layout has it.
                    if(args.containsKey("veltatia.salewell.pages.Shifts.PARAMS_RESULT") && !args.getBoolean("veltatia.salewell.pages.Shifts.PARAMS_RESULT",false)){
                        goIndex();
                    }else if(args.containsKey("veltatia.salewell.pages.Shifts.PARAMS_RESULT") && args.getBoolean("veltatia.salewell.pages.Shifts.PARAMS_RESULT",false)){
                        Button vTakeOver = (Button) findViewById(R.id.TitleBar_tackover);
                        if(vTakeOver != null) vTakeOver.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }
    
    private void destroy_2() {
        isDestroy = false;
        if(mNewSavePrompt != null){
            mNewSavePrompt.dismiss();
        }
    }
    
    @Override
    protected void onDestroy() {
        destroy_2();
        super.onDestroy();
        
        System.gc();
    }
    
    /**
     * Handles every selection in the left menu's radio group. Depending on the item, it places a
     * right page, opens an activity, or switches the menu module.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if(!isDestroy){
                int oldId = -1;
                if(vMenuRadioGroup.getTag() != null){
                    oldId = (Integer) vMenuRadioGroup.getTag();
                }
                // Choosing the item whose id is already in the tag does nothing.
                if(oldId != checkedId){
                    Fragment oldFragment = getFragmentManager().findFragmentByTag("main_RightMain");
                    // While a Sales, Purchase or barcode page is still unfinished, the switch goes to
                    // that fragment's trigger with the old and new ids instead of replacing it.
                    // The trigger decides whether to leave.
                    if (oldFragment !=null && oldFragment instanceof Sales && mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy()) {
                        mDestroyTrigger.OnFrgmentDestroy(mLeftMenu,oldId,checkedId);
                    }else if(oldFragment !=null && (oldFragment instanceof Purchase || oldFragment instanceof BarcodePropertySetting || oldFragment instanceof BarcodeGenerate) && mDestroyTrigger != null && !mDestroyTrigger.isFrgmentDestroy()){
                        mDestroyTrigger.OnFrgmentDestroy(mLeftMenu,oldId,checkedId);
                    }else{
                        Fragment frm = null;
                        switch (checkedId) {
                            case R.id.LeftMenu_custom_barcode:
                                frm = new BarcodePropertySetting();//自定义条码
                                break;
                            case R.id.LeftMenu_generate_barcode:
                                frm = new BarcodeGenerate();//生成条码
                                break;
                            case R.id.LeftMenu_print_baecode:
                                frm = new BarcodePrint();//打印条码
                                break;
                            case R.id.LeftMenu_shops:
                                frm = new Shops();//店铺列表
                                // Static fields on StaffNew1 and Staff carry the staff mode and
                                // store selection to the pages opened here; they keep their values
                                // until another case sets them.
                                StaffNew1.currentMode = StaffNew1.MODE_CHAIN_SPECIFIC;//店铺员工
                                break;
                            case R.id.LeftMenu_newshop:
                                frm = new ShopsNew();//新增修改店铺
                                break;
                            case R.id.LeftMenu_chainstaff:
                                frm = new Staff();//总店员工
                                // Clears StaffNew1's store selection and seeds Staff's selected
                                // shop from the logged-in store.
                                StaffNew1.currentMode = StaffNew1.MODE_CHAIN_STAFF_MANAGER;//总店员工
                                StaffNew1.hasStore = false;
                                StaffNew1.storeId  = 0;
                                StaffNew1.storeName = null;
                                Staff.SELECT_SHOP_NAEM = UserAuth.getLoginInfo().getString("storename");
                                Staff.SELECT_SHOP_ID = UserAuth.getLoginInfo().getInt("storeid");
                                break;
                            case R.id.LeftMenu_picking:
                                frm = new Picking();//拣货
                                break;
                            case R.id.LeftMenu_transfer:
                                frm = new Transfer();
                                break;
                            case R.id.LeftMenu_transferDelivery:
                                frm = new TransferDelivery();
                                break;
                            case R.id.LeftMenu_reserve:
                                frm = new RestoreList();
                                break;
                            case R.id.LeftMenu_member_recharge:
                                frm = new MemberRecharge();//会员充值
                                break;
                            case R.id.LeftMenu_member_consumption:
                                frm = new MemberConsumption();//会员消费
                                break;
                            case R.id.LeftMenu_member_statistics:
                                frm = new MemberCount();//会员统计
                                break;
                            case R.id.LeftMenu_member:
                            case R.id.LeftMenu_membership_management:
                                frm = new MemberManager();//会员管理
                                break;
                            case R.id.LeftMenu_menbership_type:
                                frm = new MemberType();//会员类别
                                break;
                            case R.id.LeftMenu_menbership_report:
                            {
                                // Places no page: the menu switches to the member report module
                                // with the current module as its only parent, and frm stays null,
                                // so the tag is unchanged.
                                Intent intent = getIntent();
                                intent.putExtra(MODULE_KEY, MODULE_MEMBER_REPORT);
                                intent.putExtra(MODULE_FROM_KEY, mModule);
                                intent.putExtra(MODULE_PARENT_KEY, mModule + "");
                                setIntent(intent);
                                onNewIntentSet();
                                break;
                            }
                            case R.id.LeftMenu_productlist:
                                frm = new ProductList();
                                // ProductList gets all of this activity's intent extras as its
                                // arguments.
                                if(getIntent().getExtras() != null){
                                    frm.setArguments(getIntent().getExtras());
                                }
                                break;
                            case R.id.LeftMenu_productcategory:
                                frm = new NewMaterial();//分类
                                break;
                            case R.id.LeftMenu_purchase:
                                frm = new Purchase();
                                break;
                            case R.id.LeftMenu_supplier:
                                frm = new Supplier();
                                break;
                            case R.id.LeftMenu_salesdata:
                                frm = new ReportTotalSale();
                                break;
                            case R.id.LeftMenu_TotalProduct:
                                frm = new ReportTotalProduct();
                                break;
                            case R.id.LeftMenu_TotalAllot:
                                frm = new ReportTotalAllot();
                                break;
                            case R.id.LeftMenu_TotalAdvanceSale:
                                frm = new ReportTotalAdvanceSale();
                                break;
                            case R.id.LeftMenu_returneddata:
                                frm = new ReportReturnData();
                                break;
                            case R.id.LeftMenu_TotalBatch:
                                frm = new ReportTotalBatch();
                                break;
                            case R.id.LeftMenu_TotalPrepare:
                                frm = new ReportTotalPrepare();
                                break;
                            case R.id.LeftMenu_TotalExchange:
                                frm = new ReportTotalExchange();
                                break;
                            case R.id.LeftMenu_inventory:
                                frm = new ReserveInventory();
                                break;
                            case R.id.LeftMenu_adjust:
                                frm = new ReserveAdjustList();
                                break;
                            case R.id.LeftMenu_sales:
                                // Hands over to SaleCenter and finishes this activity.
                                Intent mintent = new Intent(Main.this, SaleCenter.class);
                                startActivity(mintent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                Main.this.finish();
                                break;
                            case R.id.LeftMenu_salesOrder:
                                frm = new SalesBill();
                                break;
                            case R.id.LeftMenu_shift://交班记录
                                startActivity(new Intent(Main.this, ShiftManager.class));
                                overridePendingTransition(R.anim.goin_right, 0);
                                break;
                            case R.id.LeftMenu_returns:
                            {
                                // A sellOrder extra on this activity's intent is passed to Returns
                                // as PARAMS_ORDERID, and left out when empty; the result returns
                                // under _RESULT_TUIHUAN.
                                String sellOrder = "";
                                Intent intent = getIntent();
                                if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("sellOrder")){
                                    sellOrder = intent.getStringExtra("sellOrder");
                                    logE(Main.TAG, "LeftMenu_returns" + intent.getStringExtra("sellOrder"));
                                }
                                Intent intent1 = new Intent(getApplicationContext(), WindowActivity.class);
                                Bundle args = new Bundle();
                                intent1.putExtra("veltatia.salewell.pages.WindowActivity.CLASS_KEY", "Returns");
                                intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                if(!sellOrder.equals("")){
                                    args.putString("veltatia.salewell.pages.Returns.PARAMS_ORDERID", sellOrder);
                                }
                                intent1.putExtra("veltatia.salewell.pages.WindowActivity.PARAMETER", args);
                                startActivityForResult(intent1,_RESULT_TUIHUAN);
                                overridePendingTransition(R.anim.goin_right, 0);
                                break;
                            }
                            case R.id.LeftMenu_baseinfo:
                                frm = new BasicInfoStore();
                                break;
                            case R.id.LeftMenu_systemsetting:
                                frm = new SysSetting();
                                break;
                            case R.id.LeftMenu_aboutus:
                                frm = new AboutUs();
                                break;
                            case R.id.LeftMenu_shopstaff:
                                frm = new Staff();
                                break;
                            case R.id.LeftMenu_shopreserve:
                                frm = new Reserve();
                                break;
                            case R.id.LeftMenu_shopreport:
                            //总店管理 -展开
                            {
                                // Appends the current module to the parent chain and switches the
                                // menu to the shop report module, so Back returns here. Example:
                                // parent "9" and module 10 become parent "9,10".
                                Intent intent = getIntent();
                                intent.putExtra(MODULE_KEY, MODULE_SHOPREPORT);
                                intent.putExtra(MODULE_FROM_KEY, mModule);
                                intent.putExtra(MODULE_PARENT_KEY, mParentModule + "," + mModule);
                                setIntent(intent);
                                onNewIntentSet();
                                break;
                            }
                            case R.id.LeftMenu_shopsalesdata:
                                frm = new ChainReportSaleData();
                                break;
                            case R.id.LeftMenu_shopTotalProduct:
                                frm = new ChainReportTotalProduct();
                                break;
                            case R.id.LeftMenu_shopTotalAllot:
                                frm = new ChainReportTotalAllot();
                                break;
                            case R.id.LeftMenu_shopTotalAdvanceSale:
                                frm = new ChainReportTotalAdvanceSale();
                                break;
                            case R.id.LeftMenu_shopreturneddata:
                                frm = new ChainReportReturnData();
                                break;
                            case R.id.LeftMenu_shopTotalBatch:
                                frm = new ChainReportTotalBatch();
                                break;
                            case R.id.LeftMenu_shopTotalPrepare:
                                frm = new ChainReportTotalPrepare();
                                break;
                            case R.id.LeftMenu_shopTotalExchange:
                                frm = new ChainReportTotalExchange();
                                break;
                        }
                        // Only cases that built a page get here; the tag records checkedId before
                        // the transaction.
                        if(frm !=null){
                            closeShoftInputMode();
                            vMenuRadioGroup.setTag(checkedId);
                            FragmentTransaction mFt = getFragmentManager().beginTransaction();
                            mFt.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                            // The old page's views leave first: the new page is built before the old one is taken
                            // down, and pages look their views up through the activity, where ids repeat.
                            ((ViewGroup) findViewById(R.id.main_RightMain)).removeAllViews();
                            // The tag main_RightMain is how isCanBackToIndex and the
                            // unfinished-page guard find the current page.
                            mFt.replace(R.id.main_RightMain,frm,"main_RightMain");
                            mFt.commit();
                        }
                    }
                }
            }
            
        }
    };

    @Override
    public void onLeftMenuFinish() {
        if(isDestroy) return;
        // The radio group belongs to the menu fragment's layout and exists only once that fragment
        // has built its view. It is looked up in the menu now in the container, since a replaced
        // menu's view is still there. The listener is skipped when the view is not found.
        vMenuRadioGroup = (RadioGroup) getFragmentManager().findFragmentById(R.id.main_LeftMenu).getView().findViewById(R.id.LeftMenu_radiogroup);
        if(vMenuRadioGroup != null) 
            vMenuRadioGroup.setOnCheckedChangeListener(checkedChangeListener);
    }

    /**
     * Left empty; selection changes are handled by checkedChangeListener.
     */
    @Override
    public void onLeftMenuCheckedChange() {
        
    }

    @Override
    public OnLeftMenuListener.setMenuOnInterface getLeftMenu() {
        return mLeftMenu;
    }
    
    /**
     * The trigger is kept until the next call, and its isFrgmentDestroy decides whether the switch
     * and Back guards still apply.
     */
    public void setFrgmentDestroyTrigger(Interface.OnFrgmentDestroyTrigger trigger){
        mDestroyTrigger = trigger;
    }

    @Override
    public void onNewIntentSet() {
        if(getIntent().hasExtra(Main.MODULE_KEY)){
            getModule();
            replaceMenuFragment(mFromModule,mModule, mParentModule);
        }
    }
}
