/*
 * Shows the activity_test_new_widget layout and nothing more; onResume only defers to the base
 * class.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;
import android.widget.GridView;

import tw.com.alvovik.light.R;

public class TestNewWidgetActivity extends BaseActivity {

    private final String TAG = this.getClass().getSimpleName();
    private GridView gridtest;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_new_widget);

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
