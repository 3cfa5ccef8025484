/*
 * Queries for group_table, one row per group address. saveGroup rewrites a group through the
 * REPLACE insert, and removeGroup deletes it through delete(int), which touches only this table.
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
public interface GroupTableDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GroupTable group);

    @Delete
    void delete(GroupTable group);

    @Update
    void update(GroupTable group);

    /**
     * Deletes by address without building an entity; an unknown address changes nothing.
     */
    @Query("DELETE FROM group_table WHERE groupAddr = :groupAddress")
    void delete(int groupAddress);

    @Query("DELETE FROM group_table")
    void removeAll();

    @Query("select * from group_table")
    List<GroupTable> getAll();

    /**
     * Returns null when no group has this address.
     */
    @Query("select * from group_table where groupAddr = :groupAddress")
    GroupTable getGroupTable(int groupAddress);
}
