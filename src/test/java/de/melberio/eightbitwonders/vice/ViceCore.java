package de.melberio.eightbitwonders.vice;

/** Reads the running machine's memory, for tests. */
public final class ViceCore {
	public static int peek(int address) {
		return ViceEmulation.nativeIntFunc("mem_peek", address);
	}

	/** A number resource of the running machine, e.g. "MachineVideoStandard". */
	public static int resource(String name) {
		return ViceEmulation.nativeIntFunc("get_int_resource", name);
	}
}
