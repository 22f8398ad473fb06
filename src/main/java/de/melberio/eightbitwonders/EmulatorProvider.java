package de.melberio.eightbitwonders;

import android.content.Context;

import java.util.List;

/**
 * Makes the emulations of a family of machines.
 */
public interface EmulatorProvider {
	/**
	 * The ids this provider can emulate; EmulatorRegistry.find matches against them.
	 */
	List<String> listEmulatorIds();

	/** Null for an id the provider does not know. */
	Emulation createEmulation(EmulationUi ui, ControlStyles configuration);

	/** The download of the machine's resource folders, null when all are there. */
	Downloader.LoadResult createResourceLoader(Context context, String resourceDir);
}
