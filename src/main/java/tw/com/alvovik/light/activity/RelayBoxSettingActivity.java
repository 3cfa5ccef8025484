/*
 * Settings screen for a relay box. It hides the inherited scenes icon and shows a relay-box
 * fragment bound to the inherited meshAddress.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.fragments.RelayBoxFragment;
import tw.com.alvovik.light.util.BltcDebug;

public class RelayBoxSettingActivity extends BltcLightSettingActivity {
    RelayBoxFragment relayBoxFragment;
    private String TAG = this.getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setScenesIconHide(true);

    }

    @Override
    protected void setFragment() {
        // A new fragment is built on each call and given the address before it is swapped into the
        // layout_fragment container.
        relayBoxFragment = new RelayBoxFragment();
        relayBoxFragment.setMeshAddr(meshAddress);
        startRelayBoxSetting();
    }

    protected void startRelayBoxSetting() {
        BltcDebug.DbgLog(TAG, "startRelayBoxSetting fragment, meshAddr=" + meshAddress);
        fragmentManager.beginTransaction().replace(R.id.layout_fragment, relayBoxFragment).commit();
    }


}
