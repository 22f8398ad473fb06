package de.melberio.eightbitwonders.vice;

import android.net.Uri;
import android.view.View;

/** Reads the running machine's memory and state, for tests. */
public final class ViceCore {
	/** The state of a joystick port: bits up 1, down 2, left 4, right 8, fire 16. */
	public static int joystick(int port) {
		return ViceEmulation.nativeIntFunc("joystick_get", port);
	}

	/** The pot value (axis 0 x, 1 y) of the paddles on a port. */
	public static int paddle(int port, int axis) {
		return ViceEmulation.nativeIntFunc("paddle_get", port, axis);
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

	/** Whether the core's key matrix holds the on-screen key down. */
	public static boolean isDown(View key) {
		KeyCapView k = (KeyCapView) key;
		return (ViceEmulation.nativeIntFunc("keyboard_matrix_row", k.getRow()) & 1 << k.getCol()) != 0;
	}

	/** The C128's locking keys: 40/80 DISPLAY bit 0, CAPS LOCK bit 1. */
	public static int locks() {
		return ViceEmulation.nativeIntFunc("keyboard_locks");
	}

	/** What the core has attached: get_attached_disk (with the unit), _tape, _cartridge; get_autostart. */
	public static String attached(String function, int unit) {
		return ViceEmulation.nativeStringFunc(function, unit);
	}

	public static int readOnly(int unit) {
		return ViceEmulation.nativeIntFunc("get_disk_readonly", unit);
	}

	public static int cartridgeType() {
		return ViceEmulation.nativeIntFunc("get_cartridge_type");
	}
}
