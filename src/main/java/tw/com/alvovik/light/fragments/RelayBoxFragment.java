/*
 * Shows and controls one relay box at meshAddr. There is an on/off checkbox and three mode
 * checkboxes (manual, sensor, location), and only one mode checkbox is checked at a time. User
 * actions go out as BltcMeshCommand calls and are also written into the shared BltcRelayBox
 * record. The view is refreshed from online-status events for the owner address. Each event posts
 * a 100 ms delayed job to a private HandlerThread, and that job hands the checkbox update to the
 * UI thread. setMeshAddr must run before the view is created and started, because the lifecycle
 * methods and the listener read mRelayBox. The listener and the thread are set up in onCreateView
 * and torn down in onDestroyView.
 */
package tw.com.alvovik.light.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcRelayBox;
import tw.com.alvovik.light.model.BltcRelayBoxes;
import tw.com.alvovik.light.util.BltcDebug;

public class RelayBoxFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {
    private String TAG = getClass().getSimpleName();

    private CheckBox checkBoxRelayOn;

    /**
     * Background thread and its handler that keep delayed status refreshes off the UI thread;
     * created in onCreateView and quit in onDestroyView.
     */
    private HandlerThread mHandlerThread;
    private Handler mHandler;


    /**
     * Relay box record for meshAddr, found or created by setMeshAddr; onStart, updateRelayModeView
     * and the status listener dereference it, so setMeshAddr must run before the fragment starts.
     */
    private BltcRelayBox mRelayBox;

    private int meshAddr;
    private CheckBox checkBoxManual, checkBoxSensor, checkBoxLocation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_relay_box, container, false);


        checkBoxRelayOn = (CheckBox) view.findViewById(R.id.relay_box_on);
        checkBoxManual = (CheckBox) view.findViewById(R.id.checkBoxManual);
        checkBoxSensor = (CheckBox) view.findViewById(R.id.checkBoxSensor);
        checkBoxLocation = (CheckBox) view.findViewById(R.id.checkBoxLocation);

        checkBoxRelayOn.setOnCheckedChangeListener(this);
        checkBoxManual.setOnClickListener(this);
        checkBoxSensor.setOnClickListener(this);
        checkBoxLocation.setOnClickListener(this);

        // Shows the stored on state at once when setMeshAddr has already run; later changes arrive
        // through the status listener.
        if(mRelayBox != null) {
            updateOnStatus(mRelayBox.isOn());
        }

        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
        // Registered here and removed in onDestroyView, so the listener only runs while the view
        // and the handler thread exist.
        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);

        return view;
    }

    @Override
    public void onDestroyView() {

        // Unregisters before quitting the thread, so no new refresh is posted to a handler whose
        // looper has stopped.
        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
        mHandlerThread.quit();
        super.onDestroyView();
    }

    private BltcMeshCommand.OnlineStatusListener onlineStatusListener = new BltcMeshCommand.OnlineStatusListener() {
        @Override
        public void onlineStatusChanged(int address, ConnectionStatus connectionStatus, int connectionIndex, BltcLight.LightType lightType, boolean lightOn) {
            // Status updates for every mesh node arrive here; only the relay box's owner address
            // is handled.
            if (address != mRelayBox.ownerAddress) {
                return;
            }

            // The refresh runs 100 ms later on the background thread and reads mRelayBox.isOn() at
            // that moment, not the lightOn argument.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateOnStatus(mRelayBox.isOn());
                }
            }, 100);
        }
    };

    /**
     * Callable from any thread; it posts the checkbox change to the UI thread and does nothing
     * once the fragment is detached and getActivity() returns null.
     */
    private void updateOnStatus(final boolean on) {
        Activity a = getActivity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (checkBoxRelayOn != null) {
                    checkBoxRelayOn.setChecked(on);
                }
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean b) {
        if(buttonView == checkBoxRelayOn) {
            setRelayOn();
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch sets all three boxes explicitly, so clicking the already checked box leaves
        // it checked and the three stay exclusive; the relayMode code stored (1 manual, 2 sensor,
        // 3 location) is the one updateRelayModeView reads back.
        if(v == checkBoxManual) {
            checkBoxManual.setChecked(true);
            checkBoxSensor.setChecked(false);
            checkBoxLocation.setChecked(false);
            BltcMeshCommand.getInstance().setRelayManual(meshAddr);

            if(mRelayBox != null) {
                mRelayBox.relayMode = 1;
            }
        } else if(v == checkBoxSensor) {
            checkBoxManual.setChecked(false);
            checkBoxSensor.setChecked(true);
            checkBoxLocation.setChecked(false);
            BltcMeshCommand.getInstance().setRelaySensor(meshAddr);
            if(mRelayBox != null) {
                mRelayBox.relayMode = 2;
            }
        } else if(v == checkBoxLocation) {
            checkBoxManual.setChecked(false);
            checkBoxSensor.setChecked(false);
            checkBoxLocation.setChecked(true);
            BltcMeshCommand.getInstance().setRelayLocation(meshAddr);

            if(mRelayBox != null) {
                mRelayBox.relayMode = 3;
            }
        }
    }

    private void setRelayOn() {
        // Sends the state the checkbox now shows, so toggling it from unchecked to checked sends
        // setOn(meshAddr, true).
        BltcMeshCommand.getInstance().setOn(meshAddr, checkBoxRelayOn.isChecked());

    }

    public void setMeshAddr(int meshAddr) {
        this.meshAddr = meshAddr;
        // Reuses the shared record for this owner address if there is one; otherwise a new one is
        // added to BltcRelayBoxes, so later lookups return the same object.
        mRelayBox = BltcRelayBoxes.getInstance().getByOwnerAddr(this.meshAddr);
        if(mRelayBox == null) {
            mRelayBox = new BltcRelayBox();
            mRelayBox.ownerAddress = this.meshAddr;
            BltcRelayBoxes.getInstance().add(mRelayBox);
        }

        BltcDebug.DbgLog(TAG, "mRelayBox ownerAddr=" + mRelayBox.ownerAddress + ",relayMode=" + mRelayBox.relayMode + ",on=" + mRelayBox.isOn());
        // The rest only logs the owner's name, returning early when the light or its name is
        // missing.
        BltcLight mem = BltcLights.getInstance().getByMeshAddress(mRelayBox.ownerAddress);
        if(mem == null) {
            return;
        }

        if(mem.name == null) {
            return;
        }
        BltcDebug.DbgLog(TAG, "owner=" + mem.name);
    }




    @Override
    public void onStart() {
        super.onStart();
        updateRelayModeView();
    }

    public void updateRelayModeView() {
        // Clears all three first, so a relayMode other than 1, 2 or 3 leaves every mode box
        // unchecked.
        checkBoxManual.setChecked(false);
        checkBoxSensor.setChecked(false);
        checkBoxLocation.setChecked(false);

        switch (mRelayBox.relayMode) {
            case 1:
                checkBoxManual.setChecked(true);
                break;
            case 2:
                checkBoxSensor.setChecked(true);
                break;
            case 3:
                checkBoxLocation.setChecked(true);
                break;
        }
    }
}
