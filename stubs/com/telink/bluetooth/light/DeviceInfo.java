/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * A mesh device as a scan found it or as a status change reports it.
 */
public class DeviceInfo {
    /**
     * "AA:BB:CC:DD:EE:FF" form.
     */
    public String macAddress;
    public int meshAddress;
    /**
     * The mesh name the device advertises.
     */
    public String meshName;
    /**
     * A LightAdapter.STATUS_* code, set when the device comes with a status change.
     */
    public int status;
    /**
     * The device type code.
     */
    public int productUUID;
    public String firmwareRevision;
    /**
     * The raw advertisement; empty, never null, when there was none.
     */
    public byte[] scanRecord = new byte[0];
}
