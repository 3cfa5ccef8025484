/*
 * Room access to schedule_set_table, where each row belongs to an owner mesh address and is found
 * within it by alarmIdStart. ScheduleSetHelper upserts by calling getScheduleSet, then update or
 * insert, and DatabaseController deletes by owner or by owner and alarm id.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ScheduleSetDao {
    /**
     * REPLACE overwrites a row whose primary key already exists instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ScheduleSetTable scheduleSet);

    @Update
    void update(ScheduleSetTable scheduleSet);

    @Query("DELETE FROM schedule_set_table WHERE ownerAddress = :owner")
    void deleteByOwner(int owner);

    @Query("DELETE FROM schedule_set_table WHERE ownerAddress = :owner AND alarmIdStart = :alarmIdStart")
    void deleteByOwnerAndAlarmId(int owner, int alarmIdStart);

    @Query("DELETE FROM schedule_set_table")
    void removeAll();

    @Query("select * from schedule_set_table")
    List<ScheduleSetTable> getAll();

    @Query("select * from schedule_set_table where ownerAddress = :meshAddress")
    List<ScheduleSetTable> getByOwner(int meshAddress);

    @Query("select * from schedule_set_table where name = :name")
    List<ScheduleSetTable> getByName(String name);

    /**
     * Returns null when no row matches, which ScheduleSetHelper takes as the cue to insert.
     */
    @Query("select * from schedule_set_table where ownerAddress = :owner and alarmIdStart = :alarmIdStart")
    ScheduleSetTable getScheduleSet(int owner, int alarmIdStart);
}
