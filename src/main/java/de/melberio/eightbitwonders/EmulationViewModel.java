/*
 * Holds the emulation screen's state across a rotation and in serialized form, mostly behind plain
 * getters and setters. The running emulation sits in a transient field, so a deserialized copy has
 * none until setEmulation supplies one. Pausing is tracked as a list of tokens that holders add
 * and remove. restoreFrom copies the display part of another instance and flags a pending resume.
 */
package de.melberio.eightbitwonders;

import androidx.lifecycle.ViewModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The state of the emulation screen that outlives a rotation, and that the "paused" notification
 * carries to the relaunched screen (the running emulation itself stays in the registry).
 */
public final class EmulationViewModel extends ViewModel implements Serializable {
	/**
	 * Transient, so serialization leaves it out; a deserialized model starts with null here, which
	 * prepareEmulation and setPausedInternal tolerate.
	 */
	private transient Emulation emulation = null;
	private ControlStyles configuration = null;
	/**
	 * setOpenSections and restoreFrom store a private copy, but getOpenSections hands out the live
	 * list, so a caller's changes land here.
	 */
	private ArrayList<Integer> openSections = new ArrayList<>();
	private Map controllerSettings = null;
	private Map<Integer, String> savedSettings = null;
	/** Tokens of everything that holds the emulation paused. */
	private final List<Object> pauseReasons = new LinkedList<>();
	/** The token onPause added, removed again in onResume. */
	private Serializable backgroundPause = null;
	/**
	 * Follows monitorIndex through switchMonitor and is copied by restoreFrom.
	 */
	private int frameId = 0;
	private boolean focused = false;
	private boolean autoPaused = false;
	private boolean locked = false;
	private boolean pending = false;
	private Serializable defaultMode = null;
	private boolean visible = false;
	private boolean resumePending = false;
	private boolean resumeRequired = false;
	private Serializable pendingDialog = null;
	private boolean inputVisible = true;
	private int inputDevice = 0;
	private boolean hardwareKeyUsed = false;
	private Serializable dialogState = null;
	private Serializable menuState = null;
	private DialogsView.DialogType dialogType = null;
	private boolean dialogKeepState = false;
	private int monitorIndex = 0;
	private boolean pausedInternal = false;
	private List softkeys = new ArrayList();
	private final List extraSoftkeys = new ArrayList();
	private final Map<Integer, Boolean> autofiring = new HashMap<>();

	Emulation getEmulation() {
		return emulation;
	}

	void setEmulation(Emulation emulation) {
		this.emulation = emulation;
	}

	ControlStyles getConfiguration() {
		return configuration;
	}

	void setConfiguration(ControlStyles configuration) {
		this.configuration = configuration;
	}

	String getConfigurationName() {
		return configuration != null ? configuration.getName() : null;
	}

	/** Makes sure the emulation shows on the screen it was prepared for. */
	void prepareEmulation(EmulationActivity activity, ControlStyles configuration) {
		this.configuration = configuration;
		// With no emulation, for example in a deserialized model, only the configuration is
		// recorded.
		if (emulation != null) {
			emulation.setEmulationUI(activity.getEmulationUi());
		}
	}

	/** Starts the view model's life with a configuration: no dialog, no pending state. */
	void initialize(EmulationActivity activity, ControlStyles configuration) {
		this.configuration = configuration;
		// Only the two pending flags are reset; dialog type, menu state and pause tokens keep what
		// they held.
		pending = false;
		resumePending = false;
	}

	void restoreFrom(EmulationViewModel other) {
		configuration = other.configuration;
		// Copies the display part of the other model: open sections get a new list, while saved
		// settings and soft keys share the other's objects. Pause tokens, dialog and menu state
		// and the remaining flags stay as this instance has them.
		openSections = new ArrayList<>(other.openSections);
		savedSettings = other.savedSettings;
		frameId = other.frameId;
		dialogType = other.dialogType;
		dialogKeepState = other.dialogKeepState;
		softkeys = other.softkeys;
		// Marks that the state came from another model, which isResumePending then reports.
		resumePending = true;
	}

	ArrayList<Integer> getOpenSections() {
		return openSections;
	}

	void setOpenSections(List<Integer> openSections) {
		this.openSections = new ArrayList<>(openSections);
	}

	void setControllerSettings(Map controllerSettings) {
		this.controllerSettings = controllerSettings;
	}

	Map<Integer, String> getSavedSettings() {
		return savedSettings;
	}

	void setSavedSettings(Map<Integer, String> savedSettings) {
		// Copied into a LinkedHashMap, so later changes to the caller's map don't reach here and
		// the source's iteration order is kept; null stays null.
		this.savedSettings = savedSettings != null ? new LinkedHashMap<>(savedSettings) : null;
	}

	void addPauseReason(Object reason) {
		// Duplicates are kept: the same token added twice needs two removals.
		pauseReasons.add(reason);
	}

	/** @return whether the reason was registered */
	boolean removePauseReason(Object reason) {
		// List.remove drops only the first equal token and answers false when none is there.
		return pauseReasons.remove(reason);
	}

	/** True when nothing holds the emulation paused any more. */
	boolean isEmulationPaused() {
		return pauseReasons.isEmpty();
	}

	Serializable getBackgroundPause() {
		return backgroundPause;
	}

	void setBackgroundPause(Serializable reason) {
		backgroundPause = reason;
	}

	void dismissAll() {
		// Leaves dialogType and dialogKeepState set, unlike forgetDialog.
		pendingDialog = null;
		menuState = null;
		dialogState = null;
	}

	int getFrameId() {
		return frameId;
	}

	void setFocused(boolean focused) {
		this.focused = focused;
	}

	void setAutoPause(boolean autoPaused) {
		this.autoPaused = autoPaused;
	}

	boolean wasAutoPaused() {
		return autoPaused;
	}

	boolean isLocked() {
		return locked;
	}

	void clearPending() {
		pending = false;
	}

	void setDefaultMode(Serializable defaultMode) {
		this.defaultMode = defaultMode;
	}

	void setVisible(boolean visible) {
		this.visible = visible;
	}

	Serializable getPendingDialog() {
		return pendingDialog;
	}

	boolean isResumePending() {
		return resumePending;
	}

	boolean hasPendingResume() {
		return resumeRequired;
	}

	void setResumeRequired(boolean resumeRequired) {
		this.resumeRequired = resumeRequired;
	}

	void setInputState(boolean visible, int device) {
		inputVisible = visible;
		inputDevice = device;
	}

	/** Input goes to the emulation only while it is on screen. */
	boolean isInputSuppressed(boolean emulationVisible) {
		return !emulationVisible;
	}

	void clearHardwareState() {
		hardwareKeyUsed = false;
	}

	boolean isKeyboardEnabled() {
		// A null configuration counts as having a keyboard; supportsSoftwareKeyboard applies the
		// same test.
		return configuration == null || configuration.hasKeyboard();
	}

	void notifyHardwareKeyUsed() {
		hardwareKeyUsed = true;
	}

	boolean hasHardwareKeyboard() {
		return hardwareKeyUsed;
	}

	void setDialogState(Serializable dialogState) {
		this.dialogState = dialogState;
	}

	Serializable getSavedDialogState() {
		return dialogState;
	}

	void setMenuState(Serializable menuState) {
		this.menuState = menuState;
	}

	DialogsView.DialogType getDialogType() {
		return dialogType;
	}

	boolean isDialogKeepState() {
		return dialogKeepState;
	}

	void setDialogType(DialogsView.DialogType dialogType, boolean keepState) {
		this.dialogType = dialogType;
		this.dialogKeepState = keepState;
	}

	int getMonitorIndex() {
		return monitorIndex;
	}

	/** The monitor shown: its frames are those with its index as frame id. */
	void switchMonitor(int index) {
		monitorIndex = index;
		// Frame id and monitor index move together: switchMonitor(2) leaves both at 2.
		frameId = index;
	}

	/** Forgets the dialog and menu that were open, before a new one opens. */
	void forgetDialog() {
		// The saved dialog state and pending dialog are kept; dismissAll is the one that clears
		// them.
		dialogType = null;
		dialogKeepState = false;
		menuState = null;
	}

	void setPausedInternal(boolean paused) {
		// The flag is recorded even with no emulation attached; only an attached one is told.
		pausedInternal = paused;
		if (emulation != null) {
			emulation.setPaused(paused);
		}
	}

	List getSoftkeys() {
		return softkeys;
	}

	List getExtraSoftkeys() {
		return extraSoftkeys;
	}

	void setSoftkeys(List softkeys) {
		this.softkeys = softkeys;
	}

	void setJoystickAutofiring(int port, boolean on) {
		// Each port keeps its latest value; a port never set has no entry.
		autofiring.put(port, on);
	}

	boolean supportsSoftwareKeyboard() {
		return configuration == null || configuration.hasKeyboard();
	}
}
