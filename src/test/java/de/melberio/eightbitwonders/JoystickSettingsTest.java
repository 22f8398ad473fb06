package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** The joystick section of the emulation settings. */
@RunWith(RobolectricTestRunner.class)
public class JoystickSettingsTest {
	static {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	private static void select(JoystickConfigView row, int position) {
		((Spinner) row.findViewById(R.id.joystickSpinner)).setSelection(position);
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

		// none, all joysticks, key set A, key set B
		select(port2, 2);
		assertEquals("Keyboard (key set A)", port2.getCurrentJoystick().toString());
		assertEquals(View.VISIBLE, port2.findViewById(R.id.clearButton).getVisibility());
		assertNotNull(port2.findViewWithTag("FIRE"));
		select(port1, 2);
		assertEquals("Keyboard (key set A)", port1.getCurrentJoystick().toString());
		assertNull(port2.getCurrentJoystick());
		select(port2, 3);
		SettingsActivityTest.click(settings, "Done");
		SettingsActivityTest.returnResult(emulation, settings);

		Useropts options = SettingsActivityTest.options(emulation);
		assertEquals(1, (int) options.getIntegerValue("JOYSTICK_key-KEYSET_A_PORT", -1));
		assertEquals(2, (int) options.getIntegerValue("JOYSTICK_key-KEYSET_B_PORT", -1));
	}

	@Test
	public void allJoysticksOnAPortOpenEachJoysticksSettings() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = SettingsActivityTest.openSettings(emulation);
		SettingsActivityTest.click(settings, "Joysticks");
		JoystickConfigView port1 = (JoystickConfigView) ((ViewGroup) settings.findViewById(R.id.joystickLayout)).getChildAt(0);
		select(port1, 1);
		assertEquals("All joysticks", port1.getCurrentJoystick().toString());
		SettingsActivityTest.click(settings, "Settings of a joystick");
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		assertEquals("Keyboard (key set A)", menu.getMenu().getItem(0).getTitle().toString());
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("");
		View keys = dialog.requireView();
		assertEquals("Keyboard (key set A)", ((android.widget.TextView) keys.findViewById(R.id.joystick_title)).getText().toString());
		assertNotNull(keys.findViewWithTag("FIRE"));
		keys.findViewById(R.id.apply_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SettingsActivityTest.click(settings, "Done");
		SettingsActivityTest.returnResult(emulation, settings);

		Useropts options = SettingsActivityTest.options(emulation);
		assertEquals(1, (int) options.getIntegerValue("JOYSTICK___MULTIPLEX___PORT", -1));
	}
}
