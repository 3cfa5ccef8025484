/*
 * Lets the user choose a display shape for a light from a grid whose names may span two lines.
 * Position 0 is a default entry whose icon depends on the device type, and position i+1 holds
 * DevicesShape entry i. On confirm the position is mapped back to a shape id, 0 for the default,
 * and passed with the cell's icon to OnSelectEndListener. setSelected does the reverse mapping
 * from a shape name.
 */
package tw.com.alvovik.light.widget;

import android.content.Context;
import android.view.View;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.DevicesShape;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcDialogSelectLightShape extends BltcDialogGridSelect {
    private String TAG = BltcDialogSelectLightShape.class.getSimpleName();

    private OnSelectEndListener mListener;
    private BltcLight mDevice;

    public interface OnSelectEndListener {
        void onSelectEnd(int resIcon, int shapeId);
    }

    public BltcDialogSelectLightShape(Context context, BltcLight device, OnSelectEndListener listener) {
        // Names containing a line break get two lines.
        super(context, 2);

        // The internal button listener is registered on the base class; callers receive results
        // through OnSelectEndListener instead.
        super.setOnButtonClickListener(onButtonClickListener);
        mListener = listener;
        mDevice = device;
        initData();
    }

    /**
     * Generate data of GridSelect by {@link DevicesShape}
     */
    private void initData() {
        // One extra slot holds the default entry at index 0.
        String [] items = new String[DevicesShape.size() + 1];
        Integer [] icons = new Integer[DevicesShape.size() + 1];

        items[0] = BltcUtil.getStringResource(R.string.shape_default);
        if (mDevice.type == BltcLight.LightType.Triac0_10V ||
                mDevice.type == BltcLight.LightType.Triac1_10V) {
            icons[0] = R.drawable.icon_triac_0_10v_off;
        }
        else {
            icons[0] = R.drawable.icon_bulb_off;
        }

        for (int i = 0; i < DevicesShape.size(); i++) {
            String name = DevicesShape.getName(i);
            // Shape icons are drawn as a CCT light in the off state, whatever this device's type.
            int icon = DevicesShape.getResIcon(DevicesShape.getId(i), BltcLight.LightType.CCT, ConnectionStatus.OFF, 0);

            items[i + 1] = name;
            icons[i + 1] = icon;
        }

        setItems(icons, items);
    }

    private OnButtonClickListener onButtonClickListener = new OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v, int which) {
            String name = getName(which);
            int resIcon = getIconId(which);
            int id = 0;
            // Undoes the offset from initData: position 3 maps to DevicesShape.getId(2), while
            // position 0 stays id 0.
            if (which != 0) {
                id = DevicesShape.getId(which - 1);
            }

            BltcDebug.DbgLog(TAG, "Selected,position=" + which + ",id=" + id + ",name=" + name);
            if (mListener != null) {
                mListener.onSelectEnd(resIcon, id);
            }
        }

        @Override
        public void onNegativeButtonClick(View v) {
            //Nothing to do
        }
    };

    public void setSelected(String shape) {
        int position = DevicesShape.getPosition(shape);
        // Unknown shape names select the default entry at position 0; a known shape at
        // DevicesShape position 4 selects cell 5.
        if (position == DevicesShape.NOT_EXIST) {
            super.setSelected(0);
        }
        else {
            super.setSelected(position + 1);
        }
    }
}
