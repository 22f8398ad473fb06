/*
 * Runs one emulated machine in an Android activity. onCreate resolves a ControlStyles
 * configuration from the view model, a widget path, the CONFIGURATION extra or the registry. It
 * then creates or reuses an Emulation held by EmulationViewModel, and startEmulationLoop prepares
 * it, may detour through quick settings or the settings screen, and attaches it once the layout is
 * known. Pausing works through tokens: addPauseReason registers a numeric token in the view model
 * and removePauseReason hands it back. Settings, file, share and handler subactivities go through
 * registered result launchers, marked by a SubactivityBlockFragment that onResultReady removes
 * before the machine resumes.
 */
package de.melberio.eightbitwonders;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ViewModelProvider;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Activity running an emulation.
 */
public final class EmulationActivity extends EmulationHost {

    private static final String TAG = EmulationActivity.class.getSimpleName();

    /**
     * Process-wide counter for pause tokens. Each addPauseReason takes the current value and
     * increments it, so tokens handed out within one process differ from each other.
     */
    private static long nextPauseId;

    /**
     * Created lazily by getViewModel. removePauseReason, finishWithResult, resumeEmulation and
     * setFrameBitmap read this field directly, so they rely on getViewModel having run first,
     * which onCreate does.
     */
    private EmulationViewModel viewModel = null;
    /**
     * Joysticks currently in use. onJoysticksChanged refills the list and onIntentReceived empties
     * it before refreshJoysticks. It is passed to the views and walked for key and motion events.
     */
    private final List<Joystick> joysticks = new LinkedList<>();
    /**
     * Cleared at the start of onConfigurationChanged and set again at its end. The global layout
     * listener registered there runs later and reads it.
     */
    private boolean configurationChanging = true;
    /**
     * Pause reason held while the display mode is being switched.
     */
    private Serializable pauseState = new Serializable() {
    };

    /**
     * Result of a settings screen opened from the running machine. Callers set initialized to
     * false first, so onIntentReceived reloads the machine's stored options before onResultReady
     * resumes.
     */
    private final ActivityResultLauncher<SettingsActivity.LaunchParams> settingsLauncher =
            registerForActivityResult(new SettingsActivity.SettingsContract(), (data) -> {
                onIntentReceived(data);
                onResultReady(data);
            });
    /**
     * Two-step file creation. createIntent asks the machine's file creation function for a dialog
     * intent, or sends an empty Intent when there is none. The callback then reads "createdata"
     * and "filename" and opens the document chooser, whose URI arrives in loadLauncher.
     */
    private final ActivityResultLauncher<Void> fileCreateLauncher =
            registerForActivityResult(new ActivityResultContract<Void, Intent>() {
                @Override
                public Intent createIntent(Context context, Void unused) {
                    // Requires an emulation in the view model; getEmulation() is dereferenced
                    // without a null check.
                    if (getViewModel().getEmulation().getFileCreationFunction() != null) {
                        return getViewModel().getEmulation().getFileCreationFunction().createIntent(EmulationActivity.this);
                    }
                    return new Intent();
                }

                @Override
                public Intent parseResult(int resultCode, Intent data) {
                    // parseResult already runs onResultReady, which removes the block fragment
                    // before the callback below continues.
                    updateFrameRate();
                    onResultReady(data);
                    return data;
                }
            }, (data) -> {
                if (data != null) {
                    // The block is shown again because onResultReady in parseResult removed it,
                    // and the document chooser is still to come.
                    SubactivityBlockFragment.showSubactivityBlock(this);
                    createData = data.getSerializableExtra("createdata");
                    startFileCreation(data.getStringExtra("filename"));
                }
            });
    /**
     * Plain shares: the boolean returned by the share contract is passed on but not read by
     * onShareResult.
     */
    private final ActivityResultLauncher<Intent> shareLauncher =
            registerForActivityResult(new ShareEmulationActivity.ShareContract(),
                    (Boolean quickHack) -> onShareResult(quickHack));
    /**
     * Save-state shares. A true result resumes through onResultReady; otherwise the save states
     * dialog is shown again without onResultReady.
     */
    private final ActivityResultLauncher<Intent> shareResultLauncher =
            registerForActivityResult(new ShareEmulationActivity.ShareContract(), (quickHack) -> {
                updateFrameRate();
                if (quickHack) {
                    onResultReady(null);
                } else {
                    showSaveStates();
                }
            });
    /**
     * Used on first start. Once settings return, the emulation is prepared and the loop restarted.
     * handleQuickSettings cleared "__show_settings__" before launching, so the second pass through
     * attachConfiguration attaches the machine instead of opening settings again.
     */
    private final ActivityResultLauncher<SettingsActivity.LaunchParams> initialSettingsLauncher =
            registerForActivityResult(new SettingsActivity.SettingsContract(), (data) -> {
                onIntentReceived(data);
                getViewModel().prepareEmulation(this, getViewModel().getConfiguration());
                updateViews();
                startEmulationLoop();
                onResultReady(data);
            });
    /**
     * Quick settings chooser. The work happens in parseResult: a chosen QuickSetting is applied to
     * an EmulatorConfig and the loop starts. SHOW_SETTINGS opens the full settings. Any other
     * result, including a cancel, finishes the activity.
     */
    private final ActivityResultLauncher<Intent> quickSettingsLauncher =
            registerForActivityResult(new ActivityResultContract<Intent, Intent>() {
                @Override
                public Intent createIntent(Context context, Intent intent) {
                    return intent;
                }

                @Override
                public Intent parseResult(int resultCode, Intent data) {
                    ControlStyles configuration = getViewModel().getConfiguration();
                    if (resultCode == RESULT_OK && data != null
                            && configuration instanceof EmulationPackages.EmulatorConfig) {
                        Serializable chosen = data.getSerializableExtra("CHOSEN_CONFIGURATION");
                        if (chosen instanceof Emulation.QuickSetting) {
                            ((EmulationPackages.EmulatorConfig) configuration).applyQuickSettings(
                                    (Emulation.QuickSetting) chosen, EmulationActivity.this);
                            putOrientationExtra(data);
                            startEmulationLoop();
                            onResultReady(data);
                            return data;
                        }
                    }
                    if (resultCode == RESULT_OK && data != null && data.getBooleanExtra("SHOW_SETTINGS", false)) {
                        SubactivityBlockFragment.showSubactivityBlock(EmulationActivity.this);
                        // Every preset not already stored at CONFIGURATION scope is written there.
                        // The settings screen then starts from the presets, while keys already at
                        // that scope keep their stored value.
                        for (String key : configuration.getPresets().keySet()) {
                            Useropts useropts = getUseropts();
                            Useropts.Scope scope = useropts.getScope(key);
                            if (scope != Useropts.Scope.CONFIGURATION) {
                                useropts.setValue(Useropts.Scope.CONFIGURATION, key,
                                        configuration.getPresets().get(key));
                            }
                        }
                        initialSettingsLauncher.launch(createSettingsRequest(false));
                        return data;
                    }
                    // A cancelled chooser, or a result carrying neither a QuickSetting nor
                    // SHOW_SETTINGS, ends the activity.
                    finish();
                    return data;
                }
            }, (data) -> {
                // "show settings" leaves the initialisation to the settings result
                if (data == null || !data.getBooleanExtra("SHOW_SETTINGS", false)) {
                    onIntentReceived(data);
                }
                onResultReady(data);
            });
    /**
     * While false, the next applyIntentSettings binds the options to the running machine, applies
     * them and initialises the view model. It is reset before settings launches and before a
     * machine switch so the stored options are loaded again.
     */
    private boolean initialized = false;
    /**
     * Monitor for viewReady. waitForViewReady waits on it and updateViews notifies it.
     */
    private final Object stateLock = new Object();
    /**
     * One-shot action set by switchToLandscapeTest. runPendingRunnable or onPause runs it and
     * clears it. While it is set, hardware keys and motion events are not passed to the machine.
     */
    private Runnable pendingRunnable = null;
    /**
     * Read from the "saved" flag of the restored bundle and consumed once by waitForViewReady,
     * which then pauses the machine.
     */
    private boolean restoredPaused = false;
    /**
     * Key codes seen going down. An ACTION_UP counts as a press only if its down was recorded
     * here, so an up whose down went elsewhere, or came before onResume cleared the set, does not
     * trigger settings or dialog keys.
     */
    private final Set<Integer> pressedKeys = new LinkedHashSet<>();
    /**
     * Starts with an undefined orientation, so the first onConfigurationChanged infers the old
     * orientation from the content size.
     */
    private Configuration lastConfiguration = new Configuration();
    /**
     * Receives the URI picked in the create-document chooser. With a URI the prepared data is
     * written through onFileCreated; without one tryCancel resumes sound and clears the pending
     * state.
     */
    private final ActivityResultLauncher<Intent> loadLauncher =
            registerForActivityResult(new BaseActivity.FileChooserContract(), (data) -> {
                updateFrameRate();
                if (data != null && data.getData() != null) {
                    onFileCreated(data.getData());
                    return;
                }
                tryCancel(false);
            });
    /**
     * Runs the activity that an emulation's file handler asked for. parseResult copies the result
     * code into the returned Intent under "____RESULT__" because the callback receives only the
     * Intent. A null Intent carries no code, so the exit branch is skipped.
     */
    private final ActivityResultLauncher<Intent> fileHandlerLauncher =
            registerForActivityResult(new ActivityResultContract<Intent, Intent>() {
                @Override
                public Intent createIntent(Context context, Intent intent) {
                    return intent;
                }

                @Override
                public Intent parseResult(int resultCode, Intent data) {
                    if (data != null) {
                        data.putExtra("____RESULT__", resultCode);
                    }
                    return data;
                }
            }, (data) -> {
                if (data != null) {
                    // RESULT_OK from the handler asks to exit. If tryExit declines, the quit
                    // confirmation is shown instead.
                    if (data.getIntExtra("____RESULT__", RESULT_CANCELED) == RESULT_OK && !tryExit(false)) {
                        showConfirmation(getString(R.string.QUIT_TITLE), getString(R.string.QUIT_MESSAGE));
                    }
                }
                updateFrameRate();
                resumeSound();
                onResultReady(data);
                updateViews();
            });
    /**
     * Becomes true in updateViews; guarded by stateLock.
     */
    private boolean viewReady = false;

    /**
     * Loads settings in one of two modes. When not yet initialised, it binds the user options to
     * the running machine, lets the machine's settings function apply them, takes open sections
     * from the intent, initialises the view model and marks it initialised. Once initialised, it
     * only takes the open sections. A null intent in the first mode runs the keyboard callback
     * directly as well.
     */
    private void applyIntentSettings(Intent intent) {
        if (!initialized) {
            // the options of the machine that runs now (a widget call names it by its path only)
            ControlStyles running = getViewModel().getConfiguration();
            getUseropts().setCurrentEmulation(this, running.getEmulatorId(), running.getId());
            var onSettingsApplied = this;
            // Runs after the options are applied. runOnUiThread runs at once on the UI thread and
            // posts otherwise, so the settings function may call this from any thread.
            Runnable runnable = () -> {
                if (!onSettingsApplied.isKeyboardShown()) {
                    onSettingsApplied.runOnUiThread(() -> onSettingsApplied.showSoftwareKeyboard());
                }
            };

            Emulation.MachineSettingsFunction machineSettingsFunction = null;
            if (EmulatorRegistry.getCurrent() != null) {
                machineSettingsFunction = EmulatorRegistry.getCurrent().getMachineSettingsFunction();
            }
            if (machineSettingsFunction != null) {
                machineSettingsFunction.applyUseropts(getUseropts(), runnable);
            } else {
                runnable.run();
            }
            if (intent != null) {
                if (intent.getSerializableExtra("OPENSECTIONS") != null) {
                    // The extra is cast unchecked; it is expected to hold a List<Integer> of
                    // section ids.
                    getViewModel().setOpenSections((List<Integer>) intent.getSerializableExtra("OPENSECTIONS"));
                }
            } else {
                runnable.run();
            }
            getViewModel().initialize(this, getViewModel().getConfiguration());
            initialized = true;
        } else {
            if (intent != null && intent.getSerializableExtra("OPENSECTIONS") != null) {
                getViewModel().setOpenSections((List<Integer>) intent.getSerializableExtra("OPENSECTIONS"));
            }
        }
    }

    /**
     * The USER_ variants keep the requested orientation but follow the user's rotation lock within
     * it; machines without a fixed orientation get FULL_USER.
     */
    private void applyOrientation(ControlStyles configuration) {
        switch (orientationOf(configuration)) {
            case PORTRAIT -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
            case LANDSCAPE -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
            default -> setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
        }
    }

    /**
     * Looks up the view on every call, so it returns null before setContentView in onCreate.
     */
    final EmulationView getEmulationView() {
        return findViewById(R.id.EMULATION_VIEW);
    }

    /**
     * Resolve the configuration to emulate: the view model's configuration, a widget call,
     * the CONFIGURATION extra, then the configuration of the current {@link Emulation}.
     */
    private ControlStyles resolveConfiguration() {
        ControlStyles resolved = getViewModel().getConfiguration();
        if (resolved == null && getIntent().getAction() != null && getIntent().getAction().startsWith("WIDGET_CALL:")) {
            // The limit of 2 keeps colons inside the path: "WIDGET_CALL:/a:b" splits into
            // "WIDGET_CALL" and "/a:b".
            String[] parts = getIntent().getAction().split(":", 2);
            if (parts.length == 2) {
                resolved = findConfigurationByPath(parts[1]);
            }
        }
        if (resolved == null) {
            resolved = (ControlStyles) getIntent().getSerializableExtra("CONFIGURATION");
        }
        if (resolved == null && EmulatorRegistry.getCurrent() != null) {
            resolved = EmulatorRegistry.getCurrent().getConfiguration();
        }
        return resolved;
    }

    /**
     * Registry paths produce a new BuiltinEmulation. Otherwise the asset packages are searched,
     * then the user packages, by the absolute path of their local file. The first match is
     * returned, or null when nothing matches.
     */
    private ControlStyles findConfigurationByPath(String absolutePath) {
        if (EmulatorRegistry.getPaths().contains(absolutePath)) {
            return new EmulationPackages.BuiltinEmulation(this, absolutePath);
        }
        ControlStyles result = null;
        AssetManager assetManager = getResources().getAssets();
        for (ControlStyles c : loadPackages(assetManager, "packages", null)) {
            if (c.getLocalFile() != null && c.getLocalFile().getAbsolutePath().equals(absolutePath)) {
                result = c;
                break;
            }
        }
        if (result == null) {
            for (ControlStyles c : getUserPackages()) {
                if (c.getLocalFile() != null && c.getLocalFile().getAbsolutePath().equals(absolutePath)) {
                    result = c;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Stores the configuration and lets prepareEmulator create or reuse the emulation before the
     * view model prepares it. Then the software keyboard is shown if missing and the views are
     * refreshed.
     */
    private void startEmulation(ControlStyles configuration) {
        getViewModel().setConfiguration(configuration);
        prepareEmulator(configuration);
        getViewModel().prepareEmulation(this, configuration);
        if (!isKeyboardShown()) {
            showSoftwareKeyboard();
        }
        updateViews();
    }

    /**
     * If quick settings should be presented (first start / __show_settings__), handle it.
     *
     * @return {@code true} when settings or quick settings were launched and the rest of the
     * startup must wait for that result.
     */
    private boolean handleQuickSettings(ControlStyles configuration) {
        // A fresh Useropts bound to this configuration. Reading "__show_settings__" with a default
        // of true means a configuration that never stored the key is shown settings once.
        var useropts = new Useropts();
        useropts.setCurrentEmulation(this, configuration.getEmulatorId(), configuration.getId());

        if (configuration instanceof EmulationPackages.EmulatorConfig
                && useropts.getBooleanValue("__show_settings__", true)) {
            // Cleared before anything is launched, so the loop restarted after those results
            // returns false here.
            useropts.setValue(Useropts.Scope.CONFIGURATION, "__show_settings__", false);
            SubactivityBlockFragment.showSubactivityBlock(this);
            var openSections = new ArrayList<>(getViewModel().getOpenSections());
            // Both sections are added once, keeping their order and any sections already open, so
            // the settings screen opens them.
            for (int sectionId : Arrays.asList(R.id.SECTION_FIRST, R.id.SECTION_SECOND)) {
                if (!openSections.contains(sectionId)) {
                    openSections.add(sectionId);
                }
            }
            getViewModel().setOpenSections(openSections);
            // Makes the next applyIntentSettings, after settings return, reload the machine's
            // stored options.
            initialized = false;

            Emulation.QuickSettingsFetcher quickSettingsFetcher = getViewModel().getEmulation().getQuickSettingsFetcher();
            List<Emulation.QuickSetting> fetchedConfigurations =
                    (quickSettingsFetcher != null) ? quickSettingsFetcher.fetch(getEmulationUi(),
                            configuration.getPresets(), configuration.getProperty("HASH", null)) : null;
            LinkedList<Emulation.QuickSetting> availableConfigurations;
            if (fetchedConfigurations == null) {
                availableConfigurations = new LinkedList<>();
            } else {
                availableConfigurations = new LinkedList<>(fetchedConfigurations);
            }

            int size = availableConfigurations.size();
            // Zero quick settings open the full settings, several open the chooser, and exactly
            // one is applied directly. In the last case the method returns false and startup
            // attaches the machine. For example, a fetch that returns two settings sends both to
            // QuickSettingsActivity.
            if (size == 0) {
                initialSettingsLauncher.launch(createSettingsRequest(false));
                return true;
            } else if (size != 1) {
                // For configuration ids starting with "_", the stored options and emulation data
                // are deleted before the chooser opens; finish does the same for such ids.
                if (configuration.getId().startsWith("_")) {
                    deleteEmulatorState();
                }
                useropts.setValue(Useropts.Scope.CONFIGURATION, "__show_settings__", false);
                Intent intent = new Intent(this, QuickSettingsActivity.class);
                intent.putExtra("AVAILABLE_CONFIGURATIONS", availableConfigurations);
                intent.putExtra("IN_PAL_REGION", getEmulationUi().isInPalRegion());
                quickSettingsLauncher.launch(intent);
                return true;
            } else {
                // Applies the first non-null entry to the view model's configuration; a single
                // null entry applies nothing.
                for (Emulation.QuickSetting setting : availableConfigurations) {
                    if (setting != null) {
                        ((EmulationPackages.EmulatorConfig) getViewModel().getConfiguration())
                                .applyQuickSettings(setting, this);
                        break;
                    }
                }
            }
        }
        return false;
    }

    private void onShareResult(Boolean quickHack) {
        updateViews();
        onResultReady(null);
    }

    /**
     * Works only while the view model has no emulation. A relaunch intent, as built in onPause,
     * reuses the registry's current emulation; otherwise a new one is created. Saved joystick
     * settings default to the configuration's only when none exist. The stored options are applied
     * only on this creation path.
     */
    private void prepareEmulator(ControlStyles configuration) {
        String packageName = getApplication().getPackageName();
        getViewModel().setConfiguration(configuration);
        if (getViewModel().getEmulation() == null) {
            if (getIntent().getBooleanExtra(packageName + ".Relaunch", false)) {
                getViewModel().setEmulation(EmulatorRegistry.getCurrent());
            } else {
                getViewModel().setEmulation(EmulatorRegistry.create(getEmulationUi(), configuration));
            }
            if (getViewModel().getEmulation() != null) {
                getViewModel().getEmulation().setEmulationUI(getEmulationUi());
                getViewModel().setControllerSettings(getControllerSettings(configuration));
                if (getViewModel().getSavedSettings() == null) {
                    getViewModel().setSavedSettings(configuration.getJoystickDefaults());
                }
            }
            // the machine starts with its stored settings
            applyIntentSettings(getIntent());
        }
    }

    /**
     * The runnable starts the emulator and sets the refresh rate if the machine is not yet
     * running. Widget calls load the configuration with it, and a load error shows a dialog that
     * can open the main app; dismissing that dialog ends this activity. Other starts prepare and
     * attach directly.
     */
    private void startEmulationLoop() {
        var activityAll = this;
        Runnable runnable = () -> {
            activityAll.startEmulator();
            Emulation emulation = activityAll.getViewModel().getEmulation();
            if (emulation != null && !emulation.isRunning()) {
                activityAll.applyRefreshRate(emulation.getCurrentFPS(), activityAll.getUseropts(),
                        activityAll.createDefaultFrameCallback(emulation));
            }
        };
        if (getIntent().getAction() != null && getIntent().getAction().startsWith("WIDGET_CALL:")) {
            loadConfiguration(getViewModel().getConfiguration(), runnable, error ->
                    BaseActivity.DialogBuilder.showDialog(new BaseActivity.DialogBuilder(activityAll)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.LOAD_ERROR_TITLE)
                            .setMessage(activityAll.getResources().getString(R.string.LOAD_ERROR_MESSAGE,
                                    error.getMessage(), activityAll.getViewModel().getConfiguration().getName(),
                                    activityAll.getResources().getString(R.string.APP_TITLE)))
                            .setPositiveButton(activityAll.getResources().getString(R.string.START_APP_BUTTON,
                                    activityAll.getResources().getString(R.string.APP_TITLE)), (dialog, which) -> {
                                activityAll.startActivity(new Intent(activityAll, MainActivity.class));
                                dialog.dismiss();
                            })
                            .setOnDismissListener(dialog -> activityAll.finish())
                            .create()));
            return;
        }
        prepareEmulator(getViewModel().getConfiguration());
        attachConfiguration(getViewModel().getConfiguration());
    }

    /**
     * Hand the configuration to the {@link Emulation} and attach it once the layout is known,
     * unless quick settings are shown first.
     */
    private void attachConfiguration(ControlStyles configuration) {
        if (getViewModel().getEmulation() != null) {
            configuration.prepare(this, getViewModel().getEmulation());
        }
        if (!handleQuickSettings(configuration)) {
            // Attachment waits for a layout pass, because the listener needs the view's measured
            // size.
            getEmulationView().addOnLayoutChangeListener(new ConfigurationLayoutListener(this, configuration));
        }
    }

    /**
     * Picks a display mode for the machine's frame rate when the VSYNC setting is "1" on Android M
     * or later. Otherwise it resets the window to mode 0 and refresh rate 0 and reports the rate
     * unchanged. begin() is called before any decision, so every call ends in exactly one of
     * onRefreshRateSet or onRefreshRateUnchanged.
     */
    final void applyRefreshRate(double requestedRate, Useropts useropts, BaseActivity.FrameCallback onSuccess) {
        onSuccess.begin();
        Display display = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Display lookup falls back from the activity's display to the window manager's
            // default, and then to the content view's display.
            display = getDisplay();
        } else if (getWindowManager() != null) {
            display = getWindowManager().getDefaultDisplay();
        }
        if (display == null) {
            display = findViewById(android.R.id.content).getDisplay();
        }
        if (!useropts.getStringValue(getResources().getString(R.string.VSYNC_SETTING),
                "0").equals("1") || display == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                WindowManager.LayoutParams layout = getWindow().getAttributes();
                DisplayModeUtils.applyModeId(layout, 0);
                RefreshRateUtils.applyRefreshRate(layout, 0);
                getWindow().setAttributes(layout);
                getEmulationView().setDisplayFrameRate(0);
            }
            onSuccess.onRefreshRateUnchanged();
            return;
        }
        Log.e(TAG, "VSYNC: runWithRequestFps (" + requestedRate + ")");

        Display.Mode highestMode = null;
        Display.Mode exactestMode = null;
        Display.Mode currentMode;
        float highest = 0f;
        float diffOfEx = Float.MAX_VALUE;
        Point displaySize = new Point();
        display.getRealSize(displaySize);
        // Only modes at the display's real resolution, in either orientation, are considered.
        // Among them it keeps the highest rate, and the mode closest to the requested rate within
        // 0.5 %. For a 50 Hz request the tolerance is 0.25 Hz, so a 50.0 Hz mode qualifies and 60
        // Hz does not. For 59.94 Hz the tolerance is about 0.30 Hz, so a 60 Hz mode qualifies.
        for (var mode : display.getSupportedModes()) {
            if (!(mode.getPhysicalWidth() == displaySize.x && mode.getPhysicalHeight() == displaySize.y) &&
                    !(mode.getPhysicalWidth() == displaySize.y && mode.getPhysicalHeight() == displaySize.x)) {
                Log.e(TAG, mode.getPhysicalWidth() + "/" + mode.getPhysicalHeight() + " does not match" + displaySize);
                continue;
            }
            if (mode.getRefreshRate() > highest) {
                highest = mode.getRefreshRate();
                highestMode = mode;
            }
            if (Math.abs(mode.getRefreshRate() - requestedRate) < diffOfEx &&
                    Math.abs(mode.getRefreshRate() - requestedRate) < 0.005f * requestedRate) {
                diffOfEx = Math.abs(mode.getRefreshRate() - (float) requestedRate);
                exactestMode = mode;
            }
        }
        for (var supportedMode : display.getSupportedModes()) {
            Log.v(TAG, "FPS: Supported Mode: " + supportedMode + (supportedMode.equals(exactestMode) ? " (E)" : "") + (
                    supportedMode.equals(highestMode) ? " (H)" : ""));
        }
        Log.v(TAG, "FPS: highestMode = " + highestMode);
        Log.v(TAG, "FPS: exactestMode = " + exactestMode);

        // HIGHEST_MODE_SETTING keeps the fastest mode; otherwise the closest mode is used. If the
        // chosen mode is null, the current display mode is used.
        currentMode = highestMode;
        if (useropts.getBooleanValue(getString(R.string.HIGHEST_MODE_SETTING), false)) {
            Log.v(TAG, "FPS: using highestMode");
        } else {
            Log.v(TAG, "FPS: using lowestAboveMode");
            currentMode = exactestMode;
        }
        if (currentMode == null) {
            Log.v(TAG, "FPS: using display.getMode");
            currentMode = display.getMode();
        }
        float refreshRate = currentMode.getRefreshRate();
        Log.v(TAG, "Switched to " + currentMode);
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        DisplayModeUtils.applyModeId(layout, currentMode.getModeId());
        RefreshRateUtils.applyRefreshRate(layout, currentMode.getRefreshRate());
        Log.v(TAG, "FPS setting params " + currentMode);
        getWindow().setAttributes(layout);
        getEmulationView().setDisplayFrameRate(refreshRate);
        // The exact rate is reported only when the chosen mode lies within the same 0.5 % and
        // EXACT_MODE_SETTING is on. A 120 Hz mode chosen for a 50 Hz request reports unchanged.
        if ((Math.abs(refreshRate - requestedRate) < 0.005f * requestedRate) &&
                useropts.getBooleanValue(getString(R.string.EXACT_MODE_SETTING), false)) {
            onSuccess.onRefreshRateSet(refreshRate);
        } else {
            onSuccess.onRefreshRateUnchanged();
        }
    }

    /**
     * Sticky immersive mode shows the bars on a swipe and hides them again; onWindowFocusChanged
     * reapplies these flags when focus returns.
     */
    private void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    /**
     * Shared end of settings results: applies options, rebuilds joysticks and views, then sets
     * orientation and frame rate for the possibly changed configuration.
     */
    private void onIntentReceived(Intent intent) {
        applyIntentSettings(intent);
        // the joysticks are made again, with the ports and options from the settings
        joysticks.clear();
        refreshJoysticks();
        updateViews();
        refreshView();
        applyOrientation(getViewModel().getConfiguration());
        updateFrameRate();
    }

    /**
     * Saved joystick settings take precedence; an empty map falls back to the configuration's
     * defaults. getSavedSettings must not return null here.
     */
    private void updateJoysticks(Emulation.JoystickConfig joystickFunctions, List<Joystick> deviceMappedJoysticks) {
        Map<Integer, String> overrides = getViewModel().getSavedSettings();
        if (overrides.isEmpty()) {
            overrides = getViewModel().getConfiguration().getJoystickDefaults();
        }
        getViewModel().getConfiguration().applyJoysticks(this,
                joystickFunctions, deviceMappedJoysticks, overrides);
    }

    /**
     * Hands the emulation to the view with a callback that sets the refresh rate using empty begin
     * and end handlers, so no pause reason is added around it.
     */
    private void bindEmulator(Emulation emulation) {
        var activityAll = this;

        getEmulationView().setEmulation(emulation, getEmulationUi(), () -> {
            activityAll.applyRefreshRate(emulation.getCurrentFPS(),
                    activityAll.getUseropts(), activityAll.createFrameCallback(emulation, () -> {
                    }, () -> {
                    }));
        }, true);
    }

    /**
     * The flag tells settings that the screen is not in the configuration's start orientation.
     */
    private SettingsActivity.LaunchParams createSettingsRequest(boolean inWrongStartOrientation) {
        return new SettingsActivity.LaunchParams(getViewModel(), inWrongStartOrientation,
                new SettingsActivity.SettingsState(getViewModel().getEmulation(), getViewModel().getConfiguration(),
                        getViewModel()));
    }

    /**
     * Removes any fragment tagged KEYBOARDFRAGMENT and adds the new one in one transaction;
     * dispatchKeyEvent finds it by that tag. commitNow applies the change synchronously. An
     * IllegalStateException, such as after the state was saved, is swallowed and the keyboard
     * simply stays missing. The view model must hold an emulation.
     */
    private void showSoftwareKeyboard() {
        Emulation.SoftwareKeyboardFunctions keyboard = getViewModel().getEmulation().getSoftwareKeyboardFunctions();
        if (keyboard != null) {
            KeyInputFragment inputFragment = keyboard.createFragment(getKeyboardType());
            try {
                FragmentManager manager = getSupportFragmentManager();
                if (inputFragment != null) {
                    Fragment oldFragment = manager.findFragmentByTag("KEYBOARDFRAGMENT");
                    FragmentTransaction transaction = manager.beginTransaction();
                    if (oldFragment != null) {
                        transaction = transaction.remove(oldFragment);
                    }
                    transaction.add(R.id.KEYBOARD_CONTAINER, inputFragment, "KEYBOARDFRAGMENT")
                            .commitNow();
                }
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * Sends key downs and ups to the soft keys; other actions return false.
     */
    private boolean handleSoftkey(EmulationView view, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN &&
                view.onKeyDown(event.getKeyCode(), getViewModel().getEmulation().getSoftkeyFunctions())) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP &&
                view.onKeyUp(event.getKeyCode(), getViewModel().getEmulation().getSoftkeyFunctions())) {
            return true;
        }
        return false;
    }

    /**
     * A missing listener or an action other than down or up passes the key on.
     */
    private boolean handleGamepadKey(Emulation.GamepadListener listener, KeyEvent event) {
        if (listener != null) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (listener.onKeyDown(event.getKeyCode())) {
                    return true;
                }
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                if (listener.onKeyUp(event.getKeyCode())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When tryExit declines, the machine is paused while the confirmation is visible; the dialog's
     * callback hands the token back.
     */
    void confirmQuit() {
        if (!tryExit(false)) {
            Serializable pauseReason = addPauseReason();
            showConfirm(getString(R.string.QUIT_TITLE),
                    getString(R.string.QUIT_MESSAGE), () -> removePauseReason(pauseReason));
        }
    }

    /**
     * Removes the stored options and the emulation data of the current configuration.
     */
    private void deleteEmulatorState() {
        ControlStyles controlStyles = getViewModel().getConfiguration();
        Useropts.delete(this, controlStyles.getEmulatorId(),
                controlStyles.getId());
        new BaseActivity.DeleteTask(getEmulationData(controlStyles.getEmulatorId(),
                controlStyles.getId())).run();
    }

    /**
     * A null configuration yields no file. A failed delete schedules deletion at VM exit.
     */
    private void deleteStateFile(ControlStyles configuration) {
        File file = getStateFile(configuration);
        if (file != null && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * finish() also deletes this configuration's instance state file.
     */
    void finishWithResult(Intent data) {
        setResult(RESULT_OK, data);
        putResultConfiguration(viewModel.getConfiguration());
        finish();
    }

    void refreshView() {
        getEmulationView().attachViewModel(getViewModel(), getSupportFragmentManager(), this);
    }

    List<Joystick> getJoysticks() {
        return joysticks;
    }

    int getBottomInset() {
        return bottomInset;
    }

    /**
     * The view model's frame id selects which of the emulation's bitmaps is returned.
     */
    Bitmap getCurrentBitmap() {
        return getViewModel().getEmulation().getCurrentBitmap(getViewModel().getFrameId());
    }

    DialogsView getDialogsView() {
        return getEmulationView().getDialogsController();
    }

    EmulationView getEmulationUi() {
        return getEmulationView();
    }

    /**
     * Per-configuration file in the cache directory. Emulator id "E" and configuration id "x" give
     * "instancestate_E_x". A null configuration gives null.
     */
    File getStateFile(ControlStyles configuration) {
        return configuration != null ? new File(getCacheDir(),
                File.separator + "instancestate_" + configuration.getEmulatorId() + "_" + configuration.getId()) : null;
    }

    int getKeyboardVisibility() {
        var container = findViewById(R.id.KEYBOARD_CONTAINER);
        return container.getVisibility();
    }

    /**
     * Returns 2 when the stored value equals the alternate type and 1 for anything else, including
     * the default.
     */
    int getKeyboardType() {
        String keyboardTypeSetting = getResources().getString(R.string.KEYBOARD_TYPE_SETTING);
        String defaultKeyboardType = getResources().getString(R.string.KEYBOARD_TYPE_DEFAULT);
        String alternateKeyboardType = getResources().getString(R.string.KEYBOARD_TYPE_ALT);
        String keyboardType = getUseropts().getStringValue(keyboardTypeSetting, defaultKeyboardType);

        if (keyboardType.equals(alternateKeyboardType)) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * ViewModelProvider scopes the model to this activity, so it survives configuration changes;
     * the result is cached in the field.
     */
    EmulationViewModel getViewModel() {
        if (viewModel == null) {
            viewModel = new ViewModelProvider(this).get(EmulationViewModel.class);
        }
        return viewModel;
    }

    boolean hasPendingRunnable() {
        return pendingRunnable != null;
    }

    boolean containsRect(Rect softkeysRect) {
        EmulationView emulationView = getEmulationView();
        return emulationView.contains(softkeysRect);
    }

    /**
     * The two handlers passed to createFrameCallback add a pause reason, kept in pauseState, and
     * remove it again. No emulation means nothing is changed.
     */
    @Override
    protected void updateFrameRate() {
        Emulation emulation = getViewModel().getEmulation();
        if (emulation != null) {
            applyRefreshRate(emulation.getCurrentFPS(), getUseropts(),
                    createFrameCallback(emulation, () -> {
                        pauseState = addPauseReason();
                    }, () -> {
                        removePauseReason(pauseState);
                    }));
        }
    }

    /**
     * The field is cleared before the runnable runs, so a runnable that sets a new one or
     * re-enters does not run twice.
     */
    boolean runPendingRunnable() {
        if (pendingRunnable != null) {
            var runnable = pendingRunnable;
            pendingRunnable = null;
            runnable.run();
            return true;
        }
        return false;
    }

    /**
     * Requires an emulation; machines without sound functions are skipped.
     */
    void stopSound() {
        if (getViewModel().getEmulation().getSoundFunctions() != null) {
            getViewModel().getEmulation().getSoundFunctions().pause();
        }
    }

    /**
     * Clears the registry and looks for a test class by reflection. If that class is present and
     * its method returns FALSE, the activity finishes; TRUE keeps it open. Without the class, it
     * finishes like a normal run with the configuration as result. Any other reflection failure
     * becomes a RuntimeException.
     */
    void finishTestRun() {
        EmulatorRegistry.clear();
        setResult(RESULT_OK, new Intent());
        try {
            Class<?> testBase = Objects.requireNonNull(EmulationActivity.class.getClassLoader())
                    .loadClass("de.melberio.eightbitwonders.TestBase");
            Method isIsolatedEmulationActivityTestMethod = testBase.getMethod("isIsolatedEmulationActivityTest");
            Object testInstance = testBase.newInstance();
            Object result = isIsolatedEmulationActivityTestMethod.invoke(testInstance);
            if (Boolean.FALSE.equals(result)) {
                finish();
            }
        } catch (ClassNotFoundException e) {
            // No test base present: regular run.
            putResultConfiguration(viewModel.getConfiguration());
            setResult(RESULT_OK);
            finish();
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |
                 InstantiationException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Blocks the calling thread until updateViews has run at least once. All shown callers of
     * updateViews are UI-thread methods, so calling this on the UI thread before the view is ready
     * would block there. An interrupt is logged and the wait ends. The restored pause is then
     * applied once.
     */
    void waitForViewReady(Emulation emulation) {
        synchronized (stateLock) {
            if (!viewReady) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        }
        if (restoredPaused) {
            emulation.setPaused(true);
            restoredPaused = false;
        }
    }

    /**
     * Handles a key event before it is dispatched further.
     *
     * @return if the event was handled and should not be passed on.
     */
    boolean handleKeyEvent(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Downs are recorded before any handling so the matching up can be recognised. A
            // settings down is consumed so that only its up acts.
            pressedKeys.add(keyCode);
            if (getDialogsView().handleKey(keyCode, event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_SETTINGS) {
                return true;
            }
        }
        boolean keyDown = false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // keyDown is true only when a matching down was recorded, and the entry is removed
            // either way.
            keyDown = pressedKeys.contains(keyCode);
            pressedKeys.remove(keyCode);
        }
        if (getDialogsView().dispatchDialogKeyEvent(event)) {
            return true;
        }
        if (event.getAction() == KeyEvent.ACTION_UP && keyDown) {
            if (getDialogsView().handleKey(keyCode, event)) {
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_SETTINGS && !getDialogsView().isQuitDialogShown()) {
                SubactivityBlockFragment.showSubactivityBlock(this);
                // Closes top dialogs while closeTopDialog reports success. Because the call comes
                // before the bound check, it makes at most five calls.
                for (int i = 0; getDialogsView().closeTopDialog() && i < 4; i++) {
                }
                // Reset so the settings result reloads the machine's stored options.
                initialized = false;
                settingsLauncher.launch(createSettingsRequest(!getViewModel().getConfiguration().isInStartOrientation()));
                return true;
            }
        }
        // While a pending runnable exists, keys are not given to the machine.
        return pendingRunnable == null && handleHardwareKey(keyCode, event);
    }

    /**
     * Records the input device, lets the view adapt controls to it, and re-applies the layout.
     */
    void onInputDeviceChanged(int deviceId, InputDevice inputDevice) {
        getViewModel().setInputState(isEmulationVisible(), deviceId);
        getEmulationView().handleInput(getViewModel(), deviceId, inputDevice,
                getSupportFragmentManager(), this);
        getEmulationView().applyLayout(this);
    }

    void launchFileCreation() {
        SubactivityBlockFragment.showSubactivityBlock(this);
        fileCreateLauncher.launch(null);
    }

    /**
     * Dismisses dialogs and opens the settings screen, reloading stored options when it returns.
     */
    void resumeFromMenu() {
        SubactivityBlockFragment.showSubactivityBlock(this);
        getViewModel().dismissAll();
        initialized = false;
        settingsLauncher.launch(createSettingsRequest(!getViewModel().getConfiguration().isInStartOrientation()));
    }

    void showQuitDialog() {
        getDialogsView().showDialog(DialogsView.DialogType.QUIT);
    }

    /**
     * Set through setBottomInset and read by getBottomInset; left and right insets are stored
     * through their setters.
     */
    private int bottomInset = 0;
    private int leftInset = 0;
    private int rightInset = 0;
    /**
     * Data from the file creation dialog, written into the created document by onFileCreated.
     */
    private Serializable createData = null;

    /** Keys go through the machine's keyboard fragment, which tries the hardware keys first. */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        Fragment keyboard = getSupportFragmentManager().findFragmentByTag("KEYBOARDFRAGMENT");
        // When the keyboard fragment is not a KeyInputFragment or is absent, handleKeyEvent runs.
        // A false result falls through to super, so back and other unhandled keys reach the system
        // dispatch.
        return (keyboard instanceof KeyInputFragment ? ((KeyInputFragment) keyboard).handleKeyEvent(event.getKeyCode(), event)
                : handleKeyEvent(event.getKeyCode(), event)) || super.dispatchKeyEvent(event);
    }

    /**
     * The joysticks, soft keys and the machine get the keys first, except while the main menu, a
     * dialog or a pending runnable takes them.
     */
    @Override
    boolean ignoresHardwareKeys() {
        // Dialog fragments are found by scanning every fragment in the manager on each call.
        return pendingRunnable != null || getDialogsView().isMainMenuVisible()
                || getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof DialogsView.EmulationDialogFragment);
    }

    /**
     * Forget a pause reason. Unregistered reasons are logged.
     *
     * @param pauseReason the token previously returned by {@link #addPauseReason()}
     */
    void removePauseReason(Object pauseReason) {
        // A registered token unpauses the machine only if the view model still reports it paused,
        // reattaching the UI first. An unregistered token also unpauses a paused machine but logs
        // a warning; otherwise it only logs an error.
        if (viewModel.removePauseReason(pauseReason)) {
            if (viewModel.isEmulationPaused()) {
                Log.v(TAG, "list is now empty, set pause = false");
                viewModel.getEmulation().setEmulationUI(getEmulationUi());
                viewModel.getEmulation().setPaused(false);
            }
        } else {
            if (viewModel.isEmulationPaused()) {
                Log.v(TAG, "list was empty, set pause = false");
                viewModel.getEmulation().setPaused(false);
                Log.w(TAG, String.format("%s to be removed was never added, may result in a hanging emulation.",
                        pauseReason));
            } else {
                Log.e(TAG, String.format("tried to remove pause reason %s that was never added", pauseReason));
            }
        }
    }

    /**
     * Pauses the emulation, buffers the joystick states and shows the pause dialog after the
     * time machine was used. When the dialog ends, the buffered joystick states are restored and
     * both the own pause reason and the given one are removed.
     */
    void timeMachineStep(Object dialogPauseReason) {
        for (Joystick joystick : joysticks) {
            joystick.startStateBuffering();
        }
        Serializable pauseReason = addPauseReason();
        var activityAll = this;
        // The extra thread only posts to the UI thread, so the dialog appears after the current UI
        // work has finished.
        new Thread(() -> {
            activityAll.runOnUiThread(() -> {
                activityAll.getDialogsView().showDialogWithCallback(
                        DialogsView.DialogType.PAUSE_AFTER_TIMEMACHINE, () -> {
                            for (Joystick joystick : activityAll.joysticks) {
                                if (joystick.isBuffered()) {
                                    joystick.readFromStateBuffer();
                                }
                            }
                            // The own token is handed back at once, while the caller's token is
                            // posted, so the dialog's own release runs after this callback
                            // returns.
                            activityAll.removePauseReason(pauseReason);
                            activityAll.runOnUiThread(() -> activityAll.removePauseReason(dialogPauseReason));
                        });
            });
        }).start();
    }

    @Override
    public void finish() {
        deleteStateFile(getViewModel().getConfiguration());
        if (getViewModel().getConfiguration() != null && getViewModel().getConfiguration().getId().startsWith("_")) {
            deleteEmulatorState();
        }
        super.finish();
    }

    @Override
    protected void onJoysticksChanged(List<Joystick> allJoysticks) {
        // A non-empty list gets one ConfigurableJoystick appended; this changes the caller's list,
        // and super receives it with that entry. Mappings and views are rebuilt only when the list
        // differs from the current one, which requires an emulation.
        if (!allJoysticks.isEmpty()) {
            allJoysticks.add(new ConfigurableJoystick(this, allJoysticks));
        }
        if (!allJoysticks.equals(joysticks)) {
            joysticks.clear();
            joysticks.addAll(allJoysticks);
            updateJoysticks(getViewModel().getEmulation().getJoystickFunctions(), getJoysticks());
            updateViews();
        }
        super.onJoysticksChanged(allJoysticks);
    }

    @Override
    protected void onFocusRegained() {
        // Stores the window's focus in the view model before the base class reacts, then refreshes
        // the views.
        getViewModel().setFocused(hasFocus());
        super.onFocusRegained();
        updateViews();
    }

    void registerBackCallback(LifecycleOwner lifecycleOwner) {
        // Back closes the main menu first, then the top dialog. Otherwise it opens the quit dialog
        // when isKeyboardShown() is true, input is suppressed, or the keyboard container is not
        // visible. Only in the remaining case does it hide the keyboard.
        getOnBackPressedDispatcher().addCallback(lifecycleOwner, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (isEnabled()) {
                    if (!getDialogsView().closeMainMenu()) {
                        if (!getDialogsView().closeTopDialog()) {
                            if (isKeyboardShown() || getViewModel().isInputSuppressed(isEmulationVisible()) ||
                                    getKeyboardVisibility() != View.VISIBLE) {
                                showQuitDialog();
                            } else {
                                // hide the visible keyboard instead of quitting
                                getViewModel().setInputState(isEmulationVisible(), View.GONE);
                                getEmulationView().handleInput(getViewModel(), View.GONE, null,
                                        getSupportFragmentManager(), EmulationActivity.this);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Registers a new pause reason and pauses the emulation.
     *
     * @return A unique identifier to be passed in {@link #removePauseReason(Object)}.
     */
    Serializable addPauseReason() {
        // The token is registered even without an emulation. The machine is paused only when it
        // exists and is not yet paused.
        Long pauseId = nextPauseId++;
        getViewModel().addPauseReason(pauseId);
        if (getViewModel().getEmulation() != null && !getViewModel().getEmulation().isPaused()) {
            getViewModel().getEmulation().setPaused(true);
        }
        return pauseId;
    }

    void setFrameBitmap(int frameId, final Bitmap bitmap) {
        // Bitmaps for any frame id other than the view model's current one are dropped; frame 3
        // arriving while the model is at 4 is ignored.
        if (frameId == viewModel.getFrameId() && getEmulationView() != null) {
            getEmulationView().setBitmap(bitmap);
        }
    }

    void setupSoftkeys(SoftkeysLinearLayout softkeysLayout, Runnable showCallback, Runnable hideCallback) {
        getEmulationView().setupSoftkeys(softkeysLayout, getViewModel(), showCallback, hideCallback);
    }

    void setBottomInset(int bottomInset) {
        this.bottomInset = bottomInset;
    }

    @Override
    protected void onResultReady(Intent data) {
        deleteStateFile(getViewModel().getConfiguration());
        getViewModel().setAutoPause(false);

        if (data != null) {
            String packageName = getPackageName();
            String successMessage = data.getStringExtra(packageName + ".SuccessMessage");
            if (successMessage != null) {
                Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_LONG).show();
            }
            String errorMessage = data.getStringExtra(packageName + ".ErrorMessage");
            if (errorMessage != null) {
                showToast(errorMessage);
            }
        }
        resumeSound();
        getViewModel().clearPending();
        SubactivityBlockFragment.removeSubactivityBlock(this);
        if (getViewModel().isEmulationPaused()) {
            getViewModel().getEmulation().setPaused(false);
        }
    }

    void putOrientationExtra(Intent intent) {
        // Sensor variants rotate within the orientation regardless of the rotation lock;
        // configurations without a fixed orientation send UNSPECIFIED.
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch (orientationOf(getViewModel().getConfiguration())) {
            case PORTRAIT -> orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            case LANDSCAPE -> orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
        }
        intent.putExtra("screen_orientation", orientation);
    }

    void refreshViewFor(int keyCode) {
        getEmulationView().handleInput(getViewModel(), keyCode, null, getSupportFragmentManager(), this);
    }

    void setLeftInset(int leftInset) {
        this.leftInset = leftInset;
    }

    /**
     * Requires the viewModel field and an emulation. Hardware state is cleared before the machine
     * runs again, and the background bitmap is removed.
     */
    void resumeEmulation() {
        viewModel.clearHardwareState();
        Emulation emulation = viewModel.getEmulation();
        emulation.setPaused(false);
        emulation.setEmulationUI(getEmulationUi());
        getEmulationUi().setBackgroundBitmap(null);
    }

    void setRightInset(int rightInset) {
        this.rightInset = rightInset;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getEmulationView().updateEmulation(getViewModel().getEmulation());
        configurationChanging = false;
        var oldOrientation = lastConfiguration.orientation;
        final var content = findViewById(android.R.id.content);
        if (oldOrientation == Configuration.ORIENTATION_UNDEFINED) {
            if (content.getWidth() < content.getHeight()) {
                oldOrientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                oldOrientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        if (newConfig.orientation != oldOrientation) {
            getEmulationView().resetLayout();
            getDialogsView().refreshMainMenu();
        }

        if (!isKeyboardShown()) {
            showSoftwareKeyboard();
        }
        for (Joystick joystick : joysticks) {
            joystick.onConfigurationChanged(newConfig);
        }
        refreshView();
        getViewModel().setVisible(true);
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_DIALOG");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().detach(fragment).commitNowAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().attach(fragment).commitAllowingStateLoss();
        }
        lastConfiguration = new Configuration(newConfig);
        // One-shot listener: on the first layout after the change it removes itself, applies the
        // layout and rebinds the emulation without a refresh rate callback.
        content.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        if (configurationChanging) {
                            content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                        getEmulationView().applyLayout(EmulationActivity.this);
                        getEmulationView().setEmulation(getViewModel().getEmulation(), getEmulationUi(), null, false);
                    }
                });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            de.melberio.eightbitwonders.SystemBars.applyEmulationInsets(this);
        }
        configurationChanging = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The native library is loaded before super.onCreate, which restores fragments.
        System.loadLibrary("jni");
        super.onCreate(savedInstanceState);
        registerBackCallback(this);
        getViewModel().setDefaultMode(getDefaultMode());
        hideSystemUi();
        if (savedInstanceState != null) {
            restoredPaused = savedInstanceState.getBoolean("saved", false);
        } else {
            restoredPaused = false;
        }
        if (Debug.isDebuggerConnected()) {
            Debug.waitForDebugger();
        }
        setContentView(R.layout.emulation);
        configurationChanging = false;

        String packageName = getApplication().getPackageName();
        String errormessage = getIntent().getStringExtra("errormessage");

        // A relaunch intent from onPause carries the serialised view model; the emulation is taken
        // from the registry because the view model does not travel with it.
        if (getIntent().getSerializableExtra(packageName + ".ViewModel") != null) {
            Serializable serializable = getIntent().getSerializableExtra(packageName + ".ViewModel");
            if (serializable instanceof EmulationViewModel) {
                getViewModel().restoreFrom((EmulationViewModel) serializable);
            }
            getViewModel().setEmulation(EmulatorRegistry.getCurrent());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getWindow().setSustainedPerformanceMode(true);
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ControlStyles configuration = resolveConfiguration();
        if (configuration != null) {
            // Setup runs under its own pause reason, so the machine does not run while it is being
            // prepared. A configuration that cannot be resolved ends the activity.
            Serializable pauseReason = addPauseReason();
            startEmulation(configuration);
            refreshView();
            updateViews();
            applyOrientation(configuration);
            startEmulationLoop();
            removePauseReason(pauseReason);
        } else {
            finish();
        }
        if (errormessage != null) {
            Toast.makeText(this, errormessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // The first joystick that handles the motion event consumes it; none are asked while a
        // pending runnable exists.
        if (pendingRunnable == null) {
            for (Joystick joystick : joysticks) {
                if ((joystick instanceof View.OnGenericMotionListener) && ((View.OnGenericMotionListener) joystick).onGenericMotion(null, event)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getAction() != null) {
            String[] parts = intent.getAction().split(":", 2);
            if (parts.length == 2) {
                ControlStyles configuration = findConfigurationByPath(
                        parts[1]);
                ControlStyles controlStyles = getViewModel().getConfiguration();
                if (configuration != null && controlStyles != null &&
                        configuration.getId().equals(controlStyles.getId()) &&
                        configuration.getEmulatorId().equals(
                                controlStyles.getEmulatorId())) {
                    // Call for the same configuration. Ignore.
                    return;
                }
            }
            if (EmulatorRegistry.getCurrent() != null && getViewModel().getConfiguration() != null &&
                    intent.getAction() != null && intent.getAction().startsWith("WIDGET_CALL:")) {
                for (int i = 0; getDialogsView().closeTopDialog() && i < 4; i++) {
                }
                // The background token is dropped from the view model only, so the machine stays
                // paused, and it is then paused explicitly for the confirmation.
                getViewModel().removePauseReason(getViewModel().getBackgroundPause());
                getViewModel().setBackgroundPause(null);
                getViewModel().getEmulation().setPaused(true);
                if (parts.length == 2) {
                    ControlStyles configuration = findConfigurationByPath(
                            parts[1]);
                    if (configuration != null) {
                        SubactivityBlockFragment.showSubactivityBlock(this);
                        var activityAll = this;
                        confirmReplace(getViewModel().getConfiguration().getName(), configuration.getName(), () -> {
                            SubactivityBlockFragment.removeSubactivityBlock(activityAll);
                            // The new machine is created and stored before applyIntentSettings
                            // runs, so its options are the ones loaded.
                            getViewModel().setEmulation(EmulatorRegistry.create(getEmulationUi(), configuration));
                            getViewModel().setConfiguration(configuration);
                            // the new machine starts with its stored settings
                            initialized = false;
                            activityAll.showSoftwareKeyboard();
                            Runnable frameUpdateRunnable = () -> {
                                Emulation emulation = getViewModel().getEmulation();
                                if (emulation != null) {
                                    activityAll.bindEmulator(emulation);
                                    activityAll.startEmulator();
                                    if (!emulation.isRunning()) {
                                        activityAll.applyRefreshRate(emulation.getCurrentFPS(),
                                                activityAll.getUseropts(),
                                                activityAll.createDefaultFrameCallback(emulation));
                                    }
                                }
                            };
                            if (!activityAll.handleQuickSettings(configuration)) {
                                activityAll.prepareConfiguration(configuration, () -> {
                                    activityAll.loadConfiguration(configuration, frameUpdateRunnable,
                                            (message) -> activityAll.showToast(message.getLocalizedMessage()));
                                });
                                activityAll.applyIntentSettings(intent);
                                activityAll.updateViews();
                            }
                        }, () -> {
                            SubactivityBlockFragment.removeSubactivityBlock(activityAll);
                            // removeSubactivityBlock removes at most one block fragment; the pause
                            // dialog appears only if none is left.
                            if (!SubactivityBlockFragment.isSubactivityBlocked(activityAll)) {
                                activityAll.showPauseDialog(false);
                            }
                        });
                        return;
                    }
                }
            } else if (!SubactivityBlockFragment.isSubactivityBlocked(this) && !getDialogsView().hasAnyDialog()) {
                showPauseDialog(false);
            }
            return;
        }

        // Intents without action, e.g. from the notification
        ControlStyles configuration = AudioService.getConfiguration(intent);
        if (configuration != null) {
            getViewModel().setConfiguration(configuration);
        }
        if (intent.hasExtra("PAUSE_FROM_NOTIFICATION")) {
            // Copied into the activity's own intent because getIntent still returns the original
            // one, and onResume reads the flag from there.
            getIntent().putExtra("PAUSE_FROM_NOTIFICATION",
                    intent.getBooleanExtra("PAUSE_FROM_NOTIFICATION", false));
        } else {
            getIntent().removeExtra("PAUSE_FROM_NOTIFICATION");
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        var runnable = pendingRunnable;
        if (runnable != null) {
            runnable.run();
            pendingRunnable = null;
        }
        Emulation emulator = getViewModel().getEmulation();
        if (emulator != null && !getViewModel().isLocked()) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            getViewModel().setAutoPause(
                    getViewModel().wasAutoPaused() || !powerManager.isScreenOn());
        }
        for (Joystick joystick : joysticks) {
            joystick.disconnect();
        }
        String packageName = getPackageName();
        final Intent intent = new Intent(EmulationActivity.this, EmulationActivity.class);
        intent.putExtra("CONFIGURATION", resolveConfiguration());
        intent.putExtra(packageName + ".Relaunch", true);
        intent.putExtra(packageName + ".ViewModel", getViewModel());

        boolean hasBackgroundDialog = false;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogsView.EmulationDialogFragment) {
                DialogsView.EmulationDialogFragment emulationDialogFragment = (DialogsView.EmulationDialogFragment) fragment;
                if (emulationDialogFragment.getDialogType() == DialogsView.DialogType.BACKGROUND_MODE) {
                    hasBackgroundDialog = true;
                    break;
                }
            }
        }
        if (!isFinishing()) {
            if (!hasBackgroundDialog) {
                getViewModel().setBackgroundPause(addPauseReason());
            }

            if (!SubactivityBlockFragment.isSubactivityBlocked(this) && hasBackgroundDialog) {
                AudioService.notifyPaused(this, intent, getViewModel().getConfiguration().getName(),
                        getViewModel().getEmulation().isPaused());
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        if (bundle.getBoolean("saved", false) && !isFinishing()) {
            boolean pauseDialogVisible = false;
            for (Fragment f : getSupportFragmentManager().getFragments()) {
                if (f instanceof DialogsView.EmulationDialogFragment
                        && ((DialogsView.EmulationDialogFragment) f).getDialogType() == DialogsView.DialogType.PAUSE) {
                    pauseDialogVisible = true;
                    break;
                }
            }
            if (!pauseDialogVisible) {
                showPauseDialog(false);
            }
        }

        if (!isFinishing()) {
            Serializable serializable = bundle.getSerializable("configuration");
            if (serializable instanceof ControlStyles) {
                ControlStyles config = (ControlStyles) serializable;
                startEmulation(config); // this sets viewModel's configuration
                getViewModel().setConfiguration(config);
                if (getViewModel().getEmulation() == null) {
                    Emulation emulator =
                            EmulatorRegistry.create(getEmulationUi(), config);
                    getViewModel().setEmulation(emulator);
                }
            }
        }
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                AudioService.start(this);
            } catch (Exception e) {
                if (e.getClass().getSimpleName().equals("BackgroundServiceStartNotAllowedException")) {
                    try {
                        var activityAll = this;
                        findViewById(android.R.id.content).postDelayed(() -> {
                            AudioService.start(activityAll);
                        }, 250);
                    } catch (Exception e2) {
                    }
                }
            }
        } else {
            try {
                AudioService.start(this);
            } catch (Exception e) {
                try {
                    var activityAll = this;
                    findViewById(android.R.id.content).postDelayed(() -> {
                        AudioService.start(activityAll);
                    }, 250);
                } catch (Exception e2) {
                }
            }
        }
        if (getViewModel().getEmulation() != null) {
            getEmulationView().updateEmulation(getViewModel().getEmulation());
            bindEmulator(getViewModel().getEmulation());
            getEmulationView().restoreState(this, getViewModel());
        }

        // Downs recorded before the pause are forgotten, so their ups are not treated as presses.
        pressedKeys.clear();
        if (getViewModel().getPendingDialog() != null) {
            getDialogsView().showMainMenu();
        }
        boolean dialogFragmentVisible = getDialogsView().hasAnyDialog();

        // A pending resume or a relaunch shows the pause dialog, or only pauses when another
        // dialog is open. While a subactivity blocks, a pending resume is marked as no longer
        // required, otherwise the block is removed.
        if (getViewModel().isResumePending() || getIntent().getBooleanExtra(getPackageName() + ".Relaunch", false)) {
            // show pause dialog if there is no other dialog.
            if (!SubactivityBlockFragment.isSubactivityBlocked(this)) {
                if (!dialogFragmentVisible) {
                    showPauseDialog(false);
                } else {
                    getViewModel().getEmulation().setPaused(true);
                }
            } else {
                if (viewModel.hasPendingResume()) {
                    viewModel.setResumeRequired(false);
                } else {
                    SubactivityBlockFragment.removeSubactivityBlock(this);
                }
            }
        }

        if (dialogFragmentVisible) {
            findViewById(R.id.DIALOGS_VIEW).setVisibility(View.VISIBLE);
        }
        getViewModel().setVisible(true);

        // With a dialog visible the background token is dropped from the view model only, so the
        // machine stays paused under the dialog; otherwise it is released normally.
        if (getViewModel().getBackgroundPause() != null) {
            if (dialogFragmentVisible) {
                viewModel.removePauseReason(getViewModel().getBackgroundPause());
            } else {
                removePauseReason(getViewModel().getBackgroundPause());
            }
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogsView.EmulationDialogFragment) {
                DialogsView.EmulationDialogFragment d = (DialogsView.EmulationDialogFragment) fragment;
                if (d.getDialogType() == DialogsView.DialogType.BACKGROUND_MODE) {
                    getEmulationUi().setBackgroundBitmap(getCurrentBitmap());
                    removePauseReason(d.getPauseReason());
                }
            }
        }
        // A true flag from the notification shows the pause dialog and removes the last
        // background-mode dialog found; a false flag unpauses.
        if (getIntent().hasExtra("PAUSE_FROM_NOTIFICATION")) {
            if (getIntent().getBooleanExtra("PAUSE_FROM_NOTIFICATION", true)) {
                showPauseDialog(false);
                Fragment fragment = null;
                for (Fragment f : getSupportFragmentManager().getFragments()) {
                    if (f instanceof DialogsView.EmulationDialogFragment
                            && ((DialogsView.EmulationDialogFragment) f).getDialogType() == DialogsView.DialogType.BACKGROUND_MODE) {
                        fragment = f;
                    }
                }
                if (fragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
                }
            } else {
                getViewModel().getEmulation().setPaused(false);
            }
        }
        // The watchdog gets the path of a state file left by a dirty close, so that file can be
        // removed when the task is removed. Start failures on Android O and later are retried once
        // after 250 ms.
        if (!EmulationWatchdogService.isServiceRunning(this)) {
            final Intent watchdogIntent = new Intent(this, EmulationWatchdogService.class);
            File stateFile = getEmulationUi().getDirtyClosedSaveState(getViewModel().getConfiguration());
            if (stateFile != null) {
                stateFile.deleteOnExit();
                watchdogIntent.putExtra("path", stateFile.getAbsolutePath());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    startService(watchdogIntent);
                } catch (Exception e) {
                    var activityAll = this;
                    findViewById(android.R.id.content).postDelayed(() -> {
                        try {
                            activityAll.startService(watchdogIntent);
                        } catch (Exception e2) {
                        }
                    }, 250);
                }
            } else {
                try {
                    startService(watchdogIntent);
                } catch (Exception e) {
                }
            }
        }
        if (getViewModel() != null) {
            if (getViewModel().getEmulation() != null) {
                getEmulationView().setBitmap(getViewModel().getEmulation().getCurrentBitmap(getViewModel().getFrameId()));
            }
        }
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogsView.EmulationDialogFragment) {
                DialogsView.EmulationDialogFragment d = (DialogsView.EmulationDialogFragment) fragment;
                if (d.getDialogType() == DialogsView.DialogType.BACKGROUND_MODE) {
                    removePauseReason(d.getPauseReason());
                    getEmulationView().setBackgroundBitmap(getViewModel().getEmulation().getCurrentBitmap(getViewModel().getFrameId()));
                }

            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            de.melberio.eightbitwonders.SystemBars.applyEmulationInsets(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (!isFinishing() && getViewModel().getEmulation() != null) {
            boolean success = getViewModel().getEmulation().createStateForNextRestart(
                    getStateFile(getViewModel().getConfiguration()));
            if (success && !SubactivityBlockFragment.isSubactivityBlocked(this)) {
                outState.putBoolean("saved", true);
            }
        }
        if (isFinishing()) {
            outState.remove("saved");
        }
        outState.putSerializable("configuration", getViewModel().getConfiguration());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping without finishing and outside a subactivity marks the machine as auto-paused.
        if (!isFinishing() && !SubactivityBlockFragment.isSubactivityBlocked(this)) {
            getViewModel().setAutoPause(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    void setTvMonitorShrinked(boolean shrinked) {
        getEmulationView().setTvMonitorShrinked(shrinked);
    }

    void startFileCreation(String filename) {
        SubactivityBlockFragment.showSubactivityBlock(this);
        getViewModel().dismissAll();
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, filename).setType("application/*");
        stopSound();
        loadLauncher.launch(BaseActivity.createChooserIntent(intent, null));
    }

    /**
     * Save-state shares use the launcher that can reopen the save states dialog.
     */
    void startShareActivity(Intent intent, boolean isSavestates) {
        SubactivityBlockFragment.showSubactivityBlock(this);
        stopSound();
        if (isSavestates) {
            shareResultLauncher.launch(intent);
        } else {
            shareLauncher.launch(intent);
        }
    }

    void showToast(String message) {
        // Null and empty messages are dropped.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onFileCreated(Uri uri) {
        if (createData != null && getViewModel().getEmulation().getFileCreationFunction().
                writeFile(getContentResolver(), uri, createData)) {
            onFileOpened(uri);
        } else {
            String name;
            if (uri.getPath() != null) {
                name = (new File(uri.getPath())).getName();
            } else {
                name = "???";
            }
            Toast.makeText(this, getResources().getString(R.string.FILE_WRITE_ERROR, name),
                    Toast.LENGTH_LONG).show();
            resumeSound();
        }
        super.onFileCreated(uri);
    }

    void showFlipList() {
        getDialogsView().showDialog(DialogsView.DialogType.FLIPLIST);
    }

    @Override
    protected void tryCancel(boolean force) {
        resumeSound();
        getViewModel().clearPending();
    }

    PopupMenu createSoftkeyMenu(View softkeysMenuRef, Runnable r) {
        return getEmulationView().createMenu(this, softkeysMenuRef, r);
    }

    void showPauseDialog(boolean auto) {
        // Closes top dialogs, at most five calls as in handleKeyEvent, then shows the extended
        // pause dialog when auto is set and the plain one otherwise.
        for (int i = 0; getDialogsView().closeTopDialog() && i < 4; i++) {
        }
        getDialogsView().showDialog(auto ? DialogsView.DialogType.PAUSE_EXTENED : DialogsView.DialogType.PAUSE);
    }

    @Override
    protected void onFileOpened(Uri uri) {
        var activityAll = this;
        Runnable r = () -> {
            boolean hasListener = false;
            Intent intent = activityAll.getViewModel().getEmulation().getFileFunctions().handleFile(uri,
                    FileUtil.getFileName(activityAll, uri));
            if (intent != null && intent.getComponent() != null) {
                activityAll.putOrientationExtra(intent);
                if (!intent.getComponent().getClassName().equals(EmulationActivity.class.getName())) {
                    hasListener = true;
                    SubactivityBlockFragment.showSubactivityBlock(activityAll);
                    if (!(activityAll.getViewModel().getEmulation().isPaused())) {
                        activityAll.getViewModel().getEmulation().setPaused(true, () -> {
                            activityAll.runOnUiThread(() -> activityAll.fileHandlerLauncher.launch(intent));
                        });
                    } else {
                        activityAll.fileHandlerLauncher.launch(intent);
                    }
                }
                String error = intent.getStringExtra("errormessage");
                if (error != null) {
                    activityAll.showToast(error);
                    if (intent.getBooleanExtra("retry", false)) {
                        hasListener = true;
                        activityAll.getViewModel().clearPending();
                        if (!(activityAll.getViewModel().getEmulation().isPaused())) {
                            activityAll.getViewModel().getEmulation().setPaused(true, () -> {
                                activityAll.runOnUiThread(() -> {
                                    activityAll.tryExit(true);
                                });
                            });
                        } else {
                            activityAll.tryExit(true);
                        }
                    } else {
                        activityAll.resumeSound();
                    }
                }
            }
            // Without a handler or retry, sound resumes, pending state is cleared and the machine
            // runs on right away.
            if (!hasListener) {
                activityAll.resumeSound();
                activityAll.invalidateOptionsMenu();

                activityAll.getViewModel().clearPending();
                activityAll.updateViews();
                if (activityAll.getViewModel().isEmulationPaused()) {
                    activityAll.getViewModel().getEmulation().setPaused(false);
                }
            }
        };
        if (getViewModel().getEmulation().isPaused()) {
            r.run();
        } else {
            getViewModel().getEmulation().setPaused(true, () -> {
                activityAll.runOnUiThread(r);
            });
        }
        super.onFileOpened(uri);
    }

    boolean handleHardwareKey(int keyCode, KeyEvent event) {
        // Order: gamepad, soft keys, joysticks, then the hardware keyboard. The hardware keyboard
        // gets no back key, so back reaches the back dispatcher. A consumed keyboard key is
        // reported to the view model.
        if (handleGamepadKey(getViewModel().getEmulation().getGamepadFunctions(), event)) {
            return true;
        }
        if (handleSoftkey(getEmulationView(), event)) {
            return true;
        }
        for (Joystick joystick : joysticks) {
            if ((joystick instanceof View.OnKeyListener) &&
                    ((View.OnKeyListener) joystick).onKey(null, keyCode, event)) {
                return true;
            }
        }
        if (getViewModel().getEmulation().getHardwareKeyboardFunctions() != null &&
                viewModel.isKeyboardEnabled() && keyCode != KeyEvent.KEYCODE_BACK) {
            boolean result = KeyEventTranslator.dispatchKeyEvent(event, getViewModel().getEmulation().getHardwareKeyboardFunctions());
            if (result) {
                getViewModel().notifyHardwareKeyUsed();
            }
            return result;
        }
        return false;
    }

    void showMainMenu() {
        // Drops any dialog state and starts a fresh menu state before showing the menu.
        getViewModel().setDialogState(null);
        getViewModel().setMenuState(new MainMenuView.MenuState());
        ((DialogsView) findViewById(R.id.DIALOGS_VIEW)).showMenuAndDialogs();
    }

    @Override
    protected boolean tryExit(boolean canCancel) {
        SubactivityBlockFragment.showSubactivityBlock(this);
        getViewModel().dismissAll();
        return super.tryExit(canCancel);
    }

    void showSaveStates() {
        getDialogsView().showDialogWithArgs(DialogsView.DialogType.SAVESTATES,
                SaveStatesDialog.createArguments(this, getCurrentBitmap(), -1));
    }

    void showSoftkeys() {
        getDialogsView().showDialog(DialogsView.DialogType.SOFTKEYS);
    }

    /** The joystick assignment dialog: a row per port of the machine, required ports marked. */
    void showJoystickSelection() {
        // Required ports are computed from the list of the machine's port ids.
        Map<Integer, String> ports = getViewModel().getEmulation().getJoystickFunctions().getJoystickports();
        getDialogsView().showDialogWithArgs(DialogsView.DialogType.JOYSTICKSELECTION,
                JoystickAssignmentDialog.createArguments(ports, getControllerSettings(getViewModel().getConfiguration()),
                        getViewModel().getConfiguration().getRequiredJoysticks(new ArrayList<>(ports.keySet()))));
    }

    void resumeSound() {
        if (getViewModel().getEmulation().getSoundFunctions() != null) {
            getViewModel().getEmulation().getSoundFunctions().resume();
        }
    }

    void updateViews() {
        getEmulationView().refreshState(this, getViewModel().getConfiguration(), getViewModel(),
                getUseropts(), getSupportFragmentManager(), joysticks, getViewModel().getEmulation());
        // Marks the view as ready and wakes every thread waiting in waitForViewReady.
        synchronized (stateLock) {
            viewReady = true;
            stateLock.notifyAll();
        }
    }

    /**
     * Forces landscape and saves a copy of the current joysticks. A pending runnable restores them
     * and the view state. If the emulation is not visible, that runnable first waits for a layout
     * pass and brings back the old orientation. Dialogs are made visible on the next message loop
     * pass.
     */
    void switchToLandscapeTest() {
        int oldOrientation = getRequestedOrientation();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
        List<Joystick> joystickList = new LinkedList<>(getEmulationView().getJoystickList());
        Toast.makeText(this, R.string.LANDSCAPE_HINT, Toast.LENGTH_SHORT).show();
        var activityAll = this;
        Runnable restoreRunnable = () -> {
            activityAll.getEmulationView().restoreJoysticks(joystickList);
            activityAll.getEmulationView().restoreState(activityAll, activityAll.getViewModel());
        };
        if (isEmulationVisible()) {
            pendingRunnable = restoreRunnable;
        } else {
            pendingRunnable = () -> {
                activityAll.getEmulationView().addOnLayoutChangeListener(
                        new RunnableLayoutListener(activityAll, restoreRunnable));
                activityAll.setRequestedOrientation(oldOrientation);
            };
        }
        DialogsView dialogs = getDialogsView();
        dialogs.post(() -> dialogs.setVisibility(View.VISIBLE));
    }

    void showTapeControl() {
        var activityAll = this;
        // The view sets up the tape controls and then calls back to show the dialog.
        getEmulationView().setupTapeControl(this, getViewModel(), joysticks, () -> {
            activityAll.getDialogsView().showDialogRestoring(DialogsView.DialogType.TAPE_CONTROL, false);
        });
    }

    /**
     * Marker fragment without UI, tagged SUBACTIVITY_BLOCK, whose presence means a subactivity or
     * chooser is in progress. Lifecycle methods check it to skip pause dialogs, auto-pause and the
     * saved flag. It is public static so the fragment manager can recreate it after the activity
     * is recreated.
     */
    public static class SubactivityBlockFragment extends Fragment {

        /**
         * Added only when absent. commitNow makes it visible to isSubactivityBlocked right away.
         */
        static void showSubactivityBlock(EmulationActivity activity) {
            if (!isSubactivityBlocked(activity)) {
                activity.getSupportFragmentManager().beginTransaction().add(
                        new SubactivityBlockFragment(), "SUBACTIVITY_BLOCK").commitNow();
            }
        }

        static boolean isSubactivityBlocked(EmulationActivity activity) {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof SubactivityBlockFragment) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Removes the first block fragment found, synchronously.
         */
        static void removeSubactivityBlock(EmulationActivity activity) {
            Fragment sbf = null;
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof SubactivityBlockFragment) {
                    sbf = fragment;
                    break;
                }
            }
            if (sbf != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(sbf).commitNow();
            }
        }
    }

    /**
     * Deletes the state file of a dirty closed emulation when the task is removed.
     */
    public static class EmulationWatchdogService extends Service {

        /**
         * Path received in onStartCommand. After a sticky restart the intent is null, so the new
         * instance keeps this null.
         */
        private File dirtyStateFile = null;

        /**
         * Scans running services for one with this class name.
         */
        static boolean isServiceRunning(Context c) {
            ActivityManager manager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            var serviceName = EmulationWatchdogService.class.getName();
            for (var service : manager.getRunningServices(Integer.MAX_VALUE)) {
                Log.d(TAG, String.format("Service:%s", service.service.getClassName()));
                if (service.service.getClassName().equals(serviceName)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public final int onStartCommand(Intent intent, int flags, int startId) {
            if (intent != null) {
                String path = intent.getStringExtra("path");
                if (path != null) {
                    dirtyStateFile = new File(path);
                }
            }
            return Service.START_STICKY;
        }

        @Override
        public final void onTaskRemoved(Intent rootIntent) {
            // A file that cannot be deleted now is deleted at VM exit.
            if (dirtyStateFile != null && dirtyStateFile.exists() && !dirtyStateFile.delete()) {
                dirtyStateFile.deleteOnExit();
            }
            super.onTaskRemoved(rootIntent);
        }

        @Override
        public final IBinder onBind(Intent intent) {
            // There's no Service communication here
            return null;
        }
    }

    /**
     * Callback receiving a Dialog.
     */
    interface DialogListener {
        void onDialog(Dialog dialog);
    }
}
