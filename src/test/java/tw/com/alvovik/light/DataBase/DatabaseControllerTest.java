/*
 * Runs DatabaseController against a real SQLite file. Each test calls open() first, writes through
 * the controller's save, add and remove methods, then reads the rows back through AppHost's
 * savedMesh, savedLights, savedGroups and savedTimers. Some tests also add lights and groups to
 * the BltcLights and BltcGroups singletons before saving, so the in-memory lists and the stored
 * rows describe the same mesh. The migration test writes an old schema to disk before open(), so
 * that open upgrades existing rows instead of creating a new file.
 */
package tw.com.alvovik.light.DataBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcUtil;

/** The database as the app calls it, through DatabaseController, on Robolectric's SQLite. */
public class DatabaseControllerTest extends AppTest {
    /**
     * Set by open(); every test calls open() before touching it.
     */
    private DatabaseController db;

    /**
     * Opens the database as BltcWelcomeActivity does: init, then wait until it reports ready (it
     * also hands BltcUtil the context that scenes read their defaults through).
     */
    private DatabaseController open() {
        // Readiness is polled through isDataBaseReady just below rather than assumed once init
        // returns.
        db = DatabaseController.init(RuntimeEnvironment.getApplication());
        // Built only for its side effect; the instance itself is dropped.
        new BltcUtil(RuntimeEnvironment.getApplication());
        // The readiness check is passed as a method reference, so it is read again on each check
        // rather than once.
        AppHost.runUntil("database never opened", db::isDataBaseReady);
        return db;
    }

    /**
     * Builds a weekly set that runs Mondays from 7 to 8, with the stop alarm id always one past
     * the start. For example, scheduleSet("Timer_2", 11) gives alarm ids 11 and 12.
     */
    private static BltcScheduleSet scheduleSet(String name, int alarmIdStart) {
        BltcScheduleSet set = new BltcScheduleSet();
        set.name = name;
        set.alarmIdStart = alarmIdStart;
        set.alarmIdStop = alarmIdStart + 1;
        set.isWeekMode = true;
        set.weekSelectStart[BltcScheduleSet.MONDAY] = true;
        set.startHour = 7;
        set.stopHour = 8;
        return set;
    }

    /**
     * Returns the start alarm ids in sorted order, so assertions compare which sets exist whatever
     * order the rows load in. An empty list gives an empty array.
     */
    private static int[] alarmIds(List<BltcScheduleSet> sets) {
        return sets.stream().mapToInt(s -> s.alarmIdStart).sorted().toArray();
    }

    @Test
    public void meshSavedAndLoadedBack() {
        open();
        // This null relies on each test starting with no database file left by an earlier one.
        assertNull("no mesh before the first save", AppHost.savedMesh());

        Mesh mesh = new Mesh();
        mesh.name = "Smart_1234";
        mesh.password = "1234";
        mesh.factoryName = "Smart_mesh";
        mesh.factoryPassword = "8888";
        // AppHost.saved waits for the done callback, so the first save is written before the
        // fields change. The second save passes a null callback, which saveMesh must accept.
        AppHost.saved(done -> db.saveMesh(mesh, done::run));
        // a second save replaces the one mesh the app keeps
        mesh.name = "Smart_5678";
        mesh.password = "5678";
        db.saveMesh(mesh, null);

        // The factory name and password were not touched between the two saves, so they come back
        // as set; only the name and password show the replacement.
        Mesh loaded = AppHost.savedMesh();
        assertEquals("Smart_5678", loaded.name);
        assertEquals("5678", loaded.password);
        assertEquals("Smart_mesh", loaded.factoryName);
        assertEquals("8888", loaded.factoryPassword);
    }

    @Test
    public void lightWithScenesSavedChangedAndRemoved() {
        open();
        // Mesh address 5 is also the owner address passed to saveAppSceneAndScene and
        // removeAppSceneAndScene below.
        BltcLight light = AppHost.light(BltcLight.LightType.RGB, 5);
        BltcLights.getInstance().add(light);
        // Pairs app scene id with scene id and sets brightness to 10 * id, so scene 2 has
        // brightness 20, as checked below.
        for (int id = 1; id <= 2; id++) {
            light.appScenes.add(new BltcAppScene("Scene" + id, id));
            BltcScene scene = new BltcScene();
            scene.id = id;
            scene.brightness = 10 * id;
            light.scenes.add(scene);
        }
        light.scheduleSets.add(scheduleSet("Timer_1", 1));
        db.addLight(light, null);

        // get(0) is safe here because this is the only light stored.
        BltcLight loaded = AppHost.savedLights().get(0);
        assertEquals(light.name, loaded.name);
        assertEquals(light.macAddress, loaded.macAddress);
        assertEquals(BltcLight.LightType.RGB, loaded.type);
        assertEquals(2, loaded.appScenes.size());
        // The scene is found by id, not by position, so the check holds in any load order.
        assertEquals(20, loaded.scenes.stream().filter(s -> s.id == 2).findFirst().get().brightness);
        assertEquals(7, loaded.scheduleSets.get(0).startHour);
        assertTrue(loaded.scheduleSets.get(0).weekSelectStart[BltcScheduleSet.MONDAY]);

        // changed as the light setting screen does: the scene in memory, then the app scene saved
        light.appScenes.get(0).name = "Reading";
        light.scenes.get(0).brightness = 80;
        // Only owner address 5 and the app scene are passed. The later check that the scene reads
        // 80 depends on the in-memory change made just before this call.
        db.saveAppSceneAndScene(5, light.appScenes.get(0));
        // removed: the second app scene with its scene
        db.removeAppSceneAndScene(5, light.appScenes.get(1));

        loaded = AppHost.savedLights().get(0);
        assertEquals(1, loaded.appScenes.size());
        assertEquals("Reading", loaded.appScenes.get(0).name);
        assertEquals(1, loaded.scenes.size());
        assertEquals(80, loaded.scenes.get(0).brightness);

        // the light goes with all it owns: a new light at its address starts bare
        db.removeLight(light);
        assertEquals(0, AppHost.savedLights().size());
        // Type SC tells this light apart from the removed RGB light at the same address 5.
        db.addLight(AppHost.light(BltcLight.LightType.SC, 5), null);
        loaded = AppHost.savedLights().get(0);
        assertEquals(BltcLight.LightType.SC, loaded.type);
        // Summing the three sizes lets one assertion show that no old app scene, scene or schedule
        // set came back with the reused address.
        assertEquals(0, loaded.appScenes.size() + loaded.scenes.size() + loaded.scheduleSets.size());
    }

    @Test
    public void groupWithMembersSavedChangedAndRemoved() {
        open();
        // The checks on savedLights().get(1) below rely on it being the light at address 2, the
        // second one added.
        db.addLight(AppHost.light(BltcLight.LightType.RGB, 1), null);
        db.addLight(AppHost.light(BltcLight.LightType.RGB, 2), null);
        BltcGroup group = new BltcGroup();
        // 0x8001 is 32769, the same group address the migration test writes as a decimal literal.
        group.meshAddress = 0x8001;
        group.name = "Kitchen";
        group.brightness = 70;
        group.mode = (byte) 2;
        group.addMemberAddr(1);
        group.addMemberAddr(2);
        group.appScenes.add(new BltcAppScene("Dinner", 1));
        db.saveGroup(group, null);

        BltcGroup loaded = AppHost.savedGroups().get(0);
        assertEquals("Kitchen", loaded.name);
        assertEquals(70, loaded.brightness);
        assertEquals(Byte.valueOf((byte) 2), loaded.mode);
        assertEquals(Arrays.asList(1, 2), loaded.getMembersAddresses());
        assertEquals("Dinner", loaded.appScenes.get(0).name);
        // a member light learns its groups from the member rows
        assertEquals(Arrays.asList(0x8001), AppHost.savedLights().get(1).groupTable);

        // a member taken out, as the group setting screen does, and the group saved again
        group.removeMemberAddr(2);
        db.removeMember(0x8001, 2);
        group.name = "Cooking";
        // The group is saved again under the same address. The size check of 1 shows the row is
        // replaced, not duplicated.
        db.saveGroup(group, null);
        List<BltcGroup> groups = AppHost.savedGroups();
        assertEquals(1, groups.size());
        assertEquals("Cooking", groups.get(0).name);
        assertEquals(Arrays.asList(1), groups.get(0).getMembersAddresses());
        // Only light 2 was taken out, so only its group table is empty; light 1 still holds 0x8001
        // until the group is removed.
        assertEquals(0, AppHost.savedLights().get(1).groupTable.size());

        // Removing the group also clears the remaining member's group table, which is checked on
        // light 1 at index 0.
        db.removeGroup(0x8001);
        assertEquals(0, AppHost.savedGroups().size());
        assertEquals(0, AppHost.savedLights().get(0).groupTable.size());
    }

    @Test
    public void timerRemovedWithItsScheduleSets() {
        open();
        BltcGroup group = new BltcGroup();
        group.meshAddress = 0x8001;
        group.name = "Hall";
        // Unlike the group test, the group and both lights are also held in BltcGroups and
        // BltcLights; the member lights come back through getMemberLight below.
        BltcGroups.getInstance().add(group);
        for (int addr = 1; addr <= 2; addr++) {
            BltcLight light = AppHost.light(BltcLight.LightType.CCT, addr);
            BltcLights.getInstance().add(light);
            group.addMemberAddr(addr);
            db.addLight(light, null);
        }
        db.saveGroup(group, null);
        // two group timers; each owns a schedule set on the group and on every member
        BltcTimers.BltcTimer[] timers = new BltcTimers.BltcTimer[2];
        for (int i = 0; i < 2; i++) {
            timers[i] = BltcTimers.getInstance().createBltcTimer("Timer_" + (i + 1));
            timers[i].id = i + 1;
            timers[i].targetMeshAddr = 0x8001;
            // The start ids are 9 and 11. With scheduleSet adding one for the stop id, the two
            // timers use 9 and 10, and 11 and 12, which never overlap.
            timers[i].alarmIdStart = 9 + 2 * i;
            group.scheduleSets.add(scheduleSet(timers[i].name, timers[i].alarmIdStart));
            for (int m = 0; m < group.getMemberSize(); m++) {
                group.getMemberLight(m).scheduleSets.add(scheduleSet(timers[i].name, timers[i].alarmIdStart));
            }
            // Each saveTimer comes after the sets for that timer were added. The stored count of 2
            // on light 2 shows the sets added through getMemberLight reached the database.
            db.saveTimer(timers[i], null);
        }
        List<TimerTable> stored = AppHost.savedTimers();
        assertEquals(2, stored.size());
        // The stored key is the target address times 100 plus the start alarm id: 32769 * 100 + 9
        // = 3276909. timerId keeps the timer's own id, 1.
        assertEquals(0x8001 * 100 + 9, stored.get(0).id);
        assertEquals(1, stored.get(0).timerId);
        assertEquals("Timer_1", stored.get(0).name);
        assertEquals(2, AppHost.savedLights().get(1).scheduleSets.size());

        // After removal, the only sets left on the group and on both members are those with start
        // alarm id 11, so every set with id 9 was dropped along with the timer row.
        db.removeTimerAndScheduleSet(timers[0]);
        stored = AppHost.savedTimers();
        assertEquals(1, stored.size());
        assertEquals(11, stored.get(0).alarmIdStart);
        assertTrue(Arrays.equals(new int[]{11}, alarmIds(AppHost.savedGroups().get(0).scheduleSets)));
        for (BltcLight member : AppHost.savedLights()) {
            assertTrue(Arrays.equals(new int[]{11}, alarmIds(member.scheduleSets)));
        }
    }

    /**
     * A database left by an early version of the app (schema 1): Room runs every migration of
     * BtLightDatabase on open, then BtLightDatabase_Impl's schema checks, which must pass; the
     * rows survive and the timers get the key and alarm id the migrations give them.
     */
    @Test
    public void oldDatabaseMigratedAndValidatedOnOpen() {
        // The file must have the path and name the controller opens, so that open() upgrades this
        // file instead of creating a new one.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("BtLight.db");
        // mkdirs is needed because the app's database directory may not exist yet in a fresh
        // process.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE `group_table` (`groupAddr` INTEGER NOT NULL, `name` TEXT, PRIMARY KEY(`groupAddr`))");
        old.execSQL("CREATE TABLE `group_member` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupAddr` INTEGER NOT NULL, `memberAddr` INTEGER NOT NULL)");
        old.execSQL("CREATE TABLE `schedule_set_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `enable` INTEGER NOT NULL, `isWeekMode` INTEGER NOT NULL, `alarmIdStart` INTEGER NOT NULL, `alarmIdStop` INTEGER NOT NULL, `sceneId` INTEGER NOT NULL, `weekSelectStart` TEXT, `weekSelectStop` TEXT, `startMonth` INTEGER NOT NULL, `startDay` INTEGER NOT NULL, `startHour` INTEGER NOT NULL, `startMinute` INTEGER NOT NULL, `stopMonth` INTEGER NOT NULL, `stopDay` INTEGER NOT NULL, `stopHour` INTEGER NOT NULL, `stopMinute` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        old.execSQL("CREATE TABLE `app_scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `id` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        old.execSQL("CREATE TABLE `scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `id` INTEGER NOT NULL, `color` INTEGER NOT NULL, `brightness` INTEGER NOT NULL, `colorTemperature` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `cycleTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        old.execSQL("CREATE TABLE `light_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `meshAddress` INTEGER NOT NULL, `macAddress` TEXT)");
        old.execSQL("CREATE TABLE `mesh_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `password` TEXT, `factoryName` TEXT, `factoryPassword` TEXT, `allocDeviceAddress` TEXT)");
        old.execSQL("CREATE TABLE `timer_table` (`name` TEXT, `targetMeshAddr` INTEGER NOT NULL, `id` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // Only name and password are given; the other mesh columns stay null.
        old.execSQL("INSERT INTO mesh_table (name, password) VALUES ('Smart_1234', '1234')");
        old.execSQL("INSERT INTO light_table (type, name, meshAddress, macAddress) VALUES (3, 'Desk', 5, 'A4:C1:38:00:00:05')");
        old.execSQL("INSERT INTO group_table (groupAddr, name) VALUES (32769, 'Hall')");
        old.execSQL("INSERT INTO timer_table (name, targetMeshAddr, id) VALUES ('Wake', 5, 1)");
        // The values follow the column order of the CREATE statement above: uid 1, owner 5, name
        // Wake, enabled, week mode, alarm ids 3 and 4, scene 0, then start at 7:00 and stop at
        // 8:00.
        old.execSQL("INSERT INTO schedule_set_table VALUES (1, 5, 'Wake', 1, 1, 3, 4, 0, '', '', 0, 0, 7, 0, 0, 0, 8, 0)");
        // Marks the file as schema 1, the version the migrations start from on open.
        old.setVersion(1);
        old.close();

        open();

        assertEquals("Smart_1234", AppHost.savedMesh().name);
        BltcLight light = AppHost.savedLights().get(0);
        assertEquals("Desk", light.name);
        // Schema 1 has no column for otaCode or for group brightness, so the 0 and 50 come from
        // the upgrade, not from any inserted row.
        assertEquals(0, light.otaCode);
        assertEquals(50, AppHost.savedGroups().get(0).brightness);
        TimerTable timer = AppHost.savedTimers().get(0);
        assertEquals("Wake", timer.name);
        assertEquals(3, timer.alarmIdStart);
        assertEquals(1, timer.timerId);
        // The key follows the same rule as saveTimer: target 5 * 100 + alarm id 3 = 503. The old
        // id 1 moves to timerId, and the 3 can only have come from the schedule set with owner 5
        // and name Wake.
        assertEquals(503, timer.id);
    }
}
