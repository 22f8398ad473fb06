package de.melberio.eightbitwonders;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import java.io.Serializable;

/**
 * The list of save states (its content comes with the save-state work).
 */
public class SaveStatesDialog extends DialogsView.ViewDialogFragment {
	/** Arguments for the dialog: the screenshot to save with and the time-machine index (-1: now). */
	static Bundle createArguments(EmulationActivity activity, Bitmap screenshot, int index) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("screenshot", screenshot);
		bundle.putInt("index", index);
		return bundle;
	}

	@Override
	Serializable getDefaultState() {
		return null;
	}

	@Override
	View createView(LayoutInflater inflater, EmulationActivity emulationActivity, Emulation emulation,
					ControlStyles controlStyles, Serializable state) {
		return new View(emulationActivity);
	}

	/** Asks to add a state to the start screen. */
	public static class AddToStartDialog extends DialogsView.ViewDialogFragment {
		@Override
		Serializable getDefaultState() {
			return null;
		}

		@Override
		View createView(LayoutInflater inflater, EmulationActivity emulationActivity, Emulation emulation,
						ControlStyles controlStyles, Serializable state) {
			return new View(emulationActivity);
		}
	}
}
