package tw.com.alvovik.light.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Builds the brightness and colour-temperature bars, one above the other, in the
 * sub_brightness_and_temperature block. Values are 0..100, and only user drags reach the
 * listener. The setters may run before initView: the state is kept and applied when the views
 * come.
 */
public class BrightnessAndColorTemperature {

	public interface OnChangedListener {
		void brightnessChanged(int brightness);
		void temperatureChanged(int temperature);
	}

	private OnChangedListener mListener = null;
	private View mSubLayout;
	private SeekBar mBrightnessBar;
	private SeekBar mTemperatureBar;

	private int mBrightness = 0;
	private int mTemperature = 0;
	private int mVisibility = View.VISIBLE;
	private int mCtVisibility = View.VISIBLE;

	public void initView(View subLayout)
	{
		mSubLayout = subLayout;
		LinearLayout column = new LinearLayout(subLayout.getContext());
		column.setOrientation(LinearLayout.VERTICAL);
		mBrightnessBar = addBar(column);
		mTemperatureBar = addBar(column);
		((ViewGroup) subLayout).addView(column, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		mBrightnessBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				mBrightness = progress;
				if (mListener != null) {
					mListener.brightnessChanged(progress);
				}
			}
		});
		mTemperatureBar.setOnSeekBarChangeListener(new SimpleSeekBarListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser) {
					return;
				}
				mTemperature = progress;
				if (mListener != null) {
					mListener.temperatureChanged(progress);
				}
			}
		});

		setBrightness(mBrightness);
		setTemperature(mTemperature);
		setVisibility(mVisibility);
		setCtVisibility(mCtVisibility);
	}

	private static SeekBar addBar(LinearLayout column)
	{
		SeekBar bar = new SeekBar(column.getContext());
		bar.setMax(100);
		column.addView(bar, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		return bar;
	}

	public void setOnChangedListener(OnChangedListener listener)
	{
		mListener = listener;
	}

	/**
	 * Shows the brightness (0..100) without calling the listener.
	 */
	public void setBrightness(int brightness)
	{
		mBrightness = brightness;
		if (mBrightnessBar != null) {
			mBrightnessBar.setProgress(brightness);
		}
	}

	/**
	 * Shows the colour temperature (0..100) without calling the listener.
	 */
	public void setTemperature(int temperature)
	{
		mTemperature = temperature;
		if (mTemperatureBar != null) {
			mTemperatureBar.setProgress(temperature);
		}
	}

	/** Visibility of the whole block. */
	public void setVisibility(int visibility)
	{
		mVisibility = visibility;
		if (mSubLayout != null) {
			mSubLayout.setVisibility(visibility);
		}
	}

	/** Visibility of the colour-temperature bar only. */
	public void setCtVisibility(int visibility)
	{
		mCtVisibility = visibility;
		if (mTemperatureBar != null) {
			mTemperatureBar.setVisibility(visibility);
		}
	}

	/**
	 * @return a debug string of the kept visibilities, e.g. "br=VISIBLE,ct=INVISIBLE"
	 */
	public String dumpVisibility()
	{
		return "br=" + visibilityName(mVisibility) + ",ct=" + visibilityName(mCtVisibility);
	}

	private static String visibilityName(int visibility)
	{
		switch (visibility) {
			case View.VISIBLE:
				return "VISIBLE";
			case View.INVISIBLE:
				return "INVISIBLE";
			case View.GONE:
				return "GONE";
			default:
				return Integer.toString(visibility);
		}
	}

	private static abstract class SimpleSeekBarListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}
}
