/*
 * Second page of the motion setup for one device. It shows the device and target names and two
 * checkboxes for the motion and light sensors, all backed by presenterMotion. onCreate reads the
 * device address, wires the views and starts MotionGetSettingHelper behind a busy dialog; on
 * success the views are refreshed from the presenter, and on failure a warning appears. The left
 * button, Save, runs MotionUpdateSettingHelper and moves to a completion screen on success. The
 * right button, Set, opens MotionTargetTypeActivity for a result that becomes the new target
 * address.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.MotionGetSettingHelper;
import tw.com.alvovik.light.MeshCommand.MotionUpdateSettingHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class MotionSettingTwoActivity extends BaseActivity
                                    implements View.OnClickListener,
                                                CompoundButton.OnCheckedChangeListener {

    /**
     * Key under which the target screen returns the chosen address.
     */
    public static final String EXTRA_MOTION_TARGET_ADDRESS = "Extra motion target address";
    /**
     * Custom codes pair the request with its answer. Any result other than
     * RESULT_MOTION_TARGET_ADDRESS, such as a cancel, is ignored in onActivityResult.
     */
    public static final int REQUEST_CODE_MOTION_TARGET_ADDRESS = 13001;
    public static final int RESULT_MOTION_TARGET_ADDRESS = 13002;
    private final String TAG = getClass().getSimpleName();

    private int mDeviceAddr = 0;
    private ImageView imageBack;
    private ImageView imageSetting;
    private TextView textMotionName;
    private TextView textTargetName;
    private CheckBox checkboxMotion;
    private CheckBox checkboxLight;
    private BltcTwoButtonBarWhite twoButtonBarWhite;
    private ConstraintLayout layoutContent;
    private LiteSwipeDetector swipeDetector;

    /**
     * All reads and writes of the device's settings on this page go through this presenter, which
     * learns the device from setMeshAddr in onCreate.
     */
    private PresenterMotion presenterMotion = new PresenterMotion();
    private Handler mHandler = new Handler();
    /**
     * Save is the left button and Set the right, matching the names given in onCreate.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            updateMotionSetting();
        }

        @Override
        public void clickRight() {
            startMotionTargetType();
        }
    };

    /**
     * A right swipe goes back to page one. A left swipe does nothing, since this is the last page.
     */
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            startMotionSettingOne();
            // Finishing here keeps only one of the two pages on the stack.
            finish();
        }

        @Override
        public void toLeft() {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_setting_two);
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        presenterMotion.setMeshAddr(mDeviceAddr);

        imageBack = (ImageView)findViewById(R.id.imageBack);
        imageSetting = (ImageView)findViewById(R.id.imageSetting);
        imageBack.setOnClickListener(this);
        imageSetting.setOnClickListener(this);

        textMotionName = (TextView)findViewById(R.id.textMotionName);
        textTargetName = (TextView)findViewById(R.id.textMotionTarget);
        checkboxMotion = (CheckBox)findViewById(R.id.checkboxMotion);
        checkboxLight = (CheckBox)findViewById(R.id.checkboxLight);
        twoButtonBarWhite = (BltcTwoButtonBarWhite)findViewById(R.id.twoButtonBarMotionSettingTwo);
        checkboxMotion.setOnCheckedChangeListener(this);
        checkboxLight.setOnCheckedChangeListener(this);
        twoButtonBarWhite.setOnTwoButtonClickListener(onTwoButtonClickListener);
        twoButtonBarWhite.setLeftButtonName(getString(R.string.button_save));
        twoButtonBarWhite.setRightButtonName(getString(R.string.button_set));

        layoutContent = (ConstraintLayout)findViewById(R.id.layoutContent);
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // swipeDetector is assigned a few lines below, but it is read only when a touch
                // arrives, after onCreate has ended.
                return swipeDetector.detectSwipe(event);
            }
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        // The load runs once per creation, not in onResume. onResume may first show presenter
        // values that the load then replaces when it succeeds.
        loadMotionSensorSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Views are refreshed from the presenter each time the page comes back to the front.
        textMotionName.setText(presenterMotion.getName());
        updateTargetName();
        checkboxMotion.setChecked(presenterMotion.getMotionSensorEnable());
        checkboxLight.setChecked(presenterMotion.getLightSensorEnable());
        BltcDebug.DbgLog(TAG, "onResume,checkboxLight.isChecked()=" + checkboxLight.isChecked());
    }

    private void startSelectTargetType() {
        Intent intent = new Intent(this, MotionTargetTypeActivity.class);
        startActivityForResult(intent, REQUEST_CODE_MOTION_TARGET_ADDRESS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both codes must match, so other requests and a cancelled pick fall through untouched.
        if (requestCode == REQUEST_CODE_MOTION_TARGET_ADDRESS
                && resultCode == RESULT_MOTION_TARGET_ADDRESS) {
            int targetAddress = data.getIntExtra(EXTRA_MOTION_TARGET_ADDRESS, 0);
            // 0 is the getIntExtra default, so a result without the extra is rejected and the
            // target is left unchanged.
            if (targetAddress == 0) {
                Log.d(TAG, "Target address " + targetAddress + " illegal");
            } else {
                setTarget(targetAddress);
                BltcDebug.DbgLog(TAG, "Target address update to " + targetAddress);
            }
        }
    }

    private void setTarget(int targetAddress) {
        // The new target is stored in the presenter first, so updateTargetName reads the updated
        // name.
        presenterMotion.setTargetAddress(targetAddress);
        updateTargetName();
    }

    private void updateTargetName() {
        // runOnUiThread makes this callable from helper callbacks; on the UI thread the runnable
        // runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String targetName = presenterMotion.getTargetName();
                // A missing target name shows as an empty label.
                if (targetName == null) {
                    targetName = "";
                }
                textTargetName.setText(targetName);
                textTargetName.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.switch_target_name));
            } });
    }

    private void updateMotionSetting() {
        // The dialog stays up until a callback for this device arrives.
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        MotionUpdateSettingHelper helper = new MotionUpdateSettingHelper(
                mDeviceAddr, new MotionUpdateSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddress) {
                // Replies for another mesh address are ignored and leave the dialog showing, so
                // only this device's result closes it.
                if (meshAddress != mDeviceAddr) {
                    return;
                }
                busyDialog.dismiss();
                // On success the completion screen opens and this page finishes.
                startMotionSettingComplete();
            }

            @Override
            public void onFail(int meshAddress) {
                if (meshAddress != mDeviceAddr) {
                    return;
                }
                busyDialog.dismiss();
                // A failure for this device shows the same warning the load uses.
                showSetTargetFailWarning();
            }
        } );
        helper.start();
    }

    private void startMotionSettingComplete() {
        Intent intent = new Intent(this, MotionSettingCompleteActivity.class);
        startActivity(intent);
        finish();
    }

    private void startMotionSettingList() {
        Intent intent = new Intent(this, MotionSettingListActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }

    private void startMotionTargetType() {
        Intent intent = new Intent(this, MotionTargetTypeActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivityForResult(intent, REQUEST_CODE_MOTION_TARGET_ADDRESS);
    }

    @Override
    public void onClick(View v) {
        if (v == imageBack){
            onBackPressed();
        } else if (v == imageSetting){
            // This page is not finished, so back from the list returns here.
            startMotionSettingList();
        }
    }

    // checkboxLight
    // checkboxMotion
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Runs on taps and also on the setChecked calls in onResume and after loading. In those
        // two cases the presenter gets back the value it already held.
        if (buttonView == checkboxMotion) {
            presenterMotion.setEnableMotionSensor(isChecked);
        } else if (buttonView == checkboxLight) {
            presenterMotion.setLightSensorEnable(isChecked);
        }
    }

    private void startMotionSettingOne() {
        Intent intent = new Intent(this, MotionSettingOneActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    private void loadMotionSensorSetting() {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        // Reads the device's settings into the presenter's view of them. Only a reply carrying
        // this device's address is acted on.
        MotionGetSettingHelper helper = new MotionGetSettingHelper(mDeviceAddr, new MotionGetSettingHelper.Callback() {
            @Override
            public void onSuccess(int meshAddress) {
                if (meshAddress != mDeviceAddr) {
                    return;
                }
                busyDialog.dismiss();
                // The thread of this callback is not fixed here, so view changes go through
                // runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTargetName();
                        checkboxMotion.setChecked(presenterMotion.getMotionSensorEnable());
                        checkboxLight.setChecked(presenterMotion.getLightSensorEnable());
                        BltcDebug.DbgLog(TAG, "loadMotionSensorSetting,checkboxLight.isChecked()=" + checkboxLight.isChecked());
                    } });
            }

            @Override
            public void onFail(int meshAddress) {
                if (meshAddress != mDeviceAddr) {
                    return;
                }
                // A failed read leaves the checkboxes as onResume set them and shows the
                // check_wake_up warning.
                busyDialog.dismiss();
                showSetTargetFailWarning();
            }
        });
        helper.start();
    }

    private void showSetTargetFailWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isShowing comes from BaseActivity. When it is false the warning is skipped, so
                // no dialog is built for a screen that is not showing.
                if (!isShowing) {
                    return;
                }
                BltcDialogMessage dialogMessage = new BltcDialogMessage(
                        MotionSettingTwoActivity.this);
                dialogMessage.setTitle(getString(R.string.warnning_title));
                // The device name is formatted into the check_wake_up string.
                dialogMessage.setMessage(String.format(getString(R.string.check_wake_up),
                        presenterMotion.getName()));
                dialogMessage.setButtonName(getString(R.string.button_i_know));
                dialogMessage.show();
            }});
    }

    private void startBltcGridLightListActivity() {
        Intent startBltcGridLightListIntent
                = new Intent(this, BltcGridLightListActivity.class);
        // Same clear-top, single-top return to the grid list as on page one, after which this page
        // finishes.
        startBltcGridLightListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startBltcGridLightListIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(startBltcGridLightListIntent);
        finish();
    }

    @Override
    public void onBackPressed() {
        startBltcGridLightListActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message from mHandler once the page is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }
}
