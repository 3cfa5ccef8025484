/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * The connected device while a firmware update runs; comes with LightAdapter.STATUS_OTA_PROGRESS.
 */
public class OtaDeviceInfo extends DeviceInfo {
    /**
     * Percent done, 0 to 100.
     */
    public int progress;
}
