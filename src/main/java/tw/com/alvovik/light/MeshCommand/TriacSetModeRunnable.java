/*
 * Sends a triac mode setting to one mesh device and treats the mode that device reports back as
 * the result. run() adds the listener to the shared BltcMeshCommand instance before the base class
 * runs the send action. A response from the target device then reports success to both callbacks,
 * and the fail handler reports onFail. Both paths end the command and remove the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class TriacSetModeRunnable extends MeshCmdRunnableV2 {
    private final String TAG = this.getClass().getSimpleName();

    public static final byte USER_ALL_RESPONSE_TRIAC_MODE = (byte) 0x7D;

    private int mDeviceAddr;
    private byte   mMode = 0;
    private SetModeCallback mSetModeCallback;

    public interface SetModeCallback{
        void onSuccess(int meshAddress, byte mode);
        void onFail(int meshAddress);
    }

    public TriacSetModeRunnable(int deviceAddr, byte mode, SetModeCallback callback){
        mDeviceAddr = deviceAddr;
        mMode = mode;
        mSetModeCallback = callback;

        // The send action and the failure handler go to the base class, which decides when each
        // one runs.
        setRunnable(new SetTriacCmd(), new OnFailHandler());
    }

    /**
     * Removing the listener here stops later triac responses from reaching a command that has
     * already finished.
     */
    private void endTriacSetMode(){
        super.end();
        BltcMeshCommand.getInstance().removeTriacModeListener(mListener);
    }

    private class SetTriacCmd implements Runnable {

        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "SetTriacCmd.run()");
            BltcMeshCommand.getInstance().setTriacMode(mDeviceAddr, mMode);
        }
    }

    private BltcMeshCommand.TriacModeListener mListener = new BltcMeshCommand.TriacModeListener() {
        @Override
        public void responseTriacMode(int meshAddress, byte triacMode) {
            // Responses from other addresses are ignored, so this command stays open until its own
            // device answers or the fail handler runs.
            if(meshAddress != mDeviceAddr) return;
            // The callback gets the mode the device reported, which is not necessarily the mode
            // that was requested.
            mMode = triacMode;
            BltcDebug.DbgLog(TAG, "meshAddress="+meshAddress+",Get response triac mMode="+ BltcMeshCommand.geTriacModeName(mMode));
            if(mSetModeCallback != null){
                mSetModeCallback.onSuccess(mDeviceAddr, mMode);
            }

            if(mCallback != null) mCallback.onSuccess();

            endTriacSetMode();
        }
    };

    private class OnFailHandler implements Runnable {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler.run()");

            if(mSetModeCallback != null){
                mSetModeCallback.onFail(mDeviceAddr);
            }

            endTriacSetMode();

            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    }

    @Override
    public void run() {
        // Registered when this command runs, not while it waits in the queue.
        BltcMeshCommand.getInstance().addTriacModeListener(mListener);
        super.run();
    }
}
