/*
 * Runs the system settings menu, where the tapped label's text picks an action: open a guide,
 * help, about, password or OTA screen, share or receive settings data, or remove every device.
 * Sharing is a chain of dialogs: confirm, wait for a connection, then AdvertiseSetting callbacks
 * that replace it with a progress, completion or failure dialog. Three reusable dialog fields and
 * one lazily built AdvertiseSetting are shared by those steps. stopShareData is called from the
 * cancel buttons, after completion and in onDestroy.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.AdvertiseSetting;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInfo;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogSimpleMessage;

public class BltcSystemSettingActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private String TAG = this.getClass().getSimpleName();
    private ListView listSetting;
    private BltcMenuAdapter adapter;
    /**
     * Menu labels in display order. onItemClick matches the tapped label against the stored
     * strings, so every label added here needs a matching branch there.
     */
    private List<String> editAction = new ArrayList<>();
    private String stringHelp, stringShareData, stringAbout, stringTestPage, stringRemoveAllDevices, stringReceiveData, stringPasswordManage, stringSetupGuide, stringMeshOta;
    private ImageView imageBack;
    private Handler mHandler = new Handler();
    private String stringMakeStrangerLight = "Make Stranger Light";

    /**
     * These are created once in onCreate and reused for every share, so the progress callbacks
     * update or dismiss the same dialog instances each time.
     */
    private BltcDialogMessage waitConnectDialog, progressDialog;
    private BltcDialogSimpleMessage dialogComplete;
    private AdvertiseSetting advertiseSetting;
    /**
     * Set to true by startShareData and back to false by stopShareData.
     */
    private boolean isAdvertising = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_system_setting);

        stringSetupGuide = getString(R.string.setup_guide);
        stringHelp = getString(R.string.looking_for_help);
        stringShareData = getString(R.string.share_data);
        stringAbout = getString(R.string.about_app);
        stringTestPage = "Test Page";
        stringRemoveAllDevices = getString(R.string.light_edit_remove_all_devices);
        stringPasswordManage = getString(R.string.password_manage);
        stringReceiveData = getString(R.string.receive_data);
        stringMeshOta = getString(R.string.mesh_ota);

        editAction.add(stringSetupGuide);
        editAction.add(stringHelp);
        editAction.add(stringPasswordManage);
        editAction.add(stringRemoveAllDevices);
        editAction.add(stringShareData);
        editAction.add(stringReceiveData);
        editAction.add(stringAbout);
        editAction.add(stringMeshOta);

        listSetting = (ListView) findViewById(R.id.list_light_edit);
        adapter = new BltcMenuAdapter(this, editAction);
        listSetting.setAdapter(adapter);
        listSetting.setOnItemClickListener(this);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        waitConnectDialog = new BltcDialogMessage(this);
        progressDialog = new BltcDialogMessage(this);
        dialogComplete = new BltcDialogSimpleMessage(this);
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed and advertising is told to stop before super.onDestroy, so
        // nothing started by this screen is left running against a destroyed window.
        if (waitConnectDialog!=null) {
            waitConnectDialog.dismiss();
        }
        if (progressDialog!=null) {
            progressDialog.dismiss();
        }
        stopShareData();
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatch compares label text, not list position, so reordering editAction does not
        // change which action a label runs.
        if(adapter.getItem(position).equals(stringSetupGuide)){
            startGuidePage();
        } else if (adapter.getItem(position).equals(stringHelp)) {
            startCustomServiceWeb();
        } else if (adapter.getItem(position).equals(stringShareData)) {
            prepareShareData();
        } else if (adapter.getItem(position).equals(stringReceiveData)) {
            prepareReceiveData();
        } else if (adapter.getItem(position).equals(stringTestPage)) {
            startTestPage();
        } else if (adapter.getItem(position).equals(stringAbout)) {
            startAboutPage();
        } else if (adapter.getItem(position).equals(stringRemoveAllDevices)) {
            showRemoveAllWarning();
        } else if (adapter.getItem(position).equals(stringPasswordManage)) {
            startPasswordManage();
        } else if (adapter.getItem(position).equals(stringMeshOta)) {
            startMeshOta();
        }
    }

    private void prepareReceiveData() {
        // Receiving needs API level 21 or later; on older systems a warning dialog is shown and
        // nothing is started.
        if (Build.VERSION.SDK_INT < 21) {
            showAndroid5Warning();
        } else {
            showReceiveDataConfirmDialog();
        }
    }

    private void showAndroid5Warning() {
        // Every dialog method here first checks the inherited isShowing flag and does nothing when
        // it is false.
        if (!isShowing) {
            return;
        }

        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.warnning_title));
        dialog.setMessage(getString(R.string.loliloop_above_warnning_message));
        dialog.setButtonName(getString(R.string.button_i_know));
        dialog.show();
    }

    private void showReceiveDataConfirmDialog() {
        if (!isShowing) {
            return;
        }

        BltcDialogConfirm confirm = new BltcDialogConfirm(this);
        confirm.setTitle(getString(R.string.attention_title));
        confirm.setMessage(getString(R.string.receive_data_confirm_message));
        confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Only the positive button continues; the negative button just lets the dialog
                // close.
                startReceiveData();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
        confirm.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    private void restoreAllLightDefault() {
        // One command per property, each sent to the same address: color with -1, then brightness
        // and color temperature with 100.
        BltcMeshCommand.getInstance().setColor(65535, -1);
        BltcMeshCommand.getInstance().setBrightness(65535, 100);
        BltcMeshCommand.getInstance().setColorTemperature(65535, 100);
    }

    private void startGuideWeb() {
        Uri uri = Uri.parse("http://www.lighting-vendor.example/en-us/faq");
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    private void startCustomServiceWeb(){
        getResources().getConfiguration().locale.getLanguage();
        // The help page address comes from a string resource, so each locale can supply its own.
        Uri uri = Uri.parse(this.getString(R.string.service_web_uri));
        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
        startActivity(intent);
    }

    private void startTestPage(){
        Intent intent = new Intent(this, TestNewWidgetActivity.class);
        startActivity(intent);
    }

    private void startAboutPage(){
        Intent intent = new Intent(this, BltcAboutActivity.class);
        startActivity(intent);
    }

    private void startGuidePage(){
        Intent intent = new Intent(this, BltcGuidePage1.class);
        // The extra tells the guide page not to show its checkbox. finish() then drops this
        // settings screen, so leaving the guide does not come back here.
        intent.putExtra("is_show_guide_page_checkbox", false);
        startActivity(intent);
        this.finish();
    }

    private void startReceiveData(){
        Intent intent = new Intent(this, BltcReceiveDataActivity.class);
        startActivity(intent);
    }

    private void showRemoveAllWarning() {
        if (!isShowing) {
            return;
        }

        BltcDialogConfirm confirm = new BltcDialogConfirm(this);
        confirm.setTitle(getString(R.string.attention_title));
        confirm.setMessage(getString(R.string.message_remove_all_devices));
        confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                checkAllOnLine();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
        confirm.show();
    }

    /**
     * The scan goes in list order and stops at the first offline light, so the warning names only
     * that one light even when several are offline. An empty list counts as all online, and
     * removal goes ahead with no warning.
     */
    private void checkAllOnLine() {

        boolean isAllOnLine = true;

        BltcLights lights = BltcLights.getInstance();
        int position = 0;
        for (int i=0; i<lights.size(); i++) {
            if(lights.get(i).status.equals(ConnectionStatus.OFFLINE)) {
                position = i;
                isAllOnLine = false;
                break;
            }
        }

        if (isAllOnLine) {
            removeAllDevices();
        } else {
            showOffLineWarning(position);
        }
    }

    private void showOffLineWarning(int position) {
        if (!isShowing) {
            return;
        }
        // position is the index of the first offline light found by checkAllOnLine; that light's
        // name fills the placeholder in the formatted message.
        BltcLight light = BltcLights.getInstance().get(position);

        BltcDialogConfirm confirm = new BltcDialogConfirm(this);
        confirm.setTitle(getString(R.string.target_offline_title));
        confirm.setMessage(String.format(getString(R.string.target_offline_message), light.name));
        confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // Confirming goes ahead with removal even though at least one light was reported
                // offline.
                removeAllDevices();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
        confirm.show();
    }

    private void removeAllDevices() {

        // The kick-out command is sent before the local lists are cleared, and the running dialog
        // stays up for 3 seconds. The lists and the database are cleared at once rather than when
        // that dialog closes.
        BltcMeshCommand.getInstance().newKickOut(65535, 3, true);
        showRemoveAllRunningDialog(3);

        BltcLights lights = BltcLights.getInstance();
        // Each singleton list is emptied by repeatedly removing index 0 until its size is zero.
        // The lights, groups and timers lists are cleared in turn, and the database is cleared
        // last.
        while (lights.size() > 0) {
            lights.remove(0);
        }

        BltcGroups groups = BltcGroups.getInstance();
        while (groups.size() > 0) {
            groups.remove(0);
        }

        BltcTimers timers = BltcTimers.getInstance();
        while (timers.size() > 0) {
            timers.remove(0);
        }
        DatabaseController.getInstance().removeAllDevices();
    }

    private void showRemoveAllRunningDialog(int delay) {
        if (!isShowing) {
            return;
        }
        final BltcDialogInfo dialogInfo = new BltcDialogInfo(this);
        dialogInfo.setTitle(getString(R.string.title_remove_all_running));
        dialogInfo.setMessage(getString(R.string.message_remove_all_running));
        dialogInfo.show();

        // delay is in seconds and is converted to milliseconds, so 3 becomes 3000. The dialog is
        // dismissed only if it is still showing, because it may already have been closed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (dialogInfo != null && dialogInfo.isShowing()) {
                    dialogInfo.dismiss();
                }
            }
        }, delay * 1000);
    }

    private void startPasswordManage(){
        Intent intent = new Intent(this, BltcPasswordManageActivity.class);
        startActivity(intent);
    }

    private void startMeshOta() {
        // Without a mesh login the OTA screen is never opened: a message is shown,
        // BltcGridLightListActivity.autoConnect is called, and the method returns.
        if(!TelinkLightService.Instance().isLogin()){
            showCanNotMeshOtaDialog();
            BltcGridLightListActivity.autoConnect();
            return;
        }

        TelinkLightService.Instance().getAdapter().updateNotification();
        Intent intent = new Intent(this, OtaSelectBinActivity.class);
        startActivity(intent);
    }

    private void showCanNotMeshOtaDialog() {
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.warnning_title));
        dialog.setMessage(getString(R.string.mesh_ota_no_connect));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.show();
    }

    private void showShareDataDialog() {
        if (!isShowing) {
            return;
        }

        final BltcDialogConfirm confirm = new BltcDialogConfirm(this);
        confirm.setTitle(getString(R.string.attention_title));
        confirm.setMessage(getString(R.string.share_data_confirm_message));
        confirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        // On the positive button the wait dialog is shown first and advertising is started after
        // it, so the wait dialog is already up when AdvertiseSetting begins.
        confirm.show();
        confirm.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                showWaitConnectDialog();
                startShareData();
            }

            @Override
            public void onNegativeButtonClick(View v) {

            }
        });
    }

    private void showWaitConnectDialog() {
        if (!isShowing) {
            return;
        }

        waitConnectDialog.setTitle(getString(R.string.attention_title));
        waitConnectDialog.setMessage(getString(R.string.share_data_wait_connnect_message));
        waitConnectDialog.setButtonName(getString(R.string.button_cancel));
        waitConnectDialog.show();
        // The wait dialog's only button works as cancel: it stops advertising.
        waitConnectDialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                stopShareData();
            }
        });
    }

    private void prepareShareData() {
        if (Build.VERSION.SDK_INT < 21) {
            showAndroid5Warning();
        } else {
            showShareDataDialog();
        }
    }

    private void startShareData() {
        // The string returned by ParserSettingData.getSettingString is what is passed to the
        // advertiser. The AdvertiseSetting is built on the first share and reused later with the
        // same progress listener.
        String value = ParserSettingData.getSettingString();
        if (advertiseSetting == null) {
            advertiseSetting = new AdvertiseSetting(this, mShareSettingProgressListener);
        }
        advertiseSetting.start(value);
        isAdvertising = true;
    }

    private void stopShareData() {
        // This is guarded by API level 21 because onDestroy calls it on every device, including
        // older ones where sharing could never have started.
        if (Build.VERSION.SDK_INT >= 21) {
            Log.d(TAG, "Stop share data");
            if (advertiseSetting!=null) {
                advertiseSetting.stop();
            }
            isAdvertising = false;
        }
    }

    /**
     * Each callback first dismisses any dialog from an earlier stage, so only the dialog for the
     * current stage stays open.
     */
    AdvertiseSetting.AdvertisSettingProgressListener mShareSettingProgressListener = new AdvertiseSetting.AdvertisSettingProgressListener() {
        @Override
        public void onConnected() {
            BltcDebug.DbgLog(TAG, "分享資料,已被另一隻手機連接");
            if (waitConnectDialog!=null && waitConnectDialog.isShowing()) {
                waitConnectDialog.dismiss();
            }
            // A new connection replaces the wait dialog with the progress dialog at 0%.
            showProgressDialog(0);
        }

        @Override
        public void onProgressChanged(int progress) {
            if (waitConnectDialog!=null && waitConnectDialog.isShowing()) {
                waitConnectDialog.dismiss();
            }

            // Below 100 the progress text is refreshed; for example, 42 shows "42%...". At 100 the
            // dialog shows "100%..." for one second, then it is replaced by the completion dialog
            // and advertising stops.
            if (progress<100) {
                showProgressDialog(progress);
            } else { // 別人家的手機已連線,資料已傳輸完畢
                showProgressDialog(progress);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog!=null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        showShareCompleteDialog();
                        stopShareData();
                    }
                }, 1000);

            }
        }

        @Override
        public void onFailed(String errMessage) {
            if (dialogComplete!=null && dialogComplete.isShowing()) {
                dialogComplete.dismiss();
            }
            if (progressDialog!=null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            if (waitConnectDialog!=null && waitConnectDialog.isShowing()) {
                waitConnectDialog.dismiss();
            }

            // This message gets its own dialog, and the checks below are skipped for it.
            if (errMessage.equals("Disconnected while sending")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BltcDialogMessage dialog = new BltcDialogMessage(BltcSystemSettingActivity.this);
                        dialog.setTitle(getString(R.string.transfer_fail));
                        dialog.setMessage(getString(R.string.receiver_disconnect));
                        dialog.setButtonName(getString(R.string.button_i_know));
                        dialog.show();
                    }
                });
            } else if (errMessage.equals(getString(R.string.not_support_share_data))) {
                // errMessage is compared with a localized string resource, so this branch runs
                // only when the message equals the current locale's text. The dialog is then
                // titled with that same text.
                BltcDialogSimpleMessage dialog = new BltcDialogSimpleMessage(BltcSystemSettingActivity.this);
                dialog.setTitle(getString(R.string.not_support_share_data));
                dialog.setButtonName(getString(R.string.button_i_know));
                dialog.show();
            } else {
                // Any other message gets a generic transfer-failed dialog; the text of errMessage
                // is not displayed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BltcDialogSimpleMessage dialog = new BltcDialogSimpleMessage(BltcSystemSettingActivity.this);
                        dialog.setTitle(getString(R.string.transfer_fail));
                        dialog.setButtonName(getString(R.string.button_i_know));
                        dialog.show();
                    }
                });
            }
        }
    };


    private void showShareCompleteDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isShowing is checked on the UI thread when the dialog is about to appear, not
                // when the callback fired.
                if (!isShowing) {
                    return;
                }
                BltcDebug.DbgLog(TAG, "showShareCompleteDialog");
                dialogComplete.setTitle(getString(R.string.share_data_complete_title));
                dialogComplete.setButtonName(getString(R.string.button_i_know));
                dialogComplete.show();
            }
        });
    }

    private void showProgressDialog(int progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    return;
                }
                BltcDebug.DbgLog(TAG, "showProgressDialog, progress="+progress);
                progressDialog.setTitle(getString(R.string.wait_transfer_data_title));
                // Each call rewrites the title, text, button and listener on the one shared dialog
                // and calls show() only if it is hidden. Repeated progress updates therefore
                // change the text in place instead of opening more dialogs.
                progressDialog.setMessage(progress+"%...");
                progressDialog.setButtonName(getString(R.string.button_cancel));
                progressDialog.setOnButtonClickListener(progressDialogClickListener);
                if (!progressDialog.isShowing()) {
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Cancel listener attached to the progress dialog on every progress update; it stops
     * advertising.
     */
    BltcDialogMessage.OnButtonClickListener progressDialogClickListener = new BltcDialogMessage.OnButtonClickListener() {
        @Override
        public void onPositiveButtonClick(View v) {
            stopShareData();
        }
    };

    // 製造陌生燈方法
    private void makeStrangerLight() {
        String[] strangerName = new String[]{"Repeater_78D", "CCT_E41", "CCT_6A9", "CCT_E45", "CCT_E47",
                "CCT_E4A", "CCT_E4B", "CCT_E49",
                "CCT_64F", "CCT_681", "CCT_66C", "CCT_68A",
                "CCT_69F", "CCT_66D", "CCT_6A8",
                "Triac0~10V_78E"};

        // Each listed name is looked up; names with no matching light are logged and skipped. For
        // a match, the list position is found from its mesh address, then the light is removed
        // from the database and from the in-memory list.
        for (int i=0; i<strangerName.length; i++) {
            BltcLight light = BltcLights.getInstance().get(strangerName[i]);
            if (light==null) {
                BltcDebug.DbgLog(TAG, "製造陌生燈, 沒找到 "+strangerName[i]);
                continue;
            }

            int position = BltcLights.getInstance().getPosition(light.meshAddress);
            DatabaseController.getInstance().removeLight(light);
            BltcLights.getInstance().remove(position);
            BltcDebug.DbgLog(TAG, light.name+",已變成陌生燈");
        }
    }
}
