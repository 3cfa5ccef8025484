package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LightAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.MeshSide;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.model.OtaDevice;

/**
 * Firmware update and about device, with the light's side played through the SDK stand-in: one
 * repeater at mesh address 1 on firmware "V0.I", the phone logged in through it.
 */
public class OtaTest extends AppTest {
    /** The light series' bin file, as BinFilesData names it; this test's copy is 32 bytes of version "V0.J". */
    private static final String LIGHT_BIN = "TelinkMeshLight_v0.J_20191002_0927.bin";
    private static final int LIGHT = 1;
    /** OTA states a light reports. */
    private static final int IDLE = 0, MASTER = 2;

    private LightAdapter device;
    /** The app's commands up to here have been answered. */
    private int answered;
    private Activity lightList;

    @Before
    public void loggedInWithOneLight() {
        AppHost.setUpApp(AppHost.light(BltcLight.LightType.Repeater, LIGHT));
        AppHost.launch();
        lightList = AppHost.run(3000);
        device = MeshSide.device();
        MeshSide.loggedIn(LIGHT);
        MeshSide.online(LIGHT, LIGHT, 1, 50, 16);
        AppHost.run(300);
    }

    @Test
    public void meshOtaUpdatesTheLightToTheBinVersion() throws Exception {
        Activity select = startUpdateOfLightSeries();

        device.playOtaProgress(40);
        Activity progress = AppHost.run(100);
        assertTrue(AppHost.texts(progress).contains("Direct update,40%"));

        device.playStatus(LightAdapter.STATUS_OTA_COMPLETED, null);
        AppHost.run(3500);
        List<String> texts = AppHost.texts(progress);
        assertTrue(texts.toString(), texts.contains("Light V0.J update complete"));
        assertTrue(texts.toString(), texts.contains("Succeeded: 1, failed: 0"));

        progress.findViewById(R.id.image_back).performClick();
        AppHost.run(100);
        assertTrue("a completed update closes the bin selection too", select.isFinishing());
        assertEquals(BltcSystemSettingActivity.class, AppHost.top().getClass());
    }

    @Test
    public void meshOtaFailureIsReported() throws Exception {
        Activity select = startUpdateOfLightSeries();

        device.playStatus(LightAdapter.STATUS_OTA_FAILURE, null);
        AppHost.run(100);
        assertEquals("The firmware update failed.", AppHost.dialogMessage());

        clickDialog(R.id.dialog_bltc_button_positive);
        assertEquals("a failed update leaves the bin selection open", select, AppHost.run(100));
    }

    @Test
    public void meshOtaGoesOnWhenTheLinkDropsBeforeTheStateIsRead() throws Exception {
        BltcLights.getInstance().add(AppHost.light(BltcLight.LightType.Repeater, 2));
        MeshSide.online(LIGHT, 2, 1, 50, 16);
        // the connected light is on the bin's version already, light 2 is not
        openUpdateOfLightSeries(() -> {
            answer(0xC7, 0xC8, version("V0.J"));
            device.playNotification(0xC8, 2, version("V0.I"));
        });

        // the update through the connected light asks its OTA state, and the link drops
        AppHost.runUntil("the OTA state is asked", () -> !MeshSide.commands(0xC7, 0, 5).isEmpty());
        device.playStatus(LightAdapter.STATUS_LOGOUT, null);
        AppHost.run(10000);
        assertEquals(OtaProgressActivity.class, AppHost.top().getClass());
    }

    @Test
    public void unfinishedMeshOtaIsResumedToCompletion() {
        openMeshOtaWithAnUnfinishedUpdate();
        clickDialog(R.id.dialog_bltc_button_positive);
        answer(0xC7, 0xC8, version("V0.I"));
        Activity progress = AppHost.runUntilTop(OtaProgressActivity.class);

        answer(0xC7, 0xC8, otaState(MASTER));
        answer(0xC7, 0xC8, version("V0.I"));
        AppHost.run(1600);
        // the start (0xC6 to address 0), found by opcode: a status query left ticking by an earlier test may come later
        assertEquals("the mesh update is started again", 1, MeshSide.commands(0xC6, 0).size());

        // mesh progress: kind 4, percent
        device.playNotification(0xC8, LIGHT, new byte[]{4, 50});
        AppHost.run(100);
        assertTrue(AppHost.texts(progress).contains("Mesh update,50%"));
        device.playNotification(0xC8, LIGHT, new byte[]{4, 100});
        AppHost.run(1100);
        answer(0xC7, 0xC8, version("V0.J"));
        AppHost.run(5000);
        List<String> texts = AppHost.texts(progress);
        assertTrue(texts.toString(), texts.contains("Light V0.J update complete"));
        assertTrue(texts.toString(), texts.contains("Succeeded: 1, failed: 0"));
        assertEquals("", MiscSetting.loadOtaDevice().mac);
    }

    @Test
    public void unfinishedMeshOtaMayBeStopped() {
        openMeshOtaWithAnUnfinishedUpdate();
        clickDialog(R.id.dialog_bltc_button_negative);
        AppHost.run(100);

        // found by opcode: status queries and version re-reads run on timer threads in real time
        List<LightAdapter.Call> commands = device.getCalls("sendCommand");
        commands.removeIf(c -> c.opcode == 0xDA);
        List<LightAdapter.Call> stops = MeshSide.commands(0xC6);
        assertEquals(1, stops.size());
        LightAdapter.Call stop = stops.get(0);
        assertEquals(0xFFFF, stop.address);
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFF}, stop.params);
        assertEquals("", MiscSetting.loadOtaDevice().mac);
        assertEquals("the versions are read again", 0xC7, commands.get(commands.indexOf(stop) + 1).opcode);
    }

    @Test
    public void aboutDeviceShowsWhatTheDeviceReports() {
        Activity about = openAboutDevice();

        assertEquals("V0.I", text(about, R.id.textFwVer));
        assertEquals("Repeater", text(about, R.id.textDeviceType));
        assertEquals("BM026_PA_OUTDOOR", text(about, R.id.textStype));
        assertEquals("0x67", text(about, R.id.textChipType));
        assertEquals("0x4", text(about, R.id.textOtaCode));
        assertEquals("A4:C1:38:00:00:01", text(about, R.id.textMacAddr));
        assertTrue("a light older than the bin may be updated", about.findViewById(R.id.buttonUpdate).isEnabled());
    }

    @Test
    public void directOtaFromAboutDeviceUpdatesTheLight() throws Exception {
        Activity progress = directOtaUntilTheLightIsBack();
        answer(0xC7, 0xC8, version("V0.J"));
        AppHost.run(5000);
        List<String> texts = AppHost.texts(progress);
        assertTrue(texts.toString(), texts.contains("Light V0.J update complete"));
    }

    @Test
    public void directOtaThatLeavesAnotherVersionFails() throws Exception {
        Activity progress = directOtaUntilTheLightIsBack();
        answer(0xC7, 0xC8, version("V0.I"));
        AppHost.run(5000);
        assertEquals("The firmware update failed.", AppHost.dialogMessage());
        assertFalse(AppHost.texts(progress).contains("Light V0.J update complete"));
    }

    @Test
    public void directOtaFirstAsksTheLightForAMacItDoesNotKnow() throws Exception {
        shipFirmware(LIGHT_BIN);
        Activity about = openAboutDevice();
        // as when the MAC query of the about screen failed
        BltcLights.getInstance().getByMeshAddress(LIGHT).macAddress = null;
        about.findViewById(R.id.buttonUpdate).performClick();
        answer(0xEA, 0xEB, new byte[]{2, 0x01, 0x00, 0x00, 0x38, (byte) 0xC1, (byte) 0xA4, 16, LIGHT, 1});
        assertEquals(OtaProgressActivity.class, AppHost.run(300).getClass());
    }

    @Test
    public void connectByMacWaitsForThatLight() {
        List<String> connected = new ArrayList<>();
        ConnectToSpecificDevice connect = new ConnectToSpecificDevice();
        connect.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo device) {
                connected.add(device.macAddress);
            }

            @Override
            public void onFailed() {
            }
        });
        connect.start(AppHost.light(BltcLight.LightType.RGB, 2).macAddress);
        // a known light that is not the target logs in
        MeshSide.loggedIn(LIGHT);
        AppHost.run(100);
        assertTrue(connected.toString(), connected.isEmpty());
    }

    /**
     * About device's update button: the light is sent the bin, restarts on it and is found and
     * logged in again; its version is asked next. Returns the progress screen.
     */
    private Activity directOtaUntilTheLightIsBack() throws Exception {
        shipFirmware(LIGHT_BIN);
        Activity about = openAboutDevice();
        about.findViewById(R.id.buttonUpdate).performClick();
        Activity progress = AppHost.run(300);
        assertEquals(OtaProgressActivity.class, progress.getClass());
        answer(0xC7, 0xC8, otaState(IDLE));
        assertArrayEquals(readResource(LIGHT_BIN), (byte[]) device.getCalls("startOta").get(0).args[0]);

        device.playOtaProgress(100);
        device.playStatus(LightAdapter.STATUS_OTA_COMPLETED, null);
        AppHost.run(100);
        // the light restarts on its new firmware and the phone finds it again
        device.playStatus(LightAdapter.STATUS_LOGOUT, null);
        AppHost.run(100);
        DeviceInfo found = MeshSide.connected(LIGHT);
        assertTrue(device.playDeviceFound(found));
        AppHost.run(100);
        device.playStatus(LightAdapter.STATUS_CONNECTED, null);
        AppHost.run(100);
        device.playStatus(LightAdapter.STATUS_LOGIN, found);
        return progress;
    }

    @Test
    public void aboutDeviceWarnsThatAnOfflineDeviceCannotBeRead() {
        MeshSide.online(LIGHT, LIGHT, 0, 0, 16);
        AppHost.run(300);
        Activity edit = AppHost.longPress(AppHost.tile(lightList, LIGHT));
        AppHost.clickMenuItem(edit, "About device");
        AppHost.run(300);

        assertEquals("Could not read the firmware version.", AppHost.dialogMessage());
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        assertEquals(edit, AppHost.run(100));
    }

    /**
     * The light's edit screen, opened by a long press on its tile, and its "About device" item:
     * the light answers the version and MAC queries.
     */
    private Activity openAboutDevice() {
        Activity edit = AppHost.longPress(AppHost.tile(lightList, LIGHT));
        AppHost.clickMenuItem(edit, "About device");
        Activity about = AppHost.run(300);
        assertEquals(AboutDeviceActivity.class, about.getClass());

        answer(0xC7, 0xC8, version("V0.I"));
        // the MAC reply: its kind (2), the MAC reversed, type code, the device's own address, sub type
        answer(0xEA, 0xEB, new byte[]{2, 0x01, 0x00, 0x00, 0x38, (byte) 0xC1, (byte) 0xA4, 16, LIGHT, 1});
        AppHost.run(300);
        return about;
    }

    /**
     * System setting's firmware update item, the light series' bin picked and confirmed, the mesh
     * free of updates: the progress screen reads the bin file, asks the connected light its OTA
     * state, and on "idle" sends it the firmware. Returns the bin selection screen.
     */
    private Activity startUpdateOfLightSeries() throws Exception {
        Activity select = openUpdateOfLightSeries(() -> answer(0xC7, 0xC8, version("V0.I")));
        answer(0xC7, 0xC8, otaState(IDLE));
        AppHost.run(100);
        List<LightAdapter.Call> ota = device.getCalls("startOta");
        assertEquals(1, ota.size());
        assertArrayEquals(readResource(LIGHT_BIN), (byte[]) ota.get(0).args[0]);
        return select;
    }

    /**
     * System setting's firmware update item, the lights' versions played by answerVersions, the
     * light series' bin picked and confirmed, the mesh free of updates: up to the progress
     * screen. Returns the bin selection screen.
     */
    private Activity openUpdateOfLightSeries(Runnable answerVersions) throws Exception {
        shipFirmware(LIGHT_BIN);
        lightList.findViewById(R.id.image_menu).performClick();
        Activity settings = AppHost.run(300);
        AppHost.clickMenuItem(settings, "Firmware update");
        Activity select = AppHost.run(100);
        answerVersions.run();
        AppHost.runUntil("the versions are read", () -> !AppHost.dialog().isShowing());

        ((ViewGroup) select.findViewById(R.id.list_bin_selector)).getChildAt(0).performClick();
        AppHost.run(100);
        assertTrue("the light is listed with its version", AppHost.texts(select).contains("V0.I"));
        ((ViewGroup) select.findViewById(R.id.bltcTwoButtonBar)).getChildAt(0).performClick();
        AppHost.run(100);
        answer(0xC7, 0xC8, otaState(IDLE));
        AppHost.runUntilTop(OtaProgressActivity.class);
        return select;
    }

    /**
     * An update through the light, saved by an earlier run, which the light reports still
     * running as master: the firmware update screen asks whether to continue or stop it.
     */
    private void openMeshOtaWithAnUnfinishedUpdate() {
        OtaDevice saved = new OtaDevice();
        saved.mac = AppHost.light(BltcLight.LightType.Repeater, LIGHT).macAddress;
        saved.meshName = AppHost.MESH_NAME;
        saved.meshPwd = AppHost.MESH_PASSWORD;
        MiscSetting.saveOtaDevice(saved);
        lightList.findViewById(R.id.image_menu).performClick();
        Activity settings = AppHost.run(300);
        AppHost.clickMenuItem(settings, "Firmware update");
        AppHost.run(100);
        answer(0xC7, 0xC8, otaState(MASTER));
        AppHost.runUntil("the continue-or-stop question", () -> AppHost.dialogMessage() != null);
        assertEquals("An earlier update did not finish. Continue it or stop it?", AppHost.dialogMessage());
    }

    /** The light's answer to a version query: four ASCII characters, then its chip type 0x67 and OTA code 4. */
    private static byte[] version(String ver) {
        byte[] v = ver.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        return new byte[]{0, v[0], v[1], v[2], v[3], 0, 0, 0x67, 0, 0x04};
    }

    /** The light's answer to an OTA state query. */
    private static byte[] otaState(int state) {
        return new byte[]{5, (byte) state};
    }

    /**
     * The app reads its bin files from its assets; this puts the test's copy there, in an asset
     * package added to the app's AssetManager.
     */
    private static void shipFirmware(String name) throws Exception {
        File apk = File.createTempFile("firmware", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/" + name));
            zip.write(readResource(name));
            zip.closeEntry();
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = OtaTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        }
    }

    /**
     * Waits for the app to send the light a command with this opcode (the first since the last
     * answered one; the app sends some from timer threads), then plays the light's reply.
     */
    private void answer(int requestOpcode, int replyOpcode, byte[] reply) {
        AppHost.runUntil("the app sends 0x" + Integer.toHexString(requestOpcode), () -> {
            List<LightAdapter.Call> calls = device.getCalls("sendCommand");
            for (int i = answered; i < calls.size(); i++) {
                if (calls.get(i).opcode == requestOpcode) {
                    answered = i + 1;
                    return true;
                }
            }
            return false;
        });
        device.playNotification(replyOpcode, LIGHT, reply);
        AppHost.run(100);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void clickDialog(int buttonId) {
        // a dialog built on a helper thread gets its listener just after it shows
        AppHost.runUntil("the dialog's buttons are set", () -> ReflectionHelpers.getField(AppHost.dialog(), "mListener") != null);
        AppHost.clickDialogButton(buttonId);
    }
}
