package tw.com.alvovik.light.DataBase;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.BltcGroup;

/**
 * One row per group, keyed by the group's mesh address. Members are kept in group_member.
 */
@Entity(tableName = GroupTable.TABLE_NAME)
public class GroupTable {
    public static final String TABLE_NAME = "group_table";

    // Not generated: the group address is the key, so inserting the same group again replaces it.
    @PrimaryKey
    @ColumnInfo(name = "groupAddr")
    public int groupAddr;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "brightness")
    public int brightness;

    @ColumnInfo(name = "colorTemperature")
    public int colorTemperature;

    @ColumnInfo(name = "color")
    public int color;

    @ColumnInfo(name = "mode")
    public int mode;

    @ColumnInfo(name = "cycleTime")
    public int cycleTime;

    public GroupTable() {

    }

    @Ignore
    public GroupTable(BltcGroup group) {
        this.groupAddr = group.meshAddress;
        this.name = group.name;
        this.brightness = group.brightness;
        this.colorTemperature = group.colorTemperature;
        this.color = group.color;
        // BltcGroup.mode is a boxed Byte; a missing mode is stored as BltcGroup's default 1.
        this.mode = (group.mode == null) ? 1 : group.mode;
        this.cycleTime = group.cycleTime;
    }

    public byte getMode() {
        return (byte) mode;
    }
}
