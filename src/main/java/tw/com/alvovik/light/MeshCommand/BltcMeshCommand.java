/*
 * Builds byte payloads for commands to lights on a Bluetooth mesh and hands them to
 * TelinkLightService, then turns the notifications that come back into calls on registered
 * listeners and callbacks. Commands assembled here go out through sendCommandNoResponse, and their
 * replies, if any, arrive later on performed. The constructor subscribes performed to a set of
 * event types, and it routes each one by type to a parser; the two "user all" parsers then switch
 * on the first payload byte (the expanded form also on the second) to reach a decoder. Listeners
 * live in per-kind lists that the add and remove methods edit, some under the list's lock and some
 * without, while single-slot callbacks such as getMeshCallback or lightId_SetTableCallback are
 * overwritten by each new request. One instance is shared through getInstance, so every list and
 * the light-id table buffer are state common to all callers.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Build;
import android.util.Log;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.GetAlarmNotificationParser;
import com.telink.bluetooth.light.NotificationInfo;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Opcode;
import com.telink.util.Arrays;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcAlarmInfo;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.model.BltcScheduleSetController;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcMeshCommand implements EventListener<String> {
    /**
     * Held volatile so that the double-checked locking in getInstance publishes a fully built
     * instance to other threads.
     */
    private static volatile BltcMeshCommand bltcMeshCommand;
    private ArrayList<DeviceTimeResponseListener> deviceTimeResponseListeners = new ArrayList<DeviceTimeResponseListener>();
    private ArrayList<AlarmReceiveListener> alarmReceiveListeners =new ArrayList<AlarmReceiveListener>();
    private ArrayList<AlarmReceiveMapTableListener> alarmReceiveMapTableListeners = new ArrayList<AlarmReceiveMapTableListener>();
    private ArrayList<ReceiveGroupAddressListener> receiveGroupAddressListeners = new ArrayList<ReceiveGroupAddressListener>();
    private ArrayList<SetDeviceIdListener> mSetDeviceIdListeners= new ArrayList<SetDeviceIdListener>();
    private GetMeshCallback getMeshCallback = null;
    private ArrayList<GetMacListener> getMacListeners = new ArrayList<GetMacListener>();
    private ArrayList<FwVerListener> fwVerListeners = new ArrayList<FwVerListener>();
    private LightId_SetTableCallback lightId_SetTableCallback;
    /**
     * Assembled from the five light-id table replies. Tables 1–4 fill 7 bytes each at offsets 0,
     * 7, 14 and 21, and table 5 fills 4 bytes at 28, giving exactly 32. Bytes from earlier replies
     * stay in place, so each decode covers every table received so far.
     */
    private byte[] lightId_Tables = new byte[32];
    private byte[] groupId_Tables = new byte[2];
    private GroupId_SetTableCallback groupId_SetTableCallback;
    private ArrayList<Scene_GetSceneListener> scene_getSceneListeners = new ArrayList<Scene_GetSceneListener>();
    private ArrayList<ReceiveSceneMapListener> receivceSceneMapListaners = new ArrayList<ReceiveSceneMapListener>();

    /**
     * Only one sequence-number callback is held, and each sno_Get call replaces it.
     */
    private sno_ReceiveCallBack snoReceiveCallBack;

    private ArrayList<QueryStatusListener> mQueryStatusListeners = new ArrayList<QueryStatusListener>();

    /**
     * Package-visible single-slot callback, set by getPattern and read when the cycle-pattern
     * reply arrives.
     */
    GetPatternCallback getPatternCallback;

    private ArrayList<TriacModeListener> mTriacModeListeners = new ArrayList<TriacModeListener>();

    private ArrayList<RelayConfigListener> mRelayConfigListeners = new ArrayList<RelayConfigListener>();

    private ArrayList<OnlineStatusListener> mOnlineStatusListeners = new ArrayList<OnlineStatusListener>();

    private ArrayList<OtaStateListener> mOtaStateListeners = new ArrayList<OtaStateListener>();

    private ArrayList<MotionListener> motionListeners = new ArrayList<MotionListener>();

    private ArrayList<RemoteKeyListener> remoteKeyListeners = new ArrayList<RemoteKeyListener>();

    private static final String TAG = "MeshCommand";

    /**
     * Event name under which the constructor registers Opcode.BLE_GATT_OP_CTRL_DB notifications,
     * so that replies to queryStatus reach performed with this type.
     */
    public static final  String QUERY_STATUS_NOTIFY =
            "tw.com.alvovik.BT_Light.MeshCommand.BltcMeshCommand.QUERY_STATUS_NOTIFY";

    /**
     * Action codes placed in the low bits of the alarm command byte built by getAlarmCmdByte.
     */
    public static final byte ALARM_ACTION_OFF = 0;
    public static final byte ALARM_ACTION_ON = 1;
    public static final byte ALARM_ACTION_SCENE = 2;

    /**
     * Operation codes written to byte 0 of 0xE5 alarm payloads; alarmRemove writes 1 directly
     * instead of naming ALARM_OP_DEL.
     */
    public static final byte ALARM_OP_ADD = 0;
    public static final byte ALARM_OP_DEL = 1;
    public static final byte ALARM_OP_CHANGE = 2;
    public static final byte ALARM_OP_ENABLE = 3;
    public static final byte ALARM_OP_DISABLE = 4;

    /**
     * Number of light ids that one light-id table covers; lightId_checkTableNo and
     * lightId_SetTable write the same 56 as a literal.
     */
    private static final int LIGHT_ID_TABLE_RANGE = 56;

    // User ALL
    public static final int USER_ALL_RESPONSE_MAC = 2;
    /**
     * Reply codes found in byte 0 of USER_ALL_NOTIFY payloads and matched in
     * userAllResponseParser. For each 0xEA request in this class whose reply code is listed here,
     * the request's second byte is one below that code, for example 88 for
     * USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE (89).
     */
    public static final int USER_ALL_RESPONSE_GET_MESH_INFO = 4;
    public static final int USER_ALL_RESPONSE_SET_MESH_INFO = 6;
    public static final int USER_ALL_RESPONSE_GET_DEVICE_ID = 8;
    public static final int USER_ALL_RESPONSE_SET_DEVICE_ID = 10;
    public static final int USER_ALL_RESPONSE_GET_CYCLE_PATTERN = 17;
    public static final int USER_ALL_RESPONSE_SET_CYCLE_PATTERN = 19;
    public static final int USER_ALL_RESPONSE_GET_RELAY_CONFIG = 23;
    public static final int USER_ALL_RESPONSE_SET_RELAY_CONFIG_RESPONSE = 25;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_1 = 29;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_2 = 31;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_3 = 33;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_4 = 35;
    public static final int USER_ALL_RESPONSE_GET_ID_TABLE_5 = 37;
    public static final int USER_ALL_RESPONSE_GET_GROUP_ID_TABLE = 39;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_1 = 51;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_2 = 53;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_3 = 55;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_4 = 57;
    public static final int USER_ALL_RESPONSE_SET_ID_TABLE_5 = 59;
    public static final int USER_ALL_RESPONSE_SET_GROUP_ID_TABLE = 61;
    public static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_1 = 72;
    public static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_2 = 74;
    public static final int USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_3 = 76;
    public static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_1 = 79;
    public static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_2 = 81;
    public static final int USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_3 = 83;
    public static final int USER_ALL_RESPONSE_GET_SYNC_TABLE_SNO = 85;
    public static final int USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE = 89;
    public static final int USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE = 91;
    public static final int USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_1 = 93;
    public static final int USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_1 = 95;
    public static final int USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_2 = 97;
    public static final int USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_2 = 99;
    public static final int USER_ALL_RESPONSE_SET_TRIAC_MODE = 125;
    /**
     * 244 is 0xF4, the value that userAllResponseExpandParser matches as -12 in its signed-byte
     * switch.
     */
    public static final int USER_ALL_RESPONSE_MOTION = 244;


    /**
     * scene_Add and scene_Remove write these flag values as the literals 1 and 0.
     */
    private static final byte SCENE_OP_DEL = 0;
    private static final byte SCENE_OP_ADD = 1;

    /**
     * Values for the third byte of setTriacMode; getTriacMode passes 0, the TRIAC_GET_MODE value.
     */
    public static final byte TRIAC_GET_MODE = 0;
    public static final byte TRIAC_MODE_BR = 1;
    public static final byte TRIAC_MODE_CT = 2;
    public static final byte TRIAC_MODE_RGBW = 5;

    public static final int REMOTE_KEY_FUNC_OFF = 0;
    public static final int REMOTE_KEY_FUNC_ON = 1;
    public static final int REMOTE_KEY_FUNC_ON_OFF = 2;
    public static final int REMOTE_KEY_FUNC_SCENE_ON = 3;
    public static final int REMOTE_KEY_FUNC_SCENE_ON_OFF = 4;

    // sensor sub opcode
    public static final int RESPONSE_MOTION_PARAMS1 = 0x01;
    /**
     * Sub-opcodes sent as the second byte after 0x20 in 0xF4 motion commands. parseMotionResponse
     * matches RESPONSE_MOTION_ALARM and RESPONSE_MOTION_MCU_VERSION by name, but it matches 0xFF
     * as -1 and the params replies as 0x08 and 0x09.
     */
    public static final int RESPONSE_MOTION_PARAMS2 = 0x02;
    public static final int RESPONSE_MOTION_ALARM = 0x0C;
    public static final int RESPONSE_MOTION_MCU_VERSION = 0x10;
    public static final int RESPONSE_MOTION_CONFIG_COMMIT = 0xFF;

    public final int SHOW_MODE_DIRECT = 0;
    public final int SHOW_MODE_STEP = 1;


    /**
     * Subscribes this object to every event type that performed dispatches on; a type not
     * registered here never reaches performed.
     */
    public BltcMeshCommand() {
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_TIME", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.USER_ALL_NOTIFY_EXPAND", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_SCENE", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_GROUP", this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_GET_ALARM", this);

        // Maps the BLE_GATT_OP_CTRL_DB opcode to the QUERY_STATUS_NOTIFY name, so the subscription
        // on the next line receives those notifications.
        NotificationEvent.register(Opcode.BLE_GATT_OP_CTRL_DB,
                QUERY_STATUS_NOTIFY);
        TelinkLightApplication.getApp().addEventListener(QUERY_STATUS_NOTIFY, this);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
    }

    /**
     * Double-checked locking. The unsynchronized first check keeps the common path free of locks.
     * The second check inside the lock stops two threads that both saw null from building two
     * instances; each of those would register its own event listeners and handle every
     * notification twice.
     */
    public static BltcMeshCommand getInstance() {
        if (bltcMeshCommand == null) {
            synchronized (BltcMeshCommand.class) {
                if (bltcMeshCommand == null) {
                    bltcMeshCommand = new BltcMeshCommand();
                }
            }
        }
        return bltcMeshCommand;
    }


    /**
     * 0xFFFF as the destination addresses every device; setAllOn and stopMeshOTACommand use it.
     */
    public static final int ADDRESS_ALL_DEVICE = 0xffff;    //廣播，所有裝置


    public void setAllOn(boolean isOn){
        setOn(ADDRESS_ALL_DEVICE, isOn, 0);
    }

    public void setOn(int meshAddress, boolean isOn) {
        setOn(meshAddress, isOn, 0);
    }

    /**
     * The payload is three bytes: 1 or 0 for on or off, then the delay with its low byte first. A
     * delay of 300 (0x012C) becomes 0x2C, 0x01, and delays above 0xFFFF keep only their low 16
     * bits.
     */
    public void setOn(int meshAddress, boolean isOn, int delay) {
        byte[] params = new byte[3];
        if(isOn)
            params[0] = 1;
        else
            params[0] = 0;
        params[1] = (byte) (delay & 0xFF);
        params[2] = (byte) ((delay >> 8) & 0xFF);
        sendCommand((byte) 0xD0, meshAddress, params);
    }


    /**
     * Returns false without sending when either address is out of range. The command is addressed
     * to groupAddr (1–255), and the 0x8000–0xFFFE value travels in the payload, low byte first,
     * after the add flag 1.
     */
    public boolean addGroup(int groupAddr, int meshAddr) {
        if(groupAddr < 0x01 || groupAddr > 0xFF )
            return false;
        if(meshAddr < 0x8000 || meshAddr > 0xFFFE)
            return false;
        byte[] params = {1, (byte) (meshAddr & 0xFF), (byte) ((meshAddr >> 8) & 0xFF)};    //add, group address (meshAddr) low, high
        sendCommand((byte) 0xD7, groupAddr, params);
        return true;
    }

    /**
     * Same range checks and layout as addGroup, with flag 0 in the first byte instead of 1.
     */
    public boolean delGroup(int groupAddr, int meshAddr) {
        if(groupAddr < 0x01 || groupAddr > 0xFF )
            return false;
        if(meshAddr < 0x8000 || meshAddr > 0xFFFE)
            return false;
        byte[] params = {0, (byte) (meshAddr & 0xFF), (byte) ((meshAddr >> 8) & 0xFF)};    //delete, group address (meshAddr) low, high
        sendCommand((byte) 0xD7, groupAddr, params);
        return true;
    }


    /**
     * Accepts only 1–255, sends an empty payload and returns whether the command was sent.
     */
    public boolean getG8(int meshAddr) {
        if (meshAddr < 0x01 || meshAddr > 0xFF)
            return false;
        byte[] params = {};
        sendCommand((byte) 0xDD, meshAddr, params);
        return true;
    }

    /**
     * set light's brightness
     *
     * @param brightness
     */
    public void setBrightness(int meshAddr, int brightness) {
        // Only the low 8 bits of brightness are sent, so 300 goes out as 44.
        byte[] params = {0x00};
        params[0] = (byte) brightness;
        sendCommand((byte) 0xD2, meshAddr, params);
    }

    /**
     * set light's color temperature
     *
     * @param colorTemperature
     */
    public void setColorTemperature(int meshAddr, int colorTemperature) {
        // Opcode 0xE2 with first byte 0x05 carries the colour temperature in one byte. It calls
        // TelinkLightService directly, which is the same call that sendCommand makes.
        byte[] params = new byte[2];

        params[0] = (byte) 0x05;
        params[1] = (byte) colorTemperature;
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, meshAddr, params);
    }


    /**
     * set light's color
     *
     * @param color
     */
    public void setColor(int meshAddr, int color) {
        // First byte 0x04, then red, green and blue taken from a 0xRRGGBB int; 0xFF8000 sends
        // 0x04, 0xFF, 0x80, 0x00. Bits above 23 are dropped.
        byte[] params = {0x04, (byte) ((color >> 16) & 0xFF), (byte) ((color >> 8) & 0xFF), (byte) (color & 0xFF)};
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xE2, meshAddr, params);
    }


    /**
     * Addresses the device itself, puts the low byte of that same address in the payload and puts
     * 1 in the third byte.
     */
    public void kickOut(int meshAddr){

        Log.d(TAG,"kickOut, meshAddress=" + meshAddr);
        byte[] params = {0, (byte) (meshAddr & 0xff), 1};

        sendCommand((byte) 0xE3, meshAddr, params);
    }

    /**
     * Unlike kickOut, the command target and the address in the payload can differ. temporary
     * sends 0 in the third byte and otherwise 1, and only the low byte of meshAddrToKick is sent.
     */
    public void newKickOut(int meshAddr, int meshAddrToKick, boolean temporary){
        byte[] params = new byte[] {
                0, (byte)(meshAddrToKick & 0xff), (byte)(temporary ? 0 : 1) };
        sendCommand((byte) 0xE3, meshAddr, params);
    }

    /**
     * A schedule set becomes two device alarms: the start alarm under alarmIdStart and the stop
     * alarm under alarmIdStop. Each is sent as its own 0xE5 add with operation byte 0, so both
     * must go out for the set to have both ends on the device.
     */
    public void alarmAdd(int meshAddr, BltcScheduleSet scheduleSet){
        byte[] params = getAlarmStartParams((byte) 0, scheduleSet);
        alarmAdd(meshAddr, params);
        BltcDebug.DbgLog(TAG, "alarmAdd, send start,params=" + Arrays.bytesToHexString(params, ":"));

        //second
        params = getAlarmStopParams((byte) 0, scheduleSet);
        alarmAdd(meshAddr, params);
        BltcDebug.DbgLog(TAG, "alarmAdd, send stop,params=" + Arrays.bytesToHexString(params, ":"));

    }

    public void alarmAdd(int meshAddr, byte[] params){
        sendCommand((byte) 0xE5, meshAddr, params);
    }

    /**
     * Nine-byte alarm record: [0] operation, [1] alarm id, [2] command byte from getAlarmCmdByte,
     * [3] month, [4] day of month or weekday bitmap, [5]–[7] hour, minute and second, [8] scene
     * id. startMonth has 1 added, so 0 goes out as 1. Week mode sends 0 in byte 3 instead, which
     * keeps the two modes apart.
     */
    public byte[] getAlarmStartParams(Byte cmdType, BltcScheduleSet scheduleSet){
        byte[] params = new byte[9];
        byte value;
        params[0] = cmdType;
        params[1] = (byte) (scheduleSet.alarmIdStart & 0xFF);
        value = getAlarmCmdByte((byte) scheduleSet.startAction, scheduleSet);
        params[2] = value;
        if (scheduleSet.isWeekMode) {
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(scheduleSet.weekSelectStart);
        } else {
            params[3] = (byte) ((scheduleSet.startMonth + 1) & 0xFF);
            params[4] = (byte) scheduleSet.startDay;
        }

        params[5] = (byte) scheduleSet.startHour;
        params[6] = (byte) scheduleSet.startMinute;
        params[7] = (byte) scheduleSet.startSecond;
        value = (byte) scheduleSet.startSceneId;
        params[8] = value;
        BltcDebug.DbgLog(TAG,"getAlarmStartParams,scheduleSet.startAction="+scheduleSet.startAction);
        return  params;
    }

    /**
     * get start alarm params
     * @param cmdType
     * @param info
     * @return
     */
    public byte[] getStartAlarmParams(Byte cmdType, BltcAlarmInfo info){
        // Reuses getAlarmParams and then sets byte 7, the seconds slot, to 1. getStopAlarmParams
        // sets it to 0, so the seconds value in info never reaches the device through these two
        // methods.
        byte[] params = getAlarmParams(cmdType, info);
        params[7] = 1;

        return  params;
    }

    /**
     * get stop alarm params
     * @param cmdType
     * @param info
     * @return
     */
    public byte[] getStopAlarmParams(Byte cmdType, BltcAlarmInfo info){
        byte[] params = getAlarmParams(cmdType, info);
        params[7] = 0;
        return  params;
    }

    /**
     * Same nine-byte layout as getAlarmStartParams, filled from a BltcAlarmInfo, with each time
     * field masked to 8 bits before it is stored.
     */
    private byte[] getAlarmParams(Byte cmdType, BltcAlarmInfo info){
        byte[] params = new byte[9];
        byte cmdByte;

        params[0] = cmdType;
        params[1] = (byte) (info.id & 0xFF);

        cmdByte = getAlarmCmdByte(info);
        params[2] = cmdByte;

        if(info.isWeekMode()){
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(info.getWeekSelected());
        }else{
            params[3] = (byte)((info.getMonth() + 1) & 0xFF);
            params[4] = (byte)(info.getDay() & 0xFF);
        }

        params[5] = (byte)(info.getHour() & 0xFF);
        params[6] = (byte)(info.getMinute() & 0xFF);
        params[7] = (byte)(info.getScenod() & 0xFF);
        params[8] = (byte)info.sceneId;

        return  params;
    }

    /**
     * Mirror of getAlarmStartParams that uses the stop-side fields and alarmIdStop.
     */
    public byte[] getAlarmStopParams(Byte cmdType, BltcScheduleSet scheduleSet){
        byte[] params = new byte[9];
        byte value;

        params[0] = cmdType;
        params[1] = (byte) (scheduleSet.alarmIdStop & 0xFF);
        value = getAlarmCmdByte((byte) scheduleSet.stopAction, scheduleSet);
        params[2] = value;
        if (scheduleSet.isWeekMode) {
            params[3] = 0;
            params[4] = getAlarmWeekRepeat(scheduleSet.weekSelectStop);
        } else {
            params[3] = (byte) ((scheduleSet.stopMonth + 1) & 0xFF);
            params[4] = (byte) scheduleSet.stopDay;
        }

        params[5] = (byte) scheduleSet.stopHour;
        params[6] = (byte) scheduleSet.stopMinute;
        params[7] = (byte) scheduleSet.stopSecond;
        value = (byte) scheduleSet.stopSceneId;
        params[8] = value;

        return  params;
    }


    /**
     * Combines the action with two flags: 0x10 when the set is in week mode and 0x80 when it is
     * enabled. An enabled weekly scene alarm (action 2) gives 2 | 0x10 | 0x80 = 0x92.
     */
    private byte getAlarmCmdByte(byte opType,  BltcScheduleSet scheduleSet) {
        byte newValue;
        byte value = opType;
        byte mask = 0;

        newValue = (byte) (value & 0xFF | mask);

        if (scheduleSet.isWeekMode) {
            mask = 0x10;
            newValue = (byte) (newValue & 0xFF | mask);
        }

        if(scheduleSet.enable) {
            mask = (byte) 0x80;
            newValue = (byte) (newValue & 0xFF | mask);
        }

        return newValue;
    }

    /**
     * Same flag scheme as the schedule-set overload, with the action taken from the value of
     * info.action.
     */
    private byte getAlarmCmdByte(BltcAlarmInfo info) {
        byte newValue;
        byte value = (byte)(info.action.getValue() & 0xFF);
        byte mask = 0;

        newValue = (byte) (value & 0xFF | mask);

        if (info.isWeekMode()) {
            mask = 0x10;
            newValue = (byte) (newValue & 0xFF | mask);
        }

        if(info.enable) {
            mask = (byte) 0x80;
            newValue = (byte) (newValue & 0xFF | mask);
        }

        return newValue;
    }

    /**
     * Bit i is set when weekSelect[i] is true, so {true, false, true, false, false, false, false}
     * gives 0b101 = 5. Only indices 0–7 fit in the byte, and the cast drops any later entries.
     */
    private byte getAlarmWeekRepeat(boolean[] weekSelect) {
        byte value = 0;

        for (int i = 0; i < weekSelect.length; i++) {
            boolean bl = weekSelect[i];

            if (bl) {
                value = (byte) (value | (1 << i));
            }
        }

        return value;
    }

    /**
     * Sends two 8-byte 0xE5 commands, one for each alarm id of the set. Only bytes 0 and 1 are
     * non-zero, and the second command reuses the same array with byte 1 changed to the stop id.
     */
    public void alarmSetEnable(int meshAddr, boolean enable, BltcScheduleSet scheduleSet){
        byte[] params = new byte[8];
        java.util.Arrays.fill(params, (byte) 0);
        if(enable) {
            params[0] = ALARM_OP_ENABLE;    //3;
        }else {
            params[0] = ALARM_OP_DISABLE;   //4
        }
        params[1] = (byte) (scheduleSet.alarmIdStart & 0xFF);
        sendCommand((byte) 0xE5, meshAddr, params);

        params[1] = (byte) (scheduleSet.alarmIdStop & 0xFF);
        sendCommand((byte) 0xE5, meshAddr, params);

    }

    /**
     * Rewrites both alarms of the set with ALARM_OP_CHANGE in byte 0, sending start first and stop
     * second.
     */
    public void alarmChange(int meshAddr, BltcScheduleSet scheduleSet){
        byte[] params = getAlarmStartParams(ALARM_OP_CHANGE, scheduleSet);

        sendCommand((byte) 0xE5, meshAddr, params);
        BltcDebug.DbgLog(TAG, "alarmChange, send start,params=" + Arrays.bytesToHexString(params, ":"));
        params = getAlarmStopParams(ALARM_OP_CHANGE, scheduleSet);

        sendCommand((byte) 0xE5, meshAddr, params);
        BltcDebug.DbgLog(TAG, "alarmChange, send stop,params=" + Arrays.bytesToHexString(params, ":"));

    }

    /**
     * Deletes both device alarms behind the schedule set, start first.
     */
    public void alarmRemove(int meshAddr, BltcScheduleSet scheduleSet){
        alarmRemove(meshAddr, scheduleSet.alarmIdStart);
        alarmRemove(meshAddr, scheduleSet.alarmIdStop);
    }

    /**
     * 8-byte payload with operation 1 and the alarm id, all other bytes zero; ids above 255 keep
     * only their low byte.
     */
    public void alarmRemove(int meshAddr, int alarmId){
        byte[] params = new byte[8];
        java.util.Arrays.fill(params, (byte) 0);
        params[0] = 1;    //ALARM_OP_DEL;
        params[1] = (byte) (alarmId & 0xFF);
        sendCommand((byte) 0xE5, meshAddr, params);

    }

    /**
     * Builds a log line from the parsed alarm's index, action, type, status and month; a null
     * action, type or status throws from toString.
     */
    public String alarmInfoToString(GetAlarmNotificationParser.AlarmInfo alarmInfo){
        String str;

        str = "Alarm,Id=" + alarmInfo.index;
        str = str + ",action=" + alarmInfo.action.toString();
        str = str + ",type=" + alarmInfo.type.toString();
        str = str + ",status=" +alarmInfo.status.toString();
        str = str + ",month=" +alarmInfo.getMonth();

        return  str;
    }

    /**
     * BltcAlarmInfo.update does the decoding. Listeners are walked from last to first, so a
     * listener that removes itself during its callback does not shift the listeners still to be
     * called. The walk takes no lock, unlike alarmReceiveListenerAdd and
     * alarmReceiveListenerRemove.
     */
    public void alarmReceive(byte[] params, int srcAddr){

        BltcAlarmInfo alarmInfo = new BltcAlarmInfo();
        alarmInfo.update(params);
        BltcDebug.DbgLog(TAG, "alarmReceive, params=" + Arrays.bytesToHexString(params, ":")
                +", alarmInfo," + alarmInfo.getDetailString());

        for (int index = alarmReceiveListeners.size() - 1; index >= 0; index--) {
            AlarmReceiveListener listener = alarmReceiveListeners.get(index);
            if (listener != null) {
                listener.onReceive(alarmInfo, srcAddr);
            }
        }

    }


    public interface AlarmReceiveListener {
        /**
         * The second argument is the reply's source address, already cut to its low byte by
         * performed, not an alarm id.
         */
        void onReceive(BltcAlarmInfo alarmInfo, int alarmInfoId);
    }

    /**
     * 增加收到定時報警資訊listeners
     * @param listener
     */
    public void alarmReceiveListenerAdd(AlarmReceiveListener listener){
        // Duplicates are not filtered, so adding the same listener twice delivers each alarm to it
        // twice.
        synchronized (alarmReceiveListeners) {
            alarmReceiveListeners.add(listener);
        }
    }

    public void alarmReceiveListenerRemove(AlarmReceiveListener listener){
        synchronized (alarmReceiveListeners) {
            alarmReceiveListeners.remove(listener);
        }
    }


    /**
     * Requests the first alarm map table; a reply under code 91 is decoded with base id 1.
     */
    public void alarmGetMapTable(int meshAddr){

        byte[] params = {10, 90};
        sendCommand((byte) 0xEA, meshAddr, params);

    }

    /**
     * Second alarm map table; a reply under code 95 is decoded with base id 73.
     */
    public void alarmGetMapTable1(int meshAddr){

        byte[] params = {10, 94};
        sendCommand((byte) 0xEA, meshAddr, params);

    }

    /**
     * Third alarm map table; a reply under code 99 is decoded with base id 137.
     */
    public void alarmGetMapTable2(int meshAddr){

        byte[] params = {10, 98};
        sendCommand((byte) 0xEA, meshAddr, params);

    }

    public interface AlarmReceiveMapTableListener {
        void receiveAlarmIds(byte tableNo, List<Integer> alarmIds);
    }

    public void alarmReceiveMapTableListenerAdd(AlarmReceiveMapTableListener listener) {
        // Neither this method nor the remove method takes a lock, and duplicates are kept.
        alarmReceiveMapTableListeners.add(listener);
    }

    public void alarmReceiveMapTableListenerRemove(AlarmReceiveMapTableListener listener) {
        alarmReceiveMapTableListeners.remove(listener);
    }
    /**
     * tableNo is the reply code from byte 0. It picks the id of the table's first bit (73 or 137,
     * and 1 for code 91 or any unrecognised code), and BltcUtil.bitMapToIntList turns the bitmap
     * into ids from that base. Listeners get the raw reply code, not a table number 1–3.
     */
    private void alarmReceiveMapTable(byte tableNo, byte[] mapTable) {
        int alarmId = 1;
        switch (tableNo) {
            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE:

                break;
            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_1:
                alarmId = 73;
                break;
            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_2:
                alarmId = 137;
                break;
            default:
                break;
        }

        List<Integer> result = BltcUtil.bitMapToIntList(mapTable, alarmId);
        for (int index = alarmReceiveMapTableListeners.size() - 1; index >= 0; index--) {
            AlarmReceiveMapTableListener listener = alarmReceiveMapTableListeners.get(index);
            if (listener != null) {
                listener.receiveAlarmIds(tableNo, result);
            }
        }

        BltcDebug.DbgLog(TAG, "receive alarm map table, result=" + BltcUtil.intListToString(result));
    }

    /**
     * 取得定時資料
     * @param alarmId
     */
    public void alarmGet(int meshAddr , int alarmId){
        // First byte 0x0A, then the alarm id; the reply arrives as EVENT_GET_ALARM and goes to
        // alarmReceive.
        byte[] params = {0x0a, (byte) (alarmId & 0xFF)};
        sendCommand((byte) 0xE6, meshAddr, params);
    }

    /**
     * 同步時間
     * @param meshAddr 要同步的mash地址
     * @param isTimeFormat24   是否為24小時制
     */
    public void setTime(int meshAddr, boolean isTimeFormat24){
        // The payload is the phone's current local time: year with its low byte first, month made
        // 1-based from Calendar's 0-based month, day, hour (0–23), minute and second, then 0 for
        // 24-hour display or 1 otherwise.
        Calendar time = Calendar.getInstance();
        byte[] params = {
           (byte) ((time.get(Calendar.YEAR)) & 0xFF),
           (byte) ((time.get(Calendar.YEAR)>>8) & 0xFF),
           (byte) ((time.get(Calendar.MONTH)+1) & 0xFF),
           (byte) (time.get(Calendar.DAY_OF_MONTH) & 0xFF),
           (byte) (time.get(Calendar.HOUR_OF_DAY) & 0xFF),
           (byte) (time.get(Calendar.MINUTE) & 0xFF),
           (byte) (time.get(Calendar.SECOND) & 0xFF),
           (byte) (isTimeFormat24? 0x00:0x01)
        };

        sendCommand((byte) 0xE4, meshAddr, params);
    }

    /**
     * 取得裝置時間
     */
    public void getTime(int meshAddr) {

        // Empty payload; the device time comes back as EVENT_GET_TIME and is decoded by
        // parseGetTimeNotify.
        byte[] params = {};
        sendCommand((byte) 0xE8, meshAddr, params);
    }

    /**
     * 解析裝置時間
     */
    private Calendar parseGetTimeNotify(byte[] params) {
        // The year is in bytes 0–1 with the low byte first (0x34, 0x12 gives 0x1234), and the
        // month arrives 1-based and is made 0-based for Calendar. Bytes 2–6 are read signed, so
        // values above 127 come out negative. Fields not set here, such as milliseconds, keep the
        // current time's value.
        int date = (0x00ff & params[1])*256 + (0x00ff & params[0]);
        int month = params[2]-1;
        int day = params[3];
        int hour = params[4];
        int minute = params[5];
        int second = params[6];
        Calendar result = Calendar.getInstance();
        result.set(date, month, day);
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, second);
        return result;
    }


    /**
     * Entry point for every subscribed event, and the cast assumes each one is a
     * NotificationEvent. Only the low byte of the source address is kept, so a source of 0x0105 is
     * reported as 5 to every handler below.
     */
    @Override
    public void performed(Event<String> event) {
        NotificationEvent notificationEvent = (NotificationEvent) event;
        NotificationInfo info = notificationEvent.getArgs();
        int srcAddressInt = info.src & 0xFF;
        byte[] params = info.params;

        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_GET_TIME":
                Calendar result = parseGetTimeNotify(params);
                // For-each over the list without a lock; the DeviceTimeResponseListener method
                // adds entries, and this class has no method that removes them.
                if (deviceTimeResponseListeners.size() > 0) {
                    for (DeviceTimeResponseListener listener : deviceTimeResponseListeners) {
                        listener.timeResponse(srcAddressInt, result);
                    }
                }


                break;
            case "com.telink.bluetooth.light.USER_ALL_NOTIFY":
                userAllResponseParser(params, srcAddressInt);
                break;
            case "com.telink.bluetooth.light.USER_ALL_NOTIFY_EXPAND":
                userAllResponseExpandParser(params, srcAddressInt);
                break;
            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                getDeviceStateResponseParser(srcAddressInt, params);
                break;
            case "com.telink.bluetooth.light.EVENT_GET_SCENE":
                scene_respondGet(params, srcAddressInt);
                break;
            case "com.telink.bluetooth.light.EVENT_GET_GROUP":
                // parse() is expected to yield a List of Integer group addresses for this event
                // type; the unchecked cast fails only when an element is used as an Integer.
                receiveGetGroup(srcAddressInt, (List<Integer>) notificationEvent.parse());
                break;
            case "com.telink.bluetooth.light.EVENT_GET_ALARM":
                alarmReceive(params, srcAddressInt);
                break;
            case QUERY_STATUS_NOTIFY:
                BltcDebug.DbgLog(TAG, "QUERY_STATUS_NOTIFY event, deviceAddr=" + srcAddressInt + ",params[]=" + Arrays.bytesToHexString(params, ":"));

                // The status reply's first three bytes are reversed and padded with 0xFF, and
                // BltcUtil.bytesToInt packs them into the int passed as value.
                byte[] mac = {params[2], params[1], params[0], (byte)0xff };
                int iMac = BltcUtil.bytesToInt(mac);
                // The index is checked again inside the lock because the list may have shrunk
                // between reading its size and taking the lock; without the check, get would
                // throw.
                for (int index = mQueryStatusListeners.size() - 1; index >= 0; index--) {
                    ArrayList<QueryStatusListener> listeners = mQueryStatusListeners;
                    synchronized (listeners) {
                        if (index < mQueryStatusListeners.size()) {
                            QueryStatusListener listener = mQueryStatusListeners.get(index);
                            if (listener != null) {
                                // Bytes 3, 4 and 6 are read unsigned, while byte 5 is passed on as
                                // a signed byte.
                                int ttlMax = params[3] & 0xFF;
                                int delayTimeMax = params[4] & 0xFF;
                                byte offDelayOnMax = params[5];
                                int state = params[6] & 0xFF;

                                listener.onReceivedStatus(srcAddressInt, iMac, ttlMax, delayTimeMax, offDelayOnMax,
                                        state);

                            }
                        }
                    }
                }


                break;

            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                onlineStatusNotify((NotificationEvent) event);
                break;
            default:
                // Any other subscribed type is only logged.
                BltcDebug.DbgLog(TAG, "no process, deviceAddr=0x" + Integer.toHexString(info.src) +
                        ". opcode=0x" + Integer.toHexString(info.opcode) +
                        ",params=" + BltcUtil.bytesToHex(params, ':'));
                break;
        }
    }

    /**
     * Interface receiveGroupAddressListeners
     */
    public interface ReceiveGroupAddressListener {
        /**
         * Receives the device's source address and the group addresses parsed from an
         * EVENT_GET_GROUP reply.
         */
        void receiveGroupAddr(int meshAddr, List<Integer> result);
    }

    /**
     * Ignores a listener that is already registered, so each listener is called once per reply.
     */
    public void addReceiveGroupAddressListener(ReceiveGroupAddressListener receiveGroupAddressListener) {
        synchronized (receiveGroupAddressListeners) {
            if (receiveGroupAddressListeners.contains(receiveGroupAddressListener))
                return;
            receiveGroupAddressListeners.add(receiveGroupAddressListener);
        }
    }

    public void removeReceiveGroupAddressListener(ReceiveGroupAddressListener receiveGroupAddressListener) {
        // Removal takes no lock, unlike the add.
        receiveGroupAddressListeners.remove(receiveGroupAddressListener);
    }

    /**
     * Calls listeners from last to first without a lock. result is passed as it is, so a listener
     * that changes the list changes what later listeners see.
     */
    private void receiveGetGroup(int deviceAddress, List<Integer> result) {
        BltcDebug.DbgLog(TAG,"receiveGetGroup, deviceAddr=" + deviceAddress
                +",group address list=" + java.util.Arrays.toString(result.toArray()));
        int index;

        for(index = receiveGroupAddressListeners.size() - 1; index >= 0; --index) {
            ReceiveGroupAddressListener listener = receiveGroupAddressListeners.get(index);
            if (listener != null) {
                listener.receiveGroupAddr(deviceAddress, result);
            }
        }
    }

    public interface DeviceTimeResponseListener {
        /**
         * Called with the device's source address and the Calendar built by parseGetTimeNotify.
         */
        void timeResponse(int meshAddr, Calendar time);
    }

    public interface SetDeviceIdListener {
        /**
         * isSuccess is true only when byte 1 of the reply is 0.
         */
        void setIdResponse(int srcAddr, boolean isSuccess);
    }

    /**
     * Registers a time listener. The method shares its name with the interface and keeps
     * duplicates.
     */
    public void DeviceTimeResponseListener(DeviceTimeResponseListener listener){
        deviceTimeResponseListeners.add(listener);
    }


    /**
     * Asks for the MAC; the reply arrives as user-all code 2 and is handled by userAllResponseMac.
     */
    public void getMac(int meshAddr){
        byte[] params = {10, 1};
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    public void softwareResetLight(int meshAddr){
        byte[] params = {10, 11};
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    //===================================================================================
// mesh Yodo
//===================================================================================
    public void yodoSoftwareResetLight(int meshAddr){
        // Sends the same bytes as softwareResetLight.
        byte[] params = {10, 11};
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    public void yodoGetLightModel(int meshAddr){
        byte[] params = {10, 13};
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    /**
     * Sends the first four ASCII bytes of mesh in bytes 2–5 and of password in bytes 6–9.
     * Characters after the fourth are ignored, and a string shorter than four characters throws
     * ArrayIndexOutOfBoundsException before anything is sent.
     */
    public void yodoSetMesh(int meshAddr, String mesh, String password){
        byte[] params = new byte[10];
        byte[] DATA1;
        byte[] DATA2;

        params[0] = (byte)0xA;
        params[1] = (byte)0x5;

        // StandardCharsets exists from API 19 on, so older versions look the charset up by name,
        // which declares a checked exception; a failure there is logged and the method returns
        // without sending.
        if(Build.VERSION.SDK_INT <19) {

            try {
                DATA1 = mesh.getBytes("US-ASCII");
                DATA2 = password.getBytes("US-ASCII");
            } catch (Exception ex) {
                BltcDebug.DbgLog("yodoSetMesh", ex.toString());
                return;
            }

        }else {

            DATA1 = mesh.getBytes(StandardCharsets.US_ASCII);
            DATA2 = password.getBytes(StandardCharsets.US_ASCII);
        }
        for (int i = 0; i<4; i++){
            params[2+i] = DATA1[i];
            params[6+i] = DATA2[i];
        }
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    /**
     * The reply, code 8, is only logged by userAllResponseGetDeviceId.
     */
    public void getDeviceId(int meshAddr){
        byte[] params = {10, 7};
        sendCommand((byte) 0xEA, meshAddr, params);
    }


    /**
     * The callback is stored after sending and replaces any earlier one, so with two requests in
     * flight both replies go to the second callback.
     */
    public void getPattern(int meshAddr, GetPatternCallback getPatternCallback){
        byte[] params = {10, 16};
        sendCommand((byte) 0xEA, meshAddr, params);

        this.getPatternCallback = getPatternCallback;
    }

    public interface GetPatternCallback {
        void respondPattern(byte byCycle, int iPattern);
    }

    /**
     * Passes the cycle byte unchanged and the pattern byte as 0–255.
     */
    private void userAllResponseGetPattern(byte byCycle, byte byPattern){

        if(getPatternCallback != null){
            getPatternCallback.respondPattern(byCycle, byPattern&0xFF);
        }
    }

    /**
     *
     * @param params
     *  [0] Low byte of src meshaddress
     *  [1] High byte of src meshaddress
     */
    private void userAllResponseGetDeviceId(byte[] params){
        // Logs the address the device reports, low byte first (0x34, 0x12 gives 0x1234); nothing
        // else uses it.
        int meshAddr;

        meshAddr = (0x00ff & params[0])+(0x00ff & params[1])*256;
        BltcDebug.DbgLog("UserAll",String.format("Get Mesh Addr=0x%04X=%d", meshAddr, meshAddr));
    }

    /**
     * Set Device ID
     * @param srcMeshAddr,  mesh address before set
     * @param newMac,       new 6 byte MAC address, Ex: "00:00:5E:3F:02:FF"
     * @param newDeviceId, new 16 bit unsigned me address
     */
    public void setDeviceId(int srcMeshAddr,String newMac, int newDeviceId) {
        // Byte 0 is USER_ALL_RESPONSE_SET_DEVICE_ID, whose value 10 matches the leading byte of
        // every 0xEA request here, and byte 1 is 9, one below it. Bytes 2–7 hold the MAC in
        // reverse order and bytes 8–9 the new id, low byte first. "11:22:33:44:55:66" with id
        // 0x0123 yields 66 55 44 33 22 11 23 01. A MAC of more than six bytes throws
        // ArrayIndexOutOfBoundsException, and a shorter one leaves zeros.
        byte[] newMacByte = hexStringToByteArray(newMac, ":");
        byte[] params = new byte[10];

        params[0] = USER_ALL_RESPONSE_SET_DEVICE_ID;
        params[1] = 9;
        int index;
        for(index = 0; index < newMacByte.length; index++) {
            params[index + 2] = newMacByte[newMacByte.length - 1 - index];
        }

        params[8] = (byte) (newDeviceId & 0xFF);
        params[9] = (byte) (newDeviceId / 256 & 0xFF);
        sendCommand((byte) 0xEA, srcMeshAddr, params);
    }

    /**
     * add responder of set device id listener
     * @param setDeviceIdListener
     */
    public void addSetDeviceIdListener(SetDeviceIdListener setDeviceIdListener) {
        // Duplicates are kept, so a listener added twice hears each response twice.
        synchronized (mSetDeviceIdListeners) {
            mSetDeviceIdListeners.add(setDeviceIdListener);
        }
    }
    /**
     * remove responder of set device id listener
     * @param setDeviceIdListener
     */
    public void removeSetDeviceIdListener(SetDeviceIdListener setDeviceIdListener) {
        synchronized (mSetDeviceIdListeners) {
            mSetDeviceIdListeners.remove(setDeviceIdListener);
        }
    }

    /**
     * parse response of set device id
     */

    private void responseSetDeviceId(byte[] params, int srcAddr) {
        // The whole dispatch runs under the list's lock, so add and remove calls from other
        // threads wait until every listener has returned.
        boolean result = false;
        //[1]	Response,  0 Success, others Failure
        if (params[1] == 0) {
            result = true;
        }
        int index;

        synchronized (mSetDeviceIdListeners) {
            for (index = mSetDeviceIdListeners.size() - 1; index >= 0; index--) {
                SetDeviceIdListener listener = mSetDeviceIdListeners.get(index);
                if (listener != null) {
                    listener.setIdResponse(srcAddr, result);
                }
            }
        }
    }


    /**
     * separator is treated as a regular expression, so characters with regex meaning need
     * escaping; ":" works as it is. Each pair of hex digits becomes one byte. An odd digit count
     * throws StringIndexOutOfBoundsException, and a non-hex character makes Character.digit return
     * -1, which yields a wrong byte.
     */
    static byte[] hexStringToByteArray(String s, String separator)  {

        String temp = s.replaceAll(separator, "");

        int len = temp.length();
        byte[] data = new byte[len/2];

        for(int i = 0; i < len; i += 2) {

            data[i/2] = (byte)((Character.digit(temp.charAt(i),16) << 4)
                    + Character.digit(temp.charAt(i+1),16));
        }

        return data;
    }

    /**
     * Fills data only when the US-ASCII encoding has exactly length bytes; otherwise it returns
     * false and leaves data unchanged. getBytes encodes characters outside ASCII as '?', so they
     * still pass the length check. data must hold at least length bytes.
     */
    private boolean stringToAsciiByteArray(String textString, int length, byte[] data) {
        byte[] DATA1;

        if(Build.VERSION.SDK_INT < 19) {

            try {
                DATA1 = textString.getBytes("US-ASCII");
            } catch (Exception ex) {
                BltcDebug.DbgLog("stringToAsciiByteArray", ex.toString());
                return false;
            }

        }else {

            DATA1 = textString.getBytes(StandardCharsets.US_ASCII);
        }
        if(DATA1.length != length) {
            return false;
        }
        System.arraycopy(DATA1, 0, data, 0, length);
        return true;
    }

    /**
     * Dispatches on the reply code in byte 0. Every case reads fixed offsets, so a payload shorter
     * than its case expects throws ArrayIndexOutOfBoundsException out of performed.
     */
    private void userAllResponseParser(byte[] params, int srcAddr){
        switch (params[0]){
            case USER_ALL_RESPONSE_MAC:
                BltcDebug.DbgLog("UserAll",String.format("meshAddr=%d,mac=%02x:%02x:%02x:%02x:%02x:%02x",srcAddr,params[1], params[2], params[3], params[4], params[5], params[6]));
                userAllResponseMac(params, srcAddr);
                break;
            case USER_ALL_RESPONSE_SET_MESH_INFO:
                // Result byte 1 is 0 on success, and the outcome is only logged.
                final byte SET_MESH_INFO_SUCCESS = 0;
                StringBuilder setMeshLog = new StringBuilder();
                setMeshLog.append("Set mesh info");
                if (params[1] == SET_MESH_INFO_SUCCESS){
                    setMeshLog.append(" success");
                }else {
                    setMeshLog.append(" fail");
                }
                BltcDebug.DbgLog("UserAll", setMeshLog.toString());
                break;
            case USER_ALL_RESPONSE_GET_MESH_INFO:
                userAllResponseGetMeshInfo(new byte[] {params[1], params[2], params[3], params[4]});
                break;
            case USER_ALL_RESPONSE_GET_DEVICE_ID:
                userAllResponseGetDeviceId(new byte[] {params[1], params[2]});
                break;
            case USER_ALL_RESPONSE_SET_DEVICE_ID:
                //[1]	Response,  0 Success, others Failure
                responseSetDeviceId(params, srcAddr);
                break;
            case USER_ALL_RESPONSE_GET_SYNC_TABLE_SNO:
                // Bytes 1–4 hold the sequence number that sno_Parse receives.
                byte[] sno = new byte[4];
                for(int index = 0; index < sno.length; index++){
                    sno[index] = params[index+1];
                }
                sno_Parse(sno);
                break;
            case USER_ALL_RESPONSE_GET_CYCLE_PATTERN:
                userAllResponseGetPattern(params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_CYCLE_PATTERN:
                if(params[1] == 0)
                    BltcDebug.DbgLog("UserAll","Set Pattern, Set Cycle success");
                else
                    BltcDebug.DbgLog("UserAll","Set Pattern, Set Cycle fail");
                break;
            case USER_ALL_RESPONSE_GET_GROUP_ID_TABLE:
                // Bytes 2–3 are the group bitmap, and bytes 4–5 are passed as the reserved pair,
                // which groupId_GetTableResponse does not read. Byte 1 is skipped.
                groupId_GetTableResponse(new byte[] { params[2], params[3] }, new byte[] { params[4], params[5] });
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_1:
                //[1] index, [2]~[8]
                lightId_GeTableResponse(1, new byte[] { params[2], params[3], params[4] , params[5] , params[6] , params[7] , params[8] });
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_2:
                lightId_GeTableResponse(2, new byte[] { params[2], params[3], params[4] , params[5] , params[6] , params[7] , params[8] });
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_3:
                lightId_GeTableResponse(3, new byte[] { params[2], params[3], params[4] , params[5] , params[6] , params[7] , params[8] });
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_4:
                lightId_GeTableResponse(4, new byte[] { params[2], params[3], params[4] , params[5] , params[6] , params[7] , params[8] });
                break;
            case USER_ALL_RESPONSE_GET_ID_TABLE_5:
                // Four bytes for the last table, written to offsets 28–31.
                lightId_GeTableResponse(5, new byte[] { params[2], params[3], params[4] , params[5] });
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_1:
                //[1], Result,
                //[2], Index
                lightId_SetTableResponse(1, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_2:
                lightId_SetTableResponse(2, params[1], params[2]);
                break;

            case USER_ALL_RESPONSE_SET_ID_TABLE_3:
                lightId_SetTableResponse(3, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_4:
                lightId_SetTableResponse(4, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_ID_TABLE_5:
                lightId_SetTableResponse(5, params[1], params[2]);
                break;

            case USER_ALL_RESPONSE_SET_GROUP_ID_TABLE:
                // Only the result byte is used.
                groupId_SetTableResponse(params[1]);
                break;
            case USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_1:
                //[2],[4],[6] target address, [3],[5],[7] alarm id
                timerId_GetTableResponse(1, new byte[]{ params[2], params[4], params[6] },
                        new byte[] { params[3], params[5], params[7]});
                break;

            case USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_2:
                timerId_GetTableResponse(2, new byte[]{ params[2], params[4], params[6] },
                        new byte[] { params[3], params[5], params[7]});
                break;

            case USER_ALL_RESPONSE_GET_TIMER_ID_TABLE_3:
                timerId_GetTableResponse(3, new byte[]{ params[2], params[4], params[6] },
                        new byte[] { params[3], params[5], params[7]});
                break;

            case USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_1:
                //[1] result, [2] flag
                timerId_SetTableResponse(1, params[1], params[2]);
                break;
            case USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_2:
            // Set replies for timer tables 2 and 3 are accepted and dropped.
            case USER_ALL_RESPONSE_SET_TIMER_ID_TABLE_3:
                break;

            case USER_ALL_RESPONSE_GET_RELAY_CONFIG:
                receiveRelayConfig(params, srcAddr);
                break;

            case USER_ALL_RESPONSE_SET_RELAY_CONFIG_RESPONSE:
                receiveRelaySetConfigResponse(params, srcAddr);
                break;

            case USER_ALL_RESPONSE_SET_TRIAC_MODE:
                receiveTriacMode(params, srcAddr);
                break;

            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE:
                // Drops the reply code and passes the rest as the bitmap. The code goes along too,
                // so that the map decoder can pick its base id.
                byte[] sceneMap = new byte[params.length-1];
                for(int index=0; index < sceneMap.length; index++){
                    sceneMap[index] = params[index+1];
                }
                scene_ReceiveSceneMapTable(params[0], sceneMap);
                break;

            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_1:
                byte[] sceneMap_1 = new byte[params.length-1];
                for(int index=0; index < sceneMap_1.length; index++){
                    sceneMap_1[index] = params[index+1];
                }
                scene_ReceiveSceneMapTable(params[0], sceneMap_1);
                break;

            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_2:
                byte[] sceneMap_2 = new byte[params.length-1];
                for(int index=0; index < sceneMap_2.length; index++){
                    sceneMap_2[index] = params[index+1];
                }
                scene_ReceiveSceneMapTable(params[0], sceneMap_2);
                break;

            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE:
            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_1:
            case USER_ALL_RESPONSE_GET_ALARM_MAP_TABLE_2:
                // All three alarm map replies share this path, and alarmReceiveMapTable tells them
                // apart by params[0].
                byte[] alarmMap_1 = new byte[params.length-1];
                for(int index=0; index < alarmMap_1.length; index++){
                    alarmMap_1[index] = params[index+1];
                }
                alarmReceiveMapTable(params[0], alarmMap_1);
                break;
            default:
                BltcDebug.DbgLog("User All", "default " + Arrays.bytesToHexString(params, ":"));
                break;
        }
    }

    public void getMeshInfo(int meshAddr, GetMeshCallback callback){
        // Single-slot callback, replaced on each call and stored after the send.
        byte[] params = {10, 3};
        sendCommand((byte) 0xEA, meshAddr, params);
        getMeshCallback = callback;
    }


    public interface GetMeshCallback{
        void respondMesh(String name);
    }

    private void userAllResponseGetMeshInfo(byte[] params){

        // Decodes the four bytes that userAllResponseParser picks out (bytes 1–4 of the reply) as
        // UTF-8. If decoding throws, the callback is still called with the initial value.
        String mesh = "";
        try {
            mesh = new String(params, "UTF-8");
        }catch (Exception ex)
        {
            BltcDebug.DbgLog(TAG, ex.toString());
        }

        if(getMeshCallback != null)
            getMeshCallback.respondMesh(mesh);
    }

    public interface GetMacListener {
        void receivceMac(int srcAddr, String mac, BltcLight.LightType type, BltcLight.SType sType);
    }

    public void addGetMacListener(GetMacListener getMacListener){
        // Duplicate registrations are refused and logged.
        synchronized (getMacListeners) {
            if (!getMacListeners.contains(getMacListener)) {
                getMacListeners.add(getMacListener);
                BltcDebug.DbgLog(TAG, "addGetMacListener, getMacListeners.size()=" + getMacListeners.size());
            }else{
                BltcDebug.DbgLog(TAG, "addGetMacListener, listener already exist");
            }
        }
    }

    public void removeGetMacListener(GetMacListener getMacListener){
        //将回调移除
        synchronized (getMacListeners) {
            getMacListeners.remove(getMacListener);
            BltcDebug.DbgLog(TAG, "remove GetMacListener, getMacListeners.size()=" + getMacListeners.size());
        }
    }
    /**
     * [0] Opcode, 0x02 Response
     * [1]~[6] Mac, reversed
     */
    private void userAllResponseMac(byte[] params, int srcAddr){
        // Bytes 1–6 carry the MAC, lowest byte first, and are reversed for display. The low seven
        // bits of byte 7 give the light type, byte 8 the owner address and byte 9 the sub-type.
        // Listeners receive ownerAddr from byte 8 as their address argument, not the
        // notification's source address. If getLightType or getStype returns null, the log line
        // throws before any listener runs.
        BltcLight.LightType type;
        BltcLight.SType sType;
        String mac;
        int reserve;
        int index;
        byte[] macByte = new byte[6];
        int ownerAddr;

        for(index = 0; index < 6; index++){
            macByte[index] = params[index+1];
        }
        byte[] macRevert = BltcUtil.byteArrayReverse(macByte);
        type = BltcLights.getInstance().getLightType(params[7]&0x7F);
        mac = BltcUtil.bytesToHex(macRevert, ':');
        ownerAddr = params[8]&0xFF;
        reserve = params[9]&0xFF;
        sType = BltcLights.getInstance().getStype(reserve);
        BltcDebug.DbgLog(TAG, "userAllResponseMac"+", ownerAddr="+ownerAddr + ",mac=" + mac+ ",type=" + type.name() + ",sType=" + sType.name());
        synchronized (getMacListeners) {
            int i;
            for (i = getMacListeners.size() - 1; i >= 0; --i) {
                GetMacListener listener = getMacListeners.get(i);
                if (listener != null) {
                    listener.receivceMac(ownerAddr, mac, type, sType);
                }
            }
        }
    }

    public interface FwVerListener {
        void updateFwVer(int srcAddres, String verSion, int type, int reserve);

    }

    public void addFwVerListener(FwVerListener verListener){
        // Duplicates are refused.
        synchronized (fwVerListeners) {
            if (fwVerListeners.contains(verListener))
                return;
            fwVerListeners.add(verListener);
        }
    }

    public void removeFwVerListener(FwVerListener verListener){
        //将回调移除
        synchronized (fwVerListeners) {
            fwVerListeners.remove(verListener);
        }
    }

    public interface sno_ReceiveCallBack{
        void sno_Receive(long sno);
    }

    public void sno_Get(sno_ReceiveCallBack sno_receiveCallBack){
        // Sent to address 0x0000 instead of a chosen device. The reply, code 85, carries four
        // bytes that go to sno_Parse, and the callback slot is overwritten after sending.
        byte[] params = {10, 84};
        sendCommand((byte) 0xEA, 0x0000, params);
        snoReceiveCallBack = sno_receiveCallBack;
    }


    private void sno_Parse(byte[] params){
        // BltcUtil.bytesToLong decides the byte order. The result is unboxed when passed to the
        // callback, and nothing happens when no callback is set.
        Long sno = BltcUtil.bytesToLong(params);
        if(snoReceiveCallBack != null)
            snoReceiveCallBack.sno_Receive(sno);
    }

    /**
     * Interface SetTableResult
     */
    public interface LightId_SetTableCallback{

        void lightId_SetTableResponse(int tableNo, SetTableResult result, int index);
    }

    public interface GroupId_SetTableCallback{

        void groupId_SetTableResponse(SetTableResult result);
    }

    /**
     * Sorts every known light with an address in 1–255 into five lists using lightId_checkTableNo
     * and builds a bitmask of the tables that got at least one light. It then sends one set
     * command per non-empty table and marks only the first one sent with 0x80. Lights at 3 and 60
     * land in tables 1 and 2, giving mask 0b11. A table with no lights is not sent at all.
     */
    public void lightId_SetTables(LightId_SetTableCallback lightId_SetTableCallback){
        BltcLight light;
        int tableNo;
        byte value = 0;

        // The callback is stored before any command goes out, so the earliest reply already finds
        // it.
        this.lightId_SetTableCallback = lightId_SetTableCallback;

        ArrayList<ArrayList> id_list = new ArrayList<>();
        for(tableNo = 0; tableNo < 5; tableNo++) {
            id_list.add(new ArrayList());
        }

        //put all in table/list
        BltcLights bltcLights = BltcLights.getInstance();
        // This loop reuses tableNo as the index into the light list, not as a table number.
        for(tableNo=0; tableNo < bltcLights.size(); tableNo++){
            light = bltcLights.get(tableNo);

            int checkTable = lightId_checkTableNo(light.meshAddress);
            if(checkTable > 0 && checkTable <= 5) {
                // checkTable becomes a 0-based index here, which is also its bit position in value
                // and the index that lightId_SetTable expects.
                checkTable--;

                int mask = 1 << checkTable;
                value |= mask;
                ArrayList<Integer> list = id_list.get(checkTable);
                list.add(light.meshAddress);
            }
        }

        //generate for every table
        boolean istFirst = true;
        for(tableNo=0; tableNo<5; tableNo++){
            byte mask = (byte) (1 << tableNo);
            byte result = (byte) (mask & value);

            // result is compared as a signed byte, which works because the mask reaches at most 1
            // << 4 = 16.
            if(result > 0){
                lightId_SetTable(tableNo, value, id_list.get(tableNo), istFirst);
                istFirst = false;
            }
        }



    }

    /**
     * Define table 1 for light id table in 1 ~ 56
     * Define table 2 for light id table in 57 ~ 112
     * Define table 3 for light id table in 113 ~ 168
     * Define table 4 for light id table in 169 ~ 224
     * Define table 5 for light id table in 225 ~ 255
     * @param meshAddress
     * @return 1, table 1; 2, table 2; 0, out range
     */

    private int lightId_checkTableNo(int meshAddress){
        // Addresses outside 1–255 return 0. Otherwise the result is (address - 1) / 56 + 1, so 56
        // gives 1, 57 gives 2, 224 gives 4 and 255 gives 5.
        int tableNo = 0;
        if(meshAddress<1 || meshAddress>255)
            return  0;

        tableNo = ((meshAddress - 1)/56) + 1;

        return  tableNo;
    }

    /**
     * tableNo is 0-based here. Byte 1 becomes 50, 52, 54, 56 or 58, one below the set-table reply
     * codes 51–59, and the bitmap base is tableNo × 56 + 1, so table index 1 starts at id 57. Byte
     * 2 repeats the mask of all tables being set, with 0x80 added on the first one, and bytes 3–9
     * are the seven bitmap bytes.
     */
    private void lightId_SetTable(int tableNo, byte valueOfSetTableIndex, ArrayList<Integer> lightIdList, boolean isSetIndex){
        byte[] buf = new byte[7];

        java.util.Arrays.fill(buf, (byte) 0);
        for(Integer value: lightIdList){

            BltcUtil.setBitMap(buf, value, tableNo * 56 +1);
        }

        byte[] params = new byte[10];
        params[0] = 10;
        params[1] = (byte)(tableNo*2+50);
        params[2] = valueOfSetTableIndex;
        if(isSetIndex)
            params[2] |= (byte)0x80;

        for(int i = 0; i < buf.length; i++ ){
            params[i+3] = buf[i];
        }
        sendCommand((byte) 0xEA, 0, params);
        BltcDebug.DbgLog(TAG,"lightId_SetTable" + ",tableNo=" + tableNo +",index=" + valueOfSetTableIndex
                    + ",Params="+ BltcUtil.bytesToHex(params, ','));
        BltcDebug.DbgLog(TAG, "lightId_SetTable,addr list=" + BltcUtil.listToString(lightIdList));
    }

     /**
      * Reply codes as unsigned values; converToSetTableResult maps the signed bytes onto them.
      */
     public enum SetTableResult {
        SUCCESS(0), TABLE_USED(254), TABLE_BUSY(253), FAIL(255);

        private final int result;
        SetTableResult(int result){
            this.result = result;
        }

        public int getValue(){
            return  result;
        }




    }

    /**
     * 裝置回應設置結果
     * @param tableNo
     * @param rawState response state
     * @param index
     */
    private void lightId_SetTableResponse(int tableNo, byte rawState, byte index){

        SetTableResult state = converToSetTableResult(rawState);


        if(lightId_SetTableCallback != null)
            lightId_SetTableCallback.lightId_SetTableResponse(tableNo, state, index);
    }

    /**
     * Java bytes are signed, so 255, 254 and 253 arrive as -1, -2 and -3. Any code other than 0
     * and those three counts as FAIL.
     */
    private SetTableResult converToSetTableResult(byte rawState) {
        SetTableResult state;
        switch(rawState){
            case 0:
                state = SetTableResult.SUCCESS;
                break;
            case -1:    //255
                state = SetTableResult.FAIL;
                break;
            case -2:    //254
                state = SetTableResult.TABLE_USED;
                break;
            case -3:    //253
                state = SetTableResult.TABLE_BUSY;
                break;
            default:
                state = SetTableResult.FAIL;
                break;
        }
        return state;
    }

    /**
     * get all light id table;
     */

    public void lightId_GetTables(){

        // Sends the five requests back to back with no pacing, and their replies fill
        // lightId_Tables in whatever order they arrive.
        BltcDebug.DbgLog(TAG,"lightId_GetTables");

        byte[] params = {10, 28};
        sendCommand((byte) 0xEA, 0, params);

        sendCommand((byte) 0xEA, 0, new byte[] {10, 30});
        sendCommand((byte) 0xEA, 0, new byte[] {10, 32});
        sendCommand((byte) 0xEA, 0, new byte[] {10, 34});
        sendCommand((byte) 0xEA, 0, new byte[] {10, 36});

    }


    /**
     * Table No 1 ~ 5
     * @param tableNo   1:, table 1, 2: table 2,....
     * @param tableByte
     */

    private void lightId_GeTableResponse(int tableNo, byte[] tableByte){

        // The tableNo 3 branch only logs.
        if(tableNo == 3){
            BltcDebug.DbgLog(TAG,"for break point");
        }

        int i = 0;
        for(i = 0; i < tableByte.length; i++){
            // tableNo is 1-based here, so table 2 writes indices 7–13. A tableNo above 5 or a
            // longer slice throws ArrayIndexOutOfBoundsException.
            lightId_Tables[(tableNo - 1) * 7 + i] = tableByte[i];
        }

        // Decodes the whole 32-byte buffer from id 1, so the result mixes this reply with whatever
        // earlier replies left; the list is only logged.
        ArrayList<Integer> addrs = BltcUtil.bitMapToIntList(lightId_Tables, 1);

        StringBuilder stringBuilder = new StringBuilder();
        for(i=0; i < addrs.size(); i++){
            int addr = addrs.get(i);
            if(i == 0)
                stringBuilder.append( Integer.toString(addr) );
            else
                stringBuilder.append(","+Integer.toString(addr));
        }

        BltcDebug.DbgLog("lightId_GeTableResponse","receiveLightIdTable " + tableNo
                + ",addr list=" + stringBuilder.toString());
    }

    public void groupId_SetTable(GroupId_SetTableCallback groupId_SetTableCallback) {
        // Collects the mesh address of every known group and sends them all as one group table.
        int addr = 0;
        ArrayList<Integer> addrList = new ArrayList<>();

        BltcGroups groups = BltcGroups.getInstance();
        for(int i = 0; i < groups.size(); i++){
            addr = groups.get(i).meshAddress;
            addrList.add(addr);
        }

        groupId_SetTable(addrList, groupId_SetTableCallback);
    }

    /**
     *
     * @param groupList, the group id address
     */
    private void groupId_SetTable(ArrayList<Integer> groupList, GroupId_SetTableCallback groupId_SetTableCallback){
        // Two bitmap bytes hold 16 bits from base 0x8001 (32769), and BltcUtil.setBitMap decides
        // what happens to addresses outside that span. Byte 1 is 60, one below
        // USER_ALL_RESPONSE_SET_GROUP_ID_TABLE, and byte 2 is -127, the byte 0x81. The callback is
        // stored after the send.
        byte[] buf = new byte[2];
        byte[] params = new byte[7];
        int offset = 0;

        for(Integer value: groupList){

            BltcUtil.setBitMap(buf, value, 32769);  //set table start 0x8001
        }

        params[offset++] = (byte)10;
        params[offset++] = (byte)60;
        params[offset++] = -127;
        params[offset++] = buf[0];
        params[offset++] = buf[1];
        params[offset++] = 0;
        params[offset++] = 0;

        sendCommand((byte) 0xEA, 0, params);
        this.groupId_SetTableCallback = groupId_SetTableCallback;
    }

    private void groupId_SetTableResponse(byte state){
        // Maps the raw result byte and forwards it; nothing happens when no callback has been set.
        SetTableResult setTableState;

        setTableState = converToSetTableResult(state);

        if(groupId_SetTableCallback != null)
        {
            groupId_SetTableCallback.groupId_SetTableResponse(setTableState);
        }
    }

    public void groupId_GetTable(){
        // The reply, code 39, is only logged.
        byte[] params = {10, 38};
        sendCommand((byte) 0xEA, 0, params);

    }

    /**
     *
     * @param groupMap, the combine group map table
     * @param reserved, not used
     */

    private void groupId_GetTableResponse(byte[] groupMap, byte[] reserved){
        // Decodes the two bytes from base 0x8001 for logging only, and the reserved bytes are not
        // read.
        ArrayList<Integer> addrs = new ArrayList<>();
        ArrayList<Integer> groups = BltcUtil.bitMapToIntList(groupMap, 0x8001  );
        BltcDebug.DbgLog(TAG, "groupId_GetTableResponse,GroupMap=" + BltcUtil.bytesToHex(groupMap, ','));
        BltcDebug.DbgLog(TAG, "groupId_GetTableResponse,Group Id list=" + BltcUtil.intListToString(groups));
    }

    /**
     * Sends the timer table in chunks of three timers, with table numbers counting up from 0. Byte
     * 2 carries a mask of the tables used: 1 for up to three timers, 3 for up to six and 7
     * otherwise, with 0x80 added on the first chunk sent. Five timers give chunk 0 with three
     * entries and flag 0x83, then chunk 1 with two entries and flag 0x03. With no timers nothing
     * is sent.
     */
    public void timerId_SetTable(){

        int totalGroupTable =0;
        int groupTableNo = 0;

        ArrayList<Integer> targetAddrs = new ArrayList<>();
        ArrayList<Integer> alarmIds = new ArrayList<>();

        BltcTimers timers = BltcTimers.getInstance();
        if(timers.size() == 0)
            return;

        //table count mask by timer size
        if(timers.size() > 0 && timers.size() <= 3){
            totalGroupTable = 1;
        }else if(timers.size() > 3 && timers.size() <= 6){
            totalGroupTable = 3;
        }else{
            totalGroupTable = 7;
        }

        BltcTimers.BltcTimer timer;
        BltcScheduleSet scheduleSet;
        BltcScheduleSetController scheduleSetController = BltcScheduleSetController.getInstance();
        boolean isInitTable = true;
        for(int index = 0; index<timers.size(); index++){
            timer = timers.getTimer(index);

            // Each entry pairs the timer's target address with the start alarm id of its schedule
            // set; the stop id is not sent.
            targetAddrs.add(timer.targetMeshAddr);

            scheduleSet = scheduleSetController.getSchebuleSet(timer);
            alarmIds.add(scheduleSet.alarmIdStart);

            if(targetAddrs.size() == 3){

                if(isInitTable){
                    timerId_SetTable(groupTableNo,(byte)(totalGroupTable|0x80), targetAddrs, alarmIds );
                    isInitTable = false;
                } else{
                    timerId_SetTable(groupTableNo,(byte)totalGroupTable, targetAddrs, alarmIds );
                }


                targetAddrs = new ArrayList<>();
                groupTableNo++;
                alarmIds = new ArrayList<>();
            }

        }   //end for

        // Sends the final partial chunk. isInitTable is still true only when there are fewer than
        // three timers, so that lone chunk gets the 0x80 flag.
        if(targetAddrs.size() > 0){

            if(isInitTable) {
                timerId_SetTable(groupTableNo, (byte) (totalGroupTable | 0x80), targetAddrs, alarmIds);
            }else{
                timerId_SetTable(groupTableNo, (byte) totalGroupTable, targetAddrs, alarmIds);
            }
        }

    }

    /**
     *
     * @param groupTableNo
     * @param totalGroupTable, bit 7 set on the first table
     * @param targetAddrs
     * @param alarmId
     */
    private void timerId_SetTable(int groupTableNo, byte totalGroupTable, ArrayList<Integer> targetAddrs, ArrayList<Integer> alarmId){

        // Byte 1 is 78, 80 or 82 for tables 0–2, one below the set-timer reply codes. Each of up
        // to three pairs takes two bytes from offset 3: the target's low byte, then the alarm id
        // with 0x80 set when the target is 0x8000 or above. Target 0x8003 with alarm 5 becomes
        // 0x03, 0x85. Unused pairs stay zero.
        byte value = (byte) (totalGroupTable & 0xFF);
        byte[] params = new byte[9];
        int index;

        params[0] = 10;
        params[1] = (byte) (groupTableNo*2 + 78);
        params[2] = value;

        int offset;
        for(index = 0; index<targetAddrs.size() && index <3; index++ ){
            offset = index*2 + 3;
            params[offset++] = (byte)(targetAddrs.get(index)& 0xFF);
            params[offset] = (byte) (alarmId.get(index) & 0xFF);
            if(targetAddrs.get(index) >= 0x8000)
                params[offset] |= 0x80;
        }

        sendCommand((byte) 0xEA, 0, params);
        BltcDebug.DbgLog(TAG,"timerId_SetTable" + ",table num=" + groupTableNo
                +",params=" + BltcUtil.bytesToHex(params, ','));

    }

    /**
     *
     * @param groupTableNo
     * @param rawState
     * @param flag, don't care
     */
    private void timerId_SetTableResponse(int groupTableNo, byte rawState, byte flag){

        // Only logs the result; the flag is printed but not interpreted.
        SetTableResult state = converToSetTableResult(rawState);

        BltcDebug.DbgLog(TAG, ""
                + "timerId_SetTableResponse"
                + ",tableNum=" + groupTableNo
                + ",result=" + state + "(" + state.getValue() + ")"
                + ",flag=" + flag);

    }

    /**
     * get all 3 timer id table;
     *
     */
    public void timerId_GetTable(){
        // Three requests, 71, 73 and 75, whose replies 72, 74 and 76 go to
        // timerId_GetTableResponse with table numbers 1–3.
        byte[] params = {10, 71};
        sendCommand((byte) 0xEA, 0, params);

        sendCommand((byte) 0xEA, 0, new byte[] {10, 73});
        sendCommand((byte) 0xEA, 0, new byte[] {10, 75});
        BltcDebug.DbgLog(TAG,"Get 3 timer id table");
    }

    /**
     * Reads the packing that timerId_SetTable writes. When bit 7 of the alarm byte is set, 0x8000
     * is added to the target byte, and the low seven bits give the alarm id. Only target bytes
     * that read 1–127 as signed bytes produce a timer, so 0 and 0x80–0xFF are skipped. Bytes 0x03
     * and 0x85 yield target 0x8003 and alarm 5.
     */
    private void timerId_GetTableResponse(int groupTableNo, byte[] targets, byte[] alarmIds){
        ArrayList<BltcTimers.BltcTimer> list = new ArrayList<>();
        int index;
        BltcTimers.BltcTimer timer;
        int targetMeshAddr;

        for(index = 0; index<targets.length; index++ ){

            if(targets[index] > 0) {
                timer = BltcTimers.getInstance().createBltcTimer("");
                targetMeshAddr = targets[index];
                if((alarmIds[index] &~0x7F) != 0)
                    targetMeshAddr += 0x8000;
                timer.targetMeshAddr = targetMeshAddr;
                timer.alarmIdStart = alarmIds[index]&0x7F;
                list.add(timer);
                BltcDebug.DbgLog(TAG,"Get Timer ID Table" + ",raw=("
                        + BltcUtil.bytesToHex( new byte[]{ targets[index], alarmIds[index]}, ',')+")"
                        +",targetMeshAddr="+ timer.targetMeshAddr
                        + ",alarm ID=" + timer.alarmIdStart);
            }
        }

    }

    private byte[] scene_ToParams(int sceneId, BltcScene scene){
        // Eight bytes: scene id, brightness, red, green, blue, colour temperature, mode and cycle
        // time, each cut to 8 bits.
        byte[] params = {(byte) (sceneId & 0xFF), (byte) scene.brightness, (byte) ((scene.color >> 16) & 0xFF),
                (byte) ((scene.color >> 8) & 0xFF), (byte) (scene.color & 0xFF), (byte) scene.colorTemperature,
                scene.mode, (byte) scene.cycleTime};

        return params;
    }

    /**
     *
     * @param meshAddr
     * @param sceneId
     * @param scene
     */
    public void scene_Add(int meshAddr, int sceneId, BltcScene scene){
        // Prepends the add flag 1, giving nine bytes, so the brightness sits at index 2, which the
        // log line reads.
        byte[] tempParams = scene_ToParams(sceneId, scene);
        byte[] params = new byte[ 1 + tempParams.length];
        java.util.Arrays.fill(params, (byte) 0);

        params[0] = 1; //add new scene

        for(int index = 0; index < tempParams.length; index++ ){
            params[index+1] = tempParams[index];
        }

        BltcDebug.DbgLog(TAG, "scene_Add,meshAddr=" +meshAddr + ",sceneId=" + sceneId
                +",params[2]=brightness=" + params[2]);
        sendCommand((byte) 0xEE, meshAddr , params);
    }

    public void scene_Remove(int meshAddr, int sceneId){
        // Flag 0 with a single scene id removes that scene.
        byte[] params = new byte[2];
        params[0] = 0;  //remove single
        params[1] = (byte)(sceneId & 0xFF);

        sendCommand((byte) 0xEE, meshAddr, params);
    }

    public void scene_RemoveAll(int meshAddr){
        // Flag 0 with id 0xFF; scene_Remove(meshAddr, 255) sends the same two bytes.
        byte[] params = {0, (byte) 0xFF};    //remove all
        sendCommand((byte) 0xEE, meshAddr, params);
    }


    public void scene_Load(int meshAddr, int sceneId){
        // One-byte payload holding the scene id, on opcode 0xEF.
        byte[] params = new byte[1];
        params[0] = (byte)(sceneId&0xFF);
        sendCommand((byte) 0xEF, meshAddr, params);

    }

    public interface Scene_GetSceneListener{
        public void receiveScene(int meshAddress, BltcScene scene);
    }
    public void scene_addGetSceneListener(Scene_GetSceneListener listener){
        // Duplicates are kept.
        synchronized (scene_getSceneListeners) {
            scene_getSceneListeners.add(listener);
        }
    }

    public void scene_removeGetSceneListener(Scene_GetSceneListener listener){
        synchronized (scene_getSceneListeners) {
            scene_getSceneListeners.remove(listener);
        }
    }

    public void scene_Get(int meshAddr, int sceneId){
        // Uses opcode 0xC0 with selector 0x10; the reply arrives as EVENT_GET_SCENE and is decoded
        // by scene_respondGet.
        byte[] params = new byte[2];
        params[0] = 0x10;   //get specific scene id
        params[1] = (byte)(sceneId&0xFF);
        sendCommand((byte) 0xC0, meshAddr, params);
    }

    /**
     * [0]scene id
     * [1]brightness
     * [2]R
     * [3]G
     * [4]B
     * [5]color temperature
     * [6]Mode
     * [9]view
     * @param params
     */
    private void scene_respondGet(byte[] params, int srcAddr){

        // Fields are read signed, so a brightness or colour temperature above 127 comes out
        // negative, while the colour is masked back to 0xRRGGBB. params must have at least ten
        // bytes, because index 9 is read before the try and an exception there leaves performed.
        BltcScene scene = new BltcScene();
        scene.id = params[0];
        scene.brightness = params[1];
        scene.color = (((int)params[2]<<16)&0xFF0000)|(((int)params[3]<<8)&0xFF00)|((int)params[4]&0xFF);
        scene.colorTemperature = params[5];
        scene.mode = params[6];
        byte view = params[9];
        // An exception thrown by a listener is caught and logged, which also skips the remaining
        // listeners for this reply.
        try {
            synchronized (scene_getSceneListeners) {
                if(scene_getSceneListeners.size() == 0)
                    return;
                for (int index = scene_getSceneListeners.size() - 1; index >= 0; index--) {
                    Scene_GetSceneListener listener = scene_getSceneListeners.get(index);
                    if (listener != null) {

                        listener.receiveScene(srcAddr, scene);
                    }
                }
            }
        }catch(Exception ex) {
            Log.d(TAG, "scene_respondGet, exception\n" + ex.toString());
        }
    }

    public interface ReceiveSceneMapListener {
        void receiveSceneIdList(byte tableNo, List<Integer> sceneIds);
    }

    public void addReceiveSceneMapListener(ReceiveSceneMapListener l){
        // Duplicates are refused.
        synchronized (receivceSceneMapListaners) {
            if (receivceSceneMapListaners.contains(l)) {
                return;
            }
            receivceSceneMapListaners.add(l);
        }
    }

    public void removeReceiveSceneMapListener(ReceiveSceneMapListener l) {

        // Removal takes no lock, unlike the add.
        receivceSceneMapListaners.remove(l);
    }

    public void scene_GetMapTable(int meshAddr){
        // First scene map table; a reply under code 89 is decoded from base id 1.
        byte[] params = {10, 88};
        sendCommand((byte) 0xEA, meshAddr, params);
    }


    public void scene_GetMapTable1(int meshAddr){
        // Second scene map table; a reply under code 93 is decoded from base id 73.
        byte[] params = {10, 92};
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    public void scene_GetMapTable2(int meshAddr){
        // Third scene map table; a reply under code 97 is decoded from base id 137.
        byte[] params = {10, 96};
        sendCommand((byte) 0xEA, meshAddr, params);
    }




    /**
     *
     * @param tableNo   0x59, user all response ID
     * @param map
     */

    private void scene_ReceiveSceneMapTable(byte tableNo, byte[] map){

        // Uses the same bases as the alarm map tables: 1 by default, 73 for table 1 and 137 for
        // table 2. Listeners are called from last to first without a lock.
        int offset = 1;

        switch (tableNo){
            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_1:
                offset = 73;
              break;
            case USER_ALL_RESPONSE_GET_SCENE_MAP_TABLE_2:
                offset = 137;
                break;
        }
        List<Integer> sceneIds = BltcUtil.bitMapToIntList(map, offset);
        for(int index = receivceSceneMapListaners.size()-1; index >= 0; index--){
            ReceiveSceneMapListener listener = receivceSceneMapListaners.get(index);
            if(listener != null)
                listener.receiveSceneIdList(tableNo, sceneIds);
        }
        BltcDebug.DbgLog(TAG, "receive scene map table"
                + ", result=" + BltcUtil.intListToString(sceneIds));
    }

    public void getFwVer(int meshAddr){
        // Selector 0 asks for the firmware version; the reply comes back as GET_DEVICE_STATE and
        // reaches parseFwVer.
        byte[] params = {0};    //firmware version
        sendCommand((byte) 0xC7, meshAddr, params);
    }

    private void parseFwVer(int meshAddr, byte[] params){


        // Ignores replies whose selector byte is not 0. Bytes 1–4 are the version as ASCII, byte 7
        // the type and byte 9 the reserve value, both unsigned. Listeners are called in order
        // without a lock.
        if(params[0] != 0){
            return;
        }

        byte[] verByte = new byte[4];

        for(int index=0; index < verByte.length; index++){
            verByte[index] = params[index+1];
        }

        try {
            String ver = new String(verByte, "US-ASCII");
            int type = params[7] & 0xFF;
            int reserve = params[9] & 0xFF;
            int index;

            for (index = 0; index < fwVerListeners.size(); ++index) {
                FwVerListener listener = fwVerListeners.get(index);
                if (listener != null) {
                    listener.updateFwVer(meshAddr, ver, type, reserve);
                }
            }

        }catch(UnsupportedEncodingException ex){
            ex.printStackTrace();
        }

    }

    public void startRgbCycle(int meshAddr, int speed){
        // Speed goes out as one byte after request 18, one below
        // USER_ALL_RESPONSE_SET_CYCLE_PATTERN, whose reply is only logged.
        byte[] params = {10, 18, (byte) (speed & 0xFF)};
        sendCommand((byte) 0xEA, meshAddr, params);
    }

    /**
     * send command without response by TelinkLightService
     * @param opcode
     * @param meshAddr
     * @param params
     */
    public void sendCommand(byte opcode , int meshAddr, byte[] params) {
        // Single exit for most commands built here. Nothing waits for or checks a reply; the reply
        // arrives through performed when the device sends one.
        TelinkLightService.Instance().sendCommandNoResponse(opcode, meshAddr, params);
    }

    /**
     * send query status command
     * @param meshAddr
     */
    public void queryStatus(int meshAddr) {
        // Uses the BLE_GATT_OP_CTRL_DA opcode with no payload. The answer is expected under
        // BLE_GATT_OP_CTRL_DB, which the constructor maps to QUERY_STATUS_NOTIFY.
        byte[] params = {};
        sendCommand(Opcode.BLE_GATT_OP_CTRL_DA.getValue(), meshAddr, params);
    }

    public interface QueryStatusListener {
        /**
         * value carries the packed MAC built in performed, not a status value.
         */
        void onReceivedStatus( int address, int value, int ttlMax, int delayTimeMax,
                               byte offDelayOnMax, int state);
    }

    public void addQueryStatusListener(QueryStatusListener l){
        // Duplicates are refused, and each change is logged along with the full list.
        synchronized (mQueryStatusListeners){
            if(mQueryStatusListeners.contains(l)){
                BltcDebug.DbgLog(TAG, "addQueryStatusListener, " + l.toString() + " exist, no add");
                return;
            }

            mQueryStatusListeners.add(l);
            BltcDebug.DbgLog(TAG, "dumpQueryStatusListeners after add"
                    + ",mQueryStatusListeners.size=" + mQueryStatusListeners.size());
            dumpQueryStatusListeners();
        }
    }

    public void removeQueryStatusListener(QueryStatusListener l){
        synchronized (mQueryStatusListeners){
            mQueryStatusListeners.remove(l);
            BltcDebug.DbgLog(TAG, "dumpQueryStatusListeners after remove"
                    + ",size=" + mQueryStatusListeners.size());
            dumpQueryStatusListeners();
        }
    }

    public void dumpQueryStatusListeners(){
        // Iterates without a lock of its own; add and remove call it while they hold the list's
        // lock.
        for(QueryStatusListener listener:mQueryStatusListeners){
            BltcDebug.DbgLog(TAG,"dump," + listener.toString());
        }
    }

    /**
     * 設定遙控器控制群組
     * @param meshAddr,  裝置的MeshAddress
     * @param groupIdList, 最多4個群組id
     */
    public void setRemoteControlGroup(int meshAddr, int[] groupIdList){
        // Four slots of two bytes each, low byte first. Missing entries become 0 and entries after
        // the fourth are ignored, so {0x8001, 0x8002} gives 01 80 02 80 00 00 00 00.
        byte[] params = new byte[8];
        int i;

        for(i=0; i<4; i++){
            int addr = 0;
            if(i < groupIdList.length)
                addr = groupIdList[i];
            int offset = i*2;
            params[offset] = (byte)(addr&0xFF);
            params[offset+1] = (byte)((addr>>8)&0xFF);
        }

        sendCommand((byte) 0xEC, meshAddr, params);
    }

    /**
     * Triac mode response, after set or get command
     */
    public interface TriacModeListener {
        public void responseTriacMode(int deviceAddress, byte triacMode);
    }

    /**
     *
     * @param l
     */
    public void addTriacModeListener(TriacModeListener l){
        synchronized (mTriacModeListeners){
            if(mTriacModeListeners.contains(l)){
                return;
            }
            mTriacModeListeners.add(l);
        }
    }

    /**
     *
     * @param l
     */
    public void removeTriacModeListener(TriacModeListener l){
        synchronized (mTriacModeListeners){
            mTriacModeListeners.remove(l);
        }
    }

    private void receiveTriacMode(byte[] params, int deviceAddress){
        // The mode is byte 2 of the reply, and byte 1 is not read. Listeners are called from last
        // to first without a lock.
        byte triacMode = params[2];
        for(int i=mTriacModeListeners.size()-1; i>=0; i--){
            TriacModeListener l = mTriacModeListeners.get(i);
            if(l!=null)
                l.responseTriacMode(deviceAddress, triacMode);
        }
    }

    /**
     * Triac mode parameter is following
     * @param deviceAddress
     * @param triacMode, 0x00:       NONE, only get mode
     *                   0x01:       MODE_BR
     *                   0x02:       MODE_CT
     *                   0x05:       MODE_RGBW
     */
    public void setTriacMode(int deviceAddress, byte triacMode){
        // Bytes 10 and 124 select the triac request, and its reply code 125 reaches
        // receiveTriacMode.
        byte[] params = new byte[3];
        params[0] = 10;
        params[1] = 124;
        params[2] = triacMode;

        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xEA, deviceAddress, params);
        BltcDebug.DbgLog(TAG,"setTriacMode"+", triacMode=" + BltcMeshCommand.geTriacModeName(triacMode) + "=" + triacMode
                + ",params=" + Arrays.bytesToHexString(params, ":"));
    }


    /**
     * Unsubscribes this object from the application's events if the garbage collector finalizes
     * it. While the static field holds the shared instance, that instance stays reachable and is
     * not finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        BltcDebug.DbgLog(TAG,"finalize, remove telink event listener");
        TelinkLightApplication.getApp().removeEventListener(this);
        super.finalize();
    }

    /**
     * Send Set Relay command to device
     * @param deviceAddress
     * @param ttlMax
     * @param delayTimeMax
     * @param offDelayOnMax
     */

    protected void setRelayConfig(int deviceAddress, int ttlMax, int delayTimeMax, int offDelayOnMax){
        // The delay goes out high byte first, unlike setOn's delay, so 500 becomes 0x01, 0xF4.
        // ttlMax and offDelayOnMax are cut to one byte.
        byte[] params = new byte[]{ 10, 24, (byte) ttlMax, (byte) ((delayTimeMax >> 8) & 0xFF), (byte) (delayTimeMax & 0xFF),
                (byte) offDelayOnMax };

        sendCommand((byte) 0xEA, deviceAddress, params);
    }

    /**
     * Set relay manual mode
     * @param deviceAddress
     */
    public void setRelayManual(int deviceAddress){

        // Manual mode sends ttlMax 1 with both other values zero.
        setRelayConfig(deviceAddress,1, 0, 0);
    }

    /**
     * Set Relay Sensor mode
     * @param deviceAddress
     */
    public void setRelaySensor(int deviceAddress) {

        // Sensor mode sends 2, a delay of 500 and 10.
        setRelayConfig(deviceAddress,2, 500, 10);
    }

    /**
     * Set relay manual location
     * @param deviceAddress
     */
    public void setRelayLocation(int deviceAddress){

        // Location mode sends 3 with both other values zero.
        setRelayConfig(deviceAddress,3, 0, 0);
    }


    /**
     * Get Relay Config Mode
     * @param deviceAddress
     */
    protected void getRelayConfig(int deviceAddress){
        // The reply, code 23, is decoded by receiveRelayConfig.
        byte[] params = new byte[]{10, 22};

        sendCommand((byte) 0xEA, deviceAddress, params);
    }


    public interface RelayConfigListener {
        void receiveConfig(int srcAddr, int ttlMax, int delayTimeMax, int offDelayOnMax);
        void receiveSetConfigResponse(int srcAddress, int index);
    }

    /**
     * 增加收到中繼與間隔時間回條listener，收到裝置設定結果。
     * @param l
     */
    public void addRelayConfigListener(RelayConfigListener l){
        // Duplicates are refused.
        synchronized (mRelayConfigListeners){
            if(mRelayConfigListeners.contains(l)){
                return;
            }
            mRelayConfigListeners.add(l);
        }
    }

    /**
     * remove relay config listener
     * @param l
     */
    public void removeRelayConfigListener(RelayConfigListener l){
        synchronized (mRelayConfigListeners){
            mRelayConfigListeners.remove(l);
        }
    }

    /**
     *
     * @param params
     * @param srcAddr
     */
    private void receiveRelayConfig(byte[] params, int srcAddr){
        // Reads the same high-byte-first delay that setRelayConfig writes, so 0x01, 0xF4 gives
        // 500; all values are unsigned.
        int ttlMax = 0xFF &params[1];

        int delayTimeMax = ((0xFF00 & (params[2]<<8))) + (0xFF&params[3]);
        int offDelayOnMax =  0xFF&params[4];

        for(int i=mRelayConfigListeners.size()-1; i>=0; i--){
            RelayConfigListener l = mRelayConfigListeners.get(i);
            if(l!=null)
                l.receiveConfig(srcAddr, ttlMax, delayTimeMax, offDelayOnMax);
        }
    }

    /**
     * 收到裝置設定回應
     * @param params
     * @param srcAddr
     */
    public void receiveRelaySetConfigResponse(byte[] params, int srcAddr){
        // Passes the unsigned result byte to the listeners. This path iterates with for-each under
        // the list's lock, unlike receiveRelayConfig.
        int rspCode = params[1]& 0xff;
        synchronized (mRelayConfigListeners){
            for(RelayConfigListener l:mRelayConfigListeners){
                if(l!=null)
                    l.receiveSetConfigResponse(srcAddr, rspCode);
            }
        }
    }



    /**
     * online status,
     * brightness,
     * device type
     */
    public  interface OnlineStatusListener {
        void onlineStatusChanged(int deviceAddress, ConnectionStatus connectionStatus, int brightness, BltcLight.LightType type,boolean isSensorON);
    }


    /**
     * Each entry in the parsed list becomes one call per listener. The low seven bits of reserve
     * give the light type and bit 7 the sensor flag, so reserve 0x85 means type code 5 with the
     * sensor on. A null or empty list returns at once.
     */
    private void onlineStatusNotify(NotificationEvent event) {

        List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();
        if (notificationInfoList == null || notificationInfoList.size() <= 0) return;
        for (OnlineStatusNotificationParser.DeviceNotificationInfo deviceNotificationInfo : notificationInfoList) {
            int deviceAddress = deviceNotificationInfo.meshAddress;
            int brightness = deviceNotificationInfo.brightness;
            BltcLight.LightType type = BltcLights.getInstance().getLightType(deviceNotificationInfo.reserve&0x7F);
            ConnectionStatus connectionStatus = deviceNotificationInfo.connectionStatus;
            boolean sensorOn = (deviceNotificationInfo.reserve&0x80) !=0;
            synchronized (mOnlineStatusListeners) {

                // Listeners run in insertion order while the lock is held.
                for (int index = 0; index < mOnlineStatusListeners.size(); index++) {
                    OnlineStatusListener listener = mOnlineStatusListeners.get(index);
                    listener.onlineStatusChanged(deviceAddress, connectionStatus, brightness, type, sensorOn);
                }
            }
        }
    }

    /**
     * 增加黨回應Online Status listener
     * @param l
     */
    public void addOnlineStatusListener(OnlineStatusListener l){
        // Duplicates are refused.
        synchronized (mOnlineStatusListeners){
            if(mOnlineStatusListeners.contains(l)){
                return;
            }
            mOnlineStatusListeners.add(l);
        }
    }

    public void removeOnlineStatusListener(OnlineStatusListener l){
        synchronized (mOnlineStatusListeners){
            mOnlineStatusListeners.remove(l);
        }
    }

    /**
     * get triac mode
     * @param deviceAddress
     * @param setModeCallback
     */
    public void getTriacMode(int deviceAddress, TriacSetModeRunnable.SetModeCallback setModeCallback){
        // Delegates to TriacSetModeRunnable with mode 0, the TRIAC_GET_MODE value.
        TriacSetModeRunnable runnable = new TriacSetModeRunnable(deviceAddress,(byte)0, setModeCallback);

        runnable.go();
    }

    public void getOtaState(int deviceAddress){
        // Selector 5 asks for the OTA state; the reply reaches parseOtaState through
        // getDeviceStateResponseParser.
        byte[] params = {5};    //ota state
        sendCommand((byte) 0xC7, deviceAddress, params);
    }

    /**
     * parse device state response, firmware version or ota state
     * @param srcAddress, source mesh address
     * @param params
     */
    private void getDeviceStateResponseParser(int srcAddress, byte[] params){

        // Routes by the selector byte: 0 goes to parseFwVer and 5 to parseOtaState, and any other
        // value is dropped without a log.
        switch (params[0]){
            case 0:
                parseFwVer(srcAddress, params);
                break;

            case 5:
                parseOtaState(srcAddress, params);
                break;
        }
    }

    private void parseOtaState(int srcAddress, byte[] params){

        // This check repeats the caller's routing. Byte 1 codes 0–4 map to the named states, and
        // anything else, negative bytes included, maps to UNKNOW.
        if (params[0] != 5)
        {
            return;
        }
        OtaState state = OtaState.UNKNOW;
        switch(params[1]){
            case 0:
                state = OtaState.IDLE;
                break;

            case 1:
                state = OtaState.SLAVE;
                break;

            case 2:
                state = OtaState.MASTER;
                break;

            case 3:
                state = OtaState.RELAY;
                break;

            case 4:
                state = OtaState.COMPLETE;
                break;

            default:
                state = OtaState.UNKNOW;
                break;
        }


        BltcDebug.DbgLog(TAG,"parseOtaState"
                + ", device="+ srcAddress
                + ", otaState=" + state.name()
                + ",code=" + state.getCode());

        synchronized (mOtaStateListeners) {
            for(int index = 0; index < mOtaStateListeners.size(); index++){
                OtaStateListener listener = mOtaStateListeners.get(index);
                if(listener != null) {
                    listener.updateOtaState(srcAddress, state);
                }
            }
        }

    }

    /**
     * Codes 0–4 equal the byte values that parseOtaState maps; every other byte, 0xFF included,
     * becomes UNKNOW.
     */
    public enum OtaState {

        IDLE(0), SLAVE(1), MASTER(2), RELAY(3), COMPLETE(4), UNKNOW(255);

        private int code;

        OtaState(int code){
            this.code = code;
        }

        public  int getCode(){
            return  code;
        }
    }

    /**
     * define update ota state listener
     */
    public interface OtaStateListener {

        public void updateOtaState(int srcAddress, OtaState otaState);
    }

    public void addOtaStateListener(OtaStateListener l){
        // Duplicates are refused.
        synchronized (mOtaStateListeners){
            if(mOtaStateListeners.contains(l)){
                return;
            }
            mOtaStateListeners.add(l);
        }
    }

    public void removeOtaStateListener(OtaStateListener l){
        synchronized (mOtaStateListeners){
            mOtaStateListeners.remove(l);
        }
    }

    /**
     * Returns a label for logging; modes without a case give "unknown".
     */
    public static String geTriacModeName(int triacMode){

        String str;

        switch (triacMode){
            case TRIAC_MODE_BR:
                str = "MODE_BR";
                break;
            case TRIAC_MODE_CT:
                str = "MODE_CT";
                break;
            case TRIAC_MODE_RGBW:
                str = "";
                break;
            case TRIAC_GET_MODE:
                str = "GET_MODE";
                break;
            default:
                str = "unknown";
        }

        return  str;
    }

    public void stopMeshOTACommand(){
        // Broadcasts to 0xFFFF on opcode 0xC6 with the two bytes 0xFE, 0xFF.
        TelinkLightService.Instance().sendCommandNoResponse((byte) 0xC6, 0xFFFF, new byte[]{(byte)0xFE,(byte) 0xFF});
    }


    /**
     * 清除motion上一刻的sensor report
     * @param meshAddress,裝置的mesh address
     */
    protected void motionClearSensorCache(int meshAddress){

        // Motion commands use opcode 0xF4 with 0x20 first and a sub-opcode second, here 0x00.
        byte[] params = {0x20, 0x00};
        sendCommand((byte) 0xF4, meshAddress, params);
    }

    protected void motionSetParams1(int deviceAddress, int x1, int x2, int x3, int x4){
        // x1 goes as one byte and x2–x4 as two bytes each, high byte first, so x2 = 300 becomes
        // 0x01, 0x2C.
        byte[] params = {0x20, 0x01, (byte) x1, (byte) ((x2 >> 8) & 0xFF), (byte) (x2 & 0xFF),
                (byte) ((x3 >> 8) & 0xFF), (byte) (x3 & 0xFF), (byte) ((x4 >> 8) & 0xFF), (byte) (x4 & 0xFF)};

        sendCommand((byte) 0xF4, deviceAddress, params);

    }

    protected byte[] motionGenerateParams1(BltcMotionSensor model){

        // Seven bytes: mode, target address high then low, BltcMotionSensor.REPORT_TIME high then
        // low, and event time high then low. motionSetParams1 places them after 0x20, 0x01.
        byte[] params = {model.getMode(), (byte) ((model.targetAddress >> 8) & 0xFF), (byte) (model.targetAddress & 0xFF),
                (byte) ((BltcMotionSensor.REPORT_TIME >> 8) & 0xFF), (byte) (BltcMotionSensor.REPORT_TIME & 0xFF),
                (byte) ((model.eventTime >> 8) & 0xFF), (byte) (model.eventTime & 0xFF)};

        return params;
    }

    protected void motionSetParams1(BltcMotionSensor model){

        byte[] params = new byte[9];
        byte[] responseParams;
        int meshAddr;

        params[0] = 0x20;
        params[1] = 0x01;
        // Any exception while building the bytes, such as a null model, is logged and nothing is
        // sent.
        try {
            responseParams = motionGenerateParams1(model);
            meshAddr = model.meshAddress;

            for(int index = 0; index < responseParams.length; index++){
                params[index + 2] = responseParams[index];
            }

            sendCommand((byte) 0xF4, meshAddr, params);
        }catch (Exception ex){
            Log.d(TAG, ex.toString());
        }
    }

    /**
     *
     * @param deviceAddress
     * @param arg1
     * @param arg2
     * @param arg3
     * @param arg4
     */
    protected void motionSetParams2(int deviceAddress, int arg1, int arg2, int arg3, int arg4){
        // Same layout as the integer form of motionSetParams1, with sub-opcode 0x02.
        byte[] params = {0x20, 0x02, (byte) arg1, (byte) ((arg2 >> 8) & 0xFF), (byte) (arg2 & 0xFF),
                (byte) ((arg3 >> 8) & 0xFF), (byte) (arg3 & 0xFF), (byte) ((arg4 >> 8) & 0xFF), (byte) (arg4 & 0xFF)};

        sendCommand((byte) 0xF4, deviceAddress, params);
    }

    protected byte[] motionGenerateParams2(BltcMotionSensor model){
        // Seven bytes: sensitivity, then luxOff and luxOn high byte first, then
        // BATTERY_REPORT_TIME high byte first.
        byte[] params = {(byte) model.sensitivity, (byte) ((model.luxOff >> 8) & 0xFF), (byte) (model.luxOff & 0xFF),
                (byte) ((model.luxOn >> 8) & 0xFF), (byte) (model.luxOn & 0xFF),
                (byte) ((BltcMotionSensor.BATTERY_REPORT_TIME >> 8) & 0xFF), (byte) (BltcMotionSensor.BATTERY_REPORT_TIME & 0xFF)};

        return params;
    }

    protected void motionSetParams2(BltcMotionSensor model){

        byte[] params = new byte[9];
        byte[] responseParams;
        int meshAddr;

        params[0] = 0x20;
        params[1] = 0x02;
        // Wraps the generated bytes after 0x20, 0x02; a failure is logged and nothing is sent.
        try {
            responseParams = motionGenerateParams2(model);
            meshAddr = model.meshAddress;

            for(int index = 0; index < responseParams.length; index++){
                params[index + 2] = responseParams[index];
            }

            sendCommand((byte) 0xF4, meshAddr, params);

        }catch (Exception ex){
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * send motion alarm command
     * @param meshAddress, sensor mesh address
     * @param enableOn
     * @param hourOn
     * @param minuteOn
     * @param secondOn
     * @param enableOff
     * @param hourOff
     * @param minuteOff
     * @param secondOff
     */
    protected void motionSetAlarm(int meshAddress, boolean enableOn, int hourOn, int minuteOn, int secondOn,
                                  boolean enableOff, int hourOff, int minuteOff, int secondOff){
        // bit0: alarm on enable, bit1: alarm off enable
        int i;
        // Bit 0 enables the on-time and bit 1 the off-time, so both enabled gives 3.
        i = (enableOn ? 1 : 0)|((enableOff ? 1 : 0) << 1 );

        // Sub-opcode 0x05, the flags, then the on and off times, each as hour, minute and second.
        byte[] params = new byte[] { 0x20 //OPcode
                            ,0x05
                            ,(byte)i
                            ,(byte)hourOn
                            ,(byte)minuteOn
                            ,(byte)secondOn
                            ,(byte)hourOff
                            ,(byte)minuteOff
                            ,(byte)secondOff
                    };

        sendCommand((byte) 0xF4, meshAddress, params);
    }

    protected byte[] motionGenerateParamsAlarm(BltcMotionSensor model){

        byte[] params = new byte[7];
        int x1;
        int x2;

        // Both flag bits are set together, and only when the light sensor is enabled and in TIMER
        // mode, so the flags are 3 or 0.
        x1 = (model.getLightSensorEnable() && model.getLightSensorMode() == BltcMotionSensor.LightSensorMode.TIMER) ? 1 : 0;
        x2 = (model.getLightSensorEnable() && model.getLightSensorMode() == BltcMotionSensor.LightSensorMode.TIMER) ? 1 : 0;
        params[0] = (byte)( x1 | (x2 << 1));

        //On time
        params[1] = (byte)(model.hourOn);
        params[2] = (byte)(model.minuteOn);

        // Bytes 3 and 6 land where the explicit motionSetAlarm puts the seconds. TIMER mode gives
        // 0 and 1, and any other mode gives 1 and 2.
        if(model.getLightSensorMode() == BltcMotionSensor.LightSensorMode.TIMER) {
            params[3] = (byte)0x00;
        }else{
            params[3] = (byte)0x01;
        }
        //Off time
        params[4] = (byte)(model.hourOff);
        params[5] = (byte)(model.minuteOff);
        params[6]  = (byte)(params[3] + 0x01);

        return params;
    }

    protected void motionSetAlarm(BltcMotionSensor model){

        byte[] params = new byte[9];
        byte[] responseParams;
        int meshAddr;

        params[0] = 0x20;
        params[1] = 0x05;
        // Places the seven generated bytes after 0x20, 0x05; a failure is logged and nothing is
        // sent.
        try {
            responseParams = motionGenerateParamsAlarm(model);
            meshAddr = model.meshAddress;

            for(int index = 0; index < responseParams.length; index++){
                params[index + 2] = responseParams[index];
            }

            sendCommand((byte) 0xF4, meshAddr, params);

        }catch (Exception ex){
            Log.d(TAG, ex.toString());
        }
    }

    /**
     * send get params1
     * @param deviceAddress
     */
    protected void motionGetParams1(int deviceAddress){
        // The reply comes back with sub-opcode 0x08 and is decoded by parseMotionSensorParams1.
        byte[] params = {0x20, 0x08};
        sendCommand((byte) 0xF4, deviceAddress, params);
    }

    /**
     * send get params2
     * @param deviceAddress
     */
    protected void motionGetParams2(int deviceAddress){
        // The reply comes back with sub-opcode 0x09 and is decoded by parseMotionSensorParams2.
        byte[] params = {0x20, 0x09};
        sendCommand((byte) 0xF4, deviceAddress, params);
    }

    /**
     * send get alarm
     * @param deviceAddress
     */
    protected void motionGetAlarm(int deviceAddress){
        // Uses the same sub-opcode 0x0C that parseMotionResponse matches as RESPONSE_MOTION_ALARM.
        byte[] params = {0x20, 0x0C};
        sendCommand((byte) 0xF4, deviceAddress, params);
    }

    /**
     * send get mcu version
     * @param deviceAddress
     */
    public void motionGetMcuVersion(int deviceAddress){
        // parseMotionResponse only logs the answer; no listener receives it.
        byte[] params = {0x20, 0x10};
        sendCommand((byte) 0xF4, deviceAddress, params);
    }

    /**
     * send get lux
     * @param deviceAddress
     */
    public void motionGetLux(int deviceAddress){
        // The reply, with sub-opcode 0x11, carries a sensor id and a lux value, high byte first.
        byte[] params = {0x20, 0x11};
        sendCommand((byte) 0xF4, deviceAddress, params);
    }

    /**
     * commit motion config
     * @param deviceAddress,    裝置Mesh address
     *  @param lightAdr,         連動燈的address
     * @param groupCtrlEnable,  是否設定成群組模式
     * @param lightCtrlEnable,  連動單顆燈模式
     */
    protected void motionConfigCommit(int deviceAddress, int lightAdr, boolean groupCtrlEnable, boolean lightCtrlEnable){
        // Flag byte: 0x01 for group control and 0x80 for single-light control, and both may be set
        // together. The light address follows, high byte first.
        byte[] params = new byte[5];

        params[0] = (byte)0x20;
        params[1] = (byte)0xFF;
        params[2] = 0x00;

        if(groupCtrlEnable){
            params[2] |= 0x01;
        }

        if(lightCtrlEnable){
            params[2] |= 0x80;
        }

        params[3] = (byte)((lightAdr >>8)&0xFF);
        params[4] = (byte)(lightAdr & 0xFF);

        sendCommand((byte) 0xF4, deviceAddress, params);
    }

    /**
     * motion listener
     *
     */
    public interface MotionListener{
        void receiveParams1(int deviceAddress, byte mode, int id, int value, int eventTime);
        void receiveParams2(int deviceAddress, int sensitivity, int x, int y, int txInterval);
        void receiveAlarmTime(int deviceAddress, boolean enableOn, int hourOn, int minuteOn, int secondOn, boolean enableOff, int hourOff, int minuteOff, int secondOff);
        void receiveLux(int deviceAddress, int sensorId, int lux);
        void receiveConfigCommit(int deviceAddress, boolean absoluteReleaseAll);
    }

    /**
     * 增加motion listener
     * @param l
     */
    public void motionListenerAdd(MotionListener l){
        synchronized (motionListeners){
            // Duplicates are refused.
            if(motionListeners.contains(l)){
                return;
            }
            motionListeners.add(l);
        }
    }

    public void motionListenerRemove(MotionListener l){
        synchronized (motionListeners){
            motionListeners.remove(l);
        }
    }

    /**
     * [0] opCode
     * @param params
     * @param deviceAddress
     */
    private void userAllResponseExpandParser(byte[] params, int deviceAddress){
        // Dispatches on byte 0 read as a signed byte, so 0xF0, 0xF1, 0xF4 and 0xF7 are written as
        // negatives; other codes are dropped.
        byte subCode = params[0];
        switch (subCode){
            case -16:   // 0xF0, pair broadcast
            case -15:   // 0xF1, cancel pair
                parseMeshAddDeviceResponse(params, deviceAddress);
                break;

            case -12:   // 0xF4, motion
                parseMotionResponse(params, deviceAddress);
                break;

            case -9:    // 0xF7, remote key
                parseRemoteKeyConfig(params, deviceAddress);
                break;
        }


    }

    private void parseMotionResponse(byte[] params, int deviceAddress){
        BltcDebug.DbgLog(TAG, "parseMotionResponse,srcAddr="+deviceAddress + ",params=" +  BltcUtil.bytesToHex(params, ':'));

        // Byte 1 is the sub-opcode, also read signed, and unknown sub-opcodes leave the switch
        // without effect.
        int opcode = params[1];
        switch (opcode){

            case 0x08:
                parseMotionSensorParams1(params, deviceAddress);
                break;

            case 0x09:
                parseMotionSensorParams2(params, deviceAddress);
                break;

            case RESPONSE_MOTION_ALARM:
                parseMotionAlarmTime(params, deviceAddress);
                break;

            case -1:    // 0xFF, config commit
                parseMotionConfigCommit(params, deviceAddress);
                break;

            case 0x11:  //GET_LIGHT_SENSOR_LUX
                // The sensor id is one byte and lux two bytes, high byte first, so 0x01, 0x2C
                // gives 300. Listeners are called without a lock or a null check.
                int sensorId = params[2]&0xFF;
                int lux = (0xFF&params[3])*256 + (0xFF&params[4]);
                BltcDebug.DbgLog(TAG,"GET_LIGHT_SENSOR_LUX,sensorId=" + sensorId + ""+lux);

                for(int i=motionListeners.size()-1; i>=0; i--){
                    MotionListener l = motionListeners.get(i);
                    l.receiveLux(deviceAddress, sensorId, lux);
                }

                break;

            case RESPONSE_MOTION_MCU_VERSION:
                // Bytes 2–5 are the MCU version; it is logged and no listener hears about it.
                byte[] verByte = new byte[4];

                for(int index=0; index < verByte.length; index++){
                    verByte[index] = params[index+2];
                }
                try {
                    BltcDebug.DbgLog(TAG, "GET_MCU_VERSION,"+new String(verByte, "US-ASCII"));
                }catch (UnsupportedEncodingException ex){
                    ex.printStackTrace();
                }
                return;
            
        }

    }

    /**
     * parse response of motion params1(mode, target address, ....)
     *
     * @param params
     * @param deviceAddress
     */
    private void parseMotionSensorParams1(byte[] params, int deviceAddress){

        byte mMode;
        int targetId;
        int value;

        // The mode is byte 2 kept signed. Target, value and event time are two bytes each, high
        // byte first, from bytes 3–8, so target bytes 0x80, 0x01 give 0x8001.
        mMode = params[2];
        targetId = (0xFF00&(params[3]<<8)) + (0xFF&params[4]);
        value = ((0xFF&params[5])*256 + (0xFF&params[6]));
        int eventTime = (params[7] & 0xFF)*256 + (params[8] & 0xFF);
        BltcDebug.DbgLog(TAG, "parseMotionSensorParams1,srcAddr="+deviceAddress + ",mMode=0x" + Integer.toHexString(mMode&0xFF)+",targetId="+targetId + ",eventTime="+eventTime);
        for(int i=motionListeners.size()-1; i>=0; i--){
            MotionListener l = motionListeners.get(i);
            l.receiveParams1(deviceAddress, mMode, targetId, value, eventTime);
        }

    }


    /**
     * parse response of set motion params2(pir sensitive, x,y)
     * @param params
     */
    private void parseMotionSensorParams2(byte[] params, int deviceAddress){
        // Threshold in byte 2 and three high-byte-first words from bytes 3–8, passed as
        // sensitivity, x, y and battery report interval.
        int pirThreshold = params[2] & 0xFF;
        int x =  ((0xFF&params[3])*256 + (0xFF&params[4]));
        int y =  ((0xFF&params[5])*256 + (0xFF&params[6]));
        int batReportTime = (params[7]&0xFF)*256 + (params[8]&0xFF);

        BltcDebug.DbgLog(TAG, "parseMotionSensorParams2,srcAddr="+deviceAddress
                + ",pirThreshold=" + pirThreshold
                + ""+ x
                + ""+ y
                + ",batReportTime=" + batReportTime);
        for(int i=motionListeners.size()-1; i>=0; i--){
            MotionListener l = motionListeners.get(i);
            l.receiveParams2(deviceAddress, pirThreshold, x, y, batReportTime);
        }

    }

    /**
     * parse motion alarm time
     * @param params
     * @param deviceAddress
     */
    private void parseMotionAlarmTime(byte[] params, int deviceAddress) {

        // Bits 0 and 1 of byte 2 are the on and off enables, the same bits that motionSetAlarm
        // writes; the times follow as unsigned bytes.
        boolean enableOn =  (params[2]&0x01) > 0;
        boolean enableOff = (params[2]&0x02) > 0;
        int hourOn = params[3]&0xFF;
        int minuteOn = params[4]&0xFF;
        int secondOn = params[5]&0xFF;
        int hourOff = params[6]&0xFF;
        int minuteOff = params[7]&0xFF;
        int secondOff = params[8]&0xFF;

        BltcDebug.DbgLog(TAG, "parseMotionAlarmTime,srcAddr="+deviceAddress
                + ",enableOn=" + enableOn
                + ",hourOn=" + hourOn
                + ",minuteOn=" + minuteOn
                + ",secondOn=" + secondOn
                + ",enableOff=" + enableOff
                + ",hourOff=" + hourOff
                + ",minuteOff=" + minuteOff
                + ",secondOff=" + secondOff);
        for(int i=motionListeners.size()-1; i>=0; i--){
            MotionListener l = motionListeners.get(i);
            l.receiveAlarmTime(deviceAddress, enableOn, hourOn, minuteOn, secondOn, enableOff, hourOff, minuteOff, secondOff);
        }

    }

    private void parseMotionConfigCommit(byte[] params, int deviceAddress) {
        // absoluteReleaseAll is true only when byte 2 is 0.
        boolean absoluteReleaseAll = (params[2] == 0);
        BltcDebug.DbgLog(TAG, "parseMotionConfigCommit, srcAddr="+deviceAddress+""+params[2]+""+absoluteReleaseAll);
        for(int i=motionListeners.size()-1; i>=0; i--){
            MotionListener l = motionListeners.get(i);
            l.receiveConfigCommit(deviceAddress, absoluteReleaseAll);
        }

    }

    /**
     * 清除裝置端remote key cache
     * @param meshAddr, 裝置mesh地址
     */
    protected void remoteKeyClearCacheData(int meshAddr){
        // Remote-key commands share opcode 0xF4, with 0x21 first and a sub-opcode second.
        byte[] params = {0x21, 0x00};
        sendCommand((byte) 0xF4, meshAddr, params);
    }


    /**
     * 設定遙控器功能組
     * @param meshAddr,裝置Mesh Adr
     * @param functionArr,功能組
     */
    protected void remoteKeySetFunction(int meshAddr,int[] functionArr){

        // Ten bytes: 0x21, 0x01, then eight function codes; Java zero-fills any unused tail.
        byte[] params = new byte[10];
        byte[] functionParams;
        int index;

        params[0] = 0x21;
        params[1] = 0x01;
        functionParams = remoteKeyGenerateFunctionsParams(functionArr);
        for(index=0; index < functionParams.length; index++){
            params[index+2] = functionParams[index];
        }

        sendCommand((byte) 0xF4, meshAddr, params);
    }

    protected byte[] remoteKeyGenerateFunctionsParams(int[] functionArr){
        byte[] params = new byte[8];
        int index;

        java.util.Arrays.fill(params, (byte)0);
        // Copies at most eight entries, one byte each. Missing entries stay 0 and extra entries
        // are ignored, the same pattern as the group and scene generators.
        for(index=0; index < functionArr.length && index< params.length; index++){
            params[index] = (byte) (functionArr[index] &0xFF);
        }

        return params;
    }

    /**
     * 設定遙控器 Group Id
     * @param meshAddr,裝置的Mesh Address
     * @param groupArr, 群組Address
     */
    protected void remoteKeySetGroup(int meshAddr, int[] groupArr){

        // Sub-opcode 0x02 followed by eight group bytes.
        byte[] params = new byte[10];
        byte[] groupParams;
        int index;

        java.util.Arrays.fill(params, (byte)0);
        params[0] = 0x21;
        params[1] = 0x02;
        groupParams = remoteKeyGenerateGroupsParams(groupArr);
        for(index=0; index<groupParams.length; index++){
            params[index+2] = groupParams[index];
        }

        sendCommand((byte) 0xF4, meshAddr, params);
    }

    protected byte[] remoteKeyGenerateGroupsParams(int[] groupArr){
        byte[] params = new byte[8];
        int index;

        java.util.Arrays.fill(params, (byte)0);
        // Only the low byte of each group address is kept, so 0x8003 goes out as 0x03;
        // parseRemoteKeyGroupId adds 0x8000 back.
        for(index=0; index < groupArr.length && index< params.length; index++){
            params[index] = (byte) (groupArr[index]&0xFF);
        }

        return params;
    }

    /**
     * set remote key, scene id array
     * @param meshAddr, 裝置mesh address
     * @param arrSceneId,遙控器設定scene Id array,
     */
    protected void remoteKeySetScene(int meshAddr, int[] arrSceneId){

        // Sub-opcode 0x03 followed by eight scene ids.
        byte[] params = new byte[10];
        byte[] sceneParams;
        int index;

        java.util.Arrays.fill(params, (byte)0);
        params[0] = 0x21;
        params[1] = 0x03;
        sceneParams = remoteKeyGenerateScenesParams(arrSceneId);
        for(index=0; index<sceneParams.length; index++){
            params[index+2] = sceneParams[index];
        }

        sendCommand((byte) 0xF4, meshAddr, params);
    }

    protected byte[] remoteKeyGenerateScenesParams(int[] arrSceneId){
        byte[] params = new byte[8];
        int index;

        java.util.Arrays.fill(params, (byte)0);
        // Scene ids are cut to one byte, and at most eight are taken.
        for(index=0; index < arrSceneId.length && index< params.length; index++){
            params[index] = (byte) (arrSceneId[index]&0xFF);
        }

        return params;
    }

    /**
     * 從裝置端取得功能設定陣列
     * @param meshAddr,裝置的Mesh Address
     */
    protected void remoteKeyGetFunction(int meshAddr){

        // The reply, with sub-opcode 0x04, is decoded by parseRemoteKeyFunction.
        byte[] params = {0x21, 0x04};

        sendCommand((byte) 0xF4, meshAddr, params);
    }



    /**
     * 從裝置端取得群組id陣列
     * @param meshAddr,裝置的Mesh Address
     */
    protected void remoteKeyGetGroup(int meshAddr){

        // The reply, with sub-opcode 0x05, is decoded by parseRemoteKeyGroupId.
        byte[] params = {0x21, 0x05};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    /**
     * 從裝置端取得sceneId array
     * @param meshAddr,裝置的Mesh Address
     */
    protected void remoteKeyGetScene(int meshAddr){
        // The reply, with sub-opcode 0x06, is decoded by parseRemoteKeySceneId.
        byte[] params = {0x21, 0x06};
        sendCommand((byte) 0xF4, meshAddr, params);
    }

    /**
     * 通知裝置讀取之前所有設定
     * @param remoteKeyAddr,  裝置Mesh address
     * @param buttonType,按鍵類型
     * @param groupCtrlEnable,  是否設定成群組模式
     */
    protected void remoteKeyConfigCommit(int remoteKeyAddr, int buttonType, boolean groupCtrlEnable){
        // Flag 0x01 selects group control, and buttonType follows high byte first.
        byte[] params = new byte[5];

        params[0] = 0x21;
        params[1] = (byte)0xFF;
        params[2] = 0x00;

        if(groupCtrlEnable){
            params[2] |= 0x01;
        }

        params[3] = (byte)((buttonType >>8)&0xFF);
        params[4] = (byte)(buttonType & 0xFF);

        sendCommand((byte) 0xF4, remoteKeyAddr, params);
    }

    public interface RemoteKeyListener {
        void onReceiveFunction(int remoteKeyAddr, int[] arrFunction);
        void onReceivGroupId(int remoteKeyAddr, int[] arrGroup);    //某顆按鍵的對應群組
        void onReceiveSceneId(int remoteKeyAddr, int[] arrSenceId);
        void onReceiveConfigCommit(int remoteKeyAddr, boolean commitResult);
    }

    public void addRemoteKeyListener(RemoteKeyListener ls){
        // Duplicates are refused.
        synchronized (remoteKeyListeners){
            if(remoteKeyListeners.contains(ls)){
                return;
            }
            remoteKeyListeners.add(ls);
        }
    }

    public void removeRemoteKeyListener(RemoteKeyListener ls){
        synchronized (remoteKeyListeners){
            remoteKeyListeners.remove(ls);
        }
    }

    private void parseRemoteKeyConfig(byte[] params, int deviceAddress){
        BltcDebug.DbgLog(TAG, "parseRemoteKeyConfig,srcAddr="+deviceAddress + ",params=" +  BltcUtil.bytesToHex(params, ':'));

        // Sub-opcode in byte 1, with 0xFF read as -1; other sub-opcodes are ignored.
        int opcode = params[1];
        switch (opcode){
            case 0x04:
                parseRemoteKeyFunction(params, deviceAddress);
                break;
            case 0x05:
                parseRemoteKeyGroupId(params, deviceAddress);
                break;
            case 0x06:
                parseRemoteKeySceneId(params, deviceAddress);
                break;
            case -1:    // 0xFF, config commit
                parseRemoteConfigCommit(params, deviceAddress);
                break;
        }
    }

    private void parseRemoteKeyFunction(byte[] params, int deviceAddress){

        int dataIndex;
        int arrayIndex;
        // Bytes from index 2 fill up to eight slots as unsigned values. Extra bytes are ignored
        // and slots with no byte stay 0.
        int[] arrFunction = new int[8];
        java.util.Arrays.fill(arrFunction, 0);
        if(params.length >=2){
            for(dataIndex=0+2; dataIndex<params.length; dataIndex++){
                arrayIndex = dataIndex-2;
                if(arrayIndex < arrFunction.length){
                    arrFunction[arrayIndex] = params[dataIndex]&0xFF;
                }
            }
        }

        // The lock is taken for each listener and the index checked again, so removals by other
        // threads between calls cannot make get throw.
        for(int i=remoteKeyListeners.size()-1; i>=0; i--){
            synchronized (remoteKeyListeners) {
                if (i < remoteKeyListeners.size()) {
                    RemoteKeyListener l = remoteKeyListeners.get(i);
                    if (l != null) {
                        l.onReceiveFunction(deviceAddress, arrFunction);
                    }
                }
            }
        }
    }

    private void parseRemoteKeyGroupId(byte[] params, int deviceAddress){

        int dataIndex;
        int arrayIndex;
        int[] arrGroupId = new int[8];
        java.util.Arrays.fill(arrGroupId, 0);
        if(params.length >=2){
            for(dataIndex=0+2; dataIndex<params.length; dataIndex++){
                arrayIndex = dataIndex-2;
                if(arrayIndex < arrGroupId.length){
                    // Adds 0x8000 to each received byte, so 0x03 becomes 0x8003 and a received 0
                    // becomes 0x8000, while slots with no byte in the reply stay 0.
                    arrGroupId[arrayIndex] = (params[dataIndex]&0xFF) + 0x8000;
                }
            }
        }

        for(int i=remoteKeyListeners.size()-1; i>=0; i--){
            synchronized (remoteKeyListeners) {
                if (i < remoteKeyListeners.size()) {
                    RemoteKeyListener l = remoteKeyListeners.get(i);
                    if (l != null) {
                        l.onReceivGroupId(deviceAddress, arrGroupId);
                    }
                }
            }
        }
    }

    private void parseRemoteKeySceneId(byte[] params, int deviceAddress){
        int dataIndex;
        int arrayIndex;
        // Same scheme as parseRemoteKeyFunction, applied to scene ids.
        int[] arrSceneId = new int[8];
        java.util.Arrays.fill(arrSceneId, 0);
        if(params.length >=2){
            for(dataIndex=0+2; dataIndex<params.length; dataIndex++){
                arrayIndex = dataIndex-2;
                if(arrayIndex < arrSceneId.length){
                    arrSceneId[arrayIndex] = (params[dataIndex]&0xFF);
                }
            }
        }

        for(int i=remoteKeyListeners.size()-1; i>=0; i--){
            synchronized (remoteKeyListeners) {
                if (i < remoteKeyListeners.size()) {
                    RemoteKeyListener l = remoteKeyListeners.get(i);
                    if (l != null) {
                        l.onReceiveSceneId(deviceAddress, arrSceneId);
                    }
                }
            }
        }
    }

    private void parseRemoteConfigCommit(byte[] params, int deviceAddress){
        // Passed to listeners as commitResult; it is true only when byte 2 is 0.
        boolean absoluteReleaseAll = (params[2] == 0);
        BltcDebug.DbgLog(TAG, "parseRemoteConfigCommit, srcAddr="+deviceAddress+""+params[2]+""+absoluteReleaseAll);

        for(int i=remoteKeyListeners.size()-1; i>=0; i--){
            synchronized (remoteKeyListeners) {
                if (i < remoteKeyListeners.size()) {
                    RemoteKeyListener l = remoteKeyListeners.get(i);
                    if (l != null) {
                        l.onReceiveConfigCommit(deviceAddress, absoluteReleaseAll);
                    }
                }
            }
        }
    }

    /**
     * 暫時切換至另一個mesh
     * @param deviceAddr
     * @param index
     * @param srcAddress
     */
    public void switchToDefaultMeshTemporarily(int deviceAddr, int index, int srcAddress){
        // Opcode 0xF4 with first byte 1, then the index and the source address, high byte first.
        byte[] params = new byte[]{     1, (byte)(index&0xFF), (byte)((srcAddress>>8)&0xFF), (byte)(srcAddress&0xFF)};
        sendCommand((byte) 0xF4, deviceAddr, params);
    }

    /**
     * 切換到設定好的mesh
     * @param deviceAddr
     * @param index
     */
    public void switchToNormalMesh(int deviceAddr, int index){
        // Opcode 0xF4 with first byte 2, then the index.
        byte[] params = new byte[]{     2, (byte)(index&0xFF)};
        sendCommand((byte) 0xF4, deviceAddr, params);
    }

    public interface MeshPairBroadcastListener{
        void broadcastResponse(int src, String mac, BltcLight.LightType type, int reserve, BltcLight.SType lightSType);
    }

    /**
     * Listeners called by parseBroadcast when a pair broadcast reply arrives.
     */
    private ArrayList<MeshPairBroadcastListener> mBroadcastListeners = new ArrayList<MeshPairBroadcastListener>();

    /**
     * Inner, non-static class, so an instance is created from a BltcMeshCommand, as in
     * getInstance().new BroadcastSetting(); startMeshPairBroadcast reads each of its fields.
     */
    public class BroadcastSetting{
        public boolean isNewDevices;
        public boolean isOldDevices;
        public boolean enableShow;
        public int interval;
        public int times;
        public int keepTime;
        public int page;
        public int range;
        public int targetAddress;
    }

    /**
     * 設定網狀網路主pair燈後，開始廣播送MAC出來
     * @param setting,廣播設定
     */
    public void startMeshPairBroadcast(BroadcastSetting setting){
        byte[] params;
        // Byte 0 is 3. Byte 1 holds flags: 0x01 for new devices, 0x02 for old devices and 0x80 for
        // show. Then come interval and times as one byte each, keepTime high byte first, page and
        // range.
        params = new byte[8];

        params[0] = 3;
        params[1] = 0;
        if(setting.isNewDevices)
            params[1] |=0x01;
        if(setting.isOldDevices)
            params[1] |=0x02;
        if(setting.enableShow)
            params[1] |=0x80;
        params[2] = (byte)setting.interval;
        params[3] = (byte)setting.times;
        params[4] = (byte)((setting.keepTime>>8)&0xFF);
        params[5] = (byte)(setting.keepTime&0xFF);
        params[6] = (byte)setting.page;
        params[7] = (byte)setting.range;

        sendCommand((byte) 0xF4, setting.targetAddress, params);
    }

    /**
     *
     * @param deviceAddr, 裝置mesh adr
     * @param onOff,是否開燈,0:off,1:on
     * @param times, 閃燈個數
     * @param timeout
     * @param interval
     * @param macAddr, 匹配MAC
     */
    public void showFlashLight(int deviceAddr,int onOff,int times,int timeout,int interval,String macAddr){

        // Byte 0 is 6. Byte 1 holds the flash count, with 0x80 added when onOff is 1, so counts of
        // 128 or more overlap that flag. Timeout and interval follow as single bytes, then the MAC
        // in the order written, not reversed as in setDeviceId. A MAC of more than six bytes
        // throws.
        byte[] params = new byte[10];
        params[0] = 6;
        params[1] = (byte)(times&0xFF);
        if(onOff == 1)
            params[1] |=0x80;
        params[2] = (byte)timeout;
        params[3] = (byte)interval;
        byte[] mac = hexStringToByteArray(macAddr, ":");
        for(int index = 0; index < mac.length; index++) {
            params[index + 4] = mac[index];
        }
        sendCommand((byte) 0xF4, deviceAddr, params);
    }

    public void showFlashLightDefault(int meshAddress, String macAddr){

        // Sends with the light off, three flashes, timeout 8 and interval 8.
        showFlashLight(meshAddress, 0, 3, 8, 8, macAddr);

    }

    /**
     * 開始同步mesh網路資訊
     * @param deviceAddr
     * @param mesh
     * @param password
     * @param uniId
     * @param persistent
     */
    public boolean setMeshInfo(int deviceAddr,String mesh ,String password,int uniId,boolean persistent){
        byte[] params = new byte[10];
        // Requires a ten-character mesh name and a four-character password, and sends only the
        // last four characters of the name, so "ABCDEFGHIJ" sends "GHIJ". Bytes 0–3 hold the name,
        // 4–7 the password, 8 uniId and 9 the persistent flag, on opcode 0xF5. Returns false and
        // sends nothing if a length check or ASCII conversion fails.
        if((mesh.length() != 10) || (password.length()!= 4))
        {
            BltcDebug.DbgLog(TAG, "setMeshInfo fail, meshName=" + mesh);
            return  false;
        }
        try {
            byte[] meshBytes = new byte[4];
            String meshNameStr;
            meshNameStr = mesh.substring(mesh.length()-4, mesh.length());
            if(stringToAsciiByteArray(meshNameStr, meshBytes.length, meshBytes)) {

                for (int index = 0; index < meshBytes.length; index++) {
                    params[index + 0] = meshBytes[index];
                }
            }else{
                BltcDebug.DbgLog(TAG, "meshName buf " + meshNameStr + " convert to ASCII fail");
                return  false;
            }

            // meshBytes is reused for the password after its earlier contents have been copied
            // into params.
            if(stringToAsciiByteArray(password, meshBytes.length, meshBytes)) {

                for (int index = 0; index < meshBytes.length; index++) {
                    params[index + 4] = meshBytes[index];
                }
            }else{
                BltcDebug.DbgLog(TAG, "password " + meshNameStr + " convert to ASCII fail");
                return  false;
            }

        }catch (Exception ex){
            Log.d(TAG, ex.toString());
            return false;
        }
        params[8] = (byte)uniId;
        params[9] = (byte) (persistent ?1:0);

        sendCommand((byte) 0xF5, deviceAddr, params);

        return true;
    }


    /**
     * Shared decoder for pair broadcast (0xF0) and cancel-pair (0xF1) replies. Bytes 1–6 are the
     * MAC, lowest byte first, reversed for display, and bytes 7–9 give type, owner address and
     * sub-type as in userAllResponseMac. Any other byte-0 value is decoded and then dropped.
     */
    private void parseMeshAddDeviceResponse(byte[] params, int meshAddress){

        int offset;
        int index;
        BltcLight.LightType type;
        BltcLight.SType sType;
        String mac;
        int reserveTmp;
        byte[] macByte = new byte[6];
        int ownerAddr;

        for(index = 0, offset =1; offset < 7; offset++){
            macByte[index++] = params[offset];
        }

        byte[] macRevert = BltcUtil.byteArrayReverse(macByte);
        type = BltcLights.getInstance().getLightType(params[7]&0x7F);
        mac = BltcUtil.bytesToHex(macRevert, ':');
        ownerAddr = params[8]&0xFF;
        reserveTmp = params[9]&0xFF;
        sType = BltcLights.getInstance().getStype(reserveTmp);
        if(params[0] == (byte)0xF0){
           parseBroadcast(meshAddress, mac, type, ownerAddr, sType);
        }else if(params[0]==(byte)0xF1) {
           paraseCancelPair(meshAddress, mac, type, ownerAddr, sType);
        }
    }

    /**
     * 收到裝置廣播回應
     * @param meshAddr 裝置mesh地址
     * @param mac 裝置MAC
     * @param type   裝置類型
     * @param uniId
     * @param sType
     */

    private void parseBroadcast(int meshAddr, String mac, BltcLight.LightType type,int uniId, BltcLight.SType sType) {

        // The log line sits in a try, so a failure while building it, such as a null type, does
        // not stop the listeners below from being called.
        try {
            BltcDebug.DbgLog(TAG, "parseBroadcast, srcAddr=" + meshAddr + ",mac=" + mac + ",type=" + type.name() + ":" + type.getTypeCode()
                    + ",sType=" + sType.name() + ":" + sType.getCode());

        }catch (Exception ex) {
            BltcDebug.DbgLog(TAG, ex.toString());
        }
        synchronized (mBroadcastListeners){
            for(int index = mBroadcastListeners.size()-1; index>=0; index--){
                MeshPairBroadcastListener listener = mBroadcastListeners.get(index);
                if(listener != null) {
                    listener.broadcastResponse(meshAddr, mac, type, uniId, sType);
                }
            }
        }

    }

    private void paraseCancelPair(int meshAddr, String mac, BltcLight.LightType type,int uniId, BltcLight.SType sType) {
        // Cancel-pair replies are only logged.
        BltcDebug.DbgLog(TAG, "paraseCancelPair");
    }

    public void addMeshPariBroadcastListener(MeshPairBroadcastListener listener){
        // Duplicates are refused.
        synchronized (mBroadcastListeners){
            if(!mBroadcastListeners.contains(listener)){
                mBroadcastListeners.add(listener);
            }
        }
    }

    public void removeMeshPairBroadcastListener(MeshPairBroadcastListener listener){
        synchronized (mBroadcastListeners){
            mBroadcastListeners.remove(listener);
        }
    }

    /**
     * Groups a command's address, opcode and payload with two tick counters and a retry count, all
     * of which start at zero.
     */
    private class SendCmdPacket {
        int meshAddress;
        byte opcode;
        byte[] params;
        long putInBufferTick = 0L;
        long firstSendTick = 0L;
        int retryCnt = 0;

        @Override
        public String toString() {
            // Prints the address in decimal and the opcode in hex; %X on a Byte prints negative
            // values in their unsigned 8-bit form, so 0xEA shows as EA.
            return String.format("MeshAdr=%d,opcode=0x%X,params=0x", meshAddress, opcode)
                    + BltcUtil.bytesToHex(params, ',');
        }
    }
}
