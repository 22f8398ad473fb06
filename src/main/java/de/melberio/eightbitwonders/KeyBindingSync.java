/*
 * Turns joystick state from the emulation UI into key presses on a KeyStateStore. It uses
 * per-player key and modifier bindings that are read from user options once, at construction. Each
 * onStateChanged call compares fire, fire2, up, down and the extra-key set against the previous
 * call, and presses or releases a binding only when its state changes. The previous state is kept
 * in fields, so a held button produces one press and, later, one release.
 */
package de.melberio.eightbitwonders;

import de.melberio.eightbitwonders.Emulation.KeyStateStore;
import de.melberio.eightbitwonders.EmulationUi.KeyStateListener;

import java.util.HashSet;
import java.util.Set;

class KeyBindingSync implements KeyStateListener
{
    /**
     * All flags start false, so a button already held on the first call is pressed then.
     */
    private boolean hasFire2 = false;
    private boolean hasFire = false;
    private boolean hasUp = false;
    private boolean hasDown = false;
    private Set extraKeys = new HashSet();
    private final KeyStateStore keyStore;
    private final String keyFire;
    private final String modFire;
    private final String keyFire2;
    private final String modFire2;
    private final String keyUp;
    private final String modUp;
    private final String keyDown;
    private final String modDown;
    private final String extraKey;
    private final String extraModifier;
    
    KeyBindingSync(EmulationActivity activity, int player, KeyStateStore keyStore)
    {
        this.keyStore = keyStore;

        keyFire = loadKeyPref(activity, R.id.keyBindingFire, player);
        modFire = loadModifierPref(activity, R.id.keyBindingFire, player);
        keyFire2 = loadKeyPref(activity, R.id.keyBindingFire2, player);
        modFire2 = loadModifierPref(activity, R.id.keyBindingFire2, player);
        keyDown = loadKeyPref(activity, R.id.keyBindingDown, player);
        modDown = loadModifierPref(activity, R.id.keyBindingDown, player);
        keyUp = loadKeyPref(activity, R.id.keyBindingUp, player);
        modUp = loadModifierPref(activity, R.id.keyBindingUp, player);
        extraKey = loadKeyPref(activity, R.id.keyBindingExtra, player);
        extraModifier = loadModifierPref(activity, R.id.keyBindingExtra, player);
    }
    
    private String loadKeyPref(EmulationActivity activity, int viewId, int player)
    {
        // The name is the view id's full resource name plus "_", the player and "_key"; for player
        // 1 it ends in "_1_key". The value is null when no binding was saved.
        final String name = activity.getResources().getResourceName(viewId) + "_" + player + "_key";
        return activity.getUseropts().getStringValue(name, null);
    }

    private String loadModifierPref(EmulationActivity activity, int viewId, int player)
    {
        final String name = activity.getResources().getResourceName(viewId) + "_" + player + "_modificator";
        return activity.getUseropts().getStringValue(name, null);
    }
    
    /**
     * The modifier goes down before the key and comes up after it, so the key is always seen with
     * its modifier held. An unchanged state sends nothing.
     */
    private void syncKeyState(boolean oldState, boolean newState, String keyString, String modifierString)
    {
        if (oldState && !newState)
        {
            keyStore.releaseKey(keyString);
            keyStore.releaseKey(modifierString);
        }

        if (!oldState && newState)
        {
            keyStore.pressKey(modifierString);
            keyStore.pressKey(keyString);
        }
    }
    
    @Override
    public void onStateChanged(boolean fire, boolean fire2, boolean up, boolean down, Set extraKeys)
    {
        syncKeyState(hasFire, fire, keyFire, modFire);
        syncKeyState(hasFire2, fire2, keyFire2, modFire2);
        syncKeyState(hasDown, down, keyDown, modDown);
        syncKeyState(hasUp, up, keyUp, modUp);
        // All extra keys count as one binding: it is pressed when the set goes from empty to
        // non-empty, and released on the way back. The incoming set is kept by reference for the
        // next comparison, so it must not be null.
        syncKeyState(!this.extraKeys.isEmpty(), !extraKeys.isEmpty(), extraKey, extraModifier);

        hasFire = fire;
        hasFire2 = fire2;
        hasUp = up;
        hasDown = down;
        this.extraKeys = extraKeys;
    }
}
