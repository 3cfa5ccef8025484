/*
 * Holds one motion sensor's settings: the keep-on time, sensitivity, on and off times, lux
 * thresholds and target address, plus a mode byte that packs the feature flags. Bit 0x01 enables
 * PIR detection, 0x04 selects the light-sensor event mode and 0x20 selects the timer mode. setMode
 * decodes a received byte into lightSensorMode and lightSensorEnable. The setters change those
 * fields and re-encode them into the byte through updateModeByLightSensorSetting, keeping both
 * views of the mode in step. The table constructor does not load the mode, so it stays 0 until
 * setMode is called.
 */
package tw.com.alvovik.light.model;

import tw.com.alvovik.light.DataBase.MotionSensorTable;
import tw.com.alvovik.light.util.BltcDebug;

public class BltcMotionSensor {
    public static final int REPORT_TIME =43200;
    public static final int BATTERY_REPORT_TIME =43200;
    public static final int SENSITIVITY_LOW =50;
    public static final int SENSITIVITY_MIDDLE =25;
    public static final int SENSITIVITY_HIGH =10;
    public static final int EVENT_TIME_30_SECOND=30;
    public static final int EVENT_TIME_1_MINUTE=60;
    public static final int EVENT_TIME_2_MINUTE=120;
    public enum LightSensorMode {
        LIGHT_SENSOR_EVENT(0x04),
        TIMER(0x20);

        private final int value;

        LightSensorMode(int valueIn) {
            this.value = valueIn;
        }

        /**
         * Returns null for a value that matches no constant, so callers must check for null.
         */
        public static LightSensorMode valueOf(int value) {
            LightSensorMode[] typeList = LightSensorMode.values();
            for (LightSensorMode type : typeList) {
                if (value == type.getValue()) {
                    return type;
                }
            }
            return null;
        }

        public int getValue() {
            return value;
        }
    }
    public static final LightSensorMode DEFAULT_LIGHT_SENSOR_MODE =LightSensorMode.TIMER;


    public int meshAddress;

    private byte mMode;
    public int eventTime=30;
    public int sensitivity=50;
    public int hourOn,minuteOn;
    public int hourOff,minuteOff;
    private LightSensorMode lightSensorMode=DEFAULT_LIGHT_SENSOR_MODE;
    private boolean lightSensorEnable =false;
    public int luxOn=4;
    public int luxOff=7;
    public int targetAddress = 0xFFFF;

    public BltcMotionSensor(){}

    public BltcMotionSensor(MotionSensorTable table){
        meshAddress=table.meshAddress;
        eventTime=table.keepOnDuration;
        sensitivity =table.sensitivity;
        hourOn =table.startHour;
        minuteOn =table.startMinute;
        hourOff =table.stopHour;
        minuteOff =table.stopMinute;
        luxOn=table.luxOn;
        luxOff=table.luxOff;
    }

    public void setMode(byte motionSensorMode){
        mMode = motionSensorMode;
        int tmp_event=(mMode &0xff)&LightSensorMode.LIGHT_SENSOR_EVENT.getValue();
        int tmp_timer=(mMode &0xff)&LightSensorMode.TIMER.getValue();
        // The event bit wins when both bits are set. When neither bit is set, lightSensorMode
        // keeps its previous value and only the enable flag is cleared.
        if(tmp_event !=0){
            lightSensorMode=LightSensorMode.LIGHT_SENSOR_EVENT;
            lightSensorEnable =true;
        }else if(tmp_timer !=0){
            lightSensorMode=LightSensorMode.TIMER;
            lightSensorEnable =true;
        }else{
            lightSensorEnable =false;
        }
        BltcDebug.DbgLog(this.getClass().getSimpleName()
                ,"setMode,mode=0x"+Integer.toHexString(mMode&0xff).toUpperCase()
                +",lightSensorMode,"+ lightSensorEnable +","+lightSensorMode.name());
    }

    public byte getMode(){
        return mMode;
    }

    public void setPirEnable(boolean enable){
        if(enable){
            mMode |=0x01;
        }else{
            // Clears only bit 0; for example, 0x05 becomes 0x04.
            mMode = (byte) (mMode &0xfe);
        }
    }
    public boolean getPirEnable(){
        byte enableFlag= (byte) (mMode &0x01);
        return enableFlag != (byte) 0x00;
    }

    public boolean togglePirEnable(){
        // Flips bit 0 and returns the new PIR state.
        mMode ^=(byte)0x01;
        return getPirEnable();
    }

    public void setLightSensorEnable(boolean enable){
        lightSensorEnable =enable;
        updateModeByLightSensorSetting();
    }
    private void updateModeByLightSensorSetting() {
        // Clears bits 1 through 5, which covers both the 0x04 and 0x20 mode bits, while keeping
        // PIR bit 0 and bits 6 and 7. For example, 0x25 with EVENT enabled gives 0x25 & 0xc1 =
        // 0x01, then 0x01 | 0x04 = 0x05.
        mMode &=0xc1;//1100_0001
        if(lightSensorEnable){
            mMode |=lightSensorMode.getValue();
        }
    }
    public boolean getLightSensorEnable(){
        return lightSensorEnable;
    }

    public void setLightSensorMode(LightSensorMode lightSensorsMode) {
        lightSensorMode=lightSensorsMode;
        updateModeByLightSensorSetting();
    }
    public LightSensorMode getLightSensorMode() {
        return lightSensorMode;
    }

    public String toDetailString(){
        StringBuilder strBuilder=new StringBuilder();
        // Names come from the light registry by mesh address; a sensor with no matching light is
        // shown with a blank name.
        BltcLight light=BltcLights.getInstance().getByMeshAddress(meshAddress);
        String name="";
        if(light!=null){
            name=light.name;
        }else{
            name=" ";
        }
        strBuilder.append(name+",meshAddr="+meshAddress);
        // The default target 0xFFFF prints "no target" unless a light is registered at that
        // address.
        BltcLight targetLight=BltcLights.getInstance().getByMeshAddress(targetAddress);
        if(targetLight!=null){
            strBuilder.append("\n target is "+targetLight.name
                    +":"+targetAddress);
        }else{
            strBuilder.append("\n no target");
        }
        strBuilder.append("\n mMode=0x"+Integer.toHexString(mMode &0xff));
        if(getPirEnable()){
            strBuilder.append(",PIR enable");
        }
        if(getLightSensorEnable()){
            strBuilder.append(",LightSensorMode="+lightSensorMode.name());
        }
        strBuilder.append("\n EventTime="+eventTime+",sensitivity="+ sensitivity);
        strBuilder.append("\n ON "+ hourOn +":"+ minuteOn +",Off "+ hourOff +":"+ minuteOff);
        strBuilder.append("\n LuxOn="+luxOn+",luxOff="+luxOff);
        return strBuilder.toString();
    }
}
