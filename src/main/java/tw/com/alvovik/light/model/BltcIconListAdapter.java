/*
 * Adapts parallel lists of icon resource ids and names into list rows, each showing an icon, a
 * name, an optional sub-name and a selection mark. setData replaces both lists and resets
 * mSelected, a per-row flag array that getView reads to show the mark and that OnIconClickListener
 * changes on click. Each row gets its own listener bound to its position. On a click, that
 * listener applies the current select mode, redraws, then calls every registered click listener.
 * Long clicks go only to the long-click listeners. The one-argument constructor leaves mSelected
 * unset, so setData must run before any row is drawn or clicked.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.alvovik.light.R;

public class BltcIconListAdapter extends BaseAdapter {
    private String TAG=this.getClass().getSimpleName();
    private Context mContext;
    protected LayoutInflater mInflater;
    protected ArrayList<Integer> mIcons = new ArrayList<>();
    protected ArrayList<String> mNames = new ArrayList<>();
    /**
     * One flag per row, sized from the names array in setData. Click handling and setSelected
     * index into it directly.
     */
    protected boolean[] mSelected;
    private boolean mIsSelectedable=true;
    /**
     * Drawable drawn in every row's mark view; the mark is visible only on selected rows while
     * mShowSelectedIcon is true.
     */
    protected int mSelectedIcon;
    protected boolean mShowSelectedIcon=true;

    private ArrayList<OnItemLongClickListener> mOnItemLongClickListeners=new ArrayList<>();
    private ArrayList<OnItemClickListener> mOnItemClickListeners=new ArrayList<>();

    private boolean mIsMultiSelectable=false;

    public enum SelectMode{NO_SELECT,SINGLE_SELECT,MULTI_SELECT}

    /**
     * Optional second line per row, matched by position; this list may be shorter than the rows.
     */
    private ArrayList<String> mSubNames=new ArrayList<>();
    private int mSubNameVisibility= View.VISIBLE;

    public BltcIconListAdapter(Context context){
        mContext=context;
        mInflater= LayoutInflater.from(mContext);
    }

    public BltcIconListAdapter(Context context,Integer[] iconIds,String[] names){
        mContext=context;
        mInflater= LayoutInflater.from(mContext);
        setData(iconIds,names);
        mSelected=new boolean[names.length];
        Arrays.fill(mSelected,false);
    }

    /**
     * Copies pairs by the icons' length, so names must have at least as many entries as iconIds;
     * getCount then equals iconIds.length. Because mSelected is rebuilt here, every earlier
     * selection is cleared.
     */
    public void setData(Integer[] iconIds,String[] names){
        mIcons.clear();
        mNames.clear();
        for(int i=0;i<iconIds.length;i++){
            mIcons.add(iconIds[i]);
            mNames.add(names[i]);
        }
        mSelected=new boolean[names.length];
        Arrays.fill(mSelected,false);
    }

    @Override
    public int getCount() {
        return mNames.size();
    }

    @Override
    public String getItem(int position) {
        return mNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A new row is inflated on each call and the recycled view is not reused, so per-row state
        // set below never carries over from another position.
        view = mInflater.inflate(R.layout.item_bltc_icon_list, null);
        ImageView iconView=(ImageView)view.findViewById(R.id.bltc_item_icon);
        try {
            iconView.setImageResource(mIcons.get(position));
        }catch(Exception exception){
            Log.d(TAG,exception.toString());
        }
        ImageView selectView=(ImageView)view.findViewById(R.id.bltc_item_selected_mark);
        selectView.setImageResource(mSelectedIcon);
        if(selectView != null) {
            if (mSelected[position] && mShowSelectedIcon) {
                selectView.setVisibility(View.VISIBLE);
            }else{
                selectView.setVisibility(View.INVISIBLE);
            }
        }
        TextView nameView=(TextView)view.findViewById(R.id.bltc_item_name);
        nameView.setText(mNames.get(position));
        // One object serves as both the click and the long-click handler, so both report this
        // row's position.
        OnIconClickListener onItemClickListener=new OnIconClickListener(position);
        view.setOnClickListener(onItemClickListener);
        view.setOnLongClickListener(onItemClickListener);
        TextView subNameView=(TextView)view.findViewById(R.id.bltc_item_sub_name);
        subNameView.setVisibility(mSubNameVisibility);
        String subName="";
        // A position past the end of mSubNames, or a null entry, shows an empty sub-name instead
        // of failing.
        if(mSubNames.size() > position){
            subName= mSubNames.get(position)!=null? mSubNames.get(position):"";
        }
        subNameView.setText(subName);
        return view;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener){
        mOnItemLongClickListeners.add(longClickListener);
    }

    public void setOnItemClickListeners(OnItemClickListener itemClickListener){
        mOnItemClickListeners.add(itemClickListener);
    }

    /**
     * Returns false for a negative position, a position past mSelected, or an empty list, rather
     * than throwing as setSelected would.
     */
    public boolean isSelected(int position){
        if(getCount()>0
                &&position>=0
                && position<mSelected.length
                ) {
            return mSelected[position];
        }
        return false;
    }

    public void setSelectedMode(SelectMode selectMode){
        switch(selectMode){
            // Only the selectable flag changes here; mIsMultiSelectable keeps its previous value
            // and matters again once a selectable mode is set.
            case NO_SELECT:
                mIsSelectedable=false;
                break;
            case SINGLE_SELECT:
                mIsSelectedable=true;
                mIsMultiSelectable=false;
                break;
            case MULTI_SELECT:
                mIsSelectedable=true;
                mIsMultiSelectable=true;
                break;
            default:
                mIsSelectedable=false;
                mIsMultiSelectable=true;
                break;
        }
    }

    public void setSelectedIcon(int iconId){
        mSelectedIcon=iconId;
    }

    public void setShowSelectedIcon(boolean showSelect){
        mShowSelectedIcon=showSelect;
    }

    public interface OnItemLongClickListener{
        void onItemLongClick(int position);
    }

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    public class OnIconClickListener implements View.OnClickListener,View.OnLongClickListener{
        private int mPosition=-1;
        public OnIconClickListener(int position){
            mPosition=position;
        }

        @Override
        public void onClick(View view) {
            // Single mode clears every flag first, so only one row stays marked. For example,
            // {true,false,false} becomes {false,false,true} after clicking row 2. Multi mode flips
            // only the clicked row.
            if(mIsSelectedable){
                if(mIsMultiSelectable){
                    mSelected[mPosition]=!mSelected[mPosition];
                }else{
                    Arrays.fill(mSelected,false);
                    mSelected[mPosition]=true;
                }
                notifyDataSetChanged();
            }else {
                // With selection off, the row's flag is cleared and no redraw is requested.
                mSelected[mPosition]=false;
            }
            // Listeners run after the flags are updated, so isSelected already reflects this click
            // inside them.
            if(mOnItemClickListeners.size()>0) {
                for(OnItemClickListener listener:mOnItemClickListeners){
                    listener.onItemClick(mPosition);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            boolean consumeEvent=false;
            if(mOnItemLongClickListeners.size()>0){
                for(OnItemLongClickListener listener:mOnItemLongClickListeners){
                    listener.onItemLongClick(mPosition);
                }
                // The event is consumed only when at least one long-click listener exists;
                // otherwise false leaves it for the view's normal handling.
                consumeEvent=true;
            }
            return consumeEvent;
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    /**
     * Does not redraw; call notifyDataSetChanged for the marks to update on screen.
     */
    public void clearAllSelect() {
        Arrays.fill(mSelected, false);
    }

    public void setSelected(int position,boolean selected){
        mSelected[position] = selected;
    }

    public void setSubNameVisibility(int visibility) {
        mSubNameVisibility = visibility;
    }

    /**
     * Replaces all sub-names; the new values show on the next redraw.
     */
    public void setSubNames(String[] subNames) {
        mSubNames.clear();
        for(int i=0;i<subNames.length;i++){
            mSubNames.add(subNames[i]);
        }
    }

    public void setSubNames(ArrayList<String> subNames) {
        mSubNames.clear();
        mSubNames.addAll(subNames);
    }
}
