/*
 * Checks the first start of a machine package through the emulation screen's request for a result.
 * A C64 first shows the quick-settings chooser, and its choice reaches the core; a machine without
 * choices goes straight to the full settings. firstStart builds and starts the emulation screen
 * and hands back the screen it asked for. The test builds that screen itself, and answer feeds its
 * result back, since Robolectric does not carry results between activities on its own. The static
 * registry is cleared after each test.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.HashMap;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class QuickSettingsActivityTest {
	static {
		// Set in a static block so it is in place before any activity of this class is built.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	/** Starts a package of the machine for the first time and returns the screen it asks for. */
	static ShadowActivity.IntentForResult firstStart(String machine, EmulationActivity[] emulation) {
		// Creates the package folder the configuration points at; mkdirs does nothing if the
		// folder already exists.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "packages/" + machine + "/game");
		dir.mkdirs();
		ControlStyles game = new EmulationPackages.EmulatorConfig(machine, "game", "Game", "http://127.0.0.1/game",
				null, new HashMap(), new HashMap(), new HashMap(), dir.getPath(), null, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class).putExtra("CONFIGURATION", game);
		// The activity goes out through the one-element array because the method's return value is
		// the request, and callers need both.
		emulation[0] = Robolectric.buildActivity(EmulationActivity.class, intent).setup().get();
		// Runs the work the activity posted during setup, so that a screen started from there is
		// recorded.
		shadowOf(Looper.getMainLooper()).idle();
		// getNext removes the request from the queue, so a second call sees only a later one.
		return shadowOf(emulation[0]).getNextStartedActivityForResult();
	}

	static void answer(EmulationActivity emulation, ShadowActivity.IntentForResult request, android.app.Activity screen) {
		// Delivers the finished screen's result code and data to the emulation screen as its reply
		// to the given request, then idles so the reply is handled.
		shadowOf(emulation).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartShowsTheChooserAndTheChoiceRuns() throws InterruptedException {
		EmulationActivity[] emulation = new EmulationActivity[1];
		ShadowActivity.IntentForResult request = firstStart("C64", emulation);
		assertEquals(QuickSettingsActivity.class.getName(), request.intent.getComponent().getClassName());
		QuickSettingsActivity chooser = Robolectric.buildActivity(QuickSettingsActivity.class, request.intent).setup().visible().get();
		ListView list = chooser.findViewById(R.id.quickSettingsList);
		// The C64 offers four choices; the fourth, titled PAL-N, is expected to set
		// MachineVideoStandard to 4 once the machine runs.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("PAL-N", ((Emulation.QuickSetting) list.getAdapter().getItem(3)).getTitle());
		shadowOf(list).performItemClick(3);
		answer(emulation[0], request, chooser);
		EmulationActivityTest.waitFor(() -> emulation[0].getViewModel().getEmulation().isRunning());
		EmulationActivityTest.waitFor(() -> ViceCore.resource("MachineVideoStandard") == 4);
	}

	@Test
	public void showSettingsOpensTheFullSettingsAsDoesAMachineWithoutChoices() throws InterruptedException {
		EmulationActivity[] emulation = new EmulationActivity[1];
		ShadowActivity.IntentForResult request = firstStart("C64", emulation);
		QuickSettingsActivity chooser = Robolectric.buildActivity(QuickSettingsActivity.class, request.intent).setup().visible().get();
		SettingsActivityTest.click(chooser, "Show settings");
		answer(emulation[0], request, chooser);
		ShadowActivity.IntentForResult settingsRequest = shadowOf(emulation[0]).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settingsRequest.intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsRequest.intent).setup().visible().get();
		((MappedSpinner) settings.findViewById(R.id.videoStandardSpinner)).setSelection("3");
		shadowOf(Looper.getMainLooper()).idle();
		SettingsActivityTest.click(settings, "Done");
		answer(emulation[0], settingsRequest, settings);
		EmulationActivityTest.waitFor(() -> ViceCore.resource("MachineVideoStandard") == 3);
		// Cleared mid-test so the PLUS4 start that follows begins from an empty registry.
		EmulatorRegistry.clear();

		request = firstStart("PLUS4", emulation);
		// Without quick choices, the first start asks for the full settings screen directly.
		assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
	}
}
