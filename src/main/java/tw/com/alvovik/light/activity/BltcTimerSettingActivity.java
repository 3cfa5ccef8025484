/*
 * Creates or edits a lighting timer for one light or group. The user names it, chooses date or
 * weekday mode, sets start and stop times, picks a target in a grid, and can pick a scene to run
 * at start. onCreate either prepares a new timer with a free timer id and a naming dialog, or
 * loads an existing one from BltcTimers. It shows the stored schedule and then refreshes it from
 * the device through GetTimerDataHelper. Confirming validates the times, warns about offline
 * targets, and copies the form into a BltcScheduleSet that is sent over the mesh and saved. The
 * inner grid adapter and scene selector read the activity's fields mTargetAddress, mEditingTimer
 * and isTargetToLight to decide which targets and scenes they show.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.AddAlarmRunnable;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.GetTimerDataHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcSceneController;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogDatePicker;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogTimePicker;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.WeekSelectCircleIncludeLayout;

/**
 * Handles its own radio buttons, check box and clickable texts, and mesh online-status events, so
 * the three callbacks below each dispatch on a view id or an event type.
 */
public class BltcTimerSettingActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, EventListener<String>{

    private String TAG = this.getClass().getSimpleName();

    private ImageView imageBack,imageTimerNameEdit;
    private TextView textTimerName;
    private RadioButton radioDate, radioWeek;
    private CheckBox checkEnable;
    private TextView textMonthStart,textDayStart,textMonthStop,textDayStop;
    private TextView textTimeStart,textTimeStop;
    /**
     * Holds the chosen start and stop moments. The pickers write into them, the text views are
     * rendered from them, and updateScheduleSet copies month, day, hour and minute out of them.
     * The full instant, including year, only matters in the date-mode checks of
     * isTimeSettingLegal.
     */
    private Calendar calendarStart,calendarStop;
    private LinearLayout layoutDateStart,layoutDateStop;
    /**
     * Built at field time but bound to their layouts with initView in onCreate, which must happen
     * before any isSelected or setSelected call on them.
     */
    private WeekSelectCircleIncludeLayout weekSelectStart = new WeekSelectCircleIncludeLayout();
    private WeekSelectCircleIncludeLayout weekSelectStop = new WeekSelectCircleIncludeLayout();
    private BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
    private RadioButton radioTargetLight, radioTargetGroup;
    private GridView gridTarget;
    private ImageView imageTargetLight, imageTargetGroup;
    private BltcTimerTargetAdapter gridTargetAdapter;

    private BltcDialogInputText dialogInputText;
    private BltcDialogMessage dialogMessage;
    /**
     * Null while creating a timer. When set, getTimerTargetAddress and the scene selector use this
     * timer's stored target instead of the grid pick.
     */
    private BltcTimers.BltcTimer mEditingTimer = null;

    private SceneSelector sceneSelector;
    private BltcTwoButtonBar twoButtonBar;
    /**
     * Chooses between updateEditingTimer and addNewTimer when the confirm button runs. It is set
     * only when the timer named in the intent is found.
     */
    private boolean isEditTimer = false;
    private String mTimerName;
    /**
     * Stays -1 until a new-timer path assigns an id. addNewTimer copies it into the new timer.
     */
    private int freeTimerId = -1;
    /**
     * Only consulted when no target address came with the intent. Otherwise isTargetLight derives
     * the type from mTargetAddress.
     */
    private boolean isTargetToLight = true;
    private BltcMeshCommand bltcMeshCommand= BltcMeshCommand.getInstance();
    private BltcTimers bltcTimers = BltcTimers.getInstance();
    /**
     * Comes from the "meshAddress" intent extra and is 0 when absent. A positive value fixes the
     * target and hides the picker. getTargetLight, getTargetGroup and isTargetLight treat values
     * below 0x8000 as a light and others as a group.
     */
    private int mTargetAddress;
    private final String defaultActionOn = "On";

    private ArrayAdapter<String> startActionAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_timer_setting);

        imageBack = (ImageView)this.findViewById(R.id.image_timer_setting_back);
        imageBack.setOnClickListener(this);
        imageTimerNameEdit = (ImageView)this.findViewById(R.id.image_timer_name_edit);
        imageTimerNameEdit.setOnClickListener(this);

        radioDate = (RadioButton)this.findViewById(R.id.radio_date);
        radioDate.setOnCheckedChangeListener(this);
        radioWeek = (RadioButton)this.findViewById(R.id.radio_week);
        radioWeek.setOnCheckedChangeListener(this);
        checkEnable = (CheckBox)this.findViewById(R.id.check_enable);
        checkEnable.setOnCheckedChangeListener(this);

        textTimerName = (TextView) this.findViewById(R.id.text_setting_timer_name);
        textMonthStart = (TextView)this.findViewById(R.id.text_start_month);
        textMonthStart.setOnClickListener(this);
        textDayStart = (TextView)this.findViewById(R.id.text_start_day);
        textDayStart.setOnClickListener(this);
        textMonthStop = (TextView)this.findViewById(R.id.text_stop_month);
        textMonthStop.setOnClickListener(this);
        textDayStop = (TextView)this.findViewById(R.id.text_stop_day);
        textDayStop.setOnClickListener(this);
        textTimeStart = (TextView)this.findViewById(R.id.text_time_start);
        textTimeStart.setOnClickListener(this);
        textTimeStop = (TextView)this.findViewById(R.id.text_time_stop);
        textTimeStop.setOnClickListener(this);
        // Start defaults to the current moment and stop to five minutes later, so the two differ
        // until the user edits them.
        calendarStart = Calendar.getInstance();
        calendarStop = Calendar.getInstance();
        calendarStop.add(Calendar.MINUTE, 5);
        layoutDateStart = (LinearLayout)this.findViewById(R.id.layout_date_start);
        layoutDateStop = (LinearLayout)this.findViewById(R.id.layout_date_stop);

        weekSelectStart.initView((LinearLayout) this.findViewById(R.id.week_select_start));
        weekSelectStop.initView((LinearLayout) this.findViewById(R.id.week_select_stop));

        radioTargetLight = (RadioButton)this.findViewById(R.id.radio_target_light);
        radioTargetLight.setOnCheckedChangeListener(this);
        radioTargetGroup = (RadioButton)this.findViewById(R.id.radio_target_group);
        radioTargetGroup.setOnCheckedChangeListener(this);
        imageTargetLight = (ImageView)this.findViewById(R.id.image_target_light);
        imageTargetGroup = (ImageView)this.findViewById(R.id.image_target_group);
        gridTarget = (GridView)this.findViewById(R.id.grid_target);
        gridTargetAdapter = new BltcTimerTargetAdapter(this);
        gridTarget.setAdapter(gridTargetAdapter);

        // A fixed target hides the light/group radios, the grid and its divider. INVISIBLE keeps
        // their space in the layout, unlike GONE.
        mTargetAddress = this.getIntent().getIntExtra("meshAddress",0);
        if (mTargetAddress > 0){
            imageTargetLight.setVisibility(View.INVISIBLE);
            radioTargetLight.setVisibility(View.INVISIBLE);
            imageTargetGroup.setVisibility(View.INVISIBLE);
            radioTargetGroup.setVisibility(View.INVISIBLE);
            gridTarget.setVisibility(View.INVISIBLE);
            LinearLayout layoutDividerGridTarget = (LinearLayout)this.findViewById(R.id.layout_divider_grid_target);
            layoutDividerGridTarget.setVisibility(View.INVISIBLE);
        }

        twoButtonBar = (BltcTwoButtonBar)this.findViewById(R.id.two_button_bar_timer_setting);
        twoButtonBar.setLeftButtonName(this.getString(R.string.button_confirm));
        twoButtonBar.setRightButtonName(this.getString(R.string.button_cancel));
        twoButtonBar.setOnTwoButtonClickListener(onTwoButtonClickListener);

        dialogInputText = new BltcDialogInputText(this);
        dialogMessage = new BltcDialogMessage(this);

        // An empty or missing "TIMER_NAME" extra starts a new timer. A name that is not found for
        // this target address also falls back to a new timer.
        mTimerName = this.getIntent().getStringExtra("TIMER_NAME");
        if (mTimerName == null || mTimerName.length() == 0){
            prepareAddNewTimer();
        }else {
            mEditingTimer = BltcTimers.getInstance().getTimer(mTimerName,mTargetAddress);
            if (mEditingTimer == null) {
                prepareAddNewTimer();
            } else {
                applyEditingTimer();
                isEditTimer = true;
                // The stored schedule is shown first. getTimerData then shows a busy dialog and
                // overwrites the form when the device answers.
                getTimerData();
            }
        }
        // Runs on both paths, so a new timer shows its default times. updateDateOrWeekWidget then
        // shows the date fields or the weekday circles according to the radio state.
        setTextDateStart();
        setTextDateStop();
        setTextTimeStart();
        setTextTimeStop();
        updateDateOrWeekWidget();
        // Grid refreshes on online-status changes come through performed. The listener is removed
        // again in onDestroy.
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS",this);

        // Built only after the timer is loaded and the grid selection is restored, because its
        // constructor reads getTimerTargetAddress to fill the scene slots.
        sceneSelector = new SceneSelector();
        if (mEditingTimer != null)
            sceneSelector.applyActionSetting();
        // When BltcLights reports the fixed target as a relay, the scene slots are hidden, so no
        // scene can be clicked for it.
        BltcLight light = BltcLights.getInstance().getByMeshAddress(mTargetAddress);
        if (BltcLights.getInstance().isRelay(light)){
            sceneSelector.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base teardown so online events stop reaching this finished
        // screen.
        TelinkLightApplication.getApp().removeEventListener(this);
        super.onDestroy();
    }

    @Override
    public void performed(Event<String> event) {
        // Only the online-status event type is acted on. Any other type falls through the switch
        // and is ignored.
        String eventType = event.getType();
        switch (eventType) {
            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                this.onOnlineStatusNotify((NotificationEvent) event);
                break;
        }
    }
    /**
     * 处理区域离线返回数据
     */
    private synchronized void onOnlineStatusNotify(NotificationEvent event){
        // The refresh is posted to the UI thread, since the grid's adapter and views may only be
        // changed there.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateTargetList();
            }
        });
    }

    /**
     * Rebuilds the list from the lights or groups currently eligible. Re-applying the stored name
     * marks its new position, because positions can shift when items appear or drop out. If the
     * name is no longer listed, no position is marked but the name is kept.
     */
    private void updateTargetList(){
        gridTargetAdapter.reCollectTarget();
        gridTargetAdapter.setSelectedName(gridTargetAdapter.getSelectedName());
        gridTargetAdapter.notifyDataSetChanged();
    }


    /**
     * Applies one of two limits. With a fixed target, the per-target free id decides. Without one,
     * the total count of 8 decides. On success, the name dialog opens with a default name built
     * from the free id, and cancelling that dialog closes the screen.
     */
    private void prepareAddNewTimer(){
        if (mTargetAddress > 0){
            prepareAddNewTimerForTarget();

        }else {
            // at most 8 timers in total
            if (BltcTimers.getInstance().getTimersCount() >= 8){
                imageBack.post(this::showTimerFullDialog); // after onResume, which sets isShowing
                return;
            }
            isEditTimer = false;
            freeTimerId = BltcTimers.getInstance().getFreeTimerId();
            String defaultName = BltcTimers.getInstance().getDefaultTimerName(freeTimerId);
            textTimerName.setText(defaultName);
            inputTimerName(defaultName,true);
        }
    }

    /**
     * Does nothing unless isShowing is true. The number in the message matches the limit that was
     * hit: 4 per fixed target, 8 overall. Confirming leaves the screen through onBackPressed.
     */
    private void showTimerFullDialog(){
        if (isShowing == false)
            return;
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(this.getString(R.string.timer_full_title));
        if (mTargetAddress > 0)
            dialog.setMessage(String.format(this.getString(R.string.timer_full_message),4));
        else
            dialog.setMessage(String.format(this.getString(R.string.timer_full_message),8));
        dialog.setButtonName(this.getString(R.string.button_confirm));
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                onBackPressed();
            }
        });
        dialog.show();
    }

    /**
     * The per-target free id comes from BltcTimers for this mesh address. Passing true to
     * inputTimerName makes a cancel finish the activity.
     */
    private void prepareAddNewTimerForTarget(){
        freeTimerId = bltcTimers.getFreeTimerId(mTargetAddress);
        // 0 means no free timer id for this target
        if (freeTimerId == 0) {
            imageBack.post(this::showTimerFullDialog); // after onResume, which sets isShowing
            return;
        }
        String name = BltcTimers.getInstance().getDefaultTimerName(freeTimerId);
        textTimerName.setText(name);
        inputTimerName(name,true);
    }

    /**
     * Opens the shared input dialog with defaultName filled in. isPrepareAddNewTimer is true while
     * creating a timer and false when renaming through the pencil icon. Only in the first case
     * does a cancel finish the activity.
     */
    private void inputTimerName(String defaultName, boolean isPrepareAddNewTimer){
        dialogInputText.setButtonName(this.getString(R.string.button_confirm),this.getString(R.string.button_cancel));
        dialogInputText.setTitle(this.getString(R.string.timer_name_input_title));
        dialogInputText.setInputText(defaultName);
        dialogInputText.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                String inputName = dialogInputText.getInputText();
                // A rejected name returns before dismiss, so the input dialog stays open behind
                // the warning and the user can retry.
                if (BltcTimers.getInstance().isTimerNameLegal(inputName) == false){
                    showWarnningDialog(getString(R.string.timer_name_illegal_title),getString(R.string.timer_name_illegal_message));
                    return;
                }
                // check timer name is duplicate or not
                if (mTargetAddress > 0){
                    // With a fixed target, uniqueness is checked only among that target's timers.
                    // Otherwise it is checked across all timers.
                    if (bltcTimers.isTimerNameDuplicateInTarget(inputName,mTargetAddress)) {
                        showWarnningDialog(getString(R.string.timer_name_duplicate_title), getString(R.string.timer_name_duplicate_message));
                        return;
                    }
                }else {
                    if (BltcTimers.getInstance().isTimerNameDuplicate(inputName)) {
                        showWarnningDialog(getString(R.string.timer_name_duplicate_title), getString(R.string.timer_name_duplicate_message));
                        return;
                    }
                }
                // An accepted name only updates the label here. The timer itself is renamed when
                // updateEditingTimer or addNewTimer reads this text.
                textTimerName.setText(inputName);
                dialogInputText.dismiss();
                // The confirm/cancel bar is made visible only after a name has been accepted.
                twoButtonBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNegativeButtonClick(View view) {
                dialogInputText.dismiss();
                if (isPrepareAddNewTimer){
                    finish();
                }
            }
        });
        dialogInputText.show();

    }

    /**
     * Restores the form from the stored schedule set that the edited timer's alarmIdStart points
     * to, in the target light's or group's scheduleSets. If no schedule set matches, it logs and
     * returns, and the form, including the name label, keeps its defaults.
     */
    private void applyEditingTimer(){
        //find the target of timer
        BltcScheduleSet schedule = null;
        if (mEditingTimer.targetMeshAddr < 0x8000){
            BltcLight light = BltcLights.getInstance().getByMeshAddress(mEditingTimer.targetMeshAddr);
            // Checking the radio first fires onCheckedChanged, which rebuilds the grid for lights
            // or groups. setSelectedName can then find the name in the right list.
            radioTargetLight.setChecked(true);
            gridTargetAdapter.setSelectedName(light.name);
            schedule = scheduleSetController.getScheduleSetByAlarmIdStart(light.scheduleSets,mEditingTimer.alarmIdStart);
        }else {
            //select group as target
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mEditingTimer.targetMeshAddr);
            radioTargetGroup.setChecked(true);
            gridTargetAdapter.setSelectedName(group.name);
            schedule = scheduleSetController.getScheduleSetByAlarmIdStart(group.scheduleSets,mEditingTimer.alarmIdStart);
        }
        if (schedule == null){
            Log.d("EditTimer","get scheduleSet fail");
            return;
        }

        textTimerName.setText(mEditingTimer.name); // name of timer
        // week or date mode
        if (schedule.isWeekMode)
            radioWeek.setChecked(true);
        else
            radioDate.setChecked(true);
        // enable or disable
        checkEnable.setChecked(schedule.enable);
        // apply week setting
        if (schedule.isWeekMode == true){
            weekSelectStart.setSelected(schedule.weekSelectStart);
            weekSelectStop.setSelected(schedule.weekSelectStop);
        }

        // Only month, day, hour and minute are restored. The year and seconds keep the values from
        // when the calendars were created. Month and day are restored even in week mode, where
        // they are hidden.
        calendarStart.set(Calendar.MONTH, schedule.startMonth);
        calendarStart.set(Calendar.DATE, schedule.startDay);
        calendarStart.set(Calendar.HOUR_OF_DAY, schedule.startHour);
        calendarStart.set(Calendar.MINUTE, schedule.startMinute);
        calendarStop.set(Calendar.MONTH, schedule.stopMonth);
        calendarStop.set(Calendar.DATE, schedule.stopDay);
        calendarStop.set(Calendar.HOUR_OF_DAY, schedule.stopHour);
        calendarStop.set(Calendar.MINUTE, schedule.stopMinute);

        setTextDateStart();
        setTextDateStop();
        setTextTimeStart();
        setTextTimeStop();

        // Redraws the grid so the restored selection gets its highlighted icon.
        gridTargetAdapter.notifyDataSetChanged();
    }

    /**
     * Reuses the single dialogMessage instance. It is skipped while isShowing is false. The button
     * listener adds no action of its own.
     */
    private void showWarnningDialog(String title, String message){
        if (isShowing == false)
            return;
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(this.getString(R.string.button_i_know));
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {

            }
        });
        dialogMessage.show();
    }

    /**
     * Date and week radios are kept exclusive here by unchecking each other. For example, checking
     * radioDate calls radioWeek.setChecked(false), which re-enters this method for radio_week with
     * isChecked false and only refreshes the widgets.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
        case R.id.radio_date:
            if (isChecked)
                radioWeek.setChecked(false);
            updateDateOrWeekWidget();
            break;

        case R.id.radio_week:
            if (isChecked)
                radioDate.setChecked(false);
            updateDateOrWeekWidget();
            break;
        case R.id.check_enable:
            setTimerEnable(isChecked);
            break;
        // isTargetToLight is set before reCollectTarget because collectTarget reads isTargetLight
        // to choose between lights and groups. An uncheck event changes nothing, since the other
        // radio's check event does the work.
        case R.id.radio_target_light:
            if (isChecked){
                isTargetToLight = true;
                radioTargetGroup.setChecked(false);
                gridTargetAdapter.reCollectTarget();
                updateTargetSelectWidget();
            }
            break;
        case R.id.radio_target_group:
            if (isChecked) {
                isTargetToLight = false;
                radioTargetLight.setChecked(false);
                gridTargetAdapter.reCollectTarget();
                updateTargetSelectWidget();
            }
            break;
        }
    }

    /**
     * Enables or disables every schedule input together. Grid icons follow isTimerEnable when
     * updateTargetSelectWidget redraws the adapter through updateTarget.
     */
    private void setTimerEnable(boolean isEnable){
        radioDate.setEnabled(isEnable);
        radioWeek.setEnabled(isEnable);
        textMonthStart.setEnabled(isEnable);
        textDayStart.setEnabled(isEnable);
        textMonthStop.setEnabled(isEnable);
        textDayStop.setEnabled(isEnable);
        weekSelectStart.setEnabled(isEnable);
        weekSelectStop.setEnabled(isEnable);
        textTimeStart.setEnabled(isEnable);
        textTimeStop.setEnabled(isEnable);

        radioTargetLight.setEnabled(isEnable);
        radioTargetGroup.setEnabled(isEnable);
        gridTargetAdapter.setEnable(isEnable);

        //apply status to week and date select area
        updateDateOrWeekWidget();
        // apply status to target select area
        updateTargetSelectWidget();
        // change time color
        if (isEnable){
            // The time texts use the bright color while enabled and black while disabled, matching
            // the mode labels set in updateDateOrWeekWidget.
            textTimeStart.setTextColor(getResources().getColor(R.color.bltc_text_bright));
            textTimeStop.setTextColor(getResources().getColor(R.color.bltc_text_bright));
        }else {
            textTimeStart.setTextColor(getResources().getColor(R.color.black));
            textTimeStop.setTextColor(getResources().getColor(R.color.black));
        }
        gridTargetAdapter.setEnable(isEnable);
    }

    /**
     * Date mode is exactly radioDate being checked. Any other state, including neither radio
     * checked, counts as week mode.
     */
    private boolean isDateMode(){
        if (radioDate.isChecked())
            return true;
        else
            return false;
    }

    private boolean isTimerEnable(){
        return checkEnable.isChecked();
    }

    /**
     * Swaps the month/day fields and the weekday circles with GONE, so the hidden set takes no
     * space. Only the active mode's label turns bright, and only while the timer is enabled.
     */
    private void updateDateOrWeekWidget(){
        if (isDateMode()){
            layoutDateStart.setVisibility(View.VISIBLE);
            layoutDateStop.setVisibility(View.VISIBLE);
            weekSelectStart.setVisibility(View.GONE);
            weekSelectStop.setVisibility(View.GONE);
            if (isTimerEnable()) {
                radioDate.setTextColor(getResources().getColor(R.color.bltc_text_bright));
            }else {
                radioDate.setTextColor(getResources().getColor(R.color.black));
            }
            radioWeek.setTextColor(getResources().getColor(R.color.black));
        }
        else {
            layoutDateStart.setVisibility(View.GONE);
            layoutDateStop.setVisibility(View.GONE);
            weekSelectStart.setVisibility(View.VISIBLE);
            weekSelectStop.setVisibility(View.VISIBLE);

            radioDate.setTextColor(getResources().getColor(R.color.black));
            if (isTimerEnable()) {
                radioWeek.setTextColor(getResources().getColor(R.color.bltc_text_bright));
            }else {
                radioWeek.setTextColor(getResources().getColor(R.color.black));
            }
        }
    }

    /**
     * The icon for the active target type is colored only while enabled. The inactive type is
     * gray. The list is then rebuilt and redrawn so the grid matches the current type.
     */
    private void updateTargetSelectWidget(){
        if (isTargetLight() == true){
            if (isTimerEnable()){
                imageTargetLight.setImageResource(R.drawable.icon_light_mono);
            }else {
                imageTargetLight.setImageResource(R.drawable.icon_light_gray);
            }
            imageTargetGroup.setImageResource(R.drawable.icon_group_gray);
        }else {
            imageTargetLight.setImageResource(R.drawable.icon_light_gray);
            if (isTimerEnable()){
                imageTargetGroup.setImageResource(R.drawable.icon_group_orange);
            }else {
                imageTargetGroup.setImageResource(R.drawable.icon_group_gray);
            }
        }
        gridTargetAdapter.reCollectTarget();
        gridTargetAdapter.notifyDataSetChanged();
        // Logs each position's selected flag after the rebuild. It has no effect on state.
        for (int i = 0; i < gridTargetAdapter.getCount(); i++){
            Log.d("TimerSetting",String.format("Positin %d, isChecked=%b",i, gridTargetAdapter.isSelected(i)));
        }
    }

    /**
     * Only hour and minute change. The date part of calendarStart is untouched, so in date mode
     * the calendar still holds the full start instant that isTimeSettingLegal compares.
     */
    private void setStartTime(){
        BltcDialogTimePicker.OnTimeSetListener onTimeSet = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker view, int hour, int minute) {
                calendarStart.set(Calendar.HOUR_OF_DAY, hour);
                calendarStart.set(Calendar.MINUTE, minute);
                setTextTimeStart();
            }
        };
        BltcDialogTimePicker timePicker = new BltcDialogTimePicker(this,onTimeSet,
                calendarStart.get(Calendar.HOUR_OF_DAY),calendarStart.get(Calendar.MINUTE));
        timePicker.setTitle(this.getString(R.string.timer_set_start_time_title));
        timePicker.show();
    }

    private void setStopTime(){
        BltcDialogTimePicker.OnTimeSetListener onTimeSet = new BltcDialogTimePicker.OnTimeSetListener() {
            @Override
            public void onTimeSet(BltcDialogTimePicker view, int hour, int minute) {
                calendarStop.set(Calendar.HOUR_OF_DAY, hour);
                calendarStop.set(Calendar.MINUTE, minute);
                setTextTimeStop();
            }
        };
        BltcDialogTimePicker timePicker = new BltcDialogTimePicker(this, onTimeSet,
                calendarStop.get(Calendar.HOUR_OF_DAY),calendarStop.get(Calendar.MINUTE));
        timePicker.setTitle(this.getString(R.string.timer_set_stop_time_title));
        timePicker.show();
    }

    /**
     * Formats as 24-hour HH:mm with a fixed locale, so the output does not follow the device
     * language.
     */
    private void setTextTimeStart(){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.TAIWAN);
        textTimeStart.setText(sdf.format(calendarStart.getTime()));
    }

    private void setTextTimeStop(){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm",Locale.TAIWAN);
        textTimeStop.setText(sdf.format(calendarStop.getTime()));
    }

    /**
     * Month and day strings come from BltcTimers helpers, which take this activity as the Context
     * for resources.
     */
    private void setTextDateStart(){
        textMonthStart.setText(BltcTimers.getInstance().getMonthString(this,calendarStart));
        textDayStart.setText(BltcTimers.getInstance().getDayString(this,calendarStart));
    }

    private void setTextDateStop(){
        textMonthStop.setText(BltcTimers.getInstance().getMonthString(this,calendarStop));
        textDayStop.setText(BltcTimers.getInstance().getDayString(this,calendarStop));
    }

    /**
     * Builds the year, then the entry from array_month_simple at the zero-based Calendar.MONTH
     * index, then a two-digit day. For example, Calendar.MONTH 2 picks the third array entry. The
     * array therefore needs at least 12 entries.
     */
    private  String getDateString(Calendar cal) {
        Locale locale = this.getResources().getConfiguration().locale;
        String[] month_strings = this.getResources().getStringArray(R.array.array_month_simple);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy ");
        SimpleDateFormat sdfDay = new SimpleDateFormat(" dd");
        String dateStr = sdf.format(cal.getTime()) + month_strings[cal.get(Calendar.MONTH)] + sdfDay.format(cal.getTime());
        return dateStr;
    }

    /**
     * The picker starts at calendarStart's current date. monthOfYear is stored as is, with the
     * same zero-based month that Calendar uses.
     */
    private void setStartDate(){
        BltcDialogDatePicker.OnDateSetListener dateSetListener = new BltcDialogDatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(BltcDialogDatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendarStart.set(Calendar.YEAR,year);
                calendarStart.set(Calendar.MONTH,monthOfYear);
                calendarStart.set(Calendar.DATE,dayOfMonth);
                setTextDateStart();
            }
        };
        BltcDialogDatePicker datePicker = new BltcDialogDatePicker(this,dateSetListener,
                calendarStart.get(Calendar.YEAR),calendarStart.get(Calendar.MONTH),calendarStart.get(Calendar.DATE));
        datePicker.setTitle(this.getString(R.string.timer_set_start_date_title));
        // The year column is hidden, but the year the picker reports is still written into the
        // calendar.
        datePicker.setYearVisibilty(View.GONE);
        datePicker.show();
    }

    private void setStopDate(){
        BltcDialogDatePicker.OnDateSetListener dateSetListener = new BltcDialogDatePicker.OnDateSetListener() {
            @Override
            public void onDateSet(BltcDialogDatePicker view, int year, int monthOfYear, int dayOfMonth) {
                calendarStop.set(Calendar.YEAR,year);
                calendarStop.set(Calendar.MONTH, monthOfYear);
                calendarStop.set(Calendar.DATE,dayOfMonth);
                setTextDateStop();
            }
        };
        BltcDialogDatePicker datePicker = new BltcDialogDatePicker(this,dateSetListener,
                calendarStop.get(Calendar.YEAR),calendarStop.get(Calendar.MONTH),calendarStop.get(Calendar.DATE));
        datePicker.setTitle(this.getString(R.string.timer_set_stop_date_title));
        datePicker.setYearVisibilty(View.GONE);
        datePicker.show();
    }

    /**
     * Month and day labels of one side open the same date picker. The pencil icon reopens the name
     * dialog without the close-on-cancel behavior.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_timer_setting_back:
            this.onBackPressed();
            break;
        case R.id.image_timer_name_edit:
            inputTimerName(textTimerName.getText().toString(), false);
            break;
        case R.id.text_start_month:
        case R.id.text_start_day:
            setStartDate();
            break;
        case R.id.text_stop_month:
        case R.id.text_stop_day:
            setStopDate();
            break;
        case R.id.text_time_start:
            setStartTime();
            break;
        case R.id.text_time_stop:
            setStopTime();
            break;
        }
    }

    /**
     * go validates the form and then edits or adds. noGo backs out of the screen. The offline
     * warnings receive both runnables so the user can continue anyway or leave.
     */
    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {
        final Runnable go = new Runnable() {
            @Override
            public void run() {
                // freeTimerId is read at run time, so it reflects the id assigned during
                // preparation. Editing ignores it.
                if (isTimeSettingLegal()) {
                    int timerId = freeTimerId;
                    if (isEditTimer) {
                        updateEditingTimer();
                    } else {
                        addNewTimer(timerId);
                    }
                }
            }
        };

        final Runnable noGo = new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        };

        // The left button is confirm. It first requires a resolvable target, then checks whether
        // that light, or any member of that group, is offline before saving.
        @Override
        public void clickLeft() {
            if (isTargetLight()){
                // if target is light and it's offline, show warning
                BltcLight targetLight = getTargetLight();
                if (targetLight == null){
                    showWarnningDialog(BltcTimerSettingActivity.this.getString(R.string.timer_no_target_title),
                            BltcTimerSettingActivity.this.getString(R.string.timer_no_target_message));
                }else {
                    // check light is offline or not
                    if (targetLight.status == ConnectionStatus.OFFLINE) {
                        // An offline light does not block saving. The warning decides between go
                        // and noGo.
                        BltcUtil.showOffLineWarning(BltcTimerSettingActivity.this,targetLight.name, go, noGo);
                    } else {
                        go.run();
                    }
                }
            }else {
                BltcGroup targetGroup = getTargetGroup();
                if (targetGroup == null){
                    showWarnningDialog(BltcTimerSettingActivity.this.getString(R.string.timer_no_target_title),
                            BltcTimerSettingActivity.this.getString(R.string.timer_no_target_message));
                }else {
                    // getOffLineMember yields one offline member, which is named in the warning. A
                    // null result means the save proceeds directly.
                    BltcLight offLineMember = BltcGroups.getOffLineMember(targetGroup);
                    if (offLineMember != null){
                        BltcUtil.showGroupMemberOffLineWarning(BltcTimerSettingActivity.this, targetGroup.name,
                                offLineMember.name, go, noGo);
                    }else {
                        go.run();
                    }
                }
            }
        }

        // The right button is cancel and leaves without saving.
        @Override
        public void clickRight() {
            noGo.run();
        }
    };

    /**
     * Examples: a fixed mesh address of 0x0005 gives true, 0x8001 gives false, and 0 falls back to
     * the light/group radio flag.
     */
    private boolean isTargetLight(){
        if (mTargetAddress > 0) {
            return (mTargetAddress < 0x8000);
        }else {
            return isTargetToLight;
        }
    }

    /**
     * The timer's real target: the edited timer's own, else the light or group fixed or picked in
     * the grid, else 0.
     */
    private int getTimerTargetAddress(){
        if (mEditingTimer != null)
            return mEditingTimer.targetMeshAddr;
        if (isTargetLight()){
            BltcLight light = getTargetLight();
            return light == null ? 0 : light.meshAddress;
        }
        BltcGroup group = getTargetGroup();
        return group == null ? 0 : group.meshAddress;
    }

    /**
     * This and the two dialogs below each create a fresh BltcDialogMessage, are skipped while
     * isShowing is false, and differ only in the message shown.
     */
    private void showTimeIllegalMessage(){
        if (isShowing == false)
            return;
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(this.getString(R.string.timer_setting_illegal_title));
        dialog.setMessage(this.getString(R.string.timer_setting_illegal_message));
        dialog.setButtonName(this.getString(R.string.button_confirm));
        dialog.show();
    }

    private void showWeekSelectedIllegalMessage(){
        if (isShowing == false)
            return;
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(this.getString(R.string.timer_setting_illegal_title));
        dialog.setMessage(this.getString(R.string.timer_setting_week_select_illegal_message));
        dialog.setButtonName(this.getString(R.string.button_confirm));
        dialog.show();
    }

    private void showIllegalPassTimeMessage(){
        if (isShowing == false)
            return;
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(this.getString(R.string.timer_setting_illegal_title));
        dialog.setMessage(this.getString(R.string.timer_setting_illegal_past_time_message));
        dialog.setButtonName(this.getString(R.string.button_confirm));
        dialog.show();
    }


    //// Check if calendarStart and calendarStop are the same
    private boolean isTimeSettingLegal(){
        // Runs three checks in order, and the first failure shows its dialog and returns false. In
        // date mode, identical start and stop instants are rejected, and compareTo compares full
        // calendar instants.
        if (isDateMode() == true){
            if (calendarStop.compareTo(calendarStart) == 0){
                showTimeIllegalMessage();
                return false;
            }
        }else {
            // In week mode, equal hour and minute are rejected only when some weekday is picked on
            // both sides. For example, 07:30 start on Monday with 07:30 stop on Monday fails,
            // while 07:30 start on Monday with 07:30 stop on Tuesday passes.
            if (calendarStart.get(Calendar.HOUR_OF_DAY) == calendarStop.get(Calendar.HOUR_OF_DAY) &&
                    calendarStart.get(Calendar.MINUTE) == calendarStop.get(Calendar.MINUTE)){
                // Check if same week was selected
                for (int i = 0; i < 7; i++){
                    if (weekSelectStart.isSelected(i)  && weekSelectStop.isSelected(i)){
                        showTimeIllegalMessage();
                        return false;
                    }
                }
            }
        }
        //Check if any week selected in week mode
        if (isDateMode() == false){
            // Week mode needs at least one day on each side. Zero on either side fails even if the
            // times differ.
            int countStart = 0;
            int countStop = 0;
            for (int i = 0; i < 7; i++){
                if (weekSelectStart.isSelected(i) == true){
                    countStart ++;
                }
                if (weekSelectStop.isSelected(i) == true){
                    countStop ++;
                }
            }
            if (countStart == 0 || countStop == 0){
                showWeekSelectedIllegalMessage();
                return false;
            }
        }
        // Make sure the date time haven't pass
        if (isDateMode() == true){
            // In date mode, a start or stop that is already earlier than now is rejected. Week
            // mode has no such check.
            Calendar calNow = Calendar.getInstance();
            if (calNow.compareTo(calendarStart) > 0 || calNow.compareTo(calendarStop) > 0){
                showIllegalPassTimeMessage();
                return false;
            }
        }
        return true;
    }

    /**
     * Renames the edited timer from the label, rebuilds its schedule from the form, sends an alarm
     * change to the target, saves the timer to the database and closes the screen.
     */
    private void updateEditingTimer(){
        BltcScheduleSetController scContrtoller = BltcScheduleSetController.getInstance();

        mEditingTimer.name = textTimerName.getText().toString();
        if (mEditingTimer.targetMeshAddr < 0x8000){
            BltcScheduleSet schedule = scContrtoller.getSchebuleSet(mEditingTimer);
            // Without a stored schedule set, a new one is built with the alarm pair alarmIdStart
            // and alarmIdStart + 1. For example, 3 gives a stop id of 4, so the change command
            // still carries both ids.
            if (schedule == null){
                schedule = new BltcScheduleSet();
                schedule.alarmIdStart = mEditingTimer.alarmIdStart;
                schedule.alarmIdStop = mEditingTimer.alarmIdStart + 1;
            }
            updateScheduleSet(schedule);
            bltcMeshCommand.alarmChange(mEditingTimer.targetMeshAddr,schedule);
        }else {
            BltcScheduleSet schedule = scContrtoller.getSchebuleSet(mEditingTimer);
            if (schedule == null){
                schedule = new BltcScheduleSet();
                schedule.alarmIdStart = mEditingTimer.alarmIdStart;
                schedule.alarmIdStop = mEditingTimer.alarmIdStart + 1;
            }
            // modify time & enable
            updateScheduleSet(schedule);
            // For a group, one change command goes to the group address. Member lights are then
            // updated only in memory, matched by the same alarmIdStart.
            BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mEditingTimer.targetMeshAddr);
            bltcMeshCommand.alarmChange(group.meshAddress,schedule);
            // Member copies carry a name derived from the timer name by the controller, not the
            // timer name itself.
            String groupMemberName = scContrtoller.converToGroupMemberScheduleName(mEditingTimer.name);
            // modify group and member
            for (Integer meshAddress : group.getMembersAddresses()){
                BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
                if (light == null)
                    continue;
                BltcScheduleSet memberSchedule = scContrtoller.getScheduleSetByAlarmIdStart(light.scheduleSets,
                        mEditingTimer.alarmIdStart);
                if (memberSchedule == null)
                    continue;
                updateScheduleSet(memberSchedule);
                memberSchedule.name = groupMemberName;
            }
        }
        // Saving and finishing happen for both target kinds, after the mesh command has been
        // issued.
        DatabaseController.getInstance().saveTimer(mEditingTimer, null);
        finish();
    }

    /**
     * Removes the timer by name under the fixed target address from memory, then its timer and
     * schedule records from the database.
     */
    private void removeEditingTimer(){
        BltcTimers.getInstance().removeTimerAndScheduleSet(mEditingTimer.name, mTargetAddress);
        DatabaseController.getInstance().removeTimerAndScheduleSet(mEditingTimer);
    }

    /**
     * Copies the whole form into scheduleSet. Fresh weekday arrays are built, so later clicks on
     * the circles do not alter a schedule already stored. Months are stored zero-based, as
     * Calendar gives them, which is the same base applyEditingTimer sets back.
     */
    private void updateScheduleSet(BltcScheduleSet scheduleSet){
        boolean[] weekSelectStartArray = new boolean[7];
        boolean[] weekSelectStopArray = new boolean [7];
        for (int index = 0; index < 7; index++){
            weekSelectStartArray[index] = weekSelectStart.isSelected(index);
            weekSelectStopArray[index] = weekSelectStop.isSelected(index);
        }
        scheduleSet.isWeekMode = !isDateMode();
        scheduleSet.enable = isTimerEnable();
        scheduleSet.weekSelectStart = weekSelectStartArray;
        scheduleSet.startMonth = calendarStart.get(Calendar.MONTH);
        scheduleSet.startDay = calendarStart.get(Calendar.DATE);
        scheduleSet.startHour = calendarStart.get(Calendar.HOUR_OF_DAY);
        scheduleSet.startMinute = calendarStart.get(Calendar.MINUTE);
        scheduleSet.weekSelectStop = weekSelectStopArray;
        scheduleSet.stopMonth = calendarStop.get(Calendar.MONTH);
        scheduleSet.stopDay = calendarStop.get(Calendar.DATE);
        scheduleSet.stopHour = calendarStop.get(Calendar.HOUR_OF_DAY);
        scheduleSet.stopMinute = calendarStop.get(Calendar.MINUTE);
        // start action: 2 = run scene, 1 = without scene
        scheduleSet.startAction = 2;
        // A null name means no scene is picked. Otherwise the name is resolved to a scene under
        // the timer's target, and getSceneId turns its app id into the value stored as
        // startSceneId.
        String action = sceneSelector.getSelectedSceneName();
        if (action == null){
            scheduleSet.startAction = 1;
            scheduleSet.startSceneId = 0x00;
        }else {
            // The scene is looked up by name under the timer's target. If it is not found, the
            // timer also falls back to startAction 1 with scene id 0x00.
            int targetAddress = getTimerTargetAddress();
            BltcAppScene scene = BltcSceneController.getAppScene(targetAddress,action);
            if (scene != null){
                scheduleSet.startSceneId = BltcSceneController.getSceneId(targetAddress,scene.id);
            }else {
                scheduleSet.startAction = 1;
                scheduleSet.startSceneId = 0x00;
            }
        }

        BltcDebug.DbgLog(TAG, "updateScheduleSet,actionName="+action+",schedule.startAction="+scheduleSet.startAction);
    }

    /**
     * Returns without saving or closing when the target is missing, already has 4 timers, or has
     * no free pair of alarm ids. The user stays on the screen.
     */
    private void addNewTimer(int freeTieId){
        // Builds the timer and its schedule set from the form, then attaches the schedule to the
        // chosen light or group. The timer is added to BltcTimers, saved and the screen closed
        // only when attaching succeeds.
        BltcTimers bltcTimers = BltcTimers.getInstance();
        
        BltcTimers.BltcTimer newTimer = bltcTimers.createBltcTimer(textTimerName.getText().toString());
        newTimer.id = freeTieId;
        // 創建一個ScheduleSet,內容依照時間選擇器
        BltcScheduleSet schedule = new BltcScheduleSet();
        // The schedule takes the timer's name before updateScheduleSet fills in times, mode and
        // scene.
        schedule.name = newTimer.name;
        updateScheduleSet(schedule);

        if (isTargetLight() == true){
            // 燈為目標
            BltcLight light = getTargetLight();
            if (light == null){
                showWarnningDialog(BltcTimerSettingActivity.this.getString(R.string.timer_no_target_title),
                        BltcTimerSettingActivity.this.getString(R.string.timer_no_target_message));
                return;
            }else {
                // Counts this target's existing timers. A light with 4 already gets the full
                // warning prefixed with its name.
                int countOfTarget = bltcTimers.getTargetTimerCount(light.meshAddress);
                // at most 4 timers per target
                if (countOfTarget < 4) {
                    newTimer.targetMeshAddr = light.meshAddress;
                    //add new alarmSet to light
                    int scheduleCountBefore = light.scheduleSets.size();
                    // addNewLightSchedule returns nothing, so an unchanged list size reveals that
                    // no free alarm pair was found. For example, 2 schedules before and 2 after
                    // means nothing was added.
                    addNewLightSchedule(light, schedule, newTimer);
                    if (light.scheduleSets.size() == scheduleCountBefore)
                        return;
                }else {
                    //Please delete some timer if you want to add new one.
                    String msg = light.name
                            + String.format(this.getString(R.string.timer_full_message), 4);
                    showWarnningDialog(this.getString(R.string.timer_full_title), msg);
                    return;
                }
            }
        }else {
            // group as the target, add new scheduleSet to group member
            BltcGroup group = getTargetGroup();
            if (group == null){
                showWarnningDialog(BltcTimerSettingActivity.this.getString(R.string.timer_no_target_title),
                        BltcTimerSettingActivity.this.getString(R.string.timer_no_target_message));
                return;
            }else {
                // The group address is written before the count check. It only takes effect if the
                // timer is later added.
                newTimer.targetMeshAddr = group.meshAddress;
                int countOfTarget = bltcTimers.getTargetTimerCount(group.meshAddress);
                if (countOfTarget < 4){
                    // A false result means no free alarm pair, so nothing was stored and the
                    // screen stays open.
                    if (!addNewGroupSchedule(group,schedule, newTimer))
                        return;
                }else {
                    //Please delete some timer if you want to add new one.
                    String msg = group.name
                        + String.format(getString(R.string.timer_full_message), 4);
                    showWarnningDialog(this.getString(R.string.timer_full_title), msg);
                    return;
                }
            }
        }
        // Reached only after a schedule was attached. Memory, BltcTimers' own save and the
        // database are all updated before closing.
        bltcTimers.add(newTimer);
        bltcTimers.save();
        DatabaseController.getInstance().saveTimer(newTimer, null);
        finish();
    }

    /**
     * A fixed target is looked up by mesh address, and only when it is below 0x8000. Otherwise the
     * grid's picked name is looked up in BltcLights.
     */
    private BltcLight  getTargetLight(){
        if (mTargetAddress > 0) {
            if (mTargetAddress < 0x8000) {
                return BltcLights.getInstance().getByMeshAddress(mTargetAddress);
            }
            return null;
        }
        // When nothing is picked, mSelectName holds the NO_TARGET_SELECTED constant object itself,
        // which this comparison matches.
        String lightName = gridTargetAdapter.getSelectedName();
        if (lightName == BltcTimerTargetAdapter.NO_TARGET_SELECTED)
            return null;
        BltcLight light = BltcLights.getInstance().get(lightName);
        return light;
    }


    /**
     * Stores a clone of schedule on the light and points the timer at its alarmIdStart. It then
     * queues two add-alarm commands, start before stop, and saves the lights. If no free alarm
     * pair exists, nothing is stored or sent.
     */
    private void addNewLightSchedule(BltcLight light, BltcScheduleSet schedule, BltcTimers.BltcTimer newTimer){
        int[] alarmId = scheduleSetController.getTwoFreeAlarmIdForTimer(light.meshAddress);
        if (alarmId != null) {
            schedule.alarmIdStart = alarmId[0];
            schedule.alarmIdStop = alarmId[1];
            //clone scheduleSet with start action and stop action
            BltcScheduleSet newClone = scheduleSetController.cloneBltcScheculeSet(schedule);
            // The clone, not the passed schedule, becomes the stored copy, and the timer takes its
            // alarmIdStart from the clone.
            light.scheduleSets.add(newClone);
            newTimer.alarmIdStart = newClone.alarmIdStart;
            //add start action
            BltcAlarmInfo alarmInfo = BltcScheduleSetController.getInstance().getStartAlarmInfo(newClone);
            // Both commands go through MeshCmdQueue and are offered in this order, the start alarm
            // first and then the stop alarm.
            AddAlarmRunnable addAlarmRunnable = new AddAlarmRunnable(light.meshAddress,alarmInfo);
            MeshCmdQueue.getInstance().Offer(addAlarmRunnable);
            //add stop action
            alarmInfo = BltcScheduleSetController.getInstance().getStopAlarmInfo(newClone);
            addAlarmRunnable = new AddAlarmRunnable(light.meshAddress,alarmInfo);
            MeshCmdQueue.getInstance().Offer(addAlarmRunnable);
            Log.d("Add lights schedule","lights=" + light.name +
                    "," + scheduleSetController.schedulerSetToString(newClone));
            BltcLights.getInstance().save();
        }
    }

    /**
     * Mirrors getTargetLight. A fixed address below 0x8000 means no group, and without a fixed
     * address the grid's picked name is looked up in BltcGroups.
     */
    private BltcGroup getTargetGroup(){
        if (mTargetAddress > 0){
            if (mTargetAddress < 0x8000){
                return null;
            }else {
                return BltcGroups.getInstance().getByMeshAddress(mTargetAddress);
            }
        }else {
            String groupName = gridTargetAdapter.getSelectedName();
            if (groupName == BltcTimerTargetAdapter.NO_TARGET_SELECTED)
                return null;
            BltcGroup group = BltcGroups.getInstance().get(groupName);
            return group;
        }
    }

    /**
     * Takes a free alarm pair for the group address, stores a clone on the group, and sends one
     * alarm-add command to the group address. Each member light then gets its own in-memory clone
     * with the same ids. Returns false only when no pair is free.
     */
    private boolean addNewGroupSchedule(BltcGroup group, BltcScheduleSet schedule, BltcTimers.BltcTimer newTimer){
        int[] alarmId = scheduleSetController.getTwoFreeAlarmIdForTimer(group.meshAddress);
        if (alarmId != null) {
            schedule.alarmIdStart = alarmId[0];
            schedule.alarmIdStop = alarmId[1];
        }else {
            Log.d(TAG,"Can't get alarm ID");
            return false;
        }
        //创建新的scheduleSet并添加进内存
        BltcScheduleSet newClone = scheduleSetController.cloneBltcScheculeSet(schedule);
        group.scheduleSets.add(newClone);
        newTimer.alarmIdStart = newClone.alarmIdStart;

        //调用设定方法
        bltcMeshCommand.alarmAdd(group.meshAddress, newClone);
        // Member clones get a name derived by the controller from the schedule name. They are
        // cloned from schedule, not from the group's clone.
        String scheduleName = scheduleSetController.converToGroupMemberScheduleName(schedule.name);
        //create scheduleSet of group members
        for (int index = 0; index < group.getMemberSize(); index++){
            //依照成员数量创建数个ScheduleSet，并且都添加进内存，更新资料库
            BltcLight light = group.getMemberLight(index);
            // Members get no mesh command of their own here. Only their stored schedule lists
            // change.
            BltcScheduleSet newMemberClone = scheduleSetController.cloneBltcScheculeSet(schedule);
            //scheduleSet name
            newMemberClone.name = scheduleName;
            light.scheduleSets.add(newMemberClone);
            BltcDebug.DbgLog("Add groups schedule",
            "Member=" + light.name + "," + scheduleSetController.schedulerSetToString(newMemberClone));
        }
        // Both lists changed, so both the groups and the lights are saved.
        BltcGroups.getInstance().save();
        BltcLights.getInstance().save();
        return true;
    }

    /**
     * Shows a busy dialog and starts a helper that reads the edited timer's schedule from the
     * device. Results are applied on the UI thread, and the dialog is dismissed once a result
     * arrives.
     */
    private void getTimerData(){
        BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        GetTimerDataHelper helper = new GetTimerDataHelper(mEditingTimer, new GetTimerDataHelper.Callback() {
            @Override
            public void onSuccess(BltcTimers.BltcTimer timer, BltcScheduleSet scheduleFetch) {

                // Only acts when the callback is for this screen's timer. The fetched schedule is
                // merged into the stored one, which applyEditingTimer then reads back.
                if (timer == mEditingTimer){
                    BltcScheduleSet scheduleLocal = BltcScheduleSetController.getInstance().getSchebuleSet(mEditingTimer);
                    if (scheduleLocal != null) {
                        BltcScheduleSetController.getInstance().updateScheduleset(scheduleLocal, scheduleFetch);
                        BltcDebug.DbgLog(TAG, "get timer data of " + mEditingTimer.name + " success," +scheduleLocal.toString());
                    }
                    // Form and scene selection are redrawn from the merged schedule. The dialog is
                    // dismissed only if it is still showing.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            applyEditingTimer();
                            sceneSelector.applyActionSetting();
                            if (busyDialog != null && busyDialog.isShowing())
                                busyDialog.dismiss();
                        }
                    });
                }
            }

            // On failure the form keeps the locally stored values and only the busy dialog is
            // closed.
            @Override
            public void onFail(BltcTimers.BltcTimer timer) {
                BltcDebug.DbgLog(TAG, "Get timer data fail");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (busyDialog != null && busyDialog.isShowing())
                            busyDialog.dismiss();
                    }
                });
            }
        });
        helper.start();
    }


    /**
     * Single-select grid of target names. It lists lights that are available and not offline, or
     * groups for which isGroupAllOff is false, according to isTargetLight at the time of
     * collection.
     */
    private class BltcTimerTargetAdapter extends BltcIconListAdapter {

        /**
         * Sentinel for no pick. getTargetLight and getTargetGroup compare against this exact
         * constant.
         */
        public static final String NO_TARGET_SELECTED = "no target isChecked";

        private Integer[] mIcons;
        private String[] mNames;
        private boolean mEnable;
        private String mSelectName = NO_TARGET_SELECTED;

        /**
         * collectTarget must run before setData so the arrays exist. This runs in onCreate before
         * mTargetAddress is read, so with mTargetAddress still 0 and isTargetToLight true the
         * first list is always lights.
         */
        public BltcTimerTargetAdapter(Context context){
            super(context);
            collectTarget();
            this.setSelectedMode(SelectMode.SINGLE_SELECT);
            this.setShowSelectedIcon(false);
            this.setData(mIcons,mNames);
            super.setOnItemClickListeners(onItemClickListener);
        }

        /**
         * Replaces both arrays. Positions may now name different items, which is why
         * updateTargetList re-applies the stored name.
         */
        public void reCollectTarget(){
            collectTarget();
            this.setData(mIcons, mNames);
        }

        private void collectTarget(){
            ArrayList<Integer> icons = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            // Lights are skipped when BltcLights reports them not available or when their status
            // is OFFLINE. Groups are skipped when isGroupAllOff is true.
            if (isTargetLight() == true){
                // add lights name to list
                BltcLights lights = BltcLights.getInstance();
                for (int index = 0; index < lights.size(); index++) {
                    if (BltcLights.getInstance().isNotAvailable(lights.get(index)) == false && lights.get(index).status != ConnectionStatus.OFFLINE){
                        icons.add(R.drawable.icon_bulb_off);
                        names.add(lights.get(index).name);
                    }
                }
            }else {
                // add groups name to list
                BltcGroups groups = BltcGroups.getInstance();
                for (int index = 0; index < groups.size(); index++) {
                    BltcGroup group = groups.get(index);
                    if (BltcGroups.isGroupAllOff(group)){
                        continue;
                    }
                    icons.add(R.drawable.icon_group_off);
                    names.add(group.name);
                }
            }
            mIcons = icons.toArray(new Integer[icons.size()]);
            mNames = names.toArray(new String[names.size()]);
        }

        private  void setEnable(boolean isEnable){
            mEnable = isEnable;
        }

        /**
         * Icons are recomputed before every redraw so they follow the current selection, timer
         * enable state and target type.
         */
        @Override
        public void notifyDataSetChanged() {
            updateTarget();
            super.notifyDataSetChanged();
        }

        private boolean isSelectedTarget(int index){
            if (isSelected(index))
                return true;
            return false;
        }

        /**
         * A selected item on an enabled timer gets a colored icon. RGBWW, RGBW and RGB lights get
         * the RGB bulb, Dimmer gets the dimmer icon, other light types get the mono bulb, and
         * groups get the "on" group icon. Every other item gets the "off" icon for its type.
         */
        private void updateTarget(){
            for (int index = 0; index < mIcons.length; index++){
                if (isSelectedTarget(index) && isTimerEnable()) {
                    if (isTargetLight() == true) {
                        BltcLight light = BltcLights.getInstance().get(mNames[index]);
                        if (light == null)
                            continue;
                        if (light.type == BltcLight.LightType.RGBWW ||light.type == BltcLight.LightType.RGBW
                                || light.type == BltcLight.LightType.RGB)
                            mIcons[index] = R.drawable.icon_bulb_rgb;
                        else if (light.type == BltcLight.LightType.Dimmer)
                            mIcons[index] = R.drawable.icon_dimmer_on;
                        else
                            mIcons[index] = R.drawable.icon_bulb_mono;
                    }else {
                        mIcons[index] = R.drawable.icon_group_on;
                    }
                }else {
                    if (isTargetLight() == true) {
                        mIcons[index] = R.drawable.icon_bulb_off;
                    }else {
                        mIcons[index] = R.drawable.icon_group_off;
                    }
                }
            }
        }

        /**
         * Stores the name even when it is not listed. Only the first matching position is marked,
         * and an unmatched name marks none.
         */
        public void setSelectedName(String name){
            mSelectName = name;
            for (int index=0; index < mNames.length; index++){
                if (mNames[index].equals(mSelectName)) {
                    setSelected(index,true);
                    break;
                }
            }
        }
        public String getSelectedName(){
            return mSelectName;
        }

        /**
         * A position showing the disconnect icon is deselected and clears the pick. Otherwise its
         * name becomes the pick. The grid is then redrawn.
         */
        private void clickItem(int position){
            if (mIcons[position] == R.drawable.icon_bulb_disconnect) {
                setSelected(position,false);
                mSelectName = NO_TARGET_SELECTED;
            }else {
                mSelectName = mNames[position];
            }
            notifyDataSetChanged();
            // An edited timer keeps its own target, so only a new timer's pick changes the scenes.
            if (mEditingTimer == null)
                sceneSelector.changeTarget();
        }

        private OnItemClickListener onItemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clickItem(position);
            }
        };
    }



    /**
     * Five fixed scene slots. Slot i holds the target's app scene whose id is i + 1.
     * selectedAppSceneId stores that scene id, not the slot index.
     */
    private class SceneSelector implements View.OnClickListener{
        private final int SCENE_COUNT = 5;
        private ImageView[] imageScenes = new ImageView[SCENE_COUNT];
        private TextView[] textNames = new TextView[SCENE_COUNT];
        /**
         * A negative sentinel. It fails the 1..5 range check in updateSceneSelector and the
         * greater-than-zero check in getSelectedSceneName, so no slot ever matches it.
         */
        private final int NO_SELECT_APP_SCENE_ID = -236;
        private int selectedAppSceneId = NO_SELECT_APP_SCENE_ID;

        private BltcAppScene[] appScenes = new BltcAppScene[SCENE_COUNT];

        /**
         * Binds five image and label pairs, both clickable, then loads the target's scenes and
         * draws the slots.
         */
        public SceneSelector(){
            imageScenes[0] = (ImageView)BltcTimerSettingActivity.this.findViewById(R.id.image_scene_0);
            imageScenes[1] = (ImageView)BltcTimerSettingActivity.this.findViewById(R.id.image_scene_1);
            imageScenes[2] = (ImageView)BltcTimerSettingActivity.this.findViewById(R.id.image_scene_2);
            imageScenes[3] = (ImageView)BltcTimerSettingActivity.this.findViewById(R.id.image_scene_3);
            imageScenes[4] = (ImageView)BltcTimerSettingActivity.this.findViewById(R.id.image_scene_4);
            for (int i = 0; i < imageScenes.length; i++)
                imageScenes[i].setOnClickListener(this);
            textNames[0] = (TextView)BltcTimerSettingActivity.this.findViewById(R.id.text_scene_night);
            textNames[1] = (TextView)BltcTimerSettingActivity.this.findViewById(R.id.text_scene_1);
            textNames[2] = (TextView)BltcTimerSettingActivity.this.findViewById(R.id.text_scene_2);
            textNames[3] = (TextView)BltcTimerSettingActivity.this.findViewById(R.id.text_scene_3);
            textNames[4] = (TextView)BltcTimerSettingActivity.this.findViewById(R.id.text_scene_4);
            for (int i = 0; i < textNames.length; i++)
                textNames[i].setOnClickListener(this);

            collectTargetScenes();
            updateSceneSelector();
        }

        /**
         * Only for an edited timer whose start action runs a scene. The stored device scene id is
         * mapped back to an app scene id, which is selected only if a loaded slot holds that id.
         * Otherwise the selection is cleared.
         */
        protected void applyActionSetting(){
            if (mEditingTimer == null)
                return;
            BltcScheduleSet schedule = BltcScheduleSetController.getInstance().getSchebuleSet(mEditingTimer);
            if (schedule == null){
                BltcDebug.DbgLog(TAG, "applyActionSetting, get null scheduleSet, skip.");
                return;
            }
            // start action 2 runs a scene
            if (schedule.startAction == 2){
                try {
                    //find AppSceneId
                    int appSceneId = 0;
                    int targetAddress = getTimerTargetAddress();
                    if (targetAddress < 0x8000) {
                        BltcLights.getInstance().getByMeshAddress(targetAddress);
                        // getAppSceneId receives the target address and the stored startSceneId in
                        // both branches.
                        appSceneId = BltcSceneController.getAppSceneId(targetAddress, schedule.startSceneId);
                    } else {
                        BltcGroups.getInstance().getByMeshAddress(targetAddress);
                        appSceneId = BltcSceneController.getAppSceneId(targetAddress, schedule.startSceneId);
                    }
                    //select scene
                    BltcAppScene appScene = null;
                    for (int index = 0; index < appScenes.length; index++){
                        if (appScenes[index] != null && appScenes[index].id == appSceneId){
                            appScene = appScenes[index];
                        }
                    }
                    if (appScene != null){
                        selectedAppSceneId = appSceneId;
                    }else {
                        selectedAppSceneId = NO_SELECT_APP_SCENE_ID;
                    }
                    updateSceneSelector();

                }catch (Exception err){
                    // Any exception during the lookup is logged, and the selection and slots keep
                    // their previous state.
                    Log.e(TAG, err.toString());
                }

            }
        }

        /** A new pick in the target grid shows that target's scenes, none picked. */
        private void changeTarget(){
            // Clears the pick before loading, so a scene id from the old target is not carried
            // over.
            selectedAppSceneId = NO_SELECT_APP_SCENE_ID;
            collectTargetScenes();
            updateSceneSelector();
        }

        private BltcAppScene getSelectedAppScene(int index){
            return appScenes[index];
        }

        /**
         * Finds the slot by view identity. An empty slot ignores the click, and clicking the
         * selected scene again clears it. For example, with scene 3 selected, clicking slot 2,
         * which holds id 3, clears the selection.
         */
        @Override
        public void onClick(View v) {
            for (int index = 0; index < SCENE_COUNT; index++){
                if (imageScenes[index] == v || textNames[index] == v){
                    BltcAppScene appScene = getSelectedAppScene(index);
                    if (appScene == null)
                        return;
                    if (appScene.id == selectedAppSceneId) {
                        selectedAppSceneId = NO_SELECT_APP_SCENE_ID;
                    }else {
                        selectedAppSceneId = appScene.id;
                    }
                    updateSceneSelector();
                    break;
                }
            }
        }

        /**
         * Empties every slot first, so no scene of a previous target remains. Each scene is placed
         * by id, so id 1 goes to slot 0. A failed target lookup or an id outside 1..5 throws,
         * which is caught and logged, leaving the slots filled so far.
         */
        private void collectTargetScenes(){
            try {
                for (int j = 0; j < SCENE_COUNT; j++) {
                    appScenes[j] = null;
                }
                // With no pick and no edited timer this is 0, which takes the light branch.
                int targetAddress = getTimerTargetAddress();
                if (targetAddress < 0x8000) {
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(targetAddress);
                    for (int index = 0; index < light.appScenes.size(); index++) {
                        BltcAppScene appScene = light.appScenes.get(index);
                        appScenes[appScene.id -1] = appScene;
                    }
                } else {
                    BltcGroup group = BltcGroups.getInstance().getByMeshAddress(targetAddress);
                    for (int index = 0; index < group.appScenes.size(); index++) {
                        BltcAppScene appScene = group.appScenes.get(index);
                        appScenes[appScene.id -1] = appScene;
                    }
                }
            } catch (Exception err) {
                Log.d(TAG, "collectTargetScenes(),"+err.toString());
            }
        }

        /**
         * Posted with runOnUiThread, which runs at once when already on the UI thread. All five
         * slots are first reset to the undefined icon and default name. Loaded slots then get
         * their own names, and the selected one is highlighted.
         */
        private void updateSceneSelector(){
            BltcTimerSettingActivity.this.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    for (int index = 0; index < SCENE_COUNT; index++){
                        imageScenes[index].setImageResource(R.drawable.icon_situation_undefined);
                        textNames[index].setText(BltcSceneController.getDefaultAppSceneName(index+1));
                        textNames[index].setTextColor(getResources().getColor(R.color.darker_gray));
                    }
                    for (int index = 0; index < SCENE_COUNT; index++){
                        if (appScenes[index] != null){
                            imageScenes[index].setImageResource(R.drawable.icon_situation_off);
                            textNames[index].setTextColor(getResources().getColor(R.color.bltc_text_normal));
                            textNames[index].setText(appScenes[index].name);
                        }
                    }
                    if (selectedAppSceneId == NO_SELECT_APP_SCENE_ID){
                        return;
                    }
                    // Maps the scene id to its slot. For example, id 4 highlights slot 3. Ids
                    // outside 1..5 highlight nothing.
                    if (selectedAppSceneId-1 >= 0 && selectedAppSceneId-1 < SCENE_COUNT){
                        imageScenes[selectedAppSceneId-1].setImageResource(R.drawable.icon_situation_on);
                        textNames[selectedAppSceneId-1].setTextColor(getResources().getColor(R.color.bltc_text_bright));
                    }
                }
            });
        }

        /**
         * Returns the name of the slot whose id equals the selection, or null when nothing
         * matches. updateScheduleSet resolves this name back to a scene under the timer's target.
         */
        public String getSelectedSceneName(){
            BltcAppScene appScene = null;
            if (selectedAppSceneId > 0){
                for (int i = 0; i < SCENE_COUNT; i++){
                    if (appScenes[i] != null && appScenes[i].id == selectedAppSceneId)
                        appScene = appScenes[i];
                }
            }
            if (appScene == null)
                return null;
            return appScene.name;
        }

        /**
         * Hides or shows both images and labels. The current selection is left as it is.
         */
        public void setVisibility(int visibility){
            for (ImageView image : imageScenes)
                image.setVisibility(visibility);
            for (TextView text : textNames)
                text.setVisibility(visibility);
        }
    }
}
