package tw.com.alvovik.light;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.LightAdapter;
import com.telink.util.EventListener;

/**
 * The app's one light service: each call is handed on to the mesh SDK's LightAdapter. It is a
 * plain object, not an Android Service; TelinkLightApplication.doInit() makes it, and until then
 * Instance() is null.
 */
public class TelinkLightService {
    private static volatile TelinkLightService mThis;

    private final LightAdapter mAdapter;

    private TelinkLightService(EventListener<String> eventSink) {
        mAdapter = new LightAdapter(eventSink);
    }

    /**
     * Makes a fresh service, replacing any earlier one. The adapter's events go to eventSink on the
     * main thread.
     */
    static TelinkLightService start(EventListener<String> eventSink) {
        mThis = new TelinkLightService(eventSink);
        return mThis;
    }

    public static TelinkLightService Instance() {
        return mThis;
    }

    public LightAdapter getAdapter() {
        return mAdapter;
    }

    public boolean isLogin() {
        return mAdapter.isLogin();
    }

    public int getMode() {
        return mAdapter.getMode();
    }

    public DeviceInfo getConnectDevice() {
        return mAdapter.getConnectDevice();
    }

    public void idleMode(boolean disconnect) {
        mAdapter.idleMode(disconnect);
    }

    public void startScan(LeScanParameters params) {
        mAdapter.startScan(params);
    }

    public void autoConnect(LeAutoConnectParameters params) {
        mAdapter.autoConnect(params);
    }

    public void autoRefreshNotify(LeRefreshNotifyParameters params) {
        mAdapter.autoRefreshNotify(params);
    }

    public boolean connect(String mac, int timeoutSeconds) {
        return mAdapter.connect(mac, timeoutSeconds);
    }

    public void login(byte[] meshName, byte[] password) {
        mAdapter.login(meshName, password);
    }

    public void enableNotification() {
        mAdapter.enableNotification();
    }

    public void updateMesh(LeUpdateParameters params) {
        mAdapter.updateMesh(params);
    }

    public void startOta(byte[] firmware) {
        mAdapter.startOta(firmware);
    }

    public void sendCommandNoResponse(byte opcode, int address, byte[] params) {
        mAdapter.sendCommand(opcode, address, params);
    }
}
