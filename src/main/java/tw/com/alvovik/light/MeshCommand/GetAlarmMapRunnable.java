/*
 * Fetches the alarm id tables of one mesh device, up to two of them chosen by the caller's flag
 * array, and merges their ids into one list. The constructor registers the reply listener at once,
 * and run starts a Timer whose ticks request every wanted table not yet received. Replies mark
 * their table as received; once the received flags match the wanted flags, the merged list goes to
 * the callbacks and the run ends. Ticks and replies lock on the same object, and a null mTimer
 * marks a finished run so later events are dropped.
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

public class GetAlarmMapRunnable extends MeshCmdRunnable {
    private String TAG;
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
    private int mMeshAddr;
    private GetAlarmMapCallback mGetAlarmMapCallback;
    private int retryCnt = 0;
    private boolean[] isMapReceived = new boolean[]{false,false,false};
    private ArrayList<Integer> mAlarmIdList = new ArrayList<>();
    private Timer mTimer;
    /**
     * Only the first two entries are read; the constructor replaces this default with the caller's
     * array itself, not a copy, so the caller's later changes are seen here.
     */
    private boolean[] mIsGetMap = new boolean[]{false,false,false};

    public GetAlarmMapRunnable(int meshAddr, boolean[] isGetMap, GetAlarmMapCallback callback) {
        TAG = getClass().getSimpleName();
        mMeshAddr = meshAddr;
        mIsGetMap = isGetMap;
        mGetAlarmMapCallback = callback;
        meshCommand.alarmReceiveMapTableListenerAdd(mListener);
        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();
        getAlarmMapTable();
    }

    private void getAlarmMapTable() {
        // The first tick comes after 100 ms and sends the first requests; later ticks repeat every
        // 3 seconds.
        mTimer.schedule(new TimeoutTask(), 100, 3000);
    }

    private BltcMeshCommand.AlarmReceiveMapTableListener mListener = new BltcMeshCommand.AlarmReceiveMapTableListener() {
        @Override
        public void receiveAlarmIds(byte tableId, List<Integer> alarmIdList) {
            synchronized (GetAlarmMapRunnable.this) {
            if (mTimer == null) {
                return;
            }
            // Reply tag 0x5B fills slot 0 and 0x5F slot 1; a repeat of a table already received is
            // skipped so its ids are not added twice.
            if (tableId == 0x5B && !isMapReceived[0]) {
                isMapReceived[0] = true;
                mAlarmIdList.addAll(alarmIdList);
                BltcDebug.DbgLog(TAG, "receiveAlarmIds, table0, ids=" + Arrays.toString(alarmIdList.toArray(new Integer[alarmIdList.size()])) + ",mAlarmIdList.size()=" + mAlarmIdList.size());
            }
            if (tableId == 0x5F && !isMapReceived[1]) {
                isMapReceived[1] = true;
                mAlarmIdList.addAll(alarmIdList);
                BltcDebug.DbgLog(TAG, "receiveAlarmIds, table1, ids=" + Arrays.toString(alarmIdList.toArray(new Integer[alarmIdList.size()])) + ",mAlarmIdList.size()=" + mAlarmIdList.size());
            }

            // Example: wanted {true, false} completes as soon as the 0x5B table arrives, without
            // waiting for the other.
            if (isMapReceived[0] == mIsGetMap[0] && isMapReceived[1] == mIsGetMap[1]) {
                BltcDebug.DbgLog(TAG, "get all alarm table, all alarm id list=" + Arrays.toString(mAlarmIdList.toArray(new Integer[mAlarmIdList.size()])));
                if (mGetAlarmMapCallback != null) {
                    mGetAlarmMapCallback.getAlarmMapTableSuccess(mMeshAddr, mAlarmIdList);
                }
                if (mCallback != null) {
                    mCallback.onSuccess();
                }
                endGetAlarmMapTable();
            }
            }
        }
    };

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isMapReceived[0] && mIsGetMap[0]) {
                meshCommand.alarmGetMapTable(mMeshAddr);
            }

            if (!isMapReceived[1] && mIsGetMap[1]) {
                meshCommand.alarmGetMapTable1(mMeshAddr);
            }

            // Ticks at 100, 3100 and 6100 ms raise retryCnt to 3; the tick at 9100 ms still sends
            // its requests and then reports failure.
            if (retryCnt < 3) {
                retryCnt++;
            } else {
                Log.d(TAG, "Get MAC fail, deviceAddr=" + mMeshAddr);
                if (mCallback != null) {
                    mCallback.onFail();
                }
                if (mGetAlarmMapCallback != null) {
                    mGetAlarmMapCallback.getAlarmMapTableFail(mMeshAddr);
                }
                endGetAlarmMapTable();
            }

        }
    };

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                meshCommand.alarmReceiveMapTableListenerRemove(mListener);
            }
        });
    }

    private void endGetAlarmMapTable() {
        removeListener();
        if (mTimer != null) {
            // A Timer may be cancelled from inside its own task, which is what happens when the
            // last tick ends the run.
            mTimer.cancel();
            mTimer = null;
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (GetAlarmMapRunnable.this) {
                if (mTimer != null) {
                    timeOutRunnable.run();
                }
            }
        }
    }

    public interface GetAlarmMapCallback {
        void getAlarmMapTableSuccess(int meshAddress, List<Integer> alarmIDList);
        void getAlarmMapTableFail(int meshAddress);
    }
}
