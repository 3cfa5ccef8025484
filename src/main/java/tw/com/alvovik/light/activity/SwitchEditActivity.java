/*
 * Shows a switch's name and a three-item menu (remove, rename, about) for the device whose mesh
 * address arrives in the "BltcExtraDeviceAddress" extra, looked up in the BltcLights singleton.
 * Removal goes through a confirm dialog, plus an offline warning when the device's status is
 * OFFLINE. It then deletes the device from the database, sends a kick-out mesh command, drops it
 * from BltcLights and returns to the grid light list. Renaming rejects empty or already used
 * names, then updates the device object, the title text and the database before going back.
 * Subclasses can change the remove-dialog text, the menu and the after-rename step through the
 * protected and public hooks.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * Switch edit activity
 * <p>
 * Removes, renames or shows information of a switch device.
 */
public class SwitchEditActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private String TAG = getClass().getSimpleName();

    private BltcLight mDevice;
    private ImageView imageBack;
    protected TextView textName;

    protected int mDeviceAddr;

    ListView listEdit;
    BltcMenuAdapter mAdapter;

    String stringRemove;
    String stringRename;
    String stringAboutDevice;

    private String removeDialogTitle;
    private String removeDialogMessage;

    List<String> editAction = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_edit);

        // Defaults to address 0 when the intent carries no such extra.
        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        mDevice = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);

        //上一頁
        imageBack = findViewById(R.id.imageBack5);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });

        //顯示裝置名稱
        textName = findViewById(R.id.textName);
        textName.setText(mDevice.name);

        listEdit = findViewById(R.id.listEdit);

        //初始化,設定編輯選項內容
        setEditAction();

        //設定刪除警告視窗
        setRemoveDialogTitleAndMsg(getString(R.string.attention_title)
                , getString(R.string.switch_remove_warning_message));
    }

    //判斷哪一個項目被選到
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are matched by their display text, so the three label strings must differ and
        // setEditAction must have filled them before any click arrives.
        if (mAdapter.getItem(position).equals(stringRemove)) {
            removeDevice();
        } else if (mAdapter.getItem(position).equals(stringRename)) {
            showEditNameDialog();
        } else if (mAdapter.getItem(position).equals(stringAboutDevice)) {
            startAboutDevice();
        }
    }

    /**
     * Only stores the texts; removeDevice reads them each time its dialog opens, so a later call
     * changes later dialogs.
     */
    public void setRemoveDialogTitleAndMsg(String title, String message) {
        removeDialogTitle = title;
        removeDialogMessage = message;
    }

    //刪除裝置視窗
    protected void removeDevice() {
        // The confirm button leads to doRemove, either directly or through a second offline
        // warning; both cancel buttons do nothing.
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(removeDialogTitle);
        dialog.setMessage(removeDialogMessage);
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.show();

        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                // An offline device can still be removed, but the user has to confirm twice.
                if (mDevice.status == ConnectionStatus.OFFLINE) {
                    showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                        @Override
                        public void onPositiveButtonClick(View v) {
                            doRemove();
                        }

                        @Override
                        public void onNegativeButtonClick(View v) {
                        }
                    });
                } else {
                    doRemove();
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
            }
        });
    }

    //刪除light
    private void doRemove() {
        // The database record is removed first, before any in-memory list changes.
        DatabaseController.getInstance().removeLight(mDevice);

        //刪除light後，若目前連線的裝置即為此device的mesh address，則將所有燈泡狀態設定為OFFLINE
        BltcLights lights;
        int currentAddress = 0;
        // If looking up the connected device throws, the error is only logged and currentAddress
        // stays 0.
        try {
            // Only the low byte is kept. For example, a connected address of 0x0105 becomes 0x05
            // before it is compared with mDevice.meshAddress.
            currentAddress = TelinkLightApplication.getApp().getConnectDevice().meshAddress & 0xFF;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        // Removing the device the phone is connected through marks every light in BltcLights
        // OFFLINE, walking indexes 0 to size()-1.
        if (mDevice.meshAddress == currentAddress) {
            lights = BltcLights.getInstance();
            for (int i = 0; i < lights.size(); i++) {
                lights.updateStatus(i, ConnectionStatus.OFFLINE);
            }
        }

        //將此light踢出mesh
        BltcMeshCommand.getInstance().kickOut(mDeviceAddr);

        //於singleton的Lights中刪除此light的資訊
        lights = BltcLights.getInstance();
        // The position > -1 check skips the remove call when getPosition reports a negative
        // position.
        int position = lights.getPosition(mDeviceAddr);
        if (position > -1) {
            lights.remove(position);
        }
        // This call also finishes the current screen.
        startBltcGridLightListActivity();
    }

    //start Bltc grid light list activity
    protected void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, an existing grid list activity in the back stack has the
        // activities above it removed and receives this intent, instead of a new instance being
        // created.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    //show off line指定燈泡 Dialog視窗
    protected void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        // isShowing comes from BaseActivity. When it is false, no warning appears and the listener
        // never runs, so the removal does not happen.
        if (!isShowing) {
            return;
        }
        final BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.target_offline_title));
        // target_offline_message is a format string filled with the device name.
        dialog.setMessage(String.format(getString(R.string.target_offline_message), mDevice.name));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    //編輯裝置名稱Dialog視窗
    private void showEditNameDialog() {
        final BltcDialogInputText dialog = new BltcDialogInputText(this);
        dialog.setTitle(getString(R.string.light_name_edit_title));
        dialog.setInputText(mDevice.name);
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                //修改裝置名稱
                String inputText = dialog.getInputText();
                // changeName may show its own warning dialog, but the edit dialog is dismissed
                // either way, so the user reopens it to try another name.
                changeName(inputText);

                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegativeButtonClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    //修改燈泡名稱
    private void changeName(final String inputText) {
        //輸入名字為"" 則出現警告視窗
        if (inputText.length() == 0) {
            // Only a zero-length name lands here; a name of spaces passes this check.
            BltcDialogMessage dialog2 = new BltcDialogMessage(this);
            dialog2.setTitle(getString(R.string.light_name_empty_title));
            dialog2.setMessage(getString(R.string.light_name_empty_message));
            dialog2.setButtonName(getString(R.string.button_confirm));
            dialog2.show();
            return;
        }

        //判斷燈泡名是否已存在，若存在則出現警告視窗
        BltcLights lights = BltcLights.getInstance();
        // A name that BltcLights.isNameExist reports as taken triggers a duplicate warning and
        // leaves the device unchanged.
        if (lights.isNameExist(inputText)) {
            BltcDialogMessage dialog2 = new BltcDialogMessage(this);
            dialog2.setTitle(getString(R.string.light_name_duplicate_title));
            dialog2.setMessage(getString(R.string.light_name_duplicate_message));
            dialog2.setButtonName(getString(R.string.button_confirm));
            dialog2.show();
            return;
        }

        //更新名稱
        mDevice.name = inputText;

        //change name inf顯示
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textName.setText(inputText);
            }
        });

        //更新設定到資料庫
        DatabaseController.getInstance().updateLight(mDevice, null);

        //更改完成後的處理
        onRenemeComplete();
    }

    //更改完成後的流程
    protected void onRenemeComplete() {
        // By default, finishing a rename goes back one screen; subclasses can override this step.
        onBackPressed();
    }

    //設定編輯選項內容
    protected void setEditAction() {
        stringRemove = getString(R.string.swtich_remove);
        stringRename = getString(R.string.light_edit_rename);
        stringAboutDevice = getString(R.string.about_device);

        // The list is cleared first so a repeated call does not add the three entries twice.
        editAction.clear();
        editAction.add(stringRemove);
        editAction.add(stringRename);
        editAction.add(stringAboutDevice);

        // The adapter shows the items in list order: remove, rename, about.
        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    public void showRemoveConfirmDialog(BltcDialogConfirm dialog, String title, String message) {

    }

    //開啟AboutDevice Activity
    private void startAboutDevice() {
        Intent intent = new Intent(this, AboutDeviceActivity.class);
        // Passes on the same address extra key that this activity received.
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }
}
