/*
 * Draws 27 index keys in equal-height rows and maps the touch Y to a row. On down or move it bolds
 * the touched key and reports it only when the row changes. On up or cancel it clears the
 * highlight and reports the lift.
 */
package veltatia.salewell.pages.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical A to Z (and #) index bar: the letter under the finger is reported while it moves,
 * and the lift at the end.
 */
public class AssortView extends View {
	private static final String[] KEYS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
			"Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnTouchAssortListener mListener;
	private int mSelected = -1;

	public interface OnTouchAssortListener {
		void onTouchAssortListener(String key);

		void onTouchAssortUP();
	}

	public AssortView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(Color.GRAY);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnTouchAssortListener(OnTouchAssortListener l) {
		mListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float h = (float) getHeight() / KEYS.length;
		mPaint.setTextSize(Math.min(h * 0.8f, getWidth() * 0.8f));
		for (int i = 0; i < KEYS.length; i++) {
			mPaint.setFakeBoldText(i == mSelected);
			canvas.drawText(KEYS[i], getWidth() / 2f, h * (i + 1) - h * 0.2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The row comes from Y and is clamped to 0..26, and max(1, height) avoids dividing by zero
		// before layout. Example: height 540 and Y 100 give 100*27/540 = 5, key F; a Y above the
		// top or below the bottom clamps to A or #.
		int index = Math.max(0, Math.min(KEYS.length - 1, (int) (event.getY() * KEYS.length / Math.max(1, getHeight()))));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Moves that stay inside one row don't call the listener again.
			if (index != mSelected) {
				mSelected = index;
				invalidate();
				if (mListener != null) {
					mListener.onTouchAssortListener(KEYS[index]);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mSelected = -1;
			invalidate();
			if (mListener != null) {
				mListener.onTouchAssortUP();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
