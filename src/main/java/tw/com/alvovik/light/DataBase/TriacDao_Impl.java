/*
 * Implements TriacDao on a Room database with fixed SQL. Each write runs in its own transaction,
 * which commits only if the statement finishes without throwing. Both reads copy every cursor row
 * into a new TriacTable, and they close the cursor and release the pooled query whatever happens.
 * The two delete statements are compiled once and shared, then acquired and released around each
 * call.
 */
package tw.com.alvovik.light.DataBase;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for triac_table. Rows are found by ownerMeshAddr, and a mode is saved by
 * re-inserting the row: a row read back keeps its uid and is replaced, while uid 0 adds a new one.
 */
public final class TriacDao_Impl implements TriacDao {
  /**
   * The database that runs every statement and whose transactions wrap the writes.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor; it turns a TriacTable into the bound insert below.
   */
  private final EntityInsertionAdapter __insertionAdapterOfTriacTable;

  /**
   * A shared statement: each acquire must be paired with a release, which the finally block does.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByMeshAddress;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public TriacDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTriacTable = new EntityInsertionAdapter<TriacTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores uid 0 as NULL so SQLite assigns the key. A non-zero uid that already
        // exists replaces that row, which is how an existing mode is changed.
        return "INSERT OR REPLACE INTO `triac_table`(`uid`,`ownerMeshAddr`,`triacMode`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TriacTable value) {
        // The bind order must match the query's column list: uid, then ownerMeshAddr, then
        // triacMode.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerMeshAddr);
        stmt.bindLong(3, value.triacMode);
      }
    };
    this.__preparedStmtOfDeleteByMeshAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM triac_table WHERE ownerMeshAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM triac_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final TriacTable triac) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // change back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfTriacTable.insert(triac);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByMeshAddress(final int meshAddress) {
    // Acquired before the transaction and released after it ends in finally, so a failed delete
    // still returns the statement.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMeshAddress.acquire();
    __db.beginTransaction();
    try {
      // Statement placeholders are numbered from 1.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, meshAddress);
      // Matching no rows is not an error; it just deletes nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByMeshAddress.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // Empties the table; there is no argument to bind.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<TriacTable> getAll() {
    final String _sql = "select * from triac_table";
    // Zero arguments, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a column is missing.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerMeshAddr = _cursor.getColumnIndexOrThrow("ownerMeshAddr");
      final int _cursorIndexOfTriacMode = _cursor.getColumnIndexOrThrow("triacMode");
      // Sized from the row count; an empty table gives an empty list, never null.
      final List<TriacTable> _result = new ArrayList<TriacTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TriacTable _item;
        _item = new TriacTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerMeshAddr = _cursor.getInt(_cursorIndexOfOwnerMeshAddr);
        _item.triacMode = _cursor.getInt(_cursorIndexOfTriacMode);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when reading throws, so the cursor is closed and the pooled query goes back for
      // reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TriacTable> getByMeshAddress(final int meshAddress) {
    // Nothing keeps ownerMeshAddr unique, so the list may hold several rows for one light.
    final String _sql = "select * from triac_table where ownerMeshAddr = ?";
    // One argument slot, filled with the mesh address before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, meshAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerMeshAddr = _cursor.getColumnIndexOrThrow("ownerMeshAddr");
      final int _cursorIndexOfTriacMode = _cursor.getColumnIndexOrThrow("triacMode");
      // A light with no saved mode gives an empty list.
      final List<TriacTable> _result = new ArrayList<TriacTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TriacTable _item;
        _item = new TriacTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerMeshAddr = _cursor.getInt(_cursorIndexOfOwnerMeshAddr);
        _item.triacMode = _cursor.getInt(_cursorIndexOfTriacMode);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
