package de.melberio.eightbitwonders;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

public final class FliplistSelectView extends DialogsView.DialogContent {

    @Override
    int getLayoutId() {
        return ViewIds.fliplistView;
    }

    @Override
    View createView(final LayoutInflater inflater, final EmulationActivity activity,
                    final Emulation emulation, final ControlStyles controlStyles,
                    final Serializable data) {
        Set<Uri> fliplistTapes = controlStyles.getFliplistUris();
        if (fliplistTapes.isEmpty()) {
            fliplistTapes = emulation.getFliplistFunctions(null).getUris();
        }
        final Emulation.FliplistFunctions fliplistFunctions =
                emulation.getFliplistFunctions(fliplistTapes);
        final ViewGroup view = (ViewGroup) inflater.inflate(ControlLayoutIds.fliplistLayout, null);
        final TextView fliplistTitleView = view.findViewById(ViewIds.fliplistTitleView);
        fliplistTitleView.setVisibility(View.VISIBLE);
        fliplistTitleView.setText(StringIds.fliplistTitle);
        final ViewGroup fliplistGroup = view.findViewById(ViewIds.fliplistGroup);
        boolean doSet = true;

        for (final int fliplistIndex : fliplistFunctions.getLabels().keySet()) {
            final TextView fliplistHeader =
                    (TextView) inflater.inflate(ControlLayoutIds.fliplistHeaderLayout, null);
            fliplistHeader.setText(fliplistFunctions.getLabels().get(fliplistIndex));
            fliplistGroup.addView(fliplistHeader);
            for (final Uri onLoad : fliplistTapes) {
                if (fliplistFunctions.accepts(onLoad)) {
                    final Button fliplistButton =
                            (Button) inflater.inflate(doSet
                                            ? ControlLayoutIds.fliplistButtonLayout
                                            : ControlLayoutIds.fliplistButtonDisabledLayout,
                                    null);
                    fliplistButton.setText(onLoad.getLastPathSegment());
                    fliplistButton.setTag((Integer) fliplistIndex);
                    if (fliplistFunctions.getAttached(fliplistIndex) != null &&
                            Objects.equals(onLoad.getPath(),
                                    fliplistFunctions.getAttached(fliplistIndex).getPath())) {
                        fliplistButton.setEnabled(false);
                        fliplistButton.setFocusable(false);
                        doSet = false;
                    }
                    if (fliplistButton.isEnabled()) {
                        BaseActivity.setButtonActions(fliplistButton, () -> {
                            if (fliplistFunctions.attach(fliplistIndex, onLoad)) {
                                dismiss();
                            }
                        }, this::dismiss);
                    }
                    fliplistGroup.addView(fliplistButton);
                }
            }
        }

        return view;
    }

    @Override
    Serializable getDefaultData() {
        return null;
    }
}
