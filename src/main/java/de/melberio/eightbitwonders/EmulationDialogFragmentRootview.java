/*
 * LinearLayout subclass with only the two-argument constructor that layout inflation calls, and no
 * added behaviour.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class EmulationDialogFragmentRootview extends LinearLayout {
    public EmulationDialogFragmentRootview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
