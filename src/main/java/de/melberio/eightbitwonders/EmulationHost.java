package de.melberio.eightbitwonders;

import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.view.Display;
import android.view.InputDevice;

import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.Lifecycle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Consumer;

/**
 * What only the emulation screen needs on top of {@link BaseActivity}: packages, the start of the
 * machine, frame-rate callbacks, confirmations and the hooks the screen overrides.
 */
public abstract class EmulationHost extends BaseActivity {
	/** The file chooser: a picked file goes to onFileOpened, none counts as a cancel. */
	private final ActivityResultLauncher<Intent> openFileLauncher =
			registerForActivityResult(new BaseActivity.FileChooserContract(), data -> {
				if (data != null && data.getData() != null) {
					onFileOpened(data.getData());
				} else {
					tryCancel(false);
				}
			});

	/** Lets the user pick a disk, tape, cartridge or program for the running machine. */
	void openFile() {
		openFileLauncher.launch(BaseActivity.createChooserIntent(new Intent(Intent.ACTION_GET_CONTENT)
				.addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), null));
	}

	/** A device plugged in or out changes the joysticks. */
	private final InputManager.InputDeviceListener inputDeviceListener = new InputManager.InputDeviceListener() {
		@Override
		public void onInputDeviceAdded(int deviceId) {
			refreshJoysticks();
		}

		@Override
		public void onInputDeviceRemoved(int deviceId) {
			refreshJoysticks();
		}

		@Override
		public void onInputDeviceChanged(int deviceId) {
			refreshJoysticks();
		}
	};

	/** Reports the joysticks once an emulation runs. */
	void refreshJoysticks() {
		if (EmulatorRegistry.getCurrent() != null) {
			onJoysticksChanged(createJoysticks());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		((InputManager) getSystemService(INPUT_SERVICE)).registerInputDeviceListener(inputDeviceListener, null);
		refreshJoysticks();
	}

	@Override
	protected void onPause() {
		((InputManager) getSystemService(INPUT_SERVICE)).unregisterInputDeviceListener(inputDeviceListener);
		super.onPause();
	}


	boolean isKeyboardShown() {
		return getSupportFragmentManager().findFragmentByTag("KEYBOARDFRAGMENT") != null;
	}

	/** The emulation is on screen: the screen is at least started. */
	boolean isEmulationVisible() {
		return getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
	}

	boolean hasFocus() {
		return hasWindowFocus();
	}

	boolean ignoresHardwareKeys() {
		return false;
	}

	/** Soft keys need a screen wide enough for a row of them. */
	boolean supportsSoftkeys() {
		return getResources().getConfiguration().screenWidthDp >= 320;
	}

	/** The configuration wants no touch joystick. */
	boolean isTouchJoystickDisabled() {
		Emulation emulation = EmulatorRegistry.getCurrent();
		return emulation != null && emulation.getConfiguration().isJoystickDisabled();
	}

	/** The user hid the touch controls. */
	boolean isTouchControlsHidden() {
		return getUseropts().getBooleanValue(getString(R.string.hideTouchControls), false);
	}

	ControlStyles.Orientation orientationOf(ControlStyles configuration) {
		ControlStyles.Orientation orientation = configuration != null ? configuration.getOrientation() : null;
		return orientation != null ? orientation : ControlStyles.Orientation.DEFAULT;
	}

	/**
	 * Fetches what the configuration needs, checks that the files it names are there, then runs
	 * onLoaded; a failed download or a missing file goes to onError.
	 */
	void loadConfiguration(ControlStyles configuration, Runnable onLoaded, Consumer<Throwable> onError) {
		fetchDownloads(configuration, () -> checkFiles(configuration, onLoaded, onError), onError::accept);
	}

	private void checkFiles(ControlStyles configuration, Runnable onLoaded, Consumer<Throwable> onError) {
		if (configuration.getFileUris() != null) {
			for (Object file : configuration.getFileUris()) {
				File f = new File(configuration.resolvePath(String.valueOf(file)));
				if (!f.exists()) {
					onError.accept(new FileNotFoundException(f.getName()));
					return;
				}
			}
		}
		onLoaded.run();
	}

	void prepareConfiguration(ControlStyles configuration, Runnable then) {
		then.run();
	}

	/** Starts the machine of the current emulation. */
	void startEmulator() {
		Emulation emulation = EmulatorRegistry.getCurrent();
		if (emulation != null && !emulation.isRunning()) {
			emulation.setPaused(false);
		}
	}

	BaseActivity.FrameCallback createFrameCallback(Emulation emulation, Runnable onBegin, Runnable onEnd) {
		return new BaseActivity.FrameCallback() {
			@Override
			public void begin() {
				onBegin.run();
			}

			@Override
			public void onRefreshRateSet(float hz) {
				onEnd.run();
			}

			@Override
			public void onRefreshRateUnchanged() {
				onEnd.run();
			}
		};
	}

	BaseActivity.FrameCallback createDefaultFrameCallback(Emulation emulation) {
		return createFrameCallback(emulation, () -> {
		}, () -> {
		});
	}

	void confirmReplace(String oldName, String newName, Runnable yes, Runnable no) {
		new BaseActivity.DialogBuilder(this)
				.setTitle(R.string.replace_title)
				.setMessage(getString(R.string.replace_message, oldName, newName))
				.setPositiveButton(getString(R.string.replace_yes), (d, w) -> yes.run())
				.setNegativeButton(getString(android.R.string.cancel), (d, w) -> no.run())
				.setOnCancelListener(d -> no.run()) // Back answers Cancel
				.create().show();
	}

	void showConfirmation(String title, String message) {
		showConfirm(title, message, null);
	}

	void showConfirm(String title, String message, Runnable onDismiss) {
		new BaseActivity.DialogBuilder(this).setTitle(title).setMessage(message)
				.setPositiveButton(getString(android.R.string.ok), null)
				.setOnDismissListener(d -> {
					if (onDismiss != null) {
						onDismiss.run();
					}
				}).create().show();
	}

	/** The display mode in use when the screen opened. */
	Integer getDefaultMode() {
		Display display = getWindowManager().getDefaultDisplay();
		return display != null ? display.getMode().getModeId() : 0;
	}

	Map getControllerSettings(ControlStyles configuration) {
		Map types = configuration.getJoystickDeviceTypes();
		return types != null ? types : Collections.emptyMap();
	}

	void putResultConfiguration(ControlStyles configuration) {
		setResult(RESULT_OK, new Intent().putExtra("CONFIGURATION", configuration));
	}

	protected void updateFrameRate() {
	}

	protected void onJoysticksChanged(List<Joystick> joysticks) {
	}

	protected void onFocusRegained() {
	}

	protected void onResultReady(Intent data) {
	}

	protected void onFileCreated(Uri uri) {
	}

	protected void onFileOpened(Uri uri) {
	}

	protected void tryCancel(boolean force) {
	}

	/** True when the screen can close at once; false asks first. */
	protected boolean tryExit(boolean canCancel) {
		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			onFocusRegained();
		}
	}
}
