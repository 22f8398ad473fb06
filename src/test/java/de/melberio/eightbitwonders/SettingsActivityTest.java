/*
 * Exercises the settings screen opened from a running machine. The Settings key asks for the
 * screen, the test builds it, changes views and presses Done or Back, and returnResult hands the
 * result to the emulation screen; the core's resources and the stored options are checked
 * afterwards. openSettings only peeks at the start request, so returnResult can later take the
 * same one from the queue: the two must be called in that order, once each per opening. options
 * reads what was stored for the running configuration, with its scope, through Useropts.
 */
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
import org.robolectric.annotation.Config;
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
		// The registry is static state, cleared so each test starts from an empty one.
		EmulatorRegistry.clear();
	}

	/** Presses the Settings key in a running machine and opens the screen it asks for. */
	static SettingsActivity openSettings(EmulationActivity emulation) {
		// Both down and up are sent, as in a real key press, and the main looper is idled so the
		// request to open settings is recorded.
		emulation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SETTINGS));
		emulation.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SETTINGS));
		shadowOf(Looper.getMainLooper()).idle();
		// Peek, not getNext: the request stays queued for returnResult, which takes it out.
		ShadowActivity.IntentForResult started = shadowOf(emulation).peekNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), started.intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().visible().get();
	}

	/** Hands the settings screen's result back to the emulation screen, as Android would. */
	static void returnResult(EmulationActivity emulation, SettingsActivity settings) {
		// Needs the request left queued by openSettings; with none queued, started is null.
		ShadowActivity.IntentForResult started = shadowOf(emulation).getNextStartedActivityForResult();
		shadowOf(emulation).receiveResult(started.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View click(Activity activity, String text) {
		// Searches the whole window, so the first view anywhere with exactly this text is clicked;
		// the text also serves as the failure message.
		View view = EmulationActivityTest.findText(activity.getWindow().getDecorView(), text);
		assertNotNull(text, view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** The options of the running machine's configuration, as the settings stored them. */
	static Useropts options(EmulationActivity emulation) {
		Useropts options = new Useropts(emulation);
		ControlStyles configuration = emulation.getViewModel().getConfiguration();
		// Selects the stored options for this emulator id and configuration id, so the values read
		// back are those of the running configuration.
		options.setCurrentEmulation(emulation, configuration.getEmulatorId(), configuration.getId());
		return options;
	}

	@Test
	public void settingsKeyOpensSettingsDoneAppliesThemBackDiscards() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = openSettings(emulation);
		click(settings, "Machine");
		MappedSpinner videoStandard = settings.findViewById(R.id.videoStandardSpinner);
		// Values are chosen by their stored string, not by their position in the spinner.
		videoStandard.setSelection("3");
		shadowOf(Looper.getMainLooper()).idle();
		// Turns on warp while loading, which is checked below as WarpModeOnLoad 1.
		click(settings, "Warp speed while loading");
		click(settings, "Done");
		returnResult(emulation, settings);
		EmulationActivityTest.waitFor(() -> ViceCore.resource("MachineVideoStandard") == 3);
		assertEquals(1, ViceCore.resource("WarpModeOnLoad"));

		settings = openSettings(emulation);
		((MappedSpinner) settings.findViewById(R.id.videoStandardSpinner)).setSelection("4");
		shadowOf(Looper.getMainLooper()).idle();
		// Back leaves with RESULT_CANCELED, so the change to 4 must reach neither the stored
		// options nor the core; both keep 3.
		settings.getOnBackPressedDispatcher().onBackPressed();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
		returnResult(emulation, settings);
		assertEquals("3", options(emulation).getStringValue("MachineVideoStandard", null));
		assertEquals(3, ViceCore.resource("MachineVideoStandard"));
	}

	@Test
	public void groupsOpenAndCloseAndReopenWhereTheyWereLeft() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = openSettings(emulation);
		View machine = settings.findViewById(R.id.SECTION_SECOND);
		// The Machine group starts closed, and each click on its heading toggles it.
		assertEquals(View.GONE, machine.getVisibility());
		click(settings, "Machine");
		assertEquals(View.VISIBLE, machine.getVisibility());
		click(settings, "Machine");
		assertEquals(View.GONE, machine.getVisibility());
		// Left open at Done, so the next opening shows it open while the first section stays
		// closed.
		click(settings, "Machine");
		click(settings, "Done");
		returnResult(emulation, settings);

		settings = openSettings(emulation);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.SECTION_SECOND).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.SECTION_FIRST).getVisibility());
	}

	@Test
	public void machineSettingsShowDependentViewsResetAndStoreByScope() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = openSettings(emulation);
		click(settings, "Machine");
		View trueDrive = settings.findViewById(R.id.drive8TrueEmulation);
		MappedSpinner drive = settings.findViewById(R.id.drive8TypeSpinner);
		drive.setSelection("0");
		shadowOf(Looper.getMainLooper()).idle();
		// With drive type 0 the true-drive option is hidden; with 1541 it shows again.
		assertEquals(View.GONE, trueDrive.getVisibility());
		drive.setSelection("1541");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, trueDrive.getVisibility());
		click(settings, "True drive emulation");
		android.widget.SeekBar border = settings.findViewById(R.id.borderColorSeekBar);
		border.setProgress(3);
		// Reset puts the seek bar back to 14, and that value is then stored as BorderColor.
		click(settings, "Reset");
		assertEquals(14, border.getProgress());
		click(settings, "Done");
		returnResult(emulation, settings);

		Useropts options = options(emulation);
		assertEquals("1541", options.getStringValue("Drive8Type", null));
		// The two values go to different scopes: the drive type to this configuration, true drive
		// emulation to the whole emulator.
		assertEquals(Useropts.Scope.CONFIGURATION, options.getScope("Drive8Type"));
		assertEquals("1", options.getStringValue("DriveTrueEmulation", null));
		assertEquals(Useropts.Scope.EMULATOR, options.getScope("DriveTrueEmulation"));
		assertEquals(14, (int) options.getIntegerValue("BorderColor", -1));
	}

	@Test
	public void doneWritesOnlyTheChangedSettingWhichTheMachineKeepsAfterARestart() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C128").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = openSettings(emulation);
		click(settings, "Machine");
		// A C128 shows drive type 1571 with nothing stored. Changing only the border then leaves
		// Drive8Type and MachineVideoStandard with no scope, meaning nothing was written for them.
		assertEquals("1571", ((MappedSpinner) settings.findViewById(R.id.drive8TypeSpinner)).getSelection());
		((android.widget.SeekBar) settings.findViewById(R.id.borderColorSeekBar)).setProgress(5);
		click(settings, "Done");
		returnResult(emulation, settings);
		EmulationActivityTest.waitFor(() -> ViceCore.resource("BorderColor") == 5);
		assertEquals(null, options(emulation).getScope("Drive8Type"));
		assertEquals(null, options(emulation).getScope("MachineVideoStandard"));
		assertEquals(1571, ViceCore.resource("Drive8Type"));

		// A fresh start of the same machine must bring the stored border colour 5 back to the
		// core.
		EmulationActivity restarted = EmulationActivityTest.startFromLauncher("C128").get();
		EmulationActivityTest.waitFor(() -> restarted.getViewModel().getEmulation().isRunning());
		EmulationActivityTest.waitFor(() -> ViceCore.resource("BorderColor") == 5);
	}

	@Test
	public void shaderPresetsShowTheirParametersPerPresetAndForAll() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("C64").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = openSettings(emulation);
		click(settings, "Display filter");
		android.widget.Spinner presets = settings.findViewById(R.id.shaderSpinner);
		// The presets arrive later than the screen, so the test waits until both are in the
		// spinner.
		EmulationActivityTest.waitFor(() -> presets.getCount() == 2);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.noParametersText).getVisibility());
		// the parameters' texts are found in any language (Turkish lower-cases "I" to a dotless "ı")
		java.util.Locale locale = java.util.Locale.getDefault();
		// The default locale is restored right after the selection has run, so later code sees the
		// original one.
		java.util.Locale.setDefault(new java.util.Locale("tr", "TR"));
		presets.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		java.util.Locale.setDefault(locale);
		assertEquals("Scan lines", presets.getSelectedItem().toString());
		assertEquals(View.GONE, settings.findViewById(R.id.noParametersText).getVisibility());
		View weight = EmulationActivityTest.findText(settings.getWindow().getDecorView(), "Scanline weight");
		android.widget.SeekBar weightBar = ((View) weight.getParent()).findViewById(R.id.parameterSeekBar);
		// The Scan lines preset's weight starts at 25. Setting 10 with Use for all goes to the
		// global key, and Reset returns only the preset's own bar to 25.
		assertEquals(25, weightBar.getProgress());
		weightBar.setProgress(10);
		click(settings, "Use for all");
		click(settings, "Reset");
		assertEquals(25, weightBar.getProgress());
		// each preset keeps its own choice of the values for all
		View forAll = settings.findViewById(R.id.useSystemSettingsBox);
		// The box is toggled once on each preset in turn, and the test ends back on preset 1.
		forAll.performClick();
		presets.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		forAll.performClick();
		presets.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		click(settings, "Done");
		returnResult(emulation, settings);

		Useropts options = options(emulation);
		// Keys read below: gl_shader holds the preset; per-preset parameters are named by preset
		// plus parameter; the values for all add a global_ prefix and have GLOBAL scope;
		// use_system_settings_ plus the preset holds each preset's own box.
		assertEquals("shader_scanlines", options.getStringValue("gl_shader", null));
		assertEquals(25, (int) options.getIntegerValue("shader_scanlines_SCANLINE_WEIGHT", -1));
		assertEquals(10, (int) options.getIntegerValue("global_shader_scanlines_SCANLINE_WEIGHT", -1));
		assertEquals(Useropts.Scope.GLOBAL, options.getScope("global_shader_scanlines_SCANLINE_WEIGHT"));
		assertEquals(false, options.getBooleanValue("use_system_settings_shader_plain", true));
	}

	/**
	 * The qwerty qualifier gives the simulated device a qwerty keyboard configuration, under which
	 * the keyboard test view is expected to be visible.
	 */
	@Test
	@Config(qualifiers = "qwerty")
	public void keyboardMappingIsStoredAndApplied() throws InterruptedException {
		EmulationActivity emulation = EmulationActivityTest.startFromLauncher("PET").get();
		EmulationActivityTest.waitFor(() -> emulation.getViewModel().getEmulation().isRunning());
		SettingsActivity settings = openSettings(emulation);
		click(settings, "Keyboard");
		MappedSpinner mapping = settings.findViewById(R.id.keyboardMappingSpinner);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.keyboardTest).getVisibility());
		mapping.setSelection("gtk3_grus_sym_de.vkm");
		shadowOf(Looper.getMainLooper()).idle();
		click(settings, "Done");
		returnResult(emulation, settings);

		assertEquals("gtk3_grus_sym_de.vkm", options(emulation).getStringValue("KeymapFile", null));
		// Only the end is compared, so a folder the core puts before the file name does not
		// matter; String.valueOf keeps a null reply from throwing.
		EmulationActivityTest.waitFor(() -> String.valueOf(ViceCore.string("get_string_resource", "KeymapFile")).endsWith("gtk3_grus_sym_de.vkm"));
	}
}
