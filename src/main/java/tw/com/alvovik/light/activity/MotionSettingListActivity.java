/*
 * Menu screen for one motion device, listing two settings entries whose taps open the matching
 * setting screen with the same device address. The address comes from the intent and also picks
 * the light whose name titles the screen. The list, its adapter and the title view come from
 * SwitchEditActivity. setEditAction fills the list, and onItemClick dispatches by comparing the
 * tapped label with the stored strings. A MotionListener is also held here; its only active
 * callback turns a lux reading into a toast.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMenuAdapter;
import tw.com.alvovik.light.util.BltcUtil;

public class MotionSettingListActivity extends SwitchEditActivity {

    private int mDeviceAddr;
    private String stringMotionSetting;
    private String stringDayAndNightSetting;
    private String TAG = getClass().getSimpleName();

    // Debug , get light lux from motion
    private String stringDbgGetLux = "Test Get Lux";

    /**
     * Only receiveLux does anything; the other callbacks ignore their data.
     */
    private BltcMeshCommand.MotionListener motionListener = new BltcMeshCommand.MotionListener() {
        @Override
        public void receiveParams1(int meshAddress, byte param1, int param2, int param3, int param4) {

        }

        @Override
        public void receiveParams2(int meshAddress, int param1, int param2, int param3, int param4) {

        }

        @Override
        public void receiveLux(int meshAddress, final int sensorId, final int lux) {
            // runOnUiThread lets this callback come from any thread. For example, sensor 1
            // reporting 300 shows the toast "SensorId=1,lux=300".
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BltcUtil.showToastMsg("SensorId=" + sensorId + ",lux=" + lux);
                }
            });
        }

        @Override
        public void receiveConfigCommit(int meshAddress, boolean committed) {

        }

        @Override
        public void receiveAlarmTime(int meshAddress, boolean flag1, int value1, int value2, int value3, boolean flag2, int value4, int value5, int value6) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);
        // The title shows the stored name of the light with this mesh address.
        textName.setText(BltcLights.getInstance().getByMeshAddress(mDeviceAddr).name);
    }

    @Override
    protected void setEditAction() {
        // Labels are kept in fields so onItemClick can match taps by text. The order of the adds
        // is the order on screen.
        stringMotionSetting = getString(R.string.motion_sensor_setting);
        stringDayAndNightSetting = getString(R.string.motion_day_and_night_setting);
        editAction.clear();
        editAction.add(stringMotionSetting);
        editAction.add(stringDayAndNightSetting);

        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        // The activity itself is the click listener, so taps go to onItemClick below.
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Show edit panel
        if (mAdapter.getItem(position).equals(stringMotionSetting)) {
            startMotionSensorSetting();
        }

        else if (mAdapter.getItem(position).equals(stringDayAndNightSetting)) {
            startMotionDayAndNightSetting();
        }

        else if (mAdapter.getItem(position).equals(stringDbgGetLux)) {
            // Sends the lux query for this device through the shared BltcMeshCommand instance.
            BltcMeshCommand.getInstance().motionGetLux(mDeviceAddr);
        }
    }

    private void startMotionSensorSetting() {
        Intent intent = new Intent(this, MotionSensorSettingActivity.class);
        // Both setting screens read this same extra key for the device address.
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }

    private void startMotionDayAndNightSetting() {
        Intent intent = new Intent(this, MotionDayAndNightSettingActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mDeviceAddr);
        startActivity(intent);
    }
}
