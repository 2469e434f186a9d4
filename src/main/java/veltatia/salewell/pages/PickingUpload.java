/*
 * Shows the progress of an upload that PickingNewService runs, and returns a result to the caller
 * when the user closes the screen. onCreate seeds the counters from the service's static getters,
 * draws the bar once, and starts the service if no upload thread is running. Each broadcast from
 * the service updates the fields and queues a DELAYRUN code on mDelay, whose handler calls
 * updateUi or updateErrorUi. updateUi moves mFinishLen forward by one per call and queues itself
 * again every 100 ms while mWait orders are still pending.
 */
package veltatia.salewell.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.DownLoadDatas;
import veltatia.salewell.pages.lib.LsServiceToast;
import veltatia.salewell.pages.lib.PickingNewService;

public class PickingUpload extends BasicActivity
{
    public static final String 	TAG						= "PickingUpload";
    /**
     * These extra keys carry the outcome and the last service message back to the caller through
     * setResult.
     */
    public static final String 	PARAM_RESULT			= "veltatia.salewell.pages." + TAG + ".PARAM_RESULT";
    public static final String 	PARAM_MESG				= "veltatia.salewell.pages." + TAG + ".PARAM_MESG";
    /**
     * Static, so other classes can read it: set true in onResume and false again in destroy_2.
     */
    public static Boolean 		isResume				= false;

    /**
     * Message codes read by the handler built in initDelay.
     */
    private final int 			DELAYRUN_UPDATE_PROGRESS= 1;
    private final int 			DELAYRUN_UPDATE_ERROR	= 2;
    
    private TextView 			vLoading, vProgressBg, vProgress;
	private Button				vClose, vNextContinue;
	private uploadReceiver 		mUploadReceiver;
    /**
     * mTotalBgWith is the full bar width in pixels; the filled bar gets this width times the
     * finished fraction.
     */
    private int 				mTotalBgWith, mTotalLen;
    /**
     * mWait counts orders the service reported as in flight; each updateUi call drains one of
     * them.
     */
    private int 				mFinishLen, mFail, mWait;
    private String 				mMesg;
    
    public class uploadReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.d(TAG, "uploadReceiver.onReceive");
            Boolean result = intent.getBooleanExtra("veltatia.salewell.pages.lib.PickingNewService.PARAM_RESULT", false);
            // Kept so updateErrorUi and the close result can show the service's text.
            mMesg = intent.getStringExtra("veltatia.salewell.pages.lib.PickingNewService.PARAM_MESG");// 服务上传结果
            int len = intent.getIntExtra("veltatia.salewell.pages.lib.PickingNewService.PARAM_FINISH_LEN", 0);// 服务当前上传成功数
            mFail = intent.getIntExtra("veltatia.salewell.pages.lib.PickingNewService.PARAM_FAIL_LEN", 0);
            mTotalLen = intent.getIntExtra("veltatia.salewell.pages.lib.PickingNewService.PARAM_TOTAL_LEN", 0);// 服务之前需要上传的订单总数
            
            // The broadcast count is used only while mFinishLen is zero or less; after that,
            // updateUi alone moves it forward.
            if (mFinishLen <= 0) 
                mFinishLen = len;
            if (result == false) // 上传失败, 不再上传订单
                setDelayMessage(DELAYRUN_UPDATE_ERROR, 500);
            else
            {// 上传成功, 判断是否处于上传过程, 处理异步上传信息. 不处于上传过程则立即显示界面
                // A new update chain starts only when none is draining mWait, so two 100 ms loops
                // never run at once.
                if (mWait <= 0)
                    setDelayMessage(DELAYRUN_UPDATE_PROGRESS, 500);
            }
            // Added after the check, so the broadcast that starts a chain is not blocked by its
            // own count; with mWait 0 and ONE_LEN 3, one update is queued and mWait becomes 3.
            mWait += intent.getIntExtra("veltatia.salewell.pages.lib.PickingNewService.PARAM_ONE_LEN", 0);// 正在上传该订单数
        }
    }

    private void initDelay()
    {
        mDelay = new Handler()
        {
            public void handleMessage(Message msg)
            {
                // Post 消息前可以结束了, 因此post到队列里的消息也就不执行了
                if (isDestroy)
                    return;
                switch (msg.what)
                {
                    case DELAYRUN_UPDATE_PROGRESS:
                        updateUi();
                        break;
                    case DELAYRUN_UPDATE_ERROR:
                        // After a failure the close button is the only way off this screen.
                        vClose.setVisibility(View.VISIBLE);
                        updateErrorUi();
                        break;
                    default:
                        break;
                }
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.picking_upload);
        isDestroy = false;
        setMustLogin(false);
        registerNewsReceiver();
        initDelay();
        initView();

        // 初始化Ui
        mTotalLen = PickingNewService.getTotalLen();
        mFinishLen = PickingNewService.getFinishLen();
        mFail = PickingNewService.getFinishLen();
        updateUi();
        // Shows the error text at once if the service's last run failed before this screen opened.
        if (PickingNewService.getResultState() == false) // 错误
            updateErrorUi();
        // The start intent uses the same action string the receiver listens for, and is sent only
        // when the service reports no running upload.
        if (PickingNewService.getState() == false)// 无上传线程在运行
        {
            Intent i = new Intent(this, PickingNewService.class);
            i.setAction("veltatia.salewell.pages.lib.UploadReceiver.ACTION_PICKING_UPLOAD_CHANGE");
            startService(i);
        }
    }

    private void initView()
    {
        vLoading = (TextView) findViewById(R.id.pickingUpload_loading);
        vProgressBg = (TextView) findViewById(R.id.pickingUpload_progress_bg);
        vProgress = (TextView) findViewById(R.id.pickingUpload_percent);
        vClose = (Button) findViewById(R.id.pickingUpload_close);
        vNextContinue = (Button) findViewById(R.id.pickingUpload_cotinue);

        ViewGroup.LayoutParams tvPara = ((LinearLayout) vProgressBg.getParent()).getLayoutParams();
        // If this gives zero or less, updateUi tries again with the measured parent width.
        mTotalBgWith = getPixels(tvPara.width);

        vClose.setVisibility(View.INVISIBLE);
        vNextContinue.setVisibility(View.GONE);
        vLoading.setText("正在生成配送单...");
        vProgress.setText("0");
        
        // 按钮事件
        vClose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // 添加状态. 全部成功才视为成功. 有失败一律视为失败
                PickingNewService.destroyService();PickingNewService.setState(false);
                PickingNewService.setPause(false); 

                Intent data = new Intent();
                // Counts as success only when every order finished; with a total of 10 and 7
                // finished, PARAM_RESULT is false.
                if (mFinishLen >= mTotalLen) 
                    data.putExtra(PARAM_RESULT, true);
                else 
                    data.putExtra(PARAM_RESULT, false);
                data.putExtra(PARAM_MESG, mMesg);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        vNextContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	vClose.setVisibility(View.INVISIBLE);
            	vNextContinue.setVisibility(View.GONE);
            	vLoading.setText("正在生成配送单...");
            	// Tells the service to go on with the next batch and lifts the pause, putting the
            	// screen back into its loading state.
            	PickingNewService.setNext();
                PickingNewService.setPause(false); 
            }
        });
    }

    private void updateUi()
    {
        if (mTotalBgWith <= 0)
            mTotalBgWith = getPixels(((LinearLayout) vProgressBg.getParent()).getWidth());
        // Runs only while orders are pending, or when the counts are equal; that includes 0 of 0,
        // which fills the whole bar.
        if (mWait > 0 || mFinishLen == mTotalLen)
        {
            if (mFinishLen < mTotalLen)
                mFinishLen++;// 上传成功1个
            if (mWait > 0)
                mWait--; // 所有正在上传的订单中上传成功了1个
            // With a total of 8 and 3 finished, percent is 0.375; a 400 px bar gets width 150 and
            // the text ceil(37.5) = 38. A total of 0 gives 1.0.
            double percent = mTotalLen > 0 ? (double) mFinishLen / (double) mTotalLen : 1.0;
            int wid = (int) ((double) mTotalBgWith * percent);
            vProgressBg.setWidth(wid);

            vProgress.setText(new StringBuilder(String.valueOf((int) Math.ceil(percent * (double) 100))).toString());
            // Queues itself again so each pending order moves the bar one step at a time.
            if (mWait > 0) // 如果还有订单等待上传, 等待上传完成后再更新1次
            	setDelayMessage(DELAYRUN_UPDATE_PROGRESS, 100);// 进度条
            if (mFinishLen >= mTotalLen)
            {
            	vLoading.setText("生成配送单成功");
                vProgress.setText("100");
                vClose.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateErrorUi()
    {
        vLoading.setText(mMesg != null ? mMesg : "生成配送单失败");
    }

    private void registerNewsReceiver()
    {
        // Registered in onCreate and unregistered in destroy_2, so broadcasts reach this screen
        // only while it exists.
        mUploadReceiver = new uploadReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("veltatia.salewell.pages.lib.UploadReceiver.ACTION_PICKING_UPLOAD_CHANGE");
        registerReceiver(mUploadReceiver, filter);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        setCanBack(false);
        isResume = true;
    }

    protected void updateWarehouse()
    {
        // Runs the warehouse download on a worker thread that gets its own Looper, so
        // DownLoadDatas can run there while posting results to mHandler. Looper.loop blocks this
        // thread and is skipped if the activity is already destroyed.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isDestroy)
                    return;
                Looper.prepare();
                DownLoadDatas dld = new DownLoadDatas(getApplicationContext());
                dld.setHandler(mHandler);
                dld.downLoadResult(new String[]{"veltatia.salewell.pages.lib.DownLoadData.ACTION_DT_WAREHOUSE"}, null);
                if (!isDestroy)
                    Looper.loop();
            }
        }).start();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Leaving the screen ends it, so onDestroy unregisters the receiver and the queued updates
        // become no-ops.
        finish();
    }

    /**
     * Created while the activity is being built, so its toasts run on the main thread; msg.obj is
     * turned into the toast text.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // 显示下载结果提示
            new LsServiceToast(getApplicationContext(), msg.obj + "", Toast.LENGTH_LONG);
        }
    };

    private void destroy_2()
    {
        // Set first, so updates already queued on mDelay return without touching the views.
        isDestroy = true;
        if (mUploadReceiver != null) 
        {
            unregisterReceiver(mUploadReceiver);
            mUploadReceiver = null;// 注销接收器
        }
        isResume = false;
    }

    @Override
    protected void onDestroy()
    {
        destroy_2();
        super.onDestroy();
    }
}
