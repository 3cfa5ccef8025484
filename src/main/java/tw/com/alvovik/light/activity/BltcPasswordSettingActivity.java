package tw.com.alvovik.light.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.DataBase.DatabaseController;
import tw.com.alvovik.light.DataBase.MeshHelper;
import tw.com.alvovik.light.R;
import tw.com.alvovik.light.TelinkLightApplication;
import tw.com.alvovik.light.model.Mesh;
import tw.com.alvovik.light.widget.BltcDialogMessage;

/**
 * Takes the mesh password in four one-character fields, for a new mesh (NEW_MESH) or for joining
 * the user's existing mesh (EXIST_MESH). Only the password is asked for, so the mesh name follows
 * from it: "Smart_" + password, the 10 characters BltcWelcomeActivity accepts. The mesh is saved,
 * set up, and the light list opens as the only screen of the task.
 */
public class BltcPasswordSettingActivity extends BaseActivity implements View.OnClickListener {

    private static final String MESH_NAME_PREFIX = "Smart_";
    private static final String FACTORY_NAME = "Smart_mesh";
    private static final String FACTORY_PASSWORD = "8888";

    private ImageView imageBack;
    private TextView textTitle;
    private EditText[] editPassword;
    private Button buttonConfirm;

    private String buildMeshType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_password_setting);

        buildMeshType = getIntent().getStringExtra(BltcSelectBuildTypeActivity.BUILD_MESH_TYPE);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        // The two cases differ only in what the user is told to type.
        textTitle = (TextView) findViewById(R.id.text_password_title);
        if (BltcSelectBuildTypeActivity.EXIST_MESH.equals(buildMeshType)) {
            textTitle.setText(getString(R.string.password_setting_exist_mesh_title));
        } else {
            textTitle.setText(getString(R.string.password_setting_new_mesh_title));
        }

        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);

        editPassword = new EditText[4];
        editPassword[0] = (EditText) findViewById(R.id.editPassword0);
        editPassword[1] = (EditText) findViewById(R.id.editPassword1);
        editPassword[2] = (EditText) findViewById(R.id.editPassword2);
        editPassword[3] = (EditText) findViewById(R.id.editPassword3);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
            case R.id.button_confirm:
                clickConfirm();
                break;
        }
    }

    /**
     * Returns the four characters joined, or null when a field does not hold exactly one
     * character.
     */
    private String getPassword() {
        StringBuilder password = new StringBuilder();
        for (EditText edit : editPassword) {
            String text = edit.getText().toString();
            if (text.length() != 1) {
                return null;
            }
            password.append(text);
        }
        return password.toString();
    }

    private void clickConfirm() {
        String password = getPassword();
        if (password == null) {
            showIncompleteWarning();
            return;
        }
        buttonConfirm.setEnabled(false);
        saveMesh(this, MESH_NAME_PREFIX + password, password);
    }

    private void showIncompleteWarning() {
        if (!isShowing) {
            return;
        }
        BltcDialogMessage dialog = new BltcDialogMessage(this);
        dialog.setTitle(getString(R.string.password_incomplete_title));
        dialog.setMessage(getString(R.string.password_incomplete_message));
        dialog.setButtonName(getString(R.string.button_confirm));
        dialog.show();
    }

    /**
     * Saves the mesh, makes it the app's mesh and opens the light list in place of activity; the
     * received settings (BltcReceiveDataActivity) end the same way. Factory name and password are
     * the ones BltcWelcomeActivity's checkMesh uses; new lights are found under them and moved
     * into this mesh. The light list opens only after the save, so it loads the new mesh.
     */
    static void saveMesh(final Activity activity, String name, String password) {
        final Mesh mesh = new Mesh();
        mesh.name = name;
        mesh.password = password;
        mesh.factoryName = FACTORY_NAME;
        mesh.factoryPassword = FACTORY_PASSWORD;

        DatabaseController db = DatabaseController.getInstance();
        if (db == null) {
            db = DatabaseController.init(activity);
        }
        db.saveMesh(mesh, new MeshHelper.SaveMeshCompleteCallback() {
            @Override
            public void onComplete() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TelinkLightApplication.getApp().setupMesh(mesh);
                        Intent intent = new Intent(activity, BltcGridLightListActivity.class);
                        // CLEAR_TASK together with NEW_TASK leaves the light list as the only
                        // screen, so back returns to none of the screens before it.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                });
            }
        });
    }
}
