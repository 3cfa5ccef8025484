/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * Move devices from one mesh to another: log in with the old name and password, then write the
 * new name, password and each device's meshAddress. Keys: oldMeshName, oldPassword, newMeshName,
 * newPassword, updateDeviceList (a DeviceInfo[]).
 */
public class LeUpdateParameters extends Parameters {

    public void setOldMeshName(String meshName) {
        set("oldMeshName", meshName);
    }

    public void setOldPassword(String password) {
        set("oldPassword", password);
    }

    public void setNewMeshName(String meshName) {
        set("newMeshName", meshName);
    }

    public void setNewPassword(String password) {
        set("newPassword", password);
    }

    /**
     * The devices to move, each with the new mesh address already set in meshAddress.
     */
    public void setUpdateDeviceList(DeviceInfo... devices) {
        set("updateDeviceList", devices);
    }
}
