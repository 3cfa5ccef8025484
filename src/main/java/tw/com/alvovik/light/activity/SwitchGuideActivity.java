/*
 * Waits on a guide screen until the switch whose mesh address came in the "BltcExtraDeviceAddress"
 * extra reports as online. The activity registers for online-status events in onCreate and scans
 * each event's parsed device list. The first entry for this address with a status other than
 * OFFLINE unregisters the listener, opens SwitchSettingTwoActivity with the same address and
 * finishes this screen. onDestroy also unregisters, so the listener is removed whether the screen
 * closes by back or by the switch waking.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.telink.bluetooth.event.NotificationEvent;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.OnlineStatusNotificationParser;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.List;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;

public class SwitchGuideActivity extends BaseActivity implements EventListener {

    private String TAG = getClass().getSimpleName();
    private int mSwitchAddr = 0;

    private ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_guide);
        // Defaults to 0 when no address extra is present.
        mSwitchAddr = getIntent().getIntExtra("BltcExtraDeviceAddress",0);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);

        imageBack = findViewById(R.id.imageBack2);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == imageBack) {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void performed(Event event) {
        String eventType = event.getType();
        if(eventType == "com.telink.bluetooth.light.EVENT_ONLINE_STATUS"){
            final NotificationEvent e = (NotificationEvent) event;
            final List<OnlineStatusNotificationParser.DeviceNotificationInfo> notificationInfoList =  (List<OnlineStatusNotificationParser.DeviceNotificationInfo>)e.parse();
            // Entries for other addresses, or for this address while it is still OFFLINE, are
            // skipped and the screen keeps waiting.
            for(OnlineStatusNotificationParser.DeviceNotificationInfo dn : notificationInfoList){
                int wakeUpMeshAddress = dn.meshAddress;
                ConnectionStatus wakeUpStatus = dn.connectionStatus;
                if(wakeUpMeshAddress == mSwitchAddr){
                    if(wakeUpStatus != ConnectionStatus.OFFLINE){
                        // The listener is removed before navigating, so later status events cannot
                        // start a second settings screen.
                        TelinkLightApplication.getApp().removeEventListener(this);
                        startSwitchSettingTwo();
                        finish();
                        // Returning here stops the scan of the rest of the list.
                        return;
                    }
                }
            }
        }
    }

    private void startSwitchSettingTwo() {
        Intent intent = new Intent(this, SwitchSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Matches the registration made in onCreate.
        TelinkLightApplication.getApp().removeEventListener(this);
        super.onDestroy();
    }
}
