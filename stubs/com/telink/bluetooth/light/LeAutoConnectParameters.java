/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * Keep the phone connected and logged in to a node of a mesh. Keys: meshName, password,
 * autoEnableNotification, connectMac.
 */
public class LeAutoConnectParameters extends Parameters {

    public void setMeshName(String meshName) {
        set("meshName", meshName);
    }

    public void setPassword(String password) {
        set("password", password);
    }

    /**
     * Turn notifications on after each login.
     */
    public void autoEnableNotification(boolean enable) {
        set("autoEnableNotification", enable);
    }

    /**
     * Connect to this device only, rather than to any node of the mesh.
     */
    public void setConnectMac(String mac) {
        set("connectMac", mac);
    }
}
