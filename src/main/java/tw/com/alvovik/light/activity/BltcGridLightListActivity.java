/*
 * Shows every stored mesh device as a grid tile, with tile 0 acting as a switch for all devices at
 * once, and keeps the phone logged into the mesh so that taps send on/off commands and long
 * presses open a settings screen chosen by device type. Reconnects start from onCreate, onResume,
 * Bluetooth turning on, a logout event, the busy timeout, a failed MAC connect and a returning
 * add-device screen, and every one of them ends in the static autoConnect. Unless the service is
 * already in auto-connect mode, autoConnect loads the mesh from the database before starting the
 * service's auto-connect. A second path, setDirectConnect, targets one MAC address; it is tracked
 * by isConnectingToMacAddress and has its own timeout, and the login event closes whichever path
 * is pending. Online-status callbacks, the timeouts and onResume redraw the tiles through
 * refreshLightList, and two static flags shared by all instances gate reconnects and the one-time
 * device-data check after login.
 */
package tw.com.alvovik.light.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.CheckDeviceDataHelper;
import tw.com.alvovik.light.MeshCommand.GetG8Runnable;
import tw.com.alvovik.light.MeshCommand.GetRelayConfigRunnable;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.MeshCommand.TriacSetModeRunnable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcLightsIconListAdapter;
import tw.com.alvovik.light.model.BltcRelayBox;
import tw.com.alvovik.light.model.BltcRelayBoxes;
import tw.com.alvovik.light.model.Lights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * 在手機的連接藍芽燈清單一頁所呼叫的上一層
 */

public class BltcGridLightListActivity extends BaseActivity implements View.OnClickListener, BltcIconListAdapter.OnItemLongClickListener, BltcIconListAdapter.OnItemClickListener {
    /**
     * 日誌標籤
     */
    private final static String TAG = BltcGridLightListActivity.class.getSimpleName();

    /**
     * 此類別的名稱
     */
    public final static String className = BltcGridLightListActivity.class.getSimpleName();

    /**
     * 有一個判斷用的請求
     */
    public static final int START_ADD_NEW_LIGHT = 101;

    /**
     * 顯示標題的畫面
     */
    private TextView mainTitle;

    /**
     * 加入新設備的影像(+號)
     */
    private ImageView imageAddNewLight;

    /**
     * 按下顯示定時選單
     */
    private ImageView imageTimer;

    /**
     * 按下顯示群組選單
     */
    private ImageView imageGroup;

    /**
     * 按下顯示系統設定選單
     */
    private ImageView imageMenu;

    private GridView gridLights;

    /**
     * Position 0 of this adapter is the all-devices tile, and each later position maps to a light
     * through getLight.
     */
    private BltcLightsIconListAdapter mAdapter;

    /**
     * True when at least one lighting-type device reports ON. refreshLightList recomputes it, and
     * tapping tile 0 flips it and broadcasts the new value.
     */
    private boolean allOn = true;

    private TelinkLightApplication mApplication;

    /**
     * 扮演存在連接的狀態
     */
    private BltcBusyDialog dialogBusy;

    /**
     * 用來管理等待時間處理函數
     */
    private Handler mHandlerDelay = new Handler();

    /**
     * 用來管理刷新時間處理函數
     */
    private Handler mHandlerRefresh = new Handler();

    /**
     * Gates autoRefreshListRunnable. Clearing it lets the next run finish without posting itself
     * again.
     */
    private boolean isAutoRefresh = false;

    /**
     * Set to true three seconds after each onResume and reset in onPause.
     */
    private boolean isAddTheSameMeshLight = false;

    /**
     * Mesh address of the device the phone is logged in through. It is 0 when that device is
     * unknown or after logout.
     */
    private int connectMeshAddress;

    /**
     * 用接收設備狀態改變時的事件
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        /**
         * 判斷設備狀態改變時且正常操作後，這方法會執行
         * @param context image
         * @param intent The initiating action
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 如果收到(ACTION_STATE_CHANGED)訊號
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing state extra reads as 0, which matches neither case, so such a
                // broadcast is ignored.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {

                    // 如果目前狀態為(STATE_OFF)代表再關閉藍芽
                    case BluetoothAdapter.STATE_OFF:
                        // 藍芽關閉
                        Log.d(TAG, "蓝牙关闭");
                        break;

                    // 如果目前狀態為(STATE_ON)代表再啟動藍芽
                    case BluetoothAdapter.STATE_ON:
                        // 藍芽開啟
                        Log.d(TAG, "蓝牙开启");

                        // The service is put into idle mode before reconnecting, as at the other
                        // reconnect points in this class.
                        TelinkLightService.Instance().idleMode(true);
                        autoConnect();

                        break;
                }
            }
        }
    };

    private boolean isRefreshAllOn = true;

    /**
     * Posted BUSY_TIME_OUT ms after startAutoConnectWithBusy shows the dialog, and removed when
     * the login status arrives. It closes a dialog that is still open and redraws the tiles.
     */
    private Runnable runnableBusyTimeOut = new Runnable() {
        @Override
        public void run() {
            if (dialogBusy != null && dialogBusy.isShowing()) {
                dialogBusy.dismiss();
                BltcDebug.DbgLog(TAG, "runnableBusyTimeOut, dialogBusy dismiss");
                refreshLightList();
            }
            // This check runs even when the dialog was already closed, so a connection that is
            // still missing after 8 s is retried once more from idle mode.
            if (!TelinkLightService.Instance().isLogin()) {
                BltcDebug.DbgLog(TAG, "runnableBusyTimeOut, restart auto connect");
                TelinkLightService.Instance().idleMode(true);
                BltcGridLightListActivity.this.startAutoConnect();
            }
        }
    };


    // 啟動自動刷新燈
    private Runnable autoRefreshListRunnable = new Runnable() {
        @Override
        public void run() {
            // Each run posts itself again 1000 ms later, so the list redraws once a second until
            // isAutoRefresh is cleared or onPause empties the handler.
            if (isAutoRefresh) {
                BltcDebug.DbgLog(TAG, "autoRefreshListRunnable");
                refreshLightList();
                mHandlerRefresh.postDelayed(autoRefreshListRunnable, 1 * 1000);
            }
        }
    };

    /**
     * 事件的監聽器(進度改變的監聽器)，會紀錄下當前狀況也判斷是否做更改
     */
    private EventListener<String> mEventListener = new EventListener<String>() {

        /**
         * Event的功能函數
         * @param event  StatusChangeEvent
         */
        @Override
        public void performed(Event<String> event) {
            // While auto connect is disabled, every mesh event is dropped, including logout, so
            // tiles are not marked offline in that state either.
            if (!enableAutoConnect) {
                return;
            }

            switch (event.getType()) {
                // 當它判斷狀態改變的轉換狀態
                case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                    // Status changes arrive as a DeviceEvent whose args carry the DeviceInfo that
                    // onDeviceStatusChanged switches on.
                    onDeviceStatusChanged((DeviceEvent) event);
                    break;

                // 當它抓到目前的狀態
                case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                    // This type is registered in addEventListener but takes no action here.
                    break;

                // 連接服務開啟的狀態
                case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                    Log.d(TAG, "SERVIC_CONNECTED");
                    // A freshly connected service gets an immediate auto-connect attempt.
                    autoConnect();
                    break;
                case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
                    break;
                case "com.telink.bluetooth.light.EVENT_OFFLINE":
                    Log.d(TAG, "MeshEvent OFFLINE, sender=" + event.getSender());
                    break;
                case "com.telink.bluetooth.light.EVENT_ERROR":
                    Log.d(TAG, "MeshEvent ERROR, error code ?");
                    break;
            }
        }

    };

    /**
     * Replaces a light's group table with the group addresses the device reported. Reports for
     * addresses not in BltcLights are ignored.
     */
    private BltcMeshCommand.ReceiveGroupAddressListener receiveGroupAddressListener = new BltcMeshCommand.ReceiveGroupAddressListener() {
        @Override
        public void receiveGroupAddr(int deviceAddr, List<Integer> groupAddr) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(deviceAddr);
            if (light != null) {
                if (light.groupTable == null)
                    light.groupTable = new ArrayList<>();
                // Clearing before addAll makes the table mirror the latest report instead of
                // piling up duplicates.
                light.groupTable.clear();
                light.groupTable.addAll(groupAddr);
                BltcDebug.DbgLog(TAG, "Update groupTable, device=" + light.name + "(" + light.meshAddress + "),groupTable=" + Arrays.toString(groupAddr.toArray()));
            }
        }
    };

    /**
     * Wait in milliseconds (8 s) before runnableBusyTimeOut closes the connecting dialog.
     */
    protected static final int BUSY_TIME_OUT = 8000;


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_COARSE_LOCATION: {
                // The length check covers an interrupted request, which returns empty arrays. A
                // denial only skips the log.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "REQUEST_COARSE_LOCATION success");
                }
                return;
            }
        }
    }

    /**
     * 當呼叫 Activity 時所主動呼叫使用它，顯現在視窗的介面上
     * Saved Instance State 用來保存當做修改分歧時的點
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the grid, registers the Bluetooth receiver and mesh listeners, and starts
        // connecting if the phone is not logged in.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_grid_light_list);

        BltcDebug.DbgLog(TAG, toString() + ",onCreate");

        mainTitle = (TextView) findViewById(R.id.text_label);

        imageAddNewLight = (ImageView) findViewById(R.id.image_add_new_light);
        imageAddNewLight.setOnClickListener(this);

        imageTimer = (ImageView) findViewById(R.id.image_timer);
        imageTimer.setOnClickListener(this);

        imageGroup = (ImageView) findViewById(R.id.image_group);
        imageGroup.setOnClickListener(this);

        imageMenu = (ImageView) findViewById(R.id.image_menu);
        imageMenu.setOnClickListener(this);

        // Both click listeners are set on the adapter before it is attached to the grid, so every
        // tile delivers clicks to this activity.
        mAdapter = new BltcLightsIconListAdapter(this);
        mAdapter.setOnItemClickListeners(this);
        mAdapter.setOnItemLongClickListener(this);

        gridLights = (GridView) findViewById(R.id.grid_lights);
        gridLights.setAdapter(mAdapter);

        // 過濾複數欄位傳進來的訊號
        IntentFilter filter = new IntentFilter();
        // 動作監視狀態改變
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // 設定接收優先權
        filter.setPriority(999);
        // 註冊廣播接收器
        registerReceiver(mReceiver, filter);

        // Registered before the service check below, so it is active even when onCreate returns
        // early. onDestroy removes it.
        BltcMeshCommand.getInstance().addReceiveGroupAddressListener(receiveGroupAddressListener);

        // Used only to log the first stored device.
        BltcLight Dev = BltcLights.getInstance().get(0);
        if (Dev != null) {
            BltcDebug.DbgLog(TAG, "onCreate, mDevice=" + Dev.name + ",status=" + Dev.status.name());
        }

        // Created before the early return so that later dialog calls in this class have an
        // instance.
        dialogBusy = new BltcBusyDialog(this);

        // Without a service instance, onCreate stops here: mApplication stays null and neither the
        // event listener nor the online-status listener is registered.
        if (TelinkLightService.Instance() == null) {
            return;
        }

        mApplication = TelinkLightApplication.getApp();

        addEventListener();

        // The busy dialog and timeout are shown only for a first connect. An existing login is
        // kept.
        if (!TelinkLightService.Instance().isLogin()) {
            startAutoConnectWithBusy();
        }

        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);

        // Arms the one-shot device-data check that the next login event runs.
        enableCheckDeviceData = true;

    }

    @Override
    public void onResume() {
        super.onResume();

        BltcDebug.DbgLog(TAG, "onResume");

        // From API 23, location is a runtime permission and is needed for BLE scanning. The result
        // comes back in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, PERMISSION_REQUEST_COARSE_LOCATION);
            }
        }

        // Branches on whether a direct MAC connect was pending when the screen was paused.
        BltcDebug.DbgLog(TAG, "onResume, isConnectingToMacAddress=" + isConnectingToMacAddress);
        // A pending direct MAC connect re-shows the busy dialog and re-arms its timeout. Otherwise a logged-in
        // service just refreshes notifications and a logged-out one reconnects with the busy
        // dialog; a missing service does nothing.
        if (!isConnectingToMacAddress) {
            if (TelinkLightService.Instance() == null || TelinkLightService.Instance().isLogin()) {
                BltcDebug.DbgLog(TAG, "onResume, updateNotification");
                // Both the service and its adapter are checked, because the outer test also lets a
                // null service reach this branch.
                if (TelinkLightService.Instance() != null && TelinkLightService.Instance().getAdapter() != null)
                    TelinkLightService.Instance().getAdapter().updateNotification();
            } else {
                BltcDebug.DbgLog(TAG, "onResume, startAutoConnect");
                startAutoConnectWithBusy();
            }
        } else {
            showBluetoothConnectingBusy();
            // Removing before posting leaves exactly one pending MAC timeout and restarts its full
            // 10 s from this resume.
            mHandlerDelay.removeCallbacks(runnableConnectToMacFail);
            mHandlerDelay.postDelayed(runnableConnectToMacFail, CONNECT_TO_MAC_TIMEOUT);
        }


        // Redraws on every resume, whichever connection branch ran.
        refreshLightList();

        // Cancelled when the screen pauses within 3 s, since onPause empties mHandlerDelay.
        mHandlerDelay.postDelayed(new Runnable() {
            @Override
            public void run() {
                isAddTheSameMeshLight = true;
            }
        }, 3000);
    }

    /**
     * Marks the tile of the device the phone is connected through. An offline device clears the
     * mark with address 0, and when the connected device is missing or not in the list, the mark
     * is left as it was.
     */
    private void updateConnectDevice() {
        // Fetched lazily because onCreate may have returned before assigning it.
        if (mApplication == null) mApplication = TelinkLightApplication.getApp();
        DeviceInfo deviceInfo = mApplication.getConnectDevice();
        if (deviceInfo != null) {
            BltcLight device = BltcLights.getInstance().getByMacAddress(deviceInfo.macAddress);
            if (device != null) {
                if (device.status == ConnectionStatus.OFFLINE) {
                    mAdapter.setDirectConnectLightAddr(0);
                } else {
                    mAdapter.setDirectConnectLightAddr(device.meshAddress);
                }
            }
        }
    }

    /**
     * 當活動變為可見時所呼叫
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopAutoRefreshLightList();
        isAddTheSameMeshLight = false;
        mHandlerRefresh.removeCallbacksAndMessages(null);
        mHandlerDelay.removeCallbacksAndMessages(null);
    }

    /**
     * The first refresh comes 200 ms after the start, and later ones come every 1000 ms.
     */
    private void startAutoRefreshLightList() {
        isAutoRefresh = true;
        mHandlerRefresh.postDelayed(autoRefreshListRunnable, 200);
    }

    private void stopAutoRefreshLightList() {
        isAutoRefresh = false;
    }

    /**
     * Recomputes the all-on state, updates the direct-connect mark and redraws. runOnUiThread runs
     * the work at once on the UI thread or posts it there, so the adapter always changes on the UI
     * thread.
     */
    private void refreshLightList() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a tile-0 tap this is false for 1000 ms, so reports that arrive during that
                // time do not overwrite the state the user just chose.
                if (isRefreshAllOn) {
                    BltcLights LightList = BltcLights.getInstance();
                    // Example: with three lights where one is ON and two are OFF, allOn becomes
                    // true. When only a motion sensor is ON, it stays false because sensors are
                    // skipped.
                    boolean isAnyOn = false;
                    for (int i = 0; i < LightList.size(); i++) {
                        BltcLight.LightType lightType = LightList.get(i).type;
                        // 只計算燈具類設備，不含中繼器、感測器、遙控器與開關
                        if (lightType != BltcLight.LightType.Repeater && lightType != BltcLight.LightType.CO_TH && lightType != BltcLight.LightType.Motion && lightType != BltcLight.LightType.Remote && lightType != BltcLight.LightType.Switch) {
                            if (LightList.get(i).status == ConnectionStatus.ON) {
                                isAnyOn = true;
                            }
                        }
                    }
                    allOn = isAnyOn;
                    mAdapter.setAllOn(allOn);
                }
                // The direct-connect mark is updated before notifyDataSetChanged so that one
                // redraw shows both changes.
                updateConnectDevice();
                mAdapter.notifyDataSetChanged();
                updateOffLightCnt();
            }
        });
    }

    private void updateOffLightCnt() {
    }

    /**
     * The busy dialog and its 8 s timeout appear only when at least one light is stored. An empty
     * list still starts auto connect, without a dialog.
     */
    private void startAutoConnectWithBusy() {
        BltcDebug.DbgLog(TAG, "startAutoConnectWithBusy");

        /**
         * check whether has meshLightList
         */
        BltcLights LightList = BltcLights.getInstance();
        if (LightList.size() > 0) {
            showBluetoothConnectingBusy();
            mHandlerDelay.postDelayed(runnableBusyTimeOut, BUSY_TIME_OUT);
        }
        startAutoConnect();
    }


    /**
     * Instance wrapper that checks enableAutoConnect before the static autoConnect, which checks
     * it again.
     */
    protected void startAutoConnect() {
        if (!enableAutoConnect) {
            BltcDebug.DbgLog(TAG, "startAutoConnect not going");
            return;
        }
        BltcDebug.DbgLog(TAG, "startAutoConnect");
        autoConnect();
    }

    /**
     * One listener is registered for five event types. removeEventListener(mEventListener) in
     * startAddNewLight and onDestroy drops all of them together, and onActivityResult registers
     * them again.
     */
    private void addEventListener() {
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", mEventListener);
        mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", mEventListener);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", mEventListener);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", mEventListener);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ERROR", mEventListener);
    }

    /**
     * Static so another screen can switch reconnecting off and on. Re-enabling connects at once
     * only when a service exists, is not logged in and the app is in the foreground.
     */
    public static void setEnableAutoConnect(boolean enable) {
        enableAutoConnect = enable;
        BltcDebug.DbgLog(BltcGridLightListActivity.class.getSimpleName(), "setEnableAutoConnect," + enableAutoConnect);
        if (!enable) {
            return;
        }

        if (TelinkLightService.Instance() == null || TelinkLightService.Instance().isLogin() || AppLifeCycleWatcher.getInstance().isAppOnBackGround()) {
            return;
        }

        autoConnect();

    }


    /**
     * Shared by all instances. onCreate sets it, the first login consumes it, and
     * setEnableCheckDeviceData can arm it again.
     */
    private static boolean enableCheckDeviceData = false;
    /**
     * Shared by all instances. While false, auto connect, MAC connect and event handling all stop.
     */
    private static boolean enableAutoConnect = true;
    /**
     * Static so setEnableAutoConnect can call it without an activity instance.
     */
    protected static void autoConnect() {
        if (!enableAutoConnect) {
            BltcDebug.DbgLog(TAG, "autoConnect not going");
            return;
        }
        // With no service, only a log is written, and the refresh-notify setup below is skipped as
        // well.
        if (TelinkLightService.Instance() == null) {
            BltcDebug.DbgLog(TAG, "autoConnect, TelinkLightService.Instance() is null, can not autoConnect");
        } else {
            final TelinkLightApplication telinkLightApplication = TelinkLightApplication.getApp();
            // 8: auto connect mesh mode, no need to reset when already in it
            if (TelinkLightService.Instance().getMode() != 8) {


                // if mesh is empty, can not autoConnect
                if (telinkLightApplication.isEmptyMesh()) {
                    // With no mesh configured there is nothing to log into, so neither the connect
                    // nor the refresh-notify setup runs.
                    Log.d(TAG, "Empty mesh");
                    return;
                }

                // Lights is cleared before the mesh is loaded again. BltcLights, which the grid
                // shows, is not touched here.
                Lights.getInstance().clear();
                // The connect request is made in the load callback, after setupMesh, using the
                // loaded mesh name and password.
                DatabaseController.getInstance().loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
                    @Override
                    public void onComplete(Mesh mesh) {
                        // Any failure here is only logged. The next attempt comes from another
                        // trigger, such as the busy timeout or a logout event.
                        try {
                            if (telinkLightApplication != null) {
                                telinkLightApplication.setupMesh(mesh);
                            }

                            LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                            connectParams.setMeshName(mesh.name);
                            connectParams.setPassword(mesh.password);
                            connectParams.autoEnableNotification(true);
                            TelinkLightService.Instance().autoConnect(connectParams);
                            BltcDebug.DbgLog(TAG, "autoConnect, mesh=" + mesh.name + ":" + mesh.password);

                        } catch (Exception e) {
                            Log.d(TAG, "autoConnect," + e.toString());
                        }
                    }
                });

            }
            /**
             * auto refresh the light states by notifications
             */
            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            // Set on every call that finds a non-empty mesh, including when the mode check skips
            // the reconnect: one repeat, with 1000 ms between refreshes.
            refreshNotifyParams.setRefreshRepeatCount(1);
            refreshNotifyParams.setRefreshInterval(1000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }


    /**
     * 負責監聽圖像執行的動作
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.image_group:
                startGroupList();
                break;

            case R.id.image_timer:
                startTimer();
                break;

            case R.id.image_add_new_light:
                startAddNewLight();
                break;

            case R.id.image_menu:
                startSystemSetting();
                break;
        }
    }

    /**
     * While the add-device screen runs, this screen ignores mesh events. onActivityResult
     * registers the listener again.
     */
    private void startAddNewLight() {

        BltcDebug.DbgLog(TAG, "mApplication.removeEventListeners");
        mApplication.removeEventListener(mEventListener);

        Intent intent = new Intent(this, BltcNewLightSelectActivity.class);
        startActivityForResult(intent, START_ADD_NEW_LIGHT);
    }

    private void startGroupList() {
        Intent intent = new Intent(this, BltcGroupListActivity.class);
        startActivity(intent);
    }

    private void startSystemSetting() {
        Intent intent = new Intent(this, BltcSystemSettingActivity.class);
        startActivity(intent);
    }

    private void startTimer() {
        Intent intent = new Intent(this, BltcTimerListActivity.class);
        startActivity(intent);
    }

    /**
     * 當啟動的行為返回一個結果給上個活動呼叫
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked, so a cancelled add flow also saves, marks the lights
        // offline and reconnects.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == START_ADD_NEW_LIGHT) {
            // Restores the listener that startAddNewLight removed.
            addEventListener();

            /**
             * Save the Bltc lights list
             */
            if (BltcLights.getInstance().save()) {
                Log.d(TAG, "Save BltcLights success");
            } else {
                Log.d(TAG, "Save BltcLights fail");
            }

            BltcLights lightList = BltcLights.getInstance();
            for (int i = 0; i < lightList.size(); i++) {
                lightList.get(i).status = ConnectionStatus.OFFLINE; // mark as offline here to avoid buttom can not press.
            }
            // Clears the direct-connect mark to match the all-offline state set just above.
            mAdapter.setDirectConnectLightAddr(0);
            // check whether to disconnect and connect meshs.
            startAutoConnectWithBusy();
        } else if (requestCode == REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS) {
            // A setting screen that returns without data also skips the notifyDataSetChanged
            // below.
            if (data == null) return;
            // Setting screens started with REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS can return a
            // MAC under EXTRA_NAME_CONNECT_MAC_ADDRESS to ask this screen to connect through that
            // device.
            String macAddress = data.getStringExtra(EXTRA_NAME_CONNECT_MAC_ADDRESS);
            if (macAddress != null) {
                setDirectConnect(macAddress);
            }
        }

        mAdapter.notifyDataSetChanged();
        BltcDebug.DbgLog(TAG, "refresh IconList at onActivityResult");
    }

    /**
     * 長按時，依設備類型開啟對應的設定畫面
     * @param position 長按時的位置
     */
    @Override
    public void onItemLongClick(int position) {
        int meshAddress;
        BltcLight.LightType lightType;
        // Tile 0 is given the RGBWW type so it takes the light-setting branch, where address 65535
        // opens the all-lights screen.
        if (position == 0) {
            // 位置 0 代表所有燈(廣播位址)
            lightType = BltcLight.LightType.RGBWW;
            meshAddress = 65535;
        } else {

            // The row's light must exist, because the device is read without a check.
            BltcLight device = mAdapter.getLight(position);

            meshAddress = device.meshAddress;
            lightType = device.type;
        }

        // Example: a Dimmer at address 12 opens the light setting screen for 12. Types not listed
        // in any branch fall through to startLightEdit.
        if (lightType == BltcLight.LightType.SC || lightType == BltcLight.LightType.CCT || lightType == BltcLight.LightType.RGB || lightType == BltcLight.LightType.RGBW || lightType == BltcLight.LightType.RGBWW || lightType == BltcLight.LightType.Dimmer || lightType == BltcLight.LightType.DL_CCT) {
            startLightSetting(meshAddress);
        } else if (lightType == BltcLight.LightType.Switch) {
            startSwitchSetting(meshAddress);
        } else if (lightType == BltcLight.LightType.Remote) {
            startRemoteSetting(meshAddress);
        } else if (lightType == BltcLight.LightType.Repeater) {
            startRepeaterEdit(meshAddress);
        } else if (lightType == BltcLight.LightType.Triac0_10V || lightType == BltcLight.LightType.Triac1_10V) {
            // Triac devices first read their mode when online, in prepareStartTraicSetting.
            prepareStartTraicSetting(meshAddress);
        } else if (lightType == BltcLight.LightType.Relay || lightType == BltcLight.LightType.Relay_2port || lightType == BltcLight.LightType.Relay_4port) {
            // Relay devices first read their relay configuration in prepareStartRelaySetting.
            prepareStartRelaySetting(meshAddress);
        } else if (lightType == BltcLight.LightType.Motion) {
            prepareStartMotionSetting(meshAddress);
        } else {
            //No setting interface
            startLightEdit(meshAddress);
        }
    }

    /**
     * Address 65535 opens the all-lights screen without a caller name. Both screens are started
     * for a result, so they can ask this screen to connect to a MAC.
     */
    private void startLightSetting(int meshAddress) {
        Intent intent;
        if (meshAddress == 65535)
            intent = new Intent(this, BltcAllLightSettingActivity.class);
        else {
            intent = new Intent(this, BltcLightSettingActivity.class);
            intent.putExtra("caller name", className);
        }
        intent.putExtra("meshAddress", meshAddress);
        startActivityForResult(intent, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    private void startRepeaterEdit(int meshAddress) {
        Intent intent;
        intent = new Intent(this, RepeaterEditActivity.class);
        intent.putExtra("meshAddress", meshAddress);
        startActivityForResult(intent, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    /**
     * Started without a result, so this screen cannot return a MAC for direct connect.
     */
    private void startLightEdit(int meshAddress) {
        Intent intent;
        intent = new Intent(this, BltcLightEditActivity.class);
        intent.putExtra("meshAddress", meshAddress);
        startActivity(intent);
    }

    /**
     * An offline device opens its setting screen at once with its stored mode. An online one first
     * runs TriacSetModeRunnable behind the busy dialog and opens the screen on either callback.
     */
    private void prepareStartTraicSetting(final int meshAddr) {
        BltcLight device = BltcLights.getInstance().getByMeshAddress(meshAddr);
        if (device.status == ConnectionStatus.OFFLINE) {
            StartTraicSetting(meshAddr);
        } else {
            showBusy();
            new TriacSetModeRunnable(meshAddr, (byte) 0, new TriacSetModeRunnable.SetModeCallback() {
                @Override
                public void onSuccess(int deviceAddr, byte triacMode) {
                    // Callbacks for any other address are ignored, leaving the dialog open.
                    if (deviceAddr != meshAddr) return;
                    BltcLight device = BltcLights.getInstance().getByMeshAddress(meshAddr);
                    // The database is written only when the reported mode differs from the stored
                    // one.
                    if (device.mTriacMode != triacMode) {
                        device.mTriacMode = triacMode;
                        DatabaseController.getInstance().saveTriacMode(device.meshAddress, triacMode);
                        BltcDebug.DbgLog(TAG, device.name + ",mTriacMode update to " + BltcMeshCommand.geTriacModeName(triacMode) + ", and save");
                    }
                    StartTraicSetting(meshAddr);
                    dialogBusy.dismiss();
                }

                @Override
                public void onFail(int deviceAddr) {
                    if (deviceAddr != meshAddr) return;
                    // On failure the screen still opens, using the mode already stored.
                    StartTraicSetting(meshAddr);
                    dialogBusy.dismiss();
                }
            }).go();
        }
    }

    private void StartTraicSetting(int meshAddr) {
        Intent intent;
        intent = new Intent(this, TriacSettingActivity.class);
        intent.putExtra("meshAddress", meshAddr);
        startActivityForResult(intent, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    /**
     * 點擊時切換開關，位置 0 為所有燈
     *
     * @param position 所在的位置
     */
    @Override
    public void onItemClick(int position) {
        // When not logged in, a reconnect starts, but the tap is still processed below unless the
        // busy dialog is already open.
        if (!TelinkLightService.Instance().isLogin()) {
            // While the connecting dialog shows, taps are ignored completely.
            if (dialogBusy.isShowing()) return;
            BltcLights LightList = BltcLights.getInstance();
            // Idle mode is forced only when every stored light is OFFLINE. Example: three lights
            // all OFFLINE go idle and then reconnect, while one light that is ON skips idle.
            boolean isStartNotify = true;
            if (LightList.size() > 0) {

                for (int i = 0; i < LightList.size(); i++) {
                    if (LightList.get(i).status != ConnectionStatus.OFFLINE) {
                        isStartNotify = false;
                        break;
                    }
                }
                if (isStartNotify) {
                    TelinkLightService.Instance().idleMode(true);
                }
            }
            startAutoConnectWithBusy();
        }
        if (position == 0) {
            if (allOn)
                allOn = false;
            else
                allOn = true;

            mAdapter.setAllOn(allOn);

            BltcDebug.DbgLog(TAG, "onItemClick,allOn=" + allOn);

            mAdapter.notifyDataSetChanged();
            // Address 65535 broadcasts the new all-on state to every device.
            BltcMeshCommand.getInstance().setOn(65535, allOn);

            // Pauses the all-on recalculation in refreshLightList for 1000 ms so stale reports do
            // not flip tile 0 back.
            isRefreshAllOn = false;
            mHandlerDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isRefreshAllOn = true;
                }
            }, 1000);
        } else {
            // Only switchable types get a command. Sensors, remotes, switches and repeaters ignore
            // taps.
            BltcLight device = mAdapter.getLight(position);
            BltcLight.LightType lightType = device.type;

            if (lightType == BltcLight.LightType.SC || lightType == BltcLight.LightType.CCT || lightType == BltcLight.LightType.RGB || lightType == BltcLight.LightType.RGBW || lightType == BltcLight.LightType.RGBWW || lightType == BltcLight.LightType.Dimmer || lightType == BltcLight.LightType.Relay || lightType == BltcLight.LightType.Relay_2port || lightType == BltcLight.LightType.Relay_4port || lightType == BltcLight.LightType.Triac0_10V || lightType == BltcLight.LightType.Triac1_10V || lightType == BltcLight.LightType.DL_CCT) {
                // An OFFLINE device matches neither branch, so no command is sent for it.
                if (device.status == ConnectionStatus.ON) {
                    BltcMeshCommand.getInstance().setOn(device.meshAddress, false);
                } else if (device.status == ConnectionStatus.OFF) {
                    BltcMeshCommand.getInstance().setOn(device.meshAddress, true);
                }
                BltcDebug.DbgLog(TAG, "onItemClick, position=" + position + ",mDevice=" + device.name + ",status=" + device.status.name());
            }
        }
    }

    /**
     * Queues a group-settings read for one light on the UI thread. A successful reply updates
     * BltcGroups only when the replying address matches that light.
     */
    private void waitGetG8(final BltcLight light) {
        Log.d(TAG, "find same mesh lights, but not in list, get groups setting, lights meshAddr=" + light.meshAddress);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // get group setting
                MeshCmdQueue.getInstance().Offer(new GetG8Runnable(light.meshAddress, new GetG8Runnable.GetG8DoneCallback() {
                    @Override
                    public void getG8Success(int meshAddr, List<Integer> groupList) {
                        if (meshAddr == light.meshAddress) {
                            BltcGroups.getInstance().updateGroupSetting(light, groupList);
                        }
                    }

                    @Override
                    public void getG8Fail(int meshAddr) {
                        Log.d(TAG, "Get groups setting of deviceAddr=" + meshAddr + " fail");
                    }
                }));
            }
        });
    }

    /**
     * Removes the MAC listener on a background thread through AsyncTask.execute.
     */
    private void removeUpdateMacListener(final BltcMeshCommand.GetMacListener listener) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                BltcMeshCommand.getInstance().removeGetMacListener(listener);
            }
        });
    }

    /**
     * 有改設備的狀態判斷從 DeviceInfo 檢查這個 Event STATUS_CHANGED
     * @param event 會傳進來目前設備狀態的 Args
     */
    private void onDeviceStatusChanged(DeviceEvent event) {
        // Handles three statuses: logged in, connecting and logged out. Any other status is only
        // logged.
        DeviceInfo mDeviceInfo = event.getArgs();
        Log.d(TAG, "onDeviceStatusChanged,mesh addr=" + mDeviceInfo.meshAddress + ",MAC=" + mDeviceInfo.macAddress + ",status=" + mDeviceInfo.status + ":" + BltcDebug.getDeviceInfoStatsuName(mDeviceInfo.status));
        switch (mDeviceInfo.status) {
            // 已登入
            case 3:
                // 1500 ms after login, setTime is broadcast to all devices on address 65535, but
                // only while auto connect is enabled.
                if (enableAutoConnect) {
                    mHandlerDelay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BltcMeshCommand.getInstance().setTime(65535, false);
                        }
                    }, 1500);
                }

                // A missing connected device leaves the address at 0, which normally matches no
                // light, so the else branch logs instead.
                DeviceInfo connectDevice = mApplication.getConnectDevice();
                if (connectDevice != null) {
                    connectMeshAddress = connectDevice.meshAddress;
                } else {
                    connectMeshAddress = 0;
                }
                BltcLight con_dev = BltcLights.getInstance().getByMeshAddress(connectMeshAddress);
                if (con_dev != null) {
                    mAdapter.setDirectConnectLightAddr(con_dev.meshAddress);
                    try {
                        Log.d(TAG, "STATUS_LOGIN, connect to " + con_dev.name + ",mDevice addr=" + con_dev.meshAddress + ",MAC=" + connectDevice.macAddress);
                    } catch (Exception e) {
                        BltcDebug.DbgLog(TAG, "onDeviceStatusChanged+" + e.toString());
                    }
                } else {
                    try {
                        Log.d(TAG, "STATUS_LOGIN, connect device not in list, MAC=" + connectMeshAddress);
                    } catch (Exception e) {
                        BltcDebug.DbgLog(TAG, "onDeviceStatusChanged+" + e.toString());
                    }
                }

                // Login ends whichever connect path was pending. The MAC path clears its flag and
                // its 10 s timeout, and the mesh path cancels the 8 s busy timeout.
                if (isConnectingToMacAddress) {
                    isConnectingToMacAddress = false;
                    if (dialogBusy != null) {
                        dialogBusy.dismiss();
                    }
                    mHandlerDelay.removeCallbacks(runnableConnectToMacFail);
                } else {
                    if (dialogBusy != null)
                        dialogBusy.dismiss();
                    mHandlerDelay.removeCallbacks(runnableBusyTimeOut);
                }
                // One-shot: the flag is cleared at once, so later logins skip the check unless
                // setEnableCheckDeviceData re-arms it. The helper starts 2000 ms after login.
                if (enableCheckDeviceData) {
                    enableCheckDeviceData = false;
                    BltcDebug.DbgLog(TAG, "CheckDeviceDataHelper, prepare start");
                    mHandlerDelay.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            CheckDeviceDataHelper checkDeviceDataHelper = new CheckDeviceDataHelper();
                            checkDeviceDataHelper.start();
                        }
                    }, 2000);
                }
                break;
            // 連接中
            case 0:
                Log.d(TAG, "Mesh " + "connecting");
                break;
            // 已登出
            case 4:
                Log.d(TAG, "Mesh disconnect");
                onLogout();
                break;
        }
    }

    /**
     * Marks every light offline, turns tile 0 off and clears the direct-connect mark, then
     * reconnects only when auto connect is enabled, the app is in the foreground and no direct MAC
     * connect is pending.
     */
    private void onLogout() {
        BltcLights lightList = BltcLights.getInstance();
        for (int i = 0; i < lightList.size(); i++) {
            lightList.get(i).status = ConnectionStatus.OFFLINE;
        }
        allOn = false;
        mAdapter.setAllOn(allOn);

        connectMeshAddress = 0;
        mAdapter.setDirectConnectLightAddr(0);

        mAdapter.notifyDataSetChanged();
        BltcDebug.DbgLog(TAG, "onLogout, refresh IconList");
        if (!enableAutoConnect)
            return;

        if (AppLifeCycleWatcher.getInstance().isAppOnBackGround()) {
            //auto connect when app in foreground.
            return;
        }

        //don't auto connect mesh, when isConnectingToMacAddress run join mesh directly.
        if (!isConnectingToMacAddress) {
            BltcDebug.DbgLog(TAG, "onLogout, disconnect than auto connect mesh");
            // The service is put into idle mode before the mesh auto connect starts again.
            TelinkLightService.Instance().idleMode(true);
            startAutoConnect();
        }
    }

    /**
     * 停止時儲存燈清單
     */
    @Override
    protected void onStop() {
        super.onStop();

        BltcLights.getInstance().save();
    }

    /**
     * 反註冊接收器與監聽器，並清除等待中的工作
     */
    @Override
    protected void onDestroy() {
        BltcDebug.DbgLog(TAG, "onDestory");
        unregisterReceiver(mReceiver);
        if (dialogBusy != null) {
            dialogBusy.dismiss();
        }
        if (mHandlerRefresh != null) {
            mHandlerRefresh.removeCallbacksAndMessages(null);
        }
        if (mHandlerDelay != null) {
            mHandlerDelay.removeCallbacksAndMessages(null);
        }
        mApplication.removeEventListener(mEventListener);

        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
        BltcMeshCommand.getInstance().removeReceiveGroupAddressListener(receiveGroupAddressListener);

        super.onDestroy();
    }

    /**
     * True from autoConnectToMacAddress until the login event or the MAC timeout clears it.
     * onResume and onLogout branch on it.
     */
    private boolean isConnectingToMacAddress;
    /**
     * Wait in milliseconds (10 s) before a direct MAC connect is treated as failed.
     */
    private final int CONNECT_TO_MAC_TIMEOUT = 10 * 1000;
    /**
     * Kept so onConnectToMacFail can name the device in its error message.
     */
    private String macAddressForConnect;
    /**
     * Result extra key for the MAC that a setting screen asks this screen to connect to.
     */
    public static final String EXTRA_NAME_CONNECT_MAC_ADDRESS = "The macAddress will be connected";
    /**
     * Request code shared by the light, repeater, triac and relay setting screens. Their results
     * may carry a MAC for direct connect.
     */
    public static final int REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS = 19475676;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 0x001;


    /**
     * Does nothing when the phone is already connected through this MAC. Otherwise it starts a
     * direct connect.
     */
    public void setDirectConnect(String macAddress) {
        DeviceInfo connectDevice = mApplication.getConnectDevice();
        if (connectDevice != null && connectDevice.macAddress.equals(macAddress)) {
            return;
        } else {
            autoConnectToMacAddress(macAddress);
        }
    }

    /**
     * Connects through one chosen device by using the mesh the application already holds, instead
     * of loading it from the database, and by setting the target MAC on the connect parameters.
     */
    private void autoConnectToMacAddress(String macAddress) {
        if (!enableAutoConnect) {
            return;
        }
        BltcDebug.DbgLog(TAG, "autoConnectToMacAddress, macAddress=" + macAddress);
        this.macAddressForConnect = macAddress;
        isConnectingToMacAddress = true;
        // The service is put into idle mode before the MAC-targeted connect request.
        TelinkLightService.Instance().idleMode(true);

        LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        connectParams.setMeshName(mesh.name);
        connectParams.setPassword(mesh.password);
        connectParams.autoEnableNotification(true);
        connectParams.setConnectMac(macAddressForConnect);
        TelinkLightService.Instance().autoConnect(connectParams);

        showBluetoothConnectingBusy();
        // If no login arrives within 10 s, runnableConnectToMacFail reports the failure.
        mHandlerDelay.postDelayed(runnableConnectToMacFail, CONNECT_TO_MAC_TIMEOUT);
    }

    /**
     * Shows the connecting message only while the activity is showing. A dialog that has gone is
     * created again.
     */
    private void showBluetoothConnectingBusy() {
        if (!this.isShowing)
            return;
        if (dialogBusy == null) {
            dialogBusy = new BltcBusyDialog(this);
        }
        dialogBusy.setMessage(getString(R.string.bluetooth_connecting));
        dialogBusy.show();
    }

    /**
     * Same as showBluetoothConnectingBusy but with an empty message. It is used while device
     * configuration is read.
     */
    private void showBusy() {
        if (!this.isShowing)
            return;
        if (dialogBusy == null) {
            dialogBusy = new BltcBusyDialog(this);
        }
        dialogBusy.setMessage("");
        dialogBusy.show();
    }

    /**
     * Fails only if the phone is still not logged in when it runs. A login that has already
     * arrived makes it do nothing.
     */
    private Runnable runnableConnectToMacFail = new Runnable() {
        @Override
        public void run() {
            if (!TelinkLightService.Instance().isLogin()) {
                onConnectToMacFail();
            }
        }
    };

    /**
     * Gives up the direct connect, returns to the normal mesh auto connect and tells the user
     * which device could not be reached.
     */
    private void onConnectToMacFail() {
        isConnectingToMacAddress = false;
        dialogBusy.dismiss();
        BltcDebug.DbgLog(TAG, "onConnectToMacFail");
        TelinkLightService.Instance().idleMode(true);
        autoConnect();
        showMessageDialog("Error", "Can not connect device " + BltcLights.getInstance().getByMacAddress(macAddressForConnect).name);
    }

    /**
     * Dialogs are shown only while the activity is showing. Otherwise the message is dropped.
     */
    private void showMessageDialog(String title, String message) {
        if (!this.isShowing)
            return;
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(title);
        dialogMessage.setMessage(message);
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.show();
    }

    /**
     * Switch and motion screens read the address from the BltcExtraDeviceAddress extra, and the
     * remote screen reads BltcRemoteAddress, not meshAddress.
     */
    private void startSwitchSetting(int meshAddress) {
        final Intent intent;
        intent = new Intent(this, SwitchSettingOneActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", meshAddress);
        startActivity(intent);
    }

    private void startRemoteSetting(int meshAddress) {
        final Intent intent;
        intent = new Intent(this, RemoteSettingOneActivity.class);
        intent.putExtra("BltcRemoteAddress", meshAddress);
        startActivity(intent);
    }

    /**
     * Reads the relay configuration behind the busy dialog, stores it in the matching BltcRelayBox
     * and then opens the relay settings. On failure the screen opens with the stored values.
     */
    private void prepareStartRelaySetting(final int meshAddr) {
        showBusy();
        new GetRelayConfigRunnable(meshAddr, new GetRelayConfigRunnable.GetRelayConfigCallback() {
            @Override
            public void onSuccess(int deviceAddr, int relayMode, int vol_prt, int enable_vol) {
                BltcLight light = BltcLights.getInstance().getByMeshAddress(deviceAddr);
                // The settings screen opens from this callback only when the reporting address
                // belongs to a relay.
                if (BltcLights.getInstance().isRelay(light)) {
                    BltcRelayBox relayBox = BltcRelayBoxes.getInstance().getByOwnerAddr(light.meshAddress);
                    // A relay with no stored box gets a new one owned by its mesh address before
                    // the values are written.
                    if (relayBox == null) {
                        relayBox = new BltcRelayBox();
                        relayBox.ownerAddress = light.meshAddress;
                        BltcRelayBoxes.getInstance().add(relayBox);
                    }
                    relayBox.relayMode = relayMode;
                    // The reported vol_prt is stored as threshold, and enable_vol is stored as
                    // thresholdRange.
                    relayBox.threshold = vol_prt;
                    relayBox.thresholdRange = enable_vol;
                    BltcDebug.DbgLog(TAG, "startRelaySetting at onSuccess, meshAddr=" + deviceAddr + ",relayMode=" + relayMode);
                    startRelaySetting(deviceAddr);
                }
            }

            @Override
            public void onFail(int deviceAddr) {
                BltcDebug.DbgLog(TAG, "startRelaySetting at onFail, meshAddr=" + deviceAddr);
                startRelaySetting(deviceAddr);
            }
        }).go();
    }

    /**
     * Closes the busy dialog from prepareStartRelaySetting before opening the screen, which is
     * started for a result so it can request a direct connect.
     */
    private void startRelaySetting(int meshAddress){
        dialogBusy.dismiss();
        Intent intent;
        intent = new Intent(this, RelayBoxSettingActivity.class);
        intent.putExtra("meshAddress", meshAddress);
        startActivityForResult(intent, REQUEST_CODE_DIRECT_CONNECT_MAC_ADDRESS);
    }

    /**
     * Motion devices need no prior read, so the screen opens at once.
     */
    private void prepareStartMotionSetting(final int meshAddr) {
        startMotionSetting(meshAddr);
    }

    private void startMotionSetting(int meshAddress) {
        final Intent intent;
        intent = new Intent(this, MotionSettingOneActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", meshAddress);
        startActivity(intent);
    }

    /**
     * Each online-status change schedules a redraw 100 ms later, so a burst of changes produces
     * one redraw per change.
     */
    BltcMeshCommand.OnlineStatusListener onlineStatusListener = new BltcMeshCommand.OnlineStatusListener() {
        @Override
        public void onlineStatusChanged(int deviceAddr, ConnectionStatus status, int groupAddr, BltcLight.LightType type, boolean isOnline) {
            mHandlerDelay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLightList();
                }
            }, 100);
        }
    };

    /**
     * Lets another screen re-arm the device-data check that runs after the next login.
     */
    public static void setEnableCheckDeviceData(boolean enableCheckDeviceData) {
        BltcGridLightListActivity.enableCheckDeviceData = enableCheckDeviceData;
    }

    private void debugTest() {
    }

}
