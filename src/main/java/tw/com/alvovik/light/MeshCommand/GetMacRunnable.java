/*
 * Reads one device's MAC address, light type and sub-type as a MeshCmdRunnable step, resending on
 * each 3 s timeout. getMac registers the listener, schedules the timeout and sends the request. A
 * matching reply reports success; after three resends, failure is reported. mTimer is the "still
 * active" flag, checked and nulled under the instance lock by both the reply path and the timeout
 * path. Unlike the reply path, the failure path reports only after it has released the lock.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.model.BltcLight;

public class GetMacRunnable extends MeshCmdRunnable {
    private String TAG = GetMacRunnable.this.getClass().getSimpleName();
    private GetMacDoneCallBack mGetMacDoneCallback;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;

    private int retryCnt = 0;

    private Timer mTimer;

    public interface GetMacDoneCallBack{
        void getMacSuccess(int deviceAddr, String mac, BltcLight.LightType type, BltcLight.SType sType);
        void getMacFail(int deviceAddr);
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (GetMacRunnable.this) {
                // A timeout that fires after a reply has ended the run stops here.
                if (mTimer == null) {
                    return;
                }
                // Trace: timeouts at about 3, 6 and 9 s resend with retryCnt 1, 2 and 3, and the
                // one at about 12 s fails. That makes four requests in all.
                if (retryCnt < 3) {
                    retryCnt++;
                    bltcMeshCommand.getMac(mDeviceAddr);
                    // Each resend needs a new TimerTask, since one cannot be scheduled twice.
                    if(mTimer != null){mTimer.schedule(new TimeoutTask(),3000L);}
                    Log.d(TAG, "Get MAC of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
                    return;
                }
                Log.d(TAG, "Get MAC fail, deviceAddr=" + mDeviceAddr);
                // Ended under the lock, reported after it: onFail and getMacFail can start the next
                // GetMacRunnable, whose addGetMacListener waits for the list that a MAC reply's
                // dispatch holds while it waits for this lock.
                endGetMac();
            }
            // Reached only on the failure path, after endGetMac has nulled mTimer.
            if(mCallback != null) {
                mCallback.onFail();
            }
            mGetMacDoneCallback.getMacFail(mDeviceAddr);
        }
    };

    public GetMacRunnable(int deviceAddr, GetMacDoneCallBack getMacDoneCallBack){
        mDeviceAddr = deviceAddr;
        mGetMacDoneCallback = getMacDoneCallBack;
        // A non-null mTimer marks the run as active from construction on.
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getMac();
    }

    private void getMac() {
        // The listener is registered before the request is sent, so an early reply is not lost.
        bltcMeshCommand.addGetMacListener(mListener);
        mTimer.schedule(new TimeoutTask(), 3000L);
        bltcMeshCommand.getMac(mDeviceAddr);
        Log.d(TAG, "Get MAC of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
    }

    private void removeListener(){
        // Removal runs on AsyncTask's executor, so endGetMac returns without waiting for it.
        // Replies that arrive until then are dropped by the mTimer check.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeGetMacListener(mListener);
            }
        });
    }

    private void endGetMac() {
        removeListener();
        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    private BltcMeshCommand.GetMacListener mListener = new BltcMeshCommand.GetMacListener() {
        @Override
        public void receivceMac(int deviceAddr, String macStr ,BltcLight.LightType type, BltcLight.SType sType) {
            // Replies for other devices are filtered out before the lock is taken.
            if (deviceAddr != mDeviceAddr){
                return;
            }
            // Success is reported while the lock is held, and endGetMac then marks the run as
            // ended.
            synchronized (GetMacRunnable.this) {
                if (mTimer == null) {
                    return;
                }
                Log.d(TAG, "Get MAC Success, deviceAddr=" + deviceAddr + ",MAC=" + macStr);

                if(mCallback != null){mCallback.onSuccess();}
                mGetMacDoneCallback.getMacSuccess(mDeviceAddr, macStr,type,sType);

                endGetMac();
            }
        }
    };

    /**
     * TimerTask body; the locking and the ended check live in timeOutRunnable.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }
}
