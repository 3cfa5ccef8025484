package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import tw.com.alvovik.light.R;

/**
 * First page of the guide. Swiping left opens page 3 (there is no page 2); swiping right does
 * nothing. The guide extras are only passed on, page 4 is where they take effect; an extra the
 * caller did not set stays unset, so page 4 uses its default. BltcGuidePage3 is this page with its
 * own layout and swipes.
 */
public class BltcGuidePage1 extends BaseActivity implements LiteSwipeDetector.LiteSwipeListener {

    private ConstraintLayout contentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());

        contentLayout = (ConstraintLayout) findViewById(R.id.layout_guide_content);
        contentLayout.setOnTouchListener(onTouchListener);
        swipeDetector = new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(this);
    }

    protected int getLayoutId() {
        return R.layout.activity_bltc_guide_page1;
    }

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };
    private LiteSwipeDetector swipeDetector;

    @Override
    public void toRight() {

    }

    @Override
    public void toLeft() {
        // The next page comes in from the right.
        startGuidePage(BltcGuidePage3.class, R.anim.slide_from_right, R.anim.slide_to_left);
    }

    protected void startGuidePage(Class<?> page, int enterAnim, int exitAnim) {
        Intent intent = new Intent(this, page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(getIntent());
        startActivity(intent);
        overridePendingTransition(enterAnim, exitAnim);
        finish();
    }

    @Override
    public void onBackPressed() {
        return;
    }
}
