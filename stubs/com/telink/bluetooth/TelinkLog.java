/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth;

import android.util.Log;

public final class TelinkLog {
    private static final String TAG = "MeshSdk";

    private TelinkLog() {
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }
}
