/*
 * Keeps the app-wide list of motion sensors, looked up by mesh address. The instance is created
 * lazily with double-checked locking on a volatile field. The list itself is static, so every
 * caller shares one collection. add accepts duplicates; lookups and removal act on the first
 * sensor whose meshAddress matches, and null entries are skipped.
 */
package tw.com.alvovik.light.model;

import java.util.ArrayList;

public class BltcMotionSensors {
    private static final String TAG=BltcLights.class.getSimpleName();
    private static volatile BltcMotionSensors INSTANCE =null;
    private static ArrayList<BltcMotionSensor> mMotionSensors = new ArrayList<>();

    public static BltcMotionSensors getInstance(){
        if(INSTANCE ==null){
            synchronized (BltcMotionSensors.class){
                if(INSTANCE ==null){
                    INSTANCE =new BltcMotionSensors();
                }
            }
        }
        return INSTANCE;
    }

    public void add(BltcMotionSensor sensor){
        mMotionSensors.add(sensor);
    }

    public int size(){
        return mMotionSensors.size();
    }

    public BltcMotionSensor get(int index){
        return mMotionSensors.get(index);
    }

    public BltcMotionSensor getByMeshAddress(int address){
        BltcMotionSensor findOne=null;
        for(int i=0;i<mMotionSensors.size();i++){
            BltcMotionSensor motionSensor=mMotionSensors.get(i);
            if(motionSensor==null){
                continue;
            }
            if(motionSensor.meshAddress ==address){
                findOne=motionSensor;
                break;
            }
        }
        return findOne;
    }

    public boolean isExist(int address){
        return getByMeshAddress(address)!=null;
    }

    public void removeByMeshAddress(int addr){
        BltcMotionSensor motionSensor=getByMeshAddress(addr);
        // When no sensor matches, this becomes remove(null), which removes the first null entry if
        // one exists and otherwise changes nothing.
        mMotionSensors.remove(motionSensor);
    }
}
