/*
 * Shows a list of quick settings passed in with the starting intent and reports the user's choice
 * back. Tapping an entry returns it under "CHOSEN_CONFIGURATION", and the settings button returns
 * "SHOW_SETTINGS" set to true. Both set RESULT_OK and then finish the activity.
 */
package de.melberio.eightbitwonders;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

public class QuickSettingsActivity extends BaseActivity {
    @Override // android.app.Activity
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quick_settings_activity);
        // From Lollipop on, the root gets top padding equal to the top system window inset, so the
        // list stays below the top system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final QuickSettingsActivity quickSettingsActivity = this;
            SystemBars.applyInsetsListener(this, windowInsets -> {
                int systemWindowInsetTop = windowInsets.getSystemWindowInsetTop();
                quickSettingsActivity.findViewById(R.id.quickSettingsRoot).setPadding(0, systemWindowInsetTop, 0, 0);
            });
        }
        // An extra that is not a List leaves the list empty, while the settings button below still
        // works.
        Serializable availableConfigurations = getIntent().getSerializableExtra("AVAILABLE_CONFIGURATIONS");
        getIntent().getBooleanExtra("IN_PAL_REGION", false);
        if (availableConfigurations instanceof List) {
            final ArrayAdapter<Emulation.QuickSetting> arrayAdapter = new ArrayAdapter<Emulation.QuickSetting>(this, android.R.layout.simple_list_item_1) {
                @Override
                public View getView(int position, View view, ViewGroup viewGroup) {
                    // A recycled view is reused as is and only its text is replaced; the cast to
                    // TextView relies on simple_list_item_1 giving one.
                    if (view == null) {
                        view = super.getView(position, view, viewGroup);
                    }
                    Emulation.QuickSetting item = getItem(position);
                    // The row shows the setting's title rather than its toString.
                    if (item != null) {
                        ((TextView) view).setText(item.getTitle());
                    }
                    return view;
                }
            };
            // Each element must be an Emulation.QuickSetting for getView and Serializable for the
            // cast on click.
            arrayAdapter.addAll((List) availableConfigurations);
            ListView listView = findViewById(R.id.quickSettingsList);
            listView.setAdapter(arrayAdapter);
            final QuickSettingsActivity quickSettingsActivity2 = this;
            // The chosen setting is returned whole, serialized into the result intent.
            listView.setOnItemClickListener((adapterView, view, position, id) -> {
                Intent intent = new Intent();
                intent.putExtra("CHOSEN_CONFIGURATION", (Serializable) arrayAdapter.getItem(position));
                quickSettingsActivity2.setResult(RESULT_OK, intent);
                quickSettingsActivity2.finish();
            });
        }
        final QuickSettingsActivity quickSettingsActivity3 = this;
        findViewById(R.id.showSettingsButton).setOnClickListener(view -> {
            Intent intent = new Intent();
            intent.putExtra("SHOW_SETTINGS", true);
            quickSettingsActivity3.setResult(RESULT_OK, intent);
            quickSettingsActivity3.finish();
        });
    }
}
