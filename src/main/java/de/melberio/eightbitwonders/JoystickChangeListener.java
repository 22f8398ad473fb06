/*
 * Declares one callback that receives a joystick's id, device type, port, positional flag, axis
 * values and buttons.
 */
package de.melberio.eightbitwonders;

import java.util.Set;

public interface JoystickChangeListener {
  void onJoystickChanged(final String id, final Emulation.DeviceType devicetype, final int portnumber, final boolean positional, final float xValue, final float yValue, final Set buttons);
}
