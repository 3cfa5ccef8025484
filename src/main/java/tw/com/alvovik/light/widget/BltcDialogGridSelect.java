/*
 * Presents icons with names in a grid for single selection, with positive and negative buttons.
 * setItems fills the inner SelectAdapter, which draws each cell, marks the selected one and sizes
 * names containing a line break to the line count fixed in the constructor. Pressing the positive
 * button passes the first selected position, or NO_SELECT, to the registered
 * OnButtonClickListener. Either button then dismisses the dialog. getName and getIconId let
 * subclasses map a reported position back to its data.
 */
package tw.com.alvovik.light.widget;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcDialogGridSelect extends Dialog implements View.OnClickListener{
	private String TAG = BltcDialogGridSelect.class.getSimpleName();
	private Context mContext;
	private OnButtonClickListener mListener = null;
	/**
	 * Sentinel position reported when no cell is selected.
	 */
	public static final int NO_SELECT = -8765;

	private GridView gridSelect = null;
	private SelectAdapter mAdapter = null;
	
	private TextView mTitle;

	private Button mButtonPostive, mButtonNegative;
	/**
	 * Line count applied only to names holding a line break; it is never below 1.
	 */
	private int mMaxLinesOfName;

	public BltcDialogGridSelect(Context context, int maxLinesOfName) {
		super(context);
		mContext = context;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_bltc_grid_select);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mTitle = (TextView) findViewById(R.id.dialog_bltc_title);

		gridSelect = (GridView) findViewById(R.id.gridSelect);
		mAdapter = new SelectAdapter(mContext);

		mMaxLinesOfName = 1;
		// Values below 1, such as 0 or negatives, keep the default of 1.
		if (maxLinesOfName >= 1) {
			mMaxLinesOfName = maxLinesOfName;
		}

		gridSelect.setAdapter(mAdapter);


		mButtonPostive = (Button) findViewById(R.id.dialog_bltc_button_positive);
		mButtonNegative = (Button) findViewById(R.id.dialog_bltc_button_negative);

		mButtonPostive.setOnClickListener(this);
		mButtonNegative.setOnClickListener(this);
		setCanceledOnTouchOutside(false);

	}
	
	@Override
	public void onClick(View v) 
	{
		if (v == mButtonPostive)
		{
			if (mListener != null) {
				int position = mAdapter.getSelectPosition();
				mListener.onPositiveButtonClick(mButtonPostive, position);
			}
		}
		else if (v == mButtonNegative)
		{
			if (mListener != null) {
				mListener.onNegativeButtonClick(mButtonNegative);
			}
		}

		// Runs after either button, so a listener cannot keep the dialog open.
		this.dismiss();
	}
	
	public void setTitle(String text)  {
		mTitle.setText(text);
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
	
	/**
	 * set names and icons to GridView Items
	 * @param resIcons icon resource will show
	 * @param names item names will show
	 */
	public void setItems(Integer[] resIcons, String[] names)
	{
		if(mAdapter != null) {
			mAdapter.setData(resIcons, names);
		}
	}

	public String getName(int position)
	{
		return mAdapter.getName(position);
	}

	public int getIconId(int position)
	{
		return mAdapter.getIconId(position);
	}

	public void setNumColumns(int num)
	{
		if (gridSelect != null) {
			gridSelect.setNumColumns(num);
		}
		gridSelect.invalidate();
	}

	public void setSelected(int position)
	{
		// Marks the given position selected in the adapter, which was put in single-select mode in
		// its constructor.
		mAdapter.setSelected(position, true);
	}

	private class SelectAdapter extends BltcIconListAdapter
	{

		public SelectAdapter(Context context) {
			super(context);
			// Every cell's selection mark uses this drawable.
			setSelectedIcon(R.drawable.icon_mark_plus);
			setSelectedMode(SelectMode.SINGLE_SELECT);
		}


		/**
		 * get selected position
		 * @return select position or {@link #NO_SELECT} if not select item
		 */
		public int getSelectPosition()
		{
			// Scans from the start and stops at the first selected index; with nothing selected,
			// or an empty list, NO_SELECT is returned.
			int ret = NO_SELECT;
			for (int i = 0; i < getCount(); i++) {
				if (isSelected(i)) {
					ret = i;
					break;
				}
			}
			return  ret;
		}


		@Override
		public View getView(int position, View v, ViewGroup parent) 
		{
			// A new view is inflated on every call and the passed-in view v is not reused, so each
			// cell is built fresh.
			View item = mInflater.inflate(R.layout.item_bltc_icon_list_auto_size, null);
			
			ImageView icon = (ImageView) item.findViewById(R.id.bltc_item_icon);
			// A null icon or a bad resource id for this position is only logged, and the cell is
			// left without an image.
			try {
				icon.setImageResource(mIcons.get(position));
			} catch (Exception e) {
                Log.d(BltcDialogGridSelect.this.TAG, e.toString());
			}
			
			ImageView imgSelect = (ImageView) item.findViewById(R.id.bltc_item_selected_mark);
			imgSelect.setImageResource(mSelectedIcon);
			if (imgSelect != null) {
				// The mark shows only when the position is selected and the base adapter's
				// mShowSelectedIcon is on; INVISIBLE keeps the space so cells line up.
				if (mSelected[position] && mShowSelectedIcon) {
					imgSelect.setVisibility(View.VISIBLE);
				}
				else {
					imgSelect.setVisibility(View.INVISIBLE);
				}
			}

			TextView nameView = (TextView) item.findViewById(R.id.bltc_item_name);
			String name = mNames.get(position);
			// Both a literal backslash-n sequence and a real newline count as a break: with
			// mMaxLinesOfName 2, "Ceiling\nLight" gets exactly two lines while "Bulb" gets one.
			if (name.contains("\\n") || name.contains("\n")) {
				nameView.setMaxLines(mMaxLinesOfName);
				nameView.setLines(mMaxLinesOfName);
			}
			else {
				nameView.setMaxLines(1);
				nameView.setLines(1);
			}
			nameView.setText(mNames.get(position));

			// One listener per cell serves both click and long click for that position.
			OnIconClickListener listener = new OnIconClickListener(position);
			item.setOnClickListener(listener);
			item.setOnLongClickListener(listener);


			BltcDebug.DbgLog(BltcDialogGridSelect.this.TAG, "maxLines=" + nameView.getMaxLines() + "," + nameView.getText());
			return item;
		}

		protected String getName(int position)
		{
			return mNames.get(position);
		}

		protected int getIconId(int position)
		{
			Integer iconId = mIcons.get(position);
			// Null entries map to 0 so callers always get an int.
			if (iconId == null) {
				iconId = 0;
			}
			return iconId;
		}
	}

	public interface OnButtonClickListener {
		public void onPositiveButtonClick(View v, int position);
		public void onNegativeButtonClick(View v);
	}
}
