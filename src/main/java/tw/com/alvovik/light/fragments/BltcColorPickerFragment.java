/*
 * Drives one mesh light or group, chosen by meshAddress, from a color wheel, four preset buttons,
 * an RGB-cycle button and a shared brightness/color-temperature panel. Each user action goes
 * through changeLightColor, setTemperature, setBrightness or startRgbCycle. Each of these first
 * switches the target on if isOn reports it off, then sends a BltcMeshCommand and reports the
 * value to an optional LightSettingActionListener. onResume loads brightness, temperature and
 * color from the BltcLights or BltcGroups model into the widgets, and onPause writes the current
 * fields back, so the model keeps the state between visits. sceneMode records whether the last
 * command was color, color temperature or RGB cycle.
 */
package tw.com.alvovik.light.fragments;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcRgbCycleSpeedSelectDialog;
import tw.com.alvovik.light.widget.BrightnessAndColorTemperature;
import tw.com.alvovik.light.widget.ColorPickerWheel;

/**
 * Registered as the click listener of all five buttons and the long-click listener of the cycle
 * button in onCreateView. The host must set meshAddress before the view is created, because
 * onCreateView prints it and onResume reads the model with it.
 */
public class BltcColorPickerFragment extends Fragment implements View.OnClickListener,
        View.OnLongClickListener {
    String TAG = getClass().getSimpleName();

    private TextView textColorPicker;
    private ColorPickerWheel colorPickerWheel;
    private ImageView imageRed;
    private ImageView imageGreen;
    private ImageView imageBlue;
    private ImageView imageWhite;

    private ImageView imageRgbCycle;

    /**
     * Target address: below 32768 is a light, 32768 and above is a group. onPause skips both 0 and
     * 65535, and onResume skips 65535.
     */
    public int meshAddress = 0;
    /**
     * Each wheel event that passes the throttle clears any pending callbacks on this handler.
     */
    private Handler handler = new Handler();

    private View subLayout;
    private ToggleButton toggleButtonLock;
    private BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();

    /**
     * Set true by startRgbCycle and set false by stopRgbCycle, so any color, temperature or
     * preset-button action clears it.
     */
    private Boolean enableRgbCycle = false;
    /**
     * Cycle period in seconds, as returned by the speed dialog's getSecond. A value of 0 means
     * none has been chosen yet, and startRgbCycle then uses the RGB_CYCLE_DEFAULT_SECOND resource.
     */
    private int rgbCycleTime = 0;

    private BltcRgbCycleSpeedSelectDialog rgbCycleSpeedSelectDialog;

    /**
     * Panel callbacks: a temperature change leaves RGB-cycle mode before sending, while a
     * brightness change leaves the mode alone.
     */
    private BrightnessAndColorTemperature.OnChangedListener onChangedListener = new
            BrightnessAndColorTemperature.OnChangedListener() {
        @Override
        public void brightnessChanged(int brightness) {
            setBrightness(brightness);
        }

        @Override
        public void temperatureChanged(int temperature) {
            stopRgbCycle();
            setTemperature(temperature);
        }
    };

    private ColorPickerWheel.OnColorChangeListener onColorChangedListener = new ColorPickerWheel
            .OnColorChangeListener() {

        // Time of the last forwarded event; it starts at 0, so the first event always passes.
        private long preTime;
        private int delayTime = 100;

        @Override
        public void onColorChanged(ColorPickerWheel view, int color) {
            // throttle commands while the wheel is being dragged
            long now = System.currentTimeMillis();
            // With delayTime 100, events at 1000, 1050 and 1120 ms forward the first and the
            // third. The 1050 ms event is discarded, not deferred.
            if (now - preTime >= delayTime) {
                preTime = now;
                handler.removeCallbacksAndMessages(null);
                updateColor(color);
                changeLightColor(color);
                stopRgbCycle();
            }
        }
    };

    /**
     * Speed dialog callback: stores the chosen period, also into the model for a concrete light or
     * group, then sends a new cycle start with it.
     */
    private BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener mCycleSpeedChangedListener
            = new BltcRgbCycleSpeedSelectDialog.OnCycleSpeedChangedListener() {
        @Override
        public void onSpeedChanged(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
            setRgbCycleTime(speed);
            startRgbCycle();
        }
    };

    /**
     * Host hook for each value the fragment sends; modeChanged receives the same sceneMode byte
     * stored in this fragment.
     */
    public interface LightSettingActionListener {
        void modeChanged(byte mode);
        void colorChanged(int color);
        void brightnessChanged(int brightness);
        void ctChanged(int colorTemperature);
    }

    private LightSettingActionListener mActionListener;

    /**
     * Last values sent or loaded; onPause copies them into the model entry.
     */
    public int brightness;
    public int temperature;
    public int color;
    private byte sceneMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bltc_color_picker, container, false);

        textColorPicker = (TextView) rootView.findViewById(R.id.text_color_picker);
        textColorPicker.setText("ColorPicker, mDevice address=0x" + Integer.toHexString(meshAddress));

        colorPickerWheel = (ColorPickerWheel) rootView.findViewById(R.id.color_picker);
        colorPickerWheel.setOnColorChangeListener(onColorChangedListener);

        imageRed = (ImageView) rootView.findViewById(R.id.image_red);
        imageGreen = (ImageView) rootView.findViewById(R.id.image_green);
        imageBlue = (ImageView) rootView.findViewById(R.id.image_blue);
        imageWhite = (ImageView) rootView.findViewById(R.id.image_white);
        imageRgbCycle = (ImageView) rootView.findViewById(R.id.image_rgb_cycle);
        imageRed.setOnClickListener(this);
        imageGreen.setOnClickListener(this);
        imageBlue.setOnClickListener(this);
        imageWhite.setOnClickListener(this);
        imageRgbCycle.setOnClickListener(this);
        imageRgbCycle.setOnLongClickListener(this);

        // The included layout is bound by the BrightnessAndColorTemperature helper, which already
        // exists because it is created with the field.
        subLayout = rootView.findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);

        // Needs getActivity() to be non-null at this point; the same dialog instance is reused for
        // every long press.
        rgbCycleSpeedSelectDialog = new BltcRgbCycleSpeedSelectDialog(getActivity());
        rgbCycleSpeedSelectDialog.setOnCyccleSpeedChangedListener(mCycleSpeedChangedListener);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // 0 means no target is assigned, and 65535 is not saved to any single light or group
        // entry.
        if (meshAddress == 0) return;
        if (meshAddress == 65535) return;

        // addresses below 0x8000 are lights, the rest are groups
        if (meshAddress < 32768) {
            BltcLight light = getBltcLight(meshAddress);
            light.brightness = brightness;
            light.colorTemperature = temperature;
            light.color = color;
        }
        else {
            BltcGroup group = getBltcGroup(meshAddress);
            group.brightness = brightness;
            group.colorTemperature = temperature;
            group.color = color;
        }
        // Leaving the screen only clears the local cycle flag; no stop command is sent to the
        // mesh.
        stopRgbCycle();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (meshAddress == 65535) return;

        // Applies the visibilities requested through the setters, which may have been called
        // before the view existed. The type checks below can then hide parts again.
        brightnessAndColorTemperature.setVisibility(brVisibility);
        brightnessAndColorTemperature.setCtVisibility(ctVisibility);

        if (meshAddress < 32768) {
            BltcLight light = getBltcLight(meshAddress);
            setBrightnessProgress(light.brightness);
            setTemperatureProgress(light.colorTemperature);
            updateColor(light.color);
            setIndicatorColor(light.color);

            // The CT bar is hidden for RGBW lights; for RGB lights the white button is hidden as
            // well. Groups keep every control.
            if (light.type == BltcLight.LightType.RGBW) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
            }
            else if (light.type == BltcLight.LightType.RGB) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
                imageWhite.setVisibility(View.INVISIBLE);
            }
        }
        else {
            BltcGroup group = getBltcGroup(meshAddress);
            setBrightnessProgress(group.brightness);
            setTemperatureProgress(group.colorTemperature);
            updateColor(group.color);
            setIndicatorColor(group.color);
        }

        BltcDebug.DbgLog(TAG, "onResume, " + brightnessAndColorTemperature.dumpVisibility());
    }

    /**
     * Clamps to 0..100 before storing the value and moving the slider, so 130 becomes 100 and -4
     * becomes 0. No command is sent.
     */
    public void setBrightnessProgress(int progress) {
        if (progress > 100)
            progress = 100;
        if (progress < 0)
            progress = 0;

        brightness = progress;
        brightnessAndColorTemperature.setBrightness(progress);
    }

    public void setTemperatureProgress(int progress) {
        if (progress > 100)
            progress = 100;
        if (progress < 0)
            progress = 0;

        temperature = progress;
        brightnessAndColorTemperature.setTemperature(progress);
    }

    private BltcLight getBltcLight(int address) {
        return BltcLights.getInstance().getByMeshAddress(address);
    }

    private BltcGroup getBltcGroup(int address) {
        return BltcGroups.getInstance().getByMeshAddress(address);
    }

    /**
     * A light counts as on only while its connection status is ON, and a group uses its on flag.
     * An address with no model entry counts as off, so the senders issue setOn before the value.
     */
    private boolean isOn(int address) {
        if (address < 32768) {
            BltcLight light = getBltcLight(address);
            if (light == null)
                return false;
            return light.status == ConnectionStatus.ON ? true : false;
        }
        else {
            BltcGroup group = getBltcGroup(address);
            if (group == null)
                return false;

            return group.on;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_red:
                changeLightColor(Color.RED);
                color = Color.RED;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_green:
                changeLightColor(Color.GREEN);
                color = Color.GREEN;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_blue:
                changeLightColor(Color.BLUE);
                color = Color.BLUE;
                colorPickerWheel.setColor(color);
                stopRgbCycle();
                break;
            case R.id.image_white:
                // White is shown on the wheel but no color command is sent. Instead, the current
                // temperature is sent again, which moves sceneMode to 1.
                color = Color.WHITE;
                colorPickerWheel.setColor(color);

                setTemperature(temperature);
                stopRgbCycle();
                break;
            case R.id.image_rgb_cycle:
                startRgbCycle();
                break;
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getId() == R.id.image_rgb_cycle) {
            showRgbCycleSpeedDialog();
        }
        // Returning false leaves the long press unconsumed.
        return false;
    }

    /**
     * Sends and reports brightness without clamping it and without changing sceneMode.
     */
    private void setBrightness(int brightness) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        BltcMeshCommand.getInstance().setBrightness(meshAddress, brightness);
        this.brightness = brightness;
        reportBrightnessChanged(brightness);
    }

    private void setTemperature(int temperature) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        BltcMeshCommand.getInstance().setColorTemperature(meshAddress, temperature);
        this.temperature = temperature;
        // scene mode 1: color temperature
        if (sceneMode != 1) {
            sceneMode = 1;
            reportModeChanged(sceneMode);
        }
        reportCtChanged(temperature);
    }

    private void updateColor(int color) {
        this.color = color;
    }

    public void setIndicatorColor(int color) {
        colorPickerWheel.setColor(color);
    }

    private void changeLightColor(int color) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        BltcMeshCommand.getInstance().setColor(meshAddress, color);
        // scene mode 0: RGB color
        if (sceneMode != 0) {
            sceneMode = 0;
            reportModeChanged(sceneMode);
        }
        reportColorChanged(color);
    }

    private void stopRgbCycle() {
        enableRgbCycle = false;
    }

    private void showRgbCycleSpeedDialog() {
        // Preselects the speed that matches the current period before showing the dialog.
        rgbCycleSpeedSelectDialog.setSpeed(rgbCycleSpeedSelectDialog.timeToSpeed(rgbCycleTime));
        rgbCycleSpeedSelectDialog.show();
        BltcDebug.DbgLog(TAG, "showRgbCycleSpeedDialog, rgbCycleTime=" + rgbCycleTime);
    }

    private void setRgbCycleTime(BltcRgbCycleSpeedSelectDialog.RgbCycleSpeed speed) {
        rgbCycleTime = rgbCycleSpeedSelectDialog.getSecond(speed);

        // The period is saved on the model entry only for a light (1..32767) or a group
        // (32768..65534). For 0 or 65535, only the field changes.
        if (meshAddress > 0 && meshAddress < 32768) {
            getBltcLight(meshAddress).cycleTime = rgbCycleTime;
        }
        else if (meshAddress >= 32768 && meshAddress < 65535) {
            getBltcGroup(meshAddress).cycleTime = rgbCycleTime;
        }
        BltcDebug.DbgLog(TAG, "set rgbCycleTime " + rgbCycleTime + " to target " + meshAddress);
    }

    public void setRgbCycleTime(int cycleTime) {
        rgbCycleTime = cycleTime;
    }

    private void startRgbCycle() {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        if (rgbCycleTime == 0)
            rgbCycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

        // Unlike color and temperature, the mode report here fires on every start, even when the
        // mode is already RGB cycle.
        enableRgbCycle = true;
        // scene mode -128: RGB cycle
        sceneMode = -128;
        reportModeChanged(sceneMode);

        BltcMeshCommand.getInstance().startRgbCycle(meshAddress, rgbCycleTime);

        Log.d(TAG, "startRgbCycle, rgbCycletime=" + rgbCycleTime);
    }

    /**
     * Requested visibilities, kept so that onResume can apply them once the view exists.
     */
    private int brVisibility = View.VISIBLE;
    private int ctVisibility = View.VISIBLE;

    /**
     * Gives both bars the same visibility.
     */
    public void setBrightnessAndColorTemperatureVisibility(int visibility) {
        brVisibility = visibility;
        ctVisibility = visibility;
        if (brightnessAndColorTemperature != null) {
            brightnessAndColorTemperature.setVisibility(visibility);
        }
    }

    public boolean setColorTemperatureVisibility(int visibility) {
        ctVisibility = visibility;
        if (brightnessAndColorTemperature != null) {
            brightnessAndColorTemperature.setCtVisibility(visibility);
            return true;
        }

        return false;
    }

    /**
     * onCreateView must have run first, because imageRgbCycle is assigned only there.
     */
    public void setRgbCycleIconVisibility(int visibility) {
        imageRgbCycle.setVisibility(visibility);
    }

    public byte getSceneMode() {
        return sceneMode;
    }

    public int getRgbCycleTime() { return this.rgbCycleTime; }

    /**
     * Only stores the mode without reporting it, so a later action that sets this same mode sends
     * no mode report.
     */
    public void setSceneMode(byte mode) {
        sceneMode = mode;
    }

    public void setLightSettingActionListener(LightSettingActionListener listener) {
        mActionListener = listener;
    }

    private void reportModeChanged(byte mode) {
        if (mActionListener != null)
            mActionListener.modeChanged(mode);
    }

    private void reportColorChanged(int setColor) {
        if (mActionListener != null) {
            mActionListener.colorChanged(setColor);
        }
    }

    private void reportBrightnessChanged(int brightness) {
        if (mActionListener != null)
            mActionListener.brightnessChanged(brightness);
    }

    private void reportCtChanged(int colorTemperature) {
        if (mActionListener != null)
            mActionListener.ctChanged(colorTemperature);
    }

    @Override
    public void onStart() {
        super.onStart();
        BltcDebug.DbgLog(TAG, "onStart, " + brightnessAndColorTemperature.dumpVisibility());
    }

    public String dumpBrCtBarVisibility() {
        return brightnessAndColorTemperature.dumpVisibility();
    }
}
