package de.melberio.eightbitwonders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The pause prompt after a time-machine jump: the machine waits at the point it travelled to until
 * the user resumes. Closing it runs the dismiss callback, which lets the emulation go on.
 */
public class PauseAfterTimeMachineDialog extends DialogsView.EmulationDialogFragment {
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pause_after_timemachine, container, false);
		// The button's action and its dismiss callback both close the dialog, so either way the
		// emulation goes on.
		BaseActivity.setupButton(view.findViewById(R.id.timeMachineContinue), this::dismiss, this::dismiss);
		// Posted so that focus is requested once the view is attached and laid out, ready for key
		// and gamepad input.
		view.post(() -> view.findViewById(R.id.timeMachineContinue).requestFocus());
		return view;
	}
}
