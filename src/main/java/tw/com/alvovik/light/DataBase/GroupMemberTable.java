package tw.com.alvovik.light.DataBase;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

/**
 * One row per (group, member) pair. A light in several groups has one row for each group.
 */
@Entity(tableName = GroupMemberTable.TABLE_NAME)
public class GroupMemberTable {
    public static final String TABLE_NAME = "group_member";

    // uid 0 lets SQLite assign the key on insert.
    @PrimaryKey(autoGenerate = true)
    public int uid;

    @ColumnInfo(name = "groupAddr")
    public int groupAddr;

    @ColumnInfo(name = "memberAddr")
    public int memberAddr;

    public GroupMemberTable() {

    }

    @Ignore
    public GroupMemberTable(int groupAddr, int memberAddr) {
        this.groupAddr = groupAddr;
        this.memberAddr = memberAddr;
    }

    public int getGroupAddr() {
        return groupAddr;
    }
}
