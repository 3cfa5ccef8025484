/*
 * Reads one light's schedule sets from the mesh as a chain of queued commands. start refuses
 * addresses of 0x8000 and up. Otherwise getAlarmTable queues one alarm-map request to the light,
 * and its reply is cut down to the alarm id range of mGroupAddr. getAlarms then queues one alarm
 * read per remaining id. Each reply marks its id in processedMap and calls checkEnd, which waits
 * until every filtered id is marked, then turns the collected alarms into sorted schedule sets for
 * the Callback. Nothing resets the collected alarms or flags between calls to start.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * Get the schedule set with target group/members from mesh network.
 */
public class GetScheduleSetsHelper {
    public final static String GET_ALARM_MAP_FAIL = "get alarm map fail";
    /**
     * Passed to Callback.onFail by start when the light address is 0x8000 or above, the range the
     * start comment gives to groups.
     */
    public final static String MESHADDRESS_INCORRECT = "meshAddress incorrect";

    /**
     * 0 means the schedule sets belong to no group; otherwise it picks both the timer table and
     * the alarm id range, while requests still go to mLightAddr.
     */
    private int mGroupAddr = 0;
    private int mLightAddr;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Alarms read successfully, in reply order; failed reads add nothing, so the result covers
     * only alarms that answered.
     */
    private ArrayList<BltcAlarmInfo> mBltcAlarmInfos = new ArrayList<>();
    /**
     * Alarm id to done flag: false while its read is queued, true once it succeeded or failed; a
     * missing id counts as not done.
     */
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();
    private Callback mCallback;
    /**
     * Null until the alarm-map reply arrives; it is set before every checkEnd call because
     * checkEnd iterates it.
     */
    private ArrayList<Integer> mAlarmIds;

    /**
     * Create helper object
     *
     * @param lightAddr_ Light's mesh address
     * @param callback_  Callback to notify result
     * @param groupAddr_ Target group address. When the schedule set is used in group, we must specify its gropu address. Otherwise it does not belong to any group, just set it to 0.
     */
    public GetScheduleSetsHelper(int lightAddr_, Callback callback_, int groupAddr_) {
        mLightAddr = lightAddr_;
        mCallback = callback_;
        mGroupAddr = groupAddr_;
    }

    /**
     * Start to get schedule sets with specific light's mesh address,
     * the result will be notified to Callback.
     */
    public void start() {

        BltcDebug.DbgLog("SyncTimer", "Start get scheduleSets, mLightAddr=0x" + Integer.toHexString(mLightAddr)
                + "mGroupAddr=" + mGroupAddr);
        if (mLightAddr < 0x8000) {
            // 0x0000~0x7FFF light address
            getAlarmTable();
        }
        else {
            // 0x8000~0xFFFF group address
            if (mCallback != null)
                mCallback.onFail(MESHADDRESS_INCORRECT);
        }
    }

    private void getAlarmTable() {
        // Exactly one of the three table slots is requested, indexed by getTimerTableIdx of the
        // group address if one is set, else of the light address.
        boolean[] getTimerTable = {false, false, false};   //set the want to get timertable as true
        if (mGroupAddr == 0)
            getTimerTable[BltcTimers.getTimerTableIdx(mLightAddr)] = true;
        else
            getTimerTable[BltcTimers.getTimerTableIdx(mGroupAddr)] = true;
        GetAlarmMapRunnable getAlarmMapRunnable = new GetAlarmMapRunnable(
                mLightAddr,
                getTimerTable,
                new GetAlarmMapRunnable.GetAlarmMapCallback() {
                    @Override
                    public void getAlarmMapTableSuccess(int meshAddress, List<Integer> alarmIdList) {
                        // Replies for another address are dropped without reaching the Callback.
                        if (meshAddress == mLightAddr) {
                            if (alarmIdList.size() == 0) {
                                BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess,no alarm");
                                // With no ids, checkEnd's loop has nothing to wait for, so it
                                // delivers at once, built from the empty alarm list.
                                mAlarmIds = new ArrayList<>();
                                checkEnd();
                            }
                            else {
                                mAlarmIds = filterAlarmIds(alarmIdList);
                                if (mAlarmIds.size() == 0) {
                                    BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, no alarmId match");
                                    checkEnd();
                                }
                                else {
                                    BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, mAlarmIds=" + BltcUtil.intListToString(mAlarmIds));
                                    getAlarms();
                                }

                            }
                        }
                    }

                    @Override
                    public void getAlarmMapTableFail(int meshAddress) {
                        if (mCallback != null)
                            mCallback.onFail(GET_ALARM_MAP_FAIL);
                    }
                }
        );
        MeshCmdQueue.getInstance().Offer(getAlarmMapRunnable);
    }

    private ArrayList<Integer> filterAlarmIds(List<Integer> unfilteredList) {
        // Both bounds are inclusive: with a range of 10~19, the list [3, 10, 19, 20] filters to
        // [10, 19]; order and duplicates are kept.
        int idMax = BltcScheduleSetController.getInstance().getAlarmIdMax(mGroupAddr);
        int idMin = BltcScheduleSetController.getInstance().getAlarmIdMin(mGroupAddr);
        ArrayList<Integer> filteredList = new ArrayList<>();
        for (Integer id : unfilteredList) {
            if (id >= idMin && id <= idMax) {
                filteredList.add(id);
            }
        }
        BltcDebug.DbgLog(TAG, "filterAlarmIds, lightAddr=" + mLightAddr + ",groupAddr=" + mGroupAddr
            + ",alarmId=" + idMin + "~" + idMax);
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < filteredList.size(); j++) {
            sb.append(Integer.toString(filteredList.get(j)) + ",");
        }
        BltcDebug.DbgLog(TAG, "filterAlarmIds, ids=" + sb.toString());
        return filteredList;
    }

    private void getAlarms() {
        BltcDebug.DbgLog(TAG, "getAlarms,target alarm");
        // Each read is its own queued command, so MeshCmdQueue runs them one at a time in list
        // order, after anything already queued.
        for (final int idx : mAlarmIds) {
            GetAlarmRunnable getAlarmRunnable = new GetAlarmRunnable(
                    mLightAddr,
                    idx,
                    new GetAlarmRunnable.GetAlarmDoneCallback() {
                        @Override
                        public void getAlarmSuccess(int meshAddr, BltcAlarmInfo alarmInfo) {
                            if (mLightAddr == meshAddr) {
                                // The id marked done is the one in the reply, not idx; a reply
                                // carrying a different id leaves the requested one pending.
                                mBltcAlarmInfos.add(alarmInfo);
                                processedMap.put(alarmInfo.id, true);
                                BltcDebug.DbgLog("SyncTimer", toString() + ",getAlarmSuccess, meshAddress=" + meshAddr
                                        + ",alarmInfo.id=" + alarmInfo.id
                                        + ",received alarm size=" + mBltcAlarmInfos.size());
                                checkEnd();
                            }
                        }

                        @Override
                        public void getAlarmFail(int meshAddr, int errorAlarmId) {
                            // A failed read still counts as done, using the id from the callback
                            // and without an address check, so one lost alarm does not block the
                            // result.
                            processedMap.put(errorAlarmId, true);
                            BltcDebug.DbgLog("SyncTimer", "getSceneFail, meshAddress=" + meshAddr
                                    + ",sceneId=" + errorAlarmId);
                            checkEnd();

                        }
                    }
            );
            MeshCmdQueue.getInstance().Offer(getAlarmRunnable);
            processedMap.put(idx, false);
        }
    }

    private void checkEnd() {
        // Called after each reply; returns early until every filtered id maps to true.
        for (int alarmId : mAlarmIds) {
            Boolean flag = processedMap.get(alarmId);
            if (flag == null)
                return; //not done yet
            if (!flag)
                return; //not done yet
        }

        // The controller turns the alarms into schedule sets for mGroupAddr; Collections.sort uses
        // BltcScheduleSet's natural order.
        ArrayList<BltcScheduleSet> scheduleSets = BltcScheduleSetController.getInstance().getScheduleSets(mBltcAlarmInfos, mGroupAddr);
        Collections.sort(scheduleSets);
        BltcDebug.DbgLog("SyncTimer", "mLightAddr=" + mLightAddr + ",mGroupAddr=" + mGroupAddr + ", get ScheduleSets, size=" + scheduleSets.size());
        if (mCallback != null)
            mCallback.getScheduleSets(mLightAddr, scheduleSets);
    }

    /**
     * GetScheduleSets callback
     */
    public interface Callback {
        /**
         * Notify that get schedule sets operation is successful.
         *
         * @param meshAddress   Target light address.
         * @param bltcALarmInfo ArrayList of BltcScheduleSet.
         */
        void getScheduleSets(int meshAddress, ArrayList<BltcScheduleSet> bltcALarmInfo);

        /**
         * Notify that get schedule sets operation has failed.
         *
         * @param error Operation error type.
         */
        void onFail(String error);
    }

}
