/*
 * Tracks whether the whole app process is in the background and, once it has stayed stopped for a
 * full minute, puts TelinkLightService into idle mode. One instance is created lazily with
 * double-checked locking. Its constructor registers a listener with the process-wide lifecycle and
 * starts a private HandlerThread, whose Handler runs the delayed idle task. ON_STOP sets the
 * background flag and schedules that task; ON_START clears the flag and cancels it, so only an
 * unbroken background period triggers the idle call.
 */
package tw.com.alvovik.light.activity;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.util.BltcDebug;

public class AppLifeCycleWatcher {
    private static final String TAG = AppLifeCycleWatcher.class.getSimpleName();
    /**
     * Volatile is required for the double-checked locking in getInstance, so another thread never
     * sees a partly constructed instance.
     */
    private static volatile AppLifeCycleWatcher INSTANCE;
    private volatile boolean isOnBackGround;

    /**
     * 60 * 1000 = 60000 ms, the one-minute delay between ON_STOP and the idle call.
     */
    private final int waitForDisconnectDelayTime = 60 * 1000;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    private AppLifeCycleWatcher() {
        // A newly added observer is brought up to the current lifecycle state, so ON_CREATE and
        // ON_START are delivered even if the app is already running.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new AppLifecycleListener());
        BltcDebug.DbgLog(TAG, "init");
        mHandlerThread = new HandlerThread(TAG + "HandlerThread");
        mHandlerThread.start();
        // getLooper waits until the started thread has prepared its looper, which is why start()
        // must come first.
        Looper looper = mHandlerThread.getLooper();
        mHandler = new Handler(looper);
    }

    public static AppLifeCycleWatcher getInstance() {
        if (INSTANCE == null) {
            synchronized (AppLifeCycleWatcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AppLifeCycleWatcher();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Runs on the HandlerThread, not the main thread, and only if no ON_START cancelled it within
     * the delay.
     */
    private Runnable runnableWaitForDisconnect = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "time up, disconnect");
            TelinkLightService.Instance().idleMode(true);
        }
    };


    public boolean isAppOnBackGround() {
        return isOnBackGround;
    }

    protected class AppLifecycleListener implements LifecycleObserver {
        private final String TAG = getClass().getSimpleName();

        @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
        void onLifecycleChanged(LifecycleOwner owner, Lifecycle.Event event) {
            BltcDebug.DbgLog(TAG, "owner=" + owner.toString() + ",event=" + event.name());
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        void onAppCreate() {
            BltcDebug.DbgLog(TAG, "onAppCreate");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        void onAppStop() {
            BltcDebug.DbgLog(TAG, "onAppStop");
            isOnBackGround = true;
            // disconnect when app keeps on background for a while.
            mHandler.postDelayed(runnableWaitForDisconnect, waitForDisconnectDelayTime);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        void onAppStart() {
            BltcDebug.DbgLog(TAG, "onAppStart");
            isOnBackGround = false;
            // Cancels a pending idle task; if none is queued, this does nothing.
            mHandler.removeCallbacks(runnableWaitForDisconnect);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        void onAppPause() {
            BltcDebug.DbgLog(TAG, "onAppPause");
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        void onAppDestory() {
            BltcDebug.DbgLog(TAG, "onAppDestory");
        }
    }
}
