/*
 * Lets the user pick a firmware image from BinFilesData, shows which online mesh lights match it
 * along with their firmware versions, and opens OtaProgressActivity to upgrade them over the mesh.
 * Each onStart reloads any saved OTA target into the app's Mesh. If an OTA is marked as in
 * progress, it asks that device for its OTA state and offers to resume or stop. Otherwise it
 * refreshes firmware versions and missing MAC addresses through CheckDevicesFwVerAndMacAddrHelper,
 * then fills the device grid. The start button checks whether the mesh is busy with an OTA, checks
 * excluded devices and versions, connects to a matching device and launches the progress screen.
 * mSelectedBinFile is shared: list selection or resuming sets it, and the adapter, the checks and
 * the connect step read it.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.MeshCommand.CheckOtaBusyHelper;
import tw.com.alvovik.light.MeshCommand.GetAllFwVerHelper;
import tw.com.alvovik.light.MeshCommand.GetMacRunnable;
import tw.com.alvovik.light.MeshCommand.GetOtaStateHelper;
import tw.com.alvovik.light.MeshCommand.MeshCmdQueue;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BinFilesData;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.model.OtaDevice;
import tw.com.alvovik.light.model.ToggleMenuAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;

public class OtaSelectBinActivity extends BaseActivity {

    private ListView listBin;
    private ToggleMenuAdapter binFileAdapter;
    /**
     * Display labels built as "name ver", in the same order as BinFilesData, so a list position is
     * also a BinFilesData index.
     */
    private ArrayList<String> binFileNames = new ArrayList<String>();
    private ImageView imageBack;
    private MatchBinFileDevicesAdapter devicesAdapter;
    private GridView gridDevices;
    /**
     * Created while the activity is constructed, so it posts to the main thread's Looper; used
     * only for the one-second delay before opening the OTA screen.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until the user picks a list entry or connectOtaDevice finds a file matching the resumed
     * device; updateDevices empties the grid while it is null.
     */
    private BinFilesData.BinFileData mSelectedBinFile;
    private BltcTwoButtonBar twoButtonBar;
    private String TAG = OtaSelectBinActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota_select_bin);

        // collect bin file names
        collectBinFilesData();

        // display binFile on listView
        binFileAdapter = new ToggleMenuAdapter(this, binFileNames);
        listBin = (ListView) findViewById(R.id.list_bin_selector);
        listBin.setAdapter(binFileAdapter);
        // Selecting an entry sets mSelectedBinFile, rebuilds the grid for that file and reveals
        // the button bar.
        binFileAdapter.setSelectChangedListener(onSelectChangedListener);


        // display devices on gridView
        devicesAdapter = new MatchBinFileDevicesAdapter(this);
        gridDevices = (GridView) findViewById(R.id.grid_devices);
        gridDevices.setAdapter(devicesAdapter);

        // back to the main activity
        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });

        twoButtonBar = (BltcTwoButtonBar)findViewById(R.id.bltcTwoButtonBar);
        // Hidden until onSelectChanged shows it, so the start action cannot run before a bin file
        // is chosen.
        twoButtonBar.setVisibility(View.INVISIBLE);
        twoButtonBar.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                // Left starts the OTA flow; it always begins with the busy check, never with a
                // direct connection.
                checkOtaBusy();
            }

            @Override
            public void clickRight() {
                onBackPressed();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
        BltcDebug.DbgLog(TAG, "onStart");
        // Runs before the branch so the Mesh's otaDevice reflects the persisted record; this
        // repeats on every onStart, including returns from the progress screen.
        loadOtaDevice();

        if(TelinkLightApplication.getApp().getMesh().isOtaProcessing() == true) {
            checkOtaDeviceState();
        } else {
            checkDevicesFwVer();
        }
    }

    /**
     * Maps the saved OTA target's MAC to a known light and asks it for its OTA state; every
     * outcome ends in either the resume/stop prompt or a normal refresh through checkDevicesFwVer.
     */
    private void checkOtaDeviceState() {
        String mac = TelinkLightApplication.getApp().getMesh().otaDevice.mac;
        BltcDebug.DbgLog(TAG, "checkOtaDeviceState, mac="+ (mac == null? "null" : mac) );
        final BltcLight device = BltcLights.getInstance().getByMacAddress(mac);
        // A MAC that no known light carries leaves nothing to resume, so the screen falls back to
        // the normal refresh.
        if(device == null) {
            BltcDebug.DbgLog(TAG, "checkOtaDeviceState, no saved otaDevice");
            checkDevicesFwVer();
            return;
        }

        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();

        GetOtaStateHelper getOtaStateHelper = new GetOtaStateHelper(device.meshAddress, new GetOtaStateHelper.Callback() {
            @Override
            public void receiveOtaState(int deviceAddr, HashMap<Integer, BltcMeshCommand.OtaState> states) {
                // Replies for other addresses are ignored without dismissing the busy dialog; only
                // a reply from the target device closes it.
                if(deviceAddr != device.meshAddress) { return; }

                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }

                BltcMeshCommand.OtaState otaState = states.get(device.meshAddress);
                BltcDebug.DbgLog(TAG, "GetOtaStateHelper, device="+ device.name + ",otaState="
                        + (otaState == null ? "null" : otaState.name()) );
                // A null state or an unlisted state refreshes but keeps the saved target; MASTER
                // prompts to continue or stop; IDLE or COMPLETE means the run has ended, so the
                // target is cleared before refreshing.
                if(otaState == null) {
                    checkDevicesFwVer();
                } else if(otaState.equals(BltcMeshCommand.OtaState.MASTER)) {
                    continueMeshOtaOrStop();
                } else if(otaState.equals(BltcMeshCommand.OtaState.IDLE) || otaState.equals(BltcMeshCommand.OtaState.COMPLETE)) {
                    clearOtaDevice();
                    checkDevicesFwVer();
                } else {
                    checkDevicesFwVer();
                }
            }

            @Override
            public void onError(String reason) {
                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }

                BltcDebug.DbgLog(TAG, "GetOtaStateHelper, onError");
                checkDevicesFwVer();
            }
        });
        getOtaStateHelper.start();

    }

    /**
     * Returns silently, leaving the grid unchanged, when the service is missing or not logged in;
     * otherwise a busy dialog stays up until the helper reports its end.
     */
    private void checkDevicesFwVer() {
        if (TelinkLightService.Instance() == null) {
            BltcDebug.DbgLog(TAG, "checkDevicesFwVer, TelinkLightService.Instance()=null");
            return;
        }
        if(TelinkLightService.Instance().isLogin() == false) {
            return;
        }

        final BltcBusyDialog bltcBusyDialog = new BltcBusyDialog(OtaSelectBinActivity.this);
        bltcBusyDialog.show();
        CheckDevicesFwVerAndMacAddrHelper checkDevicesFwVerHelper =
                new CheckDevicesFwVerAndMacAddrHelper(new CheckDevicesFwVerAndMacAddrEndCallback() {
            @Override
            public void onCheckEnd() {
                // updateDevices runs on whatever thread calls onCheckEnd; only the list
                // notification and the dialog dismissal are posted to the UI thread.
                devicesAdapter.updateDevices(mSelectedBinFile);
                // display device list
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicesAdapter.notifyDataSetChanged();
                        if (bltcBusyDialog != null && bltcBusyDialog.isShowing()) {
                            bltcBusyDialog.dismiss();
                        }
                    }
                });
            }
        });
        checkDevicesFwVerHelper.start();
    }

    private ToggleMenuAdapter.OnSelectChangedListener onSelectChangedListener =
            new ToggleMenuAdapter.OnSelectChangedListener() {
        @Override
        public void onSelectChanged(int position) {
            // The position indexes BinFilesData directly; this holds because collectBinFilesData
            // built the labels in the same order.
            mSelectedBinFile = BinFilesData.getInstance().get(position);
            BltcDebug.DbgLog(TAG, "onSelectChangedListener, position="+ position
                    +"," + mSelectedBinFile.name+" " +mSelectedBinFile.ver);
            devicesAdapter.updateDevices(mSelectedBinFile);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    devicesAdapter.notifyDataSetChanged();
                    twoButtonBar.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private void collectBinFilesData() {
        // Cleared first so a repeat call does not duplicate labels; a file named LightA with
        // version V2 gives the label "LightA V2".
        binFileNames.clear();
        for (int i=0; i< BinFilesData.getInstance().size(); i++) {
            BinFilesData.BinFileData binFile = BinFilesData.getInstance().get(i);
            binFileNames.add(binFile.name + " " + binFile.ver);
        }
    }

    private void loadOtaDevice() {
        // The loaded value is assigned even when null, which replaces any in-memory target left
        // from earlier.
        OtaDevice mOtaDevice = MiscSetting.loadOtaDevice();
        Mesh mesh =  TelinkLightApplication.getApp().getMesh();
        mesh.otaDevice = mOtaDevice;
        // Writes the changed Mesh back through the application so later getMesh calls see the
        // loaded target.
        TelinkLightApplication.getApp().setupMesh(mesh);

        String otaDeviceMac = "null";
        if(mOtaDevice != null) {
            // The log label falls back to toString when the saved record has no MAC.
            if(mOtaDevice.mac != null) {  otaDeviceMac = mOtaDevice.mac; }
            else { otaDeviceMac = mOtaDevice.toString();}
        }
        BltcDebug.DbgLog(TAG, "loadOtaDevice, "+ otaDeviceMac);
    }

    /**
     * True only if the saved target is complete, belongs to the current mesh's name and password,
     * maps to a known light, and that light's otaCode equals the selected file's. checkOtaBusy
     * uses this to tell its own resumable run from another one; for example, a target saved on
     * mesh A while the app is on mesh B gives false.
     */
    private boolean isMatchOtaDevice() {
        OtaDevice otaDevice = TelinkLightApplication.getApp().getMesh().otaDevice;
        if (otaDevice == null) { return false; }

        if (TextUtils.isEmpty(otaDevice.meshName)
                || TextUtils.isEmpty(otaDevice.meshPwd)
                || TextUtils.isEmpty(otaDevice.mac)) {
            return false;
        }

        Mesh mesh = TelinkLightApplication.getApp().getMesh();
        if (!otaDevice.meshName.equals(mesh.name)
                || !otaDevice.meshPwd.equals(mesh.password)) {
            return false;
        }

        BltcLight device = BltcLights.getInstance().getByMacAddress(otaDevice.mac);
        if(device == null) {return false;}
        if( !(mSelectedBinFile.otaCode == device.otaCode) ) { return false;}
        return true;
    }

    private void checkOtaBusy() {
        BltcDebug.DbgLog(TAG, "checkOtaBusy");
        final BltcBusyDialog busyDialog = new BltcBusyDialog(OtaSelectBinActivity.this);
        busyDialog.show();
        CheckOtaBusyHelper checkOtaBusyHelper = new CheckOtaBusyHelper(new CheckOtaBusyHelper.Callback() {
            @Override
            public void getOtaBusy(boolean isOtaBusy) {
                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }

                BltcDebug.DbgLog(TAG, "checkOtaBusy. isBusy="+ isOtaBusy);
                // Busy with the matching target, or not busy at all, both proceed; busy with
                // anything else only shows a warning and starts nothing.
                if(isOtaBusy == true) {
                    if(isMatchOtaDevice()) {
                        prepareMeshOTA();
                    } else {
                        showOtaBusyDialog();
                    }
                } else {
                    prepareMeshOTA();
                }
            }

            @Override
            public void onError(String reason) {
                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }

                BltcDebug.DbgLog(TAG, "checkOtaBusy, onError,"+ reason);
            }
        });
        checkOtaBusyHelper.start();
    }

    /**
     * Shown when the mesh reports an OTA in progress that isMatchOtaDevice does not accept.
     */
    private void showOtaBusyDialog() {
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.warnning_title));
        dialogMessage.setMessage(getString(R.string.mesh_ota_busy_message));
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.show();
    }

    /**
     * Checks run in order: first devices marked in the grid, then whether any device needs the
     * upgrade, then the connection. Confirming the excluded-device prompt connects straight away,
     * skipping the version check; cancelling does nothing.
     */
    private void prepareMeshOTA() {
        if(doHaveCanNotOtaDevice()) {
            final BltcDialogConfirm bltcDialogConfirm = new BltcDialogConfirm(this);
            bltcDialogConfirm.setTitle(getString(R.string.attention_title));
            bltcDialogConfirm.setMessage(getString(R.string.can_not_ota_device_exist_message));
            bltcDialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
            bltcDialogConfirm.show();
            bltcDialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
                @Override
                public void onPositiveButtonClick(View v) {
                    connectMatchBinFileDevice();
                }

                @Override
                public void onNegativeButtonClick(View v) {

                }
            });
        } else if(isAllDevicesNoNeedUpgrade()) {
            final BltcDialogMessage bltcDialogMessage = new BltcDialogMessage(this);
            bltcDialogMessage.setTitle(getString(R.string.attention_title));
            bltcDialogMessage.setMessage(getString(R.string.all_device_no_need_updgrade));
            bltcDialogMessage.setButtonName(getString(R.string.button_confirm));
            bltcDialogMessage.show();
        } else {
            connectMatchBinFileDevice();
        }
    }

    /**
     * Returns false as soon as one listed device has an unknown version or one that
     * String.compareTo orders before the file's version. An empty grid returns true, so the "no
     * need to upgrade" message appears when no device matches.
     */
    private boolean isAllDevicesNoNeedUpgrade() {
        for(int i=0; i<devicesAdapter.getCount(); i++) {
            if(devicesAdapter.getDevice(i).fwVer == null) {
                return false;
            } else if( (devicesAdapter.getDevice(i).fwVer.compareTo(mSelectedBinFile.ver)) < 0 ) {
                return false;
            } else {
                // continue
            }
        }
        return true;
    }

    /**
     * True if any grid entry is selected; in this multi-select adapter, selected entries carry the
     * minus icon.
     */
    private boolean doHaveCanNotOtaDevice() {
        for(int i=0; i<devicesAdapter.getCount(); i++) {
            if(devicesAdapter.isSelected(i))  {
                return true;
            }
        }
        return false;
    }

    /**
     * Continue reconnects to the saved target and resumes; stop cancels the mesh OTA.
     */
    private void continueMeshOtaOrStop() {
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.mesh_ota));
        dialogConfirm.setMessage(getString(R.string.continue_mesh_ota_or_stop));
        dialogConfirm.setButtonName(getString(R.string.button_continue), getString(R.string.button_stop));
        dialogConfirm.show();
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                connectOtaDevice();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                stopMeshOta();
            }
        });
    }

    /**
     * Sends the stop command, forgets the target, and then refreshes so the grid shows current
     * versions.
     */
    private void stopMeshOta() {
        BltcDebug.DbgLog(TAG, "Stop mesh OTA");
        BltcMeshCommand.getInstance().stopMeshOTACommand();
        clearOtaDevice();
        checkDevicesFwVer();
    }

    /**
     * Clears both the in-memory Mesh copy and the persisted record, so the next loadOtaDevice
     * restores nothing.
     */
    private void clearOtaDevice() {
        BltcDebug.DbgLog(TAG, "clearOtaDevice");
        Mesh mesh =  TelinkLightApplication.getApp().getMesh();
        mesh.otaDevice = null;
        TelinkLightApplication.getApp().setupMesh(mesh);
        MiscSetting.removeOtaDevice();
    }

    private void connectOtaDevice() {
        // Auto-connect stays off only during this targeted connection; every path through both
        // callbacks turns it back on.
        BltcGridLightListActivity.setEnableAutoConnect(false);
        final BltcBusyDialog busyDialog = new BltcBusyDialog(OtaSelectBinActivity.this);
        busyDialog.show();

        final Mesh mesh = TelinkLightApplication.getApp().getMesh();
        BltcDebug.DbgLog(TAG, "connectOtaDevice, mac="+ mesh.otaDevice.mac );
        final ConnectToSpecificDevice connectToSpecificDevice  = new ConnectToSpecificDevice();
        connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo info) {
                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }

                // A connection to a different MAC is abandoned after closing the dialog, so no OTA
                // starts.
                if(info.macAddress.equals(mesh.otaDevice.mac) == false) {
                    BltcDebug.DbgLog(TAG, "connectOtaDevice "+ info.macAddress
                            + " is not match mesh.otaDevice "+ mesh.otaDevice.mac);
                    BltcGridLightListActivity.setEnableAutoConnect(true);
                    return;
                }
                BltcGridLightListActivity.setEnableAutoConnect(true);
                TelinkLightService.Instance().getAdapter().updateNotification();


                // The connected MAC must also belong to a known light, because its otaCode selects
                // the bin file below.
                final BltcLight light = BltcLights.getInstance().getByMacAddress(info.macAddress);
                if(light == null) {
                    BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected, "+ info.macAddress
                            + " is not exist in BltcLights");
                    return;
                }

                BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected,  "+ light.name);
                final BltcBusyDialog bltcBusyDialog = new BltcBusyDialog(OtaSelectBinActivity.this);
                bltcBusyDialog.show();
                // Versions and MACs are refreshed before matching, so isMatch sees current data
                // for the light.
                CheckDevicesFwVerAndMacAddrHelper checkDevicesFwVerHelper =
                        new CheckDevicesFwVerAndMacAddrHelper(new CheckDevicesFwVerAndMacAddrEndCallback() {
                    @Override
                    public void onCheckEnd() {
                        // Takes the first BinFilesData entry whose isMatch accepts the light. If
                        // none matches, mSelectedBinFile keeps its earlier value, which may be
                        // null.
                        for(int i=0; i<BinFilesData.getInstance().size(); i++) {
                            BinFilesData.BinFileData binFileData = BinFilesData.getInstance().get(i);
                            if(binFileData.isMatch(light)) {
                                mSelectedBinFile = BinFilesData.getInstance().get(i);
                                break;
                            }
                        }
                        BltcDebug.DbgLog(TAG, "connectOtaDevice, mDevice.otaCode="+ light.otaCode
                                +",mSelectedBinFile="+ (mSelectedBinFile == null ? "null" : mSelectedBinFile.name));
                        if (bltcBusyDialog != null && bltcBusyDialog.isShowing()) {
                            bltcBusyDialog.dismiss();
                        }

                        if(mSelectedBinFile != null) {
                            BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected, matched bin file is "+
                                    mSelectedBinFile.name + ", startOtaProgress");
                            if(busyDialog != null && busyDialog.isShowing()) {
                                busyDialog.dismiss();
                            }
                            // Opens the progress screen with the resume extra rather than through
                            // startOtaProgress.
                            startOtaProgressContinueMeshOta(mSelectedBinFile);

                        } else {
                            BltcDebug.DbgLog(TAG, "connectOtaDevice, onConnected, no matched bin file");
                        }
                    }
                });
                checkDevicesFwVerHelper.start();

                try {
                    // The connector's finalize is called directly once a result has been handled;
                    // any Throwable it throws is only printed.
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                BltcDebug.DbgLog(TAG, "connectOtaDevice, failed");
                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                BltcGridLightListActivity.setEnableAutoConnect(true);

                // After a failure, the user chooses between retrying and leaving.
                retryConnectOtaDeviceOrNot();

                try {
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        // The connector is given the saved target's MAC, unlike connectMatchBinFileDevice, which
        // passes the selected bin file.
        connectToSpecificDevice.start(mesh.otaDevice.mac);
    }

    /**
     * Confirm calls connectOtaDevice again, so retries continue until the user cancels; cancel
     * restarts auto-connect and closes the screen.
     */
    private void retryConnectOtaDeviceOrNot() {
        final BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.warnning_title));
        dialogConfirm.setMessage(getString(R.string.retry_connect));
        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.show();
        dialogConfirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                connectOtaDevice();
            }

            @Override
            public void onNegativeButtonClick(View v) {
                BltcGridLightListActivity.autoConnect();
                onBackPressed();
            }
        });
    }

    /**
     * Connects to a device chosen by the selected bin file, using the start overload that takes a
     * BinFileData.
     */
    private void connectMatchBinFileDevice() {
        BltcGridLightListActivity.setEnableAutoConnect(false);

        final BltcBusyDialog busyDialog = new BltcBusyDialog(this);
        busyDialog.show();

        final ConnectToSpecificDevice connectToSpecificDevice  = new ConnectToSpecificDevice();
        connectToSpecificDevice.setCallback(new ConnectToSpecificDevice.ConnectToSpecificDeviceCallback() {
            @Override
            public void onConnected(DeviceInfo info) {
                BltcGridLightListActivity.setEnableAutoConnect(true);
                TelinkLightService.Instance().getAdapter().updateNotification();

                // After connecting, the busy dialog stays up and the progress screen opens 1*1000
                // ms later on the main thread, using the mSelectedBinFile value at that moment.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (busyDialog != null && busyDialog.isShowing()) {
                            busyDialog.dismiss();
                        }
                        startOtaProgress(mSelectedBinFile);
                    }
                }, 1*1000);

                try {
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }

            @Override
            public void onFailed() {
                BltcGridLightListActivity.setEnableAutoConnect(true);

                if(busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }

                // A failed connection shows the no-matching-device message, but only while the
                // activity is showing.
                showConfirmNearDevice();

                try {
                    connectToSpecificDevice.finalize();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        });
        connectToSpecificDevice.start(mSelectedBinFile);
    }

    /**
     * BinFileData is passed through putExtra, so it must be one of the types an Intent extra
     * accepts; the request code is the one onActivityResult checks.
     */
    private void startOtaProgress(BinFilesData.BinFileData binFileData) {
        Intent intent = new Intent(this, OtaProgressActivity.class);
        intent.putExtra("Extra bin file data", binFileData);
        startActivityForResult(intent, 196876123);
    }

    private void startOtaProgressContinueMeshOta(BinFilesData.BinFileData binFileData) {
        Intent intent = new Intent(this, OtaProgressActivity.class);
        intent.putExtra("Extra bin file data", binFileData);
        // Both launchers share the same request code, so onActivityResult handles a resumed run
        // and a new one the same way.
        intent.putExtra("Extra continue mesh OTA", 34);
        startActivityForResult(intent, 196876123);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK closes this screen; resultCode 954621 and any other code are only logged. The
        // screen then stays open, and its onStart runs the state check again.
        if (requestCode == 196876123) {
            if(resultCode ==  RESULT_OK) {
                BltcDebug.DbgLog(TAG, "onActivityResult, RESULT_OK");
                onBackPressed();
            } else if(resultCode == 954621) {
                BltcDebug.DbgLog(TAG, "onActivityResult, OTA fail");
            } else {
                BltcDebug.DbgLog(TAG, "onActivityResult, unknow resultCode="+ resultCode);
            }
        }
    }

    private void showConfirmNearDevice() {
        // Returns early unless the isShowing flag inherited from BaseActivity is true.
        if(false == isShowing) { return; }

        final BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.attention_title));
        dialogMessage.setMessage(getString(R.string.message_ota_no_match_device));
        dialogMessage.setButtonName(getString(R.string.button_confirm));
        dialogMessage.show();
    }

    private void queryAllLight() {
        BltcMeshCommand.getInstance().queryStatus(0xffff);
        BltcMeshCommand.getInstance().addQueryStatusListener(queryStatusListener);
    }

    private BltcMeshCommand.QueryStatusListener queryStatusListener = new BltcMeshCommand.QueryStatusListener() {
        @Override
        public void onReceivedStatus(int deviceAddr, int gpOnOff, int alpha, int rgbLight, byte devType, int lumLight) {

            BltcLight device = BltcLights.getInstance().getByMeshAddress(deviceAddr);
            if (device == null) {
                return;
            }

            // update device
            device.meshAddress = deviceAddr;
            device.color = gpOnOff;
            device.colorTemperature = alpha;
            device.color = rgbLight;
            device.mode = devType;
            device.brightness = lumLight;
        }
    };

    @Override
    public void onBackPressed() {
        BltcDebug.DbgLog(TAG, "onBackPressed");
        finish();
    }

    /**
     * Single notice that firmware versions and pending MAC lookups are all done, or that the check
     * was skipped because the service was not logged in.
     */
    private interface CheckDevicesFwVerAndMacAddrEndCallback {
        void onCheckEnd();
    }

    /**
     * Gathers firmware versions and missing MAC addresses for the known lights, then reports
     * through the callback. isGetFwOk turns true when version results arrive. needGetMacMap maps
     * each mesh address awaiting a MAC to whether its request has answered. checkend runs after
     * each event and fires the callback once versions are in and every map value is true.
     */
    private class CheckDevicesFwVerAndMacAddrHelper {
        private boolean isGetFwOk = false;
        private HashMap<Integer, Boolean> needGetMacMap = new HashMap<Integer, Boolean>();
        private BltcLights bltcLights = BltcLights.getInstance();
        private CheckDevicesFwVerAndMacAddrEndCallback mCheckEndallback = null;

        public CheckDevicesFwVerAndMacAddrHelper(CheckDevicesFwVerAndMacAddrEndCallback callback) {
            mCheckEndallback = callback;
        }

        public void start() {
            // Order matters: request versions, find the lights that lack a MAC, queue their
            // requests, then call checkend once for results that were already complete. Without a
            // login, the callback fires immediately.
            if(TelinkLightService.Instance().isLogin() == true) {
                BltcDebug.DbgLog(TAG, "Check FW and Stype start");
                getAllFw();
                checkMacAddr();
                getMacAddr();
                checkend();
            } else {
                BltcDebug.DbgLog(TAG, "Check FW and Stype start, no log in, stop check");
                if(mCheckEndallback != null) {
                    mCheckEndallback.onCheckEnd();
                }
            }
        }

        private void getAllFw() {
            // Success and onFalid both pass the returned map to updateFwVer, so a failed read
            // still counts as the version step finishing.
            GetAllFwVerHelper getAllFwVerHelper = new GetAllFwVerHelper(new GetAllFwVerHelper.Callback() {
                @Override
                public void onSuccess(HashMap<Integer, String> fwVers) {
                    updateFwVer(fwVers);
                }

                @Override
                public void onFalid(HashMap<Integer, String> fwVers) {
                    updateFwVer(fwVers);
                }
            });
        }

        private  void updateFwVer(HashMap<Integer, String> fwVers) {
            // Set before the loop, so even an empty map marks the version step as done.
            isGetFwOk = true;

            for(Map.Entry<Integer, String> fwVer : fwVers.entrySet()) {
                int meshAddr = fwVer.getKey();
                BltcLight device = bltcLights.getByMeshAddress(meshAddr);
                // Addresses that no known light has are skipped.
                if(device == null) {
                    BltcDebug.DbgLog(TAG, "updateFwVer, device of "+ meshAddr +" is null");
                    continue;
                }

                String ver = fwVer.getValue();
                // Versions that Strings.isEmpty rejects leave the light's previous fwVer in place.
                if(Strings.isEmpty(ver) == false) {
                    device.fwVer = ver;
                }
            }

            checkend();
        }

        /**
         * Only lights that have no MAC and are not OFFLINE are queued, each marked false. For
         * example, with one light that has a MAC, one offline light without one and one online
         * light without one, the map holds one entry.
         */
        private void checkMacAddr() {
            for(int i=0; i< bltcLights.size(); i++) {
                BltcLight device = bltcLights.get(i);
                if(Strings.isEmpty(device.macAddress))  {
                    if (device.status == ConnectionStatus.OFFLINE) {
                        BltcDebug.DbgLog(TAG, "checkMacAddr," + device.name + ", meshAddr="+
                                device.meshAddress + ", mac is null, " + device.status.name()
                                +", can not get mac");
                    } else {
                        BltcDebug.DbgLog(TAG, "checkMacAddr," + device.name + ", meshAddr="+
                                device.meshAddress + ", mac is null, " + device.status.name()
                                +", prepare to get mac");
                        needGetMacMap.put(device.meshAddress, false);
                    }
                }
            }

            BltcDebug.DbgLog(TAG, "checkMacAddr, " + " needGetMacMap.size()="+ needGetMacMap.size());
        }

        private void getMacAddr() {
            for (Map.Entry<Integer, Boolean> entry : needGetMacMap.entrySet()) {
                int deviceAddr = entry.getKey();
                // Each pending address gets its own GetMacRunnable, offered to the shared
                // MeshCmdQueue instead of being run here.
                GetMacRunnable getMacRunnable = new GetMacRunnable(deviceAddr, new GetMacRunnable.GetMacDoneCallBack() {
                    @Override
                    public void getMacSuccess(int deviceAddr, String mac,
                                          BltcLight.LightType lightType, BltcLight.SType sType) {
                        // update device
                        int position = bltcLights.getPosition(deviceAddr);
                        BltcLight device = bltcLights.get(position);
                        device.macAddress = mac;
                        device.sType = sType;
                        // update gotMacMap
                        needGetMacMap.put(deviceAddr, true);

                        BltcDebug.DbgLog(TAG, "getMacAddr success, deviceAddr= " +deviceAddr
                                + ",,MAC=+"+ mac + ",sType="+
                                sType.name()+":"+ sType.getCode());
                        checkend();
                    }

                    @Override
                    public void getMacFail(int deviceAddr) {
                        bltcLights.getPosition(deviceAddr);

                        BltcDebug.DbgLog(TAG, ",gotMacAddr fail, deviceAddr="+ deviceAddr);
                        // A failed lookup is also marked as answered, so one unresponsive light
                        // does not stop the end check.
                        needGetMacMap.put(deviceAddr, true);
                        checkend();
                    }
                });
                MeshCmdQueue.getInstance().Offer(getMacRunnable);
            }
        }

        private void checkend() {
            boolean isEnd = true;
            // Versions are checked first; while they are missing, the MAC map is not examined.
            if(isGetFwOk == false) {
                BltcDebug.DbgLog(TAG, "check end, get FwVer not ok");
                isEnd = false;
            } else {
                for (Map.Entry<Integer, Boolean> entry : needGetMacMap.entrySet()) {
                    boolean state = entry.getValue();
                    // The first unanswered entry ends the scan; the light is looked up only to log
                    // its current MAC.
                    if (state == false) {
                        BltcLight device = bltcLights.getByMeshAddress(entry.getKey());
                        String mac = device.macAddress == null ? "null" : device.macAddress;
                        BltcDebug.DbgLog(TAG, "deviceAddr=" + entry.getKey() + ", mac="+ mac +", not received");
                        isEnd = false;
                        break;
                    }
                }
            }

            if(isEnd == true) {
                Log.d(TAG, this.toString() + ",checkend, is end");
                if(mCheckEndallback != null) {
                    mCheckEndallback.onCheckEnd();
                }
            } else {
                Log.d(TAG, this.toString() + ", checkend, keep going");
            }
        }
    }

    /**
     * Grid of the known lights that match the selected bin file, shown with their firmware
     * versions. It uses multi-select with a minus icon, and prepareMeshOTA treats any selected
     * entry as a device that cannot be upgraded.
     */
    private class MatchBinFileDevicesAdapter extends BltcIconListAdapter {

        /**
         * Index-aligned with the arrays passed to setData, so getDevice(position) returns the
         * light shown at that row.
         */
        ArrayList<BltcLight> mDevices = new ArrayList<BltcLight>() ;

        public MatchBinFileDevicesAdapter(Context context) {
            super(context);
            super.setSelectedMode(SelectMode.MULTI_SELECT);
            super.setSelectedIcon(R.drawable.icon_mark_minus);
        }

        public void updateDevices(BinFilesData.BinFileData binFile) {
            // Cleared first, and a null file returns before setData, leaving mDevices empty.
            mDevices.clear();
            if(binFile == null) { return; }

            BltcLights bltcLights = BltcLights.getInstance();
            BltcLight device = null;
            for (int i=0; i< bltcLights.size(); i++) {
                device = bltcLights.get(i);
                if(device == null) { continue;}
                // Skips null entries, lights that BltcLights reports as not available, and OFFLINE
                // lights, then keeps those the file's isMatch accepts.
                if(BltcLights.getInstance().isNotAvailable(device)) { continue;}
                if(device.status == ConnectionStatus.OFFLINE) { continue;}
                if(binFile.isMatch(device)) {
                    mDevices.add(device);
                }
            }

            // ----------- display devices
            ArrayList<Integer> iconIds = new ArrayList<Integer>();
            ArrayList<String> names = new ArrayList<String>();
            for(int i=0; i<mDevices.size(); i++) {
                iconIds.add(BltcLights.getInstance().getLightIconResIdOnOrOffLine(mDevices.get(i)));
                names.add(mDevices.get(i).name);
            }
            // Icons and names are passed as parallel arrays built in mDevices order.
            super.setData(iconIds.toArray(new Integer[iconIds.size()]), names.toArray(new String[names.size()]));

            // ----------- display fw version on deviceName
            ArrayList<String> subNames = new ArrayList<String>();
            for(int i=0; i<mDevices.size(); i++) {
                // fwVer can be null when no version has been read for that light.
                subNames.add(mDevices.get(i).fwVer);
            }
            super.setSubNames(subNames);
            super.setSubNameVisibility(View.VISIBLE);

            // ----------- mark offline devices as selected
            for(int i=0; i<mDevices.size(); i++) {
                if(mDevices.get(i).status == ConnectionStatus.OFFLINE) {
                    super.setSelected(i, true);
                }
            }

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Removes the click and long-click listeners from the returned view, so tapping a tile
            // does nothing on this screen.
            View view = super.getView(position, convertView, parent);
            view.setOnClickListener(null);
            view.setOnLongClickListener(null);
            return view;
        }

        /**
         * position indexes mDevices and must be below getCount, as in the loops in
         * prepareMeshOTA's helpers.
         */
        public BltcLight getDevice(int position){
            return mDevices.get(position);
        }
    }
}
