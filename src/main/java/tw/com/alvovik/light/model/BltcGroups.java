package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;

/**
 * Singleton registry of the known groups. Group addresses run from 0x8001 to 0x8010; lookups scan
 * the list linearly and the first match wins.
 */
public class BltcGroups {
    private static final String TAG = BltcGroups.class.getSimpleName();

    public static final int GROUP_ADDRESS_MIN = 0x8001;
    public static final int GROUP_ADDRESS_MAX = 0x8010;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance
     * to another thread.
     */
    private volatile static BltcGroups bltcGroups;
    /**
     * Static so the static load() and member queries work on the same list as the singleton's
     * instance methods. There is one list per process.
     */
    private static ArrayList<BltcGroup> groups = new ArrayList<>();

    private BltcGroups() {
    }

    public static BltcGroups getInstance() {
        if (bltcGroups == null) {
            synchronized (BltcGroups.class) {
                if (bltcGroups == null) {
                    bltcGroups = new BltcGroups();
                }
            }
        }

        return bltcGroups;
    }

    //----------------------------------------------------------------------------------------------------------------------------
    //list<> Wrapper

    /**
     * Returns null for a position outside the list.
     */
    public BltcGroup get(int position) {
        if (position < 0 || position >= groups.size()) {
            Log.d(TAG, "position(" + position + ") out of range, size=" + groups.size());
            return null;
        }
        return groups.get(position);
    }

    public BltcGroup get(String name) {
        for (BltcGroup group : groups) {
            if (group.name != null && group.name.equals(name)) {
                return group;
            }
        }
        return null;
    }

    public BltcGroup getByMeshAddress(int meshAddress) {
        for (BltcGroup group : groups) {
            if (group.meshAddress == meshAddress) {
                return group;
            }
        }
        return null;
    }

    /**
     * Duplicate mesh addresses are not rejected here.
     */
    public void add(BltcGroup group) {
        groups.add(group);
    }

    /**
     * Memory only; the database rows stay until the caller removes them.
     */
    public void remove(int position) {
        groups.remove(position);
    }

    public int size() {
        return groups.size();
    }
    //----------------------------------------------------------------------------------------------------------------------------

    public boolean isNameExist(String name) {
        return get(name) != null;
    }

    /**
     * Same rules as BltcSceneController.checkSceneName apart from duplicates: the name must not be
     * empty and must not start with a space. Duplicates are checked by isNameExist.
     */
    public boolean isNameLegal(String name) {
        if (name == null || name.length() < 1) {
            return false;
        }
        return name.charAt(0) != ' ';
    }

    /**
     * The name shown for a group address that has no group or no name: 0x8001 gives "Group_1" and
     * 0x8010 gives "Group_16".
     */
    public String getGroupDefaultName(int groupAddr) {
        return "Group_" + Integer.toString(groupAddr - 0x8000);
    }

    public boolean isExistInMembers(BltcGroup group, int meshAddress) {
        if (group == null) {
            return false;
        }
        return group.isMemberExist(meshAddress);
    }

    /**
     * Addresses from 0x8000 on are groups; lower ones are lights.
     */
    public static boolean isGroup(int meshAddress) {
        return meshAddress >= 0x8000;
    }

    /**
     * The first member light that is OFFLINE, or null when there is none, when the group is null,
     * or when a member address has no known light.
     */
    public static BltcLight getOffLineMember(BltcGroup group) {
        if (group == null) {
            return null;
        }
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            if (light != null && light.status == ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }

    /**
     * The first member light of the group at groupAddr that is not OFFLINE, or null when the group
     * is unknown or every member is offline.
     */
    public static BltcLight getOnLineMember(int groupAddr) {
        BltcGroup group = getInstance().getByMeshAddress(groupAddr);
        if (group == null) {
            return null;
        }
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            if (light != null && light.status != ConnectionStatus.OFFLINE) {
                return light;
            }
        }
        return null;
    }

    /**
     * True when no member light is ON, so offline members and an empty group count as off.
     */
    public static boolean isGroupAllOff(BltcGroup group) {
        if (group == null) {
            return true;
        }
        for (int i = 0; i < group.getMemberSize(); i++) {
            BltcLight light = group.getMemberLight(i);
            if (light != null && light.status == ConnectionStatus.ON) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the group addresses a light reported (GetG8). Each address from 0x8001 to 0x8010
     * gets a group if none exists, named with the default name, and the light is added to it as a
     * member. The light's groupTable becomes the reported list. The groups are then saved.
     */
    public void updateGroupSetting(BltcLight light, List<Integer> groupAddrs) {
        if (light == null || groupAddrs == null) {
            return;
        }
        for (int groupAddr : groupAddrs) {
            if (groupAddr < GROUP_ADDRESS_MIN || groupAddr > GROUP_ADDRESS_MAX) {
                continue;
            }
            BltcGroup group = getByMeshAddress(groupAddr);
            if (group == null) {
                group = new BltcGroup();
                group.meshAddress = groupAddr;
                group.name = getGroupDefaultName(groupAddr);
                add(group);
                Log.d(TAG, "updateGroupSetting, create group " + group.name + ",meshAddress=0x" + Integer.toHexString(groupAddr));
            }
            if (!group.isMemberExist(light.meshAddress)) {
                group.addMemberAddr(light.meshAddress);
                Log.d(TAG, "updateGroupSetting, " + group.name + " add member " + light.name + ",meshAddress=" + light.meshAddress);
            }
        }

        for (BltcGroup group : groups) {
            if (!groupAddrs.contains(group.meshAddress) && group.isMemberExist(light.meshAddress)) {
                group.removeMemberAddr(light.meshAddress);
                Log.d(TAG, "updateGroupSetting, " + group.name + " remove member " + light.name + ",meshAddress=" + light.meshAddress);
            }
        }

        light.groupTable.clear();
        light.groupTable.addAll(groupAddrs);

        save();
    }

    /**
     * Writes every group through the database, if one exists. Always returns true.
     */
    public boolean save() {
        DatabaseController database = DatabaseController.getInstance();
        if (database != null) {
            for (BltcGroup group : groups) {
                database.saveGroup(group, null);
            }
        }
        return true;
    }

    /**
     * The database calls back asynchronously, so groups appear in the list only after onComplete
     * runs. A stored group is added only if no group in memory has its mesh address, so the
     * in-memory copy wins.
     */
    public static void load() {
        DatabaseController database = DatabaseController.getInstance();
        database.loadGroups(new DatabaseController.LoadGroupsCompleteCallback() {
            @Override
            public void onComplete(List<BltcGroup> dbGroups) {
                for (BltcGroup dbGroup : dbGroups) {
                    if (getInstance().getByMeshAddress(dbGroup.meshAddress) == null) {
                        groups.add(dbGroup);
                    }
                }

                Log.d(TAG, "loadGroups, dbGroups.size=" + dbGroups.size() + ",groups.size=" + groups.size());
            }
        });
    }

    /**
     * One entry per group: its address, name and member addresses.
     */
    public ParserSettingData.Group[] convertToGroupSettingArray() {
        ArrayList<ParserSettingData.Group> groupSettings = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            BltcGroup group = get(i);
            ParserSettingData.Group setting = new ParserSettingData.Group();
            setting.id = group.meshAddress;
            setting.name = group.name;
            setting.list = new ParserSettingData.Member[group.getMemberSize()];
            for (int j = 0; j < group.getMemberSize(); j++) {
                ParserSettingData.Member member = new ParserSettingData.Member();
                member.id = group.getMemberAddr(j);
                setting.list[j] = member;
            }
            groupSettings.add(setting);
        }
        return groupSettings.toArray(new ParserSettingData.Group[groupSettings.size()]);
    }

    /**
     * Same form as BltcLights.convertToLightSceneArray. scene_id is the device scene id of the
     * group (BltcSceneController.getSceneId), night app scenes are left out, and a group with no
     * exportable scene is left out entirely.
     */
    public ParserSettingData.Scene[] convertToGroupSceneSettingArray() {
        ArrayList<ParserSettingData.Scene> scenes = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            BltcGroup group = get(i);
            ParserSettingData.Scene scene = new ParserSettingData.Scene();
            scene.id = group.meshAddress;
            ArrayList<ParserSettingData.SceneData> sceneDatas = new ArrayList<>();
            for (int j = 0; j < group.appScenes.size(); j++) {
                BltcAppScene appScene = group.appScenes.get(j);
                if (appScene.isNightAppScene()) {
                    continue;
                }
                ParserSettingData.SceneData data = new ParserSettingData.SceneData();
                data.name = appScene.name;
                data.scene_id = BltcSceneController.getSceneId(group.meshAddress, appScene.id);
                sceneDatas.add(data);
            }
            if (sceneDatas.size() > 0) {
                scene.scene = sceneDatas.toArray(new ParserSettingData.SceneData[sceneDatas.size()]);
                scenes.add(scene);
            }
        }
        return scenes.toArray(new ParserSettingData.Scene[scenes.size()]);
    }

    /**
     * Reverse of the two conversions above, for received settings; run it after
     * BltcLights.updateFromShareSetting. Groups missing here are created by mesh address; name and
     * members are taken from the settings. Scene entries from 0x8000 on give the groups' app scenes:
     * a new one is added, a matched one only has its name replaced.
     */
    public void updateFromShareSetting(ParserSettingData.Setting settings) {
        Log.d(TAG, "updateFromShareSetting start");
        if (settings.group != null) {
            for (ParserSettingData.Group groupSetting : settings.group) {
                BltcGroup group = getByMeshAddress(groupSetting.id);
                if (group == null) {
                    group = new BltcGroup();
                    group.meshAddress = groupSetting.id;
                    add(group);
                    Log.d(TAG, "updateFromShareSetting, create new group, meshAddress=0x" + Integer.toHexString(group.meshAddress));
                }
                group.name = groupSetting.name;

                ArrayList<Integer> members = new ArrayList<>();
                if (groupSetting.list != null) {
                    for (ParserSettingData.Member member : groupSetting.list) {
                        if (!members.contains(member.id)) {
                            members.add(member.id);
                        }
                        // keep the member light's own group table in step
                        BltcLight light = BltcLights.getInstance().getByMeshAddress(member.id);
                        if (light != null && !light.groupTable.contains(group.meshAddress)) {
                            light.groupTable.add(group.meshAddress);
                        }
                    }
                }
                group.setMembersAddresses(members);
            }
        }

        if (settings.scene != null) {
            for (ParserSettingData.Scene sceneSetting : settings.scene) {
                if (!isGroup(sceneSetting.id) || sceneSetting.scene == null) {
                    continue;
                }
                BltcGroup group = getByMeshAddress(sceneSetting.id);
                if (group == null) {
                    continue;
                }
                for (ParserSettingData.SceneData data : sceneSetting.scene) {
                    int appSceneId = BltcSceneController.getAppSceneId(group.meshAddress, data.scene_id);
                    BltcAppScene appScene = BltcSceneController.getAppScene(group.appScenes, appSceneId);
                    if (appScene == null) {
                        appScene = new BltcAppScene(data.name, appSceneId);
                        group.appScenes.add(appScene);
                        Log.d(TAG, "updateFromShareSetting, create new AppScene " + appScene.name + ",appSceneId=" + appScene.id + ",group=" + group.name);
                    } else {
                        appScene.name = data.name;
                    }
                }
                Collections.sort(group.appScenes);
            }
        }
        Log.d(TAG, "updateFromShareSetting end");
    }
}
