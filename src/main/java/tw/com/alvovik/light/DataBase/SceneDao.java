/*
 * Declares Room access to scene_table, whose rows are looked up by owner address or by owner
 * address plus scene id; inserts replace a conflicting row, while delete and update match by
 * primary key.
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
public interface SceneDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SceneTable scene);

    @Delete
    void delete(SceneTable scene);

    @Update
    void update(SceneTable scene);

    @Query("DELETE FROM scene_table WHERE ownerAddress = :owner")
    void deleteByOwner(int owner);

    @Query("DELETE FROM scene_table")
    void removeAll();

    @Query("select * from scene_table")
    List<SceneTable> getAll();

    @Query("select * from scene_table where ownerAddress = :meshAddress")
    List<SceneTable> getByOwner(int meshAddress);

    /**
     * SceneHelper.updateSceneTables takes a null result here to mean the scene must be inserted
     * rather than updated.
     */
    @Query("select * from scene_table where ownerAddress = :meshAddress and id = :id")
    SceneTable getSceneTable(int meshAddress, int id);
}
