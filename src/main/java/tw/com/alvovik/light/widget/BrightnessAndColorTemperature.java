package tw.com.alvovik.light.widget;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;

/**
 * Binds the brightness and colour-temperature bars of the sub_brightness_and_temperature block.
 * The first two seek bars in the block are taken as the brightness and CT bars; a block without
 * them gets both built in code. Values are 0..100, and only user drags reach the listener.
 * The setters may run before initView: the state is kept and applied when the views come.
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
	/** The CT bar's row, or the CT bar itself when it has no row of its own. */
	private View mCtRow;

	private int mBrightness = 0;
	private int mTemperature = 0;
	private int mVisibility = View.VISIBLE;
	private int mCtVisibility = View.VISIBLE;

	public void initView(View subLayout)
	{
		mSubLayout = subLayout;
		if (subLayout == null) {
			return;
		}

		ArrayList<SeekBar> bars = new ArrayList<SeekBar>();
		findSeekBars(subLayout, bars);
		if (bars.size() < 2 && subLayout instanceof ViewGroup) {
			LinearLayout column = new LinearLayout(subLayout.getContext());
			column.setOrientation(LinearLayout.VERTICAL);
			bars.clear();
			for (int i = 0; i < 2; i++) {
				SeekBar bar = new SeekBar(subLayout.getContext());
				column.addView(bar, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				bars.add(bar);
			}
			((ViewGroup) subLayout).addView(column, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		if (bars.size() < 2) {
			return;
		}

		mBrightnessBar = bars.get(0);
		mTemperatureBar = bars.get(1);
		mBrightnessBar.setMax(100);
		mTemperatureBar.setMax(100);

		// Hide the CT bar's own row, but never a parent that also holds the brightness bar.
		ViewParent parent = mTemperatureBar.getParent();
		if (parent instanceof View && parent != subLayout && parent != mBrightnessBar.getParent()) {
			mCtRow = (View) parent;
		} else {
			mCtRow = mTemperatureBar;
		}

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

	private static void findSeekBars(View view, ArrayList<SeekBar> bars)
	{
		if (view instanceof SeekBar) {
			bars.add((SeekBar) view);
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				findSeekBars(group.getChildAt(i), bars);
			}
		}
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

	/** Visibility of the colour-temperature row only. */
	public void setCtVisibility(int visibility)
	{
		mCtVisibility = visibility;
		if (mCtRow != null) {
			mCtRow.setVisibility(visibility);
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
