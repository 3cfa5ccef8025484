package tw.com.alvovik.light.DataBase;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

/**
 * The app's single entry to the database. Every call that touches Room is queued on AsyncTask's
 * serial executor, the same one the helpers use, so calls run one at a time in the order they
 * were made, off the main thread. Callbacks run on that background thread.
 */
public class DatabaseController {
    private String TAG = getClass().getSimpleName();

    private static DatabaseController instance;

    private BtLightDatabase btLightDatabase;
    private MeshHelper meshHelper;
    private LightHelper lightHelper;
    private AppSceneHelper appSceneHelper;
    private ScheduleSetHelper scheduleSetHelper;
    private TriacHelper triacHelper;

    // Set on the background thread once the database file is open, read by the UI thread.
    private volatile boolean isReady = false;

    private DatabaseController(Context context) {
        btLightDatabase = BtLightDatabase.getInstance(context.getApplicationContext());
        meshHelper = new MeshHelper(btLightDatabase);
        lightHelper = new LightHelper(btLightDatabase);
        appSceneHelper = new AppSceneHelper(btLightDatabase);
        scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
        triacHelper = new TriacHelper(btLightDatabase);

        // Room opens the file lazily; opening it here runs any migration before the app reads.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.getOpenHelper().getWritableDatabase();
                isReady = true;
                Log.d(TAG, "database ready");
            }
        });
    }

    /**
     * Creates the controller on the first call and returns it; later calls return the same one.
     */
    public static synchronized DatabaseController init(Context context) {
        if (instance == null) {
            instance = new DatabaseController(context);
        }
        return instance;
    }

    /**
     * Returns null until init has been called.
     */
    public static synchronized DatabaseController getInstance() {
        return instance;
    }

    public boolean isDataBaseReady() {
        return isReady;
    }

    public interface SaveCompleteCallback {
        void onComplete();
    }

    public interface LoadGroupsCompleteCallback {
        void onComplete(List<BltcGroup> groups);
    }

    public interface LoadTimersCompleteCallback {
        void onComplete(List<TimerTable> timerTables);
    }

    /**
     * Debug only: logs the row count of every table and each stored timer.
     */
    public void testGetAllTables() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "meshTables.size()=" + btLightDatabase.meshDao().getAll().size());
                Log.d(TAG, "lightTables.size()=" + btLightDatabase.lightDao().getAll().size());
                Log.d(TAG, "groupTables.size()=" + btLightDatabase.groupTableDao().getAll().size());
                Log.d(TAG, "groupMemberTables.size()=" + btLightDatabase.groupMemberDao().getAll().size());
                Log.d(TAG, "sceneTables.size()=" + btLightDatabase.sceneDao().getAll().size());
                Log.d(TAG, "appSceneTables.size()=" + btLightDatabase.appSceneDao().getAll().size());
                Log.d(TAG, "scheduleSetTables.size()=" + btLightDatabase.scheduleSetDao().getAll().size());
                Log.d(TAG, "triacTables.size()=" + btLightDatabase.triacDao().getAll().size());
                List<TimerTable> timerTables = btLightDatabase.timerDao().getAll();
                Log.d(TAG, "timerTables.size()=" + timerTables.size());
                for (TimerTable timerTable : timerTables) {
                    Log.d(TAG, "timerTable," + timerTable.toString());
                }
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //Mesh
    //-----------------------------------------------------------------------------------------------
    public void loadMesh(MeshHelper.LoadMeshCompleteCallback completeCallback) {
        meshHelper.loadMesh(completeCallback);
    }

    public void saveMesh(Mesh mesh, MeshHelper.SaveMeshCompleteCallback completeCallback) {
        meshHelper.saveMesh(mesh, completeCallback);
    }

    /**
     * Empties every table, the mesh included.
     */
    public void cleardDb() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.clearAllTables();
                DbgLog(TAG, "cleardDb");
            }
        });
    }

    /**
     * Removes every light, group, scene, timer and Triac row but keeps the mesh.
     */
    public void removeAllDevices() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.lightDao().removeAll();
                btLightDatabase.groupTableDao().removeAll();
                btLightDatabase.groupMemberDao().removeAll();
                btLightDatabase.sceneDao().removeAll();
                btLightDatabase.appSceneDao().removeAll();
                btLightDatabase.scheduleSetDao().removeAll();
                btLightDatabase.timerDao().removeAll();
                btLightDatabase.triacDao().removeAll();
                DbgLog(TAG, "removeAllDevices");
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //Light
    //-----------------------------------------------------------------------------------------------
    public void addLight(BltcLight light, LightHelper.SaveLightsCompleteCallback completeCallback) {
        // LightHelper.addLight works on the calling thread, so it is queued here.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                lightHelper.addLight(light, completeCallback);
            }
        });
    }

    public void updateLight(BltcLight light, LightHelper.SaveLightsCompleteCallback completeCallback) {
        lightHelper.updateLight(light, completeCallback);
    }

    /**
     * Saves every light of BltcLights. The list is copied now, so lights added or removed later
     * are not part of this save.
     */
    public void saveBltcLights(LightHelper.SaveLightsCompleteCallback completeCallback) {
        BltcLights bltcLights = BltcLights.getInstance();
        List<BltcLight> lights = new ArrayList<>();
        for (int i = 0; i < bltcLights.size(); i++) {
            lights.add(bltcLights.get(i));
        }
        lightHelper.saveLights(lights, completeCallback);
    }

    public void loadLights(LightHelper.LoadLightsCompleteCallback completeCallback) {
        lightHelper.loadLights(completeCallback);
    }

    /**
     * Removes the light with its group memberships, scenes, schedule sets, timers and Triac mode.
     */
    public void removeLight(BltcLight light) {
        final int meshAddress = light.meshAddress;
        lightHelper.removeLight(light);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                triacHelper.removeTriac(meshAddress);
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //Group
    //-----------------------------------------------------------------------------------------------
    /**
     * Writes the group row, replaces its member rows with the current members, and upserts its
     * app scenes and schedule sets under the group address. The group is read now, on the calling
     * thread; the callback may be null.
     */
    public void saveGroup(BltcGroup group, SaveCompleteCallback completeCallback) {
        final GroupTable groupTable = new GroupTable(group);
        final List<Integer> memberAddresses = new ArrayList<>(group.getMembersAddresses());
        final List<BltcAppScene> appScenes = new ArrayList<>(group.appScenes);
        final List<BltcScheduleSet> scheduleSets = new ArrayList<>(group.scheduleSets);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // REPLACE overwrites a stored group with the same address.
                btLightDatabase.groupTableDao().insert(groupTable);

                btLightDatabase.groupMemberDao().deleteByGroupAddress(groupTable.groupAddr);
                for (int memberAddress : memberAddresses) {
                    btLightDatabase.groupMemberDao().insert(new GroupMemberTable(groupTable.groupAddr, memberAddress));
                }

                appSceneHelper.updateAppScenTables(groupTable.groupAddr, appScenes);
                scheduleSetHelper.updateScheduleSetTables(groupTable.groupAddr, scheduleSets);

                DbgLog(TAG, "saveGroup, name=" + groupTable.name + ",members=" + memberAddresses.size());
                if (completeCallback != null)
                    completeCallback.onComplete();
            }
        });
    }

    /**
     * Rebuilds every stored group with its members, app scenes and schedule sets. An empty table
     * gives an empty list.
     */
    public void loadGroups(LoadGroupsCompleteCallback completeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<GroupTable> groupTables = btLightDatabase.groupTableDao().getAll();
                List<BltcGroup> groups = new ArrayList<>();

                for (GroupTable groupTable : groupTables) {
                    BltcGroup group = new BltcGroup();
                    group.meshAddress = groupTable.groupAddr;
                    group.name = groupTable.name;
                    group.brightness = groupTable.brightness;
                    group.colorTemperature = groupTable.colorTemperature;
                    group.color = groupTable.color;
                    group.mode = groupTable.getMode();
                    group.cycleTime = groupTable.cycleTime;

                    List<GroupMemberTable> members = btLightDatabase.groupMemberDao().getMembersByGroupAddress(group.meshAddress);
                    for (GroupMemberTable member : members) {
                        group.addMemberAddr(member.memberAddr);
                    }

                    List<AppSceneTable> appSceneTables = btLightDatabase.appSceneDao().getByOwner(group.meshAddress);
                    for (AppSceneTable appSceneTable : appSceneTables) {
                        group.appScenes.add(new BltcAppScene(appSceneTable.name, appSceneTable.id));
                    }

                    List<ScheduleSetTable> scheduleSetTables = btLightDatabase.scheduleSetDao().getByOwner(group.meshAddress);
                    for (ScheduleSetTable scheduleSetTable : scheduleSetTables) {
                        group.scheduleSets.add(new BltcScheduleSet(scheduleSetTable));
                    }

                    groups.add(group);
                    DbgLog(TAG, "loadGroups, name=" + group.name + ",members=" + group.getMemberSize());
                }
                if (completeCallback != null) {
                    completeCallback.onComplete(groups);
                }
            }
        });
    }

    /**
     * Deletes the group row with its member rows and the app scenes, schedule sets and timers
     * stored under the group address. The scenes kept under member addresses are not touched;
     * removeAppSceneAndScene removes those.
     */
    public void removeGroup(int groupAddr) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.groupTableDao().delete(groupAddr);
                btLightDatabase.groupMemberDao().deleteByGroupAddress(groupAddr);
                btLightDatabase.appSceneDao().deleteByOwner(groupAddr);
                btLightDatabase.scheduleSetDao().deleteByOwner(groupAddr);
                btLightDatabase.timerDao().deleteByTarget(groupAddr);
                DbgLog(TAG, "removeGroup, groupAddr=" + groupAddr);
            }
        });
    }

    public void removeMember(int groupAddr, int memberAddr) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.groupMemberDao().deleteMember(groupAddr, memberAddr);
            }
        });
    }

    public void removeMemberFromAllGroups(int memberAddr) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.groupMemberDao().deleteByMemberAddress(memberAddr);
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //Timer
    //-----------------------------------------------------------------------------------------------
    /**
     * Writes the timer row and upserts the schedule sets of its target: the light's own sets, or
     * for a group (address 0x8000 and up) the group's sets and each member light's sets. The
     * lists are read now, on the calling thread; the callback may be null.
     */
    public void saveTimer(BltcTimers.BltcTimer timer, SaveCompleteCallback completeCallback) {
        final TimerTable timerTable = new TimerTable(timer);
        final List<Integer> owners = new ArrayList<>();
        final List<List<BltcScheduleSet>> ownersScheduleSets = new ArrayList<>();

        if (!BltcGroups.isGroup(timer.targetMeshAddr)) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (light != null) {
                owners.add(light.meshAddress);
                ownersScheduleSets.add(new ArrayList<>(light.scheduleSets));
            }
        } else {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (group != null) {
                owners.add(group.meshAddress);
                ownersScheduleSets.add(new ArrayList<>(group.scheduleSets));
                for (int i = 0; i < group.getMemberSize(); i++) {
                    BltcLight member = group.getMemberLight(i);
                    if (member != null) {
                        owners.add(member.meshAddress);
                        ownersScheduleSets.add(new ArrayList<>(member.scheduleSets));
                    }
                }
            }
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.timerDao().insert(timerTable);
                for (int i = 0; i < owners.size(); i++) {
                    scheduleSetHelper.updateScheduleSetTables(owners.get(i), ownersScheduleSets.get(i));
                }
                DbgLog(TAG, "saveTimer," + timerTable.toString());
                if (completeCallback != null)
                    completeCallback.onComplete();
            }
        });
    }

    public void loadTimers(LoadTimersCompleteCallback completeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<TimerTable> timerTables = btLightDatabase.timerDao().getAll();
                if (completeCallback != null) {
                    completeCallback.onComplete(timerTables);
                }
            }
        });
    }

    /**
     * Deletes the timer row and the schedule set rows with its alarmIdStart, under the target and,
     * for a group, under each current member. Rows are found by address and alarm id, since
     * callers often drop the in-memory sets before this call.
     */
    public void removeTimerAndScheduleSet(BltcTimers.BltcTimer timer) {
        final TimerTable timerTable = new TimerTable(timer);
        final List<Integer> owners = new ArrayList<>();
        owners.add(timer.targetMeshAddr);
        if (BltcGroups.isGroup(timer.targetMeshAddr)) {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (group != null) {
                owners.addAll(group.getMembersAddresses());
            }
        }

        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Only the key (targetMeshAddr * 100 + alarmIdStart) picks the row.
                btLightDatabase.timerDao().delete(timerTable);
                for (int owner : owners) {
                    btLightDatabase.scheduleSetDao().deleteByOwnerAndAlarmId(owner, timerTable.alarmIdStart);
                }
                DbgLog(TAG, "removeTimerAndScheduleSet," + timerTable.toString());
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //App scene
    //-----------------------------------------------------------------------------------------------
    public void saveAppSceneAndScene(int meshAddress, BltcAppScene appScene) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                appSceneHelper.updateAppSceneAndScene(meshAddress, appScene);
            }
        });
    }

    public void removeAppSceneAndScene(int meshAddress, BltcAppScene appScene) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                appSceneHelper.removeAppSceneAndScene(meshAddress, appScene);
            }
        });
    }

    //-----------------------------------------------------------------------------------------------
    //Triac
    //-----------------------------------------------------------------------------------------------
    public void saveTriacMode(int meshAddress, int mode) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                triacHelper.saveTriacMode(meshAddress, mode);
            }
        });
    }

    public void loadTriacMode(int meshAddress, TriacHelper.LoadTriacModeCallback loadTriacModeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                triacHelper.loadTriacMode(meshAddress, loadTriacModeCallback);
            }
        });
    }
}
