package de.melberio.eightbitwonders;

import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A connected gamepad or joystick device: its stick or d-pad moves the port's joystick (or paddle
 * or mouse, as the port asks), its buttons fire, and the secondary buttons act as set for the port.
 */
final class GamepadJoystick extends AbstractJoystick implements View.OnKeyListener, View.OnGenericMotionListener {
	private final int deviceId;
	private final String name;
	private final String descriptor;
	private final Set<Integer> dpad = new HashSet<>();

	GamepadJoystick(InputDevice device) {
		deviceId = device.getId();
		name = device.getName();
		// The platform descriptor identifies the device across reconnections, unlike the id; the
		// name stands in when none is given.
		descriptor = device.getDescriptor() != null ? device.getDescriptor() : name;
	}

	@Override
	List<Emulation.DeviceType> getSupportedDeviceTypes() {
		// No touch-style joystick here: a stick or d-pad can act as a joystick, a paddle or a
		// mouse.
		return Arrays.asList(Emulation.DeviceType.DSTICK, Emulation.DeviceType.PADDLE, Emulation.DeviceType.MOUSE);
	}

	@Override
	JoystickConfigFragment getDstickConfigFragment() {
		return null;
	}

	@Override
	int getHardwareId() {
		return deviceId;
	}

	@Override
	boolean deviceHasButtonWithKeycode(int keycode) {
		// Looked up again, because the device may be gone; a missing device has no buttons.
		InputDevice device = InputDevice.getDevice(deviceId);
		return device != null && device.hasKeys(keycode)[0];
	}

	@Override
	boolean hasSecondaryButton() {
		return true;
	}

	@Override
	boolean canLockDiagonals() {
		return true;
	}

	@Override
	boolean canForceCenterFirst() {
		return true;
	}

	@Override
	String getHardwareDescriptor() {
		return descriptor;
	}

	@Override
	String getId() {
		return "gamepad-" + descriptor;
	}

	/** A mouse reports movements, the stick and the paddle positions. */
	@Override
	ValueType getValueType() {
		return getCurrentDeviceType() == Emulation.DeviceType.MOUSE ? ValueType.MOVEMENT : ValueType.POSITION;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * The d-pad moves the stick, a secondary button acts as set for the port, the others fire. The
	 * buttons of a gamepad that drives no port are left to the menus.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		// Events from other devices, or when no listener is attached, are left for the views and
		// menus.
		if (event.getDeviceId() != deviceId || !isListenerAttached()
				|| (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP)) {
			return false;
		}
		boolean pressed = event.getAction() == KeyEvent.ACTION_DOWN;
		if (EmulationUi.JOYSTICK_DPAD_DIRECTION_BUTTONS.contains(keyCode)) {
			if (pressed) {
				dpad.add(keyCode);
			} else {
				dpad.remove(keyCode);
			}
			// When both sides are held, left wins over right and up over down.
			setXValue(dpad.contains(KeyEvent.KEYCODE_DPAD_LEFT) ? -FULL_AMPLITUDE : dpad.contains(KeyEvent.KEYCODE_DPAD_RIGHT) ? FULL_AMPLITUDE : 0);
			setYValue(dpad.contains(KeyEvent.KEYCODE_DPAD_UP) ? -FULL_AMPLITUDE : dpad.contains(KeyEvent.KEYCODE_DPAD_DOWN) ? FULL_AMPLITUDE : 0);
			notifyListener();
			return true;
		}
		if (!MAPPED_BUTTONS.containsKey(keyCode)) {
			return false;
		}
		// Secondary keys fire only when the port's usage is FIRE; otherwise they take the
		// secondary path.
		if (SECONDARY_KEYS.contains(keyCode) && getSecondaryButtonUsage() != SecondaryButtonUsage.FIRE) {
			setSecondaryButtonPressed(pressed);
			return true;
		}
		// Works on a copy, so the set held by the joystick changes only through
		// setRealButtonsPressed.
		Set<Integer> buttons = new HashSet<>(getRealButtonsPressed());
		if (pressed) {
			buttons.add(MAPPED_BUTTONS.get(keyCode));
		} else {
			buttons.remove(MAPPED_BUTTONS.get(keyCode));
		}
		setRealButtonsPressed(buttons);
		return notifyListener();
	}

	/** The stick (or the hat of a d-pad) gives the position, or the movement for a mouse. */
	@Override
	public boolean onGenericMotion(View v, MotionEvent event) {
		if (event.getDeviceId() != deviceId || !isListenerAttached() || event.getAction() != MotionEvent.ACTION_MOVE) {
			return false;
		}
		float x = event.getAxisValue(MotionEvent.AXIS_X);
		float y = event.getAxisValue(MotionEvent.AXIS_Y);
		// Whichever of stick and hat is moved further wins on each axis, so both kinds of pad
		// work.
		if (Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > Math.abs(x)) {
			x = event.getAxisValue(MotionEvent.AXIS_HAT_X);
		}
		if (Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > Math.abs(y)) {
			y = event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		}
		// Locked diagonals apply only when the port is a joystick; a tie clears x. Example: x 0.8,
		// y 0.5 gives x 0.8, y 0.
		if (isWithLockedDiagonals() && getCurrentDeviceType() == Emulation.DeviceType.DSTICK) {
			if (Math.abs(x) > Math.abs(y)) {
				y = 0;
			} else {
				x = 0;
			}
		}
		setXValue(x);
		setYValue(y);
		notifyListener();
		return true;
	}
}
