/*
 * Shows a styled toast message, reusing a single Toast held in a static field. The first
 * construction builds the Toast and appends a centred white TextView to its layout. Later
 * constructions only replace that TextView's text and show it again, so the context and duration
 * from the first call stay in effect. cancel dismisses the shared Toast and clears the field, so
 * the next construction builds it again.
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

/**
 * 自定义 Toast
 */
public class LsServiceToast {
	private final int LENGTH_SHORT = 0;
    private final int LENGTH_LONG = 1;
    private static Toast mToast=null;

    @SuppressWarnings("deprecation")
    public LsServiceToast(Context context, String msg, int duration) {
        // Any duration other than 0 or 1 falls back to 0; for example, 5 becomes 0.
        if(duration!=0 && duration!=1)duration=0;
        if(mToast!=null){
            LinearLayout layout=(LinearLayout)mToast.getView();
            // Index 1 is expected to be the TextView that the creation branch appends after the
            // layout's existing child.
            TextView tv=(TextView)layout.getChildAt(1);
            tv.setText(msg);
        }else{
            // makeText gets a null message; the text is shown by the TextView added below instead.
            mToast=Toast.makeText(context, null,duration);
            LinearLayout layout=(LinearLayout)mToast.getView();
            layout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lstoast_bg));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lps=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
            lps.setMargins(10, 0, 10, 0);
            layout.setLayoutParams(lps);
            TextView tv = new TextView(context);
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#ffffffff"));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            tv.setPadding(0, 0, 0, 0);
            tv.setBackgroundColor(Color.parseColor("#00ffffff"));
            tv.setText(msg);  
            layout.addView(tv);
            // Anchored to the top centre of the screen with no offset.
            mToast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 0);
        }
        mToast.show();
    }

    public void cancel(){
        if(mToast!=null && mToast instanceof Toast){
            mToast.cancel();
        }
        mToast=null;
    }
}
