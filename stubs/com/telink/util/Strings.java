/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.util;

import java.nio.charset.StandardCharsets;

public final class Strings {

    private Strings() {
    }

    /**
     * The UTF-8 bytes of s in an array of exactly length bytes: a shorter string is padded with
     * zeros, a longer one cut. A null string gives all zeros. For example ("ab", 4) gives
     * {0x61, 0x62, 0, 0}.
     */
    public static byte[] stringToBytes(String s, int length) {
        byte[] result = new byte[length];
        if (s == null) {
            return result;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, result, 0, Math.min(bytes.length, length));
        return result;
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
