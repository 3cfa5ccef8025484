/*
 * Middle step of choosing a switch target: tapping the icon or label for light, group or all
 * records the type and starts SwitchSelectTargetActivity with it. The chosen control group comes
 * back through onActivityResult and is handed up to the caller under SwitchSettingTwoActivity's
 * result code and extra key; any other outcome returns RESULT_CANCELED. Both result paths then
 * leave through the inherited back handling.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class SwitchTargetTypeActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();

    /**
     * Key for the target type passed to SwitchSelectTargetActivity, holding one of the three
     * values below.
     */
    public static final String EXTRA_SWITCH_TARGET_TYPE = "BltcSwitchTargetType";
    public static final int TARGET_TYPE_LIGHT = 0x01;
    public static final int TARGET_TYPE_GROUP = 0x02;
    public static final int TARGET_TYPE_ALL = 0x03;

    private ImageView imageLight;
    private TextView textLight;

    private ImageView imageGroup;
    private TextView textGroup;

    private ImageView imageAll;
    private TextView textAll;

    private int mTargetType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_switch_target_type);

        imageLight = findViewById(R.id.imageLight);
        imageLight.setOnClickListener(this);
        textLight = findViewById(R.id.textLight);
        textLight.setOnClickListener(this);

        imageGroup = findViewById(R.id.imageGroup);
        imageGroup.setOnClickListener(this);
        textGroup = findViewById(R.id.textGroup);
        textGroup.setOnClickListener(this);

        imageAll = findViewById(R.id.imageAll);
        imageAll.setOnClickListener(this);
        textAll = findViewById(R.id.textAll);
        textAll.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // The icon and label of each option share one case, so either starts the same selection.
        switch (v.getId()) {
            case R.id.imageLight:
            case R.id.textLight:
                mTargetType = TARGET_TYPE_LIGHT;
                startSelectTarget();
                break;
            case R.id.imageGroup:
            case R.id.textGroup:
                mTargetType = TARGET_TYPE_GROUP;
                startSelectTarget();
                break;
            case R.id.imageAll:
            case R.id.textAll:
                mTargetType = TARGET_TYPE_ALL;
                startSelectTarget();
                break;
            default:
                break;
        }
    }

    private void startSelectTarget() {
        Intent intent = new Intent(this, SwitchSelectTargetActivity.class);
        intent.putExtra(EXTRA_SWITCH_TARGET_TYPE, mTargetType);
        // Reuses the caller's request code, so one code travels down the chain and back up.
        startActivityForResult(intent, SwitchSettingTwoActivity.REQUEST_SET_CONTROL_GROUPS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        BltcDebug.DbgLog(TAG, "onActivityResult,requestCode=" + requestCode + ",resultCode=" + resultCode);

        if((requestCode == SwitchSettingTwoActivity.REQUEST_SET_CONTROL_GROUPS) && (resultCode == SwitchSettingTwoActivity.RESULT_SET_CONTROL_GROUPS)) {
            setResultOfControlGroup(data.getIntArrayExtra(SwitchSettingTwoActivity.EXTRA_CONTROL_GROUP));
        }
        else {
            setResultCanceled();
        }
    }

    /**
     * A null array leaves this screen open with no result set. Otherwise the array is passed on
     * unchanged.
     */
    private void setResultOfControlGroup(int[] controlGroup) {
        if(controlGroup == null) {
            Log.d(TAG, "setResultOfControlGroup(), controlGroup is null");
            return;
        }

        BltcDebug.DbgLog(TAG, "setResultOfControlGroup,controlGroup[0]=" + controlGroup[0]);

        Intent intent = new Intent();
        intent.putExtra(SwitchSettingTwoActivity.EXTRA_CONTROL_GROUP, controlGroup);
        setResult(SwitchSettingTwoActivity.RESULT_SET_CONTROL_GROUPS, intent);
        // Called only after setResult, so the result is in place when the inherited back handling
        // runs.
        super.onBackPressed();
    }

    private void setResultCanceled() {
        BltcDebug.DbgLog(TAG, "setResultCanceled");

        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
