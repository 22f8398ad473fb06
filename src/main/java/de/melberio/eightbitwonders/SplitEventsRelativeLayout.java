/*
 * Lets several fingers press different child views of this layout at the same time. The layout
 * intercepts every touch, so children get nothing from normal dispatch. Instead, onTouchEvent
 * hit-tests each new pointer against a candidate list rebuilt on every layout pass and remembers
 * which view each pointer id went to. Later moves and the release of that pointer go only to that
 * view. Down and move events are shifted into the view's own frame. Every event is reported as
 * consumed, so the layout keeps receiving the whole gesture.
 */
package de.melberio.eightbitwonders;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

public class SplitEventsRelativeLayout extends RelativeLayout
{
    /**
     * Hit-test candidates in the order built by collectViews: a containing group comes before its
     * children, and later children come before earlier ones.
     */
    private final List<View> touchableViews = new ArrayList<>();
    /**
     * Maps a pointer id to the view it was routed to; an entry lives from that pointer's down
     * until its up or a cancel.
     */
    private final LinkedHashMap<Integer, View> pointerTargets = new LinkedHashMap<>();

    public SplitEventsRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    private void init()
    {
    }

    /**
     * Flattens the tree depth-first. A group with children adds itself (only when
     * includeViewGroups is set, and never this layout), then its children from last to first, so
     * views drawn on top are tried first. A childless group or any other view adds itself; null
     * adds nothing. Example: this layout holding a row with buttons A then B yields [row, B, A].
     */
    private ArrayList<View> collectViews(View view, boolean includeViewGroups)
    {
        final ArrayList<View> result = new ArrayList<>();
        if (view instanceof ViewGroup)
        {
            final ViewGroup viewGroup = (ViewGroup) view;
            if (viewGroup.getChildCount() != 0)
            {
                if (includeViewGroups && view != this)
                {
                    result.add(view);
                }

                for (int i = viewGroup.getChildCount() - 1; i >= 0; i--)
                {
                    result.addAll(collectViews(viewGroup.getChildAt(i), includeViewGroups));
                }
            }
            else
            {
                result.add(view);
            }
        }
        else
        {
            if (view != null)
            {
                result.add(view);
            }
        }
        return result;
    }

    /**
     * Hidden or disabled views are skipped and count as not handling the event.
     */
    private boolean dispatchToView(View view, MotionEvent motionEvent)
    {
        if (view.isShown() && view.isEnabled())
        {
            return view.dispatchTouchEvent(motionEvent);
        }
        return false;
    }

    @Override
    public final boolean onInterceptTouchEvent(final MotionEvent motionEvent)
    {
        // Taking every event here keeps children out of normal dispatch and routes everything
        // through onTouchEvent.
        return true;
    }

    @Override
    public final void onLayout(final boolean changed, final int l, final int t, final int r, final int b)
    {
        super.onLayout(changed, l, t, r, b);

        touchableViews.clear();
        touchableViews.addAll(collectViews(this, true));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent)
    {
        MotionEvent targetEvent;
        View targetView;

        // Masking drops the pointer index bits, so POINTER_DOWN and POINTER_UP match whichever
        // finger they belong to.
        final int action = motionEvent.getAction() & MotionEvent.ACTION_MASK;

        if (action == MotionEvent.ACTION_DOWN)
        {
            for (View view : touchableViews)
            {
                Rect rect = new Rect();
                if (view.isShown() && view.isEnabled())
                {
                    view.getGlobalVisibleRect(rect);
                    // The strict comparisons exclude the edges. Every containing view takes the
                    // mapping for the first pointer, even one that does not handle the event. A
                    // later match that handles it overwrites the mapping, and if none handles it
                    // the last match stays.
                    if (motionEvent.getX() > rect.left && motionEvent.getX() < rect.right &&
                            motionEvent.getY() > rect.top && motionEvent.getY() < rect.bottom)
                    {
                        pointerTargets.put(motionEvent.getPointerId(0), view);
                        // A new single-pointer event in the view's frame: with a rect left of 100
                        // and top of 200, a touch at 150, 260 arrives as 50, 60.
                        targetEvent = MotionEvent.obtain(motionEvent.getEventTime(), motionEvent.getEventTime(),
                                motionEvent.getAction(),
                                motionEvent.getX() - rect.left, motionEvent.getY() - rect.top, motionEvent.getMetaState());
                        targetView = pointerTargets.get(motionEvent.getPointerId(0));
                        Objects.requireNonNull(targetView);
                        boolean handled = dispatchToView(targetView, targetEvent);
                        targetEvent.recycle();
                        if (handled)
                        {
                            break;
                        }
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_POINTER_DOWN)
        {
            // The pointer index sits in the action's upper bits; an action of 0x0105 gives index
            // 1.
            int pointerId = motionEvent.getPointerId(motionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            int pointerIndex = motionEvent.findPointerIndex(pointerId);
            for (View view : touchableViews)
            {
                Rect rect = new Rect();
                if (view.isShown() && view.isEnabled())
                {
                    view.getGlobalVisibleRect(rect);
                    try
                    {
                        if (motionEvent.getX(pointerIndex) > rect.left && motionEvent.getX(pointerIndex) < rect.right &&
                                motionEvent.getY(pointerIndex) > rect.top && motionEvent.getY(pointerIndex) < rect.bottom)
                        {
                            pointerTargets.put(pointerId, view);
                            // The copy keeps every pointer but is relabelled as a plain DOWN, so
                            // the chosen view sees this finger start a gesture of its own;
                            // setLocation then shifts it by the offset computed for the new
                            // pointer.
                            targetEvent = MotionEvent.obtain(motionEvent);
                            targetEvent.setAction(MotionEvent.ACTION_DOWN);
                            targetEvent.setLocation(motionEvent.getX(pointerIndex) - rect.left,
                                    motionEvent.getY(pointerIndex) - rect.top);
                            targetView = pointerTargets.get(pointerId);
                            Objects.requireNonNull(targetView);
                            dispatchToView(targetView, targetEvent);
                            targetEvent.recycle();
                            // Unlike the first finger, the search stops at the first visible,
                            // enabled view containing the point, whether or not that view handles
                            // it.
                            break;
                        }
                    }
                    catch (IllegalArgumentException e)
                    {
                        // TODO: this should not happen!
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_POINTER_UP)
        {
            int pointerId = motionEvent.getPointerId(motionEvent.getAction() >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            if (pointerTargets.get(pointerId) != null)
            {
                targetEvent = MotionEvent.obtain(motionEvent);
                // Relabelled as UP so the view sees its own gesture end; the location is left as
                // the layout received it.
                targetEvent.setAction(MotionEvent.ACTION_UP);
                targetView = pointerTargets.get(pointerId);
                Objects.requireNonNull(targetView);
                dispatchToView(targetView, targetEvent);
                targetEvent.recycle();
                pointerTargets.remove(pointerId);
            }
        }
        else if (action == MotionEvent.ACTION_MOVE)
        {
            // Each mapped pointer gets its own copy of the move, shifted to that pointer's
            // position in its view; pointers with no mapping are dropped.
            for (int index = 0; index < motionEvent.getPointerCount(); index++)
            {
                Rect rect = new Rect();
                final int pointerId = motionEvent.getPointerId(index);
                View view = pointerTargets.get(pointerId);
                if (view != null)
                {
                    if (view.isShown() && view.isEnabled())
                    {
                        view.getGlobalVisibleRect(rect);
                        targetEvent = MotionEvent.obtain(motionEvent);
                        targetEvent.setLocation(motionEvent.getX(index) - rect.left,
                                motionEvent.getY(index) - rect.top);
                        if (pointerTargets.get(pointerId) != null)
                        {
                            targetView = pointerTargets.get(pointerId);
                            Objects.requireNonNull(targetView);
                            dispatchToView(targetView, targetEvent);
                        }
                        targetEvent.recycle();
                    }
                }
            }
        }
        else if (action == MotionEvent.ACTION_UP)
        {
            if (pointerTargets.get(motionEvent.getPointerId(0)) != null)
            {
                targetView = pointerTargets.get(motionEvent.getPointerId(0));
                Objects.requireNonNull(targetView);
                // The original event goes to the view as is, without the shift into the view's
                // frame.
                dispatchToView(targetView, motionEvent);
                pointerTargets.remove(motionEvent.getPointerId(0));
            }
        }
        else if (action == MotionEvent.ACTION_CANCEL)
        {
            // Every target of the gesture is told, and no pointer stays mapped.
            for (View view : pointerTargets.values())
            {
                dispatchToView(view, motionEvent);
            }
            pointerTargets.clear();
        }
        // Returning true, above all for the DOWN, keeps the rest of the gesture coming to this
        // layout.
        return true;
    }

    @Override
    public final boolean performClick()
    {
        return super.performClick();
    }
}
