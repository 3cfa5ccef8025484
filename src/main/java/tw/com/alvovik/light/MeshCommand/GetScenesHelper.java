/*
 * Reads every scene stored on one light and returns those in a scene-id range chosen by a group
 * address. start() rejects addresses of 0x8000 and above, and otherwise queues a
 * GetSceneMapRunnable. When the map arrives, its ids are filtered by group range and one
 * GetSceneRunnable is queued per id. processedMap records each id as pending or done, and checkEnd
 * reports the collected scenes once every id is done, whether it succeeded or failed. Scenes that
 * failed are simply absent from the result, and a failed map read reports GET_SCENE_MAP_FAIL.
 */
package tw.com.alvovik.light.MeshCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.alvovik.light.model.BltcScene;
import tw.com.alvovik.light.util.BltcDebug;

public class GetScenesHelper {
    public static final String MESHADDRESS_INCORRECT = "meshAddress incorrect";
    public static final String GET_SCENE_MAP_FAIL = "get scene map fail";

    private final String TAG = this.getClass().getSimpleName();
    private int mLightAddr;
    private int mGroupAddr;
    private List<Integer> mSceneIds;
    private GetSceneMapRunnable getSceneMapRunnable;
    private ArrayList<BltcScene> scenes = new ArrayList<>();
    private HashMap<Integer, Boolean> processedMap = new HashMap<>();
    public Callback mCallback;
    private BltcMeshCommand meshCommand = BltcMeshCommand.getInstance();

    public interface Callback {
        void getScenes(int meshAddress, ArrayList<BltcScene> scenes);
        void onFail(String message);
    }

    public GetScenesHelper(int meshAddress, Callback callback, int groupAddr) {
        mLightAddr = meshAddress;
        mCallback = callback;
        mGroupAddr = groupAddr;
    }

    public void start() {
        // Only addresses below 0x8000 are read; anything higher is reported as
        // MESHADDRESS_INCORRECT without sending.
        if (mLightAddr < 0x8000) {
            getSceneTable();
        } else {
            if (mCallback != null) {
                mCallback.onFail(MESHADDRESS_INCORRECT);
            }
        }
    }

    // 取得燈上的sceneIDs
    private void getSceneTable() {
        boolean[] m_isGetSceneMap = {true, true, true};
        getSceneMapRunnable = new GetSceneMapRunnable(mLightAddr, m_isGetSceneMap, getSceneMapCallback);

        MeshCmdQueue.getInstance().Offer(getSceneMapRunnable);
    }

    private GetSceneMapRunnable.GetSceneMapCallback getSceneMapCallback = new GetSceneMapRunnable.GetSceneMapCallback() {
        @Override
        public void getSceneMapTableSuccess(int meshAddress, List<Integer> sceneIdList) {
            if (mLightAddr != meshAddress) {
                return;
            }

            // The ids are filtered before any scene is fetched, so scenes outside the group's
            // range are never requested.
            mSceneIds = filterSceneIds(sceneIdList);
            getScenes();
        }

        @Override
        public void getSceneMapTableFail(int meshAddress) {
            // 當失敗後，才執行FireCallback
            if (mCallback != null) {
                mCallback.onFail(GET_SCENE_MAP_FAIL);
            }
        }
    };

    private ArrayList<Integer> filterSceneIds(List<Integer> sceneIdList) {
        // 取得 sceneId 範圍最小值與最大值
        int sceneIdMin = 1;
        int sceneIdMax = 8;

        // Group addresses 0x8001 to 0x8010 each own 8 ids. For 0x8001 (32769) the range is 0*8+9
        // to 16, and for 0x8010 the range is 15*8+9 = 129 to 136. Any other group address keeps
        // the range 1 to 8.
        if ((mGroupAddr >= 0x8001) && (mGroupAddr <= 0x8010)) {
            sceneIdMin = (mGroupAddr - 32769) * 8 + 9;
            sceneIdMax = sceneIdMin + 7;
        }

        ArrayList<Integer> filteredSceneIdList = new ArrayList<>();

        for (int i = 0; i < sceneIdList.size(); i++) {
            if ((sceneIdList.get(i) >= sceneIdMin) && (sceneIdList.get(i) <= sceneIdMax)) {
                filteredSceneIdList.add(sceneIdList.get(i));
            }
        }

        BltcDebug.DbgLog(TAG, "filterSceneIds, meshAddr=" + mLightAddr + "," +
                "groupAddr=" + mGroupAddr + "," +
                "sceneId=" + sceneIdMin + "~" + sceneIdMax);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < filteredSceneIdList.size(); i++) {
            sb.append(Integer.toString(filteredSceneIdList.get(i)) + ",");
        }
        BltcDebug.DbgLog(TAG, "filterSceneIds, ids="+ sb.toString());

        return filteredSceneIdList;
    }

    private void getScenes() {
        // 沒有任何 sceneId 時直接回覆空的結果
        if (mSceneIds.isEmpty()) {
            if (mCallback != null) {
                mCallback.getScenes(mLightAddr, scenes);
            }
            return;
        }

        for (final int sid : mSceneIds) {
            GetSceneRunnable cmd = new GetSceneRunnable(mLightAddr, sid, new GetSceneRunnable.GetSceneDoneCallback() {
                @Override
                public void getSceneFail(int meshAddr, int sceneId) {
                    // A failed id counts as done, so one failure does not stop the rest from being
                    // reported.
                    processedMap.put(sceneId, true);
                    BltcDebug.DbgLog(TAG, "getSceneFail, meshAddress="+meshAddr+",sceneId="+sceneId);
                    checkEnd();
                }

                @Override
                public void getSceneSuccess(int meshAddr, BltcScene scene) {
                    scenes.add(scene);

                    processedMap.put(scene.id, true);

                    BltcDebug.DbgLog(TAG, "getSceneSuccess, meshAddress="+meshAddr+",received scenes size="+scenes.size());
                    checkEnd();
                }
            });

            MeshCmdQueue.getInstance().Offer(cmd);

            // The id is marked pending after it is queued; checkEnd treats a missing entry as
            // pending too.
            processedMap.put(sid, false);
        }
    }

    private void checkEnd() {
        // This checks every filtered id, so it returns early while any fetch has no result yet.
        for (int sid : mSceneIds) {
            Boolean flag = processedMap.get(sid);
            if (flag == null) {
                return;
            }

            if (!flag) {
                // 只要有一個還沒處理就直接返回
                return;
            }
        }

        // 最後執行callback
        if (mCallback != null) {
            // The same scenes list is passed in every report, and it holds only the successful
            // fetches.
            mCallback.getScenes(mLightAddr, scenes);
        }
    }
}
