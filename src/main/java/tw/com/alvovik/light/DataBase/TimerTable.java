package tw.com.alvovik.light.DataBase;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcTimers;

/**
 * A timer of a light or group. The key is id = targetMeshAddr * 100 + alarmIdStart (the rule of
 * MIGRATION_2_3); the timer's own number is kept in timerId.
 */
@Entity(tableName = TimerTable.TABLE_NAME)
public class TimerTable {
    public static final String TABLE_NAME = "timer_table";

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "targetMeshAddr")
    public int targetMeshAddr;

    @PrimaryKey
    @ColumnInfo(name = "id")
    public int id;

    @ColumnInfo(name = "alarmIdStart")
    public int alarmIdStart;

    @ColumnInfo(name = "timerId")
    public int timerId;

    public TimerTable() {

    }

    @Ignore
    public TimerTable(BltcTimers.BltcTimer timer) {
        this.name = timer.name;
        this.targetMeshAddr = timer.targetMeshAddr;
        this.alarmIdStart = timer.alarmIdStart;
        this.timerId = timer.id;
        // Same rule as MIGRATION_2_3, e.g. target 5 with alarmIdStart 3 gives id 503.
        this.id = targetMeshAddr * 100 + alarmIdStart;
    }

    @NonNull
    @Override
    public String toString() {
        String string = "";
        string += " name=" + name;
        string += " targetMeshAddr=" + targetMeshAddr;
        string += " id(PrimaryKey)=" + id;
        string += " alarmIdStart=" + alarmIdStart;
        string += " timerId=" + timerId;
        return string;
    }
}
