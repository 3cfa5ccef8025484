/*
 * Reads a remote key's function, group and scene settings by sending three get requests and
 * collecting the three replies for one remote address. start registers the listener, sends the
 * requests and schedules runnableCheck on a private handler thread. Each reply stores its array
 * and sets a received flag, and checkEnd reports success once all three flags are set.
 * runnableCheck resends only the unanswered requests, up to three times one second apart, then
 * reports failure. stop detaches the listener, drops pending checks and quits the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.Arrays;

import tw.com.alvovik.light.util.BltcDebug;

public class RemoteKeyGetSettingHelper {
    private String TAG = MotionGetSettingHelper.class.getSimpleName();
    private BltcMeshCommand bltcMeshCommand;

    private int mRemoteAddr;
    /**
     * These start as empty arrays and are replaced by the arrays delivered in the replies, which
     * are stored without copying.
     */
    private int[] mFunctions;
    private int[] mGroupIds;
    private int[] mSceneIds;

    private int retryCnt = 0;

    private Handler mHandler;
    private HandlerThread mHandlerThread;

    private Callback mCallback;

    /**
     * Set by the listener and read by checkEnd and runnableCheck; nothing clears them once set.
     */
    private boolean isReceivedFunctions = false;
    private boolean isReceivedGroupIds = false;
    private boolean isReceivedSceneIds = false;

    public RemoteKeyGetSettingHelper(int remoteAddr, Callback callback) {
        bltcMeshCommand = BltcMeshCommand.getInstance();
        mFunctions = new int[0];
        mGroupIds = new int[0];
        mSceneIds = new int[0];
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);

        mCallback = callback;
        mRemoteAddr = remoteAddr;
        BltcDebug.DbgLog(TAG, "create, remoteAddr=" + mRemoteAddr);
        Arrays.fill(mFunctions, 0);
        Arrays.fill(mGroupIds, 0);
        Arrays.fill(mSceneIds, 0);
    }

    public void start() {
        bltcMeshCommand.addRemoteKeyListener(remoteKeyListener);
        sendCmd();
        mHandler.postDelayed(runnableCheck, 1000);
    }

    private void sendCmd() {
        BltcDebug.DbgLog(TAG, "sendCmd,isReceivedFunctions=" + isReceivedFunctions + ",isReceivedGroupIds=" + isReceivedGroupIds + ",isReceivedSceneIds=" + isReceivedSceneIds);
        // Each request is sent only while its reply is missing, so a retry repeats just the
        // unanswered ones.
        if (!isReceivedFunctions) {
            bltcMeshCommand.remoteKeyGetFunction(mRemoteAddr);
        }
        if (!isReceivedGroupIds) {
            bltcMeshCommand.remoteKeyGetGroup(mRemoteAddr);
        }
        if (!isReceivedSceneIds) {
            bltcMeshCommand.remoteKeyGetScene(mRemoteAddr);
        }
    }

    /**
     * Called after each reply; success is reported only once all three kinds of reply have
     * arrived.
     */
    private void checkEnd() {
        BltcDebug.DbgLog(TAG, "checkEnd,isReceivedFunctions=" + isReceivedFunctions + ",isReceivedGroupIds=" + isReceivedGroupIds + ",isReceivedSceneIds=" + isReceivedSceneIds);
        if (isReceivedFunctions && isReceivedGroupIds && isReceivedSceneIds) {
            if (mCallback != null) {
                mCallback.onSuccess(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);
            }
            stop();
        }
    }

    private void stop() {
        BltcDebug.DbgLog(TAG, "stop");
        bltcMeshCommand.removeRemoteKeyListener(remoteKeyListener);
        if (mHandler != null) {
            // The null token clears every pending runnableCheck, so no retry or failure fires
            // after the outcome.
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    private BltcMeshCommand.RemoteKeyListener remoteKeyListener = new BltcMeshCommand.RemoteKeyListener() {
        @Override
        public void onReceiveFunction(int remoteAddr, int[] function) {
            if (remoteAddr != mRemoteAddr) {
                return;
            }
            mFunctions = function;
            isReceivedFunctions = true;
            checkEnd();
        }

        @Override
        public void onReceivGroupId(int remoteAddr, int[] groupId) {
            if (remoteAddr != mRemoteAddr) {
                return;
            }
            mGroupIds = groupId;
            isReceivedGroupIds = true;
            checkEnd();
        }

        @Override
        public void onReceiveSceneId(int remoteAddr, int[] sceneData) {
            if (remoteAddr != mRemoteAddr) {
                return;
            }
            mSceneIds = sceneData;
            isReceivedSceneIds = true;
            checkEnd();
        }

        @Override
        public void onReceiveConfigCommit(int remoteAddr, boolean success) {

        }
    };


    private Runnable runnableCheck = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableCheck, retryCnt=" + retryCnt);
            // Timeline: requests go out at 0 s. Checks at 1, 2 and 3 s each resend what is missing
            // and raise retryCnt to 1, 2 and 3. The check at 4 s reports failure if anything is
            // still missing.
            if (isReceivedFunctions && isReceivedGroupIds && isReceivedSceneIds) {
                if (mCallback != null) {
                    mCallback.onSuccess(mRemoteAddr, mFunctions, mGroupIds, mSceneIds);
                }
                stop();
            } else if (retryCnt < 3) {
                sendCmd();
                retryCnt++;
                mHandler.postDelayed(runnableCheck, 1000);
            } else {
                if (mCallback != null) {
                    mCallback.onFail(mRemoteAddr);
                }
                stop();
            }
        }
    };

    public interface Callback {
        void onSuccess(int remoteAddr, int[] func, int[] groupId, int[] scenId);

        void onFail(int remoteAddr);
    }
}
