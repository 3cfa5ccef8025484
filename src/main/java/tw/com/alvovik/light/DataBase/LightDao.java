/*
 * Declares Room access to light_table: single and list inserts that replace a conflicting row,
 * delete and update matched by primary key, a bulk clear, and reads of every row or of one row by
 * meshAddress.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface LightDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(LightTable light);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertLightTables(List<LightTable> lights);

    @Delete
    void delete(LightTable light);

    @Update
    void update(LightTable light);

    @Query("DELETE FROM light_table")
    void removeAll();

    @Query("select * from light_table")
    List<LightTable> getAll();

    /**
     * Returns null when no row has that meshAddress.
     */
    @Query("select * from light_table where meshAddress = :meshAddr")
    LightTable getLightTable(int meshAddr);
}
