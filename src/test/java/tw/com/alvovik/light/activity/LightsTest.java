/*
 * Tests the light screens end to end: AppHost drives the activities, dialogs and clock, and
 * MeshSide with the LightAdapter it returns records the app's Bluetooth calls and plays the
 * lights' replies. Every test first calls openLightListOnline, which fills the shared fields list
 * and device. The test then clicks through the screens and checks three things: the mesh commands
 * recorded on device, the lights saved by the app, and the texts on screen. Calling clearCalls
 * before an action leaves only the commands that action sent.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.alvovik.light.MeshSide.assertCommand;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.LightAdapter;

import org.junit.Test;

import java.util.List;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.MeshSide;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLight.LightType;
import tw.com.alvovik.light.model.BltcLights;

/**
 * The light jobs, each from the light list the app opens on a set-up phone, with the lights'
 * side played through the SDK stand-in.
 */
public class LightsTest extends AppTest {
    /**
     * Opcodes looked up with MeshSide.commands and checked with assertCommand; the first value
     * assertCommand takes after the opcode is the target mesh address.
     */
    private static final int SET_ON = 0xD0, SET_BRIGHTNESS = 0xD2, SET_COLOR = 0xE2, KICK_OUT = 0xE3,
            SCENE_ADD = 0xEE, SCENE_LOAD = 0xEF;

    /**
     * rgbLight holds mesh address 1 and cctLight holds 2. JUnit makes a new instance per test, so
     * each test gets fresh lights.
     */
    private final BltcLight rgbLight = AppHost.light(LightType.RGBWW, 1);
    private final BltcLight cctLight = AppHost.light(LightType.CCT, 2);
    /**
     * Null until openLightListOnline runs; set there from the activity on top after launch.
     */
    private BltcGridLightListActivity list;
    private LightAdapter device;

    /**
     * The light list reached from the launcher with rgbLight and cctLight saved, logged in through
     * rgbLight, and the online status reported: rgbLight on, cctLight off.
     */
    private void openLightListOnline() {
        AppHost.setUpApp(rgbLight, cctLight);
        AppHost.launch();
        // After 3000 ms of run time the light list is expected on top, and is kept as list.
        list = AppHost.run(3000);
        device = MeshSide.device();
        // The login is played only once the app has asked to autoConnect, so the reply comes after
        // the request.
        AppHost.runUntil(() -> !device.getCalls("autoConnect").isEmpty());
        MeshSide.loggedIn(rgbLight.meshAddress);
        // After the sender's address come one group of four values per light: its address, two
        // values, then its type code. The third value is 100 for rgbLight and 0 for cctLight,
        // which is what sets one light on and the other off.
        MeshSide.online(rgbLight.meshAddress,
                1, 1, 100, LightType.RGBWW.getTypeCode(), 2, 1, 0, LightType.CCT.getTypeCode());
        // Gives the app 300 ms to apply the status before the test looks at the list.
        AppHost.run(300);
    }

    /**
     * A device as a scan reports it before pairing, under the mesh name "Smart_mesh", which
     * addsTwoNewLights expects the scan to ask for.
     */
    private static DeviceInfo factoryDevice(String mac, int meshAddress, LightType type) {
        DeviceInfo info = new DeviceInfo();
        info.macAddress = mac;
        info.meshAddress = meshAddress;
        info.meshName = "Smart_mesh";
        info.productUUID = type.getTypeCode();
        return info;
    }

    /**
     * Compares MACs ignoring case and returns null when no saved light matches, which
     * removesALight relies on.
     */
    private static BltcLight saved(String mac) {
        for (BltcLight light : AppHost.savedLights()) {
            if (mac.equalsIgnoreCase(light.macAddress)) {
                return light;
            }
        }
        return null;
    }

    /** The setting screen of a light, opened by a long press on its tile. */
    private BltcLightSettingActivity openSetting(BltcLight light) {
        BltcLightSettingActivity setting = AppHost.longPress(AppHost.tile(list, light.name));
        // Checks that the long press opened the screen for this light and not another tile's.
        assertEquals(light.name, ((TextView) setting.findViewById(R.id.text_group_name)).getText().toString());
        return setting;
    }

    /** A scene added on a light's setting screen under this name and confirmed; returns the scene bar. */
    private static View addScene(BltcLightSettingActivity setting, String name) {
        View sceneBar = setting.findViewById(R.id.light_setting_scene_bar);
        // The add button opens a name dialog; its positive button keeps the name, and the confirm
        // button on the two-button bar then commits the scene.
        AppHost.withText(sceneBar, setting.getString(R.string.widget_scene_bar_add)).performClick();
        ((EditText) AppHost.dialog().findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.withText(setting.findViewById(R.id.light_setting_two_button_bar), setting.getString(R.string.button_confirm)).performClick();
        // 200 ms lets the scene command go out and the scene be saved before callers check them.
        AppHost.run(200);
        return sceneBar;
    }

    /** The edit screen of a light, through the edit icon of its setting screen. */
    private BltcLightEditActivity openEdit(BltcLight light) {
        openSetting(light).findViewById(R.id.image_edit_light).performClick();
        return AppHost.run(300);
    }

    @Test
    public void switchesOneLightAndAllLights() {
        openLightListOnline();
        // The first autoConnect must carry the app's own mesh name and password, not the factory
        // ones.
        LeAutoConnectParameters connect = (LeAutoConnectParameters) device.getCalls("autoConnect").get(0).args[0];
        assertEquals(AppHost.MESH_NAME, connect.get("meshName"));
        assertEquals(AppHost.MESH_PASSWORD, connect.get("password"));
        assertEquals(ConnectionStatus.ON, BltcLights.getInstance().getByMeshAddress(1).status);
        assertEquals(ConnectionStatus.OFF, BltcLights.getInstance().getByMeshAddress(2).status);
        // Drops the login calls so that only the two clicks below are counted.
        device.clearCalls();

        AppHost.tile(list, cctLight.name).performClick();
        AppHost.tile(list, list.getString(R.string.all_on)).performClick();

        List<LightAdapter.Call> sent = MeshSide.commands(SET_ON);
        assertEquals(sent.toString(), 2, sent.size());
        // The click on the off cctLight sends SET_ON to address 2 alone, with first parameter 1.
        assertCommand(sent.get(0), SET_ON, 2, 1, 0, 0);
        // The all-lights tile sends to 0xFFFF, the address used here for the whole mesh.
        assertCommand(sent.get(1), SET_ON, 0xFFFF, 0, 0, 0);
        AppHost.run(100);
        // After the all-lights switch the tile shows the all-off text.
        assertTrue(AppHost.texts(list).contains(list.getString(R.string.all_off)));
    }

    @Test
    public void addsTwoNewLights() {
        openLightListOnline();
        list.findViewById(R.id.image_add_new_light).performClick();
        Activity select = AppHost.run(100);
        assertTrue(select instanceof BltcNewLightSelectActivity);
        AppHost.runUntil(() -> !device.getCalls("startScan").isEmpty());
        LightAdapter.Call scan = device.getCalls("startScan").get(0);
        assertEquals("Smart_mesh", ((com.telink.bluetooth.light.LeScanParameters) scan.args[0]).get("meshName"));
        // Both come with the factory address 1, which rgbLight holds in the user's mesh.
        DeviceInfo first = factoryDevice("A4:C1:38:00:01:01", 1, LightType.CCT);
        DeviceInfo second = factoryDevice("A4:C1:38:00:01:02", 1, LightType.RGB);
        assertTrue(device.playDeviceFound(first));
        assertTrue(device.playDeviceFound(second));
        AppHost.run(200);
        // After the select-all row come one row per found device and then the confirm button.
        assertEquals(List.of(select.getString(R.string.new_light_select_all), "CCT_101", "RGB_102", "OK"),
                AppHost.texts(select).subList(0, 4));

        ListView newLights = select.findViewById(R.id.list_new_device);
        newLights.getChildAt(0).findViewById(R.id.check_box_new_light).performClick();
        select.findViewById(R.id.button_confirm).performClick();
        Activity adding = AppHost.run(200);
        assertTrue(adding instanceof BltcNewLightAddDialogActivity);
        // The adding screen scans again for each chosen device. One found reply and one completed
        // status per device let it move on to the next.
        for (DeviceInfo found : new DeviceInfo[]{first, second}) {
            assertTrue(device.playDeviceFound(found));
            AppHost.run(200);
            device.playStatus(LightAdapter.STATUS_UPDATE_MESH_COMPLETED, null);
            AppHost.run(0);
        }
        AppHost.run(500);

        List<LightAdapter.Call> updates = device.getCalls("updateMesh");
        assertEquals(2, updates.size());
        int[] addresses = new int[2];
        for (int i = 0; i < 2; i++) {
            LeUpdateParameters params = (LeUpdateParameters) updates.get(i).args[0];
            assertEquals(AppHost.MESH_NAME, params.get("newMeshName"));
            assertEquals(AppHost.MESH_PASSWORD, params.get("newPassword"));
            // Each updateMesh carries a single device; its new address is read from that list.
            addresses[i] = ((DeviceInfo[]) params.get("updateDeviceList"))[0].meshAddress;
        }
        // Saved lights hold 1 and 2, so the two devices that share factory address 1 get the
        // lowest free addresses, first 3 and then 4.
        assertEquals("free addresses", "[3, 4]", java.util.Arrays.toString(addresses));
        assertEquals(100, shadowOf(adding).getResultCode());
        // Result code 100 with a success count of 2 tells the list that both updates went through.
        assertEquals(2, shadowOf(adding).getResultIntent().getIntExtra(BltcNewLightAddDialogActivity.resultUpdateSuccessCount, 0));
        assertTrue(select.isFinishing());
        assertEquals(list, AppHost.top());
        assertTrue(AppHost.texts(list).containsAll(List.of("CCT_101", "RGB_102")));
        assertEquals(3, saved("A4:C1:38:00:01:01").meshAddress);
        assertEquals(LightType.RGB, saved("A4:C1:38:00:01:02").type);
    }

    /**
     * Devices of another mesh answer the MAC query when the screen opens; a second device at a
     * listed device's address is moved to the lowest address no saved or listed device holds.
     */
    @Test
    public void movesADeviceThatSharesAnAddressToAFreeOne() {
        openLightListOnline();
        list.findViewById(R.id.image_add_new_light).performClick();
        AppHost.run(100);
        // Each pair is the last MAC byte and the address the device reports. Devices 01 and 03
        // both report 3 and device 02 reports 5. Saved lights hold 1 and 2 and listed devices hold
        // 3 and 5, so the lowest free address is 4.
        int[][] replies = {{0x01, 3}, {0x02, 5}, {0x03, 3}};
        for (int[] reply : replies) {
            // kind 2, the MAC A4:C1:38:00:02:xx reversed, type, the device's address, sub type
            device.playNotification(0xEB, reply[1], MeshSide.bytes(2, reply[0], 0x02, 0, 0x38, 0xC1, 0xA4,
                    LightType.CCT.getTypeCode(), reply[1], 0));
        }
        AppHost.run(100);

        List<LightAdapter.Call> moved = MeshSide.commands(0xEA, 3, 10, 9);
        assertEquals(moved.toString(), 1, moved.size());
        // The move goes to address 3 and carries the MAC of device 03 reversed, as in its reply,
        // then the new address 4 and a trailing 0.
        assertCommand(moved.get(0), 0xEA, 3, 10, 9, 0x03, 0x02, 0, 0x38, 0xC1, 0xA4, 4, 0);
    }

    @Test
    public void setsColourAndBrightness() {
        openLightListOnline();
        BltcLightSettingActivity setting = openSetting(rgbLight);
        device.clearCalls();

        View wheel = setting.findViewById(R.id.color_picker);
        // A point at the wheel's right edge on its middle line; the test expects colour bytes FF
        // 00 00 after the leading 0x04.
        float x = wheel.getWidth() - 1, y = wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The brightness seek bar is the first child of the first child of the brightness and
        // temperature panel.
        SeekBar brightness = (SeekBar) ((ViewGroup) ((ViewGroup) setting.findViewById(R.id.sub_brightness_and_temperature)).getChildAt(0)).getChildAt(0);
        int before = brightness.getProgress();
        // A left D-pad key lowers the progress by one key step, like a user nudging the slider.
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

        // The light is on, so no setOn goes before the commands.
        assertEquals(0, MeshSide.commands(SET_ON).size());
        assertCommand(MeshSide.commands(SET_COLOR).get(0), SET_COLOR, 1, 0x04, 0xFF, 0x00, 0x00);
        assertTrue(brightness.getProgress() < before);
        // The brightness command carries the bar's new progress as its only value.
        assertCommand(MeshSide.commands(SET_BRIGHTNESS).get(0), SET_BRIGHTNESS, 1, brightness.getProgress());
    }

    @Test
    public void addsAndAppliesAScene() {
        openLightListOnline();
        BltcLightSettingActivity setting = openSetting(rgbLight);
        View sceneBar = addScene(setting, "Reading");

        List<LightAdapter.Call> added = MeshSide.commands(SCENE_ADD);
        assertEquals(1, added.size());
        assertEquals(1, added.get(0).address);
        // The first scene parameter is 1 here, and the second holds the scene id.
        assertEquals(1, added.get(0).params[0]);
        // Parameters are signed bytes, so masking with 0xFF keeps ids above 127 positive for the
        // compare at the end.
        int sceneId = added.get(0).params[1] & 0xFF;
        assertEquals("Reading", saved(rgbLight.macAddress).appScenes.get(0).name);

        device.clearCalls();
        // A tap on the scene's button must load that same id on address 1.
        AppHost.withText(sceneBar, "Reading").performClick();
        assertCommand(MeshSide.commands(SCENE_LOAD).get(0), SCENE_LOAD, 1, sceneId);
    }

    @Test
    public void renamesALightButRefusesAnEmptyName() {
        openLightListOnline();
        BltcLightEditActivity edit = openEdit(cctLight);
        // The edit screen of a light hides this second Bluetooth icon.
        assertEquals("no Bluetooth icon for a light", View.GONE, edit.findViewById(R.id.image_bluetooth2).getVisibility());

        AppHost.clickMenuItem(edit, edit.getString(R.string.light_edit_rename));
        Dialog rename = AppHost.dialog();
        ((EditText) rename.findViewById(R.id.dialog_bltc_edit_text)).setText("");
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        assertEquals(edit.getString(R.string.light_name_empty_title), AppHost.dialogTitle());
        assertEquals(cctLight.name, BltcLights.getInstance().getByMeshAddress(2).name);

        // The menu is opened again for a valid name, since the refused rename closed the first
        // dialog.
        AppHost.clickMenuItem(edit, edit.getString(R.string.light_edit_rename));
        ((EditText) AppHost.dialog().findViewById(R.id.dialog_bltc_edit_text)).setText("Desk");
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.run(200);

        assertEquals("Desk", ((TextView) edit.findViewById(R.id.text_group_name)).getText().toString());
        assertEquals("Desk", saved(cctLight.macAddress).name);
    }

    @Test
    public void removesALight() {
        openLightListOnline();
        BltcLightEditActivity edit = openEdit(cctLight);
        device.clearCalls();

        AppHost.clickMenuItem(edit, edit.getString(R.string.light_edit_remove));
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.run(200);

        // Removing cctLight sends KICK_OUT to its address 2 with parameters 0, 2, 1; the light
        // then disappears from the model and the saved list.
        assertCommand(MeshSide.commands(KICK_OUT).get(0), KICK_OUT, 2, 0, 2, 1);
        assertNull(BltcLights.getInstance().getByMeshAddress(2));
        assertNull(saved(cctLight.macAddress));
        // A second positive click closes the dialog that follows the removal, and the app then
        // returns to the light list.
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        Activity top = AppHost.run(300);
        assertEquals(list, top);
        assertFalse(AppHost.texts(top).contains(cctLight.name));
    }

    @Test
    public void connectsToTheLightASettingScreenNames() {
        openLightListOnline();
        BltcLightSettingActivity setting = openSetting(cctLight);
        device.clearCalls();

        // The Bluetooth icon closes the setting screen and connects to this light's MAC, with the
        // app's mesh name.
        setting.findViewById(R.id.image_bluetooth).performClick();
        assertEquals(list, AppHost.run(200));

        LeAutoConnectParameters connect = (LeAutoConnectParameters) device.getCalls("autoConnect").get(0).args[0];
        assertEquals(cctLight.macAddress, connect.get("connectMac"));
        assertEquals(AppHost.MESH_NAME, connect.get("meshName"));
    }

    @Test
    public void idlesTheMeshLinkAfterAMinuteInTheBackground() {
        openLightListOnline();
        device.clearCalls();
        AppHost.home();
        // With the app in the background, no idle call comes in the first 59 s; by 61 s exactly
        // one has come, so the limit lies between them.
        AppHost.run(59_000);
        assertTrue(device.getCalls("idleMode").isEmpty());
        AppHost.run(2_000);
        assertEquals(1, device.getCalls("idleMode").size());
    }

    @Test
    public void addsAListedStrangerLightAfterALightThatIsNotFound() {
        openLightListOnline();
        BltcLight stranger = AppHost.light(LightType.CCT, 5);
        // StrangeLights must already hold the stranger light for the adding screen to find it by
        // its MAC.
        StrangeLights.getInstance().add(stranger);
        Intent intent = new Intent(list, BltcNewLightAddDialogActivity.class);
        // The first MAC in the list matches no saved or played device, so the stranger light comes
        // second and is reached only after that first one fails.
        intent.putExtra("MAC_LIST", new java.util.ArrayList<>(List.of("A4:C1:38:00:01:01", stranger.macAddress)));
        list.startActivityForResult(intent, 1);
        Activity adding = AppHost.run(0);
        // nothing answers the first address: its scan and its retry time out
        AppHost.run(12000);
        assertEquals(100, shadowOf(adding).getResultCode());
        // Only the stranger light is counted: the success count is 1.
        assertEquals(1, shadowOf(adding).getResultIntent().getIntExtra(BltcNewLightAddDialogActivity.resultUpdateSuccessCount, 0));
    }

    @Test
    public void removesASceneRenamedWhileEditing() {
        openLightListOnline();
        BltcLightSettingActivity setting = openSetting(rgbLight);
        View sceneBar = addScene(setting, "Reading");
        View buttons = setting.findViewById(R.id.light_setting_two_button_bar);

        // A long press on the scene button selects it for editing; the edit icon then renames the
        // scene before the remove button is pressed.
        AppHost.longPress(AppHost.withText(sceneBar, "Reading"));
        setting.findViewById(R.id.image_edit_light).performClick();
        ((EditText) AppHost.dialog().findViewById(R.id.dialog_bltc_edit_text)).setText("Night");
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.withText(buttons, setting.getString(R.string.button_remove)).performClick();
        AppHost.run(200);

        // The remove still finds the scene under its new name, so nothing is left saved.
        assertTrue(saved(rgbLight.macAddress).appScenes.isEmpty());
    }

    @Test
    public void aDirectConnectFallsBackOnceAfterTheListPauses() {
        openLightListOnline();
        openSetting(cctLight).findViewById(R.id.image_bluetooth).performClick();
        // The direct connect from the setting screen returns to the list, and the menu screen then
        // pauses the list once.
        assertEquals(list, AppHost.run(200));
        // another screen over the list, then back
        list.findViewById(R.id.image_menu).performClick();
        AppHost.run(300);
        assertEquals(list, AppHost.back());
        device.clearCalls();
        // Within 10.5 s after returning, exactly one idle call is made.
        AppHost.run(10_500);
        assertEquals(1, device.getCalls("idleMode").size());
    }
}
