/*
 * Maps LightTable objects to rows of light_table and back, using the RoomDatabase given to the
 * constructor. The constructor prepares an insertion adapter, delete and update adapters keyed on
 * uid, and one shared delete-all statement. Each write method wraps its adapter or statement in a
 * transaction that commits only if the call returns normally. The two reads copy cursor rows into
 * new LightTable objects. Writes identify a row by uid, but getLightTable looks a row up by
 * meshAddress instead.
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

public final class LightDao_Impl implements LightDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfLightTable;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfLightTable;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfLightTable;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public LightDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLightTable = new EntityInsertionAdapter<LightTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, so 0 is never stored from the object and the
        // database's handling of a NULL in that column applies. For example, uid 0 binds NULL and
        // uid 7 stores 7. The value the database picks is not written back into the object. With
        // OR REPLACE, a conflicting row is replaced rather than the insert failing.
        return "INSERT OR REPLACE INTO `light_table`(`uid`,`type`,`name`,`meshAddress`,`macAddress`,`otaCode`,`chipType`,`shapeId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LightTable value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.type);
        // name and macAddress are the two String fields. Each is bound as an explicit SQL NULL
        // when the field is null.
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.meshAddress);
        if (value.macAddress == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.macAddress);
        }
        stmt.bindLong(6, value.otaCode);
        stmt.bindLong(7, value.chipType);
        stmt.bindLong(8, value.shapeId);
      }
    };
    this.__deletionAdapterOfLightTable = new EntityDeletionOrUpdateAdapter<LightTable>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `light_table` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LightTable value) {
        // Deletes by uid alone. A LightTable still holding uid 0 deletes nothing unless some row
        // has uid 0.
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfLightTable = new EntityDeletionOrUpdateAdapter<LightTable>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `light_table` SET `uid` = ?,`type` = ?,`name` = ?,`meshAddress` = ?,`macAddress` = ?,`otaCode` = ?,`chipType` = ?,`shapeId` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LightTable value) {
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.type);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.meshAddress);
        if (value.macAddress == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.macAddress);
        }
        stmt.bindLong(6, value.otaCode);
        stmt.bindLong(7, value.chipType);
        stmt.bindLong(8, value.shapeId);
        // uid is bound to both SET slot 1 and WHERE slot 9, so the key stays the same and only the
        // other seven columns change. If no row has that uid, nothing is updated.
        stmt.bindLong(9, value.uid);
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM light_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LightTable light) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfLightTable.insert(light);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertLightTables(final List<LightTable> lights) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfLightTable.insert(lights);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final LightTable light) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfLightTable.handle(light);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final LightTable light) {
    __db.beginTransaction();
    try {
      __updateAdapterOfLightTable.handle(light);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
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
      // Released after the transaction ends, and in finally so an exception cannot leave the
      // shared statement checked out.
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<LightTable> getAll() {
    final String _sql = "select * from light_table";
    // 0 is the number of bind slots. The pooled query object is released in the finally block
    // together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // All eight column positions are resolved by name before the loop. A missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMeshAddress = _cursor.getColumnIndexOrThrow("meshAddress");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      final int _cursorIndexOfOtaCode = _cursor.getColumnIndexOrThrow("otaCode");
      final int _cursorIndexOfChipType = _cursor.getColumnIndexOrThrow("chipType");
      final int _cursorIndexOfShapeId = _cursor.getColumnIndexOrThrow("shapeId");
      // Presized to the cursor's row count. An empty table gives an empty list, not null.
      final List<LightTable> _result = new ArrayList<LightTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LightTable _item;
        _item = new LightTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.name = _cursor.getString(_cursorIndexOfName);
        _item.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _item.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _item.otaCode = _cursor.getInt(_cursorIndexOfOtaCode);
        _item.chipType = _cursor.getInt(_cursorIndexOfChipType);
        _item.shapeId = _cursor.getInt(_cursorIndexOfShapeId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LightTable getLightTable(final int meshAddr) {
    // Lookup is by meshAddress, not uid. The query has no ORDER BY, so if several rows share a
    // meshAddress, which one comes first is not defined.
    final String _sql = "select * from light_table where meshAddress = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, meshAddr);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfMeshAddress = _cursor.getColumnIndexOrThrow("meshAddress");
      final int _cursorIndexOfMacAddress = _cursor.getColumnIndexOrThrow("macAddress");
      final int _cursorIndexOfOtaCode = _cursor.getColumnIndexOrThrow("otaCode");
      final int _cursorIndexOfChipType = _cursor.getColumnIndexOrThrow("chipType");
      final int _cursorIndexOfShapeId = _cursor.getColumnIndexOrThrow("shapeId");
      final LightTable _result;
      // Only the first row is copied. With no match, null is returned and callers must handle it.
      if(_cursor.moveToFirst()) {
        _result = new LightTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        _result.name = _cursor.getString(_cursorIndexOfName);
        _result.meshAddress = _cursor.getInt(_cursorIndexOfMeshAddress);
        _result.macAddress = _cursor.getString(_cursorIndexOfMacAddress);
        _result.otaCode = _cursor.getInt(_cursorIndexOfOtaCode);
        _result.chipType = _cursor.getInt(_cursorIndexOfChipType);
        _result.shapeId = _cursor.getInt(_cursorIndexOfShapeId);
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
