package tw.com.alvovik.light.activity;

import android.os.Bundle;

import tw.com.alvovik.light.R;

/**
 * Confirmation screen after the motion sensor setting is saved: RemoteSettingCompleteActivity's
 * page, which returns to the light list after one second and ignores back, with the sensor's text.
 */
public class MotionSettingCompleteActivity extends RemoteSettingCompleteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_setting_complete);
    }
}
