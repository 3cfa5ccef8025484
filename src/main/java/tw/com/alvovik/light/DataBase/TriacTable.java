package tw.com.alvovik.light.DataBase;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * The dimming mode of a Triac light, keyed by the light's mesh address in ownerMeshAddr.
 */
@Entity(tableName = TriacTable.TABLE_NAME)
public class TriacTable {
    public static final String TABLE_NAME = "triac_table";

    // uid 0 lets SQLite assign the key on insert.
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "ownerMeshAddr")
    public int ownerMeshAddr;

    @ColumnInfo(name = "triacMode")
    public int triacMode;

    public TriacTable() {

    }

    @Ignore
    public TriacTable(int ownerMeshAddr, int triacMode) {
        this.ownerMeshAddr = ownerMeshAddr;
        this.triacMode = triacMode;
    }
}
