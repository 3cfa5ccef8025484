package tw.com.alvovik.light.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * Receiving side of the settings share (AdvertiseSetting on the other phone). It scans for the
 * advertised transfer service, connects, turns on notification of the characteristic the sender
 * writes to, and joins the notified chunks until the "EOM" packet. The text is parsed with
 * ParserSettingData.parse. A failed transfer shows the transfer-failed message; a good one
 * replaces the mesh, lights, groups, scenes and timers with the received ones, saves them and
 * opens the light list as the only screen of the task.
 */
public class BltcReceiveDataActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();

    /**
     * Boolean extra set by BltcSelectBuildTypeActivity. Without it the screen was opened from the
     * system settings, where the app is still connected to its own mesh.
     */
    public static final String EXTRA_FROM_BUILD_TYPE = "From Build Type Activity";

    // Service, characteristic and descriptor that AdvertiseSetting puts on its GATT server.
    private static final UUID TRANSFER_SERVICE_UUID = UUID.fromString("e20a39f4-73f5-4bc4-a12f-17d1ad07a961");
    private static final UUID TRANSFER_CHARACTERISTIC_UUID = UUID.fromString("08590f7e-db05-467e-8757-72f6faeb13d4");
    private static final UUID CLIENT_CHARACTERISTIC_CONFIGURATION_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * The sender's last packet, after the data.
     */
    private static final byte[] EOM = "EOM".getBytes(StandardCharsets.UTF_8);

    private ImageView imageBack;
    private TextView textStatus;

    private boolean isFromBuildType;
    private BluetoothLeScanner mScanner;
    private boolean isScanning = false;
    private BluetoothGatt mGatt;
    private final ByteArrayOutputStream receivedData = new ByteArrayOutputStream();
    /**
     * Set once the transfer has ended, well or badly, so a late disconnect or packet changes
     * nothing.
     */
    private volatile boolean isTransferEnded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_receive_data);

        isFromBuildType = getIntent().getBooleanExtra(EXTRA_FROM_BUILD_TYPE, false);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        TextView textTitle = (TextView) findViewById(R.id.text_receive_title);
        textTitle.setText(getString(R.string.wait_transfer_data_title));

        textStatus = (TextView) findViewById(R.id.text_receive_status);
        textStatus.setText(getString(R.string.receive_data_searching));

        // From the system settings the light service still holds the connection to the old mesh.
        // It is released first, which also makes the light list connect again with the new mesh.
        if (!isFromBuildType && TelinkLightService.Instance() != null) {
            TelinkLightService.Instance().idleMode(true);
        }

        startScan();
    }

    @Override
    protected void onDestroy() {
        // Leaving the screen ends the transfer; a disconnect reported afterwards shows nothing.
        isTransferEnded = true;
        stopScan();
        closeGatt();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private void startScan() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanner == null) {
            Log.d(TAG, "startScan, no BluetoothLeScanner");
            onTransferFail();
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(TRANSFER_SERVICE_UUID)).build());
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        mScanner.startScan(filters, settings, scanCallback);
        isScanning = true;
        Log.d(TAG, "startScan");
    }

    private void stopScan() {
        if (isScanning && mScanner != null) {
            try {
                mScanner.stopScan(scanCallback);
            } catch (Exception e) {
                Log.d(TAG, "stopScan," + e.toString());
            }
        }
        isScanning = false;
    }

    private void closeGatt() {
        if (mGatt != null) {
            mGatt.disconnect();
            mGatt.close();
            mGatt = null;
        }
    }

    /**
     * Only advertisers of the transfer service are reported; the first one found is connected.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (!isScanning || result == null || result.getDevice() == null) {
                return;
            }
            stopScan();
            connect(result.getDevice());
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            if (results != null && results.size() > 0) {
                onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, results.get(0));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Log.d(TAG, "onScanFailed, errorCode=" + errorCode);
            isScanning = false;
            onTransferFail();
        }
    };

    private void connect(final BluetoothDevice device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isTransferEnded || mGatt != null) {
                    return;
                }
                Log.d(TAG, "connect " + device.getAddress());
                textStatus.setText(getString(R.string.receive_data_connecting));
                if (Build.VERSION.SDK_INT >= 23) {
                    mGatt = device.connectGatt(BltcReceiveDataActivity.this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                } else {
                    mGatt = device.connectGatt(BltcReceiveDataActivity.this, false, gattCallback);
                }
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange, status=" + status + ",newState=" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect before "EOM" loses the rest of the data.
                onTransferFail();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(TRANSFER_SERVICE_UUID);
            BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(TRANSFER_CHARACTERISTIC_UUID);
            BluetoothGattDescriptor cccd = characteristic == null ? null : characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIGURATION_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || cccd == null) {
                Log.d(TAG, "onServicesDiscovered, transfer service not found, status=" + status);
                onTransferFail();
                return;
            }
            // The sender starts its output when this descriptor write arrives.
            gatt.setCharacteristicNotification(characteristic, true);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textStatus.setText(getString(R.string.receive_data_receiving));
                }
            });
        }

        // Called up to API 32; from API 33 on the system calls the method below instead.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onPacket(characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            onPacket(characteristic, value);
        }
    };

    /**
     * Chunks are joined as bytes and decoded only at the end, since a chunk may split a UTF-8
     * character.
     */
    private void onPacket(BluetoothGattCharacteristic characteristic, byte[] value) {
        if (isTransferEnded || value == null || !TRANSFER_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            return;
        }
        if (Arrays.equals(value, EOM)) {
            onTransferEnd();
            return;
        }
        final int size;
        synchronized (receivedData) {
            receivedData.write(value, 0, value.length);
            size = receivedData.size();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textStatus.setText(String.format(getString(R.string.receive_data_received_bytes), size));
            }
        });
    }

    private void onTransferEnd() {
        final String json;
        synchronized (receivedData) {
            json = new String(receivedData.toByteArray(), StandardCharsets.UTF_8);
        }
        Log.d(TAG, "onTransferEnd, length=" + json.length());
        isTransferEnded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeGatt();
                ParserSettingData.Setting setting = ParserSettingData.parse(json);
                if (setting == null) {
                    showTransferFailDialog();
                } else {
                    applySetting(setting);
                }
            }
        });
    }

    private void onTransferFail() {
        if (isTransferEnded) {
            return;
        }
        isTransferEnded = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                stopScan();
                closeGatt();
                showTransferFailDialog();
            }
        });
    }

    /**
     * Confirming closes the screen, back to where it was opened. Nothing has been changed then.
     */
    private void showTransferFailDialog() {
        textStatus.setText(getString(R.string.transfer_fail));
        if (!isShowing) {
            return;
        }
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.transfer_fail));
        dialog.setMessage(getString(R.string.receive_data_fail_message));
        dialog.setButtonName(getString(R.string.button_i_know));
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * The old lights, groups and timers are dropped from memory and the database, as the password
     * change does, and the received ones are built through the models' share conversions (lights
     * first, since groups and timers refer to them). The database runs its work in order, so the
     * mesh is saved last, as a new mesh is (BltcPasswordSettingActivity.saveMesh), and the light
     * list opens when that save completes.
     */
    private void applySetting(ParserSettingData.Setting setting) {
        DatabaseController db = DatabaseController.getInstance();
        if (db == null) {
            db = DatabaseController.init(this);
        }

        BltcLights lights = BltcLights.getInstance();
        while (lights.size() > 0) {
            lights.remove(0);
        }
        BltcGroups groups = BltcGroups.getInstance();
        while (groups.size() > 0) {
            groups.remove(0);
        }
        BltcTimers timers = BltcTimers.getInstance();
        while (timers.size() > 0) {
            timers.remove(0);
        }
        db.cleardDb();

        lights.updateFromShareSetting(setting);
        groups.updateFromShareSetting(setting);
        timers.updateFromShareSetting(setting);
        lights.save();
        groups.save();
        timers.save();

        BltcPasswordSettingActivity.saveMesh(this, setting.name, setting.pw);
    }
}
