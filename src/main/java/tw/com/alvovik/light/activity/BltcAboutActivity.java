/*
 * Fills one text view from a string template when the screen is created and sends the back icon
 * through the normal back handling; nothing changes after onCreate.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.alvovik.light.BuildConfig;
import tw.com.alvovik.light.R;

/**
 * About the app: shows the app's version name from BuildConfig. The back icon closes the screen.
 */
public class BltcAboutActivity extends BaseActivity implements View.OnClickListener {

    private ImageView imageBack;
    private TextView textVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bltc_about);

        imageBack = (ImageView) findViewById(R.id.image_back);
        imageBack.setOnClickListener(this);

        textVersion = (TextView) findViewById(R.id.text_app_version);
        // VERSION_NAME is substituted into the about_app_version template, so the wording around
        // the version and its position come from the string resource.
        textVersion.setText(String.format(getString(R.string.about_app_version), BuildConfig.VERSION_NAME));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                onBackPressed();
                break;
        }
    }
}
