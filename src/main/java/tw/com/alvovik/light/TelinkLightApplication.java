package tw.com.alvovik.light;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.telink.bluetooth.event.ServiceEvent;
import com.telink.bluetooth.light.DeviceInfo;
import com.telink.util.Event;
import com.telink.util.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.com.alvovik.light.model.Mesh;

/**
 * Holds the current mesh, brings up the light service and hands the service's events to the
 * listeners registered for their type.
 */
public class TelinkLightApplication extends Application {
    private static TelinkLightApplication thiz;

    /**
     * Listeners by event type. Kept with the class rather than the instance, so listeners of
     * process-wide singletons such as BltcMeshCommand stay attached whichever instance is current.
     */
    private static final Map<String, List<EventListener<String>>> eventListeners = new HashMap<>();

    private Mesh mesh;

    @Override
    public void onCreate() {
        super.onCreate();
        thiz = this;
    }

    public static TelinkLightApplication getApp() {
        return thiz;
    }

    /**
     * Makes the light service, so TelinkLightService.Instance() is set when this returns. The
     * SERVICE_CONNECTED event is posted to the main looper: the activities that listen for it
     * register after this runs.
     */
    public void doInit() {
        TelinkLightService.start(this::dispatchEvent);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatchEvent(new ServiceEvent(TelinkLightApplication.this, ServiceEvent.SERVICE_CONNECTED));
            }
        });
    }

    /**
     * The current mesh; an empty one until setupMesh is called.
     */
    public Mesh getMesh() {
        if (mesh == null) {
            mesh = new Mesh();
        }
        return mesh;
    }

    public void setupMesh(Mesh mesh) {
        this.mesh = mesh;
    }

    /**
     * True while there is no mesh to connect to: no mesh, or one without a name or password.
     */
    public boolean isEmptyMesh() {
        return mesh == null || TextUtils.isEmpty(mesh.name) || TextUtils.isEmpty(mesh.password);
    }

    /**
     * The device the phone is connected to, null when there is none or no service yet.
     */
    public DeviceInfo getConnectDevice() {
        TelinkLightService service = TelinkLightService.Instance();
        return service == null ? null : service.getConnectDevice();
    }

    /**
     * Registers listener for events of type; a listener already registered for it is not added
     * twice.
     */
    public void addEventListener(String type, EventListener<String> listener) {
        synchronized (eventListeners) {
            List<EventListener<String>> listeners = eventListeners.get(type);
            if (listeners == null) {
                listeners = new ArrayList<>();
                eventListeners.put(type, listeners);
            }
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removes listener from every type.
     */
    public void removeEventListener(EventListener<String> listener) {
        synchronized (eventListeners) {
            for (List<EventListener<String>> listeners : eventListeners.values()) {
                listeners.remove(listener);
            }
        }
    }

    public void removeEventListener(String type, EventListener<String> listener) {
        synchronized (eventListeners) {
            List<EventListener<String>> listeners = eventListeners.get(type);
            if (listeners != null) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Hands event to the listeners of its type, in the order they registered. A listener may add
     * or remove listeners while it is called; one removed before its turn is not called.
     */
    public void dispatchEvent(Event<String> event) {
        List<EventListener<String>> snapshot;
        synchronized (eventListeners) {
            List<EventListener<String>> listeners = eventListeners.get(event.getType());
            if (listeners == null || listeners.isEmpty()) {
                return;
            }
            snapshot = new ArrayList<>(listeners);
        }
        for (EventListener<String> listener : snapshot) {
            if (isRegistered(event.getType(), listener)) {
                listener.performed(event);
            }
        }
    }

    private boolean isRegistered(String type, EventListener<String> listener) {
        synchronized (eventListeners) {
            List<EventListener<String>> listeners = eventListeners.get(type);
            return listeners != null && listeners.contains(listener);
        }
    }
}
