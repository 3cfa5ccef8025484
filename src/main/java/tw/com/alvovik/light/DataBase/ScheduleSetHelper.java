package tw.com.alvovik.light.DataBase;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;

/**
 * Keeps schedule_set_table in step with in-memory BltcScheduleSet lists. Every call hits Room on
 * the calling thread, so it must run off the main thread (LightHelper and DatabaseController call
 * it from their background tasks).
 */
public class ScheduleSetHelper {
    private String TAG = getClass().getSimpleName();

    private BtLightDatabase btLightDatabase;

    public ScheduleSetHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * Upsert keyed by (meshAddress, alarmIdStart): an existing row is updated in place and keeps
     * its uid, otherwise a new row is inserted. Rows of sets no longer in the list are left alone;
     * removing them is done by alarm id (DatabaseController.removeTimerAndScheduleSet).
     */
    public void updateScheduleSetTables(int meshAddress, List<BltcScheduleSet> scheduleSets) {
        for (BltcScheduleSet scheduleSet : scheduleSets) {
            ScheduleSetTable scheduleSetTable = btLightDatabase.scheduleSetDao().getScheduleSet(meshAddress, scheduleSet.alarmIdStart);
            if (scheduleSetTable != null) {
                scheduleSetTable.update(meshAddress, scheduleSet);
                btLightDatabase.scheduleSetDao().update(scheduleSetTable);
            } else {
                scheduleSetTable = new ScheduleSetTable(meshAddress, scheduleSet);
                btLightDatabase.scheduleSetDao().insert(scheduleSetTable);
            }
        }
    }

    /**
     * True only when both lists have the same size and every loaded set has a set with the same
     * alarmIdStart in the earlier list that agrees on every stored field: name, enable, week mode,
     * stop alarm id, week selections and start/stop dates and times.
     */
    public boolean checkLoadCorrect(ArrayList<BltcScheduleSet> scheduleSetsFromDb, ArrayList<BltcScheduleSet> scheduleSetsBeforeLoad) {
        boolean isCorrect = true;
        if (scheduleSetsFromDb.size() != scheduleSetsBeforeLoad.size()) {
            isCorrect = false;
            Log.d(TAG, "loadScheduleSets size not correct");
        } else {
            BltcScheduleSetController controller = BltcScheduleSetController.getInstance();
            for (BltcScheduleSet newSet : scheduleSetsFromDb) {
                BltcScheduleSet set = controller.getScheduleSetByAlarmIdStart(scheduleSetsBeforeLoad, newSet.alarmIdStart);
                if (set == null || !isSame(newSet, set)) {
                    isCorrect = false;
                    break;
                }
            }

            if (!isCorrect)
                Log.d(TAG, "load ScheduleSet not correct");
        }
        return isCorrect;
    }

    private boolean isSame(BltcScheduleSet a, BltcScheduleSet b) {
        return TextUtils.equals(a.name, b.name)
                && a.enable == b.enable
                && a.isWeekMode == b.isWeekMode
                && a.alarmIdStop == b.alarmIdStop
                && Arrays.equals(a.weekSelectStart, b.weekSelectStart)
                && Arrays.equals(a.weekSelectStop, b.weekSelectStop)
                && a.startMonth == b.startMonth
                && a.startDay == b.startDay
                && a.startHour == b.startHour
                && a.startMinute == b.startMinute
                && a.stopMonth == b.stopMonth
                && a.stopDay == b.stopDay
                && a.stopHour == b.stopHour
                && a.stopMinute == b.stopMinute;
    }
}
