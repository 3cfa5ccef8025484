package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

/**
 * Middle page of the guide. Swiping left opens page 4 and swiping right returns to page 1. Both
 * guide extras are passed on either way.
 */
public class BltcGuidePage3 extends BaseActivity {

    public static final String IS_SHOW_CHECKBOX = BltcGuidePage4.IS_SHOW_CHECKBOX;
    public static final String IS_MESH_SETTING_LEGAL = BltcGuidePage4.IS_MESH_SETTING_LEGAL;
    private ConstraintLayout contentLayout;
    private boolean isShowCheckBox;
    private boolean isMeshSettingLegal = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_guide_page3);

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
            startGuidePage(BltcGuidePage1.class, R.anim.slide_from_left, R.anim.slide_to_right);
        }

        @Override
        public void toLeft() {
            startGuidePage(BltcGuidePage4.class, R.anim.slide_from_right, R.anim.slide_to_left);
        }
    };

    private void startGuidePage(Class<?> page, int enterAnim, int exitAnim) {
        Intent intent = new Intent(this, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(IS_SHOW_CHECKBOX, isShowCheckBox);
        intent.putExtra(IS_MESH_SETTING_LEGAL, isMeshSettingLegal);
        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
        finish();
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
