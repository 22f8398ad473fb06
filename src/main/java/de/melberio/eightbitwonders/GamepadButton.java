package de.melberio.eightbitwonders;

/**
 * The buttons of a gamepad a soft key can be put on.
 */
enum GamepadButton {
	/**
	 * Names of gamepad buttons a soft key can be put on.
	 */
	CONTROLLER_BUTTON_NORTH, CONTROLLER_BUTTON_SOUTH, CONTROLLER_BUTTON_EAST, CONTROLLER_BUTTON_WEST,
	L1, L2, L3, R1, R2, R3, DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER
}
