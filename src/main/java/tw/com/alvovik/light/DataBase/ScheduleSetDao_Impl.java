/*
 * Carries out each ScheduleSetDao call against schedule_set_table through the RoomDatabase given
 * to the constructor. Inserts and updates go through adapters that bind the eighteen columns of a
 * ScheduleSetTable to numbered placeholders, sending a null String field as SQL NULL; deletions
 * use shared compiled statements keyed by owner address, by owner address and alarmIdStart, or by
 * nothing at all. Every write runs in a transaction that commits only once the statement
 * completes. The four reads bind their arguments to a pooled query, copy each cursor row into a
 * new ScheduleSetTable, and close the cursor and release the query in finally.
 */
package tw.com.alvovik.light.DataBase;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for schedule_set_table. uid is supplied by the caller; lookups go by owner
 * address, by name, or by owner address and alarmIdStart.
 */
public final class ScheduleSetDao_Impl implements ScheduleSetDao {
  /**
   * Shared by every adapter and statement created in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Binds a ScheduleSetTable to the INSERT OR REPLACE statement; its bind fills placeholders 1 to
   * 18 in the order of the column list.
   */
  private final EntityInsertionAdapter __insertionAdapterOfScheduleSetTable;

  /**
   * Whole-entity deletion is not offered for this table; the DELETE statements below remove rows
   * by owner, by owner and alarmIdStart, or all at once.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfScheduleSetTable;

  /**
   * Compiled once and reused; between calls only the bound owner address changes.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

  /**
   * Takes two arguments, owner address then alarmIdStart, in that placeholder order.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwnerAndAlarmId;

  /**
   * Has no arguments; it clears the whole table.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public ScheduleSetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfScheduleSetTable = new EntityInsertionAdapter<ScheduleSetTable>(__db) {
      @Override
      public String createQuery() {
        // uid is supplied by the caller, so there is no nullif. Inserting a uid that is already
        // stored replaces that row.
        return "INSERT OR REPLACE INTO `schedule_set_table`(`uid`,`ownerAddress`,`name`,`enable`,`isWeekMode`,`alarmIdStart`,`alarmIdStop`,`sceneId`,`weekSelectStart`,`weekSelectStop`,`startMonth`,`startDay`,`startHour`,`startMinute`,`stopMonth`,`stopDay`,`stopHour`,`stopMinute`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScheduleSetTable value) {
        // uid goes to placeholder 1 as given and ownerAddress to 2; int fields are widened to long
        // for bindLong.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        // bindString does not accept null, so a missing name is sent as SQL NULL and reads back as
        // null through getString.
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        // enable and isWeekMode are stored as plain integers, with no conversion between bind and
        // read.
        stmt.bindLong(4, value.enable);
        stmt.bindLong(5, value.isWeekMode);
        stmt.bindLong(6, value.alarmIdStart);
        stmt.bindLong(7, value.alarmIdStop);
        stmt.bindLong(8, value.sceneId);
        // The two week-selection strings follow the same null rule as name, at placeholders 9 and
        // 10.
        if (value.weekSelectStart == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.weekSelectStart);
        }
        if (value.weekSelectStop == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.weekSelectStop);
        }
        // Placeholders 11 to 18 carry the start month, day, hour and minute, then the stop month,
        // day, hour and minute, matching the column list order.
        stmt.bindLong(11, value.startMonth);
        stmt.bindLong(12, value.startDay);
        stmt.bindLong(13, value.startHour);
        stmt.bindLong(14, value.startMinute);
        stmt.bindLong(15, value.stopMonth);
        stmt.bindLong(16, value.stopDay);
        stmt.bindLong(17, value.stopHour);
        stmt.bindLong(18, value.stopMinute);
      }
    };
    this.__updateAdapterOfScheduleSetTable = new EntityDeletionOrUpdateAdapter<ScheduleSetTable>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by uid. If no row has that uid, nothing changes.
        return "UPDATE OR ABORT `schedule_set_table` SET `uid` = ?,`ownerAddress` = ?,`name` = ?,`enable` = ?,`isWeekMode` = ?,`alarmIdStart` = ?,`alarmIdStop` = ?,`sceneId` = ?,`weekSelectStart` = ?,`weekSelectStop` = ?,`startMonth` = ?,`startDay` = ?,`startHour` = ?,`startMinute` = ?,`stopMonth` = ?,`stopDay` = ?,`stopHour` = ?,`stopMinute` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScheduleSetTable value) {
        // Placeholders 1 to 18 are bound exactly as in the insert adapter, so a column added to
        // one binding must be added to the other and to both statements.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        // Same null handling as the insert: a null name clears the stored name to NULL.
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.enable);
        stmt.bindLong(5, value.isWeekMode);
        stmt.bindLong(6, value.alarmIdStart);
        stmt.bindLong(7, value.alarmIdStop);
        stmt.bindLong(8, value.sceneId);
        // A null week-selection string overwrites the stored value with NULL rather than keeping
        // the old one.
        if (value.weekSelectStart == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.weekSelectStart);
        }
        if (value.weekSelectStop == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.weekSelectStop);
        }
        // The schedule start and stop fields follow, in the same order as the SET list.
        stmt.bindLong(11, value.startMonth);
        stmt.bindLong(12, value.startDay);
        stmt.bindLong(13, value.startHour);
        stmt.bindLong(14, value.startMinute);
        stmt.bindLong(15, value.stopMonth);
        stmt.bindLong(16, value.stopDay);
        stmt.bindLong(17, value.stopHour);
        stmt.bindLong(18, value.stopMinute);
        // Placeholder 19 is the WHERE key and carries the same uid as placeholder 1, so update
        // never changes a row's uid.
        stmt.bindLong(19, value.uid);
      }
    };
    this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM schedule_set_table WHERE ownerAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByOwnerAndAlarmId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both conditions must hold, so the same owner's rows with another alarmIdStart are kept.
        final String _query = "DELETE FROM schedule_set_table WHERE ownerAddress = ? AND alarmIdStart = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM schedule_set_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final ScheduleSetTable scheduleSet) {
    // The insert commits only if the adapter returns normally; an exception skips
    // setTransactionSuccessful and endTransaction rolls it back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfScheduleSetTable.insert(scheduleSet);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final ScheduleSetTable scheduleSet) {
    __db.beginTransaction();
    try {
      // The row count returned by handle is ignored, so the caller cannot tell whether any row was
      // matched.
      __updateAdapterOfScheduleSetTable.handle(scheduleSet);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOwner(final int owner) {
    // The shared statement is acquired before the transaction and released in finally, after
    // endTransaction, so the next call can reuse it even when this one throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Example: owner 3 deletes all of owner 3's schedules, whatever their alarmIdStart.
      _stmt.bindLong(_argIndex, owner);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByOwner.release(_stmt);
    }
  }

  @Override
  public void deleteByOwnerAndAlarmId(final int owner, final int alarmIdStart) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwnerAndAlarmId.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Placeholder 1 takes the owner and placeholder 2 alarmIdStart; for owner 3 and alarmIdStart
      // 8, only rows holding both values are deleted.
      _stmt.bindLong(_argIndex, owner);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, alarmIdStart);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByOwnerAndAlarmId.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // Executed without bindings; every row goes, whoever owns it.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<ScheduleSetTable> getAll() {
    final String _sql = "select * from schedule_set_table";
    // No bind arguments, hence the count of zero.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved once per query; getColumnIndexOrThrow throws
      // IllegalArgumentException before any row is read if the result lacks a column.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      // getCount only presizes the list; with no rows the method returns an empty list rather than
      // null.
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      // Each iteration builds a fresh ScheduleSetTable, so the returned rows share no objects.
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        // getString yields null for a NULL column, matching the null binding on write.
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleSetTable> getByOwner(final int meshAddress) {
    final String _sql = "select * from schedule_set_table where ownerAddress = ?";
    // One bind argument, for the ownerAddress placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Example: meshAddress 4 returns every schedule whose ownerAddress is 4, or an empty list.
    _statement.bindLong(_argIndex, meshAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      // Rows are copied in the order the cursor returns them; the query has no ORDER BY.
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        // name and the two week-selection columns are read as strings and may come back null.
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Released in finally so the pool gets the query back on every path.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ScheduleSetTable> getByName(final String name) {
    // A null name is bound as NULL, and "name = NULL" matches no row, so it gives an empty list.
    final String _sql = "select * from schedule_set_table where name = ?";
    // One bind argument; the branch below picks bindNull or bindString because bindString does not
    // accept null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      // Matching is exact equality on the stored name; several schedules may share a name and all
      // of them are returned.
      _statement.bindString(_argIndex, name);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      final List<ScheduleSetTable> _result = new ArrayList<ScheduleSetTable>(_cursor.getCount());
      // Every matching row is added, so the list can hold schedules of different owners.
      while(_cursor.moveToNext()) {
        final ScheduleSetTable _item;
        _item = new ScheduleSetTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.enable = _cursor.getInt(_cursorIndexOfEnable);
        _item.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _item.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _item.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _item.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        _item.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _item.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _item.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _item.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _item.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _item.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _item.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _item.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _item.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _item.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ScheduleSetTable getScheduleSet(final int owner, final int alarmIdStart) {
    // Only the first matching row is read. No match returns null.
    final String _sql = "select * from schedule_set_table where ownerAddress = ? and alarmIdStart = ?";
    // Two bind arguments, owner address then alarmIdStart.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, owner);
    _argIndex = 2;
    // Example: owner 2 with alarmIdStart 6 reads the same row that deleteByOwnerAndAlarmId(2, 6)
    // would remove.
    _statement.bindLong(_argIndex, alarmIdStart);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfEnable = _cursor.getColumnIndexOrThrow("enable");
      final int _cursorIndexOfIsWeekMode = _cursor.getColumnIndexOrThrow("isWeekMode");
      final int _cursorIndexOfAlarmIdStart = _cursor.getColumnIndexOrThrow("alarmIdStart");
      final int _cursorIndexOfAlarmIdStop = _cursor.getColumnIndexOrThrow("alarmIdStop");
      final int _cursorIndexOfSceneId = _cursor.getColumnIndexOrThrow("sceneId");
      final int _cursorIndexOfWeekSelectStart = _cursor.getColumnIndexOrThrow("weekSelectStart");
      final int _cursorIndexOfWeekSelectStop = _cursor.getColumnIndexOrThrow("weekSelectStop");
      final int _cursorIndexOfStartMonth = _cursor.getColumnIndexOrThrow("startMonth");
      final int _cursorIndexOfStartDay = _cursor.getColumnIndexOrThrow("startDay");
      final int _cursorIndexOfStartHour = _cursor.getColumnIndexOrThrow("startHour");
      final int _cursorIndexOfStartMinute = _cursor.getColumnIndexOrThrow("startMinute");
      final int _cursorIndexOfStopMonth = _cursor.getColumnIndexOrThrow("stopMonth");
      final int _cursorIndexOfStopDay = _cursor.getColumnIndexOrThrow("stopDay");
      final int _cursorIndexOfStopHour = _cursor.getColumnIndexOrThrow("stopHour");
      final int _cursorIndexOfStopMinute = _cursor.getColumnIndexOrThrow("stopMinute");
      final ScheduleSetTable _result;
      // Rows beyond the first are left unread and discarded when the cursor closes.
      if(_cursor.moveToFirst()) {
        _result = new ScheduleSetTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.enable = _cursor.getInt(_cursorIndexOfEnable);
        _result.isWeekMode = _cursor.getInt(_cursorIndexOfIsWeekMode);
        _result.alarmIdStart = _cursor.getInt(_cursorIndexOfAlarmIdStart);
        _result.alarmIdStop = _cursor.getInt(_cursorIndexOfAlarmIdStop);
        _result.sceneId = _cursor.getInt(_cursorIndexOfSceneId);
        // Null week-selection columns come back as null fields.
        _result.weekSelectStart = _cursor.getString(_cursorIndexOfWeekSelectStart);
        _result.weekSelectStop = _cursor.getString(_cursorIndexOfWeekSelectStop);
        _result.startMonth = _cursor.getInt(_cursorIndexOfStartMonth);
        _result.startDay = _cursor.getInt(_cursorIndexOfStartDay);
        _result.startHour = _cursor.getInt(_cursorIndexOfStartHour);
        _result.startMinute = _cursor.getInt(_cursorIndexOfStartMinute);
        _result.stopMonth = _cursor.getInt(_cursorIndexOfStopMonth);
        _result.stopDay = _cursor.getInt(_cursorIndexOfStopDay);
        _result.stopHour = _cursor.getInt(_cursorIndexOfStopHour);
        _result.stopMinute = _cursor.getInt(_cursorIndexOfStopMinute);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Runs for both the found and the null result.
      _cursor.close();
      _statement.release();
    }
  }
}
