/*
 * Room entity for one row of motion_sensor_table, holding a sensor's motion, timing, lux and
 * target-address settings. update copies these from a BltcMotionSensor and is shared by the
 * converting constructor. Several column names differ from their field names (event_time holds
 * keepOnDuration, hour_on holds startHour), so raw SQL must use the column names.
 */
package tw.com.alvovik.light.DataBase;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.util.BltcUtil;

@Entity(tableName = MotionSensorTable.TABLE_NAME)
public class MotionSensorTable {
    public static final String TABLE_NAME = "motion_sensor_table";

    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "mesh_address")
    public int meshAddress;

    /**
     * The column is named motion_sensor_enabe, and queries must use exactly this spelling.
     */
    @ColumnInfo(name = "motion_sensor_enabe")
    public int enableMotionSensor;

    @ColumnInfo(name = "event_time")
    public int keepOnDuration;

    @ColumnInfo(name = "sensitivity")
    public int sensitivity;

    @ColumnInfo(name = "light_sensor_enable")
    public int enableLightSensor;

    @ColumnInfo(name = "ontime")
    public int isOnByTime;

    @ColumnInfo(name = "onlux")
    public int isOnByLux;

    @ColumnInfo(name = "hour_on")
    public int startHour;

    @ColumnInfo(name = "minute_on")
    public int startMinute;

    @ColumnInfo(name = "hour_off")
    public int stopHour;

    @ColumnInfo(name = "minute_off")
    public int stopMinute;

    @ColumnInfo(name = "lux_on")
    public int luxOn;

    @ColumnInfo(name = "lux_off")
    public int luxOff;

    @ColumnInfo(name = "target_address")
    public int targetAddress;

    public MotionSensorTable() {

    }

    public MotionSensorTable(BltcMotionSensor sensor) {
        update(sensor);
    }

    /**
     * The PIR flag is stored as an int through BltcUtil.booleanToInt. enableLightSensor,
     * isOnByTime and isOnByLux are not assigned here, so they keep their current values (0 on a
     * new object). uid is untouched, so an updated row keeps its key.
     */
    public void update(BltcMotionSensor sensor) {
        meshAddress = sensor.meshAddress;

        enableMotionSensor = BltcUtil.booleanToInt(sensor.getPirEnable());

        keepOnDuration = sensor.eventTime;

        sensitivity = sensor.sensitivity;

        startHour = sensor.hourOn;
        startMinute = sensor.minuteOn;
        stopHour = sensor.hourOff;
        stopMinute = sensor.minuteOff;

        luxOn = sensor.luxOn;
        luxOff = sensor.luxOff;

        targetAddress = sensor.targetAddress;

    }

    @NonNull
    @Override
    public String toString() {
        // The labels use the sensor-side names, so keepOnDuration prints as eventTime and
        // startHour as hourOn.
        String string = "";
        string += " uid(PrimaryKey)=" + uid;
        string += " meshAddress=" + meshAddress;
        string += " enableMotionSensor=" + enableMotionSensor;
        string += " eventTime=" + keepOnDuration;
        string += " sensitivity=" + sensitivity;
        string += " enableLightSensor=" + enableLightSensor;
        string += " isOnByTime=" + isOnByTime;
        string += " isOnByLux=" + isOnByLux;
        string += " hourOn=" + startHour;
        string += " minuteOn=" + startMinute;
        string += " hourOff=" + stopHour;
        string += " minuteOff=" + stopMinute;
        string += " luxOn=" + luxOn;
        string += " luxOff=" + luxOff;
        string += " targetAddress=" + targetAddress;
        return string;
    }
}
