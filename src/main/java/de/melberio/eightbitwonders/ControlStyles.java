package de.melberio.eightbitwonders;

import android.graphics.Bitmap;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A configuration to emulate: a built-in machine, an asset package or a user package.
 */
public interface ControlStyles extends Serializable {
	/** How a touch joystick is shown for a port. */
	enum StickMode { DIRECTIONAL, WHEEL }

	/** The screen orientation a configuration asks for. */
	enum Orientation { DEFAULT, PORTRAIT, LANDSCAPE }

	boolean isRemote();

	boolean hasKeyboard();

	URL getUrl();

	boolean isStandalone();

	String getEmulatorId();

	String getId();

	String getName();

	File getDirectory();

	Downloader.LoadResult createDownloader(BaseActivity activity);

	boolean isDiagonalsLocked();

	boolean isJoystickDisabled();

	List getRequiredJoysticks(List usableJoysticks);

	List getOptionalJoysticks(List usableJoysticks);

	Orientation getOrientation();

	String getProperty(String key, String defaultValue);

	Map getEmuProperties();

	Runnable getRunnable();

	Runnable getFinishAction();

	String resolvePath(String filename);

	byte[] encrypt(byte[] input);

	byte[] decrypt(byte[] input);

	Set getFileUris();

	void setAdditionalFiles(Set uris);

	Bitmap getScreenshot();

	void prepare(EmulationActivity activity, Emulation emulation);

	Map getJoystickPorts();

	Map getJoystickDeviceTypes();

	boolean isTemporary();

	void applyJoysticks(BaseActivity activity, Emulation.JoystickConfig joystickFunctions, List joysticks, Map stickModes);

	/** The emulator properties the configuration presets. */
	default Map<String, String> getPresets() {
		Map<String, String> presets = getEmuProperties();
		return presets != null ? presets : new LinkedHashMap<>();
	}

	/** The folder the configuration was loaded from, null for a built-in machine. */
	default File getLocalFile() {
		return getDirectory();
	}

	/** The stick mode per joystick port the configuration asks for. */
	default Map<Integer, String> getJoystickDefaults() {
		Map<Integer, String> ports = getJoystickPorts();
		return ports != null ? ports : new LinkedHashMap<>();
	}

	/** True when the configuration does not fix an orientation of its own. */
	default boolean isInStartOrientation() {
		return getOrientation() == Orientation.DEFAULT;
	}

	/** The configuration sets the machine model, so the settings do not offer it. */
	default boolean isFixedModel() {
		return getPresets().containsKey("Model");
	}

	default boolean isKeyboardAllowed() {
		return hasKeyboard();
	}

	/** The joystick ports the configuration uses, of the given ones; all when it names none. */
	default List filterEnabledPorts(List ports) {
		Map<Integer, String> defaults = getJoystickDefaults();
		if (defaults.isEmpty()) {
			return ports;
		}
		List result = new java.util.ArrayList();
		for (Object port : ports) {
			if (defaults.containsKey(port)) {
				result.add(port);
			}
		}
		return result;
	}

	/** A plain machine, started without package or content. */
	default boolean isBareMetal() {
		return getDirectory() == null && getUrl() == null;
	}
}
