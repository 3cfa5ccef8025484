/*
 * Controls only brightness and color temperature for one mesh light or group, with no color.
 * Slider changes from the BrightnessAndColorTemperature panel go to setBrightness and
 * setTemperature. These switch the target on if isOn reports it off, send the BltcMeshCommand and
 * report to a BltcColorPickerFragment.LightSettingActionListener. onResume shows the panel and
 * loads its values from the BltcLights or BltcGroups model, and onPause saves brightness and
 * temperature back and hides the panel.
 */
package tw.com.alvovik.light.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.widget.BrightnessAndColorTemperature;

public class BltcTwoColorFragment extends Fragment {
    String TAG = getClass().getSimpleName();

    /**
     * Below 32768 selects a light, otherwise a group; onPause skips both 0 and 65535.
     */
    public int meshAddress = 0;
    private Handler handler = new Handler();

    private View subLayout;
    private BrightnessAndColorTemperature brightnessAndColorTemperature = new BrightnessAndColorTemperature();

    private BltcColorPickerFragment.LightSettingActionListener mActionListener;

    /**
     * Last values sent, or set by the host through the progress setters; onPause copies them into
     * the model.
     */
    public int brightness;
    public int temperature;

    private int targetBrightness;
    private boolean targetOn;

    private BrightnessAndColorTemperature.OnChangedListener onChangedListener = new
            BrightnessAndColorTemperature.OnChangedListener() {
        @Override
        public void brightnessChanged(int brightness) {
            setBrightness(brightness);
        }

        @Override
        public void temperatureChanged(int temperature) {
            setTemperature(temperature);
        }

    };

    public void setLightSettingActionListener(BltcColorPickerFragment.LightSettingActionListener listener) {
        mActionListener = listener;
    }

    private void reportModeChanged(byte mode) {
        if (mActionListener != null)
            mActionListener.modeChanged(mode);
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bltc_two_color, container, false);

        subLayout = rootView.findViewById(R.id.sub_brightness_and_temperature);
        brightnessAndColorTemperature.initView(subLayout);
        // The panel helper exists from construction, so only its views are bound here.
        brightnessAndColorTemperature.setOnChangedListener(onChangedListener);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (meshAddress == 0) return;
        if (meshAddress == 65535) return;

        // addresses below 0x8000 are lights, the rest are groups
        if (meshAddress < 32768) {
            BltcLight light = getBltcLight(meshAddress);
            light.brightness = brightness;
            light.colorTemperature = temperature;
        }
        else {
            BltcGroup group = getBltcGroup(meshAddress);
            group.brightness = brightness;
            group.colorTemperature = temperature;
        }

        // Hidden as GONE on pause; onResume makes it visible again.
        brightnessAndColorTemperature.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        brightnessAndColorTemperature.setVisibility(View.VISIBLE);
        if (meshAddress < 32768) {
            BltcLight light = getBltcLight(meshAddress);
            // Only the panel is updated here. The brightness and temperature fields keep their
            // earlier values until a slider moves or a progress setter is called.
            brightnessAndColorTemperature.setBrightness(light.brightness);
            brightnessAndColorTemperature.setTemperature(light.colorTemperature);

            // SC lights get the CT bar hidden; other light types and groups keep it.
            if (light.type == BltcLight.LightType.SC) {
                brightnessAndColorTemperature.setCtVisibility(View.INVISIBLE);
            }
        }
        else {
            BltcGroup group = getBltcGroup(meshAddress);
            brightnessAndColorTemperature.setBrightness(group.brightness);
            brightnessAndColorTemperature.setTemperature(group.colorTemperature);
        }
    }

    private BltcLight getBltcLight(int address) {
        return BltcLights.getInstance().getByMeshAddress(address);
    }

    private BltcGroup getBltcGroup(int address) {
        return BltcGroups.getInstance().getByMeshAddress(address);
    }

    /**
     * Neither this nor setTemperature changes or reports a scene mode.
     */
    private void setBrightness(int brightness) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        this.brightness = brightness;
        BltcMeshCommand.getInstance().setBrightness(meshAddress, this.brightness);
        reportBrightnessChanged(this.brightness);
    }

    private void setTemperature(int temperature) {
        if (!isOn(meshAddress)) {
            BltcMeshCommand.getInstance().setOn(meshAddress, true);
        }

        BltcMeshCommand.getInstance().setColorTemperature(meshAddress, temperature);
        this.temperature = temperature;
        reportCtChanged(this.temperature);
    }

    /**
     * Unlike the color picker's version, the value is not clamped to 0..100.
     */
    public void setBrightnessProgress(int progress) {
        brightness = progress;
        brightnessAndColorTemperature.setBrightness(progress);
    }

    public void setTemperatureProgress(int progress) {
        temperature = progress;
        brightnessAndColorTemperature.setTemperature(progress);
    }

    /**
     * Missing entries count as off. Lights use their connection status and groups use their on
     * flag.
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

    /**
     * Returns false only when the helper is null; otherwise it sets the CT bar and returns true.
     */
    public boolean setColorTemperatureVisibility(int visable) {
        if (brightnessAndColorTemperature == null)
            return false;

        brightnessAndColorTemperature.setCtVisibility(visable);
        return true;
    }

}
