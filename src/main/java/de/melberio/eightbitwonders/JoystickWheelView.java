package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The touch wheel: a finger left or right of the centre turns it that way.
 */
public final class JoystickWheelView extends OverlayView implements TouchDisplayRelativeLayout.TouchTarget {
	private boolean turningLeft;
	private boolean turningRight;

	public JoystickWheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	boolean isTurningLeft() {
		return turningLeft;
	}

	boolean isTurningRight() {
		return turningRight;
	}

	private void setTurning(boolean left, boolean right) {
		boolean changed = left != turningLeft || right != turningRight;
		turningLeft = left;
		turningRight = right;
		if (changed && getJoystick() instanceof GearJoystick) {
			((GearJoystick) getJoystick()).onChanged();
		}
	}

	/** x runs from -1 (left edge) to 1 (right edge). */
	@Override
	public void onTouchDown(float x, float y) {
		// The vertical position is ignored; within 0.2 of the centre the wheel does not turn.
		float dead = 0.2f;
		setTurning(x < -dead, x > dead);
	}

	@Override
	public void onTouchMove(float x, float y) {
		onTouchDown(x, y);
	}

	@Override
	public void onTouchUp() {
		setTurning(false, false);
	}
}
