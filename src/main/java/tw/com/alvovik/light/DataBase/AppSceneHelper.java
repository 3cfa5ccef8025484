/*
 * Keeps the app scene table and the per-light scene table in step with the in-memory scene model.
 * Writes are upserts keyed by owner mesh address and scene id: the row is looked up, updated in
 * place if found, and inserted otherwise. Addresses below 0x8000 are treated as single lights;
 * higher addresses are treated as groups, and each member light of a group gets its own scene row.
 * Every method except deleteByOwner calls the DAOs on the caller's thread. The database builder
 * does not allow main-thread queries, so callers must not be on the main thread.
 */
package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;

public class AppSceneHelper {
    private String TAG = this.getClass().getSimpleName();
    private BtLightDatabase btLightDatabase;

    public AppSceneHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * Each scene is upserted in its own DAO transaction, so if one fails, scenes handled earlier
     * stay written. An empty list writes nothing.
     */
    public void updateAppScenTables(int meshAddress, List<BltcAppScene> bltcAppScenes) {
        for (BltcAppScene bltcAppScene : bltcAppScenes) {
            AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(meshAddress, bltcAppScene.id);
            if (appSceneTable != null) {
                appSceneTable.update(meshAddress, bltcAppScene);
                btLightDatabase.appSceneDao().update(appSceneTable);
            } else {
                appSceneTable = new AppSceneTable(meshAddress, bltcAppScene);
                btLightDatabase.appSceneDao().insert(appSceneTable);
            }
        }
    }

    /**
     * Returns true only when both lists are the same size and every scene from the controller has
     * a scene with the same name in the earlier list with the same id. For example, controller
     * [A:1, B:2] against earlier [A:1, B:3] gives false because B's ids differ.
     */
    public boolean checkLoadCorrect(ArrayList<BltcAppScene> appSceneFromCtrl, ArrayList<BltcAppScene> appScenesBeforeLoad) {
        boolean isCorrect = true;
        if (appSceneFromCtrl.size() != appScenesBeforeLoad.size()) {
            isCorrect = false;
            Log.d(TAG, "loadAppScenes size not correct");
        } else {
            for (BltcAppScene newAppScene : appSceneFromCtrl) {
                BltcAppScene scene = BltcSceneController.getAppScene(appScenesBeforeLoad, newAppScene.name);
                if (scene != null) {
                    if (newAppScene.id != scene.id) {
                        isCorrect = false;
                        break;
                    } else {
                        continue;
                    }
                } else {
                    isCorrect = false;
                    break;
                }
            }

            if (!isCorrect)
                Log.d(TAG, "load AppScene not correct");
        }
        return isCorrect;
    }

    public void deleteByOwner(int meshAddress) {
        // The delete runs on a background thread, so this method returns before the rows are gone.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                btLightDatabase.appSceneDao().deleteByOwner(meshAddress);
            }
        });
    }

    /**
     * First upserts the app scene row for the owner. It then writes the scene rows that go with
     * it, either for the light itself or for each member of the group.
     */
    public void updateAppSceneAndScene(int meshAddress, BltcAppScene bltcAppScene) {
        AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(meshAddress, bltcAppScene.id);
        if (appSceneTable != null) {
            appSceneTable.update(meshAddress, bltcAppScene);
            btLightDatabase.appSceneDao().update(appSceneTable);
            BltcDebug.DbgLog(TAG, "updateAppSceneAndScene," +
                    "update appSceneTable, name=" + appSceneTable.name + ",id=" + appSceneTable.id);
        } else {
            appSceneTable = new AppSceneTable(meshAddress, bltcAppScene);
            btLightDatabase.appSceneDao().insert(appSceneTable);
            BltcDebug.DbgLog(TAG, "updateAppSceneAndScene,insert appSceneTable, name=" + appSceneTable.name + ",id=" + appSceneTable.id);
        }

        SceneHelper sceneHelper = new SceneHelper(btLightDatabase);
        if (meshAddress < 0x8000) {
            List<BltcScene> bltcScenes = new ArrayList<>();
            // For a single light, the scene model is fetched by the light's own address and the
            // app scene id, and it is stored as that light's only updated scene row.
            BltcScene bltcScene = BltcSceneController.getScene(meshAddress, bltcAppScene.id);
            bltcScenes.add(bltcScene);
            sceneHelper.updateSceneTables(meshAddress, bltcScenes);
        } else {// group
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(meshAddress);

            for (int i = 0; i < bltcGroup.getMemberSize(); i++) {
                int memberMeshAddr = bltcGroup.getMemberAddr(i);
                List<BltcScene> bltcScenes = new ArrayList<>();
                // For a group, the scene id comes from getSceneId applied to the group address and
                // the app scene id. The row is then written under each member's own address.
                BltcScene bltcScene = BltcSceneController.getScene(memberMeshAddr, BltcSceneController.getSceneId(bltcGroup.meshAddress, bltcAppScene.id));
                bltcScenes.add(bltcScene);
                sceneHelper.updateSceneTables(memberMeshAddr, bltcScenes);
                BltcDebug.DbgLog(TAG, "updateAppSceneAndScene, update member scene table, group=" + bltcGroup.name + ",memberAddr=" + memberMeshAddr + ",scene.id=" + bltcScene.id);
            }
        }
    }

    public void removeAppSceneAndScene(int meshAddress, BltcAppScene appScene) {
        if (meshAddress < 0x8000) {
            // For a single light, the stored scene id is derived through getSceneId from the light
            // address and the app scene id before the row is looked up.
            int id = BltcSceneController.getSceneId(meshAddress, appScene.id);
            SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(meshAddress, id);
            if (sceneTable != null) {
                btLightDatabase.sceneDao().delete(sceneTable);
            } else {
                List<SceneTable> sceneTables = btLightDatabase.sceneDao().getAll();
                Log.d(TAG, "sceneTable is null");
            }
        } else {// group
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(meshAddress);

            for (int i = 0; i < bltcGroup.getMemberSize(); i++) {
                int memberMeshAddr = bltcGroup.getMemberAddr(i);
                // The id is derived from the group address, as in updateAppSceneAndScene, while
                // the row is looked up under each member address. Members with no such row are
                // skipped.
                int id = BltcSceneController.getSceneId(meshAddress, appScene.id);
                SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(memberMeshAddr, id);
                if (sceneTable != null) {
                    btLightDatabase.sceneDao().delete(sceneTable);
                }
            }
        }

        // The app scene row is removed after the scene rows. If it is not there, nothing more
        // happens.
        AppSceneTable appSceneTable = btLightDatabase.appSceneDao().getAppScene(meshAddress, appScene.id);
        if (appSceneTable != null) {
            btLightDatabase.appSceneDao().delete(appSceneTable);
        }
    }
}
