/*
 * Shows one mesh group, found by the address passed in the intent, and lets the user change its
 * brightness and color temperature, rename it, open member, color and timer screens, and create,
 * apply, rename and remove group scenes. Changes go into the shared group object and the
 * BltcLights, BltcGroups and BltcSceneController singletons, and are sent as mesh commands to the
 * group or member addresses. The visibility of twoButtonBar acts as the scene-editing flag. The
 * scene flows show it, and hideEditSceneUI hides it again and clears editingSceneName and
 * newSceneName. Online-status events are registered in onResume and removed in onDestroy; they
 * update member statuses and redraw the member list.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetSceneMapRunnable;
import tw.com.alvovik.light.MeshCommand.GetSceneRunnable;
import tw.com.alvovik.light.MeshCommand.GetScenesHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.MeshCommand.QueryStatusRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcSceneFunctionBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BrightnessBar;
import tw.com.alvovik.light.widget.BubbleChatSeekBar;

/**
 * Implements the seek bar, touch and click listener interfaces itself. Only onProgressChanged and
 * onClick carry logic, while performed receives events from the application's event bus.
 */
public class BltcGroupSettingActivity extends BaseActivity implements View.OnClickListener
        , SeekBar.OnSeekBarChangeListener, View.OnTouchListener, EventListener<String> {

    /**
     * Intent extra key for the group's mesh address. onCreate reads it with getIntExtra, which
     * falls back to 0 when the extra is absent.
     */
    public static String GROUP_ADDRESS = "GROUP_ADDRESS";
    /**
     * Loaded from the brightness_mini_value integer resource in onCreate.
     */
    int brightnessMini;
    /**
     * Pending new name for the scene being edited. Only the edit-name dialog sets it, and only
     * after the name passes checkSceneName. Null means no rename; modifyGroupScene renames only
     * when it differs from editingSceneName.
     */
    private String newSceneName;
    /**
     * Shared group object from BltcGroups, looked up once in onCreate. The sliders, the member
     * list and the scene code all read and write it directly.
     */
    private BltcGroup group;
    private ImageView mImageBack;
    private TextView textName;
    private BrightnessBar groupBrightness;
    private BubbleChatSeekBar groupCT;
    /**
     * Request code shared by the group color screen and both member setting screens.
     * onActivityResult treats a result from any of them the same way.
     */
    public static final int REQUEST_CODE_IS_DESLECT_GROUP_SCENE = 112233;
    private ListView listMembers;
    private ImageView mImageGroupColorSetting;
    private BltcGroupMemberListAdapter adapter;
    private ImageView mImageTimer;
    private GestureDetectorCompat mDetector;
    private BltcSceneFunctionBar sceneFunctionBar;
    private BltcTwoButtonBar twoButtonBar;
    private BltcDialogInputText dialogEditSceneName;
    private BltcDialogConfirm dialogConfirm;
    private BltcDialogMessage dialogMessage;

    /**
     * These four values are result tokens that checkSceneName returns and the dialog listeners
     * compare with equals. Only their being distinct matters; they are never shown to the user.
     */
    private static final String SCENE_NAME_EMPTY        = "scene name empty";
    private static final String SCENE_NAME_DULPLICATE   = "scene name duplicate";
    private static final String SCENE_NAME_SPACE_AT_START   = "space at start";
    private static final String SCENE_NAME_OK           = "scene name is ok";
    /**
     * Name of the scene that was long-pressed, which modifyGroupScene and removeAppSceneAndScene
     * look up. hideEditSceneUI resets it to an empty string.
     */
    private String editingSceneName;


    private ImageView imageGroupNameEdit;
    private ImageView imageAddNewMemberLight;

    /**
     * Header text saved in onPause and put back in onResume, so a scene name shown in edit mode
     * survives a pause. onCreate seeds it with the group name for the first resume.
     */
    private String labelNameBeforePause;
    private String TAG = getClass().getSimpleName();
    private BltcGroups bltcGroups = BltcGroups.getInstance();
    /**
     * A MeasureSpec with UNSPECIFIED mode and size 0, which lets a row view measure itself at its
     * natural size with no limit from the parent.
     */
    private static final int UNBOUNDED = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    /**
     * Mesh address of the group from the intent. It is passed on to child screens and used for
     * scene lookups.
     */
    private int groupAddress;

    private TelinkLightApplication mApplication;


    /**
     * Stores the new brightness in the group, sends setOn and then setBrightness to the group
     * address, and copies the values to each member. The selected scene is then cleared, because
     * the lights no longer match a stored scene.
     */
    private BrightnessBar.OnBrightnessChangedListener onBrightnessChangedListener = new BrightnessBar.OnBrightnessChangedListener() {
        @Override
        public void onBrightnessChanged(int brightness) {
            group.brightness = brightness;
            BltcMeshCommand.getInstance().setOn(group.meshAddress, true);
            BltcMeshCommand.getInstance().setBrightness(group.meshAddress, group.brightness);
            updateSettingToGroupMembers();
            deSelectScene();
        }
    };
    /**
     * Reacts only to the group name text view. It returns false, so the long click is reported as
     * not consumed.
     */
    private View.OnLongClickListener onLongClickListenerForGroupName = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (v.getId() == R.id.text_group_name) {
                modifyGrouName();
            }
            return false;
        }
    };

    /**
     * Bar handler used while adding a scene. Left (confirm) saves the scene from the members'
     * current state; right cancels and leaves add mode.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForAddScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {

        @Override
        public void clickLeft() {
            // If any member is offline, a warning asks first: confirming runs goAddScene and
            // declining runs noGo. An offline member's scene is built from its cached values, not
            // from a query.
            BltcLight offLine = BltcGroups.getOffLineMember(group);
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.name, goAddScene, noGo);
            } else {
                goAddScene.run();
            }
        }

        // The header holds the name that showAddSceneUI put there. It must be read before
        // hideEditSceneUI puts the group name back into the same text view.
        final Runnable goAddScene = new Runnable() {
            @Override
            public void run() {
                String sceneName = textName.getText().toString();
                addGroupScene(sceneName);
                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
                hideEditSceneUI();
            }
        };
        // Leaves add mode and clears the selection in the scene bar, refreshing the bar around the
        // change.
        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                hideEditSceneUI();
                updateSceneFunctionBar();
                sceneFunctionBar.setSelectedName(null);
                updateSceneFunctionBar();
            }
        };


        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    /**
     * Bar handler used after a long-press on a scene. Left saves the scene again under a possibly
     * new name; right deletes it. In both cases, declining the offline warning leaves edit mode
     * on.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            BltcLight offLine = BltcGroups.getOffLineMember(group);
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.name, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        // modifyGroupScene reads editingSceneName and newSceneName, so it must run before
        // hideEditSceneUI resets them; reversing the order would find no scene to modify.
        final Runnable goModifyScene = new Runnable() {
            @Override
            public void run() {
                String sceneName = textName.getText().toString();
                modifyGroupScene();
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };

        @Override
        public void clickRight() {
            BltcLight offLine = BltcGroups.getOffLineMember(group);
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.name, goRemoveScene, null);
            } else {
                goRemoveScene.run();
            }
        }

        // Deletes the scene from every member, from the controller and from the database, then
        // leaves edit mode and rebuilds the scene bar.
        final Runnable goRemoveScene = new Runnable() {
            @Override
            public void run() {
                removeAppSceneAndScene();
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };
    };

    /**
     * Variant of the edit handler in which the right button only leaves edit mode, without
     * removing anything.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListenerForEditNightScene = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        @Override
        public void clickLeft() {
            BltcLight offLine = BltcGroups.getOffLineMember(group);
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.name, goModifyScene, null);
            } else {
                goModifyScene.run();
            }
        }

        final Runnable goModifyScene = new Runnable() {
            @Override
            public void run() {
                String sceneName = textName.getText().toString();
                modifyGroupScene();
                hideEditSceneUI();
                updateSceneFunctionBar();
            }
        };

        @Override
        public void clickRight() {
            BltcLight offLine = BltcGroups.getOffLineMember(group);
            if (offLine != null) {
                BltcUtil.showOffLineWarning(BltcGroupSettingActivity.this, offLine.name, goCancel, null);
            } else {
                goCancel.run();
            }
        }

        final Runnable goCancel = new Runnable() {
            @Override
            public void run() {
                hideEditSceneUI();
            }
        };
    };


    /**
     * Handles taps and long presses on the scene bar. Both are ignored while the two-button bar is
     * visible, so only one scene flow runs at a time.
     */
    private BltcSceneFunctionBar.OnSceneClickListener onSceneClickListener = new BltcSceneFunctionBar.OnSceneClickListener() {

        @Override
        public void onSceneClick(String sceneName) {
            if (isEditingScene()) {
                return;
            }
            // This literal is the name the scene bar gives to its add tile. Tapping it installs
            // the add handler on the two-button bar and opens the name dialog.
            if (sceneName.equals("bltc_scenebar_add_scene")) {
                // scene [add new scene] clicked
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);
                prepareAddScene();
            } else {
                // Any other name is loaded on the whole group and marked as selected.
                applyScene(sceneName);
                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
            }
        }

        // A long press first loads the scene so that the lights show it, then switches to edit
        // mode with the edit handler. The add tile cannot be edited.
        @Override
        public void onSceneLongClick(String sceneName) {
            if (isEditingScene()) {
                return;
            }
            if (!sceneName.equals("bltc_scenebar_add_scene")) {
                twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForEditScene);
                applyScene(sceneName);
                showEditSceneUI(sceneName);
                editingSceneName = sceneName;
                sceneFunctionBar.setSelectedName(sceneName);
                updateSceneFunctionBar();
            }
        }
    };


    /**
     * Builds row 0 through the list's adapter, measures it without limits and returns its height.
     * The adapter needs at least one row, because getItem(0) on an empty member list throws
     * IndexOutOfBoundsException.
     */
    private int getMemberItemHeight() {
        final ListAdapter adapter = listMembers.getAdapter();
        final int desiredWidth = UNBOUNDED;
        View itemView = adapter.getView(0, null, listMembers);
        itemView.measure(desiredWidth, UNBOUNDED);
        return itemView.getMeasuredHeight();
    }

    /**
     * Order matters: initSceneUI must create the scene bar before getSceneMap queues a query whose
     * callback refreshes that bar. The member list adapter is created in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_setting);
        Intent intent = this.getIntent();
        groupAddress = intent.getIntExtra(GROUP_ADDRESS, 0);
        group = BltcGroups.getInstance().getByMeshAddress(groupAddress);
        brightnessMini = getResources().getInteger(R.integer.brightness_mini_value);
        mImageBack = (ImageView) findViewById(R.id.image_back);
        mImageBack.setOnClickListener(this);
        imageAddNewMemberLight = (ImageView) findViewById(R.id.image_add_member_light);
        imageAddNewMemberLight.setOnClickListener(this);
        imageAddNewMemberLight.setVisibility(View.VISIBLE);
        mImageGroupColorSetting = (ImageView) findViewById(R.id.image_group_color_setting);
        mImageGroupColorSetting.setOnClickListener(this);
        imageGroupNameEdit = findViewById(R.id.image_group_name_edit);
        imageGroupNameEdit.setOnClickListener(this);

        textName = (TextView) findViewById(R.id.text_group_name);
        if (group != null) {
            textName.setText(group.name);
            // Seeds the saved label so that the restore in onResume shows the group name on first
            // start.
            labelNameBeforePause = group.name;
        }
        groupBrightness = (BrightnessBar) findViewById(R.id.seek_bar_brightness);
        groupBrightness.setThumbOffset(0);
        groupBrightness.setBrightness(group.brightness);
        groupBrightness.setOnBrightnessChangedListener(onBrightnessChangedListener);
        groupCT = (BubbleChatSeekBar) findViewById(R.id.seek_bar_color_temperature);
        groupCT.setOnSeekBarChangeListener(this);
        // Keeps the slider's value bubble hidden at all times.
        groupCT.setDisplayMode(BubbleChatSeekBar.BubbleChatDisplayMode.AlwaysOff);
        // setProgress here comes from code, so onProgressChanged gets fromUser false and sends no
        // command while the screen opens.
        groupCT.setProgress(group.colorTemperature);
        groupCT.setThumbOffset(0);
        // The detector is fed from dispatchTouchEvent, so it sees every touch on the screen,
        // including those over member rows.
        mDetector = new GestureDetectorCompat(this, new SwipeOnItemListener());
        listMembers = (ListView) findViewById(R.id.list_members);
        mImageTimer = (ImageView) findViewById(R.id.image_timer);
        mImageTimer.setOnClickListener(this);
        mImageTimer.setVisibility(View.VISIBLE);
        initSceneUI();
        getSceneMap();
    }

    /**
     * Each touch goes to the swipe detector before normal dispatch. The detector's return value is
     * ignored, so row buttons still receive their taps.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        this.mDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Copies brightness, color temperature and color from the group to every member. A mode of 0
     * is copied only to RGB, RGBW and RGBWW members; any other group mode is copied to all. For
     * example, with mode 0 a Dimmer member keeps its own mode, while with mode 2 every member gets
     * 2.
     */
    private void updateSettingToGroupMembers() {

        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            light.brightness = group.brightness;
            light.colorTemperature = group.colorTemperature;
            light.color = group.color;

            if (group.mode == 0) {
                if (light.type == BltcLight.LightType.RGB || light.type == BltcLight.LightType.RGBW || light.type == BltcLight.LightType.RGBWW) {
                    light.mode = group.mode;
                }
            } else {
                light.mode = group.mode;
            }
        }
    }

    /**
     * Changes made from code are ignored. A user change on the color temperature slider turns the
     * group on, sends setOn then setColorTemperature to the group address, copies the values to
     * members and clears the selected scene.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        if (seekBar.equals(groupCT)) {
            group.colorTemperature = progress;
            group.on = true;
            BltcMeshCommand.getInstance().setOn(group.meshAddress, group.on);
            BltcMeshCommand.getInstance().setColorTemperature(group.meshAddress, group.colorTemperature);
            updateSettingToGroupMembers();
            deSelectScene();
        }
    }

    /**
     * Validates in this order: empty, duplicate, legal. Confirming the group's current name hits
     * the duplicate check and simply closes the dialog without saving. A valid name updates the
     * header and the group, closes the dialog and saves the group through DatabaseController.
     */
    private void modifyGrouName() {
        BltcDialogInputText dialogInputText = new BltcDialogInputText(this);
        dialogInputText.setTitle(getString(R.string.group_name_input_title));
        dialogInputText.setInputText(group.name);
        dialogInputText.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                String strGroupName = dialogInputText.getInputText();
                if (strGroupName == null || strGroupName.isEmpty()) {
                    warningDialog(getString(R.string.group_name_empty_title),getString(R.string.group_name_empty_message));
                    return;
                }
                boolean isGroupNameDulplicate = bltcGroups.isNameExist(strGroupName);
                if(isGroupNameDulplicate) {
                    if(strGroupName.equals(group.name))
                        dialogInputText.dismiss();
                    else
                        warningDialog(getString(R.string.group_name_duplicate_title),getString(R.string.group_name_dulplicate_message));
                    return;
                }
                boolean isGroupNameValid =   bltcGroups.isNameLegal(strGroupName);
                // A name that fails isNameLegal shows a warning built from the duplicate-name
                // strings and leaves the input dialog open.
                if(!isGroupNameValid){
                    warningDialog(getString(R.string.group_name_duplicate_title),getString(R.string.group_name_dulplicate_message));
                    return;
                }
                group.name = strGroupName;
                textName.setText(group.name);
                dialogInputText.dismiss();
                DatabaseController.getInstance().saveGroup(group,null);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                dialogInputText.dismiss();
            }
        });
        dialogInputText.show();
    }

    /**
     * Creates a new message dialog on each call, and does nothing while isShowing is false.
     */
    private void warningDialog(String title, String message) {
        if (! isShowing) {
            return;
        }
        BltcDialogMessage dialogMessage = new BltcDialogMessage(BltcGroupSettingActivity.this);
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.show();
    }

    @Override
    protected void onPause() {
        // Saves whatever the header shows, which may be a scene name, so that onResume can restore
        // it.
        labelNameBeforePause = textName.getText().toString();
        super.onPause();
    }

    /**
     * Removes the event listener that onResume added.
     */
    @Override
    protected void onDestroy() {
        TelinkLightApplication.getApp().removeEventListener(this);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume, so members added in BltcGroupAddActivity appear
        // and all swipe remove icons start hidden.
        adapter = new BltcGroupMemberListAdapter(this.group);
        listMembers.setAdapter(adapter);
        textName.setText(labelNameBeforePause);

        mApplication = TelinkLightApplication.getApp();
        // Registers for online-status events, which performed sends on to onOnlineStatusNotify.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        BltcDebug.DbgLog(TAG,"onResume,updateSceneFunctionBar");
        updateSceneFunctionBar();
        if (! TelinkLightService.Instance().isLogin()) {
            BltcDebug.DbgLog(TAG,"not login, launch autoConnect");
            // Starts an automatic connection with a busy dialog whenever the service reports no
            // login.
            handleAutoConnect();
        }
    }

    /**
     * Polls login every 200 ms. The busy dialog closes on login or after 8000 ms, whichever comes
     * first. Polling stops once login is seen or the busy dialog has closed.
     */
    private void handleAutoConnect() {
        BltcGridLightListActivity.autoConnect();
        BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.setMessage(getString(R.string.bluetooth_connecting));
        busyDialog.show();
        // This Handler is created on the thread running onResume, so the timeout and the poller
        // both run there. Sharing one Handler lets the poller cancel the timeout once login
        // succeeds.
        final Handler handler = new Handler();
        Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                busyDialog.dismiss();
            }
        };
        handler.postDelayed(runnableBusyTimeOut,8000);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if( TelinkLightService.Instance().isLogin() ) {
                    busyDialog.dismiss();
                    handler.removeCallbacks(runnableBusyTimeOut);
                } else if (busyDialog.isShowing()) {
                    handler.postDelayed(this, 200);
                }
            }
        };
        handler.postDelayed(runnable, 200);
    }

    /**
     * Maps the event type to an operation code and then acts on it. Only the online-status type
     * maps to 0; any other type keeps -1 and is ignored.
     */
    @Override
    public void performed(Event<String> event) {
        String eventType = event.getType();
        int operation = -1;
        switch (eventType) {
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                operation = 0;
                break;
        }
        switch (operation) {
            case 0:
                // Assumes events of the online-status type are NotificationEvent instances; the
                // cast would throw otherwise.
                onOnlineStatusNotify((NotificationEvent) event);
                break;
        }
    }
    /**
     * Synchronized so that overlapping notifications update member statuses one batch at a time.
     * The list refresh is posted to the UI thread.
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event) {
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> infoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();
        if (infoList == null || infoList.size() <= 0) {
            return;
        }
        for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : infoList) {
            int meshAddress = notificationInfo.meshAddress;
            // Entries for lights that are not in this group are skipped.
            boolean isMember = BltcGroups.getInstance().isExistInMembers(group, meshAddress);
            if (isMember) {
                BltcLight memberLight = BltcLights.getInstance().getByMeshAddress(meshAddress);
                if (memberLight == null) {
                    // A member missing from BltcLights is skipped; later entries in infoList are
                    // still applied.
                    continue;
                }
                memberLight.status = notificationInfo.connectionStatus;
                if (memberLight.type == BltcLight.LightType.Dimmer) {
                    //with online status notification
                    if( (notificationInfo.reserve & 0x80 ) != 0) {
                        memberLight.isDimmerLow = true;
                    }else{
                        memberLight.isDimmerLow = false;
                    }

                }
                BltcDebug.DbgLog(TAG,"online status, " + memberLight.name + "=" + memberLight.status.name());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
               // group.on is recomputed after each member update, from isGroupAllOff over the
               // cached member statuses.
               if (BltcGroups.isGroupAllOff(group)) {
                    group.on = false;
                } else {
                    group.on = true;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The name-edit icon has two roles: it renames the scene while the two-button bar is visible,
     * and the group otherwise.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.image_add_member_light:
                startAddNewMember();
                break;
            case R.id.image_group_color_setting:
                startGroupColorSetting();
                break;
            case R.id.image_timer:
                startTimerListActivity();
                break;
            case R.id.image_group_name_edit:
                if (isEditingScene()) {
                    showEditSceneNameDialog();
                } else {
                    modifyGrouName();
                }
                break;
        }
    }

    private void startAddNewMember() {
        Intent intent = new Intent(this, BltcGroupAddActivity.class);
        // This screen takes the group address as a decimal string under its own key, unlike the
        // int meshAddress extra used by the other screens.
        intent.putExtra("GROUP_ADDR_STRING", Integer.toString(this.groupAddress));
        startActivity(intent);
    }

    private void startTimerListActivity() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        intent.putExtra("meshAddress",groupAddress);
        startActivity(intent);
    }

    private void startGroupColorSetting() {
        Intent intent = new Intent(this, BltcGroupColorSettingActivity.class);
        intent.putExtra("meshAddress", this.groupAddress);
        // Started for a result, so that onActivityResult can clear the selected scene after colors
        // change.
        startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    /**
     * A null data (for example, leaving with Back and no result) does nothing. The scene is
     * cleared only when the boolean extra is true.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_CODE_IS_DESLECT_GROUP_SCENE && data != null) {
            if (data.getBooleanExtra("groups setting color deselect scene", false) == true) {
                deSelectScene();
            }
        }
    }

    private void getGroupMembers() {
        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(this.groupAddress);
        List<String> memberLightNames = new ArrayList<>();
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            memberLightNames.add(light.name);
        }
    }

    /**
     * Decides from the cached status: ON sends off, OFF sends on, and any other status such as
     * OFFLINE sends nothing. The scene is cleared in every case. The cached status changes only
     * when an online-status notification arrives.
     */
    private void memberLightToggleOnOff(int position) {
        BltcLight light = (BltcLight) adapter.getItem(position);
        if (light.status == ConnectionStatus.ON) {
            BltcMeshCommand.getInstance().setOn(light.meshAddress, false);
        } else if (light.status == ConnectionStatus.OFF) {
            BltcMeshCommand.getInstance().setOn(light.meshAddress, true);
        }
        deSelectScene();
    }

    /**
     * Calls scene_removeGetSceneListener on AsyncTask's shared executor instead of the calling
     * thread.
     */
    private void removeGetSceneListener(BltcMeshCommand.Scene_GetSceneListener getSceneListener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcMeshCommand.getInstance().scene_removeGetSceneListener(getSceneListener);
            }
        });
    }

    /**
     * Refreshes the member's cached values before opening its setting screen. While editing a
     * scene it reads that scene from the light; otherwise it queries the light's current status. A
     * missing app scene or an offline light skips the read and opens the screen at once. Success
     * and failure both close the busy dialog and open the screen.
     */
    private void memberLightSetting(int position) {
        final int memberAddr = ((BltcLight) adapter.getItem(position)).meshAddress;
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        if (isEditingScene()) {
            // In edit mode the scene bar's selected name is the scene being edited, because the
            // long-press set both.
            String sceneName = sceneFunctionBar.getSelectedName();
            BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, sceneName);
            if (appScene == null) {
                if (busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                startMemberSettingActivity(memberAddr);
                return;
            }
            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
            if (light.status.equals(ConnectionStatus.OFFLINE)) {
                if (busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                startMemberSettingActivity(memberAddr);
                return;
            }
            int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);

            // Calling run() directly executes the runnable on this thread, unlike
            // UpdateGroupSceneHelper, which queues its queries on MeshCmdQueue.
            new GetSceneRunnable(memberAddr, sceneId, new GetSceneRunnable.GetSceneDoneCallback() {
                @Override
                public void getSceneSuccess(int meshAddress, BltcScene scene) {
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                    if (light != null) {
                        light.color = scene.color;
                        light.colorTemperature = scene.colorTemperature;
                        light.cycleTime = scene.cycleTime;
                        light.mode = scene.mode;
                        light.brightness = scene.brightness;
                    }
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                    startMemberSettingActivity(meshAddress);
                }

                @Override
                public void getSceneFail(int meshAddress, int errorCode) {
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                    startMemberSettingActivity(meshAddress);
                }
            }).run();
        } else {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
            if (light.status.equals(ConnectionStatus.OFFLINE)) {
                if (busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                startMemberSettingActivity(memberAddr);
                return;
            }
            new QueryStatusRunnable(memberAddr, new QueryStatusRunnable.QueryStatusCallback() {
                @Override
                public void getStatusSuccess(int meshAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness) {
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                    if (light != null) {
                        light.color = color;
                        light.colorTemperature = colorTemperature;
                        light.cycleTime = cycleTime;
                        light.mode = mode;
                        light.brightness = brightness;
                    }
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                    startMemberSettingActivity(meshAddress);
                }

                @Override
                public void getStatusFail(int meshAddress) {
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                    startMemberSettingActivity(meshAddress);
                }
            }).run();
        }
    }

    /**
     * Triac0_10V and Triac1_10V lights open TriacMemberSettingActivity, and every other type opens
     * BltcGroupMemberSettingActivity. The shared request code lets either screen ask for the scene
     * to be cleared.
     */
    private void startMemberSettingActivity(int memberAddr) {
        Intent intent;
        BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
        if (light.type == BltcLight.LightType.Triac0_10V || light.type == BltcLight.LightType.Triac1_10V) {
            intent = new Intent(this, TriacMemberSettingActivity.class);
        } else {
            intent = new Intent(this, BltcGroupMemberSettingActivity.class);
        }
        intent.putExtra("meshAddress", memberAddr);
        startActivityForResult(intent, REQUEST_CODE_IS_DESLECT_GROUP_SCENE);
    }

    /**
     * Online members get a remove confirmation and offline members get the offline warning;
     * confirming either runs go. go updates the database, the member's scenes and schedule sets,
     * the group and the mesh, then rebuilds the list. When the last member leaves, it also clears
     * the group's scenes and timers.
     */
    private void memberLightRemove(final int position) {
       final BltcLight light = (BltcLight) adapter.getItem(position);

        Runnable go = new Runnable() {
            @Override
            public void run() {
                // The address is that of the light shown in the row that was clicked.
                int memAddress = light.meshAddress;
                DatabaseController.getInstance().removeMember(group.meshAddress, memAddress);
                //disassociate group with scenes
                for (BltcAppScene appScene : group.appScenes) {
                    int sceneId =  BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                    BltcScene scene = BltcSceneController.getScene(light.meshAddress, sceneId);
                    light.scenes.remove(scene);
                }

                BltcTimers timers = BltcTimers.getInstance();
                for (int i = 0; i < timers.size(); i++) {
                    BltcTimers.BltcTimer timer = timers.getTimer(i);
                    if (timer.targetMeshAddr == group.meshAddress) {
                        // A schedule set is removed only when it has both the converted member
                        // schedule name and the same alarmIdStart as a timer aimed at this group.
                        String scheduleName =BltcScheduleSetController.getInstance().converToGroupMemberScheduleName(timer.name);
                        // Matches are collected first and removed after the loop, because removing
                        // from a list while a for-each walks it can throw
                        // ConcurrentModificationException.
                        ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<BltcScheduleSet>();
                        for (BltcScheduleSet set : light.scheduleSets) {
                            if (set.name.equals(scheduleName) && set.alarmIdStart == timer.alarmIdStart) {
                                scheduleSets.add(set);
                            }
                        }
                        for (BltcScheduleSet set : scheduleSets) {
                            light.scheduleSets.remove(set);
                        }
                    }
                }

                // The member is dropped from the local group first, then delGroup is sent to the
                // light with the group address.
                group.removeMemberAddr(light.meshAddress);
                BltcMeshCommand.getInstance().delGroup(light.meshAddress, group.meshAddress);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter is needed because the old one holds a snapshot of the
                        // members and a remove-icon array sized to them.
                        adapter = new BltcGroupMemberListAdapter(group);
                        listMembers.setAdapter(adapter);
                    }
                });

                // Once the group is empty, its scenes, timers and schedule sets are cleared, and
                // the scene bar is rebuilt, which also hides the add tile.
                if (group.getMemberSize() <= 0) {
                    group.removeAllScene();
                    group.removeAllTimerAndScheduleSet();
                    updateSceneFunctionBar();
                }

            }
        };
        if (light.status == ConnectionStatus.OFFLINE) {
            BltcUtil.showOffLineWarning(this, light.name, go, null);
        } else {
            showRemoveMemberWarning(light, go, null);
        }
    }

    /**
     * Does nothing while isShowing is false. Either runnable may be null, and a null one is
     * skipped.
     */
    private void showRemoveMemberWarning(final BltcLight light, final Runnable go, final Runnable noGo) {
        if (! isShowing) {
            return;
        }
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.group_remove_member_title));
        dialogConfirm.setMessage(String.format(getString(R.string.group_remove_member_message),light.name,group.name));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                if (go != null) {
                    go.run();
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                if (noGo != null) {
                    noGo.run();
                }
            }
        });
        dialogConfirm.show();
    }

    /**
     * Holds the row position captured when getView bound the row, and routes the icon, menu and
     * remove taps for that row.
     */
    private class OnGroupMemberClickListener implements View.OnClickListener {
        private int mPosition;

        public OnGroupMemberClickListener(int mPosition) {
            this.mPosition = mPosition;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.image_item_light:
                    Log.d(TAG, "click mDevice icon of item " + Integer.toString(mPosition));
                    memberLightToggleOnOff(mPosition);
                    break;
                case R.id.image_item_menu:
                    memberLightSetting(mPosition);
                    break;
                case R.id.image_item_remove:
                    memberLightRemove(mPosition);
                    // This runs as soon as the confirmation appears, before go. When the last
                    // member is removed, the updateSceneFunctionBar call inside go repeats the
                    // check.
                    checkShowAddScenee();
                    break;
            }
        }
    }

    /**
     * Snapshot of the group's members taken at construction. Lights that BltcLights reports as not
     * available are left out, so positions count only the rows shown. isShowRemoveIcon holds one
     * swipe flag per row.
     */
    private class BltcGroupMemberListAdapter extends BaseAdapter {
        private boolean[] isShowRemoveIcon;
        private ArrayList<BltcLight> mMembers = new ArrayList<>();

        public BltcGroupMemberListAdapter(BltcGroup group) {
            for (int i = 0; i < group.getMemberSize(); i++) {
                BltcLight light = group.getMemberLight(i);
                if (BltcLights.getInstance().isNotAvailable(light)) {
                    continue;
                }
                mMembers.add(light);
            }
            isShowRemoveIcon = new boolean[getCount()];
            // A new boolean array is already all false; the fill states the initial state
            // explicitly.
            Arrays.fill(isShowRemoveIcon, Boolean.FALSE);
        }

        @Override
        public int getCount() {
            return mMembers.size();
        }

        @Override
        public Object getItem(int position) {
            return mMembers.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0. BaseAdapter reports no stable ids by default, so the list
            // does not rely on these values.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BltcLight light = (BltcLight) getItem(position);
            View itemView = convertView;
            // A recycled row is reused. Every part is set again below, so nothing from a previous
            // light carries over.
            if (itemView == null) {
                itemView = getLayoutInflater().inflate(R.layout.item_bltc_group_member, null);
            }

            //light icon
            ImageView imageIcon = (ImageView) itemView.findViewById(R.id.image_item_light);
            imageIcon.setImageResource(BltcLights.getInstance().getLightIconResourceId(light));

            //light name
            TextView textName = (TextView) itemView.findViewById(R.id.text_item_name);
            textName.setText(light.name);

            //light setting
            ImageView imageMenu = (ImageView) itemView.findViewById(R.id.image_item_menu);

            //remove member
            RelativeLayout layoutRemove = (RelativeLayout) itemView.findViewById(R.id.layout_item_remove);
            ImageView imageRemove = (ImageView) itemView.findViewById(R.id.image_item_remove);

            // The swiped state shows the remove area in place of the menu icon.
            if (isShowRemoveIcon[position]) {
                imageMenu.setVisibility(View.GONE);
                layoutRemove.setVisibility(View.VISIBLE);
            } else {
                imageMenu.setVisibility(View.VISIBLE);
                layoutRemove.setVisibility(View.GONE);
            }

            // A new listener is bound on each call, so the position always matches the light shown
            // in the row.
            OnGroupMemberClickListener onGroupMemberClickListener = new OnGroupMemberClickListener(position);
            imageIcon.setOnClickListener(onGroupMemberClickListener);
            imageMenu.setOnClickListener(onGroupMemberClickListener);
            imageRemove.setOnClickListener(onGroupMemberClickListener);
            return itemView;
        }

        /**
         * The position comes from pointToPosition in the swipe handler and must be below getCount.
         */
        public void setShowRemoveIcon(int position, boolean isShow) {
            isShowRemoveIcon[position] = isShow;
            notifyDataSetChanged();
        }

        /**
         * Posts the refresh to the UI thread, so the online-status handler can call it from any
         * thread.
         */
        @Override
        public void notifyDataSetChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcGroupMemberListAdapter.super.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Treats a fast horizontal fling on a member row as a swipe: a left swipe shows that row's
     * remove icon and a right swipe hides it.
     */
    private class SwipeOnItemListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Pixel limit on vertical drift between the two events, and minimum horizontal speed in
         * pixels per second.
         */
        static final int DELTAIL_Y_THRESHOLD = 108;
        static final int VELOCITY_X_THRESHOLD = 1500;

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if (event1 == null || event2 == null) {
                Log.d(TAG, "null event");
                return false;
            }
            int[] listLocation = new int[2];
            listMembers.getLocationOnScreen(listLocation);

            // Subtracts the list's screen origin from the event point to get a list-relative point
            // for pointToPosition; the values are passed as x then y.
            int event1PoistionYinList = (int) (event1.getX() - listLocation[0]);
            int event1PoistionXinList = (int) (event1.getY() - listLocation[1]);
            int v1 = listMembers.pointToPosition(event1PoistionYinList, event1PoistionXinList); //event1 item position

            int event2PoistionYinList = (int) (event2.getX() - listLocation[0]);
            int event2PoistionXinList = (int) (event2.getY() - listLocation[1]);
            int v2 = listMembers.pointToPosition(event2PoistionYinList, event2PoistionXinList); //event2 item position

            int delta_Y = (int) (event1.getY() - event2.getY());  //Y offset, to judge in the same item

            // check velocity X to avoid scroll list

            // check position
            // check delta Y
            if ((Math.abs(delta_Y) < DELTAIL_Y_THRESHOLD) && (v1 >= 0) && (Math.abs(velocityX) > VELOCITY_X_THRESHOLD)) {
                if (velocityX > 0.0f) {
                    // swipe right hides the remove icon
                    adapter.setShowRemoveIcon(v1, false);
                    return true;
                } else {
                    // swipe left shows the remove icon
                    adapter.setShowRemoveIcon(v1, true);
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    //------------------SCENE-----------------------
    private void initSceneUI() {
        twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.group_setting_two_button_bar);
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListenerForAddScene);

        sceneFunctionBar = (BltcSceneFunctionBar) findViewById(R.id.group_setting_scene_bar);
        sceneFunctionBar.setVisibility(View.VISIBLE);
        sceneFunctionBar.setOnSceneClickListener(onSceneClickListener);
        BltcDebug.DbgLog(TAG,"initSceneUI,updateSceneFunctionBar");
        updateSceneFunctionBar();
        dialogEditSceneName = new BltcDialogInputText(this);
        dialogConfirm = new BltcDialogConfirm(this);
        dialogMessage = new BltcDialogMessage(this);
    }
    /**
     * Rebuilds the scene bar's names from group.appScenes on the UI thread. checkShowAddScenee
     * then posts its own UI-thread task to show or hide the add tile.
     */
    private void updateSceneFunctionBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> appSceneNames = new ArrayList<String>();
                for (BltcAppScene appScene : group.appScenes) {
                    appSceneNames.add(appScene.name);
                }
                sceneFunctionBar.setSceneNames(appSceneNames);
                // The log line is wrapped so that a failure while building it cannot stop the
                // refresh.
                try {
                    BltcDebug.DbgLog(TAG, "updateSceneFunctionBar,names[0]=" + (appSceneNames.size() == 0 ? "null" : appSceneNames.get(0)));
                } catch (Exception e) {
                    BltcDebug.DbgLog(TAG, e.toString());
                }
            }
        });
        checkShowAddScenee();
    }
    /**
     * Takes a free app-scene id for the group, registers the new app scene, then records each
     * member's current state under it.
     */
    private void addGroupScene(String name) {
        int id = BltcSceneController.getFreeAppSceneId(group.meshAddress);
        BltcAppScene appScene = new BltcAppScene(name,id);
        BltcSceneController.setAppScene(group.meshAddress, appScene);
        new UpdateGroupSceneHelper(group,appScene).go();
    }
    /**
     * Records one scene per member for a given app scene. mapSceneDone tracks, per member address,
     * whether that member's scene has been stored, and the database save happens only once every
     * entry is true.
     */
    private class UpdateGroupSceneHelper {
        private BltcGroup mGroup;
        private BltcAppScene mAppScene;
        /**
         * Keyed by member address; if an address repeats among the members, the entries collapse
         * into one key.
         */
        private final HashMap<Integer, Boolean> mapSceneDone = new HashMap<>();
        public UpdateGroupSceneHelper(BltcGroup group, BltcAppScene appScene) {
            this.mGroup = group;
            this.mAppScene = appScene;
            for (int i = 0; i < mGroup.getMemberSize(); i++) {
                mapSceneDone.put(mGroup.getMemberAddr(i),false);
            }
        }
        /**
         * Online members are queried through MeshCmdQueue and stored when a callback arrives.
         * Offline members, judged by cached status, are stored at once from their cached values. A
         * failed query still stores the cached values, so a failure never blocks the save.
         */
        public void go() {
            for (int i = 0; i < mGroup.getMemberSize(); i++) {
                int meshAddress = mGroup.getMemberAddr(i);
                final BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                if (light.status != ConnectionStatus.OFFLINE) {
                    QueryStatusRunnable queryStatusRunnable = new QueryStatusRunnable(meshAddress, new QueryStatusRunnable.QueryStatusCallback() {
                        @Override
                        public void getStatusSuccess(int meshAddress, int color, int colorTemperature, int cycleTime, byte mode, int brightness) {
                            int sceneId = BltcSceneController.getSceneId(mGroup.meshAddress,mAppScene.id);
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                            light.brightness = brightness;
                            light.colorTemperature = colorTemperature;
                            light.color = color;
                            light.mode = mode;
                            light.cycleTime = cycleTime;
                            BltcDebug.DbgLog(TAG,"UpdateGroupSceneHelper, query member " + light.name + " status, color=0x" + Integer.toHexString(color)
                                            + ",CT="+ colorTemperature + ",lum="+ brightness + ",mMode="+ mode + ",cycleTime="+ cycleTime);

                            updateScene(light,sceneId);
                        }

                        @Override
                        public void getStatusFail(int meshAddress) {
                            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                            Log.d(TAG, "UpdateGroupSceneHelper " + mAppScene.name + ", Query status of member " + light.name + " fail");
                            int sceneId = BltcSceneController.getSceneId(mGroup.meshAddress,mAppScene.id);
                            updateScene(light,sceneId);
                        }
                    });
                    MeshCmdQueue.getInstance().Offer(queryStatusRunnable);
                } else {
                    Log.d(TAG, "UpdateGroupSceneHelper " + mAppScene.name + ", member " + light.name + " is off-line");
                    int sceneId = BltcSceneController.getSceneId(mGroup.meshAddress,mAppScene.id);
                    updateScene(light,sceneId);
                }
                BltcDebug.DbgLog(TAG,"UpdateGroupSceneHelper, query member status, members size=" + group.getMemberSize() + ",i=" + i);
            }
        }
        /**
         * Builds the scene from the light's cached values, then forces the mode for two types
         * while keeping bit 0x80. For example, an SC light with mode 0x83 gets 0x82 and one with
         * 0x05 gets 0x02; an RGB light with 0x91 gets 0x80. Other types keep their mode. The scene
         * is stored locally, sent with scene_Add and marked done.
         */
        private void updateScene(BltcLight light, int sceneId) {
            BltcScene scene = new BltcScene();
            scene.id = sceneId;
            scene.brightness = light.brightness;
            scene.color = light.color;
            scene.colorTemperature = light.colorTemperature;
            scene.mode = light.mode;
            scene.cycleTime = light.cycleTime;

            if (light.type == BltcLight.LightType.SC ) {
                // The mode is a byte, so it is masked with 0xFF to compare it unsigned; without
                // the mask, 0x83 would be read as -125 and fail the test.
                if ((light.mode& 0xFF) >= 0x80) {
                    scene.mode = (byte) 0x82;
                } else {
                    scene.mode = 0x02;
                }
            } else if (light.type == BltcLight.LightType.RGB) {
                if ((light.mode& 0xFF) >= 0x80) {
                    scene.mode = (byte) 0x80;
                } else {
                    scene.mode = 0x00;
                }
            }

            BltcSceneController.setScene(light.meshAddress, scene);
            BltcMeshCommand.getInstance().scene_Add(light.meshAddress, scene.id, scene);
            Log.d(TAG, "UpdateGroupSceneHelper,scene add, MemberAddress="+light.meshAddress
                    +",appScene.id="+mAppScene.id+",scene.id=" + scene.id   +",scene size=" +light.scenes.size());
            mapSceneDone.put(light.meshAddress, true);
            checkSaveScene();

        }
        /**
         * Saves only when no member is still false, under the group address and this app scene.
         */
        private void checkSaveScene() {
            if(!mapSceneDone.containsValue(false)) {
                DatabaseController.getInstance().saveAppSceneAndScene(group.meshAddress, mAppScene);
                BltcDebug.DbgLog(TAG, "UpdateGroupSceneHelper,save to database");
            }
        }
    }
    /**
     * Looks up the app scene by the name being edited and renames it only when newSceneName is set
     * and differs. It then records every member's current state under the same app scene again.
     * With no matching scene it only logs.
     */
    private void modifyGroupScene() {
        BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, editingSceneName);
        if (appScene == null) {
            Log.d(TAG, "Can't get AppScene " + editingSceneName);
            return;
        }
        if (newSceneName != null && ! newSceneName.equals(editingSceneName)) {
            BltcSceneController.modifySceneName(group.meshAddress, editingSceneName, newSceneName);
        }
        new UpdateGroupSceneHelper(group, appScene).go();
    }
    /**
     * Sends scene_Remove to every member, even one with no local copy of the scene. An exception
     * for one member is caught so that the loop continues. Only after all members does it remove
     * the app scene from the controller and the database.
     */
    private void removeAppSceneAndScene() {
        // The scene name is the one being edited. This must run before hideEditSceneUI clears it.
        String sceneName = editingSceneName;
        BltcAppScene appScene = BltcSceneController.getAppScene(group.meshAddress, sceneName);
        if (appScene == null) {
            Log.d(TAG, "removeAppSceneAndScene, can't get AppScene " + sceneName);
            return;
        }
        int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
        BltcDebug.DbgLog(TAG, "removeAppSceneAndScene, appScene=" + appScene.name + ",appScene.id=" + appScene.id  + ",sceneId=" + sceneId);
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberAddr = group.getMemberAddr(i);
            try {
                BltcScene scene = BltcSceneController.getScene(memberAddr, sceneId);
                if (scene == null) {
                    BltcDebug.DbgLog(TAG, "removeAppSceneAndScene, memberAddr=" + memberAddr + ", got null scene");
                }
                BltcMeshCommand.getInstance().scene_Remove(memberAddr, sceneId);
            } catch (Exception e) {
                e.toString();
            }
        }
        BltcSceneController.removeAppSceneAndScene(group.meshAddress, appScene);
        DatabaseController.getInstance().removeAppSceneAndScene(group.meshAddress, appScene);
    }
    /**
     * Loads the scene on the whole group with a single scene_Load to the group address. When
     * getSceneId returns -1010, this is only logged and the call is still made with that id.
     */
    private void applyScene(String sceneName) {
        BltcAppScene appScene = BltcSceneController.getAppScene(groupAddress, sceneName);
        if (appScene == null) {
            Log.d(TAG, "applyScene, can't get scene " + sceneName);
            return;
        }
        Log.d(TAG, "applyScene," + appScene.name);
        int sceneId = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
        if(sceneId == -1010) {
            Log.d(TAG,"applyScene, get sceneId fail");
        }
        BltcMeshCommand.getInstance().scene_Load(group.meshAddress, sceneId);
    }

    /**
     * A group holds at most five app scenes. Below that, the dialog is pre-filled with the default
     * name for the next free id; at five, a full message is shown instead.
     */
    private void prepareAddScene() {
        String sceneName;
        if (group.appScenes.size() < 5) {
            int id = BltcSceneController.getFreeAppSceneId(group.meshAddress);
            sceneName = BltcSceneController.getDefaultAppSceneName(id);
             showAddSceneNameDialog(sceneName);
        } else {
            showMessageDialog(getString(R.string.scene_full_title), group.name + getString(R.string.scene_full_message));
        }
    }

    /**
     * Reuses the single message dialog created in initSceneUI, and does nothing while isShowing is
     * false.
     */
    private void showMessageDialog(String title, String message) {
        if (! isShowing) {
            return;
        }
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.setOnButtonClickListener(onMessageDialogClickListener);
        dialogMessage.show();
    }

    private void showAddSceneNameDialog(String defaultName) {
        if (! isShowing) {
            return;
        }
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        dialogEditSceneName.setInputText(defaultName);
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditSceneName.setOnButtonClickListener(onAddSceneNameDialogButtonClickLisener);
        dialogEditSceneName.show();
    }

    /**
     * Confirming a message does nothing beyond what the dialog itself does.
     */
    private BltcDialogMessage.OnButtonClickListener onMessageDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {

        }
    };
    /**
     * A valid name enters add mode, with the name shown in the header. Any rejected name shows a
     * message instead. The input dialog is closed in every case, so after an error the user must
     * tap the add tile again.
     */
    private BltcDialogInputText.OnButtonClickListener onAddSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            String sceneName = dialogEditSceneName.getInputText().toString();
            String result = checkSceneName(sceneName);
            if (result.equals(SCENE_NAME_OK)) {
                showAddSceneUI(sceneName);
            } else if (result.equals(SCENE_NAME_EMPTY)) {
                showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
            } else if (result.equals(SCENE_NAME_DULPLICATE)) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
            } else if (result.equals(SCENE_NAME_SPACE_AT_START)) {
                showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
            }
            dialogEditSceneName.dismiss();
        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditSceneName.dismiss();
        }
    };

    /**
     * Checks run in this order: empty, duplicate, leading space. For example, a single space has
     * length 1 and, unless it is already taken, returns the leading-space token. Only the first
     * character is checked, so trailing spaces pass.
     */
    private String checkSceneName(String inputName) {
        if (inputName.length() < 1) {
            return SCENE_NAME_EMPTY;
        }
        if (isGroupSceneNameDuplicate(inputName)) {
            return SCENE_NAME_DULPLICATE;
        }
        if (inputName.charAt(0) == ' ') {
            return SCENE_NAME_SPACE_AT_START;
        }
        return SCENE_NAME_OK;
    }

    /**
     * Case-sensitive exact match against the names of the group's app scenes.
     */
    private boolean isGroupSceneNameDuplicate(String newName) {
        boolean duplicate = false;
        for (int i = 0; i < group.appScenes.size(); i++) {
            BltcAppScene appScene = group.appScenes.get(i);
            if (appScene.name.equals(newName)) {
                duplicate = true;
                break;
            }
        }
        return duplicate;
    }

    private boolean isEditingScene() {
        // Edit and add modes both show the two-button bar, so its visibility is the only flag for
        // either mode.
        return twoButtonBar.getVisibility() == View.VISIBLE;
    }
    /**
     * Shows the scene name in the group header and hides the add-member and timer icons, so that
     * member changes cannot start mid-edit.
     */
    private void showEditSceneUI(String sceneName) {
        textName.setText(sceneName);
        imageGroupNameEdit.setVisibility(View.VISIBLE);
        imageAddNewMemberLight.setVisibility(View.INVISIBLE);
        mImageTimer.setVisibility(View.INVISIBLE);
        twoButtonBar.setVisibility(View.VISIBLE);
        twoButtonBar.setRightButtonName(getString(R.string.button_remove));
    }

    private void showAddSceneUI(String sceneName) {
        showEditSceneUI(sceneName);
        // In add mode the right button cancels, matching the add handler's clickRight.
        twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
    }

    /**
     * Clears both scene name fields and puts back the group name and the hidden icons. Handlers
     * that need editingSceneName must call this last.
     */
    private void hideEditSceneUI() {
        editingSceneName = "";
        newSceneName = null;
        textName.setText(group.name);
        imageGroupNameEdit.setVisibility(View.VISIBLE);
        imageAddNewMemberLight.setVisibility(View.VISIBLE);
        mImageTimer.setVisibility(View.VISIBLE);
        twoButtonBar.setVisibility(View.INVISIBLE);

    }

    /**
     * newSceneName is cleared first, so a rejected name leaves no rename pending. Because
     * checkSceneName tests against existing scenes, entering the scene's current name is reported
     * as a duplicate.
     */
    private BltcDialogInputText.OnButtonClickListener onEditSceneNameDialogButtonClickLisener = new BltcDialogInputText.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View view) {
            newSceneName = null;
            String sceneName = dialogEditSceneName.getInputText().toString();
            String result = checkSceneName(sceneName);
            if (result.equals(SCENE_NAME_OK)) {
                newSceneName = sceneName;
                showEditSceneUI(newSceneName);
            } else if (result.equals(SCENE_NAME_EMPTY)) {
                showMessageDialog(getString(R.string.scene_name_empty_title), getString(R.string.scene_name_empty_message));
            } else if (result.equals(SCENE_NAME_DULPLICATE)) {
                showMessageDialog(getString(R.string.scene_name_duplicate_title), getString(R.string.scene_name_duplicate_message));
            } else if (result.equals(SCENE_NAME_SPACE_AT_START)) {
                showMessageDialog(getString(R.string.scene_name_illegal_title), getString(R.string.scene_name_illegal_message));
            }
            dialogEditSceneName.dismiss();

        }

        @Override
        public void onNegativeButtonClick(View view) {
            dialogEditSceneName.dismiss();
        }
    };
    private void showEditSceneNameDialog() {
        if (! isShowing) {
            return;
        }
        dialogEditSceneName.setTitle(getString(R.string.scene_name_input_title));
        // Pre-filled from the header, which shows the scene name, or the pending new name after an
        // earlier rename.
        dialogEditSceneName.setInputText(textName.getText().toString());
        dialogEditSceneName.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogEditSceneName.setOnButtonClickListener(onEditSceneNameDialogButtonClickLisener);
        dialogEditSceneName.show();
    }

    /**
     * While editing, the selection is kept, because it names the scene under edit and
     * memberLightSetting reads it from the bar.
     */
    private void deSelectScene() {
        if (! isEditingScene()) {
            sceneFunctionBar.setSelectedName("");
        }
    }

    /**
     * Reads the scenes from the first online member; if every member is offline, it only logs.
     */
    private void getScenes() {
        BltcLight light = getOnlineMemberLight();
        if (light != null) {
            getScenes(light);
        } else {
            BltcDebug.DbgLog(TAG, "getScenes, all members are disconnected");
        }
    }

    /**
     * Returns the first member, in group order, whose cached status is not OFFLINE, or null when
     * none qualifies or the group has no members.
     */
    private BltcLight getOnlineMemberLight() {
        BltcLight onlineMember = null;
        for (int i = 0; i < group.getMemberSize(); i++) {
            int memberAddr = group.getMemberAddr(i);
            BltcLight light = BltcLights.getInstance().getByMeshAddress(memberAddr);
            if (light.status == ConnectionStatus.OFFLINE) {
                continue;
            } else {
                onlineMember = light;
                break;
            }
        }
        return onlineMember;
    }

    /**
     * The busy dialog closes only on a success callback for this light's address. onFail just logs
     * and leaves the dialog as it is.
     */
    private void getScenes(final BltcLight light) {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetScenesHelper.Callback callback = new GetScenesHelper.Callback() {
            @Override
            public void getScenes(int meshAddress, ArrayList<BltcScene> scenes) {
                if (meshAddress == light.meshAddress) {
                    syncGroupScene(scenes);
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                }
            }

            @Override
            public void onFail(String error) {
                Log.d(TAG, "getScenes of " + light.name + ":" + light.meshAddress + " fail," + error);
            }
        };
        GetScenesHelper getScenesHelper = new GetScenesHelper(light.meshAddress, callback, group.meshAddress);
        getScenesHelper.start();
    }

    /**
     * Merges the member's scenes into the group through BltcSceneController, then refreshes the
     * scene bar on the UI thread.
     */
    private void syncGroupScene(ArrayList<BltcScene> scenes) {
        BltcSceneController.syncGroupScene(group, scenes);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BltcDebug.DbgLog(TAG,"syncGroupScene,updateSceneFunctionBar");
                updateSceneFunctionBar();
            }
        });
    }

    private void getSceneMap() {
        BltcLight onlineMember = getOnlineMemberLight();
        if (onlineMember != null) {
            getSceneMap(onlineMember);
        } else {
            BltcDebug.DbgLog(TAG, "can not get scenes, all members of " + group.name + " are disconnected");
        }
    }

    /**
     * Asks one online member for the scene map of this group's table only. getSceneTableIdx must
     * return 0, 1 or 2; for example, index 1 gives flags false, true, false. On success the
     * group's app scenes are synced to the returned ids and the bar is redrawn.
     */
    private void getSceneMap(final BltcLight light) {
        GetSceneMapRunnable.GetSceneMapCallback getSceneMapCallback = new GetSceneMapRunnable.GetSceneMapCallback() {
            @Override
            public void getSceneMapTableSuccess(int meshAddress, List<Integer> sceneIds) {
                BltcSceneController.syncGroupAppScene(group, sceneIds);
                BltcDebug.DbgLog(TAG,"getSceneMapTableSuccess,updateSceneFunctionBar,mDevice="+light.name+":"+light.meshAddress+",sceneids="+ Arrays.toString(sceneIds.toArray(new Integer[sceneIds.size()])));
                updateSceneFunctionBar();
            }

            @Override
            public void getSceneMapTableFail(int meshAddress) {
                BltcDebug.DbgLog(TAG, "getSceneMap fail, meshAddr=" + meshAddress);
            }
        };
        boolean[] tableFlags = new boolean[]{false,false,false}; // one flag per scene table
        int idx = BltcSceneController.getSceneTableIdx(groupAddress);
        tableFlags[idx] = true;
        GetSceneMapRunnable runnable = new GetSceneMapRunnable(light.meshAddress,tableFlags,getSceneMapCallback);
        MeshCmdQueue.getInstance().Offer(runnable);
    }

    /**
     * Hides the add tile when the group has no members and shows it otherwise, always on the UI
     * thread.
     */
    private void checkShowAddScenee() {
         runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 if (group.isMemberEmpty()) {
                     sceneFunctionBar.setAddSceneVisibility(View.GONE);
                 } else {
                     sceneFunctionBar.setAddSceneVisibility(View.VISIBLE);
                 }
             }
         });
    }

}
