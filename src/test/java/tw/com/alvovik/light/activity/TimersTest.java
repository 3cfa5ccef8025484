/*
 * Tests timers end to end against a scripted mesh. lightList saves an RGBWW light at 1 and a CCT
 * light at 2, launches, brings both online and registers answer to run after every AppHost step.
 * answer plays the lights' side from the recorded LightAdapter calls: it keeps added alarms in the
 * alarms map and replies to alarm reads and map queries from that map and from scenes, so the
 * app's read-back and sync code sees a consistent mesh. Tests put alarms, scenes and saved timers
 * in place before calling lightList, drive the screens with the click helpers, then check the
 * alarm commands' params and the saved timer and schedule-set rows.
 */
package tw.com.alvovik.light.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshSide.device;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.shawnlin.numberpicker.NumberPicker;
import com.telink.bluetooth.light.LightAdapter;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.TimerTable;
import tw.com.alvovik.light.MeshSide;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;

/** Timers: added from the light list or a light's setting screen, edited, refused, disabled and removed. */
@Config(qualifiers = "w360dp-h780dp")
public class TimersTest extends AppTest {
    /**
     * Mesh addresses of the two lights.
     */
    private static final int RGB = 1, CCT = 2;
    /**
     * ALARM's first param is the op the tests check: 0 add, 1 delete, 2 change, 4 disable.
     */
    private static final int ALARM = 0xE5, GET_ALARM = 0xE6, USER_ALL = 0xEA, QUERY_STATUS = 0xDA;

    /**
     * Built per test, so a test can add scenes, rename a light or attach schedule sets before
     * lightList saves them.
     */
    private final BltcLight rgb = AppHost.light(BltcLight.LightType.RGBWW, RGB);
    private final BltcLight cct = AppHost.light(BltcLight.LightType.CCT, CCT);
    private final List<BltcTimers.BltcTimer> savedTimers = new ArrayList<>();

    /** The alarms the lights hold, by (address << 8 | alarm id), as the add command carried them. */
    private final Map<Integer, byte[]> alarms = new HashMap<>();
    /** The scenes the lights hold, by (address << 8 | scene id). */
    private final Set<Integer> scenes = new HashSet<>();
    /**
     * Index of the first sendCommand call answer has not yet handled; each call is answered once.
     */
    private int answered;

    /** A timer saved before on a light: alarms 2 * id - 1 and 2 * id, Mondays 07:00 to 08:00. */
    private void savedTimer(BltcLight light, String name, int id) {
        BltcScheduleSet set = new BltcScheduleSet();
        set.name = name;
        set.enable = true;
        set.isWeekMode = true;
        // Timer id n owns alarms 2n - 1 and 2n: id 2 gives alarms 3 and 4.
        set.alarmIdStart = 2 * id - 1;
        set.alarmIdStop = 2 * id;
        // Index 1 of the week arrays is Monday, the same index pickDay uses.
        set.weekSelectStart[1] = true;
        set.weekSelectStop[1] = true;
        set.startHour = 7;
        set.stopHour = 8;
        // The set rides on the light and is saved with it by lightList, so savedTimer must run
        // before lightList.
        light.scheduleSets.add(set);
        BltcTimers.BltcTimer timer = new BltcTimers.BltcTimer();
        timer.id = id;
        timer.name = name;
        timer.targetMeshAddr = light.meshAddress;
        timer.alarmIdStart = set.alarmIdStart;
        savedTimers.add(timer);
    }

    /** The app started on a phone that holds the two lights (and saved timers), both online. */
    private Activity lightList() {
        AppHost.setUpApp(rgb, cct);
        for (BltcTimers.BltcTimer timer : savedTimers) {
            // Each timer's save is waited on, so all are stored before launch.
            AppHost.saved(done -> DatabaseController.getInstance().saveTimer(timer, done::run));
        }
        AppHost.launch();
        Activity list = AppHost.run(3000);
        MeshSide.loggedIn(RGB);
        // The mesh logs in through RGB and reports both lights online, then 500 ms lets the app
        // take that in.
        MeshSide.online(RGB, RGB, 1, 100, 0, CCT, 1, 100, 0);
        AppHost.run(500);
        // Start-up calls are cleared and answer's index is reset together; an old index would skip
        // the new calls.
        device().clearCalls();
        answered = 0;
        // From here on, each 50 ms step of AppHost.run also calls answer.
        AppHost.everyStep(this::answer);
        return list;
    }

    /**
     * Run after each 50 ms step of AppHost.run once the list is up: some real time for the
     * commands sent from timer threads, and the lights answer as the mesh would: an add (0xE5,
     * op 0) is kept, a read (0xE6) is answered with the kept alarm (0xE7), the alarm map read (0xEA 10 90) with the ids of the kept alarms
     * (0xEB 91), the scene map read (0xEA 10 88) with the ids of the scenes the lights hold
     * (0xEB 89), and a status query (0xDA) gets a status (0xDB).
     */
    private void answer() {
        // A short real sleep gives timer threads time to send their commands before they are read.
        sleep(10);
        List<LightAdapter.Call> calls = device().getCalls("sendCommand");
        // Walks only the calls added since the last step.
        for (; answered < calls.size(); answered++) {
            LightAdapter.Call c = calls.get(answered);
            // The whole add is kept under address << 8 | alarm id: alarm 1 on CCT (2) is key
            // 0x201.
            if (c.opcode == ALARM && c.params[0] == 0) {
                alarms.put(c.address << 8 | c.params[1], c.params);
            } else if (c.opcode == GET_ALARM && alarms.containsKey(c.address << 8 | c.params[1])) {
                byte[] reply = new byte[10];
                // The reply copies bytes 1 to 8 of the kept add (alarm id through scene) into the
                // same places, puts 0xA5 first and the number of alarms kept on all lights last.
                System.arraycopy(alarms.get(c.address << 8 | c.params[1]), 1, reply, 1, 8);
                reply[0] = (byte) 0xA5;
                reply[9] = (byte) alarms.size();
                device().playNotification(0xE7, c.address, reply);
            } else if (c.opcode == QUERY_STATUS) {
                // The status reply is seven zero bytes.
                device().playNotification(0xDB, c.address, new byte[7]);
            } else if (c.opcode == USER_ALL && c.params[0] == 10 && (c.params[1] == 88 || c.params[1] == 90)) {
                byte[] map = new byte[10];
                // The reply opens with the query's second param plus one: 90 gives 91, 88 gives
                // 89.
                map[0] = (byte) (c.params[1] + 1);
                for (int key : c.params[1] == 88 ? scenes : alarms.keySet()) {
                    // Alarm or scene n of the asking light sets bit (n - 1) % 8 of map[1 + (n - 1)
                    // / 8]: alarms 1 and 2 give map[1] = 0x03, alarm 9 gives bit 0 of map[2].
                    int id = (key & 0xFF) - 1;
                    if (key >> 8 == c.address) {
                        map[1 + id / 8] |= 1 << (id % 8);
                    }
                }
                device().playNotification(0xEB, c.address, map);
            }
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** The timer list opened from the light list's timer icon. */
    private static Activity timerList(Activity lightList) {
        lightList.findViewById(R.id.image_timer).performClick();
        return AppHost.run(300);
    }

    /** Types a name into the timer name dialog and confirms. */
    private static void typeName(String name) {
        // The setting screen opens with its name dialog on top, so the current dialog is the one
        // typed into.
        typeName(AppHost.dialog(), name);
    }

    private static void typeName(Dialog nameDialog, String name) {
        ((EditText) nameDialog.findViewById(R.id.dialog_bltc_edit_text)).setText(name);
        // A refused name leaves this dialog open, so it can be typed into again.
        AppHost.clickDialogButton(nameDialog, R.id.dialog_bltc_button_positive);
    }

    private static void pickTime(Activity setting, int viewId, int hour, int minute) {
        // The click opens the time dialog; its hour and minute pickers are set, then confirmed.
        setting.findViewById(viewId).performClick();
        ((NumberPicker) AppHost.dialog().findViewById(R.id.picker_hour)).setValue(hour);
        ((NumberPicker) AppHost.dialog().findViewById(R.id.picker_minute)).setValue(minute);
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
    }

    /**
     * The child index is the day: 0 Sunday, 1 Monday up to 6 Saturday, matching the day bit 1 <<
     * index in the alarm params below.
     */
    private static void pickDay(Activity setting, int rowId, int day) {
        ((ViewGroup) setting.findViewById(rowId)).getChildAt(day).performClick();
    }

    /**
     * The bar's first child is its confirm button.
     */
    private static void confirm(Activity screen, int barId) {
        ((ViewGroup) screen.findViewById(barId)).getChildAt(0).performClick();
    }

    /**
     * Reads the lights back from the database, so the sets checked are the saved ones.
     */
    private static List<BltcScheduleSet> savedScheduleSets(int owner) {
        final List<BltcScheduleSet> sets = new ArrayList<>();
        for (BltcLight light : AppHost.savedLights()) {
            if (light.meshAddress == owner) {
                sets.addAll(light.scheduleSets);
            }
        }
        return sets;
    }

    @Test
    public void addTimerFromLightList() {
        // CCT holds scene 2 "Reading", so the setting screen offers it once CCT is picked.
        cct.appScenes.add(new BltcAppScene("Reading", 2));
        Activity list = lightList();
        list.findViewById(R.id.image_timer).performClick();
        Activity timers = AppHost.run(300);
        timers.findViewById(R.id.image_timer_add).performClick();
        Activity setting = AppHost.run(300);
        typeName("Morning");
        setting.findViewById(R.id.check_enable).performClick();
        setting.findViewById(R.id.radio_week).performClick();
        pickDay(setting, R.id.week_select_start, 1);
        pickDay(setting, R.id.week_select_start, 3);
        pickDay(setting, R.id.week_select_stop, 2);
        pickTime(setting, R.id.text_time_start, 7, 30);
        pickTime(setting, R.id.text_time_stop, 8, 15);
        setting.findViewById(R.id.radio_target_light).performClick();
        AppHost.run(100);
        AppHost.childWithText(setting.findViewById(R.id.grid_target), "CCT_2").performClick();
        // the picked light's scene is offered
        setting.findViewById(R.id.text_scene_1).performClick();
        confirm(setting, R.id.two_button_bar_timer_setting);
        // Waits for both read-backs, then 3.5 s passes the 3 s time-out, so a resend would show in
        // the counts.
        AppHost.runUntil(() -> MeshSide.commands(GET_ALARM).size() == 2);
        AppHost.run(3500);

        // Start alarm 1: enabled week alarm (0x80 | 0x10), action scene (2), Monday and Wednesday,
        // 07:30:01, scene 2; stop alarm 2: action off, Tuesday, 08:15:00. Each is read back once,
        // and the light's answer ends it (no resend after the 3 s time-out).
        List<LightAdapter.Call> adds = MeshSide.commands(ALARM);
        assertEquals(2, adds.size());
        assertEquals(CCT, adds.get(0).address);
        // Day bits: Monday (1) and Wednesday (3) give 0x02 | 0x08 = 0x0A; the stop's Tuesday alone
        // gives 0x04, and its 0x90 carries action 0.
        assertArrayEquals(new byte[]{0, 1, (byte) 0x92, 0, 0x0A, 7, 30, 1, 2}, adds.get(0).params);
        assertArrayEquals(new byte[]{0, 2, (byte) 0x90, 0, 0x04, 8, 15, 0, 0}, adds.get(1).params);
        List<LightAdapter.Call> reads = MeshSide.commands(GET_ALARM);
        assertEquals(2, reads.size());
        // Each read carries 0x0A and then the alarm id.
        assertArrayEquals(new byte[]{0x0A, 1}, reads.get(0).params);
        assertArrayEquals(new byte[]{0x0A, 2}, reads.get(1).params);

        assertTrue(AppHost.top() instanceof BltcTimerListActivity);
        assertTrue(AppHost.texts(AppHost.top()).containsAll(List.of("Morning", "07:30", "08:15")));
        List<TimerTable> rows = AppHost.savedTimers();
        assertEquals(1, rows.size());
        assertEquals("Morning", rows.get(0).name);
        assertEquals(CCT, rows.get(0).targetMeshAddr);
        // The timer row keeps only the start alarm id; the stop id is in the schedule set.
        assertEquals(1, rows.get(0).alarmIdStart);
        BltcScheduleSet set = savedScheduleSets(CCT).get(0);
        assertTrue(set.enable && set.isWeekMode);
        assertEquals(2, set.alarmIdStop);
        // Times are compared in minutes: 07:30 is 450.
        assertEquals(7 * 60 + 30, set.startHour * 60 + set.startMinute);
        assertEquals(8 * 60 + 15, set.stopHour * 60 + set.stopMinute);
    }

    @Test
    public void addTimerWithSceneFromLightSetting() {
        rgb.appScenes.add(new BltcAppScene("Reading", 2));
        // Scene 2 is held by RGB, so the scene map answer sets bit 1 of map[1].
        scenes.add(RGB << 8 | 2);
        Activity list = lightList();
        Activity lightSetting = AppHost.longPress(AppHost.tile(list, "RGBWW_1"));
        AppHost.run(500);
        lightSetting.findViewById(R.id.image_timer).performClick();
        AppHost.run(100);
        AppHost.run(500);
        AppHost.top().findViewById(R.id.image_plus).performClick();
        Activity setting = AppHost.run(300);
        typeName("Reading time");
        setting.findViewById(R.id.check_enable).performClick();
        setting.findViewById(R.id.radio_week).performClick();
        pickDay(setting, R.id.week_select_start, 6);
        pickDay(setting, R.id.week_select_stop, 0);
        pickTime(setting, R.id.text_time_start, 21, 0);
        pickTime(setting, R.id.text_time_stop, 6, 45);
        setting.findViewById(R.id.text_scene_1).performClick();
        confirm(setting, R.id.two_button_bar_timer_setting);
        AppHost.runUntil(() -> MeshSide.commands(GET_ALARM).size() == 2);
        AppHost.run(3500);

        // The light's own screen fixes the target; the start alarm runs the light's scene 2
        // (action 2) on Saturdays at 21:00, the stop alarm turns it off on Sundays at 06:45.
        List<LightAdapter.Call> adds = MeshSide.commands(ALARM);
        assertEquals(2, adds.size());
        assertEquals(RGB, adds.get(0).address);
        // Saturday (6) gives day bits 0x40 and Sunday (0) gives 0x01.
        assertArrayEquals(new byte[]{0, 1, (byte) 0x92, 0, 0x40, 21, 0, 1, 2}, adds.get(0).params);
        assertArrayEquals(new byte[]{0, 2, (byte) 0x90, 0, 0x01, 6, 45, 0, 0}, adds.get(1).params);
        assertEquals(2, MeshSide.commands(GET_ALARM).size());
        assertTrue(AppHost.texts(AppHost.top()).containsAll(List.of("Reading time", "21:00", "06:45")));
        assertEquals(RGB, AppHost.savedTimers().get(0).targetMeshAddr);
    }

    @Test
    public void editTimerFromLightList() {
        cct.appScenes.add(new BltcAppScene("Reading", 2));
        savedTimer(cct, "Morning", 1);
        // Kept in answer's map, so reads of alarms 1 and 2 on CCT return these bytes.
        alarms.put(CCT << 8 | 1, new byte[]{0, 1, (byte) 0x92, 0, 0x02, 7, 10, 1, 2});
        alarms.put(CCT << 8 | 2, new byte[]{0, 2, (byte) 0x90, 0, 0x02, 8, 0, 0, 0});
        Activity timers = timerList(lightList());
        AppHost.longPress(AppHost.childWithText(timers.findViewById(R.id.list_timer_detail), "Morning"));
        // Waits until the setting screen shows the time read from the light.
        AppHost.runUntil(() -> AppHost.texts(AppHost.top()).contains("07:10"));
        Activity setting = AppHost.top();
        pickTime(setting, R.id.text_time_start, 6, 30);
        confirm(setting, R.id.two_button_bar_timer_setting);
        AppHost.run(300);

        // The screen shows the alarms read from the light (07:10, not the saved 07:00); the
        // change (op 2) goes to the timer's light and keeps its scene.
        List<LightAdapter.Call> sent = MeshSide.commands(ALARM);
        assertEquals(2, sent.size());
        assertEquals(CCT, sent.get(0).address);
        // Op 2 keeps the id, flags, days and scene; only the start time changes, to 06:30.
        assertArrayEquals(new byte[]{2, 1, (byte) 0x92, 0, 0x02, 6, 30, 1, 2}, sent.get(0).params);
        assertArrayEquals(new byte[]{2, 2, (byte) 0x90, 0, 0x02, 8, 0, 0, 0}, sent.get(1).params);
        assertTrue(AppHost.texts(AppHost.top()).contains("06:30"));
        BltcScheduleSet set = savedScheduleSets(CCT).get(0);
        assertEquals(6 * 60 + 30, set.startHour * 60 + set.startMinute);
    }

    @Test
    public void refusesIllegalAndDuplicateNames() {
        savedTimer(cct, "Morning", 1);
        Activity timers = timerList(lightList());
        timers.findViewById(R.id.image_timer_add).performClick();
        Activity setting = AppHost.run(300);
        Dialog nameDialog = AppHost.dialog();
        // The same dialog instance is reused, so each refusal can be followed by another try.
        typeName(nameDialog, "Morning");
        assertEquals("Another timer already has this name.", AppHost.dialogMessage());
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        // A leading space is refused just like an empty name.
        typeName(nameDialog, " Night");
        assertEquals("A timer name cannot be empty or start with a space.", AppHost.dialogMessage());
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        assertTrue(nameDialog.isShowing());
        typeName(nameDialog, "Night");
        // The dialog closes only on an accepted name, which becomes the screen's timer name.
        assertTrue(!nameDialog.isShowing());
        assertEquals("Night", ((TextView) setting.findViewById(R.id.text_setting_timer_name)).getText().toString());
    }

    @Test
    public void refusesANinthTimer() {
        // Four timers on each light, ids 1 to 4 (alarms 1 to 8 on each), eight in all.
        for (int id = 1; id <= 4; id++) {
            savedTimer(rgb, "Rgb" + id, id);
            savedTimer(cct, "Cct" + id, id);
        }
        Activity timers = timerList(lightList());
        timers.findViewById(R.id.image_timer_add).performClick();
        AppHost.run(300);
        assertTrue(AppHost.dialogMessage(), AppHost.dialogMessage().contains("at most 8 timers"));
        AppHost.clickDialogButton(R.id.dialog_bltc_button_positive);
        // After the refusal the timer list is on top, and nothing was saved or sent.
        assertTrue(AppHost.run(300) instanceof BltcTimerListActivity);
        assertEquals(8, AppHost.savedTimers().size());
        assertEquals(0, MeshSide.commands(ALARM).size());
    }

    @Test
    public void disableTimer() {
        savedTimer(cct, "Morning", 1);
        Activity timers = timerList(lightList());
        // A plain click on the enabled timer's row disables it.
        AppHost.childWithText(timers.findViewById(R.id.list_timer_detail), "Morning").performClick();
        AppHost.run(300);

        // Disable (op 4) goes to both alarms of the timer on its light.
        List<LightAdapter.Call> sent = MeshSide.commands(ALARM);
        assertEquals(2, sent.size());
        assertEquals(CCT, sent.get(0).address);
        // Disable carries op 4, the alarm id and six zero bytes.
        assertArrayEquals(new byte[]{4, 1, 0, 0, 0, 0, 0, 0}, sent.get(0).params);
        assertArrayEquals(new byte[]{4, 2, 0, 0, 0, 0, 0, 0}, sent.get(1).params);
        assertTrue(!savedScheduleSets(CCT).get(0).enable);
    }

    @Test
    public void removeTimerWithItsScheduleSets() {
        savedTimer(cct, "Morning", 1);
        savedTimer(cct, "Evening", 2);
        Activity timers = timerList(lightList());
        // Enters removal mode; rows are then picked in grid_timer and the bar's confirm removes
        // them.
        timers.findViewById(R.id.image_timer_remove).performClick();
        AppHost.run(100);
        AppHost.childWithText(timers.findViewById(R.id.grid_timer), "Evening").performClick();
        confirm(timers, R.id.two_button_bar_timer_list);
        AppHost.run(300);

        // Delete (op 1) goes to both alarms of the removed timer only.
        List<LightAdapter.Call> sent = MeshSide.commands(ALARM);
        assertEquals(2, sent.size());
        assertEquals(CCT, sent.get(0).address);
        // Evening has id 2, so its alarms are 3 and 4; Morning's 1 and 2 get no command.
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 0, 0, 0}, sent.get(0).params);
        assertArrayEquals(new byte[]{1, 4, 0, 0, 0, 0, 0, 0}, sent.get(1).params);
        List<TimerTable> rows = AppHost.savedTimers();
        assertEquals(1, rows.size());
        assertEquals("Morning", rows.get(0).name);
        List<BltcScheduleSet> sets = savedScheduleSets(CCT);
        assertEquals(1, sets.size());
        assertEquals(1, sets.get(0).alarmIdStart);
        assertTrue(!AppHost.texts(timers).contains("Evening"));
    }

    @Test
    public void lightsTimerListKeepsOnlyTheTimersTheLightHolds() {
        savedTimer(rgb, "Morning", 1);
        savedTimer(rgb, "Evening", 2);
        // Only alarms 1 and 2 are kept for RGB; the map answer uses only the keys, giving map[1] =
        // 0x03.
        alarms.put(RGB << 8 | 1, new byte[9]);
        alarms.put(RGB << 8 | 2, new byte[9]);
        Activity list = lightList();
        AppHost.longPress(AppHost.tile(list, "RGBWW_1")).findViewById(R.id.image_timer).performClick();
        AppHost.run(100);
        // Waits until both deletes are sent; the light's timer list then keeps only what the light
        // reported.
        AppHost.runUntil(() -> MeshSide.commands(ALARM).size() == 2);

        // The light reports alarms 1 and 2 only: "Evening" (alarms 3 and 4) is dropped and its
        // alarms are deleted on the light.
        assertArrayEquals(new byte[]{1, 3, 0, 0, 0, 0, 0, 0}, MeshSide.commands(ALARM).get(0).params);
        assertArrayEquals(new byte[]{1, 4, 0, 0, 0, 0, 0, 0}, MeshSide.commands(ALARM).get(1).params);
        List<String> texts = AppHost.texts(AppHost.top());
        assertTrue(texts.toString(), texts.contains("Morning") && !texts.contains("Evening"));
    }

    @Test
    public void fullLightWithAPercentSignInItsName() {
        // The expected message holds the name verbatim, so the name must not be used as a format
        // pattern.
        rgb.name = "Desk %d";
        // RGB already has four timers (alarms 1 to 8), the per-light limit the message states.
        for (int id = 1; id <= 4; id++) savedTimer(rgb, "Rgb" + id, id);
        Activity timers = timerList(lightList());
        timers.findViewById(R.id.image_timer_add).performClick();
        Activity setting = AppHost.run(300);
        typeName("Fifth");
        setting.findViewById(R.id.radio_week).performClick();
        pickDay(setting, R.id.week_select_start, 1);
        pickDay(setting, R.id.week_select_stop, 2);
        setting.findViewById(R.id.radio_target_light).performClick();
        AppHost.run(100);
        AppHost.childWithText(setting.findViewById(R.id.grid_target), "Desk %d").performClick();
        confirm(setting, R.id.two_button_bar_timer_setting);
        assertEquals("Desk %d can have at most 4 timers. Delete one to add another.", AppHost.dialogMessage());
        // The refusal comes before any alarm command is sent.
        assertEquals(0, MeshSide.commands(ALARM).size());
    }
}
