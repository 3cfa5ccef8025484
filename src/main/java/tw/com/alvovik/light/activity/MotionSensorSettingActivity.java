/*
 * Edits three motion-sensor options of one mesh device: an on/off switch, how long the light stays
 * on, and a sensitivity level. The device address comes in as an intent extra and is handed to
 * presenterMotion, and every read and write on this screen goes through that presenter. onResume
 * copies the presenter's values into the checkbox and the two radio groups. Each user change flows
 * back through the two onCheckedChanged callbacks, which turn button ids into the numbers the
 * presenter takes.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class MotionSensorSettingActivity extends BaseActivity
        implements RadioGroup.OnCheckedChangeListener,
                    CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag taken from the class name, used by the debug log in updateKeepOnDuration.
     */
    private final String TAG = MotionSensorSettingActivity.class.getSimpleName();
    /**
     * One presenter per screen instance, created with the activity so it exists before onCreate
     * gives it the mesh address.
     */
    private PresenterMotion presenterMotion = new PresenterMotion();
    private CheckBox checkBoxMotion;
    private RadioGroup radioGroupOnDuration;
    private RadioGroup radioGroupSensitivity;

    // from parent:
    private int mDeviceAddr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_sensor_setting);

        // A missing extra gives address 0, which is still passed on to the presenter.
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterMotion.setMeshAddr(mDeviceAddr);
        checkBoxMotion = (CheckBox)findViewById(R.id.checkBoxLight);
        checkBoxMotion.setOnCheckedChangeListener(this);

        radioGroupOnDuration = (RadioGroup)findViewById(R.id.radioGroupOnDuration);
        radioGroupSensitivity = (RadioGroup)findViewById(R.id.radioGroupSensitive);
        radioGroupOnDuration.setOnCheckedChangeListener(this);
        radioGroupSensitivity.setOnCheckedChangeListener(this);

        findViewById(R.id.imageBack9).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // setChecked calls this activity's listener only when the state actually changes, so
        // restoring the view can also write the same flag back to the presenter.
        checkBoxMotion.setChecked(presenterMotion.getMotionSensorEnable());
        updateKeepOnDuration();
        updateSensitivity();
    }

    /**
     * Maps the stored duration in seconds to its radio button. The group listener is already set,
     * so a changed selection is written straight back through setDuration.
     */
    private void updateKeepOnDuration() {
        int keepOnDuration = presenterMotion.getKeepOnDuration();
        BltcDebug.DbgLog(TAG, "keepOnDuration=" + keepOnDuration);
        switch (presenterMotion.getKeepOnDuration()) {
            case 30:
                radioGroupOnDuration.check(R.id.radioButton30Second);
                break;
            case 60:
                radioGroupOnDuration.check(R.id.radioButton1Minute);
                break;
            case 120:
                radioGroupOnDuration.check(R.id.radioButton2Minute);
                break;
            // Any other value falls back to the 30 second button. For example, a stored 90 shows
            // as 30 seconds, and once the check fires the listener, the presenter holds 30.
            default:
                radioGroupOnDuration.check(R.id.radioButton30Second);
                break;
        }
    }

    private void updateSensitivity() {
        // UI - High, Mid, Low
        // Device High 10 percentage
        // Device Mid 25 percentage
        // Device Low 50 percentage
        switch (presenterMotion.getSensitivity()) {
            // 10 percent is shown as High. An unlisted value such as 40 lands on Low in the
            // default case, and the listener then stores 50.
            case 10:
                radioGroupSensitivity.check(R.id.radioButtonHigh);
                break;
            case 25:
                radioGroupSensitivity.check(R.id.radioButtonMiddle);
                break;
            case 50:
                radioGroupSensitivity.check(R.id.radioButtonLow);
                break;
            default:
                radioGroupSensitivity.check(R.id.radioButtonLow);
        }
    }

    /**
     * Inverse of updateKeepOnDuration: turns a radio button id into seconds, and stores 30 for any
     * unknown id.
     */
    private void setDuration(int durationId) {
        switch (durationId) {
            case R.id.radioButton30Second:
                presenterMotion.setKeepOnDuration(30);
                break;
            case R.id.radioButton1Minute:
                presenterMotion.setKeepOnDuration(60);
                break;
            case R.id.radioButton2Minute:
                presenterMotion.setKeepOnDuration(120);
                break;
            default:
                presenterMotion.setKeepOnDuration(30);
        }
    }

    /**
     * Inverse of updateSensitivity: the percentage grows as the UI level drops, and unknown ids
     * store 50, the Low value.
     */
    private void setSensitivity(int radioId) {
        // UI - High, Mid, Low
        // Device High 10 percentage
        // Device Mid 25 percentage
        // Device Low 50 percentage
        switch (radioId) {
            case R.id.radioButtonHigh:
                presenterMotion.setSensitivity(10);
                break;
            case R.id.radioButtonMiddle:
                presenterMotion.setSensitivity(25);
                break;
            case R.id.radioButtonLow:
                presenterMotion.setSensitivity(50);
                break;
            default:
                presenterMotion.setSensitivity(50);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The sender is compared by reference, and only the motion checkbox is acted on.
        if (buttonView == checkBoxMotion) {
            presenterMotion.setEnableMotionSensor(isChecked);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Both radio groups share this callback, so the group reference picks which mapping to
        // apply. A cleared group would pass -1 and land in the defaults.
        if (group == radioGroupOnDuration) {
            setDuration(checkedId);
        } else if (group == radioGroupSensitivity) {
            setSensitivity(checkedId);
        }
    }
}
