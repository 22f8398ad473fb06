package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatRadioButton;

/**
 * Radio button that shows its target view while checked and hides it with GONE otherwise.
 */
public final class MappedRadiobutton extends AppCompatRadioButton {
    private int targetViewId = -1;
    /**
     * Nothing happens when no target id was set or the id is not found under the root view.
     */
    private final CompoundButton.OnCheckedChangeListener checkedListener = (compoundButton, z) -> {
        if (MappedRadiobutton.this.targetViewId != -1 && MappedRadiobutton.this.getRootView().findViewById(MappedRadiobutton.this.targetViewId) != null) {
            MappedRadiobutton.this.getRootView().findViewById(MappedRadiobutton.this.targetViewId).setVisibility(z ? 0 : 8);
        }
    };

    public MappedRadiobutton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(attributeSet, 0);
    }

    private void readAttributes(AttributeSet attributeSet, int i) {
        TypedArray typedArrayObtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.mappedRadiobutton, i, 0);
        this.targetViewId = typedArrayObtainStyledAttributes.getResourceId(R.styleable.mappedRadiobutton_mappedTargetView, -1);
        typedArrayObtainStyledAttributes.recycle();
        // Applies the initial checked state to the target view once the target id is known.
        this.checkedListener.onCheckedChanged(this, isChecked());
    }

    /**
     * The target view is updated before the superclass changes state. This happens on every call,
     * even when the state does not change.
     */
    @Override // android.widget.CompoundButton, android.widget.Checkable
    public void setChecked(boolean z) {
        // The listener is still null while the superclass constructor runs
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = this.checkedListener;
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, z);
        }
        super.setChecked(z);
    }

    @Override // android.widget.CompoundButton
    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        // Wraps the caller's listener so the target view update always runs after it. Passing null
        // keeps only the update.
        super.setOnCheckedChangeListener((compoundButton, z) -> {
            if (onCheckedChangeListener != null) {
                onCheckedChangeListener.onCheckedChanged(compoundButton, z);
            }
            MappedRadiobutton.this.checkedListener.onCheckedChanged(compoundButton, z);
        });
    }
}
