package de.melberio.eightbitwonders;

import java.util.List;

/**
 * What only the settings screen needs on top of {@link BaseActivity}.
 */
public abstract class BaseSettingsActivity extends BaseActivity {
	/** Builds the settings sections of the configurations; onSectionsReady follows. */
	protected void loadSections(List configs) {
	}

	protected void onSectionsReady() {
	}

	/** A settings fragment's view was created. */
	void onFragmentViewCreated(android.view.View view) {
	}

	boolean isSoftwareKeyboardSupported() {
		return true;
	}

	/** Shows the current values in the views. */
	void refreshDisplay() {
	}

	/** Binds the setting views inside a freshly inflated group. */
	void setupInflatedViews(android.view.ViewGroup group) {
	}

	/** The joysticks the settings can assign to ports. */
	List<Joystick> getJoysticks() {
		return new java.util.ArrayList<>();
	}

	/** Test hardware (a keyboard test device) is attached. */
	boolean hasTestHardware() {
		return false;
	}
}
