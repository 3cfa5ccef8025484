/*
 * Light edit screen for a repeater. It shows the Bluetooth icon, and tapping it returns the
 * repeater's MAC address to the caller and closes the screen. Its menu is replaced with remove,
 * rename and about entries, and the remove label is built from the Repeater type name.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.model.BltcLights;

public class RepeaterEditActivity extends BltcLightEditActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageBluetooth.setVisibility(View.VISIBLE);
        imageBluetooth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == imageBluetooth) {
                    setDirectConnect();
                }
            }
        });

        // The menu entries from the base screen are dropped so only these three remain.
        adapter.clear();
        stringRemoveLight = getString(R.string.triac_remove_prefix) + BltcLight.LightType.Repeater.name();
        adapter.add(stringRemoveLight);
        adapter.add(stringRename);
        adapter.add(stringAboutDevice);
    }

    private void setDirectConnect() {
        // Only mesh addresses from 0 to 0x7FFF are handled; any other address returns without
        // setting a result.
        if (meshAddress < 0 || meshAddress >= 0x8000) return;
        BltcLight bltcLight = BltcLights.getInstance().getByMeshAddress(meshAddress);

        Intent data = new Intent();
        // The caller receives the MAC address under this extra key together with the custom result
        // code, and the screen finishes at once.
        data.putExtra("The macAddress will be connected", bltcLight.macAddress);
        setResult(19475676, data);
        finish();
    }
}
