/*
 * Turns a button into an expand and collapse header for one section of the screen. Clicks, the
 * initial attribute and setViewVisible all go through setExpanded. It swaps the left arrow icon,
 * shows or hides the target view, stores the flag and then tells the listener. A target given as a
 * ViewStub is inflated the first time it is shown. After that, the inflated layout is found by its
 * id, set up by the enclosing SettingsActivity and made the button's next focus down.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;

public final class GroupHeaderButton extends androidx.appcompat.widget.AppCompatButton
{

    /**
     * Called on each state change, after the target's visibility and the stored flag are already
     * updated.
     */
    interface StateChangedListener
    {

        void onStateChanged(GroupHeaderButton button, boolean expanded);
    }

    private StateChangedListener stateChangedListener = null;

    private boolean expanded;
    /**
     * Resource id of the view to toggle, or -1 (the same value as View.NO_ID) when the attribute
     * is absent.
     */
    private int targetId;
    // Once a target stub has inflated, its layout carries this id and the stub is gone.
    private int inflatedId = View.NO_ID;

    public GroupHeaderButton(final Context context, final AttributeSet attributeSet)
    {
        super(context, attributeSet);

        readAttributes(attributeSet, 0);
    }

    private void readAttributes(final AttributeSet attributeSet, final int defStyleAttr)
    {
        final TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.GroupHeaderButton,
                defStyleAttr, 0);

        targetId = typedArray.getResourceId(R.styleable.GroupHeaderButton_groupTarget, -1);

        // The button has no parent yet, so getRootView returns the button itself and the target is
        // normally not found; only the arrow and the flag take the initial state here.
        setExpanded(typedArray.getBoolean(R.styleable.GroupHeaderButton_groupExpanded, false));

        typedArray.recycle();

        setOnClickListener(this::onHeaderClicked);
    }

    private void onHeaderClicked(final View view)
    {
        setExpanded(!expanded);
    }

    private void focusNextDown(final int nextDown)
    {
        setNextFocusDownId(nextDown);
    }

    private void setExpanded(final boolean doExpanded)
    {
        final Drawable[] compoundDrawables = getCompoundDrawables();
        // Only the left slot is replaced; the other three drawables from the layout are passed
        // back unchanged.
        compoundDrawables[0] = ResourcesCompat.getDrawable(getResources(),
                doExpanded ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down, getContext().getTheme());
        setCompoundDrawablesWithIntrinsicBounds(compoundDrawables[0], compoundDrawables[1],
                compoundDrawables[2], compoundDrawables[3]);

        // After inflation the stub has left the hierarchy, so the lookup switches to the inflated
        // id; searching from the root lets the target sit anywhere in the window, not just under
        // this button.
        final View targetView = getRootView().findViewById(inflatedId != View.NO_ID ? inflatedId : targetId);
        if (targetView != null)
        {
            if (targetView instanceof ViewStub)
            {
                final ViewStub viewStub = (ViewStub) targetView;
                // Showing a stub inflates it and swaps it for its layout; hiding a stub that was
                // never shown inflates nothing.
                viewStub.setVisibility(doExpanded ? View.VISIBLE : View.GONE);
                if (doExpanded)
                {
                    inflatedId = viewStub.getInflatedId();
                    final SettingsActivity activity = getActivity();
                    if (activity != null)
                    {
                        final int inflatedChildId = viewStub.getInflatedId();

                        activity.setupInflatedViews((ViewGroup) activity.findViewById(inflatedChildId));

                        // Posted so the focus link is made on a later turn of the UI thread, after
                        // the inflation and setup above have finished.
                        post( () -> {
                            focusNextDown(inflatedChildId);
                        });
                    }
                }
            }
            else
            {
                targetView.setVisibility(doExpanded ? View.VISIBLE : View.GONE);
            }
        }

        expanded = doExpanded;

        if (stateChangedListener != null)
        {
            stateChangedListener.onStateChanged(this, doExpanded);
        }
    }

    private SettingsActivity getActivity()
    {
        // A view's context may wrap the activity, for example with a theme, so the chain is
        // unwrapped until the activity or a context that wraps nothing is reached.
        for (Context context = getContext(); context != null; context = ((ContextWrapper) context).getBaseContext())
        {
            if (context instanceof SettingsActivity)
            {
                return (SettingsActivity) context;
            }
            else if (!(context instanceof ContextWrapper))
            {
                return null;
            }
        }
        return null;
    }

    boolean isExpanded()
    {
        return expanded;
    }

    int getTargetId()
    {
        return targetId;
    }

    void setStateChangedListener(final StateChangedListener stateChangedListener)
    {
        this.stateChangedListener = stateChangedListener;
    }

    void setViewVisible(final boolean doExpanded)
    {
        setExpanded(doExpanded);
    }
}
