/*
 * Connects to and logs into one light of the current mesh, chosen either by firmware bin file or
 * by MAC address. Results go to a static callback. The constructor subscribes to scan and status
 * events. start(bin) reports an already connected matching light, or else scans the mesh for 10
 * seconds. During that scan, onLeScan connects at once to a light already on the bin's version, or
 * remembers the first other matching light for the scan-end handler to auto-connect. start(mac)
 * reports an already connected target, or else auto-connects with a 30-second watchdog. Status
 * events then log in on connect and report on login. idleMode is switched on before scanning or
 * auto-connecting, and off at login, on failure, or when the watchdog fires.
 */
package tw.com.alvovik.light.activity;

import android.os.Handler;
import android.os.Looper;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LightAdapter;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;

public class ConnectToSpecificDevice implements EventListener<String> {
    private final String TAG=this.getClass().getSimpleName();
    private TelinkLightApplication mApplication;
    /**
     * Holds the first matching light whose firmware differs from the bin's version. It is
     * connected only if no direct connect started during the scan.
     */
    private DeviceInfo mCandidateDevice=null;
    private String mTargetMac;// connect to specific mac device only
    /**
     * True once a light already on the bin's version is being connected directly. The scan-end
     * handler then leaves the result to the status events.
     */
    private boolean isNewFwVerDeviceConneting=false;

    /**
     * Static, so setCallback on any instance replaces the callback for all of them, and finalize
     * of any instance clears it.
     */
    private static ConnectToSpecificDeviceCallback mCallback;
    private static BinFilesData.BinFileData mBinFileData;//bin file match the target

    /**
     * Set when a direct bin-mode connect begins and cleared only on STATUS_LOGOUT. While set,
     * later sightings of matching lights are not connected.
     */
    private volatile boolean isConnecting=false;


    public ConnectToSpecificDevice(){
        mApplication=TelinkLightApplication.getApp();
        BltcDebug.DbgLog(TAG,"add event listener");
        mApplication.addEventListener(LeScanEvent.LE_SCAN, this);
        mApplication.addEventListener(LeScanEvent.LE_SCAN_TIMEOUT, this);
        mApplication.addEventListener(LeScanEvent.LE_SCAN_COMPLETED, this);
        mApplication.addEventListener(DeviceEvent.STATUS_CHANGED, this);
    }

    public interface ConnectToSpecificDeviceCallback {
        void onConnected(DeviceInfo device);
        void onFailed();
    }

    public void setCallback(ConnectToSpecificDeviceCallback callback){
        mCallback=callback;
    }

    public void start(BinFilesData.BinFileData target){
        BltcDebug.DbgLog(TAG,"start, target binFileData="+target.name);

        mBinFileData=target;
        // Clearing the MAC selects bin mode for the login check.
        mTargetMac=null;


        DeviceInfo connectedDevice=TelinkLightApplication.getApp().getConnectDevice();
        if(null!=connectedDevice){
            BltcLight queryDevice=BltcLights.getInstance().getByMacAddress(connectedDevice.macAddress);
            if(null!=queryDevice&&mBinFileData.isMatch(queryDevice)){
                BltcDebug.DbgLog(TAG,"start(), connected device "+(null==queryDevice.macAddress?"null":queryDevice.macAddress)+" is match bin file");
                // When no callback is set, the method falls through and scans even though the
                // connected light matches.
                if(null!=mCallback){
                    mCallback.onConnected(connectedDevice);
                    return;
                }
            }
        }
        startScan();
    }

    public void start(String macAddress){
        BltcDebug.DbgLog(TAG,"start, target mac="+macAddress);
        mTargetMac=macAddress;

        DeviceInfo connectedDevice=TelinkLightApplication.getApp().getConnectDevice();
        if (null!=connectedDevice&&connectedDevice.macAddress.equals(mTargetMac )){
            BltcDebug.DbgLog(TAG,"start(), connect device is match target mac "+mTargetMac);
            if(null!=mCallback){
                mCallback.onConnected(connectedDevice);
                return;
            }
        }
        // Auto-connect is started in addition to the watchdog below.
        autoConnectToMacAddress(macAddress);

        // On the main looper: onFailed may build a dialog (OtaSelectBinActivity's retry), which
        // needs a looper that stays alive.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TelinkLightService.Instance().idleMode(false);

                DeviceInfo connectedDevice=TelinkLightApplication.getApp().getConnectDevice();
                if(null!=connectedDevice&&connectedDevice.macAddress.equals(mTargetMac)){
                    //connected ok
                }else{// failed
                    BltcDebug.DbgLog(TAG,"autoConnect to "+mTargetMac+" time-out");
                    if (null!=mCallback){
                        mCallback.onFailed();
                    }
                }


                // This affects only messages posted through this handler object, which is local to
                // this call.
                handler.removeCallbacksAndMessages(null);
            }
        },30000);
    }

    private void startScan() {
        BltcDebug.DbgLog(TAG,"startScan()");
        // Idle mode is set before scanning and is turned back off at login, on scan failure or by
        // the MAC watchdog.
        TelinkLightService.Instance().idleMode(true);
        // Reset for each new scan.
        isNewFwVerDeviceConneting=false;

        TelinkLightApplication app= mApplication;
        if(app.isEmptyMesh()){
            BltcDebug.DbgLog(TAG, "Empty Mesh");
            TelinkLightService.Instance().idleMode(false);
            if(null!=mCallback){
                mCallback.onFailed();
            }
            return;
        }
        Mesh mesh = mApplication.getMesh();
        LeScanParameters params = LeScanParameters.create();
        params.setMeshName(mesh.name);
        // Both LE_SCAN_TIMEOUT and LE_SCAN_COMPLETED end up in onLeScanTimeout.
        params.setTimeoutSeconds(10);
        params.setScanMode(false);
        TelinkLightService.Instance().startScan(params);
        BltcDebug.DbgLog(TAG,"set scan meshName="+mesh.name);
    }

    @Override
    public void performed(Event<String> event) {
        BltcDebug.DbgLog(TAG,"performed, this.toString="+this.toString());
        // Maps the event type string to a case number and then dispatches. Unknown types fall to
        // the default log.
        int eventCase=-1;
        switch ((String) event.getType()){
            case LeScanEvent.LE_SCAN:
                eventCase= 0;
                break;
            case LeScanEvent.LE_SCAN_TIMEOUT:
                eventCase=1;
                break;
            case LeScanEvent.LE_SCAN_COMPLETED:
                eventCase=2;
                break;
            case DeviceEvent.STATUS_CHANGED:
                eventCase=3;
                break;
        }

        switch (eventCase){
            case 0:
                onLeScan((LeScanEvent) event);
                break;
            case 1:
                onLeScanTimeout((LeScanEvent) event);
                break;
            case 2:
                onLeScanTimeout((LeScanEvent) event);
                break;
            case 3:
                onDeviceStatusChanged((DeviceEvent) event);
                break;
            default:
                BltcDebug.DbgLog(TAG,"unhandle event, "+event.getType());
                break;
        }
    }


    private void onLeScan(LeScanEvent event){
        DeviceInfo deviceInfo=event.getArgs();
        BltcDebug.DbgLog(TAG, "onLeScan, mac="+deviceInfo.macAddress+",deviceInfo.productUUID="+deviceInfo.productUUID);

        BltcLights lights=BltcLights.getInstance();
        BltcLight device=lights.getByMacAddress(deviceInfo.macAddress);
        if(null==device){
            BltcDebug.DbgLog(TAG, deviceInfo.macAddress+", is not exist in lights");
            return;
        }

        // Bin mode applies whenever mBinFileData is set, even after start(mac).
        if(null!=mBinFileData){
            if(mBinFileData.isMatch(device)){
                BltcDebug.DbgLog(TAG, "onLeScan,match bin file");
                // For example, with bin ver "1.2", a light reporting "1.2" is connected at once
                // and the candidate is cleared. A light reporting "1.1" becomes the candidate, but
                // only if no candidate is held yet.
                if(device.fwVer.equals(mBinFileData.ver)){
                    if(!isConnecting) {
                        isConnecting=true;
                        isNewFwVerDeviceConneting=true;
                        TelinkLightService.Instance().connect(deviceInfo.macAddress, 10);
                        mCandidateDevice=null;
                        BltcDebug.DbgLog(TAG, "onLeScan, found new FwVer device, mac=" + device.macAddress + ",fwVer=" + device.fwVer);
                    }else {
                        BltcDebug.DbgLog(TAG, "onLeScan, isConnecting, pass");
                    }
                }else {
                    if(null==mCandidateDevice){
                        mCandidateDevice=deviceInfo;
                        BltcDebug.DbgLog(TAG, "onLeScan, update candidate device");
                    }
                }
            }else{
                BltcDebug.DbgLog(TAG, "onLeScan, not match bin file");
            }
        }else {
            // In MAC mode, the target is connected on every sighting; isConnecting is not
            // consulted.
            if(mTargetMac!=null&&deviceInfo.macAddress.equals(mTargetMac)){
                TelinkLightService.Instance().connect(deviceInfo.macAddress, 10);
                BltcDebug.DbgLog(TAG, "onLeScan, found match mac address device, "+deviceInfo.macAddress);
            }
        }
    }


    private void onLeScanTimeout(LeScanEvent event){
        BltcDebug.DbgLog(TAG,"onLeScanTimeout ");
        // A direct connect is already under way, so neither a candidate connect nor onFailed
        // happens here.
        if(isNewFwVerDeviceConneting){
            BltcDebug.DbgLog(TAG,"new FW Ver device connecting");
            return;
        }

        if(mCandidateDevice!=null){
            // autoConnectToMacAddress sets idle mode again; the login handler turns it off.
            autoConnectToMacAddress(mCandidateDevice.macAddress);
            BltcDebug.DbgLog(TAG,"connect to mCandidateDevice, mac="+ mCandidateDevice.macAddress);
        }else{
            BltcDebug.DbgLog(TAG,"No candidate device");
            TelinkLightService.Instance().idleMode(false);
            if(null!=mCallback){
                mCallback.onFailed();
            }
        }

    }


    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        switch (deviceInfo.status) {
            // Connecting is followed by login with the current mesh name and password, each
            // converted to a 16-byte array.
            case LightAdapter.STATUS_CONNECTED:
                BltcDebug.DbgLog(TAG,"STATUS_CONNECTED, mac="+deviceInfo.macAddress);
                Mesh mesh = TelinkLightApplication.getApp().getMesh();
                TelinkLightService.Instance().login(Strings.stringToBytes(mesh.name, 16), Strings.stringToBytes(mesh.password, 16));
                break;
            case LightAdapter.STATUS_LOGIN:
                BltcDebug.DbgLog(TAG,"STATUS_LOGIN, mac="+deviceInfo.macAddress);
                // Idle mode ends at any login, matched or not.
                TelinkLightService.Instance().idleMode(false);
                if(null!=mCallback){
                    BltcLight light=BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);
                    if(null!=light){
                        // A known light that matches neither the bin file nor the target MAC
                        // produces no callback at all. Only a light missing from BltcLights
                        // produces onFailed.
                        if(null==mTargetMac){
                            if(null!= mBinFileData &&mBinFileData.isMatch(light)){
                                mCallback.onConnected(deviceInfo);
                                return;
                            }
                        }
                        // In MAC mode, only a logged-in light whose MAC equals mTargetMac is
                        // reported as connected.
                        if(null!=mTargetMac&&mTargetMac.equals(deviceInfo.macAddress)){
                            mCallback.onConnected(deviceInfo);
                        }
                    }else{
                        mCallback.onFailed();
                    }
                }
                break;
            case LightAdapter.STATUS_LOGOUT:
                // Clearing the flag lets a later scan start a direct connect again.
                isConnecting=false;
                BltcDebug.DbgLog(TAG,"STATUS_LOGOUT, mac="+deviceInfo.macAddress);
                break;
            default:
                BltcDebug.DbgLog(TAG,"unhandle status="+deviceInfo.status+",mac="+deviceInfo.macAddress);
                break;
        }
    }

    /**
     * Listeners are removed only when the object is collected. Until then, it keeps reacting to
     * scan and status events.
     */
    @Override
    protected void finalize() throws Throwable {
        BltcDebug.DbgLog(TAG,"finalize, remove listener");
        mApplication.removeEventListener(this);
        mCallback = null;
        super.finalize();
    }

    /**
     * The connection is restricted to this single MAC within the current mesh, with notifications
     * enabled once connected.
     */
    private void autoConnectToMacAddress(String macAddress) {
        BltcDebug.DbgLog(TAG, "autoConnectToMacAddress, macAddress="+macAddress);
        TelinkLightService.Instance().idleMode(true);

        LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        connectParams.setMeshName(mesh.name);
        connectParams.setPassword(mesh.password);
        connectParams.autoEnableNotification(true);
        connectParams.setConnectMac(macAddress);
        TelinkLightService.Instance().autoConnect(connectParams);
    }



}
