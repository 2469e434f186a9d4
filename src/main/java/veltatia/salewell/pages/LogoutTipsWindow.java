/*
 * Counts down and then logs the user out, with a button to log out at once. The countdown is a
 * self-rescheduling DELAYRUN_TIMING message. Each tick decrements mTotalTiming and either shows it
 * and schedules the next tick a second later, or logs out and finishes at zero.
 */
package veltatia.salewell.pages;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.BasicActivity;

/**
 * 修改用户权限后提示重新登录
 * */
public class LogoutTipsWindow extends BasicActivity{

	private final int DELAYRUN_TIMING = 0x001;
	private int mTotalTiming = 15;//15s后退出登录

    private TextView vTips;//文字提示
    private TextView vTiming;//倒计时    
    private Button vLogout;//确认登出
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.logout_tips_window);
	    isDestroy = false;
	    initDelay();
	    initView();
	    // Removing first leaves at most one pending tick.
	    removeDelayMessage(DELAYRUN_TIMING);
	    // The first tick comes after 100 ms, then every 1000 ms. The count goes from 15 to 14 at
	    // 0.1 s and reaches 0, triggering logout, at about 14.1 s.
	    setDelayMessage(DELAYRUN_TIMING, 100);
	}

    private void initDelay(){
        mDelay = new Handler() {
			public void handleMessage(Message msg) {
				if(isDestroy) return;
				switch (msg.what) {
				case DELAYRUN_TIMING:
					mTotalTiming--;
					if(mTotalTiming <= 0){
						UserAuth.loginOut(LogoutTipsWindow.this);
						finish();//登出
					}else{
						updateUi();
						setDelayMessage(DELAYRUN_TIMING, 1000);
					}
					break;
				}
			};
		};
    }

	private void initView(){
		vTips = (TextView) findViewById(R.id.logoutTipsWindow_content);
		vTiming = (TextView) findViewById(R.id.logoutTipsWindow_times);
		vLogout = (Button) findViewById(R.id.logoutTipsWindow_logout);	
		vLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The pending tick is removed first so the countdown cannot call loginOut a second
				// time before the activity is gone.
				removeDelayMessage(DELAYRUN_TIMING);
				UserAuth.loginOut(LogoutTipsWindow.this);
				finish();
			}
		});
		vTips.setText("您的乐售操作权限已经被修改，必须重新登录乐售以使得新权限生效。");
		updateUi();
	}

	private void updateUi(){
		vTiming.setText(mTotalTiming + "");
	}

	@Override
	protected void onResume() {
		super.onResume();
		setCanBack(false);
	}

	@Override
	protected void onDestroy() {
		removeDelayMessage(DELAYRUN_TIMING);
		super.onDestroy();
	}
}
