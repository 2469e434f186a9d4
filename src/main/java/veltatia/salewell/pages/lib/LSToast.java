/*
 * Shows a centered toast with a custom background and white text. One static Toast is reused by
 * all instances, so a new message replaces the visible text instead of stacking toasts.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import veltatia.salewell.pages.R;

public class LSToast{
	public static final int LENGTH_SHORT = 0;
	public static final int LENGTH_LONG = 1;
	
	private static Toast mToast = null;
	
	public LSToast(Context context, String msg, int duration){
		// Durations other than the two constants fall back to short.
		if(duration != LENGTH_SHORT && duration != LENGTH_LONG){
			duration = LENGTH_SHORT;
		}
		// A reused toast keeps the duration it was created with; only the text changes. Reuse
		// expects the TextView added below to be the layout's second child.
		if(mToast!=null){//if mToast is already live show the msg and don't create a new one
            LinearLayout layout = (LinearLayout) mToast.getView();
            TextView tv = (TextView)layout.getChildAt(1);
            tv.setText(msg);
        }else{
    		mToast = Toast.makeText(context, null, duration);
    		LinearLayout layout = (LinearLayout) mToast.getView();
    		layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lstoast_bg));
    		layout.setOrientation(LinearLayout.HORIZONTAL);
    		layout.setGravity(Gravity.CENTER_VERTICAL);
    		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		// Evaluates to 10 pixels of left and right margin.
    		lps.setMargins((int)(100*0.1), 0, (int)(100*0.1), 0);
    		layout.setLayoutParams(lps);
    		
    		TextView tv = new TextView(context);
    		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
    		tv.setGravity(Gravity.CENTER);
    		tv.setTextColor(Color.parseColor("#ffffffff"));
    		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
    		tv.setPadding(0, 0, 0, 0);
    		// Transparent background, so the layout's drawable shows through.
    		tv.setBackgroundColor(Color.parseColor("#00ffffff"));
    		tv.setText(msg);
            layout.addView(tv);
       		mToast.setGravity(Gravity.CENTER, 0,0);
		}
		mToast.show();
		return;
	}
	
	/**
	 * Clearing the static reference makes the next LSToast build a fresh toast.
	 */
	public void cancel(){
		if(mToast!=null && mToast instanceof Toast){
			mToast.cancel();
		}
		mToast = null;
	}
}
