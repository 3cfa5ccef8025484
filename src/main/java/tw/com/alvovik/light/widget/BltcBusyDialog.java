/*
 * Shows a busy dialog with a progress bar and an optional message, built from its own layout and
 * style in the constructor. Callers then move the bar through setProgress or increaseProgress and
 * may register a listener that hears when the user backs out.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;

public class BltcBusyDialog extends Dialog {

	private Context mContext;
	private ProgressBar mProgressBusy;
	private TextView textMessage;
	private CanceledListener mCanceledListener;
	
	public interface CanceledListener
	{
		public void onUserCanceled();
	}
	
	public BltcBusyDialog(Context context) {
		super(context, R.style.BltcBusyDialog);
		init(context);
	}

	private void init(Context context)
	{
		mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.dialog_bltc_busy);
		mProgressBusy = (ProgressBar) findViewById(R.id.progress_busy);
		mProgressBusy.getMax();
		
		setCanceledOnTouchOutside(false);	//Prevent Dialog dismiss when touching outside
		textMessage = (TextView) findViewById(R.id.busy_message);
	}


	/***
	 * Set progress value
	 */
	public void setProgress(int value)
	{
		 mProgressBusy.setProgress(value);
	}

	/**
	 * Increase the value add to current progressBar
	 * @param value if add value exceed progress max, it will start from min again
	 */
	public void increaseProgress(int value)
	{
		// The value wraps by one max: with max 100, progress 90 plus 30 gives 120, which becomes
		// 20.
		int progress = mProgressBusy.getProgress();
		progress = progress + value;
		if (progress >= mProgressBusy.getMax()) {
			progress = progress - mProgressBusy.getMax();
		}

		mProgressBusy.setProgress(progress);
	}

	public void setMessage(String msg)
	{
		textMessage.setText(msg);
		// Visibility is forced on every call, so callers need not show the message view
		// separately.
		textMessage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		// The default back handling runs first; the listener is told afterwards and only if one
		// was registered, so with no listener the press has only its default effect.
		super.onBackPressed();
		if (mCanceledListener != null) {
			mCanceledListener.onUserCanceled();
		}
	}


	public void setCanceledListener(CanceledListener listener)
	{
		mCanceledListener = listener;
	}
}
