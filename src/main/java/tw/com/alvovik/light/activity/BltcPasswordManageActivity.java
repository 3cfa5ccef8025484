/*
 * Shows the mesh password split across four single-field inputs and lets the user reset the whole
 * mesh setup. onResume loads the mesh from the database and fills the fields on the UI thread.
 * After the user confirms, the service adapter is put into idle mode and every light, group and
 * timer is removed from memory and from the database. The app then restarts at the build-type
 * screen in a new task.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightService;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.model.BltcTimers;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.widget.BltcDialogConfirm;

public class BltcPasswordManageActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = this.getClass().getSimpleName();

    private ImageView imageBack;

    private EditText[] editPassword;
    private Button buttonConfirm;

    private Mesh mMesh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_password_manage);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);

        // The fields are indexed 0 to 3, and showPassword fills them in that order.
        editPassword = new EditText[4];
        editPassword[0] = (EditText) findViewById(R.id.editPassword0);
        editPassword[1] = (EditText) findViewById(R.id.editPassword1);
        editPassword[2] = (EditText) findViewById(R.id.editPassword2);
        editPassword[3] = (EditText) findViewById(R.id.editPassword3);
    }


    @Override
    protected void onResume() {
        super.onResume();

        DatabaseController db = DatabaseController.getInstance();
        if (db == null) {
            // Creates the database controller if no instance exists yet, so loadMesh always has a
            // controller to call.
            db = DatabaseController.init(this);
        }
        db.loadMesh(new MeshHelper.LoadMeshCompleteCallback() {
            @Override
            public void onComplete(Mesh mesh) {
                showPassword(mesh);
            }
        });
    }

    private void showPassword(Mesh mesh) {
        mMesh = mesh;
        // A null mesh leaves the fields unchanged, but mMesh is still cleared to null.
        if(mMesh == null){ return; }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The first three fields get one character each and the fourth gets the rest. For
                // example, "1234" gives 1, 2, 3, 4, while "12345" puts "45" in the last field. A
                // password shorter than four characters makes substring throw.
                editPassword[0].setText(mMesh.password.substring(0, 1));
                editPassword[1].setText(mMesh.password.substring(1, 2));
                editPassword[2].setText(mMesh.password.substring(2, 3));
                editPassword[3].setText(mMesh.password.substring(3));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.button_confirm:
                showConfirmDialog();
                break;
        }
    }

    private void showConfirmDialog() {
        if(!this.isShowing){
            return;
        }
        BltcDialogConfirm dialog = new BltcDialogConfirm(this);
        dialog.setTitle(getString(R.string.attention_title));
        dialog.setMessage(getString(R.string.message_change_password));
        dialog.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialog.setOnButtonClickListener(new BltcDialogConfirm.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View view) {
                // Idle mode is set before the data is wiped and before navigation.
                TelinkLightService.Instance().getAdapter().idleMode(true);
                clearAllData();
                StartBltcSelectBuildTypeActivity();
            }

            @Override
            public void onNegativeButtonClick(View view) {

            }
        });
        dialog.show();
    }

    private void clearAllData() {
        BltcLights lights = BltcLights.getInstance();
        // Entries are removed from index 0 until each collection is empty. After that, the
        // database is cleared as a separate step.
        while (lights.size() > 0){
            lights.remove(0);
        }
        BltcGroups groups = BltcGroups.getInstance();
        while (groups.size() > 0){
            groups.remove(0);
        }
        BltcTimers timers = BltcTimers.getInstance();
        while (timers.size() > 0){
            timers.remove(0);
        }

        DatabaseController.getInstance().cleardDb();
    }

    private void StartBltcSelectBuildTypeActivity(){
        Intent intent = new Intent(this, BltcSelectBuildTypeActivity.class);
        intent.putExtra("BltcSelectBuildType hide import mesh option", true);
        // CLEAR_TASK with NEW_TASK replaces the existing back stack, so no earlier screen is left
        // to return to. The extra asks the build-type screen to hide its import-mesh option.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
