/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.util;

public final class Arrays {

    private Arrays() {
    }

    /**
     * Two upper-case hex digits per byte, joined by separator: {0x01, (byte) 0xA5, (byte) 0xFF}
     * with ":" gives "01:A5:FF". A null or empty array gives "".
     */
    public static String bytesToHexString(byte[] data, String separator) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && separator != null) {
                builder.append(separator);
            }
            builder.append(String.format("%02X", data[i] & 0xFF));
        }
        return builder.toString();
    }
}
