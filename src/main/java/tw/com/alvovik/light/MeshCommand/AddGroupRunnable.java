/*
 * Adds one device to one group and confirms it from the group list the device reports. run calls
 * addGroup, which registers a group-address listener, arms a 3000 ms timeout and sends the
 * add-group command. For replies from the target address, the listener either succeeds, fails with
 * GROUP_REGISTER_FULL or resends. The timeout fails at once for an offline device and otherwise
 * resends. Both paths share retryCnt and a limit of 3. Each outcome goes to mCallback and
 * mResultCallback, then endAddGroup stops the timeout and unregisters the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.os.Handler;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.List;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

/**
 * Add {@link BltcLight} to Bltc Group
 */
public class AddGroupRunnable extends MeshCmdRunnable {
    private String TAG = getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    /**
     * Add {@link BltcLight} to this group
     */
    private int mTargetGroupAddr = 0;
    /**
     * mDevice is looked up once in the constructor; the timeout reads its status field at the
     * moment it fires.
     */
    private int mDeviceAddr;
    private BltcLight mDevice;
    private int retryCnt = 0;
    private Handler mHandler = new Handler();
    /**
     * Set in addGroup and used only to build log text.
     */
    private String deviceName;
    /**
     * Reason strings passed to onFail; AddGroupHelper checks for GROUP_REGISTER_FULL to sort its
     * results.
     */
    public static final String ADD_GROUP_FAIL = "add group fail";
    public static final String GROUP_REGISTER_FULL = "group register full";

    private BltcMeshCommand.ReceiveGroupAddressListener mListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int meshAdrr, List<Integer> groupAddrList) {
            if (meshAdrr != mDeviceAddr) {
                return;
            }
            // The int is autoboxed, so contains matches the group address by value.
            if (groupAddrList.contains(mTargetGroupAddr)) {
                DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",success");
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
                if (mResultCallback != null) {
                    mResultCallback.onSuccess(mDeviceAddr);
                }
                endAddGroup();
            } else {
                // Eight or more groups without the target counts as full. For example, a reply
                // listing 8 other groups ends with GROUP_REGISTER_FULL and no retry.
                if (groupAddrList.size() >= 8) {
                    if (mCallback != null) {
                        mCallback.onFail();
                    }
                    if (mResultCallback != null) {
                        mResultCallback.onFail(mDeviceAddr, GROUP_REGISTER_FULL);
                    }
                    endAddGroup();
                    return;
                }
                if (retryCnt < 3) {
                    retryCnt++;
                    bltcMeshCommand.addGroup(meshAdrr, mTargetGroupAddr);
                    // A resend caused by a reply restarts the 3000 ms timer, so the old timeout
                    // does not fire right after it. retryCnt is shared with the timeout path, so
                    // the two paths together resend at most 3 times.
                    mHandler.removeCallbacks(timeOutRunnable);
                    mHandler.postDelayed(timeOutRunnable, 3000);
                    DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Receive NG, retryCnt=" + retryCnt);
                } else {
                    DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Retry count over");
                    if (mCallback != null) {
                        mCallback.onFail();
                    }
                    if (mResultCallback != null) {
                        mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                    }
                    endAddGroup();
                }
            }
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Offline is checked first, so an offline device fails at its first timeout without
            // any resend.
            if (mDevice.status.equals(ConnectionStatus.OFFLINE)) {
                DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",device offline fail");
                if (mCallback != null) {
                    mCallback.onFail();
                }
                if (mResultCallback != null) {
                    mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                }
                endAddGroup();
            } else {
                if (retryCnt < 3) {
                    retryCnt++;
                    bltcMeshCommand.addGroup(mDeviceAddr, mTargetGroupAddr);
                    // This task has already fired, so it is reposted without first removing a
                    // pending copy.
                    mHandler.postDelayed(timeOutRunnable, 3000);
                    DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Time-out, retryCnt=" + retryCnt);
                } else {
                    DbgLog(TAG, "Add " + deviceName + " to group " + mTargetGroupAddr + ",Time-out, Retry count over");
                    if (mCallback != null) {
                        mCallback.onFail();
                    }
                    if (mResultCallback != null) {
                        mResultCallback.onFail(mDeviceAddr, ADD_GROUP_FAIL);
                    }
                    endAddGroup();
                }
            }
        }
    };

    /**
     *
     * @param meshAddr 要加入Group的燈或其他設備的MeshAddress
     * @param groupAddr 要加入的群組
     */
    public AddGroupRunnable(int meshAddr, int groupAddr, AddGroupResultCallback resultCallback){
        // Device addresses are expected below 0x8000 and group addresses at or above it.
        // Out-of-range values are only logged, and construction continues.
        if (meshAddr >= 0x8000) {
            DbgLog(TAG, "device meshAddr=" + meshAddr + ", no correct");
        }
        if (groupAddr < 0x8000) {
            DbgLog(TAG, "groupAddr=" + groupAddr + ", no correct");

        }

        this.mDeviceAddr = meshAddr;
        this.mDevice = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        this.mTargetGroupAddr = groupAddr;
        mResultCallback = resultCallback;

    }



    @Override
    public void run() {
        super.run();
        addGroup();
    }

    private void addGroup() {
        // The listener is registered inside addGroup, which run calls once per command.
        bltcMeshCommand.addReceiveGroupAddressListener(mListener);
        mHandler.postDelayed(timeOutRunnable, 3000);
        bltcMeshCommand.addGroup(mDeviceAddr, mTargetGroupAddr);
        // The light is looked up again only to build the log name.
        deviceName = BltcLights.getInstance().getByMeshAddress(mDeviceAddr).name + "("+mDeviceAddr+")";
        DbgLog(TAG,"Start add "+deviceName+" to group "+ mTargetGroupAddr);
    }

    private void removeListener() {
        // Unregistration runs on AsyncTask's background executor, after the listener callback that
        // triggered endAddGroup has returned.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.removeReceiveGroupAddressListener(mListener);
            }
        });
    }
    /**
     * This is the single ending for success, a full register, offline and exhausted retries.
     */
    private void endAddGroup() {
        removeListener();
        mHandler.removeCallbacks(timeOutRunnable);
    }

    private AddGroupResultCallback mResultCallback;
    /**
     * Each report carries the device address; onFail's reason is ADD_GROUP_FAIL or
     * GROUP_REGISTER_FULL.
     */
    public interface AddGroupResultCallback {
        void onSuccess(int meshAddr);
        void onFail(int meshAddr, String reason);
    }
}
