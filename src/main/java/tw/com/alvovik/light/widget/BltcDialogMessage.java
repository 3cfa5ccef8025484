/*
 * Shows a title and a message with a single positive button; a click informs the registered
 * listener, if any, and then dismisses the dialog. Setters adjust the title, message text,
 * visibility, line limit, button label and message height after construction.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogMessage extends Dialog implements View.OnClickListener{
	public enum BltcDialogMode {
		SHOW_CONFIRM,
		SHOW_MESSAGE,
		INPUT_TEXT
	}


	private Context mContext;
	private OnButtonClickListener mListener=null;
	private Button mButtonPostive;
	private TextView mMessage;
	private TextView mTitle;
	
	public BltcDialogMessage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_bltc_message);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
		mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

		mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);

		mButtonPostive.setOnClickListener(this);
		
		setCanceledOnTouchOutside(false);		//Prevent Dialog dismiss when touching outside

	}
	
	public void setTitle(String text)  {
		mTitle.setText(text);
	}
	
	public void setMessage(String text)  {
		mMessage.setText(text);
	}

	/**
	 * Replaces the message view's layout params with full width and content height, dropping
	 * whatever size the layout file gave it.
	 */
	public void setMessageHeightWarpContent()
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		mMessage.setLayoutParams(params);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {

			case R.id.dialog_bltc_button_positive:
				// The listener runs before dismiss, so it still sees the dialog showing.
				if(mListener!=null) {
					mListener.onPositiveButtonClick(v);
				}
				dismiss();
				break;

			// Only the positive button is registered with this listener, so other ids are ignored.
			default:
				break;
		}
	}

	public void setOnButtonClickListener(OnButtonClickListener listener)
	{
		mListener = listener;
	}
	
	public void setButtonName(String postiveName)  
	{
		mButtonPostive.setText(postiveName);
	}

	/**
	 * Takes View.VISIBLE, View.INVISIBLE or View.GONE.
	 */
	public void setMessageVisibility(int visibility)
	{
		mMessage.setVisibility(visibility);
	}

	public void setMessageMaxLines(int maxLines) {
		mMessage.setMaxLines(maxLines);
	}

	public interface OnButtonClickListener {
		public void onPositiveButtonClick(View v);
	}
}
