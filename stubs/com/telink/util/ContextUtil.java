/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;

public final class ContextUtil {

    private ContextUtil() {
    }

    /**
     * Whether location is switched on, which a Bluetooth LE scan needs from API 23. From API 28
     * the system's own switch is asked; before that, either the GPS or the network provider
     * being on counts.
     */
    public static boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
