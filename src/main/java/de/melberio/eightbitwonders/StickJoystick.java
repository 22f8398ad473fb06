/*
 * Turns a touch stick's four direction flags and its fire button into joystick axis values and a
 * button state, and accepts only the DIRECTIONAL stick mode. On each change it sets x and y to -1,
 * 0 or +1, updates the fire state, and then hands on to the superclass.
 */
package de.melberio.eightbitwonders;

class StickJoystick extends ExtendedJoystick {

    private final String label;

    StickJoystick(String label) {
        this.label = label;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.touch_joystick;
    }

    @Override
    int getPseudoKeycode() {
        return Joystick.PSEUDO_KEYCODE_FIREBUTTON;
    }

    @Override
    boolean acceptsType(ControlStyles.StickMode sm) {
        return sm == ControlStyles.StickMode.DIRECTIONAL;
    }

    @Override
    String getId() {
        return "touch";
    }

    @Override
    public String toString() {
        return label;
    }

    @Override
    boolean canForceCenterFirst() {
        return false;
    }

    @Override
    boolean canLockDiagonals() {
        return true;
    }

    @Override
    protected void onChanged() {
        float x;
        float y;

        // When left and right are both set, x becomes -1 because left is tested first; in the same
        // way up wins over down for y.
        if (getStickView().isLeft())
            x = -1f;
        else if (getStickView().isRight())
            x = +1f;
        else x = 0f;
        if (getStickView().isUp())
            y = -1f;
        else if (getStickView().isDown())
            y = +1f;
        else y = 0f;

        setXValue(x);
        setYValue(y);

        updateButtonState(getFireView().isFirePressed());
        super.onChanged();
    }

}
