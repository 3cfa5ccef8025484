/*
 * Holds the app's in-memory list of mesh devices and answers lookups on it by position, name, MAC
 * or mesh address. The list and the mesh-address allocation counter sit in one static holder, so
 * the singleton and the static loaders share the same state. Database rows are merged in by load,
 * and shared-settings data is imported and exported through the convert and update methods. Two
 * listeners registered on BltcMeshCommand when the singleton is built write online status and
 * firmware details into matching entries as reports arrive. The rest maps type codes to enums and
 * picks a drawable for each device from its type, status, shape and Triac mode.
 */
package tw.com.alvovik.light.model;

import android.util.Log;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.LightHelper;
import tw.com.alvovik.light.DataBase.TriacHelper;
import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.ShareSetting.ParserSettingData;
import tw.com.alvovik.light.model.BltcLight.LightType;
import tw.com.alvovik.light.model.BltcLight.SType;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcLights {
    private static final String TAG = BltcLights.class.getSimpleName();

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private volatile static BltcLights bltcLights;
    private HashMap<Integer, BltcLight.LightType> lightTypeMap;
    private HashMap<Integer, BltcLight.SType> lightStypeMap;
    public static final String fileName = "welcome.lights";


    public static final int MAX_SIZE = 128;
    /**
     * Static, so there is one device list and one allocation counter per process no matter how the
     * class is reached; load and loadTriacMode use it without an instance.
     */
    private static BltcLightsCoreData coreData = new BltcLightsCoreData();
    private static class BltcLightsCoreData implements Serializable {
        /**
         * Last mesh address handed out; allocateMeshAddress starts its search one above it, so
         * from 0 the first candidate is 1.
         */
        int preallocateMeshAddress = 0;
        ArrayList<BltcLight> lights = new ArrayList<>();
    }



    /**
     * Built only through getInstance; the two listeners added here are removed again in finalize.
     */
    private BltcLights() {
        BltcMeshCommand.getInstance().addFwVerListener(fwVerListener);
        BltcMeshCommand.getInstance().addOnlineStatusListener(onlineStatusListener);
    }

    /**
     * Double-checked locking: the unsynchronized check skips the lock once the instance exists,
     * and the second check inside the lock stops two threads from both creating one.
     */
    public static BltcLights getInstance() {
        if (bltcLights == null) {
            synchronized (BltcLights.class) {
                if (bltcLights == null) {
                    bltcLights = new BltcLights();
                }
            }
        }

        return bltcLights;
    }

    //----------------------------------------------------------------------------------------------------------------------------
    //list<> Wrapper

    public BltcLight get(int position) {
        // Reads the size through the singleton, which sees the same static list. A position past
        // the end is clamped to the last element, e.g. size 3 and position 5 return index 2, and
        // an empty list returns null; a negative position passes the check and the list throws
        // IndexOutOfBoundsException.
        int size = bltcLights.size();
        if(position < size){
            return coreData.lights.get(position);
        }else{
            Log.d("BltcLights","position("+position+") over maximum("+size+")");
            size--;
            if(size < 0){
                return null;
            }
            return coreData.lights.get(size);
        }
    }

    /**
     * Calls equals on each stored name, so a null argument matches nothing but every stored light
     * needs a non-null name.
     */
    public boolean isNameExist(String name) {
        for (BltcLight light : coreData.lights) {
            if (light.name.equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first light with that name, or null; names are not forced to be unique here.
     */
    public BltcLight get(String name) {
        for (BltcLight light : coreData.lights) {
            if (light.name.equals(name)) {
                return light;
            }
        }
        return null;
    }

    /**
     * Matching is delegated to BltcUtil.isMacMatch; returns the index of the first match or -1,
     * and the index shifts when earlier entries are removed.
     */
    public int getPosition(String macAddress) {
        for (int i = 0; i < coreData.lights.size(); i++) {
            if (BltcUtil.isMacMatch(this.coreData.lights.get(i).macAddress, macAddress)) {
                return i;
            }
        }
        return -1;
    }

    public BltcLight getByMacAddress(String macAddress) {
        for (int i = 0; i < coreData.lights.size(); i++) {
            BltcLight light = coreData.lights.get(i);
            if (BltcUtil.isMacMatch(light.macAddress, macAddress)) {
                return light;
            }
        }
        return null;
    }

    /**
     * Index of the first light with this mesh address, or -1 when none has it.
     */
    public int getPosition(int meshAddress) {
        for (int i = 0; i < coreData.lights.size(); i++) {
            if (coreData.lights.get(i).meshAddress == meshAddress) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Used by both mesh listeners and the share-settings import to map a reported address to its
     * entry; null when the address is not in the list.
     */
    public BltcLight getByMeshAddress(int meshAddress) {
        for (BltcLight light : coreData.lights) {
            if (light.meshAddress == meshAddress) {
                return light;
            }
        }
        return null;
    }


    /**
     * Appends with no duplicate check on MAC or mesh address.
     */
    public void add(BltcLight light) {
        coreData.lights.add(light);
    }

    /**
     * Later entries move down one place, so any position obtained earlier for them is off by one
     * afterwards.
     */
    public void remove(int position) {
        coreData.lights.remove(position);
    }

    public int size() {
        return coreData.lights.size();
    }
    //----------------------------------------------------------------------------------------------------------------------------

    public boolean isExist(String mac) {
        // Any exception raised while scanning is logged and reported as "not found".
        try {
            for (BltcLight light : coreData.lights) {
                if (BltcUtil.isMacMatch(light.macAddress, mac)) {
                    return true;
                }
            }
        }catch (Exception e){
            Log.d(getClass().getSimpleName(),"isExist(String mac),"+e.toString());
        }
        return false;
    }

    public boolean isExist(int meshAddr) {
        for (BltcLight light : coreData.lights) {
            if (light.meshAddress == meshAddr) {
                return true;
            }
        }
        return false;
    }

    // prevent same mesh address
    public int allocateMeshAddress() {
        // Scans upward from the last allocated address, skipping addresses already used by a
        // stored light. Example: previous 254 with 255 taken gives 255 (in use), then 256 wraps to
        // 1, and if 1 is free it is returned and kept as the new counter.
        boolean[] meshAddrTable = new boolean[256];
        Arrays.fill(meshAddrTable, false);

        int maxCount = 1;
        int tryTimes = 1;
        while (true) {
            coreData.preallocateMeshAddress++;
            // Address 0 is skipped on the increment path: a counter at or below zero restarts at
            // 1.
            if (coreData.preallocateMeshAddress < 1) {
                coreData.preallocateMeshAddress = 1;
            }
            // Wraps by subtracting 255, so 256 becomes 1 rather than 0.
            if (coreData.preallocateMeshAddress > 255) {
                coreData.preallocateMeshAddress = coreData.preallocateMeshAddress - 255;
            }

            if (!isExist(coreData.preallocateMeshAddress)) {
                break;
            } else {
                meshAddrTable[coreData.preallocateMeshAddress] = true;

                // after a full round, take the first address not seen in use, or 0 if none
                if (tryTimes > 255) {
                    while (maxCount <= 255) {
                        if (meshAddrTable[maxCount]) {
                            maxCount++;
                        } else {
                            break;
                        }
                    }
                    if(maxCount >= 255){
                        coreData.preallocateMeshAddress = 0;
                    }else {
                        coreData.preallocateMeshAddress = maxCount;
                    }
                    break;
                } else {
                    // tryTimes counts addresses found in use and bounds the loop so it ends even
                    // when every address is taken.
                    tryTimes++;

                    if (tryTimes < 255) {
                        continue;
                    } else {
                        break;
                    }
                }
            }
        }
        return coreData.preallocateMeshAddress;
    }

    /**
     * Unlike get(int), the position is not clamped, so an index outside the list throws.
     */
    public void updateStatus(int position, ConnectionStatus status){
        coreData.lights.get(position).status = status;
    }

    /**
     * Reports true whether or not a database controller was available.
     */
    public boolean save () {
        DatabaseController database = DatabaseController.getInstance();
        if (database != null) {
            database.saveBltcLights(null);
        }
        return true;
    }

    /**
     * Static and callback-driven: the merge happens inside onComplete. Only rows whose mesh
     * address is not already in memory are appended, so an in-memory entry wins over a database
     * row with the same address.
     */
    public static void load () {
        DatabaseController database = DatabaseController.getInstance();
        database.loadLights(new LightHelper.LoadLightsCompleteCallback() {
            @Override
            public void onComplete(List<BltcLight> dbLights) {
                // 以meshAddress比對，相同者不加入
                boolean isExist;
                for (BltcLight dbLight:dbLights){
                    isExist = false;
                    for(BltcLight devMem:coreData.lights){
                        if(devMem.meshAddress == dbLight.meshAddress){
                            isExist = true;
                            break;
                        }
                    }
                    if(!isExist){
                        coreData.lights.add(dbLight);
                    }
                }

                Log.d("loadLights", "dbLights.size="+dbLights.size()+",lights.size="+coreData.lights.size());

                // Run after the merge so Triac lights that were just added from the database also
                // get their mode.
                loadTriacMode();
            }
        });
    }

    /**
     * Asks the database for the stored mode of each Triac0_10V or Triac1_10V light. Each callback
     * writes into the light object it captured, so the result lands on that instance even if the
     * list changes before it arrives.
     */
    private static void loadTriacMode() {
        for (final BltcLight light : coreData.lights) {
            if (light.type == LightType.Triac0_10V || light.type == LightType.Triac1_10V) {
                DatabaseController.getInstance().loadTriacMode(light.meshAddress, new TriacHelper.LoadTriacModeCallback() {
                    @Override
                    public void onLoadTriacMode(int mode) {
                        light.mTriacMode = mode;
                        BltcDebug.DbgLog(TAG, light.name + ", load mTriacMode=" + BltcMeshCommand.geTriacModeName(mode));
                    }
                });
            }
        }
    }

    /**
     * Maps numeric type codes to LightType; filled lazily on the first getLightType call.
     */
    private void initLightTypeMap(){
        lightTypeMap = new HashMap<>();
        lightTypeMap.put(LightType.SC.getTypeCode(), LightType.SC);
        lightTypeMap.put(LightType.CCT.getTypeCode(), LightType.CCT);
        lightTypeMap.put(LightType.RGB.getTypeCode(), LightType.RGB);
        lightTypeMap.put(LightType.RGBW.getTypeCode(), LightType.RGBW);
        lightTypeMap.put(LightType.RGBWW.getTypeCode(), LightType.RGBWW);
        lightTypeMap.put(LightType.Dimmer.getTypeCode(), LightType.Dimmer);
        lightTypeMap.put(LightType.FIXTURE.getTypeCode(), LightType.FIXTURE);
        lightTypeMap.put(LightType.Remote.getTypeCode(), LightType.Remote);
        lightTypeMap.put(LightType.Motion.getTypeCode(), LightType.Motion);
        lightTypeMap.put(LightType.Repeater.getTypeCode(), LightType.Repeater);
        lightTypeMap.put(LightType.Relay.getTypeCode(), LightType.Relay);
        lightTypeMap.put(LightType.Relay_2port.getTypeCode(), LightType.Relay_2port);
        lightTypeMap.put(LightType.Relay_4port.getTypeCode(), LightType.Relay_4port);
        lightTypeMap.put(LightType.Switch.getTypeCode(), LightType.Switch);
        lightTypeMap.put(LightType.CO_TH.getTypeCode(), LightType.CO_TH);
        lightTypeMap.put(LightType.DL_CCT.getTypeCode(), LightType.DL_CCT);
        lightTypeMap.put(LightType.Triac0_10V.getTypeCode(), LightType.Triac0_10V);
        lightTypeMap.put(LightType.Triac1_10V.getTypeCode(), LightType.Triac1_10V);
    }

    /**
     * Codes with no entry in the map, including any type left out of it, resolve to UNKNOWN rather
     * than null.
     */
    public BltcLight.LightType getLightType(int typeCode){
        if(lightTypeMap == null || lightTypeMap.isEmpty()){
            initLightTypeMap();
        }
        BltcLight.LightType lightType = lightTypeMap.get(typeCode);
        if(lightType == null){
            lightType = BltcLight.LightType.UNKNOWN;
        }
        return lightType;
    }


    /**
     * Reports for mesh addresses not in the list are ignored. A reported type fills in only an
     * UNKNOWN type and never overrides a known one. Status is written only when it differs, which
     * keeps the log to real changes.
     */
    private BltcMeshCommand.OnlineStatusListener onlineStatusListener = new BltcMeshCommand.OnlineStatusListener(){
        @Override
        public void onlineStatusChanged(int meshAddr, ConnectionStatus status, int faultType, BltcLight.LightType type, boolean lowBattOption) {
            BltcLight light = getByMeshAddress(meshAddr);
            if(light == null){
                return;
            }
            if(light.type == BltcLight.LightType.UNKNOWN){
                light.type = type;
            }
            // isDimmerLow follows the low-battery flag for dimmers only; getLightIconResourceId
            // reads it to pick the low-battery on and off icons.
            if (light.type == BltcLight.LightType.Dimmer) {
                if (lowBattOption) {
                    if (!light.isDimmerLow) {
                        light.isDimmerLow = true;
                    }
                } else {
                    if (light.isDimmerLow) {
                        light.isDimmerLow = false;
                    }
                }
            }

            if(light.status != status){
                light.status = status;
                BltcDebug.DbgLog(TAG,"onlineStatusListener, status changed,"+light.name +",meshAddr="+light.meshAddress +",status="+light.status.name()+",brightness="+faultType);
            }
        }
    };

    /**
     * Copies firmware details into the matching light; the status argument is stored as chipType.
     * Reports for unknown mesh addresses are dropped.
     */
    private BltcMeshCommand.FwVerListener fwVerListener = new BltcMeshCommand.FwVerListener() {
        @Override
        public void updateFwVer(int meshAddr, String fwVer, int status, int otaCode) {
            BltcLight light = getByMeshAddress(meshAddr);

            if(light == null){
                return;
            }
            light.fwVer = fwVer;
            light.chipType = status;
            light.otaCode = otaCode;
        }
    };

    @Override
    protected void finalize() throws Throwable {
        // Unregisters the two listeners the constructor added.
        BltcMeshCommand.getInstance().removeFwVerListener(fwVerListener);
        BltcMeshCommand.getInstance().removeOnlineStatusListener(onlineStatusListener);
        super.finalize();
    }

    /**
     * Same lazy code-to-enum map as initLightTypeMap, for the SType values, filled on the first
     * getStype call.
     */
    private void initStypeMap(){
        lightStypeMap = new HashMap<>();
        lightStypeMap.put(SType.BM021.getCode(), SType.BM021);
        lightStypeMap.put(SType.BM026_PA_OUTDOOR.getCode(), SType.BM026_PA_OUTDOOR);

        lightStypeMap.put(SType.BM026_NON_PA.getCode(), SType.BM026_NON_PA);
        lightStypeMap.put(SType.GW_PA.getCode(), SType.GW_PA);

        lightStypeMap.put(SType.GW_NON_PA.getCode(), SType.GW_NON_PA);
        lightStypeMap.put(SType.RC_BOARD_PA.getCode(), SType.RC_BOARD_PA);

        lightStypeMap.put(SType.RC_BOARD_NON_PA.getCode(), SType.RC_BOARD_NON_PA);
        lightStypeMap.put(SType.E3_8266_BOARD.getCode(), SType.E3_8266_BOARD);

        lightStypeMap.put(SType.BM027_PA.getCode(), SType.BM027_PA);
        lightStypeMap.put(SType.BM027_NON_PA.getCode(), SType.BM027_NON_PA);

        lightStypeMap.put(SType.BM020.getCode(), SType.BM020);
        lightStypeMap.put(SType.BM023.getCode(), SType.BM023);
        lightStypeMap.put(SType.BM025.getCode(), SType.BM025);
        lightStypeMap.put(SType.BM026_PA.getCode(), SType.BM026_PA);
        lightStypeMap.put(SType.BM028_PA.getCode(), SType.BM028_PA);
        lightStypeMap.put(SType.BM028_NON_PA.getCode(), SType.BM028_NON_PA);
    }

    /**
     * Codes with no entry resolve to UNKNOW rather than null.
     */
    public BltcLight.SType getStype(int code){
        if(lightStypeMap == null || lightStypeMap.isEmpty()){
            initStypeMap();
        }
        BltcLight.SType stype = lightStypeMap.get(code);
        if(stype == null){
            stype = BltcLight.SType.UNKNOW;
        }
        return stype;
    }

    // default device Name
    public String getDefaultName(BltcLight device){
        // Type name, an underscore, then three characters. Example: RGB with MAC 12:34:56:78:9A:BC
        // gives "123456789ABC", whose last three characters yield "RGB_ABC". With no MAC or fewer
        // than three characters, the mesh address is zero-padded instead, e.g. CCT at address 7
        // gives "CCT_007". Triac types use a readable name in place of the enum name, and the
        // device type must be non-null.
        StringBuilder nameStr = new StringBuilder();
        if (device.type == LightType.Triac0_10V) {
            nameStr.append("Triac0~10V");
        } else if (device.type == LightType.Triac1_10V) {
            nameStr.append("Triac1~10V");
        } else {
            nameStr.append(device.type.name());
        }
        nameStr.append("_");
        String mac = "";
        if(device.macAddress != null){
            mac = device.macAddress.replace(":", "");
        }
        if (mac.length() != 3) {
            if (mac.length() > 3) {
                mac = mac.substring(mac.length() - 3);
            } else {
                mac = String.format("%03d", device.meshAddress);
            }
        }
        nameStr.append(mac);
        return nameStr.toString();
    }

    /**
     * Two passes over the settings. The light pass matches each entry to a device by mesh address,
     * creating and adding missing ones, then overwrites name, type and MAC. The scene pass needs
     * each device to exist, so it relies on the light pass having run first.
     */
    public void updateFromShareSetting(ParserSettingData.Setting settings){
        Log.d(TAG,"updateFromShareSetting start");
        // 1. load settings
        for(int i = 0;i<settings.light.length;i++){
            // 2. load device name
            // match meshAddress and device.name
            int meshAddr = settings.light[i].id;
            BltcLight device = getByMeshAddress(meshAddr);
            if(device == null){
                device = new BltcLight();
                device.meshAddress = meshAddr;

                // New DL_CCT devices get shape 2, so isShpaeExist is true for them and their icon
                // comes from DevicesShape.
                if(getLightType(settings.light[i].type) == BltcLight.LightType.DL_CCT){
                    device.shapeId = 2;
                }
                BltcSceneController.appendDefaultNightScene(device);
                add(device);

                Log.d(TAG,"updateFromShareSetting, creat new mDevice, meshAddress="+device.meshAddress+",mac="+device.macAddress);
            }
            Log.d(TAG,"updateFromShareSetting,mDevice name update,"+" from " + device.name + " to " + settings.light[i].name);
            device.name = settings.light[i].name;
            device.type = getLightType(settings.light[i].type);
            device.macAddress = ParserSettingData.settingMacToLightMac(settings.light[i].mac);
        }

        // 3. load shared settings
        //    a. create app scene
        //    b. match app scene and scene id (create new scene if not exist)
        for(int i=0;i<settings.scene.length;i++){
            // Entries with an id of 0x8000 or more are skipped, so only ids below that are treated
            // as device mesh addresses here.
            if(settings.scene[i].id >= 0x8000){
                continue;
            }
            ParserSettingData.SceneData[] appscenes = settings.scene[i].scene;
            // Must find a device: a scene id below 0x8000 with no matching light in the list makes
            // the appScenes access below throw.
            BltcLight device = getByMeshAddress(settings.scene[i].id);
            for (int j = 0; j < appscenes.length; j++) {
                // app scene
                int appSceneId = appscenes[j].scene_id;
                BltcAppScene appScene = BltcSceneController.getAppScene(device.appScenes, appSceneId);
                // A missing app scene is created together with a BltcScene of the same id, keeping
                // the two lists in step; an existing one is only renamed.
                if (appScene == null) {
                    appScene = new BltcAppScene(appscenes[j].name, appscenes[j].scene_id);
                    device.appScenes.add(appScene);

                    BltcScene scene = new BltcScene();
                    scene.id = appSceneId;
                    device.scenes.add(scene);

                    Log.d(TAG,"updateFromShareSetting, create new AppScene " + appScene.name+",appSceneId="+appScene.id+",sceneId="+appSceneId);
                } else {
                    Log.d(TAG,"updateFromShareSetting, update AppScene name from " + appScene.name + " to " + appscenes[j].name);
                    appScene.name = appscenes[j].name;
                }
            }

            // Sorted by BltcAppScene's own ordering once all of this device's scenes are merged.
            Collections.sort(device.appScenes);
        }

        Log.d(TAG,"updateFromShareSetting end");
    }

    /**
     * Exports one entry per light in list order. Every light needs a non-null MAC here. The MAC
     * keeps its last eight hex digits in lower case, e.g. 12:34:56:78:9A:BC becomes "56789abc".
     */
    public ParserSettingData.LightSetting[] convertToLightSettingArray(){
        ArrayList<ParserSettingData.LightSetting> lightSettings = new ArrayList<>();
        for(int i = 0;i<size();i++){
            BltcLight light = get(i);
            ParserSettingData.LightSetting setting = new ParserSettingData.LightSetting();
            setting.id = light.meshAddress;
            setting.name = light.name;

            String mac = light.macAddress.replace(":","");
            if(mac.length() > 8){
                mac = mac.substring(mac.length()-8,mac.length());
            }
            setting.mac = mac;
            setting.mac = setting.mac.toLowerCase();

            setting.type = light.type.getTypeCode();
            lightSettings.add(setting);
        }
        ParserSettingData.LightSetting[] light = lightSettings.toArray(new ParserSettingData.LightSetting[lightSettings.size()]);
        return light;
    }




    /**
     * Counterpart of the scene pass in updateFromShareSetting. Night app scenes are left out, each
     * other app scene is exported with the id of its matching BltcScene, and a light with nothing
     * left to export gets no entry at all.
     */
    public ParserSettingData.Scene[] convertToLightSceneArray(){
        ArrayList<ParserSettingData.Scene> scenes = new ArrayList<>();
        for(int i = 0;i<size();i++){
            BltcLight light = get(i);
            ParserSettingData.Scene scene = new ParserSettingData.Scene();
            scene.id = light.meshAddress;
            ArrayList<ParserSettingData.SceneData> sceneDatas = new ArrayList<>();
            for (int j = 0; j < light.appScenes.size(); j++) {
                try {
                    BltcAppScene appScene = light.appScenes.get(j);
                    if (appScene.isNightAppScene()) {
                        continue;
                    }
                    ParserSettingData.SceneData data = new ParserSettingData.SceneData();
                    data.name = appScene.name;
                    data.scene_id = BltcSceneController.getScene(light.meshAddress, appScene).id;
                    sceneDatas.add(data);
                }catch (Exception e){
                    Log.d(TAG,"convertToLightSceneArray,"+e.toString());
                }
            }
            if(sceneDatas.size() > 0){
                scene.scene = sceneDatas.toArray(new ParserSettingData.SceneData[sceneDatas.size()]);
                scenes.add(scene);
            }
        }
        ParserSettingData.Scene[] lightScene = scenes.toArray(new ParserSettingData.Scene[scenes.size()]);
        return lightScene;
    }


    // icon res
    private final int INDEX_TYPE = 0;
    /**
     * Column indexes into lightIconTable rows: column 0 holds the type code compared with
     * light.type.typeCode, columns 1 to 3 the icons.
     */
    private final int INDEX_ON = 1;
    private final int INDEX_OFF = 2;
    private final int INDEX_OFFLINE = 3;

    /**
     * One row per type code with its on, off and offline drawables. Types with no row fall back to
     * the disconnect icon in getLightIconResourceId.
     */
    private static final int[][] lightIconTable = {
                //    [0]                       [1]                      [2]                       [3]
            //   type Id             |     ON Icon      |      OFF icon           |     Offline Icon       |
            {1   , R.drawable.icon_bulb_mono , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
            {2   , R.drawable.icon_bulb_mono , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
            {3   , R.drawable.icon_bulb_rgb  , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
            {4   , R.drawable.icon_bulb_rgb  , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
            {5   , R.drawable.icon_bulb_rgb  , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
            {6   , R.drawable.icon_dimmer_on , R.drawable.icon_dimmer_off , R.drawable.icon_bulb_disconnect},
            {10  , R.drawable.icon_bulb_mono , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
            {12  , R.drawable.icon_remote    , R.drawable.icon_remote   , R.drawable.icon_remote},
            {13  , R.drawable.icon_motion    , R.drawable.icon_motion   , R.drawable.icon_motion},
            {16  , R.drawable.icon_repeater_on , R.drawable.icon_repeater_on   , R.drawable.icon_repeater_offline},
            {17  , R.drawable.icon_relay_on, R.drawable.icon_relay_off   , R.drawable.icon_relay_offline},
            {18  , R.drawable.icon_relay_on, R.drawable.icon_relay_off   , R.drawable.icon_relay_offline},
            {19  , R.drawable.icon_relay_on, R.drawable.icon_relay_off   , R.drawable.icon_relay_offline},
            {20  , R.drawable.icon_switch    , R.drawable.icon_switch   , R.drawable.icon_switch},
            {21  , R.drawable.icon_co_th     , R.drawable.icon_co_th    , R.drawable.icon_co_th},
            {23  , R.drawable.icon_bulb_mono , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
            {24  , R.drawable.icon_triac_0_10v_br     , R.drawable.icon_triac_0_10v_off   , R.drawable.icon_triac_0_10v_offline},
            {26  , R.drawable.icon_triac_0_10v_br     , R.drawable.icon_triac_0_10v_off   , R.drawable.icon_triac_0_10v_offline},
            {153 , R.drawable.icon_bulb_mono , R.drawable.icon_bulb_off , R.drawable.icon_bulb_disconnect},
    };


    /**
     * A shape icon from DevicesShape, when the light has one, returns early, so the Dimmer and
     * Triac overrides below never apply to shaped lights. Otherwise the row matching the type code
     * is picked and the column follows the status; any status other than ON, OFF or OFFLINE leaves
     * the index at -1 and gives the disconnect icon.
     */
    public int getLightIconResourceId(BltcLight light){
        if(isShpaeExist(light)){
            int res = DevicesShape.getResIcon(light);
            if(res != DevicesShape.NOT_EXIST){
                return res;
            }
        }

        int iconStatusIndex = -1;
        int iconTypeIndex = -1;
        for(int i = 0;i< lightIconTable.length;i++){
            if(light.type.typeCode == lightIconTable[i][INDEX_TYPE]){
                iconTypeIndex = i;
                switch (light.status) {
                    case ON:
                        iconStatusIndex = INDEX_ON;
                        break;
                    case OFF:
                        iconStatusIndex = INDEX_OFF;
                        break;
                    case OFFLINE:
                        iconStatusIndex = INDEX_OFFLINE;
                        break;
                }
                break;
            }
        }
        if(iconStatusIndex >= 0 && iconTypeIndex >= 0){
            // From here iconStatusIndex holds the drawable id itself rather than a column index.
            iconStatusIndex = lightIconTable[iconTypeIndex][iconStatusIndex];
        }else{
            iconStatusIndex = R.drawable.icon_bulb_disconnect;
        }
        // Dimmer icon
        if (light.type == LightType.Dimmer) {
            // Only the on and off dimmer icons are swapped for low-battery ones; the offline icon
            // stays the same.
            if (light.isDimmerLow && iconStatusIndex == R.drawable.icon_dimmer_on) {
                iconStatusIndex = R.drawable.icon_dimmer_low_on;
            } else if (light.isDimmerLow && iconStatusIndex == R.drawable.icon_dimmer_off) {
                iconStatusIndex = R.drawable.icon_dimmer_low_off;
            }
        }

        // Triac0~10V icon
        if (light.type == LightType.Triac0_10V && light.status == ConnectionStatus.ON) {
            if (light.mTriacMode == 5) {
                // RGBW on/off icon
                iconStatusIndex = R.drawable.icon_triac_0_10v_rgbw;
            } else if (light.mTriacMode == 2) {
                // CT on/off icon
                iconStatusIndex = R.drawable.icon_triac_0_10v_ct;
            } else {
                // BR on/off icon
                iconStatusIndex = R.drawable.icon_triac_0_10v_br;
            }
        }
        // Triac1~10V icon
        if (light.type == LightType.Triac1_10V && light.status == ConnectionStatus.ON) {
            // Triac1_10V has no RGBW icon, so only mode 2 differs from the BR default.
            if (light.mTriacMode == 2) {
                // CT on/off icon
                iconStatusIndex = R.drawable.icon_triac_0_10v_ct;
            } else {
                // BR on/off icon
                iconStatusIndex = R.drawable.icon_triac_0_10v_br;
            }
        }
        return iconStatusIndex;
    }

    /**
     * A shape is used only if shapeId is non-zero and the type is one that canChangeShape accepts.
     */
    private boolean isShpaeExist(BltcLight light){
        boolean isExist = light.shapeId != 0;
        return  canChangeShape(light.type) && isExist;
    }

    /**
     * Linear check against a fixed list; Dimmer, FIXTURE, relays and non-light devices are
     * excluded.
     */
    public boolean canChangeShape(BltcLight.LightType type){
        BltcLight.LightType[] lightTypes = new BltcLight.LightType[]{
                BltcLight.LightType.SC,
                BltcLight.LightType.CCT,
                BltcLight.LightType.RGB,
                BltcLight.LightType.RGBW,
                BltcLight.LightType.RGBWW,
                BltcLight.LightType.Triac0_10V,
                BltcLight.LightType.Triac1_10V,
                BltcLight.LightType.DL_CCT,
        };

        for (int i = 0; i < lightTypes.length; i++) {
            if(lightTypes[i] == type){
                return true;
            }
        }
        return false;
    }


    // icon of the light, shown as on when it is switched off
    public int getLightIconResIdOnOrOffLine(BltcLight light) {
        int resId = R.drawable.icon_bulb_disconnect;
        try {
            // Works on a clone so the stored light keeps its real status; if cloning or lookup
            // throws, the disconnect icon set above is returned.
            BltcLight tmpLight = light.clone();
            if (tmpLight.status == ConnectionStatus.OFF) {
                tmpLight.status = ConnectionStatus.ON;
            }
            resId = getLightIconResourceId(tmpLight);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        return resId;
    }

    /**
     * A null light or null type gives false; all three relay variants count.
     */
    public boolean isRelay(BltcLight light) {
        if (light == null) {
            return false;
        } else {
            if (light.type == null) {
                BltcDebug.DbgLog(TAG, "isRelay(), mDevice.type is null");
                return false;
            } else {
                return light.type == LightType.Relay || light.type == LightType.Relay_2port || light.type == LightType.Relay_4port;
            }
        }
    }



    /**
     * Types accepted by isGroupAble; Remote, Motion, Repeater, Switch, CO_TH and UNKNOWN are not
     * in it.
     */
    private final BltcLight.LightType[] GROUP_ABLE_TYPES = new BltcLight.LightType[]{
            BltcLight.LightType.SC,
            BltcLight.LightType.CCT,
            BltcLight.LightType.RGB,
            BltcLight.LightType.RGBW,
            BltcLight.LightType.RGBWW,
            BltcLight.LightType.Dimmer,
            BltcLight.LightType.FIXTURE,
            BltcLight.LightType.Relay,
            BltcLight.LightType.Relay_2port,
            BltcLight.LightType.Relay_4port,
            BltcLight.LightType.Triac0_10V,
            BltcLight.LightType.Triac1_10V,
            BltcLight.LightType.DL_CCT,
    };

    /**
     * The light must be non-null; its type is compared by identity against GROUP_ABLE_TYPES.
     */
    public boolean isGroupAble(BltcLight light) {
        for (BltcLight.LightType lightType : GROUP_ABLE_TYPES) {
            if (lightType == light.type) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null, UNKNOWN, DL_CCT and the three relay types; false for every other type.
     */
    public boolean isNotAvailable(BltcLight.LightType lightType) {
        if (lightType == null) {
            return true;
        } else if (lightType == BltcLight.LightType.UNKNOWN) {
            return true;
        } else if (lightType == BltcLight.LightType.DL_CCT) {
            return true;
        } else if (lightType == BltcLight.LightType.Relay
                || lightType == BltcLight.LightType.Relay_2port
                || lightType == BltcLight.LightType.Relay_4port) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null light gives false, the opposite of the null-type case in the overload above.
     */
    public boolean isNotAvailable(BltcLight light) {
        if (light == null) {
            return false;
        }
        return isNotAvailable(light.type);
    }
}
