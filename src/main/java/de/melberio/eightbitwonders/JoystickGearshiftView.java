/*
 * Shows a touch gearshift whose knob sits up, centered or down, and on the fire side or the other
 * side. Touch coordinates choose the position and whether fire is active. Each change moves the
 * knob, notifies the joystick and rewrites the tag, while isUp, isDown and isFireActive expose the
 * state. Releasing returns the knob to center with fire off.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class JoystickGearshiftView extends RelativeLayout implements TouchDisplayRelativeLayout.TouchTarget
{
    private int fireOrientation = 1; // 0: fire on the left side, 1: fire on the right side

    private boolean fireActive = false;
    private GearshiftPosition position = GearshiftPosition.CENTER;
    private Joystick joystick = null;

    public JoystickGearshiftView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        init();
    }

    private void updateLayout(GearshiftPosition newValue, boolean activeFire)
    {
        // moves the knob to the top, bottom or center and to the side given by the fire state.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(findViewById(R.id.gearshift_knob).getLayoutParams());
        switch (newValue)
        {
            case UP:
                params.addRule(ALIGN_PARENT_TOP);
                break;
            case DOWN:
                params.addRule(ALIGN_PARENT_BOTTOM);
                break;
            default:
                params.addRule(CENTER_VERTICAL);
        }
        // The knob goes left when fire is active with orientation 0, or inactive with orientation
        // 1; e.g. orientation 1 with fire active puts it on the right.
        if (activeFire == (fireOrientation == 0))
        {
            params.addRule(ALIGN_PARENT_LEFT);
        }
        else
        {
            params.addRule(ALIGN_PARENT_RIGHT);
        }
        findViewById(R.id.gearshift_knob).setLayoutParams(params);
    }

    private void init()
    {
        setTag(GearshiftPosition.CENTER.toString());
        inflate(getContext(), R.layout.view_gearshift, this);
        updateLayout(GearshiftPosition.CENTER, false);
        setLongClickable(false);
    }

    @Override
    public void onTouchDown(float x, float y)
    {
        final GearshiftPosition newPosition;
        // Fire is active on the fire side of x = 0.5; exactly 0.5 is never active.
        final boolean newFireActive = x < 0.5f && fireOrientation == 0 || x > 0.5f && fireOrientation == 1;
        // Thresholds are y < -0.25 for UP and y > 0.75 for DOWN, so y = 0.5 stays CENTER.
        if (y < -0.25f) newPosition = GearshiftPosition.UP;
        else if (y > 0.75f) newPosition = GearshiftPosition.DOWN;
        else newPosition = GearshiftPosition.CENTER;
        // Layout and notification happen only on a change, but the tag below is rewritten on every
        // touch.
        if (newPosition != position || newFireActive != fireActive)
        {
            updateLayout(newPosition, newFireActive);
            position = newPosition;
            fireActive = newFireActive;
            if (joystick != null) joystick.onChanged();
        }
        final String positionString = newPosition.toString();
        // Example tag: "UP|FIRE" when up with fire active, or "CENTER" otherwise.
        setTag(newFireActive ? positionString + "|FIRE" : positionString);
    }

    @Override
    public void onTouchMove(float x, float y)
    {
        onTouchDown(x, y);
    }

    @Override
    public void onTouchUp()
    {
        // Release always means center with fire off, and notifies only if that differs from the
        // current state.
        GearshiftPosition newPosition = GearshiftPosition.CENTER;
        final boolean newFireActive = false;
        if (newPosition != position || newFireActive != fireActive)
        {
            updateLayout(newPosition, newFireActive);
            position = newPosition;
            fireActive = newFireActive;
            if (joystick != null) joystick.onChanged();
        }
        setTag(newPosition.toString());
    }

    boolean isFireActive()
    {
        return fireActive;
    }

    boolean isUp()
    {
        return position == GearshiftPosition.UP;
    }

    boolean isDown()
    {
        return position == GearshiftPosition.DOWN;
    }

    void setFireOrientation(int orientation)
    {
        fireOrientation = orientation;
        // Re-lays out at once, so the knob moves to the new fire side without waiting for a touch.
        updateLayout(position, fireActive);
    }

    void setJoystick(GearJoystick newValue)
    {
        joystick = newValue;
    }

    private enum GearshiftPosition
    {UP, DOWN, CENTER}

}
