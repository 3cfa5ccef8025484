/*
 * Removes one alarm from a mesh device and guards the request with a 3-second retry timer on a
 * Handler. run sends the remove command and arms the timer; each expiry re-sends and re-arms until
 * the retry limit is reached, then reports onFail and tears down the timer and listener. The alarm
 * id is taken from the second byte of the parameter block given to the constructor.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import tw.com.alvovik.light.model.BltcAlarmInfo;

public class DelAlarmRunnable extends MeshCmdRunnable {
    private String TAG;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private int mAlarmId;
    private int retryCnt = 0;
    private final int RETRY_CNT_LIMIT = 3;
    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * this object; that thread must have one.
     */
    private Handler mHandler = new Handler();
    private byte[] mAlarmParams = new byte[9];

    public DelAlarmRunnable(int deviceAddr, byte[] alarmParams) {
        TAG = this.getClass().getSimpleName();
        mDeviceAddr = deviceAddr;
        mAlarmParams = alarmParams;
        // Masking with 0xFF reads the byte as unsigned, e.g. a byte of 0xC8 gives 200 instead of
        // -56.
        mAlarmId = (int)mAlarmParams[1] & (0xFF);
    }

    @Override
    public void run() {
        super.run();
        delAlarm();
    }

    public void delAlarm() {
        mHandler.postDelayed(timeOutRunnable, 3000);
        bltcMeshCommand.alarmRemove(mDeviceAddr, mAlarmId);
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // retryCnt goes 1, 2, 3 on the first three expiries, each re-sending; the fourth
            // expiry, about 12 seconds after the first send, reports failure.
            if (retryCnt < RETRY_CNT_LIMIT) {
                retryCnt++;
                delAlarm();
                Log.d(TAG, "Del alarm  " + mAlarmId + " from mDevice " + mDeviceAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Del alarm  " + mAlarmId + " from mDevice " + mDeviceAddr + ",Time-out, Retry count over");
                if (mCallback != null) {
                    mCallback.onFail();
                }
                endDelAlarm();
            }
        }
    };

    private BltcMeshCommand.AlarmReceiveListener mListener = new BltcMeshCommand.AlarmReceiveListener() {
        @Override
        public void onReceive(BltcAlarmInfo alarmInfo, int meshAddress) {
            if (meshAddress != mDeviceAddr) {
                return;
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

    private void endDelAlarm() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }
}
