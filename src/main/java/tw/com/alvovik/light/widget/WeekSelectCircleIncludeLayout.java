package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

/**
 * Seven day circles, Sunday (0) to Saturday (6), built in code in a week_select_start/stop row.
 * A tap toggles a day while touch is enabled and the row is enabled; a disabled row is grey.
 */
public class WeekSelectCircleIncludeLayout {

	private static final int DAYS = 7;

	private LinearLayout mRow;
	private TextView[] mDays = new TextView[DAYS];
	private boolean[] mSelected = new boolean[DAYS];
	private boolean mEnabled = true;
	private boolean mTouchEnable = true;

	public void initView(LinearLayout weekRow)
	{
		mRow = weekRow;
		Context context = weekRow.getContext();

		String[] names = context.getResources().getStringArray(R.array.widget_week_day_short);
		int margin = (int) (2 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < DAYS; i++) {
			TextView day = new TextView(context);
			day.setText(names[i]);
			day.setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			params.setMargins(margin, margin, margin, margin);
			weekRow.addView(day, params);
			day.setTextColor(ContextCompat.getColor(context, R.color.widget_item_text));
			final int dayIdx = i;
			day.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mTouchEnable && mEnabled) {
						mSelected[dayIdx] = !mSelected[dayIdx];
						updateDay(dayIdx);
					}
				}
			});
			mDays[i] = day;
		}
		updateDays();
	}

	private void updateDays()
	{
		for (int i = 0; i < DAYS; i++) {
			updateDay(i);
		}
	}

	private void updateDay(int dayIdx)
	{
		TextView day = mDays[dayIdx];
		int colorRes;
		if (!mEnabled) {
			colorRes = R.color.widget_item_disabled;
		} else if (mSelected[dayIdx]) {
			colorRes = R.color.widget_item_selected;
		} else {
			colorRes = R.color.widget_item_unselected;
		}
		GradientDrawable circle = new GradientDrawable();
		circle.setShape(GradientDrawable.OVAL);
		circle.setColor(ContextCompat.getColor(day.getContext(), colorRes));
		day.setBackground(circle);
	}

	/**
	 * @param selected seven flags, Sunday first; missing entries count as not selected
	 */
	public void setSelected(boolean[] selected)
	{
		for (int i = 0; i < DAYS; i++) {
			mSelected[i] = selected != null && i < selected.length && selected[i];
		}
		updateDays();
	}

	/**
	 * @param dayIdx 0 (Sunday) to 6 (Saturday)
	 */
	public boolean isSelected(int dayIdx)
	{
		return mSelected[dayIdx];
	}

	/**
	 * A disabled row is grey and ignores taps; the selection is kept.
	 */
	public void setEnabled(boolean enabled)
	{
		mEnabled = enabled;
		for (TextView day : mDays) {
			day.setEnabled(enabled);
		}
		updateDays();
	}

	/**
	 * Whether taps toggle the days.
	 */
	public void setTouchEnable(boolean enable)
	{
		mTouchEnable = enable;
		for (TextView day : mDays) {
			day.setClickable(enable);
		}
	}

	public void setVisibility(int visibility)
	{
		mRow.setVisibility(visibility);
	}
}
