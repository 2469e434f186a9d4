/*
 * Lists the top-level product categories so one can be chosen, then hands the choice back to a
 * product edit or new-product fragment. onActivityCreated reads the id and name path from the
 * arguments, hides the level rows and posts a delayed message. The handler then starts asyncTask,
 * which loads the categories into mCategory on a background thread; onPostExecute builds or
 * refreshes the list adapter. The selected row's position is kept as vList's tag. Tapping a row
 * drills into GetCategoryTwo, Finish appends the selection to the path, and Back clears the path.
 * isDestroy, set in destroy, stops the handler, the task and the adapter from touching views
 * afterwards.
 */
package veltatia.salewell.pages;

import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.pages.lib.LSToast;
import veltatia.salewell.pages.lib.Loading;
import veltatia.salewell.pages.lib.Prompt;
import veltatia.salewell.pages.sql.ProductType;

public class GetCategoryOne extends Fragment implements WindowFrameTop.OnWindowFrameTopActionListener
{
    public final static int PAGE_WIDTH = 650;
    /**
     * The message code and the task key are both 0; the query is posted with a 100 ms delay.
     */
    private final static int DELAYRUN_WHAT_CATEGORY = 0;
    private final static int ASYNCTASK_KEY_CATEGORY = 0;
    private final static int DELAYRUN_TIME_DEFAULT = 100;

    private LinearLayout vCategoryOne;
    private LinearLayout vCategoryTwo;
    private LinearLayout vCategoryThree;
    private TextView vCategoryNameOne;
    private TextView vCategoryNameTwo;
    private TextView vCategoryNameThree;

    private ListView vList;
    private ListAdapter mAdater;
    private Prompt mPrompt;

    private LSToast mToast;
    /**
     * The last id of the incoming path, or 0 when no path was passed; for example, args_id {5, 12}
     * gives 12.
     */
    private int mParentid = 0;
    /**
     * The path arrays start empty rather than null, so getFinishIds and getFinishNames have
     * something to copy even without arguments.
     */
    private int[] mId = new int[0];
    private String[] mName = new String[0];
    /**
     * Each entry has pt_id and pt_name. queryCategory replaces this list, and destroy clears it
     * and sets it to null.
     */
    private List<ContentValues> mCategory = new ArrayList<ContentValues>();
    /**
     * Set to false on each onActivityCreated and to true in destroy; the handler, the task and
     * getView all check it before doing anything.
     */
    private Boolean isDestroy = false;
    private Loading mLoading = null;

    /**
     * A Handler made with the no-argument constructor uses the looper of the thread that
     * constructs the fragment, so handleMessage runs on that thread.
     */
    Handler mDelay = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(!isDestroy)
            {
                switch(msg.what)
                {
                    case DELAYRUN_WHAT_CATEGORY:
                        // A new task object is built for each message, because an AsyncTask
                        // instance can only be executed once.
                        new asyncTask().execute(ASYNCTASK_KEY_CATEGORY);
                        break;
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.get_category, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        isDestroy = false;
        if(getArguments() != null)
        {
            if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_id"))
            {
                mId    = getArguments().getIntArray  ("veltatia.salewell.pages.ProductCategory.args_id");
                // Takes the deepest level of the path; an empty or null array leaves 0.
                mParentid =  (mId!=null && mId.length > 0) ? mId[mId.length - 1] : 0;
            }
            if(getArguments().containsKey("veltatia.salewell.pages.ProductCategory.args_name"))
            {
                mName  = getArguments().getStringArray("veltatia.salewell.pages.ProductCategory.args_name");
            }
        }
        initView();
        showProgress();
        // Posted rather than run directly, so the query starts only after the delay and after
        // onActivityCreated has returned.
        setQueryCategoryDelayMessage();
    }

    private void initView()
    {
        vCategoryOne   = (LinearLayout) getActivity().findViewById(R.id.getCategory_one);
        vCategoryTwo   = (LinearLayout) getActivity().findViewById(R.id.getCategory_two);
        vCategoryThree = (LinearLayout) getActivity().findViewById(R.id.getCategory_three);

        vCategoryNameOne   = (TextView) getActivity().findViewById(R.id.getCategory_name_one);
        vCategoryNameTwo   = (TextView) getActivity().findViewById(R.id.getCategory_name_two);
        vCategoryNameThree = (TextView) getActivity().findViewById(R.id.getCategory_name_three);

        vList = (ListView) getActivity().findViewById(R.id.getCategory_list);
        // All three level rows and their names are hidden, since this page shows only the first
        // level.
        vCategoryNameOne.setVisibility(View.GONE);
        vCategoryNameTwo.setVisibility(View.GONE);
        vCategoryNameThree.setVisibility(View.GONE);
        vCategoryOne.setVisibility(View.GONE);
        vCategoryTwo.setVisibility(View.GONE);
        vCategoryThree.setVisibility(View.GONE);

        TextView centerTitle = (TextView)getActivity().findViewById(R.id.windowTop_center);
        centerTitle.setText(getResources().getString(R.string.getCategoryOne_title));

        // A null tag means nothing is selected; otherwise the tag holds the selected row's
        // position as an Integer.
        vList.setTag(null);
    }

    private void removeDelayMessage(int what)
    {
        if(mDelay != null && mDelay.hasMessages(what))
        {
            mDelay.removeMessages(what);
        }
    }
    /**
     * Removes any pending message with the same code before posting, so repeated calls leave at
     * most one query waiting.
     */
    private void setDelayMessage(int what, int time)
    {
        if(mDelay != null)
        {
            removeDelayMessage(what);
            mDelay.sendEmptyMessageDelayed(what , time);
        }
    }
    private void setQueryCategoryDelayMessage()
    {
        setDelayMessage(DELAYRUN_WHAT_CATEGORY, DELAYRUN_TIME_DEFAULT);
    }
    private void showProgress()
    {
    }

    private void hideProgress()
    {
    }

    private DatabaseHelper getDh()
    {
        return new DatabaseHelper(getActivity());
    }

    /**
     * Closes the database from getDb and then the helper itself.
     */
    private void dbDestory(DatabaseHelper dh)
    {
        dh.getDb().close();
        dh.close();
    }

    private void removeLoading()
    {
        if(mLoading != null && mLoading instanceof Loading)
        {
            mLoading.dismiss();
            mLoading = null;
        }
    }
    @Override
    public void onResume()
    {
        super.onResume();
    }
    /**
     * The adapter is made lazily on the first data change, so the list has no adapter until the
     * first query finishes.
     */
    private void setListAdapter()
    {
        if(mAdater == null)
        {
            mAdater = new ListAdapter(getActivity());
            vList.setAdapter(mAdater);
        }
    }

    private void notifyDataChange()
    {
        if(!isDestroy)
        {
            setListAdapter();
            mAdater.notifyDataSetChanged();
        }
    }
    /**
     * Called from doInBackground, so it runs off the UI thread and only swaps the mCategory
     * reference; the UI reads it after onPostExecute.
     */
    private void queryCategory()
    {
        DatabaseHelper dh = getDh();
        mCategory = ProductType.querySuperLevel(dh.getDb());
        dbDestory(dh);
    }

    public void onActivityResult (int reqCode, int resCode, Intent data)
    {
    }
    /**
     * isDestroy is set before mDelay is nulled, so a message that was already queued is ignored by
     * the handler. mCategory is cleared and nulled only when it holds entries.
     */
    private void destroy()
    {
        if(mPrompt != null)
        {
            mPrompt.dismiss();
        }
        if(mToast != null)
        {
            mToast.cancel();
        }
        removeLoading();
        isDestroy = true;
        mDelay = null;

        if(mCategory != null && mCategory.size() > 0)
        {
            mCategory.clear();
            mCategory = null;
        }
    }

    public void onDestroyView()
    {
        destroy();
        super.onDestroyView();
        System.gc();
    }

    /**
     * Copies the path and, when a row is selected, appends that row's pt_id. For example, ids {}
     * with tag 2, where mCategory[2] has pt_id 7, gives {7}. With no selection it returns the
     * input, or a new empty array for null.
     */
    private int[] getFinishIds(int[] ids)
    {
        if(ids == null || ids.length == 0)
        {
            ids = new int[0];
        }
        int[] newIds = ids;
        if(vList.getTag() != null)
        {
            if(ids.length == 0)
            {
                newIds = new int[1];
            }
            else
            {
                newIds = new int[ids.length + 1];
            }
        }

        for(int i = 0; i < ids.length; i ++)
        {
            newIds[i] = ids[i];
        }

        if(vList.getTag() != null)
        {
            int position = (Integer)vList.getTag();
            int id = mCategory.get(position).getAsInteger("pt_id");
            newIds[newIds.length - 1] = id;
        }
        return newIds;
    }
    /**
     * Does the same as getFinishIds for names: it copies the path and appends the selected row's
     * pt_name when the tag is set.
     */
    private String[] getFinishNames(String[] names)
    {
        if(names == null || names.length == 0)
        {
            names = new String[0];
        }
        String[] newNames = names;
        if(vList.getTag() != null)
        {
            if(names.length == 0)
            {
                newNames = new String[1];
            }
            else
            {
                newNames = new String[names.length + 1];
            }
        }

        for(int i = 0; i < names.length; i ++)
        {
            newNames[i] = names[i];
        }

        if(vList.getTag() != null)
        {
            int position = (Integer)vList.getTag();
            String category = mCategory.get(position).getAsString("pt_name");
            newNames[newNames.length - 1] = category;
        }
        return newNames;
    }
    /**
     * Appends id to a copy of the path; for example, (5, {3, 8}) gives {3, 8, 5}, and (5, null)
     * gives {5}.
     */
    public static int[] getNextIds(int id, int[] ids)
    {
        int len = ids != null && ids.length > 0 ? ids.length : 0;

        int[] newIds = new int[len + 1];
        if(ids != null && ids.length > 0)
        {
            for(int i = 0; i < ids.length; i ++)
            {
                newIds[i] = ids[i];
            }
        }

        newIds[len] = id;
        return newIds;
    }
    /**
     * Appends name to a copy of the path; null or empty names give a one-element array.
     */
    public static String[] getNextNames(String name, String[] names)
    {
        int len = names != null && names.length > 0 ? names.length : 0;

        String[] newNames = new String[len + 1];
        if(names != null && names.length > 0)
        {
            for(int i = 0; i < names.length; i ++)
            {
                newNames[i] = names[i];
            }
        }

        newNames[len] = name;
        return newNames;
    }
    /**
     * Drops the last level; {3, 8, 5} gives {3, 8}, and null or empty gives {}.
     */
    public static int[] getBackIds(int[] ids)
    {
        int len = ids != null && ids.length > 0 ? ids.length : 0;

        int[] newIds;
        if(len <= 0)
        {
            newIds = new int[0];
        }
        else
        {
            newIds = new int[len - 1];
            for(int i = 0; i < newIds.length; i ++)
            {
                newIds[i] = ids[i];
            }
        }

        return newIds;
    }
    public static String[] getBackNames(String[] names)
    {
        int len = names != null && names.length > 0 ? names.length : 0;

        String[] newNames;

        if(len <= 0)
        {
            newNames = new String[0];
        }
        else
        {
            newNames = new String[len - 1];

            for(int i = 0; i < newNames.length; i ++)
            {
                newNames[i] = names[i];
            }
        }

        return newNames;
    }
    /**
     * Writes an empty path at level 1 into the existing argument Bundle, or a new one, and returns
     * to ProductEdit or ProductNew as named by CLASS_KEY. With any other key value, or no key,
     * nothing happens. It differs from goFinish in the empty path and in passing true to
     * replaceFragment.
     */
    private void goBack()
    {
        Bundle args = null;
        if(getArguments() != null)
        {
            args = getArguments();
        }
        else
        {
            args = new Bundle();
        }
        args.putIntArray("veltatia.salewell.pages.ProductCategory.args_id", new int[0]);
        args.putInt("veltatia.salewell.pages.ProductCategory.args_level", 1);
        args.putStringArray("veltatia.salewell.pages.ProductCategory.args_name", new String[0]);

        Fragment fragment = null;
        if(args.containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY"))
        {
            if(args.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductEdit"))
            {
                fragment = new ProductEdit();
            }
            else if(args.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductNew"))
            {
                fragment = new ProductNew();
            }
        }
        if(fragment != null)
        {
            fragment.setArguments(args);
            WindowActivity.replaceFragment(getActivity(), fragment, true);
        }
    }
    private void goFinish()
    {
        Bundle args = null;
        if(getArguments() != null)
        {
            args = getArguments();
        }
        else
        {
            args = new Bundle();
        }
        // The path grows by the selected category here; with nothing selected, it is passed back
        // unchanged.
        args.putIntArray("veltatia.salewell.pages.ProductCategory.args_id", getFinishIds(mId));
        args.putInt("veltatia.salewell.pages.ProductCategory.args_level", 1);
        args.putStringArray("veltatia.salewell.pages.ProductCategory.args_name", getFinishNames(mName));

        Fragment fragment = null;
        if(args.containsKey("veltatia.salewell.pages.WindowActivity.CLASS_KEY"))
        {
            if(args.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductEdit"))
            {
                fragment = new ProductEdit();
            }
            else if(args.getString("veltatia.salewell.pages.WindowActivity.CLASS_KEY").equals("ProductNew"))
            {
                fragment = new ProductNew();
            }
        }
        if(fragment != null)
        {
            fragment.setArguments(args);
            WindowActivity.replaceFragment(getActivity(), fragment, false);
        }
    }
    /**
     * WindowFrameTop routes its top-bar buttons here: back goes to goBack and finish goes to
     * goFinish, while confirm and close do nothing on this page.
     */
    public void onBackClick()
    {
        goBack();
    }
    public void onConfirmClick()
    {
    }
    public void onFinishClick()
    {
        goFinish();
    }
    public void onCloseClick()
    {
    }
    //---------------------listAdapter-------------------
    public class ListAdapter extends BaseAdapter
    {
        private Context mContext;
        private LayoutInflater mInflater;

        public ListAdapter(Context context)
        {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
        }

        public int getCount()
        {
            // Returns 0 once destroy has set mCategory to null, so the list shows no rows.
            return mCategory != null ? mCategory.size() : 0;
        }

        /**
         * getItem and getItemId carry no data; each row reads mCategory directly by position.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // After destroy, the passed convertView is returned without binding.
            if(!isDestroy && mCategory != null)
            {
                ViewHolder holder;

                if (convertView == null)
                {
                    holder = new ViewHolder();
                    convertView = mInflater.inflate(R.layout.get_category_item, null);

                    holder.vSelect     = (Button)    convertView.findViewById(R.id.getCategoryItem_select);
                    holder.vCategory   = (TextView)  convertView.findViewById(R.id.getCategoryItem_name);
                    holder.vRadio      = (RadioButton)convertView.findViewById(R.id.getCategoryItem_radio);
                    holder.vGoin       = (ImageView) convertView.findViewById(R.id.getCategoryItem_goin);

                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }

                final int    id       = mCategory.get(position).getAsInteger("pt_id");
                // Prefixing "" makes name a non-null String even when pt_name is missing.
                final String name     = "" + mCategory.get(position).getAsString("pt_name");

                holder.vCategory.setText(name);
                final RadioButton radio = holder.vRadio;

                // The radio state is set on every bind, because recycled row views would otherwise
                // keep the checked state of an older row.
                if(vList.getTag()!=null && position == ((Integer)vList.getTag()).intValue())
                {
                    holder.vRadio.setChecked(true);
                }
                else
                {
                    holder.vRadio.setChecked(false);
                }

                // a lone category with id 1 cannot be opened further
                if(id == 1 && mCategory.size() == 1)
                {
                    holder.vGoin.setVisibility(View.GONE);
                }
                else
                {
                    holder.vGoin.setVisibility(View.VISIBLE);
                }

                holder.vSelect.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        // Stores the row position as the selection, and notifyDataChange redraws
                        // every row so the previously checked radio is cleared.
                        vList.setTag(position);
                        radio.setChecked(true);
                        notifyDataChange();
                    }
                });

                RelativeLayout layout = (RelativeLayout)holder.vCategory.getParent();
                // The row layout's view id is overwritten with the category id, which the click
                // listener reads back as tid.
                layout.setId(id);
                layout.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        int tid = Integer.valueOf(v.getId());
                        // The single id-1 row cannot be opened, so a tap on it selects the row
                        // like the select button does.
                        if(tid == 1 && mCategory.size() == 1)
                        {
                            vList.setTag(position);
                            radio.setChecked(true);
                            notifyDataChange();
                        }
                        else
                        {
                            Bundle arguments = null;
                            if(getArguments() != null)
                            {
                                arguments = getArguments();
                            }
                            else
                            {
                                arguments = new Bundle();
                            }

                            // Opening a top-level category starts a new one-element path. The same
                            // argument Bundle is reused, so CLASS_KEY carries through to
                            // GetCategoryTwo.
                            arguments.putIntArray("veltatia.salewell.pages.ProductCategory.args_id",    new int[]{tid});
                            arguments.putInt("veltatia.salewell.pages.ProductCategory.args_level", 1);
                            arguments.putStringArray("veltatia.salewell.pages.ProductCategory.args_name",  new String[]{name});

                            Fragment fragment = new GetCategoryTwo();
                            fragment.setArguments(arguments);
                            WindowActivity.replaceFragment(getActivity(), fragment, false);
                        }
                    }
                });
            }

            return convertView;
        }

        public final class ViewHolder
        {
            public Button      vSelect;
            public TextView    vCategory;
            public RadioButton vRadio;
            public ImageView   vGoin;
        }
    }
    // -------------------------------------AsyncTask------------------------------------------------
    private class asyncTask extends AsyncTask<Integer, Integer,Bundle>
    {
        protected Bundle doInBackground(Integer... params)
        {
            Bundle bundle = new Bundle();
            // "what" is set only when the fragment was not destroyed; otherwise onPostExecute sees
            // -1 and matches no case.
            bundle.putBoolean("result", true);

            if(!isDestroy)
            {
                switch(params[0])
                {
                    case ASYNCTASK_KEY_CATEGORY:
                        bundle.putInt("what", ASYNCTASK_KEY_CATEGORY);
                        queryCategory();
                        break;
                }
            }
            return bundle;
        }

        protected void onProgressUpdate(Integer... progress)
        {
        }

        /**
         * Runs on the UI thread, so it is where the list is refreshed after the background query.
         */
        protected void onPostExecute(Bundle res) {
            if (!isDestroy)
            {
                removeLoading();
                hideProgress();
                switch (res.containsKey("what") ? res.getInt("what") : -1)
                {
                    case ASYNCTASK_KEY_CATEGORY:
                        // Once mCategory is non-null, the instanceof check always holds, so this
                        // only tests that the list is still present.
                        if (mCategory != null && mCategory instanceof List)
                        {
                            notifyDataChange();
                        }
                        break;
                }
            }
        }
    }
}
