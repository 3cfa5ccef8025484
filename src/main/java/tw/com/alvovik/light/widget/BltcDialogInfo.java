package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import tw.com.alvovik.light.R;

/**
 * Title and message with no button. The caller dismisses it (for example after a delay); back
 * or a touch outside also closes it, since there is no button to do so.
 */
public class BltcDialogInfo extends Dialog {

	private Context mContext;
	private TextView mMessage;
	private TextView mTitle;

	public BltcDialogInfo(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_bltc_info);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);
		mMessage = (TextView) findViewById(R.id.dialog_bltc_message);

		setCanceledOnTouchOutside(true);
	}

	public void setTitle(String text)  {
		mTitle.setText(text);
	}

	public void setMessage(String text)  {
		mMessage.setText(text);
	}
}
