/*
 * One-shot layout-change listener: the first callback runs the given runnable and then removes
 * this listener from the stored scroll view, so it fires once when registered there. The runnable
 * runs before the removal, so an exception thrown from it leaves the listener registered.
 */
package de.melberio.eightbitwonders;

import android.view.View;
import android.widget.ScrollView;

class RunOnLayoutChange implements View.OnLayoutChangeListener {
    final private EmulationView emulationView;
    final private Runnable runnable;
    final private ScrollView scrollView;

    RunOnLayoutChange(final EmulationView view, final Runnable runOnChange, final ScrollView scrollView) {
        emulationView = view;
        this.runnable = runOnChange;
        this.scrollView = scrollView;
    }

    @Override
    public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        runnable.run();
        scrollView.removeOnLayoutChangeListener(this);
    }
}
