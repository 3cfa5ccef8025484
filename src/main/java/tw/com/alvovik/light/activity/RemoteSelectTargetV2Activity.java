/*
 * Lets the user choose which group one button of a remote targets, then hands the edited key
 * settings back to the caller. Three parallel int arrays arrive in the launching intent, indexed
 * by button id: functions, group mesh addresses and scene ids. A short press on a
 * RemoteHalfButtons button selects that index, refreshes the three labels and highlights its group
 * in the grid; tapping a grid item rewrites that button's group and scene entries. A long press
 * opens RemoteSelectActionActivity with the same arrays, and its result replaces functions and
 * scenes. Confirm returns all three arrays with RESULT_OK, while back or cancel returns
 * RESULT_CANCELED with no arrays.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;
import tw.com.alvovik.light.widget.RemoteHalfButtons;

public class RemoteSelectTargetV2Activity extends BaseActivity {

    /**
     * Request code for RemoteSelectActionActivity, matched in onActivityResult.
     */
    public static final int REQUEST_CODE_REMOTE_KEY_SELECT_ACTION = 3010;

    private final String TAG = RemoteSelectTargetV2Activity.class.getSimpleName();
    private RemoteTargetAdapter mAdapter;
    private ImageView imageBack;
    private TextView textTargetName;
    private TextView textFunction;
    private TextView textScene;
    private RemoteHalfButtons remoteButtons;
    private GridView gridTarget;
    private BltcTwoButtonBarWhite twoButtonBar;
    /**
     * Parallel arrays indexed by remote button id. They start empty and onCreate replaces them
     * with the intent's arrays, so every index is checked against each array's length before use.
     */
    private int[] mFunctions = new int[]{};
    private int[] mGroupIds = new int[]{};
    private int[] mSceneIds = new int[]{};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_select_target_v2);
        // The same extra keys are used when starting RemoteSelectActionActivity and when building
        // results, so both sides must agree on them.
        mFunctions = getIntent().getIntArrayExtra("remote key functions");
        mGroupIds = getIntent().getIntArrayExtra("remote key groups");
        mSceneIds = getIntent().getIntArrayExtra("remote key scenes");
        imageBack = findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultCanceled();
            }
        });
        textTargetName = findViewById(R.id.textTargetName);
        textFunction = findViewById(R.id.textFunction);
        textScene = findViewById(R.id.textScene);
        remoteButtons = findViewById(R.id.remoteButtons);
        remoteButtons.setOnRemoteButtonClickListener(onRemoteButtonClickListener);
        // Defaults to 0 when the extra is absent; the value is used for the grid highlight only
        // when it is a valid index into mGroupIds.
        int currentButton = getIntent().getIntExtra("remote current button id", 0);
        remoteButtons.setSelectButtonId(currentButton);
        gridTarget = findViewById(R.id.gridRemoteTarget);
        mAdapter = new RemoteTargetAdapter(RemoteSelectTargetV2Activity.this);
        gridTarget.setAdapter(mAdapter);
        mAdapter.setOnItemClickListeners(onItemClickListener);
        if(0 <= currentButton && currentButton < mGroupIds.length) {
            mAdapter.setSelectedGroup(mGroupIds[currentButton]);
        }
        twoButtonBar = findViewById(R.id.twoButtonBarRemote);
        // The left button confirms and the right one cancels, matching clickLeft and clickRight
        // below.
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on first display and on every return, including after RemoteSelectActionActivity,
        // so the buttons, grid and labels reflect the current arrays.
        remoteButtons.updateButtonView();
        mAdapter.notifyDataSetChanged();
        showSetting();
    }

    /**
     * Fills the target, function and scene labels for the selected button, and updates each label
     * only when the index is inside the arrays it reads. The group name falls back to the default
     * name for the address when the group is unknown or unnamed.
     */
    private void showSetting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int selectId = remoteButtons.getSelectButtonId();
                // Logs only when all three arrays cover the index, because the message reads each
                // of them.
                if(isKeyRead(selectId)) {
                    BltcDebug.DbgLog(TAG, "showSetting,selectId="+selectId
                            +",groupAddr="+mGroupIds[selectId]
                            +",functionId="+mFunctions[selectId]
                            +",sceneId="+mSceneIds[selectId]);
                }
                if(0 <= selectId && selectId < mGroupIds.length) {
                    int groupAddr = mGroupIds[selectId];
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupAddr);
                    if(group != null && group.name != null) {
                        textTargetName.setText(group.name);
                    } else {
                        textTargetName.setText(BltcGroups.getInstance().getGroupDefaultName(groupAddr));
                    }
                }
                if(0 <= selectId && selectId < mFunctions.length) {
                    textFunction.setText(RemoteSettingTwoV2Activity.getRemoteKeyFunctionName(mFunctions[selectId]));
                }
                if(0 <= selectId && selectId < mSceneIds.length) {
                    String appSceneName = null;
                    if(0 <= selectId && selectId < mGroupIds.length) {
                        // A scene id of zero or below shows the not-available text instead of
                        // looking up an app scene.
                        if(mSceneIds[selectId] <= 0) {
                            appSceneName = getString(R.string.remote_scene_na);
                        } else {
                            BltcAppScene appScene = BltcSceneController.getAppScene(
                                    mGroupIds[selectId], mSceneIds[selectId]);
                            if (appScene != null) {
                                appSceneName = appScene.name;
                            }
                        }
                    }
                    // Reached with no name when the lookup finds no app scene or one with an empty
                    // name; the default name is then built from the app scene id computed for this
                    // group and scene.
                    if(appSceneName == null || appSceneName.isEmpty()) {
                        int appSceneId = BltcSceneController.getAppSceneId(
                                mGroupIds[selectId],
                                mSceneIds[selectId]);
                        appSceneName = BltcSceneController.getDefaultAppSceneName(appSceneId);
                    }
                    textScene.setText(appSceneName);
                }
            }
        });
    }

    private RemoteHalfButtons.OnRemoteButtonClickListener onRemoteButtonClickListener =
    new RemoteHalfButtons.OnRemoteButtonClickListener() {
        @Override
        public void onClick(int buttonId) {
            // Refresh text
            showSetting();
            // Moves the grid highlight to the group stored for the newly pressed button.
            updateAdapter(buttonId);
        }

        @Override
        public void onLongClick(int buttonId) {
            // startSelectAction ignores this id and uses the button currently selected in
            // remoteButtons.
            startSelectAction(buttonId);
        }
    };

    /**
     * Whether the key settings handed in cover this button id; they are empty until the remote's
     * keys have been read.
     */
    private boolean isKeyRead(int selectId) {
        return 0 <= selectId && selectId < mGroupIds.length
                && selectId < mFunctions.length && selectId < mSceneIds.length;
    }

    private void startSelectAction(int buttonId) {
        // Does nothing when the selected button has no entry in all three arrays.
        if(!isKeyRead(remoteButtons.getSelectButtonId())) {
            return;
        }
        Intent intent = new Intent(this, RemoteSelectActionActivity.class);
        intent.putExtra("remote key functions", mFunctions);
        intent.putExtra("remote key groups", mGroupIds);
        intent.putExtra("remote key scenes", mSceneIds);
        intent.putExtra("remote current button id", remoteButtons.getSelectButtonId());
        startActivityForResult(intent, REQUEST_CODE_REMOTE_KEY_SELECT_ACTION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_REMOTE_KEY_SELECT_ACTION:
                if (resultCode == RESULT_OK) {
                    // Only functions and scenes are taken from the result; mGroupIds keeps the
                    // choices made on this screen. The button id defaults to 1 if the extra is
                    // missing.
                    mFunctions = data.getIntArrayExtra("remote key functions");
                    mSceneIds = data.getIntArrayExtra("remote key scenes");
                    int currentButtonId = data.getIntExtra("remote current button id", 1);
                    remoteButtons.setSelectButtonId(currentButtonId);
                    BltcDebug.DbgLog(TAG, "onActivityResult, currentButtonId="+currentButtonId);
                    BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                    BltcDebug.DbgLog(TAG, "mFunctions="+ BltcUtil.intArrayToHexString(mFunctions));
                    BltcDebug.DbgLog(TAG, "mScenes="+BltcUtil.intArrayToHexString(mSceneIds));
                    showSetting();
                } else {
                    BltcDebug.DbgLog(TAG, "resultCode=" + resultCode);
                }
                break;
        }
    }

    private void updateAdapter(int selectId) {
        // An out-of-range id leaves the previous highlight in place, but the grid is still
        // redrawn.
        if(0 <= selectId && selectId < mGroupIds.length) {
            mAdapter.setSelectedGroup(mGroupIds[selectId]);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    private void setResult() {
        Intent intent = new Intent();
        intent.putExtra("remote key functions", mFunctions);
        intent.putExtra("remote key groups", mGroupIds);
        intent.putExtra("remote key scenes", mSceneIds);
        // The result is set before super.onBackPressed() so it is in place when the screen is
        // left.
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    private void setResultCanceled() {
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    private BltcIconListAdapter.OnItemClickListener onItemClickListener =
    new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Grid taps edit the arrays in place for the selected button, and the change only
            // leaves this screen through the confirm result.
            int selectId = remoteButtons.getSelectButtonId();
            if(!isKeyRead(selectId)) {
                return;
            }
            mGroupIds[selectId] = mAdapter.getSelectedGroupAddress();
            // Only the remainder of the old scene id modulo 8 is kept; a negative old value keeps
            // its sign under Java's %.
            int preSceneId = mSceneIds[selectId] % 8;
            // Example: group address 32770 with old scene id 13 gives 13 % 8 = 5, then (32770 -
            // 32768) * 8 + 5 = 21.
            mSceneIds[selectId] = (mGroupIds[selectId]-32768) * 8 + preSceneId;
            showSetting();
        }
    };

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener =
    new BltcTwoButtonBar.OnTwoButtonClickListener() {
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
