package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Check box that maps its checked state to a string value and can show or hide one target view.
 */
public final class MappedCheckBox extends AppCompatCheckBox {
    private String checkedValue = "true";
    private String uncheckedValue = "false";
    private int targetViewId = -1;

    public MappedCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(attributeSet, 0);
    }

    /**
     * A missing checked or unchecked attribute leaves that value null, replacing the "true" and
     * "false" field defaults.
     */
    private void readAttributes(AttributeSet attributeSet, int i) {
        TypedArray typedArrayObtainStyledAttributes = getContext().obtainStyledAttributes(attributeSet, R.styleable.mappedCheckBox, i, 0);
        this.checkedValue = typedArrayObtainStyledAttributes.getString(R.styleable.mappedCheckBox_mappedCheckBoxChecked);
        this.uncheckedValue = typedArrayObtainStyledAttributes.getString(R.styleable.mappedCheckBox_mappedCheckBoxUnchecked);
        this.targetViewId = typedArrayObtainStyledAttributes.getResourceId(R.styleable.mappedCheckBox_mappedTargetView, -1);
        typedArrayObtainStyledAttributes.recycle();
    }

    String valueFor(boolean z) {
        return z ? this.checkedValue : this.uncheckedValue;
    }

    /**
     * Does nothing without a target id or when the id is not found under the root view. 0 is
     * VISIBLE and 8 is GONE.
     */
    void updateTargetVisibility() {
        if (this.targetViewId != -1) {
            View viewFindViewById = getRootView().findViewById(this.targetViewId);
            if (viewFindViewById != null) {
                viewFindViewById.setVisibility(isChecked() ? 0 : 8);
            }
        }
    }
}
