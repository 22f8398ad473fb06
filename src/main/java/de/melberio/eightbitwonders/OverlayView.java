package de.melberio.eightbitwonders;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

abstract class OverlayView extends AppCompatImageView {
  /** The Joystick instance that is managed by this view */
  private Object joystick = null;

  OverlayView(final Context context, final AttributeSet attrs) {
    super(context, attrs);
    // Overrides of initialize() run before the subclass's own field initializers, so those fields
    // still hold their Java defaults there.
    initialize();
  }

  /** Hook for subclasses, called from the constructor */
  protected void initialize() {
  }

  protected Object getJoystick() {
    return joystick;
  }

  void setJoystick(final Object joystick) {
    this.joystick = joystick;
  }
}
