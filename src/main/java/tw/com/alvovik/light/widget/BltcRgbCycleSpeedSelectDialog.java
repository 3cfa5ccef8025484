package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

/**
 * Lets the user pick the RGB cycle speed. Picking a speed calls the listener and dismisses.
 * The cycle period for each speed is based on R.integer.RGB_CYCLE_DEFAULT_SECOND: MEDIUM is the
 * default period, SLOW twice as long and FAST half as long (at least 1 second).
 */
public class BltcRgbCycleSpeedSelectDialog extends Dialog {

	public enum RgbCycleSpeed {
		SLOW,
		MEDIUM,
		FAST
	}

	public interface OnCycleSpeedChangedListener {
		void onSpeedChanged(RgbCycleSpeed speed);
	}

	private Context mContext;
	private OnCycleSpeedChangedListener mListener = null;
	private RgbCycleSpeed mSpeed = RgbCycleSpeed.MEDIUM;
	private TextView[] mItems = new TextView[RgbCycleSpeed.values().length];

	public BltcRgbCycleSpeedSelectDialog(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bltc_rgb_cycle_speed);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		int[] names = {R.string.widget_rgb_cycle_speed_slow, R.string.widget_rgb_cycle_speed_medium,
				R.string.widget_rgb_cycle_speed_fast};
		int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		LinearLayout list = (LinearLayout) findViewById(R.id.widget_rgb_cycle_speed_list);
		for (final RgbCycleSpeed speed : RgbCycleSpeed.values()) {
			TextView item = new TextView(mContext);
			item.setText(names[speed.ordinal()]);
			item.setGravity(Gravity.CENTER);
			item.setPadding(padding, padding, padding, padding);
			item.setTextColor(ContextCompat.getColor(mContext, R.color.widget_item_text));
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectSpeed(speed);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = padding / 2;
			list.addView(item, params);
			mItems[speed.ordinal()] = item;
		}
		updateItems();
		setCanceledOnTouchOutside(false);
	}

	private void selectSpeed(RgbCycleSpeed speed)
	{
		setSpeed(speed);
		if (mListener != null) {
			mListener.onSpeedChanged(speed);
		}
		dismiss();
	}

	private void updateItems()
	{
		for (int i = 0; i < mItems.length; i++) {
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(8 * mContext.getResources().getDisplayMetrics().density);
			shape.setColor(ContextCompat.getColor(mContext,
					i == mSpeed.ordinal() ? R.color.widget_item_selected : R.color.widget_item_unselected));
			mItems[i].setBackground(shape);
		}
	}

	/**
	 * The listener keeps its original spelling, "Cyccle".
	 */
	public void setOnCyccleSpeedChangedListener(OnCycleSpeedChangedListener listener)
	{
		mListener = listener;
	}

	/**
	 * Marks the speed shown as chosen; it does not call the listener.
	 */
	public void setSpeed(RgbCycleSpeed speed)
	{
		mSpeed = speed;
		updateItems();
	}

	/**
	 * @return the RGB cycle period in seconds for the speed
	 */
	public int getSecond(RgbCycleSpeed speed)
	{
		int defaultSecond = mContext.getResources().getInteger(R.integer.RGB_CYCLE_DEFAULT_SECOND);
		switch (speed) {
			case SLOW:
				return defaultSecond * 2;
			case FAST:
				return Math.max(1, defaultSecond / 2);
			case MEDIUM:
			default:
				return defaultSecond;
		}
	}

	/**
	 * The speed whose period is nearest to the given seconds. 0 (no time chosen yet) gives MEDIUM,
	 * the default speed.
	 */
	public RgbCycleSpeed timeToSpeed(int seconds)
	{
		if (seconds <= 0) {
			return RgbCycleSpeed.MEDIUM;
		}
		RgbCycleSpeed nearest = RgbCycleSpeed.MEDIUM;
		int nearestDiff = Math.abs(getSecond(nearest) - seconds);
		for (RgbCycleSpeed speed : RgbCycleSpeed.values()) {
			int diff = Math.abs(getSecond(speed) - seconds);
			if (diff < nearestDiff) {
				nearest = speed;
				nearestDiff = diff;
			}
		}
		return nearest;
	}
}
