/*
 * Shows a dimmed waiting screen while DownLoadDataService syncs data, then removes old local sales
 * records and moves on to Index. onCreate registers the receiver before starting the services, so
 * the service's ACTION_NAME broadcast triggers threadToDo on a background thread. That thread
 * deletes records older than cutoffs from Function.getDataTime, then posts closeWindow to the UI
 * thread. isDestroy is checked at each stage, so a screen destroyed in the meantime skips the
 * remaining steps.
 */
package veltatia.salewell.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import veltatia.salewell.libs.DatabaseHelper;
import veltatia.salewell.libs.Function;
import veltatia.salewell.libs.SharedPreferenceUtil;
import veltatia.salewell.pages.lib.BasicActivity;
import veltatia.salewell.pages.lib.DownLoadDataService;
import veltatia.salewell.pages.lib.NewsService;
import veltatia.salewell.pages.sql.MertailSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrder;
import veltatia.salewell.pages.sql.ProductSellOrderDetail;
import veltatia.salewell.pages.sql.ProductSellOrderPay;

public class LodingDataActivity extends BasicActivity{
	SharedPreferenceUtil sp;
	private TextView textView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.loading_data_activity);
		setCanBack(false);
		initView();
		// Registered before downLoadData so a broadcast sent as soon as the service finishes is
		// not missed.
		registerBoradcastReceiver();
		downLoadData();//下载数据
	}

    //广播接收器
    private BroadcastReceiver mBroadcastReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            // Each matching broadcast starts a new cleanup thread; nothing here limits it to one
            // run.
            if(action.equals(DownLoadDataService.ACTION_NAME)){
            	threadToDo();
            }
        }
    };
    //注册广播
    public void registerBoradcastReceiver(){
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(DownLoadDataService.ACTION_NAME);
        //注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initView(){
		textView = (TextView)findViewById(R.id.load_data_text);
		textView.setText("正在同步数据,请稍候...");
		//窗口背景处理
		WindowManager.LayoutParams p = getWindow().getAttributes();  //获取对话框当前的参数值
		// Window contents stay fully opaque while whatever is behind is dimmed by 40%, giving a
		// dialog-style overlay.
		p.alpha = 1f;    //设置本身透明度
		p.dimAmount = 0.4f;      //设置黑暗度
		getWindow().setAttributes(p);     //设置生效
	}

	/**
	 * 关闭等待页面
	 * */
	private void closeWindow(){
		// 清除任务栈
		Intent it = new Intent(this, Index.class);
		// When the stored exception flag is true, Index starts in a fresh task with the old stack
		// cleared. The flag is then reset to false so later launches use the normal back stack.
		if(getFocusExitShare()){
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			setFocusExitShare(false);
		}
		startActivity(it);
		finish();
		overridePendingTransition(0, R.anim.goout_right);
	}

	private void downLoadData(){
        //启动
        Intent startIntent = new Intent(getApplicationContext(),DownLoadDataService.class);
        startIntent.setAction("veltatia.salewell.pages.lib.DownLoadData.ACTION_PRODUCT_DATA");//产品数据
        startService(startIntent);
        Intent intent1 = new Intent(this, NewsService.class);  // 启动新消息提示服务
        startService(intent1);
	}

	//任务处理
	private void threadToDo(){
		new Thread(new Runnable() {
			public void run() {
				if(isDestroy) return;
				// Three passes use the same cutoff scheme: pending and finished orders use 3 days,
				// exception orders 7. Each pass applies its cutoff to ProductSellOrder,
				// ProductSellOrderDetail, MertailSellOrderDetail and ProductSellOrderPay.
				int days = 3;
				String prev = Function.getDataTime(days);
				logE("BasicActivity", "threadToDo days = " + days + " prev = " + prev);
				// 超过3天的待处理单据
				DatabaseHelper dh = getDh();
				ProductSellOrder.deleteUnValidOrder(dh.getDb(), prev);
				ProductSellOrderDetail.deleteUnValidOrder(dh.getDb(), prev);
				MertailSellOrderDetail.deleteUnValidOrder(dh.getDb(), prev);
				ProductSellOrderPay.deleteUnValidOrder(dh.getDb(), prev);
				//超过3天的完成的购物单
				days = 3;
				prev = Function.getDataTime(days);
				logE("BasicActivity", "threadToDo days = " + days + " prev = " + prev);
				ProductSellOrder.deleteFinishOrder(dh.getDb(), prev);
				ProductSellOrderDetail.deleteFinishOrder(dh.getDb(), prev);
				MertailSellOrderDetail.deleteFinishOrder(dh.getDb(), prev);
				ProductSellOrderPay.deleteFinishOrder(dh.getDb(), prev);
				//超过七天的异常单据
				days = 7;
				prev = Function.getDataTime(days);
				logE("BasicActivity", "threadToDo days = " + days + " prev = " + prev);
				ProductSellOrder.deleteExceptionOrder(dh.getDb(), prev);
				ProductSellOrderDetail.deleteExceptionOrder(dh.getDb(), prev);
				MertailSellOrderDetail.deleteExceptionOrder(dh.getDb(), prev);
				ProductSellOrderPay.deleteExceptionOrder(dh.getDb(), prev);
				
				// Called once after every deletion has run and before any UI work is posted.
				dbDestory(dh);
				if(isDestroy) return;
				runOnUiThread(new Runnable(){
					public void run(){
						// Checked again on the UI thread because the activity may be destroyed
						// between posting and running.
						if(isDestroy) return;
                        
						closeWindow();
					}
				});
			}
		}).start();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBoradcastReceiver in onCreate; once unregistered, later broadcasts no
        // longer reach threadToDo.
        unregisterReceiver(mBroadcastReceiver);//解绑
    }

    /**
     * 是否点击了 程序异常退出
     * */
    private Boolean getFocusExitShare(){
        // Creates a new helper on each call; the stored value defaults to false when the key is
        // absent.
        sp = new SharedPreferenceUtil(getApplicationContext());
		return sp.read("veltatia.salewell.pages.Exception", false);
    }

    private Boolean setFocusExitShare(Boolean focus){
		// Reuses the helper created by getFocusExitShare, which closeWindow always calls first.
		if(sp == null)
	        sp = new SharedPreferenceUtil(getApplicationContext());
		return sp.insert("veltatia.salewell.pages.Exception", focus);
    }
}
