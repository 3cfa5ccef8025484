/*
 * Implements AppSceneDao over app_scene_table with Room's prepared statements. The constructor
 * builds an insert adapter, a delete adapter, an update adapter and two shared delete statements,
 * all bound to the given RoomDatabase. Each write method runs its statement inside a transaction
 * that is marked successful only if no exception escapes, so a failure rolls the write back. Each
 * read method binds its arguments to a pooled RoomSQLiteQuery, maps every cursor row to a new
 * AppSceneTable, and in a finally block closes the cursor and releases the query. Deletes and
 * updates find rows by uid, while the lookups filter by owner address and id.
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

public final class AppSceneDao_Impl implements AppSceneDao {
  private final RoomDatabase __db;

  /**
   * The insert uses INSERT OR REPLACE, so a row that clashes with an existing row on a key is
   * replaced instead of making the insert fail.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAppSceneTable;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAppSceneTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAppSceneTable;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public AppSceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppSceneTable = new EntityInsertionAdapter<AppSceneTable>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `app_scene_table`(`uid`,`ownerAddress`,`name`,`id`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSceneTable value) {
        // Parameters are 1-based and follow the column order in createQuery: uid, ownerAddress,
        // name, id.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        // name is the only nullable column here; a null name is bound as SQL NULL because
        // bindString does not accept null.
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.id);
      }
    };
    this.__deletionAdapterOfAppSceneTable = new EntityDeletionOrUpdateAdapter<AppSceneTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `app_scene_table` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSceneTable value) {
        // Only uid is bound, so the row is found by uid alone and the object's other fields play
        // no part in the delete.
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfAppSceneTable = new EntityDeletionOrUpdateAdapter<AppSceneTable>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT a constraint violation aborts the statement. The fifth parameter is the
        // WHERE uid, so if no stored row has that uid the update changes nothing.
        return "UPDATE OR ABORT `app_scene_table` SET `uid` = ?,`ownerAddress` = ?,`name` = ?,`id` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSceneTable value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.id);
        // The uid is bound twice, once as a SET value and once for the WHERE clause, so this
        // update cannot change a row's uid.
        stmt.bindLong(5, value.uid);
      }
    };
    // A shared statement is compiled once and then reused between each acquire and release.
    this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_scene_table WHERE ownerAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM app_scene_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final AppSceneTable table) {
    // setTransactionSuccessful is reached only if the insert returns normally. endTransaction in
    // finally then commits, or rolls back if an exception was thrown.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppSceneTable.insert(table);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAppScenes(final List<AppSceneTable> sceneTables) {
    __db.beginTransaction();
    try {
      // The whole list is written in one transaction, so if one row fails none of the rows are
      // kept.
      __insertionAdapterOfAppSceneTable.insert(sceneTables);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final AppSceneTable table) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfAppSceneTable.handle(table);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final AppSceneTable table) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAppSceneTable.handle(table);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOwner(final int owner) {
    // The statement is acquired before the transaction begins and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, owner);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByOwner.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // No arguments are bound, so this removes every row in the table.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<AppSceneTable> getAll() {
    final String _sql = "select * from app_scene_table";
    // The second argument is the number of bind parameters; this query has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // getColumnIndexOrThrow throws IllegalArgumentException if the column is missing from the
      // result, which happens when the table schema does not match the entity.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // The list is sized to the row count, so an empty table gives an empty list, never null.
      final List<AppSceneTable> _result = new ArrayList<AppSceneTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppSceneTable _item;
        _item = new AppSceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        // getString returns null for a NULL name, which keeps the null the insert bound.
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AppSceneTable> getByOwner(final int meshAddress) {
    final String _sql = "select * from app_scene_table where ownerAddress= ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Rows owned by any other address are filtered out; if the owner has no rows the result is an
    // empty list.
    _statement.bindLong(_argIndex, meshAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final List<AppSceneTable> _result = new ArrayList<AppSceneTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final AppSceneTable _item;
        _item = new AppSceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public AppSceneTable getAppScene(final int meshAddress, final int id) {
    final String _sql = "select * from app_scene_table where ownerAddress = ? and id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, meshAddress);
    _argIndex = 2;
    // The owner is bound to parameter 1 and the scene id to parameter 2, in the same order as the
    // placeholders in the SQL.
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final AppSceneTable _result;
      // Only the first row is read. If no row matches, null is returned, and if several rows share
      // the owner and id, only the first the cursor yields is used.
      if(_cursor.moveToFirst()) {
        _result = new AppSceneTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.id = _cursor.getInt(_cursorIndexOfId);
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
