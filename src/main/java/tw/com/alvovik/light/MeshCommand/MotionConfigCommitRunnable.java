/*
 * Commits a motion sensor's configuration by sending a config-commit command with a CRC through
 * MeshCmdRunnableV2's three-try retry loop. The reply arrives through mListener, which run() adds
 * and which matches on the device address. A reply gives the CRC result to CommitCallback, reports
 * success to the inherited callback and stops the retries. If no reply comes,
 * runnableOnFailHandler reports onFail(). The base class then also fails the inherited callback
 * and calls end() again, which does nothing once the timer has been cleared.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class MotionConfigCommitRunnable extends MeshCmdRunnableV2 {
    private final String TAG = this.getClass().getSimpleName();

    private int mDeviceAddr;
    private int mCrc;
    private CommitCallback mCommitCallback;

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd");
            // Every attempt sends the same address and CRC that were given to the constructor.
            BltcMeshCommand.getInstance().motionConfigCommit(mDeviceAddr, mCrc, true, false);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");
            if (mCommitCallback != null)
                mCommitCallback.onFail(mDeviceAddr);
            endConfigCommit();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    private BltcMeshCommand.MotionListener mListener = new BltcMeshCommand.MotionListener() {
        @Override
        public void receiveLux(int deviceAddr, int lux1, int lux2) {

        }

        @Override
        public void receiveConfigCommit(int deviceAddr, boolean b) {
            // Replies from other sensors reach the same listener interface and are ignored here.
            if (deviceAddr != mDeviceAddr)
                return;
            BltcDebug.DbgLog(TAG, "receiveConfigCommit,crcPass=" + b);
            if (mCommitCallback != null)
                mCommitCallback.onSuccess(deviceAddr, b);
            // The inherited callback gets onSuccess even when the CRC did not pass; only
            // CommitCallback sees crcPass.
            if (mCallback != null)
                mCallback.onSuccess();
            endConfigCommit();
        }

        @Override
        public void receiveParams1(int deviceAddr, byte mode, int targetAddr, int reserved, int eventTime) {

        }

        @Override
        public void receiveParams2(int deviceAddr, int sensitivity, int luxOff, int luxOn, int reserved) {

        }

        @Override
        public void receiveAlarmTime(int deviceAddr, boolean isOnTime, int onHour, int onMinute, int alarmType, boolean isOffTime, int offHour, int offMinute, int reserve11) {

        }
    };


    public MotionConfigCommitRunnable(int meshAddress, int crc, CommitCallback callback) {
        mDeviceAddr = meshAddress;
        mCrc = crc;
        mCommitCallback = callback;
        // The listener is registered in run(), when this command runs. It stays registered
        // until a reply or the fail path calls endConfigCommit().
        setRunnable(runnableSendCmd, runnableOnFailHandler);

        BltcDebug.DbgLog(TAG, "mDeviceAddr=" + mDeviceAddr + ", crc=" + mCrc);
    }


    private void endConfigCommit() {
        // Cancels the retry timer first, so no further send is scheduled, and then stops listening
        // for replies.
        super.end();
        BltcMeshCommand.getInstance().motionListenerRemove(mListener);
    }


    public interface CommitCallback {
        void onSuccess(int deviceAddr, boolean crcPass);
        void onFail(int deviceAddr);
    }

    @Override
    public void run() {
        // Registered when this command runs, not while it waits in the queue.
        BltcMeshCommand.getInstance().motionListenerAdd(mListener);
        super.run();
    }
}
