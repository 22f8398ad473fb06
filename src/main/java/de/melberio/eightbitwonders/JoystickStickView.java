package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The touch stick: where the finger is, relative to the centre, gives the directions.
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
		boolean changed = up != this.up || down != this.down || left != this.left || right != this.right;
		this.up = up;
		this.down = down;
		this.left = left;
		this.right = right;
		if (changed && getJoystick() instanceof ExtendedJoystick) {
			((ExtendedJoystick) getJoystick()).onChanged();
		}
	}

	@Override
	public void onTouchDown(float x, float y) {
		float dx = x - getWidth() / 2f;
		float dy = y - getHeight() / 2f;
		float dead = Math.min(getWidth(), getHeight()) / 6f;
		setDirections(dy < -dead, dy > dead, dx < -dead, dx > dead);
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
