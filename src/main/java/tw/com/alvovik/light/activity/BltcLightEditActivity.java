/*
 * Shows the edit menu for one light, chosen by the "meshAddress" extra, and runs the action the
 * user picks. The menu holds text labels, and onItemClick matches the tapped label against stored
 * strings rather than against list positions. Removing a light asks for confirmation first. It
 * then strips the light from the group, database, timer and in-memory models, marks every light
 * offline if the removed one was the connected device, and sends a mesh kick-out. Renaming and
 * icon changes update the in-memory light and the database record.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogInputText;
import tw.com.alvovik.light.widget.BltcDialogMessage;
import tw.com.alvovik.light.widget.BltcDialogSelectLightShape;

public class BltcLightEditActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private String TAG = this.getClass().getSimpleName();
    protected BltcMenuAdapter adapter;
    private ImageView imageBack;
    private TextView textName;
    private ListView listLightEdit;
    protected ImageView imageBluetooth;

    protected int meshAddress;
    protected BltcLight mDevice;
    private BltcLights lights = BltcLights.getInstance();
    private List<String> editActions = new ArrayList<>();
    protected String stringRemoveLight;
    protected String stringAboutDevice;
    protected String stringRename;
    private String stringChangeIcon;
    private Handler mHandler = new Handler();
    private String dbgActionRemoveButNotKickout = "DBG,從清單移除,但不踢出mesh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_light_edit);

        // If the extra is missing, the address defaults to 0. The result is used at once
        // (mDevice.name), so the caller must pass the address of a light held in BltcLights.
        meshAddress = this.getIntent().getIntExtra("meshAddress", 0);
        mDevice = lights.getByMeshAddress(meshAddress);

        textName = (TextView) findViewById(R.id.text_group_name);
        textName.setText(mDevice.name);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        // The adapter is built over editActions. The menu order ends up as remove, rename, about,
        // and then the change-icon entry when the light supports it.
        adapter = new BltcMenuAdapter(BltcLightEditActivity.this, editActions);

        stringRemoveLight = getString(R.string.light_edit_remove);
        stringRename = getString(R.string.light_edit_rename);
        adapter.add(stringRemoveLight);
        adapter.add(stringRename);

        stringAboutDevice = getString(R.string.about_device);
        adapter.add(stringAboutDevice);

        listLightEdit = (ListView) findViewById(R.id.list_light_edit);
        listLightEdit.setAdapter(adapter);
        listLightEdit.setOnItemClickListener(this);

        imageBluetooth = (ImageView) findViewById(R.id.image_bluetooth2);

        addChangeApperanceItem();
    }

    /**
     * The change-icon label is always loaded, but the entry is added only when BltcLights reports
     * that this light's type can change shape. Otherwise onItemClick never sees that label.
     */
    protected void addChangeApperanceItem(){
        stringChangeIcon = getString(R.string.change_icon);
        if(lights.canChangeShape(mDevice.type)) {
            adapter.add(stringChangeIcon);
        }
    }

    protected void addDebugItem(){
        adapter.getCount();
        adapter.add(dbgActionRemoveButNotKickout);
    }

    /**
     * Posts the refresh to the UI thread, so callers running on another thread can announce
     * adapter changes.
     */
    protected void notifyDataSetChange() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * onItemClick reads labels only through this protected method.
     */
    protected String getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Branches compare label text, so each label must be unique; if two were equal, the first
        // matching branch would always win.
        if (getItem(position).equals(stringRemoveLight)) {
            // An offline light gets a warning that names the device instead of the usual removal
            // warning. Both confirmations lead to the same removeLight() call.
            if(mDevice.status == ConnectionStatus.OFFLINE){
                showOffLineWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        removeLight();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {

                    }
                });
            }else {
                showRemoveLightWarning(new BltcDialogConfirm.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View view) {
                        removeLight();
                    }

                    @Override
                    public void onNegativeButtonClick(View view) {

                    }
                });
            }
        } else if (getItem(position).equals(stringRename)) {
            showEditNameDialog();
        } else if (getItem(position).equals(stringAboutDevice)) {
            startAboutDevice();
        } else if(getItem(position).equals(stringChangeIcon)) {
            showSelectIconDialog();
        }
    }

    private void startAboutDevice() {
        Intent intent = new Intent(this, AboutDeviceActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", meshAddress);
        startActivity(intent);
    }

    private void showResetLightWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        // Like each dialog helper here, this returns silently when BaseActivity's isShowing flag
        // is false.
        if(!this.isShowing){
            return;
        }
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.reset_light_attention_message));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    protected void showRemoveLightWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        if(!this.isShowing){
            return;
        }
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.remove_light_attention_message));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    private void showOffLineWarning(BltcDialogConfirm.OnButtonClickListener listener) {
        if(!this.isShowing){
            return;
        }
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.target_offline_title));
        dialog.setMessage(String.format(getString(R.string.target_offline_message), mDevice.name));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(listener);
        dialog.show();
    }

    /**
     * The dialog is pre-filled with the current name. The confirm button closes the dialog whether
     * or not changeLightName accepts the text.
     */
    private void showEditNameDialog() {
        if(!this.isShowing){
            return;
        }
        final BltcDialogInputText dialog = new BltcDialogInputText(this);
        dialog.setTitle(getString(R.string.light_name_edit_title));
        dialog.setInputText(mDevice.name);
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogInputText.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                changeLightName(dialog.getInputText());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onNegativeButtonClick(View view) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Rejects an empty name and any name BltcLights already reports as existing, showing a message
     * dialog for each. Only a valid name updates the model, the header text and the database row.
     */
    private void changeLightName(String inputText) {
        if (inputText.length() == 0) {
            final BltcDialogMessage dialog = new BltcDialogMessage(this);
            dialog.setTitle(getString(R.string.light_name_empty_title));
            dialog.setMessage(getString(R.string.light_name_empty_message));
            dialog.setButtonName(getString(R.string.button_confirm));
            dialog.show();
            return;
        } else if (lights.isNameExist(inputText)) {
            final BltcDialogMessage dialog = new BltcDialogMessage(this);
            dialog.setTitle(getString(R.string.light_name_duplicate_title));
            dialog.setMessage(getString(R.string.light_name_duplicate_message));
            dialog.setButtonName(getString(R.string.button_confirm));
            dialog.show();
            return;
        } else {
            mDevice.name = inputText;
            textName.setText(inputText);
            DatabaseController.getInstance().updateLight(mDevice, null);
        }
    }

    /**
     * Groups are cleaned first, then the database, the timers that target this address, and the
     * in-memory list. The connected-light check and the mesh kick-out come after that, and the
     * light list is saved last.
     */
    private void removeLight() {
        BltcGroups groups = BltcGroups.getInstance();
        for (int i = 0; i < groups.size(); i++) {
            BltcGroup group = groups.get(i);
            if (group == null) {
                continue;
            }

            int position = group.findMemberPosition(meshAddress);
            // A position of -1 means the light is not a member of this group, so that group is
            // left alone.
            if (group.findMemberPosition(meshAddress) > -1) {
                BltcLight target = group.getMemberLight(position);
                group.removeMemberAddr(target.meshAddress);
                Log.d(TAG, "Group " + group.name + " remove lights " + target.name + ", MeshAddr=" + Integer.toString(target.meshAddress)+",MacAddress="+target.macAddress);
            }
        }

        groups.save();
        DatabaseController.getInstance().removeLight(mDevice);
        BltcTimers.getInstance().removeByTarget(mDevice.meshAddress);
        BltcLights lights = BltcLights.getInstance();
        int position = lights.getPosition(meshAddress);
        if (position > -1) {
            lights.remove(position);
        }
        int target = 0;

        try{
            // Only the low 8 bits of the connected device's address are compared; for example, a
            // connected address of 0x0105 gives 5. If the lookup throws, target stays 0.
            target=TelinkLightApplication.getApp().getConnectDevice().meshAddress&0xff;
        }catch(Exception e){
            Log.d(TAG,e.toString());
        }

        // the removed light was the connected one, so every light is now unreachable
        if (mDevice.meshAddress == target) {
            BltcLights _lights = BltcLights.getInstance();
            for(int i=0; i<_lights.size(); i++) {
                _lights.updateStatus(i, ConnectionStatus.OFFLINE);
            }
        }

        // The kick-out uses the address from the intent, which matches mDevice.meshAddress because
        // mDevice was looked up by it.
        BltcMeshCommand.getInstance().kickOut(meshAddress);
        lights.save();
        final BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.light_removed_title));
        // The removed-message string is appended straight after the light name.
        dialog.setMessage(mDevice.name + getString(R.string.light_removed_message));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                startBltcGridLightListActivity();
            }
        });
        dialog.show();
    }

    private void startBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);// close the activities opened above the list
        // With CLEAR_TOP and SINGLE_TOP, an existing list activity in the stack is reused and
        // receives the intent instead of being created again. Any activities above it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        BltcLightEditActivity.this.finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }

    /**
     * Resets the cached color, brightness, color temperature and mode fields, then sends a
     * software reset to the light. Nothing is written to the database here.
     */
    private void restoreLightDefault(){
        mDevice.color=0xffffffff;
        mDevice.brightness=100;
        mDevice.colorTemperature=100;
        mDevice.mode=1;

        BltcMeshCommand.getInstance().softwareResetLight(mDevice.meshAddress);
    }

    private void showSelectIconDialog(){
        BltcDialogSelectLightShape dialog=new BltcDialogSelectLightShape(this, mDevice, new BltcDialogSelectLightShape.OnSelectEndListener() {
            @Override
            public void onSelectEnd(int position,int shapeId) {
                // The chosen shape is kept both in memory and in the database. The position
                // argument is not used.
                mDevice.shapeId=shapeId;
                BltcDebug.DbgLog(TAG,mDevice.name+" shapeId change to "+mDevice.shapeId);
                DatabaseController.getInstance().updateLight(mDevice, null);
            }
        });
        dialog.setTitle(getString(R.string.select_light_shpae_title));
        dialog.show();
        // The current shapeId is marked as selected after show() has been called on the dialog.
        dialog.setSelected(mDevice.shapeId);
    }
}
