/*
 * Checks that the common video standard reaches the emulated machines. The test opens the common
 * settings screen from its launcher tile, chooses NTSC and confirms with OK. It then expects
 * GLOBAL_VIDEOSTANDARD to be stored as 1 and a VIC-20 started from the launcher to report 2 for
 * the core's MachineVideoStandard resource. tearDown clears EmulatorRegistry so the running
 * machine does not reach later tests.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class CommonSettingsActivityTest {
	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void ntscChosenInCommonSettingsRunsTheMachinesInNtsc() throws InterruptedException {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		LauncherTest.tile(launcher, "Common settings").performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		// visible() attaches the window, so the views clicked by their labels below are actually
		// shown.
		CommonSettingsActivity settings = Robolectric.buildActivity(CommonSettingsActivity.class, started).setup().visible().get();
		// the test runs in Germany: PAL is preset
		assertEquals(true, ((android.widget.RadioButton) settings.findViewById(R.id.videoStandard0Radio)).isChecked());
		SettingsActivityTest.click(settings, "NTSC");
		SettingsActivityTest.click(settings, "OK");
		assertEquals(true, settings.isFinishing());
		// The default of -1 tells a missing setting apart from a stored one; the setting holds 1
		// for NTSC, while the core's resource checked below reads 2.
		assertEquals(1, (int) new Useropts(settings).getIntegerValue("GLOBAL_VIDEOSTANDARD", -1));

		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("VIC-20").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		// The core applies the setting on the machine's thread, so the value is polled rather than
		// read once.
		EmulationActivityTest.waitFor(() -> ViceCore.resource("MachineVideoStandard") == 2);
	}
}
