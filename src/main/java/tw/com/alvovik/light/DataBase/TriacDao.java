/*
 * Room data access for triac_table: rows are saved by insert and can be read or deleted either all
 * at once or by the owning light's mesh address.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface TriacDao {
    // REPLACE, so saving a row that was read back (non-zero uid) overwrites it.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TriacTable triac);

    /**
     * Deletes every row whose owner matches, including any duplicates for one light.
     */
    @Query("DELETE FROM triac_table WHERE ownerMeshAddr = :meshAddress")
    void deleteByMeshAddress(int meshAddress);

    @Query("DELETE FROM triac_table")
    void removeAll();

    @Query("select * from triac_table")
    List<TriacTable> getAll();

    @Query("select * from triac_table where ownerMeshAddr = :meshAddress")
    List<TriacTable> getByMeshAddress(int meshAddress);
}
