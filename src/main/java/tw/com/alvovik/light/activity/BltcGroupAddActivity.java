/*
 * Lets the user pick lights for one existing group and adds them through the mesh. onCreate
 * resolves the group from the address extra and fills a multi-select grid with candidate lights.
 * On confirm, the grid's selected addresses go to AddGroupHelper. Its callback updates the group's
 * member list and each light's groupTable, then saves the group. UI work is posted to the UI
 * thread, which closes the screen or shows one warning dialog that closes it.
 */
package tw.com.alvovik.light.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.MeshCommand.AddGroupHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcBusyDialog;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * Adds lights to one group. The group address comes as a String under "GROUP_ADDR_STRING". The
 * lights that can join and are not members yet are listed; the selected ones are added through
 * AddGroupHelper, those that succeed are saved as members, and failures and full group tables are
 * reported before the screen closes.
 */
public class BltcGroupAddActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tag for the BltcDebug log lines written by this screen.
     */
    private String TAG = getClass().getSimpleName();

    public static final String EXTRA_GROUP_ADDR_STRING = "GROUP_ADDR_STRING";

    /**
     * Parsed group address, used both for the mesh request and as the value added to each member's
     * groupTable.
     */
    private int groupAddress;
    /**
     * Resolved once in onCreate; the callback adds members to this same object before saving it.
     */
    private BltcGroup group;
    private ImageView imageBack;
    private TextView textName;
    private GridView gridLights;
    private Button buttonConfirm;
    private CandidateLightsAdapter adapter;
    private BltcBusyDialog busyDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_group_add);

        // A missing or malformed extra gives 0, which matches no group.
        String strGroupAddr = getIntent().getStringExtra(EXTRA_GROUP_ADDR_STRING);
        try {
            // parseInt reads decimal text only: "32769" gives 0x8001, while text such as "0x8001"
            // or a null extra throws and is caught below.
            groupAddress = Integer.parseInt(strGroupAddr);
        } catch (Exception e) {
            BltcDebug.DbgLog(TAG, "bad group address " + strGroupAddr);
            groupAddress = 0;
        }
        group = BltcGroups.getInstance().getByMeshAddress(groupAddress);
        if (group == null) {
            // Closing before any view is wired, and returning, keeps the rest of onCreate from
            // using a null group.
            finish();
            return;
        }

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        textName = (TextView) findViewById(R.id.text_group_name);
        textName.setText(group.name);

        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);

        gridLights = (GridView) findViewById(R.id.grid_lights);
        adapter = new CandidateLightsAdapter(this);
        // The candidates are filled before the adapter is attached, so the first layout already
        // shows them.
        adapter.updateLights(group);
        gridLights.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.button_confirm:
                addSelectedLights();
                break;
        }
    }

    /**
     * With nothing selected the screen just closes.
     */
    private void addSelectedLights() {
        // Addresses come in grid order, taken from the lights the adapter listed when the screen
        // opened.
        ArrayList<Integer> memberList = adapter.getSelectedAddresses();
        if (memberList.size() == 0) {
            finish();
            return;
        }
        // Disabled so that a second tap cannot start another AddGroupHelper run; it is not enabled
        // again, because every path after the result closes the screen.
        buttonConfirm.setEnabled(false);
        busyDialog = new BltcBusyDialog(this);
        busyDialog.show();
        // onAddGroupEnd changes the models on whatever thread delivers the result and posts only
        // the dialog and finish calls to the UI thread.
        new AddGroupHelper(groupAddress, memberList, new AddGroupHelper.ResultCallback() {
            @Override
            public void addGroupEnd(int groupAddr, ArrayList<Integer> successList, ArrayList<Integer> failList, ArrayList<Integer> fullList) {
                onAddGroupEnd(successList, failList, fullList);
            }
        }).run();
    }

    private void onAddGroupEnd(final ArrayList<Integer> successList, final ArrayList<Integer> failList, final ArrayList<Integer> fullList) {
        // Only the lights the devices confirmed become members.
        for (int meshAddr : successList) {
            // The membership check keeps a light from being listed twice in the group.
            if (!group.isMemberExist(meshAddr)) {
                group.addMemberAddr(meshAddr);
            }
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
            // contains() boxes groupAddress to an Integer and compares by value, so a repeated
            // success adds the address only once.
            if (light != null && !light.groupTable.contains(groupAddress)) {
                light.groupTable.add(groupAddress);
            }
        }
        // The group is saved only when at least one light joined; with only failures nothing is
        // written.
        if (successList.size() > 0) {
            DatabaseController.getInstance().saveGroup(group, null);
        }
        BltcDebug.DbgLog(TAG, "addGroupEnd, success=" + successList.size() + ",fail=" + failList.size() + ",full=" + fullList.size());

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null and showing checks let dismissal be skipped when the dialog was never
                // shown or is already closed.
                if (busyDialog != null && busyDialog.isShowing()) {
                    busyDialog.dismiss();
                }
                // With no failed and no full lights the result needs no message, so the screen
                // closes at once.
                if (failList.size() == 0 && fullList.size() == 0) {
                    finish();
                    return;
                }
                showResultWarning(failList, fullList);
            }
        });
    }

    /**
     * One dialog lists the lights that failed and the lights whose group table is full. The
     * screen closes when it is confirmed.
     */
    private void showResultWarning(ArrayList<Integer> failList, ArrayList<Integer> fullList) {
        StringBuilder message = new StringBuilder();
        if (failList.size() > 0) {
            message.append(String.format(getString(R.string.group_add_fail_message), getLightNames(failList)));
        }
        if (fullList.size() > 0) {
            // With both lists non-empty the two messages are joined by a newline; for example, a
            // failed Desk and a full Lamp give the fail text naming Desk, a line break, then the
            // full text naming Lamp.
            if (message.length() > 0) {
                message.append("\n");
            }
            message.append(String.format(getString(R.string.group_add_full_message), getLightNames(fullList)));
        }
        // When the screen is no longer showing, no dialog is opened and the screen simply closes.
        if (!isShowing) {
            finish();
            return;
        }
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.group_add_fail_title));
        dialog.setMessage(message.toString());
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    private String getLightNames(ArrayList<Integer> addresses) {
        StringBuilder names = new StringBuilder();
        for (int meshAddr : addresses) {
            // A light missing from BltcLights is named by its decimal mesh address, so a known
            // Desk and an unknown address 5 give "Desk, 5".
            BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(light != null ? light.name : Integer.toString(meshAddr));
        }
        return names.toString();
    }

    /**
     * Lists the lights that can be grouped, are available and are not members of the group yet.
     * mDevices, the icons and the names share the same index.
     */
    private class CandidateLightsAdapter extends BltcIconListAdapter {

        /**
         * Lights in grid order; position i in the grid is mDevices.get(i).
         */
        private ArrayList<BltcLight> mDevices = new ArrayList<>();

        public CandidateLightsAdapter(Context context) {
            super(context);
            // Multi-select lets several lights be chosen in one confirm, and each selected cell
            // shows the plus mark.
            super.setSelectedMode(SelectMode.MULTI_SELECT);
            super.setSelectedIcon(R.drawable.icon_mark_plus);
        }

        public void updateLights(BltcGroup group) {
            mDevices.clear();
            BltcLights bltcLights = BltcLights.getInstance();
            // A light is skipped when it is null, not available, not groupable or already a
            // member; only the rest become cells.
            for (int i = 0; i < bltcLights.size(); i++) {
                BltcLight light = bltcLights.get(i);
                if (light == null) { continue; }
                if (bltcLights.isNotAvailable(light)) { continue; }
                if (!bltcLights.isGroupAble(light)) { continue; }
                if (group.isMemberExist(light.meshAddress)) { continue; }
                mDevices.add(light);
            }

            ArrayList<Integer> iconIds = new ArrayList<>();
            ArrayList<String> names = new ArrayList<>();
            for (BltcLight light : mDevices) {
                iconIds.add(bltcLights.getLightIconResIdOnOrOffLine(light));
                names.add(light.name);
            }
            // Icons and names are built from mDevices in one pass, so the three lists keep the
            // same order.
            super.setData(iconIds.toArray(new Integer[iconIds.size()]), names.toArray(new String[names.size()]));
            super.setSubNameVisibility(View.GONE);
            notifyDataSetChanged();
        }

        public ArrayList<Integer> getSelectedAddresses() {
            ArrayList<Integer> addresses = new ArrayList<>();
            for (int i = 0; i < mDevices.size(); i++) {
                // Selection is tracked by grid position, so it maps to a light only while mDevices
                // keeps the order set by updateLights.
                if (isSelected(i)) {
                    addresses.add(mDevices.get(i).meshAddress);
                }
            }
            return addresses;
        }
    }
}
