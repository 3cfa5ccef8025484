/*
 * Shows a completion screen for one second, then returns to BltcGridLightListActivity and
 * finishes, ignoring back presses in the meantime.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import tw.com.alvovik.light.R;

public class RemoteSettingCompleteActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_setting_complete);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startBltcGridLightListActivity();
            }
        }, 1000);
    }

    /**
     * Empty on purpose, so back cannot leave the screen before the delayed jump.
     */
    @Override
    public void onBackPressed() {
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing list screen in the task is brought forward
        // and the activities above it are removed, instead of stacking a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
