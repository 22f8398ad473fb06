/*
 * Builds a dialog for attaching an image URI to one of the emulation's fliplist slots. Each
 * labelled slot gets a header followed by one button per image the slot accepts. The image already
 * attached to that slot is shown with a disabled layout. Pressing an enabled button attaches its
 * image, and the dialog closes if attaching succeeds.
 */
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

public final class FliplistSelectView extends DialogsView.ViewDialogFragment {

    @Override
    int getContainerId() {
        return R.id.fliplistView;
    }

    @Override
    View createView(final LayoutInflater inflater, final EmulationActivity activity,
                    final Emulation emulation, final ControlStyles controlStyles,
                    final Serializable data) {
        // Images from the control styles take priority; only when that set is empty are the
        // default fliplist functions' URIs used, and the functions are then fetched for whichever
        // set was chosen.
        Set<Uri> fliplistTapes = controlStyles.getFileUris();
        if (fliplistTapes.isEmpty()) {
            fliplistTapes = emulation.getFliplistFunctions(null).getUris();
        }
        final Emulation.FliplistFunctions fliplistFunctions =
                emulation.getFliplistFunctions(fliplistTapes);
        final ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fliplist_layout, null);
        final TextView fliplistTitleView = view.findViewById(R.id.fliplistTitleView);
        fliplistTitleView.setVisibility(View.VISIBLE);
        fliplistTitleView.setText(R.string.fliplistTitle);
        final ViewGroup fliplistGroup = view.findViewById(R.id.fliplistGroup);
        // Recomputed for each image; false marks the image currently attached to the slot being
        // built.
        boolean selectable;

        // Slots follow the iteration order of the label map's keys, and all headers and buttons go
        // into one shared group.
        for (final int fliplistIndex : fliplistFunctions.getLabels().keySet()) {
            final TextView fliplistHeader =
                    (TextView) inflater.inflate(R.layout.fliplist_header_layout, null);
            fliplistHeader.setText(fliplistFunctions.getLabels().get(fliplistIndex));
            fliplistGroup.addView(fliplistHeader);
            for (final Uri image : fliplistTapes) {
                // Images this slot's functions do not accept get no button.
                if (fliplistFunctions.accepts(image)) {
                    // the image attached to this index gets the disabled layout, the others the normal one
                    selectable = fliplistFunctions.getAttached(fliplistIndex) == null ||
                            !Objects.equals(image.getPath(), fliplistFunctions.getAttached(fliplistIndex).getPath());
                    final Button fliplistButton =
                            (Button) inflater.inflate(selectable
                                            ? R.layout.fliplist_button_layout
                                            : R.layout.fliplist_button_disabled_layout,
                                    null);
                    fliplistButton.setText(image.getLastPathSegment());
                    // The slot index is stored as the button's tag.
                    fliplistButton.setTag(fliplistIndex);
                    if (!selectable) {
                        fliplistButton.setEnabled(false);
                        fliplistButton.setFocusable(false);
                    }
                    // Only enabled buttons get actions, so the attached image's button stays inert
                    // and unfocusable.
                    if (fliplistButton.isEnabled()) {
                        BaseActivity.setupButton(fliplistButton, () -> {
                            // If attaching fails the dialog stays open so another image can be
                            // picked; the second action passed simply dismisses it.
                            if (fliplistFunctions.attach(fliplistIndex, image)) {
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
    Serializable getDefaultState() {
        // No default state is returned; createView ignores its data argument.
        return null;
    }
}
