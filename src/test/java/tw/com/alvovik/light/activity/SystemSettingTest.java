/*
 * Tests the settings screen, reached through the light list's menu icon, on a phone prepared by
 * setUp with lights, a group "Kitchen" of all of them and a timer on the first. Mesh traffic is
 * checked through MeshSide's recorded LightAdapter calls. Sharing is checked through Robolectric's
 * Bluetooth shadows: the share test reads the advertiser shadow, and receive plays a sending phone
 * by feeding a scan result, a GATT connection and notifications into the app's own callbacks.
 * State lives both in the database and in the BltcLights, BltcGroups and BltcTimers singletons, so
 * the tests check in-memory counts and saved rows alike.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.BuildConfig;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshSide;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;

import com.telink.bluetooth.light.LightAdapter;

/**
 * The settings screen, reached from the light list's menu icon: remove all devices, change
 * password, about, sharing settings and receiving another phone's settings.
 */
public class SystemSettingTest extends AppTest {

    /**
     * Mesh address of the set-up group; checked again when a received share recreates that group.
     */
    private static final int GROUP = 0x8001;

    @Test
    public void removeAllDevicesKicksOutAndClearsEverything() {
        Activity settings = setUpAndOpenSettings();
        LightAdapter adapter = MeshSide.device();
        // Clears the calls made during start-up so MeshSide.commands counts only those the removal
        // sends.
        adapter.clearCalls();

        AppHost.clickMenuItem(settings, settings.getString(R.string.light_edit_remove_all_devices));
        // Confirms the first dialog; the next one warns that the target is offline and names it by
        // its formatted name "CCT_1".
        clickPositive(); // remove every device?
        // The lights were never reached, so the offline warning names the first one.
        assertTrue(AppHost.dialogTexts().contains(String.format(settings.getString(R.string.target_offline_message), "CCT_1")));
        clickPositive();
        AppHost.run(500);

        // Exactly one 0xE3 command goes out, to address 0xFFFF rather than to each light, with
        // params {0, 3, 0}.
        List<LightAdapter.Call> kicks = MeshSide.commands(0xE3);
        assertEquals(1, kicks.size());
        assertEquals(0xFFFF, kicks.get(0).address);
        assertArrayEquals(new byte[]{0, 3, 0}, kicks.get(0).params);
        assertEquals(0, BltcLights.getInstance().size());
        assertEquals(0, BltcGroups.getInstance().size());
        assertEquals(0, BltcTimers.getInstance().size());
        assertTrue(AppHost.savedLights().isEmpty());
        assertTrue(AppHost.savedGroups().isEmpty());
        assertTrue(AppHost.savedTimers().isEmpty());
        // Removing all devices empties lights, groups and timers in memory and on disk but keeps
        // the saved mesh; the password change below deletes the mesh too.
        assertEquals(AppHost.MESH_NAME, AppHost.savedMesh().name);
    }

    @Test
    public void changePasswordClearsAllAndOpensSelectBuildTypeWithoutImport() {
        Activity settings = setUpAndOpenSettings();

        AppHost.clickMenuItem(settings, settings.getString(R.string.password_manage));
        Activity manage = AppHost.run(100);
        assertEquals(BltcPasswordManageActivity.class, manage.getClass());
        int[] fields = {R.id.editPassword0, R.id.editPassword1, R.id.editPassword2, R.id.editPassword3};
        // The fields are filled some time after the screen opens, so the test steps until the last
        // one has text before reading all four.
        AppHost.runUntil(() -> ((EditText) manage.findViewById(R.id.editPassword3)).length() > 0);
        StringBuilder shown = new StringBuilder();
        for (int id : fields) {
            shown.append(((EditText) manage.findViewById(id)).getText());
        }
        // The four one-character fields, joined in order, must spell the saved mesh password.
        assertEquals(AppHost.MESH_PASSWORD, shown.toString());

        manage.findViewById(R.id.button_confirm).performClick();
        // The message is passed as the assertion's text, so a failure shows what the dialog said.
        assertTrue(AppHost.dialogMessage(), AppHost.dialogMessage().startsWith("Clear the mesh, lights, groups and timers saved on this phone"));
        clickPositive();
        Activity select = AppHost.run(500);

        assertEquals(BltcSelectBuildTypeActivity.class, select.getClass());
        // After a password change the import option is hidden (INVISIBLE, so it still takes its
        // space) while creating a new mesh stays offered.
        assertEquals(View.INVISIBLE, select.findViewById(R.id.check_import_mesh).getVisibility());
        assertEquals(View.VISIBLE, select.findViewById(R.id.check_create_new_mesh).getVisibility());
        assertEquals(0, BltcLights.getInstance().size());
        assertEquals(0, BltcGroups.getInstance().size());
        assertEquals(0, BltcTimers.getInstance().size());
        assertTrue(AppHost.savedLights().isEmpty());
        assertTrue(AppHost.savedGroups().isEmpty());
        assertTrue(AppHost.savedTimers().isEmpty());
        // savedMesh gives null here: the mesh row itself was cleared.
        assertNull(AppHost.savedMesh());
    }

    @Test
    public void aboutShowsVersion() {
        Activity settings = setUpAndOpenSettings();

        AppHost.clickMenuItem(settings, settings.getString(R.string.about_app));
        Activity about = AppHost.run(100);

        assertEquals(BltcAboutActivity.class, about.getClass());
        // Any text on the about screen that contains the build's VERSION_NAME passes; the wording
        // around it is not checked.
        assertTrue(AppHost.texts(about).stream().anyMatch(text -> text.contains(BuildConfig.VERSION_NAME)));
        about.findViewById(R.id.image_back).performClick();
        // The back image closes the about screen and returns to the same settings instance.
        assertEquals(settings, AppHost.run(100));
    }

    @Test
    public void shareAdvertisesTransferServiceUntilCancelled() {
        Activity settings = setUpAndOpenSettings();
        BluetoothAdapter adapter = ((BluetoothManager) settings.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        AppHost.clickMenuItem(settings, settings.getString(R.string.share_data));
        clickPositive();

        ShadowBluetoothLeAdvertiser advertiser = shadowOf(adapter.getBluetoothLeAdvertiser());
        // Confirming the share starts one advertisement whose data lists only the transfer
        // service's UUID; UUIDs compare by value, so a freshly built service matches.
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        assertEquals(Arrays.asList(new ParcelUuid(transferCharacteristic().getService().getUuid())),
                advertiser.getLastAdvertisingData().getServiceUuids());
        assertTrue(AppHost.dialogTexts().contains(settings.getString(R.string.share_data_wait_connnect_message)));
        clickPositive(); // cancel
        // Cancelling the wait dialog stops the advertisement, so the count falls back to 0.
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void receivedSettingsReplaceLightsAndGroups() {
        // The sending phone: two lights in a group, their settings string made as Share makes it.
        setUp(AppHost.light(BltcLight.LightType.CCT, 1), AppHost.light(BltcLight.LightType.RGB, 2));
        AppHost.launch();
        AppHost.run(3000);
        // The setting string comes from the sending phone's loaded state after start, before its
        // database is cleared.
        String shared = ParserSettingData.getSettingString();
        // Clearing the database, stepping the looper so the clear finishes, then ending the
        // process and restarting leaves a fresh phone for the receiving side.
        DatabaseController.getInstance().cleardDb();
        AppHost.run(100);
        AppHost.endProcess();
        AppHost.phoneOn();

        // This phone, with a light of its own, receives them.
        AppHost.setUpApp(AppHost.light(BltcLight.LightType.Dimmer, 7));
        AppHost.launch();
        AppHost.run(3000).findViewById(R.id.image_menu).performClick();
        receive(AppHost.run(100), shared);

        assertEquals(BltcGridLightListActivity.class, AppHost.runUntilTop(BltcGridLightListActivity.class).getClass());
        List<BltcLight> lights = AppHost.savedLights();
        assertEquals(2, lights.size());
        for (BltcLight light : lights) {
            // AppHost.light is called again with the same type and address as on the sending
            // phone, to compare type, MAC and name.
            BltcLight sent = AppHost.light(light.meshAddress == 1 ? BltcLight.LightType.CCT : BltcLight.LightType.RGB, light.meshAddress);
            assertEquals(sent.type, light.type);
            // The share carries the MAC's last four bytes.
            assertEquals(sent.macAddress.substring(6), light.macAddress);
            assertEquals(sent.name, light.name);
        }
        List<BltcGroup> groups = AppHost.savedGroups();
        assertEquals(1, groups.size());
        assertEquals(GROUP, groups.get(0).meshAddress);
        assertEquals("Kitchen", groups.get(0).name);
        // The received group keeps its address, its name and both members, in the order 1, 2.
        assertEquals(Arrays.asList(1, 2), groups.get(0).getMembersAddresses());
        assertEquals(AppHost.MESH_NAME, AppHost.savedMesh().name);
    }

    @Test
    public void receivingWhatIsNotSettingsFailsAndChangesNothing() {
        Activity settings = setUpAndOpenSettings();

        receive(settings, "no settings");

        // A payload that is not a setting string leaves the receive screen on top with the failure
        // dialog.
        assertEquals(BltcReceiveDataActivity.class, AppHost.top().getClass());
        assertTrue(AppHost.dialogTexts().contains(settings.getString(R.string.receive_data_fail_message)));
        clickPositive();
        // Closing the dialog closes the receive screen and returns to settings, with the light,
        // group and mesh unchanged.
        assertEquals(settings, AppHost.top());
        assertEquals(1, BltcLights.getInstance().size());
        assertEquals(1, AppHost.savedLights().size());
        assertEquals(1, AppHost.savedGroups().size());
        assertEquals(AppHost.MESH_NAME, AppHost.savedMesh().name);
    }

    /**
     * From the settings screen, receive data: the sender is found by the screen's scan and
     * connected, its GATT server answers, and the text comes in 19-byte notifications and "EOM",
     * as AdvertiseSetting sends it.
     */
    private static void receive(Activity settings, String text) {
        AppHost.clickMenuItem(settings, settings.getString(R.string.receive_data));
        clickPositive();
        // The confirm must open the receive screen, whose BLE scan advertiseTransferService
        // reports to.
        assertEquals(BltcReceiveDataActivity.class, AppHost.top().getClass());

        BluetoothDevice sender = advertiseTransferService();
        // The app connects when the scan result arrives; the first GATT the device shadow recorded
        // is that connection, so the scan result must come before this lookup.
        BluetoothGatt gatt = shadowOf(sender).getBluetoothGatts().get(0);
        BluetoothGattCharacteristic characteristic = transferCharacteristic();
        // The service is registered and its notification allowed before the connection change, so
        // the discovery and the descriptor write the app makes on connecting succeed.
        shadowOf(gatt).addDiscoverableService(characteristic.getService());
        shadowOf(gatt).allowCharacteristicNotification(characteristic);
        shadowOf(sender).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // The app's latest GATT write must be ENABLE_NOTIFICATION_VALUE, showing it subscribed
        // before any data is sent.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        List<byte[]> chunks = new ArrayList<>();
        // Splits the UTF-8 bytes into 19-byte chunks, the last one possibly shorter: 45 bytes give
        // 19, 19 and 7, and "no settings" gives a single chunk of 11.
        for (int i = 0; i < data.length; i += 19) {
            chunks.add(Arrays.copyOfRange(data, i, Math.min(i + 19, data.length)));
        }
        // "EOM" goes as its own last notification, after all the data chunks.
        chunks.add("EOM".getBytes(StandardCharsets.UTF_8));
        for (byte[] chunk : chunks) {
            characteristic.setValue(chunk);
            // Each chunk is set on the characteristic and handed straight to the app's registered
            // GATT callback, in order.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, chunk);
        }
        AppHost.run(100);
    }

    /**
     * A set-up phone with a CCT light at 1, a group of it and a timer on it; the app started, the
     * light list's menu icon opens the settings screen.
     */
    private static Activity setUpAndOpenSettings() {
        setUp(AppHost.light(BltcLight.LightType.CCT, 1));
        AppHost.launch();
        Activity list = AppHost.run(3000);
        assertEquals(BltcGridLightListActivity.class, list.getClass());
        // The set-up group and timer must be loaded at start, so the later counts of 0 show a real
        // removal.
        assertEquals(1, BltcGroups.getInstance().size());
        assertEquals(1, BltcTimers.getInstance().size());
        list.findViewById(R.id.image_menu).performClick();
        Activity settings = AppHost.run(100);
        assertEquals(BltcSystemSettingActivity.class, settings.getClass());
        return settings;
    }

    /** A set-up phone: the lights, a group of them and a timer on the first saved. */
    private static void setUp(BltcLight... lights) {
        AppHost.setUpApp(lights);
        BltcGroup group = new BltcGroup();
        group.meshAddress = GROUP;
        group.name = "Kitchen";
        for (BltcLight light : lights) {
            // Every given light joins the group; the timer below uses lights[0], so setUp needs at
            // least one light or it throws.
            group.addMemberAddr(light.meshAddress);
        }
        BltcTimers.BltcTimer timer = new BltcTimers.BltcTimer();
        timer.id = 1;
        timer.name = "Morning";
        timer.targetMeshAddr = lights[0].meshAddress;
        timer.alarmIdStart = 1;
        DatabaseController.getInstance().saveGroup(group, null);
        // saved waits for the timer's database callback before returning.
        AppHost.saved(done -> DatabaseController.getInstance().saveTimer(timer, done::run));
    }

    /** A phone nearby advertising the transfer service, reported to the scans whose filters it fits. */
    private static BluetoothDevice advertiseTransferService() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        UUID uuid = transferCharacteristic().getService().getUuid();
        // 21 bytes: one structure of a length byte, a type byte and the 16-byte UUID, then a
        // 3-byte flags structure (length 2, type 0x01, value 0x06).
        ByteBuffer record = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 0x11).put((byte) 0x07); // complete list of 128-bit service UUIDs
        // Little-endian order writes the low 64 bits first, each least significant byte first, the
        // byte order 128-bit UUIDs take in advertising data.
        record.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        record.put(new byte[]{0x02, 0x01, 0x06});
        // ScanRecord.parseFromBytes is a hidden platform method, so it is called through
        // reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record.array()));
        ScanResult result = new ScanResult(device, scanRecord, -50, 0);
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(adapter.getBluetoothLeScanner()).getActiveScans()) {
            // Only active scans whose filters match the result get it, so a scan without a
            // matching filter never sees the sender.
            if (scan.scanFilters().stream().anyMatch(filter -> filter.matches(result))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        // The 100 ms run lets the app handle the result and start connecting.
        AppHost.run(100);
        return device;
    }

    /** The sender's service as AdvertiseSetting builds it. */
    private static BluetoothGattCharacteristic transferCharacteristic() {
        // Built anew on each call; callers compare the UUIDs, not the instances.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("e20a39f4-73f5-4bc4-a12f-17d1ad07a961"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d4"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ);
        // The notify characteristic carries the descriptor the receiver writes
        // ENABLE_NOTIFICATION_VALUE to.
        characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private static void clickPositive() {
        // The 100 ms run after the click lets the dialog's action take effect before the next
        // check.
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        AppHost.run(100);
    }
}
