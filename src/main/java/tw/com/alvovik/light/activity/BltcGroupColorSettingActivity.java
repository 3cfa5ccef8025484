package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.view.View;

import tw.com.alvovik.light.util.BltcDebug;

/**
 * BltcLightSettingActivity used for a whole group; "meshAddress" holds the group address, which
 * the base class shows through a synthetic RGBWW light and copies to the members. The edit icon
 * and scene bar are hidden, and the timer and Bluetooth icons removed, because the group setting
 * screen owns the group's name, scenes and timers.
 */
public class BltcGroupColorSettingActivity extends BltcLightSettingActivity {

    private final String TAG = this.getClass().getSimpleName();

    public static final String RESULT_GROUP_SETTING_IS_DESELECT_SCENE = "groups setting color deselect scene";

    private boolean isDeselectScene = false;

    @Override
    protected void onStart() {
        super.onStart();
        // Applied after super.onStart() every time the screen starts.
        super.setEditIconVisibility(View.INVISIBLE);
        super.setSceneBarVisibility(View.INVISIBLE);

        super.setImageTimerVisibility(View.GONE);
        super.setImageBluetoothVisibility(View.GONE);
        BltcDebug.DbgLog(TAG, "onStart,getEditIconVisibility()=" + super.getEditIconVisibility());
    }

    /**
     * A colour change only raises the flag; the group setting screen clears its own scene
     * selection when it reads the result.
     */
    @Override
    public void deSelectScene() {
        isDeselectScene = true;
    }

    @Override
    public void onBackPressed() {
        // Result code 112233 carries the flag. It is set before super.onBackPressed() so it is
        // delivered when the screen finishes.
        Intent getIntent = new Intent();
        getIntent.putExtra(RESULT_GROUP_SETTING_IS_DESELECT_SCENE, isDeselectScene);
        setResult(112233, getIntent);

        super.onBackPressed();
    }
}
