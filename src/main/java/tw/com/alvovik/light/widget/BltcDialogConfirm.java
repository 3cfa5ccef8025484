/*
 * Builds a two-button confirmation dialog from the dialog_bltc_confirm layout. init finds the
 * title, message and button views that the setters later write to, and points both buttons at this
 * class's onClick. onClick picks the listener method by the clicked view's id, then closes the
 * dialog.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tw.com.alvovik.light.R;

/**
 * Title, message and two named buttons. Either button calls the listener and then dismisses the
 * dialog, so callers never dismiss it themselves. The listener may be set after show().
 */
public class BltcDialogConfirm extends Dialog implements View.OnClickListener {

	private Context mContext;
	private OnButtonClickListener mListener = null;
	private Button mButtonPostive, mButtonNegative;
	private TextView mMessage;
	private TextView mTitle;

	public BltcDialogConfirm(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		// Must come before setContentView, since Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_bltc_confirm);
		// Removes the default dialog frame so only the layout's own background shows.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
		mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

		mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
		mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);
		mButtonPostive.setOnClickListener(this);
		mButtonNegative.setOnClickListener(this);

		setCanceledOnTouchOutside(false);		//Prevent Dialog dismiss when touching outside
	}

	/**
	 * A String argument picks this overload over Dialog.setTitle(CharSequence), so text goes to
	 * the layout's title view; the window title bar was removed.
	 */
	public void setTitle(String text)  {
		mTitle.setText(text);
	}

	public void setMessage(String text)  {
		mMessage.setText(text);
	}

	public void setButtonName(String postiveName, String negativeName)
	{
		mButtonPostive.setText(postiveName);
		mButtonNegative.setText(negativeName);
	}

	public void setOnButtonClickListener(OnButtonClickListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onClick(View v)
	{
		// With no listener set, either button still closes the dialog.
		switch (v.getId()) {
			case R.id.dialog_bltc_button_positive:
				if (mListener != null) {
					mListener.onPositiveButtonClick(v);
				}
				break;

			case R.id.dialog_bltc_button_negative:
				if (mListener != null) {
					mListener.onNegativeButtonClick(v);
				}
				break;

			default:
				// Clicks from any other view return here without dismissing.
				return;
		}
		// Skips the dismiss when the listener has already closed the dialog.
		if (isShowing()) {
			dismiss();
		}
	}

	public interface OnButtonClickListener {
		void onPositiveButtonClick(View v);
		void onNegativeButtonClick(View v);
	}
}
