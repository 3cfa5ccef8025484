/*
 * Light setting screen for lights whose mode can be switched, built on BltcLightSettingActivity.
 * On each resume it copies the light's mode into mTriacMode and picks the UI from it: the
 * two-colour fragment for modes 1 and 2, the colour picker for mode 5. It then posts retrying
 * tasks that set whether the colour temperature control is visible. Adding or modifying a scene
 * reads values from the fragment that matches the mode, stores the scene through
 * BltcSceneController, sends it with scene_Add and saves it in the database. The edit icon opens
 * TriacEditActivity unless a scene is being edited.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.fragments.BltcColorPickerFragment;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class TriacSettingActivity extends BltcLightSettingActivity {
    private final String TAG = this.getClass().getSimpleName();
    // 1: without color temperature, 2: with color temperature, 5: RGB
    private byte mTriacMode = 1;
    /**
     * Created with the activity on the UI thread, so the visibility retries posted to it also run
     * there.
     */
    private Handler mHandler = new Handler();
    /**
     * The last requested edit icon visibility is kept so setUIByTriacMode can apply it again after
     * swapping fragments.
     */
    private int mEditIconVisibility =  View.VISIBLE;

    @Override
    public void setEditIconVisibility(int value) {
        mEditIconVisibility = value;
        super.setEditIconVisibility(mEditIconVisibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The colour picker is built only on first use and seeded from the light's colour, brightness,
     * temperature and cycle time. Later resumes reuse it with whatever values it already holds.
     */
    private void setUIByTriacMode() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((mTriacMode == 1) || (mTriacMode == 2)) {
                    startLightTwoColorSetting();
                    updateCtVisibility();
                } else if (mTriacMode == 5) {
                    if (colorPickerFragment == null) {
                        colorPickerFragment = new BltcColorPickerFragment();

                        colorPickerFragment.meshAddress = meshAddress;
                        colorPickerFragment.color = light.color;
                        colorPickerFragment.brightness = light.brightness;
                        colorPickerFragment.temperature = light.colorTemperature;
                        colorPickerFragment.setRgbCycleTime(light.cycleTime);
                    }
                    startLightColorPicker();
                    updateCtVisibility();
                }

                // Calls the parent setter directly, so the stored mEditIconVisibility is applied
                // without being written again.
                TriacSettingActivity.super.setEditIconVisibility(mEditIconVisibility);
                BltcDebug.DbgLog(TAG, "onStart,getEditIconVisibility()=" + TriacSettingActivity.this.getEditIconVisibility());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Keeps only the low byte of the light's stored mode before switching the UI.
        mTriacMode = (byte)(light.mTriacMode & 0xFF);
        setUIByTriacMode();

        // The scene map is requested only when the light is not OFFLINE and the scene bar is on
        // screen.
        queryLightStatus();
        if (light.status != ConnectionStatus.OFFLINE) {
            if (getSceneBarVisibility() == View.VISIBLE)
                getSceneMap();
        }
    }

    /**
     * Mode 1 hides the colour temperature control, mode 2 shows it, and mode 5 hides it on the
     * colour picker. Each runnable reposts itself 100 ms later while the setter returns false, so
     * it keeps retrying until the setter reports success.
     */
    private void updateCtVisibility() {
        try {
            if (mTriacMode == 1) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!twoColorFragment.setColorTemperatureVisibility(View.INVISIBLE)) {
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            } else if (mTriacMode == 2) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!twoColorFragment.setColorTemperatureVisibility(View.VISIBLE)) {
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            } else if (mTriacMode == 5) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!colorPickerFragment.setColorTemperatureVisibility(View.INVISIBLE)) {
                            mHandler.postDelayed(this, 100);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void onClick(View v) {
        // While a scene is being edited, the edit icon opens the scene name dialog instead of the
        // device editor. Other views go to the parent handler.
        switch (v.getId()) {
            case R.id.image_edit_light :
                if (isEditingScene()) {
                    showEditSceneNameDialog();
                    return;
                } else {
                    startTriacEdit(meshAddress);
                    break;
                }
            default:
                super.onClick(v);
                break;
        }
    }

    private void startTriacEdit(int triacMeshAddress) {
        Intent intent = new Intent(this, TriacEditActivity.class);
        intent.putExtra("meshAddress", triacMeshAddress);

        startActivity(intent);
    }

    /**
     * A free app scene id is taken and registered first, and the device scene id is then derived
     * from it. Mode 1 stores scene mode 0x02 and mode 2 stores 0x01, both with brightness and
     * temperature from the two-colour fragment and the default cycle time. Mode 5 takes colour,
     * brightness, scene mode and cycle time from the picker and fixes colour temperature at 100.
     */
    @Override
    protected void addLightScene(String sceneName) {
        int newAppSceneId = BltcSceneController.getFreeAppSceneId(light.meshAddress);
        BltcAppScene appScene = new BltcAppScene(sceneName, newAppSceneId);
        BltcSceneController.setAppScene(light.meshAddress, appScene);

        int sceneId = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        BltcScene scene = new BltcScene();
        scene.id = sceneId;
        if (mTriacMode == 1) {
            scene.mode = 0x02;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;

            scene.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        } else if (mTriacMode == 2) {
            scene.mode = 0x01;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;

            scene.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        } else if (mTriacMode == 5) {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = 100;

            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime = colorPickerFragment.getRgbCycleTime();
        }else {
            Log.d(TAG, "addLightScene, unknown TriacMode=" + mTriacMode);
            return ;
        }
        // The scene is stored locally, sent to the light with scene_Add under its id, and then
        // saved together with its app scene.
        BltcSceneController.setScene(light.meshAddress, scene);

        // send addScene command
        BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);

        // save db
        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);
    }

    /**
     * The app scene is found by the name being edited. A changed name is applied before the scene
     * is fetched, and the scene's fields are then rewritten the same way as in addLightScene.
     * Unlike addLightScene, modes 1 and 2 keep the scene's existing cycle time.
     */
    @Override
    protected void modifyLightScene() {
        BltcAppScene appScene;

        appScene = BltcSceneController.getAppScene(light.meshAddress, editingSceneName);
        if (appScene == null) {
            Log.d(TAG, "Can't get AppScene " + editingSceneName);
            return;
        }

        if ((newSceneName != null) && (!newSceneName.equals(editingSceneName))) // different
            BltcSceneController.modifySceneName(light.meshAddress, editingSceneName, newSceneName);

        BltcScene scene = BltcSceneController.getScene(light.meshAddress, appScene);
        if (mTriacMode == 1) {
            scene.mode = 0x02;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
        } else if (mTriacMode == 2) {
            scene.mode = 0x01;
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
        }else if (mTriacMode == 5) {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = 100;

            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime = colorPickerFragment.getRgbCycleTime();
        } else {
            Log.d(TAG, "addLightScene, unknown TriacMode=" + mTriacMode);
            return ;
        }

        // The updated scene is sent with scene_Add under its existing id and saved with its app
        // scene.
        BltcSceneController.setScene(light.meshAddress, scene);
        // send addScene command
        BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);

        // save db
        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);
    }
}
