/*
 * Reuses the switch edit screen for a remote. It changes only the remove-confirmation dialog text
 * and the menu, which offers remove, rename and about-device in that order.
 */
package tw.com.alvovik.light.activity;

import android.os.Bundle;

import androidx.core.content.ContextCompat;

import tw.com.alvovik.light.R;
import tw.com.alvovik.light.model.BltcMenuAdapter;

public class RemoteEditActivity extends SwitchEditActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRemoveDialogTitleAndMsg(getString(R.string.attention_title), getString(R.string.remote_remove_warning_message));
    }

    @Override
    protected void setEditAction() {
        stringRemove = getString(R.string.remote_remove);
        stringRename = getString(R.string.light_edit_rename);
        stringAboutDevice = getString(R.string.about_device);
        // The list is cleared first so that calling this again replaces the three entries instead
        // of adding them twice.
        editAction.clear();
        editAction.add(stringRemove);
        editAction.add(stringRename);
        editAction.add(stringAboutDevice);

        // A fresh adapter over editAction is installed, and clicks go to this activity's item
        // handler.
        mAdapter = new BltcMenuAdapter(this, editAction);
        mAdapter.setTextColor(ContextCompat.getColor(this, R.color.white));
        listEdit.setAdapter(mAdapter);
        listEdit.setOnItemClickListener(this);
        mAdapter.notifyDataSetChanged();
    }
}
