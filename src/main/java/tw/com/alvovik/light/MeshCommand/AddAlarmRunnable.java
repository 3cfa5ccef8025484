/*
 * Sends one alarm to one mesh device and confirms it by reading it back. run registers mListener
 * with the shared BltcMeshCommand and calls addAlarm. addAlarm arms a 3000 ms timeout, sends the
 * alarm parameters and, 500 ms later, requests that alarm by id. The listener acts only on replies
 * from the target address with the same alarm id. It reports success or failure through mCallback,
 * depending on whether the returned alarm compares equal. The timeout resends up to three times
 * and then fails. Every ending goes through endAddAlarm, which cancels the pending timeout and
 * unregisters the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.telink.util.Arrays;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.util.BltcDebug;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class AddAlarmRunnable extends MeshCmdRunnable {
    private final String TAG = getClass().getSimpleName();
    /**
     * Counts resends triggered by timeouts; with the limit of 3, the device gets at most four
     * sends in total.
     */
    private int retryCnt = 0;
    private static final int TIME_OUT_DURATION=3000;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this runnable, so
     * the timeouts and the delayed reads run on that thread.
     */
    private Handler mHandler = new Handler();

    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    private int mDeviceAddr;
    private BltcAlarmInfo mAlarmInfo;
    /**
     * Built once in the constructor and reused unchanged by every retry.
     */
    private byte[] mAlarmParams;

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo bltcAlarmInfo, int meshAddress) {
            // The listener receives alarm replies for every device, so replies from other
            // addresses are dropped here.
            if (meshAddress != mDeviceAddr){
                return;
            }

            DbgLog(TAG, "Receive alram, meshAddr="+ meshAddress);
            DbgLog(TAG, "mAlarmInfo="+ mAlarmInfo.getDetailString());
            DbgLog(TAG, "get alarmInfo="+ bltcAlarmInfo.getDetailString());
            // A reply for a different alarm id on the same device is ignored and leaves the
            // timeout running.
            if (mAlarmInfo.id == bltcAlarmInfo.id) {
                if (mAlarmInfo.compare(bltcAlarmInfo)) {
                    Log.d(TAG, "Add alarm success, get alarm compare ok");
                    if (mCallback != null) {
                        mCallback.onSuccess();
                    }
                } else {
                    Log.d(TAG, "Add alarm fail, get alarm compare NG");
                    DbgLog(TAG, "mAlarmInfo="+ mAlarmInfo.getDetailString());
                    DbgLog(TAG, "get alarmInfo="+ bltcAlarmInfo.getDetailString());
                    if (mCallback != null) {
                        mCallback.onFail();
                    }
                }
                endAddAlarm();
            }
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Without a matching reply, timeouts fire at about 3 s, 6 s, 9 s and 12 s after the
            // first send. The first three resend, and the fourth fails the command.
            if (retryCnt < 3) {
                retryCnt++;
                addAlarm();
                Log.d(TAG, "Add alarm , meshAddress= "+ mDeviceAddr +
                        ",alarmId="+ mAlarmInfo.id +
                        ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Add alarm , meshAddress= "+ mDeviceAddr +
                        ",alarmId="+ mAlarmInfo.id +
                        ",Time-out , Retry count over");
                if (mCallback != null) {
                    mCallback.onFail();
                }
                endAddAlarm();
            }

        }
    };

    /**
     *  @param meshAddr 要加入Alarm的燈或其他設備的MeshAddress
     * @param bltcAlarmInfo 欲加入的Alarm的資料
     *
     */
    public AddAlarmRunnable(int meshAddr, BltcAlarmInfo bltcAlarmInfo){
        mDeviceAddr = meshAddr;
        mAlarmInfo = bltcAlarmInfo;
        byte opcode = 0;
        // Odd ids get start-alarm parameters and even ids get stop-alarm parameters, both with
        // opcode 0. For example, id 3 builds start parameters and id 4 builds stop parameters.
        if (mAlarmInfo.id % 2 == 1) {
            mAlarmParams = bltcMeshCommand.getStartAlarmParams(opcode, mAlarmInfo);
        } else {
            mAlarmParams = bltcMeshCommand.getStopAlarmParams(opcode, mAlarmInfo);
        }

        BltcDebug.DbgLog(TAG, "mAlarmInfo," + mAlarmInfo.getDetailString());
        BltcDebug.DbgLog(TAG, "mAlarmParams," + Arrays.bytesToHexString(mAlarmParams,":"));

    }



    @Override
    public void run() {
        super.run();
        // Registered once, before the first send; addAlarm also runs for each retry.
        bltcMeshCommand.alarmReceiveListenerAdd(mListener);
        addAlarm();

    }

    private void addAlarm() {
        // The timeout is armed before sending, so a lost reply still leads to a retry or a
        // failure.
        mHandler.postDelayed(timeOutRunnable, TIME_OUT_DURATION);
        bltcMeshCommand.alarmAdd(mDeviceAddr, mAlarmParams);
        // Each send is followed 500 ms later by a read of the same alarm id; the device's answer
        // arrives through mListener.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmGet(mDeviceAddr, mAlarmInfo.id);
            }
        }, 500);

        BltcDebug.DbgLog(TAG,"Add alarm"
                + "  to device" +
                ", meshAddress= " + mDeviceAddr +
                ",AlarmInfo,"+ mAlarmInfo.getDetailString());

    }

    private void removeListener() {
        // Unregistration runs on AsyncTask's background executor, so it happens after endAddAlarm
        // returns rather than inside the listener callback that may have called it.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.alarmReceiveListenerRemove(mListener);
            }
        });
    }

    /**
     * This is the single ending for a matching compare, a failed compare and exhausted retries.
     * Removing timeOutRunnable stops any further resends.
     */
    private void endAddAlarm() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }


}
