/*
 * Renders a list of strings, each in the bottom-border text layout with one text colour for all
 * rows. Recycled rows are reused, and the text and colour are set again on every call. The colour
 * starts as the black colour resource. setTextColor changes only rows drawn afterwards, so a
 * redraw is needed to repaint rows already visible.
 */
package tw.com.alvovik.light.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

import tw.com.alvovik.light.R;

public class BltcMenuAdapter extends ArrayAdapter {
    protected Context mContext;
    private LayoutInflater inflater;
    private int layoutId= R.layout.item_text_bottom_border;
    private int mTextColor;


    public BltcMenuAdapter(Context context, List<String> objects) {
        super(context, R.layout.item_text_bottom_border, objects);
        mContext=context;
        inflater= LayoutInflater.from(context);
        mTextColor= ContextCompat.getColor(mContext, R.color.black);
    }

    public void setTextColor(int color){
        mTextColor=color;
    }

    @Override
    public String getItem(int position) {
        // The cast assumes every item passed in is a String.
        return (String) super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            convertView = inflater.inflate(layoutId, null);
        }
        TextView textView=(TextView)convertView.findViewById(R.id.text1);
        textView.setText(getItem(position));
        textView.setTextColor(mTextColor);
        return convertView;
    }
}
