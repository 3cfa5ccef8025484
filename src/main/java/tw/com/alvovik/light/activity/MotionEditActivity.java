/*
 * Edit menu for a motion sensor, built on SwitchEditActivity but with its own menu entries and
 * removal path. setEditAction fills the list with remove, rename and about-device entries.
 * removeDevice asks for confirmation and, if the device's light record is offline, asks again
 * through showOffLineWarning before calling doRemove. doRemove deletes the sensor from the local
 * lists and the database, marks every light offline when the removed device is the one the app is
 * connected through, and sends a kick-out command for the address. It then returns to the light
 * grid.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class MotionEditActivity extends SwitchEditActivity {

    private String TAG = MotionEditActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setEditAction() {

        stringRemove = getString(R.string.motion_remove);
        stringRename = getString(R.string.light_edit_rename);
        stringAboutDevice = getString(R.string.about_device);

        // Clearing first keeps repeated calls from adding the three entries twice.
        editAction.clear();
        editAction.add(stringRemove);
        editAction.add(stringRename);
        editAction.add(stringAboutDevice);

        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void removeDevice() {

        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(this.getString(R.string.attention_title));
        dialog.setMessage(this.getString(R.string.motion_remove_warning_message));
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        dialog.show();
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {

                BltcLight light = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
                // Only an OFFLINE status needs the second confirmation. Any other status removes
                // the device at once.
                if (light.status == ConnectionStatus.OFFLINE) {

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

    private void doRemove() {

        // Update local data.
        BltcMotionSensors.getInstance().removeByMeshAddress(mDeviceAddr);

        BltcLight bltcLight = BltcLights.getInstance().getByMeshAddress(mDeviceAddr);
        DatabaseController.getInstance().removeLight(bltcLight);

        // Stays 0 when the connected-device lookup throws, so the comparison below fails for any
        // nonzero address.
        int addr = 0;
        try {
            // Only the low byte of the connected mesh address is compared. For example, 0x0105
            // becomes 0x05.
            addr = (TelinkLightApplication.getApp().getConnectDevice().meshAddress & 0xFF);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        // The app's link runs through the device being removed, so every entry in the light list
        // is set OFFLINE.
        if (mDeviceAddr == addr) {
            BltcLights lights = BltcLights.getInstance();
            for (int i = 0; i < lights.size(); i++) {
                lights.updateStatus(i, ConnectionStatus.OFFLINE);
            }
        }

        // The kick-out command is sent after the local records are already gone.
        BltcMeshCommand.getInstance().kickOut(mDeviceAddr);

        BltcLights group = BltcLights.getInstance();
        int position = group.getPosition(mDeviceAddr);
        // getPosition gives -1 when the address is absent, and then the removal is skipped.
        if (position > -1) group.remove(position);

        startBltcGridLightListActivity();
    }
}
