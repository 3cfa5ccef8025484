/*
 * List adapter that keeps one selected row, highlights it with a background color and reports
 * selection changes to a listener. Each getView binds a click handler that holds that row's
 * position. A click updates mSelectedPosition and calls notifyDataSetChanged so every visible row
 * recolors.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class ToggleMenuAdapter extends BltcMenuAdapter {
    private static final String TAG = ToggleMenuAdapter.class.getSimpleName();
    /**
     * Starts at NO_SELECT (-1), which matches no row, so nothing is highlighted until the first
     * click.
     */
    private int mSelectedPosition = -1;
    private OnSelectChangedListener mListener = null;

    public static final int NO_SELECT = -1;

    public ToggleMenuAdapter(Context context, List<String> data) {
        super(context, data);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        v.setOnClickListener(new OnClickListener(position));
        // Both branches set a color because convertView may be a recycled row that was highlighted
        // before.
        if (position == mSelectedPosition) {
            v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background_selected));
        } else {
            v.setBackgroundColor(ContextCompat.getColor(mContext, R.color.background_no_selected));
        }
        return v;
    }

    public interface OnSelectChangedListener{
        void onSelectChanged(int anchorPosition);
    }

    private class OnClickListener implements View.OnClickListener {
        private int mPosition;

        public OnClickListener(int position){
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            BltcDebug.DbgLog(TAG, "onClick position="+mPosition);
            // The listener runs before mSelectedPosition is updated, so getSelectedPosition inside
            // the callback still returns the old row. Clicking the already selected row does not
            // call the listener.
            if (mSelectedPosition != mPosition && mListener != null)
                mListener.onSelectChanged(mPosition);

            mSelectedPosition = mPosition;
            ToggleMenuAdapter.this.notifyDataSetChanged();
        }
    }

    public int getSelectedPosition() {return  mSelectedPosition;}

    public void setSelectChangedListener(OnSelectChangedListener listener) {
        mListener = listener;
    }

}
