/*
 * Room queries for app_scene_table, whose rows are kept under an owner mesh address.
 * DatabaseController reads them by owner when it rebuilds groups and deletes them by owner when a
 * group is removed.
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
public interface AppSceneDao {
    /**
     * REPLACE overwrites a row whose key clashes instead of failing the insert.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(AppSceneTable table);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAppScenes(List<AppSceneTable> sceneTables);

    @Delete
    void delete(AppSceneTable table);

    @Update
    void update(AppSceneTable table);

    @Query("DELETE FROM app_scene_table WHERE ownerAddress = :owner")
    void deleteByOwner(int owner);

    @Query("DELETE FROM app_scene_table")
    void removeAll();

    @Query("select * from app_scene_table")
    List<AppSceneTable> getAll();

    @Query("select * from app_scene_table where ownerAddress= :meshAddress")
    List<AppSceneTable> getByOwner(int meshAddress);

    /**
     * Picks the one scene with this owner and id; Room returns null when no row matches.
     */
    @Query("select * from app_scene_table where ownerAddress = :meshAddress and id = :id")
    AppSceneTable getAppScene(int meshAddress, int id);
}
