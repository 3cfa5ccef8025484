/*
 * Asks one mesh device for its relay configuration and reports the result through
 * GetRelayConfigCallback. The constructor registers the reply listener with BltcMeshCommand and
 * hands the base class a send step and a failure step; when those run is decided in
 * MeshCmdRunnableV2. A reply from the target address reports success to the caller's callback,
 * then to the queue's mCallback, and then ends the run. The failure step reports onFail to the
 * caller's callback only and ends the same way.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class GetRelayConfigRunnable extends MeshCmdRunnableV2 {
    private final String TAG = getClass().getSimpleName();
    private int mDeviceAddr;
    private GetRelayConfigCallback mGetRelayConfigCallback;

    public interface GetRelayConfigCallback {
        void onSuccess(int meshAddress, int mode, int threshold, int thresholdRange);
        void onFail(int meshAddress);
    }

    public GetRelayConfigRunnable(int meshAddress, GetRelayConfigCallback getRelayConfigCallback) {
        mDeviceAddr = meshAddress;
        mGetRelayConfigCallback = getRelayConfigCallback;
        // The listener is registered at construction, before any send, and stays registered until
        // endGetRelayConfig removes it on success or failure.
        BltcMeshCommand.getInstance().addRelayConfigListener(mListener);
        setRunnable(runnableSendCmd, runnableOnFailHandler);
        BltcDebug.DbgLog(TAG, "mDeviceAddr=" + mDeviceAddr);
    }


    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd, get relay config");

            BltcMeshCommand.getInstance().getRelayConfig(mDeviceAddr);
        }
    };

    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");

            if (mGetRelayConfigCallback != null) {
                mGetRelayConfigCallback.onFail(mDeviceAddr);
            }

            endGetRelayConfig();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };

    private BltcMeshCommand.RelayConfigListener mListener = new BltcMeshCommand.RelayConfigListener() {
        @Override
        public void receiveConfig(int meshAddress, int mode, int threshold, int thresholdRange) {
            // The listener hears relay-config replies from every device, so replies from other
            // addresses are dropped here.
            if (meshAddress != mDeviceAddr) {
                return;
            }

            BltcDebug.DbgLog(TAG, "receiveRelayConfig, meshAddress=" + meshAddress + ","
                    + "mMode=" + mode + ","
                    + "threshold=" + threshold + ","
                    + "thresholdRange=" + thresholdRange
            );

            if (mGetRelayConfigCallback != null) {
                mGetRelayConfigCallback.onSuccess(meshAddress, mode, threshold, thresholdRange);
            }

            // The caller's callback is notified first, then mCallback, which belongs to the base
            // class.
            if (mCallback != null) {
                mCallback.onSuccess();
            }

            endGetRelayConfig();
        }

        @Override
        public void receiveSetConfigResponse(int meshAddress, int responseCode) {

        }

    };

    /**
     * Shared end step for success and failure: it runs the base class's end, then removes the
     * listener so later replies no longer reach this instance.
     */
    private void endGetRelayConfig() {
        super.end();

        // 移除事件
        BltcMeshCommand.getInstance().removeRelayConfigListener(mListener);
    }
}
