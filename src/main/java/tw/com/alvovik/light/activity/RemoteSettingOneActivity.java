/*
 * First step of setting up a remote, identified by the mesh address passed in
 * EXTRA_REMOTE_ADDRESS. A left swipe checks whether the remote is online in BltcLights; if it is
 * not, RemoteGuideActivity opens, otherwise a busy dialog shows while a firmware version query is
 * queued on MeshCmdQueue. A version sorting below "V1.1" prompts a direct OTA through
 * OtaProgressActivity, and a successful OTA repeats the query; otherwise
 * RemoteSettingTwoV2Activity opens and this screen finishes. The edit icon opens
 * RemoteEditActivity, and back or the back icon returns to BltcGridLightListActivity.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.GetFwVerRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class RemoteSettingOneActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = getClass().getSimpleName();
    public static final String EXTRA_REMOTE_ADDRESS = "BltcRemoteAddress";
    /**
     * Mesh address of the remote; 0 when the extra is missing.
     */
    private int mRemoteAddr;
    private ImageView imageBack;
    private ImageView imageEdit;
    private ConstraintLayout layoutContent;
    private LiteSwipeDetector swipeDetector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_setting_one);
        mRemoteAddr = getIntent().getIntExtra(EXTRA_REMOTE_ADDRESS, 0);
        imageBack = findViewById(R.id.imageBack4);
        imageBack.setOnClickListener(this);
        imageEdit = findViewById(R.id.imageEdit2);
        imageEdit.setOnClickListener(this);
        layoutContent = findViewById(R.id.layoutContent);
        // The listener reads swipeDetector on each touch, so creating it a few lines later still
        // works: touches arrive only after onCreate has returned.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private boolean isRemoteWakeup() {
        BltcLight remote = BltcLights.getInstance().getByMeshAddress(mRemoteAddr);
        // A remote missing from BltcLights counts as not awake, the same as one marked OFFLINE.
        return remote != null && remote.status != ConnectionStatus.OFFLINE;
    }

    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {

        @Override
        public void toLeft() {
            if(isRemoteWakeup()) {
                prepareStartSettingTwo();
            } else {
                startRemoteGuide();
            }
        }

        // Right swipes are ignored on this first step.
        @Override
        public void toRight() {
        }
    };

    private void startRemoteGuide() {
        Intent intent = new Intent(RemoteSettingOneActivity.this, RemoteGuideActivity.class);
        intent.putExtra(EXTRA_REMOTE_ADDRESS, mRemoteAddr);
        startActivity(intent);
    }

    private void prepareStartSettingTwo() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcBusyDialog dialog = new BltcBusyDialog(RemoteSettingOneActivity.this);
                dialog.show();
                // The dialog stays up until a matching success or any failure arrives.
                GetFwVerRunnable getFwVerRunnable = new GetFwVerRunnable(mRemoteAddr, new GetFwVerRunnable.GetFwVerCallback() {
                    @Override
                    public void onSuccessed(int meshAddr, String fwVersion, int width, int height) {
                        // Replies for other mesh addresses are ignored and leave the busy dialog
                        // showing.
                        if(meshAddr != mRemoteAddr) return;
                        dialog.dismiss();
                        // String.compareTo orders versions character by character, so "V1.0" sorts
                        // below "V1.1" and triggers the update prompt, while "V1.2" proceeds.
                        if(fwVersion.compareTo("V1.1") < 0) {
                            showRemoteFwNeedUpdate();
                        } else {
                            startRemoteSettingTwo();
                            // This screen finishes once step two opens; on the update path it
                            // stays open to receive the OTA result.
                            finish();
                        }
                    }

                    @Override
                    public void onFail(int meshAddr) {
                        dialog.dismiss();
                        // A failed query is handled like an offline remote, by showing the guide.
                        startRemoteGuide();
                    }
                });
                MeshCmdQueue.getInstance().Offer(getFwVerRunnable);
            }
        });
    }

    private void showRemoteFwNeedUpdate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcDialogMessage dialog = new BltcDialogMessage(RemoteSettingOneActivity.this);
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.setTitle(getString(R.string.warnning_title));
                dialog.setMessage(getString(R.string.remote_upgrade_fw_request));
                dialog.show();
                dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                         // The OTA starts only when the user confirms the dialog.
                         startDirectOta();
                    }
                });
            }
        });
    }

    private void startDirectOta() {
        Intent intent = new Intent(this, OtaProgressActivity.class);
        BltcLight remote = BltcLights.getInstance()
                .getByMeshAddress(mRemoteAddr);
        // The firmware file is the one BinFilesData matches to this remote, and its MAC address is
        // passed for the direct OTA connection.
        intent.putExtra("Extra bin file data", BinFilesData.getInstance().getMatchBinFile(remote));
        intent.putExtra("Extra direct OTA mac address", remote.macAddress);
        // This request code is matched in onActivityResult below.
        startActivityForResult(intent, 196876123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 196876123:
                switch (resultCode) {
                    case RESULT_OK:
                        BltcDebug.DbgLog(TAG, "Remote DirectOTA result ok");
                        // After a successful update the version is queried again instead of moving
                        // on directly.
                        prepareStartSettingTwo();
                        break;
                    default:
                        // Any other result leaves the user on this screen to swipe again.
                        BltcDebug.DbgLog(TAG, "Remote DirectOTA fail, result code="+resultCode);
                        break;
                }
                break;
        }
    }

    private void startRemoteSettingTwo() {
        Intent intent = new Intent(RemoteSettingOneActivity.this, RemoteSettingTwoV2Activity.class);
        intent.putExtra(EXTRA_REMOTE_ADDRESS, mRemoteAddr);
        startActivity(intent);
        // The slide animation makes step two appear to come in from the right, matching the left
        // swipe.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    @Override
    public void onClick(View v) {
        if(v == imageBack) {
            onBackPressed();
        } else if (v == imageEdit) {
            startRemoteEdit();
        }
    }

    private void startRemoteEdit() {
        Intent intent = new Intent(RemoteSettingOneActivity.this, RemoteEditActivity.class);
        // This screen passes the address under a different extra key than the setup screens use.
        intent.putExtra("BltcExtraDeviceAddress", mRemoteAddr);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous activity; it goes to the light list and clears the
        // screens above it.
        startBltcGridLightListActivity();
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
