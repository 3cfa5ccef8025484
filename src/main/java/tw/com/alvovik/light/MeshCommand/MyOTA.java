/*
 * Runs a firmware update of mesh lights from a binary in the app assets. It either uploads
 * directly to the connected light (direct OTA) or starts mesh OTA, where a connected light already
 * on the file version sends it on to the others. The integer field mode is the state machine.
 * Telink events reach performed() and go to the scan, device-status and notification handlers,
 * which change mode and send commands. Two Handler-posted tasks poll: one asks the light for its
 * OTA state with retries, the other gathers firmware versions from onlineLights. A caller
 * constructs it, may call setDirectOTATarget, then calls startOta(); results go to Callback until
 * doFinish leaves MODE_COMPLETE and unregisters the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.telink.bluetooth.TelinkLog;
import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OtaDeviceInfo;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;
import com.telink.util.Strings;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.model.OtaDevice;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Registered as a listener for five Telink event types in the constructor; performed() is the
 * single entry point for every asynchronous result, so all state changes after startOta() happen
 * inside event callbacks or Handler tasks.
 */
public class MyOTA implements EventListener<String> {

    private final String TAG = this.getClass().getSimpleName();
    private final String stringNoDeviceNeedOta = "No device need OTA!";
    /**
     * Delay in milliseconds before getVersionTask checks the replies. While a version collection
     * is running, each version reply pushes the check back by this amount again, so the task fires
     * 1500 ms after the last reply.
     */
    public static final int GET_VERSION_TIME_OUT = 1500;

    private static final int MSG_OTA_PROGRESS = 11;
    private static final int MSG_MESH_OTA_PROGRESS = 12;
    private static final int MSG_LOG = 13;

    /**
     * Mode values are distinct powers of two but are only ever compared with == and !=, so mode
     * holds exactly one of them at a time and they are never combined as flags.
     */
    private static final int MODE_IDLE = 1;
    private static final int MODE_OTA = 2;
    private static final int MODE_MESH_OTA = 4;
    private static final int MODE_CONTINUE_MESH_OTA = 8;
    private static final int MODE_COMPLETE = 16;
    private static final int MODE_DIRECT_OTA_COMPLETE = 256;

    /**
     * Set to MODE_IDLE by startOta() and to MODE_COMPLETE by doFinish() and stopOTA(). Once it is
     * MODE_COMPLETE, the connected, login and logout events are ignored.
     */
    private int mode = MODE_IDLE;

    /**
     * Counts STATUS_OTA_COMPLETED events. When it reaches onlineLights.size(), the whole update is
     * treated as done.
     */
    private int successCount = 0;
    private Mesh mesh;

    private int continueType;
    /**
     * Passing this value as continueType to the constructor resumes a mesh OTA begun earlier
     * instead of waiting for startOta().
     */
    public static final int CONTINUE_BY_PREVIOUS = 0x22;
    private Context mContext;
    private String mPath;
    /**
     * Whole firmware binary read by parseFile(). It is null when reading fails or when the object
     * was only built to continue a mesh OTA, and startOTA() passes it unchanged to the service.
     */
    private byte[] mFirmwareData;
    /**
     * Four-character version taken from the binary, or from the bin file data when continuing.
     * Every decision compares it with a light's fwVer by exact string equality through
     * compareVersion.
     */
    private String mFileVersion;
    private Callback mCallback;
    /**
     * Created with no explicit Looper, so it binds to the constructing thread's Looper, and both
     * polling tasks run on that thread.
     */
    private Handler delayHandler = new Handler();
    private SimpleDateFormat mTimeFormat;
    private BinFilesData.BinFileData mBinFileData;
    private BltcLights bltcLights = BltcLights.getInstance();
    /**
     * Lights that match the bin file and were not OFFLINE at construction. Continue mode can add
     * lights as their version replies arrive, and setDirectOTATarget replaces the list with a
     * single light.
     */
    private List<BltcLight> onlineLights;
    /**
     * When true, only the light whose MAC is mDirectOtaMacAddr is updated, version queries go to
     * address 0x0000 instead of 0xFFFF, and a completed upload waits for that light to reconnect
     * rather than finishing.
     */
    private boolean mIsDirectOTAOnly = false;
    private String mDirectOtaMacAddr = null;

    private int otaStateTimeoutCnt = 0;
    /**
     * Number of OTA state queries sent before deviceOtaStateTimeoutTask gives up and moves on as
     * if the light were idle.
     */
    private int OTA_STATE_TIMEOUT_CNT_MAX = 3;
    /**
     * Polls the OTA state. sendGetDeviceOtaStateCommand posts it with no delay; a reply whose
     * first byte is 5 removes it in onNotificationEvent, so it only keeps running while no answer
     * arrives.
     */
    private Runnable deviceOtaStateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask");
            // Sends opcode 0xC7 with parameter 5 to address 0 and re-posts itself after 3000 ms.
            // With a maximum of 3, up to three queries go out: one immediately, then at 3 s and 6
            // s; the give-up branch runs at 9 s.
            if (otaStateTimeoutCnt < OTA_STATE_TIMEOUT_CNT_MAX) {
                byte opcode = (byte) 0xC7;
                byte[] params = {5};
                TelinkLightService.Instance().sendCommandNoResponse(opcode, 0, params);
                BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask, getDeviceOtaState");
                otaStateTimeoutCnt++;
                delayHandler.postDelayed(this, 3000);
            } else {
                BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,  getDeviceOtaState fail");
                delayHandler.removeCallbacks(this);

                // After three unanswered queries, the mode decides the next step, just as an
                // idle-state reply would. MODE_OTA starts the direct upload, MODE_MESH_OTA starts
                // mesh OTA, and the two remaining modes collect versions; any other mode does
                // nothing.
                if (mode == MODE_OTA) {
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,startOTA");
                    startOTA();
                } else if (mode == MODE_MESH_OTA) {
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,MODE_MESH_OTA,sendStartMeshOTACommand");
                    sendStartMeshOTACommand();
                } else if (mode == MODE_CONTINUE_MESH_OTA) {
                    sendGetVersionCommand();
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,sendGetVersionCommand();");
                } else if (mode == MODE_DIRECT_OTA_COMPLETE) {
                    sendGetVersionCommand();
                    BltcDebug.DbgLog(TAG, "deviceOtaStateTimeoutTask,MODE_DIRECT_OTA_COMPLETE,sendGetVersionCommand();");
                }
            }
        }
    };

    /**
     * Mesh addresses that replied with a version since the last sendGetVersionCommand cleared the
     * list. onNotificationEvent only adds addresses that match the bin file, and it never adds
     * duplicates.
     */
    private List<Integer> versionDevices = new ArrayList<>();
    private int retryCount = 0;
    /**
     * While true, every version reply reschedules getVersionTask. It is cleared once all lights
     * have replied or retryCount reaches RETRY_COUNT_MAX.
     */
    private boolean isGetVersionRunning = false;
    private final int RETRY_COUNT_MAX = 3;
    /**
     * Runs after the version replies settle. If every online light has answered, it acts according
     * to the mode; otherwise it asks the missing lights again, up to RETRY_COUNT_MAX times in
     * total.
     */
    private Runnable getVersionTask = new Runnable() {
        @Override
        public void run() {
            int cmdInterval = 1500;
            BltcDebug.DbgLog(TAG, "getVersionTask,versionDevices.size=" + versionDevices.size() + ",onlineLights.size=" + onlineLights.size() + ",mMode=" + getModeName(mode) +",retryCount="+retryCount);

            // Compares counts, not addresses. A reply from a matching light that is not in
            // onlineLights still counts toward the total.
            if (versionDevices.size() >= onlineLights.size()){
                retryCount = 0;
                isGetVersionRunning = false;
                delayHandler.removeCallbacks(getVersionTask);
                // MODE_IDLE here means the versions were gathered right after login with firmware
                // loaded; start() now has fresh fwVer values to decide between direct and mesh
                // OTA.
                if (mode == MODE_IDLE) {
                    BltcDebug.DbgLog(TAG, "getVersionTask,MODE_IDLE,start()");
                    start();
                } else if (mode == MODE_CONTINUE_MESH_OTA || mode == MODE_MESH_OTA) {
                    if (hasLow()) {
                        BltcDebug.DbgLog(TAG, "getVersionTask,mMode is " + getModeName(mode) + ",sendStartMeshOTACommand()");
                        sendStartMeshOTACommand();
                    } else {
                        BltcDebug.DbgLog(TAG, "getVersionTask,No device need OTA,doFinish()");
                        actionOfNoDeviceNeedOta();
                        doFinish();
                    }
                } else if (mode == MODE_COMPLETE) {
                    BltcDebug.DbgLog(TAG, " getVersionTask, MODE_COMPLETE, report FW Ver, onlineLights.size()="+onlineLights.size()+",versionDevices.size()="+versionDevices.size());
                    reportOnlineLightsFwVer();
                    doFinish();
                } else if(mIsDirectOTAOnly){
                    if (mode == MODE_OTA){
                        if(isDriectOtaTargetVersionLow()){
                            BltcDebug.DbgLog(TAG, "getVersionTask, DirectOTAOnly, mMode is " + getModeName(mode) + ",sendStartMeshOTACommand()");
                            sendStartMeshOTACommand();
                        }else{
                            BltcDebug.DbgLog(TAG, "getVersionTask, DirectOTAOnly, No device need OTA,doFinish()");
                            actionOfNoDeviceNeedOta();
                            doFinish();
                        }
                    }else if (mode == MODE_DIRECT_OTA_COMPLETE){
                        if (mCallback != null) {
                            mCallback.onError("Can't get FW version");
                        }
                        BltcDebug.DbgLog(TAG, "getVersionTask, DirectOTAOnly, can't get FW version");
                        doFinish();
                    }
                }
            } else {
                // Example with three online lights and two replies: retryCount goes 0→1, getFwVer
                // goes to the missing light, and the task re-runs 1500 ms later. If the third
                // light never answers, the third run brings retryCount to 3 and switches to the
                // OTA state query.
                retryCount++;

                if (retryCount >= RETRY_COUNT_MAX){
                    isGetVersionRunning = false;
                }

                // Only lights whose address is not yet in versionDevices are asked again, so
                // lights that already answered are not queried twice.
                if ( retryCount < RETRY_COUNT_MAX && versionDevices.size() < onlineLights.size() ){
                    BltcDebug.DbgLog(TAG, "getVersionTask, get version again, retryCount="+retryCount+",versionDevices.size="+versionDevices.size()+",onlineLights.size()="+onlineLights.size()+",BltcLights.size="+BltcLights.getInstance().size());
                    for (int i = 0; i < onlineLights.size(); i++) {
                        int meshAddress = onlineLights.get(i).meshAddress;
                        if (!isExistInVersionDevices(meshAddress)){
                            BltcMeshCommand.getInstance().getFwVer(meshAddress);
                        }
                    }
                    delayHandler.postDelayed(getVersionTask, cmdInterval);
                }else{
                    BltcDebug.DbgLog(TAG, "getVersionTask,sendGetDeviceOtaStateCommand, retryCount="+retryCount);
                    sendGetDeviceOtaStateCommand();
                }

                // In MODE_COMPLETE, a light that never answered does not block the end. The
                // versions known so far are reported and the run finishes, in addition to the
                // state query just sent.
                if (retryCount >= RETRY_COUNT_MAX && mode == MODE_COMPLETE && mCallback != null){
                    reportOnlineLightsFwVer();
                    doFinish();
                }
            }
        }
    };

    /**
     * Receives all results. Progress values are percentages, onOTAComplete carries a message text,
     * updateDeviceVersion passes one light's address and version string, and onScanTimeout hands
     * over quit and retry actions for the user to choose.
     */
    public interface Callback {
        public void onError(String error);

        public void onOTAComplete(String error);

        public void OTAProgress(int progress);

        public void MeshOTAProgress(int progress);

        public void doFinish();

        public void parseFileError();

        public void updateFileVersion(String version);

        public void updateDeviceVersion(int meshAddress, String version);

        public void onScanTimeout(Runnable quit, Runnable retry);

        public void meshError();
    }


    /**
     * Checks the mesh, registers for events and builds onlineLights. If the mesh or its name or
     * password is missing, it reports meshError and returns before registering listeners or
     * building the list.
     */
    public MyOTA(Context context, Callback callback, BinFilesData.BinFileData binFileData, int continueType) {
        mContext = context;
        mCallback = callback;
        mBinFileData = binFileData;

        BltcDebug.DbgLog(TAG, "onCreated, default mMode is " + getModeName(MODE_IDLE) + ",binFile=" + binFileData.name + ",continueType=" + continueType);

        mesh = TelinkLightApplication.getApp().getMesh();
        if (mesh == null || TextUtils.isEmpty(mesh.name) || TextUtils.isEmpty(mesh.password)) {
            if (mCallback != null) {
                mCallback.meshError();
            }
            return;
        }

        addEventListener();

        // A light is kept only if the bin file data matches it and it is not OFFLINE at this
        // moment. Lights that come online later are not added, except in continue mode.
        onlineLights = new ArrayList<>();
        for(int i=0; i<bltcLights.size(); i++){
            BltcLight light = bltcLights.get(i);
            BltcDebug.DbgLog(TAG, light.name+""+light.otaCode);
            boolean isMatch = mBinFileData.isMatch(light);
            if (isMatch){
                if (light.status != ConnectionStatus.OFFLINE){
                    onlineLights.add(light);
                }
            }
        }
        BltcDebug.DbgLog(TAG, "onCreated,get onlineLights, size=" + onlineLights.size());

        // Resuming takes the version from the bin file data without parsing the file, so
        // mFirmwareData stays null. Flow starts at the OTA state query, whose reply leads to
        // version collection in MODE_CONTINUE_MESH_OTA.
        if (continueType == CONTINUE_BY_PREVIOUS) {
            mode = MODE_CONTINUE_MESH_OTA;
            mFileVersion = mBinFileData.ver;
            sendGetDeviceOtaStateCommand();
            BltcDebug.DbgLog(TAG, " CONTINUE_BY_PREVIOUS, mMode=" + getModeName(mode) + ",mFileVersion=" + mFileVersion);
            if (mCallback != null) {
                mCallback.MeshOTAProgress(0);
            }
        }
    }

    private void addEventListener() {
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
    }

    @Override
    protected void finalize() throws Throwable {
        TelinkLog.i("");
        TelinkLightApplication.getApp().removeEventListener(this);
        super.finalize();
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Chooses between mesh OTA and direct OTA. Example: the connected light A is already on the
     * file version and light B is not; needUpdate and hasHigh are both true, so mesh OTA starts
     * with A as source. If A is the outdated one, hasHigh stays false and A gets a direct upload
     * first.
     */
    private void start() {
        BltcDebug.DbgLog(TAG, "start()");
        boolean needUpdate = false;
        boolean hasHigh = false;
        int meshAddress;

        for (BltcLight onlineLight : onlineLights) {

            // A light with an empty or null version counts as needing an update, and so does any
            // light whose version string differs from the file version.
            if (onlineLight.fwVer != null && !onlineLight.fwVer.equals("")){
                if (compareVersion(onlineLight.fwVer, mFileVersion) != 0) {
                    int compare = compareVersion(onlineLight.fwVer, mFileVersion);
                    if (compare == 1) {
                        needUpdate = true;
                    }
                }
            } else {
                needUpdate = true;
            }
        }

        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
        BltcLight connectLight = connectDevice != null ? BltcLights.getInstance().getByMeshAddress(connectDevice.meshAddress) : null;
        // compareVersion returns -1 for a null version, so a connected light with no known version
        // is never taken as the mesh OTA source.
        if (connectDevice != null && compareVersion(connectLight != null ? connectLight.fwVer : null, mFileVersion) == 0) {
            BltcDebug.DbgLog(TAG, "start(),hasHigh=true, connectDevice=" + (connectDevice.macAddress == null ? "null" : connectDevice.macAddress));
            hasHigh = true;
        }

        if (needUpdate) {
            if (hasHigh) {
                startMeshOTA();
            } else {
                mode = MODE_OTA;
                BltcDebug.DbgLog(TAG, "start(),mMode change to MODE_OTA");
                // getConnectDevice() may return null here; the resulting exception is caught and
                // address 0 is used, which only finds a light if one has mesh address 0.
                try {
                    meshAddress = TelinkLightApplication.getApp().getConnectDevice().meshAddress;
                } catch (Exception e) {
                    meshAddress = 0;
                    BltcDebug.DbgLog(TAG, "start()," + e.toString());
                }

                BltcLight onlineLight = getOnlineLightByMeshAddress(meshAddress);

                // The connected light is outdated, so it is the direct OTA target. The state
                // query's idle reply calls startOTA(); otherwise a scan looks for an outdated
                // light, because onLeScan in MODE_OTA connects only to such a light.
                if (onlineLight != null && compareVersion(onlineLight.fwVer, mFileVersion) == 1) {
                    BltcDebug.DbgLog(TAG, "start(),connect device, version:" + onlineLight.fwVer + " not equal mFileVersion:" + mFileVersion + ",sendGetDeviceOtaStateCommand()");
                    sendGetDeviceOtaStateCommand();
                } else {
                    if (onlineLight == null) {
                        BltcDebug.DbgLog(TAG, "start(),connect device is null, startScan()");
                        startScan();
                    } else {
                        BltcDebug.DbgLog(TAG, "start(),connect device, version:" + onlineLight.fwVer + " equal mFileVersion:" + mFileVersion + "startScan()");
                        startScan();
                    }
                }
            }
        } else {
            BltcDebug.DbgLog(TAG, "start(), no device need ota");
            actionOfNoDeviceNeedOta();
        }
    }

    /**
     * Mesh OTA needs the connected light to already run the file version, as it is the source. If
     * it does not, a scan follows, and onLeScan in mesh mode connects to a light whose version
     * equals mFileVersion.
     */
    private void startMeshOTA() {
        BltcDebug.DbgLog(TAG, "startMeshOTA,mMode change to MODE_MESH_OTA");
        mode = MODE_MESH_OTA;
        boolean hasHigh = false;

        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();

        if (connectDevice != null){
            for (BltcLight onlineLight : onlineLights) {
                if (onlineLight.meshAddress == connectDevice.meshAddress && onlineLight.fwVer != null && onlineLight.fwVer.equals(mFileVersion)) {
                    hasHigh = true;
                    break;
                }
            }
        }

        if (hasHigh){
            BltcDebug.DbgLog(TAG, "startMeshOTA()");
            sendGetDeviceOtaStateCommand();
        } else {
            startScan();
        }
    }

    /**
     * Records the connected light's MAC and the mesh credentials as the mesh's otaDevice and saves
     * them via MiscSetting before sending opcode 0xC6 with no parameters. onLeScan later
     * reconnects to the light whose MAC matches otaDevice.mac while the mesh reports OTA as
     * processing.
     */
    private void sendStartMeshOTACommand() {

        mesh.otaDevice = new OtaDevice();

        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();

        if (connectDevice != null && connectDevice.macAddress != null){
            mesh.otaDevice.mac = connectDevice.macAddress;
        }

        if (mesh.name != null){
            mesh.otaDevice.meshName = mesh.name;
        }

        if (mesh.password != null){
            mesh.otaDevice.meshPwd = mesh.password;
        }

        MiscSetting.saveOtaDevice(mesh.otaDevice);

        // Only for logging; getConnectDevice() may return null, and the exception is caught so the
        // command below is still sent.
        try{
            BltcDebug.DbgLog(TAG, "sendStartMeshOTACommand,otaDevice.mac=" + mesh.otaDevice.mac + ",connect device is "+ TelinkLightApplication.getApp().getConnectDevice().macAddress +",fw version="+TelinkLightApplication.getApp().getConnectDevice().firmwareRevision);
        }catch (Exception e){
            Log.d(TAG, "sendStartMeshOTACommand,"+ e.toString());
        }

        byte opcode = (byte) 0xC6;
        byte[] params = {};
        TelinkLightService.Instance().sendCommandNoResponse(opcode, 0, params);
    }

    /**
     * Sends the same opcode 0xC6 with parameters 0xFE 0xFF to address 0xFFFF. stopOTA() sends it
     * only in the mesh modes, back() in any active mode, and the scan timeout's quit action always
     * sends it.
     */
    private void sendStopMeshOTACommand() {
        BltcDebug.DbgLog(TAG, "sendStopMeshOTACommand");
        byte opcode = (byte) 0xC6;
        int address = 0xFFFF;
        byte[] params = {(byte) 0xfe, (byte) 0xff};
        TelinkLightService.Instance().sendCommandNoResponse(opcode, address, params);
    }

    /**
     * Resets the retry counter and posts the query task at once, so each call starts a fresh round
     * of up to three attempts.
     */
    private void sendGetDeviceOtaStateCommand() {
        BltcDebug.DbgLog(TAG, "sendGetDeviceOtaStateCommand");

        otaStateTimeoutCnt = 0;
        delayHandler.post(deviceOtaStateTimeoutTask);

    }

    /**
     * Clears versionDevices so that only replies to this query count, then broadcasts opcode 0xC7
     * with parameter 0. The mesh progress-100 path calls this before setting MODE_COMPLETE, so
     * getVersionTask is still scheduled there.
     */
    private void sendGetVersionCommand() {
        BltcDebug.DbgLog(TAG, "sendGetVersionCommand");

        versionDevices.clear();
        byte opcode = (byte) 0xC7;
        int address = mIsDirectOTAOnly ? 0x0000 : 0xFFFF;
        byte[] params = {0};
        TelinkLightService.Instance().sendCommandNoResponse(opcode, address, params);
        if (this.mode != MODE_COMPLETE){
            delayHandler.postDelayed(getVersionTask, GET_VERSION_TIME_OUT);
        }
        isGetVersionRunning = true;
    }

    /**
     * Sends the current fwVer of each online light, which may be null if that light never
     * answered, to updateDeviceVersion.
     */
    private void reportOnlineLightsFwVer(){
        if (mCallback != null) {
            for (int i = 0; i < onlineLights.size(); i++) {
                BltcLight light = onlineLights.get(i);
                if (light != null) {
                    mCallback.updateDeviceVersion(light.meshAddress, light.fwVer);
                }
            }
        }
    }

    private boolean isExistInVersionDevices(int meschAddress){
        for (int i=0; i<versionDevices.size(); i++){
            int addr = versionDevices.get(i);
            if (addr == meschAddress){
                return true;
            }
        }
        return false;
    }

    /**
     * Reports completion with the fixed message and sets both progress bars to 100, then reports
     * versions. In direct-only mode it reports only the target's entry among the lights that
     * replied; otherwise every online light. The mode becomes MODE_IDLE, though the getVersionTask
     * callers then call doFinish.
     */
    private void actionOfNoDeviceNeedOta(){
        if (mCallback != null) {
            mCallback.onOTAComplete(stringNoDeviceNeedOta);
            mCallback.OTAProgress(100);
            mCallback.MeshOTAProgress(100);

            if (mIsDirectOTAOnly){
                Iterator<Integer> iter = versionDevices.iterator();
                while (iter.hasNext()) {
                    int meshAddress = iter.next();
                    for (BltcLight light : onlineLights) {
                        if (light.meshAddress == meshAddress && light.macAddress.equals(mDirectOtaMacAddr)) {
                            mCallback.updateDeviceVersion(meshAddress, light.fwVer);
                            break;
                        }
                    }
                }
            }else{
                for (BltcLight light : onlineLights) {
                    mCallback.updateDeviceVersion(light.meshAddress, light.fwVer);
                }
            }
        }

        mode = MODE_IDLE;
        BltcDebug.DbgLog(TAG, ",start(),mMode change to MODE_IDLE");
    }

    /**
     * True only if the target light's version is known and differs from the file version. A null
     * version gives -1 from compareVersion and therefore false, and a target missing from
     * onlineLights also gives false.
     */
    private boolean isDriectOtaTargetVersionLow(){
        for (BltcLight onlineLight : onlineLights) {
            if (onlineLight.macAddress.equals(mDirectOtaMacAddr)) {
                return compareVersion(onlineLight.fwVer, mFileVersion) == 1;
            }
        }

        return false;
    }

    /**
     * Unlike isDriectOtaTargetVersionLow, a missing or empty version counts as needing an update.
     * Example: versions {file version, null} give true.
     */
    private boolean hasLow() {
        boolean needUpdate = false;
        for (BltcLight onlineLight : onlineLights) {
            if (onlineLight.fwVer==null || onlineLight.fwVer.equals("") || compareVersion(onlineLight.fwVer, mFileVersion) == 1) {
                needUpdate = true;
            }
        }
        return needUpdate;
    }

    /**
     * Puts the service into idle mode first, then scans for the mesh name with a 15-second limit.
     * Results arrive as EVENT_LE_SCAN, EVENT_LE_SCAN_COMPLETED or EVENT_LE_SCAN_TIMEOUT through
     * performed().
     */
    private void startScan() {
        BltcDebug.DbgLog(TAG, "startScan");
        TelinkLightService.Instance().idleMode(true);
        LeScanParameters params = Parameters.createScanParameters();
        params.setMeshName(mesh.name);
        params.setTimeoutSeconds(15);
        TelinkLightService.Instance().startScan(params);
    }

    /**
     * Uploads mFirmwareData to the connected light. Progress arrives as status 52 events, and the
     * end as status 50 or 51. Without a connection it scans instead, and the MODE_OTA scan handler
     * reconnects to an outdated light.
     */
    private void startOTA() {
        BltcDebug.DbgLog(TAG, "startOTA,mMode change to MODE_OTA");
        mode = MODE_OTA;
        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
        if (connectDevice != null) {
            TelinkLightService.Instance().startOta(mFirmwareData);
            BltcDebug.DbgLog(TAG, "startOTA,connectDevice is " + TelinkLightApplication.getApp().getConnectDevice().macAddress);
        } else {
            startScan();
        }
    }

    /**
     * Every caller passes a MAC address string despite the parameter name. The service first goes
     * idle; a failed connect attempt is only logged, and the scan and status events drive what
     * happens next.
     */
    public void connectDevice(String meshAddress) {
        BltcDebug.DbgLog(TAG, "connectDevice:" + meshAddress + ",mMode is " + getModeName(mode));
        TelinkLightService.Instance().idleMode(true);

        if (!TelinkLightService.Instance().connect(meshAddress, 15)) { // 15: connect timeout
            BltcDebug.DbgLog(TAG, " connectDevice fail");
        }
    }

    /**
     * Name and password are converted to 16-byte arrays before login. Success arrives as a status
     * 3 event in onDeviceEvent, which then picks the next command by mode.
     */
    private void login() {
        BltcDebug.DbgLog(TAG, "login");
        byte[] nameByte = Strings.stringToBytes(mesh.name, 16);
        byte[] passwordByte = Strings.stringToBytes(mesh.password, 16);
        TelinkLightService.Instance().login(nameByte, passwordByte);
    }


    private boolean isConnectting = false;

    /**
     * Picks which scanned light to connect to, depending on mode. The resulting connected (1) and
     * login (3) events continue the flow in onDeviceEvent.
     */
    private void onLeScan(LeScanEvent event) {
        DeviceInfo device = event.getArgs();
        BltcDebug.DbgLog(TAG, "LE_SCAN : " + device.macAddress);

        if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {
            // Re-reads the mesh from the application so that otaDevice reflects what
            // sendStartMeshOTACommand saved. This lets a run resumed with CONTINUE_BY_PREVIOUS
            // find the light it used before.
            mesh = TelinkLightApplication.getApp().getMesh();
            if (mesh.isOtaProcessing() && BltcUtil.isMacMatch(mesh.otaDevice.mac, device.macAddress)) {
                if (isConnectting == false) {
                    BltcDebug.DbgLog(TAG, "LE_SCAN,mMode is " + getModeName(mode) + ", isOtaProcessing and not connecting, equals otaDevice, mac=" + device.macAddress + " connectDevice()");
                    connectDevice(device.macAddress);
                }
            } else {
                // With no recorded OTA light, any scanned light already on the file version is
                // connected as the mesh OTA source; the first match wins.
                for (BltcLight onlineLight : onlineLights) {
                    if (onlineLight.meshAddress == device.meshAddress && mFileVersion.equals(onlineLight.fwVer)) {
                        BltcDebug.DbgLog(TAG, "LE_SCAN,mMode is " + getModeName(mode) + ",device version=" + onlineLight.fwVer + " match mFileVersion, connectDevice()");
                        connectDevice(device.macAddress);
                        break;
                    }
                }
            }
        } else if (mode == MODE_OTA) {
            // Direct OTA needs an outdated light, so only lights whose known version differs from
            // the file version are connected.
            BltcLight onlineLight = getOnlineLightByMeshAddress(device.meshAddress);
            if (onlineLight != null && compareVersion(onlineLight.fwVer, mFileVersion) == 1) {
                BltcDebug.DbgLog(TAG, "LE_SCAN,MODE_OTA,device version not equal mFileVersion, connectDevice()");
                connectDevice(device.macAddress);
            }
        } else if (mode == MODE_IDLE) {
            BltcDebug.DbgLog(TAG, "LE_SCAN,MODE_IDLE,connectDevice()");
            connectDevice(device.macAddress);
        } else if (mode == MODE_DIRECT_OTA_COMPLETE) {
            if (BltcUtil.isMacMatch(device.macAddress, mDirectOtaMacAddr)) {
                connectDevice(mDirectOtaMacAddr);
            }
        }
    }


    /**
     * Dispatches by event type string. A scan that completes without a login is handled the same
     * way as a scan timeout.
     */
    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceEvent((DeviceEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                onLeScan((LeScanEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                BltcDebug.DbgLog(TAG, ",LE_SCAN_TIMEOUT,onScanTimeout()");
                onScanTimeout();
                break;
            case "com.telink.bluetooth.light.EVENT_LE_SCAN_COMPLETED":
                BltcDebug.DbgLog(TAG, ",LE_SCAN_COMPLETED,onScanComplete()");
                if (!TelinkLightService.Instance().isLogin()) {
                    onScanTimeout();
                }
                break;
            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                onNotificationEvent((NotificationEvent) event);
                break;
            default:
                break;
        }
    }

    /**
     * The first parameter byte selects the reply kind: 0 is a version reply, 4 is mesh OTA
     * progress and 5 is the OTA state; other values are ignored.
     */
    private void onNotificationEvent(NotificationEvent event) {
        NotificationInfo notificationInfo = (NotificationInfo) event.getArgs();
        byte data[] = notificationInfo.params;
        if(data[0] == (byte)0x00 ){
            String fwVer;
            // Each reply pushes the check back by 1500 ms, so the task waits until replies stop
            // arriving instead of firing at a fixed time.
            if (isGetVersionRunning){
                delayHandler.removeCallbacks(getVersionTask);
                delayHandler.postDelayed(getVersionTask, GET_VERSION_TIME_OUT);
            }
            // Bytes 1 to 4 are the version text. For example, params {0x00, 'A', 'B', 'C', 'D',
            // ...} give fwVer "ABCD", the same form parseFile extracts from the binary.
            byte temp[] = Arrays.copyOfRange(data, 1, 5);
            try{
                fwVer = new String(temp,"US-ASCII");
            }catch (Exception e){
                Log.d(TAG,""+e.toString());
                fwVer = versionBytesToString(temp);
            }
            int meshAddress = notificationInfo.src;
            // Only addresses that match the bin file are counted, so replies from other kinds of
            // lights do not complete the collection.
            if ( !versionDevices.contains(meshAddress) &&
                 mBinFileData.isMatch(meshAddress) ) {
                versionDevices.add(meshAddress);
            }
            BltcLight onlineLight = getOnlineLightByMeshAddress(meshAddress);
            if(onlineLight!=null){
                onlineLight.fwVer = fwVer;
            }
            BltcDebug.DbgLog(TAG, "onNotificationEvent,DATA_GET_VERSION src:"+meshAddress+" get version success: "+fwVer + ",versionDevices.size()=" + versionDevices.size()+",mMode="+getModeName(mode));

            //addLight
            if (mode == MODE_CONTINUE_MESH_OTA && hasLight(meshAddress) == false){
                BltcLight light = bltcLights.getByMeshAddress(meshAddress);
                if (light != null && mBinFileData.isMatch(light)) {
                    light.fwVer = fwVer;
                    onlineLights.add(light);
                    BltcDebug.DbgLog(TAG, "onNotificationEvent,DATA_GET_VERSION,MODE_CONTINUE_MESH_OTA,addLight to online lights-- meshAddress:" + meshAddress + " version:" + fwVer + ",onlineLights.size()=" + onlineLights.size());
                }
            }

            // After a direct upload, the first version reply from any light is reported and ends
            // the run.
            if (mode == MODE_DIRECT_OTA_COMPLETE) {
                if (mCallback != null) {
                    mCallback.updateDeviceVersion(meshAddress,fwVer);
                }
                doFinish();
            }
        }else if(data[0] == 0x04){
            BltcDebug.DbgLog(TAG,"mesh ota progress: "+data[1]);
            byte res = data[1];
            if (mCallback != null) {
                mCallback.MeshOTAProgress(res);
            }
            if (res == (byte)100){
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BltcDebug.DbgLog(TAG, " mesh ota progress=100, sendGetVersionCommand");
                        sendGetVersionCommand();
                        TelinkLightApplication.getApp().getMesh().otaDevice = null;
                        MiscSetting.removeOtaDevice();
                        BltcDebug.DbgLog(TAG, " mesh ota progress=100, mMode change to MODE_COMPLETE");
                        mode = MODE_COMPLETE;
                    }
                },1000);
            }
        }else if(data[0]==0x05){
            int meshAddress = notificationInfo.src;
            delayHandler.removeCallbacks(deviceOtaStateTimeoutTask);
            byte otaState = data[1];
            BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, meshAddress=" + meshAddress + ",macAddress=" + notificationInfo.deviceInfo.macAddress + ",otaState="+getOTAStateName(otaState)+",mMode="+getModeName(mode));
            // An idle state is the cue to start work: a direct upload in MODE_OTA, the mesh OTA
            // command in MODE_MESH_OTA, or version collection when continuing.
            if (otaState == (byte)0x00){
                //Idle
                if (mode == MODE_OTA){
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_IDLE, MODE_OTA,startOTA()");
                    startOTA();
                }else if (mode == MODE_MESH_OTA){
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_IDLE, MODE_MESH_OTA,sendStartMeshOTACommand()");
                    sendStartMeshOTACommand();
                }else if (mode == MODE_CONTINUE_MESH_OTA){
                    BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_IDLE, MODE_CONTINUE_MESH_OTA,sendGetVersionCommand()");
                    sendGetVersionCommand();
                }
                return;
            }else if (otaState == (byte)0x02){
                //Master in Network
                if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA){
                    if (mode == MODE_MESH_OTA){
                        BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_MASTER, MODE_MESH_OTA,sendStartMeshOTACommand");
                        sendStartMeshOTACommand();
                    }else{
                        BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE, OTA_STATE_MASTER, mMode is "+getModeName(mode)+",sendStartMeshOTACommand");
                        sendGetVersionCommand();
                    }
                    return;
                }
            }

            // Only logs the saved OTA light and the connected light; otaDevice may be null here,
            // and the exception is caught.
            try{
                BltcDebug.DbgLog(TAG, "DATA_GET_OTA_STATE,otaState="+getOTAStateName(otaState)+",doFinish(),mMode="+getModeName(mode));

                DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
                BltcDebug.DbgLog(TAG, "otaDevice="+mesh.otaDevice.mac +",connect device="+(connectDevice != null && connectDevice.macAddress != null ? connectDevice.macAddress : "null"));

            } catch(Exception e) {
                Log.d(TAG,""+e.toString());
            }
            if (mCallback != null) {
                mCallback.onError("OTA State response: Busy!!! Stopped!--" + getOTAStateName(otaState)+",mMode="+mode+ ",src addr="+notificationInfo.src);
            }

            doFinish();
        }
    }


    /**
     * Status codes follow the inline comments: 1 connected, 3 login, 4 logout, 50 to 52 the direct
     * OTA outcome and progress.
     */
    private void onDeviceEvent(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();
        switch (deviceInfo.status) {

            case 3: // STATUS_LOGIN
                DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
                String meshAddress = (connectDevice != null && connectDevice.macAddress != null ? connectDevice.macAddress : "null");
                BltcDebug.DbgLog(TAG, "STATUS_LOGIN,connect device is "+meshAddress);

                if (mode == MODE_COMPLETE) {
                    BltcDebug.DbgLog(TAG, "STATUS_LOGIN,MODE_COMPLETE, do nothing");
                    return;
                }

                // Notifications must be on before any query, because every reply arrives as a
                // GET_DEVICE_STATE notification.
                TelinkLightService.Instance().enableNotification();
                if (mode == MODE_OTA) {
                    BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,MODE_OTA,sendGetDeviceOtaStateCommand()");
                    sendGetDeviceOtaStateCommand();
                } else if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {
                    TelinkLightService.Instance().enableNotification();
                    BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,mMode is " + getModeName(mode) + ",sendGetDeviceOtaStateCommand()");
                    sendGetDeviceOtaStateCommand();
                } else if (mode == MODE_IDLE) {
                    // Only runs once startOta() has loaded the firmware. The versions gathered
                    // then lead getVersionTask to call start().
                    if (mFirmwareData != null) {

                        BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,MODE_IDLE,sendGetVersionCommand()");
                        sendGetVersionCommand();
                    }
                }else if (mode == MODE_DIRECT_OTA_COMPLETE){
                    BltcDebug.DbgLog(TAG, "onDeviceEvent,STATUS_LOGIN,MODE_DIRECT_OTA_COMPLETE,sendGetVersionCommand()");
                    sendGetVersionCommand();
                }

                break;
            // A connection alone is not usable; login follows, and its status 3 event continues
            // the flow.
            case 1: // STATUS_CONNECTED
                BltcDebug.DbgLog(TAG, "STATUS_CONNECTED");
                if (mode == MODE_COMPLETE){
                    return;
                }
                BltcDebug.DbgLog(TAG, "STATUS_CONNECTED,mMode is " + getModeName(mode)+",login()");
                login();
                break;

            // A logout starts a new scan unless the run is complete. This is how the flow
            // reconnects after a light drops the link, for example after an upload.
            case 4: // STATUS_LOGOUT
                BltcDebug.DbgLog(TAG, "STATUS_LOGOUT, mMode is " + getModeName(mode));
                if (mode == MODE_COMPLETE){
                    return;
                }
                BltcDebug.DbgLog(TAG, "STATUS_LOGOUT, startScan()");
                startScan();
                break;

            case 52: // STATUS_OTA_PROGRESS
                OtaDeviceInfo otaDeviceInfo = (OtaDeviceInfo) event.getArgs();
                BltcDebug.DbgLog(TAG, "STATUS_OTA_PROGRESS,"+otaDeviceInfo.progress + "%");
                if (mCallback != null) {
                    mCallback.OTAProgress(otaDeviceInfo.progress);
                }
                break;

            // Any direct upload failure ends the run with an empty error message, whatever the
            // mode.
            case 51: // STATUS_OTA_FAILURE
                BltcDebug.DbgLog(TAG, "STATUS_OTA_FAILURE, mMode is " + getModeName(mode));
                BltcDebug.DbgLog(TAG, "STATUS_OTA_FAILURE,MODE_COMPLETE,do nothing");
                if (mCallback != null) {
                    mCallback.onError("");
                }
                doFinish();
                break;
            // Marks the light with the event's address as being on the file version. Example with
            // three online lights: the first success gives successCount 1, which is less than 3,
            // so mode becomes MODE_MESH_OTA. After reconnecting, that updated light is found as
            // the source by onLeScan.
            case 50: // STATUS_OTA_COMPLETED
                BltcDebug.DbgLog(TAG, "STATUS_OTA_COMPLETED");
                if (mCallback != null) {
                    mCallback.onOTAComplete("OTA complete");
                }
                DeviceInfo deviceInfo1 = event.getArgs();

                for (BltcLight onlineLight : onlineLights) {
                    if (onlineLight.meshAddress == deviceInfo1.meshAddress) {
                        onlineLight.fwVer = mFileVersion;
                    }
                }

                successCount++;
                if (onlineLights.size() <= successCount) {  //Means, now we are on the latest fw version.
                    BltcDebug.DbgLog(TAG, "STATUS_OTA_COMPLETED,doFinish()");

                    if(mIsDirectOTAOnly){
                        directOTAOnlyWaitForReconnect();
                    }else{
                        if (mCallback != null) {
                            for (BltcLight light : onlineLights) {
                                mCallback.updateDeviceVersion(light.meshAddress, light.fwVer);
                            }
                        }
                        // With a single online light there is no mesh stage, so the mesh progress
                        // bar is set to 100 here.
                        if ((onlineLights.size() == 1) && (successCount ==1)){
                            if (mCallback != null){
                                mCallback.MeshOTAProgress(100);
                            }
                        }
                        doFinish();
                    }
                } else {
                    BltcDebug.DbgLog(TAG, "STATUS_OTA_COMPLETED,mMode change to MODE_MESH_OTA");
                    mode = MODE_MESH_OTA;
                }
                break;
            default:
                BltcDebug.DbgLog(TAG, " onDeviceEvent, default, status=" + deviceInfo.status);
                break;
        }

    }


    /**
     * stopOTA() sends the stop command in the mesh modes, unregisters the listener and leaves idle
     * mode. The saved OTA light is then cleared and Callback.doFinish runs; each call repeats the
     * callback.
     */
    private void doFinish() {
        BltcDebug.DbgLog(TAG, "doFinish, mMode = " + getModeName(mode) + ", change to MODE_COMPLETE,successCount="+successCount);

        stopOTA();
        mode = MODE_COMPLETE;
        TelinkLightApplication.getApp().getMesh().otaDevice = null;
        MiscSetting.removeOtaDevice();
        if (mCallback != null) {
            mCallback.doFinish();
        }
    }


    /**
     * In the direct and idle modes, a failed scan ends the run. In the mesh modes the user chooses
     * through the Callback, and any other mode does nothing.
     */
    public void onScanTimeout() {

        BltcDebug.DbgLog(TAG, "onScanTimeout");

        if (mode == MODE_OTA || mode == MODE_IDLE || mode == MODE_DIRECT_OTA_COMPLETE) {
            BltcDebug.DbgLog(TAG, "onScanTimeout,mMode is " + getModeName(mode) + ",doFinish()");
            mCallback.onError("Can not connect device");

            doFinish();
        } else if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {

            // Quit stops mesh OTA on the lights, drops the saved OTA light and finishes.
            Runnable quit = new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "onScanTimeout,mMode is " + getModeName(mode) + ",user click Quit");
                    TelinkLog.i("MyOTA,onScanTimeout,sendStopMeshOTACommand");
                    sendStopMeshOTACommand();

                    TelinkLightApplication.getApp().getMesh().otaDevice = null;
                    MiscSetting.removeOtaDevice();
                    doFinish();
                }
            };
            // Retry only scans again; the mode stays unchanged, so onLeScan applies the same
            // connection rules as before.
            Runnable retry = new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "onScanTimeout,mMode is " + getModeName(mode) + ",user click Retry");
                    startScan();
                }
            };

            if (mCallback != null) {
                mCallback.onScanTimeout(quit, retry);
            }

        }
    }

    /**
     * Public as well as used by doFinish. After this call no more events are received, because the
     * listener is removed.
     */
    public void stopOTA() {
        BltcDebug.DbgLog(TAG, "");
        if (mode == MODE_MESH_OTA || mode == MODE_CONTINUE_MESH_OTA) {
            TelinkLog.i("MyOTA,stopOTA(),sendStopMeshOTACommand");
            sendStopMeshOTACommand();
        }
        TelinkLog.i("MyOTA,stopOTA(),mMode change to MODE_COMPLETE");
        mode = MODE_COMPLETE;
        TelinkLightApplication.getApp().getMesh().otaDevice = null;
        MiscSetting.removeOtaDevice();
        TelinkLightService.Instance().idleMode(false);


        TelinkLog.i("");
        TelinkLightApplication.getApp().removeEventListener(this);
    }


    /**
     * Sends the stop command in any active mode, and also in MODE_DIRECT_OTA_COMPLETE. It clears
     * only the in-memory OTA light, not the copy saved by MiscSetting, and it does not change
     * mode.
     */
    public void back() {   // to stop mesh ota
        if (mode != MODE_COMPLETE && mode != MODE_IDLE) {
            TelinkLog.i("MyOTA,back(),sendStopMeshOTACommand");
            sendStopMeshOTACommand();
            TelinkLightApplication.getApp().getMesh().otaDevice = null;
        }
    }


    /**
     * Reads the asset named by the bin file data, sized by available(). Bytes 2 to 5 become the
     * version in the platform default charset, so bytes 'A','B','C','D' there give "ABCD". Any
     * exception, including a file shorter than six bytes, leaves mFirmwareData null and returns
     * null.
     */
    public String parseFile() {
        String version = null;
        String path = mBinFileData.fileName;
        try {
            byte[] array = new byte[4];
            InputStream inputStream = mContext.getAssets().open(path);
            mFirmwareData = new byte[inputStream.available()];
            inputStream.read(mFirmwareData);
            inputStream.close();
            System.arraycopy(mFirmwareData, 2, array, 0, 4);
            version = new String(array);
            BltcDebug.DbgLog(TAG, "parseFile ok, version=" + version);
        } catch (Exception e) {
            mFirmwareData = null;
            BltcDebug.DbgLog(TAG, "parseFile fail");
        }
        return version;
    }

    /**
     * Fallback when US-ASCII decoding throws: each of the four bytes is formatted as a single
     * character.
     */
    private String versionBytesToString(byte[] version){
        String v;
        v = String.format("%c%c%c%c", version[0], version[1], version[2], version[3]);
        return v;
    }

    /**
     * Public entry point. It resets mode to idle and loads the firmware; on success it reports the
     * file version and either starts the decision now or scans first. It returns false only when
     * parsing fails.
     */
    public boolean startOta() {
        mode = MODE_IDLE;
        mFileVersion = parseFile();

        if (mFileVersion == null) {
            BltcDebug.DbgLog(TAG, "parseFile fail, mFileVersion=null");
            mPath = null;
            mFileVersion = null;
            if (mCallback != null) {
                mCallback.parseFileError();
            }

            return false;
        }
        BltcDebug.DbgLog(TAG, "parseFile ok,mFileVersion="+mFileVersion);

        TelinkLightService.Instance().enableNotification();
        if (mCallback != null) {
            mCallback.updateFileVersion(mFileVersion);
        }

        DeviceInfo connectDevice = TelinkLightApplication.getApp().getConnectDevice();
        if (connectDevice != null) {

            BltcDebug.DbgLog(TAG, "parseFile ok,have connected device " + (connectDevice.macAddress != null ? connectDevice.macAddress : null));
            start();
        } else {   // go to the process of scan and connect

            BltcDebug.DbgLog(TAG, "parseFile ok,no connected device, startScan()");
            startScan();
        }

        return true;
    }


    /**
     * Returns the first online light with that address, or null when there is none or the list is
     * null or empty.
     */
    private BltcLight getOnlineLightByMeshAddress(int meshAddress) {
        if (onlineLights == null || onlineLights.size() == 0) {
            return null;
        } else {
            for (BltcLight light : onlineLights) {
                if (light.meshAddress == meshAddress) {
                    return light;
                }
            }
            return null;
        }
    }


    /**
     * Assumes onlineLights is not null. It is used in continue mode to avoid adding the same light
     * twice.
     */
    private boolean hasLight(int meshAddress) {
        for (BltcLight light : onlineLights) {
            if (light.meshAddress == meshAddress) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not an ordering: 0 means equal strings, 1 means different strings, and -1 means either side
     * is null. For example ("ABCD","ABCE") gives 1, ("ABCD","ABCD") gives 0, and (null,"ABCD")
     * gives -1.
     */
    public int compareVersion(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return -1;
        }
        return !version1.equals(version2) ? 1 : 0;
    }

    /**
     * Busy means any mode other than idle or complete, including MODE_DIRECT_OTA_COMPLETE while
     * waiting for the reconnect.
     */
    public boolean isBusy() {
        return (mode != MODE_IDLE) && (mode != MODE_COMPLETE);
    }


    /**
     * Must be called after the constructor has built onlineLights and before startOta(). It
     * replaces the list with the one light found by MAC in BltcLights, ignoring whether it is
     * online or matches the bin file.
     */
    public void setDirectOTATarget(String macAddress){
        mIsDirectOTAOnly = true;
        mDirectOtaMacAddr = macAddress;
        onlineLights.clear();
        BltcLight otaLight = bltcLights.getByMacAddress(mDirectOtaMacAddr);
        onlineLights.add(otaLight);
    }

    /**
     * Only changes the mode. Logout then starts a scan, the target reconnects through onLeScan,
     * login sends a version query, and the first reply finishes the run.
     */
    private void directOTAOnlyWaitForReconnect(){
        mode = MODE_DIRECT_OTA_COMPLETE;
        BltcDebug.DbgLog(TAG, "directOTAOnlyWaitForReconnect,mMode is "+getModeName(mode));
        //wait for reconnect by LeScanEvent.LE_SCAN event function
    }

    /**
     * Gives the mode names used only in log messages; any value that is not a known mode returns
     * "unknow".
     */
    private String getModeName(int mode){
        if (mode == MODE_IDLE){
            return "MODE_IDLE";
        }else if (mode == MODE_OTA){
            return "";
        }else if (mode == MODE_MESH_OTA){
            return "MODE_MESH_OTA";
        }else if (mode == MODE_CONTINUE_MESH_OTA){
            return "MODE_CONTINUE_MESH_OTA";
        }else if (mode == MODE_COMPLETE){
            return "MODE_COMPLETE";
        }else if (mode == MODE_DIRECT_OTA_COMPLETE){
            return "MODE_DIRECT_OTA_COMPLETE";
        }else{
            return "unknow";
        }
    }

    /**
     * Gives the state names used only in log and error text. Of the four named states, only idle
     * (0) and master (2) change the flow in onNotificationEvent.
     */
    private String getOTAStateName(int otaState){
        if (otaState==0){
            return "OTA_STATE_IDLE";
        }else if (otaState==1){
            return "OTA_STATE_SLAVE";
        }else if (otaState==2){
            return "OTA_STATE_MASTER";
        }else if (otaState==3){
            return "OTA_STATE_ONLY_RELAY";
        }else {
            return "unknow";
        }
    }

}
