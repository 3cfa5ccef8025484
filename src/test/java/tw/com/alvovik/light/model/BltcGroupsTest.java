package tw.com.alvovik.light.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telink.bluetooth.light.ConnectionStatus;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.DataBase.DatabaseController;

/** The group rules the group, timer and scene screens rest on, and the groups kept in the database. */
public class BltcGroupsTest extends AppTest {
    private static BltcLight light(int meshAddress, ConnectionStatus status) {
        BltcLight light = AppHost.light(BltcLight.LightType.RGB, meshAddress);
        light.status = status;
        BltcLights.getInstance().add(light);
        return light;
    }

    @Test
    public void allOffAndOfflineMemberRules() {
        BltcLight dark = light(1, ConnectionStatus.OFF);
        BltcLight gone = light(2, ConnectionStatus.OFFLINE);
        BltcGroup group = new BltcGroup();
        group.meshAddress = 0x8001;
        group.addMemberAddr(1);
        group.addMemberAddr(2);
        group.addMemberAddr(9); // a member address no light has any more
        BltcGroups.getInstance().add(group);

        // no member on: the group shows off and is no timer target
        assertTrue(BltcGroups.isGroupAllOff(group));
        // the offline warning names the offline member; timers are read from an online one
        assertSame(gone, BltcGroups.getOffLineMember(group));
        assertSame(dark, BltcGroups.getOnLineMember(0x8001));

        dark.status = ConnectionStatus.ON;
        assertFalse(BltcGroups.isGroupAllOff(group));

        gone.status = ConnectionStatus.ON;
        assertNull(BltcGroups.getOffLineMember(group));

        dark.status = ConnectionStatus.OFFLINE;
        gone.status = ConnectionStatus.OFFLINE;
        assertNull(BltcGroups.getOnLineMember(0x8001));
        assertNull(BltcGroups.getOnLineMember(0x8002));
    }

    @Test
    public void groupsSavedAndLoadedBack() {
        DatabaseController db = DatabaseController.init(RuntimeEnvironment.getApplication());
        AppHost.runUntil("the database opens", db::isDataBaseReady);
        BltcGroups groups = BltcGroups.getInstance();
        BltcGroup kitchen = new BltcGroup();
        kitchen.meshAddress = 0x8001;
        kitchen.name = "Kitchen";
        kitchen.addMemberAddr(1);
        kitchen.addMemberAddr(2);
        groups.add(kitchen);
        groups.save();
        // the groups a light reports are made and saved
        BltcLight light = light(3, ConnectionStatus.ON);
        groups.updateGroupSetting(light, Arrays.asList(0x8001, 0x8002));
        assertEquals(Arrays.asList(0x8001, 0x8002), light.groupTable);
        AppHost.run(100);

        // the next start: an empty list filled from the database, as BltcWelcomeActivity loads
        while (groups.size() > 0) {
            groups.remove(0);
        }
        BltcGroups.load();
        BltcGroups.load(); // loaded again, nothing doubles
        AppHost.run(100);

        assertEquals(2, groups.size());
        assertEquals(Arrays.asList(1, 2, 3), groups.get("Kitchen").getMembersAddresses());
        BltcGroup reported = groups.getByMeshAddress(0x8002);
        assertEquals("Group_2", reported.name);
        assertEquals(Arrays.asList(3), reported.getMembersAddresses());
    }
}
