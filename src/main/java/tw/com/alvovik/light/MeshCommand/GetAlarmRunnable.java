/*
 * Reads one alarm, by id, from a mesh device and retries on a Timer until the matching reply
 * arrives. getAlarm registers the listener, sends the first request and starts ticks at 100 ms and
 * then every 3 seconds; each tick re-sends until three retries are spent, then reports failure. A
 * matching reply reports success with the received alarm info. Both outcomes go through end, which
 * drops the listener and cancels the timer, and replies and ticks lock on the same object so only
 * one outcome is reported.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.util.BltcDebug;

public class GetAlarmRunnable extends MeshCmdRunnable {
    /**
     * Uses the instance's default toString, so log lines from concurrent runs can be told apart.
     */
    private String TAG = this.toString();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private int mAlarmId;
    private int retryCnt = 0;
    private Timer mTimer;
    private GetAlarmDoneCallback mGetAlarmDoneCallback;

    public GetAlarmRunnable(int deviceAddr, int alarmId, GetAlarmDoneCallback callback) {
        mDeviceAddr = deviceAddr;
        mAlarmId = alarmId;
        mGetAlarmDoneCallback = callback;
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getAlarm();
    }

    private void getAlarm() {
        bltcMeshCommand.alarmReceiveListenerAdd(mListener);
        bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmId);
        mTimer.schedule(new TimeoutTask(), 100, 3000);
        Log.d(TAG, "getAlarm, timer schedule start");
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Requests go out at 0 ms and on the ticks at 100, 3100 and 6100 ms; the tick at 9100
            // ms, with retryCnt at 3, fails.
            if (retryCnt < 3) {
                retryCnt++;
                bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmId);
                BltcDebug.DbgLog(TAG, this.toString() + ",Get alarm try again, alarmId=" + mAlarmId + ", meshAddr=" + mDeviceAddr + ", time out, retryCnt=" + retryCnt);
            } else {
                BltcDebug.DbgLog(TAG, this.toString() + ",Get scene fail, alarmId=" + mAlarmId + ", meshAddr=" + mDeviceAddr);
                if (mCallback != null) {
                    mCallback.onFail();
                }
                if (mGetAlarmDoneCallback != null) {
                    mGetAlarmDoneCallback.getAlarmFail(mDeviceAddr, mAlarmId);
                }
                end();
            }
        }
    };

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo alarmInfo, int meshAddress) {
            // Replies for another device or another alarm id are dropped before the lock is taken.
            if (meshAddress != mDeviceAddr || alarmInfo.id != mAlarmId) {
                return;
            }
            synchronized (GetAlarmRunnable.this) {
                // A run already ended reports nothing more.
                if (mTimer == null) {
                    return;
                }
                BltcDebug.DbgLog(TAG, this.toString() + ",onSuccess,meshAddress=" + meshAddress + ",alarmId=" + alarmInfo.id);
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
                if (mGetAlarmDoneCallback != null) {
                    mGetAlarmDoneCallback.getAlarmSuccess(mDeviceAddr, alarmInfo);
                }
                end();
            }
        }
    };

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmReceiveListenerRemove(mListener);
            }
        });
    }

    private void stopTimeoutTask() {
        if (mTimer != null) {
            mTimer.cancel();
            // Clearing mTimer is the signal both the tick and the listener check to stop once the
            // run has ended.
            mTimer = null;
            BltcDebug.DbgLog(TAG, ",Stop timer");
        }
    }

    private void end() {
        removeListener();
        stopTimeoutTask();
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (GetAlarmRunnable.this) {
                // A tick already queued when end cancels the timer sees null here and does
                // nothing.
                if (mTimer != null) {
                    timeOutRunnable.run();
                }
            }
        }
    }

    public interface GetAlarmDoneCallback {
        void getAlarmSuccess(int meshAddress, BltcAlarmInfo alarmInfo);
        void getAlarmFail(int meshAddress, int alarmId);
    }
}
