/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

/**
 * A Bluetooth LE scan for mesh devices. Keys: meshName, outOfMeshName, timeoutSeconds, scanMode,
 * scanMac.
 */
public class LeScanParameters extends Parameters {

    public static LeScanParameters create() {
        return new LeScanParameters();
    }

    /**
     * Only devices advertising this mesh name (or the out-of-mesh name) are reported.
     */
    public void setMeshName(String meshName) {
        set("meshName", meshName);
    }

    /**
     * A second accepted name, for devices put out of their mesh.
     */
    public void setOutOfMeshName(String outOfMeshName) {
        set("outOfMeshName", outOfMeshName);
    }

    /**
     * After this many seconds the scan ends with LE_SCAN_TIMEOUT; 0 or unset scans until stopped.
     */
    public void setTimeoutSeconds(int timeoutSeconds) {
        set("timeoutSeconds", timeoutSeconds);
    }

    /**
     * true: the scan ends after the first device it reports (LE_SCAN_COMPLETED follows it);
     * false, the default: it goes on until the timeout.
     */
    public void setScanMode(boolean singleScan) {
        set("scanMode", singleScan);
    }

    /**
     * Only the device with this MAC is reported.
     */
    public void setScanMac(String mac) {
        set("scanMac", mac);
    }
}
