/*
 * First page of a switch's settings, for the mesh address in the "BltcExtraDeviceAddress" extra. A
 * left swipe on the content area checks that switch's status in BltcLights. If it is not OFFLINE,
 * SwitchSettingTwoActivity opens with a slide animation and this page finishes; otherwise
 * SwitchGuideActivity opens on top and this page stays. The settings icon opens
 * SwitchEditActivity, the back icon goes back, and right swipes do nothing.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.telink.bluetooth.light.ConnectionStatus;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLights;

// 智慧開關設定第一頁,左滑切換至下一頁
public class SwitchSettingOneActivity extends BaseActivity {

    private String TAG = getClass().getSimpleName();

    private int mSwitchAddr = 0;

    private Handler mHandler;
    private LiteSwipeDetector swipeDetector;
    private ConstraintLayout layoutContent;
    private ImageView imageEdit;
    private ImageView imageBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_switch_setting_one);

        mHandler = new Handler();
        mSwitchAddr = getIntent().getIntExtra("BltcExtraDeviceAddress", 0);

        //判斷滑動改變頁面
        layoutContent = findViewById(R.id.layoutContent);
        // The listener reads swipeDetector only when a touch arrives, which is after the field is
        // assigned just below. Its return value tells the view whether the event was consumed.
        layoutContent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return swipeDetector.detectSwipe(event);
            }
        });
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        //點選右上角設定鈕,開啟編輯頁面
        imageEdit = findViewById(R.id.imageSetting);
        imageEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageEdit) {
                    startSwitchEdit();
                }
            }
        });

        //點選左上角返回鈕
        imageBack = findViewById(R.id.imageBack);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBack) {
                    onBackPressed();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //判斷智慧開關燈泡狀態是否為離線或連線
    private boolean isSwitchWakeUp() {
        // The switch is looked up again on each call, so status changes recorded in BltcLights
        // since onCreate are seen.
        return BltcLights.getInstance().getByMeshAddress(mSwitchAddr).status != ConnectionStatus.OFFLINE;
    }

    //手指滑動觸發LiteSwipeDetector.LiteSwipeListener()
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toLeft() {
            //判斷智慧開關燈泡狀態是否為離線或連線
            if (isSwitchWakeUp()) {
                //開啟SwitchSettingTwoActivity
                startSwitchSettingTwo();
                // This page finishes only in the online branch, so going back from the second page
                // skips it; the guide branch keeps it in the stack.
                finish();
            } else {
                //開啟SwitchGuideActivity
                startSwitchGuide();
            }
        }

        @Override
        public void toRight() {
        }
    };

    @Override
    protected void onDestroy() {
        // Drops any callbacks or messages still queued on mHandler as the activity goes away.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void startSwitchGuide() {
        Intent intent = new Intent(this, SwitchGuideActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
    }

    //切換switch設定頁面
    private void startSwitchSettingTwo() {
        Intent intent = new Intent(this, SwitchSettingTwoActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
        // Called right after startActivity so the new screen slides in from the right while this
        // one slides out to the left.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    //開啟switch編輯設定頁面
    private void startSwitchEdit() {
        Intent intent = new Intent(this, SwitchEditActivity.class);
        intent.putExtra("BltcExtraDeviceAddress", mSwitchAddr);
        startActivity(intent);
    }
}
