package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

/**
 * A seek bar that can draw a chat-bubble label (for example "120lux") above its thumb. In
 * AlwaysOn mode the bubble is shown and room for it is kept above the bar; AlwaysOff shows a
 * plain seek bar.
 */
public class BubbleChatSeekBar extends SeekBar {

	public enum BubbleChatDisplayMode {
		AlwaysOn,
		AlwaysOff
	}

	private BubbleChatDisplayMode mDisplayMode = BubbleChatDisplayMode.AlwaysOff;
	private String mBubbleText = "";
	private Paint mBubblePaint;
	private Paint mTextPaint;
	private float mDensity;
	private int mBasePaddingTop;

	public BubbleChatSeekBar(Context context) {
		super(context);
		init(context);
	}

	public BubbleChatSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BubbleChatSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		mDensity = context.getResources().getDisplayMetrics().density;
		mBasePaddingTop = getPaddingTop();

		mBubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mBubblePaint.setStyle(Paint.Style.FILL);
		mBubblePaint.setColor(ContextCompat.getColor(context, R.color.widget_bubble_background));

		mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTextPaint.setColor(ContextCompat.getColor(context, R.color.widget_bubble_text));
		mTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Height kept above the bar for the bubble and its pointer. */
	private int getBubbleHeight()
	{
		return (int) (mTextPaint.getTextSize() + 16 * mDensity);
	}

	public void setDisplayMode(BubbleChatDisplayMode mode)
	{
		mDisplayMode = mode;
		int top = mBasePaddingTop;
		if (mode == BubbleChatDisplayMode.AlwaysOn) {
			top += getBubbleHeight();
		}
		setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
		invalidate();
	}

	public void setBubbleText(String text)
	{
		mBubbleText = (text == null) ? "" : text;
		invalidate();
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDisplayMode != BubbleChatDisplayMode.AlwaysOn || mBubbleText.isEmpty()) {
			return;
		}

		// The thumb is drawn shifted by paddingLeft - thumbOffset, so its centre is found the same
		// way. Without a thumb the centre follows the progress along the track.
		float centerX;
		Drawable thumb = getThumb();
		if (thumb != null && !thumb.getBounds().isEmpty()) {
			Rect bounds = thumb.getBounds();
			centerX = getPaddingLeft() - getThumbOffset() + bounds.exactCenterX();
		} else {
			int track = getWidth() - getPaddingLeft() - getPaddingRight();
			float scale = getMax() > 0 ? (float) getProgress() / getMax() : 0;
			centerX = getPaddingLeft() + track * scale;
		}

		float pointer = 4 * mDensity;
		float halfWidth = mTextPaint.measureText(mBubbleText) / 2 + 6 * mDensity;
		float bottom = getPaddingTop() - pointer;
		float top = bottom - mTextPaint.getTextSize() - 8 * mDensity;
		// Keep the bubble inside the view.
		centerX = Math.max(halfWidth, Math.min(getWidth() - halfWidth, centerX));

		RectF bubble = new RectF(centerX - halfWidth, top, centerX + halfWidth, bottom);
		canvas.drawRoundRect(bubble, 4 * mDensity, 4 * mDensity, mBubblePaint);
		Paint.FontMetrics metrics = mTextPaint.getFontMetrics();
		float baseline = bubble.centerY() - (metrics.ascent + metrics.descent) / 2;
		canvas.drawText(mBubbleText, centerX, baseline, mTextPaint);
	}
}
