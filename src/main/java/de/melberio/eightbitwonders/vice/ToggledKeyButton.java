/*
 * A key view that toggles instead of being held: each touch down, including one from an extra
 * finger, asks the fragment to flip every button of its key. Setting the controller restores the
 * highlight and joins the fragment's key groups.
 */
package de.melberio.eightbitwonders.vice;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import java.util.Locale;

public final class ToggledKeyButton extends KeyCapView {
    private final static String TAG = ToggledKeyButton.class.getSimpleName();
    private VirtualKeyboardFragment keyboardController = null;

    public ToggledKeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // groups buttons of the same key, identified by column and row
    String getKeyId() {
        // Buttons with equal column and row get equal ids, so they form one group.
        return String.format(Locale.getDefault(), "%d/%d", getCol(), getRow());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN ||
                event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN) {
            Log.d(TAG, "ksh.pressKey ('" + getTextValue() + "')");
            keyboardController.onToggleKeyPressed(this);
            keyboardController.dumpKeyState();
        }
        return super.onTouchEvent(event);
    }

    @Override
    void setKeyboardController(VirtualKeyboardFragment keyboardController) {
        // This must run before any touch reaches onTouchEvent, which calls the controller without
        // a check.
        this.keyboardController = keyboardController;
        this.keyboardController.restoreToggleState(this);
        this.keyboardController.registerToggleKey(this, getKeyId());
    }
}
