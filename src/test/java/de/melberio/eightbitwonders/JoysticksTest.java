/*
 * Robolectric tests that feed touch, key and motion input into a running machine and read the
 * result from the emulator core. Before a machine starts, each test writes the options under test
 * into the global shared preferences. For keyboards and gamepads it also registers a fake
 * InputDevice with plugIn, so the activity can match events by device id. The helpers touch, key
 * and menu dispatch events to the activity, and the assertions poll ViceCore for joystick bits,
 * paddle values, keyboard matrix rows or memory. Joystick values are bit sums: the tests show 1
 * for up, 4 for left, 8 for right and 16 for fire, so 17 is up plus fire.
 */
package de.melberio.eightbitwonders;

import static de.melberio.eightbitwonders.EmulationActivityTest.startFromLauncher;
import static de.melberio.eightbitwonders.EmulationActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import de.melberio.eightbitwonders.vice.ViceCore;

@RunWith(RobolectricTestRunner.class)
public class JoysticksTest {
	@After
	public void tearDown() {
		EmulatorRegistry.clear();
	}

	/** The options the settings store for every machine. */
	static SharedPreferences globalOptions() {
		Context context = RuntimeEnvironment.getApplication();
		// The file is named after the package plus .global and opened in private mode.
		return context.getSharedPreferences(context.getPackageName() + ".global", Context.MODE_PRIVATE);
	}

	/** A finger put down (or lifted) on the view at the given fraction of its size. */
	static void touch(EmulationActivity activity, int action, View view, float fx, float fy) {
		// Turns the fractions into screen coordinates: with the view at x 100 and 200 pixels wide,
		// fx 0.5 touches x 200. An unlaid view has size 0, so every fraction lands on its corner.
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + fx * view.getWidth(), at[1] + fy * view.getHeight(), 0);
		activity.dispatchTouchEvent(event);
		// The event goes back to MotionEvent's pool once dispatched.
		event.recycle();
	}

	/** Plugs in an input device with the given id, sources and keyboard type. */
	static void plugIn(int id, int sources, int keyboardType) {
		// The id set by reflection is what events carrying that device id are matched on, and the
		// descriptor device<id> is the name used in keys such as JOYSTICK_gamepad-device7_PORT.
		InputDevice device = ShadowInputDevice.makeInputDeviceNamed("device" + id);
		ReflectionHelpers.setField(device, "mId", id);
		ReflectionHelpers.setField(device, "mDescriptor", "device" + id);
		ReflectionHelpers.setField(device, "mSources", sources);
		ReflectionHelpers.setField(device, "mKeyboardType", keyboardType);
		// Registering with the shadow InputManager makes the device visible to device lookups.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
	}

	static void key(EmulationActivity activity, int action, int keyCode, int deviceId) {
		long now = SystemClock.uptimeMillis();
		// Both times are now; the arguments after the key code are repeat 0, meta state 0, the
		// device id and scan code 0.
		activity.dispatchKeyEvent(new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0));
	}

	/** Opens the main menu with the Menu key and taps the entry. */
	static void menu(EmulationActivity activity, String entry) throws InterruptedException {
		// Device id -1 matches no plugged-in device.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, -1);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU, -1);
		// Unlike FileActionsTest.menu, this one polls until the entry appears instead of idling
		// the looper.
		waitFor(() -> EmulationActivityTest.findText(activity.getWindow().getDecorView(), entry) != null);
		View view = EmulationActivityTest.findText(activity.getWindow().getDecorView(), entry);
		// Climbs from the label to the first ancestor with a click listener, the tappable row.
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	@Test
	public void touchStickFireAndSecondaryButtonDriveTheirPort() throws InterruptedException {
		// commit writes synchronously, so the options are stored before the machine starts and
		// reads them.
		globalOptions().edit().putInt("JOYSTICK_touch_PORT", 2)
				.putString("JOYSTICK_SECONDARY_BUTTON_USAGE_2", "AUTOFIRE").commit();
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		// The top middle of the stick (0.5, 0.1) pushes up, value 1.
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickStick), 0.5f, 0.1f);
		waitFor(() -> ViceCore.joystick(2) == 1);
		touch(activity, MotionEvent.ACTION_UP, activity.findViewById(R.id.joystickStick), 0.5f, 0.1f);
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickFire), 0.5f, 0.5f);
		waitFor(() -> ViceCore.joystick(2) == 16);
		touch(activity, MotionEvent.ACTION_UP, activity.findViewById(R.id.joystickFire), 0.5f, 0.5f);
		waitFor(() -> ViceCore.joystick(2) == 0);
		// The secondary button, set to autofire, shows fire (16) while held and returns to 0 on
		// release.
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickSecondary), 0.5f, 0.5f);
		waitFor(() -> ViceCore.joystick(2) == 16);
		touch(activity, MotionEvent.ACTION_UP, activity.findViewById(R.id.joystickSecondary), 0.5f, 0.5f);
		waitFor(() -> ViceCore.joystick(2) == 0);
	}

	@Test
	public void touchWheelAndGearshiftDriveTheirPort() throws InterruptedException {
		globalOptions().edit().putInt("JOYSTICK_touch_wheel_PORT", 1).commit();
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		// The left edge of the wheel steers left, value 4.
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickWheel), 0.1f, 0.5f);
		waitFor(() -> ViceCore.joystick(1) == 4);
		touch(activity, MotionEvent.ACTION_UP, activity.findViewById(R.id.joystickWheel), 0.1f, 0.5f);
		// the upper end of the gearshift's fire side (towards the middle): up and fire
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickGearshift), 0.1f, 0.1f);
		waitFor(() -> ViceCore.joystick(1) == 17);
		touch(activity, MotionEvent.ACTION_UP, activity.findViewById(R.id.joystickGearshift), 0.1f, 0.1f);
		waitFor(() -> ViceCore.joystick(1) == 0);
	}

	@Test
	public void keyboardJoysticksAAndBMoveTheirPortsAndTheAutofireKeyToggles() throws InterruptedException {
		plugIn(3, InputDevice.SOURCE_KEYBOARD, InputDevice.KEYBOARD_TYPE_ALPHABETIC);
		// Key set A has W for north and Q for autofire, on port 1; key set B has J on its W entry,
		// on port 2.
		globalOptions().edit().putInt("KEYSET_A_N", KeyEvent.KEYCODE_W).putInt("KEYSET_A_AUTO", KeyEvent.KEYCODE_Q)
				.putInt("JOYSTICK_key-KEYSET_A_PORT", 1)
				.putInt("KEYSET_B_W", KeyEvent.KEYCODE_J).putInt("JOYSTICK_key-KEYSET_B_PORT", 2).commit();
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 3);
		waitFor(() -> ViceCore.joystick(1) == 1);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_W, 3);
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_J, 3);
		// Releasing W leaves port 1 at 0 while J, still held, drives port 2 left.
		waitFor(() -> ViceCore.joystick(1) == 0 && ViceCore.joystick(2) == 4);
		// Q toggles autofire rather than acting while held: the first press starts it, and after a
		// release a second press stops it and port 1 returns to 0.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 3);
		waitFor(() -> ViceCore.joystick(1) == 16);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q, 3);
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 3);
		waitFor(() -> ViceCore.joystick(1) == 0);
	}

	@Test
	public void gamepadDrivesItsPortAndItsSecondaryButtonAutofires() throws InterruptedException {
		// Device 7 is a gamepad with the joystick source, bound to port 1; device 5 is a gamepad
		// bound to no port.
		plugIn(7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
		plugIn(5, InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
		globalOptions().edit().putInt("JOYSTICK_gamepad-device7_PORT", 1)
				.putString("JOYSTICK_SECONDARY_BUTTON_USAGE_1", "AUTOFIRE").commit();
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT, 7);
		waitFor(() -> ViceCore.joystick(1) == 4);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT, 7);
		waitFor(() -> ViceCore.joystick(1) == 0);
		// A one-pointer joystick motion from device 7 with the Y axis at -1, full up, gives 1.
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		coords[0].setAxisValue(MotionEvent.AXIS_Y, -1f);
		long now = SystemClock.uptimeMillis();
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords,
				0, 0, 1f, 1f, 7, 0, InputDevice.SOURCE_JOYSTICK, 0));
		waitFor(() -> ViceCore.joystick(1) == 1);
		// X is the secondary button, set to autofire: held, the port reads 17 (up plus fire);
		// released, 1, because the axis still holds up.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 7);
		waitFor(() -> ViceCore.joystick(1) == 17);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 7);
		waitFor(() -> ViceCore.joystick(1) == 1);

		// A fires on the gamepad that drives a port, and opens the main menu on one that drives none
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7);
		waitFor(() -> ViceCore.joystick(1) == 17);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7);
		waitFor(() -> ViceCore.joystick(1) == 1);
		assertFalse(activity.getDialogsView().isMainMenuVisible());
		// The same A on device 5 opens the menu and leaves port 1 at 1.
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 5);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 5);
		waitFor(() -> activity.getDialogsView().isMainMenuVisible());
		assertEquals(1, ViceCore.joystick(1));
		// while the menu is open it takes the keys first: A closes it
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 7);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 7);
		waitFor(() -> !activity.getDialogsView().isMainMenuVisible());
	}

	@Test
	public void gamepadActsAsPaddlesWhereThePortTakesPaddles() throws InterruptedException {
		// Device 9 goes on port 1, and port 1 is set to take paddles.
		plugIn(9, InputDevice.SOURCE_JOYSTICK, InputDevice.KEYBOARD_TYPE_NONE);
		globalOptions().edit().putInt("JOYSTICK_gamepad-device9_PORT", 1).putString("JOYSTICK_DEVICETYPE_1", "PADDLE").commit();
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
		// The X axis at 1 gives paddle 0 its top value 255, the untouched Y axis (0) gives paddle
		// 1 128, and the joystick bits stay 0.
		coords[0].setAxisValue(MotionEvent.AXIS_X, 1f);
		long now = SystemClock.uptimeMillis();
		activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, properties, coords,
				0, 0, 1f, 1f, 9, 0, InputDevice.SOURCE_JOYSTICK, 0));
		waitFor(() -> ViceCore.paddle(1, 0) == 255 && ViceCore.paddle(1, 1) == 128);
		assertEquals(0, ViceCore.joystick(1));
	}

	@Test
	public void assignmentDialogMarksARequiredPortAndEnterAppliesTheChoice() throws InterruptedException {
		// a device locale with other digits still finds the package's "joystick2" keys
		Locale.setDefault(Locale.forLanguageTag("ar-EG"));
		// The package declares port 2 as directional and required; the configuration goes into the
		// intent's CONFIGURATION extra instead of coming from the launcher.
		Map<String, String> properties = new HashMap<>();
		properties.put("joystick2", "DIRECTIONAL");
		properties.put("joystick2_required", "1");
		ControlStyles game = new EmulationPackages.LocalEmulation("C64", "game", "Game", null, properties, new HashMap<>(),
				RuntimeEnvironment.getApplication().getFilesDir().getPath(), null, false, false, false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmulationActivity.class).putExtra("CONFIGURATION", game);
		EmulationActivity activity = Robolectric.buildActivity(EmulationActivity.class, intent).setup().get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		menu(activity, activity.getString(R.string.joystick_assignment_title));
		waitFor(() -> activity.findViewById(R.id.port_rows) != null);
		ViewGroup rows = activity.findViewById(R.id.port_rows);
		View port2 = null;
		// Finds the row whose name is the port 2 string; if none matches, port2 stays null and the
		// next line throws.
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView name = rows.getChildAt(i).findViewById(R.id.port_name);
			if (name != null && activity.getString(R.string.joystickPort2).contentEquals(name.getText())) {
				port2 = rows.getChildAt(i);
			}
		}
		TextView required = port2.findViewById(R.id.port_required_label);
		// The label shows this platform red while the required port is unassigned.
		int red = activity.getResources().getColor(android.R.color.holo_red_light);
		assertTrue(required.isShown());
		assertEquals(red, required.getCurrentTextColor());
		EmulationActivityTest.findText(port2, activity.getString(R.string.touchJoystick)).performClick();
		// Choosing the touch joystick for port 2 takes the label out of red.
		assertNotEquals(red, required.getCurrentTextColor());
		EmulationActivityTest.findText(rows, activity.getString(R.string.dialog_ok)).performClick();
		waitFor(() -> activity.findViewById(R.id.port_rows) == null);

		// the touch stick now drives port 2
		waitFor(() -> activity.findViewById(R.id.joystickStick).getWidth() > 0);
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickStick), 0.9f, 0.5f);
		waitFor(() -> ViceCore.joystick(2) == 8);
	}

	@Test
	public void keystrokeSimulationPressesTheBoundKeys() throws InterruptedException {
		plugIn(6, InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
		// Key bindings are stored under the package's resource id prefix plus the binding's id
		// name, the port and _key or _modificator.
		String binding = RuntimeEnvironment.getApplication().getPackageName() + ":id/";
		// The touch joystick goes on port 42 and gamepad 6 on port 73, whose bindings map controls
		// to C64 keys; the assertions show those keys pressed in the matrix.
		globalOptions().edit().putInt("JOYSTICK_touch_PORT", 42)
				.putString(binding + "keyBindingFire_42_key", "SPACE")
				.putString(binding + "keyBindingUp_42_key", "W").putString(binding + "keyBindingUp_42_modificator", "LSHIFT")
				.putInt("JOYSTICK_gamepad-device6_PORT", 73).putString("JOYSTICK_SECONDARY_BUTTON_USAGE_73", "FIRE")
				.putString(binding + "keyBindingFire2_73_key", "Q").putString(binding + "keyBindingExtra_73_key", "RETURN").commit();
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		// the C64 matrix: SPACE is row 7 column 4, W row 1 column 1, left shift row 1 column 7
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickFire), 0.5f, 0.5f);
		// Each matrix row reads as a byte with one bit per column: SPACE at column 4 gives 0x10.
		waitFor(() -> ViceCore.keyRow(7) == 0x10);
		touch(activity, MotionEvent.ACTION_UP, activity.findViewById(R.id.joystickFire), 0.5f, 0.5f);
		touch(activity, MotionEvent.ACTION_DOWN, activity.findViewById(R.id.joystickStick), 0.5f, 0.1f);
		// Up presses W with left shift, both in row 1, so columns 1 and 7 give 0x02 | 0x80 = 0x82;
		// row 7 clears once fire is released.
		waitFor(() -> ViceCore.keyRow(7) == 0 && ViceCore.keyRow(1) == 0x82);

		// the gamepad's secondary button presses the second fire key (Q, row 7 column 6), L2 the key
		// of the other buttons (RETURN, row 0 column 1)
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_X, 6);
		// Q at column 6 sets 0x40 in row 7.
		waitFor(() -> ViceCore.keyRow(7) == 0x40);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_X, 6);
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, 6);
		// RETURN at column 1 sets 0x02 in row 0, and row 7 clears once X is released.
		waitFor(() -> ViceCore.keyRow(7) == 0 && ViceCore.keyRow(0) == 0x02);
	}

	@Test
	public void softkeysPressTheKeysAtTheMachinesOwnPositions() throws InterruptedException {
		plugIn(8, InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
		// Soft keys are stored as JSON carrying class and enum names; this one is RETURN with left
		// shift on L1.
		globalOptions().edit().putString("USEROPT_SOFTKEYS", "[{\"@class\":\"de.melberio.eightbitwonders.SoftkeyConfigView$Softkey\","
				+ "\"id\":\"k1\",\"label\":\"Enter\",\"key\":\"RETURN\",\"modifierKey\":\"LSHIFT\",\"showLabel\":true,"
				+ "\"requireButton\":false,\"buttons\":[{\"@enum\":\"de.melberio.eightbitwonders.GamepadButton\",\"name\":\"L1\"}]}]").commit();
		EmulationActivity activity = startFromLauncher("PET").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		// the matrix of the PET's graphics keyboard: RETURN is row 6 column 5, left shift row 8 column 0
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1, 8);
		// RETURN at column 5 gives 0x20 in row 6 and left shift at column 0 gives 0x01 in row 8;
		// rows 0 and 1, where the C64 puts RETURN and left shift, stay empty.
		waitFor(() -> ViceCore.keyRow(6) == 0x20 && ViceCore.keyRow(8) == 0x01);
		assertEquals(0, ViceCore.keyRow(0) | ViceCore.keyRow(1));
	}

	@Test
	public void typedUmlautsAndComposedCharactersReachTheCore() throws InterruptedException {
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		// This KeyEvent constructor builds one ACTION_MULTIPLE event carrying a four-character
		// string, from device -1.
		activity.dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(), "Z\u00e4 \u00e9", -1, 0));
		// the C64's keyboard buffer, in the typed order: the base letters of a umlaut and e acute
		waitFor(() -> ViceCore.peek(0xc6) == 4);
		// The buffer starts at 0x277, and its four bytes read back as Z, A, space and E.
		assertEquals("ZA E", "" + (char) ViceCore.peek(0x277) + (char) ViceCore.peek(0x278) + (char) ViceCore.peek(0x279)
				+ (char) ViceCore.peek(0x27a));
	}

	@Test
	public void softkeysPressTheirKeyAndModifierByTapAndByGamepadButton() throws InterruptedException {
		plugIn(8, InputDevice.SOURCE_GAMEPAD, InputDevice.KEYBOARD_TYPE_NONE);
		// one soft key as the soft key editor saves it: RUN/STOP with left shift, on the A button
		globalOptions().edit().putString("USEROPT_SOFTKEYS", "[{\"@class\":\"de.melberio.eightbitwonders.SoftkeyConfigView$Softkey\","
				+ "\"id\":\"k1\",\"label\":\"Load\",\"key\":\"RUN_STOP\",\"modifierKey\":\"LSHIFT\",\"showLabel\":true,"
				+ "\"requireButton\":false,\"buttons\":[{\"@enum\":\"de.melberio.eightbitwonders.GamepadButton\",\"name\":\"CONTROLLER_BUTTON_SOUTH\"}]}]").commit();
		EmulationActivity activity = startFromLauncher("C64").get();
		waitFor(() -> activity.getViewModel().getEmulation().isRunning());

		// the C64 matrix: RUN/STOP is row 7 column 7, left shift row 1 column 7
		key(activity, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 8);
		// RUN/STOP at column 7 of row 7 and left shift at column 7 of row 1 both read 0x80.
		waitFor(() -> ViceCore.keyRow(7) == 0x80 && ViceCore.keyRow(1) == 0x80);
		key(activity, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 8);
		waitFor(() -> ViceCore.keyRow(7) == 0 && ViceCore.keyRow(1) == 0);

		// The soft key also appears in the Softkeys view: touching down at (1, 1) on its label
		// presses both keys, and touching up releases them.
		menu(activity, activity.getString(R.string.softkeys));
		waitFor(() -> EmulationActivityTest.findText(activity.getWindow().getDecorView(), "Load") != null);
		View softkey = EmulationActivityTest.findText(activity.getWindow().getDecorView(), "Load");
		long now = SystemClock.uptimeMillis();
		softkey.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		waitFor(() -> ViceCore.keyRow(7) == 0x80 && ViceCore.keyRow(1) == 0x80);
		softkey.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		waitFor(() -> ViceCore.keyRow(7) == 0 && ViceCore.keyRow(1) == 0);
	}
}
