/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.event;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;

/**
 * A scan found a device (LE_SCAN, args = that device), ran out its time (LE_SCAN_TIMEOUT) or
 * ended after its single hit (LE_SCAN_COMPLETED); the last two carry no args.
 */
public class LeScanEvent extends Event<String> {
    public static final String LE_SCAN = "com.telink.bluetooth.light.EVENT_LE_SCAN";
    public static final String LE_SCAN_TIMEOUT = "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT";
    public static final String LE_SCAN_COMPLETED = "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED";

    private final DeviceInfo args;

    public LeScanEvent(Object sender, String type, DeviceInfo args) {
        super(sender, type);
        this.args = args;
    }

    public DeviceInfo getArgs() {
        return args;
    }
}
