/*
 * Shows a borderless dialog built from dialog_bltc_simple_message; callers set the title and
 * button text after construction, and tapping the button closes it.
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
 * A title-only notice with one button, which dismisses the dialog.
 */
public class BltcDialogSimpleMessage extends Dialog implements View.OnClickListener {

	private Context mContext;
	private Button mButtonPostive;
	private TextView mTitle;

	public BltcDialogSimpleMessage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		// Must run before setContentView, as Android rejects window feature requests once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_bltc_simple_message);
		// A transparent window lets only the layout's own background show, without the default
		// dialog frame.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
		mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
		mButtonPostive.setOnClickListener(this);

		setCanceledOnTouchOutside(false);		//Prevent Dialog dismiss when touching outside
	}

	/**
	 * Sets the layout's title view, not the hidden window title.
	 */
	public void setTitle(String text)  {
		mTitle.setText(text);
	}

	public void setButtonName(String postiveName)
	{
		mButtonPostive.setText(postiveName);
	}

	@Override
	public void onClick(View v)
	{
		// The back key can still cancel, since only outside touches are turned off.
		if (v.getId() == R.id.dialog_bltc_button_positive) {
			dismiss();
		}
	}
}
