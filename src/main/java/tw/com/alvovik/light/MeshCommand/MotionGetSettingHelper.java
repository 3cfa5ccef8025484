/*
 * Reads a motion sensor's settings from the mesh into the shared BltcMotionSensor record for one
 * address. start() registers motionListener and requests three setting groups: params1, params2
 * and alarm. Each matching reply fills in the record, sets its received flag and calls checkEnd().
 * runnableCheck runs on a private HandlerThread every 1000 ms and asks again only for the groups
 * still missing, until all arrive or the retries run out. stop() ends both paths by removing the
 * listener and the pending posts and by quitting the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.util.BltcDebug;

public class MotionGetSettingHelper {
    private String TAG = MotionGetSettingHelper.class.getSimpleName();

    private Callback mCallback;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private BltcMotionSensor mMotionSensor;

    /**
     * There is one flag per setting group, and the flags also decide which requests sendCmd()
     * repeats.
     */
    private boolean isReceivedStatus1 = false;
    private boolean isReceivedStatus2 = false;
    private boolean isReceivedAlarm = false;
    private int retryCnt = 0;
    private HandlerThread mHandlerThread = new HandlerThread(TAG + "HandlerThread");
    private Handler mHandler;


    public interface Callback {
        void onSuccess(int deviceAddr);
        void onFail(int deviceAddr);
    }



    public MotionGetSettingHelper(int deviceAddr, Callback callback) {
        // The thread is started here so the handler exists before start() posts to it; once stop()
        // quits the thread, the instance cannot be reused.
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mDeviceAddr = deviceAddr;
        // Reusing the record held by BltcMotionSensors lets the replies update that shared record;
        // an unknown address first gets a new record added to the registry.
        mMotionSensor = BltcMotionSensors.getInstance().getByMeshAddress(mDeviceAddr);
        if (mMotionSensor == null) {
            mMotionSensor = new BltcMotionSensor();
            mMotionSensor.meshAddress = mDeviceAddr;
            BltcMotionSensors.getInstance().add(mMotionSensor);
        }
        BltcDebug.DbgLog(TAG, "create, meshAddr=" + deviceAddr + ",mMotionSensor=" + mMotionSensor.toString());
    }


    public void start() {
        bltcMeshCommand.motionListenerAdd(motionListener);
        sendCmd();
        mHandler.postDelayed(runnableCheck, 1000);
    }


    /**
     * Skipping groups already received stops retries from asking again for settings that are
     * already stored.
     */
    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd," + "isReceivedStatus1=" + isReceivedStatus1 + "," + "isReceivedStatus2=" + isReceivedStatus2 + "," + "isReceivedAlarm=" + isReceivedAlarm);
        if (!isReceivedStatus1)
            bltcMeshCommand.motionGetParams1(mDeviceAddr);

        if (!isReceivedStatus2)
            bltcMeshCommand.motionGetParams2(mDeviceAddr);

        if (!isReceivedAlarm)
            bltcMeshCommand.motionGetAlarm(mDeviceAddr);

    }


    // ------------ retry runnable ------------------
    // re-requests missing settings until all arrive
    // or the retry limit is reached
    // ------------ retry runnable ------------------
    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
            // This is checked first, so a reply that arrived since the last tick ends the run as a
            // success before any retry.
            if (isReceivedStatus1 && isReceivedStatus2 && isReceivedAlarm) {
                if (mCallback != null)
                    mCallback.onSuccess(mDeviceAddr);
                stop();
                return;
            }

            // Requests go out at 0, 1000, 2000 and 3000 ms as retryCnt runs from 0 to 3; the check
            // at 4000 ms finds retryCnt at 3 and reports onFail.
            if (retryCnt < 3) {
                sendCmd();
                retryCnt++;
                mHandler.postDelayed(runnableCheck, 1000);
            }
            else {
                if (mCallback != null) {
                    mCallback.onFail(mDeviceAddr);
                }
                stop();
            }
        }
    };


    private BltcMeshCommand.MotionListener motionListener = new BltcMeshCommand.MotionListener() {
        @Override
        public void receiveLux(int deviceAddr, int value1, int value2) {
            // do nothing
        }

        @Override
        public void receiveParams1(int deviceAddr, byte mode, int targetAddr, int reserve11, int eventTime) {
            // Listener callbacks carry any sensor's address, and only replies for this helper's
            // address are applied.
            if (mDeviceAddr != deviceAddr)
                return;
            mMotionSensor.setMode(mode);
            mMotionSensor.targetAddress = targetAddr;
            mMotionSensor.eventTime = eventTime;
            isReceivedStatus1 = true;
            // Masking with 0xff prints the mode byte as 0 to ff, not as a sign-extended negative
            // value.
            BltcDebug.DbgLog(TAG, "receiveParams1," + "mMode=0x" + Integer.toHexString(mMotionSensor.getMode() & 0xff) + ",targetAddress=" + mMotionSensor.targetAddress + ",eventTime=" + mMotionSensor.eventTime);
            checkEnd();
        }

        @Override
        public void receiveParams2(int deviceAddr, int sensitivity, int luxOff, int LuxOn, int reserve12) {
            if (mDeviceAddr != deviceAddr)
                return;
            mMotionSensor.sensitivity = sensitivity;
            mMotionSensor.luxOff = luxOff;
            mMotionSensor.luxOn = LuxOn;
            isReceivedStatus2 = true;
            BltcDebug.DbgLog(TAG, "receiveParams2," + "sensitivity=" + mMotionSensor.sensitivity + "," + "luxOff=" + mMotionSensor.luxOff + "," + "luxOn=" + LuxOn);
            checkEnd();
        }

        @Override
        public void receiveAlarmTime(int deviceAddr, boolean isOnTime, int onHour, int onMinute, int alarmType, boolean isOffTime, int offHour, int offMinute, int reserve11) {
            if (mDeviceAddr != deviceAddr)
                return;

            mMotionSensor.hourOn = onHour;
            mMotionSensor.minuteOn = onMinute;
            mMotionSensor.hourOff = offHour;
            mMotionSensor.minuteOff = offMinute;

            // Any nonzero alarmType, not only 1, maps to LIGHT_SENSOR_EVENT.
            if (alarmType == 0) {
                mMotionSensor.setLightSensorMode(BltcMotionSensor.LightSensorMode.TIMER);
            } else {
                mMotionSensor.setLightSensorMode(BltcMotionSensor.LightSensorMode.LIGHT_SENSOR_EVENT);
            }

            isReceivedAlarm = true;
            BltcDebug.DbgLog(TAG, "receiveAlarmTime, on time=" + onHour + ":" + onMinute + ",off time=" + offHour + ":" + offMinute);
            checkEnd();
        }

        @Override
        public void receiveConfigCommit(int deviceAddr, boolean b) {
            // do nothing
        }
    };


    /**
     * This lets the last reply to arrive report success at once instead of waiting for the next
     * 1000 ms check.
     */
    private void checkEnd() {
        BltcDebug.DbgLog(TAG, "checkEnd," + "isReceivedStatus1=" + isReceivedStatus1 + "," + "isReceivedStatus2=" + isReceivedStatus2 + "," + "isReceivedAlarm=" + isReceivedAlarm);
        if (isReceivedStatus1 && isReceivedStatus2 && isReceivedAlarm) {
            if (mCallback != null)
                mCallback.onSuccess(mDeviceAddr);
            stop();
        }
    }


    private void stop() {
        BltcDebug.DbgLog(TAG, "stop");
        // Once the listener is removed, later replies no longer change the record; clearing the
        // handler drops any pending check before the thread quits.
        bltcMeshCommand.motionListenerRemove(motionListener);
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
    }

}
