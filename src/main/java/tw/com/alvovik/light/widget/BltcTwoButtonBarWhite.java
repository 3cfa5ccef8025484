/*
 * Recolours BltcTwoButtonBar by overriding its two colour hooks; the parent's init calls them
 * during construction, so they return resource ids directly and use no field of this class.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.util.AttributeSet;

import tw.com.alvovik.light.R;

/**
 * BltcTwoButtonBar in the white theme: same buttons and the same OnTwoButtonClickListener.
 */
public class BltcTwoButtonBarWhite extends BltcTwoButtonBar {

	public BltcTwoButtonBarWhite(Context context) {
		super(context);
	}

	public BltcTwoButtonBarWhite(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BltcTwoButtonBarWhite(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected int getBackgroundColorRes()
	{
		return R.color.widget_bar_white_background;
	}

	@Override
	protected int getTextColorRes()
	{
		return R.color.widget_bar_white_text;
	}
}
