/*
 * Drives one settings screen for a single mesh light, a group (mesh address 0x8000 or above) or
 * every light (0xffff), and manages up to five named scenes per light. onCreate builds a BltcLight
 * for the intent's mesh address. It mounts either the color-picker or the two-color fragment by
 * light type, and for a single online light opened from the grid list it queues a status query and
 * a scene-map fetch on MeshCmdQueue. Tapping a scene sends scene_Load, then a delayed status query
 * that refreshes the fragment. A long tap enters an edit mode, tracked only by the two-button
 * bar's visibility, whose buttons are wired to one of several listener fields. onPause copies
 * fragment values back into the light and, for groups or ALL, into the member lights held in
 * memory.
 */
package tw.com.alvovik.light.activity;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetSceneMapRunnable;
import tw.com.alvovik.light.MeshCommand.GetScenesHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.MeshCommand.QueryStatusRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.fragments.BltcColorPickerFragment;
import tw.com.alvovik.light.fragments.BltcTwoColorFragment;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcSceneFunctionBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

/**
 * Handles the back, edit, timer and bluetooth icons directly; scene bar, two-button bar, dialogs
 * and fragments report through the anonymous listener fields below.
 */
public class BltcLightSettingActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();

    /**
     * Shared light list; name checks, saves and the group or ALL propagation in onPause all go
     * through this singleton.
     */
    private BltcLights lights = BltcLights.getInstance();
    BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();

    /**
     * Read once from the intent; 0 when the extra is missing, which falls into the single-light
     * branch of onCreate.
     */
    protected int meshAddress;
    /**
     * For a single light this is the object held in BltcLights, so writes here change the shared
     * list. For a group or ALL it is a new object built in onCreate and kept out of the list.
     */
    protected BltcLight light;
    /**
     * Device status and the scene map are fetched in onCreate only when this equals
     * BltcGridLightListActivity's simple name.
     */
    private String callerName;

    private ImageView imageBack;
    private ImageView imageBluetooth;

    private ImageView imageEditLight;
    private ImageView imageTimer;
    protected FragmentManager fragmentManager;
    /**
     * onCreate creates exactly one of these two fragments and leaves the other null; later methods
     * pick their branch by light type or by a null check.
     */
    protected BltcColorPickerFragment colorPickerFragment;
    protected BltcTwoColorFragment twoColorFragment;
    private TextView textName;

    /**
     * Intent extra keys; callers must put the mesh address and caller name under these exact
     * strings.
     */
    public final static String EXTRA_MESH_ADDRESS = "meshAddress";
    public final static String EXTRA_CALLER_NAME = "caller name";

    /**
     * Its visibility is the only record of scene edit mode: VISIBLE means editing (see
     * isEditingScene).
     */
    private BltcTwoButtonBar twoButtonBar;
    private BltcSceneFunctionBar sceneFunctionBar;

    private BltcBusyDialog dialogBusy;
    private BltcDialogInputText dialogEditName;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;

    /**
     * Any manual change reported by the fragment clears the scene bar selection, because the light
     * no longer matches a stored scene. deSelectScene drops these reports while editing or just
     * after a scene is applied.
     */
    private BltcColorPickerFragment.LightSettingActionListener lightSettingActionListener = new BltcColorPickerFragment.LightSettingActionListener() {

        @Override
        public void modeChanged(byte mode) {

            deSelectScene();

        }

        @Override
        public void colorChanged(int color) {

            deSelectScene();

        }

        @Override
        public void brightnessChanged(int brightness) {

            deSelectScene();

        }

        @Override
        public void ctChanged(int colorTemperature) {

            deSelectScene();

        }
    };


    /**
     * True for 200 ms after applyScene, so fragment change reports in that window do not clear the
     * scene the user just picked.
     */
    private boolean isApplyingScene = false;
    private void setIsApplyingScene() {
        isApplyingScene = true;

        // The reset runs on delayHandler, so onDestroy's removeCallbacksAndMessages also cancels
        // it.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                isApplyingScene = false;
            }
        }, 200);
    }

    /**
     * The fragment may call this off the UI thread, so the selection change is posted to the UI
     * thread. An empty name means no scene is selected.
     */
    public void deSelectScene() {
        if (isEditingScene() || isApplyingScene) {
            return; //ignore
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sceneFunctionBar.setSelectedName("");
            }
        });
    }

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * every runnable posted here runs on the UI thread.
     */
    private Handler delayHandler = new Handler();
    /**
     * Latest connection-polling runnable, kept so the next handleAutoConnect can cancel it.
     */
    private Runnable pendingCheckConnection;
    /**
     * Active in add mode. The left button saves the new scene. The right button is relabelled
     * Cancel by showAddSceneUI and runs doRemoveScene, which also leaves edit mode.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            // For an offline light the user must confirm first. The negative button does nothing,
            // so edit mode stays open.
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {

                        clickConfirmForAddScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {

                    }
                });
            } else {
                clickConfirmForAddScene();
            }
        }

        @Override
        public void clickRight() {
            doRemoveScene();
        }
    };

    /**
     * Active after a long tap on a scene. The left button saves the edited values under the
     * scene's id, and the right button removes the scene; both ask for confirmation when the light
     * is offline.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {

                        modifyScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {

                    }
                });
            } else {
                modifyScene();
            }
        }

        @Override
        public void clickRight() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        doRemoveScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {

                    }
                });
            } else {
                doRemoveScene();
            }
        }
    };

    /**
     * Same save path as the edit listener, but the right button only leaves edit mode and removes
     * nothing.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            if (light.status == ConnectionStatus.OFFLINE) {
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {

                        modifyScene();
                    }

                    @Override
                    public void onNegativeButtonClick(View v) {

                    }
                });
            } else {
                modifyScene();
            }
        }

        @Override
        public void clickRight() {
            hideEditSceneUI();
        }
    };

    /**
     * Receives the status query queued by applyScene. On success it shows the device's real
     * values; on failure it falls back to the stored values of currentScene. Both paths close the
     * busy dialog that applyScene opened.
     */
    private QueryStatusRunnable.QueryStatusCallback applySceneStatusCallback = new QueryStatusRunnable.QueryStatusCallback() {

        @Override
        public void getStatusSuccess(int meshAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness) {

            BltcDebug.DbgLog(TAG, "applySceneStatusCallback success, color=0x" + Integer.toHexString(color)
                    + ",CT=" + colorTemperature + ",lum=" + brightness + ",mMode=" + mode + ",cycleTime=" + cycleTime);
            //set it back to device
            if (light.meshAddress == meshAddress) {
                light.color = color;
                light.colorTemperature = colorTemperature;
                light.cycleTime = cycleTime;
                light.mode = mode;
                light.brightness = brightness;
            }

            updateUi(color, colorTemperature, cycleTime, mode, brightness);
            dialogBusy.dismiss();
        }

        @Override
        public void getStatusFail(int meshAddress) {
            BltcDebug.DbgLog(TAG, "applySceneStatusCallback fail");

            // applyScene assigns currentScene before it queues the query that leads here.
            if (currentScene == null) {
                return;
            }

            BltcDebug.DbgLog(TAG, String.format("applySceneStatusCallback, apply scene setting, color=0x%06X,CT=%d,brightness=%d,cycleTime=%d,mMode=%d",
                    currentScene.color, currentScene.colorTemperature, currentScene.brightness, currentScene.cycleTime, currentScene.mode));

            // With no reply, the code assumes scene_Load took effect and copies the scene's values
            // into the light, so the UI and the next onPause agree with the scene.
            light.color = currentScene.color;
            light.colorTemperature =currentScene.colorTemperature;
            light.cycleTime = currentScene.cycleTime;
            light.mode = currentScene.mode;
            light.brightness = currentScene.brightness;

            updateUi(currentScene.color, currentScene.colorTemperature, currentScene.cycleTime, currentScene.mode, currentScene.brightness);
            dialogBusy.dismiss();
        }
    };

    /**
     * "bltc_scenebar_add_scene" is the name the bar reports for its add button. Both taps are
     * ignored while a scene is being edited.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {

        @Override
        public void onSceneClick(String sceneName) {
            if (isEditingScene()) {
                return;
            }
            if (sceneName.equals("bltc_scenebar_add_scene")) {
                prepareAddScene();
            } else {
                // Sends the scene to the device first, then marks it selected. setIsApplyingScene
                // inside applyScene keeps the selection from being cleared at once by the
                // fragment's change reports.
                applyScene(sceneName);
                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
            }
        }

        @Override
        public void onSceneLongClick(String sceneName) {
            if (isEditingScene()) {
                return;
            }

            if (!sceneName.equals("bltc_scenebar_add_scene")) {
                // Asks the device for its stored copy of the scene; the reply arrives later
                // through SyncScene and may overwrite the fragment's values.
                syncScene(sceneName);
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
                // The original name is recorded before showEditSceneUI sets the title, so a later
                // rename or removal can still find the scene by its old name.
                editingSceneName = sceneName;
                applyScene(sceneName);
                showEditSceneUI(sceneName);
                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
            }
        }
    };

    /**
     * Shared by showConfirmDialog: neither button takes any action here.
     */
    private BltcDialogConfirm.OnButtonClickListener onConfirmDialogClickListener = new BltcDialogConfirm.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {

        }

        @Override
        public void onNegativeButtonClick(View v) {

        }
    };

    /**
     * The message dialog's only button takes no action here.
     */
    private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {

        }
    };

    /**
     * checkSceneName returns one of four fixed strings, matched literally here. Only "scene name
     * is ok" enters add mode, with the title set to the new name, which clickConfirmForAddScene
     * later reads back. Any other returned string falls through with no message.
     */
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            String sceneName = dialogEditName.getInputText().toString();
            String checkResult = BltcSceneController.checkSceneName(light.meshAddress, sceneName);

            if (checkResult.equals("scene name is ok")) {
                showAddSceneUI(sceneName);
            } else if (checkResult.equals("scene name empty")) {
                showMessageDialog(getString(R.string.scene_name_empty_title),
                        getString(R.string.scene_name_empty_message));
            } else if (checkResult.equals("scene name duplicate")) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title),
                        getString(R.string.scene_name_duplicate_message));
            } else if (checkResult.equals("space at start")) {
                showMessageDialog(getString(R.string.scene_name_illegal_title),
                        getString(R.string.scene_name_illegal_message));
            }
            // Uses the button's window token to hide the keyboard, so this runs before the dialog
            // is dismissed.
            hideVirtualKeyboard(v);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogEditName.dismiss();
        }
    };

    /**
     * Renames the scene being edited. newSceneName is cleared first, so a rejected name leaves no
     * pending rename. An accepted name is only shown in the title until the left button calls
     * modifyLightScene.
     */
    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            newSceneName = null;
            String sceneName = dialogEditName.getInputText().toString();
            String checkResult = BltcSceneController.checkSceneName(light.meshAddress, sceneName);

            if (checkResult.equals("scene name is ok")) {
                newSceneName = sceneName;
                showEditSceneUI(sceneName);
            } else if (checkResult.equals("scene name empty")) {
                showMessageDialog(getString(R.string.scene_name_empty_title),
                        getString(R.string.scene_name_empty_message));
            } else if (checkResult.equals("scene name duplicate")) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title),
                        getString(R.string.scene_name_duplicate_message));
            } else if (checkResult.equals("space at start")) {
                showMessageDialog(getString(R.string.scene_name_illegal_title),
                        getString(R.string.scene_name_illegal_message));
            }
            hideVirtualKeyboard(v);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogEditName.dismiss();
        }
    };

    /**
     * Validates a new light name in order: empty, leading space, then already used by another
     * light in BltcLights. Only a name that passes all three is written to the light, shown and
     * saved.
     */
    private BltcDialogInputText.OnButtonClickListener onEditLightNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            String name = dialogEditName.getInputText().toString();
            if (name == null || name.length() == 0) {
                showMessageDialog(getString(R.string.light_name_empty_title),
                        getString(R.string.light_name_empty_message));
            } else if (name.charAt(0) == ' ') {
                showMessageDialog(getString(R.string.light_name_illegal_title),
                        getString(R.string.light_name_illegal_message));
            } else if (lights.isNameExist(name)) {
                showMessageDialog(getString(R.string.light_name_duplicate_title),
                        getString(R.string.light_name_duplicate_message));
            } else {
                light.name = name;
                textName.setText(light.name);
                lights.save();
            }
            hideVirtualKeyboard(v);
            dialogEditName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View v) {
            dialogEditName.dismiss();
        }
    };

    /**
     * Name of the scene being edited as it was before any rename; null in add mode, which
     * prepareAddScene sets.
     */
    protected String editingSceneName;
    /**
     * Pending rename accepted by the name dialog; hideEditSceneUI discards it.
     */
    protected String newSceneName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_light_setting);

        meshAddress = getIntent().getIntExtra(EXTRA_MESH_ADDRESS, 0);
        callerName = getIntent().getStringExtra(EXTRA_CALLER_NAME);
        // 0xffff gets a synthetic "ALL" light with fixed starting values. It is typed RGBWW so the
        // color picker is used, and it is never looked up in the light list.
        if (meshAddress == 0xffff) {
            light = new BltcLight();
            light.type = BltcLight.LightType.RGBWW;
            light.name = "ALL";
            light.brightness = 50;
            light.colorTemperature = 50;
            light.color = 0xff808000;
            light.meshAddress = meshAddress;
        } else if (meshAddress >= 0x8000) {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
            light = new BltcLight();
            light.type = BltcLight.LightType.RGBWW;
            light.name = group.name;
            light.brightness = group.brightness;
            light.colorTemperature = group.colorTemperature;
            light.color = group.color;
            light.mode = group.mode;
            light.cycleTime = group.cycleTime;
            light.meshAddress = meshAddress;
        } else {
            light = lights.getByMeshAddress(meshAddress);
            // A missing light still gets a blank object so the screen can open; it keeps that
            // object's default type and name.
            if (light == null) {
                Log.d(TAG, "Abnormal, get null lights");
                light = new BltcLight();
                light.meshAddress = meshAddress;
            }

            // Live status and the scene map are fetched only for an online light opened from the
            // grid list; other callers see the stored values.
            if (callerName != null
                    && light.status != ConnectionStatus.OFFLINE
                    && callerName.equals(BltcGridLightListActivity.class.getSimpleName())) {
                queryLightStatus();
                getSceneMap();
            }
        }

        textName = (TextView) findViewById(R.id.text_group_name);
        textName.setText(light.name);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        imageEditLight = (ImageView) findViewById(R.id.image_edit_light);
        imageEditLight.setOnClickListener(this);

        fragmentManager = getFragmentManager();

        // RGBWW, RGBW and RGB lights get the color picker; every other type gets the two-color
        // fragment.
        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW || light.type == BltcLight.LightType.RGB) {
            colorPickerFragment = new BltcColorPickerFragment();
        } else {
            twoColorFragment = new BltcTwoColorFragment();
        }

        // Must run after imageEditLight is found, because the start methods change its visibility.
        // initSceneUI follows because it reads light.appScenes and needs the views found above.
        setFragment();

        initSceneUI();

        imageTimer = (ImageView) findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);

        imageBluetooth = (ImageView) findViewById(R.id.image_bluetooth);
        imageBluetooth.setOnClickListener(this);

        dialogBusy = new BltcBusyDialog(this);
    }

    /**
     * Copies the light's current values into the chosen fragment before the transaction mounts it.
     */
    protected void setFragment() {
        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW|| light.type == BltcLight.LightType.RGB) {
            colorPickerFragment.meshAddress = meshAddress;
            colorPickerFragment.color = light.color;
            colorPickerFragment.brightness = light.brightness;
            colorPickerFragment.temperature = light.colorTemperature;
            colorPickerFragment.setRgbCycleTime(light.cycleTime);
            startLightColorPicker();
        } else {
            twoColorFragment.meshAddress = meshAddress;
            twoColorFragment.brightness = light.brightness;
            twoColorFragment.temperature = light.colorTemperature;
            startLightTwoColorSetting();
        }
    }

    /**
     * The group and ALL branches read colorPickerFragment unconditionally; onCreate always types
     * those lights RGBWW, so the picker exists on these paths.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (meshAddress == 0xffff) {
            light.color = colorPickerFragment.color;
            light.brightness = colorPickerFragment.brightness;
            light.colorTemperature = colorPickerFragment.temperature;
            light.mode = colorPickerFragment.getSceneMode();
            light.cycleTime = colorPickerFragment.getRgbCycleTime();
            // Writes the chosen settings into every light in memory only; no mesh command is sent
            // and nothing is saved here.
            updateSettingToAllLight();
        } else if (meshAddress >= 0x8000) {
            light.color = colorPickerFragment.color;
            light.brightness = colorPickerFragment.brightness;
            light.colorTemperature = colorPickerFragment.temperature;
            light.mode = colorPickerFragment.getSceneMode();
            light.cycleTime = colorPickerFragment.getRgbCycleTime();
            updateSettingTogGroupMembers();
        }

        // The same fragment values are copied into the light again for every screen kind.
        // Two-color lights are forced to mode 1 with the default cycle time from resources.
        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW || light.type == BltcLight.LightType.RGB) {
            light.color = colorPickerFragment.color;
            light.brightness = colorPickerFragment.brightness;
            light.colorTemperature = colorPickerFragment.temperature;
            light.mode = colorPickerFragment.getSceneMode();
        } else {
            light.brightness = twoColorFragment.brightness;
            light.colorTemperature = twoColorFragment.temperature;
            light.mode = 1;
            light.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }
    }

    /**
     * Every light gets the brightness and color temperature, but only RGBWW lights also get the
     * color and mode; cycle time is not copied.
     */
    private void updateSettingToAllLight() {
        for (int i = 0; i < BltcLights.getInstance().size(); i++) {
            BltcLight tmp = BltcLights.getInstance().get(i);
            tmp.brightness = light.brightness;
            tmp.colorTemperature = light.colorTemperature;
            if (tmp.type == BltcLight.LightType.RGBWW) {
                tmp.color = light.color;
                tmp.mode = light.mode;
            }
        }
    }

    /**
     * Members are looked up by address and skipped when missing. Color-capable members also get
     * color, mode and cycle time, while others get only brightness and color temperature.
     */
    private void updateSettingTogGroupMembers() {

        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(meshAddress);
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberMeshAddr = group.getMemberAddr(i);
            BltcLight member = BltcLights.getInstance().getByMeshAddress(memberMeshAddr);
            if (member != null) {
                member.brightness = light.brightness;
                member.colorTemperature = light.colorTemperature;
                if (member.type == BltcLight.LightType.RGBWW || member.type == BltcLight.LightType.RGBW|| member.type == BltcLight.LightType.RGB) {
                    member.color = light.color;
                    member.mode = light.mode;
                    member.cycleTime = light.cycleTime;
                }
            }
        }
    }

    @Override
    protected void onResume() {
        BltcDebug.DbgLog(TAG, "onResume()");

        super.onResume();

        // The title is refreshed from light.name each time the screen returns, so a rename made
        // elsewhere on the same shared object shows here.
        if (light != null) {
            textName.setText(light.name);
        }

        // Reconnects only when the mesh service reports no login.
        if (!TelinkLightService.Instance().isLogin()) {
            BltcDebug.DbgLog(TAG, "not login, launch autoConnect");
            handleAutoConnect();
        }
    }

    /**
     * Connection is polled every 200 ms. The busy dialog closes when login succeeds or after 8 s
     * at most, but polling goes on after the timeout until login. It runs on delayHandler, so
     * onDestroy's cleanup stops it, and a new call replaces any earlier polling loop.
     */
    private void handleAutoConnect() {
        BltcGridLightListActivity.autoConnect();

        //show busy dialog while connect
        final BltcBusyDialog dialogBusy = new BltcBusyDialog(this);
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();

        final Handler handler = delayHandler;
        final Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
            }
        };
        handler.postDelayed(runnableBusyTimeOut, 8 * 1000);

        final Runnable runCheckConnection = new Runnable() {
            @Override
            public void run() {
                if (TelinkLightService.Instance().isLogin()) {
                    dialogBusy.dismiss();
                    handler.removeCallbacks(runnableBusyTimeOut);
                } else {
                    handler.postDelayed(this, 200);
                }
            }
        };
        delayHandler.removeCallbacks(pendingCheckConnection);
        pendingCheckConnection = runCheckConnection;
        handler.postDelayed(runCheckConnection, 200);
    }

    @Override
    public void onClick(View v) {
        // The edit icon has two roles: in scene edit mode it renames the scene, otherwise it opens
        // the light edit screen.
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_edit_light:
                if (isEditingScene()) {
                    showEditSceneNameDialog();
                } else {
                    startLightEditActivity();
                }
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;

            case R.id.image_bluetooth:
                setDirectConnect();
                break;
            default:
                break;
        }
    }

    private void startLightEditActivity() {
        final Intent intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra(EXTRA_MESH_ADDRESS, meshAddress);
        this.startActivity(intent);
    }

    /**
     * Both start methods replace whatever is in R.id.layout_fragment and attach the shared change
     * listener.
     */
    protected void startLightColorPicker() {
        fragmentManager.beginTransaction().replace(R.id.layout_fragment, colorPickerFragment).commit();
        imageEditLight.setVisibility(View.VISIBLE);
        colorPickerFragment.setLightSettingActionListener(lightSettingActionListener);
    }

    protected void startLightTwoColorSetting() {
        fragmentManager.beginTransaction().replace(R.id.layout_fragment, twoColorFragment).commit();
        imageEditLight.setVisibility(View.VISIBLE);
        twoColorFragment.setLightSettingActionListener(lightSettingActionListener);
    }

    private void startTimerListActivity() {
        final Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra(EXTRA_MESH_ADDRESS, meshAddress);
        this.startActivity(intent);
    }

    /**
     * Starts outside edit mode, with the bar hidden and the add-scene listener in place. The three
     * dialogs created here are reused for every prompt on this screen.
     */
    private void initSceneUI() {
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.light_setting_two_button_bar);
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.light_setting_scene_bar);
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
        updateSceneFunctionBar();

        dialogEditName = new BltcDialogInputText(this);
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
    }

    /**
     * Builds the list from light.appScenes in order on the UI thread, so callers on any thread may
     * use it.
     */
    protected void updateSceneFunctionBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> sceneNames = new ArrayList<String>();
                for (BltcAppScene appScene : light.appScenes) {
                    sceneNames.add(appScene.name);
                }
                sceneFunctionBar.setSceneNames(sceneNames);
            }
        });
    }

    /**
     * isShowing comes from BaseActivity. When it is false no dialog appears, so the listener never
     * runs and the requested scene action is dropped. Each call builds a new dialog.
     */
    private void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        if (!isShowing) {
            return;
        }
        final BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.target_offline_title));
        dialog.setMessage(String.format(getString(R.string.target_offline_message), light.name));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    private void clickConfirmForAddScene() {
        // In add mode the title holds the name accepted by the add-scene dialog, so it is read
        // back here as the scene name.
        String sceneName = textName.getText().toString();
        addLightScene(sceneName);
        sceneFunctionBar.setSelectedName(sceneName);
        updateSceneFunctionBar();
        hideEditSceneUI();
    }

    private void modifyScene() {
        modifyLightScene();
        hideEditSceneUI();
        updateSceneFunctionBar();
    }

    /**
     * Clears the selection with null, while deSelectScene uses an empty string; getSelectedScene
     * returns null for a null name.
     */
    private void doRemoveScene() {
        removeScene();
        hideEditSceneUI();
        sceneFunctionBar.setSelectedName(null);
        updateSceneFunctionBar();
    }

    private void removeScene() {
        // Edit mode: the scene's name before any pending rename. Add mode (editingSceneName null):
        // the title, which names no scene yet.
        String sceneName = editingSceneName != null ? editingSceneName : textName.getText().toString();

        // The name resolves to an app scene, the app scene to a scene id, and the id to the stored
        // scene. The method stops quietly if either lookup fails.
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, sceneName);
        if (appScene == null) {
            return;
        }
        int sceneID = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneID);
        if (scene == null) {
            return;
        }

        // The device command needs scene.id, so it is sent before the controller and database
        // entries are dropped.
        BltcMeshCommand.getInstance().scene_Remove(light.meshAddress, scene.id);
        BltcSceneController.removeAppSceneAndScene(light.meshAddress, appScene);
        DatabaseController.getInstance().removeAppSceneAndScene(light.meshAddress, appScene);

        BltcDebug.DbgLog(TAG, "removeScene, mDevice " + light.name + ", appScene.size()=" + light.appScenes.size() + ",scenes.size=" + light.scenes.size());
    }

    /**
     * Updates the active fragment and the light, then sends the value to meshAddress, which for a
     * group or ALL is that group or broadcast address.
     */
    private void setColorTemperature(int progress) {
        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW|| light.type == BltcLight.LightType.RGB) {
            colorPickerFragment.temperature = progress;
            light.colorTemperature = progress;
        } else {
            twoColorFragment.temperature = progress;
            light.colorTemperature = progress;
        }
        BltcMeshCommand.getInstance().setColorTemperature(meshAddress, progress);
    }

    /**
     * Only color-capable lights react; for other types nothing is stored and no command is sent.
     */
    private void setColor(int color) {
        if (light.type == BltcLight.LightType.RGBWW || light.type == BltcLight.LightType.RGBW|| light.type == BltcLight.LightType.RGB) {
            colorPickerFragment.color = color;
            light.color = color;
            BltcMeshCommand.getInstance().setColor(meshAddress, color);
        }
    }

    /**
     * Last scene sent by applyScene; applySceneStatusCallback uses it when the status query fails.
     */
    private BltcScene currentScene;
    private void applyScene(String sceneName) {
        // Maps the scene name to its app scene, then to the mesh scene id that applyScene(int)
        // loads.
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, sceneName);
        int sceneID = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        applyScene(sceneID);
    }
    private void applyScene(int sceneID) {
        // -1010 marks an unresolved scene id
        if (sceneID == -1010) {
            return;
        }
        BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneID);
        if (scene == null) {
            return;
        }
        Log.d(TAG, "applyScene," + scene.toString());
        // Order matters: the load command goes out first, the flag then blocks deselection, the
        // busy dialog opens, and currentScene is recorded before the query that may read it is
        // queued.
        BltcMeshCommand.getInstance().scene_Load(meshAddress, sceneID);
        setIsApplyingScene();
        dialogBusy.show();
        currentScene = scene;

        // The status query is queued 100 ms later through MeshCmdQueue, and its result goes to
        // applySceneStatusCallback, which closes the busy dialog.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                QueryStatusRunnable runnable = new QueryStatusRunnable(light.meshAddress, applySceneStatusCallback);
                MeshCmdQueue.getInstance().Offer(runnable);
            }
        }, 100);
    }

    /**
     * A null editingSceneName marks add mode. With fewer than five scenes, the name dialog opens
     * prefilled with the default name for the next free app scene id; with five, a "full" message
     * prefixed by the light's name appears instead.
     */
    private void prepareAddScene() {
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
        editingSceneName = null;
        if (light.appScenes.size() < 5) {
            showAddSceneNameDialog(BltcSceneController.getDefaultAppSceneName(BltcSceneController.getFreeAppSceneId(light.meshAddress)));
        } else {
            showMessageDialog(getString(R.string.scene_full_title),
                    light.name + getString(R.string.scene_full_message));
        }
    }

    /**
     * Reuses the shared confirm dialog with the no-op listener, replacing any earlier title and
     * message.
     */
    private void showConfirmDialog(String title, String message) {
        if (!isShowing) {
            return;
        }
        dialogConfirm.setTitle(title);
        dialogConfirm.setMessage(message);
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(onConfirmDialogClickListener);
        dialogConfirm.show();
    }

    /**
     * A single shared message dialog, so a second message replaces the first one's title and text.
     */
    private void showMessageDialog(String title, String message) {
        if (!isShowing) {
            return;
        }
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        dialogMessage.show();
    }

    private void showAddSceneNameDialog(String sceneName) {
        if (!isShowing) {
            return;
        }
        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditName.setInputText(sceneName);
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    private void hideVirtualKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Entering edit mode: the title shows the scene name, the timer and bluetooth icons are
     * hidden, and bar taps are disabled. Making twoButtonBar visible is what makes isEditingScene
     * return true.
     */
    private void showEditSceneUI(String sceneName) {
        BltcDebug.DbgLog(TAG, "showEditSceneUI, " + sceneName + ", mDevice color=0x" + Integer.toHexString(light.color));
        textName.setText(sceneName);
        imageEditLight.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        setImageTimerVisibility(View.GONE);
        setImageBluetoothVisibility(View.GONE);
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        sceneFunctionBar.setEnableClick(false);
    }

    /**
     * Add mode reuses the edit layout; only the right button is relabelled Cancel.
     */
    private void showAddSceneUI(String sceneName) {
        showEditSceneUI(sceneName);
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
    }

    protected void showEditSceneNameDialog() {
        if (!isShowing) {
            return;
        }
        dialogEditName.setTitle(getString(R.string.scene_name_input_title));
        // Prefilled from the title, which already shows any rename accepted earlier in this edit
        // session.
        dialogEditName.setInputText(textName.getText().toString());
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    private void showEditLightNameDialog() {
        if (!isShowing) {
            return;
        }
        dialogEditName.setTitle(getString(R.string.light_name_input_title));
        dialogEditName.setInputText(light.name);
        dialogEditName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditName.setOnButtonClickListener(onEditLightNameDialogButtonClickLisener);
        dialogEditName.show();
    }

    /**
     * Leaving edit mode restores the light's name in the title and drops any pending rename.
     * Hiding the bar ends edit mode as far as isEditingScene is concerned.
     */
    private void hideEditSceneUI() {
        textName.setText(light.name);
        textName.setOnClickListener(null);
        newSceneName = null;
        twoButtonBar.setVisibility(View.INVISIBLE);
        setImageTimerVisibility(View.VISIBLE);
        setImageBluetoothVisibility(View.VISIBLE);
        imageEditLight.setVisibility(View.VISIBLE);
        if (colorPickerFragment != null) {
            colorPickerFragment.setRgbCycleIconVisibility(View.VISIBLE);
        }
        sceneFunctionBar.setEnableClick(true);
    }

    protected boolean isEditingScene() {
        // INVISIBLE and GONE both count as not editing.
        return twoButtonBar.getVisibility() == View.VISIBLE;
    }

    /**
     * RGBWW and any unlisted type map to 0, CCT to 1 and SC to 2. These are the same mode numbers
     * addLightScene writes for SC and other two-color lights.
     */
    private byte lightTypeToSceneMode(BltcLight.LightType type) {
        switch (type) {
            case RGBWW:
                return 0;
            case CCT:
                return 1;
            case SC:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * The app scene is registered before getSceneId, which maps its id to a mesh scene id. The
     * scene's values come from whichever fragment exists; a two-color light gets mode 2 for SC,
     * otherwise 1, plus the default cycle time. The scene is then sent with scene_Add and saved to
     * the database.
     */
    protected void addLightScene(String sceneName) {
        int appSceneID = BltcSceneController.getFreeAppSceneId(light.meshAddress);
        BltcAppScene appScene = new BltcAppScene(sceneName, appSceneID);
        BltcSceneController.setAppScene(light.meshAddress, appScene);
        int sceneID= BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        BltcScene scene = new BltcScene();
        scene.id = sceneID;
        if (colorPickerFragment != null) {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = colorPickerFragment.temperature;
            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime = colorPickerFragment.getRgbCycleTime();
        } else {
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
            if (light.type == BltcLight.LightType.SC) {
                scene.mode = 2;
            } else {
                scene.mode = 1; //treat as CCT scene
            }
            scene.cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);
        }
        BltcSceneController.setScene(light.meshAddress, scene);
        BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);
        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);

        BltcDebug.DbgLog(TAG, "Add scene " + appScene.name + "," + scene.toString());
    }

    protected void modifyLightScene() {
        // Looks up the scene by its name before any rename, because modifySceneName below changes
        // it.
        BltcAppScene appScene = BltcSceneController.getAppScene(light.meshAddress, editingSceneName);
        if (appScene == null) {
            Log.d(TAG, "Can't get AppScene " + editingSceneName);
            return;
        }

        // Renames only when a different name was accepted; the same name is skipped.
        if (newSceneName != null && !newSceneName.equals(editingSceneName)) {
            BltcSceneController.modifySceneName(light.meshAddress, editingSceneName, newSceneName);
        }

        BltcScene scene = new BltcScene();
        // The rebuilt scene keeps the existing mesh scene id, so scene_Add below writes under the
        // same id.
        scene.id = BltcSceneController.getSceneId(light.meshAddress, appScene.id);
        if (colorPickerFragment != null) {
            scene.color = colorPickerFragment.color;
            scene.brightness = colorPickerFragment.brightness;
            scene.colorTemperature = colorPickerFragment.temperature;
            scene.mode = colorPickerFragment.getSceneMode();
            scene.cycleTime = colorPickerFragment.getRgbCycleTime();
        } else {
            scene.brightness = twoColorFragment.brightness;
            scene.colorTemperature = twoColorFragment.temperature;
            if (light.type == BltcLight.LightType.SC) {
                scene.mode = 2;
            } else {
                scene.mode = 1; //treat as CCT scene
            }
        }
        BltcSceneController.setScene(light.meshAddress, scene);
        BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);
        lights.save();
        DatabaseController.getInstance().saveAppSceneAndScene(light.meshAddress, appScene);
    }

    public void setSceneBarVisibility(int visibility) {
        sceneFunctionBar.setVisibility(visibility);
    }

    public int getSceneBarVisibility() {
        return sceneFunctionBar.getVisibility();
    }

    public void setAddSceneVisibility(int visibility) {
        sceneFunctionBar.setAddSceneVisibility(visibility);
    }

    public void setScenesIconHide(boolean hide) {
        sceneFunctionBar.setScenesIconHide(hide);
    }

    public void setEditIconVisibility(int visibility) {
        imageEditLight.setVisibility(visibility);
    }

    public int getEditIconVisibility() {
        return imageEditLight.getVisibility();
    }

    public void setImageTimerVisibility(int visibility) {
        this.imageTimer.setVisibility(visibility);
    }

    public void setImageBluetoothVisibility(int visibility) {
        this.imageBluetooth.setVisibility(visibility);
    }

    /**
     * Has no effect for two-color lights, which have no color picker.
     */
    public void setBrightnessAndColorTemperatureVisibility(int visibility) {
        if (this.colorPickerFragment != null) {
            colorPickerFragment.setBrightnessAndColorTemperatureVisibility(visibility);
        }
    }

    public void setColorTemperatureVisibility(int visibility) {
        if (this.colorPickerFragment != null) {
            colorPickerFragment.setColorTemperatureVisibility(visibility);
        }
    }

    public int getEditingMeshAddress() {
        return meshAddress;
    }

    /**
     * Returns null when nothing is selected or the selected name has no app scene.
     */
    private BltcScene getSelectedScene() {
        String sceneName = sceneFunctionBar.getSelectedName();
        if (sceneName == null) {
            return null;
        }
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, sceneName);
        if (appScene == null) {
            return null;
        }
        BltcScene scene = BltcSceneController.getScene(meshAddress, appScene);

        return scene;
    }

    /**
     * Matches by scene id and copies the fields into the existing object, so other holders of it
     * see the change. A scene with an unknown id is appended instead.
     */
    private void updateScene(BltcScene scene) {
        for (BltcScene sceneTmp: light.scenes) {
            if (sceneTmp.id == scene.id) {
                sceneTmp.cycleTime = scene.cycleTime;
                sceneTmp.mode = scene.mode;
                sceneTmp.brightness = scene.brightness;
                sceneTmp.colorTemperature = scene.colorTemperature;
                sceneTmp.color = scene.color;
                Log.d(TAG, "updateScene," + sceneTmp.toString());
                return;
            }
        }
        Log.d(TAG, "not found,add scene," + scene.toString());
        light.scenes.add(scene);
    }

    private void syncScene(String sceneName) {
        // The app scene must exist, since its id is read with no null check.
        BltcAppScene appScene = BltcSceneController.getAppScene(meshAddress, sceneName);
        BltcScene scene = BltcSceneController.getScene(meshAddress, appScene);

        // With no stored scene, a placeholder carrying the mapped id is built so the device's
        // reply can still be matched by id.
        if (scene == null) {
            scene = new BltcScene();
            scene.id = BltcSceneController.getSceneId(meshAddress, appScene.id);
        }
        SyncScene op = new SyncScene(meshAddress, scene);
        op.go();
    }

    /**
     * One-shot fetch of a single scene. go registers the listener and sends scene_Get. The
     * listener keeps only the reply for this address and scene id, stores it, unregisters itself
     * and, if that scene is still selected, pushes its values into the fragment on the UI thread.
     */
    private class SyncScene {
        private int meshAddr;
        private BltcScene targetScene;

        public SyncScene(int meshAddr, BltcScene targetScene) {
            this.meshAddr = meshAddr;
            this.targetScene = targetScene;
        }

        private BltcMeshCommand.Scene_GetSceneListener listener = new BltcMeshCommand.Scene_GetSceneListener() {
            @Override
            public void receiveScene(int meshAddress, final BltcScene scene) {

                // Replies for other lights or scene ids are ignored, and the listener stays
                // registered until a matching reply arrives.
                if (meshAddress == meshAddr && scene.id == targetScene.id) {
                    updateScene(scene);
                    removeListener();

                    // Checks the selection when the reply arrives, so a scene deselected in the
                    // meantime is stored but not shown.
                    BltcScene selectedScene = getSelectedScene();
                    if (selectedScene != null && selectedScene.id == scene.id) {
                        if (colorPickerFragment != null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    colorPickerFragment.setBrightnessProgress(scene.brightness);
                                    colorPickerFragment.setTemperatureProgress(scene.colorTemperature);
                                    colorPickerFragment.setIndicatorColor(scene.color);
                                    colorPickerFragment.setSceneMode(scene.mode);
                                    colorPickerFragment.setRgbCycleTime(scene.cycleTime);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    twoColorFragment.setBrightnessProgress(scene.brightness);
                                    twoColorFragment.setTemperatureProgress(scene.colorTemperature);
                                }
                            });
                        }
                    }
                }
            }
        };

        private void removeListener() {

            // Unregistering is handed to AsyncTask's background executor instead of being done
            // inside receiveScene.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    BltcMeshCommand.getInstance().scene_removeGetSceneListener(listener);
                }
            });
        }

        public void go() {
            // Reads the activity's meshAddress, which syncScene also passes as meshAddr. Only
            // single lights from 1 to 0x7FFF are queried; for a group or ALL no listener is
            // registered and nothing is sent.
            if (meshAddress < 0x8000 && meshAddress >= 1) {
                BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();
                meshCommand.scene_addGetSceneListener(listener);
                meshCommand.scene_Get(meshAddress, targetScene.id);
            }
        }
    }

    /**
     * Shows a busy dialog and starts GetScenesHelper for the given light. A reply for that light's
     * address replaces its scene list and refreshes the bar; a failure only logs and closes the
     * dialog. The parameter shadows the light field.
     */
    protected void getScenes(BltcLight light) {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });
        GetScenesHelper.Callback callback = new GetScenesHelper.Callback() {
            @Override
            public void getScenes(final int address, final ArrayList<BltcScene> scenes) {
                if (address == light.meshAddress) {
                    syncLightScene(scenes);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (busyDialog != null && busyDialog.isShowing()) {
                                busyDialog.dismiss();
                            }
                        }
                    });
                }
            }

            @Override
            public void onFail(String msg) {
                Log.d(TAG, "getScenes of " + light.name + ":" + light.meshAddress + " fail," + msg);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (busyDialog != null && busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }
                    }
                });
            }
        };
        GetScenesHelper op = new GetScenesHelper(light.meshAddress, callback, 0);
        op.start();
    }

    private void syncLightScene(ArrayList<BltcScene> scenes) {
        // BltcSceneController merges the fetched scenes into the light, and the bar is rebuilt
        // from light.appScenes afterwards.
        BltcSceneController.syncLightScene(light, scenes);
        //update scene function bar
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateSceneFunctionBar();
            }
        });
    }

    /**
     * Queued on MeshCmdQueue; the reply goes to queryStatusCallback, which updates the light and
     * the fragment without any busy dialog.
     */
    protected void queryLightStatus() {
        final QueryStatusRunnable runnable = new QueryStatusRunnable(meshAddress, queryStatusCallback);
        MeshCmdQueue.getInstance().Offer(runnable);
    }

    private QueryStatusRunnable.QueryStatusCallback queryStatusCallback = new QueryStatusRunnable.QueryStatusCallback() {
        @Override
        public void getStatusSuccess(int meshAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness) {
            BltcDebug.DbgLog(TAG, "queryLightStatus success, color=0x" + Integer.toHexString(color)
                    + ",CT=" + colorTemperature + ",lum=" + brightness + ",mMode=" + mode + ",cycleTime=" + cycleTime);

            //set it back to device
            if (light.meshAddress == meshAddress) {
                light.color = color;
                light.colorTemperature = colorTemperature;
                light.cycleTime = cycleTime;
                light.mode = mode;
                light.brightness = brightness;
            }

            updateUi(color, colorTemperature, cycleTime, mode, brightness);
        }

        // A failed query only logs, so the screen keeps the stored values.
        @Override
        public void getStatusFail(int meshAddress) {
            if (light != null) {
                Log.d(TAG, "Query " + light.name + "(" + BltcLightSettingActivity.this.meshAddress + ") fail");
            }
        }
    };

    /**
     * Runs on the UI thread. The color picker gets all values, with color set both on its field
     * and its indicator; the two-color fragment takes only color temperature and brightness.
     */
    protected void updateUi(final int color, final int colorTemperature, final int cycleTime, final byte mode, int brightness) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (colorPickerFragment != null) {
                    colorPickerFragment.color = color;
                    colorPickerFragment.setIndicatorColor(color);
                    colorPickerFragment.setTemperatureProgress(colorTemperature);
                    colorPickerFragment.setRgbCycleTime(cycleTime);
                    colorPickerFragment.setSceneMode(mode);
                    colorPickerFragment.setBrightnessProgress(brightness);
                } else if (twoColorFragment != null) {
                    twoColorFragment.setTemperatureProgress(colorTemperature);
                    twoColorFragment.setBrightnessProgress(brightness);
                }

            }
        });
    }

    private void setDirectConnect() {
        // only a single light (not a group) can be connected directly
        if (light.meshAddress >= 0 && light.meshAddress < 0x8000) {
            // Sends the light's MAC address back to the launching activity through setResult and
            // closes this screen; the connection itself is not made here.
            final Intent intent = new Intent();
            intent.putExtra("The macAddress will be connected", light.macAddress); //mac address format: XX:XX:XX:XX.. Example: AA:BB:CC:DD:EE:FF
            setResult(19475676, intent);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Removes every pending delayHandler task first, including the connection polling, its
        // timeout, the delayed scene query and the flag reset, so none run after the activity is
        // gone.
        delayHandler.removeCallbacksAndMessages(null);

        if (dialogMessage != null) {
            dialogMessage.dismiss();
        }
        if (dialogConfirm != null) {
            dialogConfirm.dismiss();
        }
        if (dialogEditName != null) {
            dialogEditName.dismiss();
        }
        if (dialogBusy != null) {
            dialogBusy.dismiss();
        }

        super.onDestroy();
    }

    /**
     * Shows a busy dialog and asks the device for one of its three scene-map tables, the one
     * getSceneTableIdx picks for this address. That index must be 0 to 2 to fit tableIds. Success
     * updates the light's app scenes from the table; failure keeps the existing ones. The bar is
     * refreshed and the dialog closed in both cases.
     */
    protected void getSceneMap() {
        BltcDebug.DbgLog(TAG, "getSceneMap start");

        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                busyDialog.show();
            }
        });

        int tableIndex = BltcSceneController.getSceneTableIdx(meshAddress);
        boolean[] tableIds = {false, false, false};
        tableIds[tableIndex] = true;

        GetSceneMapRunnable runnable = new GetSceneMapRunnable(meshAddress, tableIds, new GetSceneMapRunnable.GetSceneMapCallback() {

            @Override
            public void getSceneMapTableSuccess(int meshAddress, List<Integer> table) {
                BltcDebug.DbgLog(TAG, "get scene map table success, table=" +
                        Arrays.toString(table.toArray(new Integer[table.size()])));

                // Rebuilds light.appScenes from the device table before updateSceneFunctionBar
                // reads it.
                BltcSceneController.syncLightAppScene(light, table);

                //update scene function bar
                updateSceneFunctionBar();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BltcDebug.DbgLog(TAG,"getSceneMap, dialogBusy dismiss");
                        if (busyDialog != null && busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }

                    }
                });
            }

            @Override
            public void getSceneMapTableFail(int meshAddress) {
                BltcDebug.DbgLog(TAG, "get scene map fail");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //update scene function bar
                        updateSceneFunctionBar();
                    }
                });
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BltcDebug.DbgLog(TAG,"getSceneMap, dialogBusy dismiss");
                        if (busyDialog != null && busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }

                    }
                });
            }

        });
        MeshCmdQueue.getInstance().Offer(runnable);

    }
}
