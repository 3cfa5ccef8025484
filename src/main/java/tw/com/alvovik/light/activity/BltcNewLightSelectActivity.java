/*
 * Finds lights that are not yet in the user's saved light list and lets the user tick which ones
 * to hand to BltcNewLightAddDialogActivity for adding. onStart subscribes to light-service events
 * and pauses auto-connect on the grid screen. onResume loads the mesh and then runs
 * collectNewLight. collectNewLight connects to the user mesh, asks every device for its MAC over
 * five seconds through mGetMacListener, and then runs a scan filtered by the factory mesh name;
 * scan hits reach collectDevice through performed. Both paths append to newLights, the single list
 * behind the adapter, whose row 0 is a select-all box. Confirm sends the checked MACs to the add
 * dialog, and its result closes this screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.event.DeviceEvent;
import com.telink.bluetooth.event.LeScanEvent;
import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LeAutoConnectParameters;
import com.telink.bluetooth.light.LeRefreshNotifyParameters;
import com.telink.bluetooth.light.LeScanParameters;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.bluetooth.light.Parameters;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcNewLightSelectActivity extends BaseActivity implements EventListener<String> {

    /**
     * Tag used by every debug log in this activity.
     */
    private String TAG = this.getClass().getSimpleName();
    private DatabaseController databaseController;
    /**
     * Carries the delayed getMac retry, the scan start and the busy-dialog dismissal; onPause,
     * onDestroy and a user cancel of the busy dialog clear it.
     */
    private Handler mHandler = new Handler();
    private Handler mCountingHandler = new Handler();
    private ListView listViewNewDevice;
    /**
     * Refreshed from the application whenever a status-changed event carries status 3, and only
     * logged.
     */
    private DeviceInfo directConnectDevice = null;
    private TelinkLightApplication mApplication;
    private ArrayList<DeviceInfo> deviceInfoList = new ArrayList<>();
    private ArrayList<String> deviceStringList = new ArrayList<>();
    private NewLightListAdapter newLightListAdapter;
    private String scanName;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private static final int SCAN_NEW_LIGHT_SECOND = 10;
    private Mesh mMesh;

    private TextView tvInfo;

    /**
     * Backing list for the adapter: element i is shown at list row i + 1, because row 0 is the
     * select-all box.
     */
    private ArrayList<BltcNewLight> newLights = new ArrayList<>();
    /**
     * Shared singleton that receives every getMac reply whose MAC is not in BltcLights;
     * collectNewLight clears it at the start of each round.
     */
    private StrangeLights strangeLights = StrangeLights.getInstance();
    private boolean isScaning = false;

    /**
     * Request code for the add dialog; onActivityResult reacts to this code only.
     */
    public static final int GET_UPDATE_SUCCESS_COUNT = 100;

    private BltcBusyDialog dialogBusy;
    private BltcDialogConfirm dialogConfirm;

    private int scanStage = 0;
    /**
     * Used both as the scan timeout in seconds and, times 1000, as the busy-dialog dismissal delay
     * (10 × 1000 = 10000 ms).
     */
    private final int SCAN_SECONEDS = 10;
    private final int STAGE_MESH_SETTING_NOT_READY = 0;
    private final int STAGE_MESH_READY = 1;
    private final int STAGE_SCANNIGN = 2;
    private final int STAGE_SCAN_COMPLETE = 3;
    /**
     * Same singleton as BltcMeshCommand.getInstance(), so listeners added through either reference
     * share one registry.
     */
    private final BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

    private EditText editTextUid;
    private EditText editTextPassword;
    private Button btnConfirm;
    private ImageView imageRefresh;

    private Context mContext;

    public static final int REQUEST_QR_CODE = 111;


    private ImageView imageBack;

    @Override
    protected void onDestroy() {
        // Dismisses dialogs that may still be showing, so no dialog window outlives the activity.
        if (dialogConfirm != null) {
            dialogConfirm.dismiss();
            dialogConfirm = null;
        }

        if (dialogBusy != null) {
            dialogBusy.dismiss();
            dialogBusy = null;
        }

        // Unsubscribes this activity from the application events added in onStart.
        mApplication.removeEventListener(this);
        // Drops pending delayed tasks so none of them run against the destroyed activity or its
        // dismissed dialog.
        mCountingHandler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        // Two listeners are removed: getMacListener, added in onCreate, and mGetMacListener, which
        // is still registered if the screen closes inside the five-second query window.
        BltcMeshCommand.getInstance().removeGetMacListener(getMacListener);
        meshCommand.removeGetMacListener(mGetMacListener);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_new_light_select);
        databaseController = DatabaseController.getInstance();
        // Built while newLights is still empty, so setData produces no rows until results arrive.
        newLightListAdapter = new NewLightListAdapter(this);
        listViewNewDevice = (ListView) findViewById(R.id.list_new_device);
        listViewNewDevice.setAdapter(newLightListAdapter);

        imageBack = (ImageView) findViewById(R.id.button_back_select_new_light);
        imageBack.setOnClickListener(onClickListener);

        imageRefresh = (ImageView) findViewById(R.id.image_refresh);
        imageRefresh.setOnClickListener(onClickListener);

        btnConfirm = (Button) findViewById(R.id.button_confirm);
        btnConfirm.setOnClickListener(onClickListener);
        // Stays registered for the whole life of the activity to fill in missing MACs and to
        // resolve two devices answering at one mesh address.
        BltcMeshCommand.getInstance().addGetMacListener(getMacListener);

        mContext = this;

        dialogBusy = new BltcBusyDialog(mContext);
        // Cancelling the busy dialog stops the pending getMac retry, the scan start and the timed
        // dismissal, and stops collecting getMac replies.
        dialogBusy.setCanceledListener(new BltcBusyDialog.CanceledListener() {
            @Override
            public void onUserCanceled() {
                mHandler.removeCallbacksAndMessages(null);
                meshCommand.removeGetMacListener(mGetMacListener);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears results from an earlier visit before the asynchronous mesh load starts a new
        // round.
        newLights.clear();
        newLightListAdapter.notifyListDataChanged();
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                mMesh = mesh;

                // A mesh without factory credentials gets the fallback name and password, so the
                // scan filter in startScan and autoConnectToDefaultMesh have values to use.
                if (mMesh.factoryName == null) {
                    mMesh.factoryName = "Smart_mesh";
                    mMesh.factoryPassword = "8888";
                }

                // Must come before collectNewLight, because autoConnectToUserMesh reads the mesh
                // back through mApplication.getMesh().
                mApplication.setupMesh(mesh);
                //开始收集数据
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        collectNewLight();
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Auto-connect on the grid screen is turned off while this screen drives connecting and
        // scanning; onStop turns it back on.
        BltcGridLightListActivity.setEnableAutoConnect(false);
        // Assigned here because onStart runs before onResume, and the mesh-load callback and
        // collectNewLight both dereference mApplication.
        mApplication = (TelinkLightApplication) this.getApplication();
        // Each type subscribed here is dispatched by performed below.
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_UPDATE_COMPLETED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_STATUS_CHANGED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        mApplication.addEventListener("com.telink.bluetooth.light.GET_DEVICE_STATE", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED", this);
        mApplication.addEventListener("com.telink.bluetooth.light.EVENT_OFFLINE", this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen in the middle of a round cancels the remaining steps; the next
        // onResume starts a fresh round.
        mHandler.removeCallbacksAndMessages(null);
        mCountingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BltcGridLightListActivity.setEnableAutoConnect(true);
    }

    @Override
    public void onBackPressed() {
        // Switches the light service to idle mode before the activity is popped.
        TelinkLightService.Instance().idleMode(true);
        super.onBackPressed();
    }

    /**
     * Connects with the factory credentials only when at least one new light has been collected;
     * the notification refresh is still configured whenever the service instance exists.
     */
    private void autoConnectToDefaultMesh() {
        if (TelinkLightService.Instance() != null) {
            if (mApplication != null) {
                if (newLights.size() > 0) {
                    Mesh mesh = mApplication.getMesh();
                    LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
                    connectParams.setMeshName(mesh.factoryName);
                    connectParams.setPassword(mesh.factoryPassword);
                    connectParams.autoEnableNotification(true);

                    TelinkLightService.Instance().autoConnect(connectParams);
                }
            }

            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            // The status refresh repeats 2 times at 1000 ms intervals, the same settings as in
            // autoConnectToUserMesh.
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(1000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    /**
     * Connects with the user's own mesh name and password; mApplication must already be set by
     * onStart.
     */
    private void autoConnectToUserMesh() {
        if (TelinkLightService.Instance() != null) {
            Mesh mesh = mApplication.getMesh();
            LeAutoConnectParameters connectParams = Parameters.createAutoConnectParameters();
            connectParams.setMeshName(mesh.name);
            connectParams.setPassword(mesh.password);
            connectParams.autoEnableNotification(true);

            TelinkLightService.Instance().autoConnect(connectParams);

            LeRefreshNotifyParameters refreshNotifyParams = Parameters.createRefreshNotifyParameters();
            refreshNotifyParams.setRefreshRepeatCount(2);
            refreshNotifyParams.setRefreshInterval(1000);
            TelinkLightService.Instance().autoRefreshNotify(refreshNotifyParams);
        }
    }

    @Override
    public void performed(Event<String> event) {
        // Dispatches on the event type string and casts the event to the matching event class for
        // each case.
        switch (event.getType()) {
            case "com.telink.bluetooth.light.EVENT_LE_SCAN":
                // A scan hit carries a DeviceInfo that collectDevice filters and may add to the
                // list.
                DeviceInfo deviceInfo = ((LeScanEvent) event).getArgs();
                BltcDebug.DbgLog(TAG, "LE_SCAN, deviceInfo.scanRecord.length=" + deviceInfo.scanRecord.length);
                collectDevice(deviceInfo);
                break;

            case "com.telink.bluetooth.light.EVENT_STATUS_CHANGED":
                onDeviceStatusChanged((DeviceEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_LE_SCAN_TIMEOUT":
                BltcDebug.DbgLog("AddNewLigth", "LE_SCAN_Time_out");
                // A scan timeout closes the busy dialog; the ten-second timer in scanNewLight
                // would otherwise close it.
                dialogBusy.dismiss();
                break;

            case "com.telink.bluetooth.light.GET_DEVICE_STATE":
                BltcDebug.DbgLog(TAG, "Get Device State");
                break;

            case "com.telink.bluetooth.light.EVENT_ONLINE_STATUS":
                // Online-status notifications are parsed and logged only; they do not change the
                // list.
                onlineStatusNotify((NotificationEvent) event);
                break;

            case "com.telink.bluetooth.light.EVENT_SERVICE_CONNECTED":
                BltcDebug.DbgLog(TAG, "Service Connected");
                break;
            case "com.telink.bluetooth.light.EVENT_SERVICE_DISCONNECTED":
            case "com.telink.bluetooth.light.EVENT_OFFLINE":
                break;

            default:
                BltcDebug.DbgLog(TAG, "default, event type=" + event.getType());
                break;
        }
    }


    /**
     * A scan hit is dropped when its MAC is already listed, when its advertised mesh name differs
     * from the current factory name, or when BltcLights reports its type as not available. A MAC
     * that is already saved keeps its saved name; any other light gets a generated unique name.
     */
    private void collectDevice(DeviceInfo deviceInfo) {
        if (isNewLightsExistMac(deviceInfo.macAddress)) {
            return;
        }
        Mesh myMesh = TelinkLightApplication.getApp().getMesh();
        // Compares with the mesh held by the application, which onResume sets up before any scan
        // starts.
        if (!deviceInfo.meshName.equals(myMesh.factoryName)) {
            return;
        }

        BltcNewLight newLight = new BltcNewLight();
        newLight.macAddress = deviceInfo.macAddress;
        newLight.meshAddress = deviceInfo.meshAddress;
        newLight.type = BltcLights.getInstance().getLightType(deviceInfo.productUUID);
        if (BltcLights.getInstance().isNotAvailable(newLight)) {
            return;
        }
        BltcLight myLight = BltcLights.getInstance().getByMacAddress(newLight.macAddress);
        if (myLight != null) {
            newLight.name = myLight.name;
        } else {
            newLight.name = getNewLightDefaultName(newLight);
        }
        newLightListAdapter.addLight(newLight);
        newLightListAdapter.notifyListDataChanged();

        BltcDebug.DbgLog(TAG, "collectDevice,"
                + "macAddress=" + newLight.macAddress + ","
                + "type=" + newLight.type.name() + "("+newLight.type.getTypeCode()+")" + ","
                + "meshName-" + deviceInfo.meshName + ","
                + "defaultName=" + newLight.name);
    }

    /**
     * Starts from the type's default name and appends -1, -2 and so on until the name is free both
     * in newLights and in the saved lights. Example: if the default is X and both X and X-1 are
     * taken, the result is X-2.
     */
    private String getNewLightDefaultName(BltcNewLight newLight) {
        String typeName = BltcLights.getInstance().getDefaultName(newLight);
        String canUseName = typeName;
        int index = 0;
        while (true) {
            if (!isNewLightsExistName(canUseName) && !BltcLights.getInstance().isNameExist(canUseName)) {
                break;
            }
            index++;
            canUseName = typeName + "-" + index;
        }
        return canUseName;
    }

    /**
     * Exact, case-sensitive comparison against the names collected in this round; the log lines
     * are for debugging only.
     */
    private boolean isNewLightsExistName(String name) {
        for (BltcNewLight newLight : newLights) {
            if (newLight.name.equals(name)) {
                if (newLights.size() > 0) {
                    BltcDebug.DbgLog(TAG, "isNewLightsExistName," + newLight.name + " vs " + name + "," + "true");
                }
                return true;
            }
        }
        if (newLights.size() > 0) {
            BltcDebug.DbgLog(TAG, "isNewLightsExistName," + newLights.get(0).name + " vs " + name + "," + "false");
        }
        return false;
    }

    /**
     * Uses BltcUtil.isMacMatch instead of plain string equality, so MACs are compared the way that
     * helper defines a match.
     */
    private boolean isNewLightsExistMac(String mac) {
        for (BltcNewLight newLight : newLights) {
            if (BltcUtil.isMacMatch(newLight.macAddress, mac)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs each device's mesh address, connection state and reserve field; a null or empty parse
     * result is ignored.
     */
    private synchronized void onlineStatusNotify(NotificationEvent event) {
        List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList = (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) event.parse();
        if (notificationInfoList == null || notificationInfoList.size() <= 0) {
            return;
        }

        for (OnlineStatusNotificationParser.DeviceNotificationInfo notificationInfo : notificationInfoList) {
            int mesh = notificationInfo.meshAddress;
            int brightness = notificationInfo.brightness;
            String status = "NONE";
            if (notificationInfo.connectionStatus == ConnectionStatus.OFFLINE) {
                status = "OFF LINE";
            } else if (notificationInfo.connectionStatus == ConnectionStatus.ON) {
                status = "ON";
            } else if (notificationInfo.connectionStatus == ConnectionStatus.OFF) {
                status = "OFF";
            }
            BltcDebug.DbgLog("AddNewLight",
                    String.format("On line notify, meshAddress=%d,status=%s,reserve=%d", mesh, status, notificationInfo.reserve));
        }
    }

    /**
     * Gathers the mesh addresses in use by saved lights and by new lights, then returns the lowest
     * address from 1 up to MESHADDR_USEABLE_MAX_RANGE that is free. Example: with 1, 2 and 4 in
     * use it returns 3. It never returns 0, and it returns NO_FREE_MESH_ADDR when every address in
     * range is taken.
     */
    private int getFreeMeshAddress() {
        HashSet<Integer> usedMeshAddresses = new HashSet<>();
        BltcLights bltcLights = BltcLights.getInstance();
        for (int i = 0; i < bltcLights.size(); ++i){
            int meshAddress = bltcLights.get(i).meshAddress;
            usedMeshAddresses.add(meshAddress);
        }

        for (int i = 0; i < newLights.size(); ++i) {
            int meshAddress = newLights.get(i).meshAddress;
            usedMeshAddresses.add(meshAddress);
        }

        for (int meshAddress = 1; meshAddress <= BltcNewLightAddDialogActivity.MESHADDR_USEABLE_MAX_RANGE; meshAddress++) {
            if (!usedMeshAddresses.contains(meshAddress)) {
                return meshAddress;
            }
        }
        return NO_FREE_MESH_ADDR;
    }

    private void onDeviceStatusChanged(DeviceEvent event) {
        DeviceInfo deviceInfo = event.getArgs();

        // Status 3 records the directly connected device, 10 and 12 both restart the scan one
        // second later, 5 is ignored, and any other code is logged.
        switch (deviceInfo.status) {
            case 3:
                directConnectDevice = mApplication.getConnectDevice();
                if (directConnectDevice != null) {
                    if (directConnectDevice.macAddress != null) {
                        BltcDebug.DbgLog(TAG, String.format("direct connect device\nMesh Addr=%d,MAC=%s\n",
                                directConnectDevice.meshAddress, directConnectDevice.macAddress));
                    }

                }
                break;
            case 5:
                break;
            case 10:
                BltcDebug.DbgLog("AddNewLight", "connect mMesh address=" + Integer.toString(mApplication.getConnectDevice().meshAddress));
                startScan(1000);
                break;
            case 12:
                startScan(1000);
                break;
            default: {
                BltcDebug.DbgLog(TAG, "unprocessed status=" + Integer.toString(deviceInfo.status));
            }
            break;
        }
    }

    /**
     * Puts the service in idle mode right away, then after the delay scans for devices advertising
     * the factory mesh name with a SCAN_SECONEDS timeout. The scan is skipped when the application
     * reports an empty mesh. mMesh must already be loaded by onResume.
     */
    private void startScan(int delay) {
        TelinkLightService.Instance().idleMode(true);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int mode = TelinkLightService.Instance().getMode();
                BltcDebug.DbgLog(TAG, "at startScan, LightAdapter mMode=" + mode);
                if (mApplication.isEmptyMesh()) {//没有灯
                    BltcDebug.DbgLog(TAG, "EmptyMesh");
                    return;
                }
                String factoryName = mMesh.factoryName;
                LeScanParameters params = LeScanParameters.create();
                params.setMeshName(factoryName);
                // The literal kick is handed to the scan parameters as the out-of-mesh name.
                params.setOutOfMeshName("kick");
                params.setTimeoutSeconds(SCAN_SECONEDS);
                TelinkLightService.Instance().startScan(params);
                BltcDebug.DbgLog(TAG, "StartScan,name=" + factoryName);
            }
        }, delay);
    }

    /**
     * A BltcLight with an extra checkbox state; it lives only in newLights for the duration of
     * this screen.
     */
    private class BltcNewLight extends BltcLight{
        boolean isChecked;
    }

    /**
     * Row 0 is select-all and rows 1 to n map to newLights[0] to newLights[n - 1]. checkBoxes
     * mirrors the rows so that the click listener can read each row's checked state.
     */
    private class NewLightListAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<CheckBox> checkBoxes = new ArrayList<>();

        public NewLightListAdapter(Context context) {
            mContext = context;

            setData();
        }

        /**
         * Rebuilds placeholder CheckBoxes, n + 1 of them for n lights. An empty list gives zero
         * rows, so not even the select-all box is shown.
         */
        private void setData() {
            checkBoxes.clear();
            if (newLights.size() > 0) {
                CheckBox cb = new CheckBox(mContext);
                cb.setText(R.string.new_light_select_all);
                checkBoxes.add(cb);
                for (int i = 0; i < newLights.size(); i++) {
                    BltcLight light = newLights.get(i);
                    cb = new CheckBox(mContext);
                    cb.setText(light.name);
                    checkBoxes.add(cb);
                }
            }
        }

        @Override
        public int getCount() {
            return checkBoxes.size();
        }

        @Override
        public Object getItem(int i) {
            return checkBoxes.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Recycles row views and rebinds a click listener for the current position each time. The
         * on-screen CheckBox then replaces the placeholder in checkBoxes, so clicks read the real
         * state. A failing set, such as a position beyond the current list, is logged and ignored.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_bltc_new_light,  null );
            }

            CheckBox checkBox = (CheckBox) view.findViewById(R.id.check_box_new_light);
            checkBox.setOnClickListener(new NewLightOnClickListener(position));
            if (position == 0) {
                // Label and checked state come from newLights on every bind, so the rows follow
                // the model and do not keep a stale state from the recycled view.
                checkBox.setText(R.string.new_light_select_all);
            } else {
                checkBox.setText(newLights.get(position - 1).name);
            }
            if (position == 0) {
                checkBox.setChecked(isNewLightsAllChecked());
            } else {
                checkBox.setChecked(newLights.get(position - 1).isChecked);
            }
            try {
                checkBoxes.set(position, checkBox);
            } catch (Exception e) {
                Log.d(TAG, "getView," + e.toString());
            }

            return view;
        }

        /**
         * Appends to the shared list and schedules a rebuild of the rows on the UI thread.
         */
        public void addLight(BltcNewLight newLight) {
            newLights.add(newLight);
            notifyListDataChanged();
        }

        /**
         * May be called from a BLE event thread. setData and the adapter refresh always go
         * through runOnUiThread.
         */
        public void notifyListDataChanged() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setData();
                    newLightListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns true only when no light is unchecked, which includes an empty list.
     */
    private boolean isNewLightsAllChecked() {
        boolean isAllChecked = false;
        for (int i = 0; i < newLights.size(); i++) {
            if (false == newLights.get(i).isChecked) {
                return isAllChecked;
            }
        }
        isAllChecked = true;
        return isAllChecked;
    }

    /**
     * For each listed light at the replying mesh address: a missing MAC, or one shorter than 12
     * characters, is filled in along with type and subtype. A different, longer MAC means two
     * devices share the address, so the replying device is moved to the lowest free address with
     * setDeviceId. When no address is free, the conflict is only logged.
     */
    private BltcMeshCommand.GetMacListener getMacListener = new BltcMeshCommand.GetMacListener() {
        @Override
        public void receivceMac(int currentMeshAddress, String macAddress, BltcLight.LightType type, BltcLight.SType sType) {
            String logInfo = String.format("Get MAC %s, for mMesh ID %d", macAddress, currentMeshAddress);
            BltcDebug.DbgLog(TAG, logInfo);

            for (BltcLight newLight : newLights) {
                if (newLight.meshAddress == currentMeshAddress) {
                    if (null == newLight.macAddress || newLight.macAddress.length() < 12) {
                        newLight.macAddress = macAddress;
                        newLight.type = type;
                        newLight.sType = sType;
                        newLightListAdapter.notifyListDataChanged();
                    } else if (!BltcUtil.isMacMatch(newLight.macAddress, macAddress)) {
                        int freeMeshAddress = getFreeMeshAddress();
                        if (freeMeshAddress != NO_FREE_MESH_ADDR) {
                            BltcMeshCommand.getInstance().setDeviceId(currentMeshAddress, macAddress, freeMeshAddress);
                            logInfo = String.format("dulplicate mac address %s and %s, belong to meshAddress %d",
                                    newLight.macAddress, macAddress, currentMeshAddress);
                            BltcDebug.DbgLog(TAG, logInfo);
                        } else {
                            logInfo = String.format("MAC %s, can't get free meshaddress", macAddress);
                            BltcDebug.DbgLog(TAG, logInfo);
                        }
                    }
                }
            }
        }
    };

    /**
     * Sentinel that lies outside the 1-to-max address range that getFreeMeshAddress searches.
     */
    private final int NO_FREE_MESH_ADDR = -99;

    /**
     * Holds the row position captured at bind time; position 0 means the select-all box, and other
     * positions map to newLights[position - 1].
     */
    private class NewLightOnClickListener implements View.OnClickListener {

        private int mPosition;

        public NewLightOnClickListener(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View view) {
            // Reads the live CheckBoxes that getView stored, because the click has already toggled
            // the widget before this runs.
            ArrayList<CheckBox> checkBoxes = newLightListAdapter.checkBoxes;
            // Select-all copies its own new state to every row and every light. Example:
            // unchecking it while three lights are checked clears all three.
            if (mPosition == 0) {
                boolean isChecked = checkBoxes.get(0).isChecked();
                for (int i = 1; i < checkBoxes.size(); i++) {
                    checkBoxes.get(i).setChecked(isChecked);
                    newLights.get(i - 1).isChecked = isChecked;
                }
                newLightListAdapter.notifyListDataChanged();
            } else {
                // Copies the row's state into the model, then recomputes select-all. Example: with
                // two of three lights checked, checking the third sets select-all to checked.
                newLights.get(mPosition - 1).isChecked = checkBoxes.get(mPosition).isChecked();
                boolean shouldAllChecked = isNewLightsAllChecked();
                checkBoxes.get(0).setChecked(shouldAllChecked);
                newLightListAdapter.notifyListDataChanged();
                BltcDebug.DbgLog(TAG, "onClick,"
                        + "position=" + mPosition + ","
                        + checkBoxes.get(mPosition).getText().toString() + ","
                        + checkBoxes.get(mPosition).isChecked() + ","
                        + "newLight,"
                        + newLights.get(mPosition - 1).name + ","
                        + newLights.get(mPosition - 1).isChecked);
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Confirm hands the checked lights to the add dialog, back goes through onBackPressed
            // so the service goes idle first, and refresh starts a full new collection round.
            switch (v.getId()) {
                case R.id.button_confirm:
                    changeSelectedLightToUserMesh();
                    break;
                case R.id.button_back_select_new_light:
                    onBackPressed();
                    break;
                case R.id.image_refresh:
                    collectNewLight();
                    break;
            }
        }
    };

    private void collectNewLight() {
        //重新自动连接上Telink
        autoConnectToUserMesh();

        // Empties the list in place, so the adapter keeps the same list instance.
        newLights.removeAll(newLights);
        strangeLights.clear();
        newLightListAdapter.notifyListDataChanged();

        // The dialog is shown on the UI thread because collectNewLight is also reached from the
        // mesh-load callback path.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialogBusy.show();
            }
        });

        queryStrangerLight();
    }

    /**
     * Timeline for one round: getMac at 0 ms, a retry at 2000 ms, and at 5000 ms replies stop
     * being collected and the scan starts. The busy dialog then closes at about 15000 ms (5 s plus
     * the 10 s scan), or earlier on scan timeout.
     */
    private void queryStrangerLight() {
        meshCommand.addGetMacListener(mGetMacListener);
        // Both getMac requests go to the same address, 0xFFFF.
        meshCommand.getMac(0xFFFF);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                meshCommand.getMac(0xFFFF);
            }
        }, 2000);

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                BltcDebug.DbgLog(TAG, "newLights.size()=" + newLights.size());
                meshCommand.removeGetMacListener(mGetMacListener);
                scanNewLight();
            }
        }, 5000);
    }

    /**
     * Ignores replies from mesh addresses 0xFF and 0xFE, replies whose type BltcLights marks as
     * not available, and MACs already saved in BltcLights. A MAC that is not yet listed gets a
     * unique name and is appended to newLights. The strangeLights singleton also receives it if
     * that MAC is not already there.
     */
    private BltcMeshCommand.GetMacListener mGetMacListener = new BltcMeshCommand.GetMacListener() {
        @Override
        public void receivceMac(int meshAddress, String macAddress, BltcLight.LightType type, BltcLight.SType sType) {
            // Locks on this listener object, so its own replies are handled one at a time.
            synchronized (this) {
                if (0xFF == meshAddress || 0xFE == meshAddress) {
                    return;
                }
                if (BltcLights.getInstance().isNotAvailable(type)) {
                    return;
                }
                if (!BltcLights.getInstance().isExist(macAddress)) {
                    BltcNewLight newLight = new BltcNewLight();
                    newLight.meshAddress = meshAddress;
                    newLight.macAddress = macAddress;
                    newLight.type = type;
                    newLight.sType = sType;
                    if (!isNewLightsExistMac(macAddress)){
                        newLight.name = getNewLightDefaultName(newLight);
                        newLightListAdapter.addLight(newLight);
                        String logInfo = "";
                        logInfo = ",type=" + newLight.type.name() + "("+ newLight.type.getTypeCode() + ")";
                        BltcDebug.DbgLog(TAG, "newLights add " + macAddress + logInfo);
                    }

                    if (!strangeLights.isExist(macAddress)) {
                        strangeLights.add(newLight);
                    }
                }
            }
        }
    };

    /**
     * Schedules the dialog dismissal to match the scan timeout (SCAN_SECONEDS × 1000 ms).
     * startScan(0) still idles the service first and then posts the scan with no delay.
     */
    private void scanNewLight() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialogBusy.dismiss();
            }
        }, SCAN_SECONEDS * 1000);
        startScan(0);
    }

    /**
     * Collects the MACs of the checked lights. With none checked it only logs; otherwise it passes
     * them as the MAC_LIST extra and stops listening for scan hits, so the list does not change
     * while the add dialog runs.
     */
    private void changeSelectedLightToUserMesh() {
        ArrayList<String> selectedLightMacAddressList = new ArrayList<>();
        for (BltcNewLight newLight : newLights) {
            if (newLight.isChecked) {
                selectedLightMacAddressList.add(newLight.macAddress);
            }
        }
        if (selectedLightMacAddressList.size() <= 0) {
            BltcDebug.DbgLog(TAG, "No selected new lights");
        } else {
            //push new lights macs to dialog for update mesh
            Intent intent = new Intent(this, BltcNewLightAddDialogActivity.class);
            intent.putExtra("MAC_LIST", selectedLightMacAddressList);
            startActivityForResult(intent, GET_UPDATE_SUCCESS_COUNT);
            mApplication.removeEventListener("com.telink.bluetooth.light.EVENT_LE_SCAN", this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for the add-dialog request, whatever its result code, closes this screen;
        // other request codes are ignored, including the super call.
        if (GET_UPDATE_SUCCESS_COUNT == requestCode) {
            super.onActivityResult(requestCode, resultCode, data);
            finishSelectNewLight();
        }
    }

    private void finishSelectNewLight() {
        // Result code 101 is returned to the caller with this activity's own launch intent.
        setResult(101, getIntent());
        finish();
    }

    /**
     * True only when both the UID field and the password field contain at least one character.
     */
    private boolean isFactoryMeshSettingReady() {
        return editTextUid.getText().length() != 0 && editTextPassword.getText().length() != 0;
    }

}
