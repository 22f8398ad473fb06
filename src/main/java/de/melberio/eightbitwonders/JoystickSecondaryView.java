/*
 * Turns touches into the secondary-button state of a Joystick, forwarding only changes of the
 * pressed flag.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The second button of a touch joystick: it does what the port's secondary button usage says.
 */
public final class JoystickSecondaryView extends OverlayView implements TouchDisplayRelativeLayout.TouchTarget {
	private boolean pressed;

	public JoystickSecondaryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	boolean isSecondaryPressed() {
		return pressed;
	}

	@Override
	public void onTouchDown(float x, float y) {
		// Guarded by the flag, so repeated downs and moves forward one press, not one per event.
		if (!pressed) {
			pressed = true;
			if (getJoystick() instanceof Joystick) {
				((Joystick) getJoystick()).setSecondaryButtonPressed(pressed);
			}
		}
	}

	@Override
	public void onTouchMove(float x, float y) {
		// A move presses the button just as a down does.
		onTouchDown(x, y);
	}

	@Override
	public void onTouchUp() {
		if (pressed) {
			pressed = false;
			if (getJoystick() instanceof Joystick) {
				((Joystick) getJoystick()).setSecondaryButtonPressed(pressed);
			}
		}
	}
}
