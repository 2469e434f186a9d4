/*
 * Lets the user pick a rejection reason from a list, add a new one, and hand the chosen id and
 * name back to whoever opened the page. After the activity is created, the views are bound and a
 * progress panel is shown. A delayed message to mDelay then starts an asyncTask that fills mList
 * in the background, and onPostExecute attaches ListAdapter and swaps the progress panel for the
 * list. The selected row index lives in the ListView's tag, which the adapter reads to check radio
 * buttons and onConfirmClick reads to build the result. Most UI callbacks check isDestroy first,
 * so work that arrives after onDestroy is dropped.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.pages.lib.BasicFragment;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;

/**
 * Implements the window frame's top-bar listener so that its back and confirm actions, title
 * refresh and result hand-off are routed to this page.
 */
public class SelectRejestReason extends BasicFragment implements WindowFrameTop.OnWindowFrameTopActionListener {

    public static final String TAG = "SelectRejestReason";

    /**
     * Bundle keys used both to read the incoming arguments and to write the result; position and
     * request id are only copied through, never computed here.
     */
    public static final String PARAMS_POSITION = "veltatia.salewell.pages.SelectRejestReason.POSITION";
    public static final String PARAMS_NAME = "veltatia.salewell.pages.SelectRejestReason.NAME";
    public static final String PARAMS_ID = "veltatia.salewell.pages.SelectRejestReason.ID";
    public static final String PARAMS_REQID = "veltatia.salewell.pages.SelectRejestReason.REQID";

    public static int PAGE_WIDTH = 615;//界面的宽

    /**
     * Message code for the delayed list load; it shares the value 1 with ASYNCTASK_KEY_GETLIST but
     * is matched only inside mDelay.
     */
    private static final int DELAYRUN_WHAT_LIST = 1;
    /**
     * Chooses the asyncTask branch and is echoed back as "what" in the result bundle, so
     * onPostExecute knows which job finished.
     */
    private static final int ASYNCTASK_KEY_GETLIST = 1;
    private static final int ASYNCTASK_KEY_NEW = 2;

    private RelativeLayout lProgress;
    private ListView vList;
    private EditText vReason;
    private Button vNew;

    private ListAdapter mAdater;
    /**
     * Each entry holds an integer sc_id and a string sc_name. It is null until the first load, so
     * getCount returns 0 and newReason shows no confirmation until then.
     */
    private List<ContentValues> mList;

    private void initDelay() {
        // Created inside onActivityCreated, which runs on the main thread, so handleMessage and
        // the AsyncTask.execute call inside it also run there.
        mDelay = new Handler() {
            public void handleMessage(Message msg) {
                if(!isDestroy) {
                    Log.d(TAG, "what = " + msg.what);
                    switch (msg.what) {
                        case DELAYRUN_WHAT_LIST://获取列表
                            (new asyncTask()).execute(ASYNCTASK_KEY_GETLIST);
                            break;
                    }
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.select_rejest_reason, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cleared here so that the guards in the handler, adapter and task let work proceed;
        // onDestroy sets it again.
        isDestroy = false;

        // Order matters: mDelay must exist before the delayed message is queued, and initView must
        // bind lProgress and vList before showProgress touches them.
        initDelay();
        initView();
        showProgress();
        setGetListDelayMessage();
    }

    private void initView() {
        // Views are looked up through the activity rather than the fragment's own root, so these
        // ids must be unique in the whole window.
        lProgress = (RelativeLayout)getActivity().findViewById(R.id.selectRejestReason_progress);
        vList = (ListView)getActivity().findViewById(R.id.selectRejestReason_list);
        vReason = (EditText)getActivity().findViewById(R.id.selectRejestReason_name);
        vNew = (Button)getActivity().findViewById(R.id.selectRejestReason_new);
        vNew.setOnClickListener(new Clicks());

        onTitle();
    }

    protected void setGetListDelayMessage(){
        // Queues DELAYRUN_WHAT_LIST with a delay argument of 500; when the message fires, the
        // handler starts the list load.
        setDelayMessage(DELAYRUN_WHAT_LIST, 500);
    }

    /**
     * Cancels a queued list-load message before it fires.
     */
    protected void removeGetListMenuDelayMessage(){
        removeDelayMessage(DELAYRUN_WHAT_LIST);
    }

    private void showProgress() {
        lProgress.setVisibility(View.VISIBLE);
        vList.setVisibility(View.GONE);
    }

    private void hideProgress() {
        lProgress.setVisibility(View.GONE);
        vList.setVisibility(View.VISIBLE);
    }

    /**
     * Creates the adapter only once. Because the adapter reads mList directly, a later replacement
     * of mList is picked up without building a new one.
     */
    private void setListAdapter(){
        if(!isDestroy){
            if(mAdater == null){
                mAdater = new ListAdapter(getActivity());
                vList.setAdapter(mAdater);
            }
        }
    }

    /**
     * Calls setListAdapter first so that mAdater is never null when it is notified.
     */
    private void notifyListChange(){
        if(!isDestroy){
            setListAdapter();
            mAdater.notifyDataSetChanged();
        }
    }

    /**
     * Runs on the task's background thread and replaces mList with a new list of two entries using
     * the sc_id and sc_name keys that the adapter and onConfirmClick read.
     */
    private void queryList() {
        mList = new ArrayList<>();
        //test value
        ContentValues cv = new ContentValues();
        cv.put("sc_id", 1);
        cv.put("sc_name", "商品缺货");
        mList.add(cv);

        cv = new ContentValues();
        cv.put("sc_id", 2);
        cv.put("sc_name", "商品已停产");
        mList.add(cv);
    }

    /**
     * Runs on the background thread. The new entry's id comes from mList.size() at call time and
     * its name from the trimmed input field.
     */
    private ResultClass saveReason(){
        ResultClass rc = new ResultClass();
        if(mList != null) {//test
            final ContentValues cv = new ContentValues();
            cv.put("sc_id", mList.size());
            cv.put("sc_name", vReason.getText().toString().trim());
            // The list view reads mList on the UI thread, so the row is added and shown there.
            vList.post(new Runnable() {
                @Override
                public void run() {
                    mList.add(cv);
                    notifyListChange();
                }
            });
        }

        try {
            // Holds the background thread for two seconds, so the Loading dialog shown in
            // newReason stays up at least that long before onPostExecute removes it.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Success is always reported here, so onPostExecute takes its prompt branch only if this
        // result changes.
        rc.result = true;
        return rc;
    }

    private void newReason(){
        // Input that is empty or only whitespace is refused with a close-only prompt, and no task
        // starts.
        if(vReason.getText().toString().trim().equals("")){
            mPrompt = new Prompt(getActivity(), vNew)
                    .setSureButton(getResources().getString(R.string.close), null)
                    .setText("请先输入" + getResources().getString(R.string.selectRejestReason_input))
                    .show();
        } else {
            // The confirmation appears only after a non-empty list has loaded; otherwise the click
            // does nothing.
            if(mList != null && mList.size() > 0) {
                mPrompt = new Prompt(getActivity(), vNew)
                        .setSureButton(getResources().getString(R.string.confirm), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The loading indicator goes up before the task starts and is
                                // taken down by removeLoading in onPostExecute.
                                mLoading = new Loading(getActivity(), vNew);
                                mLoading.setText("正在新增");
                                mLoading.show();
                                (new asyncTask()).execute(ASYNCTASK_KEY_NEW);
                            }//end onClick
                        })
                        .setCloseButton(getResources().getString(R.string.cancel), null)
                        .setText("请确认是否要新增驳回原因？")
                        .show();
            }
        }//end else
    }

    @Override
    public void onDestroy() {
        isDestroy = true;
        // Emptying the list makes any adapter call that arrives after destruction see zero rows.
        if(mList != null) mList.clear();
        super.onDestroy();
    }

    @Override
    public void onBackClick() {
        Log.d(TAG, "onBackClick");
       if(!isDestroy) {
           closeShoftInputMode();

           String backClass = null;
           // A non-empty CLASS_KEY argument names a fragment inside WindowActivity to return to.
           // Without it, the whole activity finishes and slides out to the right.
           if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
               backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
           }
           if(backClass != null && !backClass.equals("")) {
               Fragment fragment = ((WindowActivity)getActivity()).getFragment(backClass);
               ((WindowActivity)getActivity()).showFragment(fragment, true
                       , getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
           } else {
               getActivity().finish();
               getActivity().overridePendingTransition(0, R.anim.goout_right);
           }
       }
    }

    @Override
    public void onConfirmClick() {
        if(!isDestroy) {
            closeShoftInputMode();

            // A null tag means no row has been tapped yet, so a prompt asks for a choice.
            if(vList.getTag() == null){
                mPrompt = new Prompt(getActivity(), vList)
                        .setSureButton(getResources().getString(R.string.close), null)
                        .setText("请先选择驳回原因")
                        .show();
            } else {
                // The tag is the Integer set by a row click. The size check skips a stale index,
                // for example tag 3 when the list holds only two entries.
                int position = (int)vList.getTag();
                if(mList != null && mList.size() > position) {
                    String backClass = null;
                    if (getArguments() != null && getArguments().containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY")) {
                        backClass = getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY");
                    }
                    if(backClass != null && !backClass.equals("")) {
                        Fragment fragment = ((WindowActivity) getActivity()).getFragment(backClass);
                        // The replace key is copied forward so showFragment and the target
                        // fragment get the same value this page received.
                        Bundle arguments = new Bundle();
                        arguments.putString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY", getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                        arguments.putInt(SelectRejestReason.PARAMS_ID, mList.get(position).getAsInteger("sc_id"));
                        arguments.putString(SelectRejestReason.PARAMS_NAME, mList.get(position).getAsString("sc_name"));
                        if(getArguments().containsKey(SelectRejestReason.PARAMS_POSITION)){
                            arguments.putInt(SelectRejestReason.PARAMS_POSITION, getArguments().getInt(SelectRejestReason.PARAMS_POSITION));
                        }
                        if(getArguments().containsKey(SelectRejestReason.PARAMS_REQID)){
                            arguments.putString(SelectRejestReason.PARAMS_REQID, getArguments().getString(SelectRejestReason.PARAMS_REQID));
                        }
                        ((WindowFrameTop.OnWindowFrameTopActionListener) fragment).setResults(arguments);
                        ((WindowActivity) getActivity()).showFragment(fragment, true
                                , getArguments().getString("veltatia.salewell.pages.WindowActivity.CLASS_REPLACE_KEY"));
                    } else {
                        // Without a target fragment, the choice goes back as an activity result,
                        // nested in the Intent under the "bundle" extra.
                        Bundle bundle = new Bundle();
                        bundle.putInt(SelectRejestReason.PARAMS_ID, mList.get(position).getAsInteger("sc_id"));
                        bundle.putString(SelectRejestReason.PARAMS_NAME, mList.get(position).getAsString("sc_name"));
                        if(getArguments()!= null) {
                            // Bundle.getInt yields 0 for a missing key, so whenever arguments
                            // exist the result carries a position, 0 if none was passed in.
                            bundle.putInt(SelectRejestReason.PARAMS_POSITION, getArguments().getInt(SelectRejestReason.PARAMS_POSITION));
                        }
                        if(getArguments()!= null && getArguments().containsKey(SelectRejestReason.PARAMS_POSITION)){
                            bundle.putInt(SelectRejestReason.PARAMS_POSITION, getArguments().getInt(SelectRejestReason.PARAMS_POSITION));
                        }
                        if(getArguments()!= null && getArguments().containsKey(SelectRejestReason.PARAMS_REQID)){
                            bundle.putString(SelectRejestReason.PARAMS_REQID, getArguments().getString(SelectRejestReason.PARAMS_REQID));
                        }

                        Intent intent = new Intent();
                        intent.putExtra("bundle", bundle);
                        // The result is set before finish so the calling activity receives
                        // RESULT_OK along with the data.
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().finish();
                        getActivity().overridePendingTransition(0, R.anim.goout_right);
                    }
                }//end if
            }//end if
        }//end if
    }

    @Override
    public void onFinishClick() {
        Log.d(TAG, "onFinishClick");
    }

    @Override
    public void onCloseClick() {

    }

    @Override
    public String getClassName() {
        return TAG;
    }

    @Override
    public void setResults(Bundle arguments) {
    }

    @Override
    public void onTitle() {
        if(!isDestroy) {
            ((TextView) getActivity().findViewById(R.id.windowTop_center)).setText(getResources().getString(R.string.selectRejestReason_title));
        }
    }

    /**
     * One listener is shared by the clickable views and dispatched by view id; only the add button
     * is wired here.
     */
    private class Clicks implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            if(!isDestroy) {
                removeLoading();

                switch (v.getId()) {
                    case R.id.selectRejestReason_new:
                        closeShoftInputMode();
                        newReason();
                        break;
                }
            }
        }
    }

    public class ListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private Context mContext;

        public ListAdapter(Context context){
            mContext = context;
            mInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            // Returns zero rows before the first load and after onDestroy clears the list.
            return mList != null ? mList.size() : 0;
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            if(!isDestroy && mList != null){
                ViewHolder holder = null;
                // Row views are recycled, and the ViewHolder kept in the view's tag saves repeated
                // findViewById calls.
                if (convertView == null) {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.select_rejest_reason_item, null);
                    holder.vRadio = (RadioButton)convertView.findViewById(R.id.selectRejestReasonItem_radio);
                    holder.vName = (TextView)convertView.findViewById(R.id.selectRejestReasonItem_name);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder)convertView.getTag();
                }

                ContentValues cv = mList.get(position);
                // Concatenation with an empty string turns a missing sc_name into the text "null"
                // instead of throwing.
                String str = "" + cv.getAsString("sc_name");
                holder.vName.setText(str);
                // Both branches set the radio state because a recycled view may still show the
                // check from another row.
                if(vList.getTag() != null && (int)vList.getTag() == position){
                    holder.vRadio.setChecked(true);
                } else {
                    holder.vRadio.setChecked(false);
                }
                // The listener is set again on each bind so it captures the current position.
                // Tapping row 1 after row 0 sets the tag to 1, and the redraw unchecks row 0 and
                // checks row 1.
                LinearLayout layout = (LinearLayout)holder.vName.getParent();
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vList.setTag(position);
                        notifyListChange();
                    }
                });
            }
            return convertView;
        }

        public final class ViewHolder {
            public RadioButton vRadio;
            public TextView vName;
        }
    }

    /**
     * Runs one background job chosen by its first parameter and reports the outcome to the UI
     * thread as a Bundle.
     */
    private class asyncTask extends AsyncTask<Integer, Integer, Bundle> {

        @Override
        protected Bundle doInBackground(Integer... params) {
            // The result defaults to true; only the add branch can overwrite it.
            Bundle bundle = new Bundle();
            bundle.putBoolean("result", true);

            // If the page was destroyed before the job ran, the bundle has no "what", so
            // onPostExecute falls through to -1 and matches no case.
            if(!isDestroy) {
                switch (params[0]) {
                    case ASYNCTASK_KEY_GETLIST://获取列表
                        bundle.putInt("what", ASYNCTASK_KEY_GETLIST);
                        queryList();
                        break;
                    case ASYNCTASK_KEY_NEW: {
                        bundle.putInt("what", ASYNCTASK_KEY_NEW);
                        ResultClass rc = saveReason();
                        bundle.putBoolean("result", rc.result);
                        bundle.putInt("iWhat", rc.what);
                        bundle.putString("mesg", rc.mesg);
                        break;
                    }
                }
            }
            return bundle;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Bundle res) {
            // Runs on the UI thread, so it may touch views; both loading indicators are cleared
            // whichever job finished.
            if(!isDestroy) {
                removeLoading();
                hideProgress();

                int what = -1;
                if(res.containsKey("what")){
                    what = res.getInt("what");
                }
                switch (what) {
                    case ASYNCTASK_KEY_GETLIST://获取列表
                        // The list is already visible from hideProgress, so attaching the adapter
                        // is enough to show the loaded rows.
                        setListAdapter();
                        break;
                    case ASYNCTASK_KEY_NEW: {
                        Boolean result = res.getBoolean("result");
                        String mesg = res.getString("mesg");
                        // On success, the list already shows the appended entry.
                        if (result) {
                            // The new row was added to the list through vList.post during
                            // saveReason, so only a short tip is needed here.
                            showTips("新增成功");
                        } else {
                            mPrompt = new Prompt(getActivity(), vNew)
                                    .setSureButton(getResources().getString(R.string.close), null)
                                    .setText(mesg)
                                    .show();
                        }
                        break;
                    }
                }
            }
        }
    }

}
