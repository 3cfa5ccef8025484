package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;

import tw.com.alvovik.light.R;

/**
 * 24-hour time picker with an hour (0-23) and a minute (0-59) wheel. Confirm reports the picked
 * time and dismisses; cancel only dismisses.
 */
public class BltcDialogTimePicker extends Dialog {

	private Context mContext;
	private Button mButtonPostive, mButtonNegative;
	private NumberPicker mPickerHour, mPickerMinute;
	private TextView mTitle;
	public OnTimeSetListener mTimeSetListener;

	public interface OnTimeSetListener {

		/**
		 * @param view The dialog associated with this listener.
		 * @param hourOfDay The hour that was set (0-23).
		 * @param minute The minute that was set (0-59).
		 */
		public void onTimeSet(BltcDialogTimePicker view, int hourOfDay, int minute);
	}

	/**
	 * @param listener will be called when click positive button
	 * @param hourOfDay (0-23) shown first
	 * @param minute (0-59) shown first
	 */
	public BltcDialogTimePicker(Context context, OnTimeSetListener listener, int hourOfDay, int minute) {
		super(context);
		init(context);

		mTimeSetListener = listener;
		mPickerHour.setValue(hourOfDay);
		mPickerMinute.setValue(minute);
	}

	private void init(Context context)
	{
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bltc_time_picker);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
		mButtonPostive.setOnClickListener(onClickListener);
		mButtonPostive.setText( mContext.getString(R.string.button_confirm) );
		mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
		mButtonNegative.setOnClickListener(onClickListener);
		mButtonNegative.setText( mContext.getString(R.string.button_cancel) );

		mPickerHour = (NumberPicker) findViewById(R.id.picker_hour);
		mPickerHour.setMinValue(0);
		mPickerHour.setMaxValue(23);
		mPickerHour.setFormatter(NumberPicker.getTwoDigitFormatter());

		mPickerMinute = (NumberPicker) findViewById(R.id.picker_minute);
		mPickerMinute.setMinValue(0);
		mPickerMinute.setMaxValue(59);
		mPickerMinute.setFormatter(NumberPicker.getTwoDigitFormatter());

		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
		setCanceledOnTouchOutside(false);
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
		if (mTimeSetListener != null) {
			mTimeSetListener.onTimeSet(this, mPickerHour.getValue(), mPickerMinute.getValue());
		}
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
}
