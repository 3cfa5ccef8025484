/*
 * Base screen that, while visible, watches Bluetooth and location state and shows a dialog when
 * either is off; confirming the dialog relaunches the app. onResume registers both broadcast
 * receivers and then checks the current state, and onPause unregisters them, so the receivers
 * exist only while the activity is resumed. isShowing, set in the same two callbacks, stops
 * dialogs from appearing after the screen has paused. The location steps run only on Android 6.0
 * (API 23) and later. getResources also caps the system font scale at 1.0.
 */
package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telink.bluetooth.LeBluetooth;
import com.telink.util.ContextUtil;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * Base activity
 */
public class BaseActivity extends Activity {

    private final String TAG = this.getClass().getSimpleName();
    /**
     * True only between onResume and onPause; the dialog runnables read it to skip showing
     * anything while the screen is not in front.
     */
    protected boolean isShowing = false;

    private static final int REQUEST_CODE_ENABLE_BLUETOOTH = 0xBB;
    private static final int REQUEST_CODE_ENABLE_LOCATION = 99;
    private static final String BROADCAST_ACTION_FINISH_ACTIVITY = "BT Light shut down app";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isShowing = true;

        // Receivers are registered before the checks, so a state change that comes right after a
        // check is still caught.
        registerLocationProviderChangedReceiver();
        registerBluetoothStatusReceiver();

        checkLocationEnable();
        checkBtEnable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isShowing = false;

        unregisterLocationProviderChangedReceiver();
        unregisterBluetoothStatusReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Resources getResources() { // Suppress the font size change by system settings.
        Resources res = super.getResources();
        if (res != null && res.getConfiguration().fontScale > 1.0f) {
            Configuration configuration = res.getConfiguration();
            configuration.fontScale = 1.0f;
            res.updateConfiguration(configuration, res.getDisplayMetrics());
        }
        return res;
    }

    private void registerBluetoothStatusReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.setPriority(999);
        registerReceiver(btStatusReceiver, intentFilter);
    }

    private void unregisterBluetoothStatusReceiver() {
        // No try/catch is used here because every onPause follows an onResume that registered this
        // receiver.
        unregisterReceiver(btStatusReceiver);
    }

    private BroadcastReceiver btStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String strAction = action == null ? "null" : action;
            BltcDebug.DbgLog(TAG, "btStatusReceiver, action=" + strAction);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra gives 0; only STATE_OFF reacts, so transitional states and
                // turning Bluetooth back on are ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                BltcDebug.DbgLog(TAG, "btStatusReceiver, state=" + state);
                if (state == BluetoothAdapter.STATE_OFF) {
                    onBluetoothOff();
                }
            }
        }
    };


    /**
     * Subclasses may override this. It can be called from the receiver or from checkBtEnable, and
     * runOnUiThread moves the dialog work onto the UI thread.
     */
    protected void onBluetoothOff() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // isShowing is checked inside the runnable because the runnable may run after the
                // activity has already paused.
                if (!isShowing) {
                    return;
                }
                final BltcDialogMessage dialog = new BltcDialogMessage(BaseActivity.this);
                dialog.setTitle(getString(R.string.attention_title));
                dialog.setMessage(getString(R.string.bluetooth_disable_unexpectedly));
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        // The dialog is dismissed before the relaunch so it is not left attached
                        // to the activity being cleared.
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        restartApp();
                    }
                });
                dialog.show();
            }
        });
    }

    protected boolean isBluetoothEnable() {
        LeBluetooth.getInstance().getAdapter(getApplicationContext());
        // Get bluetooth enable status.
        boolean isBtEnable = LeBluetooth.getInstance().isEnabled();
        return isBtEnable;
    }

    private void checkBtEnable() {
        // On a device without BLE the screen shows a toast and closes, and the return skips the
        // Bluetooth-state check.
        if (!LeBluetooth.getInstance().isSupport(this.getApplicationContext())) {
            Toast.makeText(this, "BLE not support", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        if (isBluetoothEnable()) {
            Log.d(TAG, "Bluetooth has enabled");
        } else {
            onBluetoothOff();
        }
    }

    protected void restartApp() {
        BltcDebug.DbgLog(TAG, "restartApp");
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // The launch intent from the package manager already carries FLAG_ACTIVITY_NEW_TASK, so
        // CLEAR_TASK clears the existing task and the launcher activity starts fresh.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
    }

    private void registerLocationProviderChangedReceiver() {
        // The same API 23 check guards registration, unregistration and the location check, so
        // they stay paired.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        BltcDebug.DbgLog(TAG, "registerLocationProviderChangedReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        intentFilter.setPriority(999);
        registerReceiver(locationProviderReceiver, intentFilter);
    }

    private void unregisterLocationProviderChangedReceiver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Any exception from unregistering, such as the receiver not being registered, is only
        // logged.
        try {
            unregisterReceiver(locationProviderReceiver);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    private BroadcastReceiver locationProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                // The provider-changed broadcast fires on any change; the dialog is shown only
                // when location is now off, not when it is switched back on.
                if (!ContextUtil.isLocationEnable(getApplicationContext())) {
                    onLocationOff();
                }
            }
        }
    };


    protected void onLocationOff() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isShowing) {
                    return;
                }
                final BltcDialogMessage dialog = new BltcDialogMessage(BaseActivity.this);
                dialog.setTitle(getString(R.string.attention_title));
                dialog.setMessage(getString(R.string.location_disable_unexpectedly));
                dialog.setButtonName(getString(R.string.button_confirm));
                dialog.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(View v) {
                        if (dialog != null && dialog.isShowing()) dialog.dismiss();
                        restartApp();
                    }
                });
                dialog.show();
            }
        });
    }

    private void checkLocationEnable() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (!ContextUtil.isLocationEnable(getApplicationContext())) {
            onLocationOff();
        }
    }
}
