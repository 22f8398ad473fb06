/*
 * Shows an on-screen fire button for an ExtendedJoystick. A touch down or move presses it and a
 * touch up releases it. Each real change notifies the joystick and updates the drawable state and
 * the view tag, which isFirePressed and the tag both expose.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;

public final class JoystickFireView extends OverlayView implements TouchDisplayRelativeLayout.TouchTarget
{
    static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
    static final int[] UNPRESSED_STATE = {};
    private boolean firePressed = false;
    private ExtendedJoystick joystick = null;

    public JoystickFireView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    /**
     * Acts only on real transitions, so repeated moves do nothing; setJoystick must have run
     * before the first touch.
     */
    private void setFirePressed(boolean newValue)
    {
        if (firePressed != newValue)
        {
            firePressed = newValue;
            joystick.onChanged();
            getDrawable().setState(newValue ? PRESSED_STATE : UNPRESSED_STATE);
            // The tag mirrors the state as "pressed" or "unpressed".
            setTag(newValue ? "pressed" : "unpressed");
        }
    }

    @Override
    protected void initialize()
    {
        setTag("unpressed");
        super.initialize();
        setClickable(true);
    }

    boolean isFirePressed()
    {
        return firePressed;
    }

    @Override
    void setJoystick(Object joystick)
    {
        // Any argument that is not an ExtendedJoystick throws ClassCastException.
        setJoystick((ExtendedJoystick) joystick);
    }

    void setJoystick(ExtendedJoystick joystick)
    {
        this.joystick = joystick;
    }

    @Override
    public void onTouchDown(float x, float y)
    {
        setFirePressed(true);
    }

    @Override
    public void onTouchMove(float x, float y)
    {
        onTouchDown(x, y);
    }

    @Override
    public void onTouchUp()
    {
        setFirePressed(false);
    }
}
