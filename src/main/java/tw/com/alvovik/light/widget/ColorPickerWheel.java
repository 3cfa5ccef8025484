package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * An HSV hue/saturation wheel. The angle around the centre is the hue (red at 3 o'clock, going
 * clockwise) and the distance from the centre is the saturation; the value is always full.
 * Touching or dragging picks a colour and reports it; setColor only moves the indicator.
 */
public class ColorPickerWheel extends View {

	public interface OnColorChangeListener {
		void onColorChanged(ColorPickerWheel view, int color);
	}

	private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
			Color.BLUE, Color.MAGENTA, Color.RED};

	private OnColorChangeListener mListener = null;
	private Paint mHuePaint;
	private Paint mSaturationPaint;
	private Paint mIndicatorFill;
	private Paint mIndicatorStroke;
	private float mCenterX, mCenterY, mIndicatorRadius;
	// At least 1 so a touch before the first layout cannot divide by zero.
	private float mRadius = 1f;
	private float mHue = 0f;
	private float mSaturation = 0f;

	public ColorPickerWheel(Context context) {
		super(context);
		init(context);
	}

	public ColorPickerWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ColorPickerWheel(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		float density = context.getResources().getDisplayMetrics().density;
		mIndicatorRadius = 10 * density;

		mHuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mHuePaint.setStyle(Paint.Style.FILL);
		mSaturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mSaturationPaint.setStyle(Paint.Style.FILL);

		mIndicatorFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		mIndicatorFill.setStyle(Paint.Style.FILL);
		mIndicatorStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
		mIndicatorStroke.setStyle(Paint.Style.STROKE);
		mIndicatorStroke.setStrokeWidth(2 * density);
		mIndicatorStroke.setColor(Color.DKGRAY);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		int width = w - getPaddingLeft() - getPaddingRight();
		int height = h - getPaddingTop() - getPaddingBottom();
		mCenterX = getPaddingLeft() + width / 2f;
		mCenterY = getPaddingTop() + height / 2f;
		mRadius = Math.max(1f, Math.min(width, height) / 2f - mIndicatorRadius);

		mHuePaint.setShader(new SweepGradient(mCenterX, mCenterY, HUE_COLORS, null));
		// White in the middle fading out to the pure hues at the rim.
		mSaturationPaint.setShader(new RadialGradient(mCenterX, mCenterY, mRadius,
				Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mHuePaint);
		canvas.drawCircle(mCenterX, mCenterY, mRadius, mSaturationPaint);

		double angle = Math.toRadians(mHue);
		float x = mCenterX + (float) (Math.cos(angle) * mSaturation * mRadius);
		float y = mCenterY + (float) (Math.sin(angle) * mSaturation * mRadius);
		mIndicatorFill.setColor(getColor());
		canvas.drawCircle(x, y, mIndicatorRadius, mIndicatorFill);
		canvas.drawCircle(x, y, mIndicatorRadius, mIndicatorStroke);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Keep a scrolling parent from taking the drag.
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// fall through
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				pick(event.getX(), event.getY());
				return true;

			default:
				return super.onTouchEvent(event);
		}
	}

	/**
	 * Takes the hue and saturation at the point (a point outside the wheel counts as its rim)
	 * and reports the colour.
	 */
	private void pick(float x, float y)
	{
		float dx = x - mCenterX;
		float dy = y - mCenterY;
		double distance = Math.sqrt(dx * dx + dy * dy);
		float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
		if (hue < 0) {
			hue += 360f;
		}
		mHue = hue;
		mSaturation = (float) Math.min(1.0, distance / mRadius);
		invalidate();
		if (mListener != null) {
			mListener.onColorChanged(this, getColor());
		}
	}

	private int getColor()
	{
		return Color.HSVToColor(new float[]{mHue, mSaturation, 1f});
	}

	/**
	 * Moves the indicator to the colour's hue and saturation. The listener is not called.
	 */
	public void setColor(int color)
	{
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		mHue = hsv[0];
		mSaturation = hsv[1];
		invalidate();
	}

	public void setOnColorChangeListener(OnColorChangeListener listener)
	{
		mListener = listener;
	}
}
