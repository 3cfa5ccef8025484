/*
 * Lets the user choose a working mode for one mesh light and, on confirm, sends that mode to the
 * device and resets the light's local timers, scenes and group membership. onCreate looks up the
 * light by the mesh address passed in the intent, wires the mode panels to onClick and hides the
 * RGBW panel for Triac1_10V lights. A panel click stores a mode code in mSelectedMode, and
 * updateSelected redraws the panels and reveals the confirm/cancel bar. Confirm runs setTriacMode,
 * which shows a busy dialog and starts a TriacSetModeRunnable. On success the light's data is
 * cleared, TriacCompleteActivity is opened and the new mode is kept in memory and in the database;
 * on failure a warning dialog appears.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.TriacSetModeRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class TriacModeSelectActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    private ConstraintLayout layoutBR;
    private ConstraintLayout layoutCT;
    private ConstraintLayout layoutRGBW;
    private int meshAddress;
    private BltcLight mDevice;
    private BltcTwoButtonBar twoButtonBar;
    // 0: none, 1: BR, 2: CT, 5: RGBW
    private byte mSelectedMode = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triac_mode_select);
        // The light's mesh address comes from the "meshAddress" extra, with 0 used when the extra
        // is absent; every later lookup and command uses this value.
        meshAddress = getIntent().getIntExtra("meshAddress", 0x0000);
        mDevice = BltcLights.getInstance().getByMeshAddress(meshAddress);

        imageBack = findViewById(R.id.imageBack8);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        layoutBR = findViewById(R.id.layoutBR);
        layoutBR.setOnClickListener(this);
        layoutCT = findViewById(R.id.layoutCT);
        layoutCT.setOnClickListener(this);
        layoutRGBW = findViewById(R.id.layoutRGBW);
        layoutRGBW.setOnClickListener(this);

        TextView txtTitle = findViewById(R.id.textTriacModeSelectTitle);
        // 1-10V lights offer only the BR and CT panels. INVISIBLE hides RGBW but keeps its space
        // in the layout, and the title switches to the 1-10V text.
        if (mDevice.type == BltcLight.LightType.Triac1_10V) {
            layoutRGBW.setVisibility(View.INVISIBLE);
            if (txtTitle != null)
                txtTitle.setText(getString(R.string.triac_1_10V_mode_select_title));
        } else {
            if (txtTitle != null)
                txtTitle.setText(getString(R.string.triac_mode_select_title));
        }

        twoButtonBar = findViewById(R.id.twoButtonBar);
        twoButtonBar.setLeftButtonName(getResources().getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getResources().getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(twoButtonClickListener);
    }

    @Override
    public void onClick(View v) {
        // Each panel maps to the mode code given in the mSelectedMode comment (BR 1, CT 2, RGBW
        // 5). Clicks from other views leave the selection unchanged.
        switch (v.getId()) {
            case R.id.layoutBR:
                mSelectedMode = 1;
                updateSelected();
                break;
            case R.id.layoutCT:
                mSelectedMode = 2;
                updateSelected();
                break;
            case R.id.layoutRGBW:
                mSelectedMode = 5;
                updateSelected();
                break;
        }
    }

    /**
     * The chosen panel loses its background and the other two get the no-select drawable. For
     * example, tapping CT sets mode 2, greys BR and RGBW and shows the bar. Mode 0 clears every
     * background and hides the bar, so confirm cannot be pressed before a mode is picked.
     */
    private void updateSelected() {
        if (mSelectedMode == 1) {
            layoutBR.setBackground(null);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);

            twoButtonBar.setVisibility(View.VISIBLE);
        } else if (mSelectedMode == 2) {
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackground(null);
            layoutRGBW.setBackgroundResource(R.drawable.background_triac_no_select);

            twoButtonBar.setVisibility(View.VISIBLE);
        } else if (mSelectedMode == 5) {
            layoutBR.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutCT.setBackgroundResource(R.drawable.background_triac_no_select);
            layoutRGBW.setBackground(null);

            twoButtonBar.setVisibility(View.VISIBLE);
        } else {
            layoutBR.setBackground(null);
            layoutCT.setBackground(null);
            layoutRGBW.setBackground(null);

            twoButtonBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The busy dialog is created here and captured by the callbacks, so whichever callback fires
     * can dismiss it. Showing it through runOnUiThread keeps the show call on the UI thread.
     */
    private void setTriacMode() {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        new TriacSetModeRunnable(meshAddress, mSelectedMode, new TriacSetModeRunnable.SetModeCallback() {
            @Override
            public void onSuccess(int _meshAddress, byte _triacMode) {
                // A result is acted on only if its address and mode match this screen's light and
                // its current selection.
                if (_meshAddress != meshAddress || _triacMode != mSelectedMode) return;

                // remove timers, scenes and groups of the Triac
                clearTriacData();

                // show TriacCompleteActivity
                startSetCompleteActivity();

                // This still runs after startSetCompleteActivity, because finish() only schedules
                // the activity's end. The database copy lets the mode survive restarts.
                mDevice.mTriacMode = _triacMode;
                DatabaseController.getInstance().saveTriacMode(_meshAddress, _triacMode);

                // The light is looked up again by the reported address only to put its name in the
                // log line.
                BltcLight _device = BltcLights.getInstance().getByMeshAddress(_meshAddress);
                BltcDebug.DbgLog(TAG, _device.name + ",mTriacMode change to " + BltcMeshCommand.geTriacModeName(_triacMode) + ", and save");

                // Dismisses only a dialog that is still showing.
                if ((busyDialog!=null)&&(busyDialog.isShowing()))
                    busyDialog.dismiss();
            }

            @Override
            public void onFail(int _meshAddress) {
                showSetModeFailMessage();
                if ((busyDialog!=null)&&(busyDialog.isShowing()))
                    busyDialog.dismiss();
            }
        }).go();
    }

    /**
     * Undoes everything tied to this light's previous mode: its timers, scenes, app scenes and
     * group memberships. Each part is updated in memory and in the database.
     */
    private void clearTriacData() {
        // remove timer task
        for (int i = BltcTimers.getInstance().getTimersCount()-1; i>=0; i--) {
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().getTimer(i);
            if (timer.targetMeshAddr ==  meshAddress) {
                DatabaseController.getInstance().removeTimerAndScheduleSet(timer);
                BltcDebug.DbgLog(TAG, "clearTriacData,remove timer " + timer.name + ",target=" + timer.targetMeshAddr + ",alarmIdStart=" + timer.alarmIdStart);
            }
        }

        // Clear all Scenes
        mDevice.scenes.clear();

        // then, remove all App scene
        BltcAppScene appScene;
        // Also walks backward. Each app scene is deleted from the database and from the scene
        // controller.
        for (int i = mDevice.appScenes.size()-1; i>=0; i--) {
            appScene = mDevice.appScenes.get(i);
            DatabaseController.getInstance().removeAppSceneAndScene(mDevice.meshAddress, appScene);
            BltcSceneController.removeAppSceneAndScene(mDevice.meshAddress, appScene);

            BltcDebug.DbgLog(TAG, "clearTriacData, remove ApScene " + appScene .name);
        }

        // add default night scene
        BltcSceneController.appendDefaultNightScene(mDevice);
        appScene = BltcSceneController.getAppScene(mDevice.appScenes, BltcSceneController.NightAppSceneId);
        DatabaseController.getInstance().saveAppSceneAndScene(mDevice.meshAddress, appScene);

        // Remove from Group
        BltcGroups groups =  BltcGroups.getInstance();
        BltcGroup group;
        // Each group that holds this address gets the member removed by the member light's own
        // address. Groups without it, and null entries, are skipped.
        for (int i = 0; i < groups.size(); i++) {
            group = groups.get(i);
            if (group != null) {
                final int _position = group.findMemberPosition(meshAddress);
                if (group.findMemberPosition(meshAddress)> -1) {
                    BltcLight removedLight = group.getMemberLight(_position);
                    group.removeMemberAddr(removedLight.meshAddress);
                    Log.d(TAG,"Group " + group.name + " remove lights " + removedLight.name + ", MeshAddr="+Integer.toString(removedLight.meshAddress) + ",MacAddress=" + removedLight.macAddress);
                }
            }
        }
        // The group list is saved, then the membership is removed from all groups in the database,
        // and finally the light's own groupTable is emptied so both sides agree.
        groups.save();
        DatabaseController.getInstance().removeMemberFromAllGroups(meshAddress);
        mDevice.groupTable.clear(); // remove from group table
    }

    /**
     * The completion screen gets the address under a different extra key than this screen reads.
     * Finishing here keeps Back from returning to the mode picker.
     */
    private void startSetCompleteActivity() {
        Intent intent = new Intent(this, TriacCompleteActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", meshAddress);

        startActivity(intent);
        finish();
    }


    /**
     * Left button confirms and sends the selected mode; right button cancels and behaves like
     * Back.
     */
    BltcTwoButtonBar.OnTwoButtonClickListener twoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() { // confirm
            setTriacMode();
        }

        @Override
        public void clickRight() { // cancel
            onBackPressed();
        }
    };

    /**
     * onFail may arrive off the UI thread, so building the dialog is posted with runOnUiThread.
     */
    private void showSetModeFailMessage() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The inherited isShowing flag gates the dialog, so nothing is shown while that
                // flag is false.
                if (!isShowing) return;

                BltcDialogMessage dialog = new BltcDialogMessage(TriacModeSelectActivity.this);
                dialog.setTitle(getString(R.string.warnning_title));
                // The warning text is formatted with the light's name.
                dialog.setMessage(String.format(getString(R.string.triac_remove_disconnect_warning_message), mDevice.name));
                dialog.setButtonName(getString(R.string.button_i_know));
                dialog.show();
            }
        });

    }

}
