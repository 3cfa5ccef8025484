/*
 * Lists the groups and lets the user switch, open, create and remove them. The adapter reads
 * BltcGroups on every refresh, so any change made to that singleton shows after
 * notifyDataSetChanged. Between onResume and onPause the screen listens for online-status events;
 * each one updates light statuses, recomputes every group's on/off and redraws. Creating takes the
 * lowest free group address, asks for a checked name, then adds the group to memory and the
 * database. Removing asks first, then queues a leave command for each member and deletes the
 * group's timers, scenes and record.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.DelGroupRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * Lists the groups. A row's icon switches the group on or off, its menu icon opens the group's
 * settings and its remove icon deletes the group. The plus icon creates a group at the first free
 * group address.
 */
public class BltcGroupListActivity extends BaseActivity implements View.OnClickListener, EventListener<String> {

    /**
     * Tag for the BltcDebug log lines written by this screen.
     */
    private String TAG = getClass().getSimpleName();

    private ImageView imageBack;
    private ImageView imageAddGroup;
    private ListView listGroups;
    private BltcGroupListAdapter adapter;
    /**
     * Stays null until the first onResume; onPause checks it before unregistering.
     */
    private TelinkLightApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_list);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageAddGroup = (ImageView) findViewById(R.id.image_add_group);
        imageAddGroup.setOnClickListener(this);

        listGroups = (ListView) findViewById(R.id.list_groups);
        // The adapter holds no data of its own; see BltcGroupListAdapter.
        adapter = new BltcGroupListAdapter();
        listGroups.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Names, members and on/off may have changed in the group setting screen.
        updateGroupsOn();
        adapter.notifyDataSetChanged();

        mApplication = TelinkLightApplication.getApp();
        // Registering here and removing in onPause means status events update this list only while
        // the screen is resumed.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mApplication != null) {
            mApplication.removeEventListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_add_group:
                prepareAddGroup();
                break;
        }
    }

    /**
     * A group with members counts as on unless every member is off. A group without members keeps
     * the state it was last switched to.
     */
    private void updateGroupsOn() {
        BltcGroups groups = BltcGroups.getInstance();
        for (int i = 0; i < groups.size(); i++) {
            BltcGroup group = groups.get(i);
            if (!group.isMemberEmpty()) {
                // For example, members on and off give on = true; all members off give on = false.
                group.on = !BltcGroups.isGroupAllOff(group);
            }
        }
    }

    private void groupToggleOnOff(int position) {
        BltcGroup group = BltcGroups.getInstance().get(position);
        // The flag is flipped before the command, so the command carries the new state: a group
        // that was on sends setOn(address, false).
        group.on = !group.on;
        // One command to the group address reaches every member.
        BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);
        adapter.notifyDataSetChanged();
    }

    private void startGroupSetting(int position) {
        BltcGroup group = BltcGroups.getInstance().get(position);
        Intent intent = new Intent(this, BltcGroupSettingActivity.class);
        // The address travels as an int extra, unlike the add-member screen, which reads its
        // address from a String extra.
        intent.putExtra(BltcGroupSettingActivity.GROUP_ADDRESS, group.meshAddress);
        startActivity(intent);
    }

    /**
     * Returns the lowest group address from 0x8001 to 0x8010 that no group uses, or 0 when all
     * are taken.
     */
    private int getFreeGroupAddress() {
        // Bounds are inclusive. With groups at 0x8001 and 0x8003, the loop returns 0x8002; 0 lies
        // outside the range, so it can serve as the none-free result.
        for (int addr = BltcGroups.GROUP_ADDRESS_MIN; addr <= BltcGroups.GROUP_ADDRESS_MAX; addr++) {
            if (BltcGroups.getInstance().getByMeshAddress(addr) == null) {
                return addr;
            }
        }
        return 0;
    }

    private void prepareAddGroup() {
        int groupAddr = getFreeGroupAddress();
        // Every group address is in use, so only the warning is shown and no name is asked for.
        if (groupAddr == 0) {
            warningDialog(getString(R.string.group_full_title), getString(R.string.group_full_message));
            return;
        }
        showAddGroupNameDialog(groupAddr);
    }

    /**
     * Same name checks, in the same order, as renaming a group in BltcGroupSettingActivity. A
     * rejected name leaves the input dialog open under the warning.
     */
    private void showAddGroupNameDialog(final int groupAddr) {
        // No dialog is opened while the screen is not showing.
        if (!isShowing) {
            return;
        }
        final BltcDialogInputText dialogInputText = new BltcDialogInputText(this);
        dialogInputText.setTitle(getString(R.string.group_name_input_title));
        // The field starts with the default name for this address, which the user may keep or
        // edit.
        dialogInputText.setInputText(BltcGroups.getInstance().getGroupDefaultName(groupAddr));
        dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                String strGroupName = dialogInputText.getInputText();
                // A name of only spaces is not empty and goes on to the duplicate and legality
                // checks.
                if (strGroupName == null || strGroupName.isEmpty()) {
                    warningDialog(getString(R.string.group_name_empty_title), getString(R.string.group_name_empty_message));
                    return;
                }
                if (BltcGroups.getInstance().isNameExist(strGroupName)) {
                    warningDialog(getString(R.string.group_name_duplicate_title), getString(R.string.group_name_dulplicate_message));
                    return;
                }
                if (!BltcGroups.getInstance().isNameLegal(strGroupName)) {
                    warningDialog(getString(R.string.group_name_illegal_title), getString(R.string.group_name_illegal_message));
                    return;
                }
                // The input dialog is dismissed only after all three checks pass.
                dialogInputText.dismiss();
                addGroup(groupAddr, strGroupName);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                dialogInputText.dismiss();
            }
        });
        dialogInputText.show();
    }

    /**
     * A new group has no members, so no mesh command is sent; lights join it in the add-member
     * screen.
     */
    private void addGroup(int groupAddr, String name) {
        BltcGroup group = new BltcGroup();
        group.meshAddress = groupAddr;
        group.name = name;
        // The group is added to memory before it is saved, so the refreshed list shows it at once.
        BltcGroups.getInstance().add(group);
        DatabaseController.getInstance().saveGroup(group, null);
        BltcDebug.DbgLog(TAG, "addGroup, " + name + ",0x" + Integer.toHexString(groupAddr));
        adapter.notifyDataSetChanged();
    }

    private void prepareRemoveGroup(int position) {
        // Final so that the Runnable run after confirmation removes this exact group.
        final BltcGroup group = BltcGroups.getInstance().get(position);
        Runnable go = new Runnable() {
            @Override
            public void run() {
                removeGroup(group);
            }
        };
        // As with removing a member, an offline member gets the offline warning instead of the
        // confirmation, because it cannot be told to leave the group.
        BltcLight offLine = BltcGroups.getOffLineMember(group);
        if (offLine != null) {
            BltcUtil.showOffLineWarning(this, offLine.name, go, null);
        } else {
            showRemoveGroupWarning(group, go);
        }
    }

    private void showRemoveGroupWarning(BltcGroup group, final Runnable go) {
        if (!isShowing) {
            return;
        }
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.group_remove_title));
        dialogConfirm.setMessage(String.format(getString(R.string.group_remove_message), group.name));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Removal happens only after the positive button.
                go.run();
            }

            @Override
            public void onNegativeButtonClick(View view) {

            }
        });
        dialogConfirm.show();
    }

    /**
     * Every member leaves the group through the command queue. The group's timers (with their
     * schedule sets) and app scenes are removed, then the group itself, from memory and from the
     * database.
     */
    private void removeGroup(BltcGroup group) {
        int groupAddr = group.meshAddress;
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberAddr = group.getMemberAddr(i);
            // Leave commands are queued and sent by MeshCmdQueue; the loop does not wait for them,
            // and the local state below changes right away.
            MeshCmdQueue.getInstance().Offer(new DelGroupRunnable(memberAddr, groupAddr));
            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
            if (light != null) {
                // remove(Integer.valueOf(...)) removes by value; passing the int alone would
                // remove the entry at index groupAddr instead.
                light.groupTable.remove(Integer.valueOf(groupAddr));
            }
        }

        // getTimersOfTarget returns a new list, so timers can be removed while it is walked.
        for (BltcTimers.BltcTimer timer : BltcTimers.getTimersOfTarget(groupAddr)) {
            DatabaseController.getInstance().removeTimerAndScheduleSet(timer);
            BltcTimers.getInstance().removeTimerAndScheduleSet(timer, groupAddr);
        }
        // The group's scenes are removed through the group before the group leaves BltcGroups.
        group.removeAllScene();

        BltcGroups groups = BltcGroups.getInstance();
        // The group is found by address rather than by position, and only the first match is
        // removed.
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).meshAddress == groupAddr) {
                groups.remove(i);
                break;
            }
        }
        // The database record is removed after the in-memory copy, keyed by the same address.
        DatabaseController.getInstance().removeGroup(groupAddr);
        BltcDebug.DbgLog(TAG, "removeGroup, " + group.name + ",0x" + Integer.toHexString(groupAddr));
        adapter.notifyDataSetChanged();
    }

    private void warningDialog(String title, String message) {
        // No dialog is opened while the screen is not showing.
        if (!isShowing) {
            return;
        }
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.show();
    }

    @Override
    public void performed(Event<String> event) {
        // Only the online-status type is handled, so the cast below is only reached for that
        // event.
        if ("com.telink.bluetooth.light.EVENT_ONLINE_STATUS".equals(event.getType())) {
            onOnlineStatusNotify((NotificationEvent) event);
        }
    }

    /**
     * Member states are taken from the notification here, as the group setting screen does, so
     * the groups' on/off does not depend on who handles the event first.
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event) {
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> infoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();
        // A null or empty list changes nothing and triggers no redraw.
        if (infoList == null || infoList.size() <= 0) {
            return;
        }
        for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : infoList) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(notificationInfo.meshAddress);
            if (light != null) {
                // Lights that BltcLights does not know are skipped.
                light.status = notificationInfo.connectionStatus;
            }
        }
        updateGroupsOn();
        adapter.notifyDataSetChanged();
    }

    private class OnGroupItemClickListener implements View.OnClickListener {
        /**
         * Position of the row when it was bound, used to index BltcGroups on click.
         */
        private int mPosition;

        public OnGroupItemClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Tapping the group icon switches the whole group on or off.
                case R.id.image_item_group:
                    groupToggleOnOff(mPosition);
                    break;
                // The name and the menu icon both open the group settings.
                case R.id.text_item_name:
                case R.id.image_item_menu:
                    startGroupSetting(mPosition);
                    break;
                case R.id.image_item_remove:
                    prepareRemoveGroup(mPosition);
                    break;
            }
        }
    }

    /**
     * Rows are read from BltcGroups on every refresh, so positions index BltcGroups directly.
     */
    private class BltcGroupListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return BltcGroups.getInstance().size();
        }

        @Override
        public Object getItem(int position) {
            return BltcGroups.getInstance().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable ids; the list relies on positions only.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BltcGroup group = (BltcGroup) getItem(position);
            View itemView = convertView;
            if (itemView == null) {
                // Inflated without a parent; recycled rows are reused as they are.
                itemView = getLayoutInflater().inflate(R.layout.item_bltc_group_list, null);
            }

            ImageView imageIcon = (ImageView) itemView.findViewById(R.id.image_item_group);
            imageIcon.setImageResource(group.on ? R.drawable.icon_group_on : R.drawable.icon_group_off);

            TextView textName = (TextView) itemView.findViewById(R.id.text_item_name);
            String name = group.name;
            // A group without a stored name shows the default name for its address.
            if (name == null) {
                name = BltcGroups.getInstance().getGroupDefaultName(group.meshAddress);
            }
            textName.setText(name);

            ImageView imageMenu = (ImageView) itemView.findViewById(R.id.image_item_menu);
            ImageView imageRemove = (ImageView) itemView.findViewById(R.id.image_item_remove);

            // A new listener on every bind gives a recycled row its current position.
            OnGroupItemClickListener listener = new OnGroupItemClickListener(position);
            imageIcon.setOnClickListener(listener);
            textName.setOnClickListener(listener);
            imageMenu.setOnClickListener(listener);
            imageRemove.setOnClickListener(listener);
            return itemView;
        }

        /**
         * Posted to the UI thread, so notification callbacks can call it from any thread.
         */
        @Override
        public void notifyDataSetChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Calls BaseAdapter's own notifyDataSetChanged; calling this override again
                    // would only post another Runnable.
                    BltcGroupListAdapter.super.notifyDataSetChanged();
                }
            });
        }
    }
}
