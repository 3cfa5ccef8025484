/*
 * Fetches one scene, by id, from one mesh device and reports it through GetSceneDoneCallback.
 * run() registers the scene listener and starts a timer that fires first after 100 ms and then
 * every 3 s. Each of the first three firings sends scene_Get, and the fourth reports failure. A
 * reply that matches both address and scene id reports success once and ends the run. Ending
 * cancels the timer and removes the listener asynchronously.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.util.BltcDebug;

public class GetSceneRunnable extends MeshCmdRunnable {
    private String TAG = this.getClass().getSimpleName();
    private BltcMeshCommand bltcMeshCommand = BltcMeshCommand.getInstance();
    private int mDeviceAddr;
    private int mSceneId;
    private int retryCnt = 0;
    private Timer mTimer;
    private GetSceneDoneCallback mGetSceneDoneCallback;
    /**
     * compareAndSet on this flag lets only the first matching reply report success.
     */
    private final AtomicBoolean mSuccessHandled = new AtomicBoolean(false);

    public interface GetSceneDoneCallback {
        void getSceneFail(int meshAddr, int sceneId);
        void getSceneSuccess(int meshAddr, BltcScene scene);
    }

    public GetSceneRunnable(int meshAddress, int sceneId, GetSceneDoneCallback callback) {
        mDeviceAddr = meshAddress;
        mSceneId = sceneId;
        mGetSceneDoneCallback = callback;

        mTimer = new Timer();
    }

    @Override
    public void run() {
        super.run();

        getScene();
    }

    private void getScene() {
        // The listener is registered before the timer's first send at 100 ms, so the first reply
        // cannot arrive unheard.
        bltcMeshCommand.scene_addGetSceneListener(mListener);

        mTimer.schedule(new TimeoutTask(), 100, 3*1000);

        Log.d(TAG, "getScene, timer schedule start");
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            timeOutRunnable.run();
        }
    }

    private Runnable timeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends happen at 0.1, 3.1 and 6.1 s. At 9.1 s retryCnt is already 3, so failure is
            // reported and the run ends.
            if (retryCnt < 3) {
                retryCnt++;

                bltcMeshCommand.scene_Get(mDeviceAddr, mSceneId);

                BltcDebug.DbgLog(TAG, "Get scene try again, sceneId="+mSceneId+ ", meshAddr=" + mDeviceAddr+", time out, retryCnt="+retryCnt);
            } else {
                BltcDebug.DbgLog(TAG, "Get scene fail, sceneId="+mSceneId+ ", meshAddr=" + mDeviceAddr);

                // 當失敗後，才執行FireCallback
                if (mCallback != null) {
                    mCallback.onFail();
                }

                if (mGetSceneDoneCallback != null) {
                    mGetSceneDoneCallback.getSceneFail(mDeviceAddr, mSceneId);
                }
                end();
            }
        }
    };

    private BltcMeshCommand.Scene_GetSceneListener mListener = new BltcMeshCommand.Scene_GetSceneListener() {
        @Override
        public void receiveScene(int meshAddr, final BltcScene scene) {
            // The listener hears every scene reply, so replies from other devices are dropped
            // here.
            if (meshAddr != mDeviceAddr) {
                return;
            }

            // A reply from the right device but for another scene id belongs to a different
            // request and is ignored.
            if (scene.id != mSceneId) {
                return;
            }

            if (!mSuccessHandled.compareAndSet(false, true)) {
                return;
            }

            BltcDebug.DbgLog(TAG, "onSuccess,meshAddress="+meshAddr+",sceneId="+scene.id);

            // 收到的SceneId與要求取得的相同，代表這個封包就是本回合送出代取得封包的回復。
            // 當成功後，才執行FireCallback
            if (mCallback != null) {
                mCallback.onSuccess();
            }
            if (mGetSceneDoneCallback != null) {
                mGetSceneDoneCallback.getSceneSuccess(mDeviceAddr, scene);
            }

            // Cancelling the timer here stops further resends and the failure tick.
            end();
        }
    };

    private void removeListener() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                bltcMeshCommand.scene_removeGetSceneListener(mListener);
            }
        });
    }

    /**
     * Called from both the success and failure paths. The null check lets a second call skip the
     * cancel, while the listener removal is still posted each time.
     */
    private void end() {
        removeListener();

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;

            BltcDebug.DbgLog(TAG, "Stop timer");
        }
    }
}
