/*
 * Asks a target address for its OTA state and collects one state for each mesh address that
 * replies. The listener is registered in the constructor, and start() sends the request and arms a
 * 3 s check for no reply at all. The first reply cancels that check, and each reply re-arms a 1 s
 * end check, so the map is delivered once replies stop for one second. stop() clears the handler,
 * unregisters the listener and nulls mCallback, so nothing is reported after it.
 */
package tw.com.alvovik.light.MeshCommand;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;

public class GetOtaStateHelper {
    private String TAG = CheckOtaBusyHelper.class.getSimpleName();
    private Callback mCallback;
    private Handler mHandler;
    private HashMap<Integer, BltcMeshCommand.OtaState> otaStateMap =new HashMap<>();
    private int mTargetAddr = 0;

    public interface Callback{
        void receiveOtaState(int targetAddr, HashMap<Integer, BltcMeshCommand.OtaState> otaStateList);
        void onError(String errorStr);
    }

    public GetOtaStateHelper(int targetAddr, Callback callback) {
        // The main looper, not a thread of its own: the callers build dialogs in the callbacks,
        // and a dialog needs its thread's looper to stay alive.
        mHandler = new Handler(Looper.getMainLooper());

        BltcMeshCommand.getInstance().addOtaStateListener(otaStateListener);
        mCallback = callback;
        mTargetAddr = targetAddr;
    }

    @Override
    protected void finalize() throws Throwable {
        // Logs only, when the instance is collected.
        BltcDebug.DbgLog(TAG, toString() + ",finalize");
        super.finalize();
    }

    public void start(){
        BltcDebug.DbgLog(TAG, toString() + ",start");
        BltcMeshCommand.getInstance().getOtaState(mTargetAddr);
        // Only fires if no reply comes within 3 s, because the first reply removes it.
        mHandler.postDelayed(runnableCheckTimeOut, 3 * 1000);
    }

    private void stop(){
        BltcDebug.DbgLog(TAG, toString() + ",stop");
        mHandler.removeCallbacksAndMessages(null);
        BltcMeshCommand.getInstance().removeOtaStateListener(otaStateListener);
        mCallback = null;
    }

    private Runnable runnableCheckTimeOut = new Runnable() {
        @Override
        public void run() {
            // Reports an error only if the map is still empty.
            if(otaStateMap.size() == 0){
                if (mCallback != null) {
                    mCallback.onError("Can get any OTA state");
                }
                stop();
            }
        }
    };

    private Runnable runnableCheckEnd = new Runnable() {
        @Override
        public void run() {
            BltcDebug.DbgLog(TAG, "End, target addr=" + mTargetAddr + ",otaStateMap.Size()=" + otaStateMap.size());
            if(mCallback != null) {
                // The caller receives the helper's own map. It can hold entries for addresses
                // other than mTargetAddr.
                mCallback.receiveOtaState(mTargetAddr, otaStateMap);
            }
            stop();
        }
    };

    private BltcMeshCommand.OtaStateListener otaStateListener = new BltcMeshCommand.OtaStateListener() {
        @Override
        public void updateOtaState(int meshAddr, BltcMeshCommand.OtaState otaState) {
            // A second reply from the same address overwrites the earlier state.
            otaStateMap.put(meshAddr,otaState);

            mHandler.removeCallbacks(runnableCheckTimeOut);
            mHandler.removeCallbacks(runnableCheckEnd);
            // Example: replies at 0.4 s and 0.9 s after start deliver the result at about 1.9 s.
            mHandler.postDelayed(runnableCheckEnd, 1000);

            try {
                BltcLight findLight = BltcLights.getInstance().getByMeshAddress(meshAddr);
                BltcDebug.DbgLog(TAG, "meshAddr=" + meshAddr + "," + findLight.name + "," + otaState.name());
            }catch (Exception exception){
                // logging only; the light may be unknown
            }
        }
    };
}
