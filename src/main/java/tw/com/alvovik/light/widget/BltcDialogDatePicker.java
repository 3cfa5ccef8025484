/*
 * Lets the user pick a date with three number pickers and reports it when the positive button is
 * pressed. The constructor builds the views in init, seeds a Calendar with the given date, sizes
 * the day picker to that month and centres the year range on the given year before setting the
 * picker values. Afterwards mCalendar follows the year and month pickers through the shared change
 * listener, which resizes the day range and re-centres the year range. The day picker is read only
 * on confirm, and month values run 0 to 11 as Calendar uses them.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import java.util.Calendar;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcDialogDatePicker extends Dialog {

	private Context mContext;
	private Button mButtonPostive, mButtonNegative;
	private NumberPicker mPickerMonth, mPickerDay, mPickerYear;
	private TextView mTitle;
	/**
	 * Holds the chosen year and month for computing month lengths; setPickerDayRange leaves its
	 * day field at the month's last day, not at the picked day.
	 */
	private Calendar mCalendar;
	private String[] displayMonth;
	public OnDateSetListener mDateSetListener;
    private String TAG = getClass().getSimpleName();


    public interface OnDateSetListener {

        /**
         * @param picker The dialog associated with this listener.
         * @param year The year that was set.
         * @param month The month that was set (0-11) for compatibility
         *  with {@link Calendar}.
         * @param day The day of the month that was set.
         */
        public void onDateSet(BltcDialogDatePicker picker, int year, int month,
                              int day);
    }

	/**
	 *
	 * @param listener will be called when click positive button
	 * @param month (0-11) for compatibility with {@link Calendar}.
	 */
	public BltcDialogDatePicker(Context context, OnDateSetListener listener, int year, int month, int dayOfMonth) {
		super(context);
		init(context);

		mDateSetListener = listener;

		Calendar calendar = Calendar.getInstance();
		calendar.set(year, month, dayOfMonth);
		mCalendar = calendar;
		// Ranges are set first so the values below fall inside them; init's defaults cover only
		// years 2001 to 2005 and days 1 to 30.
		setPickerDayRange();
		updateYearRange(year-2, year+2);

		// With wrapping off, scrolling past either end of the five-year window stops instead of
		// jumping to the other end.
		mPickerYear.setWrapSelectorWheel(false);
		mPickerYear.setValue(year);
		mPickerMonth.setValue(month);
		mPickerDay.setValue(dayOfMonth);
	}

	/**
	 * Only the year and month pickers are registered with this listener, so day changes are not
	 * tracked in mCalendar.
	 */
	private NumberPicker.OnValueChangeListener mValueChangeListener = new NumberPicker.OnValueChangeListener() {
		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			switch (picker.getId())
			{
				case R.id.picker_month:
					mCalendar.set(Calendar.MONTH, mPickerMonth.getValue());
					setPickerDayRange();
					break;

				case R.id.picker_year:
					int year = mPickerYear.getValue();
					mCalendar.set(Calendar.YEAR, year);
					// Re-centres the window on the new year: picking 2026 from 2022..2026 gives
					// 2024..2028, so the user can keep scrolling further.
					updateYearRange(year-2, year+2);
					// Recomputed because February's length depends on the year.
					setPickerDayRange();
					break;

			}
		}
	};

	private void setPickerDayRange()
	{
		// Finds the first and last day by setting the day field to each actual bound and reading
		// it back; February 2024 gives 1 to 29, February 2023 gives 1 to 28.
		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
		int min = mCalendar.get(Calendar.DAY_OF_MONTH);
		mPickerDay.setMinValue(min);

		mCalendar.set(Calendar.DAY_OF_MONTH, mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		int max = mCalendar.get(Calendar.DAY_OF_MONTH);
		mPickerDay.setMaxValue(max);

		// The month is logged one-based, so a Calendar month of 1 prints as 2.
		BltcDebug.DbgLog(TAG, String.format("SetDayRange, Year=%d, month=%d, day=%d~%d",
		mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH)+1, min, max));
	}

	private void init(Context context)
	{
		mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bltc_date_picker_orange);
		// Clears the default window background so only the layout's own views are drawn.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
		mButtonPostive.setOnClickListener(onClickListener);
		mButtonPostive.setText( mContext.getString(R.string.button_confirm) );
		mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
		mButtonNegative.setOnClickListener(onClickListener);
		mButtonNegative.setText( mContext.getString(R.string.button_cancel) );

		mPickerYear = (NumberPicker) findViewById(R.id.picker_year);
		mPickerYear.setMinValue(2001);
		mPickerYear.setMaxValue(2005);

		// The picker keeps values 0 to 11 and shows the matching entry of this array for each
		// value.
		displayMonth = mContext.getResources().getStringArray(R.array.array_month_simple);
		mPickerMonth = (NumberPicker) findViewById(R.id.picker_month);
		mPickerMonth.setMinValue(0);
		mPickerMonth.setMaxValue(11);
		mPickerMonth.setDisplayedValues(displayMonth);

		mPickerDay = (NumberPicker) findViewById(R.id.picker_day);
		mPickerDay.setMinValue(1);
		mPickerDay.setMaxValue(30);
		
		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
        mPickerYear.setOnValueChangedListener(mValueChangeListener);
        mPickerMonth.setOnValueChangedListener(mValueChangeListener);
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			switch (v.getId())
			{
				case R.id.dialog_bltc_button_negative:
					clickNegative();
					break;
				case R.id.dialog_bltc_button_positive:
					clickPositive();
					break;
			}
		}
	};

	private void clickPositive()
	{
		if (mDateSetListener != null) {
			// Picker values are passed directly: month 0 to 11, and a day kept within the chosen
			// month by the day picker's range.
			mDateSetListener.onDateSet(this, mPickerYear.getValue(), mPickerMonth.getValue(), mPickerDay.getValue());
		}
		// Dismisses whether or not a listener is set.
		dismiss();
	}

	private void clickNegative()
	{
		dismiss();
	}

	public void setTitle(String text)
	{
		mTitle.setText(text);
	}

	private void updateYearRange(int yearStart, int yearEnd)
	{
		mPickerYear.setMinValue(yearStart);
		mPickerYear.setMaxValue(yearEnd);
	}

	/**
	 * Changes only the year column's visibility; on confirm the year is still read from the
	 * picker's value.
	 */
	public void setYearVisibilty(int visibility)
	{
		mPickerYear.setVisibility(visibility);
	}


}
