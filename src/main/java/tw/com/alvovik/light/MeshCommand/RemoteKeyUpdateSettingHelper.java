/*
 * Writes a remote key's functions, groups and scenes, then commits them with a CRC computed over
 * the same data. The constructor starts a private handler thread and computes the CRC over the
 * encoded parameters. start clears the remote's cached data and posts the three set commands and
 * the commit 300 ms apart on that thread. configCommit hands the CRC to a
 * RemoteKeyConfigCommitRunnable, whose result becomes this helper's success or failure. stop then
 * discards pending posts and quits the thread.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class RemoteKeyUpdateSettingHelper {

    private String TAG = RemoteKeyUpdateSettingHelper.class.getSimpleName();
    private BltcMeshCommand bltcMeshCommand;
    private int mRemoteAddr;
    private int[] mFunctions;
    private int[] mGroupIds;
    private int[] mSceneIds;
    private int crcResult;

    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private int retryCnt = 0;
    private final int CMD_INTERVAL = 300;

    private Callback mCallback;

    public RemoteKeyUpdateSettingHelper(int remoteAddr, int[] groupIds, int[] functions, int[] sceneIds, Callback callback) {
        bltcMeshCommand = BltcMeshCommand.getInstance();
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);

        mCallback = callback;
        mRemoteAddr = remoteAddr;
        mFunctions = functions;
        mGroupIds = groupIds;
        mSceneIds = sceneIds;

        // All three lists go through the same encoder and are joined as functions, groups, scenes.
        // This differs from the constructor's parameter order, and swapping the segments would
        // change crcResult.
        byte[] paramsFunctions = bltcMeshCommand.remoteKeyGenerateFunctionsParams(mFunctions);
        byte[] paramsGroups = bltcMeshCommand.remoteKeyGenerateFunctionsParams(mGroupIds);
        byte[] paramsScenes = bltcMeshCommand.remoteKeyGenerateFunctionsParams(mSceneIds);

        byte[] allParams = new byte[paramsFunctions.length + paramsGroups.length + paramsScenes.length];
        int destPos = 0;
        System.arraycopy(paramsFunctions, 0, allParams, destPos, paramsFunctions.length);
        destPos += paramsFunctions.length;
        System.arraycopy(paramsGroups, 0, allParams, destPos, paramsGroups.length);
        destPos += paramsGroups.length;
        System.arraycopy(paramsScenes, 0, allParams, destPos, paramsScenes.length);
        // Example: encoded lengths of 4, 2 and 3 bytes give a 9-byte buffer with groups at offset
        // 4 and scenes at offset 6, and crc16 runs over all 9 bytes.
        crcResult = BltcUtil.crc16(allParams);

        BltcDebug.DbgLog(TAG, "paramsFunctions=" + BltcUtil.bytesToHex(paramsFunctions, ':'));
        BltcDebug.DbgLog(TAG, "paramsGroups=" + BltcUtil.bytesToHex(paramsGroups, ':'));
        BltcDebug.DbgLog(TAG, "paramsScenes=" + BltcUtil.bytesToHex(paramsScenes, ':'));
        BltcDebug.DbgLog(TAG, "allParams=" + BltcUtil.bytesToHex(allParams, ':'));
        BltcDebug.DbgLog(TAG, "crcResult=" + Integer.toHexString(crcResult));
    }

    public void start() {
        BltcDebug.DbgLog(TAG, "start,retryCnt=" + retryCnt);
        sendCmd();
    }

    private void sendCmd() {
        // The cache clear is sent at once on the caller's thread. The other commands follow on the
        // handler thread at 300, 600, 900 and 1200 ms, so the commit comes after all three set
        // commands.
        bltcMeshCommand.remoteKeyClearCacheData(mRemoteAddr);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.remoteKeySetFunction(mRemoteAddr, mFunctions);
            }
        }, CMD_INTERVAL);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.remoteKeySetGroup(mRemoteAddr, mGroupIds);
            }
        }, CMD_INTERVAL * 2);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.remoteKeySetScene(mRemoteAddr, mSceneIds);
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
        RemoteKeyConfigCommitRunnable runnableConfigCommit = new RemoteKeyConfigCommitRunnable(mRemoteAddr, crcResult, new RemoteKeyConfigCommitRunnable.CommitCallback() {
            @Override
            public void onSuccess(int remoteAddr,boolean crcPass) {
                // Results for another address are ignored, and stop is not called for them.
                if (remoteAddr != mRemoteAddr) {
                    return;
                }
                if (mCallback != null) {
                    // crcPass false means the remote answered but its CRC check failed, so it is
                    // reported through onFail.
                    if (crcPass){//crc pass, commit success
                        BltcDebug.DbgLog(TAG, "config commit success");
                        mCallback.onSuccess(mRemoteAddr);
                    }else {
                        BltcDebug.DbgLog(TAG, "config commit fail, crc error");
                        mCallback.onFail(mRemoteAddr);
                    }

                }
                stop();
            }

            @Override
            public void onFail(int remoteAddr) {
                if (remoteAddr != mRemoteAddr) {
                    return;
                }
                BltcDebug.DbgLog(TAG, "config commit fail");
                if (mCallback != null) {
                    mCallback.onFail(mRemoteAddr);
                }
                stop();
            }
        });
        runnableConfigCommit.go();
    }

    /**
     * Quitting the thread makes later posts fail to run, so a second start after stop would send
     * only the cache-clear command.
     */
    private void stop() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    public interface Callback {
        void onSuccess(int remoteAddr);

        void onFail(int remoteAddr);
    }
}
