/*
 * Carries out each SceneDao call against scene_table through the RoomDatabase passed to the
 * constructor. Writes run inside a transaction that is marked successful only after the statement
 * finishes, so an exception rolls it back when endTransaction runs in the finally block. Entity
 * writes go through adapters that bind SceneTable fields to numbered placeholders, while the two
 * bulk deletes reuse shared compiled statements acquired before and released after each call.
 * Reads bind their arguments to a pooled query, copy each cursor row into a new SceneTable field
 * by field, and always close the cursor and release the query.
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
 * Data access for scene_table. uid is supplied by the caller; lookups go by owner address,
 * or by owner address and scene id.
 */
public final class SceneDao_Impl implements SceneDao {
  /**
   * Every adapter and statement below is built on this same database, so all calls share its
   * transactions.
   */
  private final RoomDatabase __db;

  /**
   * Binds a SceneTable to the INSERT OR REPLACE statement; its bind must fill all eight
   * placeholders in the order of the column list.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSceneTable;

  /**
   * Deletes the row whose uid matches the entity's; the entity's other fields play no part.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSceneTable;

  /**
   * Rewrites every column of the row matched by uid.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSceneTable;

  /**
   * Compiled DELETE reused across deleteByOwner calls; only the bound owner address changes
   * between calls.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByOwner;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public SceneDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSceneTable = new EntityInsertionAdapter<SceneTable>(__db) {
      @Override
      public String createQuery() {
        // uid is supplied by the caller, so there is no nullif. Inserting a uid that is already
        // stored replaces that row.
        return "INSERT OR REPLACE INTO `scene_table`(`uid`,`ownerAddress`,`id`,`color`,`brightness`,`colorTemperature`,`mode`,`cycleTime`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneTable value) {
        // Placeholder indexes start at 1 and follow the column list: uid, ownerAddress, id, color,
        // brightness, colorTemperature, mode, cycleTime. Each int field is widened to long for
        // bindLong.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        stmt.bindLong(3, value.id);
        stmt.bindLong(4, value.color);
        stmt.bindLong(5, value.brightness);
        stmt.bindLong(6, value.colorTemperature);
        stmt.bindLong(7, value.mode);
        stmt.bindLong(8, value.cycleTime);
      }
    };
    this.__deletionAdapterOfSceneTable = new EntityDeletionOrUpdateAdapter<SceneTable>(__db) {
      @Override
      public String createQuery() {
        // Only uid identifies the row to delete.
        return "DELETE FROM `scene_table` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneTable value) {
        // The DELETE has a single placeholder, so only uid is bound.
        stmt.bindLong(1, value.uid);
      }
    };
    this.__updateAdapterOfSceneTable = new EntityDeletionOrUpdateAdapter<SceneTable>(__db) {
      @Override
      public String createQuery() {
        // The row is matched by uid. If no row has that uid, nothing changes.
        return "UPDATE OR ABORT `scene_table` SET `uid` = ?,`ownerAddress` = ?,`id` = ?,`color` = ?,`brightness` = ?,`colorTemperature` = ?,`mode` = ?,`cycleTime` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SceneTable value) {
        // Placeholders 1 to 8 follow the SET list in the same order as the insert binding, so a
        // field added to one binding must be added to the other.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.ownerAddress);
        stmt.bindLong(3, value.id);
        stmt.bindLong(4, value.color);
        stmt.bindLong(5, value.brightness);
        stmt.bindLong(6, value.colorTemperature);
        stmt.bindLong(7, value.mode);
        stmt.bindLong(8, value.cycleTime);
        // Placeholder 9 is the WHERE key and carries the same uid as placeholder 1.
        stmt.bindLong(9, value.uid);
      }
    };
    this.__preparedStmtOfDeleteByOwner = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM scene_table WHERE ownerAddress = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM scene_table";
        return _query;
      }
    };
  }

  @Override
  public void insert(final SceneTable scene) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSceneTable.insert(scene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SceneTable scene) {
    __db.beginTransaction();
    try {
      // handle returns the number of deleted rows, which is dropped, so deleting a scene that is
      // not stored completes without error.
      __deletionAdapterOfSceneTable.handle(scene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SceneTable scene) {
    __db.beginTransaction();
    try {
      // A failing UPDATE OR ABORT throws out of handle, so the transaction is never marked
      // successful and nothing is committed.
      __updateAdapterOfSceneTable.handle(scene);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByOwner(final int owner) {
    // The statement is acquired before the transaction starts and released in finally after it
    // ends, so it is returned for reuse even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByOwner.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Example: owner 12 removes every scene whose ownerAddress is 12, whatever its scene id.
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
    // No argument is bound, so one statement removes every scene row.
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
  public List<SceneTable> getAll() {
    final String _sql = "select * from scene_table";
    // The second argument is the number of bind arguments; zero here, since the query has none.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once before the loop; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is missing from the result.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
      final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
      // The row count only presizes the list; an empty table gives an empty list, not null.
      final List<SceneTable> _result = new ArrayList<SceneTable>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row and returns false
      // once they are used up.
      while(_cursor.moveToNext()) {
        final SceneTable _item;
        _item = new SceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SceneTable> getByOwner(final int meshAddress) {
    final String _sql = "select * from scene_table where ownerAddress = ?";
    // One bind argument, for the ownerAddress placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Example: meshAddress 5 returns every scene stored for owner 5, or an empty list if there are
    // none.
    _statement.bindLong(_argIndex, meshAddress);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
      final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
      final List<SceneTable> _result = new ArrayList<SceneTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SceneTable _item;
        _item = new SceneTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _item.color = _cursor.getInt(_cursorIndexOfColor);
        _item.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _item.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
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
  public SceneTable getSceneTable(final int meshAddress, final int id) {
    // Only the first matching row is read. No match returns null.
    final String _sql = "select * from scene_table where ownerAddress = ? and id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // The owner address goes to placeholder 1 and the scene id to placeholder 2, matching their
    // order in the WHERE clause.
    _statement.bindLong(_argIndex, meshAddress);
    _argIndex = 2;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfOwnerAddress = _cursor.getColumnIndexOrThrow("ownerAddress");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfColor = _cursor.getColumnIndexOrThrow("color");
      final int _cursorIndexOfBrightness = _cursor.getColumnIndexOrThrow("brightness");
      final int _cursorIndexOfColorTemperature = _cursor.getColumnIndexOrThrow("colorTemperature");
      final int _cursorIndexOfMode = _cursor.getColumnIndexOrThrow("mode");
      final int _cursorIndexOfCycleTime = _cursor.getColumnIndexOrThrow("cycleTime");
      final SceneTable _result;
      // Any rows after the first stay unread and are discarded when the cursor closes.
      if(_cursor.moveToFirst()) {
        _result = new SceneTable();
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
        _result.ownerAddress = _cursor.getInt(_cursorIndexOfOwnerAddress);
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.color = _cursor.getInt(_cursorIndexOfColor);
        _result.brightness = _cursor.getInt(_cursorIndexOfBrightness);
        _result.colorTemperature = _cursor.getInt(_cursorIndexOfColorTemperature);
        _result.mode = _cursor.getInt(_cursorIndexOfMode);
        _result.cycleTime = _cursor.getInt(_cursorIndexOfCycleTime);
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
