/*
 * Dispatches lifecycle events straight to AppLifecycleListener's annotated methods without
 * reflection. For each call, callMethods either runs the ON_ANY handler, when onAny is true, or
 * the single handler that matches the event. It then returns at once. When a logger is supplied, a
 * handler runs only if the logger approves that method name and number.
 */
package tw.com.alvovik.light.activity;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class AppLifeCycleWatcher_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {
    /**
     * The listener that receives every dispatched call; it is fixed at construction.
     */
    final AppLifeCycleWatcher.AppLifecycleListener mReceiver;

    AppLifeCycleWatcher_AppLifecycleListener_LifecycleAdapter(AppLifeCycleWatcher.AppLifecycleListener receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        // A null logger means every matching handler is called without approval.
        boolean hasLogger = logger != null;
        // The ON_ANY branch returns early, so one call never runs both the catch-all and an
        // event-specific handler.
        if (onAny) {
            if (!hasLogger || logger.approveCall("onLifecycleChanged", 4)) {
            mReceiver.onLifecycleChanged(owner, event);
            }
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onAppCreate", 1)) {
            mReceiver.onAppCreate();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppStop", 1)) {
            mReceiver.onAppStop();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppStart", 1)) {
            mReceiver.onAppStart();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            if (!hasLogger || logger.approveCall("onAppPause", 1)) {
            mReceiver.onAppPause();
            }
            return;
        }
        // ON_RESUME and any other unmatched event fall through with no handler called.
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onAppDestory", 1)) {
            mReceiver.onAppDestory();
            }
            return;
        }
    }
}
