/*
 * Drives BltcMeshCommand, the queued mesh runnables and the motion helpers against the
 * LightAdapter that MeshSide.device returns. Each test triggers a send, reads the recorded
 * sendCommand calls (opcode, address, params), then plays device notifications back through the
 * adapter and runs the main looper so the app's listeners and callbacks receive them. loggedIn
 * starts every test logged in through mesh address 5 and clears the calls the login made, so later
 * counts see only the test's own commands. Several tests feed the sent bytes back as the reply to
 * check that decoding mirrors encoding.
 */
package tw.com.alvovik.light.MeshCommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tw.com.alvovik.light.MeshSide.assertCommand;
import static tw.com.alvovik.light.MeshSide.bytes;

import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.bluetooth.light.LightAdapter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import tw.com.alvovik.light.AppHost;
import tw.com.alvovik.light.AppTest;
import tw.com.alvovik.light.MeshSide;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcMotionSensor;
import tw.com.alvovik.light.model.BltcMotionSensors;
import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.util.BltcUtil;

/**
 * The mesh commands as the app sends them, read where the SDK stand-in records them, and the
 * device's answers played back through the stand-in to the app's listeners and callbacks.
 */
public class BltcMeshCommandTest extends AppTest {
    private LightAdapter adapter;

    @Before
    public void loggedIn() {
        adapter = MeshSide.device();
        MeshSide.loggedIn(5);
        // Lets the main looper handle what the login posted before the recorded calls are cleared;
        // otherwise login traffic would break the one-command checks.
        AppHost.run(0);
        adapter.clearCalls();
    }

    /**
     * Fails unless exactly one sendCommand was recorded since the last clear, putting the calls in
     * the failure message. It then clears them so the next call sees only later sends.
     */
    private LightAdapter.Call onlyCommand() {
        List<LightAdapter.Call> calls = adapter.getCalls("sendCommand");
        assertEquals(calls.toString(), 1, calls.size());
        adapter.clearCalls();
        return calls.get(0);
    }

    @Test
    public void onAndOffReachTheLightAndItsOnlineStatusComesBack() {
        BltcLights lights = BltcLights.getInstance();
        lights.add(AppHost.light(BltcLight.LightType.RGB, 5));
        lights.add(AppHost.light(BltcLight.LightType.CCT, 6));
        lights.add(AppHost.light(BltcLight.LightType.CCT, 7));

        // Params are on or off, then a two-byte delay; with no delay given, both delay bytes are
        // 0.
        BltcMeshCommand.getInstance().setOn(5, true);
        assertCommand(onlyCommand(), 0xD0, 5, 1, 0, 0);
        // 300 is 0x012C, so the delay goes out as 0x2C then 0x01.
        BltcMeshCommand.getInstance().setOn(5, false, 300);
        assertCommand(onlyCommand(), 0xD0, 5, 0, 0x2C, 0x01);    // delay low, high

        // [addr, online, brightness, type] per device: 5 on at 80, 6 off, 7 out of reach
        assertTrue(adapter.playNotification(0xDC, 0, bytes(5, 1, 80, 3, 6, 1, 0, 2, 7, 0, 0, 2)));
        // Notifications reach the lights through the main looper, so statuses are read only after
        // run(0).
        AppHost.run(0);
        assertEquals(ConnectionStatus.ON, lights.getByMeshAddress(5).status);
        // Light 6 reports online but at brightness 0 and reads OFF; light 7 reports not online and
        // reads OFFLINE.
        assertEquals(ConnectionStatus.OFF, lights.getByMeshAddress(6).status);
        assertEquals(ConnectionStatus.OFFLINE, lights.getByMeshAddress(7).status);
    }

    @Test
    public void aLowDimmerReportsItsTypeBesideTheLowFlag() {
        BltcLight dimmer = AppHost.light(BltcLight.LightType.UNKNOWN, 5);
        BltcLights.getInstance().add(dimmer);
        // type Dimmer (6) with the low flag, 0x80
        adapter.playNotification(0xDC, 0, bytes(5, 1, 80, 6 | 0x80));
        AppHost.run(0);
        // The type comes from the reported byte with the 0x80 flag set apart, so 0x86 gives Dimmer
        // even though the light was registered as UNKNOWN.
        assertEquals(BltcLight.LightType.Dimmer, dimmer.type);
        assertTrue(dimmer.isDimmerLow);
    }

    @Test
    public void groupAddIsConfirmedByTheGroupsTheLightReportsAndDeleteCarriesTheGroup() {
        BltcLights.getInstance().add(AppHost.light(BltcLight.LightType.RGB, 5));
        final List<String> results = new ArrayList<>();
        new AddGroupRunnable(5, 0x8001, new AddGroupRunnable.AddGroupResultCallback() {
            @Override
            public void onSuccess(int meshAddr) {
                results.add("added " + meshAddr);
            }

            @Override
            public void onFail(int meshAddr, String reason) {
                results.add(reason);
            }
        }).run();
        assertCommand(onlyCommand(), 0xD7, 5, 1, 0x01, 0x80);    // add, group 0x8001 low, high
        // Each group byte b stands for 0x8000 + b, which is how 0x01 matches the requested 0x8001.
        adapter.playNotification(0xDE, 5, bytes(0x03, 0x01, 0xFF));       // the light's groups: 0x8003, 0x8001
        AppHost.run(0);
        // Success is reported with the light's address 5, not the group's.
        assertEquals("[added 5]", results.toString());

        // Delete uses the same layout as add, with 0 in place of 1.
        assertTrue(BltcMeshCommand.getInstance().delGroup(5, 0x8001));
        assertCommand(onlyCommand(), 0xD7, 5, 0, 0x01, 0x80);
        // a group address where the light's belongs is refused, and nothing is sent
        assertFalse(BltcMeshCommand.getInstance().addGroup(0x8001, 5));
        assertTrue(adapter.getCalls("sendCommand").isEmpty());
    }

    @Test
    public void colourAndSceneGoOutInTheLayoutTheLightReportsThemIn() {
        new BltcUtil(RuntimeEnvironment.getApplication());    // as the welcome screen does, for the scene's defaults
        // The alpha byte 0xFF is not sent; after the 0x04, the params carry R, G, B as 0x12, 0x34,
        // 0x56.
        BltcMeshCommand.getInstance().setColor(5, 0xFF123456);
        assertCommand(onlyCommand(), 0xE2, 5, 0x04, 0x12, 0x34, 0x56);

        BltcScene scene = new BltcScene();
        scene.id = 3;
        scene.brightness = 80;
        scene.color = 0xFF123456;
        scene.colorTemperature = 40;
        scene.mode = BltcScene.MODE_RGB_CYCLE;
        scene.cycleTime = 5;
        BltcMeshCommand.getInstance().scene_Add(5, scene.id, scene);
        // add, then id, brightness, R, G, B, colour temperature, mode, cycle time
        LightAdapter.Call add = onlyCommand();
        // MODE_RGB_CYCLE goes out as 0x80 in the mode byte.
        assertCommand(add, 0xEE, 5, 1, 3, 80, 0x12, 0x34, 0x56, 40, 0x80, 5);

        // the light answers a scene read with the scene as it was added
        final BltcScene[] read = new BltcScene[1];
        BltcMeshCommand.getInstance().scene_addGetSceneListener((meshAddress, s) -> read[0] = s);
        // The add params are 9 bytes long, and copyOfRange pads past the end with zeros. The reply
        // is therefore the 8 bytes after the add flag followed by two zero bytes.
        byte[] reply = java.util.Arrays.copyOfRange(add.params, 1, 11);
        adapter.playNotification(0xC1, 5, reply);
        AppHost.run(0);
        assertEquals(3, read[0].id);
        assertEquals(80, read[0].brightness);
        // The colour comes back without alpha: 0x123456, not the 0xFF123456 that was set.
        assertEquals(0x123456, read[0].color);
        assertEquals(40, read[0].colorTemperature);
        assertEquals(BltcScene.MODE_RGB_CYCLE, read[0].mode);
    }

    @Test
    public void motionSettingsGoOutInTheLayoutTheSensorReportsThemIn() {
        BltcMotionSensor sensor = new BltcMotionSensor();
        sensor.meshAddress = 9;
        sensor.setMode((byte) 0x21);    // PIR on, timer
        sensor.targetAddress = 0x8002;
        sensor.eventTime = 120;
        sensor.sensitivity = 25;
        sensor.luxOff = 7;
        sensor.luxOn = 4;
        BltcMotionSensors.getInstance().add(sensor);
        final List<String> results = new ArrayList<>();
        new MotionUpdateSettingHelper(9, new MotionUpdateSettingHelper.Callback() {
            @Override
            public void onSuccess(int deviceAddr) {
                results.add("ok " + deviceAddr);
            }

            @Override
            public void onFail(int deviceAddr) {
                results.add("fail " + deviceAddr);
            }
        }).start();
        // 1200 ms of looper time pass first; the remaining sends are then polled for, since they
        // come from another thread.
        AppHost.run(1200);
        // the helper's own thread sends the last steps
        AppHost.runUntil("five commands sent", () -> adapter.getCalls("sendCommand").size() >= 5);
        List<LightAdapter.Call> calls = adapter.getCalls("sendCommand");
        assertEquals(calls.toString(), 5, calls.size());
        assertCommand(calls.get(0), 0xF4, 9, 0x20, 0x00);
        // mode, target high, low, report time high, low, event time high, low
        byte[] params1 = bytes(0x20, 0x01, 0x21, 0x80, 0x02, 0xA8, 0xC0, 0x00, 120);
        assertCommand(calls.get(1), 0xF4, 9, params1);
        // sensitivity, lux off high, low, lux on high, low, battery report time high, low
        byte[] params2 = bytes(0x20, 0x02, 25, 0, 7, 0, 4, 0xA8, 0xC0);
        assertCommand(calls.get(2), 0xF4, 9, params2);
        // The fourth and fifth commands are checked only by their second byte. The 0xFF one is the
        // commit the sensor answers below.
        assertEquals(0x05, calls.get(3).params[1]);
        assertEquals(0xFF, calls.get(4).params[1] & 0xFF);

        // the sensor takes the commit; read back, its settings come in the layout they went out in
        adapter.playNotification(0xF5, 9, bytes(0xF4, 0xFF, 0));
        AppHost.run(0);
        assertEquals("[ok 9]", results.toString());
        // The sensor is removed from the list, so the read has to rebuild it from the replies; the
        // checks below cannot pass on the values set above.
        BltcMotionSensors.getInstance().removeByMeshAddress(9);
        adapter.clearCalls();
        new MotionGetSettingHelper(9, new MotionGetSettingHelper.Callback() {
            @Override
            public void onSuccess(int deviceAddr) {
                results.add("read " + deviceAddr);
            }

            @Override
            public void onFail(int deviceAddr) {
                results.add("read fail " + deviceAddr);
            }
        }).start();
        AppHost.run(0);
        assertCommand(adapter.getCalls("sendCommand").get(0), 0xF4, 9, 0x20, 0x08);
        // The replies reuse the written setting bytes with their first byte set to 0xF4 and their
        // second set to 0x08 and 0x09, so the read decodes exactly the layout the write encoded.
        params1[0] = params2[0] = (byte) 0xF4;
        params1[1] = 0x08;
        params2[1] = 0x09;
        adapter.playNotification(0xF5, 9, params1);
        adapter.playNotification(0xF5, 9, params2);
        adapter.playNotification(0xF5, 9, bytes(0xF4, 0x0C, 0x03, 6, 30, 0, 18, 45, 1));
        AppHost.run(0);
        // The results list is shared, so the write's result is still first.
        assertEquals("[ok 9, read 9]", results.toString());
        BltcMotionSensor read = BltcMotionSensors.getInstance().getByMeshAddress(9);
        assertEquals(0x21, read.getMode());
        assertEquals(0x8002, read.targetAddress);
        assertEquals(120, read.eventTime);
        assertEquals(25, read.sensitivity);
        assertEquals(7, read.luxOff);
        assertEquals(4, read.luxOn);
    }

    @Test
    public void userAllReadIsMatchedWithItsReply() {
        final List<String> results = new ArrayList<>();
        new GetMacRunnable(5, new GetMacRunnable.GetMacDoneCallBack() {
            @Override
            public void getMacSuccess(int deviceAddr, String mac, BltcLight.LightType type, BltcLight.SType sType) {
                results.add(deviceAddr + " " + mac + " " + type + " " + sType);
            }

            @Override
            public void getMacFail(int deviceAddr) {
                results.add("fail " + deviceAddr);
            }
        }).run();
        assertCommand(onlyCommand(), 0xEA, 5, 0x0A, 0x01);    // user all, MAC request

        // another user-all reply (mesh info, 4) is not taken for the MAC
        adapter.playNotification(0xEB, 5, bytes(4, 'S', 'm', 'a', 'r'));
        AppHost.run(0);
        assertTrue(results.isEmpty());
        // MAC reply (2): MAC reversed, type, owner address, reserve
        adapter.playNotification(0xEB, 5, bytes(2, 0x05, 0x00, 0x00, 0x38, 0xC1, 0xA4, 3, 5, 0));
        AppHost.run(0);
        // The six MAC bytes 05 00 00 38 C1 A4 are read in reverse, giving A4:C1:38:00:00:05. Type
        // byte 3 reads as RGB, as in the online status test.
        assertEquals("[5 A4:C1:38:00:00:05 RGB BM021]", results.toString());
    }

    @Test
    public void alarmMapReadResendsOnlyTheAlarmMapRead() {
        final List<String> results = new ArrayList<>();
        // Only the first of the three flags is true; the final check shows the read with prefix 88
        // is never sent.
        new GetAlarmMapRunnable(5, new boolean[]{true, false, false}, new GetAlarmMapRunnable.GetAlarmMapCallback() {
            @Override
            public void getAlarmMapTableSuccess(int meshAddress, List<Integer> ids) {
                results.add(meshAddress + " " + ids);
            }

            @Override
            public void getAlarmMapTableFail(int meshAddress) {
                results.add("fail " + meshAddress);
            }
        }).run();
        // the first resend, 0.1 s later, of alarm map table 0
        AppHost.runUntil(() -> MeshSide.commands(0xEA, 5, 0x0A, 90).size() == 2);
        // alarms 1 and 2
        adapter.playNotification(0xEB, 5, bytes(91, 0x03));
        AppHost.runUntil(() -> !results.isEmpty());
        assertEquals("[5 [1, 2]]", results.toString());
        assertTrue("no scene map read", MeshSide.commands(0xEA, 5, 0x0A, 88).isEmpty());
    }

    @Test
    public void theQueueGoesOnPastACommandThatThrows() {
        final List<String> ran = new ArrayList<>();
        MeshCmdRunnable first = new MeshCmdRunnable() {
            @Override
            public void run() {
                ran.add("first");
            }
        };
        // The queue is idle, so the first command runs as it is offered; the next two wait for its
        // callback.
        MeshCmdQueue.getInstance().Offer(first);
        MeshCmdQueue.getInstance().Offer(new MeshCmdRunnable() {
            @Override
            public void run() {
                throw new IllegalStateException("broken");
            }
        });
        MeshCmdQueue.getInstance().Offer(new MeshCmdRunnable() {
            @Override
            public void run() {
                ran.add("third");
                mCallback.onSuccess();
            }
        });
        // Completing the first starts the second, which throws. The queue moves on to the third,
        // whose own onSuccess leaves the queue idle, so the fourth runs as it is offered.
        first.mCallback.onSuccess();
        MeshCmdQueue.getInstance().Offer(new MeshCmdRunnable() {
            @Override
            public void run() {
                ran.add("fourth");
            }
        });
        assertEquals("[first, third, fourth]", ran.toString());
    }

    @Test
    public void aMotionCommitThatIsNeverAnsweredStartsOnlyTheNextCommand() {
        // Synchronized because the queued commands may run off the test thread.
        final List<String> ran = java.util.Collections.synchronizedList(new ArrayList<>());
        // The null callback means the outcome is seen only through which queued command starts
        // next.
        new MotionConfigCommitRunnable(5, 0x1234, null).go();
        for (final String name : new String[]{"second", "third"}) {
            MeshCmdQueue.getInstance().Offer(new MeshCmdRunnable() {
                @Override
                public void run() {
                    ran.add(name);
                }
            });
        }
        // three sends 3 s apart, then the fail path
        AppHost.runUntil("the commit fails", () -> !ran.isEmpty());
        // The second command never calls onSuccess, so the third must stay queued. The extra 300
        // ms gives it time to show up if the failed commit started it too.
        AppHost.run(300);
        assertEquals("[second]", ran.toString());
    }
}
