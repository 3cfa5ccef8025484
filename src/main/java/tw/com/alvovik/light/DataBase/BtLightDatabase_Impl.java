/*
 * Gives the app a Room database over nine SQLite tables for groups, group members, schedules, app
 * scenes, scenes, lights, meshes, timers and triac settings, along with lazily built data-access
 * objects. createOpenHelper wires a RoomOpenHelper delegate into the platform open helper. When a
 * database is created, the delegate builds every table and records an identity hash. After a
 * migration it checks each table's shape against the expected schema, and on open it starts
 * invalidation tracking and then runs the registered callbacks. Each DAO getter creates its
 * implementation once, on first use, and shares it across threads.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Every DAO field below starts null and is filled by its getter on first call. The fields are
 * volatile so that a thread skipping the lock still sees a fully constructed DAO published by
 * another thread.
 */
public final class BtLightDatabase_Impl extends BtLightDatabase {
  /**
   * Only groupTableDao() writes this, and only under the lock on this database.
   */
  private volatile GroupTableDao _groupTableDao;

  private volatile GroupMemberDao _groupMemberDao;

  private volatile ScheduleSetDao _scheduleSetDao;

  private volatile AppSceneDao _appSceneDao;

  private volatile SceneDao _sceneDao;

  private volatile LightDao _lightDao;

  private volatile MeshDao _meshDao;

  private volatile TimerDao _timerDao;

  private volatile TriacDao _triacDao;

  /**
   * This DAO is built by its getter like the others, but createInvalidationTracker and the schema
   * code list no table of their own for it.
   */
  private volatile MotionSensorDao _motionSensorDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's 6 is the schema version Room compares with the stored database version to
    // decide between create, migrate or open. The first hash string passed after the delegate is
    // the same one createAllTables writes into room_master_table, which Room compares on open to
    // detect a schema mismatch.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      // Runs only on a database with no tables yet. IF NOT EXISTS makes each statement harmless if
      // a table is already present.
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // groupAddr is a plain INTEGER key without AUTOINCREMENT, so the caller's value is stored
        // as the row key, and a second row with the same groupAddr conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_table` (`groupAddr` INTEGER NOT NULL, `name` TEXT, `brightness` INTEGER NOT NULL, `colorTemperature` INTEGER NOT NULL, `color` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `cycleTime` INTEGER NOT NULL, PRIMARY KEY(`groupAddr`))");
        // group_member instead lets SQLite assign uid through AUTOINCREMENT, so ids are never
        // reused after deletes. The same group and member pair can appear more than once, because
        // no unique index exists.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `group_member` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupAddr` INTEGER NOT NULL, `memberAddr` INTEGER NOT NULL)");
        // Week selections are stored as nullable TEXT, while every date and time part is a
        // separate NOT NULL integer column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `schedule_set_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `enable` INTEGER NOT NULL, `isWeekMode` INTEGER NOT NULL, `alarmIdStart` INTEGER NOT NULL, `alarmIdStop` INTEGER NOT NULL, `sceneId` INTEGER NOT NULL, `weekSelectStart` TEXT, `weekSelectStop` TEXT, `startMonth` INTEGER NOT NULL, `startDay` INTEGER NOT NULL, `startHour` INTEGER NOT NULL, `startMinute` INTEGER NOT NULL, `stopMonth` INTEGER NOT NULL, `stopDay` INTEGER NOT NULL, `stopHour` INTEGER NOT NULL, `stopMinute` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `name` TEXT, `id` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scene_table` (`uid` INTEGER NOT NULL, `ownerAddress` INTEGER NOT NULL, `id` INTEGER NOT NULL, `color` INTEGER NOT NULL, `brightness` INTEGER NOT NULL, `colorTemperature` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `cycleTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // uid autoincrements here as in group_member, mesh_table and triac_table. meshAddress and
        // macAddress carry no uniqueness constraint.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `light_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `meshAddress` INTEGER NOT NULL, `macAddress` TEXT, `otaCode` INTEGER NOT NULL, `chipType` INTEGER NOT NULL, `shapeId` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mesh_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `password` TEXT, `factoryName` TEXT, `factoryPassword` TEXT, `allocDeviceAddress` TEXT)");
        // The key is id, the third column, not the first. validateMigration marks that column with
        // key position 1 to match.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `timer_table` (`name` TEXT, `targetMeshAddr` INTEGER NOT NULL, `id` INTEGER NOT NULL, `alarmIdStart` INTEGER NOT NULL, `timerId` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `triac_table` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ownerMeshAddr` INTEGER NOT NULL, `triacMode` INTEGER NOT NULL)");
        // room_master_table holds the schema identity Room checks on later opens. It is absent
        // from dropAllTables, clearAllTables and the invalidation tracker.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Because the row id is a fixed constant, INSERT OR REPLACE overwrites the single identity
        // row instead of adding a new one each time.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"8ea09453c6ac5b00618a537fe5b3c1fe\")");
      }

      // Removes the nine entity tables. Room uses this when it rebuilds the schema destructively,
      // after which createAllTables runs again.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `group_table`");
        _db.execSQL("DROP TABLE IF EXISTS `group_member`");
        _db.execSQL("DROP TABLE IF EXISTS `schedule_set_table`");
        _db.execSQL("DROP TABLE IF EXISTS `app_scene_table`");
        _db.execSQL("DROP TABLE IF EXISTS `scene_table`");
        _db.execSQL("DROP TABLE IF EXISTS `light_table`");
        _db.execSQL("DROP TABLE IF EXISTS `mesh_table`");
        _db.execSQL("DROP TABLE IF EXISTS `timer_table`");
        _db.execSQL("DROP TABLE IF EXISTS `triac_table`");
      }

      // Called after createAllTables on a newly created database. It forwards the event to each
      // registered callback in list order, and mCallbacks is null when none were registered.
      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migration step.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set first so that the invalidation tracker and the callbacks below work
        // against this open database.
        mDatabase = _db;
        // Sets up change tracking for the tables listed in createInvalidationTracker. Without this
        // call, observers are not notified of writes.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations. For each table it builds the expected TableInfo, reads the actual
      // one from SQLite and throws IllegalStateException on the first mismatch, naming the table
      // with both the expected and the found description.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // A TableInfo.Column holds the name, the type, whether the column is NOT NULL, and its
        // position in the primary key, where 0 means not part of the key. The map's initial size
        // equals the table's column count.
        final HashMap<String, TableInfo.Column> _columnsGroupTable = new HashMap<String, TableInfo.Column>(7);
        // For example, groupAddr is "INTEGER", true and 1, meaning NOT NULL and the first and only
        // key column. That matches PRIMARY KEY(`groupAddr`) in createAllTables.
        _columnsGroupTable.put("groupAddr", new TableInfo.Column("groupAddr", "INTEGER", true, 1));
        _columnsGroupTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsGroupTable.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0));
        _columnsGroupTable.put("colorTemperature", new TableInfo.Column("colorTemperature", "INTEGER", true, 0));
        _columnsGroupTable.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsGroupTable.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0));
        _columnsGroupTable.put("cycleTime", new TableInfo.Column("cycleTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupTable = new TableInfo("group_table", _columnsGroupTable, _foreignKeysGroupTable, _indicesGroupTable);
        // Reads the live column, foreign key and index definitions of group_table from the
        // migrated database.
        final TableInfo _existingGroupTable = TableInfo.read(_db, "group_table");
        // The empty foreign key and index sets also take part in the comparison. An index left
        // behind by a migration therefore fails this check even when every column matches.
        if (! _infoGroupTable.equals(_existingGroupTable)) {
          throw new IllegalStateException("Migration didn't properly handle group_table(tw.com.alvovik.light.DataBase.GroupTable).\n"
                  + " Expected:\n" + _infoGroupTable + "\n"
                  + " Found:\n" + _existingGroupTable);
        }
        // uid is the key with position 1. The AUTOINCREMENT keyword itself is not part of the
        // column description compared here.
        final HashMap<String, TableInfo.Column> _columnsGroupMember = new HashMap<String, TableInfo.Column>(3);
        _columnsGroupMember.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsGroupMember.put("groupAddr", new TableInfo.Column("groupAddr", "INTEGER", true, 0));
        _columnsGroupMember.put("memberAddr", new TableInfo.Column("memberAddr", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGroupMember = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGroupMember = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGroupMember = new TableInfo("group_member", _columnsGroupMember, _foreignKeysGroupMember, _indicesGroupMember);
        final TableInfo _existingGroupMember = TableInfo.read(_db, "group_member");
        if (! _infoGroupMember.equals(_existingGroupMember)) {
          throw new IllegalStateException("Migration didn't properly handle group_member(tw.com.alvovik.light.DataBase.GroupMemberTable).\n"
                  + " Expected:\n" + _infoGroupMember + "\n"
                  + " Found:\n" + _existingGroupMember);
        }
        // Eighteen columns, matching the CREATE statement one for one. The two week-selection TEXT
        // columns and name are the only nullable ones.
        final HashMap<String, TableInfo.Column> _columnsScheduleSetTable = new HashMap<String, TableInfo.Column>(18);
        _columnsScheduleSetTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsScheduleSetTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsScheduleSetTable.put("enable", new TableInfo.Column("enable", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("isWeekMode", new TableInfo.Column("isWeekMode", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("alarmIdStart", new TableInfo.Column("alarmIdStart", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("alarmIdStop", new TableInfo.Column("alarmIdStop", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("sceneId", new TableInfo.Column("sceneId", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("weekSelectStart", new TableInfo.Column("weekSelectStart", "TEXT", false, 0));
        _columnsScheduleSetTable.put("weekSelectStop", new TableInfo.Column("weekSelectStop", "TEXT", false, 0));
        _columnsScheduleSetTable.put("startMonth", new TableInfo.Column("startMonth", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("startDay", new TableInfo.Column("startDay", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("startHour", new TableInfo.Column("startHour", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("startMinute", new TableInfo.Column("startMinute", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopMonth", new TableInfo.Column("stopMonth", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopDay", new TableInfo.Column("stopDay", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopHour", new TableInfo.Column("stopHour", "INTEGER", true, 0));
        _columnsScheduleSetTable.put("stopMinute", new TableInfo.Column("stopMinute", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScheduleSetTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScheduleSetTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScheduleSetTable = new TableInfo("schedule_set_table", _columnsScheduleSetTable, _foreignKeysScheduleSetTable, _indicesScheduleSetTable);
        final TableInfo _existingScheduleSetTable = TableInfo.read(_db, "schedule_set_table");
        if (! _infoScheduleSetTable.equals(_existingScheduleSetTable)) {
          throw new IllegalStateException("Migration didn't properly handle schedule_set_table(tw.com.alvovik.light.DataBase.ScheduleSetTable).\n"
                  + " Expected:\n" + _infoScheduleSetTable + "\n"
                  + " Found:\n" + _existingScheduleSetTable);
        }
        final HashMap<String, TableInfo.Column> _columnsAppSceneTable = new HashMap<String, TableInfo.Column>(4);
        _columnsAppSceneTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsAppSceneTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0));
        _columnsAppSceneTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsAppSceneTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppSceneTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppSceneTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAppSceneTable = new TableInfo("app_scene_table", _columnsAppSceneTable, _foreignKeysAppSceneTable, _indicesAppSceneTable);
        final TableInfo _existingAppSceneTable = TableInfo.read(_db, "app_scene_table");
        if (! _infoAppSceneTable.equals(_existingAppSceneTable)) {
          throw new IllegalStateException("Migration didn't properly handle app_scene_table(tw.com.alvovik.light.DataBase.AppSceneTable).\n"
                  + " Expected:\n" + _infoAppSceneTable + "\n"
                  + " Found:\n" + _existingAppSceneTable);
        }
        final HashMap<String, TableInfo.Column> _columnsSceneTable = new HashMap<String, TableInfo.Column>(8);
        _columnsSceneTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsSceneTable.put("ownerAddress", new TableInfo.Column("ownerAddress", "INTEGER", true, 0));
        _columnsSceneTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsSceneTable.put("color", new TableInfo.Column("color", "INTEGER", true, 0));
        _columnsSceneTable.put("brightness", new TableInfo.Column("brightness", "INTEGER", true, 0));
        _columnsSceneTable.put("colorTemperature", new TableInfo.Column("colorTemperature", "INTEGER", true, 0));
        _columnsSceneTable.put("mode", new TableInfo.Column("mode", "INTEGER", true, 0));
        _columnsSceneTable.put("cycleTime", new TableInfo.Column("cycleTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSceneTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSceneTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSceneTable = new TableInfo("scene_table", _columnsSceneTable, _foreignKeysSceneTable, _indicesSceneTable);
        final TableInfo _existingSceneTable = TableInfo.read(_db, "scene_table");
        if (! _infoSceneTable.equals(_existingSceneTable)) {
          throw new IllegalStateException("Migration didn't properly handle scene_table(tw.com.alvovik.light.DataBase.SceneTable).\n"
                  + " Expected:\n" + _infoSceneTable + "\n"
                  + " Found:\n" + _existingSceneTable);
        }
        // Nullability must match exactly. name and macAddress are nullable, and a migration that
        // added NOT NULL to either column would fail here.
        final HashMap<String, TableInfo.Column> _columnsLightTable = new HashMap<String, TableInfo.Column>(8);
        _columnsLightTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsLightTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0));
        _columnsLightTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsLightTable.put("meshAddress", new TableInfo.Column("meshAddress", "INTEGER", true, 0));
        _columnsLightTable.put("macAddress", new TableInfo.Column("macAddress", "TEXT", false, 0));
        _columnsLightTable.put("otaCode", new TableInfo.Column("otaCode", "INTEGER", true, 0));
        _columnsLightTable.put("chipType", new TableInfo.Column("chipType", "INTEGER", true, 0));
        _columnsLightTable.put("shapeId", new TableInfo.Column("shapeId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLightTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLightTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLightTable = new TableInfo("light_table", _columnsLightTable, _foreignKeysLightTable, _indicesLightTable);
        final TableInfo _existingLightTable = TableInfo.read(_db, "light_table");
        if (! _infoLightTable.equals(_existingLightTable)) {
          throw new IllegalStateException("Migration didn't properly handle light_table(tw.com.alvovik.light.DataBase.LightTable).\n"
                  + " Expected:\n" + _infoLightTable + "\n"
                  + " Found:\n" + _existingLightTable);
        }
        // Every mesh_table column except uid is nullable TEXT, the same as in its CREATE
        // statement.
        final HashMap<String, TableInfo.Column> _columnsMeshTable = new HashMap<String, TableInfo.Column>(6);
        _columnsMeshTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsMeshTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsMeshTable.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsMeshTable.put("factoryName", new TableInfo.Column("factoryName", "TEXT", false, 0));
        _columnsMeshTable.put("factoryPassword", new TableInfo.Column("factoryPassword", "TEXT", false, 0));
        _columnsMeshTable.put("allocDeviceAddress", new TableInfo.Column("allocDeviceAddress", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMeshTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMeshTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMeshTable = new TableInfo("mesh_table", _columnsMeshTable, _foreignKeysMeshTable, _indicesMeshTable);
        final TableInfo _existingMeshTable = TableInfo.read(_db, "mesh_table");
        if (! _infoMeshTable.equals(_existingMeshTable)) {
          throw new IllegalStateException("Migration didn't properly handle mesh_table(tw.com.alvovik.light.DataBase.MeshTable).\n"
                  + " Expected:\n" + _infoMeshTable + "\n"
                  + " Found:\n" + _existingMeshTable);
        }
        // The map order does not matter, because columns are matched by name. Only id carries key
        // position 1.
        final HashMap<String, TableInfo.Column> _columnsTimerTable = new HashMap<String, TableInfo.Column>(5);
        _columnsTimerTable.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsTimerTable.put("targetMeshAddr", new TableInfo.Column("targetMeshAddr", "INTEGER", true, 0));
        // id is the primary key of timer_table. The other integer columns are NOT NULL but not
        // part of the key.
        _columnsTimerTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsTimerTable.put("alarmIdStart", new TableInfo.Column("alarmIdStart", "INTEGER", true, 0));
        _columnsTimerTable.put("timerId", new TableInfo.Column("timerId", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTimerTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTimerTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTimerTable = new TableInfo("timer_table", _columnsTimerTable, _foreignKeysTimerTable, _indicesTimerTable);
        final TableInfo _existingTimerTable = TableInfo.read(_db, "timer_table");
        if (! _infoTimerTable.equals(_existingTimerTable)) {
          throw new IllegalStateException("Migration didn't properly handle timer_table(tw.com.alvovik.light.DataBase.TimerTable).\n"
                  + " Expected:\n" + _infoTimerTable + "\n"
                  + " Found:\n" + _existingTimerTable);
        }
        // triac_table is checked last. If it passes, every listed table matched and the migration
        // is accepted.
        final HashMap<String, TableInfo.Column> _columnsTriacTable = new HashMap<String, TableInfo.Column>(3);
        _columnsTriacTable.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsTriacTable.put("ownerMeshAddr", new TableInfo.Column("ownerMeshAddr", "INTEGER", true, 0));
        _columnsTriacTable.put("triacMode", new TableInfo.Column("triacMode", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTriacTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTriacTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTriacTable = new TableInfo("triac_table", _columnsTriacTable, _foreignKeysTriacTable, _indicesTriacTable);
        final TableInfo _existingTriacTable = TableInfo.read(_db, "triac_table");
        if (! _infoTriacTable.equals(_existingTriacTable)) {
          throw new IllegalStateException("Migration didn't properly handle triac_table(tw.com.alvovik.light.DataBase.TriacTable).\n"
                  + " Expected:\n" + _infoTriacTable + "\n"
                  + " Found:\n" + _existingTriacTable);
        }
      }
    }, "8ea09453c6ac5b00618a537fe5b3c1fe", "c323bfd1418164979e6b4020159cfdc2");
    // The platform helper receives the context, the database name and the Room callback above. A
    // null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configured factory decides the concrete SQLite helper. Room opens the database through
    // the returned helper on first access.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  /**
   * Observers can watch only these nine table names. A table added to createAllTables must also be
   * added here to trigger change notifications.
   */
  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "group_table","group_member","schedule_set_table","app_scene_table","scene_table","light_table","mesh_table","timer_table","triac_table");
  }

  /**
   * Empties every entity table but keeps the tables and the identity row.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // All nine deletes run in one transaction, so either every table is emptied or, if a DELETE
    // throws, none of them is.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `group_table`");
      _db.execSQL("DELETE FROM `group_member`");
      _db.execSQL("DELETE FROM `schedule_set_table`");
      _db.execSQL("DELETE FROM `app_scene_table`");
      _db.execSQL("DELETE FROM `scene_table`");
      _db.execSQL("DELETE FROM `light_table`");
      _db.execSQL("DELETE FROM `mesh_table`");
      _db.execSQL("DELETE FROM `timer_table`");
      _db.execSQL("DELETE FROM `triac_table`");
      // Without this mark, endTransaction rolls the deletes back.
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs even after a failed delete. The checkpoint and the VACUUM below
      // then run on the rolled-back data.
      super.endTransaction();
      // A FULL checkpoint copies the write-ahead log back into the main database file. The
      // returned cursor is closed immediately because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when this call sits inside an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked lazy creation is used here. The first test avoids taking the lock once the DAO
   * exists, and the second test, inside the lock, stops two racing threads from each building an
   * instance.
   */
  @Override
  protected GroupTableDao groupTableDao() {
    if (_groupTableDao != null) {
      return _groupTableDao;
    } else {
      // The lock is this database object, shared by every DAO getter, so creating one DAO briefly
      // blocks creating the others.
      synchronized(this) {
        if(_groupTableDao == null) {
          _groupTableDao = new GroupTableDao_Impl(this);
        }
        return _groupTableDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern as groupTableDao, applied to _groupMemberDao.
   */
  @Override
  protected GroupMemberDao groupMemberDao() {
    if (_groupMemberDao != null) {
      return _groupMemberDao;
    } else {
      synchronized(this) {
        if(_groupMemberDao == null) {
          _groupMemberDao = new GroupMemberDao_Impl(this);
        }
        return _groupMemberDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _scheduleSetDao.
   */
  @Override
  protected ScheduleSetDao scheduleSetDao() {
    if (_scheduleSetDao != null) {
      return _scheduleSetDao;
    } else {
      synchronized(this) {
        if(_scheduleSetDao == null) {
          _scheduleSetDao = new ScheduleSetDao_Impl(this);
        }
        return _scheduleSetDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _appSceneDao.
   */
  @Override
  protected AppSceneDao appSceneDao() {
    if (_appSceneDao != null) {
      return _appSceneDao;
    } else {
      synchronized(this) {
        if(_appSceneDao == null) {
          _appSceneDao = new AppSceneDao_Impl(this);
        }
        return _appSceneDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _sceneDao.
   */
  @Override
  protected SceneDao sceneDao() {
    if (_sceneDao != null) {
      return _sceneDao;
    } else {
      synchronized(this) {
        if(_sceneDao == null) {
          _sceneDao = new SceneDao_Impl(this);
        }
        return _sceneDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _lightDao.
   */
  @Override
  protected LightDao lightDao() {
    if (_lightDao != null) {
      return _lightDao;
    } else {
      synchronized(this) {
        if(_lightDao == null) {
          _lightDao = new LightDao_Impl(this);
        }
        return _lightDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _meshDao.
   */
  @Override
  protected MeshDao meshDao() {
    if (_meshDao != null) {
      return _meshDao;
    } else {
      synchronized(this) {
        if(_meshDao == null) {
          _meshDao = new MeshDao_Impl(this);
        }
        return _meshDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _timerDao.
   */
  @Override
  protected TimerDao timerDao() {
    if (_timerDao != null) {
      return _timerDao;
    } else {
      synchronized(this) {
        if(_timerDao == null) {
          _timerDao = new TimerDao_Impl(this);
        }
        return _timerDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _triacDao.
   */
  @Override
  protected TriacDao triacDao() {
    if (_triacDao != null) {
      return _triacDao;
    } else {
      synchronized(this) {
        if(_triacDao == null) {
          _triacDao = new TriacDao_Impl(this);
        }
        return _triacDao;
      }
    }
  }

  /**
   * Uses the same double-checked pattern, applied to _motionSensorDao. The instance is built with
   * this database, like the others.
   */
  @Override
  protected MotionSensorDao motionSensorDao() {
    if (_motionSensorDao != null) {
      return _motionSensorDao;
    } else {
      synchronized(this) {
        if(_motionSensorDao == null) {
          _motionSensorDao = new MotionSensorDao_Impl(this);
        }
        return _motionSensorDao;
      }
    }
  }
}
