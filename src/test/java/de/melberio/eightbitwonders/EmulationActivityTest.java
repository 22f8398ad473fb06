/*
 * Runs real emulated machines through EmulationActivity and checks them through the core's memory
 * and resources via ViceCore. Each machine runs on its own thread, so the tests poll with waitFor,
 * which alternates real sleeps with main-looper time. The other helpers are shared with other test
 * classes: startFromLauncher starts a machine from its launcher tile, monitorFrame reads the
 * current monitor bitmap, and findText searches for shown text views. The tests cover the monitor
 * size of each machine, keys reaching the core, the back-button quit dialog, pausing while in the
 * background, widget launches that replace a machine or fail, and removal of the saved state file.
 * tearDown clears EmulatorRegistry so no machine carries over into the next test.
 */
package de.melberio.eightbitwonders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class EmulationActivityTest {
	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	/** Lets the machine's thread and the main looper run until the condition holds (at most 3 s). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Each round checks the condition, sleeps 20 ms of real time and advances the main
		// looper's clock by 20 ms, for at most 500 rounds.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			// The sleep gives the machine's thread time to run; idleFor then runs whatever it
			// posted to the main looper.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// The final check makes a timeout fail the test instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	/** Taps the machine's tile on the launcher and opens the screen it starts. */
	static ActivityController<EmulationActivity> startFromLauncher(String machine) {
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		LauncherTest.tile(launcher, machine).performClick();
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(EmulationActivity.class.getName(), started.getComponent().getClassName());
		// Returns the controller, not the activity, so tests can later drive pause, stop, restart
		// and newIntent.
		return Robolectric.buildActivity(EmulationActivity.class, started).setup();
	}

	static Bitmap monitorFrame(EmulationActivity activity) {
		ImageView monitor = activity.findViewById(R.id.monitor);
		// Null until the monitor shows a bitmap drawable, which makes "frame is not null" a wait
		// condition for the first frame.
		return monitor.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) monitor.getDrawable()).getBitmap() : null;
	}

	static View findText(View view, String text) {
		// The search is depth-first over the view tree and returns the first match; contentEquals
		// needs the whole text to match, and isShown skips hidden views, so dismissed dialogs are
		// not found.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void eachMachineTileRunsItsMachineOnTheMonitor() throws InterruptedException {
		// Pairs of a launcher tile name and the expected width of the monitor frame in pixels.
		String[][] machines = {{"C64", "384"}, {"C128", "384"}, {"VIC-20", "448"}, {"PET", "320"}, {"Plus/4", "384"}};
		for (String[] machine : machines) {
			EmulationActivity activity = startFromLauncher(machine[0]).get();
			Emulation emulation = activity.getViewModel().getEmulation();
			// Each machine runs in a newly started activity, and the test waits until its first
			// frame is on the monitor.
			waitFor(() -> emulation.isRunning() && monitorFrame(activity) != null);
			assertEquals(machine[0], emulation.getConfiguration().getName());
			assertEquals(Integer.parseInt(machine[1]), monitorFrame(activity).getWidth());
		}
	}

	@Test
	public void hardwareKeysReachTheCore() throws InterruptedException {
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_H));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_H));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
		// the C64's keyboard buffer: its length at $C6, the keys from $0277
		waitFor(() -> ViceCore.peek(0xc6) == 2);
		assertEquals('H', ViceCore.peek(0x277));
		assertEquals('I', ViceCore.peek(0x278));
	}

	@Test
	public void backAsksToQuitCancelResumesQuitCloses() throws InterruptedException {
		EmulationActivity activity = startFromLauncher("VIC-20").get();
		Emulation emulation = activity.getViewModel().getEmulation();
		waitFor(() -> emulation.isRunning() && !emulation.isPaused());

		// The first back press shows Quit and pauses the machine, the second dismisses the dialog
		// and resumes it, and the third reopens it for the Quit click.
		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(findText(activity.getWindow().getDecorView(), "Quit"));
		assertTrue(emulation.isPaused());

		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, findText(activity.getWindow().getDecorView(), "Quit"));
		assertFalse(emulation.isPaused());

		activity.getOnBackPressedDispatcher().onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		findText(activity.getWindow().getDecorView(), "Quit").performClick();
		// Quitting ends the activity asynchronously, so the test polls until it is finishing,
		// after which the machine must have stopped.
		waitFor(activity::isFinishing);
		assertFalse(emulation.isRunning());
	}

	@Test
	public void leavingPausesReturningResumesNotificationBringsItBack() throws InterruptedException {
		ActivityController<EmulationActivity> controller = startFromLauncher("PET");
		EmulationActivity activity = controller.get();
		Emulation emulation = activity.getViewModel().getEmulation();
		waitFor(() -> emulation.isRunning() && !emulation.isPaused());

		// Leaving the screen pauses the machine, and coming back through restart, start and resume
		// runs it again.
		controller.pause().stop();
		assertTrue(emulation.isPaused());
		controller.restart().start().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(emulation.isPaused());

		// with the background-mode dialog up, leaving posts the "paused" notification
		activity.getDialogsView().showDialog(DialogsView.DialogType.BACKGROUND_MODE);
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause().stop();
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's content intent is replayed to build a new activity, which must
		// receive the same Emulation instance.
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		Intent relaunch = shadowOf(notification.contentIntent).getSavedIntent();
		EmulationActivity back = Robolectric.buildActivity(EmulationActivity.class, relaunch).setup().get();
		assertSame(emulation, back.getViewModel().getEmulation());
		assertEquals("PET", back.getViewModel().getConfiguration().getName());
		assertTrue(emulation.isRunning());
	}

	@Test
	public void widgetCallStartsReplacesAndReportsFailure() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ActivityController<EmulationActivity> controller = Robolectric.buildActivity(EmulationActivity.class,
				new Intent(context, EmulationActivity.class).setAction("WIDGET_CALL:C64")).setup();
		waitFor(() -> EmulatorRegistry.getCurrent() != null && EmulatorRegistry.getCurrent().isRunning());
		Emulation c64 = EmulatorRegistry.getCurrent();
		assertEquals("C64", c64.getEmulatorId());

		// Cancel keeps the C64, paused under its pause dialog; Resume goes on
		controller.newIntent(new Intent(context, EmulationActivity.class).setAction("WIDGET_CALL:PET"));
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(c64, EmulatorRegistry.getCurrent());
		assertTrue(c64.isPaused());
		findText(controller.get().getWindow().getDecorView(), "Resume").performClick();
		waitFor(() -> !c64.isPaused());
		// Back on the question answers Cancel as well
		controller.newIntent(new Intent(context, EmulationActivity.class).setAction("WIDGET_CALL:PET"));
		shadowOf(Looper.getMainLooper()).idle();
		// cancel() stands in for back on the question dialog, which must act like the negative
		// button.
		ShadowDialog.getLatestDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		findText(controller.get().getWindow().getDecorView(), "Resume").performClick();
		waitFor(() -> !c64.isPaused());

		// the PET starts with its stored settings
		Useropts pet = new Useropts(context);
		// Stores a border colour of 5 in the PET's emulator scope before the PET is started, so
		// the core must report it once the machine runs.
		pet.setCurrentEmulation(context, "PET", null);
		pet.setValue(Useropts.Scope.EMULATOR, "CrtcBorderColor", 5);
		controller.newIntent(new Intent(context, EmulationActivity.class).setAction("WIDGET_CALL:PET"));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(replace.isShowing());
		// The positive button replaces the running C64 with the PET.
		replace.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PET", EmulatorRegistry.getCurrent().getEmulatorId());
		// the PET runs on the monitor (its 320 pixels wide frames) with its own keyboard
		waitFor(() -> monitorFrame(controller.get()) != null && monitorFrame(controller.get()).getWidth() == 320);
		// Finding an "RVS" key shows that the virtual keyboard is the PET's.
		assertNotNull(VirtualKeyboardTest.key(VirtualKeyboardTest.keyboard(controller.get()), "RVS"));
		waitFor(() -> ViceCore.resource("CrtcBorderColor") == 5);

		// a saved package whose disk image is gone
		File dir = new File(context.getFilesDir(), "packages/user/broken");
		dir.mkdirs();
		try (FileWriter w = new FileWriter(new File(dir, "properties"))) {
			// The properties name a screenshot image that exists, while emu_properties below lists
			// game.d64, which is never created.
			w.write("emulation=C64\nname=Broken game\nid=broken\nimage=screenshot.png\n");
		}
		new File(dir, "screenshot.png").createNewFile();
		try (FileWriter w = new FileWriter(new File(dir, "emu_properties"))) {
			w.write("__openfiles__=8 game.d64\n");
		}
		EmulationActivity failing = Robolectric.buildActivity(EmulationActivity.class,
				new Intent(context, EmulationActivity.class).setAction("WIDGET_CALL:" + dir.getAbsolutePath())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		// The error must name the missing disk image; confirming it opens the launcher and closes
		// the failing screen.
		assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("game.d64"));
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(failing).getNextStartedActivity().getComponent().getClassName());
		assertTrue(failing.isFinishing());
	}

	@Test
	public void removingTheTaskDeletesTheDirtyStateFile() throws InterruptedException {
		ActivityController<EmulationActivity> controller = startFromLauncher("C128");
		EmulationActivity activity = controller.get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());
		// Stopping and then saving instance state must leave the machine's state file on disk.
		controller.pause().stop().saveInstanceState(new Bundle());
		File state = activity.getStateFile(activity.getViewModel().getConfiguration());
		assertTrue(state.exists());

		Intent watchdog;
		// Other services may have been started first, so started services are taken in order until
		// the watchdog's intent turns up.
		do {
			watchdog = shadowOf(activity).getNextStartedService();
		} while (!EmulationActivity.EmulationWatchdogService.class.getName().equals(watchdog.getComponent().getClassName()));
		EmulationActivity.EmulationWatchdogService service = Robolectric.buildService(
				EmulationActivity.EmulationWatchdogService.class, watchdog).create().startCommand(0, 1).get();
		service.onTaskRemoved(new Intent());
		assertFalse(state.exists());
	}
}
