package tw.com.alvovik.light;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * The phone around the app under Robolectric: the host's Bluetooth and location, the launcher
 * activity named by the manifest, and each screen the app starts brought up, paused, finished and
 * handed its result as Android does. It plays no part of the app.
 */
public final class AppHost {
    private static final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private static final Deque<Integer> requestCodes = new ArrayDeque<>();
    private static final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();

    private AppHost() {
    }

    /** Bluetooth LE, on, and location on, as a phone would have them. */
    public static void phoneOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT,
                android.Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    /**
     * Robolectric gives each test a new Application but keeps the classes' static state, where a
     * phone would start a new process. Run after a test (the next test's Application is made
     * after it): the screens are closed, and the app's singletons and static lists start empty.
     */
    public static void endProcess() {
        while (!screens.isEmpty()) {
            destroy(screens.pop());
        }
        requestCodes.clear();
        stopped.clear();
        String[][] singletons = {
                {"model.BltcMotionSensors", "INSTANCE"}, {"model.Lights", "mThis"}, {"model.BltcLights", "bltcLights"},
                {"model.BltcGroups", "bltcGroups"}, {"model.BltcTimers", "bltcTimers"},
                {"activity.AppLifeCycleWatcher", "INSTANCE"}, {"activity.ConnectToSpecificDevice", "mCallback"},
                {"util.BltcUtil", "mContext"},
                {"model.BltcRelayBoxes", "INSTANCE"}, {"model.BltcScheduleSetController", "scheduleSetController"},
                {"activity.StrangeLights", "INSTANCE"}, {"MeshCommand.BltcMeshCommand", "bltcMeshCommand"},
                {"MeshCommand.MeshCmdQueue", "meshCmdQueue"}, {"TelinkLightService", "mThis"},
                {"DataBase.BtLightDatabase", "INSTANCE"}, {"DataBase.DatabaseController", "instance"},
                {"model.BinFilesData", "INSTANCE"}};
        for (String[] s : singletons) {
            setStatic("tw.com.alvovik.light." + s[0], s[1], null);
        }
        setStatic("com.telink.bluetooth.LeBluetooth", "mThis", null);
        setStatic("tw.com.alvovik.light.activity.BltcGridLightListActivity", "enableCheckDeviceData", false);
        setStatic("tw.com.alvovik.light.activity.BltcGridLightListActivity", "enableAutoConnect", true);
        String[][] lists = {{"model.BltcMotionSensors", "mMotionSensors"}, {"model.BltcGroups", "groups"},
                {"model.BltcTimers", "timers"}, {"TelinkLightApplication", "eventListeners"}};
        for (String[] s : lists) {
            Object list = getStatic("tw.com.alvovik.light." + s[0], s[1]);
            if (list instanceof java.util.Collection) {
                ((java.util.Collection<?>) list).clear();
            } else {
                ((java.util.Map<?, ?>) list).clear();
            }
        }
        try {
            Class<?> core = Class.forName("tw.com.alvovik.light.model.BltcLights$BltcLightsCoreData");
            java.lang.reflect.Constructor<?> c = core.getDeclaredConstructor();
            c.setAccessible(true);
            setStatic("tw.com.alvovik.light.model.BltcLights", "coreData", c.newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static java.lang.reflect.Field field(String cls, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object getStatic(String cls, String name) {
        try {
            return field(cls, name).get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls + "." + name, e);
        }
    }

    private static void setStatic(String cls, String name, Object value) {
        try {
            field(cls, name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(cls + "." + name, e);
        }
    }

    /** The mesh that {@link #setUpApp} saves. */
    public static final String MESH_NAME = "Smart_1234", MESH_PASSWORD = "1234";

    /** A light of a type at a mesh address, with a MAC made from the address. */
    public static tw.com.alvovik.light.model.BltcLight light(tw.com.alvovik.light.model.BltcLight.LightType type, int meshAddress) {
        tw.com.alvovik.light.model.BltcLight light = new tw.com.alvovik.light.model.BltcLight();
        light.type = type;
        light.meshAddress = meshAddress;
        light.macAddress = String.format("A4:C1:38:00:00:%02X", meshAddress);
        light.name = type + "_" + meshAddress;
        return light;
    }

    /**
     * A phone on which the app was set up before: a legal mesh and these lights saved in the
     * database, the guide turned off. Then {@link #launch()} reaches the light list.
     */
    public static void setUpApp(tw.com.alvovik.light.model.BltcLight... lights) {
        Application app = RuntimeEnvironment.getApplication();
        tw.com.alvovik.light.DataBase.DatabaseController db = tw.com.alvovik.light.DataBase.DatabaseController.init(app);
        while (!db.isDataBaseReady()) {
            run(50);
        }
        tw.com.alvovik.light.model.Mesh mesh = new tw.com.alvovik.light.model.Mesh();
        mesh.name = MESH_NAME;
        mesh.password = MESH_PASSWORD;
        mesh.factoryName = "Smart_mesh";
        mesh.factoryPassword = "8888";
        final boolean[] done = new boolean[1];
        for (tw.com.alvovik.light.model.BltcLight light : lights) {
            db.addLight(light, null);
        }
        db.saveMesh(mesh, () -> done[0] = true);
        while (!done[0]) {
            run(50);
        }
        tw.com.alvovik.light.model.MiscSetting.saveIsShowGuidePage(Robolectric.buildActivity(Activity.class).create().get(), false);
    }

    /** Starts the manifest's MAIN/LAUNCHER activity, as the launcher does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent, -1);
    }

    /**
     * Brings up the activity an intent names, pausing the one below it. As Android does,
     * CLEAR_TASK closes every screen first, and CLEAR_TOP closes the screens above a running one
     * of that class, which then gets the intent (SINGLE_TOP) or is made anew.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent, int requestCode) {
        int flags = intent.getFlags();
        boolean clearTask = (flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        boolean running = false;
        for (ActivityController<? extends Activity> c : screens) {
            running |= c.get().getClass().getName().equals(intent.getComponent().getClassName());
        }
        if (clearTask || ((flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && running)) {
            while (!screens.isEmpty() && (clearTask
                    || !screens.peek().get().getClass().getName().equals(intent.getComponent().getClassName()))) {
                destroy(screens.pop());
                requestCodes.pop();
            }
            if (!screens.isEmpty() && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
                ActivityController<? extends Activity> found = screens.peek();
                found.newIntent(intent);
                if (stopped.remove(found)) {
                    found.start();
                }
                found.resume();
                return (T) found.get();
            } else if (!screens.isEmpty()) {
                destroy(screens.pop());
                requestCodes.pop();
            }
        }
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null && !below.get().isFinishing() && stopped.add(below)) {
            below.pause().stop();
        }
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
            screens.push(controller);
            requestCodes.push(requestCode);
            controller.setup();
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void destroy(ActivityController<? extends Activity> c) {
        try {
            (stopped.remove(c) ? c : c.pause().stop()).destroy();
        } catch (RuntimeException ignored) {
            // a screen the app had already taken down
        }
    }

    /** The screen on top. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T top() {
        return screens.isEmpty() ? null : (T) screens.peek().get();
    }

    /**
     * Lets time pass on the main thread in small steps, so work handed to background threads
     * finishes and its callbacks run, then brings up the screens the app started and closes the
     * ones it finished. Returns the screen on top.
     */
    public static <T extends Activity> T run(long millis) {
        for (long t = 0; t <= millis; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                // the database's work queued so far is done, and other threads get a moment
                java.util.concurrent.CountDownLatch queued = new java.util.concurrent.CountDownLatch(1);
                android.os.AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
                queued.await(10, java.util.concurrent.TimeUnit.SECONDS);
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            settle();
        }
        return top();
    }

    private static void settle() {
        Activity top = top();
        if (top == null) {
            return;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (top() != null && top().isFinishing()) {
            close();
        }
        if (next != null && next.getComponent() != null && isAppScreen(next)) {
            int code = forResult != null && forResult.intent.filterEquals(next) ? forResult.requestCode : -1;
            start(next, code);
        }
    }

    private static boolean isAppScreen(Intent intent) {
        return intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName());
    }

    /**
     * Closes the top screen: its result, if it was started for one, goes to the screen below,
     * which comes back unless it finished on that result.
     */
    private static void close() {
        ActivityController<? extends Activity> done = screens.pop();
        int requestCode = requestCodes.pop();
        Activity child = done.get();
        destroy(done);
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null && !below.get().isFinishing()) {
            if (stopped.remove(below)) {
                below.start();
            }
            if (requestCode >= 0) {
                shadowOf(below.get()).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
                        shadowOf(child).getResultIntent());
            }
            if (!below.get().isFinishing()) {
                below.resume();
            }
        }
    }

    /** The back key on the top screen. */
    public static <T extends Activity> T back() {
        top().onBackPressed();
        return run(100);
    }

    /** The texts a screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
