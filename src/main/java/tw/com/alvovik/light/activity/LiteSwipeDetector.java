package tw.com.alvovik.light.activity;

import android.content.res.Resources;
import android.view.MotionEvent;

/**
 * Spots a horizontal swipe from the touch events of a view's OnTouchListener. A finger moving
 * right to left calls toLeft (next page), left to right calls toRight (back).
 */
public class LiteSwipeDetector {

	/** Shortest horizontal move, in dp, that counts as a swipe. */
	private static final int SWIPE_MIN_DISTANCE_DP = 50;

	public interface LiteSwipeListener {
		void toRight();
		void toLeft();
	}

	private LiteSwipeListener mListener = null;
	private final float mMinDistance;
	private float mDownX;
	private float mDownY;

	public LiteSwipeDetector() {
		mMinDistance = SWIPE_MIN_DISTANCE_DP * Resources.getSystem().getDisplayMetrics().density;
	}

	public void setLiteSwipeListener(LiteSwipeListener listener) {
		mListener = listener;
	}

	/**
	 * @return true for ACTION_DOWN, so the view goes on to receive ACTION_UP, and true for an
	 * ACTION_UP that ended a swipe; false otherwise
	 */
	public boolean detectSwipe(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mDownY = event.getY();
				return true;

			case MotionEvent.ACTION_UP:
				float dx = event.getX() - mDownX;
				float dy = event.getY() - mDownY;
				// Only a mainly horizontal move that is long enough counts.
				if (Math.abs(dx) < mMinDistance || Math.abs(dx) <= Math.abs(dy)) {
					return false;
				}
				if (mListener != null) {
					if (dx < 0) {
						mListener.toLeft();
					} else {
						mListener.toRight();
					}
				}
				return true;

			default:
				return false;
		}
	}
}
