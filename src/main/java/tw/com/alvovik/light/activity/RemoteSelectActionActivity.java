/*
 * Lets the user choose, for each button of a remote, whether it toggles, switches on or switches
 * off its group, and optionally which of five app scenes it uses. The intent supplies three
 * parallel int arrays indexed by remote button id: functions, group mesh addresses and scene ids.
 * Each tap on a switch or scene row updates mSelectedSwitch and mSelectedAppSceneId. It then
 * writes a new function code and scene id for the current button straight into mFunctions and
 * mSceneIds, and redraws. Choosing another remote button rebuilds both selections from the arrays,
 * and Confirm returns the edited functions and scenes with RESULT_OK.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;
import tw.com.alvovik.light.widget.RemoteHalfButtons;

public class RemoteSelectActionActivity extends BaseActivity {
    private final String TAG = RemoteSelectActionActivity.class.getSimpleName();

    private ImageView imageBack;
    private RemoteHalfButtons remoteButtons;
    private TextView textTargetName, textFunction, textScene;
    private BltcTwoButtonBarWhite twoButtonBar;

    /**
     * These three values are both indexes into imageSwitches and textSwitches and the possible
     * values of mSelectedSwitch.
     */
    private final int SWITCH_ON_OFF = 0;
    private final int SWITCH_ON = 1;
    private final int SWITCH_OFF = 2;

    /**
     * Parallel arrays indexed by the remote button id from remoteButtons; onCreate replaces them
     * with the intent extras, and only mFunctions and mSceneIds are changed and returned.
     */
    private int[] mFunctions = new int[0];
    private int[] mGroupIds = new int[0];
    private int[] mSceneIds = new int[0];
    private ImageView[] imageSwitches = new ImageView[3];
    private TextView[] textSwitches = new TextView[3];
    /**
     * Row i of the scene views stands for app scene id i + 1, so the five rows cover ids 1 to 5.
     */
    private ImageView[] imageSelectScenes = new ImageView[5];
    private TextView[] textSelectScenes = new TextView[5];
    /**
     * mSelectedAppSceneId is 0 when no scene row is chosen; otherwise it holds the app scene id 1
     * to 5.
     */
    private int mSelectedSwitch = 0;
    private int mSelectedAppSceneId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_select_action);
        BltcDebug.DbgLog(TAG, "onCreate");

        mFunctions = getIntent().getIntArrayExtra("remote key functions");
        mGroupIds = getIntent().getIntArrayExtra("remote key groups");
        mSceneIds = getIntent().getIntArrayExtra("remote key scenes");
        // The selection must be set on remoteButtons before initSelectedSwitch and
        // initSelectedAppSceneId run, because both read the current button id from it.
        int selectId = getIntent().getIntExtra("remote current button id", 0);
        remoteButtons = findViewById(R.id.remoteButtons);
        remoteButtons.setOnRemoteButtonClickListener(onRemoteButtonClickListener);
        remoteButtons.setSelectButtonId(selectId);
        // initSelectedSwitch indexes mFunctions and initSelectedAppSceneId indexes mSceneIds and
        // mGroupIds with the selected id without a range check, so the passed button id must be a
        // valid index.
        initSelectedSwitch();
        initSelectedAppSceneId();

        imageBack = findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow leaves without returning any edits, the same as the Cancel
                // button.
                setResultCanceled();
            }
        });

        textTargetName = findViewById(R.id.textTargetName);
        textFunction = findViewById(R.id.textFunction);
        textScene = findViewById(R.id.textScene);

        twoButtonBar = findViewById(R.id.twoButtonBarRemote);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        imageSwitches[SWITCH_ON_OFF] = findViewById(R.id.imageSelectOnOff);
        imageSwitches[SWITCH_ON] = findViewById(R.id.imageSelectOn);
        imageSwitches[SWITCH_OFF] = findViewById(R.id.imageSelectOff);
        textSwitches[SWITCH_ON_OFF] = findViewById(R.id.textSelectOnOff);
        textSwitches[SWITCH_ON] = findViewById(R.id.textSelectOn);
        textSwitches[SWITCH_OFF] = findViewById(R.id.textSelectOff);
        // A switch's icon and its label share one listener, so tapping either selects the same
        // option.
        for (int i = 0; i < imageSwitches.length; ++i) {
            imageSwitches[i].setOnClickListener(onClickListener);
            textSwitches[i].setOnClickListener(onClickListener);
        }
        imageSelectScenes[0] = findViewById(R.id.imageSelectScene1);
        imageSelectScenes[1] = findViewById(R.id.imageSelectScene2);
        imageSelectScenes[2] = findViewById(R.id.imageSelectScene3);
        imageSelectScenes[3] = findViewById(R.id.imageSelectScene4);
        imageSelectScenes[4] = findViewById(R.id.imageSelectScene5);
        textSelectScenes[0] = findViewById(R.id.textSelectScene1);
        textSelectScenes[1] = findViewById(R.id.textSelectScene2);
        textSelectScenes[2] = findViewById(R.id.textSelectScene3);
        textSelectScenes[3] = findViewById(R.id.textSelectScene4);
        textSelectScenes[4] = findViewById(R.id.textSelectScene5);
        for (int i = 0; i < imageSelectScenes.length; ++i) {
            imageSelectScenes[i].setOnClickListener(onClickListener);
            textSelectScenes[i].setOnClickListener(onClickListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws everything from the current fields, so the views match the arrays whenever the
        // screen comes back to the foreground.
        remoteButtons.updateButtonView();
        showSetting();
        updateSwitchUi();
        updateSceneUi();
    }

    private void showSetting() {
        // runOnUiThread runs the block at once when called on the UI thread, as it is from the
        // click handlers here, so the labels are updated before the handler returns.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int selectId = remoteButtons.getSelectButtonId();
                BltcDebug.DbgLog(TAG, "showSetting,selectId=" + selectId +
                        ",groupAddr=" + mGroupIds[selectId] +
                        ",functionId=" + mFunctions[selectId] +
                        ",sceneId=" + mSceneIds[selectId]);

                // Each lookup is guarded by its own array's length, so a shorter array leaves that
                // label unchanged.
                if (selectId >= 0 && selectId < mGroupIds.length) {
                    int groupAddr = mGroupIds[selectId];
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddr);
                    if (group != null && group.name != null) {
                        textTargetName.setText(group.name);
                    } else {
                        textTargetName.setText(BltcGroups.getInstance().getGroupDefaultName(groupAddr));
                    }
                }
                if (selectId >= 0 && selectId < mFunctions.length) {
                    textFunction.setText(RemoteSettingTwoV2Activity.getRemoteKeyFunctionName(mFunctions[selectId]));
                }
                if (selectId >= 0 && selectId < mSceneIds.length) {
                    String simpleSceneName = null;
                    if (selectId >= 0 && selectId < mGroupIds.length) {
                        // A stored scene id of 0 or below shows the "not available" string instead
                        // of looking up a scene.
                        if (mSceneIds[selectId] <= 0) {
                            simpleSceneName = getString(R.string.remote_scene_na);
                        } else {
                            BltcAppScene appScene = BltcSceneController.getAppScene(mGroupIds[selectId], mSceneIds[selectId]);
                            if (appScene != null) simpleSceneName = appScene.name;
                        }
                    }
                    // If no name was found, or the app scene's name is empty, the label falls back
                    // to the default name for the app scene id derived from the group and scene
                    // id.
                    if (simpleSceneName == null || simpleSceneName.isEmpty()) {
                        simpleSceneName = BltcSceneController.getDefaultAppSceneName(BltcSceneController.getAppSceneId(mGroupIds[selectId], mSceneIds[selectId]));
                    }
                    textScene.setText(simpleSceneName);
                }
            }
        });
    }

    /**
     * Group ids are not put into the result; only functions, scenes and the selected button id go
     * back to the caller.
     */
    private void setResult() {
        Intent data = new Intent();
        data.putExtra("remote key functions", mFunctions);
        data.putExtra("remote key scenes", mSceneIds);
        data.putExtra("remote current button id", remoteButtons.getSelectButtonId());
        setResult(Activity.RESULT_OK, data);
        // The result is set first and the inherited back handling then closes the screen, so the
        // caller receives this intent.
        super.onBackPressed();
    }

    private void setResultCanceled() {
        Intent intent = new Intent();
        setResult(Activity.RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    /**
     * Runs for every switch and scene row. The order matters: the switch is updated first, so
     * choosing Off also clears the scene in onSelectSceneClick during the same tap. Only then are
     * the function code and scene id rebuilt from both selections and written into the arrays,
     * before the views are redrawn from them.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int selectId = remoteButtons.getSelectButtonId();
            // Both handlers get every click; each ignores views that are not its own, except that
            // onSelectSceneClick clears the scene whenever Off is selected.
            onSwitchesClick(v);
            onSelectSceneClick(v);

            updateFunctions();
            updateScenes();
            updateSwitchUi();
            updateSceneUi();
            showSetting();

            BltcDebug.DbgLog(TAG, "buttonId=" + selectId + ",selectedSwitch=" +
                    getSelectedSwitch() + ",mSelectAppSceneId=" + mSelectedAppSceneId);
            BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
            BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
            BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
        }
    };

    private void onSwitchesClick(View v) {
        for (int i = 0; i < imageSwitches.length; ++i) {
            if (v == imageSwitches[i] || v == textSwitches[i]) {
                setSelectedSwitch(i);
                break;
            }
        }
    }

    private int getSelectedSwitch() {
        return mSelectedSwitch;
    }

    private void setSelectedSwitch(int index) {
        mSelectedSwitch = index;
        BltcDebug.DbgLog(TAG, "setSelectedSwitch to " + mSelectedSwitch);
    }

    /**
     * Maps a stored function code to a switch option. Codes 1 and 3 become On, 0 becomes Off, and
     * 2, 4 or any other value becomes On/Off.
     */
    private void initSelectedSwitch() {
        int selectId = remoteButtons.getSelectButtonId();
        // function codes: 0 off, 1 on, 2 toggle, 3 scene on, 4 scene mode
        switch (mFunctions[selectId]) {
            case 1:
            case 3:
                setSelectedSwitch(SWITCH_ON);
                break;
            case 0:
                setSelectedSwitch(SWITCH_OFF);
                break;
            default:
                setSelectedSwitch(SWITCH_ON_OFF);
                break;
        }
    }

    private void updateSwitchUi() {
        int selectedSwitch = getSelectedSwitch();
        for (int i = 0; i < imageSwitches.length; ++i) {
            // Every switch is first given the unselected color, and only the chosen index gets the
            // selected color, so exactly one option is highlighted.
            int color = ContextCompat.getColor(this, R.color.remote_no_select);
            if (i == selectedSwitch) {
                color = ContextCompat.getColor(this, R.color.remote_select);
            }
            ImageViewCompat.setImageTintList(imageSwitches[i], ColorStateList.valueOf(color));
            textSwitches[i].setTextColor(color);
        }
    }

    /**
     * Turns the two selections back into a function code. A scene 1 to 5 under On/Off gives 4 and
     * under On gives 3; without a scene they give 2 and 1, and Off always gives 0. For example, On
     * with scene 2 stores 3 for the current button.
     */
    private void updateFunctions() {
        int selectId = remoteButtons.getSelectButtonId();
        int function;
        switch (getSelectedSwitch()) {
            case SWITCH_ON_OFF:
                if (mSelectedAppSceneId >= 1 && mSelectedAppSceneId <= 5)
                    function = 4;
                else
                    function = 2;
                break;
            case SWITCH_ON:
                if (mSelectedAppSceneId >= 1 && mSelectedAppSceneId <= 5)
                    function = 3;
                else
                    function = 1;
                break;
            default:
                function = 0;
                break;
        }
        if (selectId >= 0 && selectId < mFunctions.length) {
            mFunctions[selectId] = function;
        }
    }

    /**
     * A stored scene id of 0 means no scene; any other value is turned into an app scene id
     * through the current button's group, which is then used to highlight a row.
     */
    private void initSelectedAppSceneId() {
        int selectId = remoteButtons.getSelectButtonId();
        if (mSceneIds[selectId] == 0) {
            mSelectedAppSceneId = 0;
        } else {
            int appSceneId = BltcSceneController.getAppSceneId(mGroupIds[selectId], mSceneIds[selectId]);
            mSelectedAppSceneId = appSceneId;
        }
    }

    private void onSelectSceneClick(View v) {
        int selectId = remoteButtons.getSelectButtonId();
        // While Off is selected no scene can be chosen, so any click clears the scene and leaves
        // the rows unchanged.
        if (mSelectedSwitch == SWITCH_OFF) {
            mSelectedAppSceneId = 0;
            return;
        }
        for (int i = 0; i < imageSelectScenes.length; ++i) {
            if (v == imageSelectScenes[i] || v == textSelectScenes[i]) {
                // Tapping the highlighted scene again clears it. With scene 3 selected, tapping
                // row index 2 gives id 3 and sets 0, while tapping row index 1 sets 2.
                int appSceneId = (i + 1);
                if (mSelectedAppSceneId == appSceneId) {
                    mSelectedAppSceneId = 0;
                } else {
                    mSelectedAppSceneId = appSceneId;
                }
                break;
            }
        }
    }

    private void updateScenes() {
        int selectId = remoteButtons.getSelectButtonId();
        if (selectId >= 0 && selectId < mGroupIds.length && selectId < mSceneIds.length) {
            // The chosen app scene id is converted to a scene id for the button's group; with no
            // scene selected the app scene id passed is 0.
            int sceneId = BltcSceneController.getSceneId(mGroupIds[selectId], mSelectedAppSceneId);
            // A result of -1010 is stored as 0, so the array never holds that value and
            // initSelectedAppSceneId later reads it as no scene.
            if (sceneId == -1010)
                sceneId = 0;
            mSceneIds[selectId] = sceneId;
        }
    }

    private void updateSceneUi() {
        int selectId = remoteButtons.getSelectButtonId();
        if (selectId >= 0 && selectId < mGroupIds.length && selectId < mSceneIds.length) {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mGroupIds[selectId]);
            for (int i = 0; i < imageSelectScenes.length; ++i) {
                int id = i + 1;
                // Each row starts with the default name for its id and uses the group's own scene
                // name only when the group has that id and the name is not null.
                String name = BltcSceneController.getDefaultAppSceneName(id);
                if (group != null && BltcSceneController.isAppSceneIdExist(id, group.appScenes)) {
                    BltcAppScene appScene = BltcSceneController.getAppScene(group.appScenes, id);
                    if (appScene != null && appScene.name != null)
                        name = appScene.name;
                }
                textSelectScenes[i].setText(name);
            }
            // With Off selected, all five rows take the disabled color and none is highlighted,
            // even if a scene id is still set.
            if (mSelectedSwitch == SWITCH_OFF) {
                int color = ContextCompat.getColor(this, R.color.remote_disable);
                for (int i = 0; i < imageSelectScenes.length; ++i) {
                    ImageViewCompat.setImageTintList(imageSelectScenes[i], ColorStateList.valueOf(color));
                    textSelectScenes[i].setTextColor(color);
                }
            } else {
                for (int i = 0; i < imageSelectScenes.length; ++i) {
                    int id = i + 1;
                    int color = ContextCompat.getColor(this, R.color.remote_no_select);
                    if (mSelectedAppSceneId == id) {
                        color = ContextCompat.getColor(this, R.color.remote_select);
                    }
                    ImageViewCompat.setImageTintList(imageSelectScenes[i], ColorStateList.valueOf(color));
                    textSelectScenes[i].setTextColor(color);
                }
            }
            //log
            try {
                if (group == null) {
                    BltcDebug.DbgLog(TAG, "Group is null, addr=" + mGroupIds[selectId]);
                } else {
                    BltcDebug.DbgLog(TAG, "Group is " + group.name + ",addr=" + group.meshAddress);
                    StringBuilder strBuilder = new StringBuilder();
                    strBuilder.append("AppScenes");
                    for (int i = 0; i < group.appScenes.size(); ++i) {
                        BltcAppScene appScene = group.appScenes.get(i);
                        strBuilder.append("," + appScene.name + ":" + appScene.id);
                    }
                    BltcDebug.DbgLog(TAG, strBuilder.toString());
                }
            } catch (Exception e) {
                BltcDebug.DbgLog(TAG, e.toString());
            }
        }
    }

    /**
     * Switching remote buttons does not call updateFunctions or updateScenes, so the arrays are
     * left unchanged. The selections are rebuilt from the newly chosen button's stored values, and
     * edits to the previous button were already written into the arrays when its rows were tapped.
     */
    private RemoteHalfButtons.OnRemoteButtonClickListener onRemoteButtonClickListener = new RemoteHalfButtons.OnRemoteButtonClickListener() {
        @Override
        public void onClick(int buttonId) {
            BltcDebug.DbgLog(TAG, "onRemoteButtonClick, buttonId=" + buttonId);
            initSelectedSwitch();
            initSelectedAppSceneId();
            showSetting();
            updateSwitchUi();
            updateSceneUi();
        }

        @Override
        public void onLongClick(int buttonId) {
        }
    };

    /**
     * Left is labelled Confirm and returns the edited arrays; right is labelled Cancel and returns
     * RESULT_CANCELED.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            setResult();
        }

        @Override
        public void clickRight() {
            setResultCanceled();
        }
    };

}
