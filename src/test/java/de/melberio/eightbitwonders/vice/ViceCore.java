package de.melberio.eightbitwonders.vice;

/** Reads the running machine's memory and state, for tests. */
public final class ViceCore {
	public static int peek(int address) {
		return ViceEmulation.nativeIntFunc("mem_peek", address);
	}

	/** A string the core answers, e.g. "get_autostart" or "get_attached_disk" with the unit. */
	public static String string(String function, Object... args) {
		return ViceEmulation.nativeStringFunc(function, args);
	}
}
