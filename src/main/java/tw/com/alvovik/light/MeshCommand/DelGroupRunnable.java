/*
 * Removes a mesh device from one group and confirms it by watching the group lists the device
 * reports back. delGroup registers the listener, arms a 3-second timeout on a Handler and sends
 * the delete; a reply from the device that still lists the group, or a timeout, re-sends. Both
 * paths share retryCnt, so together they allow three re-sends before onFail, while a reply without
 * the group gives onSuccess. endDelGroup drops the listener and cancels any pending timeout on
 * either outcome.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.util.List;

public class DelGroupRunnable extends MeshCmdRunnable {
    private String TAG = DelGroupRunnable.this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private int mTargetGroupAddr = 0x0000;
    private int retryCnt = 0;
    private Handler mHandler = new Handler();

    public DelGroupRunnable(int deviceAddr, int targetGroupAddr) {
        // Group addresses start at 0x8000, device addresses lie below it
        if (deviceAddr >= 32768) {
            // Out-of-range addresses are only logged; the object is still built and the command
            // later sent with them.
            Log.d(TAG, "device meshAddr=" + deviceAddr + ", no correct");
        }
        if (targetGroupAddr < 32768) {
            Log.d(TAG, "groupAddr=" + targetGroupAddr + ", no correct");
        }
        mDeviceAddr = deviceAddr;
        mTargetGroupAddr = targetGroupAddr;
    }

    @Override
    public void run() {
        super.run();
        delGroup();
    }

    private void delGroup() {
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mHandler.postDelayed(timeOutRunnable, 3000);
        bltcMeshCommand.delGroup(mDeviceAddr, mTargetGroupAddr);
        Log.d(TAG, "Start del " + mDeviceAddr + " from group " + mTargetGroupAddr);
    }

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int meshAddress, List<Integer> groupAddrList) {
            // Replies from other devices reach the same listener and are ignored.
            if (meshAddress != mDeviceAddr) {
                return;
            }

            // Example: with target 0x8001 still in the first reply's list, retryCnt rises to 1 and
            // the delete is re-sent; a later reply that no longer holds it ends in success.
            if (groupAddrList.contains(mTargetGroupAddr)) {
                if (retryCnt < 3) {
                    retryCnt++;
                    bltcMeshCommand.delGroup(meshAddress, mTargetGroupAddr);
                    // The pending timeout is replaced rather than added to, so only one timer runs
                    // after each re-send.
                    mHandler.removeCallbacks(timeOutRunnable);
                    mHandler.postDelayed(timeOutRunnable, 3000);
                    Log.d(TAG, "Del " + meshAddress + " from group " + mTargetGroupAddr + ",Receive NG, retryCnt=" + retryCnt);
                } else {
                    Log.d(TAG, "Del " + meshAddress + " from group " + mTargetGroupAddr + ",Retry count over");
                    if (mCallback != null) {
                        mCallback.onFail();
                    }
                    endDelGroup();
                }
            } else {
                Log.d(TAG, "Del " + meshAddress + " from group " + mTargetGroupAddr + ",success");
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
                endDelGroup();
            }
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // The timer posts itself again after each re-send; on the fourth expiry with no
            // retries left it fails instead.
            if (retryCnt < 3) {
                retryCnt++;
                bltcMeshCommand.delGroup(mDeviceAddr, mTargetGroupAddr);
                mHandler.postDelayed(timeOutRunnable, 3000);
                Log.d(TAG, "Del " + mDeviceAddr + " from group " + mTargetGroupAddr + ",Time-out, retryCnt=" + retryCnt);
            } else {
                Log.d(TAG, "Del " + mDeviceAddr + " from group " + mTargetGroupAddr + ",Time-out, Retry count over");
                if (mCallback != null) {
                    mCallback.onFail();
                }
                endDelGroup();
            }
        }
    };

    private void removeListener() {
        // Removal runs on AsyncTask's background executor, so it takes effect after this call
        // returns and may trail a callback already under way.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeReceiveGroupAddressListener(mListener);
            }
        });
    }

    private void endDelGroup() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }
}
