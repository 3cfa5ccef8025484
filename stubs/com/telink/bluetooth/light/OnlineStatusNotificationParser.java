/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

import java.util.ArrayList;
import java.util.List;

/**
 * Decodes an online-status notification. The params hold one 4-byte entry per device:
 * <pre>
 * [0] mesh address
 * [1] online flag: 0 = the mesh does not reach the device, anything else = online
 * [2] brightness, 0 to 100
 * [3] reserve: the device type code in the low bits, bit 0x80 a device flag
 *     (sensor on for a motion sensor, low level for a dimmer)
 * </pre>
 * An entry with mesh address 0 is an unused slot and is skipped, as is a short tail. For example
 * {5, 1, 80, 3,  6, 1, 0, 3,  7, 0, 0, 3} gives 5 ON at 80, 6 OFF and 7 OFFLINE.
 */
public class OnlineStatusNotificationParser {
    public static final int ENTRY_LENGTH = 4;

    public static class DeviceNotificationInfo {
        public int meshAddress;
        public int brightness;
        public int reserve;
        public ConnectionStatus connectionStatus;
    }

    /**
     * The devices in params, in order; an empty list, never null, when there are none.
     */
    public static List<DeviceNotificationInfo> parse(byte[] params) {
        List<DeviceNotificationInfo> result = new ArrayList<>();
        if (params == null) {
            return result;
        }
        for (int offset = 0; offset + ENTRY_LENGTH <= params.length; offset += ENTRY_LENGTH) {
            int meshAddress = params[offset] & 0xFF;
            if (meshAddress == 0) {
                continue;
            }
            DeviceNotificationInfo info = new DeviceNotificationInfo();
            info.meshAddress = meshAddress;
            info.brightness = params[offset + 2] & 0xFF;
            info.reserve = params[offset + 3] & 0xFF;
            if (params[offset + 1] == 0) {
                info.connectionStatus = ConnectionStatus.OFFLINE;
            } else if (info.brightness > 0) {
                info.connectionStatus = ConnectionStatus.ON;
            } else {
                info.connectionStatus = ConnectionStatus.OFF;
            }
            result.add(info);
        }
        return result;
    }
}
