/*
 * Runs GroupMemberDao's queries on SQLite through Room. Each write takes a shared prepared
 * statement, binds its arguments and runs it in a transaction, then releases the statement in
 * finally so later calls can reuse it. Each read binds into a pooled RoomSQLiteQuery and maps
 * every cursor row to a new GroupMemberTable. It then closes the cursor and releases the query in
 * finally. The three reads map the same three columns.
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
 * Data access for group_member, one row per (group, member) pair. Rows are removed by group,
 * by member, or by both addresses, never by uid.
 */
public final class GroupMemberDao_Impl implements GroupMemberDao {
  /**
   * Every statement and transaction below runs against this database.
   */
  private final RoomDatabase __db;

  /**
   * Builds the INSERT OR REPLACE text and binds one GroupMemberTable into it.
   */
  private final EntityInsertionAdapter __insertionAdapterOfGroupMemberTable;

  /**
   * Each delete query has its own shared statement; acquire hands it out and release returns it
   * for the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteMember;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByGroupAddress;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByMemberAddress;

  private final SharedSQLiteStatement __preparedStmtOfRemoveAll;

  public GroupMemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupMemberTable = new EntityInsertionAdapter<GroupMemberTable>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores uid 0 as NULL so SQLite assigns the key.
        return "INSERT OR REPLACE INTO `group_member`(`uid`,`groupAddr`,`memberAddr`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupMemberTable value) {
        // Binding uid 0 meets nullif(?, 0) in the query, so a new pair such as (group 32769,
        // member 5) gets a fresh key. A nonzero uid instead replaces the row with that key.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.groupAddr);
        stmt.bindLong(3, value.memberAddr);
      }
    };
    this.__preparedStmtOfDeleteMember = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_member WHERE groupAddr = ? AND memberAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByGroupAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_member WHERE groupAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByMemberAddress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_member WHERE memberAddr = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemoveAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM group_member";
        return _query;
      }
    };
  }

  @Override
  public void insert(final GroupMemberTable member) {
    // endTransaction rolls the insert back when an exception skips setTransactionSuccessful, so
    // nothing is half written.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupMemberTable.insert(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteMember(final int groupAddr, final int memberAddr) {
    // Acquired before the transaction and released only after it ends, so no other call receives
    // this statement while it is bound.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteMember.acquire();
    __db.beginTransaction();
    try {
      // Indexes are 1-based and follow the placeholders: groupAddr, then memberAddr.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, groupAddr);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, memberAddr);
      // Deletes every row with this pair, duplicates included; when nothing matches, no rows
      // change and no error is raised.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteMember.release(_stmt);
    }
  }

  @Override
  public void deleteByGroupAddress(final int groupAddr) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByGroupAddress.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, groupAddr);
      // Drops all member rows of the group; saveGroup relies on this before reinserting members.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByGroupAddress.release(_stmt);
    }
  }

  @Override
  public void deleteByMemberAddress(final int memberAddr) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByMemberAddress.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, memberAddr);
      // Takes the light out of every group it was in, with one statement.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByMemberAddress.release(_stmt);
    }
  }

  @Override
  public void removeAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfRemoveAll.acquire();
    __db.beginTransaction();
    try {
      // There is nothing to bind; every row goes, but group_table is left untouched.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRemoveAll.release(_stmt);
    }
  }

  @Override
  public List<GroupMemberTable> getAll() {
    final String _sql = "select * from group_member";
    // The 0 is the number of arguments; release in finally returns the query object to its pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name; getColumnIndexOrThrow throws
      // IllegalArgumentException if a column is missing.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfMemberAddr = _cursor.getColumnIndexOrThrow("memberAddr");
      // The list is sized to the row count, and an empty table gives an empty list, never null.
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        _item = new GroupMemberTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        _item.memberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs even when mapping throws, so the cursor and the pooled query are never held.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupMemberTable> getMembersByGroupAddress(final int groupAddr) {
    final String _sql = "select * from group_member where groupAddr = ?";
    // One slot, filled with groupAddr just below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupAddr);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfMemberAddr = _cursor.getColumnIndexOrThrow("memberAddr");
      // A group address with no rows gives an empty list, as loadGroups expects.
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        _item = new GroupMemberTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        _item.memberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupMemberTable> getMembersByMemberAddress(final int memberAddr) {
    final String _sql = "select * from group_member where memberAddr = ?";
    // One slot for memberAddr.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, memberAddr);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfGroupAddr = _cursor.getColumnIndexOrThrow("groupAddr");
      final int _cursorIndexOfMemberAddr = _cursor.getColumnIndexOrThrow("memberAddr");
      // A light in no group gives an empty list.
      final List<GroupMemberTable> _result = new ArrayList<GroupMemberTable>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupMemberTable _item;
        _item = new GroupMemberTable();
        _item.uid = _cursor.getInt(_cursorIndexOfUid);
        _item.groupAddr = _cursor.getInt(_cursorIndexOfGroupAddr);
        _item.memberAddr = _cursor.getInt(_cursorIndexOfMemberAddr);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed first, then the query is released, as in the other reads.
      _cursor.close();
      _statement.release();
    }
  }
}
