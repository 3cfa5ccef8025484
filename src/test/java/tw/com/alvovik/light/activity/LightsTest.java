package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.LightAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLight.LightType;
import tw.com.alvovik.light.model.BltcLights;

/**
 * The light jobs, each from the light list the app opens on a set-up phone, with the lights'
 * side played through the SDK stand-in.
 */
public class LightsTest extends AppTest {
    private static final int SET_ON = 0xD0, SET_BRIGHTNESS = 0xD2, SET_COLOR = 0xE2, KICK_OUT = 0xE3,
            SCENE_ADD = 0xEE, SCENE_LOAD = 0xEF, ONLINE_STATUS = 0xDC;

    private final BltcLight rgbLight = AppHost.light(LightType.RGBWW, 1);
    private final BltcLight cctLight = AppHost.light(LightType.CCT, 2);
    private BltcGridLightListActivity list;
    private LightAdapter device;

    /**
     * The light list reached from the launcher with rgbLight and cctLight saved, logged in through
     * rgbLight, and the online status reported: rgbLight on, cctLight off.
     */
    private void openLightListOnline() {
        AppHost.setUpApp(rgbLight, cctLight);
        AppHost.launch();
        // The welcome page reads the database on a real thread while AppHost.run moves a paused
        // clock: let the reads end before its 2 s choice, as they would on a phone.
        for (int i = 0; i < 1000 && TelinkLightApplication.getApp().isEmptyMesh(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        list = AppHost.run(3000);
        device = TelinkLightService.Instance().getAdapter();
        runUntil(() -> !device.getCalls("autoConnect").isEmpty());
        device.playStatus(LightAdapter.STATUS_LOGIN, connected(rgbLight));
        device.playNotification(ONLINE_STATUS, rgbLight.meshAddress, new byte[]{
                1, 1, 100, (byte) LightType.RGBWW.getTypeCode(), 2, 1, 0, (byte) LightType.CCT.getTypeCode()});
        AppHost.run(300);
    }

    /**
     * Lets time pass until the condition holds: work the app hands to the database thread ends
     * in real time, not on the paused clock.
     */
    private static void runUntil(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppHost.run(100);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static DeviceInfo connected(BltcLight light) {
        DeviceInfo info = new DeviceInfo();
        info.macAddress = light.macAddress;
        info.meshAddress = light.meshAddress;
        info.meshName = AppHost.MESH_NAME;
        return info;
    }

    private static DeviceInfo factoryDevice(String mac, int meshAddress, LightType type) {
        DeviceInfo info = new DeviceInfo();
        info.macAddress = mac;
        info.meshAddress = meshAddress;
        info.meshName = "Smart_mesh";
        info.productUUID = type.getTypeCode();
        return info;
    }

    /** The tile of the light list that shows this name. */
    private static View tile(Activity activity, String name) {
        GridView grid = activity.findViewById(R.id.grid_lights);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View tile = grid.getChildAt(i);
            if (name.equals(((TextView) tile.findViewById(R.id.bltc_item_name)).getText().toString())) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + name + " in " + AppHost.texts(activity));
    }

    /** The visible view under root whose text is text. */
    private static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickDialogButton(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
    }

    private List<LightAdapter.Call> commands(int opcode) {
        List<LightAdapter.Call> out = new ArrayList<>();
        for (LightAdapter.Call call : device.getCalls("sendCommand")) {
            if (call.opcode == opcode) {
                out.add(call);
            }
        }
        return out;
    }

    private static void assertCommand(LightAdapter.Call call, int opcode, int address, int... params) {
        byte[] expected = new byte[params.length];
        for (int i = 0; i < params.length; i++) {
            expected[i] = (byte) params[i];
        }
        assertEquals(call.toString(), opcode, call.opcode);
        assertEquals(call.toString(), address, call.address);
        assertEquals(call.toString(), java.util.Arrays.toString(expected), java.util.Arrays.toString(call.params));
    }

    /** Waits, in real time, for the work queued so far on the database thread. */
    private static void drainDatabase() {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            assertTrue(done.await(10, java.util.concurrent.TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lights the database holds, read as the app reads them. */
    private static List<BltcLight> savedLights() {
        final List<BltcLight> out = new ArrayList<>();
        final boolean[] done = new boolean[1];
        DatabaseController.getInstance().loadLights(lights -> {
            out.addAll(lights);
            done[0] = true;
        });
        while (!done[0]) {
            AppHost.run(50);
        }
        return out;
    }

    private static BltcLight saved(String mac) {
        for (BltcLight light : savedLights()) {
            if (mac.equalsIgnoreCase(light.macAddress)) {
                return light;
            }
        }
        return null;
    }

    /** The setting screen of a light, opened by a long press on its tile. */
    private BltcLightSettingActivity openSetting(BltcLight light) {
        tile(list, light.name).performLongClick();
        BltcLightSettingActivity setting = AppHost.run(300);
        assertEquals(light.name, ((TextView) setting.findViewById(R.id.text_group_name)).getText().toString());
        return setting;
    }

    /** The edit screen of a light, through the edit icon of its setting screen. */
    private BltcLightEditActivity openEdit(BltcLight light) {
        openSetting(light).findViewById(R.id.image_edit_light).performClick();
        return AppHost.run(300);
    }

    /**
     * What Android does for an intent with FLAG_ACTIVITY_CLEAR_TOP and SINGLE_TOP, which AppHost
     * does not: the screens above the one it names close without resuming, and that one gets the
     * intent and resumes. Returns it.
     */
    @SuppressWarnings("unchecked")
    private static Activity clearTop() {
        android.content.Intent intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(intent.toString(), (intent.getFlags() & android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        try {
            java.lang.reflect.Field screensField = AppHost.class.getDeclaredField("screens");
            java.lang.reflect.Field codesField = AppHost.class.getDeclaredField("requestCodes");
            screensField.setAccessible(true);
            codesField.setAccessible(true);
            java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>> screens =
                    (java.util.Deque<org.robolectric.android.controller.ActivityController<? extends Activity>>) screensField.get(null);
            java.util.Deque<Integer> codes = (java.util.Deque<Integer>) codesField.get(null);
            // The top screen is still resumed; the ones below it were stopped when it came up.
            boolean top = true;
            while (!screens.peek().get().getClass().getName().equals(intent.getComponent().getClassName())) {
                org.robolectric.android.controller.ActivityController<? extends Activity> above = screens.pop();
                codes.pop();
                if (top) {
                    above.pause().stop();
                    top = false;
                }
                above.destroy();
            }
            screens.peek().newIntent(intent).start().resume();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return AppHost.run(300);
    }

    private static void clickMenu(BltcLightEditActivity edit, int label) {
        ListView menu = edit.findViewById(R.id.list_light_edit);
        String text = edit.getString(label);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (text.equals(menu.getAdapter().getItem(i))) {
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    @Test
    public void switchesOneLightAndAllLights() {
        openLightListOnline();
        LeAutoConnectParameters connect = (LeAutoConnectParameters) device.getCalls("autoConnect").get(0).args[0];
        assertEquals(AppHost.MESH_NAME, connect.get("meshName"));
        assertEquals(AppHost.MESH_PASSWORD, connect.get("password"));
        assertEquals(ConnectionStatus.ON, BltcLights.getInstance().getByMeshAddress(1).status);
        assertEquals(ConnectionStatus.OFF, BltcLights.getInstance().getByMeshAddress(2).status);
        device.clearCalls();

        tile(list, cctLight.name).performClick();
        tile(list, list.getString(R.string.all_on)).performClick();

        List<LightAdapter.Call> sent = commands(SET_ON);
        assertEquals(sent.toString(), 2, sent.size());
        assertCommand(sent.get(0), SET_ON, 2, 1, 0, 0);
        assertCommand(sent.get(1), SET_ON, 0xFFFF, 0, 0, 0);
        AppHost.run(100);
        assertTrue(AppHost.texts(list).contains(list.getString(R.string.all_off)));
    }

    @Test
    public void addsTwoNewLights() {
        openLightListOnline();
        list.findViewById(R.id.image_add_new_light).performClick();
        Activity select = AppHost.run(100);
        assertTrue(select instanceof BltcNewLightSelectActivity);
        runUntil(() -> !device.getCalls("startScan").isEmpty());
        LightAdapter.Call scan = device.getCalls("startScan").get(0);
        assertEquals("Smart_mesh", ((com.telink.bluetooth.light.LeScanParameters) scan.args[0]).get("meshName"));
        // Both come with the factory address 1, which rgbLight holds in the user's mesh.
        DeviceInfo first = factoryDevice("A4:C1:38:00:01:01", 1, LightType.CCT);
        DeviceInfo second = factoryDevice("A4:C1:38:00:01:02", 1, LightType.RGB);
        assertTrue(device.playDeviceFound(first));
        assertTrue(device.playDeviceFound(second));
        AppHost.run(200);
        assertEquals(List.of(select.getString(R.string.new_light_select_all), "CCT_101", "RGB_102", "OK"),
                AppHost.texts(select).subList(0, 4));

        ListView newLights = select.findViewById(R.id.list_new_device);
        newLights.getChildAt(0).findViewById(R.id.check_box_new_light).performClick();
        select.findViewById(R.id.button_confirm).performClick();
        Activity adding = AppHost.run(200);
        assertTrue(adding instanceof BltcNewLightAddDialogActivity);
        for (DeviceInfo found : new DeviceInfo[]{first, second}) {
            assertTrue(device.playDeviceFound(found));
            AppHost.run(200);
            device.playStatus(LightAdapter.STATUS_UPDATE_MESH_COMPLETED, null);
            AppHost.run(0);
        }
        // AppHost resumes the selection screen, which ends on the result; Android would not, and
        // the database read its onResume starts must end before the screen goes.
        drainDatabase();
        AppHost.run(500);

        List<LightAdapter.Call> updates = device.getCalls("updateMesh");
        assertEquals(2, updates.size());
        int[] addresses = new int[2];
        for (int i = 0; i < 2; i++) {
            LeUpdateParameters params = (LeUpdateParameters) updates.get(i).args[0];
            assertEquals(AppHost.MESH_NAME, params.get("newMeshName"));
            assertEquals(AppHost.MESH_PASSWORD, params.get("newPassword"));
            addresses[i] = ((DeviceInfo[]) params.get("updateDeviceList"))[0].meshAddress;
        }
        assertEquals("free addresses", "[3, 4]", java.util.Arrays.toString(addresses));
        assertEquals(100, shadowOf(adding).getResultCode());
        assertEquals(2, shadowOf(adding).getResultIntent().getIntExtra(BltcNewLightAddDialogActivity.resultUpdateSuccessCount, 0));
        assertTrue(select.isFinishing());
        assertEquals(list, AppHost.top());
        assertTrue(AppHost.texts(list).containsAll(List.of("CCT_101", "RGB_102")));
        assertEquals(3, saved("A4:C1:38:00:01:01").meshAddress);
        assertEquals(LightType.RGB, saved("A4:C1:38:00:01:02").type);
    }

    @Test
    public void setsColourAndBrightness() {
        openLightListOnline();
        BltcLightSettingActivity setting = openSetting(rgbLight);
        device.clearCalls();

        View wheel = setting.findViewById(R.id.color_picker);
        float x = wheel.getWidth() - 1, y = wheel.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        SeekBar brightness = (SeekBar) ((ViewGroup) ((ViewGroup) setting.findViewById(R.id.sub_brightness_and_temperature)).getChildAt(0)).getChildAt(0);
        int before = brightness.getProgress();
        brightness.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

        // The light is on, so no setOn goes before the commands.
        assertEquals(0, commands(SET_ON).size());
        assertCommand(commands(SET_COLOR).get(0), SET_COLOR, 1, 0x04, 0xFF, 0x00, 0x00);
        assertTrue(brightness.getProgress() < before);
        assertCommand(commands(SET_BRIGHTNESS).get(0), SET_BRIGHTNESS, 1, brightness.getProgress());
    }

    @Test
    public void addsAndAppliesAScene() {
        openLightListOnline();
        BltcLightSettingActivity setting = openSetting(rgbLight);
        View sceneBar = setting.findViewById(R.id.light_setting_scene_bar);
        withText(sceneBar, setting.getString(R.string.widget_scene_bar_add)).performClick();
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_edit_text);
        name.setText("Reading");
        clickDialogButton(R.id.dialog_bltc_button_positive);
        withText(setting.findViewById(R.id.light_setting_two_button_bar), setting.getString(R.string.button_confirm)).performClick();
        AppHost.run(200);

        List<LightAdapter.Call> added = commands(SCENE_ADD);
        assertEquals(1, added.size());
        assertEquals(1, added.get(0).address);
        assertEquals(1, added.get(0).params[0]);
        int sceneId = added.get(0).params[1] & 0xFF;
        assertEquals("Reading", saved(rgbLight.macAddress).appScenes.get(0).name);

        device.clearCalls();
        withText(sceneBar, "Reading").performClick();
        assertCommand(commands(SCENE_LOAD).get(0), SCENE_LOAD, 1, sceneId);
    }

    @Test
    public void renamesALightButRefusesAnEmptyName() {
        openLightListOnline();
        BltcLightEditActivity edit = openEdit(cctLight);

        clickMenu(edit, R.string.light_edit_rename);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_bltc_edit_text)).setText("");
        clickDialogButton(R.id.dialog_bltc_button_positive);
        assertEquals(edit.getString(R.string.light_name_empty_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_title)).getText().toString());
        assertEquals(cctLight.name, BltcLights.getInstance().getByMeshAddress(2).name);

        clickMenu(edit, R.string.light_edit_rename);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_bltc_edit_text)).setText("Desk");
        clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.run(200);

        assertEquals("Desk", ((TextView) edit.findViewById(R.id.text_group_name)).getText().toString());
        assertEquals("Desk", saved(cctLight.macAddress).name);
    }

    @Test
    public void removesALight() {
        openLightListOnline();
        BltcLightEditActivity edit = openEdit(cctLight);
        device.clearCalls();

        clickMenu(edit, R.string.light_edit_remove);
        clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.run(200);

        assertCommand(commands(KICK_OUT).get(0), KICK_OUT, 2, 0, 2, 1);
        assertNull(BltcLights.getInstance().getByMeshAddress(2));
        assertNull(saved(cctLight.macAddress));
        clickDialogButton(R.id.dialog_bltc_button_positive);
        Activity top = clearTop();
        assertEquals(list, top);
        assertFalse(AppHost.texts(top).contains(cctLight.name));
    }

    @Test
    public void connectsToTheLightASettingScreenNames() {
        openLightListOnline();
        BltcLightSettingActivity setting = openSetting(cctLight);
        device.clearCalls();

        setting.findViewById(R.id.image_bluetooth).performClick();
        assertEquals(list, AppHost.run(200));

        LeAutoConnectParameters connect = (LeAutoConnectParameters) device.getCalls("autoConnect").get(0).args[0];
        assertEquals(cctLight.macAddress, connect.get("connectMac"));
        assertEquals(AppHost.MESH_NAME, connect.get("meshName"));
    }
}
