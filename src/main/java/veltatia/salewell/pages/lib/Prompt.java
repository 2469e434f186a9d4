/*
 * Shows a full-screen modal popup built from the prompt layout, with a title bar, message text, up
 * to three buttons and an optional checkbox; each optional control stays hidden until its setter
 * turns it on. A prompt is constructed, configured through chained setters that return the current
 * instance, and then shown over the parent view with show(). The inflated view, the window and the
 * current instance are static, so constructing a new prompt dismisses the one before it, and every
 * button dismisses the prompt after running its listener. Back-key handling and the dimmed
 * background depend on the isCanBack flag, which is fixed at construction.
 */
package veltatia.salewell.pages.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import veltatia.salewell.inc.Commission;
import veltatia.salewell.inc.UserAuth;
import veltatia.salewell.pages.R;

public class Prompt {
	/**
	 * Holds the current instance. Every chained setter returns it, and dismiss() clears it, which
	 * lets the constructor build a new window.
	 */
	private static Prompt mPrompt;
	private static LinearLayout mView;
	private static PopupWindow mWindow = null;
	private View mParentViwe;
	private Context mContext;
	private TopIntrface topIntrface;
	/**
	 * isCanClick controls whether the sure button acts; isCanBack controls whether the back key
	 * may close the popup.
	 */
	private Boolean isCanClick=true,isCanBack=true;
	public Prompt(Context context, View pView,Boolean clickable,Boolean isCanback) {
		// When a previous window exists, this clears mPrompt, so the block below runs and replaces
		// the shared view and window.
		dismiss();
		if (mPrompt == null) {
			mContext = context;
			mParentViwe = pView;
			// Must be set before createWinsow, which reads it for the background and the back-key
			// handling; isCanClick is only read later, by setSureButton.
			isCanBack=isCanback;
			
			createWinsow();
			mPrompt = this;
			isCanClick=clickable;
			
		}
	}
	public Prompt(Context context, View pView) {
		this(context, pView, true);
	}
	public Prompt(Context context, View pView,Boolean clickable) {
		this(context, pView, clickable,true);
	}
	
	/**
	 * Sets only the visibility of the title-bar back and confirm buttons; their clicks reach
	 * topIntrface only after performBackAction or performComfirmAction is called.
	 */
	public Prompt(Context context, View pView,TopIntrface topIntrface,int visibleB,int visibleC) {
		this(context, pView);
		this.topIntrface=topIntrface;
		setBackViewVisible(visibleB);
		setComfirmViewVisible(visibleC);
	}
	/* 接口，执行返回和确认操作 */
   public interface TopIntrface {
	    public void performBack();
	    public void  performComfirm();
   } 
   public void setTopIntrface(TopIntrface topIntrface){
	   this.topIntrface=topIntrface;
   }
	//设置返回键是否可见(visibleType:只能取值View.INVISIBLE,View.GONE,View.VISIBLE)
	//必须和performBackAction()配合使用
	public Prompt setBackViewVisible(int visibleType){
		mView.findViewById(R.id.windowTop_back).setVisibility(visibleType);
		return mPrompt;
	}
	//设置确认键是否可见(visibleType:只能取值View.INVISIBLE,View.GONE,View.VISIBLE)
	//必须和performComfirmAction()配合使用
	public Prompt setComfirmViewVisible(int visibleType){
		mView.findViewById(R.id.windowTop_confirm).setVisibility(visibleType);
		return mPrompt;
	}
	public Prompt setButtonComfirmViewVisible(int visibleType){
 		
		mView.findViewById(R.id.prompt_sure).setVisibility(visibleType);
		return mPrompt;
	}
	
	/**
	 * The listener calls topIntrface when clicked, so topIntrface must be non-null by then, set
	 * either through the five-argument constructor or through setTopIntrface.
	 */
	public Prompt performBackAction(){
		mView.findViewById(R.id.windowTop_back).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				topIntrface.performBack();
				
			}
		});
		return mPrompt;
	}
	public Prompt performComfirmAction(){
		mView.findViewById(R.id.windowTop_confirm).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				topIntrface.performComfirm();
			}
		});
		return mPrompt;
	}
   
	/**
	 * Always sets the title to the prompt string resource and shows it; pText goes only into the
	 * content area.
	 */
	public Prompt setText(String pText) {
		((TextView) mView.findViewById(R.id.windowTop_center)).setText(mContext.getResources().getString(R.string.prompt));
		((TextView) mView.findViewById(R.id.windowTop_center)).setVisibility(View.VISIBLE);
		((TextView) mView.findViewById(R.id.prompt_content)).setText(pText);
		return mPrompt;
	}
	public Prompt setText(String pText,Context mcContext) {
		mContext=mcContext;
		setText(pText);
		return mPrompt;
	}
	private void createWinsow() {
		mView = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.prompt, null);
		// The window is focusable and fills its parent, so it covers the screen and receives key
		// events for the back-key listener below.
		mWindow = new PopupWindow(mView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		mWindow.setAnimationStyle(R.style.PopupAnimation);
		if(isCanBack){
			// Adds a translucent black dim behind the content, but only when back is allowed.
			mWindow.setBackgroundDrawable(new ColorDrawable(0x7A000000));
		}
		mWindow.setOutsideTouchable(false);
		mWindow.setClippingEnabled(true);
		mView.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					// Returning false leaves the back key to the popup window, which closes it;
					// returning true consumes the key so the prompt stays open.
					if(isCanBack){
						return false;
					}
					return true;
				}
				}
				return false;
			}
		});
		Button vSure = (Button) mView.findViewById(R.id.prompt_sure);
		Button vNever = (Button) mView.findViewById(R.id.prompt_never);
		Button vClose = (Button) mView.findViewById(R.id.prompt_close);
		CheckBox vCheck = (CheckBox) mView.findViewById(R.id.prompt_checkbox);
		TextView vText = (TextView) mView.findViewById(R.id.prompt_checkbox_text);
		// Every optional control starts hidden; setSureButton, setNeverButton, setCloseButton and
		// setCheckedChange each make their own control visible.
		vSure.setVisibility(View.GONE);
		vNever.setVisibility(View.GONE);
		vClose.setVisibility(View.GONE);
		vCheck.setVisibility(View.GONE);
		vText.setVisibility(View.GONE);
		
	}
	
	/**
	 * Greys out the sure button when clicks are disallowed, and returns the flag for setSureButton
	 * to capture.
	 */
	private Boolean initSureButton(){
		if(!isCanClick){
		((Button) mView.findViewById(R.id.prompt_sure)).setBackgroundResource(R.drawable.button_gray_def_xml);	
		}
		return isCanClick;
	}
	
	/**
	 * 确认键只在有该模块权限时可点; key为模块序号(从0开始: 进货,销售,库存,条码,设置,商品)
	 */
	public Prompt setModuleKey(int key) {
		// key indexes the six module ids, so it must be 0 to 5; the chosen id becomes the decimal
		// string that names its entry in the login Bundle.
		String id = "" + new int[]{Commission.MODULE_ID_PURCHASE, Commission.MODULE_ID_SALES, Commission.MODULE_ID_RESERVE,
				Commission.MODULE_ID_BARCODE, Commission.MODULE_ID_SETTING, Commission.MODULE_ID_PRODUCT}[key];
		Bundle loginInfo = UserAuth.getLoginInfo();
		// The 2 bit of the module's stored value grants the permission. For example, 3 gives 3 & 2
		// = 2 and enables the button, while 1 gives 0 and disables it; a missing entry also
		// disables it.
		isCanClick = loginInfo.containsKey(id) && (loginInfo.getInt(id) & 2) > 0;
		return mPrompt;
	}
	
	public Prompt setSureButton(String title, final OnClickListener listener) {
		// The flag is read only once, here, so setModuleKey must be called before this method to
		// affect the button.
		final Boolean click=initSureButton();
		Button vSure = (Button) mView.findViewById(R.id.prompt_sure);
		vSure.setText(title);
		vSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the button is disabled, a click does nothing, not even dismiss the prompt.
				if(click){
				if (listener != null) {
					// Listeners receive null instead of the clicked view.
					listener.onClick(null);
				}
					dismiss();
			    }
			}
		});
		vSure.setVisibility(View.VISIBLE);
		return mPrompt;
	}

	public Prompt setNeverButton(String title, final OnClickListener listener) {
		Button vNever = (Button) mView.findViewById(R.id.prompt_never);
		vNever.setText(title);
		vNever.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(null);
				}
					dismiss();
			}
		});
		vNever.setVisibility(View.VISIBLE);
		return mPrompt;
	}

	public Prompt setCloseButton(String title, final OnClickListener listener) {
		Button vClose = (Button) mView.findViewById(R.id.prompt_close);
		vClose.setText(title);
		vClose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(null);
				}
					dismiss();
			}
		});
		vClose.setVisibility(View.VISIBLE);
		return mPrompt;
	}

	/**
	 * Only forwards checkbox changes; unlike the buttons, it never dismisses the prompt.
	 */
	public Prompt setCheckedChange(String title, final OnCheckedChangeListener listener) {
		CheckBox vCheck = (CheckBox) mView.findViewById(R.id.prompt_checkbox);
		TextView vText = (TextView) mView.findViewById(R.id.prompt_checkbox_text);
		vText.setText(title);
		vCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (listener != null) {
					listener.onCheckedChanged(buttonView, isChecked);
				}
				
			}
		});
		vCheck.setVisibility(View.VISIBLE);
		vText.setVisibility(View.VISIBLE);
		return mPrompt;
	}

	public Prompt show() {
		InputMethodManager inputMethodManager=(InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard of the focused view before showing. mContext is cast to Activity
		// here, so it must be one.
		if(((Activity)mContext).getCurrentFocus() instanceof View){
		if(inputMethodManager.isActive()){
			inputMethodManager.hideSoftInputFromWindow(((Activity)mContext).getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		}
		// Anchored at the top-left of the parent's window; with full-size layout params, the popup
		// covers the whole screen.
		mWindow.showAtLocation(mParentViwe, Gravity.TOP | Gravity.LEFT, 0, 0);
		return mPrompt;
	}

	/**
	 * Acts only when a window has been created; it clears mPrompt so that the next constructor
	 * builds a fresh window.
	 */
	public void dismiss() {
		if (mWindow != null) {
			mPrompt = null;
			mWindow.dismiss();
		}
	}
	/**
	 * A null context keeps the one given at construction.
	 */
	public Prompt show(Context mContext ) {
		if (mContext != null) {
			this.mContext = mContext;
		}
		return show();
	}

}
