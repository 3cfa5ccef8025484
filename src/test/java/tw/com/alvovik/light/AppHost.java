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
    private static Runnable everyStep;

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
        try {
            // the content providers the manifest declares, which Android creates as the app starts
            android.content.pm.PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS);
            for (android.content.pm.ProviderInfo provider : info.providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(android.content.ContentProvider.class),
                        provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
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
        everyStep = null;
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
        // the libraries' process-wide start-up state, so the next app's providers start them again
        setStatic("androidx.startup.AppInitializer", "sInstance", null);
        ((java.util.concurrent.atomic.AtomicBoolean) getStatic("androidx.lifecycle.LifecycleDispatcher", "initialized")).set(false);
        androidx.lifecycle.ProcessLifecycleOwner owner = (androidx.lifecycle.ProcessLifecycleOwner) androidx.lifecycle.ProcessLifecycleOwner.get();
        try {
            Object[][] fresh = {{"registry", new androidx.lifecycle.LifecycleRegistry(owner)}, {"startedCounter", 0},
                    {"resumedCounter", 0}, {"pauseSent", true}, {"stopSent", true}, {"handler", null}};
            for (Object[] f : fresh) {
                java.lang.reflect.Field field = owner.getClass().getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(owner, f[1]);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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
        runUntil("the database opens", db::isDataBaseReady);
        tw.com.alvovik.light.model.Mesh mesh = new tw.com.alvovik.light.model.Mesh();
        mesh.name = MESH_NAME;
        mesh.password = MESH_PASSWORD;
        mesh.factoryName = "Smart_mesh";
        mesh.factoryPassword = "8888";
        for (tw.com.alvovik.light.model.BltcLight light : lights) {
            db.addLight(light, null);
        }
        saved(done -> db.saveMesh(mesh, done::run));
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
        if (clears(intent)) {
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

    /** Whether the intent closes screens: CLEAR_TASK, or CLEAR_TOP naming a running screen. */
    private static boolean clears(Intent intent) {
        boolean running = false;
        for (ActivityController<? extends Activity> c : screens) {
            running |= c.get().getClass().getName().equals(intent.getComponent().getClassName());
        }
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0
                || ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && running);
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
            if (everyStep != null) {
                everyStep.run();
            }
        }
        return top();
    }

    /** Has step run after each 50 ms step of {@link #run}, until the process ends (e.g. a device side answering). */
    public static void everyStep(Runnable step) {
        everyStep = step;
    }

    /**
     * Lets time pass, a step at a time, until done holds: work the app hands to other threads
     * ends in real time, not on the paused clock. Gives up after 20 s of real time.
     */
    public static void runUntil(String what, java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            run(0);
        }
    }

    public static void runUntil(java.util.function.BooleanSupplier done) {
        runUntil("the condition", done);
    }

    /** Lets time pass until a screen of this class is on top, and returns it. */
    public static <T extends Activity> T runUntilTop(Class<? extends Activity> screen) {
        runUntil(screen.getSimpleName() + " on top", () -> screen.isInstance(top()));
        return top();
    }

    /** Waits until a save's callback (handed to save) has run. */
    public static void saved(java.util.function.Consumer<Runnable> save) {
        final boolean[] done = new boolean[1];
        save.accept(() -> done[0] = true);
        runUntil("the database saves", () -> done[0]);
    }

    /** What a load hands its callback (given to load), waited for as the app waits for it. */
    public static <T> T loaded(java.util.function.Consumer<java.util.function.Consumer<T>> load) {
        final java.util.concurrent.atomic.AtomicReference<T> out = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        load.accept(value -> {
            out.set(value);
            done.countDown();
        });
        runUntil("no callback from the database", () -> done.getCount() == 0);
        return out.get();
    }

    private static tw.com.alvovik.light.DataBase.DatabaseController db() {
        return tw.com.alvovik.light.DataBase.DatabaseController.getInstance();
    }

    /** The mesh the database holds, read as the app reads it. */
    public static tw.com.alvovik.light.model.Mesh savedMesh() {
        return loaded(done -> db().loadMesh(done::accept));
    }

    /** The lights the database holds, read as the app reads them. */
    public static List<tw.com.alvovik.light.model.BltcLight> savedLights() {
        return loaded(done -> db().loadLights(done::accept));
    }

    /** The groups the database holds, read as the app reads them. */
    public static List<tw.com.alvovik.light.model.BltcGroup> savedGroups() {
        return loaded(done -> db().loadGroups(done::accept));
    }

    /** The timer rows the database holds. */
    public static List<tw.com.alvovik.light.DataBase.TimerTable> savedTimers() {
        return loaded(done -> db().loadTimers(done::accept));
    }

    private static void settle() {
        Activity top = top();
        if (top == null) {
            return;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(top).getNextStartedActivityForResult();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        boolean appScreen = next != null && next.getComponent() != null && isAppScreen(next);
        int code = appScreen && forResult != null && forResult.intent.filterEquals(next) ? forResult.requestCode : -1;
        if (appScreen && clears(next)) {
            // as Android does, the screens it closes (a finishing one too) go without coming back
            start(next, code);
            appScreen = false;
        }
        while (top() != null && top().isFinishing()) {
            close();
        }
        if (appScreen) {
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

    /** The home key: the top screen goes to the background, and with it the app. */
    public static void home() {
        ActivityController<? extends Activity> top = screens.peek();
        if (stopped.add(top)) {
            top.pause().stop();
        }
    }

    /** The back key on the top screen. */
    public static <T extends Activity> T back() {
        top().onBackPressed();
        return run(100);
    }

    /** The texts a screen shows, in layout order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts shown under a view, in layout order. */
    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    /** The visible view under root whose text is text, or null. */
    public static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The child of a list or grid (a row, a tile) that shows this text. */
    public static View childWithText(ViewGroup parent, String text) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (withText(parent.getChildAt(i), text) != null) {
                return parent.getChildAt(i);
            }
        }
        throw new AssertionError("no " + text + " in " + texts(parent));
    }

    /** The tile of the light list (grid_lights) that shows this name. */
    public static View tile(Activity list, String name) {
        return childWithText(list.findViewById(R.id.grid_lights), name);
    }

    /** The tile at a position of the light list, as its adapter makes it. */
    public static View tile(Activity list, int position) {
        return item(list.findViewById(R.id.grid_lights), position);
    }

    /** The view the adapter of a list or grid makes for a position, with the listeners it sets. */
    public static View item(android.widget.AdapterView<?> list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks the item of a screen's menu list (list_light_edit) whose label is label, as a finger does. */
    public static void clickMenuItem(Activity screen, String label) {
        android.widget.AdapterView<?> list = screen.findViewById(R.id.list_light_edit);
        android.widget.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (label.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** A tap on a view; returns the screen on top after it. */
    public static <T extends Activity> T tap(View view) {
        view.performClick();
        return run(200);
    }

    /** A long press on a view; returns the screen on top after it. */
    public static <T extends Activity> T longPress(View view) {
        view.performLongClick();
        return run(300);
    }

    /**
     * A quick finger move by dx from (x, y) over a view (a screen's decor view passes it to the
     * screen's own dispatchTouchEvent); returns the screen on top after it.
     */
    public static <T extends Activity> T swipe(View view, float x, float y, float dx) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
        return run(100);
    }

    /** The dialog shown last. */
    public static android.app.Dialog dialog() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** The texts of the dialog shown last. */
    public static List<String> dialogTexts() {
        return texts(dialog().getWindow().getDecorView());
    }

    /** The title of the dialog shown last. */
    public static String dialogTitle() {
        return ((TextView) dialog().findViewById(R.id.dialog_bltc_title)).getText().toString();
    }

    /** The message of the dialog on top, null when none with a message shows. */
    public static String dialogMessage() {
        android.app.Dialog dialog = dialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.dialog_bltc_message);
        return message == null ? null : message.getText().toString();
    }

    /** Clicks a button of the dialog shown last, which must be showing. */
    public static void clickDialogButton(int id) {
        android.app.Dialog dialog = dialog();
        org.junit.Assert.assertTrue("no dialog showing", dialog.isShowing());
        clickDialogButton(dialog, id);
    }

    /** Clicks a button of a dialog. */
    public static void clickDialogButton(android.app.Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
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
