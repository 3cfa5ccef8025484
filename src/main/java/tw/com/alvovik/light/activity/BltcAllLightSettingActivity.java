/*
 * Settings screen for the group entry whose mesh address is 0xFFFF. On resume it hides the edit,
 * scene, timer and Bluetooth controls. For that address it loads the saved "all lights" values
 * into light and redraws the UI, and on pause it saves them again.
 */
package tw.com.alvovik.light.activity;

import android.view.View;

import tw.com.alvovik.light.model.MiscSetting;

/**
 * The activity for setting global light (with virtual Mesh Address)
 */
public class BltcAllLightSettingActivity extends BltcLightSettingActivity {

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onResume() {
        super.onResume();
        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);
        super.setImageTimerVisibility(View.GONE);
        super.setImageBluetoothVisibility(View.GONE);
        // The load and save steps run only for 0xFFFF, so any other address keeps the values the
        // superclass set.
        if (light.meshAddress == 0xFFFF) {
            MiscSetting.loadDummyLightAllSetting(this, light);
            updateUi(light.color, light.colorTemperature, light.cycleTime, light.mode, light.brightness);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (light.meshAddress == 0xFFFF) {
            MiscSetting.saveDummyLightAllSetting(this, light);
        }
    }
}
