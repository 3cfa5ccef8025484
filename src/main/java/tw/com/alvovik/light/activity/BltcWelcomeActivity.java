/*
 * Splash screen that checks the device can run the app, waits for the database, validates the
 * stored mesh, and then opens either the guide or the light list. Each onResume runs checkStart(),
 * which requires BLE support, location on API 23 and above, and Bluetooth before it calls start().
 * start() posts two things on mHandler: a 2-second navigation timer, and the waitDbRdy poll that
 * loads and checks the mesh. These two paths share only isMeshSettingLegal, which the timer reads
 * at whatever value the mesh check has reached by then. onPause drops both pending posts.
 */
package tw.com.alvovik.light.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.telink.bluetooth.LeBluetooth;
import com.telink.bluetooth.light.ConnectionStatus;
import com.telink.util.ContextUtil;

import java.security.SecureRandom;
import java.util.Random;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.model.MiscSetting;
import tw.com.alvovik.light.util.BltcUtil;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcWelcomeActivity extends BaseActivity {
    /**
     * Only the storage code is matched in onRequestPermissionsResult; the location and Bluetooth
     * codes are matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 204;
    private static final  int REQUEST_CODE_ENABLE_LOCATION = 99;
    private static final  int REQUEST_CODE_ENABLE_BLUETOOTH = 187;
    private static final int PERMISSION_REQUEST_COARSE_LOCATION =1;

    private String TAG=getClass().getSimpleName();

    private DatabaseController databaseController;


    /**
     * Written from the loadMesh callback and read by the 2-second timer. If the mesh check has not
     * finished when the timer fires, the value is still false and the guide page is opened.
     */
    private volatile boolean  isMeshSettingLegal=false;

    /**
     * Created anew in each start(), so it is null until the first start(); onPause checks for
     * that.
     */
    private Handler mHandler;


    /**
     * Polls every 100 ms until the controller reports ready, re-running init while it is still
     * null. It then runs the mesh check once and stops reposting. onPause cancels it, and the next
     * start() posts it again.
     */
    private Runnable waitDbRdy=new Runnable() {
        @Override
        public void run() {
            if(null==databaseController){
                databaseController=DatabaseController.init(getApplicationContext());
                mHandler.postDelayed(waitDbRdy,100);// recursive
                return;
            }else{
                if (databaseController.isDataBaseReady()){
                    Log.d(TAG, "DataBaseController ready,"+databaseController.toString());
                    checkMeshSettingLegal();
                    return;
                }else{
                    mHandler.postDelayed(waitDbRdy,100);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        setContentView(R.layout.activity_bltc_welcome);


        // Initialised here so the first waitDbRdy pass usually finds a controller and only has to
        // wait for readiness.
        databaseController=DatabaseController.init(getApplicationContext());
        // The instance is not kept; only the constructor call is made.
        new BltcUtil(getApplicationContext());
    }

    private void checkDbgLogPremission() {
    }

    @Override protected void onResume() {
        super.onResume();
        checkStart();
    }

    /**
     * Drops the queued navigation and database polling; onResume() runs start() again.
     */
    @Override protected void onPause() {
        super.onPause();
        if (null != mHandler) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The gates run in a fixed order: BLE support, then location on API 23 and above, then
     * Bluetooth. Missing BLE finishes the activity. A disabled location or Bluetooth only returns
     * without starting, and the prompts come from onLocationOff and onBluetoothOff.
     */
    private void checkStart() {
        LeBluetooth mLeBluetooth = LeBluetooth.getInstance();
        if (!mLeBluetooth.isSupport(getApplicationContext())) {
            Toast.makeText(this, "BLE not support", Toast.LENGTH_SHORT).show();
            this.finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= 23) {
            if (!ContextUtil.isLocationEnable(this)) {
                Log.d(TAG, "Loaction is disable, can't start");
                return;
            }
        }

        if (!isBluetoothEnable()) {
            Log.d(TAG, "Bluetooth is disable, can't start");
            return;
        }
        start();
    }

    @Override
    protected void onBluetoothOff() {
        // The prompt is built only while the activity is showing.
        if(false==isShowing){return;}
        final BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(this.getString(R.string.enable_bluetooth_title));
        dialog.setMessage(this.getString(R.string.enable_bluetooth_message));
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));

        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_CODE_ENABLE_BLUETOOTH);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // Declining Bluetooth ends the whole process, not just this activity.
                System.exit(0);
            }
        });
        dialog.show();
    }

    @Override
    protected void onLocationOff() {
        if(false==isShowing){return;}
        final BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(this.getString(R.string.enable_gps_title));
        dialog.setMessage(this.getString(R.string.enable_gps_message));
        dialog.setButtonName(this.getString(R.string.button_confirm), this.getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                Intent enableIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(enableIntent, REQUEST_CODE_ENABLE_LOCATION);
            }

            @Override
            public void onNegativeButtonClick(View v) {
                Log.d(TAG, "User reject enable GPS, finish");
                System.exit(0);
            }
        });
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After returning from location settings, the app restarts only if Bluetooth is already
        // on. After the Bluetooth request, it restarts whatever resultCode says.
        if(requestCode == REQUEST_CODE_ENABLE_LOCATION){
            if (com.telink.bluetooth.LeBluetooth.getInstance().isEnabled()) {
                super.restartApp();
            }
        }
        else if(requestCode==REQUEST_CODE_ENABLE_BLUETOOTH)
        {
            super.restartApp();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void start(){
        Log.d(TAG,"start init app");
        mHandler=new Handler();
        // Routing when the timer fires: guide flag set goes to the guide. Flag clear and mesh
        // legal goes to the light list. Flag clear and mesh not legal goes to the guide with
        // is_mesh_setting_legal false.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isShowGuidePage=MiscSetting.loadIsShowGuidePage(BltcWelcomeActivity.this);
                Log.d(TAG,"2 second, isShowGuidePage="+isShowGuidePage);
                if(isShowGuidePage){
                    StartBltcGuidePage1Activity();
                }else{
                    if(isMeshSettingLegal){
                        StartBltcGridLightListActivity();
                    }else
                        StartBltcGuidePage1Activity();
                }
            }
        },2000);//keep welcome page a while
        // Posted without delay, so the database wait and mesh check start at once and run
        // alongside the 2-second timer.
        mHandler.post(waitDbRdy);// wait DatabaseController ready, then start activities.
    }

    private void checkMeshSettingLegal(){
        // The returned value is ignored here and in LoadAll.
        databaseController.testGetAllTables();
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                if(null==mesh){
                    isMeshSettingLegal=false;
                    Log.d(TAG,"check mesh, mesh is null");
                    return;
                }
                // Legal means exactly 10 name characters and 4 password characters. For example,
                // "Smart_1234" with password "5678" passes, while "Smart_42" has 8 characters and
                // fails.
                if(mesh.name.length()==10 && mesh.password.length()==4){
                    Log.d(TAG,"check mesh, mesh is legal");
                    isMeshSettingLegal =true;
                    LoadAll();
                }else{
                    Log.d(TAG,"check mesh, mesh is illegal");
                    isMeshSettingLegal=false;
                }
            }
        });
    }

    /**
     * Runs only after a legal mesh was found. It loads lights, groups and timers into their
     * singletons, then checkMesh hands the mesh to the application.
     */
    private void LoadAll(){
        databaseController.isDataBaseReady();
        databaseController.testGetAllTables();
        BltcLights lights= BltcLights.getInstance(); BltcLights.load();
        if(null!=lights&&lights.size()>0){
            for (int i=0;i<lights.size();i++) {
                // Every stored light starts as OFFLINE, because no connection exists yet on the
                // welcome screen.
                lights.get(i).status = ConnectionStatus.OFFLINE;
            }
        }

        BltcGroups.getInstance(); BltcGroups.load();
        BltcTimers.getInstance(); BltcTimers.load();
        checkMesh();
    }

    private void checkMesh(){
        // The mesh is loaded a second time. A null mesh or an empty name is replaced by a
        // generated one.
        databaseController.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                TelinkLightApplication app = TelinkLightApplication.getApp();

                if(mesh == null){
                    mesh = new Mesh();
                    mesh.name = "";
                }

                if (mesh.name == null || mesh.name.length() == 0){
                    Random random = new SecureRandom();
                    // nextInt(9999) yields 0 to 9998 without zero padding. The name is therefore
                    // "Smart_" plus 1 to 4 digits, and the password is 1 to 4 digits.
                    mesh.name = "Smart_" + Integer.toString(random.nextInt(9999));
                    mesh.password = Integer.toString(random.nextInt(9999));
                    mesh.factoryName  = "Smart_mesh";
                    mesh.factoryPassword = "8888";
                    // The save is asynchronous, and setupMesh below runs without waiting for it to
                    // complete.
                    databaseController.saveMesh(mesh, new MeshHelper.SaveMeshCompleteCallback() {
                        @Override
                        public void onComplete() {
                            Log.d(TAG,"Save mesh complete");
                        }
                    });
                    app.setupMesh(mesh);
                }else{
                    app.setupMesh(mesh);
                }
            }
        });
    }

    private void StartBltcGridLightListActivity(){
        Log.d(TAG,"StartBltcGridLightListActivity");
        Intent intent = new Intent(BltcWelcomeActivity.this, BltcGridLightListActivity.class);
        // Combined with finish(), the welcome screen is not left on the back stack.
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    private void StartBltcGuidePage1Activity(){
        Log.d(TAG,"StartBltcGuidePage1Activity,isMeshSettingLegal="+isMeshSettingLegal);
        Intent intent=new Intent(BltcWelcomeActivity.this, BltcGuidePage1.class);
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("is_show_guide_page_checkbox", true);
        // Passes the result of the mesh check as it stands at this moment.
        intent.putExtra("is_mesh_setting_legal", isMeshSettingLegal);
        startActivity(intent);
        finish();
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A granted storage permission restarts the app; a denial is only passed to super.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            // Received permission result for write external storage permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG,"REQUEST_CODE_WRITE_EXTERNAL_STORAGE success");
                super.restartApp();
            }
        }
    }

}
