/*
 * Hosts the emulation's dialogs and main menu in one overlay layout and routes keys to them. Each
 * dialog is a fragment that createAndShowDialog builds from a DialogType. Its argument bundle
 * holds the type, a timestamp and a pause reason, and menus also get a serializable description
 * whose createMenuItems fills MenuDialogFragment's buttons. On tablets, and for embedded
 * fragments, the fragment is shown as a dialog window; otherwise it is added into a container of
 * this layout, and its lifecycle toggles this view's visibility and records or clears its type in
 * the view model so restoreLastDialog can reopen it. The newest timestamp marks the top dialog for
 * closing and key dispatch, and KeyHandler acts on up events.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A view that hosts the dialogs of the emulation. {@link #closeTopDialog()} removes the most recently added dialog.
 */
public final class DialogsView extends RelativeLayout {
  /**
   * Stored in each fragment's arguments under FRAGMENT_TYPE and in the view model. Each value
   * needs a case in createAndShowDialog, whose default branch throws IllegalStateException.
   */
  enum DialogType {
    QUIT, PAUSE_EXTENED, PAUSE, TAPE_CONTROL, SWITCH_MONITOR, TIMEMACHINE, SAVESTATES, JOYSTICKSELECTION, FLIPLIST, SOFTKEYS,
    ADD_TO_START, PAUSE_AFTER_TIMEMACHINE, SPEED_SELECTION, BACKGROUND_MODE
  }

  /**
   * Common base class for DialogFragments of the emulation.
   */
  abstract static class EmulationDialogFragment extends DialogFragment {
    /**
     * When true, onDestroyView passes the pause reason to timeMachineStep instead of
     * removePauseReason.
     */
    private boolean resumeOnClose = false;
    /**
     * Run at the end of every dismiss call. It is not run when a transaction elsewhere removes the
     * fragment, as closeTopDialog and removeDialogsOfClass do.
     */
    private Runnable dismissCallback = null;

    @Override
    public void onStart() {
      super.onStart();
      // A DialogFragment added into a layout container has no dialog window, so a null dialog
      // marks the in-layout case. Only then is the type recorded in the view model and the host
      // view made visible.
      if (getDialog() == null) {
        DialogsView dialogsView = getDialogsView();
        dialogsView.recordDialogType(this);
        if (getDialog() == null) {
          dialogsView.setVisibility(VISIBLE);
        }
      }
    }

    @Override
    public final void dismiss() {
      // commitNow removes the fragment synchronously, before the main menu fragment is removed and
      // the callback runs.
      if (getDialog() == null) {
        // embedded dialogs are removed immediately
        if (getActivity() != null) {
          getActivity().getSupportFragmentManager().beginTransaction().remove(this).commitNow();
        }
      } else {
        super.dismiss();
      }
      // Dismissing any emulation dialog also removes the fragment tagged MENU_TAG, if one is
      // present.
      FragmentActivity activity = getActivity();
      if (activity != null) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(MENU_TAG);
        if (fragment != null) {
          activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        }
      }
      if (dismissCallback != null) {
        dismissCallback.run();
      }
    }

    @Override
    public void onDestroyView() {
      // a dialog window is gone after super.onDestroyView, so it is told apart before
      boolean inLayout = getDialog() == null;
      super.onDestroyView();
      // Set when some other fragment carries IS_EMULATION_POPUP in its arguments; the host view
      // then stays visible for it.
      boolean hasFragments = false;
      for (Fragment fragment : requireActivity().getSupportFragmentManager().getFragments()) {
        Bundle arguments = fragment.getArguments();
        hasFragments |= fragment != this && arguments != null && arguments.getBoolean(IS_EMULATION_POPUP);
      }

      // Each dialog took a pause reason in createAndShowDialog. It is released here, or handed to
      // timeMachineStep when setResumeOnClose(true) was called.
      if (getArguments() != null) {
        Serializable reason = getArguments().getSerializable(PAUSEREASON);
        if (reason != null && getActivity() instanceof EmulationActivity) {
          EmulationActivity activity = (EmulationActivity) getActivity();
          if (resumeOnClose) {
            activity.timeMachineStep(reason);
          } else {
            activity.removePauseReason(reason);
          }
        }
      }
      DialogsView dialogsView = getDialogsView();
      // The recorded type is cleared only while the activity is at least STARTED. A fragment
      // destroyed as the activity stops keeps its type in the view model, and restoreLastDialog
      // later reopens that type.
      if (getActivity() != null && getActivity().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) &&
          getDialog() == null) {
        dialogsView.onDialogStopped(this);
      }
      // The host view is hidden only by an embedded fragment and only when no other emulation
      // popup remains.
      if (!hasFragments && inLayout) {
        dialogsView.setVisibility(GONE);
      }
    }

    /**
     * Phones only: puts bottom-end gravity, plus an offset point of dialogHorizontalOffset by
     * topOffset, into args, and ViewDialogFragment.onCreateView applies both to the dialog window.
     * On tablets, or with a null context, args are left untouched.
     */
    void setGravityArgs(Context context, Bundle args, int topOffset) {
      if (context != null && !BaseActivity.isTablet(context)) {
        args.putInt(GRAVITY, Gravity.END | Gravity.BOTTOM);
        args.putParcelable(GRAVITY_OFFSET, new Point(
                                              context.getResources().getDimensionPixelSize(R.dimen.dialogHorizontalOffset),
                                              topOffset
        ));
      }
    }

    /**
     * @return the {@link DialogsView} that this fragment belongs to
     */
    @NonNull
    protected DialogsView getDialogsView() {
      // Throws ClassCastException if the host is not an EmulationActivity, and
      // IllegalStateException if the fragment is not attached.
      return ((EmulationActivity) Objects.requireNonNull(requireActivity())).getDialogsView();
    }

    /**
     * @return The ID of the layout that should contain the fragment
     */
    @IdRes
    int getContainerId() {
      // Default container for fragments added into the layout. MenuDialogFragment replaces it with
      // its description's container.
      return R.id.popupContainer;
    }

    /**
     * @return the type of the dialog that is shown, or null
     */
    @Nullable
    DialogType getDialogType() {
      Bundle fragmentArguments = getArguments();
      // Null when the fragment has no arguments. createAndShowDialog sets FRAGMENT_TYPE whenever
      // it sets arguments at all.
      return fragmentArguments != null ? (DialogType) fragmentArguments.getSerializable(FRAGMENT_TYPE) : null;
    }

    /**
     * @return The reason to stop the emulation
     */
    Serializable getPauseReason() {
      // requireArguments throws IllegalStateException when there are no arguments. The result is
      // null if no reason was stored.
      return requireArguments().getSerializable(PAUSEREASON);
    }

    protected void setResumeOnClose(boolean resume) {
      resumeOnClose = resume;
    }

    void setDismissCallback(Runnable dismissCallback) {
      this.dismissCallback = dismissCallback;
    }

    protected void setPermanent(boolean permanent) {
      // Writes the flag under PERMANENT only into existing arguments. Without arguments the call
      // does nothing.
      if (getArguments() != null) {
        getArguments().putBoolean(PERMANENT, permanent);
      }
    }

    boolean isEmbedded() {
      // Subclasses that return true are shown with show() in createAndShowDialog even on phones.
      // In onDetach they hide the host view once no dialog fragment remains.
      return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
      // The style is set before super.onCreate, so a dialog window, if one is created, is built
      // without a title.
      setStyle(DialogFragment.STYLE_NO_TITLE, getTheme());
      super.onCreate(savedInstanceState);
    }

    @Override
    public void onDetach() {
      super.onDetach();
      // The check runs after super.onDetach, so this fragment is normally no longer listed when
      // hideIfNoDialogs scans the manager.
      if (isEmbedded() && getActivity() instanceof EmulationActivity) {
        ((EmulationActivity) getActivity()).getDialogsView().hideIfNoDialogs();
      }
    }
  }

  /**
   * Description of a dialog to be shown in the emulation activity
   */
  abstract static class EmulationDescription implements Serializable {
    /**
     * @return The title of the dialog
     */
    abstract String getTitle(Context context);

    /**
     * @param activity {@link EmulationActivity} objects passed transiently in createMenuItems() are not persisted
     * @param bundle the arguments of the surrounding dialog. They are never null, but can be empty
     */
    abstract List<Emulation.MenuEntry> createMenuItems(
        EmulationActivity activity, Emulation emulation, ControlStyles controlStyles, Bundle bundle);

    /**
     * @return the ID of the view that should contain the dialog
     */
    int getContainerId() {
      // Menu descriptions override this with menuContainer, and the speed and tape descriptions
      // use popupContainer.
      return R.id.dialogContainer;
    }
  }

  /**
   * Base for dialogs whose content comes from createView rather than from menu entries. It picks
   * the state to build from and places the dialog window.
   */
  abstract static class ViewDialogFragment extends EmulationDialogFragment {
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
      // A state stored under DIALOGSTATE wins over getDefaultState. That state is set only when a
      // dialog is restored with keepState.
      Serializable stateObject = requireArguments().getSerializable(DIALOGSTATE);
      Serializable state = stateObject != null ? stateObject : getDefaultState();
      EmulationActivity activity = (EmulationActivity) requireActivity();
      View view = createView(
          inflater, activity, activity.getViewModel().getEmulation(), activity.getViewModel().getConfiguration(), state);
      // Focus is requested through post, after the view is attached, so D-pad keys reach the new
      // content.
      view.post(view::requestFocus);
      if (requireArguments().keySet().contains(GRAVITY)) {
        // Only TIMEMACHINE, SAVESTATES on phones, and SOFTKEYS put GRAVITY into the arguments.
        int gravity = requireArguments().getInt(GRAVITY);
        // Only a dialog window takes the gravity; in the layout there is none.
        Window window = getDialog() != null ? getDialog().getWindow() : null;
        if (window != null) {
          WindowManager.LayoutParams attributes = window.getAttributes();
          attributes.gravity = gravity;
          attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND; // turn off dimming behind
          // The offsets shift the window away from its gravity edges. For example, Point(16, 24)
          // with END|BOTTOM places it 16 px from the end and 24 px from the bottom.
          Point offset = requireArguments().getParcelable(GRAVITY_OFFSET);
          if (offset != null) {
            attributes.x = offset.x;
            attributes.y = offset.y;
          }
          window.setAttributes(attributes);
        }
      }
      return view;
    }

    /**
     * @return the state used to create the view if no saved dialog state was passed
     */
    abstract Serializable getDefaultState();

    abstract View createView(LayoutInflater inflater, EmulationActivity emulationActivity,
                             Emulation emulation, ControlStyles controlStyles, Serializable state);

    /**
     * Divides by 1000 and formats with two decimals in the resource locale, then inserts the text
     * into the secondsFormat string. For example, 2500 gives "2.50".
     */
    protected static String formatSpeed(Context context, int speed) {
      String speedValue = String.format(context.getResources().getConfiguration().locale, "%.2f", speed / 1000f);
      return context.getResources().getString(R.string.secondsFormat, speedValue);
    }
  }

  /**
   * Special MoreFunctionsButton handling up/down buttons.
   */
  public static final class MoreFunctionsButton extends androidx.appcompat.widget.AppCompatImageButton {
    public MoreFunctionsButton(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    /**
     * The translated key code drives navigation while the original event is passed on. No back
     * listener is given, so joystick back buttons are not intercepted.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
      KeyEvent compatKeyEvent = BaseActivity.translateKeyEvent(event);
      keyCode = compatKeyEvent.getKeyCode(); // override the keycode for simplicity
      return handleDpadKeyDown(this, event, keyCode, null);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
      KeyEvent compatKeyEvent = BaseActivity.translateKeyEvent(event);
      keyCode = compatKeyEvent.getKeyCode(); // override the keycode for simplicity
      return handleDpadKeyUp(this, event, keyCode, null);
    }
  }

  /**
   * A button that allows for proper keyboard handling (e.g. up/down, but also fire button on joystick)
   */
  public static final class MenuButton extends androidx.appcompat.widget.AppCompatButton {
    /**
     * Asked first about joystick back buttons on both key down and key up. Null sends those keys
     * through the normal D-pad handling.
     */
    private View.OnKeyListener backPressedListener = null;

    public MenuButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      applyAttributes(context, attrs);
    }

    /**
     * Reads the icon attribute from XML. The TypedArray is recycled in finally even when
     * getDrawable throws.
     */
    private void applyAttributes(Context context, AttributeSet attributeSet) {
      int[] set = {R.attr.icon};
      TypedArray arr = context.getResources().obtainAttributes(attributeSet, set);
      try {
        setIcon(arr.getDrawable(R.styleable.menuButton_icon));
      } finally {
        arr.recycle();
      }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
      KeyEvent compatKeyEvent = BaseActivity.translateKeyEvent(event);
      keyCode = compatKeyEvent.getKeyCode(); // override the keycode for simplicity
      return handleDpadKeyDown(this, event, keyCode, backPressedListener);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
      KeyEvent compatKeyEvent = BaseActivity.translateKeyEvent(event);
      keyCode = compatKeyEvent.getKeyCode(); // override the keycode for simplicity
      return handleDpadKeyUp(this, event, keyCode, backPressedListener);
    }

    /**
     * A null icon keeps the current start drawable. The top, end and bottom drawables are always
     * kept.
     */
    void setIcon(Drawable icon) {
      Drawable[] drawables = getCompoundDrawables();
      setCompoundDrawablesWithIntrinsicBounds(
          icon != null ? icon : drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    void setOnBackPressedListener(View.OnKeyListener backListener) {
      backPressedListener = backListener;
    }

    /**
     * EMPTY puts empty_icon at the end position, and NONE leaves the current end drawable in
     * place. A null stateIcon throws NullPointerException.
     */
    void setStateIcon(StateIcon stateIcon) {
      Drawable[] drawables = getCompoundDrawables();
      Objects.requireNonNull(stateIcon);
      Drawable rightDrawable = stateIcon == StateIcon.EMPTY
          ? ResourcesCompat.getDrawable(getResources(), R.drawable.empty_icon, null)
          : drawables[2];
      setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], rightDrawable, drawables[3]);
    }

    enum StateIcon {
      NONE, EMPTY
    }
  }

  /**
   * Description of a menu dialog
   */
  abstract static class MenuDescription extends EmulationDescription {
    @Override
    int getContainerId() {
      return R.id.menuContainer;
    }
  }

  /**
   * Offers one entry per monitor other than the one currently shown, and each entry switches the
   * view model to that monitor index. With no dual-monitor functions the list is empty.
   */
  static class MonitorSwitchDescription extends EmulationDescription {
    @Override
    public List<Emulation.MenuEntry> createMenuItems(
        EmulationActivity activity, Emulation emulation, ControlStyles controlStyles, Bundle fragmentArguments) {
      List<Emulation.MenuEntry> entries = new LinkedList<>();
      if (emulation.getDualMonitorFunctions() != null) {
        for (int index : emulation.getDualMonitorFunctions().getMonitors().keySet()) {
          // For example, two monitors indexed 0 and 1 with monitor 0 active yield one entry, for
          // monitor 1. A missing activity or view model yields no entries.
          if (activity != null && activity.getViewModel() != null && activity.getViewModel().getMonitorIndex() != index) {
            entries.add(new BaseActivity.MenuItem(
                emulation.getDualMonitorFunctions().getMonitors().get(index),
                0,
                () -> activity.getViewModel().switchMonitor(index),
                false
            ));
          }
        }
      }
      return entries;
    }

    @Override
    public String getTitle(Context context) {
      // A null title leaves the dialog title view hidden in MenuDialogFragment.
      return null;
    }
  }

  /**
   * Builds a column of MenuButtons from the EmulationDescription stored under DIALOGDESCRIPTION.
   * Each enabled button runs its entry's action and then dismisses the dialog.
   */
  public static final class MenuDialogFragment extends EmulationDialogFragment {
    @Override
    int getContainerId() {
      // Falls back to popupContainer when no description is stored.
      if (getArguments() != null) {
        final Serializable storedDescription = getArguments().getSerializable(DIALOGDESCRIPTION);
        if (storedDescription instanceof EmulationDescription) {
          return ((EmulationDescription) storedDescription).getContainerId();
        }
      }
      return super.getContainerId();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
      // Inflated without a parent, so the XML layout parameters of the root are not applied here.
      ViewGroup dialogView = (ViewGroup) inflater.inflate(R.layout.menu_dialog, null, false);
      if (getArguments() != null) {
        ViewGroup buttonContainer = dialogView.findViewById(R.id.buttonContainer);
        Serializable storedDescription = getArguments().getSerializable(DIALOGDESCRIPTION);
        final EmulationActivity activity = (EmulationActivity) getActivity();
        // Without an EmulationDescription or an attached activity, the dialog shows only its empty
        // layout.
        if (storedDescription instanceof EmulationDescription && activity != null) {
          ControlStyles controlStyles = activity.getViewModel().getConfiguration();
          Emulation emulation = activity.getViewModel().getEmulation();
          final EmulationDescription description = (EmulationDescription) storedDescription;
          String dialogTitle = description.getTitle(activity);
          if (dialogTitle != null) {
            // if the item has a predefined title, set it now. Some dialogs don't have a title, and don't get one
            TextView titleView = dialogView.findViewById(R.id.dialogTitle);
            titleView.setVisibility(VISIBLE);
            titleView.setText(dialogTitle);
          }
          // createMenuItems runs twice, once to decide alignment and once to build buttons, so a
          // description must return matching lists on both calls. Any entry with an icon id of
          // zero or more sets start alignment for all buttons.
          boolean alignStart = false;
          for (Emulation.MenuEntry entry : description.createMenuItems(
              activity, emulation, controlStyles, getArguments())) {
            alignStart |= entry.getIconId() >= 0;
          }

          for (Emulation.MenuEntry entry : description.createMenuItems(
              activity, emulation, controlStyles, getArguments())) {
            // The layout's first button is reused for the first entry. Clearing its id below makes
            // later lookups miss, so each further entry inflates a new button into
            // buttonContainer.
            MenuButton menuButton = dialogView.findViewById(R.id.firstMenuButton);
            if (menuButton == null) {
              menuButton = inflater.inflate(R.layout.menu_button, buttonContainer, true)
                                   .findViewById(R.id.menuButton);
            }
            menuButton.setTextAlignment(alignStart ? View.TEXT_ALIGNMENT_VIEW_START : View.TEXT_ALIGNMENT_CENTER);
            menuButton.setId(View.NO_ID);
            menuButton.setText(entry.getName());
            // Entries without a positive icon id get empty_icon, so every button carries a start
            // drawable.
            if (entry.getIconId() > 0) {
              menuButton.setIcon(ResourcesCompat.getDrawable(menuButton.getResources(), entry.getIconId(), null));
            } else {
              menuButton.setIcon(ResourcesCompat.getDrawable(
                  menuButton.getResources(), R.drawable.empty_icon, null));
            }
            menuButton.setStateIcon(MenuButton.StateIcon.EMPTY);
            // An entry with a null action shows as a disabled button with no click handling.
            if (entry.getAction() == null) {
              menuButton.setEnabled(false);
            } else {
              // The action runs before dismiss. Dismiss then also removes the MENU_TAG fragment
              // and runs any dismiss callback.
              Runnable onButtonClicked = () -> {
                entry.getAction().run();
                MenuDialogFragment.this.dismiss();
              };
              BaseActivity.setupButton(menuButton, onButtonClicked, onButtonClicked, this::dismiss,
                  getDialogsView().keyHandler);
            }
          }
        }
      }
      return dialogView;
    }
  }

  /**
   * One untitled entry that terminates the emulation. Once termination calls back, it finishes the
   * test run on the UI thread.
   */
  static class QuitDescription extends MenuDescription {
    @Override
    public String getTitle(Context context) {
      return null;
    }

    @Override
    public List<Emulation.MenuEntry> createMenuItems(
        EmulationActivity activity, Emulation emulation, ControlStyles controlStyles, Bundle fragmentArguments) {
      List<Emulation.MenuEntry> entries = new LinkedList<>();
      entries.add(new BaseActivity.MenuItem(activity, R.string.quit, 0, () -> emulation.terminate(
          () -> activity.runOnUiThread(activity::finishTestRun)), false));
      return entries;
    }
  }

  /**
   * The extended variant has no title and may add main menu and softkeys entries. Both variants
   * end with resume.
   */
  static class PauseDescription extends MenuDescription {
    private final boolean extended;

    PauseDescription(boolean extended) {
      this.extended = extended;
    }

    @Override
    public String getTitle(Context context) {
      return extended ? null : context.getResources().getString(R.string.pauseTitle);
    }

    @Override
    public List<Emulation.MenuEntry> createMenuItems(
        EmulationActivity activity, Emulation emulation, ControlStyles controlStyles, Bundle fragmentArguments) {
      List<Emulation.MenuEntry> entries = new LinkedList<>();
      // The extra entries need both the bundle flag "extended", which counts as true when absent,
      // and the constructor's extended flag. A null bundle skips them.
      if (fragmentArguments != null && fragmentArguments.getBoolean("extended", true)) {
        if (extended) {
          entries.add(new BaseActivity.MenuItem(activity, R.string.mainMenu, 0, () -> {
            activity.getViewModel().forgetDialog();
            activity.showMainMenu();
          }, false));
          EmulationViewModel viewModel = activity.getViewModel();
          // Softkeys are offered only if the activity supports them and at least one normal or
          // extra softkey exists.
          if (activity.supportsSoftkeys() &&
              (!viewModel.getSoftkeys().isEmpty() || !viewModel.getExtraSoftkeys().isEmpty())) {

            entries.add(new BaseActivity.MenuItem(activity, R.string.softkeys, 0, () -> {
              activity.getViewModel().forgetDialog();
              activity.showSoftkeys();
            }, false));
          }
        }
      }
      entries.add(new BaseActivity.MenuItem(activity, R.string.resume, 0, () -> {
        if (activity.getViewModel() != null) {
          activity.getViewModel().forgetDialog();
          // The new thread only hands resumeEmulation to the UI thread, so resuming is queued
          // instead of run inside the click. It therefore runs after the dialog's dismiss.
          new Thread(() -> activity.runOnUiThread(activity::resumeEmulation)).start();
        }
      }, false));
      return entries;
    }
  }

  /**
   * A single resume entry that clears the internal pause flag and the emulation UI's active
   * dialog.
   */
  static class BackgroundModeDescription extends MenuDescription {
    @Override
    String getTitle(Context context) {
      return context.getResources().getString(R.string.backgroundModeTitle);
    }

    @Override
    List<Emulation.MenuEntry> createMenuItems(
        EmulationActivity activity, Emulation emulation, ControlStyles controlStyles, Bundle fragmentArguments) {
      List<Emulation.MenuEntry> entries = new LinkedList<>();
      entries.add(new Emulation.MenuEntry() {
        @Override
        public int getIconId() {
          return 0;
        }

        @Override
        public Runnable getAction() {
          return () -> {
            activity.getViewModel().setPausedInternal(false);
            activity.getEmulationUi().setActiveDialog(null);
          };
        }

        @Override
        public String getName() {
          return activity.getResources().getString(R.string.backgroundModeResume);
        }
      });
      return entries;
    }
  }

  /**
   * One entry per speed reported by the speed-up functions. A null getSpeedUpFunctions throws
   * NullPointerException here.
   */
  public static final class SpeedSelectionDescription extends EmulationDescription {
    @Override
    int getContainerId() {
      return R.id.popupContainer;
    }

    @Override
    String getTitle(Context context) {
      return context.getResources().getString(R.string.speedTitle);
    }

    @Override
    List<Emulation.MenuEntry> createMenuItems(EmulationActivity activity, Emulation emulation,
                                              ControlStyles controlStyles, Bundle fragmentArguments) {
      List<Emulation.MenuEntry> entries = new LinkedList<>();
      for (final int value : emulation.getSpeedUpFunctions().getSpeeds()) {
        entries.add(new Emulation.MenuEntry() {
          @Override
          public int getIconId() {
            return 0;
          }

          @Override
          public String getName() {
            String name;
            // The value 100 shows the normalSpeed text, and other values show as a percentage. For
            // example, 200 gives "200 %".
            if (value == 100) {
              name = activity.getResources().getString(R.string.normalSpeed);
            } else {
              name = String.format(Locale.getDefault(), "%d %%", value);
            }
            return name;
          }

          @Override
          public Runnable getAction() {
            // The lambda captures value, so each entry sets its own speed.
            return () -> emulation.getSpeedUpFunctions().setSpeed(value);
          }
        });
      }
      return entries;
    }
  }

  /**
   * Five tape entries with icons when tape functions exist, and none otherwise. The entries are
   * shown in popupContainer.
   */
  static class TapeControlDescription extends EmulationDescription {
    @Override
    public String getTitle(Context context) {
      return context.getResources().getString(R.string.tapeTitle);
    }

    @Override
    int getContainerId() {
      return R.id.popupContainer;
    }

    @Override
    public List<Emulation.MenuEntry> createMenuItems(
        EmulationActivity activity, Emulation emulation, ControlStyles controlStyles, Bundle fragmentArguments) {
      Emulation.TapeFunctions functions = emulation.getTapeDeviceFunctions();
      List<Emulation.MenuEntry> entries = new LinkedList<>();
      if (functions != null) {
        entries.add(new BaseActivity.MenuItem(activity, R.string.tapePlay, R.drawable.tape_play,
            functions.getPlay(), false));
        entries.add(new BaseActivity.MenuItem(activity, R.string.tapeStop, R.drawable.tape_stop,
            functions.getStop(), false));
        entries.add(new BaseActivity.MenuItem(activity, R.string.tapeRewind, R.drawable.tape_rewind,
            functions.getRewind(), false));
        entries.add(new BaseActivity.MenuItem(activity, R.string.tapeRecord, R.drawable.tape_record,
            functions.getRecord(), false));
        entries.add(new BaseActivity.MenuItem(activity, R.string.tapeEject, R.drawable.tape_eject,
            functions.getEject(), false));
      }
      return entries;
    }
  }

  /**
   * Argument keys shared by createAndShowDialog and the fragments. MENU_TAG is the fragment tag
   * that dismiss looks up and initialize uses to decide visibility.
   */
  private static final String MENU_TAG = "MAIN_MENU_VISIBLE";
  private static final String FRAGMENT_TYPE = "FRAGMENT_TYPE";
  private static final String FRAGMENT_KEEP_STATE = "FRAGMENT_KEEP_STATE";
  private static final String IS_EMULATION_POPUP = "IS_EMULATION_POPUP";
  private static final String DIALOGDESCRIPTION = "DIALOGDESCRIPTION";
  private static final String TIMESTAMP = "TIMESTAMP";
  private static final String DIALOGSTATE = "DIALOGSTATE";
  private static final String PAUSEREASON = "PAUSEREASON";
  private static final String GRAVITY = "GRAVITY";
  private static final String GRAVITY_OFFSET = "GRAVITY_OFFSET";
  private static final String PERMANENT = "PERMANENT";

  /**
   * Set by setEmulationView. On phones createAndShowDialog reads dialogContainer from it, and
   * KeyHandler asks it for a pending back stack, so it must be set before either runs.
   */
  private EmulationView emulationView;

  /**
   * Shared by handleKey and every MenuButton that MenuDialogFragment sets up.
   */
  private final KeyHandler keyHandler = new KeyHandler();

  public DialogsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Throws IllegalStateException unless an EmulationActivity is found in the context chain.
    attachToActivity();
  }

  /**
   * Joystick back buttons go first to backKeyListener, and nothing else happens if it consumes
   * them. D-pad directions move focus to the next view that way and consume the key only when such
   * a view exists. Any other key, or a direction with no target, is consumed unless it is BACK or
   * ESCAPE, so only those two reach outer handlers.
   */
  static boolean handleDpadKeyDown(View view, KeyEvent event, int keyCode, View.OnKeyListener backKeyListener) {
    if (EmulationUi.JOYSTICK_BACK_BUTTONS.contains(keyCode) &&
        backKeyListener != null && backKeyListener.onKey(view, keyCode, event)) {
      return true;
    }
    if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
      View nextView = view.focusSearch(View.FOCUS_DOWN);
      if (nextView != null) {
        nextView.requestFocus();
        return true;
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
      View nextView = view.focusSearch(View.FOCUS_UP);
      if (nextView != null) {
        nextView.requestFocus();
        return true;
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
      View nextView = view.focusSearch(View.FOCUS_RIGHT);
      if (nextView != null) {
        nextView.requestFocus();
        return true;
      }
    } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
      View nextView = view.focusSearch(View.FOCUS_LEFT);
      if (nextView != null) {
        nextView.requestFocus();
        return true;
      }
    }
    return keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE;
  }

  /**
   * Confirm keys (centre, space, enter and the maximal joystick action buttons) fire the view's
   * click on key up and return whether a listener ran. Every other key returns false.
   */
  static boolean handleDpadKeyUp(View view, KeyEvent event, int keyCode, View.OnKeyListener backKeyListener) {
    if (EmulationUi.JOYSTICK_BACK_BUTTONS.contains(keyCode)
        && backKeyListener != null && backKeyListener.onKey(view, keyCode, event)) {
      return true;
    }
    return keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
           keyCode == KeyEvent.KEYCODE_SPACE ||
           keyCode == KeyEvent.KEYCODE_ENTER ||
           EmulationUi.JOYSTICK_MAXIMAL_ACTIONS_BUTTONS.contains(keyCode) ?
           view.callOnClick() :
           false;
  }

  /**
   * Removes all dialogs of type dialogClass
   *
   * @return true if at least one dialog was removed
   */
  private boolean removeDialogsOfClass(Class dialogClass) {
    // Matching compares the description's exact class. PauseDescription.class therefore removes
    // both PAUSE and PAUSE_EXTENED menus, while a subclass would not match. Fragments are
    // collected first and removed in one asynchronous transaction.
    if (getActivity() != null) {
      List<Fragment> dialogsCopy = new LinkedList<>();
      for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
        if (fragment instanceof EmulationDialogFragment && fragment.getArguments() != null) {
          Serializable description = fragment.getArguments().getSerializable(DIALOGDESCRIPTION);
          if (description != null && description.getClass().equals(dialogClass)) {
            dialogsCopy.add(fragment);
          }
        }
      }
      if (!dialogsCopy.isEmpty()) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : dialogsCopy) {
          transaction = transaction.remove(fragment);
        }
        transaction.commit();
        return true;
      }
    }
    return false;
  }

  private void dismissQuitDialog() {
    removeDialogsOfClass(QuitDescription.class);
  }

  /**
   * Fragments without arguments, or with TIMESTAMP 0, never win, because the comparison is
   * strictly greater starting from 0. On equal timestamps the first fragment in manager order is
   * kept.
   */
  private EmulationDialogFragment findLatestDialog(EmulationActivity emulationActivity) {
    EmulationDialogFragment maxDialog = null;
    long maxTimeStamp = 0;
    for (Fragment fragment : emulationActivity.getSupportFragmentManager().getFragments()) {
      if (fragment instanceof EmulationDialogFragment &&
          fragment.getArguments() != null && fragment.getArguments().getLong(TIMESTAMP) > maxTimeStamp) {
        maxTimeStamp = fragment.getArguments().getLong(TIMESTAMP);
        maxDialog = (EmulationDialogFragment) fragment;
      }
    }
    return maxDialog;
  }

  /**
   * Walks the ContextWrapper chain through base contexts. Returns null when no EmulationActivity
   * is found, and callers then do nothing.
   */
  private EmulationActivity getActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof EmulationActivity) {
        return (EmulationActivity) context;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    return null;
  }

  private void attachToActivity() {
    Context context = getContext();
    while (context instanceof ContextWrapper) {
      if (context instanceof EmulationActivity) {
        initialize((EmulationActivity) context);
        return;
      }
      context = ((ContextWrapper) context).getBaseContext();
    }
    throw new IllegalStateException(
        DialogsView.class.getSimpleName() + " can only be instanciated in an EmulationActivity");
  }

  private void initialize(EmulationActivity activity) {
    LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(R.layout.dialogs_view, this);
    // Tapping the close area acts like closing the top dialog.
    findViewById(R.id.dialogsFrame)
                           .findViewById(R.id.closeArea)
                           .setOnClickListener(view -> closeTopDialog());

    FragmentManager fragmentManager = activity.getSupportFragmentManager();
    // The fragment manager may already hold the menu or dialog fragments, so the view starts
    // visible if any of them is present.
    int visibility = fragmentManager.findFragmentByTag(MENU_TAG) == null ? GONE : VISIBLE;
    for (Fragment fragment : fragmentManager.getFragments()) {
      if (fragment instanceof EmulationDialogFragment) {
        visibility = VISIBLE;
        break;
      }
    }
    setVisibility(visibility);
  }

  /**
   * Binds the seek bar to the emulation's "time machine".
   *
   * @param view      view containing the progress bar and the image view
   * @param origImage image shown when the seek bar is at its start
   * @param functions the emulation function providing the "snapshots"
   */
  static void bindSeekBar(final ViewGroup view, final Bitmap origImage, final Emulation.TimeMachineFunctions functions) {
    // The seek bar ranges from 0 to end - start, 'start' is used as offset.
    final SeekBar seekBar = view.findViewById(R.id.timeMachineSeekBar);
    // For example, with first index 3 and last index 10 the seek bar runs from 0 to 7, and
    // progress 4 shows the screenshot at index 7.
    final int start = functions.getFirstIndex();
    int end = functions.getLastIndex();
    final int maxProgress = end - start;
    seekBar.setMax(maxProgress);
    // Progress 0, where the seek bar starts, shows the original image.
    ImageView imageView = view.findViewById(R.id.timeMachineImage);
    imageView.setImageBitmap(origImage);
    final TextView textView = view.findViewById(R.id.timeMachineLabel);
    textView.setText(R.string.timeMachineCurrent);
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(@NonNull SeekBar seekBar, int progress, boolean fromUser) {
        // Only moves made by the user update the view, so programmatic progress changes load no
        // screenshot.
        if (fromUser) {
          if (progress > 0) {
            imageView.setImageBitmap(functions.getScreenshot(start + progress));
            // The label passes the index, not the progress, to formatSpeed. For example, index
            // 2500 reads "2.50".
            textView.setText(ViewDialogFragment.formatSpeed(view.getContext(), progress + start));
          } else {
            imageView.setImageBitmap(origImage);
            textView.setText(R.string.timeMachineCurrent);
          }
        }
      }

      @Override
      public void onStartTrackingTouch(@NonNull SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(@NonNull SeekBar seekBar) {
      }
    });
    seekBar.setProgress(0);
  }

  /**
   * Stores the fragment's type and keep-state flag in the view model. onDialogStopped later clears
   * the entry only when the type matches.
   */
  private void recordDialogType(final EmulationDialogFragment fragment) {
    Bundle fragmentArguments = fragment.getArguments();
    if (fragmentArguments != null && getActivity() != null) {
      // remember the type of the shown dialog in the view model
      getActivity().getViewModel()
                   .setDialogType((DialogType) fragmentArguments.getSerializable(FRAGMENT_TYPE),
                                  fragmentArguments.getBoolean(FRAGMENT_KEEP_STATE));
    }
  }

  void refreshMainMenu() {
    MainMenuView mainMenu = findViewById(R.id.mainMenu);
    if (mainMenu.getVisibility() == VISIBLE) {
      mainMenu.refresh();
    }
  }

  void resetJoysticks(KeyEvent keyEvent, List<Joystick> joysticks) {
    for (Joystick joystick : joysticks) {
      // Only joysticks whose hardware id equals the event's device id are reset and notified.
      if (joystick.getHardwareId() == keyEvent.getDeviceId()) {
        joystick.reset();
        joystick.notifyListener();
      }
    }
  }

  /**
   * Reopens the type recorded in the view model with its keep-state flag, so a saved dialog state
   * is used. Returns false when nothing is recorded or no activity is found.
   */
  boolean restoreLastDialog() {
    if (getActivity() != null) {
      EmulationViewModel viewModel = getActivity().getViewModel();
      if (viewModel.getDialogType() != null) {
        showDialogRestoring(viewModel.getDialogType(), viewModel.isDialogKeepState());
        return true;
      }
    }
    return false;
  }

  void showMainMenu() {
    findViewById(R.id.mainMenu).setVisibility(VISIBLE);
  }

  /**
   * Unlike showMainMenu, also makes this host view visible.
   */
  void showMenuAndDialogs() {
    findViewById(R.id.mainMenu).setVisibility(VISIBLE);
    setVisibility(VISIBLE);
  }

  /**
   * The show methods differ only in what they pass to createAndShowDialog: keep-state, extra
   * arguments or a dismiss callback.
   */
  void showDialog(DialogType dialogType) {
    createAndShowDialog(dialogType, false, null, null);
  }

  void showDialogWithArgs(DialogType dialogType, Bundle arguments) {
    createAndShowDialog(dialogType, false, arguments, null);
  }

  void showDialogWithCallback(DialogType dialogType, Runnable runOnDismiss) {
    createAndShowDialog(dialogType, false, null, runOnDismiss);
  }

  void showDialogRestoring(DialogType dialogType, boolean keepState) {
    createAndShowDialog(dialogType, keepState, null, null);
  }

  void showSpeedMenu() {
    ((MainMenuView) findViewById(R.id.mainMenu)).showSpeedSelection();
  }

  boolean closeTopDialog() {
    EmulationActivity activity = getActivity();
    boolean anythingRemoved = false;
    if (activity != null) {
      // A pending runnable of the activity counts as the top item. When one runs, no fragment is
      // removed on this call.
      boolean removed = activity.runPendingRunnable();
      anythingRemoved |= removed;
      int dialogCount = 0;
      if (!removed) {
        EmulationDialogFragment maxDialog = null;
        long maxTimeStamp = 0;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
          if (fragment instanceof EmulationDialogFragment) {
            dialogCount++;
            // The newest TIMESTAMP marks the top dialog, as in findLatestDialog.
            if (fragment.getArguments() != null && fragment.getArguments().getLong(TIMESTAMP) > maxTimeStamp) {
              maxTimeStamp = fragment.getArguments().getLong(TIMESTAMP);
              maxDialog = (EmulationDialogFragment) fragment;
            }
          }
        }
        if (maxDialog != null) {
          // The asynchronous commit does not call dismiss, so no dismiss callback runs here.
          // onDestroyView still releases the pause reason.
          activity.getSupportFragmentManager().beginTransaction().remove(maxDialog).commit();
        }
        anythingRemoved |= maxDialog != null;
      }
      // The count includes the dialog just removed, so 0 or 1 means nothing remains. The count
      // also stays 0 when a pending runnable ran, which likewise clears the active dialog and
      // hides the view.
      if (dialogCount <= 1) {
        activity.getEmulationUi().setActiveDialog(null);
        setVisibility(GONE);
      }
    }
    // The main menu is hidden on every call whatever was closed above, but hiding it does not
    // count toward the result.
    MainMenuView mainMenu = findViewById(R.id.mainMenu);
    if (mainMenu.getVisibility() == VISIBLE) {
      mainMenu.hide();
    }
    return anythingRemoved;
  }

  /**
   * The visible main menu gets the key first. Otherwise the newest dialog's view gets it, if that
   * view has been created.
   */
  boolean dispatchDialogKeyEvent(KeyEvent keyEvent) {
    View mainMenu = findViewById(R.id.mainMenu);
    if (mainMenu.getVisibility() == VISIBLE && mainMenu.dispatchKeyEvent(keyEvent)) {
      return true;
    }

    if (getActivity() != null) {
      EmulationDialogFragment dialogFragment = findLatestDialog(getActivity());
      if (dialogFragment != null && dialogFragment.getView() != null) {
        if (dialogFragment.getView().dispatchKeyEvent(keyEvent)) {
          return true;
        }
      }
    }
    return false;
  }

  boolean closeMainMenu() {
    MainMenuView mainMenu = findViewById(R.id.mainMenu);
    if (mainMenu.getVisibility() == VISIBLE) {
      mainMenu.hide();
      return true;
    }
    return false;
  }

  void hideIfNoDialogs() {
    FragmentActivity activity = getActivity();
    boolean dialogShown = false;
    if (activity != null) {
      for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
        // Any emulation dialog fragment still listed keeps the view visible.
        dialogShown |= fragment instanceof EmulationDialogFragment;
      }
      if (!dialogShown) {
        setVisibility(GONE);
      }
    }
  }

  /**
   * Removes both plain and extended pause menus, since both use PauseDescription.
   */
  boolean dismissPauseDialog() {
    return removeDialogsOfClass(PauseDescription.class);
  }

  void setEmulationView(EmulationView emulationView) {
    this.emulationView = emulationView;
    MainMenuView mainMenu = findViewById(R.id.mainMenu);
    mainMenu.setEmulationView(emulationView);
  }

  boolean hasAnyDialog() {
    return isDialogShown(null);
  }

  /**
   * A null class asks about any dialog, and the visible main menu counts only in that case. For a
   * given class, only the first emulation dialog fragment in manager order is compared, and one
   * without a description answers false.
   */
  boolean isDialogShown(Class dialogClass) {
    EmulationActivity activity = getActivity();
    if (activity != null) {
      MainMenuView mainMenu = findViewById(R.id.mainMenu);
      if (dialogClass == null && mainMenu.getVisibility() == VISIBLE) {
        return true;
      }
      for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
        if (fragment instanceof EmulationDialogFragment) {
          if (dialogClass == null) {
            return true;
          }
          EmulationDialogFragment dialog = (EmulationDialogFragment) fragment;
          if (dialog.getArguments() != null) {
            Serializable description = dialog.getArguments().getSerializable(DIALOGDESCRIPTION);
            if (description != null) {
              return description.getClass().equals(dialogClass);
            }
          }
          return false;
        }
      }
    }
    // With no dialog fragment present, the question for any dialog tries to show the dialog last
    // recorded in the view model and reports whether it did, so that call can open a dialog.
    return dialogClass == null && restoreLastDialog();
  }

  boolean isMainMenuVisible() {
    return findViewById(R.id.mainMenu).getVisibility() == VISIBLE;
  }

  boolean isQuitDialogShown() {
    return isDialogShown(QuitDescription.class);
  }

  void onDialogStopped(EmulationDialogFragment fragment) {
    Bundle fragmentArguments = fragment.getArguments();
    if (fragmentArguments != null && getActivity() != null) {
      EmulationViewModel viewModel = getActivity().getViewModel();
      DialogType openDialog = (DialogType) fragmentArguments.getSerializable(FRAGMENT_TYPE);
      // A different type recorded later is left alone, so a newer dialog's record survives this
      // one stopping.
      if (openDialog == viewModel.getDialogType()) {
        viewModel.setDialogType(null, false);
      }
    }
  }

  /**
   * Dispatch keys that are not routed to an existing dialog.
   *
   * @param keyCode the key code of the event
   * @param event   the event to handle
   * @return true if the event was handled
   */
  boolean handleKey(int keyCode, KeyEvent event) {
    // Down events of the keys that KeyHandler acts on are swallowed here, and their action happens
    // on the up event. Other events go to keyHandler, which returns false for anything but
    // ACTION_UP.
    if (event.getAction() == KeyEvent.ACTION_DOWN && (
        keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ||
        keyCode == KeyEvent.KEYCODE_MENU ||
        keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        EmulationUi.JOYSTICK_MINIMAL_ACTION_BUTTONS.contains(keyCode) ||
        EmulationUi.JOYSTICK_START_BUTTONS.contains(keyCode)
    )) {
      return true;
    }
    return keyHandler.onKey(null, keyCode, event);
  }

  private void createAndShowDialog(DialogType dialogType, boolean keepDialogState, Bundle extraArguments,
      Runnable runOnDismiss) {
    Bundle arguments = new Bundle();
    EmulationDialogFragment fragment = null;
    EmulationDescription description = null;
    // The vertical offset subtracts the activity's bottom inset. For example, 48 px minus a 24 px
    // inset gives 24 px.
    int gravityOffset = getContext().getResources().getDimensionPixelOffset(R.dimen.dialogVerticalOffset);
    if (getActivity() != null) {
      gravityOffset -= getActivity().getBottomInset();
    }
    // Only TIMEMACHINE and SAVESTATES get the phone gravity and offset, and SOFTKEYS gets
    // bottom-centre gravity with no offset. Only the menu-backed types set a description.
    switch (dialogType) {
    case JOYSTICKSELECTION:
      fragment = new JoystickAssignmentDialog();
      break;
    case FLIPLIST:
      fragment = new FliplistSelectView();
      break;
    case TIMEMACHINE:
      fragment = new TimeMachineDialog();
      ((ViewDialogFragment) fragment).setGravityArgs(getContext(), arguments, gravityOffset);
      break;
    case SWITCH_MONITOR:
      description = new MonitorSwitchDescription();
      fragment = new MenuDialogFragment();
      break;
    case TAPE_CONTROL:
      description = new TapeControlDescription();
      fragment = new MenuDialogFragment();
      break;
    case PAUSE:
      description = new PauseDescription(false);
      fragment = new MenuDialogFragment();
      break;
    case PAUSE_AFTER_TIMEMACHINE:
      fragment = new PauseAfterTimeMachineDialog();
      break;
    case QUIT:
      description = new QuitDescription();
      fragment = new MenuDialogFragment();
      break;
    case SOFTKEYS:
      fragment = new SoftkeysDialog();
      arguments.putInt(GRAVITY, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      break;
    case ADD_TO_START:
      fragment = new SaveStatesDialog.AddToStartDialog();
      break;
    case SPEED_SELECTION:
      fragment = new MenuDialogFragment();
      description = new SpeedSelectionDescription();
      break;
    case SAVESTATES:
      fragment = new SaveStatesDialog();
      ((ViewDialogFragment) fragment).setGravityArgs(getContext(), arguments, gravityOffset);
      break;
    case BACKGROUND_MODE:
      fragment = new MenuDialogFragment();
      description = new BackgroundModeDescription();
      break;
    case PAUSE_EXTENED:
      description = new PauseDescription(true);
      fragment = new MenuDialogFragment();
      break;
    default:
      throw new IllegalStateException("Must not reach this piece of code. " + dialogType + " was not handled");
    }
    EmulationActivity activity = getActivity();
    // Without an activity nothing is shown, and the fragment built above is dropped.
    if (activity != null) {
      arguments.putSerializable(FRAGMENT_TYPE, dialogType);
      arguments.putBoolean(FRAGMENT_KEEP_STATE, keepDialogState);
      arguments.putBoolean(IS_EMULATION_POPUP, true);
      arguments.putSerializable(DIALOGDESCRIPTION, description);
      arguments.putLong(TIMESTAMP, System.currentTimeMillis());
      // Extra arguments are copied after the standard keys, so a key with the same name replaces
      // the standard value.
      if (extraArguments != null) {
        arguments.putAll(extraArguments);
      }
      if (getActivity() != null) {
        if (keepDialogState) {
          // Restores with keepState also carry the view model's saved dialog state, which
          // ViewDialogFragment uses instead of its default.
          arguments.putSerializable(DIALOGSTATE, getActivity().getViewModel().getSavedDialogState());
        }
        // Every dialog adds one pause reason, and its onDestroyView removes it again or passes it
        // to timeMachineStep.
        arguments.putSerializable(PAUSEREASON, getActivity().addPauseReason());
      }
      fragment.setArguments(arguments);
      if (runOnDismiss != null) {
        fragment.setDismissCallback(runOnDismiss);
      }

      // On tablets, or for embedded fragments, show() gives the fragment a dialog window. On
      // phones the fragment goes into its container in this layout.
      if (BaseActivity.isTablet(getContext()) || fragment.isEmbedded()) {
        fragment.show(activity.getSupportFragmentManager(), null);
      } else {
        // adjust the bottom margin of the dialog container before adding the fragment
        View dialogContainer = emulationView.findViewById(R.id.dialogContainer);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) dialogContainer.getLayoutParams();
        // The bottom margin of dialogContainer depends on whether the soft keyboard is visible,
        // and it is set whichever container the fragment uses.
        layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin,
            getResources().getDimensionPixelOffset(activity.getKeyboardVisibility() == View.VISIBLE ?
                R.dimen.dialogBottomMarginKeyboard :
                R.dimen.dialogBottomMargin));
        dialogContainer.setLayoutParams(layoutParams);
        activity.getSupportFragmentManager()
                .beginTransaction()
                .add(fragment.getContainerId(), fragment)
                .commit();
      }
    }
  }

  /**
   * A listener for {@link KeyEvent}s. The {@code onKey(View, int, KeyEvent)} method is dispatched directly, all other key
   * event methods are ignored. Key events are only handled on the up event.
   */
  private class KeyHandler implements OnKeyListener {
    /**
     * Acts only on ACTION_UP and only when an EmulationActivity is found. Every other event
     * returns false.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
      EmulationActivity emulationActivity = getActivity();
      if (emulationActivity != null && event.getAction() == KeyEvent.ACTION_UP) {
        // Pause keys open a plain pause dialog only when no dialog or main menu is shown, and the
        // key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
          if (!hasAnyDialog()) {
            emulationActivity.showPauseDialog(false);
          }
          return true;
        }
        // Unless the quit dialog is shown, start buttons reset the sender's joysticks and then
        // close the main menu, else remove pause menus, else open a pause menu, extended on
        // tablets. The key is consumed either way.
        if (EmulationUi.JOYSTICK_START_BUTTONS.contains(keyCode)) {
          if (!isDialogShown(QuitDescription.class)) {
            resetJoysticks(event, emulationActivity.getJoysticks());
            if (!closeMainMenu() && !dismissPauseDialog()) {
              emulationActivity.showPauseDialog(BaseActivity.isTablet(emulationActivity));
            }
          }
          return true;
        }

        // Fast forward opens the speed menu when the main menu is visible, and otherwise flips
        // speed-up. It returns nothing here and falls on to the checks below.
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD && !isDialogShown(QuitDescription.class)) {
          // toggle speed-up with the fast forward key, if supported
          if (emulationActivity.getViewModel().getEmulation().getSpeedUpFunctions() != null) {
            if (isMainMenuVisible()) {
              showSpeedMenu();
            } else {
              Emulation.SpeedUpFunctions functions =
                  emulationActivity.getViewModel().getEmulation().getSpeedUpFunctions();
              functions.setSpeedUpEnabled(!functions.isSpeedUpEnabled());
            }
          }
        }

        // Menu, centre and minimal action buttons close the main menu if it is open. Otherwise
        // they clear dialogs and open the main menu, unless the emulation view reports a pending
        // back stack.
        if ((keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
             EmulationUi.JOYSTICK_MINIMAL_ACTION_BUTTONS.contains(keyCode))
            && !isDialogShown(QuitDescription.class)) {
          resetJoysticks(event, emulationActivity.getJoysticks());
          if (!emulationView.hasPendingBackstack(emulationActivity.getSupportFragmentManager()) &&
              !closeMainMenu()) {
            dismissPauseDialog();
            dismissQuitDialog();
            // closeTopDialog runs first in the loop condition, so it is called at most five times:
            // the check passes with the counter at 0 to 3 and fails at 4.
            int abortLoopCheck = 0;
            // close the topmost dialogs; the counter prevents an endless loop
            while (closeTopDialog() && abortLoopCheck++ < 4) {
            }
            emulationActivity.showMainMenu();
          }
          return true;
        }
      }
      return false;
    }
  }
}
