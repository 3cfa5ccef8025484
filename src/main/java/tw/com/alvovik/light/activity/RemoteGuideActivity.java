/*
 * Waits for the remote whose address comes from the intent to appear online, then opens the next
 * remote setup screen and closes itself. It subscribes to the application's online-status events
 * in onCreate and unsubscribes in onDestroy. An atomic flag makes sure the next screen is started
 * only once, even if several status events arrive.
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
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;

public class RemoteGuideActivity  extends BaseActivity implements EventListener<String> {
    private final String TAG = this.getClass().getSimpleName();

    private int mRemoteAddr;

    /**
     * Guard set by the first matching event; later matches find it true and start nothing.
     */
    private final AtomicBoolean mNextStarted = new AtomicBoolean(false);

    private ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_guide);
        // Falls back to address 0 when the intent carries no remote address.
        mRemoteAddr = getIntent().getIntExtra("BltcRemoteAddress", 0);
        TelinkLightApplication.getApp().addEventListener("com.telink.bluetooth.light.EVENT_ONLINE_STATUS", this);
        imageBack = (ImageView)findViewById(R.id.imageBack7);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v == imageBack){
                    onBackPressed();
                }
            }
        });
    }

    @Override
    public void performed(Event<String> event) {
        if (event.getType() == "com.telink.bluetooth.light.EVENT_ONLINE_STATUS") {
            NotificationEvent e = (NotificationEvent) event;
            List<OnlineStatusNotificationParser.DeviceNotificationInfo> devices =
                    (List<OnlineStatusNotificationParser.DeviceNotificationInfo>) e.parse();
            for (OnlineStatusNotificationParser.DeviceNotificationInfo deviceInfo : devices) {
                ConnectionStatus connectionStatus = deviceInfo.connectionStatus;
                int meshAddress = deviceInfo.meshAddress;
                // Any status other than OFFLINE counts as the remote having joined.
                if (meshAddress == mRemoteAddr && connectionStatus != ConnectionStatus.OFFLINE) {
                    if (mNextStarted.compareAndSet(false, true)) {
                        startRemoteSettingTwoV2();
                        finish();
                    }
                    // Stops scanning once the remote's entry is found, whether or not this call
                    // started the next screen.
                    break;
                }
            }
        }
    }

    private void startRemoteSettingTwoV2() {
        Intent intent = new Intent(this, RemoteSettingTwoV2Activity.class);
        // Passes the address on under the same extra key this screen reads, so the next screen
        // gets the same remote.
        intent.putExtra("BltcRemoteAddress", mRemoteAddr);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Unregistering here stops the application from calling back into a destroyed activity.
        TelinkLightApplication.getApp().removeEventListener(this);
        super.onDestroy();
    }

}
