package tw.com.alvovik.light.model;

import com.telink.bluetooth.light.ConnectionStatus;

/**
 * Settings of one relay box, read with GetRelayConfig. The box is the light at ownerAddress;
 * BltcRelayBoxes keeps one record per owner.
 */
public class BltcRelayBox
{
    public int ownerAddress;
    /**
     * 1 manual, 2 sensor, 3 location; 0 until the config has been read.
     */
    public int relayMode;
    public int threshold;
    public int thresholdRange;

    /**
     * Reads the owner light's current status: true only while it is ON. An unknown owner counts as
     * off.
     */
    public boolean isOn()
    {
        BltcLight owner = BltcLights.getInstance().getByMeshAddress(ownerAddress);
        if (owner == null)
        {
            return false;
        }
        return owner.status == ConnectionStatus.ON;
    }
}
