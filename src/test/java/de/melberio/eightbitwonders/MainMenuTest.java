/*
 * Drives the in-game menu of a running emulation with key events, taps and Back presses. Each
 * action is checked by polling the emulator core through `ViceCore` or by reading the intent of
 * the activity it started. Each test starts a machine from the launcher with `running`, which
 * waits until the emulation runs unpaused. `press`, `tap` and `openMenuAndTap` then idle the main
 * looper, so the screen has settled before the next assertion. Helpers from
 * `EmulationActivityTest` find text, poll conditions and measure the monitor frame. `tearDown`
 * clears the `EmulatorRegistry` so that no emulation carries over to the next test.
 */
package de.melberio.eightbitwonders;

import static de.melberio.eightbitwonders.EmulationActivityTest.findText;
import static de.melberio.eightbitwonders.EmulationActivityTest.monitorFrame;
import static de.melberio.eightbitwonders.EmulationActivityTest.startFromLauncher;
import static de.melberio.eightbitwonders.EmulationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import de.melberio.eightbitwonders.vice.ViceCore;
import de.melberio.eightbitwonders.vice.ViceCreateImageActivity;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	private static void press(Activity activity, int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		// Idling the main looper runs the work the key handlers posted, so a menu opened by the
		// key is in the view tree when the caller looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static View shown(Activity activity, String text) {
		// Searches the whole decor view, so text in overlays and menus counts as well as the
		// content view. It gives null when no view shows the text, which the `assertNull` checks
		// rely on.
		return findText(activity.getWindow().getDecorView(), text);
	}

	/** Taps the view showing the text, or the menu tile that holds it. */
	private static void tap(Activity activity, String text) {
		View view = shown(activity, text);
		assertNotNull(text, view);
		// Labels often have no listener of their own, so this climbs to the first ancestor that
		// has one, such as the menu tile holding the label.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static EmulationActivity running(String machine) throws InterruptedException {
		EmulationActivity activity = startFromLauncher(machine).get();
		Emulation emulation = activity.getViewModel().getEmulation();
		// The core starts asynchronously, so the helper waits until it runs and is not paused.
		// Tests that compare paused states start from this point.
		waitFor(() -> emulation.isRunning() && !emulation.isPaused());
		return activity;
	}

	private static void openMenuAndTap(EmulationActivity activity, String entry) {
		press(activity, KeyEvent.KEYCODE_MENU);
		tap(activity, entry);
	}

	@Test
	public void menuKeyListsTheEntriesBackClosesGamepadAndCentreKeyRunTheFocusedOne() throws InterruptedException {
		EmulationActivity activity = running("C64");
		Emulation emulation = activity.getViewModel().getEmulation();
		press(activity, KeyEvent.KEYCODE_MENU);
		// Opening the menu pauses the emulation. On a C64 the menu lists these entries but not
		// `Switch monitor`, which the C128 test uses.
		for (String entry : new String[]{"Save states", "Tape", "Speed", "Reset", "Settings", "Background mode", "Quit"}) {
			assertNotNull(entry, shown(activity, entry));
		}
		assertNull(shown(activity, "Switch monitor"));
		assertTrue(emulation.isPaused());

		// Back closes the menu and resumes the emulation.
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shown(activity, "Settings"));
		assertFalse(emulation.isPaused());
		// nothing is left over the emulation: a tap on a key of the on-screen keyboard reaches the core
		View a = VirtualKeyboardTest.key(VirtualKeyboardTest.keyboard(activity), "A");
		// The touch goes to the decor view at the key's centre in window coordinates. Any view
		// left covering the keyboard would catch it, and `ViceCore.isDown` would stay false.
		int[] at = new int[2];
		a.getLocationInWindow(at);
		activity.getWindow().getDecorView().dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + a.getWidth() / 2f, at[1] + a.getHeight() / 2f, 0));
		waitFor(() -> ViceCore.isDown(a));

		// A gamepad's A button also opens the menu. The centre key then runs the entry that has
		// focus, which closes the menu and shows a dialog while the emulation stays paused.
		press(activity, KeyEvent.KEYCODE_BUTTON_A);
		assertNotNull(shown(activity, "Settings"));
		press(activity, KeyEvent.KEYCODE_DPAD_CENTER);
		assertNull(shown(activity, "Settings"));
		assertTrue(activity.getDialogsView().hasAnyDialog());
		assertTrue(emulation.isPaused());

		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		// `getNextStartedActivity` consumes each recorded intent, so every check sees only the
		// activity started by the entry just tapped.
		openMenuAndTap(activity, "Settings");
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		openMenuAndTap(activity, "Create disk image");
		assertEquals(ViceCreateImageActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "sw600dp")
	public void gamepadStartOnATabletOffersTheMainMenu() throws InterruptedException {
		EmulationActivity activity = running("C64");
		// On a screen at least 600dp wide, Start shows a pause dialog. Its `Main menu` button
		// closes the dialog and opens the menu, and the emulation stays paused.
		press(activity, KeyEvent.KEYCODE_BUTTON_START);
		Dialog pause = ShadowDialog.getLatestDialog();
		findText(pause.getWindow().getDecorView(), "Main menu").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(pause.isShowing());
		assertNotNull(shown(activity, "Speed"));
		assertTrue(activity.getViewModel().getEmulation().isPaused());
	}

	@Test
	public void pauseKeyPausesResumeGoesOn() throws InterruptedException {
		EmulationActivity activity = running("VIC-20");
		Emulation emulation = activity.getViewModel().getEmulation();
		// The media pause key shows the `Paused` overlay. `Resume` clears it once the emulation
		// runs again.
		press(activity, KeyEvent.KEYCODE_MEDIA_PAUSE);
		assertNotNull(shown(activity, "Paused"));
		assertTrue(emulation.isPaused());
		tap(activity, "Resume");
		waitFor(() -> !emulation.isPaused());
		assertNull(shown(activity, "Paused"));
	}

	@Test
	public void resetOnPetModel11OffersTheCpusAndResetsWithTheChosenOne() throws InterruptedException {
		EmulationActivity activity = running("PET");
		// Model 11 is set in the configuration scope before the menu opens, so the Reset entry
		// offers the CPU choices.
		activity.getUseropts().setValue(Useropts.Scope.CONFIGURATION, "Model", "11");
		// The reset count is read before the tap, so the wait below can tell a new reset from
		// earlier ones.
		int resets = ViceCore.resets();
		openMenuAndTap(activity, "Reset");
		// The label's grandparent is the row whose enabled state counts, and the 6502 row is
		// disabled.
		assertFalse(((View) shown(activity, "6502 CPU and reset").getParent().getParent()).isEnabled());
		assertNotNull(shown(activity, "CPU by switch and reset"));
		assertNotNull(shown(activity, "Reset"));
		tap(activity, "6809 CPU and reset");
		// The wait needs both a new reset and a `CPUswitch` resource of 6809. The missing `Reset`
		// entry then shows that the menu closed.
		waitFor(() -> ViceCore.resets() > resets && ViceCore.resource("CPUswitch") == 6809);
		assertNull(shown(activity, "Reset"));
	}

	@Test
	public void speedChoiceAndFastForwardKeyReachTheCore() throws InterruptedException {
		EmulationActivity activity = running("C64");
		openMenuAndTap(activity, "Speed");
		assertNotNull(shown(activity, "Normal speed"));
		tap(activity, "200 %");
		// The chosen percentage reaches the core as the `Speed` resource, 200 here.
		waitFor(() -> ViceCore.resource("Speed") == 200);
		// The first fast-forward press sets `WarpMode` to 1 and the second sets it back to 0.
		press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		waitFor(() -> ViceCore.resource("WarpMode") == 1);
		press(activity, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
		waitFor(() -> ViceCore.resource("WarpMode") == 0);
	}

	@Test
	public void c128SwitchesToItsVdcMonitor() throws InterruptedException {
		EmulationActivity activity = running("C128");
		// The C128 starts on the 384 pixel wide VIC-II frame. Only `VDC` is listed, not the
		// monitor in use, and choosing it widens the frame to 640.
		waitFor(() -> monitorFrame(activity) != null && monitorFrame(activity).getWidth() == 384);
		openMenuAndTap(activity, "Switch monitor");
		assertNull(shown(activity, "VIC-II"));
		tap(activity, "VDC");
		waitFor(() -> monitorFrame(activity).getWidth() == 640);
	}

	@Test
	public void tapeKeysReachTheDatasetteKeysWithoutActionAreDisabled() throws InterruptedException {
		EmulationActivity activity = running("C64");
		openMenuAndTap(activity, "Tape");
		// Before any tape action, Stop and Eject are disabled. The core's datasette state reads 1
		// after Play and 3 after Rewind, and Play is disabled once playing.
		assertFalse(shown(activity, "Stop").isEnabled());
		assertFalse(shown(activity, "Eject").isEnabled());
		tap(activity, "Play");
		waitFor(() -> ViceCore.datasette() == 1);
		openMenuAndTap(activity, "Tape");
		assertFalse(shown(activity, "Play").isEnabled());
		tap(activity, "Rewind");
		waitFor(() -> ViceCore.datasette() == 3);
	}

	@Test
	public void flipListAttachesAListedDiskToItsDrive() throws InterruptedException {
		EmulationActivity activity = running("C64");
		File dir = RuntimeEnvironment.getApplication().getFilesDir();
		// Attaching two images to drive 8 in turn lists both, and side2.d64, attached last, is the
		// one in the drive.
		ViceCore.attachDisk(8, Uri.fromFile(new File(dir, "side1.d64")));
		ViceCore.attachDisk(8, Uri.fromFile(new File(dir, "side2.d64")));
		openMenuAndTap(activity, "Flip list");
		assertNotNull(shown(activity, "Drive 8"));
		assertFalse(shown(activity, "side2.d64").isEnabled());
		// only the attached image is greyed
		assertEquals(0xFF757575, ((TextView) shown(activity, "side2.d64")).getCurrentTextColor());
		assertNotEquals(0xFF757575, ((TextView) shown(activity, "side1.d64")).getCurrentTextColor());
		tap(activity, "side1.d64");
		// Tapping the other image attaches it to drive 8 at once and closes the list.
		assertTrue(ViceCore.disk(8).endsWith("side1.d64"));
		assertNull(shown(activity, "Drive 8"));
	}

	@Test
	public void saveStateIsListedLoadsBackAndAddsToStart() throws InterruptedException {
		EmulationActivity activity = running("C64");
		// Memory at 0xc6 reads 1 after H and 2 after a further I. This lets the test see that
		// loading the saved state brings the 1 back.
		press(activity, KeyEvent.KEYCODE_H);
		waitFor(() -> ViceCore.peek(0xc6) == 1);
		openMenuAndTap(activity, "Save states");
		tap(activity, "Save the state now");
		// The saved state is the first child of the list, and its text is the label tapped later
		// to load it.
		TextView state = (TextView) ((android.view.ViewGroup) activity.findViewById(R.id.saveStateList)).getChildAt(0);
		String label = state.getText().toString();
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		press(activity, KeyEvent.KEYCODE_I);
		waitFor(() -> ViceCore.peek(0xc6) == 2);

		openMenuAndTap(activity, "Save states");
		tap(activity, label);
		// No wait is needed here: the value is already back to 1 when the tap returns.
		assertEquals(1, ViceCore.peek(0xc6));

		openMenuAndTap(activity, "Save states");
		tap(activity, "Add to start");
		((EditText) activity.findViewById(R.id.addToStartName)).setText("My game");
		// OK writes a user package under packages/user, holding properties with the typed name and
		// a snapshot.vsf file.
		tap(activity, "OK");
		File[] packages = new File(activity.getFilesDir(), "packages/user").listFiles();
		assertEquals(1, packages.length);
		Properties properties = new Properties();
		try (FileInputStream in = new FileInputStream(new File(packages[0], "properties"))) {
			properties.load(in);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		assertEquals("My game", properties.getProperty("name"));
		assertTrue(new File(packages[0], "snapshot.vsf").exists());
		// the launcher lists it
		LauncherTest.tile(Robolectric.buildActivity(MainActivity.class).setup().get(), "My game");
	}

	@Test
	public void shareOpensTheShareScreenWhichExportsAndReturns() throws Exception {
		EmulationActivity activity = running("C64");
		openMenuAndTap(activity, "Save states");
		tap(activity, "Share or export");
		// The share screen is started for a result, so its intent comes from the for-result record
		// and is used to build that screen directly.
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ShareEmulationActivity.class.getName(), share.intent.getComponent().getClassName());

		ShareEmulationActivity screen = Robolectric.buildActivity(ShareEmulationActivity.class, share.intent).setup().get();
		assertNotNull(shown(screen, "C64"));
		tap(screen, "Export as a package file");
		Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
		Uri document = Uri.parse("content://documents/export.zip");
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		// The shadow content resolver hands this stream to whatever the screen writes to the
		// document URI, so the exported zip can be read back from memory.
		shadowOf(screen.getContentResolver()).registerOutputStream(document, zip);
		// Answering the create-document request with the URI makes the screen write the package
		// and finish.
		shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().setData(document));
		assertTrue(screen.isFinishing());
		Set<String> entries = new HashSet<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()))) {
			for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
				entries.add(e.getName());
			}
		}
		// The export must hold exactly these four entries.
		assertEquals(Set.of("properties", "emu_properties", "screenshot.png", "snapshot.vsf"), entries);

		// The share screen's result is passed back to the emulation by hand, after which the
		// emulation resumes.
		shadowOf(activity).receiveResult(share.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> !activity.getViewModel().getEmulation().isPaused());
	}

	@Test
	public void timeMachineTravelsBackThenWaitsForResume() throws InterruptedException {
		EmulationActivity activity = running("C64");
		Emulation emulation = activity.getViewModel().getEmulation();
		// The time machine functions are null until the emulation provides them, so the test waits
		// for them first.
		waitFor(() -> emulation.getTimeMachineFunctions() != null);
		int first = emulation.getTimeMachineFunctions().getFirstIndex();
		press(activity, KeyEvent.KEYCODE_H);
		// Waiting until the last index exceeds the first by more than 500 ensures there is
		// recorded history to travel back through.
		waitFor(() -> ViceCore.peek(0xc6) == 1 && emulation.getTimeMachineFunctions().getLastIndex() > first + 500);

		openMenuAndTap(activity, "Time machine");
		Dialog dialog = ShadowDialog.getLatestDialog();
		SeekBar seekBar = dialog.findViewById(R.id.timeMachineSeekBar);
		// One step right and one step left bring the seek bar back to 0. Resuming there restores a
		// state from before H, so 0xc6 reads 0, and the emulation stays paused until `Resume`.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(0, seekBar.getProgress());
		dialog.findViewById(R.id.timeMachineResume).performClick();
		waitFor(() -> shown(activity, "Back in time: paused") != null);
		assertEquals(0, ViceCore.peek(0xc6));
		assertTrue(emulation.isPaused());
		tap(activity, "Resume");
		waitFor(() -> !emulation.isPaused());
	}

	@Test
	public void backgroundModeKeepsTheNotificationResumeGoesOn() throws InterruptedException {
		// The controller is kept so the test can take the activity through stop and restart. While
		// it is stopped in background mode, one notification remains.
		ActivityController<EmulationActivity> controller = startFromLauncher("PET");
		EmulationActivity activity = controller.get();
		Emulation emulation = activity.getViewModel().getEmulation();
		waitFor(() -> emulation.isRunning() && !emulation.isPaused());
		openMenuAndTap(activity, "Background mode");
		controller.pause().stop();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(manager).getAllNotifications().size());
		// Back in the foreground the emulation waits for `Resume`, after which the menu is gone.
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		tap(activity, "Resume");
		waitFor(() -> !emulation.isPaused());
		assertNull(shown(activity, "Background mode"));
	}
}
