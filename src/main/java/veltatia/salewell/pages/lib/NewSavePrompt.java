/*
 * Builds and shows a full-screen modal popup with a message and a confirm button, and uses static
 * fields so that only one prompt is active at a time. The constructor creates the window only when
 * no prompt is active, and then records itself in mPrompt. setText, setSureButton and show return
 * mPrompt, so chained calls continue on the active prompt. Dismissing through dismiss or through
 * the window's own dismiss listener resets mPrompt, which lets the next construction build a fresh
 * window.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veltatia.salewell.libs.ScreenSize;
import veltatia.salewell.pages.R;

public class NewSavePrompt {
	
	private static PopupWindow mWindow = null;
	private Context mContext;
	private View mParentViwe;
	private static NewSavePrompt mPrompt;
	private static RelativeLayout mView;
	
	public NewSavePrompt(Context context,View pView){
		// Only the first construction since the last dismissal sets the context and parent view
		// and builds the window.
		if(mPrompt==null){
			this.mContext = context;
			mParentViwe = pView;
			createWinsow();
			mPrompt = this;
		}
	}

	public NewSavePrompt setText(String pText){
		((TextView)mView.findViewById(R.id.newSavePrompt_mesg)).setText(pText);
		// Returns the active prompt rather than this; the two differ when the constructor skipped
		// setup.
		return mPrompt;
	}
	
	@SuppressWarnings("deprecation")
	private void createWinsow() {
		mView = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.new_save_prompt, null); 
		// The final true makes the popup focusable, so it takes key and touch input while it is
		// shown.
		mWindow = new PopupWindow(mView,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
		mWindow.setAnimationStyle(R.style.PopupAnimation);
		// A semi-transparent black background dims the content behind the full-screen popup.
		mWindow.setBackgroundDrawable(new ColorDrawable(0x7a000000));
		mWindow.setOutsideTouchable(false);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Clears the active prompt however the window is dismissed, including by the back
				// key.
				mPrompt = null;
			}
		});
		mWindow.setClippingEnabled(true);
		//set margins
		RelativeLayout bg= (RelativeLayout)mView.findViewById(R.id.newSavePrompt_background);  
		ViewGroup.LayoutParams lps = bg.getLayoutParams();
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lps);
		// The margins are read from the inflated params, while lp copies only the width and height
		// from lps.
		ViewGroup.MarginLayoutParams lpp= (ViewGroup.MarginLayoutParams)bg.getLayoutParams();
		
		Rect rc = new Rect();
		((Activity)mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(rc);
		int screenHeight = ScreenSize.getHeightPx(mContext);
		// The status bar height is taken as screen height minus the visible frame height; for
		// example, 1920 minus 1848 gives 72 px, which is added to the top margin.
		int statusbarHeight = screenHeight - rc.height();
		
		int pointerTop = lpp.topMargin;
		int pointerRight = lpp.rightMargin;
		lp.setMargins(0, pointerTop + statusbarHeight, pointerRight, 0);//上边距加上状态栏高度
		// 右边
		lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);//靠父容器右边对齐
		bg.setLayoutParams(lp);
	}

	/**
	 * 设置 确定按钮
	 * @param title
	 * @param listener
	 */
	public NewSavePrompt setSureButton(String title,final View.OnClickListener listener){
		Button vSure = (Button)mView.findViewById(R.id.newSavePrompt_confirm);
		vSure.setText(title);
		vSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null ){
					// The listener receives null instead of the clicked view, and the prompt is
					// dismissed after the listener returns.
					listener.onClick(null);
				}
				NewSavePrompt.this.dismiss();
			}
		});
		vSure.setVisibility(View.VISIBLE);
		return mPrompt;
	}
	
	/**
	 * 显示
	 */
	public NewSavePrompt show() {
		InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The instanceof test also serves as a null check on the focused view before the soft
		// keyboard is hidden from its window.
		if (((Activity)mContext).getCurrentFocus() instanceof View){
			if(inputMethodManager.isActive()){
				inputMethodManager.hideSoftInputFromWindow(((Activity)mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		// Placed at the parent window's top-left corner; with MATCH_PARENT size the popup covers
		// the whole window.
		mWindow.showAtLocation(mParentViwe,Gravity.LEFT| Gravity.TOP, 0, 0);
		return mPrompt;
	}

	/**
	 * 取消
	 */
	public void dismiss(){
		if(null !=mWindow){
			// mPrompt is cleared here and again by the dismiss listener.
			mPrompt = null;
			mWindow.dismiss();
		}
	}



}
