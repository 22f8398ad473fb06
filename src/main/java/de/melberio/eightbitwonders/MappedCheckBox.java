/*
 * Checkbox whose state maps to two strings read from XML attributes. It can also show or hide one
 * other view, found by id from the root view, to match its checked state.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatCheckBox;

public final class MappedCheckBox extends AppCompatCheckBox {
    private String checkedValue = "true";
    private String uncheckedValue = "false";
    /**
     * -1 means no target view was given.
     */
    private int targetViewId = -1;

    public MappedCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.readAttributes(attributeSet, 0);
    }

    private void readAttributes(AttributeSet attributeSet, int defStyleAttr) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.mappedCheckBox, defStyleAttr, 0);
        this.checkedValue = typedArray.getString(R.styleable.mappedCheckBox_mappedCheckBoxChecked);
        this.uncheckedValue = typedArray.getString(R.styleable.mappedCheckBox_mappedCheckBoxUnchecked);
        this.targetViewId = typedArray.getResourceId(R.styleable.mappedCheckBox_mappedTargetView, -1);
        typedArray.recycle();
    }

    /**
     * Returns whichever attribute string matches the given state; getString yields null for an
     * attribute that is not set.
     */
    String valueFor(boolean checked) {
        return checked ? this.checkedValue : this.uncheckedValue;
    }

    /**
     * Nothing in this class calls this when the check changes, so callers invoke it after changing
     * the state. The search starts at the root view, so the target can be anywhere in the same
     * hierarchy, and a missing view is ignored.
     */
    void updateTargetVisibility() {
        if (this.targetViewId != -1) {
            View targetView = getRootView().findViewById(this.targetViewId);
            if (targetView != null) {
                targetView.setVisibility(isChecked() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
