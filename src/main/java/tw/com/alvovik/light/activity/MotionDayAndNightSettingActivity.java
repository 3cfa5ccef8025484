/*
 * Lets the user set when a motion sensor's light function applies: an enable checkbox, a choice
 * between a timed on/off window and lux thresholds, and two sliders for the on and off lux levels.
 * Every value is read from and written to a PresenterMotion bound to the mesh address passed in
 * the intent, so widgets never hold state of their own. onCreate finds the views and attaches
 * listeners, and onResume loads the stored values into them. Each user edit calls a presenter
 * setter and then the matching update method, which redraws from the presenter. The time pickers
 * refuse an on time equal to the off time, and the reverse, and show a warning dialog instead.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogTimePicker;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

public class MotionDayAndNightSettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    private String TAG = MotionDayAndNightSettingActivity.class.getSimpleName();
    private int mDeviceAddr;
    /**
     * Single source of the sensor's settings for this screen. It is usable only after setMeshAddr
     * in onCreate, because every getter and setter below goes through it.
     */
    private PresenterMotion presenterMotion = new PresenterMotion();
    private CheckBox checkBoxLight;
    private RadioButton radioButtonTime;
    private TextView textOnTime;
    private TextView textOffTime;
    private RadioButton radioButtonLux;
    private BubbleChatSeekBar brightnessBarOn;
    private BubbleChatSeekBar brightnessBarOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_day_and_night_setting);

        Intent intent = getIntent();
        // A missing extra falls back to address 0. The presenter is bound to that address anyway.
        mDeviceAddr = intent.getIntExtra("BltcExtraDeviceAddress", 0);
        // Must run before onResume, whose reads depend on the address set here.
        presenterMotion.setMeshAddr(mDeviceAddr);

        checkBoxLight = (CheckBox) findViewById(R.id.checkBoxLight);
        radioButtonTime = (RadioButton) findViewById(R.id.radioButtonTime);
        textOnTime = (TextView) findViewById(R.id.textOnTime);
        textOffTime = (TextView) findViewById(R.id.textOffTime);
        radioButtonLux = (RadioButton) findViewById(R.id.radioButtonLux);
        brightnessBarOn = (BubbleChatSeekBar) findViewById(R.id.brightnessBarOn);
        brightnessBarOff = (BubbleChatSeekBar) findViewById(R.id.brightnessBarOff);

        checkBoxLight.setOnCheckedChangeListener(this);
        textOnTime.setOnClickListener(this);
        textOffTime.setOnClickListener(this);
        brightnessBarOn.setOnSeekBarChangeListener(onLuxChangedListener);
        brightnessBarOff.setOnSeekBarChangeListener(offLuxChangedListener);

        // Both sliders keep their value bubble visible even when not touched, so the lux text set
        // in updateLuxUI is always on screen.
        brightnessBarOn.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);
        brightnessBarOff.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOn);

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

        // The checkbox listener attached in onCreate is already active here. If the stored value
        // differs from the current check state, the listener fires and writes the same value back
        // through setLightSensorEnable.
        checkBoxLight.setChecked(presenterMotion.getLightSensorEnable());
        updateRadioButton();
        updateOnTimeUI();
        updateOffTimeUI();
        radioButtonTime.setOnCheckedChangeListener(null);
        radioButtonLux.setOnCheckedChangeListener(null);
        updateLuxUI();
        // Called on the UI thread, runOnUiThread runs updateRadioButton at once. The radio
        // listeners are attached only after that, so on the first resume the initial setChecked
        // calls do not reach setLightSensorMode or pop up the lux hint.
        radioButtonTime.setOnCheckedChangeListener(this);
        radioButtonLux.setOnCheckedChangeListener(this);
    }

    private void updateOnTimeUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int onHour = presenterMotion.getOnHour();
                int onMinute = presenterMotion.getOnMinute();
                // Hour and minute are joined without zero padding. For example, 7 and 5 show as "7
                // : 5", not "07:05".
                textOnTime.setText((onHour + " : " + onMinute));
            }
        });
    }

    private void updateOffTimeUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int offHour = presenterMotion.getOffHour();
                int offMinute = presenterMotion.getOffMinute();
                textOffTime.setText((offHour + " : " + offMinute));
            }
        });
    }

    private void updateLuxUI() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // setProgress here passes fromUser as false, so the slider listeners ignore it and
                // no value is written back.
                brightnessBarOn.setProgress(presenterMotion.getLuxOn());
                brightnessBarOff.setProgress(presenterMotion.getLuxOff());
                // The bubble repeats the number with a unit suffix. For example, a lux-on value of
                // 30 reads "30lux".
                brightnessBarOn.setBubbleText(presenterMotion.getLuxOn() + "lux");
                brightnessBarOff.setBubbleText(presenterMotion.getLuxOff() + "lux");
            }
        });
    }

    private void updateRadioButton() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcMotionSensor.LightSensorMode lightSensorMode = presenterMotion.getLightSensorMode();

                // Only TIMER and LIGHT_SENSOR_EVENT are handled. Any other mode leaves both radio
                // buttons as they are.
                switch (lightSensorMode) {
                    case TIMER:
                        radioButtonTime.setChecked(true);
                        radioButtonLux.setChecked(false);
                        break;
                    case LIGHT_SENSOR_EVENT:
                        radioButtonTime.setChecked(false);
                        radioButtonLux.setChecked(true);
                        break;
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        if (v == textOnTime) {

            setOnTime();
        } else if (v == textOffTime) {

            setOffTime();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == checkBoxLight) {

            presenterMotion.setLightSensorEnable(isChecked);
        } else if (buttonView == radioButtonTime) {

            // Unchecking a radio also fires this listener with false, for instance when
            // updateRadioButton clears the other one. Only the checked side changes the mode.
            if (isChecked) {

                BltcDebug.DbgLog(TAG, "radioButtonTime, isChecked=" + isChecked);
                presenterMotion.setLightSensorMode(BltcMotionSensor.LightSensorMode.TIMER);
                updateRadioButton();
            }
        } else if (buttonView == radioButtonLux) {

            if (isChecked) {

                BltcDebug.DbgLog(TAG, "radioButtonLux, isChecked=" + isChecked);
                presenterMotion.setLightSensorMode(BltcMotionSensor.LightSensorMode.LIGHT_SENSOR_EVENT);
                updateRadioButton();
                // The lux hint opens every time the lux mode is picked by the user, after the mode
                // is already stored.
                showLuxHint();
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // Lux set
    //--------------------------------------------------------------------------------------------

    private SeekBar.OnSeekBarChangeListener onLuxChangedListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // The fromUser test keeps the setProgress calls made by updateLuxUI from feeding back
            // into setLuxOn.
            if (seekBar == brightnessBarOn && fromUser) {

                presenterMotion.setLuxOn(progress);
                updateLuxUI();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    private SeekBar.OnSeekBarChangeListener offLuxChangedListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            // Same guard as the on-lux listener. Only drags on the off slider reach setLuxOff.
            if (seekBar == brightnessBarOff && fromUser) {

                presenterMotion.setLuxOff(progress);
                updateLuxUI();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    //--------------------------------------------------------------------------------------------
    // Timing set
    //--------------------------------------------------------------------------------------------

    private void setOnTime() {

        BltcDialogTimePicker.OnTimeSetListener o = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker view, int hourOfDay, int minutes) {

                // On time must differ from off time.
                if (hourOfDay == presenterMotion.getOffHour() && minutes == presenterMotion.getOffMinute()) {

                    showTimeIllegalMessage();
                } else {

                    presenterMotion.setOnHour(hourOfDay);
                    presenterMotion.setOnMinute(minutes);
                    updateOnTimeUI();
                }
            }
        };
        // The picker opens at the currently stored on time.
        BltcDialogTimePicker timePicker = new BltcDialogTimePicker(this, o, presenterMotion.getOnHour(), presenterMotion.getOnMinute());
        timePicker.setTitle(getString(R.string.motion_on_time));
        timePicker.show();
    }

    private void setOffTime() {

        BltcDialogTimePicker.OnTimeSetListener o = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker view, int hourOfDay, int minutes) {

                // Off time must differ from on time.
                if (hourOfDay == presenterMotion.getOnHour() && minutes == presenterMotion.getOnMinute()) {

                    showTimeIllegalMessage();
                } else {

                    presenterMotion.setOffHour(hourOfDay);
                    presenterMotion.setOffMinute(minutes);
                    updateOffTimeUI();
                }
            }
        };
        // The picker opens at the currently stored off time.
        BltcDialogTimePicker timePicker = new BltcDialogTimePicker(this, o, presenterMotion.getOffHour(), presenterMotion.getOffMinute());
        timePicker.setTitle(getString(R.string.motion_off_time_setting));
        timePicker.show();
    }

    private boolean isTimeSettingLegal() {

        // Returns false only when hour and minute both match. Equal hours with different minutes
        // count as legal.
        if (presenterMotion.getOnHour() == presenterMotion.getOffHour()
                && presenterMotion.getOnMinute() == presenterMotion.getOffMinute()) return false;

        return true;
    }

    private void showTimeIllegalMessage() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // While isShowing is false the warning is dropped rather than shown.
                if (!isShowing) return;

                BltcDialogMessage message = new BltcDialogMessage(MotionDayAndNightSettingActivity.this);
                message.setTitle(getString(R.string.timer_setting_illegal_title));
                message.setMessage(getString(R.string.timer_setting_illegal_message));
                message.setButtonName(getString(R.string.button_confirm));
                message.show();
            }
        });
    }

    private void showLuxHint() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Same isShowing guard as the time warning, so no hint dialog is built in that
                // state.
                if (!isShowing) return;

                BltcDialogMessage message = new BltcDialogMessage(MotionDayAndNightSettingActivity.this);
                message.setTitle(getString(R.string.motion_lux_setting_hint_title));
                // The hint text is longer than the time warning, so the dialog allows up to 8
                // lines and sizes its height to the content.
                message.setMessageMaxLines(8);
                message.setMessage(getString(R.string.motion_lux_setting_hint_message));
                message.setMessageHeightWarpContent();
                message.setButtonName(getString(R.string.button_confirm));
                message.show();
            }
        });
    }
}
