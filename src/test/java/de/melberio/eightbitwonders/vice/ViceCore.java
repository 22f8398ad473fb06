package de.melberio.eightbitwonders.vice;

/** Reads the running machine's memory, for tests. */
public final class ViceCore {
	public static int peek(int address) {
		return ViceEmulation.nativeIntFunc("mem_peek", address);
	}
}
