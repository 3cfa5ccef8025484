/*
 * Writes a motion sensor's stored settings to the device and then commits them with a CRC check.
 * start() computes a CRC16 over the encoded params1 and params2 bytes and clears the sensor's
 * cache. It then posts the three set commands and the commit, 300 ms apart, on a private
 * HandlerThread. configCommit() queues a MotionConfigCommitRunnable that carries that CRC. Its
 * result, pass, CRC failure or no reply, becomes this helper's onSuccess or onFail, followed by
 * stop().
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class MotionUpdateSettingHelper {
    private String TAG = MotionUpdateSettingHelper.class.getSimpleName();

    private Callback mCallback;
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private BltcMotionSensor mMotionSensor;
    private int crcResult;

    private boolean isOkStatus1 = false;
    private boolean isOkStatus2 = false;
    private boolean isOkAlarm = false;
    private int retryCnt = 0;

    /**
     * This is the spacing between the posted steps: params1 at 300 ms, params2 at 600, alarm at
     * 900 and the commit at 1200.
     */
    private final int CMD_INTERVAL = 300;
    private HandlerThread mHandlerThread = new HandlerThread(TAG + "HandlerThread");
    private Handler mHandler;



    public interface Callback {
        void onSuccess(int deviceAddr);
        void onFail(int deviceAddr);
    }


    public MotionUpdateSettingHelper(int deviceAddr, Callback callback) {
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        mCallback = callback;
        mDeviceAddr = deviceAddr;
        // Settings are read from the registry's record, so they must be set there before start();
        // an unknown address gets a new record added.
        mMotionSensor = BltcMotionSensors.getInstance().getByMeshAddress(mDeviceAddr);
        if (mMotionSensor == null) {
            mMotionSensor = new BltcMotionSensor();
            mMotionSensor.meshAddress = mDeviceAddr;
            BltcMotionSensors.getInstance().add(mMotionSensor);
        }
        BltcDebug.DbgLog(TAG, "mDevceaddr=" + mDeviceAddr);
    }


    public void start() {
        BltcDebug.DbgLog(TAG, "start,retryCnt=" + retryCnt);
        sendCmd();
    }


    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd");
        byte[] bytesParams1 = bltcMeshCommand.motionGenerateParams1(mMotionSensor);
        byte[] bytesParams2 = bltcMeshCommand.motionGenerateParams2(mMotionSensor);
        // Params2 is placed right after params1; for example, a 5-byte block and a 7-byte block
        // give a 12-byte buffer with params2 starting at offset 5.
        byte[] allParamsBuf = new byte[bytesParams1.length + bytesParams2.length];
        int aLen = bytesParams1.length;
        int bLen = bytesParams2.length;
        System.arraycopy(bytesParams1, 0, allParamsBuf, 0, aLen);
        System.arraycopy(bytesParams2, 0, allParamsBuf, aLen, bLen);
        // The CRC covers only the two params blocks, not the alarm settings, and it uses the
        // record as it is now. The set commands read the record again 300 to 900 ms later, so
        // changing it in between makes the values sent differ from the values the CRC was computed
        // over.
        crcResult = BltcUtil.crc16(allParamsBuf);

        BltcDebug.DbgLog(TAG, "bufParams1=" + BltcUtil.bytesToHex(bytesParams1, ','));
        BltcDebug.DbgLog(TAG, "bufParams2=" + BltcUtil.bytesToHex(bytesParams2, ','));
        BltcDebug.DbgLog(TAG, "allParamsBuf=" + BltcUtil.bytesToHex(allParamsBuf, ','));
        BltcDebug.DbgLog(TAG, "crcResult=0x" + Integer.toHexString(crcResult).toUpperCase());

        // This is sent at once, ahead of the first set command at 300 ms.
        bltcMeshCommand.motionClearSensorCache(mMotionSensor.meshAddress);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.motionSetParams1(mMotionSensor);
            }
        }, CMD_INTERVAL);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.motionSetParams2(mMotionSensor);
            }
        }, CMD_INTERVAL * 2);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.motionSetAlarm(mMotionSensor);
            }
        }, CMD_INTERVAL * 3);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                configCommit();
            }
        }, CMD_INTERVAL * 4);

    }



    private void configCommit() {
        BltcDebug.DbgLog(TAG, "configCommit");
        (new MotionConfigCommitRunnable(mDeviceAddr, crcResult, new MotionConfigCommitRunnable.CommitCallback() {
            @Override
            public void onSuccess(int deviceAddr, boolean crcPass) {

                if (deviceAddr != mDeviceAddr)
                    return;

                if (mCallback != null) {
                    // A reply with crcPass false still counts as a reply, but this helper reports
                    // it as onFail.
                    if (crcPass) {
                        BltcDebug.DbgLog(TAG, "config commit success");
                        mCallback.onSuccess(mDeviceAddr);
                    }
                    else {
                        BltcDebug.DbgLog(TAG, "config commit fail, crc error");
                        mCallback.onFail(mDeviceAddr);
                    }
                }
                stop();
            }

            @Override
            public void onFail(int deviceAddr) {
                if (deviceAddr != mDeviceAddr)
                    return;
                BltcDebug.DbgLog(TAG, "config commit fail");
                if (mCallback != null) {
                    mCallback.onFail(mDeviceAddr);
                }
                stop();
            }
        })).go();
    }


    private void stop() {
        // stop() is only called after the commit result, when no posted step remains; quitting the
        // thread makes the instance single-use.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quit();
    }

}
