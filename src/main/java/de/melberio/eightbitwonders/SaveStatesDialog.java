package de.melberio.eightbitwonders;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * The save states of the running configuration: save the current state, load a saved one back,
 * add the state to the start screen as a package, or share/export it.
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

	/** The folder of the configuration's save states (the one its state deletion clears). */
	private static File getStatesDirectory(EmulationActivity activity, ControlStyles configuration) {
		// One folder per emulator and configuration, under files/states/.
		return new File(activity.getFilesDir(), "states/" + configuration.getEmulatorId() + "/" + configuration.getId());
	}

	@Override
	View createView(LayoutInflater inflater, EmulationActivity emulationActivity, Emulation emulation,
					ControlStyles controlStyles, Serializable state) {
		View view = inflater.inflate(R.layout.save_states_dialog, null, false);
		Bitmap screenshot = requireArguments().getParcelable("screenshot");
		((ImageView) view.findViewById(R.id.saveStateScreenshot)).setImageBitmap(screenshot);
		ViewGroup list = view.findViewById(R.id.saveStateList);
		File directory = getStatesDirectory(emulationActivity, controlStyles);
		listStates(inflater, list, directory, emulation);
		BaseActivity.setupButton(view.findViewById(R.id.saveStateSave), () -> {
			// The name is the save time in ms; listStates parses it back for the label.
			String name = String.valueOf(System.currentTimeMillis());
			// The folder may not exist before the first save.
			directory.mkdirs();
			if (emulation.createStateForNextRestart(new File(directory, name + ".vsf"))) {
				// The screenshot is written only when the core has written the state.
				EmulationPackages.writePng(new File(directory, name + ".png").getAbsolutePath(), screenshot);
			}
			// Refreshed so the new state shows at once; the dialog stays open.
			listStates(inflater, list, directory, emulation);
		}, this::dismiss);
		BaseActivity.setupButton(view.findViewById(R.id.saveStateAddToStart), () -> {
			// A copy of this dialog's arguments, so the add dialog gets the same screenshot and
			// index.
			getDialogsView().showDialogWithArgs(DialogsView.DialogType.ADD_TO_START, new Bundle(requireArguments()));
			dismiss();
		}, this::dismiss);
		BaseActivity.setupButton(view.findViewById(R.id.saveStateShare), () -> {
			// The snapshot file is written before the share intent is built from it.
			emulation.createStateForNextRestart(emulationActivity.getSnapshotFile(controlStyles));
			emulationActivity.startShareActivity(
					EmulationPackages.createShareIntent(emulationActivity, emulation, controlStyles, screenshot), true);
			dismiss();
		}, this::dismiss);
		return view;
	}

	/** One button per saved state, oldest first, labelled with its time; a tap loads it. */
	private void listStates(LayoutInflater inflater, ViewGroup list, File directory, Emulation emulation) {
		list.removeAllViews();
		// listFiles gives null while the folder doesn't exist, that is, before the first save; the
		// list then stays empty.
		File[] files = directory.listFiles((dir, name) -> name.endsWith(".vsf"));
		if (files == null) {
			return;
		}
		// Files sort by path; while the millisecond names have the same number of digits, that
		// order is oldest first.
		Arrays.sort(files);
		for (File file : files) {
			Button button = (Button) inflater.inflate(R.layout.fliplist_button_layout, list, false);
			long time = Long.parseLong(file.getName().replace(".vsf", ""));
			button.setText(DateFormat.getMediumDateFormat(inflater.getContext()).format(new Date(time)) + " "
					+ DateFormat.getTimeFormat(inflater.getContext()).format(new Date(time)));
			BaseActivity.setupButton(button, () -> {
				// The dialog closes only when the core has read the state.
				if (emulation.loadState(file)) {
					dismiss();
				}
			}, this::dismiss);
			list.addView(button);
		}
	}

	/** Asks for a name, then saves the state as a package that the start screen lists. */
	public static class AddToStartDialog extends DialogsView.ViewDialogFragment {
		@Override
		Serializable getDefaultState() {
			return null;
		}

		@Override
		View createView(LayoutInflater inflater, EmulationActivity emulationActivity, Emulation emulation,
						ControlStyles controlStyles, Serializable state) {
			View view = inflater.inflate(R.layout.add_to_start_dialog, null, false);
			EditText name = view.findViewById(R.id.addToStartName);
			name.setText(controlStyles.getName());
			BaseActivity.setupButton(view.findViewById(R.id.addToStartOk), () -> {
				// the dialog's index -1 is the machine's state now, the time machine's 0
				EmulationPackages.saveSnapshot(emulationActivity, name.getText().toString().trim(),
						Math.max(requireArguments().getInt("index", -1), 0));
				dismiss();
			}, this::dismiss);
			return view;
		}
	}
}
