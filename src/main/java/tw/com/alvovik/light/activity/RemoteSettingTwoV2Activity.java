/*
 * Shows and edits what each key of one remote does: its target group, its function and its scene,
 * for the remote whose mesh address arrives in the launching intent. On create it fetches the
 * current settings into three parallel arrays, indexed by button id, behind a busy dialog.
 * showSetting then draws the values of the selected button. The right button hands all three
 * arrays to a target selector, and its result replaces them. The left button sends the arrays back
 * to the remote and opens a completion screen when that succeeds.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.MeshCommand.RemoteKeyGetSettingHelper;
import tw.com.alvovik.light.MeshCommand.RemoteKeyUpdateSettingHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;
import tw.com.alvovik.light.widget.RemoteHalfButtons;

public class RemoteSettingTwoV2Activity extends BaseActivity{

    private final String TAG = RemoteSettingTwoV2Activity.class.getSimpleName();

    /**
     * Request code for the target selector; onActivityResult only reads the returned arrays when
     * the result carries this code.
     */
    public static final int REQUEST_CODE_REMOTE_KEY_SETTING = 2010;
    /**
     * These extra keys are used both to send the arrays to the selector and to read the edited
     * arrays back from its result.
     */
    public static final String EXTRA_CURRENT_BUTTON_ID = "remote current button id";
    public static final String EXTRA_REMOTE_KEY_GROUPS = "remote key groups";
    public static final String EXTRA_REMOTE_KEY_FUNCTIONS = "remote key functions";
    public static final String EXTRA_REMOTE_KEY_SCENES = "remote key scenes";

    private ImageView imageBack;
    private TextView textTargetName;
    private TextView textFunction;
    private TextView textScene;
    private RemoteHalfButtons remoteButtons;
    private BltcTwoButtonBarWhite twoButtonBar;

    /**
     * Mesh address of the remote being edited, or 0 if the intent has no such extra; fetch
     * callbacks for any other address are ignored.
     */
    private int mRemoteAddr;

    /**
     * The group, function and scene arrays share one index, the remote button id. They start
     * empty, so showSetting draws nothing and saveSetting returns at once until a fetch or the
     * selector fills them.
     */
    private int[] mFunctions = new int[0];
    private int[] mGroupIds = new int[0];
    private int[] mSceneIds = new int[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_setting_two_v2);

        // 從上個 activity 得到遙控器的 mesh address。(在撈設定時用到)
        mRemoteAddr = getIntent().getIntExtra("BltcRemoteAddress", 0);

        imageBack = (ImageView)findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        textTargetName = (TextView)findViewById(R.id.textTargetName);
        textFunction = (TextView)findViewById(R.id.textFunction);
        textScene = (TextView)findViewById(R.id.textScene);

        remoteButtons = (RemoteHalfButtons)findViewById(R.id.remoteButtons);
        remoteButtons.setOnRemoteButtonClickListener(onRemoteButtonClickListener);

        twoButtonBar = (BltcTwoButtonBarWhite)findViewById(R.id.twoButtonBarRemote);
        twoButtonBar.setLeftButtonName(getString(R.string.button_save));
        twoButtonBar.setRightButtonName(getString(R.string.button_set));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        // Reading starts as soon as the views exist, so the first showSetting already has a
        // selected button to index with.
        getRemoteKeySetting();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    private void getRemoteKeySetting() {

        BltcDebug.DbgLog(TAG, "getRemoteKeySetting");

        // The busy dialog stays up until either callback dismisses it, so each path must end with
        // dismiss.
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        new RemoteKeyGetSettingHelper(mRemoteAddr, new RemoteKeyGetSettingHelper.Callback() {

            @Override
            public void onSuccess(int mMeshAddr, int[] functions, int[] groups, int[] scenes) {
                // Replies for a different mesh address are dropped without touching the arrays or
                // the dialog.
                if(mMeshAddr != mRemoteAddr) return;
                // All three arrays are replaced together, so they keep one shared index before
                // showSetting reads them.
                RemoteSettingTwoV2Activity.this.mFunctions = functions;
                RemoteSettingTwoV2Activity.this.mGroupIds = groups;
                RemoteSettingTwoV2Activity.this.mSceneIds = scenes;
                showSetting();
                busyDialog.dismiss();

                BltcDebug.DbgLog(TAG, "getRemoteKeySetting success, meshAddress=" + mMeshAddr);
                BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
                BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));

            }

            @Override
            public void onFail(int meshAddr) {
                // A failure for another address is ignored; for this remote the wake-up warning is
                // shown and the busy dialog closed.
                if(meshAddr != mRemoteAddr) return;
                showSetTargetFailWarning();
                busyDialog.dismiss();

                BltcDebug.DbgLog(TAG, "getRemoteKeySetting fail, meshAddress=" + meshAddr);

            }
        }).start();
    }

    private void showSetTargetFailWarning() {
        // Posted to the UI thread so the dialog is built there whichever thread the helper calls
        // back on.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No dialog is shown while isShowing is false.
                if (isShowing == false) return;
                BltcLight remote = BltcLights.getInstance().getByMeshAddress(mRemoteAddr);
                BltcDialogMessage dialog = new BltcDialogMessage(RemoteSettingTwoV2Activity.this);
                dialog.setTitle(getString(R.string.warnning_title));
                dialog.setMessage(String.format(getString(R.string.check_wake_up), remote.name));
                dialog.setButtonName(getString(R.string.button_i_know));
                dialog.show();
            }
        });
    }

    /**
     * Posted to the UI thread because it is called from helper callbacks as well as from clicks
     * and activity results.
     */
    private void showSetting() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                BltcDebug.DbgLog(TAG, "showSetting, mGroudIds=" + BltcUtil.intArrayToHexString(mGroupIds));

                // The selected button id indexes all three arrays. Each field below is only set
                // when that id is inside its array, so an empty array leaves its text unchanged.
                int selectId = remoteButtons.getSelectButtonId();

                // Only log the per-key values when every array holds the selected key
                if(selectId >= 0
                        && selectId < mGroupIds.length
                        && selectId < mFunctions.length
                        && selectId < mSceneIds.length) {
                    BltcDebug.DbgLog(TAG, "showSetting,"
                            + "selectId=" + selectId
                            + ",groupAddr=" + mGroupIds[selectId]
                            + ",functionId=" + mFunctions[selectId]
                            + ",sceneId=" + mSceneIds[selectId]
                    );
                }

                // The target label is the stored group name, or the group's default name when no
                // group exists at that address or its name is null.
                if(selectId >= 0 && selectId < mGroupIds.length) {
                    int groupIdAddress = mGroupIds[selectId];
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(groupIdAddress);
                    if(group != null && group.name != null) {
                        textTargetName.setText(group.name);
                    } else {
                        textTargetName.setText(BltcGroups.getInstance().getGroupDefaultName(groupIdAddress));
                    }
                }


                if(selectId >= 0 && selectId < mFunctions.length) {
                    // The stored function code becomes a label through getRemoteKeyFunctionName;
                    // codes outside 0..4 give an empty string.
                    textFunction.setText(getRemoteKeyFunctionName(mFunctions[selectId]));
                }

                if(selectId >= 0 && selectId < mSceneIds.length) {
                    String sceneName = null;

                    // A scene id above zero is looked up as an app scene of that key's group. For
                    // example, group 0x8001 with scene 2 shows that scene's name if the lookup
                    // finds one.
                    if( selectId>=0
                            && selectId<mGroupIds.length
                            && mSceneIds[selectId]>0
                    ) {
                        BltcAppScene scene = BltcSceneController.getAppScene(
                                mGroupIds[selectId],
                                mSceneIds[selectId]);
                        if(scene != null) sceneName = scene.name;
                    }

                    // A scene id of zero or below means no scene, shown as the not-available
                    // string.
                    if( selectId>=0
                            && selectId<mGroupIds.length
                            &&  mSceneIds[selectId]<=0
                    ) sceneName = getString(R.string.remote_scene_na);

                    // If the lookup gave no name, or an empty one, the default name of the app
                    // scene id built from the group and scene is used.
                    if(sceneName == null || sceneName.isEmpty()) {
                        sceneName = BltcSceneController.getDefaultAppSceneName(
                                BltcSceneController.getAppSceneId(
                                        mGroupIds[selectId],
                                        mSceneIds[selectId]
                                ));
                    }

                    textScene.setText(sceneName);
                }
            }
        });
    }

    /**
     * Maps a stored key function code to its label. Codes 1 and 3 both give the on label, and
     * codes 2 and 4 both give the on/off label. For example, mode 3 returns the same text as mode
     * 1, and mode 5 returns an empty string.
     */
    public static String getRemoteKeyFunctionName(int mode) {
        String[] functions = new String[]{
                BltcUtil.getStringResource(R.string.remote_key_funcetion_name_off),
                BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on),
                BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on_off),
                BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on),
                BltcUtil.getStringResource(R.string.remote_key_funcetion_name_on_off),

        };

        if(mode < 0 || mode >= functions.length) return "";

        return functions[mode];
    }

    private void saveSetting() {
        // Nothing is sent while no group ids are loaded, for example when the first fetch failed.
        if (mGroupIds.length == 0)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final BltcBusyDialog busyDialog = new BltcBusyDialog(RemoteSettingTwoV2Activity.this);
                busyDialog.show();
                // The whole arrays are sent, not just the selected key, so every key of the remote
                // is written in one update.
                new RemoteKeyUpdateSettingHelper(mRemoteAddr, mGroupIds, mFunctions, mSceneIds, new RemoteKeyUpdateSettingHelper.Callback() {
                    @Override
                    public void onSuccess(int mMeshAddr) {
                        // On success the completion screen opens; on failure the same wake-up
                        // warning as a failed read is shown, and the dialog is closed either way.
                        startRemoteSettingComplete();
                        busyDialog.dismiss();
                    }

                    @Override
                    public void onFail(int meshAddr) {
                        showSetTargetFailWarning();
                        busyDialog.dismiss();
                    }
                }).start();
            }
        });
    }

    private void startRemoteSettingComplete() {
        Intent intent = new Intent(this, RemoteSettingCompleteActivity.class);
        startActivity(intent);
    }

    private void startSelectTarget() {
        // The selector gets the current arrays plus the selected button id, so it knows which key
        // to edit and can return all three arrays.
        Intent intent = new Intent(RemoteSettingTwoV2Activity.this, RemoteSelectTargetV2Activity.class);
        intent.putExtra(EXTRA_REMOTE_KEY_FUNCTIONS, mFunctions);
        intent.putExtra(EXTRA_REMOTE_KEY_GROUPS, mGroupIds);
        intent.putExtra(EXTRA_REMOTE_KEY_SCENES, mSceneIds);
        intent.putExtra(EXTRA_CURRENT_BUTTON_ID, remoteButtons.getSelectButtonId());

        startActivityForResult(intent, REQUEST_CODE_REMOTE_KEY_SETTING);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_REMOTE_KEY_SETTING) {
            if(resultCode == RESULT_OK) {
                // The returned arrays replace the local ones as a set before the screen is redrawn
                // for the selected key.
                mFunctions = data.getIntArrayExtra(EXTRA_REMOTE_KEY_FUNCTIONS);
                mGroupIds = data.getIntArrayExtra(EXTRA_REMOTE_KEY_GROUPS);
                mSceneIds = data.getIntArrayExtra(EXTRA_REMOTE_KEY_SCENES);
                BltcDebug.DbgLog(TAG, "onActivityResult");
                BltcDebug.DbgLog(TAG, "mGroupIds=" + BltcUtil.intArrayToHexString(mGroupIds));
                BltcDebug.DbgLog(TAG, "mFunctions=" + BltcUtil.intArrayToHexString(mFunctions));
                BltcDebug.DbgLog(TAG, "mScenes=" + BltcUtil.intArrayToHexString(mSceneIds));
                showSetting();
            } else {
                BltcDebug.DbgLog(TAG, "resultCode=" + resultCode);
            }
        }
    }

    /**
     * Selecting a remote button only redraws the fields for that key; long clicks do nothing.
     */
    private RemoteHalfButtons.OnRemoteButtonClickListener onRemoteButtonClickListener = new RemoteHalfButtons.OnRemoteButtonClickListener() {

        @Override
        public void onClick(int id) {
            showSetting();
        }

        @Override
        public void onLongClick(int id) {}
    };

    /**
     * Left is the save button and right is the set button, matching the names given to the bar in
     * onCreate.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            saveSetting();
        }

        @Override
        public void clickRight() {
            startSelectTarget();
        }
    };
}
