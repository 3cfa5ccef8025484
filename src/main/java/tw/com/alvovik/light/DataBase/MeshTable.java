package tw.com.alvovik.light.DataBase;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import tw.com.alvovik.light.model.Mesh;

/**
 * The app keeps one mesh, so only the first row is read and written. allocDeviceAddress is not
 * part of Mesh; an update leaves the stored value as it is.
 */
@Entity(tableName = MeshTable.TABLE_NAME)
public class MeshTable {
    public static final String TABLE_NAME = "mesh_table";

    // uid 0 lets SQLite assign the key on insert.
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "password")
    public String password;

    @ColumnInfo(name = "factoryName")
    public String factoryName;

    @ColumnInfo(name = "factoryPassword")
    public String factoryPassword;

    @ColumnInfo(name = "allocDeviceAddress")
    public String allocDeviceAddress;

    public MeshTable() {

    }

    @Ignore
    public MeshTable(Mesh mesh) {
        update(mesh);
    }

    // Copies the mesh credentials; uid is kept, so the row can be written back with update().
    public void update(Mesh mesh) {
        this.name = mesh.name;
        this.password = mesh.password;
        this.factoryName = mesh.factoryName;
        this.factoryPassword = mesh.factoryPassword;
    }

    public Mesh toMesh() {
        Mesh mesh = new Mesh();
        mesh.name = name;
        mesh.password = password;
        mesh.factoryName = factoryName;
        mesh.factoryPassword = factoryPassword;
        return mesh;
    }
}
