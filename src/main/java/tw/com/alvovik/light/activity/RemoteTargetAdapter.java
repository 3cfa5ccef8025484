/*
 * Single-select icon list of the 16 group addresses from 0x8001 to 0x8010, each shown with the
 * group icon and named from the stored group or the group default name. The selection can be set
 * by mesh address and read back as one.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;

import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;

public class RemoteTargetAdapter extends BltcIconListAdapter {

    private Integer[] mIcons;
    private String[] mNames;
    /**
     * Holds the mesh address of each row at the same index as its name and icon.
     */
    private int[] mGroupIds;

    public RemoteTargetAdapter(Context context) {
        super(context);
        collectTarget();
        setSelectedMode(BltcIconListAdapter.SelectMode.SINGLE_SELECT);
        setSelectedIcon(R.drawable.icon_mark_plus);
        setShowSelectedIcon(true);
        setData(mIcons, mNames);
    }

    private void collectTarget() {

        ArrayList<Integer> iconIds = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        mGroupIds = new int[16];
        BltcGroups groups = BltcGroups.getInstance();

        for (int groupId = 0; groupId < 16; groupId ++) {
            iconIds.add(R.drawable.icon_group_on);
            // Row i gets address 0x8001 + i, so row 0 is 0x8001 and row 15 is 0x8010.
            int addr = 0x8001 + groupId;
            BltcGroup group = groups.getByMeshAddress(addr);
            if(group != null) {
                names.add(group.name);
            } else {
                names.add(groups.getGroupDefaultName(addr));
            }

            mGroupIds[groupId] = addr;
        }

        mIcons = new Integer[iconIds.size()];
        mIcons = iconIds.toArray(mIcons);
        mNames = new String[names.size()];
        mNames = names.toArray(mNames);
    }

    public int getSelectedGroupAddress() {
        // Falls back to 0x8001, the first row's address, when nothing is selected; otherwise
        // returns the first selected row's address.
        if(mGroupIds == null || mGroupIds.length == 0) return 0x8001;
        for(int i=0;i<mNames.length;i++) {
            if(isSelected(i)) {
                return mGroupIds[i];
            }
        }
        return 0x8001;
    }

    /**
     * Clears any selection, then selects the row holding this address; an address outside
     * 0x8001..0x8010 leaves no row selected.
     */
    public void setSelectedGroup(int meshAddress) {
        clearAllSelect();
        int position = -1;
        for(int i=0;i<mGroupIds.length;i++) {
            if(mGroupIds[i] == meshAddress) {
                position = i;
                break;
            }
        }
        if(position >=0 && position < mNames.length) setSelected(position, true);;
    }

}
