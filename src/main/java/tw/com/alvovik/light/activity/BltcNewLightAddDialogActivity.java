/*
 * Adds the lights whose MACs arrive in the MAC_LIST extra to the app's mesh, one at a time in list
 * order, and reports how many succeeded. For the light at mMacListIdx it runs a scan filtered to
 * that MAC. A scan hit sends an update-mesh request that moves the device from the factory mesh
 * name and password to the app mesh, using a chosen mesh address. Telink events reach the handlers
 * through performed(). A completion records the light in the shared lists and the database. A
 * failure, a scan timeout or a separate 10-second watchdog either retries the same index a limited
 * number of times or moves on. finishAddLight returns the count with result code 100.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.MeshEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.LeUpdateParameters;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class BltcNewLightAddDialogActivity extends BaseActivity implements EventListener<String> {
    private String TAG = getClass().getSimpleName();
    private TelinkLightApplication mApplication;
    /**
     * Scan starts are posted on mHandler, and only watchdog runnables go on mHandlerTimeout.
     * Because of this split, stopUpdateMeshTimeoutDetect can clear every watchdog without
     * cancelling a scan that is still waiting for its delay.
     */
    private Handler mHandler = new Handler();
    private Handler mHandlerTimeout = new Handler();
    private BltcDialogMessage dialogMessage;

    /**
     * The list order is the processing order, and mMacListIdx is the cursor into it. Each handler
     * that gives up on, or completes, the current light increments the cursor and then checks it
     * against the list size.
     */
    private ArrayList<String> mMacList;
    /**
     * These arrays are parallel to mMacList. isUpdateing and updateMeshRetryCnt are reached by MAC
     * through getMacListPosition, while timeOutRetryCnt is indexed directly by the cursor.
     */
    private boolean[] isUpdateing;
    private int[] updateMeshRetryCnt;
    private int[] timeOutRetryCnt;
    /**
     * Set in onLeScan to the very object passed to updateMesh, which then writes the target mesh
     * address into it before sending it.
     */
    private DeviceInfo mCurrentDeviceInfo;
    private int mMacListIdx;
    private TextView mTvProgress;
    /**
     * Counts the lights recorded by onUpdateCompleted, including stranger lights that skipped the
     * scan. Once it reaches the list size, the dialog finishes.
     */
    private int mChangedLightCount = 0;

    public static final String resultUpdateSuccessCount = "UPDATE_SUCCESS_COUNT";

    /**
     * With a max count of 1, each index gets one rescan after a timeout and is skipped on the
     * second. The watchdog and onLeScanTimeout share that single allowance.
     */
    private final int UPDATE_MESH_TIME_OUT_MS = 10000;
    private final int UPDATE_MESH_TIME_OUT_MAX_CNT = 1;
    /**
     * The retry count starts at 0 and is compared with 3 before it is incremented, so one MAC gets
     * 3 rescans after failure statuses, which is 4 update attempts, before the cursor advances.
     */
    private final static int UPDATE_MESH_MAX_RETRY_CNT = 3;
    /**
     * Mesh addresses 1 to 250 form the range that getFreeMeshAddr accepts and searches.
     */
    static final int MESHADDR_USEABLE_MAX_RANGE = 250;

    private StrangeLights strangeLights = StrangeLights.getInstance();
    private BltcLights bltcLights = BltcLights.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_new_light_add_dialog);
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // The activity requires the MAC_LIST extra, holding an ArrayList of MAC strings. Its size
        // fixes the length of all three per-light arrays below.
        mMacList = (ArrayList<String>) getIntent().getExtras().get("MAC_LIST");
        mMacListIdx = 0;
        isUpdateing = new boolean[mMacList.size()];
        Arrays.fill(isUpdateing, false);
        updateMeshRetryCnt = new int[mMacList.size()];
        Arrays.fill(updateMeshRetryCnt, 0);
        // A new Java int array already starts at zero, so the timeout counters begin at 0 for
        // every index.
        timeOutRetryCnt = new int[mMacList.size()];
        Arrays.fill(updateMeshRetryCnt, 0);

        mTvProgress = findViewById(R.id.tv_progress);

        // The progress text has the form "added N" over "selected M". onUpdateCompleted rebuilds
        // it in the same format.
        String str = getString(R.string.new_light_added_count);
        str += "0"; // addCount
        String lightCountext = getString(R.string.new_light_selected_count) + Integer.toString(mMacList.size());
        mTvProgress.setText(str + "\n" + lightCountext);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed and both handlers are cleared so that no posted scan or watchdog
        // runs against a destroyed activity.
        mApplication.removeEventListener(this);
        mHandler.removeCallbacksAndMessages(null);
        mHandlerTimeout.removeCallbacksAndMessages(null);
        if (dialogMessage != null) {
            dialogMessage.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mApplication = TelinkLightApplication.getApp();

        mApplication = (TelinkLightApplication) getApplication();

        // The four event types registered here are exactly the cases performed() switches on, and
        // its casts rely on that pairing.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);

        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", this);

        // A stranger light at the current index is taken as already done. Through
        // onUpdateCompleted this can advance the index and start the next scan on its own.
        // 檢查是否需要加入陌生燈
        if (mMacListIdx < mMacList.size() && !checkAddStrangerLight()) {
            startScanWithMac(mMacList.get(mMacListIdx),0);
        }
    }

    private void startScan(int delay) {
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mApplication.isEmptyMesh()) {
                    BltcDebug.DbgLog(TAG, "Mesh is empty");
                    return;
                }
                Mesh mesh = mApplication.getMesh();
                LeScanParameters params = LeScanParameters.create();
                params.setMeshName(mesh.factoryName);
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(10);
                params.setScanMode(true);

                TelinkLightService.Instance().startScan(params);
                BltcDebug.DbgLog(TAG, "Start scan, mesh=" + mesh.factoryName);

                startUpdateMeshTimeoutDetect();
            }
        }, delay);
    }

    /**
     * Puts the light service into idle mode right away, then after delay ms starts a 10-second
     * scan limited to the factory mesh name and the given MAC. When the scan is issued, it also
     * arms the watchdog. With an empty mesh it returns before scanning, so neither a scan nor a
     * watchdog is started.
     */
    private void startScanWithMac(final String scanMac, int delay) {
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mApplication.isEmptyMesh()) {
                    BltcDebug.DbgLog(TAG, "Mesh is empty");
                    return;
                }
                Mesh mesh = mApplication.getMesh();
                LeScanParameters params = LeScanParameters.create();
                params.setMeshName(mesh.factoryName);
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(10);
                params.setScanMode(true);
                params.setScanMac(scanMac);

                TelinkLightService.Instance().startScan(params);
                BltcDebug.DbgLog(TAG, "Start scan with mac, mesh=" + mesh.factoryName
                        + ",mMacListIdx=" + mMacListIdx + ",mac=" + scanMac);

                // Each scan that starts posts its own watchdog. All of them are cleared together
                // by stopUpdateMeshTimeoutDetect.
                startUpdateMeshTimeoutDetect();
            }
        }, delay);
    }

    @Override
    public void performed(Event<String> event) {
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                onLeScan((LeScanEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                onLeScanTimeout((LeScanEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_ERROR":
                onMeshEventError((MeshEvent) event);
                break;
        }
    }

    /**
     * Errors are only logged. No retry or advance happens here, so progress then depends on the
     * watchdog or on a later status or scan event.
     */
    private void onMeshEventError(MeshEvent event) {
        BltcDebug.DbgLog(TAG, "Mesh event error");
    }

    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();

        switch (deviceInfo.status) {
            case 10: // update mesh completed
                BltcDebug.DbgLog(TAG, "STATUS_UPDATE_MESH_COMPLETED, mac=" + deviceInfo.macAddress
                        + ",meshID=" + Integer.toString(deviceInfo.meshAddress));

                // The watchdog is stopped before onUpdateCompleted, because that call may start
                // the next scan, and that scan arms a fresh watchdog of its own.
                stopUpdateMeshTimeoutDetect();

                onUpdateCompleted(deviceInfo);
                break;

            case 12: // update mesh failure
                // Clears the in-progress flag of the failed MAC, or of slot 0 if the MAC is not in
                // the list, because getMacListPosition falls back to 0.
                setIsUpdateing(deviceInfo.macAddress, false);
                int retryCnt = getUpdateMeshRetryCnt(deviceInfo.macAddress);
                if (retryCnt < UPDATE_MESH_MAX_RETRY_CNT) {
                    BltcDebug.DbgLog(TAG, "Update mesh fail,mac=" + deviceInfo.macAddress + ",retry cnt=" + retryCnt + ",try again");
                    // The rescan targets the MAC at the cursor, with a 1-second delay, and the
                    // incremented count is stored against the reported MAC.
                    if (mMacListIdx < mMacList.size()) {
                        setUpdateMeshRetryCnt(deviceInfo.macAddress, ++retryCnt);
                        startScanWithMac(mMacList.get(mMacListIdx), 1000);
                    } else {
                        BltcDebug.DbgLog(TAG, "Update mesh failure, and mMacList run out");
                        finishAddLight();
                    }
                } else {
                    BltcDebug.DbgLog(TAG, "Update mesh fail,mac=" + deviceInfo.macAddress + ",retry cnt=" + retryCnt + ", try next");
                    // Retries are used up: the failed light is skipped. A stranger light at the
                    // new index is recorded directly instead of being scanned.
                    mMacListIdx++;
                    if (mMacListIdx < mMacList.size()) {
                        if (!checkAddStrangerLight()) {
                            startScanWithMac(mMacList.get(mMacListIdx), 1000);
                        }
                    } else {
                        finishAddLight();
                    }
                }

                // The watchdog is cleared after the next scan has been scheduled. This does not
                // cancel the new watchdog, because that one is only posted when the delayed scan
                // actually runs.
                stopUpdateMeshTimeoutDetect();
                break;

            // This status is only logged. Moving on after a scan timeout is handled by
            // onLeScanTimeout and the watchdog.
            case 41: // scan mesh timeout
                BltcDebug.DbgLog(TAG, "Scan mesh timeout");
                break;
        }
    }

    /**
     * A hit for a MAC outside the list restarts the scan for the current index, or finishes the
     * dialog if the cursor has passed the end. A hit for any listed MAC goes straight to
     * updateMesh.
     */
    private void onLeScan(LeScanEvent event) {
        DeviceInfo deviceInfo = event.getArgs();

        BltcDebug.DbgLog(TAG, "onLeScen,MAC=" + deviceInfo.macAddress + ",meshName=" + deviceInfo.meshName);

        if (!isExistInMacList(deviceInfo.macAddress)) {
            if (mMacListIdx < mMacList.size()) {
                startScanWithMac(mMacList.get(mMacListIdx), 0);
            } else {
                BltcDebug.DbgLog(TAG, "onLeScan, not in mMacList, and no other device need to update mesh");
                finishAddLight();
            }
            return;
        }

        mCurrentDeviceInfo = deviceInfo;
        updateMesh(deviceInfo);
    }

    /**
     * Linear search using BltcUtil.isMacMatch. An unmatched MAC returns 0, so the per-MAC getters
     * and setters then act on the first slot.
     */
    private int getMacListPosition(String macAddress) {
        for (int i = 0; i < mMacList.size(); i++) {
            if (BltcUtil.isMacMatch(mMacList.get(i), macAddress)) {
                return i;
            }
        }
        return 0;
    }

    private boolean checkIsUpdating(String macAddress) {
        int idx = getMacListPosition(macAddress);
        return isUpdateing[idx];
    }

    private void setIsUpdateing(String macAddress, boolean state) {
        int idx = getMacListPosition(macAddress);
        isUpdateing[idx] = state;
    }

    private int getUpdateMeshRetryCnt(String macAddress) {
        int idx = getMacListPosition(macAddress);
        return updateMeshRetryCnt[idx];
    }

    private void setUpdateMeshRetryCnt(String macAddress, int cnt) {
        int idx = getMacListPosition(macAddress);
        updateMeshRetryCnt[idx] = cnt;
    }

    /**
     * After 10 s without being stopped, this works on the current index, or on the last one if the
     * cursor has passed the end. While that index's counter is below 1, it increments the counter
     * and rescans the same MAC after 1 s. Otherwise it advances the cursor, or finishes the dialog
     * when no index is left.
     */
    private void startUpdateMeshTimeoutDetect() {
        mHandlerTimeout.postDelayed(new Runnable() {
            @Override
            public void run() {
                int i;
                if (mMacListIdx < mMacList.size()) {
                    i = mMacListIdx;
                } else {
                    i = mMacList.size() - 1;
                }
                int cnt = timeOutRetryCnt[i];
                if (cnt < UPDATE_MESH_TIME_OUT_MAX_CNT) {
                    BltcDebug.DbgLog(TAG, "UpdateMesh time out cnt=" + cnt + ", try again");
                    timeOutRetryCnt[i]++;

                    startScanWithMac(mMacList.get(i), 1000);
                } else {
                    mMacListIdx++;
                    if (mMacListIdx < mMacList.size()) {
                        BltcDebug.DbgLog(TAG, "UpdateMesh time out cnt=" + cnt + ", try next");
                        // 檢查是否需要添加陌生燈
                        if (!checkAddStrangerLight()) {
                            startScanWithMac(mMacList.get(mMacListIdx), 1000);
                        }
                    } else {
                        BltcDebug.DbgLog(TAG, "UpdateMesh time out, no next, finish");

                        // remove all, scan run out
                        mHandlerTimeout.removeCallbacksAndMessages(null);
                        finishAddLight();
                    }
                }
            }
        }, UPDATE_MESH_TIME_OUT_MS); // set the timeout as 10 sec
    }

    /**
     * Removes every runnable on mHandlerTimeout. Scan starts posted on mHandler are left
     * untouched.
     */
    private void stopUpdateMeshTimeoutDetect() {
        BltcDebug.DbgLog(TAG, "Stop update mesh time out detect, clear handler callbacks");
        mHandlerTimeout.removeCallbacksAndMessages(null);
    }

    /**
     * Chooses the mesh address first. A light already known by MAC keeps its stored address. An
     * unknown light is refused once 128 lights are known: the dialog's button then finishes the
     * whole add. If that dialog is already showing, the call returns without doing anything.
     */
    private void updateMesh(DeviceInfo deviceInfo) {
        Mesh mesh = mApplication.getMesh();

        // A free address is computed for every device, but for a known light it is replaced below
        // by the stored address.
        int meshAddr = getFreeMeshAddr(deviceInfo);
        BltcLight light = bltcLights.getByMacAddress(deviceInfo.macAddress);
        if (light != null) {
            meshAddr = light.meshAddress;
        } else {
            if (BltcLights.getInstance().size() >= 128) {
                if (dialogMessage == null) {
                    dialogMessage = new BltcDialogMessage(this);
                }
                if (dialogMessage.isShowing()) {
                    return;
                }
                dialogMessage.setTitle(getString(R.string.title_light_full));
                dialogMessage.setMessage(getString(R.string.message_light_full));
                dialogMessage.setButtonName(getString(R.string.button_confirm));
                dialogMessage.show();
                dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View button) {
                        finishAddLight();
                    }
                });
                return;
            }
        }

        // The update moves the device from the factory mesh name and password to the app's mesh
        // name and password.
        LeUpdateParameters params = Parameters.createUpdateParameters();
        params.setOldMeshName(mesh.factoryName);
        params.setOldPassword(mesh.factoryPassword);
        params.setNewMeshName(mesh.name);
        params.setNewPassword(mesh.password);

        mCurrentDeviceInfo.meshAddress = meshAddr; // 需要更改address
        params.setUpdateDeviceList(mCurrentDeviceInfo); // 需要更改的设备
        TelinkLightService.Instance().updateMesh(params);

        // Marks the MAC as in progress. A failure status clears the mark again.
        setIsUpdateing(mCurrentDeviceInfo.macAddress, true);

        BltcDebug.DbgLog(TAG, "updateMesh, mesh=" + mesh.name + ",MAC=" + mCurrentDeviceInfo.macAddress
                + ",meshAddr=" + Integer.toString(mCurrentDeviceInfo.meshAddress));
    }

    /**
     * Keeps the advertised address if it lies in 1 to 250 and neither known lights nor stranger
     * lights use it. Otherwise it returns the first address from 1 upward that both lists leave
     * free. For example, if the advertised address is 300 and addresses 1 to 3 are taken, the
     * result is 4.
     */
    private int getFreeMeshAddr(DeviceInfo deviceInfo) {
        mApplication.getMesh();
        int meshAddr = deviceInfo.meshAddress;
        BltcDebug.DbgLog(TAG, "getFreeMeshAddr, default meshAddress=" + deviceInfo.meshAddress
                + ",MAC=" + deviceInfo.macAddress);

        // For productUUID 0x19, the advertised address is returned with no range check and no
        // conflict check.
        if (deviceInfo.productUUID == 0x19) {
            return meshAddr;
        }

        if (meshAddr > 0 && meshAddr <= MESHADDR_USEABLE_MAX_RANGE) {
            if (!BltcLights.getInstance().isExist(meshAddr) && ! strangeLights.isExist(meshAddr)) {
                BltcDebug.DbgLog(TAG, "getFreeMeshAddr, Default mesh address " + meshAddr + " is free to use");
                return meshAddr;
            } else {
                // the address may be taken by a stranger light only
                BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
                BltcDebug.DbgLog(TAG, "getFreeMeshAddr, " + meshAddr + " is exist, name=" + (light != null ? light.name : null));
            }
        } else {
            BltcDebug.DbgLog(TAG, "getFreeMeshAddr, out of usable meshAddress range");
        }

        int i;
        for (i=1; i<=MESHADDR_USEABLE_MAX_RANGE; i++) {
            if (!BltcLights.getInstance().isExist(i) && ! strangeLights.isExist(i)) {
                BltcDebug.DbgLog(TAG, "getFreeMeshAddr, allocate meshAddress " + Integer.toString(i));
                break;
            }
        }
        return i;
    }

    /**
     * Matches against any position in the list, not only the current index.
     */
    private boolean isExistInMacList(String mac) {
        for(String macInList : mMacList) {
            if (BltcUtil.isMacMatch(macInList, mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The watchdog is stopped first, because this handler decides the next step itself. It
     * finishes if every light has already been recorded or the cursor has passed the end.
     * Otherwise it spends the index's single timeout retry on an immediate rescan, or advances to
     * the next index.
     */
    private void onLeScanTimeout(LeScanEvent event) {
        BltcDebug.DbgLog(TAG, "onLeScenTimeout");

        stopUpdateMeshTimeoutDetect();

        if (mChangedLightCount >= mMacList.size()) {
            BltcDebug.DbgLog(TAG, "LeScan time out, total "
                    + Integer.toString(mMacList.size()) + "lights add complete");
            finishAddLight();
            return;
        }

        if (mMacListIdx >= mMacList.size()) {
            BltcDebug.DbgLog(TAG, "LeScan time out, mMacList all tried");
            finishAddLight();
            return;
        }

        if (timeOutRetryCnt[mMacListIdx] < UPDATE_MESH_TIME_OUT_MAX_CNT) {
            BltcDebug.DbgLog(TAG, "LeScan time out, start scan again, mMacList["
                    + mMacListIdx + "]=" + mMacList.get(mMacListIdx));
            timeOutRetryCnt[mMacListIdx]++;
            startScanWithMac(mMacList.get(mMacListIdx), 0);
        } else {
            mMacListIdx++;
            if (mMacListIdx < mMacList.size()) {
                BltcDebug.DbgLog(TAG, "LeScan time out, start scan next, mMacList["
                        + mMacListIdx + "]=" + mMacList.get(mMacListIdx));
                // 檢查是否需要加入陌生燈
                if (!checkAddStrangerLight()) {
                    startScanWithMac(mMacList.get(mMacListIdx), 0);
                }
            } else {
                BltcDebug.DbgLog(TAG, "LeScan time out, no next");
                finishAddLight();
            }
        }
    }

    /**
     * For a MAC not yet known, this builds a new light from the device info and its advertisement
     * and stores it. For a known MAC, it strips the old group, scene, timer and schedule links and
     * then rewrites the light. In both cases the light counts as changed, and the cursor moves on.
     */
    private void onUpdateCompleted(DeviceInfo deviceInfo) {
        // 如果Mesh中已存在燈具列表里没有当前燈，則需要添加
        if (!bltcLights.isExist(deviceInfo.macAddress)) {
            BltcLight light = new BltcLight();

            light.macAddress = deviceInfo.macAddress;
            light.meshAddress = deviceInfo.meshAddress;
            light.fwVer = deviceInfo.firmwareRevision;
            light.type = BltcLights.getInstance().getLightType(deviceInfo.productUUID);
            light.otaCode = BltcUtil.getOtaCodeFromAdvertise(deviceInfo.scanRecord) & 0xff;
            light.chipType = BltcUtil.getChipTypeFromAdvertise(deviceInfo.scanRecord);
            light.sType = BltcUtil.getSTypeFromAdvertise(deviceInfo.scanRecord);

            if (light.type == BltcLight.LightType.DL_CCT) {
                light.shapeId = 2;
            }

            String defaultName = BltcLights.getInstance().getDefaultName(light);
            String deviceName = defaultName;

            // Picks a unique name by adding a counter suffix. For example, if default name X and
            // X-1 are both taken, the light is named X-2.
            int i = 0;
            while (bltcLights.isNameExist(deviceName)) {
                deviceName = defaultName + "-" + ++i;
            }
            light.name = deviceName;
            bltcLights.add(light);

            // 加入默认夜灯场景
            BltcSceneController.appendDefaultNightScene(light);

            DatabaseController.getInstance().addLight(light, null);

            BltcDebug.DbgLog(TAG, "Update mesh completed, macAddress=" + light.macAddress
                    + ",meshAddress=" + Integer.toString(light.meshAddress));

            // A light of type Motion also gets a motion-sensor entry at the same mesh address.
            if (light.type == BltcLight.LightType.Motion) {
                BltcMotionSensor motionSensor = new BltcMotionSensor();
                motionSensor.meshAddress = light.meshAddress;
                BltcMotionSensors.getInstance().add(motionSensor);
            }
        } else {
            BltcDebug.DbgLog(TAG, "onUpdateCompleted, macAddress " + deviceInfo.macAddress + " exist in mDevice list");
            BltcLight light = BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);

            // 移除原先Mesh群組
            BltcGroups groups = BltcGroups.getInstance();
            DatabaseController databaseController = DatabaseController.getInstance();

            // Group membership is removed using the light's old mesh address, which must happen
            // before that address is overwritten below. A group left with no members also loses
            // its scenes, timers and schedule sets.
            for (int i=0; i<groups.size(); i++) {
                BltcGroup group = groups.get(i);
                if (group.isMemberExist(light.meshAddress)) {
                    group.removeMemberAddr(light.meshAddress);
                    databaseController.removeMember(group.meshAddress, light.meshAddress);
                    if (group.isMemberEmpty()) {
                        group.removeAllScene();
                        group.removeAllTimerAndScheduleSet();
                    }
                }
            }

            // 刪除定時定期
            light.appScenes.clear();
            light.scenes.clear();
            BltcTimers timers = BltcTimers.getInstance();
            // The timers are walked backwards so that removing one does not shift an unvisited
            // timer into an index that has already been checked.
            for (int i=timers.size()-1; i>=0; i--) {
                if (timers.getTimer(i).targetMeshAddr == light.meshAddress)
                    timers.remove(i);
            }

            light.scheduleSets.clear();

            // 新增或更新燈的資訊
            light.meshAddress = deviceInfo.meshAddress;
            light.fwVer = deviceInfo.firmwareRevision;
            light.type = BltcLights.getInstance().getLightType(deviceInfo.productUUID);

            // The advertisement-derived fields are overwritten only when the scan record has
            // bytes. Otherwise the stored values stay.
            if (deviceInfo.scanRecord.length > 0) {
                light.otaCode = BltcUtil.getOtaCodeFromAdvertise(deviceInfo.scanRecord) & 0xff;
                light.chipType = BltcUtil.getChipTypeFromAdvertise(deviceInfo.scanRecord);
                light.sType = BltcUtil.getSTypeFromAdvertise(deviceInfo.scanRecord);
            }

            // The old database row is removed before the updated light is added. The reload in the
            // callback only logs the stored lights.
            databaseController.removeLight(light);
            databaseController.addLight(light, new LightHelper.SaveLightsCompleteCallback() {
                @Override
                public void onComplete() {
                    databaseController.loadLights(new LightHelper.LoadLightsCompleteCallback() {
                        @Override
                        public void onComplete(List<BltcLight> lights) {
                            BltcDebug.DbgLog(TAG, "onUpdateCompleted, after database controller addLight, lights.size=" + lights.size());
                            for (int i=0; i<lights.size(); i++) {
                                BltcDebug.DbgLog(TAG, lights.get(i).name + ":" + lights.get(i).meshAddress + ",mac=" + lights.get(i).macAddress);
                            }
                        }
                    });
                }
            });
        }

        // Incremented for both branches, and for stranger lights. Reaching the selected count
        // finishes the dialog without scanning further.
        mChangedLightCount++;
        if (mChangedLightCount >= mMacList.size()) {
            finishAddLight();
        } else {
            String str = getString(R.string.new_light_added_count);
            str += Integer.toString(mChangedLightCount);
            String lightCountext = getString(R.string.new_light_selected_count) + Integer.toString(mMacList.size());
            mTvProgress.setText(str + "\n" + lightCountext);

            // Advancing the cursor here can recurse: checkAddStrangerLight calls back into this
            // method, so a run of consecutive stranger lights is consumed in one call chain.
            mMacListIdx++;
            if (mMacListIdx < mMacList.size()) {
                // 檢查是否需要加入陌生燈
                if (!checkAddStrangerLight()) {
                    startScanWithMac(mMacList.get(mMacListIdx), 0);
                }
            } else {
                finishAddLight();
            }
        }
    }


    /**
     * Puts the changed count into the launching intent under UPDATE_SUCCESS_COUNT and returns that
     * intent with result code 100.
     */
    private void finishAddLight() {
        BltcDebug.DbgLog(TAG, "Add new lights finish, changed lights count="
                + Integer.toString(mChangedLightCount));
        getIntent().putExtra(resultUpdateSuccessCount, mChangedLightCount);
        setResult(100, getIntent());
        finish();
    }

    /**
     * Only acts when the MAC at the current index is in the stranger list. It removes the MAC
     * there and records it as updated without any scan, so consecutive stranger lights are
     * consumed one after another. Returns true when it did so: onUpdateCompleted has then moved
     * on to the next light, or finished, and the caller starts no scan.
     */
    private boolean checkAddStrangerLight() {
        // Reads the list at the cursor without a bounds check. Each caller checks mMacListIdx
        // against the list size first.
        String mac = mMacList.get(mMacListIdx);
        if (!strangeLights.isExist(mac)) {
            return false;
        }

        BltcLight light = strangeLights.getByMacAddress(mac);
        strangeLights.remove(light);
        // The synthetic device info carries only the mesh address, the MAC and the product type
        // code. It has no scan record, so onUpdateCompleted receives nothing from an advertisement
        // for this light.
        DeviceInfo strangerLightInfo = new DeviceInfo();
        strangerLightInfo.meshAddress = light.meshAddress;
        strangerLightInfo.macAddress = light.macAddress;
        strangerLightInfo.productUUID = light.type.getTypeCode();
        onUpdateCompleted(strangerLightInfo);
        return true;
    }
}
