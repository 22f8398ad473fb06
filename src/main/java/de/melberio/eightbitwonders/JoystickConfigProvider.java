/*
 * Lets a joystick subclass supply a settings layout by id. getDstickConfigFragment wraps that id
 * in a fragment that inflates it, and an id of 0 means there is no settings view.
 */
package de.melberio.eightbitwonders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

abstract class JoystickConfigProvider extends Joystick {
    @Override // de.melberio.eightbitwonders.Joystick
    public final Joystick.JoystickConfigFragment getDstickConfigFragment() {
        // A 0 id returns null, so callers get no fragment at all rather than an empty one.
        if (getLayoutResId() == 0) {
            return null;
        }
        DstickConfigFragment dstickConfigFragment = new DstickConfigFragment();
        dstickConfigFragment.layoutResId = getLayoutResId();
        return dstickConfigFragment;
    }

    protected abstract int getLayoutResId();

    public static class DstickConfigFragment extends Joystick.JoystickConfigFragment {
        /**
         * Set only by getDstickConfigFragment; while it stays 0, onCreateView returns no view.
         */
        private int layoutResId = 0;

        @Override // androidx.fragment.app.Fragment
        public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
            if (this.layoutResId == 0) {
                return null;
            }
            View view = layoutInflater.inflate(this.layoutResId, viewGroup, false);
            // Only a fragment that is not nested in another fragment styles its views itself. Its
            // activity must then be a SettingsActivity, or the cast throws ClassCastException.
            if (getParentFragment() == null) {
                ((SettingsActivity) requireActivity()).applyAttributesToViews(view);
            }
            return view;
        }
    }
}
