/*
 * First page of a two-page motion setup for one device. A left swipe over the content area moves
 * to the second page, but only when the device is known and not offline; otherwise a guide screen
 * opens instead. The settings icon opens an edit screen. Back, or the back icon, returns to the
 * grid light list and clears the screens stacked above it. The device address from the intent
 * extra is passed on with each screen started here.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

public class MotionSettingOneActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();

    private int mDeviceAddr = 0;
    private ImageView imageBack;
    private ImageView imageEdit;
    private Handler mHandler;
    private ConstraintLayout layoutContent;
    private LiteSwipeDetector swipeDetector;

    /**
     * Swipes are reported by LiteSwipeDetector, and this page handles only the left swipe.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {

        }

        @Override
        public void toLeft() {

            if (isDeviceWakeUp()) {
                // This page finishes after starting page two, so the two pages replace each other.
                // In the guide case it stays open beneath the guide.
                startMotionSettingTwo();
                finish();
            }else {
                startMotionGuide();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_setting_one);
        mHandler = new Handler();
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        layoutContent = (ConstraintLayout)findViewById(R.id.layoutContent);
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener reads swipeDetector only when a touch arrives, after onCreate has
                // assigned it below, so this order works. The returned value decides whether the
                // touch is consumed.
                return swipeDetector.detectSwipe(event);
            }
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
        imageEdit = (ImageView)findViewById(R.id.imageSetting);
        imageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Identity check inside a handler that is bound only to this icon.
                if (v == imageEdit) {
                    startMotionEdit();
                }
            }
        });
        imageBack = (ImageView)findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });
    }

    /**
     * A device counts as awake when BltcLights knows its address and its status is anything but
     * OFFLINE. An unknown address counts as asleep.
     */
    private boolean isDeviceWakeUp() {

        BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        if (light == null) {
            return false;
        }

        return light.status != ConnectionStatus.OFFLINE;
    }

    private void startMotionEdit() {
        Intent intent = new Intent(this, MotionEditActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }

    private void startMotionSettingTwo() {
        Intent intent = new Intent(this, MotionSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
        // Must follow startActivity to apply the right-to-left slide to this switch.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    private void startMotionGuide() {
        Intent intent = new Intent(this, MotionGuideActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }

    private void startBltcGridLightListActivity() {
        Intent startBltcGridLightListIntent =
                new Intent(this, BltcGridLightListActivity.class);
        // With both flags, an existing grid list in the task is brought forward and the screens
        // above it are removed. That existing instance then receives the intent instead of a new
        // one being created.
        startBltcGridLightListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startBltcGridLightListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(startBltcGridLightListIntent);
        finish();
    }

    /**
     * Replaces the default back action, so back never simply returns to whatever screen opened
     * this one.
     */
    @Override
    public void onBackPressed() {
        startBltcGridLightListActivity();
    }
}
