/*
 * Reads one light's schedule sets from the mesh, skipping alarms already known as timers. start
 * refuses addresses of 0x8000 and up; otherwise getAlarmTable queues an alarm-map request to the
 * light and filters the reply to the id range of mGroupAddr. Before any alarm is read, the two
 * alarm ids of each timer BltcTimers already holds for the target are marked done, so getAlarms
 * queues reads only for ids no known timer covers. Each reply marks its id in processedMap and
 * calls checkEnd, which reports once isAllProcessed holds. The Callback gets schedule sets built
 * from the fresh reads only, plus the whole filtered id list.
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
 * This ver add AlarmIds for locating.
 */
public class GetScheduleSetsHelperV2 {
    public final static String GET_ALARM_MAP_FAIL = "get alarm map fail";
    /**
     * Passed to Callback.onFail by start when the light address is 0x8000 or above; nothing is
     * queued in that case.
     */
    public final static String MESHADDRESS_INCORRECT = "meshAddress incorrect";

    /**
     * 0 means no group: timers are then looked up by the light address; otherwise the group
     * address picks the timer table, the id range and the timers to skip.
     */
    private int mGroupAddr = 0;
    private int mLightAddr;
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Alarms read in this run, in reply order; ids skipped for known timers and failed reads add
     * nothing.
     */
    private ArrayList<BltcAlarmInfo> mBltcAlarmInfos = new ArrayList<>();
    /**
     * Alarm id to done flag; true means read, failed, or already owned by a known timer, and a
     * missing id counts as not done.
     */
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();
    private Callback mCallback;
    /**
     * Filtered ids; null until the alarm-map reply, and handed to the Callback on success.
     */
    private ArrayList<Integer> mAlarmIds;

    /**
     * Create helper object
     *
     * @param lightAddr_ Light's mesh address
     * @param callback_  Callback to notify result
     * @param groupAddr_ Target group address. When the schedule set is used in group, we must specify its gropu address. Otherwise it does not belong to any group, just set it to 0.
     */
    public GetScheduleSetsHelperV2(int lightAddr_, Callback callback_, int groupAddr_) {
        mLightAddr = lightAddr_;
        mCallback = callback_;
        mGroupAddr = groupAddr_;
    }

    /**
     * Start to get schedule sets with specific light's mesh address,
     * the result will be notified to Callback.
     */
    public void start() {

        BltcDebug.DbgLog("SyncTimer", "Start get scheduleSets, mLightAddr=0x" + Integer.toHexString(mLightAddr) + ","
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
                                // An empty map leaves nothing to wait for, so checkEnd delivers at
                                // once with no schedule sets.
                                mAlarmIds = new ArrayList<>();
                                checkEnd();
                            }
                            else {
                                // Logs the list before range filtering.
                                BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, mAlarmIds=" + BltcUtil.intListToString(alarmIdList));
                                mAlarmIds = filterAlarmIds(alarmIdList);
                                if (mAlarmIds.size() == 0) {
                                    BltcDebug.DbgLog("SyncTimer", "getAlarmMapTableSuccess, no alarmId match");
                                    checkEnd();
                                }
                                else {
                                    // Every id from the map, not only the filtered ones, starts as
                                    // pending; since mAlarmIds is drawn from alarmIdList, the
                                    // unboxing of processedMap.get in getAlarms never meets null.
                                    for (int id : alarmIdList) {
                                        processedMap.put(id, false);
                                    }
                                    // Single-light runs look up timers by the light address, group
                                    // runs by the group address.
                                    if (mGroupAddr == 0) {
                                        //For light
                                        for (BltcTimers.BltcTimer timer : BltcTimers.getTimersOfTarget(mLightAddr)) {
                                            // Each timer spans two consecutive alarm ids: a timer
                                            // with alarmIdStart 12 marks 12 and 13 done, so
                                            // neither is read and neither adds to mBltcAlarmInfos.
                                            int alarmId1 = timer.alarmIdStart;
                                            int alarmId2 = timer.alarmIdStart + 1;
                                            processedMap.put(alarmId1, true);
                                            processedMap.put(alarmId2, true);
                                            BltcDebug.DbgLog("SyncTimer", "timer exist, id=" + timer.id + ",alarm id " + alarmId1 + "," + alarmId2 + ", mark processed");
                                        }
                                    }
                                    else {
                                        //For group
                                        for (BltcTimers.BltcTimer timer : BltcTimers.getTimersOfTarget(mGroupAddr)) {
                                            int alarmId1 = timer.alarmIdStart;
                                            int alarmId2 = timer.alarmIdStart + 1;
                                            processedMap.put(alarmId1, true);
                                            processedMap.put(alarmId2, true);
                                            BltcDebug.DbgLog("SyncTimer", "timer exist, id=" + timer.id + ",alarm id " + alarmId1 + "," + alarmId2 + ", mark processed");
                                        }
                                    }
                                    // If known timers cover every filtered id, no read is queued
                                    // and checkEnd delivers at once from an empty alarm list.
                                    if (isAllProcessed()) {
                                        checkEnd();
                                    }
                                    else
                                        getAlarms();
                                }

                            }
                        }
                    }

                    @Override
                    public void getAlarmMapTableFail(int meshAddress) {
                        // On map failure the run stops with GET_ALARM_MAP_FAIL; checkEnd is never
                        // reached.
                        if (mCallback != null)
                            mCallback.onFail(GET_ALARM_MAP_FAIL);
                    }
                }
        );
        MeshCmdQueue.getInstance().Offer(getAlarmMapRunnable);
    }

    private ArrayList<Integer> filterAlarmIds(List<Integer> unfilteredList) {
        // Bounds are inclusive: with a range of 20~29 the list [19, 20, 29, 30] filters to [20,
        // 29]; order and duplicates are kept.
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
        for (final int idx : mAlarmIds) {
            // Ids already marked done by a known timer are skipped; only the rest become queued
            // reads.
            if (processedMap.get(idx)) {
                continue;
            }
            GetAlarmRunnable getAlarmRunnable = new GetAlarmRunnable(
                    mLightAddr,
                    idx,
                    new GetAlarmRunnable.GetAlarmDoneCallback() {
                        @Override
                        public void getAlarmSuccess(int meshAddr, BltcAlarmInfo alarmInfo) {
                            if (mLightAddr == meshAddr) {
                                mBltcAlarmInfos.add(alarmInfo);
                                // Marks the id carried in the reply, not idx; a reply with another
                                // id leaves the requested one pending.
                                processedMap.put(alarmInfo.id, true);
                                BltcDebug.DbgLog("SyncTimer", toString() + ",getAlarmSuccess, meshAddress=" + meshAddr
                                        + ",alarmInfo.id=" + alarmInfo.id
                                        + ",received alarm size=" + mBltcAlarmInfos.size());
                                checkEnd();
                            }
                        }

                        @Override
                        public void getAlarmFail(int meshAddr, int errorAlarmId) {
                            // A failed read counts as done, using the id from the callback and
                            // without an address check, and adds no alarm, so the run still
                            // finishes.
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

    private boolean isAllProcessed() {
        // An empty id list counts as finished, so checkEnd can deliver right after an empty alarm
        // map.
        if (mAlarmIds.size() == 0)
            return true;
        // An id with no entry or a false flag keeps the run open.
        for (int alarmId : mAlarmIds) {
            Boolean flag = processedMap.get(alarmId);
            if (flag == null)
                return false; //not done yet
            if (!flag)
                return false; //not done yet
        }
        return true;
    }

    private void checkEnd() {
        if (!isAllProcessed())
            return;

        // Built only from alarms read in this run; ids skipped for known timers contribute no
        // schedule set here.
        ArrayList<BltcScheduleSet> scheduleSets = BltcScheduleSetController.getInstance().getScheduleSets(mBltcAlarmInfos, mGroupAddr);
        Collections.sort(scheduleSets);
        BltcDebug.DbgLog("SyncTimer", "mLightAddr=" + mLightAddr + ",mGroupAddr=" + mGroupAddr + ", get ScheduleSets, size=" + scheduleSets.size());
        // mAlarmIds is the full filtered list, read and skipped ids alike, so the caller sees
        // every id the light holds in the range.
        if (mCallback != null)
            mCallback.getScheduleSets(mLightAddr, scheduleSets, mAlarmIds);
    }

    /**
     * GetScheduleSets callback
     */
    public interface Callback {
        /**
         * Notify that get schedule sets operation is successful.
         *
         * @param meshAddress  Target light address.
         * @param bltcALarmInfo ArrayList of BltcScheduleSet.
         * @param alarmIds     Alarm ids that were handled.
         */
        void getScheduleSets(int meshAddress, ArrayList<BltcScheduleSet> bltcALarmInfo, ArrayList<Integer> alarmIds);

        /**
         * Notify that get schedule sets operation has failed.
         *
         * @param error Operation error type.
         */
        void onFail(String error);
    }

}
