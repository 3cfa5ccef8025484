/*
 * Room database over ten entity tables at schema version 6, built once per process as a lazily
 * created singleton. It registers migration steps from version 1 up to 6. Static helpers copy the
 * database file to and from the public Downloads folder, using the context saved by the most
 * recent getInstance call. Some migrations change the schema and then start background work that
 * reads and rewrites timer rows through the singleton.
 */
package tw.com.alvovik.light.DataBase;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

@Database(entities = {MeshTable.class, LightTable.class,
        GroupTable.class, GroupMemberTable.class,
        SceneTable.class, ScheduleSetTable.class,
        TimerTable.class, MotionSensorTable.class, TriacTable.class, AppSceneTable.class}, version = 6)
public abstract class BtLightDatabase extends RoomDatabase {
    // Room generates the body of each abstract accessor, and each one returns the DAO for one
    // entity table.
    protected abstract MeshDao meshDao();

    protected abstract LightDao lightDao();

    protected abstract GroupTableDao groupTableDao();

    protected abstract GroupMemberDao groupMemberDao();

    protected abstract SceneDao sceneDao();

    protected abstract ScheduleSetDao scheduleSetDao();

    protected abstract TimerDao timerDao();

    protected abstract MotionSensorDao motionSensorDao();

    protected abstract TriacDao triacDao();

    protected abstract AppSceneDao appSceneDao();

    private static String TAG = BtLightDatabase.class.getSimpleName();
    private static final String dbFileName = "BtLight.db";
    private static final String dbFileNameBack = "BtLight_backUp.db";
    private static BtLightDatabase INSTANCE;
    private static Context mContext;

    public static BtLightDatabase getInstance(final Context context) {
        // The context is saved on every call, before the null check, so the file helpers always
        // use the context from the latest caller.
        BtLightDatabase.mContext = context;
        // Double-checked locking: the inner check stops a second thread that was waiting on the
        // lock from building another instance.
        if (INSTANCE == null) {
            synchronized (BtLightDatabase.class) {
                if (INSTANCE == null) {
                    // The migrations form a chain from 1 to 6, and Room runs the steps in order
                    // from the stored version. Without a path to the current version, Room throws
                    // when the database is opened.
                    INSTANCE =
                            Room.databaseBuilder(context.getApplicationContext(),
                                    BtLightDatabase.class, dbFileName)
                                    .addMigrations(MIGRATION_1_2)
                                    .addMigrations(MIGRATION_2_3)
                                    .addMigrations(MIGRATION_3_4)
                                    .addMigrations(MIGRATION_4_5)
                                    .addMigrations(MIGRATION_5_6)
                                    .build();
                }
            }
        }
        return INSTANCE;
    }

    private static void test() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                Log.d("test", "timerTables.size()=" + timerTables.size());
            }
        });
    }

    // Returns an empty string if the package lookup throws.
    private static String getAppDatapath() {
        String path = "";
        try {
            PackageManager pack = mContext.getPackageManager();
            PackageInfo packinfo = pack.getPackageInfo(mContext.getPackageName(), 0);
            path = packinfo.applicationInfo.dataDir;
        } catch (Exception e) {
            Log.d("getAppDatapath", e.toString());
        }
        return path;
    }

    // Copies the live database file in 1024-byte chunks to BtLight_backUp.db in the public
    // Downloads folder. Any exception is logged and not rethrown.
    private static void backupDb() {
        try {
            File currentDBPath = mContext.getDatabasePath(dbFileName).getAbsoluteFile();

            FileInputStream is = new FileInputStream(currentDBPath);

            String path = Environment.getExternalStoragePublicDirectory
                    (Environment.DIRECTORY_DOWNLOADS) + "/" + dbFileNameBack;

            OutputStream os = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of stream, which ends the loop.
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }

            os.flush();
            os.close();
            is.close();
        } catch (Exception e) {
            Log.d("BackupDb", e.toString());
        }
    }

    // Overwrites the live database file with the backup from Downloads, copying in the same
    // chunked way; errors are only logged.
    private static void restoreDb() {
        try {
            String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + dbFileNameBack;
            File restoreFIle = new File(path);
            FileInputStream is = new FileInputStream(restoreFIle);

            File currentDBPath = mContext.getDatabasePath(dbFileName).getAbsoluteFile();

            OutputStream os = new FileOutputStream(currentDBPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }

            os.flush();
            os.close();
            is.close();

        } catch (Exception e) {
            Log.d("BackupDb", e.toString());
        }
    }

    // Runs in the background after MIGRATION_1_2. For each timer it finds schedule sets with the
    // same name and copies the alarmIdStart of the first one. Timers with no match keep the column
    // default of 0.
    private static void fillUpAlarmIdStart() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                List<TimerTable> timerTables = INSTANCE.timerDao().getAll();

                for (TimerTable timerTable : timerTables) {
                    List<ScheduleSetTable> scheduleSetTables = INSTANCE.scheduleSetDao().getByName(timerTable.name);
                    if (scheduleSetTables.size() > 0) {
                        timerTable.alarmIdStart = scheduleSetTables.get(0).alarmIdStart;
                        INSTANCE.timerDao().update(timerTable);
                    }
                }
                Log.d("Test", "test");
            }
        });
    }

    /**
     * migrate/
     */

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // NOT NULL with a DEFAULT lets the column be added to a table that already has rows;
            // each existing row gets 0.
            database.execSQL("ALTER TABLE timer_table ADD COLUMN alarmIdStart " +
                    "INTEGER NOT NULL DEFAULT 0");
            fillUpAlarmIdStart();
        }
    };
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE timer_table ADD COLUMN timerId " +
                    "INTEGER NOT NULL DEFAULT 0");

            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    // The clear and the reinserts share one transaction, so a failure part way
                    // through rolls back the removeAll as well.
                    INSTANCE.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                    List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                    INSTANCE.timerDao().removeAll();
                    for (TimerTable timerTable : timerTables) {
                        // The old id is kept in timerId before id is rebuilt. For example,
                        // targetMeshAddr 3 with alarmIdStart 5 gives id 305.
                        timerTable.timerId = timerTable.id;
                        timerTable.id = (timerTable.targetMeshAddr) * 100 +
                                timerTable.alarmIdStart;
                        INSTANCE.timerDao().insert(timerTable);
                        Log.d("MIGRATION_2_3", timerTable.toString());
                    }
                    }
                    });
                }
            });

        }
    };
    static final Migration MIGRATION_3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Creates triac_table with an autoincrement uid key; IF NOT EXISTS makes the statement
            // do nothing if the table is already there.
            database.execSQL("CREATE TABLE IF NOT EXISTS triac_table " +
                    " (  uid INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "  ownerMeshAddr INTEGER NOT NULL DEFAULT 0," +
                    "  triacMode INTEGER NOT NULL DEFAULT 0" +
                    ")");
            // The background task only reads and logs the timer rows and writes nothing.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    List<TimerTable> timerTables = INSTANCE.timerDao().getAll();
                    for (TimerTable timerTable : timerTables) {
                        Log.d(TAG, "MIGRATION_3_4, " + timerTable.toString());
                    }

                }
            });
        }
    };

    static final Migration MIGRATION_4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Each group column is added as NOT NULL with a default, so existing groups get
            // brightness and colorTemperature 50, mode and cycleTime 0, and the stated color
            // value.
            database.execSQL("ALTER TABLE group_table ADD COLUMN brightness INTEGER NOT NULL DEFAULT 50");
            database.execSQL("ALTER TABLE group_table ADD COLUMN colorTemperature INTEGER NOT NULL " +
                    "DEFAULT 50");
            database.execSQL("ALTER TABLE group_table ADD COLUMN color INTEGER NOT NULL " +
                    "DEFAULT 4286611584");
            database.execSQL("ALTER TABLE group_table ADD COLUMN mode INTEGER NOT NULL " +
                    "DEFAULT 0");
            database.execSQL("ALTER TABLE group_table ADD COLUMN cycleTime INTEGER NOT NULL " +
                    "DEFAULT 0");
        }
    };
    static final Migration MIGRATION_5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // All three light columns start at 0 for lights that already exist.
            database.execSQL("ALTER TABLE light_table ADD COLUMN otaCode INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE light_table ADD COLUMN chipType INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE light_table ADD COLUMN shapeId INTEGER NOT NULL DEFAULT 0");
        }
    };
}
