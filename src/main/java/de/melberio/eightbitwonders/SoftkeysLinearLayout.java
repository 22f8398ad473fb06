package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The row of soft keys.
 */
public class SoftkeysLinearLayout extends LinearLayout {
	public SoftkeysLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Enables or disables the soft key view tagged with the id. */
	void setSoftkeyEnabled(String id, boolean enabled) {
		android.view.View key = findViewWithTag(id);
		if (key != null) {
			key.setEnabled(enabled);
		}
	}
}
