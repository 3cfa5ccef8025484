/*
 * Asks one device for its firmware version as a MeshCmdRunnable step, resending on each 3 s
 * timeout. run() sends the request, starts a Timer and registers the listener. A reply for this
 * address reports success, while each timeout either resends or, after three resends, reports
 * failure. mTimer doubles as the "still active" flag: endGetFwVer nulls it, and both the listener
 * and the timeout task check it under the instance lock, so only one outcome is reported.
 */
package tw.com.alvovik.light.MeshCommand;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class GetFwVerRunnable extends MeshCmdRunnable {
    private String TAG = GetFwVerRunnable.this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;

    private int retryCnt = 0;
    private Timer mTimer;
    private GetFwVerCallback mFwVerCallback = null;

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: timeouts at about 3, 6 and 9 s resend with retryCnt 1, 2 and 3, and the one
            // at about 12 s fails. That makes four requests in all.
            if (retryCnt < 3) {
                retryCnt++;
                bltcMeshCommand.getFwVer(mDeviceAddr);
                // A TimerTask cannot be scheduled twice, so each wait gets a new TimeoutTask.
                if(mTimer != null){mTimer.schedule(new TimeoutTask(),3000L);}
                Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);
            }else{
                Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt over");

                if(mCallback != null) {
                    mCallback.onFail();
                }
                if(mFwVerCallback != null){mFwVerCallback.onFail(mDeviceAddr);}

                // This runs inside TimeoutTask's lock, so nulling mTimer here stops a reply that
                // is waiting on the lock from also reporting success.
                endGetFwVer();
            }
        }
    };

    public interface GetFwVerCallback{
        void onSuccessed(int meshAddr, String fwVer, int otaAble, int otaStatus);
        void onFail(int meshAddr);
    }

    public GetFwVerRunnable(int deviceAddr, GetFwVerCallback fwVerCallback){
        mDeviceAddr = deviceAddr;
        mFwVerCallback = fwVerCallback;
    }

    @Override
    public void run() {
        super.run();
        // Addresses from 0x8000 up send nothing. Only the per-request callback is told of the
        // failure; mCallback is not.
        if (mDeviceAddr < 0x8000){
            getFwVer();
            bltcMeshCommand.addFwVerListener(mListener);
        } else {
            mFwVerCallback.onFail(mDeviceAddr);
        }
    }

    /**
     * mTimer is set under the instance lock that the listener and TimeoutTask use for their check.
     */
    private synchronized void getFwVer() {
        bltcMeshCommand.getFwVer(mDeviceAddr);
        Log.d(TAG, "Get FwVer of " + mDeviceAddr + ", time out,  retryCnt=" + retryCnt);

        mTimer = new Timer();
        mTimer.schedule(new TimeoutTask(), 3000L);
    }

    private void endGetFwVer(){
        bltcMeshCommand.removeFwVerListener(mListener);

        if(mTimer != null){
            mTimer.cancel();
            mTimer = null;
        }
    }

    private BltcMeshCommand.FwVerListener mListener = new BltcMeshCommand.FwVerListener() {
        @Override
        public void updateFwVer(int meshAddr, String fwVer, int hasOTA, int status) {
            // Replies from other devices are dropped before the lock is taken.
            if (meshAddr != mDeviceAddr){
                return;
            }
            synchronized (GetFwVerRunnable.this) {
                // A run already ended by its timeout reports nothing more.
                if (mTimer == null) {return;}
                Log.d(TAG, "Received FwVer=" + fwVer +",MeshAddr="+meshAddr );

                if(mCallback != null){mCallback.onSuccess();}
                if(mFwVerCallback != null){mFwVerCallback.onSuccessed(mDeviceAddr, fwVer,hasOTA, status);}

                endGetFwVer();
            }
        }
    };

    /**
     * Runs on the Timer's thread. A task that fires after the run has ended finds mTimer null and
     * does nothing.
     */
    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (GetFwVerRunnable.this) {
                if (mTimer != null) {timeOutRunnable.run();}
            }
        }
    }
}
