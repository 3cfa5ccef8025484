/*
 * Checks the timer rules of the BltcTimers singleton: picking free timer ids per target and across
 * all targets, checking timer names, and saving timers to the database and loading them back. Each
 * test builds its timers through the add helper, which fills in each timer and puts it in the
 * shared list.
 */
package tw.com.alvovik.light.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;


import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;

/** The timer rules the timer screens rest on, and the timers kept in the database. */
public class BltcTimersTest extends AppTest {
    private final BltcTimers timers = BltcTimers.getInstance();

    /**
     * Sets the id, target mesh address and alarmIdStart on a timer from createBltcTimer, adds it
     * to the shared list, and returns it.
     */
    private BltcTimers.BltcTimer add(String name, int id, int target, int alarmIdStart) {
        BltcTimers.BltcTimer timer = timers.createBltcTimer(name);
        timer.id = id;
        timer.targetMeshAddr = target;
        timer.alarmIdStart = alarmIdStart;
        timers.add(timer);
        return timer;
    }

    @Test
    public void freeTimerIdsPerTargetAndInAll() {
        add("Wake", 1, 5, 1);
        add("Sleep", 2, 5, 3);
        add("Porch", 1, 0x8001, 9);
        // Target 5 holds ids 1 and 2, so its first free id is 3. Target 0x8001 holds only id 1, so
        // it gets 2. Target 6 holds none, so it gets 1. Across all targets ids 1 and 2 are in use,
        // so the free id is 3.
        assertEquals(3, timers.getFreeTimerId(5));
        assertEquals(2, timers.getFreeTimerId(0x8001));
        assertEquals(1, timers.getFreeTimerId(6));
        assertEquals(3, timers.getFreeTimerId());

        // a full target gives 0, and the timer screen shows "timer full"
        add("Lunch", 3, 5, 5);
        add("Night", 4, 5, 7);
        assertEquals(0, timers.getFreeTimerId(5));
        assertEquals(4, timers.getTargetTimerCount(5));
        // Target 5 now holds ids 1 to 4, yet across all targets the next free id is still 5.
        assertEquals(5, timers.getFreeTimerId());
        for (int id = 5; id <= 8; id++) {
            // Adds ids 5 to 8 on target 0x8002, with alarmIdStart 9, 11, 13 and 15. That uses
            // every id from 1 to 8.
            add("Timer_" + id, id, 0x8002, 9 + 2 * (id - 5));
        }
        assertEquals(0, timers.getFreeTimerId());
    }

    @Test
    public void timerNameRules() {
        add("Wake", 1, 5, 1);
        assertTrue(timers.isTimerNameLegal("Wake up"));
        // Both an empty name and a name with a leading space are refused.
        assertFalse(timers.isTimerNameLegal(""));
        assertFalse(timers.isTimerNameLegal(" Wake"));
        assertTrue(timers.isTimerNameDuplicate("Wake"));
        assertTrue(timers.isTimerNameDuplicateInTarget("Wake", 5));
        assertFalse(timers.isTimerNameDuplicateInTarget("Wake", 6));
        // The duplicate check is case sensitive, so "wake" does not match "Wake".
        assertFalse(timers.isTimerNameDuplicate("wake"));
        assertEquals("Timer_3", timers.getDefaultTimerName(3));
    }

    @Test
    public void timersSavedAndLoadedBack() {
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        AppHost.runUntil("the database opens", db::isDataBaseReady);
        add("Wake", 1, 5, 1);
        add("Porch", 2, 0x8001, 11);
        timers.save();

        // the next start: an empty list filled from the database, as BltcWelcomeActivity loads
        timers.remove(1);
        timers.remove(0);
        BltcTimers.load();
        BltcTimers.load(); // loaded again, nothing doubles
        AppHost.run(100);

        assertEquals(2, timers.size());
        BltcTimers.BltcTimer porch = timers.getTimer("Porch", 0x8001);
        assertEquals(2, porch.id);
        assertEquals(11, porch.alarmIdStart);
        // the ids came back: the next free ones follow them
        assertEquals(1, timers.getFreeTimerId(0x8001));
        // Target 5 has id 1 back, so its next free id is 2.
        assertEquals(2, timers.getFreeTimerId(5));
    }
}
