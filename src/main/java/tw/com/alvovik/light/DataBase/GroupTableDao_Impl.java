/*
 * Maps GroupTable objects to rows of group_table and back, running all SQL on the RoomDatabase
 * given to the constructor. The constructor builds one insertion adapter, two delete-or-update
 * adapters and two shared statements, each holding a fixed SQL string. Each write method runs one
 * of these inside a transaction that commits only if the call returns normally. The two read
 * methods run pooled queries and copy each cursor row into a new GroupTable. Every statement that
 * targets a single row matches it by groupAddr, so that column is the row's identity here.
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

public final class GroupTableDao_Impl implements GroupTableDao {
  private final RoomDatabase __db;

  /**
   * Used by insert. Its statement is INSERT OR REPLACE, so a new row that conflicts with a stored
   * one replaces that row instead of making the insert fail.
   */
  private final EntityInsertionAdapter __insertionAdapterOfGroupTable;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGroupTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfGroupTable;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public GroupTableDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupTable = new EntityInsertionAdapter<GroupTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `group_table`(`groupAddr`,`name`,`brightness`,`colorTemperature`,`color`,`mode`,`cycleTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupTable value) {
        stmt.bindLong(1, value.groupAddr);
        // A missing name is bound as an explicit SQL NULL. The five int columns are always bound
        // as longs.
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.brightness);
        stmt.bindLong(4, value.colorTemperature);
        stmt.bindLong(5, value.color);
        stmt.bindLong(6, value.mode);
        stmt.bindLong(7, value.cycleTime);
      }
    };
    this.__deletionAdapterOfGroupTable = new EntityDeletionOrUpdateAdapter<GroupTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `group_table` WHERE `groupAddr` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupTable value) {
        stmt.bindLong(1, value.groupAddr);
      }
    };
    this.__updateAdapterOfGroupTable = new EntityDeletionOrUpdateAdapter<GroupTable>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT means a constraint violation throws out of update(), whose transaction is then
        // rolled back.
        return "UPDATE OR ABORT `group_table` SET `groupAddr` = ?,`name` = ?,`brightness` = ?,`colorTemperature` = ?,`color` = ?,`mode` = ?,`cycleTime` = ? WHERE `groupAddr` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupTable value) {
        stmt.bindLong(1, value.groupAddr);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        stmt.bindLong(3, value.brightness);
        stmt.bindLong(4, value.colorTemperature);
        stmt.bindLong(5, value.color);
        stmt.bindLong(6, value.mode);
        stmt.bindLong(7, value.cycleTime);
        // The same groupAddr fills SET slot 1 and WHERE slot 8. Update therefore rewrites the
        // other six columns of that group's row but can never move a group to a new address. For
        // example, a group with groupAddr 5 updates only the row where groupAddr = 5, and if no
        // such row exists nothing changes.
        stmt.bindLong(8, value.groupAddr);
      }
    };
    // Compiled once and lent out through acquire/release, so repeated calls to delete(int) reuse
    // the same statement object.
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_table WHERE groupAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final GroupTable group) {
    // Nothing is committed until setTransactionSuccessful runs. If the adapter throws,
    // endTransaction in the finally block ends the transaction without that flag and the write is
    // rolled back. The other write methods follow the same pattern.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupTable.insert(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final GroupTable group) {
    __db.beginTransaction();
    try {
      // Only the entity's groupAddr is used. The other fields play no part, and deleting a group
      // that has no row is not an error.
      __deletionAdapterOfGroupTable.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final GroupTable group) {
    __db.beginTransaction();
    try {
      __updateAdapterOfGroupTable.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes by address without needing a GroupTable. For example, delete(3) removes the row where
   * groupAddr = 3, if there is one.
   */
  @Override
  public void delete(final int groupAddress) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, groupAddress);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is returned only after the transaction ends. Doing this in finally means an
      // exception cannot leave it checked out.
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<GroupTable> getAll() {
    final String _sql = "select * from group_table";
    // The second argument is the number of bind slots, 0 here. The query object comes from a pool,
    // and the finally block below releases it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException rather than reading the wrong field.
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
      final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
      // Sized to the row count up front. An empty table yields an empty list, never null.
      final List<GroupTable> _result = new ArrayList<GroupTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupTable _item;
        _item = new GroupTable();
        _item.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public GroupTable getGroupTable(final int groupAddress) {
    final String _sql = "select * from group_table where groupAddr = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
      final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
      final GroupTable _result;
      // Only the first matching row is read. With no match the method returns null, so callers
      // must check for it.
      if(_cursor.moveToFirst()) {
        _result = new GroupTable();
        _result.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _result.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
        _result.color = _cursor.getInt(_cursorIndexOfColor);
        _result.mode = _cursor.getInt(_cursorIndexOfMode);
        _result.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
