package de.melberio.eightbitwonders;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * What only the settings screen needs on top of {@link BaseActivity}.
 */
public abstract class BaseSettingsActivity extends BaseActivity {
	private final List<Joystick> joysticks = new ArrayList<>();

	/**
	 * The sections are built once the screen's own onCreate is through, because they fill the
	 * rows it creates.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		loadSections(new ArrayList<>(getJoysticks()));
		onSectionsReady();
	}

	/** Builds the settings sections of the configurations; onSectionsReady follows. */
	protected void loadSections(List configs) {
	}

	protected void onSectionsReady() {
	}

	/** Binds the views of a settings fragment once they exist. */
	void onFragmentViewCreated(android.view.View view) {
		applyAttributesToViews(view);
	}

	abstract void applyAttributesToViews(android.view.View view);

	boolean isSoftwareKeyboardSupported() {
		return true;
	}

	/** Shows the current values in the views. */
	void refreshDisplay() {
	}

	/** Binds the setting views inside a freshly inflated group. */
	void setupInflatedViews(android.view.ViewGroup group) {
		applyAttributesToViews(group);
	}

	/** The joysticks the settings can assign to ports: those the device offers. */
	List<Joystick> getJoysticks() {
		if (joysticks.isEmpty()) {
			joysticks.addAll(createJoysticks());
		}
		return joysticks;
	}

	/** Test hardware (a hardware keyboard, whose mapping the keyboard section sets) is attached. */
	boolean hasTestHardware() {
		return getResources().getConfiguration().keyboard == android.content.res.Configuration.KEYBOARD_QWERTY;
	}
}
