/*
 * Declares one touch callback that takes a MotionEvent and returns a boolean.
 */
package veltatia.salewell.pages.lib;

import android.view.MotionEvent;

public interface CloseInputKey {
	
	public abstract boolean onTouchEvent(MotionEvent event);
}
