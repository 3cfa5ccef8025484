/*
 * Adds a list of devices to one group. It queues one AddGroupRunnable per member on MeshCmdQueue
 * and sorts each member's result into a success, fail or full list. After every result, checkEnd
 * compares the size of the three lists combined with the member count. When the two are equal, it
 * hands all three lists to ResultCallback. Results arrive asynchronously as the queued commands
 * finish.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;

import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class AddGroupHelper {
    private final String TAG = getClass().getSimpleName();
    private int mGroupAddr;
    /**
     * Only successList is deduplicated; failList and fullList record every report they receive.
     */
    private ArrayList<Integer> successList = new ArrayList();
    private ArrayList<Integer> failList = new ArrayList();
    private ArrayList<Integer> fullList = new ArrayList();

    private ArrayList<Integer> mMemberList;
    private ResultCallback mCallback;

    public AddGroupHelper(int groupAddr, ArrayList<Integer> memberList, ResultCallback callback) {
        mGroupAddr = groupAddr;
        mMemberList = memberList;
        mCallback = callback;
    }
    public void run() {
        // With an empty member list nothing is queued and checkEnd never runs, so addGroupEnd is
        // never called.
        for (int i = 0; i < mMemberList.size(); i++) {
            AddGroupRunnable addGroupRunnable = new AddGroupRunnable(mMemberList.get(i), mGroupAddr, new AddGroupRunnable.AddGroupResultCallback() {
                @Override
                public void onSuccess(int meshAddr) {
                    boolean isExist = false;
                    // Integer compared with int unboxes, so addresses match by value. A repeated
                    // success for the same device is not counted twice toward the total.
                    for (int i = 0; i < successList.size(); i++) {
                        if (successList.get(i) == meshAddr) {
                            DbgLog(TAG,  meshAddr + ",already exist in successList");
                            isExist = true;
                            break;
                        }
                    }

                    if (!isExist) {
                        successList.add(meshAddr);
                    }
                    checkEnd();
                }

                @Override
                public void onFail(int meshAddr, String reason) {
                    BltcLight light = BltcLights.getInstance().getByMeshAddress(meshAddr);

                    DbgLog(TAG, "addGroup onFail, "+light.name+"("+meshAddr+"),"+reason);
                    // Devices whose group slots are taken go to fullList, so the caller can tell
                    // them apart from an ordinary failure.
                    if (reason.equals(AddGroupRunnable.GROUP_REGISTER_FULL)) {
                        fullList.add(meshAddr);
                    } else {
                        failList.add(meshAddr);
                    }
                    checkEnd();
                }
            });

            MeshCmdQueue meshCmdQueue = MeshCmdQueue.getInstance();
            meshCmdQueue.Offer(addGroupRunnable);
        }
    }

    private void checkEnd() {
        // The end test uses equality. For example, 3 members with 2 successes and 1 full gives 3
        // == 3, and the callback fires.
        if (successList.size() + failList.size() + fullList.size() == mMemberList.size()) {
            if (mCallback != null) {
                mCallback.addGroupEnd(mGroupAddr, successList, failList, fullList);
            }
        }
    }

    public interface ResultCallback {
        void addGroupEnd(int groupAddr, ArrayList<Integer> successList, ArrayList<Integer> failList, ArrayList<Integer> fullList);
    }
}
