/*
 * Runs the group screens against a device side held in groupTables. openGroupList fills each
 * member's table from the groups saved before launch, then registers answer to run after every
 * AppHost step once logged in. From then on, each 0xD7 or 0xDD command gets a 0xDE reply built
 * from that table, and each scene map read gets an empty map. Tests shape the device side before
 * acting: silent lights never answer, and a table of eight groups leaves no free slot. Assertions
 * compare BltcGroups and BltcLights in memory, the saved database rows and groupTables, which must
 * agree after each job.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telink.bluetooth.light.LightAdapter;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshSide;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/**
 * The group jobs, from the light list's group icon: create, add lights, switch, colour, remove a
 * member, delete. The device side answers group commands (0xD7 add/delete, 0xDD read) with its
 * group list (0xDE), as a light does.
 */
public class GroupsTest extends AppTest {
    /**
     * 0x8001 is also the address createGroupRefusesEmptyAndDuplicateNames expects the first new
     * group to get.
     */
    private static final int KITCHEN = 0x8001;

    /**
     * Set in openGroupList before answer is registered; answer reads its recorded calls and plays
     * replies through it.
     */
    private LightAdapter mesh;
    /** Each light's group addresses, as the device side holds them. */
    private final Map<Integer, List<Integer>> groupTables = new HashMap<>();
    /** Lights that do not answer group commands. */
    private final List<Integer> silent = new ArrayList<>();
    /**
     * Index of the next recorded sendCommand call to handle; it only grows, so each command is
     * answered once.
     */
    private int answered;

    /**
     * A phone with lights 1 (RGBWW), 2 (CCT) and 3 (SC) and these groups saved before the app
     * starts. The app reaches the light list, logs in through light 1, all lights report online
     * and on, and the group icon opens the group list.
     */
    private Activity openGroupList(BltcGroup... groups) {
        AppHost.setUpApp(AppHost.light(BltcLight.LightType.RGBWW, 1), AppHost.light(BltcLight.LightType.CCT, 2),
                AppHost.light(BltcLight.LightType.SC, 3));
        // Member tables are filled before each group is saved, so the device side and the database
        // start in agreement.
        for (BltcGroup group : groups) {
            for (int member : group.getMembersAddresses()) {
                groupTables.computeIfAbsent(member, k -> new ArrayList<>()).add(group.meshAddress);
            }
            // saved waits for the database callback, so every group is stored before launch.
            AppHost.saved(done -> DatabaseController.getInstance().saveGroup(group, done::run));
        }
        AppHost.launch();
        Activity lightList = AppHost.run(3000);
        assertTrue(lightList instanceof BltcGridLightListActivity);
        mesh = MeshSide.device();
        // The answer hook is registered before login, so the first group read of each light is
        // already answered.
        AppHost.everyStep(this::answer);
        MeshSide.loggedIn(1);
        AppHost.run(200);
        // The first argument is 0, then four values for each light; all three are online at
        // brightness 100.
        MeshSide.online(0, 1, 1, 100, 0, 2, 1, 100, 0, 3, 1, 100, 0);
        AppHost.run(200);
        // The group icon at once: the light list's post-login work (time set, device data check)
        // waits 1.5-2 s and is dropped when the list pauses.
        lightList.findViewById(R.id.image_group).performClick();
        // The returned screen is checked to be the group list.
        Activity groupList = AppHost.run(300);
        assertTrue(groupList instanceof BltcGroupListActivity);
        return groupList;
    }

    private static BltcGroup group(int meshAddress, String name, Integer... members) {
        BltcGroup group = new BltcGroup();
        group.meshAddress = meshAddress;
        group.name = name;
        for (int member : members) {
            // Members keep their insertion order; kitchen(3) followed by adding lights 1 and 2
            // gives [3, 1, 2].
            group.addMemberAddr(member);
        }
        return group;
    }

    /** The group "Kitchen" at 0x8001 with these members. */
    private static BltcGroup kitchen(Integer... members) {
        return group(KITCHEN, "Kitchen", members);
    }

    /** Run after each step of AppHost.run once logged in: the lights answer every group command sent meanwhile. */
    private void answer() {
        List<LightAdapter.Call> calls = mesh.getCalls("sendCommand");
        for (; answered < calls.size(); answered++) {
            LightAdapter.Call call = calls.get(answered);
            // A silent light's call is skipped, but the loop still advances answered, so it is
            // never answered later either.
            if (silent.contains(call.address)) {
                continue;
            }
            // Scene map reads at index 88 or 92 are answered with index plus one (89 or 93) and
            // eight zero bytes.
            if (call.opcode == 0xEA && (call.params[1] == 88 || call.params[1] == 92)) {
                // a scene map table read: no scenes
                mesh.playNotification(0xEB, call.address, new byte[]{(byte) (call.params[1] + 1), 0, 0, 0, 0, 0, 0, 0, 0});
                continue;
            }
            // Any other command gets no reply and is only counted as handled.
            if (call.opcode != 0xD7 && call.opcode != 0xDD) {
                continue;
            }
            List<Integer> table = groupTables.computeIfAbsent(call.address, k -> new ArrayList<>());
            if (call.opcode == 0xD7) {
                // The group address is read low byte first, as in (0x01) | (0x80 << 8) = 0x8001.
                // Because group is an Integer, table.remove below removes by value and not by
                // index.
                Integer group = (call.params[1] & 0xFF) | (call.params[2] & 0xFF) << 8;
                boolean add = call.params[0] == 1;
                // A light holds at most eight groups, and adding a group it already has is a
                // no-op. In both cases the reply still reports the unchanged table.
                if (add && !table.contains(group) && table.size() < 8) {
                    table.add(group);
                } else if (!add) {
                    table.remove(group);
                }
            }
            // Unused slots are 0xFF, and each used slot holds only the group's low byte, so
            // [0x8001] is sent as 0x01 followed by seven 0xFF.
            byte[] reply = new byte[8];
            Arrays.fill(reply, (byte) 0xFF);
            for (int i = 0; i < table.size(); i++) {
                reply[i] = (byte) (table.get(i) & 0xFF);
            }
            mesh.playNotification(0xDE, call.address, reply);
        }
    }

    /** Types a name into the group name dialog and confirms it. */
    private Dialog enterName(Dialog input, String name) {
        ((EditText) input.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        // The returned dialog is whatever shows after confirming, such as the empty or duplicate
        // name warning.
        AppHost.clickDialogButton(input, R.id.dialog_bltc_button_positive);
        AppHost.run(100);
        return AppHost.dialog();
    }

    /** A row of a list, laid out on a phone-sized area so every row exists. */
    private static View row(ListView list, int position) {
        // Rows exist only after measure and layout; 480 by 800 fits all the rows here, so
        // getChildAt(position) matches the list position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** The group row's menu icon; with members, until the screen's scene map read is answered. */
    /** Swipes the first member row to the left; returns its remove icon. */
    private static View swipeFirstMember(Activity setting) {
        ListView members = setting.findViewById(R.id.list_members);
        View first = row(members, 0);
        int[] at = new int[2];
        first.getLocationOnScreen(at);
        // Starting 400 px into the row and moving 300 px left opens the row and shows its remove
        // icon; the row is fetched again after the swipe.
        AppHost.swipe(setting.getWindow().getDecorView(), at[0] + 400, at[1] + first.getHeight() / 2, -300);
        return row(members, 0).findViewById(R.id.image_item_remove);
    }

    private Activity openKitchenSetting(Activity groupList) {
        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_menu).performClick();
        Activity setting = AppHost.run(300);
        assertTrue(setting instanceof BltcGroupSettingActivity);
        // Only with members does the screen send a scene map read, so the wait would never end for
        // an empty group.
        if (!BltcGroups.getInstance().getByMeshAddress(KITCHEN).isMemberEmpty()) {
            // the screen reads a member's scene map on a timer thread of its own
            AppHost.runUntil(() -> !MeshSide.commands(0xEA).isEmpty());
            AppHost.run(100);
        }
        return setting;
    }

    /** The add icon of the group setting screen; picks the listed lights at these positions and adds them. */
    private Activity addLights(Activity setting, int listed, int... positions) {
        setting.findViewById(R.id.image_add_member_light).performClick();
        Activity add = AppHost.run(300);
        assertTrue(add instanceof BltcGroupAddActivity);
        GridView grid = add.findViewById(R.id.grid_lights);
        // The grid is laid out so each listed light has a child view to click.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        // listed is the number of lights offered, so it excludes the group's current members.
        assertEquals(listed, grid.getAdapter().getCount());
        for (int position : positions) {
            grid.getChildAt(position).performClick();
        }
        add.findViewById(R.id.button_confirm).performClick();
        return add;
    }

    private static int icon(Activity groupList) {
        View icon = row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_group);
        // getCreatedFromResId gives the drawable resource the icon shows, which tests compare with
        // icon_group_on and icon_group_off.
        return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void createGroupRefusesEmptyAndDuplicateNames() {
        Activity groupList = openGroupList();

        groupList.findViewById(R.id.image_add_group).performClick();
        Dialog input = AppHost.dialog();
        // An empty name shows the empty name warning and creates nothing; confirming the warning
        // keeps the input dialog open.
        Dialog warning = enterName(input, "");
        assertEquals(groupList.getString(R.string.group_name_empty_title), AppHost.dialogTitle());
        assertEquals(0, BltcGroups.getInstance().size());
        AppHost.clickDialogButton(warning, R.id.dialog_bltc_button_positive);

        assertTrue(input.isShowing());
        enterName(input, "Kitchen");
        assertFalse(input.isShowing());
        assertTrue(AppHost.texts(groupList).contains("Kitchen"));

        groupList.findViewById(R.id.image_add_group).performClick();
        input = AppHost.dialog();
        // The next suggested name is Group_2; entering the taken name "Kitchen" is refused.
        assertEquals("Group_2", ((EditText) input.findViewById(R.id.dialog_bltc_edit_text)).getText().toString());
        warning = enterName(input, "Kitchen");
        assertEquals(groupList.getString(R.string.group_name_duplicate_title), AppHost.dialogTitle());
        assertEquals(1, BltcGroups.getInstance().size());

        List<BltcGroup> stored = AppHost.savedGroups();
        assertEquals(1, stored.size());
        assertEquals(KITCHEN, stored.get(0).meshAddress);
        assertEquals("Kitchen", stored.get(0).name);
    }

    @Test
    public void createGroupTakesLowestFreeAddressUpToSixteen() {
        List<BltcGroup> groups = new ArrayList<>();
        // Fifteen groups fill 0x8001 to 0x8010 except 0x8005.
        for (int address = 0x8001; address <= 0x8010; address++) {
            if (address != 0x8005) {
                groups.add(group(address, "G" + address));
            }
        }
        Activity groupList = openGroupList(groups.toArray(new BltcGroup[0]));

        groupList.findViewById(R.id.image_add_group).performClick();
        enterName(AppHost.dialog(), "Hall");
        // The new group takes the free address 0x8005, which brings the count to sixteen.
        assertEquals("Hall", BltcGroups.getInstance().getByMeshAddress(0x8005).name);

        groupList.findViewById(R.id.image_add_group).performClick();
        // With all sixteen addresses used, the add icon shows the full warning and no group is
        // added.
        assertEquals(groupList.getString(R.string.group_full_title), AppHost.dialogTitle());
        assertEquals(16, BltcGroups.getInstance().size());
    }

    @Test
    public void addTwoLights() {
        Activity setting = openKitchenSetting(openGroupList(kitchen(3)));

        // Kitchen already has light 3, so only lights 1 and 2 are listed, and both are picked.
        addLights(setting, 2, 0, 1);

        assertEquals(setting, AppHost.run(1000));
        assertEquals(Arrays.asList(KITCHEN), groupTables.get(1));
        assertEquals(Arrays.asList(KITCHEN), groupTables.get(2));
        BltcGroup kitchen = BltcGroups.getInstance().getByMeshAddress(KITCHEN);
        assertEquals(Arrays.asList(3, 1, 2), kitchen.getMembersAddresses());
        assertEquals(Arrays.asList(3, 1, 2), AppHost.savedGroups().get(0).getMembersAddresses());
        // The light's own groupTable is updated from the device's 0xDE reply.
        assertTrue(BltcLights.getInstance().getByMeshAddress(2).groupTable.contains(KITCHEN));
    }

    @Test
    public void addReportsLightsThatFailOrHaveNoFreeGroupSlot() {
        Activity setting = openKitchenSetting(openGroupList(kitchen()));
        // Light 2 already holds eight groups, and light 3 never answers.
        groupTables.put(2, new ArrayList<>(Arrays.asList(0x8002, 0x8003, 0x8004, 0x8005, 0x8006, 0x8007, 0x8008, 0x8009)));
        silent.add(3);

        Activity add = addLights(setting, 3, 0, 1, 2);
        // Thirteen seconds covers the retries to light 3; four 0xD7 commands reach it before the
        // app reports failure.
        AppHost.run(13000);

        Dialog warning = AppHost.dialog();
        assertEquals(add.getString(R.string.group_add_fail_title), AppHost.dialogTitle());
        // The two failures are reported on separate lines, and only light 1 is added.
        assertEquals("Could not add: SC_3\nNo free group slot: CCT_2", AppHost.dialogMessage());
        assertEquals(4, MeshSide.commands(0xD7).stream().filter(c -> c.address == 3).count());
        assertEquals(Arrays.asList(1), BltcGroups.getInstance().getByMeshAddress(KITCHEN).getMembersAddresses());
        assertEquals(Arrays.asList(1), AppHost.savedGroups().get(0).getMembersAddresses());
        AppHost.clickDialogButton(warning, R.id.dialog_bltc_button_positive);
        assertEquals(setting, AppHost.run(100));
    }

    @Test
    public void switchGroupOffThenFollowMembers() {
        Activity groupList = openGroupList(kitchen(1, 2));
        // All members report on, so the group icon starts in its on state.
        assertEquals(R.drawable.icon_group_on, icon(groupList));

        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_group).performClick();
        AppHost.run(100);

        List<LightAdapter.Call> setOn = MeshSide.commands(0xD0);
        // The last 0xD0 goes to the group address with 0 as its first byte, which turns the group
        // off.
        assertEquals(KITCHEN, setOn.get(setOn.size() - 1).address);
        assertEquals(0, setOn.get(setOn.size() - 1).params[0]);
        assertEquals(R.drawable.icon_group_off, icon(groupList));

        // the lights report off; then light 2 is switched on elsewhere
        MeshSide.online(0, 1, 1, 0, 0, 2, 1, 0, 0);
        AppHost.run(100);
        assertEquals(R.drawable.icon_group_off, icon(groupList));
        // A single member reporting brightness 60 turns the group icon back on, so the icon
        // follows its members.
        MeshSide.online(0, 2, 1, 60, 0);
        AppHost.run(100);
        assertEquals(R.drawable.icon_group_on, icon(groupList));
    }

    @Test
    public void setGroupColour() {
        Activity setting = openKitchenSetting(openGroupList(kitchen(1, 2)));

        setting.findViewById(R.id.image_group_color_setting).performClick();
        Activity colour = AppHost.run(300);
        assertTrue(colour instanceof BltcGroupColorSettingActivity);
        colour.findViewById(R.id.image_red).performClick();
        AppHost.run(100);

        LightAdapter.Call setColor = MeshSide.commands(0xE2).get(0);
        assertEquals(KITCHEN, setColor.address);
        // -1 is the signed form of byte 0xFF, the red channel.
        assertEquals("[4, -1, 0, 0]", Arrays.toString(setColor.params));

        assertEquals(setting, AppHost.back());
        // Going back stores red on both the group and its member light 1.
        assertEquals(Color.RED, BltcGroups.getInstance().getByMeshAddress(KITCHEN).color);
        assertEquals(Color.RED, BltcLights.getInstance().getByMeshAddress(1).color);
    }

    @Test
    public void removeMember() {
        Activity setting = openKitchenSetting(openGroupList(kitchen(1, 2)));
        View remove = swipeFirstMember(setting);
        // The remove icon is shown only after the swipe.
        assertTrue(remove.isShown());
        remove.performClick();
        Dialog confirm = AppHost.dialog();
        assertEquals(setting.getString(R.string.group_remove_member_title), AppHost.dialogTitle());
        AppHost.clickDialogButton(confirm, R.id.dialog_bltc_button_positive);
        AppHost.run(500);

        assertEquals(Arrays.asList(2), BltcGroups.getInstance().getByMeshAddress(KITCHEN).getMembersAddresses());
        // The member is removed both in memory and from light 1's device table.
        assertEquals(new ArrayList<Integer>(), groupTables.get(1));
        assertEquals(Arrays.asList(2), AppHost.savedGroups().get(0).getMembersAddresses());
    }

    @Test
    public void deleteGroup() {
        Activity groupList = openGroupList(kitchen(1, 2));

        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_remove).performClick();
        Dialog confirm = AppHost.dialog();
        assertEquals(groupList.getString(R.string.group_remove_title), AppHost.dialogTitle());
        AppHost.clickDialogButton(confirm, R.id.dialog_bltc_button_positive);
        AppHost.run(1000);

        // Deleting clears the group in memory, on screen, in both device tables and in the
        // database.
        assertEquals(0, BltcGroups.getInstance().size());
        assertFalse(AppHost.texts(groupList).contains("Kitchen"));
        assertEquals(new ArrayList<Integer>(), groupTables.get(1));
        assertEquals(new ArrayList<Integer>(), groupTables.get(2));
        assertEquals(0, AppHost.savedGroups().size());
    }

    @Test
    public void deleteGroupWithOfflineMemberWarnsThenRetriesAndGoesOn() {
        Activity groupList = openGroupList(kitchen(2, 1));
        // Light 2 reports offline and never answers, so deleting first shows the offline warning.
        MeshSide.online(0, 2, 0, 0, 0);
        silent.add(2);
        AppHost.run(100);

        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_remove).performClick();
        Dialog warning = AppHost.dialog();
        assertEquals(groupList.getString(R.string.target_offline_title), AppHost.dialogTitle());
        AppHost.clickDialogButton(warning, R.id.dialog_bltc_button_positive);
        AppHost.run(13000);

        // Four delete attempts go to light 2; the group is still deleted and removed from light 1.
        assertEquals(4, MeshSide.commands(0xD7).stream().filter(c -> c.address == 2).count());
        assertEquals(new ArrayList<Integer>(), groupTables.get(1));
        assertEquals(0, BltcGroups.getInstance().size());
        assertEquals(0, AppHost.savedGroups().size());
    }

    @Test
    public void removeMemberListedBelowOneTheListLeavesOut() {
        Activity groupList = openGroupList(kitchen(3, 1));
        // a relay member is not listed
        BltcLights.getInstance().getByMeshAddress(3).type = BltcLight.LightType.Relay;
        Activity setting = openKitchenSetting(groupList);
        swipeFirstMember(setting).performClick();
        AppHost.clickDialogButton(AppHost.dialog(), R.id.dialog_bltc_button_positive);
        AppHost.run(500);

        // Only light 1 is removed, and light 3 stays a member.
        assertEquals(Arrays.asList(3), BltcGroups.getInstance().getByMeshAddress(KITCHEN).getMembersAddresses());
        assertEquals(new ArrayList<Integer>(), groupTables.get(1));
    }
}
