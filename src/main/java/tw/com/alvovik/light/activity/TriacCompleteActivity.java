/*
 * Shows a triac setup completion message and returns to the light list one second later. The
 * message uses the 1-10V wording only when the extra address is nonzero, the light is found and
 * its type is Triac1_10V; every other case shows the general wording. onDestroy removes the
 * pending navigation so it cannot fire after the screen is gone.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

public class TriacCompleteActivity extends BaseActivity {

    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triac_complete);

        // Scheduled before the text is set, with a delay of 1000 ms.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startBltcGridLightListActivity();
            }
        }, 1000);


        int meshAddress = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);

        TextView textTriacComplete = (TextView)findViewById(R.id.textTriacCompete);

        if(meshAddress != 0 && light != null && light.type == BltcLight.LightType.Triac1_10V) {
            if(textTriacComplete != null)
                textTriacComplete.setText(getString(R.string.triac_1_10V_setting_complete));
        }
        else {
            if(textTriacComplete != null)
                textTriacComplete.setText(getString(R.string.triac_setting_complete));
        }
    }

    // back navigation is disabled on this screen
    @Override
    public void onBackPressed() { }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings back an existing list screen and removes the screens
        // above it instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending callback and message, including the delayed
        // navigation.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
