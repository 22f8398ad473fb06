/*
 * Models one input device bound to an emulated joystick port, and turns the raw state that
 * subclasses feed in into listener calls. Subclasses store raw keycodes and axis values, then call
 * notifyListener (often through onChanged). That call merges in the secondary-button and autofire
 * effects and passes id, device type, port, value type, x, y and mapped ButtonKeys to the
 * listener. connect supplies the transient activity, listeners and multiplexer, and settings are
 * loaded per port from Useropts. A multiplexer attached on a port takes over device type and
 * center-first. StateBuffer can hold back notifications until readFromStateBuffer.
 */
package de.melberio.eightbitwonders;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class of all devices that act as a joystick on an emulated port.
 */
abstract class Joystick implements Serializable, Comparable<Joystick>
{
    static final String CURRENTDEVICETYPE = "_CURRENTDEVICETYPE_";
    protected static final float FULL_AMPLITUDE = 1.0f;
    private static final long HALF_A_SECOND = 500;
    /**
     * Negative ids mark devices that are not physical; note VIRTUAL_HARDWARE_ID shares the value
     * -1 with PORT_NOT_CONNECTED but is a separate concept.
     */
    static final int KEYBOARD_HARDWARE_ID = -2;
    static final int MULTIPLEXER_HARDWARE_ID = -3;
    protected static final int PORT_NOT_CONNECTED = -1;
    static final int VIRTUAL_HARDWARE_ID = -1;
    protected final static Set<Emulation.ButtonKey> NO_PRESSED_BUTTON_KEYS = new HashSet<>();
    /**
     * Pseudo keycodes sit just above KeyEvent.getMaxKeyCode(), so they can never equal a real
     * Android keycode.
     */
    protected static final int PSEUDO_KEYCODE_FIREBUTTON = KeyEvent.getMaxKeyCode() + 1;
    protected static final int PSEUDO_KEYCODE_GEARSHIFT = KeyEvent.getMaxKeyCode() + 2;
    protected static final int PSEUDO_KEYCODE_PADDLE_X = KeyEvent.getMaxKeyCode() + 3;
    protected static final int PSEUDO_KEYCODE_PADDLE_Y = KeyEvent.getMaxKeyCode() + 4;
    /**
     * Folds the numbered generic buttons onto named gamepad buttons, for example BUTTON_2 to
     * BUTTON_A and BUTTON_8 to BUTTON_R2; mapRealButtons treats anything that folds to BUTTON_A,
     * or is absent here, as FIRE.
     */
    static final Map<Integer, Integer> MAPPED_BUTTONS = new HashMap<Integer, Integer>()
    {{
        put(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A);
        put(KeyEvent.KEYCODE_BUTTON_2, KeyEvent.KEYCODE_BUTTON_A);
        put(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_B);
        put(KeyEvent.KEYCODE_BUTTON_3, KeyEvent.KEYCODE_BUTTON_B);
        put(KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_C);
        put(KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_X);
        put(KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_X);
        put(KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_Y);
        put(KeyEvent.KEYCODE_BUTTON_4, KeyEvent.KEYCODE_BUTTON_Y);
        put(KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_L1);
        put(KeyEvent.KEYCODE_BUTTON_5, KeyEvent.KEYCODE_BUTTON_L1);
        put(KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_R1);
        put(KeyEvent.KEYCODE_BUTTON_6, KeyEvent.KEYCODE_BUTTON_R1);
        put(KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_L2);
        put(KeyEvent.KEYCODE_BUTTON_7, KeyEvent.KEYCODE_BUTTON_L2);
        put(KeyEvent.KEYCODE_BUTTON_R2, KeyEvent.KEYCODE_BUTTON_R2);
        put(KeyEvent.KEYCODE_BUTTON_8, KeyEvent.KEYCODE_BUTTON_R2);
        put(KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBL);
        put(KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_THUMBR);
    }};
    /**
     * Transient fields are not serialized, so they are null after deserialization until connect
     * sets them again.
     */
    private transient EmulationActivity mActivity;
    /**
     * Raw keycodes currently held; setRealButtonsPressed replaces the contents, and
     * getRealButtonsPressed hands out this same set.
     */
    private final Set<Integer> mButtonsPressed = new HashSet<>();
    private transient JoystickChangeListener mListener = null;
    private transient Emulation.GamepadListener mGamepadListener = null;
    private boolean mLockDiagonals = false;
    private boolean mCenterFirst = false;
    private transient ConfigurableJoystick mMuxer = null;
    private Emulation.DeviceType mCurrentDeviceType = Emulation.DeviceType.DSTICK;
    private SecondaryButtonUsage mSecondaryButtonUsage = SecondaryButtonUsage.FIRE;
    private boolean mSecondaryButtonPressed = false;
    /**
     * Divides HALF_A_SECOND, so it must be non-zero; 1 toggles every 500 ms (one press and release
     * per second), and 5 toggles every 100 ms.
     */
    private Integer mAutofireFrequency = 1;
    private transient Thread mAutofireThread = null;
    /**
     * Volatile because the autofire thread polls it while other threads clear it to stop the loop.
     */
    private volatile boolean mAutofireThreadRunning = false;
    private boolean mAutofireNowPressed = false;
    private float mXValue = 0;
    private float mYValue = 0;
    private int mPortnumber = PORT_NOT_CONNECTED;
    static {
        // Assigning the final field in a static block placed before its declaration is legal Java,
        // since the block only writes it; these keys map to FIRE2 ahead of MAPPED_BUTTONS.
        SECONDARY_KEYS = Arrays.asList(
                KeyEvent.KEYCODE_BUTTON_X,
                KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_BUTTON_R1,
                KeyEvent.KEYCODE_BUTTON_L1,
                KeyEvent.KEYCODE_BUTTON_1, KeyEvent.KEYCODE_BUTTON_3, KeyEvent.KEYCODE_BUTTON_4, KeyEvent.KEYCODE_BUTTON_5, KeyEvent.KEYCODE_BUTTON_6
        );
    }
    protected final static List<Integer> SECONDARY_KEYS;

    /**
     * Default is DSTICK only; isMuxerConnected checks the multiplexer's device type against this
     * list.
     */
    List<Emulation.DeviceType> getSupportedDeviceTypes()
    {
        return Collections.singletonList(Emulation.DeviceType.DSTICK);
    }

    abstract JoystickConfigFragment getDstickConfigFragment();

    /**
     * Returns the hardware device id of this Joystick, a virtual placeholder like
     * keyboard or a physical device.
     *
     * @return the hardware device id
     */
    abstract int getHardwareId();

    /**
     * Checks if a button with the given key code is part of the hardware device.
     *
     * @return true if there's such a button
     */
    abstract boolean deviceHasButtonWithKeycode(int keycode);

    /**
     * Check if a secondary button is available for this Joystick.
     *
     * @return true if a secondary button exists
     */
    abstract boolean hasSecondaryButton();

    abstract boolean canLockDiagonals();

    abstract boolean canForceCenterFirst();

    /**
     * Returns a string identifying the physical device, or null if there is none.
     * Joysticks with equal descriptors conflict with each other.
     */
    abstract String getHardwareDescriptor();

    abstract String getId();

    /**
     * Passed to the listener as the positional flag, true only for POSITION.
     */
    ValueType getValueType()
    {
        return ValueType.POSITION;
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other)
    {
        if (!(other instanceof Joystick)) return false;
        if (other == this) return true;
        Joystick otherJoystick = (Joystick) other;
        // Equality depends only on getId; two joysticks whose ids are both null are equal.
        return getId() == null ? otherJoystick.getId() == null : getId().equals(otherJoystick.getId());
    }

    protected void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public int compareTo(Joystick other)
    {
        // Orders by port number, so unconnected joysticks (-1) sort before every connected one.
        return Integer.compare(getPortnumber(), other.getPortnumber());
    }

    enum ValueType
    {
        POSITION,
        MOVEMENT
    }

    /**
     * Returns true if one joystick would conflict with the other one (when using both at once).
     *
     * @param other the other joystick to check against
     * @return true if there is a conflict
     */
    final boolean conflictsWith(Joystick other)
    {
        // Conflict when it is the same object, when both descriptors are non-null and equal, or
        // when either side is a multiplexer; a null descriptor alone never causes a conflict.
        if (other == null) return false;
        if (other == this) return true;
        return (other.getHardwareDescriptor() != null && getHardwareDescriptor() != null && other.getHardwareDescriptor().equals(getHardwareDescriptor()))
                // a multiplexer conflicts with every other joystick.
                || this instanceof ConfigurableJoystick || other instanceof ConfigurableJoystick;
    }

    /**
     * Builds a list like "[KEYCODE_BUTTON_A, KEYCODE_BUTTON_B]". An ExtendedJoystick also gets
     * "FIRE", and a device with no buttons gives "[]".
     */
    String getHardwareButtons()
    {
        StringBuilder builder = new StringBuilder();
        // Scans keycodes from 0 up to but excluding getMaxKeyCode; the bracket opens with the
        // first match, e.g. buttons A and B give "[KEYCODE_BUTTON_A, KEYCODE_BUTTON_B]".
        for (int keycode = 0; keycode < KeyEvent.getMaxKeyCode(); keycode++)
        {
            if (deviceHasButtonWithKeycode(keycode))
            {
                if (builder.length() == 0)
                {
                    builder.append("[");
                }
                else
                {
                    builder.append(", ");
                }
                builder.append(KeyEvent.keyCodeToString(keycode));
            }
        }
        if (this instanceof ExtendedJoystick)
        {
            if (builder.length() == 0)
            {
                builder.append("[FIRE");
            }
            else
            {
                builder.append(", FIRE");
            }
        }
        // Still empty means no buttons and not extended, so the result becomes "[]".
        if (builder.length() == 0)
        {
            builder.append("[");
        }
        return builder.append("]").toString();
    }

    void startStateBuffering()
    {
        // Wraps only when connected and a listener exists; each call adds another wrapper, and
        // each wrapper needs its own readFromStateBuffer to come off.
        if (getPortnumber() != PORT_NOT_CONNECTED && mListener != null)
        {
            // The buffer fixes id, device type and port at wrap time, and later notifications only
            // overwrite its stored x, y and buttons.
            mListener = new StateBuffer(this, mListener, getPortnumber());
        }
    }

    boolean isBuffered() {
        return mListener instanceof StateBuffer; }

    void readFromStateBuffer()
    {
        if (mListener instanceof StateBuffer)
        {
            // deliver sends the last buffered state, or zeros and no buttons if nothing arrived,
            // and returns the wrapped listener, which becomes the listener again.
            mListener = ((StateBuffer) mListener).deliver();
        }
    }

    void lockDiagonals(boolean value)
    {
        mLockDiagonals = value;
    }

    void setCenterFirst(boolean value)
    {
        mCenterFirst = value;
    }

    boolean getCenterFirst()
    {
        // A multiplexer on a port overrides this joystick's own center-first flag.
        return mMuxer != null && mMuxer.getPortnumber() != PORT_NOT_CONNECTED ? mMuxer.getCenterFirst() : mCenterFirst;
    }

    protected EmulationActivity getActivity()
    {
        return mActivity;
    }

    protected void setActivity(EmulationActivity activity)
    {
        this.mActivity = activity;
    }

    final int getPortnumber()
    {
        return mPortnumber;
    }

    final void setPortnumber(int newValue)
    {
        // Per-port settings load only for a real port with a known activity; unplugging keeps the
        // previous flags.
        if (newValue != PORT_NOT_CONNECTED && mActivity != null)
        {
            final Useropts useropts = mActivity.getUseropts();
            if (canLockDiagonals())
            {
                // Keys carry the new port, e.g. port 2 reads "JOYSTICK_LOCK_DIAGONALS_2"; absent,
                // the default is true only when the configuration property equals "1".
                mLockDiagonals = useropts.getBooleanValue("JOYSTICK_LOCK_DIAGONALS_" + newValue, mActivity.getViewModel().getConfiguration().getProperty("touchjoystick_diagonals_locked", "").equals("1"));
                mCenterFirst = useropts.getBooleanValue("JOYSTICK_FORCE_CENTER_" + newValue, false);
                // The loaded flags are pushed to the multiplexer so both report the same setting.
                if (mMuxer != null) mMuxer.lockDiagonals(mLockDiagonals);
            }
            if (canForceCenterFirst())
            {
                mCenterFirst = useropts.getBooleanValue("JOYSTICK_FORCE_CENTER_" + newValue, false);
                if (mMuxer != null) mMuxer.setCenterFirst(mCenterFirst);
            }
        }
        // Assigned last, so getPortnumber still returns the old port while the settings load.
        mPortnumber = newValue;
    }

    void readUseropts(BaseActivity activity)
    {
        try
        {
            // A stored value that is not an integer raises NumberFormatException and leaves the
            // joystick unplugged.
            setPortnumber(activity.getUseropts().getIntegerValue("JOYSTICK_" + getId() + "_PORT", PORT_NOT_CONNECTED));
        }
        catch (NumberFormatException e)
        {
            setPortnumber(PORT_NOT_CONNECTED);
        }
        // The following keys use the port just set, so an unplugged joystick reads the "_-1"
        // variants.
        mAutofireFrequency = activity.getUseropts().getIntegerValue("JOYSTICK_AUTOFIRE_FREQ_" + getPortnumber(), 1);
        String usage = activity.getUseropts().getStringValue("JOYSTICK_SECONDARY_BUTTON_USAGE_" + getPortnumber(), "");
        // An empty or absent value means NONE; any other value must be an exact constant name, or
        // valueOf throws IllegalArgumentException.
        if (usage.isEmpty())
        {
            mSecondaryButtonUsage = SecondaryButtonUsage.NONE;
        }
        else
        {
            mSecondaryButtonUsage = SecondaryButtonUsage.valueOf(usage);
        }
        // Outside toggle mode, autofire is switched off both here and in the view model.
        if (mActivity != null && mSecondaryButtonUsage != SecondaryButtonUsage.AUTOFIRE_TOGGLE)
        {
            mActivity.getViewModel().setJoystickAutofiring(mPortnumber, false);
            setAutofiring(false);
        }
        // The current device type is the default, so a missing key keeps it.
        mCurrentDeviceType = Emulation.DeviceType.valueOf(activity.getUseropts()
                .getStringValue("JOYSTICK_DEVICETYPE_" + getPortnumber(), String.valueOf(getCurrentDeviceType())));
    }

    final Emulation.DeviceType getCurrentDeviceType()
    {
        return mMuxer != null && mMuxer.getPortnumber() != PORT_NOT_CONNECTED ? mMuxer.getCurrentDeviceType() : mCurrentDeviceType;
    }

    void setCurrentdevicetype(Emulation.DeviceType newValue)
    {
        mCurrentDeviceType = newValue;
    }

    void setAutofiring(boolean newValue)
    {
        if (newValue)
        {
            // Stops a running thread first, so only one thread toggles the fire state.
            if (mAutofireThreadRunning)
            {
                mAutofireThreadRunning = false;
                mAutofireThread.interrupt();
                mAutofireThread = null;
            }
            // The pressed phase is reported at once instead of after the first sleep.
            mAutofireNowPressed = true;
            notifyListener();
            mAutofireThread = new Thread(() ->
            {
                // The interval is computed once per thread, so a frequency change applies only on
                // the next start.
                long toSleep = HALF_A_SECOND / mAutofireFrequency;
                while (mAutofireThreadRunning)
                {
                    try
                    {
                        Thread.sleep(toSleep);
                        mAutofireNowPressed = !mAutofireNowPressed;
                        notifyListener();
                    }
                    catch (InterruptedException ignored)
                    {
                        mAutofireNowPressed = false;
                        notifyListener();
                        break;
                    }
                }
            });
            // set before the thread runs, so that a stop right after the start stops it
            mAutofireThreadRunning = true;
            mAutofireThread.start();
        }
        else
        {
            // Reports the release before stopping the thread; the thread's own interrupt handler
            // reports a release again.
            mAutofireNowPressed = false;
            notifyListener();
            if (mAutofireThreadRunning)
            {
                mAutofireThreadRunning = false;
                mAutofireThread.interrupt();
                mAutofireThread = null;
            }
        }
    }

    boolean isAutofiring() { return mAutofireThreadRunning; }

    protected SecondaryButtonUsage getSecondaryButtonUsage()
    {
        return mSecondaryButtonUsage;
    }

    protected void setSecondaryButtonPressed(boolean pressed)
    {
        mSecondaryButtonPressed = pressed;
        // AUTOFIRE runs autofire only while held, and AUTOFIRE_TOGGLE flips it on each press with
        // release only notifying. Other modes just notify, and their effect comes from
        // mapRealButtons and the merge methods.
        switch (mSecondaryButtonUsage)
        {
            case AUTOFIRE:
                setAutofiring(pressed);
                break;
            case AUTOFIRE_TOGGLE:
                if (pressed)
                {
                    // Captured before toggling, so the view model gets the new state; this branch
                    // needs mActivity to be set.
                    boolean autofiring = isAutofiring();
                    setAutofiring(!isAutofiring());
                    mActivity.getViewModel().setJoystickAutofiring(mPortnumber, !autofiring);
                }
                notifyListener();
                break;
            default:
                notifyListener();
                break;
        }
    }

    protected final Set<Integer> getRealButtonsPressed()
    {
        return mButtonsPressed;
    }

    /**
     * Maps the pressed hardware buttons to the buttons of the emulated joystick.
     *
     * @param realButtons the physical button keycodes pressed
     * @return the buttons pressed and mapped to their ButtonKey equivalents
     */
    protected  Set<Emulation.ButtonKey> mapRealButtons(Set<Integer> realButtons)
    {
        // A secondary gamepad button, or the secondary button used as fire, maps to FIRE2, the
        // other gamepad buttons besides A to OTHER, any other real button and the pressed phase
        // of autofire to FIRE.
        Set<Emulation.ButtonKey> keys = EnumSet.noneOf(Emulation.ButtonKey.class);
        for (Integer button : realButtons)
        {
            // Example: BUTTON_1 is secondary and gives FIRE2, BUTTON_L2 gives OTHER, BUTTON_2
            // folds to A and gives FIRE, and a keycode absent from MAPPED_BUTTONS defaults to A
            // and gives FIRE. The EnumSet merges duplicates.
            keys.add(SECONDARY_KEYS.contains(button) ? Emulation.ButtonKey.FIRE2
                    : MAPPED_BUTTONS.getOrDefault(button, KeyEvent.KEYCODE_BUTTON_A) == KeyEvent.KEYCODE_BUTTON_A ? Emulation.ButtonKey.FIRE : Emulation.ButtonKey.OTHER);
        }
        // FIRE is added only during the pressed half of each autofire cycle.
        if (mAutofireNowPressed)
        {
            keys.add(Emulation.ButtonKey.FIRE);
        }
        if (mSecondaryButtonPressed && mSecondaryButtonUsage == SecondaryButtonUsage.FIRE)
        {
            keys.add(Emulation.ButtonKey.FIRE2);
        }
        return keys;
    }

    /**
     * Method to be overridden for joystick specific actions along with a call to
     * notifyListener(). This default sends notification to the listener.
     *
     * @see #notifyListener()
     */
    protected void onChanged()
    {
        notifyListener();
    }

    /**
     * Forwards the current state to the listener. If this joystick is not connected to a port
     * itself, the id, device type and port of its multiplexer are used.
     *
     * @return true if a listener was present and the notification message propagated
     */
    protected final boolean notifyListener()
    {
        // Example: unplugged with a multiplexer on port 1, the call reports the multiplexer's id,
        // type and port 1, but this joystick's own axes and buttons through its own listener.
        Joystick joystick = getPortnumber() == PORT_NOT_CONNECTED && mMuxer != null ? mMuxer : this;
        int portNumber = joystick.getPortnumber();
        // Returns false when no listener is attached or neither this joystick nor its multiplexer
        // is on a port.
        if(isListenerAttached() && portNumber != PORT_NOT_CONNECTED)
        {
            mListener.onJoystickChanged(joystick.getId(), joystick.getCurrentDeviceType(), portNumber, getValueType() == ValueType.POSITION, mergeSecondaryButtonToX(mXValue), mergeSecondaryButtonToY(mYValue), mapRealButtons(mButtonsPressed));
            return true;
        }
        return false;
    }

    private float mergeSecondaryButtonToY(float yValue)
    {
        // A held secondary button in UP or DOWN mode overrides the stick with full deflection, -1
        // for up and 1 for down.
        if (mSecondaryButtonPressed)
        {
            if (mSecondaryButtonUsage == SecondaryButtonUsage.UP) return -1;
            if (mSecondaryButtonUsage == SecondaryButtonUsage.DOWN) return 1;
        }
        return yValue;
    }

    private float mergeSecondaryButtonToX(float xValue)
    {
        if (mSecondaryButtonPressed)
        {
            // Same override on x: -1 for LEFT and 1 for RIGHT.
            if (mSecondaryButtonUsage == SecondaryButtonUsage.LEFT) return -1;
            if (mSecondaryButtonUsage == SecondaryButtonUsage.RIGHT) return 1;
        }
        return xValue;
    }

    protected void setRealButtonsPressed(Set<Integer> buttonsPressed)
    {
        // Copies into the existing set, so the caller may reuse or change its own set afterwards.
        mButtonsPressed.clear();
        mButtonsPressed.addAll(buttonsPressed);
    }

    protected float getCurrentXValue()
    {
        return mXValue;
    }

    protected final void setXValue(float newValue)
    {
        mXValue = newValue;
    }

    protected float getCurrentYValue()
    {
        return mYValue;
    }

    protected final void setYValue(float newValue)
    {
        mYValue = newValue;
    }

    protected final boolean isWithLockedDiagonals()
    {
        // Returns false for devices that cannot lock. Otherwise any attached multiplexer decides,
        // even one not on a port, and without one the joystick's own flag decides.
        return canLockDiagonals() ? mMuxer != null ? mMuxer.isWithLockedDiagonals() : mLockDiagonals : false;
    }

    /**
     * True only when the multiplexer is on a port and its current device type is one this joystick
     * supports.
     */
    protected boolean isMuxerConnected() { return mMuxer != null && mMuxer.getPortnumber() != PORT_NOT_CONNECTED && getSupportedDeviceTypes().contains(mMuxer.getCurrentDeviceType()); }

    protected ConfigurableJoystick getMuxer() { return mMuxer; }

    protected Emulation.GamepadListener getGamepadListener()
    {
        return mGamepadListener;
    }

    protected boolean isListenerAttached() { return mListener != null; }

    @SuppressWarnings("WeakerAccess")
    protected JoystickChangeListener getListener()
    {
        return mListener;
    }

    protected void setListener(JoystickChangeListener mListener)
    {
        this.mListener = mListener;
    }

    /**
     * Clears only the axes; held buttons and autofire stay as they are.
     */
    protected void reset()
    {
        mXValue = 0;
        mYValue = 0;
    }

    /**
     * Connects this Joystick with the activity, the listener for state changes, the gamepad
     * listener and the multiplexer it is used with.
     *
     * @param activity        the activity running the emulation
     * @param gamepadListener the event callback to emulation.
     * @param muxer           the joystick multiplexer to connect to this joystick
     * @param listener        listener for joystick state changes, including fire button, etc.
     */
    void connect(EmulationActivity activity, JoystickChangeListener listener, Emulation.GamepadListener gamepadListener, ConfigurableJoystick muxer)
    {
        this.mListener = listener;
        this.mGamepadListener = gamepadListener;
        this.mActivity = activity;

        this.mMuxer = muxer;
        // Re-applies the current port, so its stored settings load and reach the multiplexer now
        // that the activity and multiplexer are known.
        setPortnumber(mPortnumber);
    }

    void disconnect()
    {
        // The activity and gamepad listener stay set; only the listener and multiplexer are
        // dropped and the axes reset.
        this.mListener = null;
        this.mMuxer = null;
        reset();
    }


    /**
     * Names are stored as strings in Useropts and read back with valueOf, so renaming a constant
     * breaks saved settings.
     */
    protected enum SecondaryButtonUsage
    {
        FIRE,
        AUTOFIRE,
        AUTOFIRE_TOGGLE,
        UP,
        LEFT,
        RIGHT,
        NONE,
        DOWN
    }

    /**
     * Keeps only the most recent state sent to it, so intermediate changes are lost until deliver
     * forwards the last one.
     */
    private static class StateBuffer implements JoystickChangeListener
    {

        private final JoystickChangeListener listener;
        private float xValue = 0, yValue = 0;
        private final Set pressedButtons = new HashSet();
        private final int portnumber;
        private final String id;
        private final Emulation.DeviceType deviceType;
        private final boolean positional;

        StateBuffer(Joystick joystick, JoystickChangeListener listener, int portnumber)
        {
            this.listener = listener;
            this.portnumber = portnumber;
            this.id = joystick.getId();
            this.deviceType = joystick.getCurrentDeviceType();
            this.positional = joystick.getValueType() == ValueType.POSITION;
        }

        @Override
        public void onJoystickChanged(String id, Emulation.DeviceType deviceType, int portnumber, boolean positional, float xValue, float yValue, Set buttonIdsPressed)
        {
            // The id, device type, port and positional flag passed in are ignored in favour of
            // those captured at construction.
            this.xValue = xValue;
            this.yValue = yValue;
            pressedButtons.clear();
            pressedButtons.addAll(buttonIdsPressed);
        }
        JoystickChangeListener deliver()
        {
            listener.onJoystickChanged(id, deviceType, portnumber, positional, xValue, yValue, pressedButtons);
            return listener;
        }
    }

    @SuppressWarnings("WeakerAccess")
    abstract static class JoystickConfigFragment extends Fragment
    {

        private SettingsStore viewBinder = null;

        void setViewBinder(SettingsStore viewBinder)
        {
            this.viewBinder = viewBinder;
        }

        @Override
        public void onViewCreated(View rootView, Bundle savedInstanceState)
        {
            super.onViewCreated(rootView, savedInstanceState);

            // Binding happens only if setViewBinder ran before the view was created.
            if (viewBinder != null)
            {
                Set<View> views = SettingsActivity.collectViews(rootView, new HashSet<>());
                for (View view : views)
                {
                    // A view is bound only if it has both a tag and an id; it is registered under
                    // its id before bindView runs.
                    if (view.getTag() != null && view.getId() != View.NO_ID)
                    {
                        viewBinder.registerView(view.getId(), view);
                        viewBinder.bindView(view);
                    }
                }
            }
        }
    }
}
