/*
 * Builds the menu as a column of action tiles inside a scroll view. refresh rebuilds the tiles
 * from the current Emulation, and any function group that returns null leaves its tile out.
 * Becoming visible takes a pause token from the activity and refreshes the list; becoming hidden
 * hands the same token back. Each tile runs its action and then hides the menu, unless it was
 * added with keepOpen. The reset tile can switch the list to the reset options by setting
 * resetOpen and calling refresh again. Nothing pauses or refreshes until setEmulationView has been
 * called.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * The in-emulation main menu: one tile per action the running machine offers. The emulation is
 * paused while it shows; a chosen entry opens its dialog first and then closes the menu, so the
 * emulation stays paused in between.
 */
public class MainMenuView extends LinearLayout {
	/**
	 * While this is null, setVisibility only changes the visibility, with no pause token and no
	 * refresh.
	 */
	private EmulationView emulationView = null;
	private final LinearLayout entries;
	/**
	 * The token that activity.addPauseReason returned, kept so that exactly that one is removed on
	 * hiding; null while hidden.
	 */
	private Serializable pauseReason = null;
	/** The reset options are listed instead of the entries. */
	private boolean resetOpen = false;

	/** Which part of the menu is open. */
	static final class MenuState implements Serializable {
	}

	public MainMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(0xF0263238);
		// A clickable view consumes the touches it gets, so taps on the menu's empty space do not
		// fall through to the views below.
		setClickable(true);
		ScrollView scrollView = new ScrollView(context);
		entries = new LinearLayout(context);
		entries.setOrientation(VERTICAL);
		scrollView.addView(entries);
		addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	void setEmulationView(EmulationView emulationView) {
		this.emulationView = emulationView;
	}

	@Override
	public void setVisibility(int visibility) {
		// Read before super changes it. Repeated VISIBLE calls, or INVISIBLE followed by GONE,
		// return early, so a second pause token is never taken and none is removed twice.
		boolean wasVisible = getVisibility() == VISIBLE;
		super.setVisibility(visibility);
		if (emulationView == null || wasVisible == (visibility == VISIBLE)) {
			return;
		}
		// The context must be an EmulationActivity; any other context fails this cast.
		EmulationActivity activity = (EmulationActivity) getContext();
		if (visibility == VISIBLE) {
			pauseReason = activity.addPauseReason();
			// Opening always starts on the main entries, even if the reset options were shown last
			// time.
			resetOpen = false;
			refresh();
		} else if (pauseReason != null) {
			activity.removePauseReason(pauseReason);
			pauseReason = null;
		}
	}

	void refresh() {
		// Cleared before the null check, so without an emulation the menu stays empty.
		entries.removeAllViews();
		EmulationActivity activity = (EmulationActivity) getContext();
		Emulation emulation = activity.getViewModel().getEmulation();
		if (emulation == null) {
			return;
		}
		DialogsView dialogs = activity.getDialogsView();
		if (resetOpen) {
			List<Emulation.Option> options = emulation.getResetFunctions().getFunctions();
			// Sorts the returned list in place by getOrder, so getFunctions must return a
			// modifiable list.
			options.sort(Comparator.comparingInt(Emulation.Option::getOrder));
			for (Emulation.Option option : options) {
				// Option tiles have no description and close the menu. An option whose switch
				// action is null becomes a disabled tile.
				addEntry(option.getName(), "", option.getSwitchAction(), false);
			}
		} else {
			if (emulation.getTimeMachineFunctions() != null) {
				addEntry(R.string.menuTimeMachine, R.string.menuTimeMachineText,
						() -> dialogs.showDialog(DialogsView.DialogType.TIMEMACHINE));
			}
			if (emulation.getPackCurrentStateFunctions() != null) {
				addEntry(R.string.menuSaveStates, R.string.menuSaveStatesText, activity::showSaveStates);
			}
			// A null set asks for the emulation's own flip list. The tile shows if the
			// configuration lists files, or if that flip list exists and is not empty; && binds
			// before ||.
			Emulation.FliplistFunctions fliplist = emulation.getFliplistFunctions(null);
			if (!activity.getViewModel().getConfiguration().getFileUris().isEmpty()
					|| fliplist != null && !fliplist.getUris().isEmpty()) {
				addEntry(R.string.menuFliplist, R.string.menuFliplistText, activity::showFlipList);
			}
			if (emulation.getFileFunctions() != null) {
				addEntry(R.string.menuOpenFile, R.string.menuOpenFileText, activity::openFile);
			}
			if (emulation.getFileCreationFunction() != null) {
				addEntry(R.string.menuCreateImage, R.string.menuCreateImageText, activity::launchFileCreation);
			}
			if (emulation.getTapeDeviceFunctions() != null) {
				addEntry(R.string.menuTape, R.string.menuTapeText, activity::showTapeControl);
			}
			if (emulation.getSpeedUpFunctions() != null) {
				addEntry(R.string.menuSpeed, R.string.menuSpeedText, this::showSpeedSelection);
			}
			// The monitor switch is only offered when there are at least two monitors.
			if (emulation.getDualMonitorFunctions() != null && emulation.getDualMonitorFunctions().getMonitors().size() > 1) {
				addEntry(R.string.menuMonitor, R.string.menuMonitorText,
						() -> dialogs.showDialog(DialogsView.DialogType.SWITCH_MONITOR));
			}
			if (emulation.getResetFunctions() != null) {
				// This tile is keepOpen because its action decides for itself whether to close the
				// menu.
				addEntry(getContext().getString(R.string.menuReset), getContext().getString(R.string.menuResetText), () -> {
					List<Emulation.Option> options = emulation.getResetFunctions().getFunctions();
					// The options are read again at tap time. If there is one option with an
					// action, it runs at once and the menu closes. Otherwise, whether several
					// options or one without an action, the list switches to the reset options,
					// where a missing action shows disabled.
					if (options.size() == 1 && options.get(0).getSwitchAction() != null) {
						options.get(0).getSwitchAction().run();
						hide();
					} else {
						resetOpen = true;
						refresh();
					}
				}, true);
			}
			EmulationViewModel viewModel = activity.getViewModel();
			if (activity.supportsSoftkeys() && (!viewModel.getSoftkeys().isEmpty() || !viewModel.getExtraSoftkeys().isEmpty())) {
				addEntry(R.string.softkeys, R.string.menuSoftkeysText, activity::showSoftkeys);
			}
			if (emulation.getJoystickFunctions() != null) {
				addEntry(R.string.joystick_assignment_title, R.string.menuJoysticksText, activity::showJoystickSelection);
			}
			addEntry(R.string.menuSettings, R.string.menuSettingsText, activity::resumeFromMenu);
			addEntry(R.string.backgroundModeTitle, R.string.menuBackgroundText,
					() -> dialogs.showDialog(DialogsView.DialogType.BACKGROUND_MODE));
			addEntry(R.string.quit, R.string.menuQuitText, activity::showQuitDialog);
		}
		// Focuses the first enabled tile for key and gamepad navigation, skipping disabled ones.
		// If there is none, nothing takes focus.
		for (int i = 0; i < entries.getChildCount(); i++) {
			if (entries.getChildAt(i).isEnabled()) {
				entries.getChildAt(i).requestFocus();
				break;
			}
		}
	}

	private void addEntry(int title, int description, Runnable action) {
		addEntry(getContext().getString(title), getContext().getString(description), action, false);
	}

	/** An entry without an action is shown disabled; the others close the menu after their action. */
	private void addEntry(String title, String description, Runnable action, boolean keepOpen) {
		ActionTileView tile = new ActionTileView(getContext(), R.drawable.tile_icon, R.color.menuTile, title, description);
		if (action == null) {
			tile.setEnabled(false);
			tile.setAlpha(0.4f);
		} else {
			// The action runs while the menu still holds its pause token, so a dialog it opens
			// comes up before hide gives the token back.
			tile.setAction(() -> {
				action.run();
				if (!keepOpen) {
					hide();
				}
			});
		}
		tile.setFocusable(action != null);
		entries.addView(tile);
	}

	/** Opens the speed selection from the menu. */
	void showSpeedSelection() {
		((EmulationActivity) getContext()).getDialogsView().showDialog(DialogsView.DialogType.SPEED_SELECTION);
		// Hides here as well, so the method also closes the menu when called directly. When called
		// from its tile, the wrapper's later hide finds the view already GONE, and setVisibility
		// returns early.
		hide();
	}

	void hide() {
		// Goes through the overridden setVisibility, which releases the pause token before the
		// dialogs view is asked to hide.
		setVisibility(GONE);
		((EmulationActivity) getContext()).getDialogsView().hideIfNoDialogs();
	}
}
