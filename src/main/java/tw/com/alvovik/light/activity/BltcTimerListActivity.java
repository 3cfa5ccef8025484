/*
 * Shows, adds, removes and toggles the timers of one light or group, whose mesh address comes in
 * the "meshAddress" intent extra. On each start it reads the schedule sets from the device through
 * GetScheduleSetsHelperV2 and reconciles the shared BltcTimers singleton and the schedule sets of
 * the light, the group and its members with what came back. A detail list shows each timer;
 * tapping a row toggles the timer and sends alarmSetEnable to the device, and a long press opens
 * BltcTimerSettingActivity. A remove mode swaps in a multi-select grid, and confirming it deletes
 * the marked timers from BltcTimers and the database, after an offline warning when needed.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetScheduleSetsHelperV2;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.BltcTimers.BltcTimer;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.WeekSelectCircleIncludeLayout;

public class BltcTimerListActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    private TextView textTimerRemove;
    private ImageView imageTimerRemove;
    private ImageView imageTimerAdd;
    /**
     * Multi-select grid adapter used only in remove mode; removeTimer and clickLeft read its
     * positions and selection marks, so its order must match the filtered BltcTimers order it was
     * built from.
     */
    private BltcTimerRemoveAdapter mAdapterRemove;
    /**
     * One GridView with two roles: it starts with mGridListAdapter, and showTimerRemoveUI swaps in
     * mAdapterRemove. Its visibility is what onSaveInstanceState records as the remove-mode flag.
     */
    private GridView gridTimer;
    /// timer detail list
    private ListView detailList;
    private BltcTimerDetailListAdapter mDetailListAdapter;

    private LinearLayout layoutDivider;
    private BltcTwoButtonBar twoButtonBar;
    /**
     * Refreshed in onResume whichever adapter gridTimer currently holds; each refresh rebuilds its
     * icon and name arrays from BltcTimers.
     */
    private BltcTimerGridListAdapter mGridListAdapter;
    /**
     * Mesh address from the intent. 0 is the default and makes every adapter list all timers;
     * below 0x8000 it is a light, 0x8000 and up a group.
     */
    private int mTargetAddress;
    /**
     * Used by syncScheduleSet; the other methods fetch the same singleton into a local variable.
     */
    private BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
    private ImageView imageCreateNewTimer;
    private LinearLayout layoutCreateNewTimer;
    /**
     * Set only from the saved bundle; onStart and restoreSavedInstanceState read it to pick the
     * mode. Pressing the remove button does not change it.
     */
    private boolean isShowTimerRemoveUi = false;
    /**
     * Left button is confirm, right is cancel, as set in onCreate.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        // Order matters: timers are removed first, then hideTimerRemoveUI refreshes the detail
        // list from the smaller timer set, then the hint or list is chosen from the remaining
        // count.
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                removeTimer();
                hideTimerRemoveUI();
                updateCreateNewTimerUi();
            }
        };

        // Cancel path: leaves the timers alone and returns to the detail list.
        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                hideTimerRemoveUI();
            }
        };

        // Scans the marked entries and stops at the first one whose target is offline; the warning
        // dialog then gets go and noGo, so removal waits for the user's answer. Example: entries 1
        // and 3 marked, 1 offline, so only 1's warning shows and 3 is never checked. With no
        // offline target, go runs at once.
        @Override
        public void clickLeft() {
            BltcTimers timers = BltcTimers.getInstance();
            Boolean hasOffLine = false;
            for (int index = 0; index < mAdapterRemove.getCount(); index++) {
                if (mAdapterRemove.isSelected(index)) {
                    BltcTimers.BltcTimer scheduler = timers.getTimer(mAdapterRemove.getItem(index), mTargetAddress);
                    if (isTimerTargetOffLine(scheduler)) {
                        // Same light/group split used across this class: addresses below 0x8000
                        // are lights.
                        if (scheduler.targetMeshAddr < 0x8000) {
                            BltcLight localLight = BltcLights.getInstance().getByMeshAddress(scheduler.targetMeshAddr);
                            BltcUtil.showOffLineWarning(BltcTimerListActivity.this, localLight.name, go, noGo);
                        } else {
                            BltcGroup localGroup = BltcGroups.getInstance().getByMeshAddress(scheduler.targetMeshAddr);
                            // For a group the warning names one offline member as well as the
                            // group.
                            BltcLight localLight = BltcGroups.getOffLineMember(localGroup);
                            BltcUtil.showGroupMemberOffLineWarning(BltcTimerListActivity.this, localGroup.name, localLight.name, go, noGo);
                        }
                        hasOffLine = true;
                        break;
                    }
                }
            }
            if (!hasOffLine) {
                go.run();
            }
        }

        @Override
        public void clickRight() {
            noGo.run();
        }
    };
    /**
     * The position goes straight to BltcTimers.getTimer(int), so it indexes the whole shared timer
     * list. The grid adapter is then refreshed so its icon shows the new enable state.
     */
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            BltcTimers.BltcTimer scheduler = BltcTimers.getInstance().getTimer(position);
            toggleTimerEnable(scheduler);
            mGridListAdapter.notifyDataSetChanged();
        }
    };

    private BltcIconListAdapter.OnItemLongClickListener onItemLongClickListener = new BltcIconListAdapter.OnItemLongClickListener() {
        @Override
        public void onItemLongClick(int position) {
            String timerName = BltcTimers.getInstance().getName(position);
            startTimerSettingActivity(timerName);
        }
    };
    /**
     * Flips only the local schedule-set flag and redraws; unlike toggleTimerEnable, it sends no
     * mesh command and does not save.
     */
    private AdapterView.OnItemClickListener onTimerDetailItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(position);
            BltcScheduleSet scheduleSet = BltcTimers.getInstance().getScheduleSet(timer);
            scheduleSet.enable = !scheduleSet.enable;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mDetailListAdapter.notifyDataSetChanged();
                }
            });
            Log.d(TAG, "onTimerDetailItemClickListener, click " + timer.name + ",enable=" + scheduleSet.enable);
        }
    };
    /**
     * Returning false leaves the long-click event unconsumed.
     */
    private AdapterView.OnItemLongClickListener onTimerDetailItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) mDetailListAdapter.getItem(position);
            startTimerSettingActivity(timer.name);
            Log.d(TAG, "onTimerDetailItemLongClickListener," + timer.name);
            return false;
        }
    };
    /**
     * Bundle key for the remove-mode flag written in onSaveInstanceState.
     */
    private String KEY_IS_SHOW_REMOVE_TIMER_UI = "is show remote timer UI";
    /**
     * Finds the views, wires the buttons and builds the adapters. mTargetAddress must be read
     * before the detail adapter is built, because that adapter keeps its own copy of the address.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_list);
        this.imageBack = (ImageView) findViewById(R.id.image_back);
        this.imageBack.setOnClickListener(this);
        ///add
        this.imageTimerAdd = (ImageView) findViewById(R.id.image_timer_add);
        this.imageTimerAdd.setOnClickListener(this);
        ///delete
        this.imageTimerRemove = (ImageView) findViewById(R.id.image_timer_remove);
        this.imageTimerRemove.setOnClickListener(this);
        ///remove title,confirm dialog
        this.textTimerRemove = (TextView) findViewById(R.id.text_timer_remove);
        this.layoutDivider = (LinearLayout) findViewById(R.id.layout_divider_timer_list);
        this.twoButtonBar = (BltcTwoButtonBar) findViewById(R.id.two_button_bar_timer_list);
        this.twoButtonBar.setLeftButtonName(getString(R.string.button_confirm));
        this.twoButtonBar.setRightButtonName(getString(R.string.button_cancel));
        this.twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);
        //the grid of timer
        mGridListAdapter = new BltcTimerGridListAdapter(this);
        this.gridTimer = (GridView) findViewById(R.id.grid_timer);
        this.gridTimer.setAdapter(mGridListAdapter);
        Intent intent = getIntent();
        // Read after mGridListAdapter was built, so that adapter's first collectData sees 0 and
        // takes every timer; its later notifyDataSetChanged calls collect again with this address.
        mTargetAddress = intent.getIntExtra("meshAddress", 0);
        this.detailList = (ListView) findViewById(R.id.list_timer_detail);
        this.mDetailListAdapter = new BltcTimerDetailListAdapter(this, mTargetAddress);
        this.detailList.setAdapter(this.mDetailListAdapter);

        // hideTimerRemoveUI needs only the views and mDetailListAdapter, both set above;
        // mAdapterRemove is created just after.
        hideTimerRemoveUI();//set initial apperance
        mAdapterRemove = new BltcTimerRemoveAdapter(this);
        ///no timer ui
        this.layoutCreateNewTimer = findViewById(R.id.layout_add_timer_hint);
        this.imageCreateNewTimer = findViewById(R.id.image_plus);
        this.imageCreateNewTimer.setOnClickListener(this);
        // On recreation the remove-mode flag is restored here; onRestoreInstanceState restores it
        // again later with the same bundle.
        if (savedInstanceState != null) {
            restoreSavedInstanceState(savedInstanceState);
        }
    }

    @Override
    protected void onStart() {
        BltcDebug.DbgLog(TAG, "onStart");
        super.onStart();
        // Only 0 < address < 0x8000 is treated as a light, 0x8000 and up as a group; the default
        // 0 (all timers) reads nothing. This runs on every onStart, so returning from the setting
        // screen re-syncs with the device.
        if(mTargetAddress > 0 && mTargetAddress < 0x8000){
            loadLightTimer();
        }else if(mTargetAddress >= 0x8000){
            loadGroupTimer();
        }
        // After the device load has been started, the mode from the flag is applied again.
        BltcDebug.DbgLog(TAG, "boolean isShowTimerRemoveUi=" + isShowTimerRemoveUi);
        if (isShowTimerRemoveUi) {
            showTimerRemoveUI();
        } else {
            hideTimerRemoveUI();
        }
    }
    /**
     * Redraws both adapters and the hint from the shared timers, which BltcTimerSettingActivity
     * may have changed. Called on the main thread, runOnUiThread runs the block at once.
     */
    @Override
    protected void onResume(){
        BltcDebug.DbgLog(TAG, "onResume");
        super.onResume();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                 mGridListAdapter.notifyDataSetChanged();
                 mDetailListAdapter.notifyDataSetChanged();
                 updateCreateNewTimerUi();
            }
        });
        // Without a mesh login, a reconnect is started; handleAutoConnect blocks the screen with a
        // busy dialog meanwhile.
        if(!TelinkLightService.Instance().isLogin()){
            BltcDebug.DbgLog(TAG, "not login, launch autoConnect");
            handleAutoConnect();
        }
    }
    /**
     * Shows a busy dialog for at most 8 s (8 * 1000 ms) and polls the login every 200 ms. A
     * successful login dismisses the dialog and cancels the timeout. The timeout dismisses the
     * dialog and stops the poll, which otherwise re-posts itself until login succeeds.
     */
    private void handleAutoConnect() {
        // Starts the reconnect via the static method of the grid light list screen; this method
        // only watches its result.
        BltcGridLightListActivity.autoConnect();
        final BltcBusyDialog dialogBusy = new BltcBusyDialog(this);
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();

        // A Handler built without arguments uses the current thread's looper, so here both
        // runnables run on the main thread.
        final Handler handler = new Handler();
        final Runnable runnableBusyTimeOut = new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
                // Clearing every callback also removes the pending login poll, so the loop ends at
                // the timeout.
                handler.removeCallbacksAndMessages(null);
            }
        };
        handler.postDelayed(runnableBusyTimeOut, 8 * 1000);
        //check if login success
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TelinkLightService.Instance().isLogin()) {
                    dialogBusy.dismiss();
                    handler.removeCallbacks(runnableBusyTimeOut);
                } else {
                    // Example: login completes at 1.1 s, so the poll at 1.2 s sees it, dismisses
                    // the dialog and removes the 8 s timeout.
                    handler.postDelayed(this, 200);
                }
            }
        }, 200);
    }
    /**
     * With at least one timer for the target the list shows and the add hint hides, else the other
     * way round.
     */
    private void updateCreateNewTimerUi() {
        BltcTimers timers = BltcTimers.getInstance();
        if (timers.getTargetTimerCount(mTargetAddress) > 0) {
            layoutCreateNewTimer.setVisibility(View.GONE);
            detailList.setVisibility(View.VISIBLE);
        } else {
            layoutCreateNewTimer.setVisibility(View.VISIBLE);
            detailList.setVisibility(View.GONE);
        }
    }

    /**
     * Both add buttons pass an empty name; row long clicks pass an existing timer's name.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                this.onBackPressed();
                break;
            case R.id.image_timer_add:
            case R.id.image_plus:
                startTimerSettingActivity("");
                break;
            case R.id.image_timer_remove:
                showTimerRemoveUI();
                break;
        }
    }

    /**
     * A group target with no members gets a warning instead of the setting screen. The meshAddress
     * extra is added only for a positive address, so target 0 starts the screen without it.
     */
    private void startTimerSettingActivity(String name) {
        if (mTargetAddress >= 0x8000) {
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
            if (group.isMemberEmpty()) {
                showTargetGroupEmptyWarning();
                return;
            }
        }

        Intent intent = new Intent(this, BltcTimerSettingActivity.class);
        intent.putExtra("TIMER_NAME", name);
        if (mTargetAddress > 0) {
            intent.putExtra("meshAddress", mTargetAddress);
        }
        this.startActivity(intent);
    }

    private void showTargetGroupEmptyWarning() {
        // Returns early when isShowing, a field of BaseActivity, is false, so no dialog is built
        // then.
        if (!this.isShowing) {
            return;
        }
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(BltcUtil.getStringResource(R.string.warnning_title));
        dialog.setMessage(BltcUtil.getStringResource(R.string.alert_group_timer_error));
        dialog.setButtonName(BltcUtil.getStringResource(R.string.button_confirm));
        dialog.show();
    }

    /**
     * Hides the detail list and shows the grid with the remove adapter; RefreshData rebuilds its
     * entries from the current timers before the adapter is attached.
     */
    private void showTimerRemoveUI() {
        this.textTimerRemove.setVisibility(View.VISIBLE);
        this.layoutDivider.setVisibility(View.VISIBLE);
        this.twoButtonBar.setVisibility(View.VISIBLE);
        //////////hide detail
        this.detailList.setVisibility(View.GONE);
        ////show timer remove ui
        this.gridTimer.setVisibility(View.VISIBLE);
        mAdapterRemove.RefreshData();
        gridTimer.setAdapter(mAdapterRemove);
        mAdapterRemove.notifyDataSetChanged();
    }

    /**
     * Leaves remove mode: the grid and confirm bar hide, and the detail list shows and rereads
     * BltcTimers.
     */
    private void hideTimerRemoveUI() {
        this.textTimerRemove.setVisibility(View.GONE);
        this.layoutDivider.setVisibility(View.GONE);
        this.twoButtonBar.setVisibility(View.GONE);
        this.gridTimer.setVisibility(View.GONE);
        this.detailList.setVisibility(View.VISIBLE);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mDetailListAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Walks the target's timers from the top index down. Example: count 3 checks indices 2, 1, 0,
     * so each removal leaves the lower indices still to be checked where they were. BltcTimers is
     * saved once after the loop.
     */
    private void removeTimer() {
        BltcTimers timerMgr = BltcTimers.getInstance();
        //remove backward to avoid index shifting in arrayList
        for (int i = timerMgr.getTargetTimerCount(mTargetAddress); i > 0; i--) {
            int index = i - 1;
            if (mAdapterRemove.isSelected(index)) {
                String timerName = mAdapterRemove.getItem(index);
                // The timer object is fetched before the manager removal so the database call
                // still receives it.
                BltcTimers.BltcTimer timer = timerMgr.getTimer(timerName, mTargetAddress);
                //remove on timerMgr
                timerMgr.removeTimerAndScheduleSet(timerName, mTargetAddress);
                ////remove on database
                DatabaseController.getInstance().removeTimerAndScheduleSet(timer);
            }
        }
        timerMgr.save();
    }

    /**
     * A light counts as offline only if it is known and its status is OFFLINE; a group counts as
     * offline if getOffLineMember finds any member offline. An unknown target yields false.
     */
    private boolean isTimerTargetOffLine(BltcTimers.BltcTimer timer) {
        if (timer.targetMeshAddr < 0x8000) {
            BltcLight localLight = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (localLight == null) {
                return false;
            }
            if (localLight.status == ConnectionStatus.OFFLINE) {
                return true;
            }
        } else {
            BltcGroup localGroup = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (localGroup == null) {
                return false;
            }
            BltcLight localLight = BltcGroups.getInstance().getOffLineMember(localGroup);
            if (localLight != null) {
                return true;
            }
        }
        return false;
    }
    /**
     * Finds the schedule set with the timer's alarmIdStart, flips its flag and sends
     * alarmSetEnable. For a group, the group's set is flipped and the new value is sent to each
     * member that has a matching set. Any early return skips the save at the end.
     */
    private void toggleTimerEnable(BltcTimers.BltcTimer timer) {
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        if (timer.targetMeshAddr < 0x8000) {
            BltcLight localLight = BltcLights.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (localLight == null) {
                return;
            }
            BltcScheduleSet scheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(localLight.scheduleSets, timer.alarmIdStart);
            if (scheduleSet == null) {
                Log.d(TAG, "toggleTimerEnable, not found scheduleSet " + timer.name);
                return;
            }
            scheduleSet.enable = !scheduleSet.enable;
            //send command to device
            BltcMeshCommand.getInstance().alarmSetEnable(localLight.meshAddress, scheduleSet.enable, scheduleSet);
        } else {
            BltcGroup localGroup = BltcGroups.getInstance().getByMeshAddress(timer.targetMeshAddr);
            if (localGroup == null) {
                return;
            }
            BltcScheduleSet scheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(localGroup.scheduleSets, timer.alarmIdStart);
            if (scheduleSet == null) {
                Log.d(TAG, "toggleTimerEnable, not found scheduleSet " + timer.name);
                return;
            }
            scheduleSet.enable = !scheduleSet.enable;
            String groupMemberScheduleSetName = scheduleSetController.converToGroupMemberScheduleName(scheduleSet.name);
            //set all group member scheduleSet enable flag true/false
            for (int i = 0; i < localGroup.getMemberSize(); i++) {
                BltcLight light = localGroup.getMemberLight(i);
                BltcScheduleSet minScheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(light.scheduleSets, timer.alarmIdStart);
                if (minScheduleSet != null) {
                    // The member takes the group's new value instead of flipping its own, so
                    // members whose flag differed end up matching the group. Example: group true
                    // to false, so each matching member gets false and its own alarmSetEnable.
                    minScheduleSet.enable = scheduleSet.enable;
                    BltcMeshCommand.getInstance().alarmSetEnable(light.meshAddress, minScheduleSet.enable, minScheduleSet);
                }
            }
        }
        BltcTimers.getInstance().save();
    }
    /**
     * Shows a busy dialog and asks the light itself for its schedule sets. On success the timers
     * are reconciled and the view refreshed; on failure only the dialog closes and the local
     * timers stay as they are.
     */
    private void loadLightTimer() {
        final BltcBusyDialog busyDialog = new BltcBusyDialog(BltcTimerListActivity.this);
        busyDialog.show();
        GetScheduleSetsHelperV2.Callback callback = new GetScheduleSetsHelperV2.Callback() {
            @Override
            public void getScheduleSets(int targetMeshAddress, ArrayList<BltcScheduleSet> scheduleSetArray, ArrayList<Integer> alarmIdStarts) {
                // Replies for another address are ignored, and the dialog then stays open.
                if (mTargetAddress == targetMeshAddress) {
                    syncTimersV2(scheduleSetArray, targetMeshAddress, alarmIdStarts);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCreateNewTimerUi();
                            mDetailListAdapter.notifyDataSetChanged();
                        }
                    });
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                }
            }
            @Override
            public void onFail(String reason) {
                BltcDebug.DbgLog(TAG, "sync timers fail," + reason);
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
            }
        };
        // The third argument is 0 for a light; loadGroupTimer passes the group address there
        // instead.
        GetScheduleSetsHelperV2 helper = new GetScheduleSetsHelperV2(mTargetAddress, callback, 0);
        BltcDebug.DbgLog("SyncTimer", this.toString() + " new GetScheduleSetsHelper," + helper.toString());
        helper.start();
    }
    /**
     * Returns the first member whose status is not OFFLINE, or null if the group has no members or
     * all of them are offline.
     */
    private BltcLight getOnLineMember(BltcGroup group) {
        for (int member : group.getMembersAddresses()) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(member);
            if (!light.status.equals(ConnectionStatus.OFFLINE)) {//成員有一人線上即可
                return light;
            }
        }
        return null;
    }

    /**
     * Group timers are read from one online member, and the reply is stored under the group
     * address. With every member offline it returns before any dialog, so the local timers are
     * kept.
     */
    private void loadGroupTimer() {
        BltcDebug.DbgLog("SyncTimer", "loadGroupTimer");
        final BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
        final BltcLight member = getOnLineMember(group);
        if (member == null) {
            Log.d("SyncTimer", "Group " + group.name + ", all members is off line, stop load groups timers");
            return;
        }
        final BltcBusyDialog busyDialog = new BltcBusyDialog(BltcTimerListActivity.this);
        busyDialog.show();
        GetScheduleSetsHelperV2.Callback callback = new GetScheduleSetsHelperV2.Callback() {
            @Override
            public void getScheduleSets(int targetMeshAddress, ArrayList<BltcScheduleSet> scheduleSetArray, ArrayList<Integer> alarmIdStarts) {
                // The reply carries the member's address, so the match is on the member, but
                // syncTimersV2 gets the group address.
                if (member.meshAddress == targetMeshAddress) {
                    syncTimersV2(scheduleSetArray, group.meshAddress, alarmIdStarts);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateCreateNewTimerUi();
                            mDetailListAdapter.notifyDataSetChanged();
                        }
                    });
                    if (busyDialog != null && busyDialog.isShowing()) {
                        busyDialog.dismiss();
                    }
                }
            }
            @Override
            public void onFail(String reason) {
                BltcDebug.DbgLog(TAG, "sync timers fail," + reason);
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
            }
        };
        // The member is queried with the group address as the third argument.
        GetScheduleSetsHelperV2 helper = new GetScheduleSetsHelperV2(member.meshAddress, callback, mTargetAddress);
        helper.start();
        BltcDebug.DbgLog("SyncTimer", this.toString() + " new GetScheduleSetsHelperV2," + helper.toString());
    }
    /**
     * Step 1 drops each local timer whose alarmIdStart is absent from the device's list. Example:
     * local alarmIdStarts 1, 5 and 9 with remote 1 and 9, so the timer at 5 goes. Loops run
     * backward over the copied list while entries are removed. Step 2 merges each received set.
     * BltcTimers is not saved here.
     */
    private void syncTimersV2(ArrayList<BltcScheduleSet> receiveSets, int targetAddress, ArrayList<Integer> alarmIdStarts) {
        //1.remove local timer when target alarmIdStart don't exist
        ArrayList<BltcTimers.BltcTimer> localTimers = BltcTimers.getTimersOfTarget(targetAddress);

        // An empty remote list removes every local timer of the target, the same result the
        // general loop below gives when nothing matches.
        if (alarmIdStarts.size() == 0 && localTimers.size() > 0) {
            for (int index = localTimers.size() - 1; index >= 0; index--) {
                BltcTimers.BltcTimer timer = localTimers.get(index);
                BltcTimers.getInstance().removeTimerAndScheduleSet(timer, targetAddress);
                localTimers.remove(timer);
                BltcDebug.DbgLog("SyncTimer", "remove should not exist time " + timer.name
                        + ",id=" + timer.id + ",alarmIdStart=" + timer.alarmIdStart);
            }
        } else {
            for (int index = localTimers.size() - 1; index >= 0; index--) {
                BltcTimers.BltcTimer localTimer = localTimers.get(index);
                boolean isValid = false;
                for (int alarmIdStart : alarmIdStarts) {
                    if (alarmIdStart == localTimer.alarmIdStart) {
                        isValid = true;
                        break;
                    }
                }
                // A timer with no matching alarmIdStart is removed from the manager along with its
                // schedule set.
                if (!isValid) {
                    BltcTimers.getInstance().removeTimerAndScheduleSet(localTimer, targetAddress);
                    localTimers.remove(localTimer);
                    BltcDebug.DbgLog("SyncTimer", "remove should not exist timer " + localTimer.name
                            + ",id=" + localTimer.id + ",alarmIdStart=" + localTimer.alarmIdStart);
                }
            }
        }
        //2.sync each received scheduleSet
        for (int index = 0; index < receiveSets.size(); index++) {
            syncTimer(receiveSets.get(index), targetAddress);
        }
    }
    /**
     * Matches the light's schedule sets by alarmIdStart: a missing one is cloned from the remote
     * set and appended, an existing one is updated in place. The returned local set is the one the
     * caller goes on to name.
     */
    private BltcScheduleSet syncScheduleSet(BltcLight localLight, BltcScheduleSet remoteSet) {
        BltcScheduleSet localSet = this.scheduleSetController.getScheduleSet(localLight.scheduleSets, remoteSet.alarmIdStart);
        if (localSet == null) {
            localSet = this.scheduleSetController.cloneBltcScheculeSet(remoteSet);
            localLight.scheduleSets.add(localSet);
        } else {
            BltcScheduleSetController.getInstance().updateScheduleset(localSet, remoteSet);

        }
        return localSet;
    }
    /**
     * Merges one remote schedule set. Targets below 0x8001 take the light branch, which looks the
     * light up by mTargetAddress rather than by the parameter. The group branch updates the
     * group's set and every member's set, then rebuilds the timer if the manager has none for this
     * target and alarmIdStart.
     */
    private void syncTimer(BltcScheduleSet scheduleSet, int targetMeshAddress) {
        BltcTimers timerMgr = BltcTimers.getInstance();
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        if (targetMeshAddress < 0x8001) {//for light
            BltcLight localLight = BltcLights.getInstance().getByMeshAddress(this.mTargetAddress);
            if (localLight == null) {
                Log.d(TAG, "SyncTimer,target mDevice(" + targetMeshAddress + ") not exist, pass sync timers");
                return;
            }
            //sync scheduleSet
            BltcScheduleSet localSet = syncScheduleSet(localLight, scheduleSet);
            //rebuild timer if missing
            BltcTimer localTimer = timerMgr.getTimer(this.mTargetAddress, scheduleSet.alarmIdStart);
            // No timer yet for this alarmIdStart, so one is rebuilt with an id derived from
            // alarmIdStart and a default name.
            if (localTimer == null) {
                BltcTimer timer = new BltcTimer();
                timer.alarmIdStart = localSet.alarmIdStart;
                timer.targetMeshAddr = this.mTargetAddress;
                timer.id = BltcTimers.getInstance().getTimerIdFromAlarmIdStart(timer.alarmIdStart);
                timer.name = timerMgr.getDefaultTimerName(timer.id);
                // The light's schedule-set name is derived from the new timer name through the
                // group-member name conversion.
                localSet.name = scheduleSetController.converToGroupMemberScheduleName(timer.name);
                timerMgr.add(timer);
                BltcDebug.DbgLog(TAG, "SyncTimer, rebuild timers,name=" + timer.name
                        + ",id=" + timer.id + ",alarmIdStart=" + timer.alarmIdStart);
            }
        } else {//for group target
            // A group address with no local group is not guarded here; the lookup result is used
            // directly.
            BltcGroup localGroup = BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
            BltcScheduleSet localBltcSchedule = scheduleSetController.getScheduleSetByAlarmIdStart(localGroup.scheduleSets, scheduleSet.alarmIdStart);
            if (localBltcSchedule == null) {
                localBltcSchedule = scheduleSetController.cloneBltcScheculeSet(scheduleSet);
                localGroup.scheduleSets.add(localBltcSchedule);
            } else {
                //update local scheduleSet from remote
                BltcScheduleSetController.getInstance().updateScheduleset(localBltcSchedule, scheduleSet);
            }
            ///sync timer for member
            BltcLight member;
            // Each member's schedule set is merged from the same remote set as the group's.
            for (int meshAddress : localGroup.getMembersAddresses()) {
                member = BltcLights.getInstance().getByMeshAddress(meshAddress);
                syncScheduleSet(member, scheduleSet);
            }
            //sync timers
            BltcTimer localTimer = timerMgr.getTimer(this.mTargetAddress, scheduleSet.alarmIdStart);
            if (localTimer == null) {
                BltcTimer timer = new BltcTimer();
                timer.alarmIdStart = scheduleSet.alarmIdStart;
                // Group timers take the next free id for the target, unlike light timers, whose id
                // comes from alarmIdStart.
                timer.id = timerMgr.getFreeTimerId(this.mTargetAddress);
                timer.targetMeshAddr = this.mTargetAddress;
                timer.name = timerMgr.getDefaultTimerName(timer.id);
                timerMgr.add(timer);
                // This lookup finds the set that was added or updated just above, and gives it the
                // timer's name.
                scheduleSetController.getScheduleSet(localGroup.scheduleSets, timer.alarmIdStart).name = timer.name;
                ///set scheduleName for groupMember
                BltcLight localLight;
                for (int meshAddress : localGroup.getMembersAddresses()) {
                    localLight = BltcLights.getInstance().getByMeshAddress(meshAddress);
                    BltcScheduleSet minScheduleSet = scheduleSetController.getScheduleSetByAlarmIdStart(localLight.scheduleSets, scheduleSet.alarmIdStart);
                    // A member without a set for this alarmIdStart keeps no name and is skipped.
                    if (minScheduleSet == null) {
                        BltcDebug.DbgLog(TAG, "null");
                        continue;
                    }
                    // Member sets get the converted form of the timer name, not the name itself.
                    minScheduleSet.name = scheduleSetController.converToGroupMemberScheduleName(timer.name);
                }
                BltcDebug.DbgLog(TAG, "SyncTimer, rebuild timers for groups " + localGroup.name
                        + ",timers name=" + timer.name + ",alarmIdStart=" + timer.alarmIdStart);
            } else {
                BltcDebug.DbgLog(TAG, "timer " + localTimer.name + " exist");
            }
        }
    }
    /**
     * The remove-mode flag is taken from the grid's visibility, which showTimerRemoveUI sets to
     * VISIBLE and hideTimerRemoveUI to GONE, because entering remove mode does not update
     * isShowTimerRemoveUi.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        BltcDebug.DbgLog(TAG, "onSaveInstanceState");
        super.onSaveInstanceState(savedInstanceState);
        boolean isShowRemoveTimerUi = false;
        if (this.gridTimer.getVisibility() == View.VISIBLE) {
            isShowRemoveTimerUi = true;
        }
        savedInstanceState.putBoolean(KEY_IS_SHOW_REMOVE_TIMER_UI, isShowRemoveTimerUi);
    }
    /**
     * Both restore overloads hand the bundle to restoreSavedInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        BltcDebug.DbgLog(TAG, "onRestoreInstanceState");
        restoreSavedInstanceState(savedInstanceState);
    }
    @Override
    public void onRestoreInstanceState(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        BltcDebug.DbgLog(TAG, "onRestoreInstanceState,2");
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        restoreSavedInstanceState(savedInstanceState);
    }
    /**
     * A null bundle leaves the flag as it is; the mode is then applied on the UI thread, at once
     * when already on the main thread.
     */
    private void restoreSavedInstanceState(@Nullable Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            isShowTimerRemoveUi = savedInstanceState.getBoolean(KEY_IS_SHOW_REMOVE_TIMER_UI);
        }
        BltcDebug.DbgLog(TAG, "boolean isShowTimerRemoveUi=" + isShowTimerRemoveUi);
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowTimerRemoveUi) {
                    showTimerRemoveUI();
                } else {
                    hideTimerRemoveUI();
                }
            }
        });
    }

    /**
     * Grid adapter for remove mode: several entries can be marked at once, and each mark shows the
     * minus icon.
     */
    private class BltcTimerRemoveAdapter extends BltcIconListAdapter {
        private String TAG = this.getClass().getSimpleName();
        private Integer[] mIcons;
        private String[] mNames;
        private BltcTimers bltcTimers = BltcTimers.getInstance();
        /**
         * RefreshData needs the outer activity's mTargetAddress, which is 0 when this runs in
         * onCreate but set by the time showTimerRemoveUI refreshes it.
         */
        public BltcTimerRemoveAdapter(Context c) {
            super(c);
            super.setSelectedMode(SelectMode.MULTI_SELECT);
            super.setSelectedIcon(R.drawable.icon_mark_minus);
            RefreshData();
        }

        /**
         * With a positive target only that target's timers are kept, in BltcTimers order;
         * otherwise all are.
         */
        private void collectData() {
            ArrayList<BltcTimers.BltcTimer> localTimers = new ArrayList<BltcTimers.BltcTimer>();
            for (int i = 0; i < bltcTimers.size(); i++) {
                BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
                if (mTargetAddress > 0) {
                    if (timer.targetMeshAddr == mTargetAddress) {
                        localTimers.add(timer);
                    }
                } else {
                    localTimers.add(timer);
                }
            }
            collectData(localTimers);
        }
        /**
         * Builds parallel arrays: the name at index i and an icon picked by light or group target
         * and by the enable state BltcTimers reports.
         */
        private void collectData(ArrayList<BltcTimer> timers) {
            mIcons = new Integer[timers.size()];
            mNames = new String[timers.size()];
            for (int i = 0; i < timers.size(); i++) {
                mNames[i] = timers.get(i).name;
                if (timers.get(i).targetMeshAddr < 0x8000) {//light schedule
                    if (bltcTimers.getEnable(timers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;
                    }
                } else {//group schedule
                    if (bltcTimers.getEnable(timers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_group_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_group_off;
                    }
                }
            }
        }
        /**
         * Rebuilds the arrays and hands them to the base adapter before notifying, so the count
         * and names match the current timers.
         */
        public void RefreshData() {
            collectData();
            setData(mIcons, mNames);
            super.notifyDataSetChanged();
            BltcDebug.DbgLog(TAG, "RefreshData, mIcons,length=" + Integer.toString(mIcons.length));
        }
    }
    /**
     * Row adapter for the detail list; each row shows a timer's name, icon, start and stop times,
     * and either weekdays or dates.
     */
    private class BltcTimerDetailListAdapter extends BaseAdapter {
        Context mContext;
        LayoutInflater mInflater;
        /**
         * Copy of the activity's address taken in the constructor; it shadows the outer field of
         * the same name.
         */
        int mTargetAddress;
        BltcTimers bltcTimers = BltcTimers.getInstance();
        ArrayList<BltcTimer> localTimers;

        public BltcTimerDetailListAdapter(Context context, int targetAddress) {
            this.mContext = context;
            this.mInflater = LayoutInflater.from(mContext);
            this.mTargetAddress = targetAddress;
            collectData();
        }

        /**
         * The positive-target check reads the activity's field while the match uses this adapter's
         * copy; both hold the value passed in onCreate.
         */
        private void collectData() {
            this.localTimers = new ArrayList<BltcTimer>();
            for (int i = 0; i < this.bltcTimers.size(); i++) {
                BltcTimer timer = bltcTimers.getTimer(i);
                if (BltcTimerListActivity.this.mTargetAddress > 0) {
                    if (timer.targetMeshAddr == this.mTargetAddress) {
                        this.localTimers.add(timer);
                        BltcDebug.DbgLog(TAG, "BltcTimerDetailListAdapter, collectData(),  add timer = " + timer.toString());
                    }
                } else {
                    this.localTimers.add(timer);
                }
            }
            Log.d(TAG, "BltcTimerDetailListAdapter,collectData,mTargetAddress=" + mTargetAddress + ",localTimers.size()=" + localTimers.size());
        }

        @Override
        public Object getItem(int position) {
            return this.localTimers.get(position);
        }

        /**
         * The row id is the timer's own id, not its position.
         */
        @Override
        public long getItemId(int position) {
            long id = this.localTimers.get(position).id;
            return id;
        }

        @Override
        public int getCount() {
            return this.localTimers.size();
        }

        /**
         * Inflates a fresh row on every call and does not reuse the recycled view. The layout is
         * chosen by isWeekMode; row click listeners are bound to the position.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            BltcTimer timer = this.localTimers.get(position);
            BltcScheduleSet scheduleSet = this.bltcTimers.getScheduleSet(timer);
            // A missing schedule set is replaced by a new default one, so the row draws from its
            // default fields.
            if (scheduleSet == null) {//protect,for get null object
                scheduleSet = new BltcScheduleSet();
            }
            BltcDebug.DbgLog(TAG, "getView(),timer=" + timer.name + "," + scheduleSet.toString());
            View convertView;
            // Week mode: two read-only week circles for start and stop, each greyed through
            // setEnabled when the timer is disabled.
            if (scheduleSet.isWeekMode) {//week list
                convertView = mInflater.inflate(R.layout.item_timer_list_week, null);
                WeekSelectCircleIncludeLayout weekLayout = new WeekSelectCircleIncludeLayout();
                weekLayout.initView(convertView.findViewById(R.id.week_select_start));
                weekLayout.setSelected(scheduleSet.weekSelectStart);
                weekLayout.setTouchEnable(false);
                weekLayout.setEnabled(scheduleSet.enable);

                weekLayout = new WeekSelectCircleIncludeLayout();
                weekLayout.initView(convertView.findViewById(R.id.week_select_stop));
                weekLayout.setSelected(scheduleSet.weekSelectStop);
                weekLayout.setTouchEnable(false);
                weekLayout.setEnabled(scheduleSet.enable);
            } else {//date list
                // Date mode: month and day text for start and stop, from the set's calendar
                // conversions.
                convertView = mInflater.inflate(R.layout.item_timer_list_date, null);
                TextView textStartMonth = convertView.findViewById(R.id.text_start_month);
                textStartMonth.setText(this.bltcTimers.getFullMonthString(mContext, scheduleSet.converStartToCalendar()));
                TextView textStartDay = convertView.findViewById(R.id.text_start_day);
                textStartDay.setText(this.bltcTimers.getDayString(mContext, scheduleSet.converStartToCalendar()));

                TextView textStopMonth = convertView.findViewById(R.id.text_stop_month);
                textStopMonth.setText(this.bltcTimers.getFullMonthString(mContext, scheduleSet.converStopToCalendar()));
                TextView textStopDay = convertView.findViewById(R.id.text_stop_day);
                textStopDay.setText(this.bltcTimers.getDayString(mContext, scheduleSet.converStopToCalendar()));

                //for chinese version monthView,center alignment of month
                String language = Locale.getDefault().getLanguage();
                // Japanese months are centred too, the same as Chinese.
                if (language.equals(Locale.CHINESE.getLanguage()) || language.equals(Locale.JAPANESE.getLanguage())) {
                    textStartMonth.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    textStopMonth.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                /////for enable or disable color
                if (!scheduleSet.enable) {
                    // A disabled timer shows its start date in black; the stop date keeps its
                    // colour.
                    textStartMonth.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
                    textStartDay.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
                }
            }
            //handle image drawable
            int drawableId;
            // Icon picked by target type and enable state, matching the grid adapters' choice.
            if (bltcTimers.isTargetToGroup(timer)) {//is group timer
                drawableId = scheduleSet.enable ? R.drawable.icon_timer_group_on : R.drawable.icon_timer_group_off;
            } else {//is light timer
                drawableId = scheduleSet.enable ? R.drawable.icon_timer_on : R.drawable.icon_timer_off;
            }
            ImageView iconView = (ImageView) convertView.findViewById(R.id.image_timer);
            iconView.setImageResource(drawableId);
            //handle setOnClickListener and OnLongClickListener
            View.OnClickListener clickListener = new DetailListOnClickListener(position);
            // Row clicks go through toggleTimerEnable, which sends mesh commands, unlike the
            // ListView item listener above.
            View.OnLongClickListener longClickListener = new DetailListOnLongClickListener(position);
            convertView.setOnClickListener(clickListener);
            convertView.setOnLongClickListener(longClickListener);

            TextView textTimerName = (TextView) convertView.findViewById(R.id.text_timer_name);
            textTimerName.setText(timer.name);
            if (scheduleSet.enable) {
                textTimerName.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.bltc_text_bright));
            } else {
                textTimerName.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
            }
            //change timer name font size while language is Japanese
            String language = Locale.getDefault().getLanguage();
            // Japanese sets the name to size 10, which setTextSize(float) reads as scaled pixels.
            if (language.equals(Locale.JAPANESE.getLanguage())) {
                textTimerName.setTextSize(10);
            }

            TextView textTimeOfStart = (TextView) convertView.findViewById(R.id.text_time_of_start);
            // Zero-padded 24-hour style, e.g. hour 7 and minute 5 give "07:05".
            textTimeOfStart.setText(String.format("%02d:%02d", scheduleSet.startHour, scheduleSet.startMinute));

            TextView textTimeOfStop = (TextView) convertView.findViewById(R.id.text_time_of_stop);
            textTimeOfStop.setText(String.format("%02d:%02d", scheduleSet.stopHour, scheduleSet.stopMinute));
            // Only the start time is greyed when disabled; the stop time keeps its colour.
            if (!scheduleSet.enable) {//set timer text color
                textTimeOfStart.setTextColor(ContextCompat.getColor(BltcTimerListActivity.this, R.color.black));
            }
            return convertView;
        }
        /**
         * Collects the timers again before notifying, so getCount and getItem follow the shared
         * BltcTimers list.
         */
        @Override
        public void notifyDataSetChanged() {
            collectData();
            super.notifyDataSetChanged();
        }

        /**
         * Holds the row position from bind time; getItem reads it from the list collected at the
         * last refresh.
         */
        private class DetailListOnClickListener implements View.OnClickListener {
            private int mPosition;

            public DetailListOnClickListener(int position) {
                mPosition = position;
            }

            @Override
            public void onClick(View view) {
                BltcTimer timer = (BltcTimer) getItem(mPosition);
                toggleTimerEnable(timer);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mDetailListAdapter.notifyDataSetChanged();
                    }
                });
                // After toggling, the timer is written to the database; the second argument is
                // passed as null.
                DatabaseController.getInstance().saveTimer(timer, null);
            }
        }

        private class DetailListOnLongClickListener implements View.OnLongClickListener {
            private int mPosition;

            public DetailListOnLongClickListener(int position) {
                mPosition = position;
            }

            /**
             * Returns false, so the long click is not consumed.
             */
            @Override
            public boolean onLongClick(View view) {
                BltcTimers.BltcTimer timer = (BltcTimers.BltcTimer) getItem(mPosition);
                startTimerSettingActivity(timer.name);
                return false;
            }
        }
    }
    /**
     * Grid adapter outside remove mode: no selection and no selection icon, only name and
     * enable-state icon.
     */
    private class BltcTimerGridListAdapter extends BltcIconListAdapter {
        private String TAG = this.getClass().getSimpleName();
        private Integer[] mIcons;
        private String[] mNames;
        private BltcTimers bltcTimers = BltcTimers.getInstance();
        public BltcTimerGridListAdapter(Context c) {
            super(c);
            super.setShowSelectedIcon(false);
            super.setSelectedMode(SelectMode.NO_SELECT);
            collectData();
            setData(mIcons, mNames);
        }

        /**
         * Same filter as the other adapters: a positive target keeps its own timers, 0 keeps all.
         */
        private void collectData() {
            ArrayList<BltcTimers.BltcTimer> localTimers = new ArrayList<BltcTimers.BltcTimer>();
            for (int i = 0; i < bltcTimers.size(); i++) {
                BltcTimers.BltcTimer timer = bltcTimers.getTimer(i);
                if (mTargetAddress > 0) {
                    if (timer.targetMeshAddr == mTargetAddress) {
                        localTimers.add(timer);
                        BltcDebug.DbgLog(TAG, "BltcTimerGridListAdapter, collectData, localTimers add " + timer.toString());
                    }
                } else {
                    localTimers.add(timer);
                }
            }
            collectData(localTimers);
        }

        /**
         * Icons follow the enable state from BltcTimers, with group icons for targets at 0x8000
         * and up.
         */
        private void collectData(ArrayList<BltcTimer> timers) {
            mIcons = new Integer[timers.size()];
            mNames = new String[timers.size()];
            for (int i = 0; i < timers.size(); i++) {
                mNames[i] = timers.get(i).name;
                if (timers.get(i).targetMeshAddr < 0x8000) {//light schedule
                    if (bltcTimers.getEnable(timers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_off;
                    }
                } else {//group schedule
                    // Only logged; the same element is then read by getEnable.
                    if (timers.get(i) == null) {
                        Log.d(TAG, "null,why??");
                    }
                    if (bltcTimers.getEnable(timers.get(i))) {
                        mIcons[i] = R.drawable.icon_timer_group_on;
                    } else {
                        mIcons[i] = R.drawable.icon_timer_group_off;
                    }
                }
            }
        }
        /**
         * Collects again and hands over the new arrays before notifying, so the grid reflects
         * timers added or removed since the last refresh.
         */
        @Override
        public void notifyDataSetChanged() {
            collectData();
            BltcDebug.DbgLog(TAG, "initi, mIcons,length=" + Integer.toString(mIcons.length));
            setData(mIcons, mNames);
            super.notifyDataSetChanged();
        }
    }
}
