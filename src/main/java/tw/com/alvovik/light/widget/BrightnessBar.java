package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import tw.com.alvovik.light.R;

/**
 * A 0..100 brightness seek bar. Only user drags reach the listener, and a drag below
 * R.integer.brightness_mini_value is held at that minimum.
 */
public class BrightnessBar extends SeekBar {

	public interface OnBrightnessChangedListener {
		void onBrightnessChanged(int brightness);
	}

	private OnBrightnessChangedListener mListener = null;
	private int mMinimum;

	public BrightnessBar(Context context) {
		super(context);
		init(context);
	}

	public BrightnessBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BrightnessBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		mMinimum = context.getResources().getInteger(R.integer.brightness_mini_value);
		setMax(100);
		setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				if (progress < mMinimum) {
					// setProgress is not from the user, so it does not come back here.
					progress = mMinimum;
					setProgress(progress);
				}
				if (mListener != null) {
					mListener.onBrightnessChanged(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	/**
	 * Shows the brightness (0..100) without calling the listener.
	 */
	public void setBrightness(int brightness)
	{
		setProgress(brightness);
	}

	public void setOnBrightnessChangedListener(OnBrightnessChangedListener listener)
	{
		mListener = listener;
	}
}
