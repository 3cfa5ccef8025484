/*
 * Shows the last page of the setup guide and decides where the app goes when the user leaves it.
 * Two boolean extras come in with the intent and both default to true. A right swipe on the
 * content area goes back to page 3 and passes both flags along. The button either saves the
 * checkbox choice and opens the light list or the build-type screen, or, when the checkbox is
 * hidden, opens system settings. The back key is swallowed, so the swipe and the button are the
 * only ways out.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Locale;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.MiscSetting;

public class BltcGuidePage4 extends BaseActivity
        implements View.OnClickListener {

    public static final String IS_SHOW_CHECKBOX="is_show_guide_page_checkbox";
    public static final String IS_MESH_SETTING_LEGAL="is_mesh_setting_legal";
    private ConstraintLayout contentLayout;
    private CheckBox checkDoNotShowGuide;
    private boolean isShowCheckBox;
    private TextView buttonText;
    private boolean isMeshSettingLegal=true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bltc_guide_page4);

        // A missing extra counts as true, so a plain launch shows the checkbox and treats the mesh
        // settings as legal.
        isShowCheckBox=getIntent().getBooleanExtra(IS_SHOW_CHECKBOX,true);
        isMeshSettingLegal=getIntent().getBooleanExtra(IS_MESH_SETTING_LEGAL,true);
        contentLayout=(ConstraintLayout) findViewById(R.id.layout_guide_content);
        // Every touch on the content area goes to the swipe detector, which calls swipeListener
        // when it sees a swipe.
        contentLayout.setOnTouchListener(onTouchListener);
        swipeDetector=new LiteSwipeDetector();
        swipeDetector.setLiteSwipeListener(swipeListener);

        checkDoNotShowGuide=(CheckBox) findViewById(R.id.check_do_not_show_guide);
        if(!isShowCheckBox){
            checkDoNotShowGuide.setVisibility(View.GONE);
        }

        buttonText=(TextView) findViewById(R.id.button_text);
        buttonText.setOnClickListener(this);
        // The button text is set to 18 (scaled units) only when the default locale's language is
        // Japanese.
        if(Locale.getDefault().getLanguage().equals(Locale.JAPAN.getLanguage())){
            buttonText.setTextSize(18);
        }
    }

    private View.OnTouchListener onTouchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return swipeDetector.detectSwipe(event);
        }
    };
    private LiteSwipeDetector swipeDetector;
    private LiteSwipeDetector.LiteSwipeListener swipeListener=new LiteSwipeDetector.LiteSwipeListener() {
        @Override
        public void toRight() {
            startGuidePage3();
        }

        @Override
        public void toLeft() {

        }
    };
    /**
     * Both flags are passed back so page 3 keeps the same checkbox and routing state. finish()
     * removes this page, and the slide animation makes it look like a backward move.
     */
    private void startGuidePage3(){
        Intent intent = new Intent(this, BltcGuidePage3.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(IS_SHOW_CHECKBOX,isShowCheckBox);
        intent.putExtra(IS_MESH_SETTING_LEGAL,isMeshSettingLegal);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        finish();
    }
    @Override
    public void onBackPressed() {
        // This does not call super, so the back key does nothing here.
        return;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.button_text) {
            if(isShowCheckBox) {
                // Saves the inverse of the checkbox: ticking "do not show" stores false, so the
                // guide is not shown next time.
                MiscSetting.saveIsShowGuidePage(this, !checkDoNotShowGuide.isChecked());
                if(isMeshSettingLegal){
                    StartBltcGridLightListActivity();
                }else{
                    StartBltcSelectBuildTypeActivity();
                }
            }else{
                StartBltcSystemSettingActivity();
            }
        }
    }

    private void StartBltcGridLightListActivity() {
        Intent intent = new Intent(this, BltcGridLightListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        this.finish();
    }
    private void StartBltcSystemSettingActivity() {
        Intent intent = new Intent(this, BltcSystemSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
    private void StartBltcSelectBuildTypeActivity() {
        Intent intent = new Intent(this, BltcSelectBuildTypeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
