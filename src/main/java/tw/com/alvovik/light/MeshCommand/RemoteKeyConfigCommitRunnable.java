/*
 * Sends a remote-key configuration commit carrying a remote address and a CRC, then waits for the
 * matching commit reply. The constructor hands runnableSendCmd and runnableOnFailHandler to the
 * MeshCmdRunnableV2 base, and run registers the remote-key listener before the base run. Either a
 * matching reply or the failure handler finishes through endConfigCommit, which ends the base
 * command and detaches the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.util.BltcDebug;

public class RemoteKeyConfigCommitRunnable extends MeshCmdRunnableV2 {

    private final String TAG = this.getClass().getSimpleName();
    private int mRemoteAddr;
    private int mCrc;

    public RemoteKeyConfigCommitRunnable(int remoteAddr, int crc, CommitCallback commitCallback) {
        mRemoteAddr = remoteAddr;
        mCrc = crc;
        mCommitCallback = commitCallback;
        // The listener is registered in run(), when this command runs. Only
        // endConfigCommit removes it.
        setRunnable(runnableSendCmd, runnableOnFailHandler);
        BltcDebug.DbgLog(TAG, String.format("remoteAddr=%d=0x%02X,crc=%d=0x%04X", mRemoteAddr, mRemoteAddr, mCrc, mCrc));
    }

    private CommitCallback mCommitCallback;

    public interface CommitCallback {
        void onSuccess(int remoteAddr,boolean crcPass);

        void onFail(int remoteAddr);
    }

    private Runnable runnableSendCmd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "send cmd");
            BltcMeshCommand.getInstance().remoteKeyConfigCommit(mRemoteAddr, mCrc,false);
        }
    };


    private Runnable runnableOnFailHandler = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "OnFailHandler");
            if (mCommitCallback != null) {
                mCommitCallback.onFail(mRemoteAddr);
            }
            endConfigCommit();
            BltcDebug.DbgLog(TAG, "Fail and end");
        }
    };


    /**
     * Only commit replies matter here; function, scene and group replies from remotes are ignored.
     */
    private BltcMeshCommand.RemoteKeyListener mListener = new BltcMeshCommand.RemoteKeyListener() {
        @Override
        public void onReceiveFunction(int remoteAddr, int[] function) {

        }

        @Override
        public void onReceiveSceneId(int remoteAddr, int[] sceneData) {

        }

        @Override
        public void onReceivGroupId(int remoteAddr, int[] groupId) {

        }

        /**
         * received config commit
         *
         * @param success false means crc error
         */
        @Override
        public void onReceiveConfigCommit(int remoteAddr, boolean success) {
            // A reply with success false still counts as an answered command. It reaches
            // CommitCallback.onSuccess with crcPass false and the base callback as success,
            // leaving the CRC verdict to the caller.
            if (remoteAddr != mRemoteAddr) {
                return;
            }
            BltcDebug.DbgLog(TAG, "receiveConfigCommit,crcPass=" + success);
            if (mCommitCallback != null) {
                mCommitCallback.onSuccess(remoteAddr,success);
            }
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            endConfigCommit();
        }
    };

    /**
     * Shared ending for the reply path and the failure path, so each one detaches the listener
     * that run registered.
     */
    private void endConfigCommit() {
        super.end();
        BltcMeshCommand.getInstance().removeRemoteKeyListener(mListener);
    }

    @Override
    public void run() {
        // Registered when this command runs, not while it waits in the queue.
        BltcMeshCommand.getInstance().addRemoteKeyListener(mListener);
        super.run();
    }
}
