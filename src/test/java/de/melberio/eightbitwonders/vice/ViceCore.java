package de.melberio.eightbitwonders.vice;

import android.net.Uri;

/** Reads the running machine's memory and state, for tests. */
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

	/** A string the core answers, e.g. "get_autostart" or "get_attached_disk" with the unit. */
	public static String string(String function, Object... args) {
		return ViceEmulation.nativeStringFunc(function, args);
	}

	public static int resource(String name) {
		return ViceEmulation.nativeIntFunc("get_int_resource", name, -1);
	}

	public static int datasette() {
		return ViceEmulation.nativeIntFunc("get_datasette_state");
	}

	public static int resets() {
		return ViceEmulation.nativeIntFunc("get_reset_count");
	}

	public static String disk(int unit) {
		return ViceEmulation.nativeStringFunc("get_attached_disk", unit);
	}

	/** Attaches a disk image the way the file handler does. */
	public static void attachDisk(int unit, Uri uri) {
		ViceEmulation.getInstance().setDriveImage(unit, uri, false);
	}
}
