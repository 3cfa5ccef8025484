/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.event;

import com.telink.util.Event;

/**
 * The light service is ready for calls (SERVICE_CONNECTED).
 */
public class ServiceEvent extends Event<String> {
    public static final String SERVICE_CONNECTED = "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED";

    public ServiceEvent(Object sender, String type) {
        super(sender, type);
    }
}
