package tw.com.alvovik.light.DataBase;

import android.os.AsyncTask;

import java.util.List;

import tw.com.alvovik.light.model.Mesh;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

/**
 * Loads and saves the app's single mesh (name, password and factory credentials). Only the first
 * row of mesh_table is used. Both calls run on AsyncTask's serial background executor and call
 * back on that thread.
 */
public class MeshHelper {
    private String TAG = getClass().getSimpleName();

    private BtLightDatabase btLightDatabase;

    public MeshHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    public interface LoadMeshCompleteCallback {
        void onComplete(Mesh mesh);
    }

    public interface SaveMeshCompleteCallback {
        void onComplete();
    }

    /**
     * Hands the stored mesh to the callback, or null when no mesh has been saved yet.
     */
    public void loadMesh(LoadMeshCompleteCallback completeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Mesh mesh = null;
                List<MeshTable> meshTables = btLightDatabase.meshDao().getAll();
                if (meshTables.size() > 0) {
                    mesh = meshTables.get(0).toMesh();
                }
                DbgLog(TAG, "loadMesh, meshTables.size()=" + meshTables.size());
                if (completeCallback != null) {
                    completeCallback.onComplete(mesh);
                }
            }
        });
    }

    /**
     * Overwrites the stored mesh, or inserts it when there is none. The callback may be null.
     */
    public void saveMesh(Mesh mesh, SaveMeshCompleteCallback completeCallback) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<MeshTable> meshTables = btLightDatabase.meshDao().getAll();
                if (meshTables.size() > 0) {
                    // The first row keeps its uid, so update finds it.
                    MeshTable meshTable = meshTables.get(0);
                    meshTable.update(mesh);
                    btLightDatabase.meshDao().update(meshTable);
                } else {
                    btLightDatabase.meshDao().insert(new MeshTable(mesh));
                }
                if (completeCallback != null) {
                    completeCallback.onComplete();
                }
            }
        });
    }
}
