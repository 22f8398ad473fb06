package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The second fire button of a touch joystick.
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
		if (!pressed) {
			pressed = true;
			if (getJoystick() instanceof ExtendedJoystick) {
				((ExtendedJoystick) getJoystick()).onChanged();
			}
		}
	}

	@Override
	public void onTouchMove(float x, float y) {
		onTouchDown(x, y);
	}

	@Override
	public void onTouchUp() {
		if (pressed) {
			pressed = false;
			if (getJoystick() instanceof ExtendedJoystick) {
				((ExtendedJoystick) getJoystick()).onChanged();
			}
		}
	}
}
