/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The phone's Bluetooth LE radio, asked through Android's BluetoothAdapter.
 */
public class LeBluetooth {
    private static LeBluetooth mThis;

    private BluetoothAdapter adapter;

    private LeBluetooth() {
    }

    public static synchronized LeBluetooth getInstance() {
        if (mThis == null) {
            mThis = new LeBluetooth();
        }
        return mThis;
    }

    /**
     * Whether the phone has Bluetooth LE at all.
     */
    public boolean isSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * The adapter from the system's BluetoothManager, kept for isEnabled. Null when the phone has
     * no Bluetooth.
     */
    public synchronized BluetoothAdapter getAdapter(Context context) {
        if (adapter == null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) {
                adapter = manager.getAdapter();
            }
        }
        return adapter;
    }

    /**
     * Whether Bluetooth is switched on. Before getAdapter has run, the default adapter is asked.
     */
    public synchronized boolean isEnabled() {
        BluetoothAdapter bluetoothAdapter = adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
}
