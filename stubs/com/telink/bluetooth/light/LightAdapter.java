/*
 * Stand-in for the Bluetooth mesh SDK, a device layer that talks to the lights over Bluetooth and
 * can't be had here. Written from the app's calls alone.
 */
package com.telink.bluetooth.light;

import android.os.Handler;
import android.os.Looper;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The phone's side of the mesh link, with no radio behind it.
 *
 * <p>App side: every call (idleMode, startScan, autoConnect, autoRefreshNotify, connect, login,
 * enableNotification, updateNotification, updateMesh, startOta, sendCommand) is kept in order as a
 * {@link Call} (getCalls) and moves the state as the call implies: the mode (getMode), the
 * connected device (getConnectDevice) and the login (isLogin). A scan or connect with a timeout
 * ends by itself when the time runs out on the main looper's clock.
 *
 * <p>Device side: the play* methods stand for what the mesh does: a device found by a running
 * scan, a status change, a notification, the mesh going offline or failing. Each updates the state
 * at once and hands the app its event on the main thread.
 */
public class LightAdapter {
    public static final int STATUS_CONNECTING = 0;
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_LOGINING = 2;
    public static final int STATUS_LOGIN = 3;
    public static final int STATUS_LOGOUT = 4;
    public static final int STATUS_ERROR_N = 5;
    public static final int STATUS_UPDATE_MESH_COMPLETED = 10;
    public static final int STATUS_UPDATING_MESH = 11;
    public static final int STATUS_UPDATE_MESH_FAILURE = 12;
    public static final int STATUS_UPDATE_ALL_MESH_COMPLETED = 13;
    public static final int STATUS_GET_LTK_COMPLETED = 20;
    public static final int STATUS_GET_LTK_FAILURE = 21;
    public static final int STATUS_MESH_OFFLINE = 30;
    public static final int STATUS_MESH_SCAN_COMPLETED = 40;
    public static final int STATUS_MESH_SCAN_TIMEOUT = 41;
    public static final int STATUS_OTA_COMPLETED = 50;
    public static final int STATUS_OTA_FAILURE = 51;
    public static final int STATUS_OTA_PROGRESS = 52;
    public static final int STATUS_GET_FIRMWARE_COMPLETED = 60;
    public static final int STATUS_GET_FIRMWARE_FAILURE = 61;
    public static final int STATUS_DELETE_COMPLETED = 70;
    public static final int STATUS_DELETE_FAILURE = 71;

    public static final int MODE_IDLE = 1;
    public static final int MODE_SCAN_MESH = 2;
    public static final int MODE_UPDATE_MESH = 4;
    public static final int MODE_AUTO_CONNECT_MESH = 8;
    public static final int MODE_OTA = 16;

    /**
     * One call the app made. name is the method name; args are its arguments as passed (a
     * Parameters object, a Boolean, a String and Integer, byte arrays). For "sendCommand", opcode
     * (0 to 255), address and params hold the command; elsewhere they are -1, -1 and null.
     */
    public static final class Call {
        public final String name;
        public final Object[] args;
        public final int opcode;
        public final int address;
        public final byte[] params;

        Call(String name, Object... args) {
            this(name, args, -1, -1, null);
        }

        Call(String name, Object[] args, int opcode, int address, byte[] params) {
            this.name = name;
            this.args = args;
            this.opcode = opcode;
            this.address = address;
            this.params = params;
        }

        @Override
        public String toString() {
            if (params != null) {
                return String.format("%s(0x%02X, 0x%04X, %s)", name, opcode, address,
                        com.telink.util.Arrays.bytesToHexString(params, ":"));
            }
            StringBuilder builder = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                Object arg = args[i];
                builder.append(arg instanceof byte[] ? Arrays.toString((byte[]) arg) : String.valueOf(arg));
            }
            return builder.append(')').toString();
        }
    }

    private final EventListener<String> eventSink;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Call> calls = new ArrayList<>();

    private int mode = MODE_IDLE;
    private boolean login;
    private DeviceInfo connectDevice;
    private LeScanParameters scanParameters;
    private LeUpdateParameters updateParameters;
    /**
     * The MAC of a connect still waiting for its device.
     */
    private String connectingMac;
    private Runnable scanTimeout;
    private Runnable connectTimeout;

    /**
     * Events go to eventSink, always on the main thread.
     */
    public LightAdapter(EventListener<String> eventSink) {
        this.eventSink = eventSink;
    }

    // ---- recorded calls ----

    /**
     * Every call so far, oldest first (a copy).
     */
    public List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    /**
     * The calls with this method name, oldest first, e.g. getCalls("sendCommand").
     */
    public List<Call> getCalls(String name) {
        List<Call> result = new ArrayList<>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.name.equals(name)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    public void clearCalls() {
        synchronized (calls) {
            calls.clear();
        }
    }

    private void record(Call call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    // ---- app side ----

    public synchronized int getMode() {
        return mode;
    }

    public synchronized boolean isLogin() {
        return login;
    }

    /**
     * The device the phone is connected to, null when there is none.
     */
    public synchronized DeviceInfo getConnectDevice() {
        return connectDevice;
    }

    /**
     * Stops a scan, auto-connect, connect, update or OTA; with disconnect true also drops the link
     * and the login.
     */
    public void idleMode(boolean disconnect) {
        record(new Call("idleMode", disconnect));
        synchronized (this) {
            enterMode(MODE_IDLE);
            if (disconnect) {
                connectDevice = null;
                login = false;
            }
        }
    }

    /**
     * Scans for devices of params' mesh; playDeviceFound reports them while the scan runs.
     */
    public void startScan(LeScanParameters params) {
        record(new Call("startScan", params));
        synchronized (this) {
            enterMode(MODE_SCAN_MESH);
            scanParameters = params;
            int seconds = params.getInt("timeoutSeconds", 0);
            if (seconds > 0) {
                final Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LightAdapter.this) {
                            if (scanTimeout != this) {
                                return;
                            }
                            scanTimeout = null;
                            mode = MODE_IDLE;
                            scanParameters = null;
                        }
                        deliver(new LeScanEvent(LightAdapter.this, LeScanEvent.LE_SCAN_TIMEOUT, null));
                    }
                };
                scanTimeout = timeout;
                mainHandler.postDelayed(timeout, seconds * 1000L);
            }
        }
    }

    public void autoConnect(LeAutoConnectParameters params) {
        record(new Call("autoConnect", params));
        synchronized (this) {
            enterMode(MODE_AUTO_CONNECT_MESH);
        }
    }

    public void autoRefreshNotify(LeRefreshNotifyParameters params) {
        record(new Call("autoRefreshNotify", params));
    }

    /**
     * Connects to the device with this MAC, dropping any link the phone has. The device answers
     * with playStatus(STATUS_CONNECTED, ...); if it has not within timeoutSeconds, the connect
     * ends with STATUS_LOGOUT for that MAC. Returns false, and does nothing, for an empty MAC.
     */
    public boolean connect(final String mac, int timeoutSeconds) {
        record(new Call("connect", mac, timeoutSeconds));
        if (mac == null || mac.isEmpty()) {
            return false;
        }
        synchronized (this) {
            enterMode(MODE_IDLE);
            connectDevice = null;
            login = false;
            connectingMac = mac;
            if (timeoutSeconds > 0) {
                final Runnable timeout = new Runnable() {
                    @Override
                    public void run() {
                        synchronized (LightAdapter.this) {
                            if (connectTimeout != this) {
                                return;
                            }
                            connectTimeout = null;
                            connectingMac = null;
                        }
                        DeviceInfo device = new DeviceInfo();
                        device.macAddress = mac;
                        device.status = STATUS_LOGOUT;
                        deliver(new DeviceEvent(LightAdapter.this, DeviceEvent.STATUS_CHANGED, device));
                    }
                };
                connectTimeout = timeout;
                mainHandler.postDelayed(timeout, timeoutSeconds * 1000L);
            }
        }
        return true;
    }

    /**
     * Logs in on the connected device with 16-byte name and password; the device answers with
     * playStatus(STATUS_LOGIN or STATUS_LOGOUT, ...).
     */
    public void login(byte[] meshName, byte[] password) {
        record(new Call("login", meshName, password));
    }

    public void enableNotification() {
        record(new Call("enableNotification"));
    }

    /**
     * Asks the mesh to send its online-status notifications again.
     */
    public void updateNotification() {
        record(new Call("updateNotification"));
    }

    /**
     * Moves the listed device to the new mesh; the device answers with
     * playStatus(STATUS_UPDATE_MESH_COMPLETED or STATUS_UPDATE_MESH_FAILURE, null).
     */
    public void updateMesh(LeUpdateParameters params) {
        record(new Call("updateMesh", params));
        synchronized (this) {
            enterMode(MODE_UPDATE_MESH);
            updateParameters = params;
        }
    }

    public void startOta(byte[] firmware) {
        record(new Call("startOta", (Object) firmware));
        synchronized (this) {
            enterMode(MODE_OTA);
        }
    }

    /**
     * Sends a mesh command: address 0xFFFF is all devices, 0x8000 and up a group, 0 the connected
     * device.
     */
    public void sendCommand(byte opcode, int address, byte[] params) {
        byte[] copy = params == null ? new byte[0] : params.clone();
        record(new Call("sendCommand", new Object[]{opcode & 0xFF, address, copy}, opcode & 0xFF, address, copy));
    }

    /**
     * Leaves the current mode: a running scan or connect stops without an event.
     */
    private void enterMode(int newMode) {
        mode = newMode;
        scanParameters = null;
        if (scanTimeout != null) {
            mainHandler.removeCallbacks(scanTimeout);
            scanTimeout = null;
        }
        stopConnectTimeout();
    }

    // ---- device side ----

    /**
     * A device advertising nearby. While a scan runs and the device fits it (meshName equal to the
     * scan's meshName or outOfMeshName, macAddress equal to its scanMac if set), the app gets
     * LE_SCAN with it; a single-mode scan then ends with LE_SCAN_COMPLETED. Returns whether the
     * scan reported the device.
     */
    public boolean playDeviceFound(DeviceInfo device) {
        boolean completed;
        synchronized (this) {
            LeScanParameters params = scanParameters;
            if (mode != MODE_SCAN_MESH || params == null || !isScanMatch(params, device)) {
                return false;
            }
            completed = params.getBoolean("scanMode", false);
            if (completed) {
                enterMode(MODE_IDLE);
            }
        }
        deliver(new LeScanEvent(this, LeScanEvent.LE_SCAN, device));
        if (completed) {
            deliver(new LeScanEvent(this, LeScanEvent.LE_SCAN_COMPLETED, null));
        }
        return true;
    }

    private static boolean isScanMatch(LeScanParameters params, DeviceInfo device) {
        String meshName = params.getString("meshName");
        String outOfMeshName = params.getString("outOfMeshName");
        if (meshName != null && !meshName.equals(device.meshName)
                && (outOfMeshName == null || !outOfMeshName.equals(device.meshName))) {
            return false;
        }
        String scanMac = params.getString("scanMac");
        return scanMac == null || scanMac.equalsIgnoreCase(device.macAddress);
    }

    /**
     * A status change (a STATUS_* code) of device, which then carries that status to the app in
     * a DeviceEvent. A null device means: for STATUS_UPDATE_MESH_COMPLETED/FAILURE the device
     * being updated, for STATUS_CONNECTING/CONNECTED one with the MAC of the pending connect,
     * otherwise the connected device. State moves as follows: CONNECTED makes device the connected
     * one (not logged in), LOGIN makes it the connected and logged-in one, LOGOUT drops both,
     * UPDATE_MESH_COMPLETED leaves the updated device connected under its new mesh name, and the
     * end of an update or OTA returns to MODE_IDLE. For STATUS_OTA_PROGRESS use playOtaProgress.
     */
    public void playStatus(int status, DeviceInfo device) {
        DeviceInfo args;
        synchronized (this) {
            args = device != null ? device : defaultStatusDevice(status);
            if (args == null) {
                throw new IllegalStateException("no device for status " + status);
            }
            if (status == STATUS_OTA_PROGRESS && !(args instanceof OtaDeviceInfo)) {
                throw new IllegalArgumentException("OTA progress comes with an OtaDeviceInfo");
            }
            args.status = status;
            switch (status) {
                case STATUS_CONNECTED:
                    stopConnectTimeout();
                    connectDevice = args;
                    login = false;
                    break;
                case STATUS_LOGIN:
                    stopConnectTimeout();
                    connectDevice = args;
                    login = true;
                    break;
                case STATUS_LOGOUT:
                    stopConnectTimeout();
                    connectDevice = null;
                    login = false;
                    break;
                case STATUS_UPDATE_MESH_COMPLETED:
                    String newMeshName = updateParameters != null ? updateParameters.getString("newMeshName") : null;
                    if (newMeshName != null) {
                        args.meshName = newMeshName;
                    }
                    connectDevice = args;
                    endMode(MODE_UPDATE_MESH);
                    break;
                case STATUS_UPDATE_MESH_FAILURE:
                    endMode(MODE_UPDATE_MESH);
                    break;
                case STATUS_OTA_COMPLETED:
                case STATUS_OTA_FAILURE:
                    endMode(MODE_OTA);
                    break;
            }
        }
        deliver(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, args));
    }

    private DeviceInfo defaultStatusDevice(int status) {
        if (status == STATUS_UPDATE_MESH_COMPLETED || status == STATUS_UPDATE_MESH_FAILURE) {
            Object devices = updateParameters != null ? updateParameters.get("updateDeviceList") : null;
            if (devices instanceof DeviceInfo[] && ((DeviceInfo[]) devices).length > 0) {
                return ((DeviceInfo[]) devices)[0];
            }
            return null;
        }
        if ((status == STATUS_CONNECTING || status == STATUS_CONNECTED) && connectingMac != null) {
            DeviceInfo device = new DeviceInfo();
            device.macAddress = connectingMac;
            return device;
        }
        return connectDevice;
    }

    private void stopConnectTimeout() {
        connectingMac = null;
        if (connectTimeout != null) {
            mainHandler.removeCallbacks(connectTimeout);
            connectTimeout = null;
        }
    }

    private void endMode(int runningMode) {
        if (mode == runningMode) {
            enterMode(MODE_IDLE);
        }
    }

    /**
     * The firmware update of the connected device has reached progress percent: STATUS_OTA_PROGRESS
     * with an OtaDeviceInfo copied from the connected device.
     */
    public void playOtaProgress(int progress) {
        OtaDeviceInfo args = new OtaDeviceInfo();
        synchronized (this) {
            DeviceInfo device = connectDevice;
            if (device == null) {
                throw new IllegalStateException("no connected device");
            }
            args.macAddress = device.macAddress;
            args.meshAddress = device.meshAddress;
            args.meshName = device.meshName;
            args.productUUID = device.productUUID;
            args.firmwareRevision = device.firmwareRevision;
            args.scanRecord = device.scanRecord;
            args.status = STATUS_OTA_PROGRESS;
            args.progress = progress;
        }
        deliver(new DeviceEvent(this, DeviceEvent.STATUS_CHANGED, args));
    }

    /**
     * A notification from mesh address src with this opcode (0 to 255; NotificationEvent lists
     * the opcodes and their event types) and params, received through the connected device. It
     * reaches the app only while logged in and only for an opcode with an event type; returns
     * whether it did.
     */
    public boolean playNotification(int opcode, int src, byte[] params) {
        String type = NotificationEvent.getEventType(opcode);
        NotificationInfo info = new NotificationInfo();
        synchronized (this) {
            if (type == null || !login) {
                return false;
            }
            info.deviceInfo = connectDevice;
        }
        info.opcode = opcode & 0xFF;
        info.src = src;
        info.params = params == null ? new byte[0] : params.clone();
        deliver(new NotificationEvent(this, type, info));
        return true;
    }

    /**
     * No node of the mesh can be reached: the link and login are gone; the app gets
     * MeshEvent.OFFLINE.
     */
    public void playMeshOffline() {
        synchronized (this) {
            connectDevice = null;
            login = false;
        }
        deliver(new MeshEvent(this, MeshEvent.OFFLINE, null));
    }

    /**
     * The mesh link failed with this error code: MeshEvent.ERROR.
     */
    public void playMeshError(int errorCode) {
        deliver(new MeshEvent(this, MeshEvent.ERROR, errorCode));
    }

    private void deliver(final Event<String> event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                eventSink.performed(event);
            }
        });
    }
}
