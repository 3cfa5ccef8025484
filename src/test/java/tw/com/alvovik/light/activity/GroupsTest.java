package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LightAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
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
    private static final int KITCHEN = 0x8001;

    private LightAdapter mesh;
    /** Each light's group addresses, as the device side holds them. */
    private final Map<Integer, List<Integer>> groupTables = new HashMap<>();
    /** Lights that do not answer group commands. */
    private final List<Integer> silent = new ArrayList<>();
    private int answered;

    /**
     * A phone with lights 1 (RGBWW), 2 (CCT) and 3 (SC) and these groups saved before the app
     * starts. The app reaches the light list, logs in through light 1, all lights report online
     * and on, and the group icon opens the group list.
     */
    private Activity openGroupList(BltcGroup... groups) {
        AppHost.setUpApp(AppHost.light(BltcLight.LightType.RGBWW, 1), AppHost.light(BltcLight.LightType.CCT, 2),
                AppHost.light(BltcLight.LightType.SC, 3));
        for (BltcGroup group : groups) {
            for (int member : group.getMembersAddresses()) {
                groupTables.computeIfAbsent(member, k -> new ArrayList<>()).add(group.meshAddress);
            }
            final boolean[] saved = new boolean[1];
            DatabaseController.getInstance().saveGroup(group, () -> saved[0] = true);
            while (!saved[0]) {
                AppHost.run(50);
            }
        }
        AppHost.launch();
        Activity lightList = run(3000);
        assertTrue(lightList instanceof BltcGridLightListActivity);
        mesh = TelinkLightService.Instance().getAdapter();
        DeviceInfo device = new DeviceInfo();
        device.meshAddress = 1;
        device.macAddress = "A4:C1:38:00:00:01";
        device.meshName = AppHost.MESH_NAME;
        mesh.playStatus(LightAdapter.STATUS_LOGIN, device);
        run(200);
        mesh.playNotification(0xDC, 0, new byte[]{1, 1, 100, 0, 2, 1, 100, 0, 3, 1, 100, 0});
        run(200);
        // The group icon at once: the light list's post-login work (time set, device data check)
        // waits 1.5-2 s and is dropped when the list pauses.
        lightList.findViewById(R.id.image_group).performClick();
        Activity groupList = run(300);
        assertTrue(groupList instanceof BltcGroupListActivity);
        return groupList;
    }

    private static BltcGroup group(int meshAddress, String name, Integer... members) {
        BltcGroup group = new BltcGroup();
        group.meshAddress = meshAddress;
        group.name = name;
        for (int member : members) {
            group.addMemberAddr(member);
        }
        return group;
    }

    /** The group "Kitchen" at 0x8001 with these members. */
    private static BltcGroup kitchen(Integer... members) {
        return group(KITCHEN, "Kitchen", members);
    }

    /**
     * Lets time pass in 50 ms steps while the lights answer every group command sent meanwhile.
     * Before each step the database finishes the work handed to it, as a phone's would in that
     * time (the welcome page decides after a fixed 2 s whether the mesh it loads is legal).
     */
    private Activity run(long millis) {
        for (long t = 0; t < millis; t += 50) {
            drainDatabase();
            AppHost.run(0); // one 50 ms step
            if (mesh == null) {
                continue;
            }
            List<LightAdapter.Call> calls = mesh.getCalls("sendCommand");
            for (; answered < calls.size(); answered++) {
                LightAdapter.Call call = calls.get(answered);
                if (silent.contains(call.address)) {
                    continue;
                }
                if (call.opcode == 0xEA && (call.params[1] == 88 || call.params[1] == 92)) {
                    // a scene map table read: no scenes
                    mesh.playNotification(0xEB, call.address, new byte[]{(byte) (call.params[1] + 1), 0, 0, 0, 0, 0, 0, 0, 0});
                    continue;
                }
                if (call.opcode != 0xD7 && call.opcode != 0xDD) {
                    continue;
                }
                List<Integer> table = groupTables.computeIfAbsent(call.address, k -> new ArrayList<>());
                if (call.opcode == 0xD7) {
                    Integer group = (call.params[1] & 0xFF) | (call.params[2] & 0xFF) << 8;
                    boolean add = call.params[0] == 1;
                    if (add && !table.contains(group) && table.size() < 8) {
                        table.add(group);
                    } else if (!add) {
                        table.remove(group);
                    }
                }
                byte[] reply = new byte[8];
                Arrays.fill(reply, (byte) 0xFF);
                for (int i = 0; i < table.size(); i++) {
                    reply[i] = (byte) (table.get(i) & 0xFF);
                }
                mesh.playNotification(0xDE, call.address, reply);
            }
        }
        return AppHost.top();
    }

    /** Waits until AsyncTask's serial executor has run the work handed to it and the work that handed on. */
    private static void drainDatabase() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                assertTrue(done.await(10, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs until the condition holds. The group setting screen reads a member's scene map on a
     * timer thread of its own, so the wait is for the event, not for a time.
     */
    private void runUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        assertTrue(condition.getAsBoolean());
        run(100);
    }

    private List<LightAdapter.Call> commands(int opcode) {
        List<LightAdapter.Call> out = new ArrayList<>();
        for (LightAdapter.Call call : mesh.getCalls("sendCommand")) {
            if (call.opcode == opcode) {
                out.add(call);
            }
        }
        return out;
    }

    /** The groups the database holds, read back as the app reads them on start. */
    private List<BltcGroup> storedGroups() {
        final List<List<BltcGroup>> result = new ArrayList<>();
        DatabaseController.getInstance().loadGroups(groups -> result.add(groups));
        while (result.isEmpty()) {
            AppHost.run(50);
        }
        return result.get(0);
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_bltc_title)).getText().toString();
    }

    private static void click(Dialog dialog) {
        dialog.findViewById(R.id.dialog_bltc_button_positive).performClick();
    }

    /** Types a name into the group name dialog and confirms it. */
    private Dialog enterName(Dialog input, String name) {
        ((EditText) input.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        click(input);
        run(100);
        return dialog();
    }

    /** A row of a list, laid out on a phone-sized area so every row exists. */
    private static View row(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(position);
    }

    /** The group row's menu icon; with members, until the screen's scene map read is answered. */
    private Activity openKitchenSetting(Activity groupList) {
        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_menu).performClick();
        Activity setting = run(300);
        assertTrue(setting instanceof BltcGroupSettingActivity);
        if (!BltcGroups.getInstance().getByMeshAddress(KITCHEN).isMemberEmpty()) {
            runUntil(() -> !commands(0xEA).isEmpty());
        }
        return setting;
    }

    /** The add icon of the group setting screen; picks the listed lights at these positions and adds them. */
    private Activity addLights(Activity setting, int listed, int... positions) {
        setting.findViewById(R.id.image_add_member_light).performClick();
        Activity add = run(300);
        assertTrue(add instanceof BltcGroupAddActivity);
        GridView grid = add.findViewById(R.id.grid_lights);
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        assertEquals(listed, grid.getAdapter().getCount());
        for (int position : positions) {
            grid.getChildAt(position).performClick();
        }
        add.findViewById(R.id.button_confirm).performClick();
        return add;
    }

    /** A quick swipe to the left from (x, y), as the member list's gesture detector sees it. */
    private static void swipeLeft(Activity activity, float x, float y) {
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x - 300, y, 0));
    }

    private static int icon(Activity groupList) {
        View icon = row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_group);
        return shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void createGroupRefusesEmptyAndDuplicateNames() {
        Activity groupList = openGroupList();

        groupList.findViewById(R.id.image_add_group).performClick();
        Dialog input = dialog();
        Dialog warning = enterName(input, "");
        assertEquals(groupList.getString(R.string.group_name_empty_title), title(warning));
        assertEquals(0, BltcGroups.getInstance().size());
        click(warning);

        assertTrue(input.isShowing());
        enterName(input, "Kitchen");
        assertFalse(input.isShowing());
        assertTrue(AppHost.texts(groupList).contains("Kitchen"));

        groupList.findViewById(R.id.image_add_group).performClick();
        input = dialog();
        assertEquals("Group_2", ((EditText) input.findViewById(R.id.dialog_bltc_edit_text)).getText().toString());
        warning = enterName(input, "Kitchen");
        assertEquals(groupList.getString(R.string.group_name_duplicate_title), title(warning));
        assertEquals(1, BltcGroups.getInstance().size());

        List<BltcGroup> stored = storedGroups();
        assertEquals(1, stored.size());
        assertEquals(KITCHEN, stored.get(0).meshAddress);
        assertEquals("Kitchen", stored.get(0).name);
    }

    @Test
    public void createGroupTakesLowestFreeAddressUpToSixteen() {
        List<BltcGroup> groups = new ArrayList<>();
        for (int address = 0x8001; address <= 0x8010; address++) {
            if (address != 0x8005) {
                groups.add(group(address, "G" + address));
            }
        }
        Activity groupList = openGroupList(groups.toArray(new BltcGroup[0]));

        groupList.findViewById(R.id.image_add_group).performClick();
        enterName(dialog(), "Hall");
        assertEquals("Hall", BltcGroups.getInstance().getByMeshAddress(0x8005).name);

        groupList.findViewById(R.id.image_add_group).performClick();
        assertEquals(groupList.getString(R.string.group_full_title), title(dialog()));
        assertEquals(16, BltcGroups.getInstance().size());
    }

    @Test
    public void addTwoLights() {
        Activity setting = openKitchenSetting(openGroupList(kitchen(3)));

        addLights(setting, 2, 0, 1);

        assertEquals(setting, run(1000));
        assertEquals(Arrays.asList(KITCHEN), groupTables.get(1));
        assertEquals(Arrays.asList(KITCHEN), groupTables.get(2));
        BltcGroup kitchen = BltcGroups.getInstance().getByMeshAddress(KITCHEN);
        assertEquals(Arrays.asList(3, 1, 2), kitchen.getMembersAddresses());
        assertEquals(Arrays.asList(3, 1, 2), storedGroups().get(0).getMembersAddresses());
        assertTrue(BltcLights.getInstance().getByMeshAddress(2).groupTable.contains(KITCHEN));
    }

    @Test
    public void addReportsLightsThatFailOrHaveNoFreeGroupSlot() {
        Activity setting = openKitchenSetting(openGroupList(kitchen()));
        groupTables.put(2, new ArrayList<>(Arrays.asList(0x8002, 0x8003, 0x8004, 0x8005, 0x8006, 0x8007, 0x8008, 0x8009)));
        silent.add(3);

        Activity add = addLights(setting, 3, 0, 1, 2);
        run(13000);

        Dialog warning = dialog();
        assertEquals(add.getString(R.string.group_add_fail_title), title(warning));
        assertEquals("Could not add: SC_3\nNo free group slot: CCT_2",
                ((TextView) warning.findViewById(R.id.dialog_bltc_message)).getText().toString());
        assertEquals(4, commands(0xD7).stream().filter(c -> c.address == 3).count());
        assertEquals(Arrays.asList(1), BltcGroups.getInstance().getByMeshAddress(KITCHEN).getMembersAddresses());
        assertEquals(Arrays.asList(1), storedGroups().get(0).getMembersAddresses());
        click(warning);
        assertEquals(setting, run(100));
    }

    @Test
    public void switchGroupOffThenFollowMembers() {
        Activity groupList = openGroupList(kitchen(1, 2));
        assertEquals(R.drawable.icon_group_on, icon(groupList));

        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_group).performClick();
        run(100);

        List<LightAdapter.Call> setOn = commands(0xD0);
        assertEquals(KITCHEN, setOn.get(setOn.size() - 1).address);
        assertEquals(0, setOn.get(setOn.size() - 1).params[0]);
        assertEquals(R.drawable.icon_group_off, icon(groupList));

        // the lights report off; then light 2 is switched on elsewhere
        mesh.playNotification(0xDC, 0, new byte[]{1, 1, 0, 0, 2, 1, 0, 0});
        run(100);
        assertEquals(R.drawable.icon_group_off, icon(groupList));
        mesh.playNotification(0xDC, 0, new byte[]{2, 1, 60, 0});
        run(100);
        assertEquals(R.drawable.icon_group_on, icon(groupList));
    }

    @Test
    public void setGroupColour() {
        Activity setting = openKitchenSetting(openGroupList(kitchen(1, 2)));

        setting.findViewById(R.id.image_group_color_setting).performClick();
        Activity colour = run(300);
        assertTrue(colour instanceof BltcGroupColorSettingActivity);
        colour.findViewById(R.id.image_red).performClick();
        run(100);

        LightAdapter.Call setColor = commands(0xE2).get(0);
        assertEquals(KITCHEN, setColor.address);
        assertEquals("[4, -1, 0, 0]", Arrays.toString(setColor.params));

        assertEquals(setting, AppHost.back());
        assertEquals(Color.RED, BltcGroups.getInstance().getByMeshAddress(KITCHEN).color);
        assertEquals(Color.RED, BltcLights.getInstance().getByMeshAddress(1).color);
    }

    @Test
    public void removeMember() {
        Activity setting = openKitchenSetting(openGroupList(kitchen(1, 2)));
        ListView members = setting.findViewById(R.id.list_members);
        View first = row(members, 0);
        int[] at = new int[2];
        first.getLocationOnScreen(at);
        swipeLeft(setting, at[0] + 400, at[1] + first.getHeight() / 2);

        View remove = row(members, 0).findViewById(R.id.image_item_remove);
        assertTrue(remove.isShown());
        remove.performClick();
        Dialog confirm = dialog();
        assertEquals(setting.getString(R.string.group_remove_member_title), title(confirm));
        click(confirm);
        run(500);

        assertEquals(Arrays.asList(2), BltcGroups.getInstance().getByMeshAddress(KITCHEN).getMembersAddresses());
        assertEquals(new ArrayList<Integer>(), groupTables.get(1));
        assertEquals(Arrays.asList(2), storedGroups().get(0).getMembersAddresses());
    }

    @Test
    public void deleteGroup() {
        Activity groupList = openGroupList(kitchen(1, 2));

        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_remove).performClick();
        Dialog confirm = dialog();
        assertEquals(groupList.getString(R.string.group_remove_title), title(confirm));
        click(confirm);
        run(1000);

        assertEquals(0, BltcGroups.getInstance().size());
        assertFalse(AppHost.texts(groupList).contains("Kitchen"));
        assertEquals(new ArrayList<Integer>(), groupTables.get(1));
        assertEquals(new ArrayList<Integer>(), groupTables.get(2));
        assertEquals(0, storedGroups().size());
    }

    @Test
    public void deleteGroupWithOfflineMemberWarnsThenRetriesAndGoesOn() {
        Activity groupList = openGroupList(kitchen(2, 1));
        mesh.playNotification(0xDC, 0, new byte[]{2, 0, 0, 0});
        silent.add(2);
        run(100);

        row(groupList.findViewById(R.id.list_groups), 0).findViewById(R.id.image_item_remove).performClick();
        Dialog warning = dialog();
        assertEquals(groupList.getString(R.string.target_offline_title), title(warning));
        click(warning);
        run(13000);

        assertEquals(4, commands(0xD7).stream().filter(c -> c.address == 2).count());
        assertEquals(new ArrayList<Integer>(), groupTables.get(1));
        assertEquals(0, BltcGroups.getInstance().size());
        assertEquals(0, storedGroups().size());
    }
}
