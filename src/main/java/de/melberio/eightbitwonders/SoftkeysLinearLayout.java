package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.List;

/**
 * The row of soft keys: one button per soft key; holding it holds the key (and its modifier) in
 * the emulation.
 */
public class SoftkeysLinearLayout extends LinearLayout {
	public SoftkeysLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Focusable so the row receives key events, which the Back listener needs.
		setFocusable(true);
	}

	/** One button per soft key, labelled with its label when shown, else its key; Back runs back. */
	void setSoftkeys(List softkeys, Emulation.KeyStateStore store, Runnable back) {
		removeAllViews();
		for (Object o : softkeys) {
			SoftkeyConfigView.Softkey softkey = (SoftkeyConfigView.Softkey) o;
			Button button = new Button(getContext());
			// With showLabel off, or with no label, the key name is shown.
			button.setText(softkey.isShowLabel() && softkey.getLabel() != null ? softkey.getLabel() : softkey.getKey());
			button.setTag(softkey.getId());
			button.setOnTouchListener((v, event) -> {
				// Without a store the touch is left to the Button's normal handling.
				if (store == null) {
					return false;
				}
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					// The modifier goes down before the key and is released after it, so the key
					// is pressed and released with its modifier held.
					if (softkey.getModifierKey() != null) {
						store.pressKey(softkey.getModifierKey());
					}
					store.pressKey(softkey.getKey());
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					store.releaseKey(softkey.getKey());
					if (softkey.getModifierKey() != null) {
						store.releaseKey(softkey.getModifierKey());
					}
				}
				// Consumed, so the Button's own click handling never runs.
				return true;
			});
			addView(button);
		}
		setOnKeyListener((v, keyCode, event) -> {
			// Only on release, so Back runs once per press.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				back.run();
				return true;
			}
			return false;
		});
	}

	/** Highlights the soft key view tagged with the id (its gamepad button is at hand) or not. */
	void setSoftkeyEnabled(String id, boolean enabled) {
		android.view.View key = findViewWithTag(id);
		if (key != null) {
			key.setActivated(enabled);
		}
	}
}
