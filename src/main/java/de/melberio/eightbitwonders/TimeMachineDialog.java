/*
 * Embedded dialog for choosing an index in the emulation's time-machine range. A seek bar covers
 * the range as offsets from a base index kept in TimeMachineState, so a rebuilt view returns to
 * the same range and selected point. Moving the bar previews the screenshot and label for that
 * index. Tapping the screenshot or the resume button travels to the index, and the save button
 * hands the index and its screenshot to the save-states dialog.
 */
package de.melberio.eightbitwonders;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.Serializable;

public final class TimeMachineDialog extends DialogsView.ViewDialogFragment {
    /**
     * Serializable so the state can be kept and handed back to createView; -1 in either field
     * means not yet set.
     */
    static class TimeMachineState implements Serializable {
        private int baseOffset = -1;
        private int selectedOffset = -1;
    }

    @Override // de.melberio.eightbitwonders.DialogsView.ViewDialogFragment
    boolean isEmbedded() {
        return true;
    }

    @Override // de.melberio.eightbitwonders.DialogsView.ViewDialogFragment
    View createView(LayoutInflater layoutInflater, EmulationActivity emulationActivity, Emulation emulation, ControlStyles controlStyles, Serializable state) {
        return buildTimeMachineView(layoutInflater, emulationActivity, emulation, controlStyles, (TimeMachineState) state);
    }

    @Override // de.melberio.eightbitwonders.DialogsView.ViewDialogFragment
    TimeMachineState getDefaultState() {
        return new TimeMachineState();
    }

    View buildTimeMachineView(final LayoutInflater layoutInflater, final EmulationActivity emulationActivity, Emulation emulation, ControlStyles controlStyles, final TimeMachineState timeMachineState) {
        final Emulation.TimeMachineFunctions timeMachineFunctions = emulation.getTimeMachineFunctions();
        final View view = layoutInflater.inflate(R.layout.time_machine_dialog, null, false);
        final SeekBar seekBar = view.findViewById(R.id.timeMachineSeekBar);
        // The base is set only the first time, so later rebuilds keep the same offsets even if
        // getFirstIndex returns a different value.
        if (timeMachineState.baseOffset < 0) {
            timeMachineState.baseOffset = timeMachineFunctions.getFirstIndex();
        }
        // For example, a first index of 40 and a last index of 100 give a maximum of 60, and
        // progress 15 stands for index 55.
        seekBar.setMax(timeMachineFunctions.getLastIndex() - timeMachineState.baseOffset);
        // The unset value -1 maps to 0, which is the base index itself.
        seekBar.setProgress(timeMachineState.selectedOffset > 0 ? timeMachineState.selectedOffset : 0);
        Bitmap screenshot = timeMachineFunctions.getScreenshot(seekBar.getProgress() + timeMachineState.baseOffset);
        final View resumeButton = view.findViewById(R.id.timeMachineResume);
        final ImageView imageView = view.findViewById(R.id.timeMachineScreenshot);
        imageView.setImageBitmap(screenshot);
        // Opens the save-states dialog for the chosen index and its screenshot, then closes this
        // one.
        BaseActivity.setupButton(view.findViewById(R.id.timeMachineSaveState), () -> {
            getDialogsView().showDialogWithArgs(DialogsView.DialogType.SAVESTATES, SaveStatesDialog.createArguments(emulationActivity, timeMachineFunctions.getScreenshot(seekBar.getProgress() + timeMachineState.baseOffset), seekBar.getProgress() + timeMachineState.baseOffset));
            dismiss();
        }, this::dismiss);
        final TextView textView = view.findViewById(R.id.timeMachinePosition);
        textView.setText(DialogsView.ViewDialogFragment.formatSpeed(layoutInflater.getContext(), seekBar.getProgress() + timeMachineState.baseOffset));
        // Shows the chosen screenshot as the current frame, when there is one, before travelling.
        // It then requests resume on close and dismisses.
        Runnable runnable = () -> {
            Bitmap selectedScreenshot = timeMachineFunctions.getScreenshot(seekBar.getProgress() + timeMachineState.baseOffset);
            if (selectedScreenshot != null) {
                emulationActivity.setFrameBitmap(emulationActivity.getViewModel().getFrameId(), selectedScreenshot);
            }
            timeMachineFunctions.travelTo(seekBar.getProgress() + timeMachineState.baseOffset);
            setResumeOnClose(true);
            dismiss();
        };
        // The screenshot and the resume button share the travel action, and both get dismiss as
        // the second action, as the save button does.
        BaseActivity.setupButton(imageView, runnable, this::dismiss);
        BaseActivity.setupButton(resumeButton, runnable, this::dismiss);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user moves update the preview, the label and the stored offset, which a
                // rebuilt view then restores.
                if (fromUser) {
                    imageView.setImageBitmap(timeMachineFunctions.getScreenshot(timeMachineState.baseOffset + progress));
                    textView.setText(DialogsView.ViewDialogFragment.formatSpeed(layoutInflater.getContext(), timeMachineState.baseOffset + progress));
                    timeMachineState.selectedOffset = progress;
                }
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override // android.widget.SeekBar.OnSeekBarChangeListener
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return view;
    }
}
