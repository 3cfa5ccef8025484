/*
 * Collects a firmware version from every light that is not offline, keyed by mesh address. The
 * constructor seeds the map with an empty string for each online light, registers a listener,
 * sends one broadcast request and arms a 1500 ms check on its own handler thread. Each reply fills
 * its entry and pushes the check back, so the check runs only once replies go quiet. The check
 * then reports success when no entry is empty, or asks only the still-empty addresses again,
 * giving up after a fixed number of checks. Either ending unregisters the listener and quits the
 * looper, so an instance is used once.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.Strings;

import java.util.HashMap;
import java.util.Map;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class GetAllFwVerHelper {
    private final String TAG = GetAllFwVerHelper.class.getSimpleName();
    /**
     * An empty string marks an online light still waiting for its version. A reply from an address
     * that was not seeded is added by the put as well.
     */
    private HashMap<Integer, String> fwVerMap = new HashMap<>();
    private BltcLights bltcLights = BltcLights.getInstance();
    private Callback mCallback;
    private int retryCount = 0;
    private final int RETRY_COUNT_MAX = 3;
    private Handler mHandler;
    /**
     * Counts first replies only and is used for logging. A seeded address makes put return "",
     * which counts as new; a second reply returns the earlier version and is logged as an update.
     */
    private int receivedCnt = 0;

    private BltcMeshCommand.FwVerListener fwVerListener = new BltcMeshCommand.FwVerListener() {
        @Override
        public void updateFwVer(int deviceAddr, String fwVer, int hasOTA, int status) {
            // Each reply restarts the quiet period. For example, replies at 0.5 s and 1.2 s move
            // the check from 1.5 s to 2.7 s.
            mHandler.removeCallbacks(runnableReceiveFwTimeOut);
            mHandler.postDelayed(runnableReceiveFwTimeOut, RECEIVE_FW_TIME_OUT);

            // The listener may run on a thread other than the handler thread that walks the map in
            // the retry loop and in isAllReceived, so both sides lock the map.
            synchronized (fwVerMap) {
            if(Strings.isEmpty(fwVerMap.put(deviceAddr, fwVer))) {
                receivedCnt ++;
                BltcDebug.DbgLog(TAG, "fwVerListener, add new, deviceAddr=" + deviceAddr
                + ",ver=" + fwVerMap.get(deviceAddr)
                + ",receivedCnt=" + receivedCnt);
            }else{
                BltcDebug.DbgLog(TAG, "fwVerListener, update, deviceAddr=" + deviceAddr
                        + ",ver=" + fwVerMap.get(deviceAddr));
            }
            }
        }
    };

    private final int RECEIVE_FW_TIME_OUT = 1500;
    private Runnable runnableReceiveFwTimeOut = new Runnable() {
        @Override
        public void run() {
            if(isAllReceived()){
                // end() first: with the listener gone, no reply changes the map while the caller
                // walks it.
                end();
                if (mCallback != null) {
                    mCallback.onSuccess(fwVerMap);
                }
            }else{
                // Trace from 0: the first incomplete check makes it 1 and retries, the second
                // makes it 2 and retries, and the third makes it 3 and fails. That gives two
                // rounds of targeted requests after the broadcast.
                retryCount ++;
                //********重試一定次數********
                if (retryCount < RETRY_COUNT_MAX) {
                    int count = 0;
                    synchronized (fwVerMap) {
                    for (Map.Entry<Integer, String> entry : fwVerMap.entrySet()) {
                        if (Strings.isEmpty(entry.getValue())) {
                            // Only addresses with no version yet are asked again, one request
                            // each.
                            BltcMeshCommand.getInstance().getFwVer(entry.getKey());
                            BltcDebug.DbgLog(TAG, "retryCount=" + retryCount
                                    + ", deviceAddr=" + entry.getKey()
                                    + ",count=" + count);
                            count ++;
                        }
                    }
                    }
                    BltcDebug.DbgLog(TAG, "detect receive FW time out again");
                    mHandler.postDelayed(runnableReceiveFwTimeOut, RECEIVE_FW_TIME_OUT);
                    return;
                }else{
                    // The caller gets the partial map, where an empty string marks a light that
                    // never answered.
                    end();
                    if (mCallback != null) {
                        mCallback.onFalid(fwVerMap);
                    }
                    return;
                }
            }
        }
    };

    /**
     * Work starts at once and there is no separate start call. Checks run on a new HandlerThread,
     * so they never block the caller's thread.
     */
    public GetAllFwVerHelper(Callback callback) {
        mCallback = callback;

        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        for(int cnt = 0; cnt< bltcLights.size(); cnt ++){
            BltcLight light = bltcLights.get(cnt);
            // Offline lights are left out so they cannot keep the check waiting, and null entries
            // are skipped.
            if(light != null && light.status != ConnectionStatus.OFFLINE) {
                fwVerMap.put(light.meshAddress, "");
            }
        }

        // The listener is registered before the broadcast goes out. If no light is online, the map
        // is empty and the first check reports success with it.
        BltcMeshCommand.getInstance().addFwVerListener(fwVerListener);
        getAllFwVer();
        BltcDebug.DbgLog(TAG, "start, total online size=" + fwVerMap.size());
    }

    private void getAllFwVer(){
        // 0xFFFF: broadcast to all mesh devices
        BltcMeshCommand.getInstance().getFwVer(65535);
        // Arms the first check; later checks are armed by replies and retries.
        mHandler.postDelayed(runnableReceiveFwTimeOut, RECEIVE_FW_TIME_OUT);
    }

    /**
     * Returns true for an empty map.
     */
    private boolean isAllReceived(){
        synchronized (fwVerMap) {
        for (Map.Entry<Integer, String> entry : fwVerMap.entrySet()) {
            if(Strings.isEmpty(entry.getValue())){
                return false;
            }
        }
        }

        return true;
    }

    private void end(){
        // Drops any pending check before the looper stops.
        mHandler.removeCallbacksAndMessages(null);
        BltcMeshCommand.getInstance().removeFwVerListener(fwVerListener);
        mHandler.getLooper().quit();
        BltcDebug.DbgLog(TAG, "end, receivedCnt=" + receivedCnt + ",total online size=" + fwVerMap.size());
    }

    /**
     * Both methods receive the helper's own map, not a copy.
     */
    public interface Callback{
        void onSuccess(HashMap<Integer, String> resultFwVerList);
        void onFalid(HashMap<Integer, String> resultFwVerList);
    }
}
