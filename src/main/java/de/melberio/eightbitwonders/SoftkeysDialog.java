/*
 * Shows the softkeys layout as a dialog fragment in the softkeysButton container, with no saved
 * state. createView lets the activity wire the layout with two callbacks, one that resumes the
 * emulation and one that dismisses the dialog. It then requests focus once through post and once
 * more after the first layout pass. resumeEmulation restarts the sound and then unpauses the
 * emulation.
 */
package de.melberio.eightbitwonders;

import android.view.LayoutInflater;
import android.view.View;

import java.io.Serializable;

public final class SoftkeysDialog extends DialogsView.ViewDialogFragment
{
    @Override
    int getContainerId()
    {
        return R.id.softkeysButton;
    }

    @Override
    Serializable getDefaultState()
    {
        return null;
    }
    
    @Override
    View createView(LayoutInflater inflater, EmulationActivity context, Emulation emulation, ControlStyles configuration, Serializable state)
    {
        final SoftkeysLinearLayout layout = (SoftkeysLinearLayout) inflater.inflate(R.layout.softkeys, null, false);
        if (getActivity() instanceof EmulationActivity)
        {
            ((EmulationActivity) getActivity()).setupSoftkeys(layout, this::resumeEmulation, this::dismiss);
        }
        
        layout.post(layout::requestFocus);
        // Removes itself after the first layout change, so focus is requested only once more,
        // after the layout has its size.
        layout.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                layout.post(layout::requestFocus);
                layout.removeOnLayoutChangeListener(this);
            }
        });

        return layout;
    }
    
    void resumeEmulation()
    {
        if (getActivity() instanceof EmulationActivity)
        {
            final EmulationActivity activity = (EmulationActivity)getActivity();
            final Emulation emulation = activity.getViewModel().getEmulation();
            // Sound is resumed before the emulation is unpaused.
            activity.resumeSound();
            emulation.setPaused(false);
        }
    }
}
