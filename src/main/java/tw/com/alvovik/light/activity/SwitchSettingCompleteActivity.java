package tw.com.alvovik.light.activity;

import android.os.Bundle;

import tw.com.alvovik.light.R;

/**
 * Confirmation screen after the switch setting is saved: RemoteSettingCompleteActivity's page, which
 * returns to the light list after one second and ignores back, with the switch's text.
 */
public class SwitchSettingCompleteActivity extends RemoteSettingCompleteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_setting_complete);
    }
}
