package de.melberio.eightbitwonders.vice;

/** Reads the running machine's memory, for tests. */
public final class ViceCore {
	/** The state of a joystick port: bits up 1, down 2, left 4, right 8, fire 16. */
	public static int joystick(int port) {
		return ViceEmulation.nativeIntFunc("joystick_get", port);
	}

	/** A row of the keyboard matrix: bit n is column n pressed. */
	public static int keyRow(int row) {
		return ViceEmulation.nativeIntFunc("keyboard_matrix_row", row);
	}

	public static int peek(int address) {
		return ViceEmulation.nativeIntFunc("mem_peek", address);
	}
}
