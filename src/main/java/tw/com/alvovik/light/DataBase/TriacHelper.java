/*
 * Stores and reads one triac mode per mesh address through the triac DAO of the database given to
 * the constructor. saveTriacMode updates the first stored row for the address, or builds a new
 * one, and passes the row to insert. loadTriacMode reports the first row's mode through a callback
 * and falls back to 0. removeTriac deletes by address and logs how many rows remain. Each method
 * calls the DAO directly on the caller's thread.
 */
package tw.com.alvovik.light.DataBase;

import java.util.List;

import tw.com.alvovik.light.MeshCommand.BltcMeshCommand;

import static tw.com.alvovik.light.util.BltcDebug.DbgLog;

public class TriacHelper {
    private String TAG = getClass().getSimpleName();

    private BtLightDatabase btLightDatabase;

    /**
     * Protected, so only classes in this package or subclasses create a helper; every method works
     * on this one database.
     */
    protected TriacHelper(BtLightDatabase btLightDatabase) {
        this.btLightDatabase = btLightDatabase;
    }

    //-----------------------------------------------------------------------------------------------
    //Triac
    //-----------------------------------------------------------------------------------------------
    public interface LoadTriacModeCallback {
        /**
         * Receives the stored mode, or 0 when the address has no row or the lookup returns null.
         */
        void onLoadTriacMode(int mode);
    }

    /**
     * When rows exist, only the first one is changed. Both the update path and the create path end
     * in the same single insert call with that row object.
     */
    protected void saveTriacMode(int meshAddress, int mode) {
        TriacTable triacTable;
        List<TriacTable> triacTableList = btLightDatabase.triacDao().getByMeshAddress(meshAddress);
        if (triacTableList != null && triacTableList.size() > 0) {
            triacTable = triacTableList.get(0);
            triacTable.triacMode = mode;
            DbgLog(TAG, "saveTriacMode, meshAddress=" + meshAddress +
                    ",triacTableList.size()=" + triacTableList.size() +
                    ",update triacTableList[0].triacMode to " + mode + "," +
                    BltcMeshCommand.geTriacModeName(mode));
        } else {
            triacTable = new TriacTable(meshAddress, mode);
            DbgLog(TAG, "saveTriacMode, create new TriacTable");
        }
        btLightDatabase.triacDao().insert(triacTable);
    }

    /**
     * mode starts at 0, so a missing address yields 0. The callback runs before this method
     * returns, and a null callback leaves only the logging.
     */
    protected void loadTriacMode(int meshAddress, LoadTriacModeCallback loadTriacModeCallback) {
        int mode = 0;
        List<TriacTable> triacTableList = btLightDatabase.triacDao().getByMeshAddress(meshAddress);
        if (triacTableList != null && triacTableList.size() > 0) {
            mode = triacTableList.get(0).triacMode;
            DbgLog(TAG, "loadTriacMode,meshAddress=" + meshAddress +
                    ", triacTableList.size()=" + triacTableList.size() +
                    ", triacTableList[0].triacMode=" + mode + "," +
                    BltcMeshCommand.geTriacModeName(mode));
        }
        if (loadTriacModeCallback != null) {
            loadTriacModeCallback.onLoadTriacMode(mode);
        }
    }

    protected void removeTriac(int meshAddress) {
        btLightDatabase.triacDao().deleteByMeshAddress(meshAddress);
        DbgLog(TAG, "removeTriac, meshAddress=" + meshAddress);
        // All rows are read back here only to log the remaining count.
        List<TriacTable> triacTableList = btLightDatabase.triacDao().getAll();
        DbgLog(TAG, "after removeTriac, triacTable count=" + triacTableList.size() );

    }
}
