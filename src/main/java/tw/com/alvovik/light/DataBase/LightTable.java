/*
 * Room entity for one row of light_table, with indexes on the mac and meshAddress columns.
 * updateTable copies the persisted fields from a BltcLight and is shared by the converting
 * constructor and by updates in place. The list fields are not stored and stay unset here, because
 * child data lives in its own tables.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.List;

import tw.com.alvovik.light.model.BltcAppScene;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.model.BltcScheduleSet;
import tw.com.alvovik.light.util.BltcDebug;

@Entity(tableName = LightTable.TABLE_NAME, indices = { @Index(value = "mac"), @Index(value = "meshAddress")})
public class LightTable {
    public static final String TABLE_NAME = "light_table";

    // A value of 0 on a new object lets Room assign the key on insert.
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "type")
    public int type;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "meshAddress")
    public int meshAddress;

    @ColumnInfo(name = "mac")
    public String macAddress;

    @ColumnInfo(name = "otaCode")
    public int otaCode;

    @ColumnInfo(name = "chipType")
    public int chipType;

    @ColumnInfo(name = "shapeId")
    public int shapeId;

    @Ignore
    List<BltcScheduleSet> scheduleSets;

    @Ignore
    List<BltcAppScene> appScenes;

    @Ignore
    List<BltcScene> scenes;

    public LightTable() {

    }

    public LightTable(BltcLight light) {
        updateTable(light);
    }

    // Writes every column except uid, so an updated row keeps its key. type stores the type's
    // code, not the enum value.
    public void updateTable(BltcLight light) {
        this.type = light.type.getTypeCode();
        this.name = light.name;
        this.meshAddress = light.meshAddress;
        this.macAddress = light.macAddress;
        this.otaCode = light.otaCode;
        this.chipType = light.chipType;
        this.shapeId = light.shapeId;

        // A MAC with no colon is only logged; it is still stored as given.
        if(macAddress.lastIndexOf(':') < 0) {
            BltcDebug.DbgLog("LightTable", "abnormal mac string");
        }
    }
}
