/*
 * Application subclass that logs lifecycle and memory callbacks, creates the AppLifeCycleWatcher
 * singleton before the parent's doInit runs, and keeps the application context in a static field
 * so code without a Context can reach it through getAppContext.
 */
package tw.com.alvovik.light;

import android.content.Context;

import tw.com.alvovik.light.activity.AppLifeCycleWatcher;
import tw.com.alvovik.light.util.BltcDebug;

/**
 * 程式進入點與生命週期
 */

public class BltcBtLightApplication extends TelinkLightApplication {
    private final String TAG = BltcBtLightApplication.class.getSimpleName();
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        BltcDebug.DbgLog(TAG, "onCreate");

        AppLifeCycleWatcher appLifeCycleWatcher = AppLifeCycleWatcher.getInstance();
        BltcDebug.DbgLog(TAG, "AppLifeCycleWatcher init, " + appLifeCycleWatcher.toString());

        super.doInit();
        mContext = getApplicationContext();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BltcDebug.DbgLog(TAG, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        BltcDebug.DbgLog(TAG, "onTrimMemory");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        BltcDebug.DbgLog(TAG, "finalize");
    }

    /**
     * Returns null until onCreate has stored the context.
     */
    public static Context getAppContext() {
        return mContext;
    }
}
