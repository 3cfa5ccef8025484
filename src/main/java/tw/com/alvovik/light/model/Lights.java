package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices the light service has reported, emptied before the mesh is loaded again.
 */
public class Lights {
    private static Lights mThis;

    private final List<DeviceInfo> lights = new ArrayList<>();

    private Lights() {
    }

    public static synchronized Lights getInstance() {
        if (mThis == null) {
            mThis = new Lights();
        }
        return mThis;
    }

    public synchronized void clear() {
        lights.clear();
    }
}
