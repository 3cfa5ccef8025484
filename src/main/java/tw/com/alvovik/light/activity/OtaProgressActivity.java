/*
 * Runs a firmware update through MyOTA, shows its progress, and blocks back navigation until the
 * update ends. onCreate reads three intent extras: the firmware file, an optional MAC address for
 * a direct-only update, and a continuation type. It then builds MyOTA with otaCallback, starts it,
 * and turns off auto-connect in BltcGridLightListActivity until the screen leaves. Progress
 * callbacks drive a direct bar and a mesh bar. Each device version report feeds OtaResultAdapter
 * and restarts a delayed result display, so the result appears once reports stop. Failures show an
 * error dialog, and leaving returns RESULT_OK or RESULT_OTA_FAIL.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;

import tw.com.alvovik.light.MeshCommand.MyOTA;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class OtaProgressActivity extends BaseActivity {
    private static final String TAG = OtaProgressActivity.class.getSimpleName();
    public static final int REQUEST_PROGRESS_OTA = 196876123;
    public static final String EXTRA_BIN_FILE_DATA ="Extra bin file data";

    public static final String EXTRA_UPDATE_MESH_ADDRESS_LIST = "OtaProgressActivity_UpdateDeviceMeshAddressList";

    public static final String EXTRA_DIRECT_OTA_MAC_ADDRESS = "Extra direct OTA mac address";
    /**
     * When this is non-empty, only the device with this MAC is targeted. The mesh bar and result
     * list stay hidden, and a version report from that device that differs from the file's version
     * fails the update.
     */
    private String mDirectOtaMacAddress = null;

    private BinFilesData.BinFileData mBinFileData;

    /**
     * False while an update runs, so back presses are ignored. It becomes true again through the
     * error dialog, the result display or a confirmed stop.
     */
    private boolean enableBackPressed = true;
    /**
     * Chooses what a back press returns: RESULT_OK once showOtaResult has run, RESULT_OTA_FAIL
     * before that.
     */
    private boolean isOtaComplete = false;
    private ImageView imageBack;
    private TextView textOtaMessage;
    private TextView textOtaResult;
    private TextView textDirectOtaProgress;
    private ProgressBar progressDirectOta;
    private TextView textMeshOtaProgress;
    private ProgressBar progressMeshOta;
    private GridView deviceList;
    private OtaResultAdapter mAdapter;
    private Button buttonStopMeshOta;

    /**
     * Runs the delayed result steps; onDestroy removes all of its pending posts.
     */
    private Handler mHandler = new Handler();

    private final ArrayList<Integer> mDeviceAddrList = new ArrayList<>();
    private MyOTA myOta;

    public static final int RESULT_OTA_FAIL = 954621;

    public static final String EXTRA_CONTINUE_MESH_OTA = "Extra continue mesh OTA";
    /**
     * Read from EXTRA_CONTINUE_MESH_OTA and passed to MyOTA. A value of 34 makes startOta skip
     * starting the update here.
     */
    private int continueType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_progress);

        // The file's version is compared with each device's reported version, and its name and
        // version appear in the completion message.
        mBinFileData = (BinFilesData.BinFileData) getIntent().getSerializableExtra(EXTRA_BIN_FILE_DATA);

        mDirectOtaMacAddress = getIntent().getStringExtra(EXTRA_DIRECT_OTA_MAC_ADDRESS);

        continueType = getIntent().getIntExtra(EXTRA_CONTINUE_MESH_OTA, 0);

        initView();

        myOta = new MyOTA(this, otaCallback, mBinFileData, continueType);
        startOta();

        // Auto-connect stays off for the whole update. onBackPressed and onDestroy both turn it
        // back on.
        BltcGridLightListActivity.setEnableAutoConnect(false);

        String macAddress = (TelinkLightApplication.getApp().getConnectDevice() == null
                || TelinkLightApplication.getApp().getConnectDevice().macAddress == null)
                ? "null" : TelinkLightApplication.getApp().getConnectDevice().macAddress;
        BltcDebug.DbgLog(TAG, "onCreate, connect device is " + macAddress);
    }

    private void initView() {
        imageBack = findViewById(R.id.image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The back arrow stays hidden until the update ends with a result or an error.
        imageBack.setVisibility(View.INVISIBLE);

        textOtaMessage = findViewById(R.id.textOtaMessage);

        textDirectOtaProgress = findViewById(R.id.textDirectOtaProgress);

        textMeshOtaProgress = findViewById(R.id.textMeshOtaProgress);

        textOtaResult = findViewById(R.id.textOtaResult);
        textOtaResult.setVisibility(View.INVISIBLE);

        progressDirectOta = findViewById(R.id.progressDirectOta);
        progressDirectOta.setProgress(0);

        progressMeshOta = findViewById(R.id.progressMeshOta);
        progressMeshOta.setProgress(0);

        deviceList = findViewById(R.id.deviceList);
        deviceList.setVisibility(View.INVISIBLE);

        mAdapter = new OtaResultAdapter(this);
        deviceList.setAdapter(mAdapter);

        buttonStopMeshOta = findViewById(R.id.buttonStopMeshOta);
        buttonStopMeshOta.setVisibility(View.INVISIBLE);
        buttonStopMeshOta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMeshOTA();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back presses do nothing while the update runs.
        if (!enableBackPressed)
            return;

        // The returned code depends only on whether the result was shown, not on how many devices
        // failed.
        if (isOtaComplete) {
            BltcDebug.DbgLog(TAG, "setResult RSUULT_OK");
            setResult(RESULT_OK);
        } else {
            BltcDebug.DbgLog(TAG, "setResult RSUULT_OTA_FAIL");
            setResult(RESULT_OTA_FAIL);
        }
        super.onBackPressed();
        OtaProgressActivity.this.finish();

        BltcGridLightListActivity.setEnableAutoConnect(true);
    }

    /**
     * A null or empty MAC means a mesh update.
     */
    private boolean isDirectOtaOnly() {
        return mDirectOtaMacAddress != null && mDirectOtaMacAddress.length() > 0;
    }

    private void startOta() {
        textOtaMessage.setText(getString(R.string.ota_processing_message));
        textOtaResult.setVisibility(View.INVISIBLE);
        deviceList.setVisibility(View.INVISIBLE);
        enableBackPressed = false;
        // Keeps the screen awake during the update; the error and result paths clear this flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // For a direct-only update the target must be handed to MyOTA before startOta, and the
        // mesh progress row is hidden.
        if (isDirectOtaOnly()) {
            myOta.setDirectOTATarget(mDirectOtaMacAddress);
            textMeshOtaProgress .setVisibility(View.INVISIBLE);
            progressMeshOta.setVisibility(View.INVISIBLE);
        }

        // When continueType is 34, the MyOTA object is still built but the update is not started
        // from here.
        if (continueType != 34)
            myOta.startOta();


    }

    /**
     * Ends the wait as a failure: it unlocks back, shows the back arrow and lets the screen sleep.
     * Confirming the dialog goes through onBackPressed, which returns RESULT_OTA_FAIL because
     * isOtaComplete is still false.
     */
    private void showErrorDialog() {
        enableBackPressed = true;
        imageBack.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        BltcDialogMessage dialog = new BltcDialogMessage(OtaProgressActivity.this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.message_ota_fail));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.show();
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                onBackPressed();
            }
        });
    }

    private void showOtaResult() {
        // Marks success so that a later back returns RESULT_OK. The result count and device list
        // are shown only for a mesh update.
        isOtaComplete = true;
        enableBackPressed = true;
        textOtaMessage.setText(mBinFileData.name + " " + mBinFileData.ver + " " + getString(R.string.ota_complete));
        imageBack.setVisibility(View.VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!isDirectOtaOnly()) {
            textOtaResult.setVisibility(View.VISIBLE);
            deviceList.setVisibility(View.VISIBLE);
        }

        buttonStopMeshOta.setVisibility(View.INVISIBLE);

        DeviceInfo ci = TelinkLightApplication.getApp().getConnectDevice();
        String macAddress = (ci != null && ci.macAddress != null)
                ? ci.macAddress : "null";
        BltcDebug.DbgLog(TAG, "showOtaResult, connected device is " + macAddress);
    }

    private void updateTextOtaResult(int success, int fail) {
        // Fills the string's two format arguments with the success and fail counts, in that order.
        textOtaResult.setText(String.format(getString(R.string.ota_result_with_success_fail_cnt), success, fail));
    }

    /**
     * Callbacks from MyOTA. The progress, version-check and onError paths move their work to the
     * UI thread with runOnUiThread; meshError, onScanTimeout and parseFileError call
     * showErrorDialog directly.
     */
    private MyOTA.Callback otaCallback = new MyOTA.Callback() {
        @Override
        public void updateFileVersion(String verString) {
            BltcDebug.DbgLog(TAG, "updateFileVersion " + verString);
        }

        @Override
        public void onOTAComplete(String name) {
            BltcDebug.DbgLog(TAG, "onOTAComplete," + name);
        }

        @Override
        public void meshError() {
            BltcDebug.DbgLog(TAG, "meshError");
            showErrorDialog();
        }

        @Override
        public void OTAProgress(final int per) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDirectOta.setProgress(per);
                    textDirectOtaProgress.setText(getString(R.string.direct_ota_progress) + "," + per + "%");
                    // During direct progress the stop button is hidden, so a mesh stop is offered
                    // only while mesh progress is reported.
                    buttonStopMeshOta.setVisibility(View.INVISIBLE);
                }
            });
        }

        @Override
        public void MeshOTAProgress(final int per) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Mesh progress means the direct stage is over, so the direct bar is forced to
                    // 100% if it had not reached it.
                    if (progressDirectOta.getProgress() != 100) {
                        progressDirectOta.setProgress(100);
                        textDirectOtaProgress.setText(getString(R.string.direct_ota_progress) + ",100%");
                    }
                    progressMeshOta.setProgress(per);
                    textMeshOtaProgress.setText(getString(R.string.mesh_ota_progress) + "," + per + "%");
                    buttonStopMeshOta.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void onScanTimeout(Runnable runnable1, Runnable runnable2) {
            BltcDebug.DbgLog(TAG, "onScanTimeout, quit");
            // The first runnable from MyOTA runs before the error dialog appears.
            runnable1.run();
            showErrorDialog();
        }

        @Override
        public void parseFileError() {
            BltcDebug.DbgLog(TAG, "parseFileError");
            showErrorDialog();
        }

        @Override
        public void doFinish() {
            BltcDebug.DbgLog(TAG, "doFinish");
        }

        @Override
        public void updateDeviceVersion(int meshAddress, String fwVer) {
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddress);
            // Reports for addresses not in BltcLights are dropped before they reach the adapter or
            // the timer.
            if (light == null) {
                BltcDebug.DbgLog(TAG, "meshAddress " + meshAddress + " is not exist in BltcLights");
                return;
            }

            if (fwVer != null) {
                // A null version leaves the light's stored version unchanged here, but the adapter
                // still receives null and sets it.
                light.fwVer = fwVer;
                BltcDebug.DbgLog(TAG, "updateDeviceVersion, " + light.name + ",fwVer="+light.fwVer+",status="+light.status.name());
            } else {
                BltcDebug.DbgLog(TAG, "version is null");
            }

            mAdapter.updateFwVer(meshAddress, fwVer);

            // restart the delay so the result is shown once after the last version report
            mHandler.removeCallbacks(runnableShowOtaResult);
            // Example: reports at 0 ms, 1000 ms and 2000 ms each reschedule the runnable, so it
            // runs once at 3500 ms, and the result appears 1500 ms after that.
            mHandler.postDelayed(runnableShowOtaResult, 1500L);

            // In a direct-only update, reports from other devices still feed the list and the
            // timer. Only the target's report is checked: a null or different version cancels the
            // pending result and shows the error instead.
            if (isDirectOtaOnly()) {
                if (!(light.macAddress.equals(mDirectOtaMacAddress)))
                    return;

                if (light.fwVer == null || !(light.fwVer.equals(mBinFileData.ver))) {
                    mHandler.removeCallbacks(runnableShowOtaResult);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog();
                        }
                    });
                }
            }
        }

        @Override
        public void onError(String errMsg) {
            BltcDebug.DbgLog(TAG, "onError," + errMsg);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog();
                }
            });
        }
    };

    /**
     * Ends in two delayed steps. After 500 ms it asks TelinkLightService's adapter to update
     * notifications; after 1500 ms it shows the result and rebuilds the device list. The result
     * therefore appears about 3000 ms after the last version report.
     */
    private Runnable runnableShowOtaResult = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "runnableShowOtaResult run");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "runnableShowOtaResult, enable autoConnect and trig online status notify");
                    BltcDebug.DbgLog(TAG, "runnableShowOtaResult, isLogIn=" + TelinkLightService.Instance().isLogin());
                    TelinkLightService.Instance().getAdapter().updateNotification();
                }
            }, 500L);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    BltcDebug.DbgLog(TAG, "runnableShowOtaResult, show OTA result");
                    showOtaResult();
                    mAdapter.notifyDataSetChanged();
                }
            }, 1500L);
            // The stop button is hidden as soon as the ending starts, not 1500 ms later when the
            // result appears.
            buttonStopMeshOta.setVisibility(View.INVISIBLE);
        }
    };

    @Override
    protected void onDestroy() {
        // Pending result steps would otherwise still run after the screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        // Auto-connect is restored even when the screen is destroyed without a back press.
        BltcGridLightListActivity.setEnableAutoConnect(true);
        super.onDestroy();
    }

    /**
     * Asks for confirmation first. Confirming stops MyOTA, unlocks back and leaves, returning
     * RESULT_OTA_FAIL because isOtaComplete is still false; cancelling changes nothing.
     */
    private void stopMeshOTA() {
        BltcDialogConfirm dialog = new BltcDialogConfirm(OtaProgressActivity.this);
        dialog.setTitle(getString(R.string.warnning_title));
        dialog.setMessage(getString(R.string.stop_mesh_fw_upgrade));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.show();
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                if (myOta != null) myOta.stopOTA();
                enableBackPressed = true;
                onBackPressed();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });


    }

    /**
     * Lists the devices that reported a version during this update, in order of their first
     * report, and marks those not on the file's version with the minus icon.
     */
    public class OtaResultAdapter extends BltcIconListAdapter {
        ArrayList<BltcLight> mDevices = new ArrayList<>();
        public OtaResultAdapter(Context context) {
            super(context);
            super.setSelectedMode(SelectMode.MULTI_SELECT);
            super.setSelectedIcon(R.drawable.icon_mark_minus);
        }

        /**
         * A new address is looked up in BltcLights and added only if it exists and is available. A
         * known address just takes the new version, which may be null. The version is written onto
         * the shared BltcLight object itself.
         */
        public void updateFwVer(int meshAddress, String fwVer) {
            BltcLight light = getDeviceByMeshAddr(meshAddress);
            if (light == null) {
                light = BltcLights.getInstance().getByMeshAddress(meshAddress);

                if (light == null) {
                    return;
                }

                if (BltcLights.getInstance().isNotAvailable(light)) {
                    return;
                }

                light.fwVer = fwVer;
                mDevices.add(light);
            } else {
                light.fwVer = fwVer;
            }
        }

        /**
         * Linear scan. Each address appears at most once, because updateFwVer adds a device only
         * when this lookup misses.
         */
        private BltcLight getDeviceByMeshAddr(int meshAddress) {
            for (int i = 0; i < mDevices.size(); i++) {
                if (mDevices.get(i).meshAddress == meshAddress)
                    return mDevices.get(i);
            }

            return null;
        }

        @Override
        public void notifyDataSetChanged() {

            ArrayList<Integer> iconResIds = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (int i = 0; i < mDevices.size(); i++) {
                // Icons reflect each device's current online or offline state when the list is
                // rebuilt.
                iconResIds.add(BltcLights.getInstance().getLightIconResIdOnOrOffLine(mDevices.get(i)));
                names.add(mDevices.get(i).name);
            }

            super.setData(
                    iconResIds.toArray(new Integer[iconResIds.size()]),
                    names.toArray(new String[names.size()]));

            ArrayList<String> subNames = new ArrayList<>();
            // Each device's version is shown as its subtitle, in the same order as the names.
            for (int i = 0; i < mDevices.size(); i++)
                subNames.add(mDevices.get(i).fwVer);
            super.setSubNames(subNames);
            super.setSubNameVisibility(View.VISIBLE);

            // devices not on the target version are marked as failed
            int failCount = 0;
            for (int i = 0; i < mDevices.size(); i++) {
                BltcLight light = mDevices.get(i);
                // Example: three devices, one on the file's version and two reporting null or
                // another version, give failCount 2 and mark rows 1 and 2.
                if (light.fwVer == null || !(light.fwVer.equals(mBinFileData.ver))) {
                    failCount++;
                    super.setSelected(i, true);

                }
            }

            // Continuing the example, successCnt is 3 - 2 = 1, and the text shows 1 success and 2
            // failures.
            final int successCnt = (mDevices.size() - failCount >= 0) ? mDevices.size() - failCount : 0;
            final int failCnt = failCount;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateTextOtaResult(successCnt, failCnt);
                }
            });

            super.notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            // Rows are display-only, so the failure marks set above cannot be changed by touch.
            v.setOnClickListener(null);
            v.setOnLongClickListener(null);
            return v;
        }
    }
}
