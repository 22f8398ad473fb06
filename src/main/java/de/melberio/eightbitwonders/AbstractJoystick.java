package de.melberio.eightbitwonders;

/**
 * Base of the joysticks that offer more than a digital stick (paddle and mouse): the physical
 * gamepads and the multiplexer.
 */
abstract class AbstractJoystick extends Joystick {
	/** The paddle settings page, or null when there is none. */
	JoystickConfigFragment getConfigFragment() {
		// Null unless a subclass overrides it.
		return null;
	}

	/** The mouse settings page, or null when there is none. */
	JoystickConfigFragment getMouseConfigFragment() {
		return null;
	}

	/** A d-pad overlay can be drawn over this joystick's touch controls. */
	protected boolean supportsDpadOverlay() {
		// True unless a subclass overrides it.
		return true;
	}
}
