/*
 * Implements MotionSensorDao by holding the Room database; it defines no queries or writes.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.RoomDatabase;

@SuppressWarnings("unchecked")
public final class MotionSensorDao_Impl implements MotionSensorDao {
  private final RoomDatabase __db;

  public MotionSensorDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }
}
