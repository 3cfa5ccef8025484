package tw.com.alvovik.light.model;

import android.text.TextUtils;

/**
 * The user's mesh: its name and password, the factory name and password new lights come with,
 * and a mesh-wide firmware update that has been started and not finished.
 */
public class Mesh {
    public String name;
    public String password;
    public String factoryName;
    public String factoryPassword;
    /**
     * The device a mesh OTA was started through; null when none runs.
     */
    public OtaDevice otaDevice;

    /**
     * True when a mesh OTA record with a MAC is held.
     */
    public boolean isOtaProcessing() {
        return otaDevice != null && !TextUtils.isEmpty(otaDevice.mac);
    }
}
