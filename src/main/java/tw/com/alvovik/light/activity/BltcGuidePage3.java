package tw.com.alvovik.light.activity;

import tw.com.alvovik.light.R;

/**
 * Middle page of the guide: BltcGuidePage1's page with its own text. Swiping left opens page 4
 * and swiping right returns to page 1; the guide extras are passed on either way.
 */
public class BltcGuidePage3 extends BltcGuidePage1 {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bltc_guide_page3;
    }

    @Override
    public void toRight() {
        startGuidePage(BltcGuidePage1.class, R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public void toLeft() {
        startGuidePage(BltcGuidePage4.class, R.anim.slide_from_right, R.anim.slide_to_left);
    }
}
