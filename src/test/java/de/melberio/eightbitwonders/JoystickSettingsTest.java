/*
 * Robolectric tests of the Joysticks section of the settings screen. Each test starts a C64 from
 * the launcher, opens the settings with the SettingsActivityTest helpers, clicks Joysticks and
 * works on the JoystickConfigView rows in R.id.joystickLayout, whose first child is port 1 and
 * second port 2. After Done, the settings result is returned to the emulation and the test reads
 * the stored Useropts to check what was saved. select and capture drive a row's spinner and the
 * key capture dialog, idling the main looper after each step so posted UI work has run before the
 * assertions.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The joystick section of the emulation settings. */
@RunWith(RobolectricTestRunner.class)
public class JoystickSettingsTest {
	static {
		// Set in a static initializer so the Robolectric property is in place before any test of
		// this class creates a spinner.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	/** Picks the device of that name in the row's spinner. */
	private static void select(JoystickConfigView row, String device) {
		Spinner spinner = row.findViewById(R.id.joystickSpinner);
		// Scans every item: if none matches, the selection stays as it was; if several match, the
		// last one wins.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (device.equals(spinner.getItemAtPosition(i).toString())) {
				spinner.setSelection(i);
			}
		}
		// Idling lets the spinner's selection listener run, and that listener is what updates the
		// row.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void portRowsAssignEachDeviceToOnePort() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = SettingsActivityTest.openSettings(emulation);
		SettingsActivityTest.click(settings, "Joysticks");
		ViewGroup rows = settings.findViewById(R.id.joystickLayout);
		JoystickConfigView port1 = (JoystickConfigView) rows.getChildAt(0);
		JoystickConfigView port2 = (JoystickConfigView) rows.getChildAt(1);

		select(port2, "Keyboard A");
		assertEquals("Keyboard A", port2.getCurrentJoystick().toString());
		assertEquals(View.VISIBLE, port2.findViewById(R.id.clearButton).getVisibility());
		assertNotNull(port2.findViewWithTag("FIRE"));
		// Choosing Keyboard A on port 1 after port 2 took it moves it, so port 2 then has no
		// joystick: a device sits on one port only.
		select(port1, "Keyboard A");
		assertEquals("Keyboard A", port1.getCurrentJoystick().toString());
		assertNull(port2.getCurrentJoystick());
		select(port2, "Touch joystick");
		MappedSpinner mode = port2.findViewById(R.id.joystickModeSpinner);
		// Mode index 1 is the layout with the stick on the right, checked at the end of the test
		// on the running machine.
		assertEquals("Stick right, fire left", mode.getItemAtPosition(1).toString());
		mode.setSelection(1);
		assertEquals(View.VISIBLE, port2.findViewById(R.id.autofireSecondaryOptions).getVisibility());
		// Turning on autofire for the secondary button shows both the secondary-button options and
		// the autofire options.
		port2.findViewById(R.id.autofireSecondaryCheckBox).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, port2.findViewById(R.id.secondaryButtonOptions).getVisibility());
		assertEquals(View.VISIBLE, port2.findViewById(R.id.autofireOptions).getVisibility());
		((SeekBar) port2.findViewById(R.id.autofireFrequencySeekBar)).setProgress(2);
		// The seek bar is zero based against the label and the stored frequency: progress 2 shows
		// speed 3 and saves 3.
		assertEquals("Autofire speed 3", ((TextView) port2.findViewById(R.id.autofireFrequencyLabel)).getText().toString());
		port2.findViewById(R.id.lockDiagonalsCheckBox).performClick();
		SettingsActivityTest.click(settings, "Done");
		// returnResult hands the settings result back to the emulation so the options read below
		// are stored.
		SettingsActivityTest.returnResult(emulation, settings);

		Useropts options = SettingsActivityTest.options(emulation);
		// Key set A reads port 1; key set B reads -1, the same as the fallback passed, so it holds
		// no port.
		assertEquals(1, (int) options.getIntegerValue("JOYSTICK_key-KEYSET_A_PORT", -1));
		assertEquals(-1, (int) options.getIntegerValue("JOYSTICK_key-KEYSET_B_PORT", -1));
		// Settings of port 2 are stored under keys ending in _2.
		assertEquals("AUTOFIRE", options.getStringValue("JOYSTICK_SECONDARY_BUTTON_USAGE_2", null));
		assertEquals(true, options.getBooleanValue("JOYSTICK_LOCK_DIAGONALS_2", false));
		assertEquals(3, (int) options.getIntegerValue("JOYSTICK_AUTOFIRE_FREQ_2", -1));
		// the running machine shows the touch stick's secondary layout: the stick on the right
		EmulationActivityTest.waitFor(() -> emulation.findViewById(R.id.joystickStick) != null);
		View stick = emulation.findViewById(R.id.joystickStick);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) stick.getLayoutParams()).getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
	}

	/** The key capture dialog the settings show, null when none is open. */
	private static KeyboardJoystick.KeyCaptureDialog captureDialog(SettingsActivity settings) {
		// Returns the first KeyCaptureDialog among the activity's fragments.
		for (Fragment fragment : settings.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof KeyboardJoystick.KeyCaptureDialog) {
				return (KeyboardJoystick.KeyCaptureDialog) fragment;
			}
		}
		return null;
	}

	/** Taps the key set's button and, if a key is given, presses it on the keyboard (device 3). */
	private static View capture(SettingsActivity settings, View button, int keyCode) {
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's view is taken before any key is sent so the caller can check the prompt and
		// current-key texts afterwards.
		View dialog = captureDialog(settings).requireView();
		if (keyCode != 0) {
			long now = SystemClock.uptimeMillis();
			// ACTION_UP with device id 3, the keyboard plugged in by the test; a key code of 0
			// sends nothing and leaves the dialog open.
			captureDialog(settings).requireDialog().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0, 0, 3, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
		return dialog;
	}

	@Test
	public void keyboardJoysticksKeysAreCapturedShownAndCleared() throws InterruptedException {
		// Device 3 is registered as an alphabetic keyboard, so its keys count as capture input.
		JoysticksTest.plugIn(3, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = SettingsActivityTest.openSettings(emulation);
		SettingsActivityTest.click(settings, "Joysticks");
		JoystickConfigView port2 = (JoystickConfigView) ((ViewGroup) settings.findViewById(R.id.joystickLayout)).getChildAt(1);
		select(port2, "Keyboard A");
		Button fire = port2.findViewWithTag("FIRE");
		Button north = port2.findViewWithTag("N");
		// a key's name as Android gives it ("F" on a device, its number under Robolectric)
		String f = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F).replace("KEYCODE_", "");
		String w = KeyEvent.keyCodeToString(KeyEvent.KEYCODE_W).replace("KEYCODE_", "");

		// Capturing F for Fire shows a prompt naming the button, and the button then shows the
		// key's name.
		View dialog = capture(settings, fire, KeyEvent.KEYCODE_F);
		assertEquals("Press a key for Fire button", ((TextView) dialog.findViewById(R.id.key_prompt)).getText().toString());
		assertEquals(f, fire.getText().toString());
		capture(settings, north, KeyEvent.KEYCODE_W);
		assertEquals(w, north.getText().toString());
		// Reopening North without a key shows its current key, W.
		dialog = capture(settings, north, 0);
		assertEquals("Current key: " + w, ((TextView) dialog.findViewById(R.id.current_key_text)).getText().toString());
		// a key from a device Android does not know (a virtual one) is not taken, the dialog stays
		long now = SystemClock.uptimeMillis();
		// Device 77 was never plugged in, so this Q press leaves North on W.
		captureDialog(settings).requireDialog().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q, 0, 0, 77, 0));
		assertEquals(w, north.getText().toString());
		// Clear empties the key: the button shows Not set and KEYSET_A_N is stored as -1, not the
		// 0 fallback used when reading.
		dialog.findViewById(R.id.clear_key).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Not set", north.getText().toString());
		// Cancel closes the dialog without a change, so Fire keeps F.
		capture(settings, fire, 0).findViewById(R.id.cancel).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(captureDialog(settings));
		assertEquals(f, fire.getText().toString());

		Useropts options = SettingsActivityTest.options(emulation);
		// Key sets store Android key codes.
		assertEquals(KeyEvent.KEYCODE_F, (int) options.getIntegerValue("KEYSET_A_FIRE", 0));
		assertEquals(-1, (int) options.getIntegerValue("KEYSET_A_N", 0));
	}

	@Test
	public void aGamepadsPortOffersPaddlesAndMouse() throws InterruptedException {
		// Device 9 reports only the joystick source, and its row then offers a device type.
		JoysticksTest.plugIn(9, InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = SettingsActivityTest.openSettings(emulation);
		SettingsActivityTest.click(settings, "Joysticks");
		JoystickConfigView port1 = (JoystickConfigView) ((ViewGroup) settings.findViewById(R.id.joystickLayout)).getChildAt(0);
		// The spinner lists the device as device9, the name plugIn gave it.
		select(port1, "device9");
		assertEquals(View.VISIBLE, port1.findViewById(R.id.deviceTypeRow).getVisibility());
		Spinner types = port1.findViewById(R.id.deviceTypeSpinner);
		// Three types are offered, with Mouse at index 1 and Paddles at index 2.
		assertEquals(3, types.getCount());
		assertEquals("Mouse", types.getItemAtPosition(1).toString());
		assertEquals("Paddles", types.getItemAtPosition(2).toString());
		types.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();
		SettingsActivityTest.click(settings, "Done");
		SettingsActivityTest.returnResult(emulation, settings);

		// what a machine started afterwards reads (JoysticksTest: the gamepad then moves the paddles)
		assertEquals("PADDLE", SettingsActivityTest.options(emulation).getStringValue("JOYSTICK_DEVICETYPE_1", null));
	}

	@Test
	public void allJoysticksOnAPortOpenEachJoysticksSettings() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = SettingsActivityTest.openSettings(emulation);
		SettingsActivityTest.click(settings, "Joysticks");
		JoystickConfigView port1 = (JoystickConfigView) ((ViewGroup) settings.findViewById(R.id.joystickLayout)).getChildAt(0);
		// All joysticks puts the multiplexed entry on port 1, stored below as
		// JOYSTICK___MULTIPLEX___PORT.
		select(port1, "All joysticks");
		assertEquals("All joysticks", port1.getCurrentJoystick().toString());
		SettingsActivityTest.click(settings, "Settings of a joystick");
		// The Keyboard A item is looked up in the latest popup and passed straight to the popup's
		// click listener; if no item matched, null is passed.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		android.view.MenuItem keyboard = null;
		for (int i = 0; i < menu.getMenu().size(); i++) {
			if ("Keyboard A".equals(menu.getMenu().getItem(i).getTitle().toString())) {
				keyboard = menu.getMenu().getItem(i);
			}
		}
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(keyboard);
		shadowOf(Looper.getMainLooper()).idle();
		// The key set's dialog is looked up through the fragment manager by tag.
		DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("");
		View keys = dialog.requireView();
		assertEquals("Keyboard A", ((android.widget.TextView) keys.findViewById(R.id.joystick_title)).getText().toString());
		assertNotNull(keys.findViewWithTag("FIRE"));
		// Apply closes the key dialog before Done is pressed.
		keys.findViewById(R.id.apply_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SettingsActivityTest.click(settings, "Done");
		SettingsActivityTest.returnResult(emulation, settings);

		Useropts options = SettingsActivityTest.options(emulation);
		assertEquals(1, (int) options.getIntegerValue("JOYSTICK___MULTIPLEX___PORT", -1));
	}
}
