/*
 * Builds a horizontal bar of two equal-width text buttons in code and forwards their clicks to one
 * listener: the left button calls clickLeft, the right calls clickRight, and clicks are dropped
 * while no listener is set. Each constructor runs init, which colours the bar and creates both
 * buttons through the two overridable colour hooks, so a subclass only swaps those resource ids.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

/**
 * A bottom bar with two named buttons, built in code. Left is the confirm/save action and right
 * the cancel/remove action; their names start as confirm and cancel.
 */
public class BltcTwoButtonBar extends LinearLayout {

	public interface OnTwoButtonClickListener {
		void clickLeft();
		void clickRight();
	}

	private OnTwoButtonClickListener mListener = null;
	private TextView mButtonLeft, mButtonRight;

	public BltcTwoButtonBar(Context context) {
		super(context);
		init(context);
	}

	public BltcTwoButtonBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BltcTwoButtonBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	/**
	 * Runs inside the constructor, so a subclass's colour hooks are called before its own
	 * constructor body; overrides must only return constants.
	 */
	private void init(Context context)
	{
		setOrientation(HORIZONTAL);
		setBackgroundColor(ContextCompat.getColor(context, getBackgroundColorRes()));

		// createButton adds each button to the bar as it is made, so the left one must be created
		// first to sit on the left.
		mButtonLeft = createButton(context, context.getString(R.string.button_confirm));
		mButtonRight = createButton(context, context.getString(R.string.button_cancel));
		mButtonLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.clickLeft();
				}
			}
		});
		mButtonRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.clickRight();
				}
			}
		});
	}

	private TextView createButton(Context context, String name)
	{
		int padding = (int) (14 * context.getResources().getDisplayMetrics().density);
		TextView button = new TextView(context);
		button.setText(name);
		button.setGravity(Gravity.CENTER);
		button.setPadding(padding, padding, padding, padding);
		button.setTextSize(16);
		button.setTextColor(ContextCompat.getColor(context, getTextColorRes()));
		button.setClickable(true);
		// Width 0 with weight 1 gives each of the two buttons half of the bar's width.
		addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		return button;
	}

	/** Bar colour; the white bar overrides it. */
	protected int getBackgroundColorRes()
	{
		return R.color.widget_bar_background;
	}

	/** Button text colour; the white bar overrides it. */
	protected int getTextColorRes()
	{
		return R.color.widget_bar_text;
	}

	public void setLeftButtonName(String name)
	{
		mButtonLeft.setText(name);
	}

	public void setRightButtonName(String name)
	{
		mButtonRight.setText(name);
	}

	public void setOnTwoButtonClickListener(OnTwoButtonClickListener listener)
	{
		mListener = listener;
	}
}
