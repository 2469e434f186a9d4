/*
 * Shows the condition_setting layout and forwards each title-bar action to one listener held in a
 * static field. Another component registers it with setTopActionListener; onDestroy clears it, so
 * actions before registration or after destruction are dropped.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

public class ConditionSetting extends Activity implements WindowFrameTop.OnWindowFrameTopActionListener {
// 界面布局
	private LinearLayout vMain;
	private Boolean isDestroy = false;
	/**** 界面加载 *****/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.condition_setting);
		isDestroy = false;
		initView();		
	}
	
	/**** 初始化 *****/
	private void initView() {
		vMain = (LinearLayout) findViewById(R.id.TjSettingActiviey_main);
	}
	
	/**** 销毁 *****/
	@Override
	public void onDestroy(){
		mTopActionListener = null;
		isDestroy = true;
		super.onDestroy();
	}
	
	
//****************************//
//     监听类                 //
//****************************//
	/**注册监听*/
	private static WindowFrameTop.OnWindowFrameTopActionListener mTopActionListener;

	/**
	 * The field is static, so it is shared by every instance, and any instance's onDestroy clears
	 * it for all.
	 */
	public static void setTopActionListener(WindowFrameTop.OnWindowFrameTopActionListener listener) {
		mTopActionListener = listener;
	}

	/**** 后退按钮 *****/
	@Override
	public void onBackClick() {
		// Each callback is a null-checked pass-through to the registered listener.
		if(mTopActionListener != null) mTopActionListener.onBackClick();
	}
	
	/**** 确认按钮 *****/
	@Override
	public void onConfirmClick() {		
		if(mTopActionListener != null) mTopActionListener.onConfirmClick();
	}

	/**** 完成 *****/
	@Override
	public void onFinishClick() {
		if(mTopActionListener != null) mTopActionListener.onFinishClick();
	}
	
	/**** 关闭 *****/
	@Override
	public void onCloseClick() {
		if(mTopActionListener != null) mTopActionListener.onCloseClick();
	}
}
