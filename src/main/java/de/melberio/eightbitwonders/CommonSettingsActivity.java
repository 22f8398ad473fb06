/*
 * Shows a settings screen where the user picks one of two video standards, stored globally as the
 * integer 0 or 1. It preselects the stored choice or a default and reveals that standard's option
 * panel. When confirmed, it saves the selection and closes.
 */
package de.melberio.eightbitwonders;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

/**
 * screen to configure common emulator settings like the video standard used
 */
public final class CommonSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_settings_layout);
        // Only on Lollipop and later, the root is padded by the top system window inset so content
        // clears the top system bar; the sides and bottom stay zero.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final CommonSettingsActivity activity = this;
            SystemBars.applyInsetsListener(this, windowInsets ->
                    activity.findViewById(R.id.settingsRoot)
                            .setPadding(0, windowInsets.getSystemWindowInsetTop(), 0, 0));
        }

        final Useropts useropts = new Useropts(this);

        int videoStandard = useropts.getIntegerValue("GLOBAL_VIDEOSTANDARD", -1);
        // -1 means no value was stored, so the default comes from the emulation view; for example,
        // preferring the second standard gives 1.
        if (videoStandard == -1) {
            videoStandard = EmulationView.prefersSecondVideoStandard() ? 1 : 0;
        }
        // Only the chosen standard's option panel is made visible; the other keeps its layout
        // visibility.
        if (videoStandard == 1) {
            ((RadioButton) findViewById(R.id.videoStandard1Radio)).setChecked(true);
            findViewById(R.id.videoStandard1Options).setVisibility(View.VISIBLE);
        } else {
            ((RadioButton) findViewById(R.id.videoStandard0Radio)).setChecked(true);
            findViewById(R.id.videoStandard0Options).setVisibility(View.VISIBLE);
        }

        final CommonSettingsActivity activity = this;
        findViewById(R.id.confirmButton).setOnClickListener(v -> {
            // The selection is read at confirm time and saved as 1 only if the standard-1 radio is
            // checked; anything else saves 0.
            final int selectedStandard = ((RadioButton)
                    activity.findViewById(R.id.videoStandard1Radio)).isChecked () ? 1 : 0;
            useropts.setValue(Useropts.Scope.GLOBAL, "GLOBAL_VIDEOSTANDARD", selectedStandard);
            activity.finish();
        });
    }

}
