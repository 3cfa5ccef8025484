/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * How often to ask the mesh for online-status notifications. Keys: refreshRepeatCount,
 * refreshInterval (ms).
 */
public class LeRefreshNotifyParameters extends Parameters {

    public void setRefreshRepeatCount(int count) {
        set("refreshRepeatCount", count);
    }

    public void setRefreshInterval(int intervalMs) {
        set("refreshInterval", intervalMs);
    }
}
