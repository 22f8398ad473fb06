/*
 * A RelativeLayout that intercepts every touch and routes each pointer itself to the on-screen
 * controls. Views implementing TouchTarget get down, move and up callbacks with coordinates
 * normalised to the range -1 to 1, tracked per pointer id in pressedTargets. Other touches are
 * rewritten as single-pointer events and dispatched to the ordinary control views under them;
 * pointerTargets and pointerOverlayTargets record where each pointer went so its release reaches
 * the same views. setupControls picks a default, wheel or gear layout from the joystick list and
 * links each touch view and its joystick in both directions.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TouchDisplayRelativeLayout extends RelativeLayout {

    // ids of the views that receive the touch events dispatched by this layout
    private static final List<Integer> touchViewIds = Arrays.asList(R.id.joystickStick, R.id.joystickFire,
            R.id.joystickGearshift, R.id.joystickWheel, R.id.joystickSecondary,
            R.id.actionLabel, R.id.touchAreaPrimary, R.id.touchAreaSecondary);
    /**
     * Compared with the action after ACTION_MASK, so the first finger and any later finger are
     * both treated as a press or a release.
     */
    private static final List<Integer> downActionCodes = Arrays.asList(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN);
    private static final List<Integer> upActionCodes = Arrays.asList(MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP);

    // we track such pointers that target touch-enabled UI elements.
    // for certain types of joypads, the rest of the screen will delegate any touch-events
    // to two of such UI elements, the overlay and the primary view, in order to get the full picture.
    private final LinkedHashMap pointerTargets = new LinkedHashMap<>();;
    /**
     * Pointer id to the OverlayView a pointer reached, kept apart from pointerTargets so a release
     * can reach both the overlay and the main view.
     */
    private final LinkedHashMap pointerOverlayTargets = new LinkedHashMap<>();;

    /**
     * Scratch rectangle shared by updateBoundingBox and the move branch of
     * dispatchChildPointerEvent; each overwrites it before reading it.
     */
    private final Rect visibleRect = new Rect();
    /**
     * Single-element arrays because MotionEvent.obtain takes one entry per pointer and translated
     * events always carry exactly one pointer; initChildViews fills them and every translation
     * reuses them.
     */
    private final MotionEvent.PointerProperties[] pointerProperties = {null};
    private final MotionEvent.PointerCoords[] pointerCoords = {null};

    /**
     * Screen position of the TouchTarget currently being checked, written in onTouchEvent just
     * before handlePressOnTarget subtracts it.
     */
    private final int[] screenOffset = {0, 0};
    /**
     * Pointer id to the TouchTarget that pointer pressed; read on release and move, emptied on
     * cancel.
     */
    private final Map pressedTargets = new HashMap();

    public TouchDisplayRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildViews();
    }

    /**
     * Because this always returns true, children never receive touches straight from the
     * framework; they see them only through onTouchEvent, either as TouchTarget callbacks or
     * through dispatchChildPointerEvent.
     */
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent me) {
        // intercept all touch events to bring them to our dedicated pointer event handling dispatch
        return true;
    }

    /**
     * Handles TouchTarget views first and passes the event on to ordinary views only if no target
     * took a press.
     */
    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        boolean sentTouchEventDownToAnyView = false;
        int pi = event.getActionIndex();
        int pid = event.getPointerId(pi);
        // Masking strips the pointer index bits, so ACTION_POINTER_DOWN for a second finger
        // compares equal to its constant.
        int ev = event.getAction() & MotionEvent.ACTION_MASK;

        // a cancelled gesture lets go of every pressed target, so no fire button stays held
        if (ev == MotionEvent.ACTION_CANCEL) {
            for (Object target : pressedTargets.values()) {
                ((TouchTarget) target).onTouchUp();
            }
            pressedTargets.clear();
        }

        // Views not shown, or not implementing TouchTarget, are skipped here and left to
        // dispatchChildPointerEvent.
        for (Integer resourceId : touchViewIds) {
            View view = findViewById(resourceId);
            if (view instanceof TouchTarget) {
                view.getLocationOnScreen(screenOffset);

                // The release runs once per TouchTarget view in the loop, but the removal means
                // only the first pass calls onTouchUp; a pointer that pressed no target finds
                // nothing here.
                if (upActionCodes.contains(ev)) {
                    TouchTarget t = (TouchTarget) pressedTargets.get(pid);
                    if (t != null) {
                        Log.v("pressed", t + "was released from pointer " + pi + " from " + event);
                        t.onTouchUp();
                    }
                    pressedTargets.remove(pid);
                }

                // A target already held by any pointer is not pressed again, so a second finger on
                // a held fire button does not restart it.
                if (downActionCodes.contains(ev) && !pressedTargets.containsValue(view) ) {
                    sentTouchEventDownToAnyView |= handlePressOnTarget(event, view, pi, ev, pid);
                }

                // Every pointer is checked against every target; handlePressOnTarget moves a
                // target only for the pointer that pressed it.
                if (ev == MotionEvent.ACTION_MOVE) {
                    for (int i = 0; i < event.getPointerCount(); i++) {
                        handlePressOnTarget(event, view, i, ev, event.getPointerId(i));
                    }

                }
            }
        }

        // The flag is set only by a press that hits a target, so releases and moves always reach
        // the ordinary views as well.
        if (!sentTouchEventDownToAnyView) {
            dispatchChildPointerEvent(event);
        }
        // Returning true keeps this layout receiving the rest of the gesture even when nothing was
        // hit.
        return true;
    }

    /**
     * Returns true when the pointer lies strictly inside the view; a press calls onTouchDown and
     * records the pointer, while a move reaches onTouchMove only if this pointer pressed this same
     * target.
     */
    private boolean handlePressOnTarget(MotionEvent event, View view, int pi, int ev, int pid) {
        TouchTarget t = (TouchTarget) view;
        // call press on a target that was pressed
        float x = getLocalX(event, pi) - screenOffset[0];
        float y = getLocalY(event, pi) - screenOffset[1];
        // normalize coordinates so that they are relative to the view size and range from -1 to 1
        float normalizedX = 2 * (x - 0.5f) / view.getWidth() - 1;
        float normalizedY = 2 * (y - 0.5f) / view.getHeight() - 1;
        // The bounds are strict, so a pointer exactly on an edge counts as outside and the target
        // is not pressed.
        if (normalizedX > -1 && normalizedY > -1 && normalizedX < 1 && normalizedY < 1) {
            if (ev == MotionEvent.ACTION_MOVE) {
                // A finger that slides onto another target does not move or press it; that target
                // stays idle.
                if (pressedTargets.get(pid) == t) {
                    t.onTouchMove(normalizedX, normalizedY);
                }
            } else {
                t.onTouchDown(normalizedX, normalizedY);
                pressedTargets.put(pid, t);
                Log.v("pressed", t + " was pressed by pointer with index " + pi + "from " + event);
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a one-pointer event carrying action ev, with pointer pi placed relative to the
     * top-left of the view's global visible rectangle; the caller owns the result and must recycle
     * it.
     */
    private MotionEvent translateEventToView(MotionEvent event, int ev, int pi, View view, float localOffsetX, float localOffsetY) {
        updateBoundingBox(view);
        event.getPointerProperties(pi, pointerProperties[0]);
        // rawX minus getX is the shift of pointer 0 between the event's coordinates and the
        // screen, applied here to pointer pi.
        float pointerOffsetX = event.getRawX() - event.getX();
        float pointerOffsetY = event.getRawY() - event.getY();
        pointerCoords[0].x = pointerOffsetX + event.getX(pi) - visibleRect.left;
        pointerCoords[0].y = pointerOffsetY + event.getY(pi) - visibleRect.top;
        return MotionEvent.obtain(event.getDownTime(), event.getEventTime(), ev, 1, pointerProperties, pointerCoords, event.getMetaState(), event.getButtonState(), event.getXPrecision(), event.getYPrecision(), event.getDeviceId(), event.getEdgeFlags(), event.getSource(), event.getFlags());
    }

    private void initChildViews() {

        // Created once here, so translateEventToView can refill the same objects for every event
        // instead of allocating.
        this.pointerProperties[0] = new MotionEvent.PointerProperties();
        this.pointerCoords[0] = new MotionEvent.PointerCoords();

        // Default controls are inflated only when no controlsContainer exists yet, so a container
        // already present is kept.
        if (findViewById(R.id.controlsContainer) == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(ControlLayoutIds.defaultControlsLayout, this, true);
        }
    }

    /**
     * x and y are event coordinates relative to this layout. Example: layout at screen y 100,
     * event y 50 gives screen y 150; a view at screen y 120 and 60 high spans 120 up to 180, so it
     * contains the point. Right and bottom edges are exclusive.
     */
    private boolean isPointInView(View view, float x, float y) {
        int[] mainScreenPos = {0, 0};
        getLocationOnScreen(mainScreenPos);
        x += mainScreenPos[0];
        y += mainScreenPos[1];
        int[] viewScreenPos = {0, 0};
        view.getLocationOnScreen(viewScreenPos);
        return new Rect(viewScreenPos[0], viewScreenPos[1],
                viewScreenPos[0] + view.getWidth(),
                viewScreenPos[1] + view.getHeight()).contains((int) x, (int) y);
    }

    /**
     * Gives the screen x of pointer pi. Example: rawX 300 and getX 280 give an offset of 20, so
     * getX(pi) 100 yields 120.
     */
    private float getLocalX(MotionEvent event, int pi) {
        float offsetX = event.getRawX() - event.getX();
        return offsetX + event.getX(pi);
    }

    private float getLocalY(MotionEvent event, int pi) {
        float offsetY = event.getRawY() - event.getY();
        return offsetY + event.getY(pi);
    }

    /**
     * A connected muxer's port takes precedence over the joystick's own port.
     */
    private int getPortNumberOf(Joystick joystick) {
        if (joystick.getMuxer() != null && joystick.getMuxer().getPortnumber() != Joystick.PORT_NOT_CONNECTED) {
            return joystick.getMuxer().getPortnumber();
        } else {
            return joystick.getPortnumber();
        }
    }

    /**
     * Reflectively loads TestBase and asks it for the joystick classes to ignore. When the class
     * or its method cannot be found, nothing is blocked; other reflection failures are rethrown
     * wrapped in a RuntimeException. newInstance needs an accessible no-argument constructor.
     */
    private Set<Class<Joystick>> getBlockedTestJoysticks() {
        // see if there are test joysticks that should be blocked
        try {
            ClassLoader classLoader = EmulationActivity.class.getClassLoader();
            Objects.requireNonNull(classLoader);

            String TEST_BASE_CLASS_NAME = "de.melberio.eightbitwonders.TestBase";
            Class<?> testBaseClass = classLoader.loadClass(TEST_BASE_CLASS_NAME);
            Method getDisabledJoysticksMethod = testBaseClass.getMethod("getDisabledJoystickClasses");
            Object testBaseInstance = testBaseClass.newInstance();

            return (Set<Class<Joystick>>) getDisabledJoysticksMethod.invoke(testBaseInstance);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            // no test joystick to block
            return new HashSet<>();
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The walk stops at Joystick itself, so Joystick is never tested as blocked; a class chain
     * that ends without reaching it makes requireNonNull throw.
     */
    private boolean isJoystickBlocked(Joystick joystick, Set blockedJoysticks) {
        // walk up the class hierarchy looking for a blocked joystick class
        Class hierarchyClass = joystick.getClass();
        while (hierarchyClass != Joystick.class) {
            if (blockedJoysticks.contains(hierarchyClass)) {
                return true;
            }
            hierarchyClass = Objects.requireNonNull(hierarchyClass).getSuperclass();
        }
        return false;
    }

    /**
     * Works out a style in up to three passes, inflates the matching layout and wires the action
     * label. If the touch joystick is disabled, both style flags stay false and the default layout
     * is used.
     */
    final void setupControls(final EmulationActivity activity, final List<Joystick> joysticks, final Runnable onTouchActionLabelHandler, final boolean resumable) {
        int portnumber = Joystick.PORT_NOT_CONNECTED;
        boolean usingWheelStyle = false;
        boolean usingGearStyle = false;
        boolean dStickFound = false;

        // see if there are test joysticks that should be blocked
        final Set<Class<Joystick>> blockedJoysticks = getBlockedTestJoysticks();

        if (!activity.isTouchJoystickDisabled()) {
            // find out which joystick style to use based on the joysticks currently in the configuration
            for (final Joystick joystick : joysticks) {
                // Only connected, unblocked configurable joysticks in DSTICK mode count; when
                // several match, the last one's port wins and the styles from every match
                // accumulate.
                if (!isJoystickBlocked(joystick, blockedJoysticks) && joystick instanceof ConfigurableJoystick && joystick.getPortnumber() != Joystick.PORT_NOT_CONNECTED && joystick.getCurrentDeviceType() == Emulation.DeviceType.DSTICK) {
                    ConfigurableJoystick stick = ((ConfigurableJoystick) joystick);
                    ControlStyles.StickMode controlStyle = stick.getStickMode(activity);
                    if (controlStyle == ControlStyles.StickMode.WHEEL) {
                        usingWheelStyle = true;
                    }
                    if (controlStyle == ControlStyles.StickMode.DIRECTIONAL) {
                        usingGearStyle = true;
                    }
                    portnumber = joystick.getPortnumber();
                    dStickFound = true;
                }
            }

            // if no configurable joystick is in dstick configuration, inspect the stick and gear joysticks instead
            if (!dStickFound) {
                portnumber = Joystick.PORT_NOT_CONNECTED;
                for (final Joystick joystick : joysticks) {
                    if (!isJoystickBlocked(joystick, blockedJoysticks)) {
                        int port = getPortNumberOf(joystick);
                        if (port != Joystick.PORT_NOT_CONNECTED) {
                            // A StickJoystick turns on gear style and a GearJoystick wheel style;
                            // inflateControlsFor undoes this swap through its argument order.
                            if (joystick instanceof StickJoystick) {
                                usingGearStyle = true;
                                portnumber = port;
                            }
                            if (joystick instanceof GearJoystick) {
                                usingWheelStyle = true;
                                portnumber = port;
                            }
                        }
                    }
                }
            }

            // another joystick supporting dstick on the same port turns the touch joystick off
            for (final Joystick joystick : joysticks) {
                if (!isJoystickBlocked(joystick, blockedJoysticks)) {
                    int port = getPortNumberOf(joystick);

                    // Extended, keyboard and configurable joysticks are exempt. Any other
                    // unblocked joystick supporting DSTICK on the chosen port clears both styles,
                    // so the default layout is used.
                    if ((port != Joystick.PORT_NOT_CONNECTED || dStickFound) && !(joystick instanceof ExtendedJoystick) && !(joystick instanceof KeyboardJoystick) && !(joystick instanceof ConfigurableJoystick) && (joystick.getSupportedDeviceTypes().contains(Emulation.DeviceType.DSTICK))) {
                        if (port == portnumber) {
                            usingGearStyle = false;
                            usingWheelStyle = false;
                        }
                    }
                }
            }
        }

        // inflateControlsFor may return null when the inflated layout has no controlsContainer, in
        // which case the action label is left untouched.
        View actionLabel = inflateControlsFor(activity, joysticks, usingGearStyle, usingWheelStyle).findViewById(R.id.actionLabel);
        if (actionLabel != null) {
            actionLabel.setVisibility(activity.isTouchControlsHidden() || activity.isTouchJoystickDisabled() ? View.GONE : View.VISIBLE);
            actionLabel.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only the release runs the handler and is consumed; press and move return
                    // false.
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        onTouchActionLabelHandler.run();
                        return true;
                    }
                    return false;
                }
            });
        }
        this.setBottomMargin(resumable);
        // Applied now and again from the message queue once the current work finishes, so the
        // spacer height is reapplied to a freshly inflated layout.
        post(() -> setBottomMargin(resumable));
    }

    /**
     * useStickJoystick and useGearJoystick are what setupControls calls gear style and wheel style. The stick
     * joystick gets the wheel layouts and the gear joystick the gear layouts. When both are set,
     * the last matching joystick in the list sets controlJoystick.
     */
    final View inflateControlsFor(final EmulationActivity activity, final List<Joystick> joysticks, boolean useStickJoystick, boolean useGearJoystick) {
        // Scans every joystick, so with several of one type the last one wins; controlJoystick is
        // whichever type matched last.
        ExtendedJoystick controlJoystick = null;
        StickJoystick stickJoy = null;
        GearJoystick gearJoy = null;
        for (final Joystick joystick : joysticks) {
            if (joystick instanceof StickJoystick && useStickJoystick) {
                controlJoystick = (ExtendedJoystick) joystick;
                stickJoy = (StickJoystick) joystick;
            }
            if (joystick instanceof GearJoystick && useGearJoystick) {
                controlJoystick = (ExtendedJoystick) joystick;
                gearJoy = (GearJoystick) joystick;
            }
        }

        int layoutResourceId;

        // A stick joystick wins over a gear joystick when choosing the layout, but isPrimaryLayout
        // is asked of controlJoystick, which may be the gear joystick.
        if (stickJoy != null) {
            layoutResourceId = controlJoystick.isPrimaryLayout(activity) ? ControlLayoutIds.wheelLayoutPrimary : ControlLayoutIds.wheelLayoutSecondary;
        } else if (gearJoy != null) {
            layoutResourceId = controlJoystick.isPrimaryLayout(activity) ? ControlLayoutIds.gearLayoutPrimary : ControlLayoutIds.gearLayoutSecondary;
        } else {
            layoutResourceId = ControlLayoutIds.defaultControlsLayout;
        }

        View layout = findViewById(R.id.controlsContainer);

        if (layout != null && layout.getTag() != Integer.valueOf(layoutResourceId)) {
            removeView(layout);
        } else if (layout != null) {
            // layout for appropriate joystick configuration already exists
            return layout;
        }

        // Inflating with this layout as root attaches the views and returns this layout, so the
        // new container is then looked up within it.
        layout = activity.getLayoutInflater().inflate(layoutResourceId, this).findViewById(R.id.controlsContainer);

        // A layout without controlsContainer stays attached but gets no tag and no wiring, and the
        // caller receives null.
        if (layout == null) {
            return layout;
        }
        // Records which layout resource built this container, so a later call can compare it
        // against the layout it wants.
        layout.setTag(Integer.valueOf(layoutResourceId));

        // The opacity setting is a percentage turned into a fraction and raised by minAlpha, so
        // the controls never fade out completely. Example: 50 gives 0.5 + 0.2 = 0.7 alpha.
        float joyPadTransparency = activity.getUseropts().getIntegerValue(activity.getString(R.string.touchJoystickOpacity), getResources().getInteger(R.integer.defaultTouchJoystickOpacity)) / 100f;
        float minAlpha = .2f;

        JoystickFireView fire = layout.findViewById(R.id.joystickFire);
        JoystickStickView stick = layout.findViewById(R.id.joystickStick);
        JoystickSecondaryView secondaryButton = layout.findViewById(R.id.joystickSecondary);

        JoystickWheelView wheel = layout.findViewById(R.id.joystickWheel);
        JoystickGearshiftView gearShift = layout.findViewById(R.id.joystickGearshift);


        // Hidden controls hide all five control views, whichever joystick was chosen.
        if (activity.isTouchControlsHidden()) for (View view : Arrays.asList(fire, stick, secondaryButton, gearShift, wheel)) {
            if (view != null) {
                view.setVisibility(GONE);
            }
        }
        else {
            // Each view is paired with its joystick both ways, so touches drive the joystick and
            // the joystick can update the view. A view whose joystick was not chosen keeps its
            // layout visibility.
            if (fire != null && stickJoy != null) {
                fire.setVisibility(View.VISIBLE);
                fire.setAlpha(minAlpha + joyPadTransparency);
                fire.setJoystick(stickJoy);
                stickJoy.setFireView(fire);
            }

            if (stick != null && stickJoy != null) {
                stick.setVisibility(View.VISIBLE);
                stick.setJoystick(stickJoy);
                stick.setAlpha(minAlpha + joyPadTransparency);
                stickJoy.setStickView(stick);
            }

            // Unlike the other views, the secondary button is hidden outright when no stick
            // joystick was chosen.
            if (secondaryButton != null) {
                secondaryButton.setVisibility(stickJoy != null ? View.VISIBLE : View.GONE);

                if (stickJoy != null) {
                    secondaryButton.setAlpha(minAlpha + joyPadTransparency);
                    secondaryButton.setJoystick(stickJoy);
                }
            }

            if (gearShift != null && gearJoy != null) {
                gearShift.setVisibility(View.VISIBLE);
                gearShift.setJoystick(gearJoy);
                gearShift.setAlpha(minAlpha + joyPadTransparency);
                gearJoy.setGearshiftView(gearShift, gearJoy.isPrimaryLayout(activity));
            }

            if (wheel != null && gearJoy != null) {
                wheel.setVisibility(View.VISIBLE);
                wheel.setJoystick(gearJoy);
                wheel.setAlpha(minAlpha + joyPadTransparency);
                gearJoy.setWheelView(wheel);
            }
        }

        return layout;
    }

    /**
     * Needs the current controlsContainer and its bottomSpacer; if either is missing, nothing
     * changes.
     */
    final void setBottomMargin(boolean resumable) {
        View controls = findViewById(R.id.controlsContainer);

        if (controls != null) {
            View spacer = controls.findViewById(R.id.bottomSpacer);
            if (spacer != null) {
                ViewGroup.LayoutParams params = spacer.getLayoutParams();
                params.height = getResources().getDimensionPixelOffset(resumable ? R.dimen.bottomMarginResumable : R.dimen.bottomMargin);
                spacer.setLayoutParams(params);
            }
        }
    }

    /**
     * Hidden or disabled views get nothing and the result is false; otherwise the child's own
     * dispatch result is returned.
     */
    private boolean delegateEvent(View primaryView, MotionEvent eventForViewUpdate) {
        Log.v(getClass().getSimpleName(), "delegating event " + eventForViewUpdate + " to " + primaryView);
        if (primaryView.isShown() && primaryView.isEnabled()) {
            return primaryView.dispatchTouchEvent(eventForViewUpdate);
        } else return false;
    }

    private void updateBoundingBox(View primaryView) {
        primaryView.getGlobalVisibleRect(visibleRect);
    }

    /**
     * Presses go to every ordinary view under the pointer; releases go to the views recorded at
     * press time; moves go to the view a pointer is tracked on.
     */
    private void dispatchChildPointerEvent(MotionEvent event) {
        int ev = event.getAction() & MotionEvent.ACTION_MASK;
        float offsetScreenX = 0;
        float offsetScreenY = 0;
        {
            int[] screenPos = {0, 0};
            this.getLocationOnScreen(screenPos);
            offsetScreenX = screenPos[0];
            offsetScreenY = screenPos[1];
        }

        if (ev == MotionEvent.ACTION_DOWN || ev == MotionEvent.ACTION_POINTER_DOWN) {
            int actionIndex = event.getActionIndex();
            int pointerId = event.getPointerId(event.getActionIndex());
            boolean touchFound = false;
            for (Integer touchViewId : touchViewIds) {
                View primaryView = findViewById(touchViewId);
                // TouchTarget views are excluded here because onTouchEvent already handles them; a
                // second-finger press is still delivered as ACTION_DOWN.
                if (primaryView != null && !(primaryView instanceof TouchTarget) && isPointInView(primaryView, event.getX(actionIndex), event.getY(actionIndex))) {

                    MotionEvent eventForViewUpdate = translateEventToView(event, MotionEvent.ACTION_DOWN, actionIndex, primaryView, offsetScreenX, offsetScreenY);
                    // Only the first view hit becomes the pointer's main target, though every view
                    // hit receives the press.
                    if (!touchFound) {
                        touchFound = true;
                        pointerTargets.put(pointerId, primaryView);
                    }

                    // When several overlays are hit, the last one is recorded.
                    if (primaryView instanceof OverlayView) {
                        pointerOverlayTargets.put(pointerId, primaryView);
                    }
                    delegateEvent(primaryView, eventForViewUpdate);
                    eventForViewUpdate.recycle();
                }
            }
        } else if (ev == MotionEvent.ACTION_UP || ev == MotionEvent.ACTION_POINTER_UP) {
            MotionEvent evPassedAlong = event;
            int pointerId = evPassedAlong.getPointerId(evPassedAlong.getActionIndex());
            View[] primaryViews;
            // When both maps hold the same view, or neither holds the pointer, the release is sent
            // once instead of twice; null entries are skipped below.
            if (pointerOverlayTargets.get(pointerId) == pointerTargets.get(pointerId)) {
                primaryViews = new View[]{(View) pointerOverlayTargets.get(pointerId)};
            } else {
                primaryViews = new View[]{(View) pointerOverlayTargets.get(pointerId), (View) pointerTargets.get(pointerId)};
            }
            for (View primaryView : primaryViews) {
                if (primaryView != null) {
                    MotionEvent evForView = evPassedAlong;
                    // A second-finger release is copied and relabelled ACTION_UP, because the
                    // views only ever saw a single-pointer ACTION_DOWN; the copy is recycled, the
                    // original is not.
                    if (ev != MotionEvent.ACTION_UP) {
                        evForView = MotionEvent.obtain(evPassedAlong);
                        evForView.setAction(MotionEvent.ACTION_UP);
                    }
                    delegateEvent(primaryView, evForView);
                    if (evForView != evPassedAlong) {
                        evForView.recycle();
                    }
                }
            }
            // Forgetting the pointer here keeps a reused pointer id from reaching stale views.
            pointerTargets.remove(pointerId);
            pointerOverlayTargets.remove(pointerId);
        } else if (ev == MotionEvent.ACTION_MOVE) {
            // forward the move to each view, using the first pointer that is tracked on it
            for (Integer touchViewId : touchViewIds) {
                View child = findViewById(touchViewId);
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pid = event.getPointerId(i);
                    // Only a pointer still inside the view it is tracked on moves it; a pointer
                    // that leaves the view sends no moves until it returns.
                    if (child != null && child.getGlobalVisibleRect(visibleRect) && pointerTargets.get(pid) == child && isPointInView(child, event.getX(i), event.getY(i))) {
                        MotionEvent eventForViewUpdate = translateEventToView(event, MotionEvent.ACTION_MOVE, i, child, offsetScreenX, offsetScreenY);
                        if (delegateEvent(child, eventForViewUpdate)) {
                            if (child instanceof OverlayView) {
                                pointerOverlayTargets.put(pid, child);
                            }
                            pointerTargets.put(pid, child);
                        }
                        eventForViewUpdate.recycle();
                        // Each view receives at most one move per event, from the lowest-indexed
                        // pointer that qualifies.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the shared static list itself, not a copy.
     */
    final List<Integer> getUiElements() {
        return touchViewIds;
    }

    /**
     * True when any visible view implements TouchTarget; views not in the current layout are
     * absent and do not count.
     */
    final boolean hasPressableTarget() {
        for (Integer touchViewId : touchViewIds) {
            View view = this.findViewById(touchViewId);
            if (view instanceof TouchTarget && view.getVisibility() == VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Coordinates arrive normalised to the open range -1 to 1 across the view. onTouchUp is called
     * on the pointer's release and on a cancelled gesture.
     */
    interface TouchTarget {
        void onTouchDown(float x, float y);

        void onTouchUp();

        void onTouchMove(float x, float y);
    }
}
