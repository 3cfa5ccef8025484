/*
 * Saves BltcLight objects to the Room database and reads them back. Each light is stored as one
 * light row plus schedule sets, app scenes and scenes, all keyed by its mesh address. Loaded
 * lights can be checked against the BltcLights singleton, and a light can be deleted together with
 * its dependent rows. Most methods do their work inside AsyncTask.execute and report through the
 * callback interfaces at the end. addLight is the exception: on its insert path it queries and
 * writes on the calling thread.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class LightHelper {
    private String TAG = getClass().getSimpleName();

    /**
     * Shared with the schedule-set, app-scene and scene helpers, which are created again on every
     * call with this same database.
     */
    private BtLightDatabase btLightDatabase;

    public LightHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * A new mesh address is inserted synchronously, and the callback fires before this method
     * returns. A known address is handed to updateLight, so its callback fires later on a
     * background thread.
     */
    public void addLight(BltcLight light, SaveLightsCompleteCallback completeCallback) {
        LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
        if(lightTable == null) {
            //doesn't in database, insert the new one
            lightTable = new LightTable(light);
            btLightDatabase.lightDao().insert(lightTable);

            ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
            scheduleSetHelper.updateScheduleSetTables(light.meshAddress, light.scheduleSets);

            AppSceneHelper appScenHelper = new AppSceneHelper(btLightDatabase);
            appScenHelper.updateAppScenTables(light.meshAddress, light.appScenes);

            SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
            sceneHelper.updateSceneTables(light.meshAddress, light.scenes);

            if(completeCallback != null)
                completeCallback.onComplete();
        }
        else {
            // A MAC mismatch is only logged. The stored row is still overwritten with the incoming
            // light's data, MAC included.
            if(!BltcUtil.isMacMatch(lightTable.macAddress, light.macAddress)) {
                Log.w(TAG, "Mac address not match, maybe mesh adddress duplicated");
            }

            // updateLight reads the row again by mesh address on its own thread, so the row it
            // writes there is what reaches the database.
            lightTable.updateTable(light);
            updateLight(light, completeCallback);
        }
    }

    public void updateLight(BltcLight light, SaveLightsCompleteCallback completeCallback) {
        // The static AsyncTask.execute posts to the default serial executor, so tasks queued from
        // this class run one after another in submission order.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Update-or-insert by mesh address. No transaction covers both the light row and
                // its child tables, so a failure partway leaves the light row written and the
                // children only partly replaced.
                LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
                if(lightTable != null) {
                    lightTable.updateTable(light);
                    btLightDatabase.lightDao().update(lightTable);
                }
                else {
                    //doesn't in database, insert the new one
                    lightTable = new LightTable(light);
                    btLightDatabase.lightDao().insert(lightTable);
                }

                // Child tables are replaced per owner mesh address, using the lists carried on the
                // BltcLight.
                ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
                scheduleSetHelper.updateScheduleSetTables(light.meshAddress, light.scheduleSets);

                AppSceneHelper appScenHelper = new AppSceneHelper(btLightDatabase);
                appScenHelper.updateAppScenTables(light.meshAddress, light.appScenes);

                SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                sceneHelper.updateSceneTables(light.meshAddress, light.scenes);

                if(completeCallback != null)
                    completeCallback.onComplete();
            }
        });
    }

    /**
     * All lights are written in one background task, and the callback fires once after the last
     * one. An empty list writes nothing and calls back at once. If two entries share a mesh
     * address, the second finds the row the first just inserted and updates it, so the later entry
     * wins.
     */
    public void saveLights(List<BltcLight> lights, SaveLightsCompleteCallback completeCallback){
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();
                for (BltcLight light:
                     lights) {
                    LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
                    if(lightTable != null) {
                        lightTable.updateTable(light);
                        btLightDatabase.lightDao().update(lightTable);
                    }
                    else {
                        //doesn't in database, insert the new one
                        lightTable = new LightTable(light);
                        btLightDatabase.lightDao().insert(lightTable);
                    }

                    ScheduleSetHelper scheduleSetHelper = new ScheduleSetHelper(btLightDatabase);
                    scheduleSetHelper.updateScheduleSetTables(light.meshAddress, light.scheduleSets);

                    AppSceneHelper appScenHelper = new AppSceneHelper(btLightDatabase);
                    appScenHelper.updateAppScenTables(light.meshAddress, light.appScenes);

                    SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
                    sceneHelper.updateSceneTables(light.meshAddress, light.scenes);
                }

                long endTime = System.currentTimeMillis();

                if(completeCallback != null)
                    completeCallback.onComplete();
            }
        });
    }

    /**
     * Rebuilds every stored light with its children. Each light costs four more queries (schedule
     * sets, app scenes, scenes, group members), so 3 lights take 13 queries in all. An empty table
     * yields an empty list, and the callback runs on the background thread.
     */
    public void loadLights(LoadLightsCompleteCallback completeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<LightTable> lightTables = btLightDatabase.lightDao().getAll();
                ArrayList<BltcLight> lights = new ArrayList<>();

                for (LightTable lightTable:
                        lightTables){
                    BltcLight light = new BltcLight(lightTable);

                    List<ScheduleSetTable> scheduleSetTables = btLightDatabase.scheduleSetDao().getByOwner(light.meshAddress);
                    ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();
                    for (ScheduleSetTable scheduleSetTable:
                            scheduleSetTables) {
                        scheduleSets.add(new BltcScheduleSet(scheduleSetTable));
                    }

                    light.scheduleSets = scheduleSets;

                    List<AppSceneTable> appSceneTables = btLightDatabase.appSceneDao().getByOwner(light.meshAddress);
                    ArrayList<BltcAppScene> appScenes = new ArrayList<>();
                    for (AppSceneTable appSceneTable:
                            appSceneTables) {
                        // App scenes are rebuilt from the stored name and id only.
                        appScenes.add(new BltcAppScene(appSceneTable.name, appSceneTable.id));
                    }

                    light.appScenes = appScenes;

                    List<SceneTable> sceneTables = btLightDatabase.sceneDao().getByOwner(light.meshAddress);
                    ArrayList<BltcScene> scenes = new ArrayList<>();
                    for (SceneTable sceneTable:
                         sceneTables){
                        scenes.add(new BltcScene(sceneTable));
                    }

                    light.scenes = scenes;

                    List<GroupMemberTable> groups = btLightDatabase.groupMemberDao().getMembersByMemberAddress(light.meshAddress);
                    // The list is cleared first so it ends up holding exactly the group addresses
                    // found for this member address.
                    light.groupTable.clear();
                    for(int i=0;i<groups.size();i++)
                        light.groupTable.add(groups.get(i).getGroupAddr());

                    lights.add(light);
                    BltcDebug.DbgLog(TAG, "loadLights, name=" + light.name + ",otaCode=" + light.otaCode);
                }
                if(completeCallback != null) {
                    completeCallback.onComplete(lights);
                }
            }
        });
    }

    /**
     * A count mismatch with the singleton fails at once. Otherwise each loaded light is matched by
     * mesh address, and the first mismatch returns false.
     */
    public boolean chcekLoadLights(List<BltcLight> lights) {
        BltcLights bltcLights = BltcLights.getInstance();

        if(lights.size() != bltcLights.size()){
            Log.d(TAG, "Load lights size=" + lights.size() + ", BltcLights.size=" + bltcLights.size() + ", not correct");
            return false;
        }
        else{
            for (BltcLight light:
                 lights) {
                if(!checkLoadLight(light)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks type, name and MAC first, then schedule sets, app scenes and scenes in that order.
     * Each check stops at the first mismatch.
     */
    public boolean checkLoadLight(BltcLight light) {
        BltcLight sourceLight = BltcLights.getInstance().getByMeshAddress(light.meshAddress);
        if(sourceLight == null) {
            Log.d(TAG, "can't get source mDevice");
            return false;
        }
        else {
            boolean sync = true;
            if(light.type != sourceLight.type)
                sync = false;
            if(!light.name.equals(sourceLight.name))
                sync = false;
            // A null source MAC accepts a loaded MAC that is null or empty. For example, source
            // null with loaded "" keeps sync true, while loaded "AA:BB" sets it false.
            if(sourceLight.macAddress == null) {
                //check whether database macAddress null
                if(light.macAddress != null && light.macAddress.length() > 0)
                    sync = false;
            }
            else {
                if(light.macAddress == null || !BltcUtil.isMacMatch(light.macAddress, sourceLight.macAddress))
                    sync = false;
            }

            if(!sync) {
                Log.d(TAG, "Load mDevice not correct");
                return sync;
            }

            ScheduleSetHelper setHelper = new ScheduleSetHelper(btLightDatabase);
            if(!setHelper.checkLoadCorrect(light.scheduleSets, sourceLight.scheduleSets)) {
                Log.d(TAG, "load scheduleset not correct");
                return false;
            }

            AppSceneHelper appSceneHelper = new AppSceneHelper(btLightDatabase);
            if(!appSceneHelper.checkLoadCorrect(light.appScenes, sourceLight.appScenes)) {
                Log.d(TAG, "load appScene not correct");
                return false;
            }

            SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
            if(!sceneHelper.checkLoadCorrect(light.scenes, sourceLight.scenes)) {
                Log.d(TAG, "load scene not correct");
                return false;
            }

            return true;
        }
    }

    /**
     * Deletes dependents before the light row: group memberships, app scenes, scenes, schedule
     * sets and timers targeting the address. There is no callback, so callers are not told when it
     * finishes.
     */
    public void removeLight(BltcLight light) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.groupMemberDao().deleteByMemberAddress(light.meshAddress);
                btLightDatabase.appSceneDao().deleteByOwner(light.meshAddress);
                btLightDatabase.sceneDao().deleteByOwner(light.meshAddress);
                btLightDatabase.scheduleSetDao().deleteByOwner(light.meshAddress);
                btLightDatabase.timerDao().deleteByTarget(light.meshAddress);

                LightTable lightTable = btLightDatabase.lightDao().getLightTable(light.meshAddress);
                // The row may already be gone, in which case only the dependent deletes had any
                // effect.
                if(lightTable != null) {
                    btLightDatabase.lightDao().delete(lightTable);
                }
            }
        });
    }

    /**
     * Usually invoked from the background executor, so code that touches views must post back to
     * the main thread.
     */
    public interface SaveLightsCompleteCallback {
        void onComplete();
    }

    public interface LoadLightsCompleteCallback {
        void onComplete(List<BltcLight> lights);
    }

}
