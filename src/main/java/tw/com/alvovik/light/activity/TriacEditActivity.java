/*
 * Edit menu for a triac light, built on BltcLightEditActivity. onCreate replaces the base list
 * with remove, rename, set mode, about and the appearance entry, and labels the remove entry with
 * the light's type. A click on the set-mode entry shows a warning whose button opens
 * TriacModeSelectActivity for this mesh address, while the base class handles the other entries.
 * The removal confirmation is overridden to use wording for the light's type.
 */
package tw.com.alvovik.light.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcLight;
import tw.com.alvovik.light.widget.BltcDialogConfirm;
import tw.com.alvovik.light.widget.BltcDialogMessage;

public class TriacEditActivity extends BltcLightEditActivity {

    private final String TAG = this.getClass().getSimpleName();
    private String actionModeSelec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Empties the list filled by the base class, so the adds below fix the item positions.
        adapter.clear();
        // The label ends with the enum name; any type other than Triac1_10V is labeled Triac0_10V.
        if(mDevice.type == BltcLight.LightType.Triac1_10V)
            stringRemoveLight = getString(R.string.triac_remove_prefix) + " " + BltcLight.LightType.Triac1_10V.name();
        else
            stringRemoveLight = getString(R.string.triac_remove_prefix) + " " + BltcLight.LightType.Triac0_10V.name();

        adapter.add(stringRemoveLight);
        adapter.add(stringRename);

        actionModeSelec = getString(R.string.triac_set_mode);
        adapter.add(actionModeSelec);

        adapter.add(stringAboutDevice);
        super.addChangeApperanceItem();
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.notifyDataSetChange();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Base handling runs first for every click, then the mode entry is matched by its text.
        super.onItemClick(parent, view, position, id);

        Object item = getItem(position);
        if(item.equals(actionModeSelec)) {
            showModifyTriacModeWarning();
        }
    }

    private void showModifyTriacModeWarning() {
        // No dialog is shown while isShowing is false.
        if(!isShowing) return;
        BltcDialogMessage dialogMessage = new BltcDialogMessage(this);
        dialogMessage.setTitle(getString(R.string.warnning_title));
        dialogMessage.setMessage(getString(R.string.triac_set_mode_warning_message));
        dialogMessage.setButtonName(getString(R.string.button_i_know));
        dialogMessage.show();

        // Tapping the dialog's button opens the mode selection screen.
        dialogMessage.setOnButtonClickListener(new BltcDialogMessage.OnButtonClickListener() {
            @Override
            public void onPositiveButtonClick(View v) {
                startTriacModeSelect();
            }
        });
    }

    private void startTriacModeSelect() {
        Intent intent = new Intent(this, TriacModeSelectActivity.class);
        // Passed under the key "meshAddress", not the "BltcExtraDeviceAddress" key other screens
        // here use.
        intent.putExtra("meshAddress", meshAddress);
        startActivity(intent);
    }

    @Override
    protected void showRemoveLightWarning(BltcDialogConfirm.OnButtonClickListener onButtonClickListener) {
        if(!isShowing) return;
        BltcDialogConfirm dialogConfirm = new BltcDialogConfirm(this);
        dialogConfirm.setTitle(getString(R.string.attention_title));

        // Uses the same type test as the remove label, so the label and the confirmation agree.
        if(mDevice.type == BltcLight.LightType.Triac1_10V)
            dialogConfirm.setMessage(getString(R.string.triac_1_10V_remove_confirm_message));
        else
            dialogConfirm.setMessage(getString(R.string.triac_remove_confirm_message));

        dialogConfirm.setButtonName(getString(R.string.button_confirm), getString(R.string.button_cancel));
        dialogConfirm.setOnButtonClickListener(onButtonClickListener);
        dialogConfirm.show();
    }

}
