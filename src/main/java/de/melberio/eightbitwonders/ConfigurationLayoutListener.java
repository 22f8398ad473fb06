package de.melberio.eightbitwonders;

import android.view.View;

/**
 * One-shot: once the emulation view has its size, the machine for the configuration starts.
 */
final class ConfigurationLayoutListener implements View.OnLayoutChangeListener {
	private final EmulationActivity activity;
	private final ControlStyles configuration;

	ConfigurationLayoutListener(EmulationActivity activity, ControlStyles configuration) {
		this.activity = activity;
		this.configuration = configuration;
	}

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
							   int oldRight, int oldBottom) {
		if (right - left <= 0 || bottom - top <= 0) {
			return;
		}
		view.removeOnLayoutChangeListener(this);
		Emulation emulation = activity.getViewModel().getEmulation();
		if (emulation != null && configuration == activity.getViewModel().getConfiguration()) {
			activity.getEmulationView().setEmulation(emulation, activity.getEmulationUi(), null, true);
			activity.startEmulator();
		}
	}
}
