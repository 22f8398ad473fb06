/*
 * Sets a preferred display refresh rate, in Hz, on the given window layout parameters.
 */
package de.melberio.eightbitwonders;

import android.view.WindowManager;

public abstract class RefreshRateUtils {

    public static void applyRefreshRate(final WindowManager.LayoutParams layoutParams,
            final float preferredHz) {
        layoutParams.preferredRefreshRate = preferredHz;
    }

}
