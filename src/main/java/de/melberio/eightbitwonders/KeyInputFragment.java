/*
 * Routes key events to the EmulationActivity that hosts this fragment. The activity's hardware-key
 * handling goes first unless the activity ignores hardware keys. Events not from the fragment's
 * assigned input device then go to the activity's general handler. Events from that device, or
 * events when the host is another activity, return false. On attach the fragment registers itself
 * for back handling, and runCallback runs a stored Runnable that does nothing by default.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.view.InputDevice;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

public class KeyInputFragment extends Fragment
{
    private Runnable callback = () -> {};
    private InputDevice device = null;
    public final boolean handleKeyEvent(int keyCode, KeyEvent event)
    {
        if (getActivity() instanceof EmulationActivity)
        {
            final EmulationActivity emulationActivity = (EmulationActivity)getActivity();

            if (!emulationActivity.ignoresHardwareKeys() && emulationActivity.handleHardwareKey(keyCode, event))
            {
                return true;
            }

            
            if (!isFromDevice(event))
            {
                return emulationActivity.handleKeyEvent(keyCode, event);
            }
        }
        
        return false;
    }
    
    public final void runCallback()
    {
        callback.run();
    }
    
    public final boolean isFromDevice(KeyEvent event)
    {
        // With no device set this is false, so every event is passed on to the activity's general
        // handler.
        return device != null && device.equals(event.getDevice());
    }

    final void setCallback(Runnable callback)
    {
        this.callback = callback;
    }
    
    final void setDevice(InputDevice device)
    {
        this.device = device;
    }
    
    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        
        if (requireActivity() instanceof EmulationActivity)
        {
            ((EmulationActivity) requireActivity()).registerBackCallback(this);
        }
    }
}
