/*
 * Declares Room access to mesh_table; MeshHelper reads only the first row and, when one exists,
 * updates it instead of inserting another.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface MeshDao {
    @Query("select * from mesh_table")
    List<MeshTable> getAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(MeshTable meshTable);

    @Update
    void update(MeshTable meshTable);

    @Query("DELETE FROM mesh_table")
    void removeAll();
}
