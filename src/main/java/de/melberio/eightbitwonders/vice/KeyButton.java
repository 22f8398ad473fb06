/*
 * A key cap that reports touch starts and ends to its VirtualKeyboardFragment. It then passes
 * every event to KeyCapView, whose result decides whether the event is consumed.
 */
package de.melberio.eightbitwonders.vice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A key of the on-screen keyboard: tells its controller when it is touched and when it is let go.
 */
public final class KeyButton extends KeyCapView {
    private VirtualKeyboardFragment keyboardController = null;

    public KeyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a controller, touches only reach the superclass.
        if (keyboardController != null) {
            // getActionMasked removes the pointer index, so extra fingers match the POINTER cases.
            // CANCEL counts as a release, so a key is not left held when the gesture is taken
            // away.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    keyboardController.onKeyTouched(this);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_CANCEL:
                    keyboardController.onKeyReleased(this);
                    break;
                default:
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    void setKeyboardController(VirtualKeyboardFragment keyboardController) {
        this.keyboardController = keyboardController;
    }
}
