package de.melberio.eightbitwonders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import de.melberio.eightbitwonders.vice.EmulatorFactory;

/**
 * The machines the app knows, and the one emulation that runs at a time.
 */
public final class EmulatorRegistry {
	/**
	 * Providers are asked in this order, and the first that lists an id wins.
	 */
	private static final EmulatorProvider[] PROVIDERS = {new EmulatorFactory()};
	/**
	 * Insertion order holds only for this map; getPaths follows the providers' order instead.
	 */
	private static final Map<String, Integer> NAMES = new LinkedHashMap<>();
	private static Emulation current = null;

	static {
		NAMES.put("C64", R.string.machine_c64);
		NAMES.put("C128", R.string.machine_c128);
		NAMES.put("VIC20", R.string.machine_vic20);
		NAMES.put("PET", R.string.machine_pet);
		NAMES.put("PLUS4", R.string.machine_plus4);
	}

	/** A machine the registry knows. */
	public static final class Entry {
		private final String id;
		private final EmulatorProvider provider;

		Entry(String id, EmulatorProvider provider) {
			this.id = id;
			this.provider = provider;
		}

		public String getId() {
			return id;
		}

		public int getNameResId() {
			// Only valid for ids NAMES holds, because the Integer from get is unboxed here.
			return NAMES.get(id);
		}

		EmulatorProvider getProvider() {
			return provider;
		}
	}

	private EmulatorRegistry() {
	}

	/** Null for an id no provider lists. */
	public static Entry find(String emulatorId) {
		for (EmulatorProvider provider : PROVIDERS) {
			if (provider.listEmulatorIds().contains(emulatorId)) {
				// A new Entry is made on every call; entries are not cached.
				return new Entry(emulatorId, provider);
			}
		}
		return null;
	}

	/** The paths of the built-in machines, which are their ids: the part after "WIDGET_CALL:". */
	public static Collection<String> getPaths() {
		Collection<String> paths = new ArrayList<>();
		for (EmulatorProvider provider : PROVIDERS) {
			for (String id : provider.listEmulatorIds()) {
				// Ids a provider lists but NAMES lacks are left out.
				if (NAMES.containsKey(id)) {
					paths.add(id);
				}
			}
		}
		return paths;
	}

	public static synchronized Emulation getCurrent() {
		return current;
	}

	/** Ends the running emulation, if any, and makes a new one for the configuration. */
	public static synchronized Emulation create(EmulationUi ui, ControlStyles configuration) {
		// The old emulation is terminated first, so at most one runs at a time.
		clear();
		Entry entry = find(configuration.getEmulatorId());
		// When no provider knows the id, current stays null after the old one was cleared.
		current = entry != null ? entry.getProvider().createEmulation(ui, configuration) : null;
		return current;
	}

	public static synchronized void clear() {
		if (current != null) {
			current.terminate(null);
		}
		current = null;
	}
}
