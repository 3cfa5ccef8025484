/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * One notification from the mesh, received through the connected device.
 */
public class NotificationInfo {
    /**
     * The notification opcode, 0 to 255.
     */
    public int opcode;
    /**
     * Mesh address of the device that sent it.
     */
    public int src;
    /**
     * The payload after the opcode; never null.
     */
    public byte[] params = new byte[0];
    /**
     * The device the phone is connected to.
     */
    public DeviceInfo deviceInfo;
}
