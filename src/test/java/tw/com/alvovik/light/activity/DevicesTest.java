/*
 * Drives each device's settings flow from the light list: lightList builds six devices, logs in
 * through the repeater and marks them online. Most tests then long-press a tile, wait with
 * awaitSent for the read command the app sends, and play the device's reply with playNotification
 * before checking the screen and the bytes a save sends. The helpers remoteSwiped, remoteKeys,
 * switchTarget and motionSettings bring a page to a known read state and are shared by the save
 * tests and saveNotConfirmedWarns. Many replies carry the requested index plus one as their first
 * byte: 0x64 is answered by 0x65, 0x7C by 125 (0x7D), 0x16 by 23 (0x17).
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshSide.awaitSent;
import static tw.com.alvovik.light.MeshSide.bytes;
import static tw.com.alvovik.light.MeshSide.device;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshSide;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

/**
 * The device jobs, each from the screen the light list opens for the device's type, with the
 * device's replies played through the SDK stand-in: a remote's key, a switch's control group, a
 * motion sensor's settings, a triac's mode, a relay box's switch and a repeater's name.
 */
public class DevicesTest extends AppTest {
    /**
     * Mesh addresses of the six devices, one per type. The names the app shows end in these
     * numbers, as in Remote_1, Switch_2, Motion_3 and Repeater_6.
     */
    private static final int REMOTE = 1, SWITCH = 2, MOTION = 3, TRIAC = 4, RELAY = 5, REPEATER = 6;
    /** Tile positions: the all-lights tile, then remotes/switches/sensors, repeaters, the rest (relays have none). */
    private static final int TILE_REMOTE = 1, TILE_SWITCH = 2, TILE_MOTION = 3, TILE_REPEATER = 4, TILE_TRIAC = 5;

    /** The light list with the six devices, logged in through the repeater, all online. */
    private Activity lightList() {
        // The devices must be set up before launch, so the app finds them when it starts.
        AppHost.setUpApp(AppHost.light(BltcLight.LightType.Remote, REMOTE), AppHost.light(BltcLight.LightType.Switch, SWITCH),
                AppHost.light(BltcLight.LightType.Motion, MOTION), AppHost.light(BltcLight.LightType.Triac0_10V, TRIAC),
                AppHost.light(BltcLight.LightType.Relay, RELAY), AppHost.light(BltcLight.LightType.Repeater, REPEATER));
        AppHost.launch();
        // Three seconds of steps let startup end on the grid light list, which the assertion then
        // checks.
        Activity list = AppHost.run(3000);
        assertEquals(BltcGridLightListActivity.class, list.getClass());
        // Login goes through the repeater, so the online report below arrives with REPEATER as its
        // first argument.
        MeshSide.loggedIn(REPEATER);
        // online, brightness, type: the triac and relay are on
        MeshSide.online(REPEATER, REMOTE, 1, 0, 0, SWITCH, 1, 0, 0, MOTION, 1, 0, 0,
                TRIAC, 1, 100, 0, RELAY, 1, 100, 0, REPEATER, 1, 0, 0);
        // The online report is handled first; clearCalls then drops the startup commands so later
        // awaitSent and commands calls see only what each test triggers.
        AppHost.run(500);
        device().clearCalls();
        return list;
    }

    /** Button 0 (left) or 1 (right) of a two-button bar. */
    private static Activity clickBar(Activity screen, int barId, int button) {
        ((ViewGroup) screen.findViewById(barId)).getChildAt(button).performClick();
        // The returned activity is whatever is on top after 200 ms, which may be a screen the
        // click opened.
        return AppHost.run(200);
    }

    /** Key 1 to 8 of a remote's key pad. */
    private static View key(Activity screen, int number) {
        ViewGroup keys = screen.findViewById(R.id.remoteButtons);
        // Keys sit two to a row. For key 3, (3 - 1) / 2 = 1 picks the second row and (3 - 1) % 2 =
        // 0 picks its left key.
        return ((ViewGroup) keys.getChildAt((number - 1) / 2)).getChildAt((number - 1) % 2);
    }

    /** A swipe on the remote's first page, its firmware version read as fwVersion. */
    private Activity remoteSwiped(Activity list, String fwVersion) {
        Activity one = AppHost.longPress(AppHost.tile(list, TILE_REMOTE));
        assertEquals(RemoteSettingOneActivity.class, one.getClass());
        // A left swipe of 800 from x 900 moves to the settings' next page.
        AppHost.swipe(one.findViewById(R.id.layoutContent), 900, 300, -800);
        // The swipe makes the app send 0xC7 to the remote, which is answered with the version
        // below.
        awaitSent(0xC7, REMOTE, 0);
        // fwVersion needs at least four ASCII characters, because v[0] to v[3] are read.
        byte[] v = fwVersion.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        // The four version characters sit at indexes 1 to 4 of the reply, between a leading 0 and
        // five trailing zeros.
        device().playNotification(0xC8, REMOTE, bytes(0, v[0], v[1], v[2], v[3], 0, 0, 0, 0, 0));
        return AppHost.run(200);
    }

    /** The remote's key page, its keys read: functions (all on/off), groups (all group 1), scenes (none). */
    private Activity remoteKeys(Activity list) {
        Activity two = remoteSwiped(list, "V1.2");
        // Version V1.2 takes the swipe to the V2 key page.
        assertEquals(RemoteSettingTwoV2Activity.class, two.getClass());
        // One read request is answered by three records, 0x04, 0x05 and 0x06, each holding eight
        // per-key values: functions 2, groups 1, scenes 0.
        awaitSent(0xF4, REMOTE, 0x21, 0x06);
        device().playNotification(0xF5, REMOTE, bytes(0xF7, 0x04, 2, 2, 2, 2, 2, 2, 2, 2));
        device().playNotification(0xF5, REMOTE, bytes(0xF7, 0x05, 1, 1, 1, 1, 1, 1, 1, 1));
        device().playNotification(0xF5, REMOTE, bytes(0xF7, 0x06, 0, 0, 0, 0, 0, 0, 0, 0));
        AppHost.run(200);
        // Group_1 on screen shows that the group record reached the page.
        assertTrue(AppHost.texts(two).contains("Group_1"));
        return two;
    }

    /** The switch's second page, its control group read: all devices. */
    private Activity switchTarget(Activity list) {
        Activity one = AppHost.longPress(AppHost.tile(list, TILE_SWITCH));
        assertEquals(SwitchSettingOneActivity.class, one.getClass());
        Activity two = AppHost.swipe(one.findViewById(R.id.layoutContent), 900, 300, -800);
        assertEquals(SwitchSettingTwoActivity.class, two.getClass());
        awaitSent(0xEA, SWITCH, 0x0A, 0x64);
        // Target bytes 0xFF 0xFF mean all devices, shown as "Target: All".
        device().playNotification(0xEB, SWITCH, bytes(0x65, 0xFF, 0xFF, 0, 0, 0, 0, 0, 0));
        AppHost.run(200);
        assertTrue(AppHost.texts(two).contains("Target: All"));
        return two;
    }

    /**
     * The motion sensor's second page, its settings read: motion sensor on, target all, keep-on
     * time 30 s; sensitivity middle (25), lux off 300 and on 100; on and off times 18:00 and 06:30.
     */
    private Activity motionSettings(Activity list) {
        Activity one = AppHost.longPress(AppHost.tile(list, TILE_MOTION));
        assertEquals(MotionSettingOneActivity.class, one.getClass());
        Activity two = AppHost.swipe(one.findViewById(R.id.layoutContent), 900, 300, -800);
        assertEquals(MotionSettingTwoActivity.class, two.getClass());
        awaitSent(0xF4, MOTION, 0x20, 0x0C);
        // Index 2 is 0x01 for motion on, 0xFF 0xFF is target all, and the last byte is 30 s.
        device().playNotification(0xF5, MOTION, bytes(0xF4, 0x08, 0x01, 0xFF, 0xFF, 0, 0, 0, 30));
        // Sensitivity 25 is middle; 0x01, 0x2C gives 1 * 256 + 44 = 300 for lux off, and 0, 100
        // gives 100 for lux on.
        device().playNotification(0xF5, MOTION, bytes(0xF4, 0x09, 25, 0x01, 0x2C, 0, 100, 0, 0));
        // The on time 18:00 is sent as 18, 0 and the off time 06:30 as 6, 30.
        device().playNotification(0xF5, MOTION, bytes(0xF4, 0x0C, 0x03, 18, 0, 0, 6, 30, 0));
        AppHost.run(200);
        assertTrue(AppHost.texts(two).contains("All lights"));
        assertTrue(((CheckBox) two.findViewById(R.id.checkboxMotion)).isChecked());
        return two;
    }

    @Test
    public void remoteKeySetAndSaved() {
        Activity two = remoteKeys(lightList());

        // key 3: group 4, on with scene 2
        key(two, 3).performClick();
        // The right bar button opens the target picker for the selected key.
        Activity target = clickBar(two, R.id.twoButtonBarRemote, 1);
        assertEquals(RemoteSelectTargetV2Activity.class, target.getClass());
        // Grid positions count from 0, so item 3 is Group_4.
        AppHost.item(target.findViewById(R.id.gridRemoteTarget), 3).performClick();
        // A long click on key 3 opens the action page for that key.
        key(target, 3).performLongClick();
        Activity action = AppHost.run(200);
        assertEquals(RemoteSelectActionActivity.class, action.getClass());
        action.findViewById(R.id.textSelectOn).performClick();
        action.findViewById(R.id.textSelectScene2).performClick();
        // Each left bar button confirms its page and goes back one screen, so two of them return
        // to the key page.
        clickBar(action, R.id.twoButtonBarRemote, 0);
        clickBar(target, R.id.twoButtonBarRemote, 0);
        assertEquals(two, AppHost.top());
        assertTrue(AppHost.texts(two).contains("Group_4"));

        // Earlier reads are cleared, so each awaitSent below can only match a command the save
        // sends.
        device().clearCalls();
        // The save starts with 0x21 0xFF, then sends records 0x01 to 0x03, and only key 3's byte
        // changes in each.
        clickBar(two, R.id.twoButtonBarRemote, 0);
        awaitSent(0xF4, REMOTE, 0x21, 0xFF);
        // Function record: key 3 goes from the read value 2 to 3 after "on" was chosen.
        assertArrayEquals(bytes(0x21, 0x01, 2, 2, 3, 2, 2, 2, 2, 2), awaitSent(0xF4, REMOTE, 0x21, 0x01));
        // Group record: key 3 goes from group 1 to group 4.
        assertArrayEquals(bytes(0x21, 0x02, 1, 1, 4, 1, 1, 1, 1, 1), awaitSent(0xF4, REMOTE, 0x21, 0x02));
        // Scene record: key 3 holds group and scene together, 4 * 8 + 2 = 34.
        assertArrayEquals(bytes(0x21, 0x03, 0, 0, 4 * 8 + 2, 0, 0, 0, 0, 0), awaitSent(0xF4, REMOTE, 0x21, 0x03));
        // A final status 0 confirms the save; saveNotConfirmedWarns plays 1 instead.
        device().playNotification(0xF5, REMOTE, bytes(0xF7, 0xFF, 0));
        // The complete page shows first, and the list returns after about a second.
        assertEquals(RemoteSettingCompleteActivity.class, AppHost.run(200).getClass());
        assertEquals(BltcGridLightListActivity.class, AppHost.run(1200).getClass());
    }

    @Test
    public void switchControlGroupSaved() {
        Activity two = switchTarget(lightList());

        // The right bar button opens the target type page, and its group entry opens the group
        // picker.
        Activity type = clickBar(two, R.id.twoButtonBarSwitchSettingTwo, 1);
        Activity select = AppHost.tap(type.findViewById(R.id.textGroup));
        assertEquals(SwitchSelectTargetActivity.class, select.getClass());
        // Item 2 is the third group, Group_3.
        AppHost.item(select.findViewById(R.id.gridTarget), 2).performClick();
        clickBar(select, R.id.twoButtonBarMotionSettingTwo, 0);
        assertEquals(two, AppHost.top());
        assertTrue(AppHost.texts(two).contains("Target: Group_3"));

        device().clearCalls();
        clickBar(two, R.id.twoButtonBarSwitchSettingTwo, 0);
        // The 0xEC save carries group 0x8003 low byte first, as 0x03, 0x80.
        assertArrayEquals(bytes(0x03, 0x80, 0, 0, 0, 0, 0, 0), awaitSent(0xEC, SWITCH));
        // read back: group 3
        awaitSent(0xEA, SWITCH, 0x0A, 0x64);
        // The read-back holds the same group that was saved, which confirms the save.
        device().playNotification(0xEB, SWITCH, bytes(0x65, 0x03, 0x80, 0, 0, 0, 0, 0, 0));
        assertEquals(SwitchSettingCompleteActivity.class, AppHost.run(200).getClass());
        assertEquals(BltcGridLightListActivity.class, AppHost.run(1200).getClass());
    }

    @Test
    public void motionSettingsSaved() {
        Activity two = motionSettings(lightList());

        // target group 2, light sensor on
        Activity type = clickBar(two, R.id.twoButtonBarMotionSettingTwo, 1);
        Activity select = AppHost.tap(type.findViewById(R.id.textGroup));
        AppHost.item(select.findViewById(R.id.gridTarget), 1).performClick();
        clickBar(select, R.id.twoButtonBarMotionSettingTwo, 0);
        assertEquals(two, AppHost.top());
        assertTrue(AppHost.texts(two).contains("Group_2"));
        two.findViewById(R.id.checkboxLight).performClick();
        // sensor settings: sensitivity high, keep on 2 minutes
        Activity settingList = AppHost.tap(two.findViewById(R.id.imageSetting));
        ((ListView) settingList.findViewById(R.id.listEdit)).performItemClick(null, 0, 0);
        Activity sensor = AppHost.run(200);
        assertEquals(MotionSensorSettingActivity.class, sensor.getClass());
        // Middle is checked because the read sensitivity was 25.
        assertTrue(((android.widget.RadioButton) sensor.findViewById(R.id.radioButtonMiddle)).isChecked());
        sensor.findViewById(R.id.radioButtonHigh).performClick();
        sensor.findViewById(R.id.radioButton2Minute).performClick();
        // Two backs leave the sensor page and the settings list, returning to page two.
        AppHost.back();
        AppHost.back();
        assertEquals(two, AppHost.top());

        device().clearCalls();
        clickBar(two, R.id.twoButtonBarMotionSettingTwo, 0);
        // The save sends 0x20 0xFF and then records 0x01, 0x02 and 0x05, which are checked in
        // turn.
        awaitSent(0xF4, MOTION, 0x20, 0xFF);
        byte[] params1 = awaitSent(0xF4, MOTION, 0x20, 0x01);
        // Index 2 changes from the 0x01 read to 0x21 once the light sensor box is ticked.
        assertEquals(0x21, params1[2]);
        // Group 0x8002 is sent high byte first here, 0x80 and then 0x02.
        assertEquals(0x80, params1[3] & 0xFF);
        assertEquals(0x02, params1[4]);
        // Two minutes is sent as 120 seconds; 0xFF masks the byte as unsigned.
        assertEquals(120, params1[8] & 0xFF);
        byte[] params2 = awaitSent(0xF4, MOTION, 0x20, 0x02);
        // Sensitivity high is sent as 10; lux 300 and 100 are unchanged from the read.
        assertArrayEquals(bytes(10, 0x01, 0x2C, 0, 100), java.util.Arrays.copyOfRange(params2, 2, 7));
        byte[] alarm = awaitSent(0xF4, MOTION, 0x20, 0x05);
        // The alarm record keeps 0x03, then 18:00 at indexes 3 and 4, and 06:30 at indexes 6 and
        // 7.
        assertArrayEquals(bytes(0x03, 18, 0), java.util.Arrays.copyOfRange(alarm, 2, 5));
        assertArrayEquals(bytes(6, 30), java.util.Arrays.copyOfRange(alarm, 6, 8));
        device().playNotification(0xF5, MOTION, bytes(0xF4, 0xFF, 0));
        assertEquals(MotionSettingCompleteActivity.class, AppHost.run(200).getClass());
        assertEquals(BltcGridLightListActivity.class, AppHost.run(1200).getClass());
    }

    @Test
    public void triacModeChanged() {
        Activity list = lightList();
        AppHost.longPress(AppHost.tile(list, TILE_TRIAC));
        // the mode read first: colour temperature
        awaitSent(0xEA, TRIAC, 0x0A, 0x7C, 0);
        device().playNotification(0xEB, TRIAC, bytes(125, 0, 2));
        Activity setting = AppHost.run(200);
        assertEquals(TriacSettingActivity.class, setting.getClass());
        // The setting page sends its own 0xDA status read, which must be answered before its scene
        // map read.
        awaitSent(0xDA, TRIAC);
        // the setting screen's own reads: the status, then the scene map (no scenes)
        device().playNotification(0xDB, TRIAC, bytes(0, 0, 0, 50, 0, 0, 100));
        awaitSent(0xEA, TRIAC, 0x0A, 0x58);
        device().playNotification(0xEB, TRIAC, bytes(0x59, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        AppHost.run(200);

        Activity edit = AppHost.tap(setting.findViewById(R.id.image_edit_light));
        assertEquals(TriacEditActivity.class, edit.getClass());
        ListView menu = edit.findViewById(R.id.list_light_edit);
        // Menu item 2 asks for a mode change, and confirming the dialog opens the mode picker.
        menu.performItemClick(null, 2, 2);
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        Activity select = AppHost.run(200);
        assertEquals(TriacModeSelectActivity.class, select.getClass());
        select.findViewById(R.id.layoutRGBW).performClick();
        clickBar(select, R.id.twoButtonBar, 0);
        // RGBW is sent as mode 5 in the last byte, and the device echoes 5 back to confirm.
        awaitSent(0xEA, TRIAC, 0x0A, 0x7C, 5);
        device().playNotification(0xEB, TRIAC, bytes(125, 0, 5));
        assertEquals(TriacCompleteActivity.class, AppHost.run(200).getClass());
        assertEquals(BltcGridLightListActivity.class, AppHost.run(1200).getClass());

        // The new mode must be both in memory and in the database; loaded waits for the
        // asynchronous load callback.
        assertEquals(5, BltcLights.getInstance().getByMeshAddress(TRIAC).mTriacMode);
        int saved = AppHost.<Integer>loaded(done -> DatabaseController.getInstance().loadTriacMode(TRIAC, done::accept));
        assertEquals(5, saved);
    }

    /**
     * Relays have no tile (BltcLights.isNotAvailable leaves them out of the list), so the relay
     * box setting is opened the way the list opens it for a relay's long press.
     */
    @Test
    public void relayBoxSwitched() throws ReflectiveOperationException {
        Activity list = lightList();
        // prepareStartRelaySetting is private, so it is called through reflection with the relay's
        // address.
        java.lang.reflect.Method open = BltcGridLightListActivity.class.getDeclaredMethod("prepareStartRelaySetting", int.class);
        open.setAccessible(true);
        open.invoke(list, RELAY);
        // the relay box's config: sensor mode
        awaitSent(0xEA, RELAY, 0x0A, 0x16);
        // The second byte, 2, is read as sensor mode, which ticks the sensor box.
        device().playNotification(0xEB, RELAY, bytes(23, 2, 0x01, 0xF4, 10));
        Activity setting = AppHost.run(300);
        assertEquals(RelayBoxSettingActivity.class, setting.getClass());
        assertTrue(((CheckBox) setting.findViewById(R.id.checkBoxSensor)).isChecked());
        CheckBox on = setting.findViewById(R.id.relay_box_on);
        // The relay reported brightness 100 in lightList, so its on box starts checked.
        assertTrue(on.isChecked());

        device().clearCalls();
        on.performClick();
        // Unticking on sends 0xD0 with three zero bytes.
        assertArrayEquals(bytes(0, 0, 0), awaitSent(0xD0, RELAY));
        setting.findViewById(R.id.checkBoxManual).performClick();
        // Choosing manual writes index 0x18 with 1 followed by three zeros.
        assertArrayEquals(bytes(0x0A, 0x18, 1, 0, 0, 0), awaitSent(0xEA, RELAY, 0x0A, 0x18));
        assertTrue(((CheckBox) setting.findViewById(R.id.checkBoxManual)).isChecked());
    }

    @Test
    public void repeaterRenamed() {
        Activity edit = AppHost.longPress(AppHost.tile(lightList(), TILE_REPEATER));
        assertEquals(RepeaterEditActivity.class, edit.getClass());
        ListView menu = edit.findViewById(R.id.list_light_edit);
        // Menu item 1 is rename, which opens the name dialog.
        menu.performItemClick(null, 1, 1);
        Dialog dialog = AppHost.dialog();
        ((EditText) dialog.findViewById(R.id.dialog_bltc_edit_text)).setText("Hall repeater");
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.run(300);
        assertTrue(AppHost.texts(edit).contains("Hall repeater"));
        // saved stays null if no stored light has REPEATER's address, and then the last assertion
        // fails with an exception.
        BltcLight saved = null;
        for (BltcLight light : AppHost.savedLights()) {
            if (light.meshAddress == REPEATER) {
                saved = light;
            }
        }
        assertEquals("Hall repeater", saved.name);
    }

    /** A remote below firmware V1.1 must be updated first: key setup does not open. */
    @Test
    public void remoteWithOldFirmwareAsksForUpdate() {
        // V1.0 is below V1.1, so the swipe stays on page one and shows the update message.
        Activity one = remoteSwiped(lightList(), "V1.0");
        assertEquals(RemoteSettingOneActivity.class, one.getClass());
        assertEquals("Please update the remote's firmware first.", AppHost.dialogMessage());
        assertTrue(MeshSide.commands(0xF4, REMOTE, 0x21, 0x04).isEmpty());
    }

    /** A remote, switch or motion sensor asleep opens its guide, which goes on to the settings once the device wakes. */
    @Test
    public void asleepDeviceGuideWaitsUntilItWakes() {
        Activity list = lightList();
        // Status 0 for the remote, switch and motion sensor marks them as not online, so the swipe
        // opens each guide.
        MeshSide.online(REPEATER, REMOTE, 0, 0, 0, SWITCH, 0, 0, 0, MOTION, 0, 0, 0);
        AppHost.run(200);
        int[][] cases = {{TILE_REMOTE, REMOTE}, {TILE_SWITCH, SWITCH}, {TILE_MOTION, MOTION}};
        Class<?>[] guides = {RemoteGuideActivity.class, SwitchGuideActivity.class, MotionGuideActivity.class};
        Class<?>[] settings = {RemoteSettingTwoV2Activity.class, SwitchSettingTwoActivity.class, MotionSettingTwoActivity.class};
        for (int i = 0; i < cases.length; i++) {
            Activity one = AppHost.longPress(AppHost.tile(list, cases[i][0]));
            assertEquals(guides[i], AppHost.swipe(one.findViewById(R.id.layoutContent), 900, 300, -800).getClass());
            // Reporting the device online again moves its guide on to the settings page.
            MeshSide.online(REPEATER, cases[i][1], 1, 0, 0);
            assertEquals(settings[i], AppHost.run(200).getClass());
        }
    }

    /**
     * A save the device does not confirm (a CRC error for the remote and motion sensor, another
     * group read back from the switch) warns to wake the device and stays on the page.
     */
    @Test
    public void saveNotConfirmedWarns() {
        Activity list = lightList();
        Activity remote = remoteKeys(list);
        clickBar(remote, R.id.twoButtonBarRemote, 0);
        awaitSent(0xF4, REMOTE, 0x21, 0xFF);
        // Status 1 in place of 0 leaves the page and shows the wake-up warning.
        device().playNotification(0xF5, REMOTE, bytes(0xF7, 0xFF, 1));
        assertEquals(remote, AppHost.run(200));
        assertEquals("Please wake up Remote_1 and try again.", AppHost.dialogMessage());
        AppHost.dialog().dismiss();

        Activity motion = motionSettings(list);
        clickBar(motion, R.id.twoButtonBarMotionSettingTwo, 0);
        awaitSent(0xF4, MOTION, 0x20, 0xFF);
        device().playNotification(0xF5, MOTION, bytes(0xF4, 0xFF, 1));
        assertEquals(motion, AppHost.run(200));
        assertEquals("Please wake up Motion_3 and try again.", AppHost.dialogMessage());
        AppHost.dialog().dismiss();

        // switchTarget reads All, and the save below is followed by a read-back of group 3, which
        // does not match.
        Activity sw = switchTarget(list);
        device().clearCalls();
        clickBar(sw, R.id.twoButtonBarSwitchSettingTwo, 0);
        awaitSent(0xEA, SWITCH, 0x0A, 0x64);
        device().playNotification(0xEB, SWITCH, bytes(0x65, 0x03, 0x80, 0, 0, 0, 0, 0, 0));
        assertEquals(sw, AppHost.run(200));
        assertEquals("Please wake up Switch_2 and try again.", AppHost.dialogMessage());
    }

    /** A name another device has is refused: the repeater keeps its name, in the database too. */
    @Test
    public void repeaterNameTakenIsRefused() {
        Activity edit = AppHost.longPress(AppHost.tile(lightList(), TILE_REPEATER));
        ((ListView) edit.findViewById(R.id.list_light_edit)).performItemClick(null, 1, 1);
        ((EditText) AppHost.dialog().findViewById(R.id.dialog_bltc_edit_text)).setText("Motion_3");
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.run(300);
        assertEquals("Another device already has this name.", AppHost.dialogMessage());
        assertEquals("Repeater_6", BltcLights.getInstance().getByMeshAddress(REPEATER).name);
        for (BltcLight light : AppHost.savedLights()) {
            if (light.meshAddress == REPEATER) {
                assertEquals("Repeater_6", light.name);
            }
        }
    }

    @Test
    public void remoteKeysNotReadYet() {
        Activity two = remoteSwiped(lightList(), "V1.2");
        // The key read is sent but left unanswered, so the page has no key values.
        awaitSent(0xF4, REMOTE, 0x21, 0x06);
        // the key picker opens, and Save sends nothing over the remote's keys
        Activity target = clickBar(two, R.id.twoButtonBarRemote, 1);
        assertEquals(RemoteSelectTargetV2Activity.class, target.getClass());
        AppHost.back();
        clickBar(two, R.id.twoButtonBarRemote, 0);
        AppHost.run(500);
        // No 0x21 0x01 function record was sent, so the save does not write unread keys.
        assertTrue(MeshSide.commands(0xF4, REMOTE, 0x21, 0x01).isEmpty());
    }

    @Test
    public void switchSaveBeforeItsGroupIsReadSendsNothing() {
        Activity one = AppHost.longPress(AppHost.tile(lightList(), TILE_SWITCH));
        Activity two = AppHost.swipe(one.findViewById(R.id.layoutContent), 900, 300, -800);
        // The group read is left unanswered, so Save stays on the page and no 0xEC is sent.
        awaitSent(0xEA, SWITCH, 0x0A, 0x64);
        clickBar(two, R.id.twoButtonBarSwitchSettingTwo, 0);
        assertEquals(two, AppHost.top());
        assertTrue(MeshSide.commands(0xEC, SWITCH).isEmpty());
    }
}
