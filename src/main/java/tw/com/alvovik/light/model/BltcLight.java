/*
 * Holds the state of one mesh device: its type, mesh and MAC addresses, colour, brightness and
 * mode defaults, the group addresses it belongs to, and its schedules and scenes. A device can be
 * built empty or from a stored LightTable row, whose type code is turned into a LightType by
 * BltcLights. clone uses Object.clone, so the copy shares the same group, schedule and scene lists
 * with the source.
 */
package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

import java.io.Serializable;
import java.util.ArrayList;

import tw.com.alvovik.light.DataBase.LightTable;

public class BltcLight implements Serializable ,Cloneable{
    public static final int DEFAULT_COLOR = 0xff_ff_ff_ff;
    public static final int DEFAULT_BRIGHTNESS = 100;
    public static final int DEFAULT_COLOR_TEMPERATURE = 100;
    public static final byte DEFAULT_MODE = (byte) 0x01;
    public static final int GROUP_TABLE_MAX_CNT = 8;
    public enum LightType{
        /**
         * Each constant carries its device type code. The codes are not contiguous, so use
         * getTypeCode and never ordinal() where a code is expected.
         */
        SC(1),CCT(2),RGB(3),RGBW(4),RGBWW(5),Dimmer(6),FIXTURE(0x0A)
                ,Remote(0x0C),Motion(0x0D),Repeater(16),Relay(17),Relay_2port(18),Relay_4port(19),Switch(20),CO_TH(21)
        ,DL_CCT(23),Triac0_10V(24),Triac1_10V(26),UNKNOWN(99);
        int typeCode;
        LightType(int typeIndex){
            typeCode=typeIndex;
        }
        public int getTypeCode(){
            return typeCode;
        }
    }

    /**
     * Each board variant carries its numeric code; UNKNOW uses -1 and marks a device whose variant
     * is not set.
     */
    public enum SType {
        UNKNOW(-1),
        BM021(0),
        BM026_PA_OUTDOOR(1),
        BM026_NON_PA(2),
        GW_PA(3),
        GW_NON_PA(4),
        RC_BOARD_PA(5),
        RC_BOARD_NON_PA(6),
        E3_8266_BOARD(7),
        BM027_PA(8),
        BM027_NON_PA(9),
        BM020(10),
        BM023(11),
        BM025(12),
        BM026_PA(13),
        BM028_PA(14),
        BM028_NON_PA(15);

        int mCode;
        SType(int code){
            mCode=code;
        }

        public int getCode(){
            return mCode;
        }
    }

    public LightType type= LightType.UNKNOWN;
    public String fwVer;
    public boolean isDimmerLow=false;
    public ConnectionStatus status= ConnectionStatus.OFFLINE;
    public String macAddress;
    public int meshAddress;
    public boolean nightLight =false;
    public int color =DEFAULT_COLOR;
    public int brightness =DEFAULT_BRIGHTNESS;
    public int colorTemperature =DEFAULT_COLOR_TEMPERATURE;
    public String name;
    /**
     * Raw group addresses. Entries outside the range counted by validGroupAddressCnt may be stored
     * here too.
     */
    public ArrayList<Integer> groupTable=new ArrayList<>();
    public ArrayList<BltcScheduleSet > scheduleSets =new ArrayList<>();
    public ArrayList<BltcAppScene> appScenes =new ArrayList<>();
    public ArrayList<BltcScene> scenes = new ArrayList<>();
    public byte mode=DEFAULT_MODE;
    public int cycleTime=0;
    public int mTriacMode=0;
    public int shapeId=0;
    public SType sType=SType.UNKNOW;
    public int chipType=-1;
    public int otaCode=-1;

    public BltcLight(){
    }

    /**
     * Fields not stored in the table, such as colour, brightness and status, keep their defaults.
     */
    public BltcLight(LightTable table){
        type=BltcLights.getInstance().getLightType(table.type);
        macAddress =table.macAddress;
        meshAddress=table.meshAddress;
        name= table.name;
        otaCode=table.otaCode;
        chipType=table.chipType;
        shapeId=table.shapeId;
    }

    /**
     * Counts entries in the inclusive range 0x8001 to 0x8010 (16 possible addresses). For example,
     * [0x8001, 0x8010, 0x8011, 5] gives 2.
     */
    public int validGroupAddressCnt(){
        int groupCnt=0;
        for(int i=0; i<groupTable.size(); i++){
            if((groupTable.get(i)>=0x8001)&&(groupTable.get(i)<=0x8010)){
                groupCnt++;
            }
        }
        return groupCnt;
    }

    @Override
    protected BltcLight clone() throws CloneNotSupportedException {
        return (BltcLight) super.clone();
    }
}
