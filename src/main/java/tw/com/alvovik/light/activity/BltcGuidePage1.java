package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

/**
 * First page of the guide. Swiping left opens page 3 (there is no page 2); swiping right does
 * nothing. Both guide extras are only passed on, page 4 is where they take effect.
 */
public class BltcGuidePage1 extends BaseActivity {

    public static final String IS_SHOW_CHECKBOX = BltcGuidePage4.IS_SHOW_CHECKBOX;
    public static final String IS_MESH_SETTING_LEGAL = BltcGuidePage4.IS_MESH_SETTING_LEGAL;
    private ConstraintLayout contentLayout;
    private boolean isShowCheckBox;
    private boolean isMeshSettingLegal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_guide_page1);

        // Same defaults as page 4, so a caller that sets no extra behaves the same on every page.
        isShowCheckBox = getIntent().getBooleanExtra(IS_SHOW_CHECKBOX, true);
        isMeshSettingLegal = getIntent().getBooleanExtra(IS_MESH_SETTING_LEGAL, true);
        contentLayout = (ConstraintLayout) findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };
    private LiteSwipeDetector swipeDetector;
    private LiteSwipeDetector.LiteSwipeListener swipeListener = new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {

        }

        @Override
        public void toLeft() {
            startGuidePage3();
        }
    };

    private void startGuidePage3() {
        Intent intent = new Intent(this, BltcGuidePage3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(IS_SHOW_CHECKBOX, isShowCheckBox);
        intent.putExtra(IS_MESH_SETTING_LEGAL, isMeshSettingLegal);
        startActivity(intent);
        // The next page comes in from the right.
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        finish();
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
