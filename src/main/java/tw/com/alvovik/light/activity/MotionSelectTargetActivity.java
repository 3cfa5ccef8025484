/*
 * Lets the user choose what a motion sensor controls, using the target type from the intent extra:
 * 1 for a light, 2 for a group, anything else for all devices. The adapter fills the grid for that
 * type. The OK/Cancel bar stays hidden until a grid item is tapped, except for type 3, where
 * nothing can be selected and the bar is shown at once. OK returns result code 13002 with the
 * target address, and Cancel returns RESULT_CANCELED. Both then close the screen.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class MotionSelectTargetActivity extends BaseActivity {

    private final String TAG = MotionSelectTargetActivity.class.getSimpleName();
    public static final String EXTRA_TARGET_TYPE = "BltcTargetType";

    private int mTargetType;

    private TextView textTargetType;
    private GridView gridTarget;
    private SelectTargetAdapter mAdapter;
    private BltcTwoButtonBarWhite twoButtonBarWhite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motion_select_target);

        // A missing extra is treated as type 1, a single light.
        mTargetType = getIntent().getIntExtra(EXTRA_TARGET_TYPE, 1);

        findViewById(R.id.imageBack3).setOnClickListener(backButtonListener);

        mAdapter = new SelectTargetAdapter(this, mTargetType);
        mAdapter.setOnItemClickListeners(onItemClickListener);
        gridTarget = (GridView) findViewById(R.id.gridTarget);
        gridTarget.setAdapter(mAdapter);

        twoButtonBarWhite = (BltcTwoButtonBarWhite) findViewById(R.id.twoButtonBarMotionSettingTwo);
        twoButtonBarWhite.setOnTwoButtonClickListener(onTwoButtonClickListener);

        // Target type 3: all devices, nothing to select.
        if (mTargetType == 3) {

            gridTarget.setNumColumns(1);
            mAdapter.setSelectedMode(BltcIconListAdapter.SelectMode.NO_SELECT);
        } else {

            // For the other types the bar appears only through onItemClickListener, so OK cannot
            // be pressed before something is selected.
            twoButtonBarWhite.setVisibility(View.INVISIBLE);
        }

        textTargetType = (TextView) findViewById(R.id.textTargetType);

        // Any type other than 1 or 2 gets the all-devices label. For example, type 4 shows that
        // label but keeps grid selection and the hidden bar, because only the value 3 is
        // special-cased above.
        switch (mTargetType) {

            case 1:
                textTargetType.setText(R.string.switch_target_light);
                break;
            case 2:
                textTargetType.setText(R.string.switch_target_group);
                break;
            default:
                textTargetType.setText(R.string.switch_target_all);
                break;
        }
    }

    private View.OnClickListener backButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            onBackPressed();
        }
    };

    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {

        @Override
        public void onItemClick(int position) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Each tap only reveals the bar. The chosen address is read from the adapter
                    // when OK is pressed.
                    twoButtonBarWhite.setVisibility(View.VISIBLE);
                }
            });
        }
    };

    private BltcTwoButtonBar.OnTwoButtonClickListener onTwoButtonClickListener = new BltcTwoButtonBar.OnTwoButtonClickListener() {

        @Override
        public void clickLeft() {

            // Ok
            setResultTargetAddress();
        }

        @Override
        public void clickRight() {

            // Cancel
            setResultCanceled();
        }
    };

    private void setResultTargetAddress() {

        int targetAdr;
        if (mTargetType == 3) {
            // Type 3 returns the fixed value 0xFFFF instead of an adapter selection.
            targetAdr = 0xFFFF;
        } else {
            // The result is whatever the adapter currently holds as selected, read when OK is
            // pressed.
            targetAdr = mAdapter.getSelectedAddress();
        }

        Intent intent = new Intent();
        intent.putExtra("Extra motion target address", targetAdr);
        setResult(13002, intent);
        // setResult is called before the screen closes, so the caller receives the code and the
        // address.
        super.onBackPressed();
    }

    private void setResultCanceled() {

        BltcDebug.DbgLog(TAG, "setResultCanceled");

        Intent intent = new Intent();
        // An empty intent comes back with the cancel code, so there is no target address for the
        // caller to read.
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }
}
