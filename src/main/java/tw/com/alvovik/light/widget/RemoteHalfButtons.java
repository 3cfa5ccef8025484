package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;

/**
 * Half of a remote's key set: eight keys in four rows of two, numbered 1 to 8. The button id is
 * the 0-based key index, the index into the per-key function, group and scene arrays. Tapping a
 * key selects it and then reports it; a long press only reports it.
 */
public class RemoteHalfButtons extends LinearLayout {

	public interface OnRemoteButtonClickListener {
		void onClick(int buttonId);
		void onLongClick(int buttonId);
	}

	/** Keys per remote, as the remote key replies carry eight entries. */
	private static final int BUTTON_COUNT = 8;
	private static final int COLUMN_COUNT = 2;

	private OnRemoteButtonClickListener mListener = null;
	private TextView[] mButtons = new TextView[BUTTON_COUNT];
	private int mSelectId = 0;

	public RemoteHalfButtons(Context context) {
		super(context);
		init(context);
	}

	public RemoteHalfButtons(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RemoteHalfButtons(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		setOrientation(VERTICAL);
		float density = context.getResources().getDisplayMetrics().density;
		int margin = (int) (6 * density);
		int padding = (int) (14 * density);

		LinearLayout row = null;
		for (int i = 0; i < BUTTON_COUNT; i++) {
			if (i % COLUMN_COUNT == 0) {
				row = new LinearLayout(context);
				row.setOrientation(HORIZONTAL);
				addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			final int buttonId = i;
			TextView button = new TextView(context);
			button.setText(String.valueOf(i + 1));
			button.setGravity(Gravity.CENTER);
			button.setPadding(padding, padding, padding, padding);
			button.setTextColor(ContextCompat.getColor(context, R.color.widget_item_text));
			button.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectButtonId(buttonId);
					if (mListener != null) {
						mListener.onClick(buttonId);
					}
				}
			});
			button.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					if (mListener != null) {
						mListener.onLongClick(buttonId);
					}
					return true;
				}
			});
			LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
			params.setMargins(margin, margin, margin, margin);
			row.addView(button, params);
			mButtons[i] = button;
		}
		updateButtonView();
	}

	public void setOnRemoteButtonClickListener(OnRemoteButtonClickListener listener)
	{
		mListener = listener;
	}

	/**
	 * @return the selected key's 0-based index (0 until one is chosen)
	 */
	public int getSelectButtonId()
	{
		return mSelectId;
	}

	/**
	 * Selects the key and redraws the keys.
	 */
	public void setSelectButtonId(int buttonId)
	{
		mSelectId = buttonId;
		updateButtonView();
	}

	/**
	 * Redraws the keys: the selected one in the selected colour, the others unselected.
	 */
	public void updateButtonView()
	{
		for (int i = 0; i < mButtons.length; i++) {
			GradientDrawable shape = new GradientDrawable();
			shape.setCornerRadius(8 * getResources().getDisplayMetrics().density);
			shape.setColor(ContextCompat.getColor(getContext(),
					i == mSelectId ? R.color.widget_item_selected : R.color.widget_item_unselected));
			mButtons[i].setBackground(shape);
		}
	}
}
