/*
 * Keeps one process-wide, in-memory list of BltcLight objects behind a lazily created singleton.
 * Callers add lights, read or remove them by index, and look them up by mesh address or by MAC
 * address; each lookup returns the first match or null. The isExist checks reuse those lookups.
 * Only creating the instance is synchronized; the list itself is a plain ArrayList with no
 * locking.
 */
package tw.com.alvovik.light.activity;

import java.util.ArrayList;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * An arraylist to store strange (unknown) lights.
 */

public class StrangeLights {
    private static StrangeLights INSTANCE = null;
    public static final String TAG = StrangeLights.class.getSimpleName();
    private ArrayList<BltcLight> strangers = new ArrayList<BltcLight>();

    //單例模式
    public static StrangeLights getInstance() {
        // The outer null check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer check from each creating an instance.
        if (INSTANCE == null) {
            synchronized (StrangeLights.class) {
                if (INSTANCE == null) {
                    INSTANCE = new StrangeLights();
                }
            }
        }
        return INSTANCE;
    }

    //在arraylist strangers新增裝置
    public void add(BltcLight light) {
        strangers.add(light);
        // The log line reads light.macAddress, so the light passed in must be non-null.
        BltcDebug.DbgLog(TAG,"add,mac="+light.macAddress+",size()="+size());
    }

    public BltcLight get(int index) {
        return strangers.get(index);
    }

    public void remove(int index) {
        strangers.remove(index);
    }

    public void remove(BltcLight light) {
        strangers.remove(light);
    }

    public void clear() {
        strangers.clear();
    }

    public int size() {
        return strangers.size();
    }

    //用mesh address 判斷，若有符合輸入address則return該Object
    public BltcLight getByMeshAddress(int meshAddress) {
        for (BltcLight b : strangers) {
            // The scan stops at the first light with this mesh address, so a duplicate address
            // later in the list is never returned.
            if (b.meshAddress == meshAddress) {
                return b;
            }
        }

        return null;
    }

    //用mac address 判斷，若有符合輸入mac則return該Object
    public BltcLight getByMacAddress(String address) {
        for (BltcLight b : strangers) {
            // MACs are compared through BltcUtil.isMacMatch rather than String.equals.
            if (BltcUtil.isMacMatch(b.macAddress, address)) {
                return b;
            }
        }

        return null;
    }

    public boolean isExist(int meshAddress) {
        return getByMeshAddress(meshAddress) != null;
    }

    public boolean isExist(String mac) {
        return getByMacAddress(mac) != null;
    }
}
