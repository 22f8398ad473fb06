package de.melberio.eightbitwonders.vice;

import android.net.Uri;

/** Reads the running machine's memory and state, for tests. */
public final class ViceCore {
	public static int peek(int address) {
		return ViceEmulation.nativeIntFunc("mem_peek", address);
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
