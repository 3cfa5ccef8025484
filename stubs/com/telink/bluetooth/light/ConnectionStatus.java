/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * A device's state as an online-status notification reports it: OFFLINE when the mesh does not
 * reach it, ON when it is online with brightness above 0, OFF when it is online and dark.
 */
public enum ConnectionStatus {
    OFF, ON, OFFLINE
}
