/*
 * Collects the scene ids stored in one mesh device's scene map tables and reports them through
 * GetSceneMapCallback. The listener is registered in the constructor. run() starts a timer that
 * fires first after 100 ms and then every 3 s. Each firing re-requests every wanted table that has
 * not been received, for up to 3 firings, and the next firing reports failure. Replies add their
 * ids to one shared list, and once the received flags match the wanted flags for tables 0 and 1,
 * success is reported. markEnded lets only the first of success or failure report, and the end
 * step cancels the timer and removes the listener.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import tw.com.alvovik.light.util.BltcDebug;

public class GetSceneMapRunnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private int mMeshAddr;
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private GetSceneMapCallback mGetSceneMapCallback;
    private int retryCnt = 0;
    /**
     * Index 0 tracks table 0x59 and index 1 tracks table 0x5D; no code sets index 2.
     */
    private boolean[] isMapReceived = {false, false, false};
    private Timer mTimer = new Timer();
    private ArrayList<Integer> mSceneIdList = new ArrayList<>();
    /**
     * The constructor replaces this array with the caller's, and only indices 0 and 1 are read.
     */
    private boolean[] mIsGetMap = {true, true, false}; // default get sceneMap table 0 and table 1
    /**
     * Volatile because the listener thread sets it while run() on the queue thread reads it.
     */
    private volatile boolean mIsEnded = false;

    public interface GetSceneMapCallback {
        void getSceneMapTableSuccess(int meshAddress, List<Integer> sceneIdList);
        void getSceneMapTableFail(int meshAddress);
    }

    public GetSceneMapRunnable(int meshAddress, boolean[] isGetMap, GetSceneMapCallback callback) {
        mMeshAddr = meshAddress;
        mIsGetMap = isGetMap;
        mGetSceneMapCallback = callback;

        meshCommand.addReceiveSceneMapListener(mListener);
    }

    @Override
    public void run() {
        super.run();
        // Ended already (a reply taken while queued): a new timer here would tick forever.
        if (mIsEnded) {
            return;
        }

        getSceneMapTable();
    }

    private void getSceneMapTable() {
        // The timer is created with the instance and is set to null only by the end step, so a new
        // one is needed only after an end.
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // 開始送封包
        mTimer.schedule(new TimeoutTask(), 100, 3*1000);
    }

    private BltcMeshCommand.ReceiveSceneMapListener mListener = new BltcMeshCommand.ReceiveSceneMapListener() {
        @Override
        public void receiveSceneIdList(byte tableId, List<Integer> sceneIdList) {
            // table_0
            if ((tableId == ((byte) 0x59)) && !isMapReceived[0]) {
                isMapReceived[0] = true;
                mSceneIdList.addAll(sceneIdList);
                BltcDebug.DbgLog(TAG, "receiveSceneIdList, table0, idList="+ Arrays.toString(sceneIdList.toArray(new Integer[sceneIdList.size()])) + ",mSceneIdList.size()="+mSceneIdList.size());
            }

            // table_1
            if ((tableId == ((byte) 0x5D)) && !isMapReceived[1]) {
                isMapReceived[1] = true;
                mSceneIdList.addAll(sceneIdList);
                BltcDebug.DbgLog(TAG, "receiveSceneIdList, table1, idList="+ Arrays.toString(sceneIdList.toArray(new Integer[sceneIdList.size()])) + ",mSceneIdList.size()="+mSceneIdList.size());
            }

            // Tables that are not wanted count as complete because false equals false. For
            // example, with isGetMap {true,false,…} a table-0 reply alone completes the run.
            // markEnded is checked last, so a timeout that has already failed the run blocks
            // success.
            if ((isMapReceived[0] == mIsGetMap[0]) && (isMapReceived[1] == mIsGetMap[1]) && markEnded()) {
                BltcDebug.DbgLog(TAG, "get all scene table, all scene id list="+ Arrays.toString(mSceneIdList.toArray(new Integer[mSceneIdList.size()])) );

                mGetSceneMapCallback.getSceneMapTableSuccess(mMeshAddr, mSceneIdList);

                // 當成功後，才執行FireCallback
                if (mCallback != null) {
                    mCallback.onSuccess();
                }

                endGetSceneMapTable();
            }
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Ticks come at 0.1, 3.1 and 6.1 s, and each resends the missing wanted tables. The
            // tick at 9.1 s finds retryCnt at 3 and fails the run.
            if (retryCnt < 3) {
                retryCnt++;

                if (!isMapReceived[0] && mIsGetMap[0]) {
                    meshCommand.scene_GetMapTable(mMeshAddr);
                }

                if (!isMapReceived[1] && mIsGetMap[1]) {
                    meshCommand.scene_GetMapTable1(mMeshAddr);
                }
            } else if (markEnded()) {
                Log.d(TAG, "Get MAC fail, deviceAddr="+mMeshAddr);
                // 當失敗後，才執行FireCallback
                if (mCallback != null) {
                    mCallback.onFail();
                }
                mGetSceneMapCallback.getSceneMapTableFail(mMeshAddr);
                endGetSceneMapTable();
            }
        }
    };

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    /**
     * A synchronized test-and-set: only the first caller gets true.
     */
    private synchronized boolean markEnded() {
        if (mIsEnded) {
            return false;
        }
        mIsEnded = true;
        return true;
    }

    private void removeListener() {
        // Removal is posted to AsyncTask's shared executor instead of running on the calling
        // thread, so it can finish after the callbacks have returned.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                meshCommand.removeReceiveSceneMapListener(mListener);
            }
        });
    }

    private void endGetSceneMapTable() {
        removeListener();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
