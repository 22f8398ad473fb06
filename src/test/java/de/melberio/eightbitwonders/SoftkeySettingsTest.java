/*
 * Edits soft keys and the joystick ports' key bindings in the settings screen of a running C64,
 * and checks what Done stores. The edit and capture dialogs are fragments found by tag after the
 * main looper is idled, and pick sets a mapped spinner by its stored id. Soft keys end up in a
 * single string option. Joystick bindings go into options named after the binding view's resource,
 * the port number and the spinner's tag.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Soft keys and the joysticks' key mapping in the emulation settings. */
@RunWith(RobolectricTestRunner.class)
public class SoftkeySettingsTest {
	static {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	private static View dialog(SettingsActivity settings, String tag) {
		// Idled first so a dialog fragment just shown is committed and its view created before the
		// lookup by tag.
		shadowOf(Looper.getMainLooper()).idle();
		return ((DialogFragment) settings.getSupportFragmentManager().findFragmentByTag(tag)).requireView();
	}

	private static void pick(View dialog, int spinner, String id) {
		((MappedSpinner) dialog.findViewById(spinner)).setSelection(id);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void softkeysAreAddedWithAGamepadButtonEditedDeletedAndSaved() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = SettingsActivityTest.openSettings(emulation);
		SettingsActivityTest.click(settings, "Softkeys");
		SettingsActivityTest.click(settings, "Add soft key");
		View edit = dialog(settings, "__SOFTKEY__");
		pick(edit, R.id.keySpinner, "SPACE");
		edit.findViewById(R.id.addGamepadButton).performClick();
		View capture = dialog(settings, "__SOFTKEYBUTTON__");
		// The capture dialog records the button on key up; button A ends up stored as
		// CONTROLLER_BUTTON_SOUTH, as checked at the end.
		capture.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A));
		shadowOf(Looper.getMainLooper()).idle();
		// The table is expected to hold one child more than the number of buttons, so a count of 2
		// means one button.
		assertEquals(1, ((ViewGroup) edit.findViewById(R.id.gamepadButtonTable)).getChildCount() - 1);
		edit.findViewById(R.id.applyButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(EmulationActivityTest.findText(settings.getWindow().getDecorView(), "SPACE"));

		// Only one soft key exists at this point, so the single Edit text belongs to it.
		SettingsActivityTest.click(settings, "Edit");
		edit = dialog(settings, "__SOFTKEY__");
		pick(edit, R.id.keySpinner, "RETURN");
		// a label once given stays until it is typed anew
		((android.widget.EditText) edit.findViewById(R.id.labelEdit)).setText("Enter");
		edit.findViewById(R.id.applyButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(EmulationActivityTest.findText(settings.getWindow().getDecorView(), "Enter"));

		SettingsActivityTest.click(settings, "Add soft key");
		edit = dialog(settings, "__SOFTKEY__");
		pick(edit, R.id.keySpinner, "F1");
		edit.findViewById(R.id.applyButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each row carries its own delete button beside its text; deleting asks first, and the
		// positive button confirms.
		View f1 = EmulationActivityTest.findText(settings.getWindow().getDecorView(), "F1");
		((View) f1.getParent()).findViewById(R.id.deleteButton).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(EmulationActivityTest.findText(settings.getWindow().getDecorView(), "F1"));

		SettingsActivityTest.click(settings, "Done");
		SettingsActivityTest.returnResult(emulation, settings);
		String saved = SettingsActivityTest.options(emulation).getStringValue("USEROPT_SOFTKEYS", "");
		// SPACE is absent because the edit replaced it with RETURN, and F1 is absent because it
		// was deleted.
		assertTrue(saved, saved.contains("RETURN") && saved.contains("Enter") && saved.contains("CONTROLLER_BUTTON_SOUTH"));
		assertFalse(saved, saved.contains("SPACE") || saved.contains("F1"));
	}

	@Test
	public void joystickButtonsAreMappedToKeysOfThePort() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = SettingsActivityTest.openSettings(emulation);
		SettingsActivityTest.click(settings, "Joysticks");
		// The second child is the port numbered 2 in the option names below.
		View port2 = ((ViewGroup) settings.findViewById(R.id.joystickLayout)).getChildAt(1);
		View fire = port2.findViewById(R.id.keyBindingFire);
		MappedSpinner key = fire.findViewWithTag("key");
		MappedSpinner modifier = fire.findViewWithTag("modificator");
		// The modifier spinner stays disabled until a key is chosen.
		assertFalse(modifier.isEnabled());
		key.setSelection("SPACE");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(modifier.isEnabled());
		modifier.setSelection("LSHIFT");
		shadowOf(Looper.getMainLooper()).idle();
		SettingsActivityTest.click(settings, "Done");
		SettingsActivityTest.returnResult(emulation, settings);

		// getResourceName gives the full package:type/entry name, and the port and the spinner's
		// tag are appended to it.
		String name = settings.getResources().getResourceName(R.id.keyBindingFire) + "_2_";
		Useropts options = SettingsActivityTest.options(emulation);
		assertEquals("SPACE", options.getStringValue(name + "key", null));
		assertEquals("LSHIFT", options.getStringValue(name + "modificator", null));
	}
}
