/*
 * Lets the user pick what a switch controls: a light, a group or all devices, chosen by the
 * "BltcSwitchTargetType" extra (1, 2 or 3, default 1). The choice goes back to the caller as an
 * int[4] under "Extra Control Group". For types 1 and 2 the confirm/cancel bar stays hidden until
 * a grid item is clicked; for type 3 the grid has one column with selection off and the bar is
 * visible at once. Confirm builds the array in getControlGroup and closes with result code 73246;
 * cancel closes with RESULT_CANCELED. Only element 0 is set; the other three stay 0.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcGroup;
import tw.com.alvovik.light.model.BltcGroups;
import tw.com.alvovik.light.model.BltcIconListAdapter;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;
import tw.com.alvovik.light.util.BltcDebug;
import tw.com.alvovik.light.widget.BltcTwoButtonBar;
import tw.com.alvovik.light.widget.BltcTwoButtonBarWhite;

public class SwitchSelectTargetActivity extends BaseActivity implements View.OnClickListener {

    private final String TAG = this.getClass().getSimpleName();
    private ImageView imageBack;
    private BltcTwoButtonBarWhite twoButtonBarWhite;
    private GridView gridTarget;
    private SelectTargetAdapter mAdapter;

    private int mTargetType;
    private TextView textTargetType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_select_target);

        // 目標類型: 1 = 燈泡, 2 = Group, 3 = 所有設備
        mTargetType = getIntent().getIntExtra("BltcSwitchTargetType", 1);

        imageBack = findViewById(R.id.imageBack3);
        imageBack.setOnClickListener(this);

        //設定下方按鈕物件onClick
        twoButtonBarWhite = findViewById(R.id.twoButtonBarMotionSettingTwo);
        twoButtonBarWhite.setLeftButtonName(getString(R.string.button_confirm));
        twoButtonBarWhite.setRightButtonName(getString(R.string.button_cancel));
        twoButtonBarWhite.setOnTwoButtonClickListener(new BltcTwoButtonBar.OnTwoButtonClickListener() {
            @Override
            public void clickLeft() {
                int[] controlGroup = getControlGroup();
                setResultOfControlGroup(controlGroup);
            }

            @Override
            public void clickRight() {
                setResultCanceled();
            }
        });

        gridTarget = findViewById(R.id.gridTarget);
        mAdapter = new SelectTargetAdapter(this, mTargetType);
        mAdapter.setOnItemClickListeners(onItemClickListener);
        gridTarget.setAdapter(mAdapter);

        if (mTargetType == 3) {
            gridTarget.setNumColumns(1);
            mAdapter.setSelectedMode(BltcIconListAdapter.SelectMode.NO_SELECT);
        } else {
            //不顯示下方按鈕物件
            twoButtonBarWhite.setVisibility(View.INVISIBLE);
        }

        textTargetType = findViewById(R.id.textTargetType);
        updateTextTargetType();
    }

    //設定顯示燈泡/Group/所有設備
    private void updateTextTargetType() {
        // A type outside 1 to 3 matches no case and leaves the label text unchanged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (mTargetType) {
                    case 1: {
                        textTargetType.setText(R.string.switch_target_light);
                        break;
                    }
                    case 2: {
                        textTargetType.setText(R.string.switch_target_group);
                        break;
                    }
                    case 3: {
                        textTargetType.setText(R.string.switch_target_all);
                        break;
                    }
                }
            }
        });
    }

    //返回上一頁
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageBack3) {
            onBackPressed();
        }
    }

    //每一GRID設置點選事件
    private BltcIconListAdapter.OnItemClickListener onItemClickListener = new BltcIconListAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Any item click shows the bar; nothing hides it again.
            twoButtonBarWhite.setVisibility(View.VISIBLE);
        }
    };

    //將選定目標設定至成 Control_Group[]的值
    private int[] getControlGroup() {
        // Elements 1 to 3 are left at 0 on every path below.
        int[] controlGroup = new int[4];
        Arrays.fill(controlGroup, 0);

        String targetName;
        BltcLight light;
        BltcGroups groups;
        BltcGroup group;
        BltcLights lights;
        int targetPosition;
        if (mTargetType == 1) {
            targetName = mAdapter.getSelectedName();
            lights = BltcLights.getInstance();
            // The light is looked up by the selected name; when none matches, element 0 stays 0.
            light = lights.get(targetName);
            if (light != null) {
                controlGroup[0] = light.meshAddress;
            }
        } else if (mTargetType == 2) {
            targetName = mAdapter.getSelectedName();
            groups = BltcGroups.getInstance();
            group = groups.get(targetName);
            if (group != null) {
                controlGroup[0] = group.meshAddress;
            } else {
                // When no group has the selected name, the grid position is turned into an
                // address. For example, position 2 gives 32768 + 1 + 2 = 32771.
                targetPosition = mAdapter.getSelectedPosition();
                controlGroup[0] = 32768 + 1 + targetPosition;
            }
        } else {
            // 0xFFFF: 所有設備
            controlGroup[0] = 65535;
        }

        return controlGroup;
    }

    //設定activity return值,傳遞變數取得長度為4的物件
    //接收此 activity 返回值的前端會收到 resultCode = 73246
    private void setResultOfControlGroup(int[] controlGroup) {
        BltcDebug.DbgLog(TAG, "setResultOfControlGroup, controlGroup[0]=" + controlGroup[0]);
        Intent intent = new Intent();
        intent.putExtra("Extra Control Group", controlGroup);
        // The result is set before the inherited back handling closes the screen, so the caller
        // receives it.
        setResult(73246, intent);
        super.onBackPressed();
    }

    //取消選擇，透過 setResult() 回傳 RESULT_CANCELED 後返回上頁
    private void setResultCanceled() {
        BltcDebug.DbgLog(TAG, "setResultCanceled");
        // Sends an empty intent along with the cancel code, then closes the screen the same way as
        // confirm.
        setResult(RESULT_CANCELED, new Intent());
        super.onBackPressed();
    }
}
