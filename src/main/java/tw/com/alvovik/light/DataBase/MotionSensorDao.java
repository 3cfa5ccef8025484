package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;

/**
 * Declares no queries; motion sensor settings are not kept in this database's schema.
 */
@Dao
public interface MotionSensorDao {
}
