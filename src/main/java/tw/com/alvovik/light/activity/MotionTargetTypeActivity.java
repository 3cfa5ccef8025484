/*
 * Lets the user choose whether a motion target is a single light, a group or all, then hands that
 * choice to MotionSelectTargetActivity and passes its answer back to whatever started this screen.
 * Each option stores a type code and launches the selection screen with it under "BltcTargetType".
 * When the selection screen returns, onActivityResult copies the chosen target address into this
 * screen's own result (code 13002), or passes on a cancel, and then leaves.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.util.BltcDebug;

public class MotionTargetTypeActivity extends BaseActivity implements View.OnClickListener {
    private String TAG = MotionTargetTypeActivity.class.getSimpleName();

    /**
     * Type code sent to the selection screen: 1 for a light, 2 for a group, 3 for all. It is set
     * just before each launch.
     */
    private int mTargetType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_target_type);


        findViewById(R.id.imageBack).setOnClickListener(this);
        findViewById(R.id.imageLight).setOnClickListener(this);
        findViewById(R.id.imageGroup).setOnClickListener(this);
        findViewById(R.id.imageAll).setOnClickListener(this);
        findViewById(R.id.textLight).setOnClickListener(this);
        findViewById(R.id.textGroup).setOnClickListener(this);
        findViewById(R.id.textAll).setOnClickListener(this);
    }

    private void startSelectLight() {
        mTargetType = 1;
        startSelectTarget();
    }

    private void startSelectGroup() {
        mTargetType = 2;
        startSelectTarget();
    }

    private void startSelectAll() {
        mTargetType = 3;
        startSelectTarget();
    }

    private void startSelectTarget() {
        Intent intent = new Intent(this, MotionSelectTargetActivity.class);
        intent.putExtra("BltcTargetType", mTargetType);
        // Request code 13001 lets onActivityResult pick out the reply to this launch.
        startActivityForResult(intent, 13001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 13001) {
            // Any other result code for this request leaves the screen open with no result set.
            if (resultCode == 13002) {
                // A reply without the address extra gives 0.
                setResultTargetAddress(data.getIntExtra("Extra motion target address", 0));
            } else if (resultCode == RESULT_CANCELED) {
                setResultCanceled();
            }
        }
    }

    private void setResultTargetAddress(int targetAddress) {
        BltcDebug.DbgLog(TAG, "setResult targetAddress=" + targetAddress);
        Intent data = new Intent(this, MotionSelectTargetActivity.class);
        data.putExtra("Extra motion target address", targetAddress);
        setResult(13002, data);
        // The result is set before going back so that the caller receives it.
        super.onBackPressed();
    }

    private void setResultCanceled() {
        BltcDebug.DbgLog(TAG, "setResultCanceled");
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // The text and the image of each option share a case, so tapping either starts the same
        // selection.
        switch (v.getId()) {
            case R.id.imageBack:
                this.onBackPressed();
                break;
            case R.id.textLight:
            case R.id.imageLight:
                startSelectLight();
                break;
            case R.id.textGroup:
            case R.id.imageGroup:
                startSelectGroup();
                break;
            case R.id.textAll:
            case R.id.imageAll:
                startSelectAll();
                break;
        }
    }
}
