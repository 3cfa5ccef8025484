/*
 * Presents a choice of how to set up a mesh: create a new one, use one the user already owns, or
 * import one from another phone. onCreate routes the three check boxes and the confirm button to
 * the single onClick handler, and it can hide the import choice. onClick clears all three boxes
 * before checking the tapped one, so each tap leaves exactly that box checked. Confirm reads which
 * box is checked and starts the password screen with a BUILD_MESH_TYPE extra, or the receive-data
 * screen; it does nothing when no box is checked.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import tw.com.alvovik.light.R;

public class BltcSelectBuildTypeActivity  extends BaseActivity implements View.OnClickListener{

    private CheckBox checkBoxCreateNew, checkBoxExist, checkBoxImport;
    private Button buttonConfirm;

    /**
     * Extra key plus the values placed under it for the password-setting screen, so that screen
     * can tell a new mesh from an existing one.
     */
    public static final String BUILD_MESH_TYPE = "Build Mesh Type";
    public static final String NEW_MESH = "New Mesh";
    public static final String EXIST_MESH = "Exist Mesh";
    public static final String IMPORT_MESH = "Import Mesh";
    /**
     * Boolean extra key a caller sets to true to hide the import choice; when it is absent the
     * default is false and the choice stays visible.
     */
    public static final String HIDE_IMPORT_MESH = "BltcSelectBuildType hide import mesh option";

    private boolean mIsHideImportMesh = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_select_build_type);

        // 是否隱藏 連接別人家MESH選項
        mIsHideImportMesh = getIntent().getBooleanExtra(HIDE_IMPORT_MESH, false);

        checkBoxCreateNew = (CheckBox) findViewById(R.id.check_create_new_mesh);
        checkBoxCreateNew.setOnClickListener(this);

        checkBoxExist = (CheckBox) findViewById(R.id.check_exist_mesh);
        checkBoxExist.setOnClickListener(this);

        checkBoxImport = (CheckBox) findViewById(R.id.check_import_mesh);
        checkBoxImport.setOnClickListener(this);

        buttonConfirm = (Button) findViewById(R.id.button_confirm);
        buttonConfirm.setOnClickListener(this);

        // The box, its label and its divider are set INVISIBLE rather than GONE, so they still
        // take up their space in the layout.
        if (mIsHideImportMesh) {
            checkBoxImport.setVisibility(View.INVISIBLE);
            findViewById(R.id.text_import_mesh).setVisibility(View.INVISIBLE);
            findViewById(R.id.layout_divider_4).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // A CheckBox toggles itself on click before this runs, so each branch clears all three and
        // then forces the tapped one on. Tapping a box that is already checked therefore leaves it
        // checked instead of unchecking it.
        switch (v.getId()){
            case R.id.check_create_new_mesh:
                clearAllChecked();
                checkBoxCreateNew.setChecked(true);
                break;

            case R.id.check_exist_mesh:
                clearAllChecked();
                checkBoxExist.setChecked(true);
                break;

            case R.id.check_import_mesh:
                clearAllChecked();
                checkBoxImport.setChecked(true);
                break;

            case R.id.button_confirm:
                clickConfirm();
                break;
        }
    }

    private void clearAllChecked(){
        checkBoxCreateNew.setChecked(false);
        checkBoxExist.setChecked(false);
        checkBoxImport.setChecked(false);
    }

    /**
     * The chain tests new, then existing, then import. Because onClick keeps one box at a time,
     * the first match is the user's choice.
     */
    private void clickConfirm(){
        // 若要新建網狀網路
        if(checkBoxCreateNew.isChecked()) startInputNewPassword();

        // 若是擁有自己的網路
        else if(checkBoxExist.isChecked()) startInputExistMeshPassword();

        // 若要連接別人的網路
        else if(checkBoxImport.isChecked()) startReceiveData();

    }

    // 開始連接別人家的Bluetooth網路
    private void startReceiveData(){
        Intent intent = new Intent(this, BltcReceiveDataActivity.class);
        // This flag tells the receive screen it was opened from the setup flow; the settings menu
        // starts the same screen without it.
        intent.putExtra("From Build Type Activity", true);
        startActivity(intent);
    }

    // 啟動設定新的網路 密碼
    private void startInputNewPassword(){
        Intent intent = new Intent(this, BltcPasswordSettingActivity.class);
        intent.putExtra(BUILD_MESH_TYPE, NEW_MESH);
        startActivity(intent);
    }

    // 啟動輸入原有的網路密碼
    private void startInputExistMeshPassword(){
        Intent intent = new Intent(this, BltcPasswordSettingActivity.class);
        intent.putExtra(BUILD_MESH_TYPE, EXIST_MESH);
        startActivity(intent);
    }
}
