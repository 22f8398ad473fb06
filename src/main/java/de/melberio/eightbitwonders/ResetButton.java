/*
 * Button that, on each click, sets tagged progress bars back to values from XML. The i-th tag is
 * paired with the i-th value, and each bar is found by searching upward from the button. This
 * reset runs before any click listener a caller sets.
 */
package de.melberio.eightbitwonders;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ProgressBar;

public final class ResetButton extends androidx.appcompat.widget.AppCompatButton {
    private final View.OnClickListener clickListener;
    /**
     * Parallel to tagIds; the extra entries in the longer array are ignored.
     */
    private int[] progressValues;
    private String[] tagIds;

    public ResetButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.tagIds = new String[0];
        this.progressValues = new int[0];
        this.clickListener = new View.OnClickListener() {
            @Override // android.view.View.OnClickListener
            public void onClick(View view) {
                // For example, tags {"volume", "speed"} with values {50, 100} set the bar tagged
                // "volume" to 50 and the bar tagged "speed" to 100.
                for (int i = 0; i < Math.min(ResetButton.this.tagIds.length, ResetButton.this.progressValues.length); i++) {
                    String tag = ResetButton.this.tagIds[i];
                    // Walk up the hierarchy until a progress bar with the tag is found; each tag's
                    // search starts at the button.
                    View ancestor = view;
                    while (true) {
                        ViewParent parent = ancestor.getParent();
                        if (!(parent instanceof View)) {
                            break;
                        }
                        ancestor = (View) parent;
                        View taggedView = ancestor.findViewWithTag(tag);
                        // A tagged view that is not a ProgressBar does not stop the climb, so a
                        // farther ancestor may still yield a bar with that tag. If none is found,
                        // the loop ends at the top of the hierarchy.
                        if (taggedView instanceof ProgressBar) {
                            ((ProgressBar) taggedView).setProgress(ResetButton.this.progressValues[i]);
                            break;
                        }
                    }
                }
            }
        };
        this.readAttributes(attributeSet, 0);
    }

    private void readAttributes(AttributeSet attributeSet, int defStyleAttr) {
        // Without attributes, both arrays stay empty and no click listener is installed until
        // setOnClickListener is called.
        if (attributeSet != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attributeSet, R.styleable.resetButton, defStyleAttr, 0);
            int valuesId = typedArray.getResourceId(R.styleable.resetButton_resetButtonValues, -1);
            this.tagIds = getResources().getStringArray(typedArray.getResourceId(R.styleable.resetButton_resetButtonTags, -1));
            this.progressValues = getResources().getIntArray(valuesId);
            typedArray.recycle();
            // Passing null installs the wrapper alone, so clicks reset the bars even when no
            // caller sets a listener.
            setOnClickListener(null);
        }
    }

    @Override // android.view.View
    public void setOnClickListener(final View.OnClickListener onClickListener) {
        // Every listener is wrapped, so the reset runs first and a caller cannot replace it.
        super.setOnClickListener(view -> {
            ResetButton.this.clickListener.onClick(view);
            if (onClickListener != null) {
                onClickListener.onClick(view);
            }
        });
    }
}
