/*
 * Lays its children out as equal panels in one horizontal row and shows one at a time by scrolling
 * its own content. snapToScreen picks the target panel and starts a Scroller, computeScroll steps
 * that animation frame by frame, and MoveFinish fires once the target is reached. mScreen keeps
 * the target so a later layout can restore the position.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Panels side by side, each as wide as the pager; snapToScreen scrolls from one to another.
 */
public class MovePager extends ViewGroup {
	private Scroller mScroller;
	private ScreenMoveListener mListener;
	private int mScreen;

	public interface ScreenMoveListener {
		void screenMoveLeft();

		void screenMoveRight();

		void MoveFinish();
	}

	public MovePager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
	}

	public void setmScreenMoveListener(ScreenMoveListener l) {
		mListener = l;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child gets exactly the pager's measured size, so each panel is one pager wide and
		// high.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Child i starts at x = i*w; in a 400 px wide pager, panel 2 spans 800 to 1200.
			child.layout(i * w, 0, (i + 1) * w, b - t);
		}
		// The scroll is reset only when no animation runs, so a layout pass mid-scroll doesn't cut
		// it short, while a resize keeps the same panel in view.
		if (mScroller.isFinished()) {
			scrollTo(mScreen * w, 0);
		}
	}

	/** Scrolls from panel fromScreen to toScreen, then tells MoveFinish; immediate jumps there at once. */
	public void snapToScreen(int fromScreen, int toScreen, boolean immediate) {
		// Clamped to 0..childCount-1: asking for panel 5 with 3 children goes to panel 2, and with
		// no children the target is 0.
		mScreen = Math.max(0, Math.min(toScreen, getChildCount() - 1));
		int dx = mScreen * getWidth() - getScrollX();
		mScroller.abortAnimation();
		// dx == 0 means the pager is already there, so it finishes at once instead of starting an
		// empty animation.
		if (immediate || dx == 0) {
			scrollBy(dx, 0);
			finish();
		} else {
			// 300 ms per panel crossed from fromScreen, at least 300 ms; going from 0 to 2 takes
			// 600 ms.
			mScroller.startScroll(getScrollX(), 0, dx, 0, Math.max(1, Math.abs(fromScreen - mScreen)) * 300);
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Each frame requests the next until the scroller reports it is done, and then the
		// listener is told once.
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidate();
			if (mScroller.isFinished()) {
				finish();
			}
		}
	}

	private void finish() {
		if (mListener != null) {
			mListener.MoveFinish();
		}
	}
}
