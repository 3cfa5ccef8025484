/*
 * Waiting screen shown while a motion sensor comes online, tied to the device address passed in
 * the intent. A PresenterMotion bound to that address reports status changes through its callback.
 * The first status other than OFFLINE opens MotionSettingTwoActivity with the same address and
 * closes this screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class MotionGuideActivity extends BaseActivity {

    private String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    PresenterMotion presenterMotion;
    private int mDeviceAddr = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_guide);

        Intent intent = getIntent();
        // Missing extra gives address 0, which is passed on to the presenter and the next screen.
        mDeviceAddr = intent.getIntExtra("BltcExtraDeviceAddress", 0);

        imageBack = (ImageView) findViewById(R.id.imageBack2);
        imageBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v == imageBack) onBackPressed();
            }
        });

        presenterMotion = new PresenterMotion();
        presenterMotion.setMeshAddr(mDeviceAddr);
        presenterMotion.setCallback(new PresenterMotion.Callback() {
            @Override
            public void onlineStatusChanged(ConnectionStatus status) {

                // OFFLINE reports are ignored, so the screen stays until some other status
                // arrives.
                if (status != ConnectionStatus.OFFLINE) {

                    BltcDebug.DbgLog(TAG, presenterMotion.toString() + "," + status.name());

                    startMotionSettingTwo();

                    // The callback is cleared before the presenter reference is dropped, so later
                    // status reports cannot reach this finished screen or its null field.
                    presenterMotion.setCallback(null);
                    presenterMotion = null;
                    finish();
                }
            }
        });
    }

    private void startMotionSettingTwo() {

        Intent intent = new Intent(this, MotionSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }
}
