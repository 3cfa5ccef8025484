/*
 * Asks for OTA states at mesh address 0xffff through a GetOtaStateHelper and turns the reported
 * per-address state map into a single busy or idle answer. start builds the helper with an
 * anonymous callback; a report for 0xffff flows into checkIsOtaBusy, which hands the verdict to
 * the caller's Callback, while helper errors pass straight through to onError.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CheckOtaBusyHelper {
    private String TAG = CheckOtaBusyHelper.class.getSimpleName();
    private Callback mCallback;

    public CheckOtaBusyHelper(Callback callback) {
        this.mCallback = callback;
    }

    public void start() {
        GetOtaStateHelper getOtaStateHelper = new GetOtaStateHelper(0xffff, new GetOtaStateHelper.Callback() {
            @Override
            public void receiveOtaState(int meshAddress, HashMap<Integer, BltcMeshCommand.OtaState> otaStateHashMap) {
                // Reports carrying any other address are dropped, so only the 0xffff result
                // produces an answer.
                if (meshAddress == 0xffff) {
                    checkIsOtaBusy(otaStateHashMap);
                }
            }

            @Override
            public void onError(String message) {
                if (mCallback != null) {
                    mCallback.onError(message);
                }
            }
        });
        getOtaStateHelper.start();
    }

    private void checkIsOtaBusy(HashMap<Integer, BltcMeshCommand.OtaState> otaStateHashMap) {
        // Busy once any node is MASTER, SLAVE or RELAY; the loop stops at the first match, and an
        // empty map gives false.
        boolean isOtaBusy = false;
        Iterator<Map.Entry<Integer, BltcMeshCommand.OtaState>> iterator = otaStateHashMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, BltcMeshCommand.OtaState> mapEntry = iterator.next();
            if (mapEntry.getValue().equals(BltcMeshCommand.OtaState.MASTER) ||
                    mapEntry.getValue().equals(BltcMeshCommand.OtaState.SLAVE) ||
                    mapEntry.getValue().equals(BltcMeshCommand.OtaState.RELAY)) {
                isOtaBusy = true;
                break;
            }
        }

        if (mCallback != null) {
            mCallback.getOtaBusy(isOtaBusy);
        }
    }

    public interface Callback {
        void getOtaBusy(boolean isOtaBusy);

        void onError(String message);
    }
}
