/*
 * Walks the light list one device at a time and fills in firmware or MAC data that is missing.
 * checkDeviceData skips null or offline entries. It queues GetFwVerRunnable when otaCode is
 * negative and GetMacRunnable when the MAC is not 17 characters long; otherwise it moves on
 * through nextDevice. Every fetch callback calls checkDeviceData again on the same index, so a
 * device is rechecked after each fetch. A fetch is queued only while MeshCmdQueue is empty;
 * otherwise suspendCheck retries the same index after 500 ms on the Timer. Reaching the end of the
 * list calls stop, which cancels the Timer.
 */
package tw.com.alvovik.light.MeshCommand;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class CheckDeviceDataHelper {
    private final String TAG = CheckDeviceDataHelper.class.getSimpleName();
    private Timer mTimer = new Timer();
    /**
     * Position in BltcLights shared by every step; it only increases, so one device is handled at
     * a time.
     */
    private int index = 0;

    public void start() {
        DbgLog(TAG, "CheckDeviceDataHelper, start, device size=" + BltcLights.getInstance().size());
        if (BltcLights.getInstance().size() == 0) {
            stop();
        }
        checkDeviceData();
    }

    private void checkDeviceData() {
        // A null entry is handled below by skipping to the next index.
        BltcLight light = BltcLights.getInstance().get(index);
        String deviceName = "null";
        if (light != null && light.name != null) {
            deviceName = light.name;
        }
        DbgLog(TAG, "checkDeviceData,index=" + index + ","+ deviceName);

        if (light == null) {
            nextDevice();
        } else if (light.status == ConnectionStatus.OFFLINE) {
            DbgLog(TAG, light.name + " is off line");
            nextDevice();
        } else if (light.otaCode < 0) {
            DbgLog(TAG,"NG fwVer "+ light.fwVer);
            getFw(light);
        } else if (light.macAddress.length() != 17) {
            DbgLog(TAG,"NG mac "+ light.macAddress);
            getMac(light);
        } else {
            nextDevice();
        }
    }

    private void nextDevice() {
        index++;
        if (index < BltcLights.getInstance().size()) {
            checkDeviceData();
        } else {
            stop();
        }
    }


    private void getFw(BltcLight device){
        DbgLog(TAG,"getFw of "+ device.name);

        MeshCmdQueue queue = MeshCmdQueue.getInstance();

        // Instead of queuing behind other commands, the check waits and retries the same device
        // after 500 ms.
        if (queue.size() > 0) {
            suspendCheck();
            return;
        }

        GetFwVerRunnable getFwVerRunnable = new GetFwVerRunnable(device.meshAddress, new GetFwVerRunnable.GetFwVerCallback() {
            @Override
            public void onSuccessed(int meshAddr, String fwRev, int chipType, int otaCode) {
                // The light object is updated in place, then the same index is examined again.
                device.fwVer = fwRev;
                device.otaCode = otaCode;
                device.chipType = chipType;
                DbgLog(TAG, "GetFw success, device="+ device.name + ",FwVer="+ device.fwVer + ",otaCode="+ device.otaCode);
                checkDeviceData();
            }

            @Override
            public void onFail(int meshAddr) {
                DbgLog(TAG,"getFw fail, device="+ device.name);
                // A failure also rechecks the same index rather than advancing.
                checkDeviceData();

            }
        });

        queue.Offer(getFwVerRunnable);
    }


    private void getMac(BltcLight device){
        DbgLog(TAG,"GetMac of "+ device.name);
        MeshCmdQueue queue = MeshCmdQueue.getInstance();

        if (queue.size() > 0) {
            suspendCheck();
            return;
        }

        GetMacRunnable getMacRunnable = new GetMacRunnable(device.meshAddress, new GetMacRunnable.GetMacDoneCallBack() {
            @Override
            public void getMacSuccess(int meshAddr, String macAddress, BltcLight.LightType type, BltcLight.SType sType) {
                device.macAddress = macAddress;
                device.type = type;
                device.sType = sType;
                DbgLog(TAG,"GetMac success,"+ device.name + ",mac="+ device.macAddress+
                        ",type="+device.type.name()+",sType="+device.sType.name());
                checkDeviceData();
            }

            @Override
            public void getMacFail(int meshAddr) {
                DbgLog(TAG,"GetMac fail, device="+ device.name);
                checkDeviceData();
            }
        });
        queue.Offer(getMacRunnable);
    }

    private void suspendCheck() {
        DbgLog(TAG,"suspendCheck");
        // The Timer runs the task on its own background thread, so the recheck happens off the
        // caller's thread.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkDeviceData();
            }
        }, 500);
    }

    private void stop() {
        DbgLog(TAG, "Stop");

        // The Timer is cancelled and set to null; a cancelled Timer cannot schedule again.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

}
