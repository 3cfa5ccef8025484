/*
 * Queries one mesh device for its status and reports one outcome, success or failure, to both the
 * base-class callback and a QueryStatusCallback. run checks the address, then queryStatus
 * registers a status listener and starts a repeating timer. Each timer tick sends a query until
 * three have gone out, and the tick after that reports failure. Whichever of the listener and the
 * timer reaches mReported first wins, and end then detaches the listener and stops the timer.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.util.BltcDebug;

public class QueryStatusRunnable extends MeshCmdRunnable {
    private String TAG;
    private int mDeviceAddr;
    private BltcMeshCommand bltcMeshCommand;
    private Timer mTimer;
    private int retryCnt = 0;
    private QueryStatusCallback mQueryStatusCallback;
    private int mSceneId;
    /**
     * Set by the first outcome, so a status reply racing with the final timeout tick cannot report
     * both success and failure.
     */
    private final AtomicBoolean mReported = new AtomicBoolean(false);

    public QueryStatusRunnable(int deviceAddr, QueryStatusCallback queryStatusCallback) {
        TAG = this.getClass().getSimpleName();
        bltcMeshCommand = BltcMeshCommand.getInstance();
        mDeviceAddr = deviceAddr;
        mQueryStatusCallback = queryStatusCallback;
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        // device address must be in 0~255
        if (mDeviceAddr < 0 || mDeviceAddr > 255) {
            // The listener was never registered on this path, so only the timer needs cancelling
            // before failing at once.
            mTimer.cancel();
            if (mCallback != null) {
                mCallback.onFail();
            }
            if (mQueryStatusCallback != null) {
                mQueryStatusCallback.getStatusFail(mDeviceAddr);
            }
            return;
        }
        queryStatus();
    }

    private void queryStatus() {
        bltcMeshCommand.addQueryStatusListener(mListener);
        // The first tick, at 100 ms, sends the first query, and later ticks come every 3000 ms.
        // Queries therefore go out at about 100, 3100 and 6100 ms, and failure is reported at
        // about 9100 ms if no reply arrives.
        mTimer.schedule(new TimeoutTask(), 100, 3000);
    }


    private BltcMeshCommand.QueryStatusListener mListener = new BltcMeshCommand.QueryStatusListener() {
        @Override
        public void onReceivedStatus(int from, int present, int target, int remaining, byte flag, int sceneId) {
            // Replies from every device reach this listener, so only the queried address counts.
            if (from != mDeviceAddr) {
                return;
            }
            if (!mReported.compareAndSet(false, true)) {
                return;
            }
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            if (mQueryStatusCallback != null) {
                mQueryStatusCallback.getStatusSuccess(from, present, target, remaining, flag, sceneId);
            }
            end();
        }
    };


    private class TimeoutTask extends TimerTask {

        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // retryCnt counts the queries already sent; at 3 the next tick gives up instead of
            // sending a fourth.
            if (retryCnt < 3) {
                retryCnt++;
                bltcMeshCommand.queryStatus(mDeviceAddr);
            } else {
                if (!mReported.compareAndSet(false, true)) {
                    return;
                }
                if (mCallback != null) {
                    mCallback.onFail();
                }
                if (mQueryStatusCallback != null) {
                    mQueryStatusCallback.getStatusFail(mDeviceAddr);
                }
                end();
            }
        }
    };


    private void removeListener() {
        // Removal runs on an AsyncTask background thread, so it may finish after end returns. A
        // late reply that still arrives is dropped by the mReported check.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeQueryStatusListener(mListener);
            }
        });
    }


    /**
     * The null check makes repeated calls harmless once the timer has been cancelled and cleared.
     */
    private synchronized void end() {
        removeListener();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
            BltcDebug.DbgLog(TAG, "Stop timer");
        }
    }

    public interface QueryStatusCallback {
        void getStatusSuccess(int from, int present, int target, int remaining, byte flag, int sceneId);

        void getStatusFail(int deviceAddress);
    }
}
