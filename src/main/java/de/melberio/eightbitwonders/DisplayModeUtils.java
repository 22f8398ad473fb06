package de.melberio.eightbitwonders;

import android.view.WindowManager;

/**
 * Asks the window for a display mode (0 clears the request).
 */
final class DisplayModeUtils {
	private DisplayModeUtils() {
	}

	static void applyModeId(WindowManager.LayoutParams layoutParams, int modeId) {
		layoutParams.preferredDisplayModeId = modeId;
	}
}
