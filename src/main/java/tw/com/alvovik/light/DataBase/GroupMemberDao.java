/*
 * Queries for group_member, which links group addresses to member light addresses. saveGroup calls
 * deleteByGroupAddress before inserting the current members, and that order keeps exactly one row
 * per pair. removeMemberFromAllGroups goes through deleteByMemberAddress.
 */
package tw.com.alvovik.light.DataBase;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GroupMemberDao {
    /**
     * With uid left at 0 each insert adds a new row, so inserting the same pair twice gives two
     * rows; callers delete first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(GroupMemberTable member);

    @Query("DELETE FROM group_member WHERE groupAddr = :groupAddr AND memberAddr = :memberAddr")
    void deleteMember(int groupAddr, int memberAddr);

    @Query("DELETE FROM group_member WHERE groupAddr = :groupAddr")
    void deleteByGroupAddress(int groupAddr);

    @Query("DELETE FROM group_member WHERE memberAddr = :memberAddr")
    void deleteByMemberAddress(int memberAddr);

    @Query("DELETE FROM group_member")
    void removeAll();

    @Query("select * from group_member")
    List<GroupMemberTable> getAll();

    @Query("select * from group_member where groupAddr = :groupAddr")
    List<GroupMemberTable> getMembersByGroupAddress(int groupAddr);

    /**
     * Lists every group row one light belongs to.
     */
    @Query("select * from group_member where memberAddr = :memberAddr")
    List<GroupMemberTable> getMembersByMemberAddress(int memberAddr);
}
