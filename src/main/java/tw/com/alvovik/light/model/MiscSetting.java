/*
 * Persists small app-wide settings in one private SharedPreferences file. These are whether to
 * show the guide page, the last settings of the "all lights" dummy light, and the mesh name,
 * password and MAC of the device chosen for a firmware update. Each save writes its keys through
 * one editor and commits synchronously, and each load replaces missing keys with fixed defaults.
 * The guide and dummy-light methods need an Activity for context, while the update methods use the
 * application context and can run without one.
 */
package tw.com.alvovik.light.model;

import android.app.Activity;
import android.content.SharedPreferences;

import tw.com.alvovik.light.BltcBtLightApplication;

public class MiscSetting {
    private static final String miscSettingFileName = "MiscSetting";
    private static final String keyIsShowGuidePage = "isShowGuidePage";

    private static final String keyDummyAllBrightness = "DummyAll_Brightness";
    private static final String keyDummyAllCT = "DummyAll_CT";
    private static final String keyDummyAllColor = "DummyAll_Color";
    private static final String keyDummyAllMode = "DummyAll_mode";
    private static final String keyDummyAllCycleTime = "DummyAll_CycleTime";

    // for OTA
    private static final String keyOtaDeviceMeshName = "OtaDeviceMeshName";
    private static final String keyOtaDeviceMeshPwd = "OtaDeviceMeshPwd";
    private static final String keyOtaDeviceMacAddr = "OtaDeviceMacAddr";

    public static void saveIsShowGuidePage(Activity activity, boolean isShow){
        SharedPreferences p = activity.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean(keyIsShowGuidePage, isShow);
        editor.commit();
    }

    /**
     * Defaults to true, so the guide page shows until false has been saved.
     */
    public static boolean loadIsShowGuidePage(Activity activity){
        SharedPreferences p = activity.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        return p.getBoolean(keyIsShowGuidePage, true);
    }

    public static void saveDummyLightAllSetting(Activity activity, BltcLight dummyLight){
        SharedPreferences p = activity.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt(keyDummyAllBrightness, dummyLight.brightness);
        editor.putInt(keyDummyAllCT, dummyLight.colorTemperature);
        editor.putInt(keyDummyAllColor, dummyLight.color);
        // mode is a byte, and masking stores it in the range 0 to 255, so a mode of (byte)0xF0 is
        // saved as 240 instead of -16.
        editor.putInt(keyDummyAllMode, dummyLight.mode & 0xff);
        editor.putInt(keyDummyAllCycleTime, dummyLight.cycleTime);

        editor.commit();
    }

    public static void loadDummyLightAllSetting(Activity activity, BltcLight dummyLight) {
        SharedPreferences p = activity.getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        dummyLight.brightness = p.getInt(keyDummyAllBrightness, 50);
        dummyLight.colorTemperature = p.getInt(keyDummyAllCT, 50);
        dummyLight.color = p.getInt(keyDummyAllColor, 0xff808080);
        // Reverses the mask: 240 read back casts to (byte)0xF0 again. When nothing was saved, the
        // defaults are brightness 50, color temperature 50, mode 0 and cycle time 0.
        dummyLight.mode = (byte)(p.getInt(keyDummyAllMode, 0)&0xff);
        dummyLight.cycleTime = p.getInt(keyDummyAllCycleTime, 0);
    }

    // 燈的韌體升級
    public static void saveOtaDevice(OtaDevice otaDevice){
        SharedPreferences p = BltcBtLightApplication.getAppContext().getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putString(keyOtaDeviceMeshName, otaDevice.meshName);
        editor.putString(keyOtaDeviceMeshPwd, otaDevice.meshPwd);
        editor.putString(keyOtaDeviceMacAddr, otaDevice.mac);
        editor.commit();
    }

    /**
     * Always returns a new object, and absent keys come back as empty strings, so callers test for
     * an empty mac rather than for null.
     */
    public static OtaDevice loadOtaDevice(){
        SharedPreferences p = BltcBtLightApplication.getAppContext().getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        OtaDevice otaDevice = new OtaDevice();
        otaDevice.meshName = p.getString(keyOtaDeviceMeshName, "");
        otaDevice.meshPwd = p.getString(keyOtaDeviceMeshPwd, "");
        otaDevice.mac = p.getString(keyOtaDeviceMacAddr, "");
        return otaDevice;
    }

    /**
     * Removes only the three update keys and leaves the guide and dummy-light entries in the same
     * file.
     */
    public static void removeOtaDevice(){
        SharedPreferences p = BltcBtLightApplication.getAppContext().getSharedPreferences(miscSettingFileName, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.remove(keyOtaDeviceMeshName);
        editor.remove(keyOtaDeviceMeshPwd);
        editor.remove(keyOtaDeviceMacAddr);
        editor.commit();
    }
}
