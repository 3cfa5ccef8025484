package tw.com.alvovik.light.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import tw.com.alvovik.light.R;

/**
 * A row of scene tiles, one per app-scene name, followed by an "add" tile. Taps and long presses
 * report the tile's scene name; the add tile reports {@link #ADD_SCENE_NAME}. The bar does not
 * select on its own: callers mark the chosen scene with setSelectedName.
 */
public class BltcSceneFunctionBar extends HorizontalScrollView {

	/** The name reported for the add tile. */
	private static final String ADD_SCENE_NAME = "bltc_scenebar_add_scene";

	public interface OnSceneClickListener {
		void onSceneClick(String sceneName);
		void onSceneLongClick(String sceneName);
	}

	private OnSceneClickListener mListener = null;
	private LinearLayout mRow;
	private TextView mAddTile;
	private ArrayList<String> mSceneNames = new ArrayList<String>();
	private ArrayList<TextView> mSceneTiles = new ArrayList<TextView>();
	private String mSelectedName = null;
	private boolean mEnableClick = true;
	private boolean mScenesHidden = false;
	private int mAddSceneVisibility = View.VISIBLE;

	public BltcSceneFunctionBar(Context context) {
		super(context);
		init(context);
	}

	public BltcSceneFunctionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BltcSceneFunctionBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context)
	{
		setHorizontalScrollBarEnabled(false);
		mRow = new LinearLayout(context);
		mRow.setOrientation(LinearLayout.HORIZONTAL);
		mRow.setGravity(Gravity.CENTER_VERTICAL);
		addView(mRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mAddTile = createTile(context, ADD_SCENE_NAME, context.getString(R.string.widget_scene_bar_add));
		mRow.addView(mAddTile);
		updateTiles();
	}

	private TextView createTile(Context context, final String sceneName, String text)
	{
		float density = context.getResources().getDisplayMetrics().density;
		int padding = (int) (10 * density);
		TextView tile = new TextView(context);
		tile.setText(text);
		tile.setGravity(Gravity.CENTER);
		tile.setSingleLine(true);
		tile.setMinWidth((int) (56 * density));
		tile.setPadding(padding, padding, padding, padding);
		tile.setTextColor(ContextCompat.getColor(context, R.color.widget_item_text));
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(padding / 2, padding / 2, padding / 2, padding / 2);
		tile.setLayoutParams(params);
		tile.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mEnableClick && mListener != null) {
					mListener.onSceneClick(sceneName);
				}
			}
		});
		tile.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mEnableClick && mListener != null) {
					mListener.onSceneLongClick(sceneName);
				}
				return true;
			}
		});
		return tile;
	}

	/**
	 * Colours and shows the tiles from the current state: the selected scene stands out, the add
	 * tile follows its own visibility, and hidden scenes hide every tile.
	 */
	private void updateTiles()
	{
		for (int i = 0; i < mSceneTiles.size(); i++) {
			TextView tile = mSceneTiles.get(i);
			boolean selected = mSceneNames.get(i).equals(mSelectedName);
			tile.setBackground(createShape(selected ? R.color.widget_item_selected : R.color.widget_item_unselected));
			tile.setVisibility(mScenesHidden ? View.GONE : View.VISIBLE);
		}
		mAddTile.setBackground(createShape(R.color.widget_item_unselected));
		mAddTile.setVisibility(mScenesHidden ? View.GONE : mAddSceneVisibility);
	}

	private GradientDrawable createShape(int colorRes)
	{
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(8 * getResources().getDisplayMetrics().density);
		shape.setColor(ContextCompat.getColor(getContext(), colorRes));
		return shape;
	}

	public void setOnSceneClickListener(OnSceneClickListener listener)
	{
		mListener = listener;
	}

	/**
	 * Rebuilds the scene tiles in the given order, before the add tile. The selection is kept.
	 */
	public void setSceneNames(ArrayList<String> sceneNames)
	{
		for (TextView tile : mSceneTiles) {
			mRow.removeView(tile);
		}
		mSceneTiles.clear();
		mSceneNames = new ArrayList<String>();
		if (sceneNames != null) {
			mSceneNames.addAll(sceneNames);
		}
		for (int i = 0; i < mSceneNames.size(); i++) {
			String name = mSceneNames.get(i);
			TextView tile = createTile(getContext(), name, name);
			mRow.addView(tile, i);
			mSceneTiles.add(tile);
		}
		updateTiles();
	}

	/**
	 * Highlights the scene with this name. Null or "" clears the highlight.
	 */
	public void setSelectedName(String sceneName)
	{
		if (sceneName == null || sceneName.isEmpty()) {
			mSelectedName = null;
		} else {
			mSelectedName = sceneName;
		}
		updateTiles();
	}

	/**
	 * @return the highlighted scene name, or null when nothing is selected
	 */
	public String getSelectedName()
	{
		return mSelectedName;
	}

	public void setAddSceneVisibility(int visibility)
	{
		mAddSceneVisibility = visibility;
		updateTiles();
	}

	/**
	 * While disabled, taps and long presses on the tiles are ignored.
	 */
	public void setEnableClick(boolean enable)
	{
		mEnableClick = enable;
	}

	/**
	 * Hides (or shows again) all the tiles, for devices without scenes.
	 */
	public void setScenesIconHide(boolean hide)
	{
		mScenesHidden = hide;
		updateTiles();
	}
}
