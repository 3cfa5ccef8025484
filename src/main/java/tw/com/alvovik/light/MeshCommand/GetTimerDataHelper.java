package tw.com.alvovik.light.MeshCommand;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;

/**
 * Get the timer data from mesh network.
 */
public class GetTimerDataHelper {

    private Callback mCallback;
    private BltcTimers.BltcTimer mBltcTimer;
    public int mLightAddr;
    public BltcAlarmInfo[] mBltcAlarmInfos = {null, null};
    private int[] mAlarmIds = new int[2];
    private boolean mFailReported = false;
    private final String TAG = GetTimerDataHelper.this.getClass().getSimpleName();

    /**
     * Create a helper
     *
     * @param bltcTimer_ Timer's information, which will be filled in the return SheduleSet for maintaining the relationship.
     * @param callback_  Callback to notify the result
     */
    public GetTimerDataHelper(BltcTimers.BltcTimer bltcTimer_, Callback callback_) {
        mBltcTimer = bltcTimer_;
        mCallback = callback_;
        // A timer spans two consecutive alarm ids. Both must be read to build its one schedule
        // set, e.g. a start of 20 means ids 20 and 21.
        mAlarmIds[0] = mBltcTimer.alarmIdStart;
        mAlarmIds[1] = mBltcTimer.alarmIdStart + 1;
        // For a group timer the alarms are read from one online member. getOnLineMember must not
        // return null here, or the constructor throws NullPointerException.
        if (BltcGroups.isGroup(mBltcTimer.targetMeshAddr)) {
            mLightAddr = BltcGroups.getOnLineMember(mBltcTimer.targetMeshAddr).meshAddress;
        }
        else {
            mLightAddr = mBltcTimer.targetMeshAddr;
        }
    }

    /**
     * Start to get timer data.
     */
    public void start() {
        for (int i = 0; i < mAlarmIds.length; i++) {
            final int finalIdx = i;
            GetAlarmRunnable getAlarmRunnable = new GetAlarmRunnable(
                    mLightAddr,
                    mAlarmIds[i],
                    new GetAlarmRunnable.GetAlarmDoneCallback() {
                        @Override
                        public void getAlarmSuccess(int meshAddr, BltcAlarmInfo alarmInfo) {
                            if (mLightAddr == meshAddr) {
                                BltcDebug.DbgLog(TAG, toString() + ",getAlarmSuccess, meshAddress=" + meshAddr
                                        + ",alarmInfo=" + alarmInfo.getDetailString());
                                // The result is stored by request slot, so slot 0 always holds
                                // alarmIdStart and slot 1 holds alarmIdStart + 1.
                                mBltcAlarmInfos[finalIdx] = alarmInfo;
                                checkEnd();
                            }
                        }

                        @Override
                        public void getAlarmFail(int meshAddr, int errorAlarmId) {
                            BltcDebug.DbgLog(TAG, "getSceneFail, meshAddress=" + meshAddr
                                    + ",sceneId=" + errorAlarmId);
                            // The first read to fail reports onFail, and the other read still runs.
                            // The failed slot stays null, so onSuccess cannot follow.
                            if (mFailReported)
                                return;
                            mFailReported = true;
                            if (mCallback != null)
                                mCallback.onFail(mBltcTimer);
                        }
                    }
            );
            MeshCmdQueue.getInstance().Offer(getAlarmRunnable);
        }
    }

    private void checkEnd() {
        // Success is reported only once both slots are filled, whichever reply arrives last.
        if (mBltcAlarmInfos[0] != null && mBltcAlarmInfos[1] != null) {
            // 0 means the schedule set belongs to no group, matching the convention of the
            // schedule set helpers.
            int groupAddr = 0;
            if (BltcGroups.isGroup(mBltcTimer.targetMeshAddr)) {
                groupAddr = mBltcTimer.targetMeshAddr;
            }
            BltcScheduleSet scheduleSet = BltcScheduleSetController.getInstance().getScheduleSet(mBltcAlarmInfos[0], mBltcAlarmInfos[1], groupAddr);
            BltcDebug.DbgLog(TAG, "Get scheduleSet," + scheduleSet.toString());
            if (mCallback != null)
                mCallback.onSuccess(mBltcTimer, scheduleSet);
        }
    }

    /**
     * GetTimerData callback
     */
    public interface Callback {

        /**
         * Notify that the timer data is received and transform to ScheduleSet successfully.
         *
         * @param timer         Be get timer. If the timer is exactly the same that entered the start() API, then the output would be what you want
         * @param scheduleSet   The result transform from the timer data to your desired schedule set.
         */
        void onSuccess(BltcTimers.BltcTimer timer, BltcScheduleSet scheduleSet);

        /**
         * Notify that get timer data operation has failed.
         *
         * @param timer Be get timer
         */
        void onFail(BltcTimers.BltcTimer timer);
    }

}
