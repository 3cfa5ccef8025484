/*
 * Holds one scene's lighting settings (color, brightness, color temperature, mode and cycle time)
 * under a numeric id. It is serializable, ordered by id, and can be built from a stored SceneTable
 * row.
 */
package tw.com.alvovik.light.model;

import java.io.Serializable;

import tw.com.alvovik.light.DataBase.SceneTable;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcUtil;

public class BltcScene implements Serializable, Comparable<BltcScene>
{
    public static final int NOT_USED = -1;
    public static final int SCENE_FULL = -99;
    public int id; // scene ID
    public int color = 0xFF808080;
    /**
     * Starts at the sentinel NOT_USED (-1).
     */
    public int brightness = NOT_USED;
    public int colorTemperature = 50;
    public static final byte MODE_RGB = 0;
    public static final byte MODE_CT = 1;
    public static final byte MODE_BR = 2;
    /**
     * Cycle modes set the top bit on the base mode, so MODE_CT_CYCLE is the byte 0x81, which reads
     * as -127 when signed.
     */
    public static final byte MODE_RGB_CYCLE = MODE_RGB | (byte) 0x80;
    public static final byte MODE_CT_CYCLE = MODE_CT | (byte)0x80;
    public static final byte MODE_BR_CYCLE = MODE_BR |(byte)0x80;
    public byte mode = MODE_RGB;
    /**
     * Read from an integer resource each time a scene is constructed.
     */
    public int cycleTime = BltcUtil.getIntegerResource(R.integer.RGB_CYCLE_DEFAULT_SECOND);

    public BltcScene() {
    }

    public BltcScene(SceneTable sceneTable)
    {
        id = sceneTable.id;
        color = sceneTable.color;
        brightness = sceneTable.brightness;
        colorTemperature = sceneTable.colorTemperature;
        mode = sceneTable.getMode();
        cycleTime = sceneTable.cycleTime;
    }

    public String toString()
    {
        String data = "";
        data += "scene id=" + Integer.toString(id);
        data += ",color=0x" + Integer.toHexString(color);
        data += ",brightness=" + Integer.toString(brightness);
        data += ",CT=" + Integer.toString(colorTemperature);
        data += ",mMode=" + Integer.toString(mode);
        data += ",cycleTime=" + Integer.toString(cycleTime);
        return data;
    }

    public int compareTo(BltcScene scene)
    {
        // Subtracting ids gives ascending order by id, so Collections.sort in the scene controller
        // orders scenes by id.
        return this.id - scene.id;
    }

    public static int indexToSceneId(int index)
    {
        // Scene ids are one-based and list indexes are zero-based: index 0 maps to id 1, and
        // sceneIdToIndex reverses this.
        return index + 1;
    }

    public static int sceneIdToIndex(int sceneId)
    {
        return sceneId - 1;
    }
}
