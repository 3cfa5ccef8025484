/*
 * Room data access for timer_table: rows are added, changed or removed one at a time, all at once,
 * or by target mesh address.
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
public interface TimerDao {
    /**
     * The same target and alarm start give the same id, so inserting such a timer replaces the
     * earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TimerTable timer);

    @Delete
    void delete(TimerTable timer);

    @Update
    void update(TimerTable timer);

    @Query("DELETE FROM timer_table WHERE targetMeshAddr = :targetMeshAddr")
    void deleteByTarget(int targetMeshAddr);

    @Query("DELETE FROM timer_table")
    void removeAll();

    @Query("select * from timer_table")
    List<TimerTable> getAll();
}
