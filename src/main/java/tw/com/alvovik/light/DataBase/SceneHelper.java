package tw.com.alvovik.light.DataBase;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;

/**
 * Keeps scene_table in step with in-memory BltcScene lists. Every call hits Room on the calling
 * thread, so it must run off the main thread (LightHelper and DatabaseController call it from
 * their background tasks).
 */
public class SceneHelper {
    private String TAG = getClass().getSimpleName();

    private BtLightDatabase btLightDatabase;

    public SceneHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    /**
     * Upsert keyed by (meshAddress, scene id): an existing row is updated in place and keeps its
     * uid, otherwise a new row is inserted. Null entries are skipped, since
     * BltcSceneController.getScene returns null for an unknown scene.
     */
    public void updateSceneTables(int meshAddress, List<BltcScene> bltcScenes) {
        for (BltcScene bltcScene : bltcScenes) {
            if (bltcScene == null) {
                continue;
            }
            SceneTable sceneTable = btLightDatabase.sceneDao().getSceneTable(meshAddress, bltcScene.id);
            if (sceneTable != null) {
                sceneTable.update(meshAddress, bltcScene);
                btLightDatabase.sceneDao().update(sceneTable);
            } else {
                sceneTable = new SceneTable(meshAddress, bltcScene);
                btLightDatabase.sceneDao().insert(sceneTable);
            }
        }
    }

    /**
     * True only when both lists have the same size and every loaded scene has a scene with the
     * same id in the earlier list, with equal color, brightness, color temperature, mode and
     * cycle time. Two empty lists count as correct.
     */
    public boolean checkLoadCorrect(ArrayList<BltcScene> scenesFromDb, ArrayList<BltcScene> scenesBeforeLoad) {
        boolean isCorrect = true;
        if (scenesFromDb.size() != scenesBeforeLoad.size()) {
            isCorrect = false;
            Log.d(TAG, "loadScenes size not correct");
        } else {
            for (BltcScene newScene : scenesFromDb) {
                BltcScene scene = BltcSceneController.getScene(scenesBeforeLoad, newScene.id);
                if (scene == null
                        || newScene.color != scene.color
                        || newScene.brightness != scene.brightness
                        || newScene.colorTemperature != scene.colorTemperature
                        || newScene.mode != scene.mode
                        || newScene.cycleTime != scene.cycleTime) {
                    isCorrect = false;
                    break;
                }
            }

            if (!isCorrect)
                Log.d(TAG, "load Scene not correct");
        }
        return isCorrect;
    }
}
