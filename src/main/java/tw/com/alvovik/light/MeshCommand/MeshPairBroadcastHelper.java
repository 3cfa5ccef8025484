/*
 * Finds devices to pair by sending a pair broadcast page by page and collecting the replies.
 * start() registers the reply listener and sends page 0. Replies arrive through broadcastListener,
 * collecLights() drops any whose MAC address was already seen, and each new device goes to
 * Callback.findDevice(). A delayed check on a private HandlerThread advances the page index when
 * it fires. end() calls Callback.end(), drops pending checks and the listener, and quits the
 * looper, so an instance cannot be started again.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcDebug;

public class MeshPairBroadcastHelper {
    private final String TAG = MeshPairBroadcastHelper.class.getSimpleName();

    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private ArrayList<BltcLight> mDevices = new ArrayList<>();
    private Callback mCallback;

    private int pageIdx = 0;
    private final int MAX_PAGE = 4;
    private final int PAGE_END_TIME_OUT = 3000;

    private Handler mHandler;



    public void start(Callback callback) {
        this.mCallback = callback;
        meshCommand.addMeshPariBroadcastListener(broadcastListener);
        sendBroadcastCmd();
        startDetectPageEnd();
    }


    private void sendBroadcastCmd() {
        BltcMeshCommand.BroadcastSetting setting = meshCommand. new BroadcastSetting();
        setting.targetAddress = 0xffff;
        setting.isNewDevices = true;
        setting.isOldDevices = true;
        setting.enableShow = true;
        setting.interval = 2;
        setting.times = 3;
        setting.keepTime = 0;
        setting.page = pageIdx;
        // Pages 0 to 2 use range 64, and the last page, 3, uses 63.
        if (pageIdx == 3)
            setting.range = 63;
        else
            setting.range = 64;
        meshCommand.startMeshPairBroadcast(setting);
    }


    private Runnable runnableDetectPageEnd = new Runnable() {
        @Override
        public void run() {
            // This check runs once PAGE_END_TIME_OUT ms pass with no newly collected device; when
            // pageIdx reaches 4 the scan ends instead of sending another page.
            pageIdx++;
            if (pageIdx < MAX_PAGE)
                sendBroadcastCmd();
            else
                end();
        }
    };


    private BltcMeshCommand.MeshPairBroadcastListener broadcastListener = new BltcMeshCommand.MeshPairBroadcastListener() {
        @Override
        public void broadcastResponse(int deviceID, String macAddr, BltcLight.LightType deviceType, int devVersion, BltcLight.SType sType) {
            BltcLight light = new BltcLight();
            light.meshAddress = deviceID;
            light.macAddress = macAddr;
            light.type = deviceType;
            light.sType = sType;
            collecLights(light);
        }
    };



    public interface Callback {
        void findDevice(BltcLight light);
        void end();
    }



    /**
     * Handler callbacks run on this helper's own thread, not on the caller's.
     */
    public MeshPairBroadcastHelper() {
        HandlerThread handlerThread = new HandlerThread(TAG + "HandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        mHandler = new Handler(looper);
    }


    private void startDetectPageEnd() {
        mHandler.postDelayed(runnableDetectPageEnd, PAGE_END_TIME_OUT);
    }


    private void restartDetectPageEnd() {
        // Removing the old check first leaves only one pending check, so each new device pushes
        // the page end another 3000 ms out.
        mHandler.removeCallbacks(runnableDetectPageEnd);
        mHandler.postDelayed(runnableDetectPageEnd, PAGE_END_TIME_OUT);
    }


    private void collecLights(BltcLight newLight) {
        // Replies may come on a thread other than the handler's; the lock keeps the duplicate
        // check and the add together.
        synchronized (mDevices) {
            BltcDebug.DbgLog(TAG, "collect light, " + newLight.macAddress + ",type=" + newLight.type.name() + ",deviceId=" + newLight.meshAddress);
            // skip lights already collected
            for (BltcLight light : mDevices) {
                if (light.macAddress.equals(newLight.macAddress)) {
                    return;
                }
            }
            // A duplicate MAC returns above without rearming the timer, so only new devices extend
            // the page.
            restartDetectPageEnd();
            mDevices.add(newLight);
            BltcDebug.DbgLog(TAG, "collect light, not exist, add");
            // notify find device
            if (mCallback != null)
                mCallback.findDevice(newLight);
        }
    }


    private void end() {
        if (mCallback != null)
            mCallback.end();
        // The callback hears end() before the pending posts and the listener are removed.
        mHandler.removeCallbacksAndMessages(null);
        meshCommand.removeMeshPairBroadcastListener(broadcastListener);
        mHandler.getLooper().quit();
    }
}
