/*
 * Single-select icon list of possible targets, built once in the constructor from the target type.
 * The light type lists available lights, the group type lists the 16 group addresses, and any
 * other type value gives one "all" entry. Three parallel arrays hold the icon, name and mesh
 * address for each row, so a row position maps to an address. The selected name and position are
 * updated by item clicks and by setSelectedName, and getSelectedAddress turns that position into
 * an address.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcUtil;

public class SelectTargetAdapter extends BltcIconListAdapter {

    public static final int TARGET_TYPE_LIGHT = 1;
    public static final int TARGET_TYPE_GROUP = 2;
    public static final int TARGET_TYPE_ALL = 3;

    /**
     * Marks that no row is chosen; getAddress turns it into 0 because it is out of range.
     */
    public static final int NO_TARGET_POSITION = -133;
    public static final String NO_TARGET_SELECTED = "no target isChecked";

    private Integer[] mIcons;
    private String[] mNames;
    private Integer[] mAddresses;

    private String mSelectName = NO_TARGET_SELECTED;
    private int mSelectPosition = NO_TARGET_POSITION;

    /**
     * Defaults to all, and the constructor only overrides it with the light or group type, so any
     * other value ends up as all.
     */
    private int mTargetType = TARGET_TYPE_ALL;

    private boolean mEnable;

    /**
     * Item clicks record the clicked row's name and position before the list is redrawn.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            clickItem(position);
        }
    };

    public SelectTargetAdapter(Context context, int type) {
        super(context);
        if(type == TARGET_TYPE_LIGHT || type == TARGET_TYPE_GROUP)
            this.mTargetType = type;
        collectTarget();
        setSelectedMode(SelectMode.SINGLE_SELECT);
        setSelectedIcon(R.drawable.icon_mark_plus);
        setShowSelectedIcon(true);
        setData(mIcons, mNames);
        setOnItemClickListeners(onItemClickListener);
    }


    private void collectTarget() {

        ArrayList<Integer> iconIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Integer> addresses = new ArrayList<>();

        if(mTargetType == TARGET_TYPE_LIGHT) {
            BltcLights lights = BltcLights.getInstance();
            // Lights that BltcLights marks as not available are skipped. Each light that is listed
            // adds exactly one icon, one name and one address, so the three arrays stay
            // index-aligned. Types not matched below are not listed.
            for (int k = 0; k < lights.size(); k++) {
                BltcLight light = lights.get(k);
                if(BltcLights.getInstance().isNotAvailable(light)) continue;
                if(light.type == BltcLight.LightType.SC
                    || light.type == BltcLight.LightType.CCT
                ) {
                    iconIds.add(R.drawable.icon_bulb_mono);
                    names.add(light.name);
                    addresses.add(light.meshAddress);
                }

                if(light.type == BltcLight.LightType.RGB
                        || light.type == BltcLight.LightType.RGBW
                        || light.type == BltcLight.LightType.RGBWW
                ) {
                    iconIds.add(R.drawable.icon_bulb_rgb);
                    names.add(light.name);
                    addresses.add(light.meshAddress);
                }

                if(light.type == BltcLight.LightType.Triac0_10V) {
                    names.add(light.name);
                    addresses.add(light.meshAddress);

                    // The triac icon follows mTriacMode: 2 gives the colour-temperature icon, 5
                    // gives the RGBW icon, and any other mode gives the brightness icon.
                    switch (light.mTriacMode) {
                        default:
                            iconIds.add(R.drawable.icon_triac_0_10v_br);
                            break;

                        case 2:
                            iconIds.add(R.drawable.icon_triac_0_10v_ct);
                            break;

                        case 5:
                            iconIds.add(R.drawable.icon_triac_0_10v_rgbw);
                            break;
                    }
                } else if(light.type == BltcLight.LightType.Triac1_10V) {
                    names.add(light.name);
                    addresses.add(light.meshAddress);

                    // This type has no case for mode 5, so mode 5 also gets the brightness icon.
                    switch (light.mTriacMode) {
                        default:
                            iconIds.add(R.drawable.icon_triac_0_10v_br);
                            break;

                        case 2:
                            iconIds.add(R.drawable.icon_triac_0_10v_ct);
                            break;
                    }
                }
            }
        } else if(mTargetType == TARGET_TYPE_GROUP) {
            BltcGroups groups = BltcGroups.getInstance();
            for (int groupId = 0; groupId < 16; groupId ++) {
                iconIds.add(R.drawable.icon_group_on);
                // Rows map to 0x8001 + groupId, so the 16 rows cover 0x8001 to 0x8010.
                int addr = 0x8001 + groupId;
                addresses.add(addr);
                BltcGroup group = groups.getByMeshAddress(addr);
                if(group != null) {
                    names.add(group.name);
                } else {
                    names.add(groups.getGroupDefaultName(addr));
                }
            }
        } else {
            // The single "all" row uses address 0xFFFF.
            iconIds.add(R.drawable.icon_home_color);
            names.add(BltcUtil.getStringResource(R.string.target_name_of_all));
            addresses.add(0xFFFF);
        }

        mIcons = new Integer[iconIds.size()];
        mIcons = iconIds.toArray(mIcons);
        mNames = new String[names.size()];
        mNames = names.toArray(mNames);
        mAddresses = new Integer[addresses.size()];
        mAddresses = addresses.toArray(mAddresses);
    }

    private void setEnable(boolean enable) {
        mEnable = enable;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public boolean isSelectedTarget(int position) {
        if(isSelected(position)) return true;
        return false;
    }

    /**
     * The name is stored even when no row matches, but the position then stays unchanged and no
     * row is selected. With duplicate names the first matching row is picked. For example, if
     * names are {"A","B","B"}, setting "B" selects position 1.
     */
    public void setSelectedName(String name) {

        mSelectName = name;

        int position;
        for(position = 0; position < mNames.length; position++) {
            if (mNames[position].equals(mSelectName)) break;
        }
        if (position >= mNames.length) return;

        setSelected(position, true);
        this.mSelectPosition = position;
    }

    public String getSelectedName() {
        return mSelectName;
    }

    public int getSelectedPosition() {
        return mSelectPosition;
    }

    /**
     * Uses the recorded position, so it returns 0 while no row has been chosen.
     */
    public int getSelectedAddress() {
        return getAddress(mSelectPosition);
    }

    public int getAddress(int position) {
        // Any position outside the array, including NO_TARGET_POSITION, gives 0.
        if (position < mAddresses.length && position >= 0)
            return mAddresses[position];
        return 0;
    }

    /**
     * Records the row's name and position so getSelectedName, getSelectedPosition and
     * getSelectedAddress follow clicks.
     */
    private void clickItem(int position) {
        mSelectName = mNames[position];
        mSelectPosition = position;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);

        // The single "all" row gets a full-width icon with wrapped height; the other list types
        // keep the base layout.
        if(mTargetType == TARGET_TYPE_ALL) {
            ImageView iconItem = (ImageView) view.findViewById(R.id.bltc_item_icon);
            ViewGroup.LayoutParams layoutParams = iconItem.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            iconItem.setLayoutParams(layoutParams);
        }
        return view;
    }
}
