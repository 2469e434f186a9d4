/*
 * Shows the top-level product categories kept in a local SQLite database and lets the user add
 * one, create a default category when none exist, delete one with all its descendants, or open a
 * category's child level. On start, a delayed Handler message launches an AsyncTask that queries
 * the top-level rows. The task runs every database step (query, duplicate check, insert, delete)
 * off the UI thread. Its onPostExecute publishes the rows into mCategory, updates the buttons and
 * the ListView adapter, and re-runs the query after each successful change. isDestroy, set when
 * the view is torn down, stops the handler, clicks, task and adapter from touching the UI, and
 * Main asks isFrgmentDestroy whether the user may leave.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.ValidData;
import veltatia.salewell.pages.lib.Interface;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.OnLeftMenuListener;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductDetail;
import veltatia.salewell.pages.sql.ProductType;

public class ProductCategory extends Fragment implements Interface.OnFrgmentDestroyTrigger {

    /**
     * pt_id of the default category; products whose category is deleted, or all products when the
     * default category is created, get this value as pd_prodtype.
     */
    public final static int ID_DEFAULT = 1;
    /**
     * Level numbers passed to goinCategory; they choose the fragment class and, by comparing from
     * and to, the slide direction.
     */
    public final static int VALUE_LEVEL = 0;
    public final static int VALUE_LEVEL_TWO = 1;
    public final static int VALUE_LEVEL_THREE = 2;
    /**
     * Bundle keys under which goinCategory stores the ids, target level and names for the opened
     * fragment.
     */
    public final static String ARGS_ID = "veltatia.salewell.pages.ProductCategory.args_id";
    public final static String ARGS_LEVEL = "veltatia.salewell.pages.ProductCategory.args_level";
    public final static String ARGS_NAME = "veltatia.salewell.pages.ProductCategory.args_name";


    /**
     * Task keys, passed as the first execute parameter and echoed back as "what" in the result
     * Bundle so onPostExecute knows which branch ran.
     */
    private final static int ASYNCTASK_KEY_CATEGORY = 0;
    private final static int ASYNCTASK_KEY_PASS = 1;
    private final static int ASYNCTASK_KEY_NEW = 2;
    private final static int ASYNCTASK_KEY_DELETE = 3;
    /**
     * Message code and delay in milliseconds (100) before the first category query is started.
     */
    private final static int DELAYRUN_WHAT_CATEGORY = 0;
    private final static int DELAYRUN_TIME_DEFAULT = 100;

    /**
     * Both containers are hidden in initView.
     */
    private LinearLayout vCategoryOne;
    private LinearLayout vCategoryTwo;

    private EditText vCategory;
    private Button vExample;
    private Button vNew;
    private Button vPass;
    private ListView vList;

    /**
     * Popup currently shown by showAskWindow, or null, so it can be dismissed before a new one
     * replaces it.
     */
    private PopupWindow mAskWindow = null;
    private ListAdapter mAdater;

    /**
     * Parent id used for inserts and name lookups; it stays 0 here, so this screen works on
     * top-level rows.
     */
    private int mParentid = 0;
    /**
     * Rows the adapter reads; replaced by mQueryResult in onPostExecute and set to null in destroy
     * when it holds rows.
     */
    private List<ContentValues> mCategory = new ArrayList<ContentValues>();
    /**
     * Written by queryCategory on the worker thread and only copied to mCategory on the UI thread.
     */
    private List<ContentValues> mQueryResult = null;

    /**
     * Becomes true once a query result has been applied; together with an empty list it makes
     * isFrgmentDestroy refuse leaving.
     */
    private Boolean isQueryCategory = false;
    /**
     * Set after the default category is created, so the next query result switches the left menu
     * to the product list.
     */
    private Boolean isGoProductList = false;
    private Boolean isDestroy = false;

    private Loading mLoading = null;
    private Prompt mPrompt;
    private LSToast mToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.product_category, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Both flags are reset here, so a view created again after destroy() starts with a fresh
        // state.
        isDestroy = false;
        isQueryCategory = false;

        initView();
        showProgress();
        // The query is posted through mDelay with a 100 ms delay instead of being started
        // directly.
        setQueryCategoryDelayMessage();

        // Registering lets Main call OnFrgmentDestroy and isFrgmentDestroy on this fragment.
        if(getActivity() instanceof Main){
            ((Main)getActivity()).setFrgmentDestroyTrigger(this);
        }
    }

    /**
     * 初始化页面控件
     */
    private void initView() {
        // Views are looked up through the activity rather than the fragment's own view, so these
        // ids must resolve in the activity's window.
        vCategoryOne = (LinearLayout)getActivity().findViewById(R.id.productCategory_one);
        vCategoryTwo = (LinearLayout)getActivity().findViewById(R.id.productCategory_two);

        vCategory = (EditText)getActivity().findViewById(R.id.productCategory_name);
        vExample = (Button)getActivity().findViewById(R.id.productAdd_example);
        vNew = (Button)getActivity().findViewById(R.id.productCategory_new);
        vPass = (Button)getActivity().findViewById(R.id.productCategory_pass);
        vList = (ListView)getActivity().findViewById(R.id.productCategory_list);

        vCategoryOne.setVisibility(View.GONE);
        vCategoryTwo.setVisibility(View.GONE);

        // Only the example button gets a listener here; vNew and vPass get theirs in onPostExecute
        // after the first query, so nothing can be added before the list is loaded.
        vExample.setOnClickListener(new Clicks());
    }

    /**
     * The popup layout has two text children: isExample shows the first and hides the second,
     * otherwise the reverse.
     */
    private void showAskWindow(Boolean isExample){
        if(isDestroy) {
            return;
        }
        // Any popup already shown is dismissed first, so at most one exists.
        hideAskWindow();

        LinearLayout mSpinner = (LinearLayout)LayoutInflater.
                from(getActivity()).inflate(R.layout.productadd_example,null);
        mAskWindow = new PopupWindow(mSpinner,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                true);
        mAskWindow.setAnimationStyle(R.style.PopupAnimation);
        mAskWindow.setBackgroundDrawable(new ColorDrawable(0));
        mAskWindow.setOutsideTouchable(true);
        mAskWindow.setClippingEnabled(true);
        mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
        mAskWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        int offsetX = 0;
        if(!isExample){
            TextView child = (TextView)mSpinner.getChildAt(0);
            child.setVisibility(View.GONE);

            child = (TextView)mSpinner.getChildAt(1);
            child.setVisibility(View.VISIBLE);
        }else{
            // A numeric tag on vExample shifts the popup left; for example, tag "40" gives offsetX
            // -40.
            if (vExample.getTag() != null){
                offsetX -= Integer.valueOf("" + vExample.getTag());
            }
            TextView child = (TextView)mSpinner.getChildAt(0);
            child.setVisibility(View.VISIBLE);

            child = (TextView)mSpinner.getChildAt(1);
            child.setVisibility(View.GONE);
        }
        mAskWindow.showAsDropDown(vExample,offsetX,0);
    }

    private void hideAskWindow(){
        if(mAskWindow != null){
            mAskWindow.dismiss();
            mAskWindow = null;
        }
    }

    private void removeDelayMessage(int what){
        // A no-op while mDelay is null.
        if(mDelay != null && mDelay.hasMessages(what)){
            mDelay.removeMessages(what);
        }
    }

    //延时处理
    private void setDelayMessage(int what,int time){
        // Removing first keeps at most one pending message per code, so a repeated call restarts
        // the delay instead of queueing a second query.
        if(mDelay != null){
            removeDelayMessage(what);
            mDelay.sendEmptyMessageDelayed(what, time);
        }
    }
    //查询分组
    private void setQueryCategoryDelayMessage(){
        setDelayMessage(DELAYRUN_WHAT_CATEGORY,DELAYRUN_TIME_DEFAULT);
    }

    //显示进度条
    private void showProgress(){}
    //影藏进度条
    private void hideProgress(){}

    /**
     * Each database step opens its own helper and closes it with dbDestory, so no connection is
     * held between tasks.
     */
    private DatabaseHelper getDh(){
        return new DatabaseHelper(getActivity());
    }
    /**
     * Closes the database handle and then the helper; nothing may use dh.getDb() after this.
     */
    private void dbDestory(DatabaseHelper dh){
        dh.getDb().close();
        dh.close();
    }
    //显示消息
    private void showTips(String mesg){
        // The reference is kept so destroy() can cancel the message.
        mToast = new LSToast(getActivity(), mesg, 0);
    }

    //移除Loading
    private void removeLoading(){
        if(mLoading != null && mLoading instanceof Loading){
            mLoading.dismiss();
            mLoading = null;
        }
    }

    private String getCategoryName(){
        // Trimmed, so input made only of spaces counts as empty in the click check.
        return vCategory.getText().toString().trim();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    //设置列表适配器
    private void setListAdapter(){
        // The adapter is created once and attached only when not already set, so refreshes reuse
        // it.
        if(mAdater == null) {
            mAdater = new ListAdapter(getActivity());
        }
        if(vList.getAdapter() != mAdater) {
            vList.setAdapter(mAdater);
        }
    }
    //刷新信息
    private void notifyProductChange(){

        if(isDestroy) {
            return;
        }
        setListAdapter();
        mAdater.notifyDataSetChanged();  
    }

    //查询分组
    private void queryCategory(){

        DatabaseHelper dh = getDh();
        // Runs on the AsyncTask thread and keeps the result aside. The list the adapter reads is
        // replaced later, in onPostExecute, just before the adapter is notified.
        mQueryResult = ProductType.querySuperLevel(dh.getDb());
        dbDestory(dh);
    }

    /**
     * Checks the text typed in vCategory.
     */
    private Boolean validCategory(){
        return validCategory(getCategoryName());
    }
    /**
     * Returns true when a row with this name already exists under mParentid; callers treat true as
     * a duplicate and report code -1.
     */
    private Boolean validCategory(String category){

        DatabaseHelper dh = getDh();
        List<ContentValues> categorys = ProductType.queryByName(dh.getDb(),
                category, mParentid, 0);

        dbDestory(dh);

        return categorys != null && categorys.size()>0?true:false;
    }

    private Boolean insertCategory(){
        return insertCategory(0,getCategoryName());
    }
    /**
     * type 1 builds the default category with pt_id fixed to ID_DEFAULT. Otherwise, when no
     * category is loaded, pt_id is ID_DEFAULT+1, so the first ordinary category in an empty list
     * gets 2 and leaves 1 free; with rows present no pt_id is set.
     */
    private Boolean insertCategory(int type,String category){

        DatabaseHelper dh = getDh();
        ContentValues insert = ProductType.getInsertColumn();

        // The login Bundle supplies the merchant, store and operator columns of the new row.
        Bundle loginInfo = UserAuth.getLoginInfo();

        if(type == 1){
            insert.put("pt_id",ID_DEFAULT);
        }else if(mCategory == null || mCategory.size() == 0){
            insert.put("pt_id", ID_DEFAULT+1);
        }

        insert.put("pt_merchantid", loginInfo.getInt("merchantid"));
        insert.put("pt_storeid", loginInfo.getInt("storeid"));
        insert.put("pt_operuser", loginInfo.getString("user"));

        insert.put("pt_parentid", mParentid);
        // Every row inserted here gets level VALUE_LEVEL (0) and parent mParentid.
        insert.put("pt_level", VALUE_LEVEL);
        insert.put("pt_name", ""+category);

        Boolean insertRes = ProductType.insert(dh.getDb(), insert);
        // Only a successful insert of the default id moves all products to it; updateToDefault
        // opens its own helper while dh is still open.
        if(insertRes && insert.containsKey("pt_id")
                && insert.getAsInteger("pt_id") == ID_DEFAULT){
            updateToDefault();
        }
        dbDestory(dh);
        return insertRes;
    }
    /**
     * Collects the ids of all descendants of parentid, depth first, each followed by a comma, and
     * returns an empty string when there are none. Example: parent 5 with children 7 and 9, where
     * 7 has child 11, gives "7,11,9,".
     */
    public static String queryIds(SQLiteDatabase db,int parentid){

        String ids = "";

        List<ContentValues> category;
        category = ProductType.queryIdByParentid(db,parentid);

        for(int i=0;i<category.size();i++) {
            int id = category.get(i).getAsInteger("pt_id");
            ids += id+",";
            ids += queryIds(db,id);
        }
        return ids;
    }

    private Boolean deleteCategory(int id){

        DatabaseHelper dh = getDh();
        // The id itself is put first, so the string is never empty and always ends in a comma.
        String ids = id+","+queryIds(dh.getDb(),id);

        // substring drops the trailing comma; for id 5 in the example above, "5,7,11,9," becomes
        // "5,7,11,9".
        Boolean result = ProductType.delete(dh.getDb(),ids.substring(0, ids.length()-1));

        dbDestory(dh);
        // After the rows are deleted, the same id list is used to move their products to the
        // default category.
        updateToDefault(ids.substring(0, ids.length()-1));

        return result;
    }

    /**
     * Sets pd_prodtype to ID_DEFAULT through ProductDetail.updateAll.
     */
    private void updateToDefault(){

        ContentValues values = new ContentValues();
        values.put("pd_prodtype",ID_DEFAULT);

        DatabaseHelper dh = getDh();
        ProductDetail.updateAll(dh.getDb(),values);
        dbDestory(dh);
    }
    /**
     * Passes the comma-separated category ids to ProductDetail.updateInIds with pd_prodtype set to
     * ID_DEFAULT.
     */
    private void updateToDefault(String ids){
        
        ContentValues values = new ContentValues();
        values.put("pd_prodtype",ID_DEFAULT);

        DatabaseHelper dh = getDh();
        ProductDetail.updateInIds(dh.getDb(), values, ids);
        dbDestory(dh);
    }

    /**
     * toLevel selects ProductCategory, ProductCategoryTwo or ProductCategoryThree; any other value
     * does nothing.
     */
    public static void goinCategory(Activity activity,int[] ids,int fromLevel,int toLevel,String[] name){

        Fragment fgm = null;
        if (toLevel == VALUE_LEVEL) {
            fgm = new ProductCategory();
        } else if (toLevel == VALUE_LEVEL_TWO) {
            fgm = new ProductCategoryTwo();
        } else if (toLevel == VALUE_LEVEL_THREE) {
            fgm = new ProductCategoryThree();
        }

        if(fgm != null){
            Bundle args = new Bundle();
            args.putIntArray(ProductCategory.ARGS_ID, ids);
            args.putInt(ProductCategory.ARGS_LEVEL, toLevel);
            args.putStringArray(ProductCategory.ARGS_NAME, name);
            fgm.setArguments(args);

            FragmentTransaction mFt = activity.getFragmentManager().beginTransaction();
            // Going deeper slides the new page in from the right, going back slides it in from the
            // left, and an equal level uses no custom animation.
            if(fromLevel < toLevel) {
                mFt.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
            }else if(fromLevel > toLevel){
                mFt.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
            }
            // The new fragment replaces the right-hand content and is put on the back stack, so
            // Back returns to the previous level.
            mFt.replace(R.id.fragment_RightMain,fgm,
                    "fragment_RigntContent");
            mFt.addToBackStack(null);
            mFt.commit();
        }
    }


    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {}

    /**
     * 回收内存
     */
    private void destroy(){

        if(mPrompt != null){
            mPrompt.dismiss();
        }
        if(mToast != null){
            mToast.cancel();
        }

        removeLoading();
        isDestroy = true;
        // A pending query message is removed here. Any message still delivered is stopped by
        // isDestroy in handleMessage.
        removeDelayMessage(DELAYRUN_WHAT_CATEGORY);

        // Only a list holding rows is cleared and set to null; an empty list stays in place.
        if(mCategory != null && mCategory.size() > 0){
            mCategory.clear();
            mCategory = null;
        }
    }

    @Override
    public void onDestroyView() {
        destroy();
        super.onDestroyView();
        System.gc();
    }

    /**
     * 关闭输入框
     */
    private void closeShoftInputMode() {

        // Runs on the UI thread and hides the keyboard only when some view in the activity has
        // focus.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (getActivity().getCurrentFocus() instanceof View) {
                    if (inputMethodManager.isActive()) {
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            }
        });
    }

    /**
     * 用于离开Fragment时获取消息
     */
    @Override
    public void OnFrgmentDestroy(OnLeftMenuListener.setMenuOnInterface menu, int oldId, int newId) {
        // When leaving is refused, the old menu entry is selected again and a prompt is shown;
        // otherwise the new entry is selected.
        if(isDestroy) {
            return ;
        }
        if(!isFrgmentDestroy()) {
            menu.setMenuOn(oldId);
            removeLoading();
            mPrompt = new Prompt(getActivity(),vNew).
                    setSureButton(getResources().getString(R.string.confirm),null).
                    setText(getResources().getString(R.string.productCategory_new_no)).
                    show();
        }else{
            menu.setMenuOn(newId);
        }
    }

    @Override
    public Boolean isFrgmentDestroy() {
        // Returns false only when the query has run and found no category. Before the first
        // result, or with at least one row, leaving is allowed; for example, an empty table after
        // the query keeps the user here until a category is added.
        return isQueryCategory && (mCategory == null || mCategory.size() == 0) ? false : true;
    }

    //点击事件
    private class Clicks implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(isDestroy) {
                return;
            }
            removeLoading();
            closeShoftInputMode();
            switch(v.getId()){
                case R.id.productAdd_example:
                    showAskWindow(true);
                    break;
                case R.id.productCategory_pass:
                    // Only the confirm button of the prompt starts the task that creates the
                    // default category.
                    mPrompt = new Prompt(getActivity(),vNew).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        public void onClick(View v) {
                            mLoading = new Loading(getActivity(), vNew);
                            mLoading.setText("正在新增");
                            mLoading.show();
                            new asyncTask().execute(ASYNCTASK_KEY_PASS);
                        }
                    }).setCloseButton(getResources().getString(R.string.cancel), null).
                            setText(getResources().getString(R.string.productCategory_pass_confirm)).
                            show();
                    break;
                case R.id.productCategory_new:

                    String category = getCategoryName();
                    String mesg = "";
                    // The name must be non-empty and pass ValidData.validIndectChar; on failure a
                    // prompt is shown and no task starts.
                    if(category.equals("")){
                        mesg = "新增失败，请输入类别名称。";
                    }else if(!ValidData.validIndectChar(category)){
                        mesg = "新增失败，请输入合法的类别名称。";
                    }
                    if(!mesg.equals("")) {
                        mPrompt = new Prompt(getActivity(), vNew).
                                setSureButton(getResources().getString(R.string.confirm), null).
                                setText(mesg).
                                show();
                        return;
                    }
                    mPrompt = new Prompt(getActivity(), vNew).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        public void onClick(View v) {
                            mLoading = new Loading(getActivity(), vNew);
                            mLoading.setText("正在新增");
                            mLoading.show();
                            new asyncTask().execute(ASYNCTASK_KEY_NEW);
                        }
                    }).setCloseButton(getResources().getString(R.string.cancel), null).
                            setText(getResources().getString(R.string.productCategory_new_confirm)).
                            show();
                    break;
            }
        }
    }

    /*
     * 异步任务
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {

            int what = -1;
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);

            // After destroy the Bundle has no "what", so onPostExecute would reach no branch even
            // without its own isDestroy check.
            if(isDestroy) {
                return bundle;
            }
            switch(params[0]){
                case ASYNCTASK_KEY_DELETE:
                    what = ASYNCTASK_KEY_DELETE;
                    // A delete needs the category id as the second execute parameter; without it
                    // the result is false.
                    if(params.length < 2){
                        bundle.putBoolean("result",false);
                        break;
                    }
                    bundle.putBoolean("result",deleteCategory(params[1]));
                    break;
                case ASYNCTASK_KEY_CATEGORY:

                    what = ASYNCTASK_KEY_CATEGORY;
                    queryCategory();
                    break;
                case ASYNCTASK_KEY_NEW:

                    what = ASYNCTASK_KEY_NEW;
                    if(!validCategory()) {
                        bundle.putInt("code", insertCategory() ? 1:0);
                    } else {
                        bundle.putInt("code", -1);
                    }
                    break;
                case ASYNCTASK_KEY_PASS:

                    what = ASYNCTASK_KEY_PASS;
                    // The default name comes from a string resource and is inserted with type 1,
                    // so it gets pt_id ID_DEFAULT.
                    String category = getResources().getString(R.string.productCategory_default);
                    if(!validCategory(category)){
                        bundle.putInt("code",insertCategory(1,category)?1:0);
                    }else{
                        bundle.putInt("code", -1);
                    }
                    break;
            }
            bundle.putInt("what", what);
            return bundle;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {

        }

        @Override
        protected void onPostExecute(Bundle res) {

            // Runs on the UI thread; results arriving after destroy are dropped.
            if(isDestroy) {
                return;
            }
            removeLoading();
            hideProgress();

            int code;
            // Missing keys fall back to -1 and false, so an incomplete Bundle reaches no branch.
            int what = res.containsKey("what") ? res.getInt("what") : -1;
            Boolean result = res.containsKey("result") ? res.getBoolean("result") : false;

            switch(what) {
                case ASYNCTASK_KEY_CATEGORY:
                    isQueryCategory = true;
                    mCategory = mQueryResult;
                    if (mCategory != null && mCategory.size() > 0) {
                        // The button that creates the default category is shown only when the list
                        // is empty.
                        vPass.setVisibility(View.GONE);

                        // Set only after the default category was created; the left menu then
                        // moves to the product list.
                        if(isGoProductList){
                            OnLeftMenuListener.setMenuOnInterface LeftMenu = ((OnLeftMenuListener)getActivity()).getLeftMenu();
                            if(LeftMenu != null){
                                LeftMenu.setMenuOn(LeftMenuProduct.CLASS_PRODUCTLIST);
                            }
                        }
                    } else {
                        vPass.setVisibility(View.VISIBLE);
                        vPass.setOnClickListener(new Clicks());
                    }
                    if (mCategory != null && mCategory instanceof List) {
                        notifyProductChange();
                    }
                    // vNew gets its listener after every query, so adding is possible once the
                    // first query has finished.
                    vNew.setOnClickListener(new Clicks());
                    break;
                case ASYNCTASK_KEY_PASS:
                    code = res.containsKey("code") ? res.getInt("code") : 0;
                    if(code == 1){
                        vPass.setVisibility(View.GONE);
                        // A new query refreshes the list; isGoProductList is set before that
                        // query's onPostExecute can run, since both run on the UI thread.
                        new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
                        isGoProductList = true;
                        showTips("生成\"默认类别\"成功");
                    }else{
                        String mesg = "";
                        if(code == -1){
                            mesg = "生成\"默认类别\"失败，类别已经存在。";
                        }else{
                            mesg = "生成\"默认类别\"失败";
                        }
                        if(!mesg.equals("")) {
                            mPrompt = new Prompt(getActivity(), vNew).
                                    setSureButton(getResources().getString(R.string.confirm), null).
                                    setText(mesg).
                                    show();
                        }
                    }
                    break;
                case ASYNCTASK_KEY_NEW:
                    code = res.containsKey("code") ? res.getInt("code") : 0;
                    if(code == 1){
                        vPass.setVisibility(View.GONE);
                        // The list is queried again and the name field emptied for the next entry.
                        new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
                        showTips("新增类别成功");
                        vCategory.setText("");
                    }else{
                        String mesg = "";
                        if(code == -1){
                            mesg = "新增失败，类别已经存在。";
                        }else{
                            mesg = "新增类别失败";
                        }
                        if(!mesg.equals("")) {
                            mPrompt = new Prompt(getActivity(), vNew).
                                    setSureButton(getResources().getString(R.string.confirm), null).
                                    setText(mesg).
                                    show();
                        }
                    }
                    break;
                case ASYNCTASK_KEY_DELETE:
                     if(!result){
                         mPrompt = new Prompt(getActivity(),vNew).
                                 setSureButton(getResources().getString(R.string.confirm),null).
                                 setText("删除类别失败").show();
                         break;
                     }
                    // After a successful delete the list is queried again.
                    new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
                    showTips("删除类别成功");
                    break;
            }
        }
    }

    //适配类
    public class ListAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;

        public ListAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }
        public final class ViewHolder {
            public TextView vCategory;
            public ImageView vGoin;
        }

        @Override
        public int getCount() {
            // The count follows mCategory directly, so it changes as soon as onPostExecute
            // replaces the list.
            return mCategory != null ? mCategory.size() : 0;
        }
        @Override
        public Object getItem(int position) {return null;}
        @Override
        public long getItemId(int position) {return 0;}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // convertView may be null here; a row is only built while the fragment is alive and
            // the list exists.
            if(isDestroy) {
                return convertView;
            }

            if(mCategory == null){
                return convertView;
            }
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.product_category_item, null);

                holder.vCategory = (TextView)convertView.findViewById(R.id.productCategory_item_name);
                holder.vGoin = (ImageView)convertView.findViewById(R.id.productCategory_item_goin);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            // pt_id is stored as the row layout's view id and read back with v.getId() in the
            // click handlers.
            final int id = mCategory.get(position).getAsInteger("pt_id");
            final String name = ""+mCategory.get(position).getAsString("pt_name");

            holder.vCategory.setText(name);

            LinearLayout layout = (LinearLayout)holder.vCategory.getParent();
            layout.setId(id);

            // When the default category is the only row, its arrow is hidden and it cannot be
            // opened.
            if(getCount() == 1 && name.equals(getResources().getString(R.string.productCategory_default))){
                holder.vGoin.setVisibility(View.GONE);
                layout.setOnClickListener(null);
            }else{

                holder.vGoin.setVisibility(View.VISIBLE);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int tid = Integer.valueOf(v.getId());
                        // Opens level two for this category, passing its id and name as
                        // one-element arrays.
                        goinCategory(getActivity(), new int[]{tid},VALUE_LEVEL, VALUE_LEVEL_TWO, new String[]{name});
                    }
                });
            }
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final int tid = Integer.valueOf(v.getId());
                    String deleteStr = getResources().getString(R.string.productCategory_delete);
                    // The "*" in the resource text is replaced by the category name.
                    deleteStr = deleteStr.replace("*",name);
                    mPrompt = new Prompt(getActivity(),vNew).setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                        public void onClick(View v) {
                            mLoading = new Loading(getActivity(), vNew);
                            mLoading.setText("正在删除");
                            mLoading.show();
                            // The category id goes as the second parameter, which the delete
                            // branch requires.
                            new asyncTask().execute(ASYNCTASK_KEY_DELETE,tid);
                        }
                    }).setCloseButton(getResources().getString(R.string.cancel), null).
                            setText(deleteStr).show();
                    return true;
                }
            });
            return convertView;
        }
    }

    /**
     * Created with the Looper of the thread that constructs the fragment; its only message code
     * starts the category query unless the fragment is destroyed.
     */
    Handler mDelay = new Handler(){
        @Override
        public void handleMessage(Message msg) {

            if(isDestroy) {
                return;
            }
            switch(msg.what){
                case DELAYRUN_WHAT_CATEGORY:
                    new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
                    break;
            }
        }
    };
}
