package de.melberio.eightbitwonders;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A running emulated machine, as the screens see it. Each group of functions is null where the
 * machine has none.
 */
public interface Emulation {
	/** Kinds of input device a joystick port can take. */
	enum DeviceType { DSTICK, MOUSE, PADDLE }

	/** Buttons a joystick reports besides its directions. */
	enum ButtonKey { FIRE, FIRE2, OTHER }

	/** A named set of settings offered on first start. */
	interface QuickSetting extends Serializable {
		String getTitle();

		Map getStrings();

		Map getPackageStrings();

		Map<String, Integer> getInts();

		Map getPackageInts();
	}

	interface QuickSettingsFetcher {
		List<QuickSetting> fetch(EmulationUi ui, Map<String, String> presets, String hash);
	}

	interface MachineSettingsFunction {
		List getMachineSettings(boolean modelFixed);

		/** The values the machine starts with where nothing is stored. */
		Map<String, String> getDefaultSettings();

		void applyUseropts(Useropts useropts, Runnable onApplied);
	}

	interface SoftwareKeyboardFunctions {
		/** keyboardType 1 is the normal keyboard, 2 the alternate one. */
		KeyInputFragment createFragment(int keyboardType);

		boolean isAvailable();
	}

	interface KeyboardFunctions {
		boolean handleKeyDown(KeyEvent event);

		boolean handleKeyUp(KeyEvent event);
	}

	interface HardwareKeyboardFunctions extends KeyboardFunctions {
		List getKeyboardItems();

		BaseSettingsFragment getKeyboardFragment();
	}

	interface GamepadListener {
		boolean onKeyDown(int keyCode);

		boolean onKeyUp(int keyCode);
	}

	interface JoystickConfig extends JoystickChangeListener {
		Map<Integer, String> getJoystickports();

		boolean isExtentedJoystick(int port);

		boolean isSimulatingKeystrokes(int port);

		List getAvailableInputDevicetypes(int port);

		int getAutofireFrequency(int port);

		KeyStateStore getJoystickToKeyboardMapper(Integer port);

		void setActiveInputDeviceType(int port, DeviceType deviceType);
	}

	interface KeyStateStore {
		List getSoftkeyIds();

		List<NamedOption> getSoftkeyLabels();

		void pressKey(String key);

		void releaseKey(String key);
	}

	interface FileCreationFunction {
		Intent createIntent(Activity activity);

		boolean writeFile(ContentResolver resolver, Uri uri, Serializable createData);
	}

	interface FileFunctions {
		Intent handleFile(Uri uri, String displayName);
	}

	interface SoundFunctions {
		void pause();

		void resume();
	}

	interface ResetFunctions {
		/** A fresh list on every call: callers add their own entries. */
		List<Option> getFunctions();
	}

	interface Option {
		int getOrder();

		/** Null for the current choice. */
		Runnable getSwitchAction();

		String getName();
	}

	interface NamedOption {
		String getId();

		String getName();
	}

	interface MenuEntry {
		int getIconId();

		String getName();

		Runnable getAction();
	}

	interface SelectableItem {
		default String getText() {
			return toString();
		}

		default String getExtension() {
			return toString();
		}
	}

	interface TimeMachineFunctions {
		int getFirstIndex();

		int getLastIndex();

		Bitmap getScreenshot(int index);

		void travelTo(int index);
	}

	interface PackState {
		Map getEmuProperties();

		List<Uri> getAttachedFiles();

		boolean isVisible(Uri uri);

		Runnable createSnapshotRunnable(int index, ControlStyles configuration, Object extra);

		Runnable createFileRunnable(File file, ControlStyles configuration);
	}

	interface FliplistFunctions {
		Set<Uri> getUris();

		Map<Integer, String> getLabels();

		boolean accepts(Uri uri);

		Uri getAttached(int index);

		boolean attach(int index, Uri uri);
	}

	interface DualMonitorFunctions {
		Map<Integer, String> getMonitors();
	}

	interface SpeedUpFunctions {
		List<Integer> getSpeeds();

		void setSpeed(int speed);

		boolean isSpeedUpEnabled();

		void setSpeedUpEnabled(boolean enabled);
	}

	interface TapeFunctions {
		Runnable getPlay();

		Runnable getStop();

		Runnable getRewind();

		Runnable getRecord();

		Runnable getEject();
	}

	String getEmulatorId();

	String getConfigurationId();

	ControlStyles getConfiguration();

	void setEmulationUI(EmulationUi ui);

	boolean isRunning();

	double getCurrentFPS();

	/** The machine's screen as last drawn. */
	Bitmap getCurrentBitmap(int frameId);

	void setPaused(boolean paused);

	/** Pauses or resumes, then runs onDone once the machine has stopped or started. */
	void setPaused(boolean paused, Runnable onDone);

	boolean isPaused();

	/** Stops the machine for good, then runs onDone. */
	void terminate(Runnable onDone);

	/** Writes the machine's state to the file, so a restarted screen can pick it up. */
	boolean createStateForNextRestart(File file);

	/** Reads a state written by createStateForNextRestart back into the machine. */
	boolean loadState(File file);

	FileCreationFunction getFileCreationFunction();

	QuickSettingsFetcher getQuickSettingsFetcher();

	SoftwareKeyboardFunctions getSoftwareKeyboardFunctions();

	KeyStateStore getSoftkeyFunctions();

	SoundFunctions getSoundFunctions();

	JoystickConfig getJoystickFunctions();

	FileFunctions getFileFunctions();

	GamepadListener getGamepadFunctions();

	HardwareKeyboardFunctions getHardwareKeyboardFunctions();

	MachineSettingsFunction getMachineSettingsFunction();

	DualMonitorFunctions getDualMonitorFunctions();

	SpeedUpFunctions getSpeedUpFunctions();

	TapeFunctions getTapeDeviceFunctions();

	TimeMachineFunctions getTimeMachineFunctions();

	PackState getPackCurrentStateFunctions();

	FliplistFunctions getFliplistFunctions(Set<Uri> uris);

	ResetFunctions getResetFunctions();
}
