/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.event;

import com.telink.util.Event;

/**
 * The mesh as a whole: OFFLINE when no node of it can be reached, ERROR with an error code as
 * args.
 */
public class MeshEvent extends Event<String> {
    public static final String OFFLINE = "com.telink.bluetooth.light.EVENT_OFFLINE";
    public static final String ERROR = "com.telink.bluetooth.light.EVENT_ERROR";

    private final Integer args;

    public MeshEvent(Object sender, String type, Integer args) {
        super(sender, type);
        this.args = args;
    }

    public Integer getArgs() {
        return args;
    }
}
