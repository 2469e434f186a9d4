/*
 * A lock screen activity that stays open until the typed password passes UserAuth.isUnClockPass.
 * It blocks the back key and does not finish on outside touches, so a correct password is the only
 * way out. A tap outside the input hides the soft keyboard.
 */
package veltatia.salewell.pages;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.lib.LSToast;

public class LackScreen extends Activity {
	
	private Button sure;//确认按钮
	private EditText pass;//解锁密码
	public boolean login_flag = false;//判断是否为登入状态(true为登入)
	public String login_pass = "";
	private InputMethodManager imm; //键盘


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lackscreen);
		// The login is validated as soon as the screen opens, and again before each password
		// check.
		UserAuth.validToLogin(LackScreen.this);
		initView();
		//点击外部区域时候不给退出
		this.setFinishOnTouchOutside(false);
		//获取键盘实例
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView(){
		sure = (Button)findViewById(R.id.sure);
		sure.setOnClickListener(new BtnListener());
		pass = (EditText)findViewById(R.id.sc_pass);
		TextView vTitle = (TextView)findViewById(R.id.windowTop_center);
		vTitle.setText(getResources().getString(R.string.lackscreen_title));
		vTitle.setVisibility(View.VISIBLE);
		pass.setOnClickListener(new BtnListener());
	}
	
	/**
	 * 消息提示框
	 */
	private void showTips(String mesg){
		new LSToast(this, mesg, 0);
	}
	
		/**
		 * 事件监听
		 */
	private class BtnListener implements View.OnClickListener{
		
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.sure:{
				//点击确定以后，开始进行密码比对
				String password = pass.getText().toString();
				// Re-validated right before the comparison so the check uses the current auth
				// state.
				UserAuth.validToLogin(LackScreen.this);
				//如果密码比对正确就关闭锁屏,否则显示提示信息
				if(UserAuth.isUnClockPass(password)){
					LackScreen.this.finish();
					//设置跳转动画退出动画
					LackScreen.this.overridePendingTransition(0,R.anim.goout_right);
				}else{
					showTips("密码错误，解锁失败！");
				}
				
				}
				break;
			}
			
				
		}
		
	}
	
	/**
	 * 触摸事件监控
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		//如果当前点击位置不是输入框，就会收起软键盘
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			// Closes the keyboard on any touch-down that reaches the activity while a focused view
			// holds a window token.
			if(this.getCurrentFocus()!=null&&this.getCurrentFocus().getWindowToken()!=null){
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return super.onTouchEvent(event);
	}
	
	/**
	 * 判断用户点击的是否为返回键
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode)
		{
		case KeyEvent.KEYCODE_BACK:
			// Returning true consumes the back key, so the lock screen cannot be dismissed by
			// going back.
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * 对象销毁
	 */
	private void destroy_2() {
		sure = null;
		pass = null;
		login_pass = null;
		imm = null;
	}
	
	@Override
	protected void onDestroy() {
		destroy_2();
		super.onDestroy();
	}
}
