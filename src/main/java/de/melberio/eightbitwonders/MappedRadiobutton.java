/*
 * Radio button that shows its target view, named by an XML attribute, while checked and hides it
 * otherwise. checkedListener does the toggling. It runs once after the attributes are read, before
 * every setChecked, and after any listener a caller registers, so the target follows the state
 * whichever way it changes.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;

public final class MappedRadiobutton extends AppCompatRadioButton {
    /**
     * -1 means no target, and the listener then does nothing.
     */
    private int targetViewId = -1;
    /**
     * Looks the target up from the root view on each call, so it only needs to be in the same
     * hierarchy; a view that is not found is skipped.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = (compoundButton, checked) -> {
        if (MappedRadiobutton.this.targetViewId != -1 && MappedRadiobutton.this.getRootView().findViewById(MappedRadiobutton.this.targetViewId) != null) {
            MappedRadiobutton.this.getRootView().findViewById(MappedRadiobutton.this.targetViewId).setVisibility(checked ? VISIBLE : GONE);
        }
    };

    public MappedRadiobutton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(attributeSet, 0);
    }

    private void readAttributes(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.mappedRadiobutton, defStyleAttr, 0);
        this.targetViewId = typedArray.getResourceId(R.styleable.mappedRadiobutton_mappedTargetView, -1);
        typedArray.recycle();
        // Applies the initial visibility from the checked state the superclass constructor left.
        this.checkedListener.onCheckedChanged(this, isChecked());
    }

    @Override // android.widget.CompoundButton, android.widget.Checkable
    public void setChecked(boolean checked) {
        // The listener is still null while the superclass constructor runs
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = this.checkedListener;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
        // The visibility is set before the superclass changes the state and fires any registered
        // listener.
        super.setChecked(checked);
    }

    @Override // android.widget.CompoundButton
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // Wraps the caller's listener, which may be null, so checkedListener still runs after it;
        // passing null therefore keeps the visibility updates.
        super.setOnCheckedChangeListener((compoundButton, checked) -> {
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(compoundButton, checked);
            }
            MappedRadiobutton.this.checkedListener.onCheckedChanged(compoundButton, checked);
        });
    }
}
