/*
 * Lets the user pick and save what the switch at mesh address mSwitchAddr controls. On creation it
 * queues a read of the switch's control group on MeshCmdQueue behind a busy dialog, then shows the
 * name of the group's first entry. The right button opens SwitchTargetTypeActivity for a result,
 * and the int array it returns replaces mControlGroup and refreshes the label. The left button
 * writes mControlGroup to the switch, reads it back 100 ms later, and opens the completion screen
 * only when the first entries match; otherwise it warns. A swipe to the right goes back to
 * SwitchSettingOneActivity.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetRemoteControlGroupRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class SwitchSettingTwoActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private int mSwitchAddr;
    private TextView textTargetName;
    private BltcTwoButtonBarWhite twoButtonBar;
    /**
     * Control group of the switch, of which only index 0 is shown and verified. It is null until
     * the first read succeeds or a target is chosen.
     */
    private int[] mControlGroup;
    private LiteSwipeDetector swipeDetector;
    private ConstraintLayout layoutContent;

    /**
     * These codes and the extra key are shared with SwitchTargetTypeActivity, which passes the
     * chosen control group back under EXTRA_CONTROL_GROUP with RESULT_SET_CONTROL_GROUPS.
     */
    public static final int REQUEST_SET_CONTROL_GROUPS = 73245;
    public static final int RESULT_SET_CONTROL_GROUPS = 73246;
    public static final String EXTRA_CONTROL_GROUP = "Extra Control Group";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_setting_two);
        // Falls back to address 0 when the extra is absent.
        mSwitchAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        textTargetName = findViewById(R.id.textTargetName);

        twoButtonBar = findViewById(R.id.twoButtonBarSwitchSettingTwo);
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.button_set));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        layoutContent = findViewById(R.id.layoutContent);
        // The listener reads swipeDetector only when a touch arrives, by which time it has been
        // assigned below. The detector's return value decides whether the touch is consumed.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });

        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        getControlGroup();
    }

    /**
     * Reads the switch's current control group through the shared command queue. Success stores
     * the array and updates the label, and failure shows the wake-up warning; the busy dialog is
     * dismissed on either outcome.
     */
    private void getControlGroup() {
        BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();

        GetRemoteControlGroupRunnable getRemoteControlGroupRunnable = new GetRemoteControlGroupRunnable(mSwitchAddr, new GetRemoteControlGroupRunnable.GetRemoteControlGroupCallback() {
            @Override
            public void onSuccess(int meshAddress, int[] controlGroup) {
                mControlGroup = controlGroup;
                updateTargetName();
                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();
            }

            @Override
            public void onFail(int meshAddress) {
                if (busyDialog != null && busyDialog.isShowing())
                    busyDialog.dismiss();
                showSetTargetFailWarning();
            }
        });

        MeshCmdQueue.getInstance().Offer(getRemoteControlGroupRunnable);
    }

    /**
     * Posted to the UI thread so it can be called from the mesh callbacks as well as from
     * onActivityResult. It needs mControlGroup to hold at least one element.
     */
    private void updateTargetName() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String textPrefix = getString(R.string.switch_current_target_prefix);

                String targetName = getTargetName(mControlGroup[0]);

                if (targetName != null) {
                    String text = textPrefix + targetName;
                    SpannableStringBuilder spanText = new SpannableStringBuilder(text);
                    ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(ContextCompat.getColor(SwitchSettingTwoActivity.this, R.color.switch_target_name));
                    // Colors only the name part: with a 10-character prefix and a 4-character
                    // name, the span covers characters 10 to 13.
                    spanText.setSpan(foregroundSpan, textPrefix.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    textTargetName.setText(spanText);
                } else {
                    // When no name is found, the label shows just the prefix.
                    textTargetName.setText(textPrefix);
                }

                BltcDebug.DbgLog(TAG, "updateTargetName, mControl[0]=" + mControlGroup[0] + ",name=" + targetName);
            }
        });

    }

    /**
     * Chooses the lookup by address range. Below 0x8000 (e.g. 0x0005) the address is a light,
     * 0xffff gives "All", and anything else (e.g. 0x8002) is a group, which falls back to the
     * group's default name when it is not known. It returns null only for a light address with no
     * matching light.
     */
    private String getTargetName(int meshAddress) {
        String name = null;

        if (meshAddress < 0x8000) {
            // Looks up by mControlGroup[0], which is the argument the only caller passes.
            BltcLight bltcLight = BltcLights.getInstance().getByMeshAddress(mControlGroup[0]);
            if (bltcLight != null) {
                name = bltcLight.name;
            }
        } else if (meshAddress == 0xffff) {
            name = "All";
        } else {
            BltcGroup bltcGroup = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            if (bltcGroup != null)
                name = bltcGroup.name;
            else
                name = BltcGroups.getInstance().getGroupDefaultName(meshAddress);
        }

        return name;
    }


    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * The left button saves the current target to the switch, and the right button opens the
     * target picker.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            sendSetControlCmd();
        }

        @Override
        public void clickRight() {
            startSwitchTargetType();
        }
    };

    private void startSwitchTargetType() {
        Intent intent = new Intent(this, SwitchTargetTypeActivity.class);
        // The result arrives in onActivityResult with this same request code.
        startActivityForResult(intent, REQUEST_SET_CONTROL_GROUPS);
    }

    private void startSwitchSettingOne() {
        Intent intent = new Intent(this, SwitchSettingOneActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
        // Slides in from the left, matching the rightward swipe that triggers it.
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        BltcDebug.DbgLog(TAG, "onActivityResult,requestCode=" + requestCode + ",resultCode=" + resultCode);

        // Any other result, such as a cancel, leaves the current target unchanged. On a match,
        // data is expected to carry the array.
        if((requestCode == REQUEST_SET_CONTROL_GROUPS) && (resultCode == RESULT_SET_CONTROL_GROUPS)) {
            mControlGroup = data.getIntArrayExtra(EXTRA_CONTROL_GROUP);
            updateTargetName();
        }
    }

    /**
     * Does nothing until a control group is known. The write goes straight through
     * BltcMeshCommand, while the delayed read-back goes through MeshCmdQueue.
     */
    private void sendSetControlCmd() {
        if (mControlGroup == null)
            return;
        BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });

        BltcMeshCommand.getInstance().setRemoteControlGroup(mSwitchAddr, mControlGroup);

        // read the control group back after a short delay to verify it was set
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GetRemoteControlGroupRunnable getRemoteControlGroupRunnable = new GetRemoteControlGroupRunnable(mSwitchAddr, new GetRemoteControlGroupRunnable.GetRemoteControlGroupCallback() {
                    @Override
                    public void onSuccess(int meshAddress, int[] controlGroup) {
                        BltcDebug.DbgLog(TAG, "sendSetControlCmd, set than read success, mControlGroup[0]=" + mControlGroup[0] + ",read controlGroup[0]=" + controlGroup[0]);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (busyDialog != null && busyDialog.isShowing())
                                    busyDialog.dismiss();
                            }
                        });

                        // Only the first entry is compared; e.g. writing {0x8002} and reading back
                        // {0x8002, ...} counts as success.
                        if (controlGroup[0] == mControlGroup[0])
                            startSwitchSettingComplete();
                        else
                            showSetTargetFailWarning();
                    }

                    @Override
                    public void onFail(int meshAddress) {
                        BltcDebug.DbgLog(TAG, "sendSetControlCmd, set than read fail");

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (busyDialog != null && busyDialog.isShowing())
                                    busyDialog.dismiss();
                                showSetTargetFailWarning();
                            }
                        });
                    }
                });

                MeshCmdQueue.getInstance().Offer(getRemoteControlGroupRunnable);
            }
        }, 100);
    }

    private void startSwitchSettingComplete() {
        Intent intent = new Intent(this, SwitchSettingCompleteActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Posted to the UI thread so callers on any thread can use it, and skipped while isShowing is
     * false. The message names the switch itself, looked up in BltcLights by mSwitchAddr.
     */
    private void showSetTargetFailWarning() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isShowing) return;
                BltcLight meshBltcLight = BltcLights.getInstance().getByMeshAddress(mSwitchAddr);
                BltcDialogMessage dialogMessage = new BltcDialogMessage(SwitchSettingTwoActivity.this);
                dialogMessage.setTitle(getString(R.string.warnning_title));
                dialogMessage.setMessage(String.format(getString(R.string.check_wake_up), meshBltcLight.name));
                dialogMessage.setButtonName(getString(R.string.button_i_know));
                dialogMessage.show();
            }
        });
    }

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            // Opens the first settings page and finishes this one, so the two pages replace each
            // other rather than stacking.
            startSwitchSettingOne();
            finish();
        }

        @Override
        public void toLeft() {
            //MUST null func.
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
