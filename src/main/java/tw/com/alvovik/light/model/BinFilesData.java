/*
 * Holds the firmware images the app can offer for over-the-air update, as a lazily created
 * singleton, and picks the one for a given device. Each BinFileData subclass fills in its name,
 * version, type codes, OTA code, chip type and file name in its constructor. Each subclass also
 * overrides isMatch to test a BltcLight. getMatchBinFile walks the list in insertion order and
 * returns the first entry that accepts the device, or null. The code 0x04 entry comes first and is
 * a fallback that defers to the other entries, so both the list order and the other entries' rules
 * shape its answer.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.util.BltcUtil;

public class BinFilesData implements Serializable {
    private static BinFilesData INSTANCE;
    /**
     * Filled once in the constructor in the order 0x04, 0x03, 0x20; getMatchBinFile checks entries
     * in this order and the 0x04 fallback scans this same list.
     */
    private ArrayList<BinFileData> mBinFiles = new ArrayList<>();

    private BinFilesData() {
        init();
    }

    private void init() {
        initBinFileData();
    }

    private void initBinFileData() {
        mBinFiles.clear();
        mBinFiles.add(new BinFileCode04Data());
        mBinFiles.add(new BinFileCode03Data());
        mBinFiles.add(new BinFileCode20Data());

    }

    /**
     * Double-checked creation: the lock is taken only while INSTANCE is still null, and the inner
     * test stops a second waiting thread from building another list.
     */
    public static BinFilesData getInstance() {
        if (INSTANCE == null) {
            synchronized (BinFilesData.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BinFilesData();
                }
            }
        }
        return INSTANCE;
    }

    public int size() {
        return mBinFiles.size();
    }

    public BinFileData get(int idx) {
        return mBinFiles.get(idx);
    }

    /**
     * Returns the first entry that accepts mDevice, or null when none does; a null device also
     * yields null, since every isMatch override shown returns false for null.
     */
    public BinFileData getMatchBinFile(BltcLight mDevice) {
        BinFileData matchBinFile = null;
        BinFilesData binFiles = BinFilesData.getInstance();
        for (int i = 0; i < binFiles.size(); i++) {
            BinFilesData.BinFileData otaData = binFiles.get(i);
            if (otaData.isMatch(mDevice)) {
                matchBinFile = otaData;
                break;
            }
        }
        return matchBinFile;
    }

    /**
     * Base entry; types and sTypes hold type codes tested by isMatchTypes and isMatchStypes, which
     * are separate from the otaCode test the subclasses apply in isMatch.
     */
    public class BinFileData implements Serializable {
        public String name;
        public String ver;
        public ArrayList<Integer> types = new ArrayList<>();
        public ArrayList<Integer> sTypes = new ArrayList<>();

        public int otaCode;
        public int chipType;
        public String fileName;

        public boolean isMatchTypes(int type) {
            boolean isMatch = false;
            for (Integer v : types) {
                // v is unboxed here, so values are compared; an empty list gives false.
                if (v == type) {
                    isMatch = true;
                    break;
                }
            }
            return isMatch;
        }

        public boolean isMatchStypes(int type) {
            boolean isMatch = false;
            for (Integer v : sTypes) {
                if (v == type) {
                    isMatch = true;
                    break;
                }
            }
            return isMatch;
        }

        /**
         * Rejects every device by default; each subclass overrides it.
         */
        public boolean isMatch(BltcLight device) {
            return false;
        }

        public boolean isMatch(int meshAddr) {
            // A mesh address with no known light passes null down, which each subclass answers
            // with false.
            BltcLight mDevice = BltcLights.getInstance().getByMeshAddress(meshAddr);

            return isMatch(mDevice);
        }
    }

    public class BinFileCode20Data extends BinFileData {
        public BinFileCode20Data() {
            name = BltcUtil.getStringResource(R.string.remote_series_name);
            ver = BltcUtil.getStringResource(R.string.remote_series_fw_ver);
            types.add(BltcLight.LightType.Remote.getTypeCode());

            otaCode = 0x20;
            chipType = 0x66;
            fileName = "light_8266_remote_control_v1.2_20190920_1146.bin";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;

            if (device == null) {
                BltcDebug.DbgLog(BinFileCode20Data.class.getSimpleName(), "mDevice is null");
                return false;
            }

            // Matches only on the OTA code the device reports; types and chipType are not
            // consulted in this method.
            if (device.otaCode == otaCode) {
                isMatch = true;
            }

            // Logging is wrapped so an exception while building the message cannot change or block
            // the result.
            try {
                BltcDebug.DbgLog(BinFileCode20Data.class.getSimpleName(), "mDevice name=" + device.name + ", FW=" + device.fwVer + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception ex) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), ex.toString());
            }

            return isMatch;
        }
    }

    public class BinFileCode03Data extends BinFileData {
        public BinFileCode03Data() {
            name = BltcUtil.getStringResource(R.string.switch_series_name);
            ver = BltcUtil.getStringResource(R.string.switch_series_fw_ver);
            types.add(BltcLight.LightType.Switch.getTypeCode());

            otaCode = 0x03;
            chipType = 0x58;
            fileName = "TelinkMeshLight_8258_v0.3_20190920_1139.bin";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;

            if (device == null) {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), "mDevice is null");
                return false;
            }

            if (device.otaCode == otaCode) {
                isMatch = true;
            }

            try {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), "mDevice name=" + device.name + ", FW=" + device.fwVer + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception ex) {
                BltcDebug.DbgLog(BinFileCode03Data.class.getSimpleName(), ex.toString());
            }

            return isMatch;
        }
    }

    public class BinFileCode04Data extends BinFileData {
        public BinFileCode04Data() {
            name = BltcUtil.getStringResource(R.string.light_series_name);
            ver = BltcUtil.getStringResource(R.string.light_series_fw_ver);
            types.add(BltcLight.LightType.SC.getTypeCode());
            types.add(BltcLight.LightType.CCT.getTypeCode());
            types.add(BltcLight.LightType.RGB.getTypeCode());
            types.add(BltcLight.LightType.RGBW.getTypeCode());
            types.add(BltcLight.LightType.RGBWW.getTypeCode());
            types.add(BltcLight.LightType.Dimmer.getTypeCode());

            types.add(BltcLight.LightType.Repeater.getTypeCode());
            types.add(BltcLight.LightType.Relay.getTypeCode());
            types.add(BltcLight.LightType.Relay_2port.getTypeCode());
            types.add(BltcLight.LightType.Relay_4port.getTypeCode());

            types.add(BltcLight.LightType.Triac0_10V.getTypeCode());

            otaCode = 0x04;
            chipType = 0x67;
            fileName = "TelinkMeshLight_v0.J_20191002_0927.bin";
        }

        @Override
        public boolean isMatch(BltcLight device) {
            boolean isMatch = false;

            if (device == null) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), "mDevice is null");
                return false;
            }

            // Example: otaCode 0x04 matches at once; 0x03 makes the loop find the 0x03 entry, so
            // this returns false and that entry wins; 0x05 is claimed by no other entry, so this
            // returns true.
            if (device.otaCode == 0x04) {
                isMatch = true;
            } else {
                // Fallback: matches any device that no other bin file claims
                isMatch = true;
                // mBinFiles is the enclosing singleton's list; skipping this entry keeps isMatch
                // from calling itself endlessly.
                for (BinFileData binFileData : mBinFiles) {
                    if (binFileData != this) {
                        if (binFileData.isMatch(device)) {
                            isMatch = false;
                            break;
                        }
                    }
                }
            }

            try {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), "mDevice name=" + device.name + ", FW=" + device.fwVer + ",otaCode=" + device.otaCode + ",isMatch=" + isMatch);
            } catch (Exception ex) {
                BltcDebug.DbgLog(BinFileCode04Data.class.getSimpleName(), ex.toString());
            }

            return isMatch;
        }
    }
}
