package de.melberio.eightbitwonders;

/** Touch Joystick made of a steering wheel and a gearshift */
final class GearJoystick extends ExtendedJoystick {
  /** The name returned by toString() */
  private final String name;
  /** The wheel that represents the horizontal axis */
  private transient JoystickWheelView wheelView;
  /** The vertical axis that also is the fire button */
  private transient JoystickGearshiftView gearshiftView;

  GearJoystick(final String name) {
    this.name = name;
  }

  /** The pseudo keycode for which to generate key down/up events on state changes */
  @Override
  int getPseudoKeycode() {
    return Joystick.PSEUDO_KEYCODE_GEARSHIFT;
  }

  /** The supported stick types. */
  @Override
  boolean acceptsType(final ControlStyles.StickMode type) {
    return type == ControlStyles.StickMode.WHEEL;
  }

  @Override
  boolean canForceCenterFirst() {
    return false;
  }

  @Override
  boolean canLockDiagonals() {
    return false;
  }

  void setGearshiftView(final JoystickGearshiftView view, final boolean reversed) {
    gearshiftView = view;
    // reversed gives orientation 0, otherwise 1.
    view.setFireOrientation(reversed ? 0 : 1);
  }

  void setWheelView(final JoystickWheelView view) {
    wheelView = view;
  }

  @Override
  public String getId() {
    return "touch_wheel";
  }

  @Override
  protected int getLayoutResId() {
    return R.layout.joystick_wheel;
  }

  @Override
  protected void onChanged() {
    final boolean turnLeft = wheelView.isTurningLeft();
    // Left wins if both directions report true; left is -1 and right is 1.
    final float xValue = turnLeft ? -1f : wheelView.isTurningRight() ? 1f : 0f;
    // Up wins over down; up gives -1 and down gives 1.
    final float yValue = gearshiftView.isUp() ? -1f : gearshiftView.isDown() ? 1f : 0f;
    setXValue(xValue);
    setYValue(yValue);
    // Press or release the fire button depending on the gearshift panel
    updateButtonState(gearshiftView.isFireActive());

    // Called last, so it sees the axis values and button state set above.
    super.onChanged();
  }

  @Override
  public String toString() {
    return name;
  }
}
