/*
 * Holds one motion-sensor record, picked by mesh address, and lets a screen read and change its
 * fields. setMeshAddr must run first: it takes the sensor from the shared sensor list or creates a
 * new one, and most accessors return a neutral default until a sensor is set. Lux thresholds are
 * clamped to limits that the constructor computes once from integer resources, and the off
 * threshold is kept at least luxGap above the on threshold. setCallback subscribes to mesh
 * online-status notifications and forwards only those for this sensor; clearCallback unsubscribes.
 */
package tw.com.alvovik.light.activity;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class PresenterMotion {
    private final String TAG = PresenterMotion.class.getSimpleName();

    /**
     * Sensor being edited; setters write straight into this shared object, so changes show in the
     * sensor list without a copy.
     */
    private BltcMotionSensor mMotion;

    private int luxOnMax;
    private int luxOnMini;
    private int luxOffMax;
    private int luxOffMini;
    private int luxGap;

    private Callback mCallback;

    /**
     * Passes on only status changes whose address matches the current sensor, so it relies on
     * setMeshAddr having run before notifications arrive.
     */
    private BltcMeshCommand.OnlineStatusListener onlineStatusListener =
            (meshAddress, finalConnectionStatus, finalParentAddress, finalLightType, finalIsOn) -> {
                if (meshAddress != mMotion.meshAddress) {
                    return;
                }
                if (mCallback != null) {
                    mCallback.onlineStatusChanged(finalConnectionStatus);
                }
            };

    public PresenterMotion() {
        initLuxLimit();
    }

    /**
     * Example: if MOTION_LUX_ON_MAX were 100, luxOnMax is 97 so an on value of 97 still leaves
     * room for an off value of 100, and luxOffMini is 6, three above the lowest on value of 3.
     */
    private void initLuxLimit() {
        int onMaximum = BltcUtil.getIntegerResource(R.integer.MOTION_LUX_ON_MAX);
        int offMaximum = BltcUtil.getIntegerResource(R.integer.MOTION_LUX_OFF_MAX);
        luxGap = 3;
        luxOnMax = onMaximum - luxGap;
        luxOnMini = 3;
        luxOffMax = offMaximum;
        luxOffMini = luxOnMini + luxGap;
    }

    public void setMeshAddr(int meshId) {
        // Reads the device type before the sensor lookup, because this decides whether a newly
        // created sensor is added to the shared list.
        boolean saveInDatabase = BltcLights.getInstance().getByMeshAddress(meshId).type == BltcLight.LightType.Motion;
        mMotion = BltcMotionSensors.getInstance().getByMeshAddress(meshId);
        if(mMotion == null) {
            // A new sensor starts with only its address set; all other fields keep the model's
            // defaults.
            mMotion = new BltcMotionSensor();
            mMotion.meshAddress = meshId;
            // Only real motion sensors are kept in the sensor list
            if (saveInDatabase) {
                BltcMotionSensors.getInstance().add(mMotion);
            }
        }
    }

    public int getMesAddress() {
        return mMotion.meshAddress;
    }

    public String getName() {
        if (mMotion == null) {
            return "";
        }
        BltcLight dbLight = BltcLights.getInstance().getByMeshAddress(mMotion.meshAddress);
        if (dbLight == null || dbLight.name == null) {
            return "";
        }
        return dbLight.name;
    }

    /**
     * Resolves the target address by range: below 32768 is looked up as a light, 0xffff means all
     * devices, and other values up to 65535 are looked up as groups. Out-of-range or unnamed
     * lights give an empty string.
     */
    public String getTargetName() {
        if (mMotion == null
                || mMotion.targetAddress < 0
                || mMotion.targetAddress > 65535) {
            return "";
        }

        if (mMotion.targetAddress < 32768) {
            BltcLight dbLight = BltcLights.getInstance().getByMeshAddress(mMotion.targetAddress);
            if (dbLight == null || dbLight.name == null) {
                return "";
            }
            return dbLight.name;
        }

        if (mMotion.targetAddress == 0xffff) {
            return BltcUtil.getStringResource(R.string.target_name_of_all);
        }

        BltcGroup group = BltcGroups.getInstance().getByMeshAddress(mMotion.targetAddress);
        if (group == null || group.name == null) {
            // An unknown or unnamed group still gets a default name built from its address rather
            // than an empty string.
            return BltcGroups.getInstance().getGroupDefaultName(mMotion.targetAddress);
        }
        return group.name;
    }

    public boolean getMotionSensorEnable() {
        if (mMotion == null) {
            return false;
        }
        return mMotion.getPirEnable();
    }

    public void setEnableMotionSensor(Boolean enable) {
        BltcDebug.DbgLog(TAG, "setEnableMotionSensor," + enable);
        if (mMotion == null) {
            return;
        }
        mMotion.setPirEnable(enable);
    }

    public boolean toggleEnableMotion() {
        if (mMotion == null) {
            return false;
        }
        mMotion.togglePirEnable();
        return mMotion.getPirEnable();
    }

    public boolean getLightSensorEnable() {
        if (mMotion == null) {
            return false;
        }
        return mMotion.getLightSensorEnable();
    }
    public void setLightSensorEnable(boolean enabled) {
        BltcDebug.DbgLog(TAG, "setLightSensorEnable," + enabled);
        if (mMotion == null) {
            return;
        }
        mMotion.setLightSensorEnable(enabled);
    }

    /**
     * Does the toggle here by reading and writing the flag, unlike toggleEnableMotion, which uses
     * the sensor's own toggle method.
     */
    public boolean toggleEnableLight() {
        if (mMotion == null) {
            return false;
        }
        boolean enabled = !mMotion.getLightSensorEnable();
        mMotion.setLightSensorEnable(enabled);
        return enabled;
    }

    public void setLightSensorMode(BltcMotionSensor.LightSensorMode mode) {
        if (mMotion == null) {
            return;
        }
        mMotion.setLightSensorMode(mode);
    }
    public BltcMotionSensor.LightSensorMode getLightSensorMode() {
        if (mMotion == null) {
            return BltcMotionSensor.DEFAULT_LIGHT_SENSOR_MODE;
        }
        return mMotion.getLightSensorMode();
    }

    public void setTargetAddress(int targetId) {
        if (mMotion == null) {
            return;
        }
        mMotion.targetAddress = targetId;
    }

    public int getTargetAddress() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.targetAddress;
    }

    public void setKeepOnDuration(int second) {
        if (mMotion == null) {
            return;
        }
        mMotion.eventTime = second;
    }

    public int getKeepOnDuration() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.eventTime;
    }

    public void setSensitivity(int sensitivity) {
        if (mMotion == null) {
            return;
        }
        mMotion.sensitivity = sensitivity;
    }

    public int getSensitivity() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.sensitivity;
    }

    public int getOnHour() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.hourOn;
    }

    public int getOnMinute() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.minuteOn;
    }

    public int getOffHour() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.hourOff;
    }

    public int getOffMinute() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.minuteOff;
    }

    public void setOnHour(int hour) {
        if (mMotion == null) {
            return;
        }
        mMotion.hourOn = hour;
    }

    public void setOnMinute(int minute) {
        if (mMotion == null) {
            return;
        }
        mMotion.minuteOn = minute;
    }

    public void setOffHour(int hour) {
        if (mMotion == null) {
            return;
        }
        mMotion.hourOff = hour;
    }

    public void setOffMinute(int minute) {
        if (mMotion == null) {
            return;
        }
        mMotion.minuteOff = minute;
    }


    public int getLuxOn() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.luxOn;
    }

    public int getLuxOff() {
        if (mMotion == null) {
            return 0;
        }
        return mMotion.luxOff;
    }


    /**
     * Clamps to [luxOnMini, luxOnMax], then raises luxOff if the gap drops below luxGap. Example
     * with luxOnMax 97: setLuxOn(200) stores 97, and if luxOff was 98 the gap is 1, so luxOff
     * becomes 100.
     */
    public void setLuxOn(int luxOn) {
        if (mMotion == null) {
            return;
        }
        int originLuxOn = luxOn;
        if (luxOn < luxOnMini) {
            luxOn = luxOnMini;
        }
        if (luxOn > luxOnMax) {
            luxOn = luxOnMax;
        }
        mMotion.luxOn = luxOn;
        // The gap is checked after storing the clamped value, so the pushed-up off value never
        // exceeds luxOnMax + luxGap, which equals luxOffMax.
        if (mMotion.luxOff-mMotion.luxOn < luxGap) {
            mMotion.luxOff = luxOn + luxGap;
        }
        BltcDebug.DbgLog(TAG, "setLuxOn, originalLux=" + originLuxOn + ",luxOn=" + mMotion.luxOn + ",luxOff=" + mMotion.luxOff);
    }

    /**
     * Mirror of setLuxOn: clamps to [luxOffMini, luxOffMax] and lowers luxOn when needed. Example:
     * setLuxOff(1) stores 6, and if luxOn was 5 it becomes 3, which is luxOnMini.
     */
    public void setLuxOff(int luxOff) {
        if (mMotion == null) {
            return;
        }
        int originLuxOff = luxOff;
        if (luxOff < luxOffMini) {
            luxOff = luxOffMini;
        }
        if (luxOff > luxOffMax) {
            luxOff = luxOffMax;
        }
        mMotion.luxOff = luxOff;
        if (mMotion.luxOff-mMotion.luxOn < luxGap) {
            mMotion.luxOn = luxOff - luxGap;
        }
        BltcDebug.DbgLog(TAG, "setLuxOff, originalLux=" + originLuxOff + ",luxOn=" + mMotion.luxOn + ",luxOff=" + mMotion.luxOff);
    }

    public void saveToDataBase() {
    }

    /**
     * Passing null is treated as an unsubscribe, so callers can use either method to detach.
     */
    public void setCallback(Callback callback) {
        if (callback == null) {
            clearCallback();
            return;
        }
        mCallback = callback;
        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);
    }

    public void clearCallback() {
        mCallback = null;
        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
    }

    /**
     * Removes the listener if a callback is still set when the object is collected, so the mesh
     * command singleton stops holding this presenter's listener.
     */
    @Override
    protected void finalize() throws Throwable {
        if (mCallback != null) {
            clearCallback();
        }
        super.finalize();
    }

    public interface Callback {
        void onlineStatusChanged(ConnectionStatus status);
    }
}
