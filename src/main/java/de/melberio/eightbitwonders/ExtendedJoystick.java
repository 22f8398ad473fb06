package de.melberio.eightbitwonders;

import android.view.KeyEvent;

import java.util.Collections;
import java.util.Set;

/**
 * Base class for special Joysticks like wheels
 */
abstract class ExtendedJoystick extends JoystickConfigProvider {
  /** The buttons reported as pressed while the fire button is held */
  protected static final Set PRESSED_FIRE_BUTTONS = Collections.singleton(KeyEvent.KEYCODE_DPAD_CENTER);
  /**
   * Raw sets; only isEmpty() is used to tell pressed from released.
   */
  protected static final Set NO_PRESSED_BUTTONS = Collections.emptySet();
  /** Used for detecting whether the fire button has been pressed or released since the last change was handled */
  private boolean fireWasPressed = false;
  private transient JoystickStickView stickView = null;
  /** The fire button or gearshift panel */
  private transient JoystickFireView fireView = null;

  /**
   * Determines whether the stored value of the preference named by
   * <code>R.string.joystick_mode_key</code> equals its default value.
   *
   * @param activity The Activity needed to read preference values
   * @return <code>true</code> if the stored value equals the default value,
   * <code>false</code> otherwise
   */
  protected boolean isDefaultPreference(final EmulationActivity activity) {
    final var res = activity.getResources();
    final var defaultValue = res.getString(R.string.joystick_mode_default);
    return activity.getUseropts().getStringValue(
        res.getString(R.string.joystick_mode_key), defaultValue
      ).equals(defaultValue);
  }

  protected void setStickView(final JoystickStickView stickView) {
    this.stickView = stickView;
  }

  /**
   * Sets the internally used fire button or gearshift panel
   *
   * @param v The fire button or gearshift panel instance
   */
  protected void setFireView(final JoystickFireView v) {
    fireView = v;
  }

  /**
   * Presses or releases the fire button, depending on the specified value
   *
   * @param isEnabled Determines whether to press (<code>true</code>) or release all buttons (<code>false</code>)
   */
  protected void updateButtonState(final boolean isEnabled) {
    setRealButtonsPressed(isEnabled ? PRESSED_FIRE_BUTTONS : NO_PRESSED_BUTTONS);
  }

  @Override
  boolean deviceHasButtonWithKeycode(final int keyCode) {
    // Reports its pseudo keycode only while assigned to a port; -1 means unassigned.
    return (getPortnumber() != PORT_NOT_CONNECTED) && (keyCode == getPseudoKeycode());
  }

  @Override
  String getHardwareDescriptor() {
    // Shared by every ExtendedJoystick, so the assignment dialog treats all of them as one device
    // and lets only one hold a port.
    return "###virtual###";
  }

  /**
   * @param buttons The pressed buttons; empty if the fire button has been released.
   */
  @Override
  protected final void setRealButtonsPressed(final Set buttons) {
    // Only changes in pressed state reach the listener, and a consumed change skips the
    // superclass. fireWasPressed is updated only while a listener is set.
    final var gamepadListener = getGamepadListener();
    if (gamepadListener != null) {
      final boolean isPressed = !buttons.isEmpty();
      if (isPressed != fireWasPressed) {
        fireWasPressed = isPressed;
        // The change is consumed if the listener handles the press or release
        if (isPressed ? gamepadListener.onKeyDown(getPseudoKeycode()) : gamepadListener.onKeyUp(getPseudoKeycode())) {
          return;
        }
      }
    }
    super.setRealButtonsPressed(buttons);
  }

  protected JoystickStickView getStickView() {
    return stickView;
  }

  protected JoystickFireView getFireView() {
    return fireView;
  }

  abstract int getPseudoKeycode();

  /** The primary touch layout unless the joystick mode setting chose the other one. */
  boolean isPrimaryLayout(EmulationActivity activity) {
    return isDefaultPreference(activity);
  }

  abstract boolean acceptsType(ControlStyles.StickMode stickMode);

  @Override
  int getHardwareId() {
    // -1 for every instance, since these Joysticks have no hardware behind them.
    return VIRTUAL_HARDWARE_ID;
  }

  @Override
  boolean hasSecondaryButton() {
    return false;
  }
}
