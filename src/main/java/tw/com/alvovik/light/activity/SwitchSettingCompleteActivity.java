package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import tw.com.alvovik.light.R;

/**
 * Confirmation screen after the switch setting is saved. It returns to the light list after one
 * second. Back is ignored, so the delay cannot be cut short.
 */
public class SwitchSettingCompleteActivity extends BaseActivity {

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_setting_complete);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBltcGridLightListActivity();
            }
        }, 1000);
    }

    @Override
    public void onBackPressed() {
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // Returns to the light list already on the stack and closes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
