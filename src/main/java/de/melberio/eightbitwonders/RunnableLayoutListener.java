package de.melberio.eightbitwonders;

import android.view.View;

/**
 * One-shot: runs the runnable after the next layout of the view it was added to.
 */
final class RunnableLayoutListener implements View.OnLayoutChangeListener {
	private final EmulationActivity activity;
	private final Runnable runnable;

	RunnableLayoutListener(EmulationActivity activity, Runnable runnable) {
		this.activity = activity;
		this.runnable = runnable;
	}

	@Override
	public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop,
							   int oldRight, int oldBottom) {
		// Removed before the runnable runs, so a layout the runnable triggers doesn't run it
		// again.
		view.removeOnLayoutChangeListener(this);
		// Layout callbacks already come on the UI thread, so runOnUiThread runs the runnable at
		// once.
		activity.runOnUiThread(runnable);
	}
}
