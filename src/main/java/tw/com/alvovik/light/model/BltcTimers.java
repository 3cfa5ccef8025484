package tw.com.alvovik.light.model;

import android.content.Context;
import android.util.Log;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.TimerTable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;

/**
 * Singleton registry of the timers. A timer names one schedule set of a light or group: it owns
 * the alarm pair (alarmIdStart, alarmIdStart+1) on its target, and the schedule set itself lives
 * in the target's scheduleSets. Limits: 4 timers per target, 8 in all.
 */
public class BltcTimers {
    private static final String TAG = BltcTimers.class.getSimpleName();

    private static final int TIMER_MAX_COUNT = 8;
    private static final int TARGET_TIMER_MAX_COUNT = 4;

    public static class BltcTimer implements Serializable {
        /**
         * Timer number within its target, 1..TARGET_TIMER_MAX_COUNT (1..TIMER_MAX_COUNT for a timer
         * made without a fixed target); also the row id of the timer lists.
         */
        public int id;
        public String name;
        /**
         * A light below 0x8000, a group from 0x8000 on.
         */
        public int targetMeshAddr;
        public int alarmIdStart;

        public BltcTimer() {
        }

        @Override
        public String toString() {
            return "timer name=" + name + ",id=" + id + ",targetMeshAddr=" + targetMeshAddr + ",alarmIdStart=" + alarmIdStart;
        }
    }

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private volatile static BltcTimers bltcTimers;
    /**
     * Static so the static load() and getTimersOfTarget work on the same list as the singleton's
     * instance methods. There is one list per process.
     */
    private static ArrayList<BltcTimer> timers = new ArrayList<>();

    private BltcTimers() {
    }

    public static BltcTimers getInstance() {
        if (bltcTimers == null) {
            synchronized (BltcTimers.class) {
                if (bltcTimers == null) {
                    bltcTimers = new BltcTimers();
                }
            }
        }

        return bltcTimers;
    }

    //----------------------------------------------------------------------------------------------------------------------------
    //list<> Wrapper

    public int size() {
        return timers.size();
    }

    public int getTimersCount() {
        return timers.size();
    }

    /**
     * Duplicates are not rejected here.
     */
    public void add(BltcTimer timer) {
        timers.add(timer);
    }

    /**
     * Memory only; schedule sets and database rows are left to the caller.
     */
    public void remove(int position) {
        timers.remove(position);
    }

    /**
     * Returns null for a position outside the list.
     */
    public BltcTimer getTimer(int position) {
        if (position < 0 || position >= timers.size()) {
            Log.d(TAG, "position(" + position + ") out of range, size=" + timers.size());
            return null;
        }
        return timers.get(position);
    }

    public String getName(int position) {
        BltcTimer timer = getTimer(position);
        if (timer == null) {
            return null;
        }
        return timer.name;
    }
    //----------------------------------------------------------------------------------------------------------------------------

    /**
     * A target address of 0 or below stands for "any target", as in the timer screens opened
     * without a target, so the timer is then found by name alone.
     */
    public BltcTimer getTimer(String name, int targetAddr) {
        for (BltcTimer timer : timers) {
            if (!isOfTarget(timer, targetAddr)) {
                continue;
            }
            if (timer.name != null && timer.name.equals(name)) {
                return timer;
            }
        }
        return null;
    }

    public BltcTimer getTimer(int targetAddr, int alarmIdStart) {
        for (BltcTimer timer : timers) {
            if (timer.targetMeshAddr == targetAddr && timer.alarmIdStart == alarmIdStart) {
                return timer;
            }
        }
        return null;
    }

    private static boolean isOfTarget(BltcTimer timer, int targetAddr) {
        return targetAddr <= 0 || timer.targetMeshAddr == targetAddr;
    }

    /**
     * The timers of one target, in list order, as a new list that the caller may change. A target
     * of 0 or below gives every timer.
     */
    public static ArrayList<BltcTimer> getTimersOfTarget(int targetAddr) {
        ArrayList<BltcTimer> targetTimers = new ArrayList<>();
        for (BltcTimer timer : timers) {
            if (isOfTarget(timer, targetAddr)) {
                targetTimers.add(timer);
            }
        }
        return targetTimers;
    }

    /**
     * A target of 0 or below counts every timer.
     */
    public int getTargetTimerCount(int targetAddr) {
        return getTimersOfTarget(targetAddr).size();
    }

    /**
     * A new timer with only the name set. It is not added to the list.
     */
    public BltcTimer createBltcTimer(String name) {
        BltcTimer timer = new BltcTimer();
        timer.name = name;
        return timer;
    }

    /**
     * The lowest id 1..TIMER_MAX_COUNT that no timer uses, or 0 when all are used.
     */
    public int getFreeTimerId() {
        return getFreeTimerId(timers, TIMER_MAX_COUNT);
    }

    /**
     * The lowest id 1..TARGET_TIMER_MAX_COUNT that no timer of the target uses, or 0 when the
     * target is full.
     */
    public int getFreeTimerId(int targetAddr) {
        return getFreeTimerId(getTimersOfTarget(targetAddr), TARGET_TIMER_MAX_COUNT);
    }

    private int getFreeTimerId(List<BltcTimer> usedTimers, int maxId) {
        for (int id = 1; id <= maxId; id++) {
            boolean isUsed = false;
            for (BltcTimer timer : usedTimers) {
                if (timer.id == id) {
                    isUsed = true;
                    break;
                }
            }
            if (!isUsed) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Id 1 gives "Timer_1", the form BltcScheduleSetController gives schedule sets read back from
     * a light.
     */
    public String getDefaultTimerName(int id) {
        return "Timer_" + Integer.toString(id);
    }

    /**
     * Same rules as BltcSceneController.checkSceneName apart from duplicates: the name must not be
     * empty and must not start with a space.
     */
    public boolean isTimerNameLegal(String name) {
        if (name == null || name.length() < 1) {
            return false;
        }
        return name.charAt(0) != ' ';
    }

    public boolean isTimerNameDuplicate(String name) {
        return getTimer(name, 0) != null;
    }

    public boolean isTimerNameDuplicateInTarget(String name, int targetAddr) {
        return getTimer(name, targetAddr) != null;
    }

    /**
     * Alarm pairs are numbered from 1 in every target's block of 8 ids, so alarmIdStart 1, 3, 5, 7
     * give 1..4, and group 0x8001's 9, 11, 13, 15 give 1..4 too.
     */
    public int getTimerIdFromAlarmIdStart(int alarmIdStart) {
        return ((alarmIdStart - 1) % 8) / 2 + 1;
    }

    /**
     * The alarm map table that holds the address's alarm ids: table 0 has ids 1..72 (lights and
     * groups 0x8001..0x8008), table 1 has 73..136 (0x8009..0x8010) and table 2 the ids after. The
     * tables split the addresses as the scene tables do.
     */
    public static int getTimerTableIdx(int meshAddress) {
        return BltcSceneController.getSceneTableIdx(meshAddress);
    }

    /**
     * The timer's schedule set in its target's list, or null when the target or the set is
     * missing.
     */
    public BltcScheduleSet getScheduleSet(BltcTimer timer) {
        return BltcScheduleSetController.getInstance().getSchebuleSet(timer);
    }

    /**
     * False when the timer has no schedule set.
     */
    public boolean getEnable(BltcTimer timer) {
        BltcScheduleSet scheduleSet = getScheduleSet(timer);
        if (scheduleSet == null) {
            return false;
        }
        return scheduleSet.enable;
    }

    public boolean isTargetToGroup(BltcTimer timer) {
        return timer.targetMeshAddr >= 0x8000;
    }

    /**
     * Removes the timer found by name (see getTimer(String, int)) from the list and its schedule
     * sets from the target, which also sends the alarm removal. Database rows are left to the
     * caller.
     */
    public void removeTimerAndScheduleSet(String name, int targetAddr) {
        BltcTimer timer = getTimer(name, targetAddr);
        if (timer == null) {
            Log.d(TAG, "removeTimerAndScheduleSet, timer not found " + name);
            return;
        }
        removeTimerAndScheduleSet(timer, targetAddr);
    }

    /**
     * A target address of 0 or below means the timer's own target.
     */
    public void removeTimerAndScheduleSet(BltcTimer timer, int targetAddr) {
        if (targetAddr <= 0) {
            targetAddr = timer.targetMeshAddr;
        }
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        if (targetAddr < 0x8000) {
            scheduleSetController.removeLightScheduleSet(targetAddr, timer);
        } else {
            scheduleSetController.removeGroupScheduleSet(targetAddr, timer);
        }
        timers.remove(timer);
        Log.d(TAG, "removeTimerAndScheduleSet, " + timer.toString());
    }

    /**
     * Drops every timer of the target from the list, memory only (used when the target itself is
     * removed).
     */
    public void removeByTarget(int targetAddr) {
        for (int i = timers.size() - 1; i >= 0; i--) {
            if (timers.get(i).targetMeshAddr == targetAddr) {
                timers.remove(i);
            }
        }
    }

    /**
     * Short month name from array_month_simple; Calendar.MONTH is zero-based.
     */
    public String getMonthString(Context context, Calendar cal) {
        String[] months = context.getResources().getStringArray(R.array.array_month_simple);
        return months[cal.get(Calendar.MONTH)];
    }

    /**
     * Full month name in the context's locale, e.g. "March".
     */
    public String getFullMonthString(Context context, Calendar cal) {
        Locale locale = context.getResources().getConfiguration().locale;
        SimpleDateFormat sdf = new SimpleDateFormat("LLLL", locale);
        return sdf.format(cal.getTime());
    }

    /**
     * Two-digit day of the month, e.g. "05".
     */
    public String getDayString(Context context, Calendar cal) {
        return String.format(Locale.US, "%02d", cal.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Writes every timer, with its target's schedule sets, through the database, if one exists.
     * Always returns true.
     */
    public boolean save() {
        DatabaseController database = DatabaseController.getInstance();
        if (database != null) {
            for (BltcTimer timer : timers) {
                database.saveTimer(timer, null);
            }
        }
        return true;
    }

    /**
     * The database calls back asynchronously, so timers appear in the list only after onComplete
     * runs. A stored timer is added only if no timer in memory has its target and alarmIdStart, so
     * the in-memory copy wins.
     */
    public static void load() {
        DatabaseController database = DatabaseController.getInstance();
        database.loadTimers(new DatabaseController.LoadTimersCompleteCallback() {
            @Override
            public void onComplete(List<TimerTable> timerTables) {
                for (TimerTable table : timerTables) {
                    if (getInstance().getTimer(table.targetMeshAddr, table.alarmIdStart) != null) {
                        continue;
                    }
                    BltcTimer timer = new BltcTimer();
                    timer.id = table.timerId;
                    timer.name = table.name;
                    timer.targetMeshAddr = table.targetMeshAddr;
                    timer.alarmIdStart = table.alarmIdStart;
                    timers.add(timer);
                }

                Log.d(TAG, "loadTimers, dbTimers.size=" + timerTables.size() + ",timers.size=" + timers.size());
            }
        });
    }

    /**
     * One entry per target (id = target address) holding its timers. A timer's id in the settings
     * is its alarmIdStart, which ties it to the alarms on the devices; start and end use the
     * ParserSettingData text format. Timers without a schedule set are left out.
     */
    public ParserSettingData.Timer[] convertToTimerSettingArray() {
        ArrayList<ParserSettingData.Timer> timerSettings = new ArrayList<>();
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        for (int i = 0; i < size(); i++) {
            BltcTimer timer = getTimer(i);
            BltcScheduleSet scheduleSet = getScheduleSet(timer);
            if (scheduleSet == null) {
                Log.d(TAG, "convertToTimerSettingArray, no scheduleSet, " + timer.toString());
                continue;
            }

            ParserSettingData.Timer setting = null;
            for (ParserSettingData.Timer t : timerSettings) {
                if (t.id == timer.targetMeshAddr) {
                    setting = t;
                    break;
                }
            }
            if (setting == null) {
                setting = new ParserSettingData.Timer();
                setting.id = timer.targetMeshAddr;
                timerSettings.add(setting);
            }

            ParserSettingData.TimerData data = new ParserSettingData.TimerData();
            data.id = timer.alarmIdStart;
            data.name = timer.name;
            data.enable = scheduleSet.enable;
            data.date = !scheduleSet.isWeekMode;
            data.start = ParserSettingData.alarmInfoToTimerSettingString(scheduleSetController.getStartAlarmInfo(scheduleSet));
            data.end = ParserSettingData.alarmInfoToTimerSettingString(scheduleSetController.getStopAlarmInfo(scheduleSet));
            ParserSettingData.addTimerData(setting, data);
        }
        return timerSettings.toArray(new ParserSettingData.Timer[timerSettings.size()]);
    }

    /**
     * Reverse of convertToTimerSettingArray, for received settings; run it after the lights and
     * groups have been updated, since a timer whose target is unknown is skipped. Each entry gives
     * a schedule set on its target (and, for a group, on every member light), replacing the one
     * with the same alarmIdStart, and a timer if none exists for that alarm pair. New timers keep
     * the limits of 4 per target and 8 in all.
     */
    public void updateFromShareSetting(ParserSettingData.Setting settings) {
        Log.d(TAG, "updateFromShareSetting start");
        if (settings.timer == null) {
            return;
        }
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        for (ParserSettingData.Timer setting : settings.timer) {
            if (setting.timer == null) {
                continue;
            }
            int targetAddr = setting.id;
            BltcLight light = null;
            BltcGroup group = null;
            if (targetAddr < 0x8000) {
                light = BltcLights.getInstance().getByMeshAddress(targetAddr);
            } else {
                group = BltcGroups.getInstance().getByMeshAddress(targetAddr);
            }
            if (light == null && group == null) {
                Log.d(TAG, "updateFromShareSetting, target 0x" + Integer.toHexString(targetAddr) + " not exist, pass");
                continue;
            }

            for (ParserSettingData.TimerData data : setting.timer) {
                BltcTimer timer = getTimer(targetAddr, data.id);
                if (timer == null) {
                    if (getTimersCount() >= TIMER_MAX_COUNT || getTargetTimerCount(targetAddr) >= TARGET_TIMER_MAX_COUNT) {
                        Log.d(TAG, "updateFromShareSetting, timer full, pass " + data.toString());
                        continue;
                    }
                    timer = createBltcTimer(data.name);
                    timer.targetMeshAddr = targetAddr;
                    timer.alarmIdStart = data.id;
                    timer.id = getTimerIdFromAlarmIdStart(data.id);
                    for (BltcTimer t : getTimersOfTarget(targetAddr)) {
                        if (t.id == timer.id) {
                            timer.id = getFreeTimerId(targetAddr);
                            break;
                        }
                    }
                    add(timer);
                    Log.d(TAG, "updateFromShareSetting, create new " + timer.toString());
                } else {
                    timer.name = data.name;
                }
                if (timer.name == null || timer.name.length() == 0) {
                    timer.name = getDefaultTimerName(timer.id);
                }

                BltcScheduleSet scheduleSet = toScheduleSet(data);
                scheduleSet.name = timer.name;
                if (light != null) {
                    setScheduleSet(light.scheduleSets, scheduleSet);
                } else {
                    setScheduleSet(group.scheduleSets, scheduleSet);
                    for (int i = 0; i < group.getMemberSize(); i++) {
                        BltcLight member = group.getMemberLight(i);
                        if (member == null) {
                            continue;
                        }
                        BltcScheduleSet memberSet = scheduleSetController.cloneBltcScheculeSet(scheduleSet);
                        memberSet.name = scheduleSetController.converToGroupMemberScheduleName(timer.name);
                        setScheduleSet(member.scheduleSets, memberSet);
                    }
                }
            }
        }
        Log.d(TAG, "updateFromShareSetting end");
    }

    /**
     * Builds the schedule set of one received timer; the stop alarm is alarmIdStart+1.
     */
    private BltcScheduleSet toScheduleSet(ParserSettingData.TimerData data) {
        BltcAlarmInfo start = ParserSettingData.timerDataSettingToAlarmInfo(data.start);
        BltcAlarmInfo stop = ParserSettingData.timerDataSettingToAlarmInfo(data.end);

        BltcScheduleSet scheduleSet = new BltcScheduleSet();
        scheduleSet.name = data.name;
        scheduleSet.enable = data.enable;
        scheduleSet.isWeekMode = !data.date;
        scheduleSet.alarmIdStart = data.id;
        scheduleSet.alarmIdStop = data.id + 1;

        scheduleSet.weekSelectStart = start.getWeekSelected().clone();
        scheduleSet.startMonth = start.getMonth();
        scheduleSet.startDay = start.getDay();
        scheduleSet.startHour = start.getHour();
        scheduleSet.startMinute = start.getMinute();

        scheduleSet.weekSelectStop = stop.getWeekSelected().clone();
        scheduleSet.stopMonth = stop.getMonth();
        scheduleSet.stopDay = stop.getDay();
        scheduleSet.stopHour = stop.getHour();
        scheduleSet.stopMinute = stop.getMinute();
        return scheduleSet;
    }

    /**
     * Updates the set with the same alarmIdStart from the received one, or appends the received
     * one. An updated set keeps its actions and scene ids, which the settings do not carry.
     */
    private void setScheduleSet(ArrayList<BltcScheduleSet> scheduleSets, BltcScheduleSet received) {
        BltcScheduleSet scheduleSet = BltcScheduleSetController.getInstance().getScheduleSet(scheduleSets, received.alarmIdStart);
        if (scheduleSet == null) {
            scheduleSets.add(received);
            return;
        }
        scheduleSet.name = received.name;
        scheduleSet.enable = received.enable;
        scheduleSet.isWeekMode = received.isWeekMode;
        scheduleSet.alarmIdStop = received.alarmIdStop;

        scheduleSet.weekSelectStart = received.weekSelectStart.clone();
        scheduleSet.startMonth = received.startMonth;
        scheduleSet.startDay = received.startDay;
        scheduleSet.startHour = received.startHour;
        scheduleSet.startMinute = received.startMinute;

        scheduleSet.weekSelectStop = received.weekSelectStop.clone();
        scheduleSet.stopMonth = received.stopMonth;
        scheduleSet.stopDay = received.stopDay;
        scheduleSet.stopHour = received.stopHour;
        scheduleSet.stopMinute = received.stopMinute;
    }
}
