/*
 * Sends a set-device-id command that moves a mesh device from one id to another, also naming it by
 * MAC address, and reports the device's answer. The listener is registered in the constructor. The
 * base class runs runnableSendCmd, and on failure it runs runnableOnFailHandler. Either a response
 * or that handler calls end, which detaches the listener before the base end.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class SetDeviceIdRunnable extends MeshCmdRunnableV2 {
    private String TAG = SetDeviceIdRunnable.class.getSimpleName();
    private int mOldId;
    private int mNewId;
    private String mMacAddr;

    private BltcMeshCommand meshCommand;

    private Callback mCallback;

    public SetDeviceIdRunnable(int oldId, int newId, String macAddr, Callback callback) {
        meshCommand = BltcMeshCommand.getInstance();

        mOldId = oldId;
        mNewId = newId;
        mMacAddr = macAddr;
        mCallback = callback;

        meshCommand.addSetDeviceIdListener(setDeviceIdListener);
        setRunnable(runnableSendCmd, runnableOnFailHandler);

        BltcDebug.DbgLog(TAG, "oldId=" + mOldId + ",newId=" + mNewId + ",mac=" + mMacAddr);
    }

    /**
     * Overrides the base end so both ending paths, reply and failure, also remove the listener
     * added in the constructor.
     */
    @Override
    protected void end() {
        meshCommand.removeSetDeviceIdListener(setDeviceIdListener);
        super.end();
    }

    private BltcMeshCommand.SetDeviceIdListener setDeviceIdListener = new BltcMeshCommand.SetDeviceIdListener() {
        @Override
        public void setIdResponse(int from, boolean success) {
            // A response from either the old or the new id is accepted, so a reply sent after the
            // device has switched to its new id still matches.
            if (from != mOldId && from != mNewId) {
                return;
            }
            if (mCallback != null) {
                // A success flag of false from the device becomes onFail; either way the command
                // ends right after.
                if (success) {
                    mCallback.onSuccess();
                } else {
                    mCallback.onFail();
                }
            }
            end();
        }
    };

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "sendCmd");
            meshCommand.setDeviceId(mOldId, mMacAddr, mNewId);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");
            if (mCallback != null) {
                mCallback.onFail();
            }
            end();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    public interface Callback {
        void onSuccess();

        void onFail();
    }
}
