package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The touch stick: where the finger is, relative to the centre, gives the directions. Its joystick
 * is set by TouchDisplayRelativeLayout.
 */
public final class JoystickStickView extends OverlayView implements TouchDisplayRelativeLayout.TouchTarget {
	private boolean up;
	private boolean down;
	private boolean left;
	private boolean right;

	public JoystickStickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	boolean isUp() {
		return up;
	}

	boolean isDown() {
		return down;
	}

	boolean isLeft() {
		return left;
	}

	boolean isRight() {
		return right;
	}

	private void setDirections(boolean up, boolean down, boolean left, boolean right) {
		// Taken before the fields are overwritten, so the joystick is told only of real changes.
		boolean changed = up != this.up || down != this.down || left != this.left || right != this.right;
		this.up = up;
		this.down = down;
		this.left = left;
		this.right = right;
		if (changed && getJoystick() instanceof ExtendedJoystick) {
			((ExtendedJoystick) getJoystick()).onChanged();
		}
	}

	/** x and y run from -1 to 1 across the view; a touch near the centre leaves the stick there. */
	@Override
	public void onTouchDown(float x, float y) {
		// A finger within 0.3 of the centre on an axis gives no direction on it. Example: x 0.5, y
		// -0.4 gives up and right.
		float dead = 0.3f;
		if (getJoystick() instanceof Joystick && ((Joystick) getJoystick()).isWithLockedDiagonals()) {
			// only the stronger of the two directions counts
			if (Math.abs(x) > Math.abs(y)) {
				y = 0;
			} else {
				x = 0;
			}
		}
		// Up is negative y, as in screen coordinates.
		setDirections(y < -dead, y > dead, x < -dead, x > dead);
	}

	@Override
	public void onTouchMove(float x, float y) {
		onTouchDown(x, y);
	}

	@Override
	public void onTouchUp() {
		setDirections(false, false, false, false);
	}
}
