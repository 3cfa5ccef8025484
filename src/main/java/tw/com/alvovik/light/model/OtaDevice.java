package tw.com.alvovik.light.model;

/**
 * The device a mesh OTA was started through, and the mesh it was in, so the update can be taken
 * up again.
 */
public class OtaDevice {
    public String mac;
    public String meshName;
    public String meshPwd;
}
