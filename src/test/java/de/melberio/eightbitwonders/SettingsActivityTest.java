package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	static {
		// spinners report their selection after layout, as on a device
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	/** Presses the Settings key in a running machine and opens the screen it asks for. */
	static SettingsActivity openSettings(EmulationActivity emulation) {
		emulation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS));
		emulation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SETTINGS));
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(emulation).peekNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().visible().get();
	}

	/** Hands the settings screen's result back to the emulation screen, as Android would. */
	static void returnResult(EmulationActivity emulation, SettingsActivity settings) {
		ShadowActivity.IntentForResult started = shadowOf(emulation).getNextStartedActivityForResult();
		shadowOf(emulation).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View click(Activity activity, String text) {
		View view = EmulationActivityTest.findText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	@Test
	public void settingsKeyOpensSettingsDoneAppliesThem() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = openSettings(emulation);
		click(settings, "Machine");
		MappedSpinner videoStandard = settings.findViewById(R.id.videoStandardSpinner);
		videoStandard.setSelection("3");
		shadowOf(Looper.getMainLooper()).idle();
		click(settings, "Done");
		returnResult(emulation, settings);
		EmulationActivityTest.waitFor(() -> ViceCore.resource("MachineVideoStandard") == 3);
	}
}
