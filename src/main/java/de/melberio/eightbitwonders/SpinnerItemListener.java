/*
 * Connects spinner selection to the settings view: the chosen preset's id is queued as a string
 * change under the spinner's tag key, scoped by the owner view's id, and the owner then rebuilds
 * its parameter rows for that preset.
 */
package de.melberio.eightbitwonders;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
    final ShaderSettingsView owner;
    final Spinner spinner;
    final SettingsStore settings;

    SpinnerItemListener(ShaderSettingsView owner, Spinner spinner, SettingsStore settings) {
        this.owner = owner;
        this.spinner = spinner;
        this.settings = settings;
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int index, long id) {
        // Uses the spinner's own position; a negative value means nothing is selected, so nothing
        // is stored.
        int position = spinner.getSelectedItemPosition();
        if (position >= 0) {
            ShaderSettingsView.ShaderPreset selected = (ShaderSettingsView.ShaderPreset) spinner
                    .getItemAtPosition(position);
            settings.queueStringChange(owner.getId(), spinner.getTag().toString(), selected.getId());
            owner.populateShaderSettings(settings, selected);
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {

    }
}
