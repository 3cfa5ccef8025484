package tw.com.alvovik.light;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.telink.bluetooth.light.DeviceInfo;
import com.telink.bluetooth.light.LightAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices' side of the mesh, through the SDK stand-in: the phone logged in through a device,
 * the online status the devices report, and the commands the app sent them. It plays no part of the app.
 */
public final class MeshSide {
    /** The notification a device sends with the online status of devices: [addr, online, brightness, type] each. */
    public static final int ONLINE_STATUS = 0xDC;

    private MeshSide() {
    }

    /** The SDK stand-in the app talks to. */
    public static LightAdapter device() {
        return TelinkLightService.Instance().getAdapter();
    }

    /** The device at a mesh address as the phone sees it when connected through it (its MAC as AppHost.light makes it). */
    public static DeviceInfo connected(int meshAddress) {
        DeviceInfo info = new DeviceInfo();
        info.meshAddress = meshAddress;
        info.macAddress = AppHost.light(tw.com.alvovik.light.model.BltcLight.LightType.RGB, meshAddress).macAddress;
        info.meshName = AppHost.MESH_NAME;
        return info;
    }

    /** The phone logged in to the saved mesh through the device at a mesh address. */
    public static void loggedIn(int meshAddress) {
        device().playStatus(LightAdapter.STATUS_LOGIN, connected(meshAddress));
    }

    /** A device at src reports the online status: [addr, online, brightness, type] per device. */
    public static void online(int src, int... status) {
        device().playNotification(ONLINE_STATUS, src, bytes(status));
    }

    public static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** The commands sent so far with this opcode. */
    public static List<LightAdapter.Call> commands(int opcode) {
        List<LightAdapter.Call> out = new ArrayList<>();
        for (LightAdapter.Call call : device().getCalls("sendCommand")) {
            if (call.opcode == opcode) {
                out.add(call);
            }
        }
        return out;
    }

    /** The commands sent so far with this opcode to this address whose params start with prefix. */
    public static List<LightAdapter.Call> commands(int opcode, int address, int... prefix) {
        List<LightAdapter.Call> out = new ArrayList<>();
        for (LightAdapter.Call c : commands(opcode)) {
            if (c.address != address || c.params.length < prefix.length) {
                continue;
            }
            boolean match = true;
            for (int i = 0; i < prefix.length; i++) {
                match &= (c.params[i] & 0xFF) == prefix[i];
            }
            if (match) {
                out.add(c);
            }
        }
        return out;
    }

    /** Lets time pass until such a command has been sent (helpers send from their own threads); returns its params. */
    public static byte[] awaitSent(int opcode, int address, int... prefix) {
        AppHost.runUntil(String.format("0x%02X to %d sent", opcode, address), () -> !commands(opcode, address, prefix).isEmpty());
        List<LightAdapter.Call> found = commands(opcode, address, prefix);
        return found.get(found.size() - 1).params;
    }

    public static void assertCommand(LightAdapter.Call call, int opcode, int address, byte[] params) {
        assertEquals(call.toString(), opcode, call.opcode);
        assertEquals(call.toString(), address, call.address);
        assertArrayEquals(call.toString(), params, call.params);
    }

    public static void assertCommand(LightAdapter.Call call, int opcode, int address, int... params) {
        assertCommand(call, opcode, address, bytes(params));
    }
}
