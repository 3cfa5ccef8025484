/*
 * Implements MeshDao over Room for mesh_table: insert-or-replace, update by uid, delete all rows,
 * and read all rows. The insert and update adapters and the delete statement are built once in the
 * constructor and reused. Every write runs inside a transaction that is marked successful only
 * after the statement completes. endTransaction sits in finally, so an exception rolls the write
 * back.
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

@SuppressWarnings("unchecked")
public final class MeshDao_Impl implements MeshDao {
  private final RoomDatabase __db;

  /**
   * Binds a MeshTable into the INSERT OR REPLACE statement built below.
   */
  private final EntityInsertionAdapter __insertionAdapterOfMeshTable;

  /**
   * Binds a MeshTable into the UPDATE statement that matches rows by uid.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfMeshTable;

  /**
   * One pooled DELETE statement; each use must acquire it and then release it.
   */
  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public MeshDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMeshTable = new EntityInsertionAdapter<MeshTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so SQLite assigns a new key. For example, a new
        // MeshTable with uid 0 gets the next free key, while uid 5 replaces any existing row 5
        // because of OR REPLACE.
        return "INSERT OR REPLACE INTO `mesh_table`(`uid`,`name`,`password`,`factoryName`,`factoryPassword`,`allocDeviceAddress`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshTable value) {
        stmt.bindLong(1, value.uid);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.factoryName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.factoryName);
        }
        if (value.factoryPassword == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.factoryPassword);
        }
        if (value.allocDeviceAddress == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.allocDeviceAddress);
        }
      }
    };
    this.__updateAdapterOfMeshTable = new EntityDeletionOrUpdateAdapter<MeshTable>(__db) {
      @Override
      public String createQuery() {
        // uid is bound twice: at position 1 for SET and at position 7 for WHERE. A uid with no
        // matching row changes nothing, and a constraint violation aborts the statement and
        // throws.
        return "UPDATE OR ABORT `mesh_table` SET `uid` = ?,`name` = ?,`password` = ?,`factoryName` = ?,`factoryPassword` = ?,`allocDeviceAddress` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MeshTable value) {
        stmt.bindLong(1, value.uid);
        if (value.name == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.name);
        }
        if (value.password == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.password);
        }
        if (value.factoryName == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.factoryName);
        }
        if (value.factoryPassword == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.factoryPassword);
        }
        if (value.allocDeviceAddress == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.allocDeviceAddress);
        }
        stmt.bindLong(7, value.uid);
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mesh_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(MeshTable meshTable) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfMeshTable.insert(meshTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(MeshTable meshTable) {
    __db.beginTransaction();
    try {
      __updateAdapterOfMeshTable.handle(meshTable);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void removeAll() {
    // The statement is released in finally, even on failure, so the next removeAll can acquire it
    // again.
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
  public List<MeshTable> getAll() {
    final String _sql = "select * from mesh_table";
    // The query has no arguments and is taken from a pool. It is released in finally together with
    // closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. A missing column throws
      // instead of reading the wrong data.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfFactoryName = _cursor.getColumnIndexOrThrow("factoryName");
      final int _cursorIndexOfFactoryPassword = _cursor.getColumnIndexOrThrow("factoryPassword");
      final int _cursorIndexOfAllocDeviceAddress = _cursor.getColumnIndexOrThrow("allocDeviceAddress");
      // Sized from the row count; an empty table yields an empty list, not null.
      final List<MeshTable> _result = new ArrayList<MeshTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MeshTable _item;
        _item = new MeshTable();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.uid = _tmpUid;
        final String _tmpName;
        // getString returns null for a NULL column, so nulls written by insert come back as nulls.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.name = _tmpName;
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.password = _tmpPassword;
        final String _tmpFactoryName;
        _tmpFactoryName = _cursor.getString(_cursorIndexOfFactoryName);
        _item.factoryName = _tmpFactoryName;
        final String _tmpFactoryPassword;
        _tmpFactoryPassword = _cursor.getString(_cursorIndexOfFactoryPassword);
        _item.factoryPassword = _tmpFactoryPassword;
        final String _tmpAllocDeviceAddress;
        _tmpAllocDeviceAddress = _cursor.getString(_cursorIndexOfAllocDeviceAddress);
        _item.allocDeviceAddress = _tmpAllocDeviceAddress;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
