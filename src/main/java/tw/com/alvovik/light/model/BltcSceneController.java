/*
 * Manages scenes for the lights and groups of a mesh by keeping two kinds of records in step.
 * Named app scenes are held by each light or group, while device scenes, which hold the lighting
 * settings, are held only by lights. A mesh address below 32768 denotes a light and higher ones a
 * group, so group operations that touch device scenes fan out to each member light. getSceneId and
 * getAppSceneId translate between the two numberings: a light uses the app id as its scene id,
 * while groups 0x8001 to 0x8010 each reserve eight ids from 9 on. The sync methods reconcile these
 * lists with scenes or scene ids passed in by the caller.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcSceneController
{
    private static String TAG = "BltcSceneController";
    /**
     * Upper bound for app scene ids handed out by getFreeAppSceneId and accepted by getSceneId.
     */
    public static final int APP_SCENE_MAX_COUNT = 5;
    /**
     * Negative sentinels, kept apart from any valid id: APP_SCENE_FULL comes from
     * getFreeAppSceneId, APP_SCENE_NOT_EXIST from getAppScenePosition and SCENE_ID_ILLEGAL from
     * getSceneId.
     */
    public static final int APP_SCENE_FULL = -999;
    public static final int APP_SCENE_NOT_EXIST = -990;
    public static final int SCENE_ID_ILLEGAL = -1010;


    /**
     * Result messages returned by checkSceneName, one for each outcome.
     */
    public static final String SCENE_NAME_OK = "scene name is ok";
    public static final String SCENE_NAME_EMPTY = "scene name empty";
    public static final String SCENE_NAME_DULPLICATE = "scene name duplicate";
    public static final String SCENE_NAME_SPACE_AT_START = "space at start";


    /**
     * Defaults for the night scene, copied by setNightScene. Mode 0x01 equals BltcScene.MODE_CT,
     * and the night app scene takes id 1.
     */
    public static int NightAppSceneId = 1;
    public static int NightSceneBrightness = 5;
    public static int NightSceneCT = 0;
    public static int NightSceneColor = 0xFFFFFFFF;
    public static byte NightSceneMode = 0x01;
    /**
     * Read once from a resource when the class is initialised.
     */
    public static int NightSceneCycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

    public static int getAppSceneCount(int meshAddress)
    {
        // Get the count of appScene which exist
        int appScenesCount = 0;

        // mesh addresses from 32768 (0x8000) on belong to groups
        if (meshAddress < 32768)
        {
            // Expects a known light or group at this address, because the lookup result is used
            // directly.
            appScenesCount = BltcLights.getInstance().getByMeshAddress(meshAddress).appScenes.size();
        }
        else
        {
            appScenesCount = BltcGroups.getInstance().getByMeshAddress(meshAddress).appScenes.size();
        }

        return appScenesCount;
    }



    /**
     * Linear scan by id; returns false for an empty list.
     */
    public static boolean isAppSceneIdExist(int appSceneId, ArrayList<BltcAppScene> appScenes)
    {
        boolean existed = false;

        for (BltcAppScene appScene : appScenes)
        {
            if (appScene.id == appSceneId)
            {
                existed = true;
                break;
            }
        }

        return existed;
    }

    // can be used for device or group
    public static int getFreeAppSceneId(int meshAddress)
    {
        // Returns the lowest id from 1 to APP_SCENE_MAX_COUNT that the light or group does not yet
        // use, or APP_SCENE_FULL when all are taken. With ids {1, 2, 4} it returns 3, and with
        // none it returns 1.
        int result = 1; // no scene created in the device
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);

        if (appScenes == null || appScenes.size() == 0)
        {
            return result;
        }


        for (int i = 1; i <= APP_SCENE_MAX_COUNT; i++)
        {
            boolean existed = isAppSceneIdExist(i ,appScenes);
            if (!existed)
            {
                result = i;
                break;
            }

            // Reached only when id 5 is also in use, because any free id breaks out of the loop
            // earlier.
            if (i == APP_SCENE_MAX_COUNT) // the last scene exist
            {
                result = APP_SCENE_FULL;
            }
        }

        return result;
    }

    //can be used for device or group
    private static int getAppScenePosition(int meshAddress, int appSceneId)
    {
        // Gives the list index of the app scene with this id, which setAppScene uses to replace it
        // in place, or APP_SCENE_NOT_EXIST.
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        if (appScenes == null || appScenes.size() == 0)
        {
            return APP_SCENE_NOT_EXIST;
        }

        for (int i = 0; i < appScenes.size(); i++)
        {
            BltcAppScene appScene = appScenes.get(i);
            if (appScene.id == appSceneId)
            {
                return i;
            }
        }

        return APP_SCENE_NOT_EXIST;
    }

    // can be used for device or group
    public static BltcAppScene getAppScene(int meshAddress, String sceneName)
    {
        // Looks up the owner's list by mesh address, then matches the name exactly and
        // case-sensitively.
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        return getAppScene(appScenes, sceneName);
    }



    public static BltcAppScene getAppScene(ArrayList<BltcAppScene> appScenes, String sceneName)
    {
        // A null list or null name yields null rather than a match.
        if (appScenes == null || sceneName == null)
        {
            return null;
        }

        for (BltcAppScene scene: appScenes)
        {
            if (scene.name.equals(sceneName))
            {
                return scene;
            }
        }

        return null;
    }



    public static BltcAppScene getAppScene(ArrayList<BltcAppScene> appScenes, int appSceneId)
    {
        if (appScenes == null)
        {
            return null;
        }

        // Ids outside 0 to 8 return null without scanning the list.
        if (appSceneId < 0 || appSceneId > 8)
        {
            return null;
        }

        for (BltcAppScene scene : appScenes)
        {
            if (scene.id == appSceneId)
            {
                return scene;
            }
        }

        return null;
    }

    public static BltcAppScene getAppScene(int meshAddress, int sceneId)
    {
        BltcAppScene scene = null;

        // Converts the device scene id to the owner's app scene id first; for group 0x8001, scene
        // id 10 becomes app scene 2. Returns null when no light or group has the address.
        int appSceneId = BltcSceneController.getAppSceneId(meshAddress, sceneId);

        if (meshAddress < 32768)
        {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
            if (light != null)
            {
                scene = getAppScene(light.appScenes, appSceneId);
            }
        }
        else
        {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            if (group != null)
            {
                scene = getAppScene(group.appScenes, appSceneId);
            }
        }

        return scene;
    }



    public static void setAppScene(int meshAddress, BltcAppScene appScene)
    {
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);
        // Replaces the entry with the same id at its current position, so list order is kept;
        // otherwise the scene is appended.
        boolean exist = isAppSceneIdExist(appScene.id, appScenes);

        if (exist)
        {
            int position = getAppScenePosition(meshAddress, appScene.id);
            appScenes.set(position, appScene);
        }
        else
        {
            appScenes.add(appScene);
        }

        Log.d(TAG, "Set " + appScene.toString() + " to MeshAddress=0x" + Integer.toHexString(meshAddress));
    }

    public static int getSceneId(int meshAddress, int appSceneId)
    {
        int sceneId = SCENE_ID_ILLEGAL;

        // Only app ids 1 to APP_SCENE_MAX_COUNT map to a scene id; any other id returns
        // SCENE_ID_ILLEGAL.
        if (appSceneId > BltcSceneController.APP_SCENE_MAX_COUNT)
        {
            Log.d(TAG, "getSceneId, appSceneId=" +appSceneId + ",over range");
            return sceneId;
        }
        else if (appSceneId < 1)
        {
            Log.d(TAG, "getSceneId, appSceneId=" + appSceneId + ",too small");
            return sceneId;
        }

        // A light uses the app id itself. Group addresses 32769 to 32784 map into eight-id blocks,
        // and any other address at or above 32768, including 32768 itself, keeps SCENE_ID_ILLEGAL.
        if (meshAddress < 32768)
        {
            sceneId = appSceneId;
        }
        else if(meshAddress >= 32769 &&
                meshAddress <= 32784)
        {
            // each group owns 8 scene ids, the first group (0x8001) starts at 9
            BltcGroups.getInstance();
            // For 0x8003 (32771) and app id 2, the offset is 8 * 2 = 16 and the scene id is 9 + 16
            // + 1 = 26, which lies inside that group's block of 25 to 32.
            int offset = 8 * (meshAddress - 32769);
            sceneId = 9 + offset + (appSceneId - 1);
        }

        return sceneId;
    }

    public static int getAppSceneId(int meshAddress, int sceneId)
    {
        // Inverse of getSceneId for lights and for group addresses above 32768; unlike getSceneId,
        // it neither checks the range nor returns an illegal marker.
        int appSceneId;
        if (meshAddress < 32768)
        {
            appSceneId = sceneId;
        }
        else
        {
            // meshAddress=0x8001
            // sceneId=10, offset=1*8=8, appSceneId=10-8=2
            int offset = (meshAddress - 32768) * 8;
            appSceneId = sceneId - offset;
            // The clamp sends any scene id below the group's block to app id 1: for 0x8001 and
            // scene id 3, 3 - 8 = -5 becomes 1.
            if (appSceneId <= 0)
            {
                appSceneId = 1;
            }
        }

        return appSceneId;
    }

    public static BltcScene getScene(int meshAddress, int sceneId)
    {
        // Only lights hold device scenes, so for a group address getScenes gives null and this
        // method returns null too.
        ArrayList<BltcScene> scenes = getScenes(meshAddress);
        if (scenes == null) {
            return null;
        }

        return getScene(scenes, sceneId);
    }


    public static BltcScene getScene(ArrayList<BltcScene> scenes, int sceneId)
    {
        // Linear scan that returns the first scene with the id, or null.
        for (BltcScene scene : scenes)
        {
            if (scene.id == sceneId)
            {
                return scene;
            }
        }

        return null;
    }

    public static BltcScene getScene(int meshAddress, BltcAppScene appScene)
    {
        BltcScene scene = null;

        // Group addresses are refused because group scenes are stored on the member lights, not on
        // the group.
        if (meshAddress >= 32768)
        {
            Log.d(TAG, "getScene not worked for group mesh address");
            return scene;
        }

        ArrayList<BltcScene> scenes = getScenes(meshAddress);
        if (scenes == null)
        {
            return null;
        }

        // Maps the app id to the light's scene id, which for a light is the same number, then
        // searches that light's scenes.
        scene = getScene(meshAddress, getSceneId(meshAddress, appScene.id));

        return scene;
    }

    // Should be only used for lights, can't be used for group
    private static ArrayList<BltcScene> getScenes(int meshAddress)
    {
        ArrayList<BltcScene> scenes = null;

        // Returns null for group addresses and for addresses below 1; otherwise returns the
        // light's own list, so changes to it change the light.
        if (meshAddress >= 32768)
        {
            return scenes;
        }

        if (meshAddress < 1)
        {
            return scenes;
        }
        scenes = BltcLights.getInstance().getByMeshAddress(meshAddress).scenes;
        return scenes;
    }

    public static void setScene(int meshAddress, BltcScene scene)
    {
        if (meshAddress < 32768)
        {
            // set to a device
            ArrayList<BltcScene> scenes = getScenes(meshAddress);
            if (scenes == null)
            {
                Log.d(TAG, "meshAddress=" + Integer.toHexString(meshAddress) + ", get null scenes");
                return;
            }


            // Looked up again only to log the light's name.
            BltcLight mDevice = BltcLights.getInstance().getByMeshAddress(meshAddress);
            Log.d(TAG, "setScene to mDevice " + mDevice.name + ",meshAddress=0x" + Integer.toHexString(meshAddress));

            boolean needToAdd = true;

            // A scene with the same id is replaced in place and anything else is appended, so this
            // method never adds a second entry for an id already present.
            for (int i = 0; i < scenes.size(); i++)
            {
                if (scenes.get(i).id == scene.id) {
                    scenes.set(i, scene);
                    Log.d(TAG, "replace scene," + scene.toString());
                    needToAdd = false;
                    break;
                }
            }

            if (true == needToAdd)
            {
                scenes.add(scene);
                Log.d(TAG, "add scene," + scene.toString() + ",meshAddress=" + meshAddress + ",scenes size=" + scenes.size());
            }
        }
        else
        {
            // set to group
            BltcGroup g = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            Log.d(TAG, "setScene to Group " + g.name + ",meshAddress=0x" + Integer.toHexString(g.meshAddress));
            // Applies the same scene to each member address by recursion, so all members store a
            // reference to the same BltcScene object, and later edits to it show in every member.
            for (int i=0; i < g.getMemberSize(); i++)
            {
                setScene(g.getMemberAddr(i), scene);
            }
        }
    }



    private static void removeScene(int meshAddress, int sceneId)
    {
        if (meshAddress < 32768)
        {
            // to device
            ArrayList<BltcScene> scenes = getScenes(meshAddress);
            if (scenes == null) {
                return;
            }

            // The break right after removing is needed, because continuing the for-each over a
            // changed ArrayList could throw ConcurrentModificationException. Only the first scene
            // with the id is removed.
            for (BltcScene scene : scenes)
            {
                if (scene.id == sceneId)
                {
                    scenes.remove(scene);
                    Log.d(TAG, "remove scene meshAddress=" + meshAddress + "sceneId=" + sceneId + "scenes.size=" + scenes.size());
                    break;
                }
            }
        }
        else
        {
            // to group
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            // For a group, the scene id is removed from each member light, since the group holds
            // none itself.
            for (int i = 0; i < group.getMemberSize(); i++)
            {
                removeScene(group.getMemberAddr(i), sceneId);
            }
        }

    }

    public static void removeAppSceneAndScene(int meshAddress, BltcAppScene appScene)
    {
        if (appScene == null)
        {
            BltcDebug.DbgLog(TAG, "removeAppSceneAndScene, but got null appScene");
            return;
        }

        // Removes the matching app scene and its device scene; for a group, removeScene deletes
        // the device scene from each member.
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);

        for (BltcAppScene as : appScenes)
        {
            if (as.id == appScene.id)
            {
                // The scene id is derived from this owner's address, so a group removes its own
                // block id (app 2 on 0x8001 removes scene 10), not a light's id 2.
                int sceneId = BltcSceneController.getSceneId(meshAddress, appScene.id);
                removeScene(meshAddress, sceneId);
                appScenes.remove(as);
                Log.d(TAG, "removeAppSceneAndScene,meshAddress=" + meshAddress + ",appScene.size()=" + appScenes.size());
                if (meshAddress < 32768)
                {
                    Log.d(TAG, "removeAppSceneAndScene,scene.size()=" + getScenes(meshAddress).size());
                }
                // Stops after the first match, which also keeps the for-each from continuing over
                // the list that was just changed.
                break;
            }
        }

    }

    public static void modifySceneName(int meshAddress, String oldSceneName, String newSceneName) {
        // Renames in place the app scene found by its old name; nothing happens when no app scene
        // has that name. The new name is not checked here; checkSceneName does that.
        BltcAppScene oldAppScene = getAppScene(meshAddress, oldSceneName);
        if (oldAppScene == null) {
            return;
        }

        oldAppScene.name = newSceneName;
    }

    /**
     *
     * @param id
     * @return the default scene name resource followed by id
     */
    public static String getDefaultAppSceneName(int id)
    {
        String name = BltcUtil.getStringResource(R.string.default_scene_name) + Integer.toString(id);
        return name;
    }

    //can be used for device or group
    private static ArrayList<BltcAppScene> getAppScenes(int meshAddress) {
        // Picks the light's or group's list by address and returns the owner's own list, so edits
        // by callers change the owner directly. The owner must exist, because the lookup result is
        // not checked.
        if (meshAddress < 32768)
        {
            return BltcLights.getInstance().getByMeshAddress(meshAddress).appScenes;
        }
        else
        {
            return  BltcGroups.getInstance().getByMeshAddress(meshAddress).appScenes;
        }
    }

    //can be used for device or group
    private static boolean isAppSceneNameDuplicate(int meshAddress, String sceneName)
    {
        boolean duplicate = false;
        ArrayList<BltcAppScene> appScenes = getAppScenes(meshAddress);

        // Exact, case-sensitive name comparison against every app scene of the owner.
        for (BltcAppScene scene : appScenes)
        {
            if (scene.name.equals(sceneName) == true)
            {
                duplicate = true;
                break;
            }
        }

        return duplicate;
    }

    public static String checkSceneName(int meshAddress, String sceneName)
    {
        String result = SCENE_NAME_OK;

        // Checks run in a fixed order and the first failing one wins: empty, then duplicate, then
        // leading space. So " a", when " a" already exists, reports a duplicate rather than the
        // leading space.
        if (sceneName.length() < 1)
        {
            result = SCENE_NAME_EMPTY;
        }
        else if (isAppSceneNameDuplicate(meshAddress, sceneName) == true)
        {
            result = SCENE_NAME_DULPLICATE;
        }
        else if (sceneName.charAt(0) == ' ')
        {
            result = SCENE_NAME_SPACE_AT_START;
        }

        return result;
    }

    public static BltcAppScene createNightAppScene()
    {
        // The night app scene takes id 1 and the default name with that id appended.
        BltcAppScene appNightScene = new BltcAppScene(getDefaultAppSceneName(NightAppSceneId), NightAppSceneId);
        return appNightScene;
    }

    public static BltcScene setNightScene(BltcScene nightScene, int sceneId)
    {
        // Overwrites every setting of the given scene with the night defaults and returns the same
        // object.
        nightScene.id = sceneId;
        nightScene.color = NightSceneColor;
        nightScene.brightness = NightSceneBrightness;
        nightScene.colorTemperature = NightSceneCT;
        nightScene.mode = NightSceneMode;
        nightScene.cycleTime = NightSceneCycleTime;

        return nightScene;
    }

    /**
     * Seeds a light with the night app scene and device scene id 1, then adds a night device scene
     * at the first id of each group block.
     */
    public static void appendDefaultNightScene(BltcLight light)
    {
        // app scene
        BltcAppScene appScene = createNightAppScene();
        light.appScenes.add(appScene);

        // device scene
        BltcScene scene = new BltcScene();
        scene = setNightScene(scene, 1);
        light.scenes.add(scene);

        // night scene at the first scene id of each group 0x8001..0x8008 (9, 17, ..., 65)
        for (int groupIdx = 1; groupIdx <= 8; groupIdx++)
        {
            BltcScene s = new BltcScene();
            // groupIdx * 8 + 1 gives 9 for group 0x8001 and 65 for 0x8008, matching getSceneId
            // with app id 1.
            int sceneId = groupIdx * 8 + 1;
            s = setNightScene(s, sceneId);
            light.scenes.add(s);
        }

    }

    /**
     * For every app scene of the group, finds each member's scene with the group's scene id. It
     * sends a removal command for that scene through BltcMeshCommand, then drops it from the
     * member's local list; members without that scene are skipped.
     */
    public void removeSceneReleationToGroup(BltcGroup group)
    {
        for (BltcAppScene appScene : group.appScenes)
        {
            for (int i = 0; i < group.getMemberSize(); i++)
            {
                int meshAddr = group.getMemberAddr(i);
                BltcScene scene = getScene(meshAddr, getSceneId(group.meshAddress, appScene.id));
                if (scene != null)
                {
                    BltcMeshCommand.getInstance().scene_Remove(meshAddr, scene.id);
                    removeScene(meshAddr, scene.id);
                }
            }
        }
    }

    public static void syncLightScene(BltcLight light, ArrayList<BltcScene> scenes)
    {
        // Sorts the caller's list in place, by id.
        Collections.sort(scenes);

        // App scenes are pruned only when the light is not offline; the additions and updates
        // below happen either way.
        if (light.status != ConnectionStatus.OFFLINE)
        {
            // remove appScene not in scenes
            for (int j = light.appScenes.size() - 1; j >= 0; j--)
            {
                // Walking backwards keeps the indexes still to be visited valid when
                // removeAppSceneAndScene deletes the current entry.
                BltcAppScene appScene = light.appScenes.get(j);
                int sceneId = getSceneId(light.meshAddress, appScene.id);  // sceneId
                boolean exist = false;
                for (BltcScene scene : scenes)
                {
                    if (scene.id == sceneId)
                    {
                        exist = true;
                        break;
                    }
                }

                if (exist == false)
                {
                    // Also deletes the light's device scene with that id.
                    removeAppSceneAndScene(light.meshAddress, appScene);
                    BltcDebug.DbgLog(TAG, "mDevice=" + light.name + ",appScene=" + appScene.name + ", not exist, remove");
                }

            }
        }

        for (int i = 0; i < scenes.size(); i++)
        {
            BltcScene scene = scenes.get(i);
            int appSceneId = getAppSceneId(light.meshAddress, scene.id); // get appSceneId from sceneId

            // recreate not exist appScene
            if (getAppScene(light.appScenes, scene.id) == null)  // get appScene by sceneId
            {
                // For a light the app id equals the scene id, so the lookup above by scene id
                // finds the app scene; a missing one is recreated under the default name.
                String sceneName = getDefaultAppSceneName(appSceneId);
                BltcAppScene appScene = new BltcAppScene(sceneName, appSceneId);
                light.appScenes.add(appScene);
                BltcDebug.DbgLog(TAG, "Recreate lossing appScene," + appScene.name);
            }


            // An existing local scene keeps its object and has the reported settings copied in;
            // otherwise the reported object itself is added.
            BltcScene s = getScene(light.scenes, scene.id);
            if (s == null)
            {
                light.scenes.add(scene);
            }
            else
            {
                s.brightness = scene.brightness;
                s.color = scene.color;
                s.colorTemperature = scene.colorTemperature;
                s.mode = scene.mode;
                s.cycleTime = scene.cycleTime;
            }

        }
    }

    public static boolean isNightAppScene(BltcAppScene appScene)
    {
        return (appScene.id == NightAppSceneId);
    }

    // build a new list with the night scene on top, followed by the other scenes
    private static ArrayList<BltcAppScene> sortNightSceneFirst(ArrayList<BltcAppScene> appScenes)
    {
        // Only the first night app scene is placed first. The second loop skips every scene with
        // id 1, so any further one is left out, and the rest keep their order.
        ArrayList<BltcAppScene> sortedAppScene = new ArrayList<BltcAppScene>();

        // find night app scene first
        for (BltcAppScene as : appScenes)
        {
            if (isNightAppScene(as))
            {
                sortedAppScene.add(as);
                break;
            }
        }

        // add other scene
        for (BltcAppScene as: appScenes)
        {
            if (!isNightAppScene(as))
            {
                sortedAppScene.add(as);
            }
        }

        return sortedAppScene;
    }
    public static void syncGroupScene(BltcGroup group, ArrayList<BltcScene> lightScenes)
    {
        // Sorts the caller's list in place. Unlike syncLightScene, pruning here does not depend on
        // connection status, and no device scenes are touched.
        Collections.sort(lightScenes);
        boolean exist = false;
        BltcDebug.DbgLog(TAG, "syncGroupScene() start,group=" + group.name + ", appScenes.size=" +
                    group.appScenes.size());

        if (group.appScenes.size() > 0)
        {
            BltcDebug.DbgLog(TAG, "test");
        }


        // Walks backwards so that removing the current app scene leaves the indexes still to be
        // visited unchanged.
        for (int i = group.appScenes.size() - 1; i >= 0; i--)
        {
            BltcAppScene appScene = group.appScenes.get(i);
            int sceneId = getSceneId(group.meshAddress, appScene.id);
            exist =false;

            for (int j = 0; j < lightScenes.size(); j++)
            {
                if (sceneId == lightScenes.get(j).id)
                {
                    exist = true;
                    break;
                }
            }

            if (exist == false)
            {
                group.appScenes.remove(appScene);
            }
        }

        for (int i = 0; i < lightScenes.size(); i++)
        {
            BltcScene lightScene = lightScenes.get(i);
            // Every light scene maps to some app id. Ids in the group's block map to 1 to 8 and
            // lower ids clamp to 1, so a light holding scene 1 gives group 0x8001 an app scene 1.
            int appSceneId = getAppSceneId(group.meshAddress, lightScene.id); // get appSceneId from sceneId
            BltcAppScene appScene = getAppScene(group.appScenes, appSceneId);

            // recreate not exist appScene
            if (appScene == null)
            {
                String sceneName = getDefaultAppSceneName(appSceneId);
                BltcAppScene as = new BltcAppScene(sceneName, appSceneId);
                group.appScenes.add(as);
                BltcDebug.DbgLog(TAG, "Recreate lossing appScene," + as.name + ",Id=" + as.id + ",sceneId=" + lightScene.id);
            }
            else
            {
                BltcDebug.DbgLog(TAG, "appScene exist," + appScene.name + ",Id=" + appScene.id + ",sceneId=" + lightScene.id);
            }

        }
        BltcDebug.DbgLog(TAG, "syncGroupScene() end,group=" + group.name + ", appScenes.size=" +
                group.appScenes.size());
    }


    public static void syncGroupAppScene(BltcGroup group, List<Integer> sceneIds)
    {
        // Only scene ids inside this group's block count; for 0x8002 that block is 17 to 24,
        // mapping to app ids 1 to 8. Addresses outside 32769 to 32784 get 0 for both bounds.
        int sceneIdMin = getSceneIdMini(group.meshAddress);
        int sceneIdMax = getSceneIdMax(group.meshAddress);

        // Removes app scenes that have no matching in-range scene id, going backwards so removals
        // do not shift unvisited entries.
        for (int appSceneIdx = group.appScenes.size()-1; appSceneIdx >= 0; appSceneIdx--)
        {
            BltcAppScene appScene = group.appScenes.get(appSceneIdx);

            boolean exist = false;
            for (int sceneId : sceneIds)
            {
                if (sceneId >= sceneIdMin && sceneId <= sceneIdMax) {
                    int appSceneId = getAppSceneId(group.meshAddress, sceneId);

                    if (appScene.id == appSceneId) {
                        exist = true;
                        break;
                    }
                }
            }

            if (exist == false)
            {
                group.appScenes.remove(appScene);
            }
        }

        // Add exist sceneId to appScene
        for (int sceneId : sceneIds)
        {
            // Adds a default-named app scene for each in-range scene id that has none; a scene id
            // repeated in sceneIds adds only one.
            if (sceneId >= sceneIdMin && sceneId <= sceneIdMax) {
                int appSceneId = getAppSceneId(group.meshAddress, sceneId);
                if (isAppSceneIdExist(appSceneId, group.appScenes) == false) {

                    String sceneName = BltcSceneController.getDefaultAppSceneName(appSceneId);
                    BltcAppScene appScene = new BltcAppScene(sceneName, appSceneId);

                    group.appScenes.add(appScene);
                }
            }

        }

    }

    public static void syncLightAppScene(BltcLight light, List<Integer> sceneIds)
    {
        // For a light the block is 1 to 8, and app ids equal scene ids.
        int sceneIdMin = getSceneIdMini(light.meshAddress);
        int sceneIdMax = getSceneIdMax(light.meshAddress);

        for (int appSceneIdx = light.appScenes.size()-1; appSceneIdx >= 0; appSceneIdx--)
        {
            BltcAppScene appScene = light.appScenes.get(appSceneIdx);

            boolean exist = false;
            for (int sceneId : sceneIds)
            {
                if (sceneId >= sceneIdMin && sceneId <= sceneIdMax) {
                    int appSceneId = getAppSceneId(light.meshAddress, sceneId);

                    if (appScene.id == appSceneId) {
                        exist = true;
                        break;
                    }
                }
            }

            if (exist == false)
            {
                light.appScenes.remove(appScene);
                BltcDebug.DbgLog(TAG, "Not exist in scene map, remove, appSceneId=" + appScene.id);
            }
        }

        // Add exist sceneId to appScene
        for (int sceneId : sceneIds)
        {
            if (sceneId >= sceneIdMin && sceneId <= sceneIdMax) {
                int appSceneId = getAppSceneId(light.meshAddress, sceneId);
                if (isAppSceneIdExist(appSceneId, light.appScenes) == false) {

                    String sceneName = BltcSceneController.getDefaultAppSceneName(appSceneId);
                    BltcAppScene appScene = new BltcAppScene(sceneName, appSceneId);

                    light.appScenes.add(appScene);
                    BltcDebug.DbgLog(TAG, light.name + " add appScene " + appScene.name + ", sceneId=" + sceneId);

                    // A newly added app scene without device data gets a fresh BltcScene that
                    // carries only the id and the class defaults.
                    if (getScene(light.meshAddress, sceneId) == null)
                    {
                        BltcDebug.DbgLog(TAG, light.name + ",  scene data not exist, create new scene data");
                        BltcScene scene = new BltcScene();
                        scene.id = sceneId;
                        light.scenes.add(scene);
                    }
                }
            }

        }
    }

    /**
     * Top of the owner's scene id block: 8 for a light, and for group 32770 (0x8002) offset 2
     * gives 2 * 8 + 8 = 24. Other addresses at or above 32768 give 0.
     */
    public static int getSceneIdMax(int meshAddress)
    {
        int sceneIdMax = 0;

        if (meshAddress < 32768)
        {
            sceneIdMax = 8;
        }
        else if (meshAddress >= 32769 && meshAddress <= 32784)
        {
            int offset = (meshAddress - 32769);
            offset += 1;
            sceneIdMax = offset * 8 + 8;
        }

        return sceneIdMax;
    }

    /**
     * Bottom of the block, matching getSceneId with app id 1: 1 for a light, 2 * 8 + 1 = 17 for
     * 0x8002, and 0 for unlisted group addresses.
     */
    public static int getSceneIdMini(int meshAddress)
    {
        int sceneIdMin = 0;

        if (meshAddress < 32768)
        {
            sceneIdMin = 1;
        }
        else if (meshAddress >= 32769 && meshAddress <= 32784)
        {
            int offset = (meshAddress - 32769);
            offset += 1;
            sceneIdMin = offset * 8 + 1;
        }

        return sceneIdMin;
    }

    /**
     * Returns 1 for addresses 32777 to 32784, 2 for 32785 to 32792, and 0 for everything else,
     * lights included.
     */
    public static int getSceneTableIdx(int meshAddress)
    {
        int tableIdx = 0;

        if (meshAddress >= 32768 + 9
         && meshAddress <= 32768 + 16)
        {
            tableIdx = 1;
        }
        else if (meshAddress >= 32768 + 17
             && meshAddress <= 32768 + 24)
        {
            tableIdx = 2;
        }

        return tableIdx;
    }
}
