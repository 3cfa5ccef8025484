/*
 * Asks the user for text under a title, with positive and negative buttons whose clicks go to a
 * registered listener. Neither button closes the dialog, and touches outside do not either; the
 * listener reads getInputText and calls dismiss itself.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcDialogInputText extends Dialog implements View.OnClickListener{

	private Context mContext;
	private OnButtonClickListener mListener=null;
	private Button mButtonPostive, mButtonNegative;
	private EditText mInputText;
	private TextView mTitle;
	
	public BltcDialogInputText(Context context) {
		super(context);
		init(context);
	}
	
	private void init(Context context)
	{
		mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_bltc_input_text);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
		mInputText = (EditText) findViewById(R.id.dialog_bltc_edit_text);

		mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
		mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);

		mButtonPostive.setOnClickListener(this);
		mButtonNegative.setOnClickListener(this);
		setCanceledOnTouchOutside(false);

	}
	
	public void setTitle(String text)  {
		mTitle.setText(text);
	}

	public void setInputText(String text)
	{
		mInputText.setText(text);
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

		// With no listener set, both buttons do nothing.
		switch(v.getId())
		{
			case  R.id.dialog_bltc_button_negative:
				if (mListener != null) {
					mListener.onNegativeButtonClick(v);
				}
				break;

			case R.id.dialog_bltc_button_positive:
				if (mListener != null) {
					mListener.onPositiveButtonClick(v);
				}
				break;
		}
	}

	public String getInputText() {
		// Reads the field at call time, so it reflects any edits made after setInputText.
		return mInputText.getText().toString();
	}


	public interface OnButtonClickListener {
		void onPositiveButtonClick(View v);
		void onNegativeButtonClick(View v);
	};
	
}
