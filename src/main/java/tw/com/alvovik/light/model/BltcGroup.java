/*
 * Models a group of lights by mesh address: its member list, its display state (defaulted from the
 * constants), and the schedule sets and app scenes attached to it. Member lookups resolve
 * addresses through the BltcLights singleton. The two removeAll methods delete records through
 * DatabaseController and BltcTimers before emptying the in-memory lists.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.DatabaseController;

public class BltcGroup implements Serializable {
    public static final int DEFAULT_COLOR = 0xFF008000;
    public static final int DEFAULT_BRIGHTNESS = 50;
    public static final int DEFAULT_COLO_TEMPERATURE = 50;
    private DatabaseController databaseController;
    public int meshAddress;
    public String name;
    public boolean on = true;
    public int color = DEFAULT_COLOR;
    public int brightness = DEFAULT_BRIGHTNESS;
    public int colorTemperature = DEFAULT_COLO_TEMPERATURE;
    /**
     * Member mesh addresses; getMembersAddresses hands out this list itself, so callers' edits
     * change the group.
     */
    private ArrayList<Integer> membersAddresses = new ArrayList<>();
    public ArrayList<BltcScheduleSet> scheduleSets = new ArrayList<>();
    public ArrayList<BltcAppScene> appScenes = new ArrayList<>();
    public Byte mode = (byte) 1;
    public int cycleTime = 0;

    public boolean isMemberExist(int meshAddress) {
        return findMemberPosition(meshAddress) >= 0;
    }

    public int findMemberPosition(int meshAddress) {
        for (int i = 0; i < membersAddresses.size(); i++) {
            // The Integer is unboxed against the int, so values are compared; returns the first
            // index, or -1 when absent.
            if (membersAddresses.get(i) == meshAddress) {
                return i;
            }
        }
        return -1;
    }

    public BltcGroup() {
        databaseController = DatabaseController.getInstance();
    }

    public BltcLight getMemberLight(int position) {
        return BltcLights.getInstance().getByMeshAddress(membersAddresses.get(position));
    }

    public void addMemberAddr(int meshAddr) {
        membersAddresses.add(meshAddr);
    }

    public int getMemberAddr(int position) {
        return membersAddresses.get(position);
    }

    public int getMemberSize() {
        return membersAddresses.size();
    }

    public void removeMemberAddr(int memAddr) {
        // Removes every copy of the address; i-- rechecks the same index after the list shifts, so
        // removing 5 from [5, 5, 7] leaves [7].
        for (int i = 0; i < membersAddresses.size(); i++) {
            if (membersAddresses.get(i) == memAddr) {
                membersAddresses.remove(i);
                i--;
            }
        }
    }

    public ArrayList<Integer> getMembersAddresses() {
        return membersAddresses;
    }

    public void setMembersAddresses(ArrayList<Integer> membersAddresses) {
        this.membersAddresses = membersAddresses;
    }

    public void removeAllScene() {
        // Each scene is removed from the database under this group's address before the in-memory
        // list is cleared.
        for (BltcAppScene s : appScenes) {
            databaseController.removeAppSceneAndScene(meshAddress, s);
        }
        appScenes.clear();
    }

    public void removeAllTimerAndScheduleSet() {
        // Iterates a copy, so changes to scheduleSets while timers are removed do not affect the
        // loop; sets whose timer is not found are skipped but still dropped by clear().
        for (BltcScheduleSet s : new ArrayList<>(scheduleSets)) {
            BltcTimers.BltcTimer timer = BltcTimers.getInstance().getTimer(meshAddress, s.alarmIdStart);
            if (timer == null) {
                continue;
            }
            databaseController.removeTimerAndScheduleSet(timer);
            BltcTimers.getInstance().removeTimerAndScheduleSet(timer.name, timer.targetMeshAddr);
        }
        scheduleSets.clear();
    }

    public boolean isMemberEmpty() {
        return membersAddresses.size() == 0;
    }
}
